import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. The first start creates the game canvas and shows the splash, which hands the
 * display over to canvas when its animation ends.
 */
public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static Display display;
	/** The game canvas, created before the splash so it is ready when the splash ends. */
	public static GameScreen canvas;
	/** The music flag saved while the exit prompt is up, restored when it is cancelled. */
	public static boolean lastMusicPlay = false;

	/**
	 * Only the first start does anything. On later starts, after pauseApp, the platform shows the
	 * current screen again, and it stays paused until '#' is pressed.
	 */
	protected void startApp() {
		if (instance != this) {
			instance = this;
			display = Display.getDisplay(this);
			canvas = new GameScreen(this);
			display.setCurrent(new SplashCanvas());
		}
	}

	/**
	 * The canvases show their pause screen until '#' is pressed. Once the game canvas is showing,
	 * it also gets the hide event, which stops its clock and music as hideNotify does.
	 */
	protected void pauseApp() {
		BaseCanvas.suspended = true;
		if (canvas != null && canvas.isShown()) {
			canvas.handleEvent(1);
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null && canvas.midiPlayer != null) {
			canvas.midiPlayer.stop();
		}
	}
}
