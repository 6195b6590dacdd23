import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real GameMIDlet once per JVM on MicroEmulator's headless device (240x320) and
 * drives the running game with key events, as a phone's keypad would; or, once stepped() has stopped
 * the game's own loop, steps it frame by frame.
 */
public class Emu {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen game;
	/** What step() renders into, once stepped() has stopped the game's own loop. */
	static Image screen;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet and waits until the splash has handed over to the game. */
	static GameScreen start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" });
			waitFor(new Condition() {
				public boolean holds() {
					return GameMIDlet.canvas != null;
				}
			}, 10000);
			game = GameMIDlet.canvas;
		}
		return game;
	}

	/** Starts the game and waits for the given GameScreen state. */
	static GameScreen startAt(int state) throws Exception {
		start();
		waitState(state, 30000);
		return game;
	}

	/**
	 * Starts the game, answers the music question with answerKey (LEFT_SOFT: music on, RIGHT_SOFT:
	 * off) and waits for the main menu's first page.
	 */
	static GameScreen answerMusic(int answerKey) throws Exception {
		startAt(1);
		waitMenu(10, 20000);
		press(answerKey);
		waitMenu(2, 30000);
		return game;
	}

	/**
	 * The first call answers the music question with answerKey and stops the game's own loop, so
	 * the test drives the game with step(); later calls return the game as it is.
	 */
	static GameScreen stepped(int answerKey) throws Exception {
		if (screen == null) {
			answerMusic(answerKey);
			set(game, "running", Boolean.FALSE);
			Thread.sleep(300);
			screen = Image.createImage(240, 320);
		}
		return game;
	}

	/**
	 * Runs frames frames of the stopped game, 35 ms each, as its loop does: update() (none while the
	 * pause screen shows), render(), then the music player.
	 */
	static void step(int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			set(game, "delta", Integer.valueOf(35));
			if (!BaseCanvas.suspended)
				game.update();
			game.render(screen.getGraphics());
			if (GameScreen.music != null)
				GameScreen.music.run();
		}
	}

	/** Steps until the state is reached, at most the given number of frames, and asserts it. */
	static void stepTo(int state, int frames) throws Exception {
		for (int i = 0; i < frames && state() != state; i++)
			step(1);
		assertEquals(state, state());
	}

	/** Holds a key down for the given frames of the stepped game, then steps two more. */
	static void key(int code, int frames) throws Exception {
		game.keyPressed(code);
		step(frames);
		game.keyReleased(code);
		step(2);
	}

	/** A key held for two frames of the stepped game. */
	static void key(int code) throws Exception {
		key(code, 2);
	}

	/** GameScreen's private setNextState: the next update switches to that state. */
	static void setNextState(int state) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("setNextState", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(game, new Object[] { Integer.valueOf(state) });
	}

	/**
	 * Loads level index (0 based) in the stepped game as the level select does: state 6 after a
	 * frame, then the race (state 2) within the given frames.
	 */
	static void load(int index, int frames) throws Exception {
		set(game, "levelIndex", Integer.valueOf(index));
		setNextState(6);
		stepTo(6, 1);
		stepTo(2, frames);
	}

	/** The balls of the race; the first is the player. */
	static Vector balls() throws Exception {
		return (Vector) get(game, "balls");
	}

	static Ball player() throws Exception {
		return (Ball) balls().elementAt(0);
	}

	/** Puts the ball at rest at x, y (pixels), free to fall. */
	static void place(Ball b, int x, int y) {
		b.posX = b.prevPosX = x << 12;
		b.posY = b.prevPosY = y << 12;
		b.velX = 0;
		b.isSuspended = false;
	}

	/** Moves the player next to the goal and steps two frames: the finish has started. */
	static void reachGoal() throws Exception {
		TrackView world = (TrackView) get(game, "trackView");
		place(player(), world.getGoalX() - 20, world.getGoalY() - 12);
		step(2);
		assertTrue(((Boolean) get(game, "isDone")).booleanValue());
	}

	/** From the main menu in real time: 开始游戏, the intro skipped, until the first race shows. */
	static void startRace() throws Exception {
		for (int i = 0; i < 60 && state() != 2; i++) {
			if (state() != 6)
				press(LEFT_SOFT);
			Thread.sleep(200);
		}
		waitState(2, 30000);
	}

	/** Waits until the game's loop has ended, as when the MIDlet quits. */
	static void waitQuit() throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) get(game, "running")).booleanValue();
			}
		}, 5000);
	}

	/** The index of the music player's track that plays, or -1. */
	static int playing() throws Exception {
		Player[] players = (Player[]) get(GameScreen.music, "players");
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].getState() == Player.STARTED)
				return i;
		return -1;
	}

	/** The text a Dialog shows, all lines. */
	static String joined(Object dialog) throws Exception {
		String[] lines = (String[]) get(dialog, "lines");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			b.append(lines[i]);
		return b.toString();
	}

	static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + ms + " ms");
			Thread.sleep(20);
		}
	}

	static void waitState(final int state, long ms) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		}, ms);
	}

	static void waitMenu(final int menuState, long ms) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				MenuScreen hud = (MenuScreen) get(game, "hud");
				return hud != null && hud.getScreenState() == menuState;
			}
		}, ms);
	}

	/** GameScreen's screen state. */
	static int state() throws Exception {
		return ((Integer) get(game, "screenState")).intValue();
	}

	/** Presses and releases a key, leaving a few frames for each. */
	static void press(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		Thread.sleep(150);
		game.keyReleased(keyCode);
		Thread.sleep(150);
	}

	static void hold(int keyCode, long ms) throws Exception {
		game.keyPressed(keyCode);
		Thread.sleep(ms);
		game.keyReleased(keyCode);
		Thread.sleep(150);
	}

	static Object get(Object o, String name) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	static void set(Object o, String name, Object value) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o instanceof Class ? null : o, value);
				return;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}
}
