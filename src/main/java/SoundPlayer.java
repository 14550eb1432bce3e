import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
	private Player player; // MIDP sound player object.

	private Thread playerThread;

	private int currentTrack = -1;

	private int playingTrack = -1;

	/**
	 * The names of the files with the sound resources.
	 */
	
	public static final String[] trackNames = { 
		"Title.mid",						//0
		"SND_RING_COLLECTED.mid",			//1
		"SND_POINT_TALLY.mid",				//2
		"SND_YOU_ADVANCE__WIN_MEDAL.mid",	//3
		"SND_YOU_FAILED_TO_ADVANCE__FAILED_TO_MEDAL.mid",	//4
		"SND_DISC_SELECT_GREEN.mid",		//5
		"SND_1_2_3_GO.mid",					//6
		"SND_LAP_SIGNAL_FLASHES.mid",
	};
	
	public String mimeType; // The mime type of the resource

	public String locator; // the name of the resource

	/** If true the sound is enabled. */
	private boolean enabled = true;

	private boolean closed;

	private int volume; // This is the volume that the sound plays at.

	private boolean closeRequest;

	private long lastTickMillis = 0;

	public final void reset() {
		playingTrack = currentTrack = -1;
	}

	public SoundPlayer() {
	}


	private void startThread() {
		playerThread = new Thread(this);
		closeRequest = false;
		// Reset before the thread starts, so a closePlayer that comes before run waits for it.
		closed = false;
		playerThread.start();
	}


	/**
	 * Synchronized so a track change cannot interleave with another play or stop.
	 */
	public final synchronized void play(final int track) {
		currentTrack = track;
		// Replaying the current track restarts the existing player instead of reloading the file.
		if(playingTrack == track) {
			if(startPlayback()) {
				playingTrack = track;
			}
		}
		else {
			stop();
			setSource(trackNames[track], "audio/midi", 100);
			if(startPlayback()) {
				playingTrack = track;
			}
		}
	}
	
	
	private boolean startPlayback() {
		if(enabled) {
			// The first call only starts the thread, which builds and starts the player; true does
			// not mean sound has begun.
			if(playerThread == null) {
				startThread();
				return true;
			}
			else if(player != null) {
				try {
					player.start();
					return true;
				}
				catch(final Exception e) {
					System.err.println("Problem starting player");
				}
			}
		}
		return false;
	}


	private void setVolume(final int vol) {
		this.volume = vol;
		try {
			if (player != null) {
				final VolumeControl volumeControl =
					(VolumeControl)player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
			System.err.println("Problem setting sound volume");
		}
	}


	public final synchronized void stop() {
		closePlayer();
	}


	/**
	 * Stop the playback of the sound without locking the player.
	 */
	public final void halt() {
		closePlayer();
	}


	private void closePlayer() {
		try {
			closeRequest = true;
			currentTrack = -1;
			if(playerThread != null) {
				// Polls every 70 ms until run has left its loop.
				while(!closed) {
					Thread.sleep(70);
				}
			}
			playerThread = null;
			if(player != null) {
				player.close();
				player = null;
			}
		}
		catch(final Exception e) {
			System.err.println("Problem closing player");
		}
		finally {
			// Cleared even when close throws, so the next play starts a new thread.
			playerThread = null;
			player = null;
		}
	}


	private void setSource(final String filename, final String type, final int volume) {
		this.locator = filename;
		this.mimeType = type;
		this.volume = volume;
	}


	private void createPlayer() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(locator), mimeType);
		}
		catch (final Exception e) {
			if (player != null) {
				player.close();
			}
			player = null;
			System.err.println("Problem creating player");
		}
	}


	public final void run() {
		if(player == null) {
			try {
				createPlayer();
				if (player != null) {
					player.realize();
					player.prefetch();
				}
				setVolume(volume);
				// When the player could not be created this throws and is caught; the thread still
				// waits for a close request.
				player.start();
			}
			catch (final Exception e) {
				System.err.println("Problem running player");
			}
		}
		lastTickMillis = System.currentTimeMillis();
		while(!closeRequest) {
			try {
				Thread.sleep(100);
			}
			catch(final Exception e) {
			}
		}
		closed = true;
	}
}
