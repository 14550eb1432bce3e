public abstract class Sizes {
	/**
	 * With the default width of 240 these are 15 and 2, fixed when the class loads.
	 */
	public static final int margin = ScreenConfig.screenWidth/16;
	public static final int gap = ScreenConfig.screenWidth/85;
}
