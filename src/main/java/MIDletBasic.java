/*
 * Application entry point: the first start creates the game canvas, shows it and runs it on its
 * own thread. Pausing flags the canvas and halts its sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBasic extends MIDlet {

	private GameScreen canvas;
	public static MIDletBasic me=null;

	public MIDletBasic() {
		me = this;

	}

	public void startApp() {
		if (canvas == null) {
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		canvas.paused = false;

	}


	public void pauseApp() {
		canvas.paused = true;

		canvas.interrupted = true;
		canvas.soundPlayer.halt();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stopAudio();

		if (me != null) {
			me = null;
		}

	}

	public static boolean isUnsubscribeOption() {
		return false;
	}

	public static void cancelSubscription() {


	}

	/**
	 * Uses the static instance, which destroyApp clears, so this must be called before that
	 * happens.
	 */
	public static void stop() {
		me.notifyDestroyed();
	}

}
