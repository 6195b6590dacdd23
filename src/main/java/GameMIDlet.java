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

	/** Later starts, after pauseApp, show the current screen again. */
	protected void startApp() {
		if (instance != this) {
			instance = this;
			display = Display.getDisplay(this);
			canvas = new GameScreen(this);
			display.setCurrent(new SplashCanvas());
		} else {
			display.setCurrent(display.getCurrent());
		}
	}

	/** The canvases show their pause screen until '#' is pressed. */
	protected void pauseApp() {
		BaseCanvas.suspended = true;
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null && canvas.midiPlayer != null) {
			canvas.midiPlayer.stop();
		}
	}
}
