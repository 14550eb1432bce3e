/**
 * Class used to hold the sizes of MIDlets.
 *
 */
public final class ScreenConfig {


	/**
	 * Width of the screen.
	 */
	public static int screenWidth = 176;

	/**
	 * Height of the screen.
	 */
	public static int screenHeight = 240;

	/**
	 * Length of the screen.
	 */
	public static int screenLength = 320;

	/**
	 * Full screen mode flag.
	 */
	public static boolean fullScreen = false;

	/**
	 * Set once at class load; later changes to screenHeight do not move it.
	 */
	public static final int statusY = screenHeight - 20;

	/**
	 * 240 with the default screenLength of 320.
	 */
	public static int playHeight = screenLength-50 - 30;

    
    public static int limitX = 250;	
	public static int limitY = 250;
}
