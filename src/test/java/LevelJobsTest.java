import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Playing levels on the real game: GameScreen, TrackView, the level data and Ball. The game's own
 * loop is stopped once it reaches the menu, and each test steps update() and render() itself,
 * 35 ms a frame, so the runs do not depend on the machine's speed. Each test loads its level.
 */
public class LevelJobsTest {
	static GameScreen g;

	static GameScreen game() throws Exception {
		return g = Emu.stepped(Emu.RIGHT_SOFT);
	}

	/** Steps at least once, until the state is reached, at most the given number of frames. */
	static void stepTo(int state, int frames) throws Exception {
		Emu.step(1);
		Emu.stepTo(state, frames);
	}

	/** Loads level index (0 based) as the game does and waits for the race, the ball at rest. */
	static Ball play(int index) throws Exception {
		game();
		Emu.load(index, 200);
		Emu.step(40);
		return Emu.player();
	}

	static int total() throws Exception {
		int n = 0;
		for (int i = 0; i < Emu.balls().size(); i++)
			n += ((Ball) Emu.balls().elementAt(i)).lifetime;
		return n;
	}

	/** Presses the touch zone of the key id for the given frames. */
	static void touch(int id, int frames) throws Exception {
		Vector zones = (Vector) Emu.get(g, "touchZones");
		for (int i = 0; i < zones.size(); i++) {
			int[] zone = (int[]) zones.elementAt(i);
			if (zone[4] == id) {
				g.pointerPressed(zone[0] + 1, zone[1] + 1);
				Emu.step(frames);
				g.pointerReleased(zone[0] + 1, zone[1] + 1);
				Emu.step(2);
				return;
			}
		}
		throw new AssertionError("no touch zone " + id);
	}

	/** Height in pixels a jump charged for the given frames rises, by key 2 or the middle strip. */
	static int jump(Ball p, int charge, boolean byKey) throws Exception {
		int y = p.posY >> 12, top = y;
		if (byKey)
			Emu.key('2', charge);
		else
			touch(18, charge);
		for (int i = 0; i < 60; i++) {
			Emu.step(1);
			top = Math.min(top, p.posY >> 12);
		}
		Emu.step(40);
		return y - top;
	}

	/** Tilt with keys and corner zones, charged jumps, split on a tap, merge on a hold. */
	@Test
	public void tiltJumpSplitAndMerge() throws Exception {
		Ball p = play(1);
		int low = jump(p, 3, true);
		int high = jump(p, 20, false);
		assertTrue(low > 10);
		assertTrue(high > low + 40);

		int x = p.posX;
		g.keyPressed('6');
		Emu.step(30);
		assertTrue(GameScreen.rotation > 0);
		g.keyReleased('6');
		Emu.step(60);
		// Tilted right, the ball rolled right and ate the two berries near the start.
		assertTrue(p.posX > x + (60 << 12));
		assertEquals(0, GameScreen.rotation);
		assertEquals(3, p.lifetime);

		touch(20, 10);
		assertTrue(GameScreen.rotation < 0);
		Emu.step(80);

		// Carried items are shared out: the ball keeps one, its two children take the rest.
		for (int i = 0; i < 4; i++)
			g.attach(p, new Attachment(0, 0, i));
		Emu.key(Emu.RIGHT_SOFT, 2);
		Emu.step(40);
		assertEquals(3, Emu.balls().size());
		assertEquals(3, total());
		assertEquals(1, p.lifetime);
		assertEquals(1, p.getAttachments().size());
		int items = 0;
		for (int i = 0; i < 3; i++)
			items += ((Ball) Emu.balls().elementAt(i)).getAttachments().size();
		assertEquals(4, items);

		g.keyPressed(Emu.RIGHT_SOFT);
		for (int i = 0; i < 400 && Emu.balls().size() > 1; i++)
			Emu.step(1);
		g.keyReleased(Emu.RIGHT_SOFT);
		Emu.step(2);
		assertEquals(1, Emu.balls().size());
		assertEquals(3, p.lifetime);
	}

	/** A ball thrown up against the roof of the cave in level 7 bounces back down, not stopped dead. */
	@Test
	public void ballBouncesOffARoof() throws Exception {
		Ball p = play(6);
		Emu.place(p, 720, 400);
		p.isGrounded = false;
		p.velY = -6144;
		for (int i = 0; i < 10 && p.velY < 0; i++)
			Emu.step(1);
		assertTrue(p.velY > 2048);
	}

	/** Balls beyond the tiles around the camera, either side, get edge markers and go after 20 s. */
	@Test
	public void offScreenBallsAreMarkedThenRemoved() throws Exception {
		Ball p = play(1);
		Emu.place(p, 600, 300);
		Ball left = g.createBody(100 << 12, 300 << 12, 40960);
		Ball right = g.createBody(1040 << 12, 330 << 12, 40960);
		Emu.step(10);
		assertEquals(8, left.getMode());
		assertEquals(8, right.getMode());
		int[] counts = (int[]) Emu.get(g, "barScores");
		assertEquals(left.lifetime, counts[left.sector]);
		assertEquals(right.lifetime, counts[right.sector]);
		Emu.step(500);
		assertEquals(3, Emu.balls().size());
		Emu.step(120);
		assertEquals(1, Emu.balls().size());
		assertTrue(Emu.balls().contains(p));
	}

	/** A main ball swallows a touching loose ball only once the loose one has rolled a while. */
	@Test
	public void looseBallIsSwallowedWhenOld() throws Exception {
		Ball p = play(1);
		Ball loose = g.createBody(p.posX, p.posY, 32768);
		loose.setColor(Ball.colorPurple);
		Emu.step(1);
		assertTrue(Emu.balls().contains(loose));
		Emu.step(20);
		assertTrue(!Emu.balls().contains(loose));
		assertEquals(2, p.lifetime);
	}

