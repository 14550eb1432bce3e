/**
 * Class used to hold the sizes of MIDlets.
 *
 */
public final class ScreenConfig {


	/**
	 * Top of the sub-image under the developer logo.
	 */
	public static int subImageY = 176;

	/**
	 * Width of the screen.
	 */
	public static int screenWidth = 240;

	/**
	 * Height of the screen.
	 */
	public static int screenHeight = 320;

	/**
	 * Full screen mode flag.
	 */
	public static boolean fullScreen = false;

	/**
	 * Width of the text pages' window. Set once at class load; later changes to screenWidth do
	 * not move it.
	 */
	public static final int textWidth = screenWidth - 20;

	/**
	 * Height of the text pages' window, 240 with the default screenHeight of 320.
	 */
	public static int textHeight = screenHeight-50 - 30;

    
    public static int limitX = 250;	
	public static int limitY = 250;
}
