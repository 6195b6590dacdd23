import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main-menu jobs on the running game: the music question, moving and choosing in the menu,
 * help and about texts, the settings page and the level select. Every test starts from a freshly
 * loaded main menu (the game's own reload, as after a reset), so they run in any order.
 */
public class MenuJobsTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static MenuScreen hud() throws Exception {
		return (MenuScreen) Emu.get(Emu.game, "hud");
	}

	/** Reloads the menu as the game does after a reset and waits for its main page. */
	static MenuScreen reload() throws Exception {
		return reloadTo(2);
	}

	/**
	 * Reloads the menu (GameScreen state 5, then 1) and waits until the switch is complete and the
	 * menu shows menuState.
	 */
	static MenuScreen reloadTo(final int menuState) throws Exception {
		final MenuScreen old = hud();
		for (int tries = 0; ; tries++) {
			// A switch under way would drop the request.
			Emu.waitFor(new Emu.Condition() {
				public boolean holds() throws Exception {
					return ((Integer) Emu.get(Emu.game, "nextState")).intValue() == -1;
				}
			}, 20000);
			Emu.game.restartRace();
			try {
				Emu.waitFor(new Emu.Condition() {
					public boolean holds() throws Exception {
						MenuScreen h = hud();
						return h != old && h != null && h.getScreenState() == menuState && Emu.state() == 1
								&& ((Integer) Emu.get(Emu.game, "nextState")).intValue() == -1;
					}
				}, 20000);
				return hud();
			} catch (AssertionError e) {
				// A level being loaded may have replaced the request; ask again.
				if (tries == 2)
					throw e;
			}
		}
	}

	static boolean answered;

	/**
	 * A freshly loaded main menu, page 1, whatever the game shows now. The first call answers the
	 * music question with No and skips the credits with a key each.
	 */
	static MenuScreen mainMenu() throws Exception {
		if (!answered) {
			Emu.startAt(1);
			Emu.waitMenu(10, 5000);
			Emu.press(Emu.RIGHT_SOFT);
			Emu.waitMenu(8, 10000);
			Emu.press(FIRE);
			Emu.waitMenu(9, 5000);
			Emu.press(FIRE);
			Emu.waitMenu(2, 5000);
			answered = true;
		}
		return reload();
	}

	/** Moves the cursor of the current page to row with the down key. */
	static void cursorTo(MenuScreen hud, int row) throws Exception {
		while (hud.menu.cursorIndex != row)
			Emu.press(DOWN);
	}

	static String text(int id) {
		return Emu.game.getText(id);
	}

	/** Waits for the popup's opening animation (90) to end. */
	static void waitPopupOpen() throws Exception {
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() {
				return MenuScreen.popupState == 1;
			}
		}, 10000);
	}

	/** Both answers fade through the credits to the main menu; Yes sets the music flag. */
	@Test
	public void musicQuestionLeadsThroughTheCreditsToTheMenu() throws Exception {
		mainMenu();
		int[] answers = { Emu.LEFT_SOFT, Emu.RIGHT_SOFT };
		for (int i = 0; i < answers.length; i++) {
			// Ask again, as on a first run.
			Emu.set(Emu.game, "isFirstRun", Boolean.TRUE);
			reloadTo(10);
			assertEquals(text(21), hud().messageText);
			assertEquals(text(22), Emu.game.softKeyLabels[0]);
			assertEquals(text(23), Emu.game.softKeyLabels[1]);
			Emu.press(answers[i]);
			assertEquals(i == 0, GameScreen.musicOn);
			// Credits: texts 24 and 25 (state 8), then 26 (state 9), each held on screen.
			Emu.waitMenu(8, 10000);
			Thread.sleep(1000);
			assertEquals(8, hud().getScreenState());
			Emu.waitMenu(9, 10000);
			Thread.sleep(1000);
			assertEquals(9, hud().getScreenState());
			Emu.waitMenu(2, 10000);
			assertEquals(1, hud().menu.getState());
			assertEquals(i == 0, GameScreen.musicOn);
		}
	}

	/** Up/down move the row, fire and left soft choose, right soft goes back, a tap selects. */
	@Test
	public void mainMenuMovesChoosesAndGoesBack() throws Exception {
		MenuScreen hud = mainMenu();
		Object[] items = hud.menu.getItems();
		String[] labels = { text(35), text(6), text(67), text(8), text(5), text(7) };
		assertArrayEquals(labels, items);
		Emu.press(DOWN);
		assertEquals(1, hud.menu.cursorIndex);
		Emu.press(UP);
		Emu.press(UP);
		assertEquals(5, hud.menu.cursorIndex);
		cursorTo(hud, 1);
		Emu.press(FIRE);
		assertEquals(2, hud.menu.getState());
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(1, hud.menu.getState());
		assertEquals(1, hud.menu.cursorIndex);
		cursorTo(hud, 3);
		Emu.press(Emu.LEFT_SOFT);
		assertEquals(3, hud.menu.getState());
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(1, hud.menu.getState());
		// The list has scrolled (at 176x220 one row shows, the cursor's). A tap on the
		// highlighted row selects it.
		assertTrue(hud.firstVisibleIndex > 0);
		int rowHeight = hud.clipHeight / hud.visibleItemCount;
		int row = 3 - hud.firstVisibleIndex;
		tap(hud.clipX + hud.clipWidth / 2, hud.clipY + rowHeight * row + rowHeight / 2);
		assertEquals(3, hud.menu.getState());
	}

	static void tap(int x, int y) throws Exception {
		Emu.game.pointerPressed(x, y);
		Thread.sleep(150);
		Emu.game.pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** Each help entry opens its text in a popup that right soft closes; about keeps its lines. */
	@Test
	public void helpAndAboutOpenTheirTexts() throws Exception {
		MenuScreen hud = mainMenu();
		cursorTo(hud, 1);
		Emu.press(FIRE);
		for (int entry = 0; entry < 3; entry++) {
			cursorTo(hud, entry);
			Emu.press(FIRE);
			assertEquals(4, hud.getScreenState());
			waitPopupOpen();
			assertEquals(text(15 + entry), Emu.joined(hud.dialog));
			// Down and up scroll within the text: never above its first line.
			Emu.press(DOWN);
			Emu.press(UP);
			Emu.press(UP);
			assertEquals(Integer.valueOf(0), Emu.get(hud.dialog, "top"));
			Emu.press(Emu.RIGHT_SOFT);
			Emu.waitMenu(2, 5000);
			assertEquals(2, hud.menu.getState());
			Emu.waitFor(new Emu.Condition() {
				public boolean holds() {
					return MenuScreen.popupState == -1;
				}
			}, 10000);
		}
		Emu.press(Emu.RIGHT_SOFT);
		cursorTo(hud, 4);
		Emu.press(FIRE);
		assertEquals(3, hud.getScreenState());
		waitPopupOpen();
		// Each '|' starts a line (the parts are narrower than the box).
		String[] parts = hud.aboutText.split("\\|");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		assertArrayEquals(parts, (String[]) Emu.get(hud.dialog, "lines"));
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitMenu(2, 5000);
	}

	/** The tutorial choice flips and is saved in record 20; reset asks, and Yes clears all. */
	@Test
	public void settingsFlipTheTutorialAndResetTheRecords() throws Exception {
		Emu.start();
		Emu.game.writeRecord(GameScreen.levelIds[0], new byte[24]);
		Emu.game.writeRecord(GameScreen.levelIds[19] + 1, new byte[] { 1, 0 });
		MenuScreen hud = mainMenu();
		cursorTo(hud, 3);
		Emu.press(FIRE);
		Emu.press(DOWN);
		boolean on = GameScreen.tutorialOn;
		int shown = hud.menu.getValue(1);
		Emu.press(LEFT);
		assertEquals(!on, GameScreen.tutorialOn);
		assertEquals(1 - shown, hud.menu.getValue(1));
		assertArrayEquals(new byte[] { (byte) (on ? 0 : 1) }, Emu.game.openRecord(20));
		Emu.press(RIGHT);
		Emu.press(RIGHT);
		assertEquals(!on, GameScreen.tutorialOn);
		// A reloaded menu shows the saved choice; fire leaves a choice alone.
		hud = reload();
		cursorTo(hud, 3);
		Emu.press(FIRE);
		Emu.press(DOWN);
		assertEquals(1 - shown, hud.menu.getValue(1));
		Emu.press(FIRE);
		assertEquals(!on, GameScreen.tutorialOn);
		Emu.press(UP);
		Emu.press(FIRE);
		assertEquals(13, hud.getScreenState());
		waitPopupOpen();
		assertEquals(text(38), Emu.joined(hud.dialog));
		assertEquals(text(22), Emu.game.softKeyLabels[0]);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitMenu(2, 5000);
		assertEquals(3, hud.menu.getState());
		assertTrue(Emu.game.openRecord(GameScreen.levelIds[0]) != null);
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() {
				return MenuScreen.popupState == -1;
			}
		}, 10000);
		Emu.press(FIRE);
		waitPopupOpen();
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() throws Exception {
				MenuScreen h = hud();
				return h != null && h.getScreenState() == 2;
			}
		}, 20000);
		assertNotSame(hud, hud());
		for (int level = 0; level < 20; level++)
			assertNull(Emu.game.openRecord(GameScreen.levelIds[level]));
		assertNull(Emu.game.openRecord(GameScreen.levelIds[19] + 1));
		// Only the first level is left: Start game starts it at once.
		assertEquals(1, hud().levelCount);
		assertEquals(0, Emu.game.maxLevel);
		// The tutorial setting (record 20) stays.
		assertFalse(GameScreen.tutorialOn == on);
	}

	static byte[] levelRecord(int time, int collected, int total, int bonus, int medals, int score) {
		BaseCanvas.buffer = new byte[24];
		BaseCanvas.bufferPos = 0;
		int[] v = { time, collected, total, bonus, medals, score };
		for (int i = 0; i < v.length; i++)
			BaseCanvas.writeInt(v[i]);
		return BaseCanvas.buffer;
	}

	/** Start game opens the level select over the saved levels; fire starts the one shown. */
	@Test
	public void levelSelectShowsTheSavedRecords() throws Exception {
		GameScreen g = Emu.start();
		g.writeRecord(GameScreen.levelIds[0], levelRecord(83456, 5, 12, 2, 7, 2725));
		g.writeRecord(GameScreen.levelIds[1], levelRecord(65000, 3, 9, 1, 4, 1500));
		g.writeRecord(GameScreen.levelIds[2], levelRecord(0, 0, 10, 0, 0, 0));
		g.writeRecord(GameScreen.levelIds[19] + 1, new byte[] { 2, 0 });
		MenuScreen hud = mainMenu();
		// After the last level, state 7 has no next level to offer and goes back to the main page.
		int shown = hud.selectedIndex;
		hud.selectedIndex = 19;
		hud.setMode(7);
		Emu.press(FIRE);
		assertEquals(2, hud.getScreenState());
		hud.selectedIndex = shown;
		Emu.press(FIRE);
		assertEquals(11, hud.getScreenState());
		assertEquals(2, hud.getSelectedIndex());
		Emu.press(LEFT);
		assertEquals(1, hud.getSelectedIndex());
		assertStats(hud, "1:05:00", 3, 9, 1, 4, 1500);
		Emu.press(LEFT);
		assertStats(hud, "1:23:45", 5, 12, 2, 7, 2725);
		Emu.press(LEFT);
		assertEquals(2, hud.getSelectedIndex());
		assertStats(hud, "0:00:00", 0, 10, 0, 0, 0);
		Emu.press(RIGHT);
		assertEquals(0, hud.getSelectedIndex());
		Emu.press(RIGHT);
		assertEquals(1, hud.getSelectedIndex());
		Emu.press(FIRE);
		Emu.waitState(6, 10000);
		assertEquals(Integer.valueOf(1), Emu.get(g, "levelIndex"));
	}

	static void assertStats(MenuScreen hud, String time, int collected, int total, int bonus, int medals, int score)
			throws Exception {
		assertEquals(time, Emu.game.timeText);
		int[] expected = { collected, total, bonus, medals, score };
		String[] names = { "collectedCount", "collectTotal", "bonusCount", "medalCount", "score" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], Integer.valueOf(expected[i]), Emu.get(hud, names[i]));
	}
}