	/** The player shrinking below radius 10 ends the run; 重试 loads the level again. */
	@Test
	public void gameOverThenRetry() throws Exception {
		Ball p = play(4);
		p.shrink();
		Emu.step(3);
		assertEquals(10, Emu.state());
		assertEquals(g.getText(34), g.softKeyLabels[0]);
		assertEquals(g.getText(56), g.softKeyLabels[1]);
		Emu.key(Emu.RIGHT_SOFT, 1);
		stepTo(2, 200);
		assertEquals(1, Emu.balls().size());
		assertEquals(GameScreen.levelIds[4], ((TrackView) Emu.get(g, "trackView")).getLevelId());
	}

	static long started;

	/** Moves the player next to the goal, which starts the finish. */
	static void reachGoal(int index) throws Exception {
		started = System.currentTimeMillis();
		play(index);
		Emu.reachGoal();
	}

	/** Steps through the finish to the results; their time is this level's alone. */
	static void toResults() throws Exception {
		stepTo(9, 500);
		int time = ((Integer) Emu.get(g, "resultTime")).intValue();
		assertTrue(time > 0 && time <= System.currentTimeMillis() - started);
	}

	/**
	 * The goal plays the jingle, raises the goal sprite, fires the fireworks and shows the
	 * results; the records are saved and right soft offers the next level.
	 */
	@Test
	public void finishShowsResultsAndOffersNextLevel() throws Exception {
		Emu.set(game(), "sparkles", null);
		reachGoal(2);
		Emu.set(g, "maxLevel", Integer.valueOf(2));
		assertEquals(2, GameScreen.musicTrack);
		assertEquals(g.getText(27), g.softKeyLabels[1]);
		for (int i = 0; i < 100 && ((Integer) Emu.get(g, "overlayState")).intValue() < 2; i++)
			Emu.step(1);
		Emu.step(30);
		assertEquals(2, ((Integer) Emu.get(g, "overlayState")).intValue());
		for (int i = 0; i < 100 && Emu.get(g, "sparkles") == null; i++)
			Emu.step(1);
		assertEquals(3, ((Integer) Emu.get(g, "overlayState")).intValue());
		assertNotNull(Emu.get(g, "sparkles"));
		toResults();
		assertEquals(g.getText(35), g.softKeyLabels[1]);

		byte[] best = g.openRecord(GameScreen.levelIds[2]);
		assertEquals(24, best.length);
		assertTrue(g.openRecord(GameScreen.levelIds[19] + 1)[0] == 3);
		byte[] next = g.openRecord(GameScreen.levelIds[3]);
		FixedMath.open(GameScreen.levelIds[3]);
		assertEquals(FixedMath.readShort(), next[11]);
		FixedMath.close();

		Emu.key(Emu.RIGHT_SOFT, 1);
		stepTo(1, 200);
		MenuScreen hud = (MenuScreen) Emu.get(g, "hud");
		assertEquals(11, hud.getScreenState());
		assertEquals(3, hud.getSelectedIndex());
	}

	/** After the last level the ending cutscene plays. */
	@Test
	public void lastLevelEndsWithTheEnding() throws Exception {
		reachGoal(19);
		toResults();
		Emu.key(Emu.RIGHT_SOFT, 1);
		stepTo(4, 300);
		assertEquals(g.getText(27), g.softKeyLabels[0]);
		Emu.key(Emu.LEFT_SOFT, 1);
		stepTo(1, 300);
	}

	/** After level 1 the level select offers level 2 and shows level 1's best time and score. */
	@Test
	public void levelSelectShowsBestOfLevelOne() throws Exception {
		reachGoal(0);
		toResults();
		int time = ((Integer) Emu.get(g, "resultTime")).intValue();
		int score = ((Integer) Emu.get(g, "resultScore")).intValue();
		Emu.key(Emu.RIGHT_SOFT, 1);
		stepTo(1, 200);
		MenuScreen hud = (MenuScreen) Emu.get(g, "hud");
		assertEquals(11, hud.getScreenState());
		assertEquals(1, hud.getSelectedIndex());
		assertTrue(((Integer) Emu.get(hud, "levelCount")).intValue() >= 2);
		Emu.key(-3, 1);
		assertEquals(0, hud.getSelectedIndex());
		assertEquals(g.formatTime(time), g.timeText);
		assertEquals(score, ((Integer) Emu.get(hud, "score")).intValue());
	}

	/** saveResult keeps the shortest time and the largest counts, and unlocks the next level. */
	@Test
	public void saveResultKeepsBestsAndUnlocks() throws Exception {
		game();
		Emu.set(g, "maxLevel", Integer.valueOf(0));
		Emu.set(g, "levelIndex", Integer.valueOf(6));
		Emu.set(g, "levelId", Integer.valueOf(GameScreen.levelIds[6]));
		g.saveResult(50000, 1, 4, 2, 3, 0, 0);
		g.saveResult(70000, 0, 2, 1, 5, 1, 0);
		BaseCanvas.recordStream = g.openRecord(GameScreen.levelIds[6]);
		BaseCanvas.streamPos = 0;
		assertEquals(50000, BaseCanvas.readInt());
		assertEquals(1, BaseCanvas.readInt());
		assertEquals(4, BaseCanvas.readInt());
		assertEquals(2, BaseCanvas.readInt());
		assertEquals(5, BaseCanvas.readInt());
		assertEquals(600 - 70 + 5 * 300 + 300, BaseCanvas.readInt());
		assertEquals(7, g.openRecord(GameScreen.levelIds[19] + 1)[0]);
		assertNotNull(g.openRecord(GameScreen.levelIds[7]));
	}
}
