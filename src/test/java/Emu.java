import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real GameMIDlet once per JVM on MicroEmulator's headless device (240x320) and
 * drives the running game with key events, as a phone's keypad would.
 */
public class Emu {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen game;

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
