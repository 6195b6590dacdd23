import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * J12 and J13 on the real game with the music on: the in-game menu over a race, the results and
 * the game-over screen, hiding and showing the game, and the music. Once the menu is reached the
 * game's own loop is stopped and each test steps update(), render() and the music player itself,
 * 35 ms a frame. Each test loads its level.
 */
public class InGameMenuTest {
	static final int DOWN = -2, RIGHT = -4;
	static GameScreen g;
	static Image screen;

	static GameScreen game() throws Exception {
		if (g == null) {
			SilentMidi.install();
			g = Emu.startAt(1);
			Emu.waitMenu(10, 20000);
			Emu.press(Emu.LEFT_SOFT);
			Emu.waitMenu(2, 30000);
			Emu.set(g, "running", Boolean.FALSE);
			Thread.sleep(300);
			screen = Image.createImage(240, 320);
		}
		return g;
	}

	static void step(int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			Emu.set(g, "delta", new Integer(35));
			// As the game loop: no update while the pause screen shows.
			if (!BaseCanvas.suspended)
				g.update();
			g.render(screen.getGraphics());
			GameScreen.screen.run();
		}
	}

	static void key(int code) throws Exception {
		g.keyPressed(code);
		step(2);
		g.keyReleased(code);
		step(2);
	}

	static boolean flag(String name) throws Exception {
		return ((Boolean) Emu.get(g, name)).booleanValue();
	}

	static void stepTo(int state, int frames) throws Exception {
		for (int i = 0; i < frames && Emu.state() != state; i++)
			step(1);
		assertEquals(state, Emu.state());
	}

	/** Leaves any menu or dialog open, then loads level index as the level select does. */
	static void play(int index) throws Exception {
		game();
		if (BaseCanvas.suspended)
			key('#');
		for (int i = 0; i < 4 && (flag("menuOpen") || flag("inStartMenu") || flag("inQuitMenu")); i++) {
			key(Emu.RIGHT_SOFT);
			step(20);
		}
		Emu.set(g, "levelIndex", new Integer(index));
		Method m = GameScreen.class.getDeclaredMethod("setNextState", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(g, new Object[] { new Integer(6) });
		stepTo(6, 1);
		stepTo(2, 300);
		step(20);
	}

	/** Opens the in-game menu and picks entry i: 继续游戏, 控制, 重新启动, 教程, 主菜单. */
	static void choose(int i) throws Exception {
		if (!flag("menuOpen"))
			key(Emu.LEFT_SOFT);
		for (int k = 0; k < 5 && g.menuPanel.getCursorIndex() != i; k++)
			key(DOWN);
		assertEquals(i, g.menuPanel.getCursorIndex());
		key(Emu.LEFT_SOFT);
		// A dialog opens with an animation.
		for (int k = 0; k < 200 && MenuScreen.popupState == 0; k++)
			step(1);
	}

	static void assertSoftKeys(int left, int right) {
		assertEquals(g.getText(left), g.softKeyLabels[0]);
		assertEquals(g.getText(right), g.softKeyLabels[1]);
	}

	/** The text the open dialog shows, all lines. */
	static String dialogText() throws Exception {
		String[] lines = (String[]) Emu.get(Emu.get(g, "dialog"), "lines");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			b.append(lines[i]);
		return b.toString();
	}

	static int playing() throws Exception {
		Player[] players = (Player[]) Emu.get(GameScreen.screen, "players");
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].getState() == Player.STARTED)
				return i;
		return -1;
	}

	/** Another screen in front of the game, then the game again: MicroEmulator's own events. */
	static void hideAndShow() throws Exception {
		GameMIDlet.display.setCurrent(new Form(""));
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() {
				return BaseCanvas.suspended;
			}
		}, 5000);
		// The events run on MicroEmulator's own thread.
		Thread.sleep(300);
		GameMIDlet.display.setCurrent(g);
		Thread.sleep(300);
		step(5);
	}

	/** Moves the player into the goal: the finish starts. */
	static void reachGoal() throws Exception {
		Ball p = (Ball) g.cars.elementAt(0);
		TrackView world = (TrackView) Emu.get(g, "trackView");
		p.posX = p.prevPosX = world.getGoalX() - 20 << 12;
		p.posY = p.prevPosY = world.getGoalY() - 12 << 12;
		p.velX = 0;
		p.isSuspended = false;
		step(2);
		assertTrue(flag("isDone"));
	}

	/** J12: 菜单 stops the clock under the menu; 继续游戏 and right soft resume it where it stood. */
	@Test
	public void menuStopsTheClockAndResumes() throws Exception {
		play(1);
		Thread.sleep(200);
		key(Emu.LEFT_SOFT);
		assertTrue(flag("menuOpen"));
		assertSoftKeys(20, 19);
		long stopped = GameScreen.totalMillis;
		assertTrue(stopped >= 200);
		assertEquals(g.formatTime((int) stopped), g.timeText);
		Thread.sleep(300);
		step(10);
		assertEquals(stopped, GameScreen.totalMillis);

		long resumed = System.currentTimeMillis();
		choose(0);
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 62);
		Thread.sleep(300);
		key(Emu.LEFT_SOFT);
		long ran = GameScreen.totalMillis - stopped;
		assertTrue("ran " + ran, ran >= 300 && ran <= System.currentTimeMillis() - resumed);
		key(Emu.RIGHT_SOFT);
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 62);
	}

	/** J12: 控制 shows text 15 in a dialog; right soft returns to the menu. */
	@Test
	public void controlsShowsTheHelpText() throws Exception {
		play(1);
		choose(1);
		assertTrue(flag("inStartMenu"));
		assertEquals(1, MenuScreen.popupState);
		assertEquals(g.getText(19), g.softKeyLabels[1]);
		assertEquals(g.getText(15), dialogText());
		key(Emu.RIGHT_SOFT);
		step(20);
		assertFalse(flag("inStartMenu"));
		assertTrue(flag("menuOpen"));
	}

	/** J12: 重新启动 asks text 58; 否 goes back to the menu, 是 loads the level again. */
	@Test
	public void restartAsksThenReloads() throws Exception {
		play(1);
		Object world = Emu.get(g, "trackView");
		choose(2);
		assertTrue(flag("inQuitMenu"));
		assertEquals(g.getText(58), dialogText());
		assertSoftKeys(22, 23);
		key(Emu.RIGHT_SOFT);
		step(20);
		assertTrue(flag("menuOpen"));
		choose(2);
		// As if ten minutes had been raced: the new race starts its clock from zero.
		GameScreen.totalMillis = 600000;
		key(Emu.LEFT_SOFT);
		stepTo(2, 300);
		assertTrue(world != Emu.get(g, "trackView"));
		key(Emu.LEFT_SOFT);
		assertTrue(GameScreen.totalMillis < 10000);
	}

	/** J12: the 教程 choice flips the tutorial setting and saves it in record 20. */
	@Test
	public void tutorialChoiceIsSaved() throws Exception {
		play(1);
		boolean on = GameScreen.soundOn;
		choose(3);
		key(RIGHT);
		assertEquals(!on, GameScreen.soundOn);
		assertEquals(on ? 0 : 1, g.openRecord(20)[0]);
		key(RIGHT);
		assertEquals(on, GameScreen.soundOn);
		assertEquals(on ? 1 : 0, g.openRecord(20)[0]);
	}

	/** J12: 主菜单 asks text 57 and 是 loads the main menu. */
	@Test
	public void mainMenuAsksThenLeaves() throws Exception {
		play(1);
		choose(4);
		assertEquals(g.getText(57), dialogText());
		key(Emu.LEFT_SOFT);
		stepTo(5, 5);
		stepTo(1, 300);
	}

	/**
	 * J12: the same menu opens on the finish, the results and the game-over screen, and resuming
	 * puts back the soft keys of the screen it left, also after a pause.
	 */
	@Test
	public void menuOnEveryScreenRestoresItsSoftKeys() throws Exception {
		play(1);
		reachGoal();
		choose(0);
		assertSoftKeys(34, 27);

		stepTo(9, 500);
		key(Emu.LEFT_SOFT);
		assertTrue(flag("menuOpen"));
		choose(0);
		assertSoftKeys(34, 35);
		key(Emu.LEFT_SOFT);
		hideAndShow();
		key('#');
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 35);

		play(1);
		((Ball) g.cars.elementAt(0)).size = 4096;
		step(2);
		assertEquals(10, Emu.state());
		key(Emu.LEFT_SOFT);
		assertTrue(flag("menuOpen"));
		key(Emu.RIGHT_SOFT);
		assertSoftKeys(34, 56);
		choose(1);
		assertTrue(flag("inStartMenu"));
	}

	/**
	 * The clock counts each stretch of the race once: hiding the game with the menu open, or after
	 * the goal stopped the clock, adds nothing.
	 */
	@Test
	public void clockCountsNoSpanTwice() throws Exception {
		play(1);
		Thread.sleep(200);
		key(Emu.LEFT_SOFT);
		long stopped = GameScreen.totalMillis;
		Thread.sleep(200);
		g.handleEvent(1);
		assertEquals(stopped, GameScreen.totalMillis);
		key('#');

		play(1);
		Thread.sleep(200);
		reachGoal();
		long finish = GameScreen.totalMillis;
		Thread.sleep(200);
		key(Emu.LEFT_SOFT);
		assertEquals(finish, GameScreen.totalMillis);
		choose(0);
		g.handleEvent(1);
		assertEquals(finish, GameScreen.totalMillis);
	}

	/** J13 pause: hidden in a race, the menu opens and the clock stops; only '#' resumes the race. */
	@Test
	public void pauseInARaceOpensTheMenu() throws Exception {
		play(1);
		Thread.sleep(200);
		hideAndShow();
		assertTrue(flag("menuOpen"));
		long stopped = GameScreen.totalMillis;
		assertTrue(stopped >= 200);
		key(Emu.LEFT_SOFT);
		key(Emu.RIGHT_SOFT);
		assertTrue(BaseCanvas.suspended);
		assertTrue(flag("menuOpen"));
		key('#');
		assertFalse(BaseCanvas.suspended);
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 62);
		assertEquals(stopped, GameScreen.totalMillis);
	}

	/**
	 * J13 music: the menu track in the menu, the level's track in a race, stopped by the menu and
	 * by hiding, started again on resuming; the finish jingle plays once.
	 */
	@Test
	public void musicFollowsTheGame() throws Exception {
		play(1);
		key(Emu.LEFT_SOFT);
		assertEquals(-1, playing());
		choose(4);
		key(Emu.LEFT_SOFT);
		stepTo(1, 300);
		step(2);
		assertEquals(0, playing());

		play(2);
		assertEquals(3, playing());
		key(Emu.LEFT_SOFT);
		assertEquals(-1, playing());
		key(Emu.RIGHT_SOFT);
		assertEquals(3, playing());
		hideAndShow();
		assertEquals(-1, playing());
		key('#');
		step(1);
		assertEquals(3, playing());
		// The level tracks loop.
		Thread.sleep(2500);
		step(1);
		assertEquals(3, playing());

		play(1);
		assertEquals(1, playing());
		reachGoal();
		step(1);
		assertEquals(2, playing());
		Player jingle = ((Player[]) Emu.get(GameScreen.screen, "players"))[2];
		// The jingle lasts about a second, then its player ends.
		Thread.sleep(3000);
		step(1);
		assertEquals(-1, playing());
		assertEquals(Player.CLOSED, jingle.getState());
	}
}
