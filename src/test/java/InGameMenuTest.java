import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * On the real game with the music on: the in-game menu over a race, the results and
 * the game-over screen, hiding and showing the game, and the music. Once the menu is reached the
 * game's own loop is stopped and each test steps update(), render() and the music player itself,
 * 35 ms a frame. Each test loads its level.
 */
public class InGameMenuTest {
	static final int DOWN = -2, RIGHT = -4;
	static GameScreen g;

	static boolean flag(String name) throws Exception {
		return ((Boolean) Emu.get(g, name)).booleanValue();
	}

	/** Leaves any menu or dialog open, then loads level index as the level select does. */
	static void play(int index) throws Exception {
		SilentMidi.install();
		g = Emu.stepped(Emu.LEFT_SOFT);
		if (BaseCanvas.suspended)
			Emu.key('#');
		for (int i = 0; i < 4 && (flag("menuOpen") || flag("inStartMenu") || flag("inQuitMenu")); i++) {
			Emu.key(Emu.RIGHT_SOFT);
			Emu.step(20);
		}
		Emu.load(index, 300);
		Emu.step(20);
	}

	/** Opens the in-game menu and picks entry i: 继续游戏, 控制, 重新启动, 教程, 主菜单. */
	static void choose(int i) throws Exception {
		if (!flag("menuOpen"))
			Emu.key(Emu.LEFT_SOFT);
		for (int k = 0; k < 5 && g.menuPanel.getCursorIndex() != i; k++)
			Emu.key(DOWN);
		assertEquals(i, g.menuPanel.getCursorIndex());
		Emu.key(Emu.LEFT_SOFT);
		// A dialog opens with an animation.
		for (int k = 0; k < 200 && MenuScreen.popupState == 0; k++)
			Emu.step(1);
	}

	static void assertSoftKeys(int left, int right) {
		assertEquals(g.getText(left), g.softKeyLabels[0]);
		assertEquals(g.getText(right), g.softKeyLabels[1]);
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
		Emu.step(5);
	}

