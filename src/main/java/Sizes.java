public abstract class Sizes {
	/**
	 * With the default height of 240 these are 15 and 2, fixed when the class loads.
	 */
	public static final int margin = ScreenConfig.screenHeight/16;
	public static final int gap = ScreenConfig.screenHeight/85;
}