	/** 菜单 stops the clock under the menu; 继续游戏 and right soft resume it where it stood. */
	@Test
	public void menuStopsTheClockAndResumes() throws Exception {
		play(1);
		Thread.sleep(200);
		Emu.key(Emu.LEFT_SOFT);
		assertTrue(flag("menuOpen"));
		assertSoftKeys(20, 19);
		long stopped = GameScreen.totalMillis;
		assertTrue(stopped >= 200);
		assertEquals(g.formatTime((int) stopped), g.timeText);
		Thread.sleep(300);
		Emu.step(10);
		assertEquals(stopped, GameScreen.totalMillis);

		long resumed = System.currentTimeMillis();
		choose(0);
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 62);
		Thread.sleep(300);
		Emu.key(Emu.LEFT_SOFT);
		long ran = GameScreen.totalMillis - stopped;
		assertTrue("ran " + ran, ran >= 300 && ran <= System.currentTimeMillis() - resumed);
		Emu.key(Emu.RIGHT_SOFT);
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 62);
	}

	/** 控制 shows text 15 in a dialog; right soft returns to the menu. */
	@Test
	public void controlsShowsTheHelpText() throws Exception {
		play(1);
		choose(1);
		assertTrue(flag("inStartMenu"));
		assertEquals(1, MenuScreen.popupState);
		assertEquals(g.getText(19), g.softKeyLabels[1]);
		assertEquals(g.getText(15), Emu.joined(Emu.get(g, "dialog")));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.step(20);
		assertFalse(flag("inStartMenu"));
		assertTrue(flag("menuOpen"));
	}

	/** 重新启动 asks text 58; 否 goes back to the menu, 是 loads the level again. */
	@Test
	public void restartAsksThenReloads() throws Exception {
		play(1);
		Object world = Emu.get(g, "trackView");
		choose(2);
		assertTrue(flag("inQuitMenu"));
		assertEquals(g.getText(58), Emu.joined(Emu.get(g, "dialog")));
		assertSoftKeys(22, 23);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.step(20);
		assertTrue(flag("menuOpen"));
		choose(2);
		// As if ten minutes had been raced: the new race starts its clock from zero.
		GameScreen.totalMillis = 600000;
		Emu.key(Emu.LEFT_SOFT);
		Emu.stepTo(2, 300);
		assertTrue(world != Emu.get(g, "trackView"));
		Emu.key(Emu.LEFT_SOFT);
		assertTrue(GameScreen.totalMillis < 10000);
	}

	/** The 教程 choice flips the tutorial setting and saves it in record 20. */
	@Test
	public void tutorialChoiceIsSaved() throws Exception {
		play(1);
		boolean on = GameScreen.tutorialOn;
		choose(3);
		Emu.key(RIGHT);
		assertEquals(!on, GameScreen.tutorialOn);
		assertEquals(on ? 0 : 1, g.openRecord(20)[0]);
		Emu.key(RIGHT);
		assertEquals(on, GameScreen.tutorialOn);
		assertEquals(on ? 1 : 0, g.openRecord(20)[0]);
	}

	/** 主菜单 asks text 57 and 是 loads the main menu. */
	@Test
	public void mainMenuAsksThenLeaves() throws Exception {
		play(1);
		choose(4);
		assertEquals(g.getText(57), Emu.joined(Emu.get(g, "dialog")));
		Emu.key(Emu.LEFT_SOFT);
		Emu.stepTo(5, 5);
		Emu.stepTo(1, 300);
	}

	/**
	 * The same menu opens on the finish, the results and the game-over screen, and resuming
	 * puts back the soft keys of the screen it left, also after a pause.
	 */
	@Test
	public void menuOnEveryScreenRestoresItsSoftKeys() throws Exception {
		play(1);
		Emu.reachGoal();
		choose(0);
		assertSoftKeys(34, 27);

		Emu.stepTo(9, 500);
		Emu.key(Emu.LEFT_SOFT);
		assertTrue(flag("menuOpen"));
		choose(0);
		assertSoftKeys(34, 35);
		Emu.key(Emu.LEFT_SOFT);
		hideAndShow();
		Emu.key('#');
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 35);

		play(1);
		((Ball) g.balls.elementAt(0)).size = 4096;
		Emu.step(2);
		assertEquals(10, Emu.state());
		Emu.key(Emu.LEFT_SOFT);
		assertTrue(flag("menuOpen"));
		Emu.key(Emu.RIGHT_SOFT);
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
		Emu.key(Emu.LEFT_SOFT);
		long stopped = GameScreen.totalMillis;
		Thread.sleep(200);
		g.handleEvent(1);
		assertEquals(stopped, GameScreen.totalMillis);
		Emu.key('#');

		play(1);
		Thread.sleep(200);
		Emu.reachGoal();
		long finish = GameScreen.totalMillis;
		Thread.sleep(200);
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(finish, GameScreen.totalMillis);
		choose(0);
		g.handleEvent(1);
		assertEquals(finish, GameScreen.totalMillis);
	}

	/** Hidden in a race, the menu opens and the clock stops; only '#' resumes the race. */
	@Test
	public void pauseInARaceOpensTheMenu() throws Exception {
		play(1);
		Thread.sleep(200);
		hideAndShow();
		assertTrue(flag("menuOpen"));
		long stopped = GameScreen.totalMillis;
		assertTrue(stopped >= 200);
		Emu.key(Emu.LEFT_SOFT);
		Emu.key(Emu.RIGHT_SOFT);
		assertTrue(BaseCanvas.suspended);
		assertTrue(flag("menuOpen"));
		Emu.key('#');
		assertFalse(BaseCanvas.suspended);
		assertFalse(flag("menuOpen"));
		assertSoftKeys(34, 62);
		assertEquals(stopped, GameScreen.totalMillis);
	}

	/**
	 * The menu track in the menu, the level's track in a race, stopped by the menu and
	 * by hiding, started again on resuming; the finish jingle plays once.
	 */
	@Test
	public void musicFollowsTheGame() throws Exception {
		play(1);
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(-1, Emu.playing());
		choose(4);
		Emu.key(Emu.LEFT_SOFT);
		Emu.stepTo(1, 300);
		Emu.step(2);
		assertEquals(0, Emu.playing());

		play(2);
		assertEquals(3, Emu.playing());
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(-1, Emu.playing());
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(3, Emu.playing());
		hideAndShow();
		assertEquals(-1, Emu.playing());
		Emu.key('#');
		Emu.step(1);
		assertEquals(3, Emu.playing());
		// The level tracks loop.
		Thread.sleep(2500);
		Emu.step(1);
		assertEquals(3, Emu.playing());

		play(1);
		assertEquals(1, Emu.playing());
		Emu.reachGoal();
		Emu.step(1);
		assertEquals(2, Emu.playing());
		Player jingle = ((Player[]) Emu.get(GameScreen.music, "players"))[2];
		// The jingle lasts about a second, then its player ends.
		Thread.sleep(3000);
		Emu.step(1);
		assertEquals(-1, Emu.playing());
		assertEquals(Player.CLOSED, jingle.getState());
	}
}
