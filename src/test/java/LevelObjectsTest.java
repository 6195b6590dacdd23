import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Every kind of object of the tutorial level (level 1) meets the ball in the real game, as
 * TrackView builds the level sections and drives them. The game's loop is stopped at the menu and
 * each test steps update() and render() itself, 35 ms a frame; each test loads the level afresh,
 * finds the object in the sections and puts the ball next to it.
 */
public class LevelObjectsTest {
	static GameScreen g;
	static TrackView world;

	/** Loads level 1 without hints, as the game does, and returns the player at rest. */
	private static Ball play() throws Exception {
		g = Emu.stepped(Emu.RIGHT_SOFT);
		GameScreen.tutorialOn = false;
		Emu.load(0, 200);
		Emu.step(20);
		world = (TrackView) Emu.get(g, "trackView");
		assertEquals(25600, world.getLevelId());
		return Emu.player();
	}

	private static int count(String name) throws Exception {
		return ((Integer) Emu.get(g, name)).intValue();
	}

	/** The first object of the sections' group (an array or a Vector field of Level2). */
	private static Object first(String group) throws Exception {
		for (int i = 0; i < world.sections.length; i++) {
			Object o = Level2.class.getField(group).get(world.sections[i]);
			if (o instanceof Vector && ((Vector) o).size() > 0)
				return ((Vector) o).elementAt(0);
			for (int k = 0; o != null && !(o instanceof Vector) && k < Array.getLength(o); k++)
				if (Array.get(o, k) != null)
					return Array.get(o, k);
		}
		throw new AssertionError("no " + group + " in level 1");
	}

	private static void put(Ball b, int x, int y, int vx, int vy) {
		b.posX = b.prevPosX = x << 12;
		b.posY = b.prevPosY = y << 12;
		b.velX = vx;
		b.velY = vy;
		b.isSuspended = false;
		b.isGrounded = false;
	}

	/** Gives the player count merged balls (count 1 is the start ball of radius 10). */
	private static void merge(Ball b, int count) {
		b.lifetime = count;
		b.size = (8 + 2 * count) << 12;
	}

	private static Chaser chaser() throws Exception {
		return (Chaser) first("chasers");
	}

	/** Sends the chaser back to patrol from its start, away to the left. */
	private static void park(Chaser c) {
		c.x = c.startX;
		c.y = c.startY;
		c.direction = -1;
		c.state = Chaser.STATE_SEEK;
	}

	/** A berry grows the ball and counts once, then is gone. */
	@Test
	public void berryGrowsTheBallOnce() throws Exception {
		Ball p = play();
		Gate berry = (Gate) first("gates");
		put(p, berry.getBounds()[0], berry.getBounds()[1] - 4, 0, 0);
		Emu.step(3);
		assertEquals(1, berry.getState());
		Emu.step(10);
		assertEquals(2, berry.getState());
		assertEquals(1, count("berryCount"));
		assertEquals(2, p.lifetime);
		assertEquals(12, p.size >> 12);
	}

	/** A collectible counts and plays its animation (state 1), then is gone (state 3). */
	@Test
	public void collectibleIsTaken() throws Exception {
		Ball p = play();
		Projectile item = (Projectile) first("collectibles");
		put(p, item.getBounds()[0], item.getBounds()[1], 0, 0);
		Emu.step(1);
		assertEquals(1, item.getState());
		assertEquals(1, count("collectedCount"));
		for (int i = 0; i < 100 && item.getState() == 1; i++)
			Emu.step(1);
		assertEquals(3, item.getState());
		assertEquals(1, count("collectedCount"));
	}

	/** The friend jumps away and counts for the bonus once its jump is over. */
	@Test
	public void friendJumpsAwayForTheBonus() throws Exception {
		Ball p = play();
		Vehicle friend = (Vehicle) first("vehicles");
		put(p, friend.getBounds()[0], friend.getBounds()[1], 0, 0);
		Emu.step(2);
		assertEquals(1, friend.getState());
		for (int i = 0; i < 200 && count("bonusCount") == 0; i++)
			Emu.step(1);
		assertEquals(1, count("bonusCount"));
		assertEquals(2, friend.getState());
	}

	/**
	 * The hazard shrinks a ball rolling into it and throws out a purple ball, which the ball
	 * swallows back later. Right after a hit the ball is spared (isRecovered).
	 */
	@Test
	public void hazardShrinksAndThrowsOutAPurpleBall() throws Exception {
		Ball p = play();
		merge(p, 3);
		park(chaser());
		int[] hazard = ((Emblem) first("movers")).getBounds();
		put(p, hazard[0] - 24, hazard[1], 2500, 0);
		for (int i = 0; i < 10 && Emu.balls().size() == 1; i++)
			Emu.step(1);
		assertEquals(2, Emu.balls().size());
		assertEquals(2, p.lifetime);
		assertEquals(12, p.size >> 12);
		assertTrue(!p.isRecovered);
		assertEquals(Ball.colorPurple, ((Ball) Emu.balls().elementAt(1)).color);
		for (int i = 0; i < 100 && Emu.balls().size() > 1; i++)
			Emu.step(1);
		assertEquals(1, Emu.balls().size());
		assertEquals(3, p.lifetime);
	}

	/** The chaser pursues and stuns a slow ball (then shrinks it); a fast ball knocks it off. */
	@Test
	public void chaserStunsASlowBallAndAFastOneKnocksItOff() throws Exception {
		Ball p = play();
		merge(p, 2);
		Chaser c = chaser();
		park(c);
		put(p, c.x >> 12, (c.y >> 12) + 28, 0, 0);
		for (int i = 0; i < 100 && p.getMode() != 9; i++)
			Emu.step(1);
		assertEquals(9, p.getMode());
		assertEquals(Chaser.STATE_STUN, c.getState());
		for (int i = 0; i < 120 && p.getMode() == 9; i++)
			Emu.step(1);
		assertEquals(0, p.getMode());
		assertEquals(1, p.lifetime);

		// Caught just beyond its 200-pixel leash, the ball is stunned all the same and let go.
		merge(p, 2);
		park(c);
		c.setState(Chaser.STATE_ATTACK);
		c.x = c.startX + (210 << 12);
		put(p, c.x >> 12, c.y >> 12, 0, 0);
		Emu.step(1);
		assertEquals(Chaser.STATE_STUN, c.getState());
		for (int i = 0; i < 120 && p.getMode() == 9; i++)
			Emu.step(1);
		assertEquals(0, p.getMode());

		merge(p, 2);
		park(c);
		c.setState(Chaser.STATE_ATTACK);
		put(p, c.x >> 12, (c.y >> 12) - 18, 0, 3000);
		Emu.step(2);
		assertTrue(c.getState() >= Chaser.STATE_STUCK);
		assertEquals(0, p.getMode());

		// Before its trail is full, the falling chaser draws only the points it has left.
		c.setState(Chaser.STATE_STUCK);
		c.x = c.y = 100 << 12;
		c.update(60);
		Image shot = Image.createImage(240, 320);
		c.draw(shot.getGraphics(), 100, 100, 0);
		int[] origin = new int[25];
		shot.getRGB(origin, 0, 5, Camera.centerX - 102, Camera.centerY - 102, 5, 5);
		for (int i = 0; i < origin.length; i++)
			assertEquals(0xffffffff, origin[i]);
	}

	/** The lift catches a single ball landing on it and carries it up. */
	@Test
	public void liftCarriesTheBallUp() throws Exception {
		Ball p = play();
		Lift lift = world.lifts[0];
		put(p, lift.posX >> 12, (lift.heightY >> 12) - 40, 0, 0);
		for (int i = 0; i < 40 && p.getMode() != 6; i++)
			Emu.step(1);
		assertEquals(6, p.getMode());
		int y = p.posY;
		Emu.step(100);
		assertEquals(6, p.getMode());
		assertTrue(lift.heightY <= lift.bottomY);
		assertEquals(lift.heightY - p.size, p.posY);
		assertTrue(p.posY < y - (100 << 12));
	}

	/** The spinning wheel carries a ball put on top of it round over its side. */
	@Test
	public void wheelCarriesTheBallAround() throws Exception {
		Ball p = play();
		int[] wheel = ((RotatingBody) first("pillars")).getPosition();
		put(p, wheel[0], wheel[1] - wheel[2] - 13, 0, 0);
		Emu.step(6);
		int dx = (p.posX >> 12) - wheel[0];
		int dy = (p.posY >> 12) - wheel[1];
		assertTrue(dx > wheel[2] / 2 && dy < 0);
		assertTrue(Math.abs(FixedMath.length(dx, dy) - wheel[2] - 12) <= 2);
	}

	/** The track gathers a merged ball at its start, splits it and carries the balls along. */
	@Test
	public void trackGathersAndReleasesTheBalls() throws Exception {
		Ball p = play();
		merge(p, 3);
		park(chaser());
		int[] start = world.tracks[0].getLastPose();
		put(p, start[0], start[1], 0, 0);
		Emu.step(2);
		assertEquals(3, Emu.balls().size());
		for (int i = 0; i < 3; i++)
			assertEquals(5, ((Ball) Emu.balls().elementAt(i)).getMode());
		for (int i = 0; i < 50 && modes(4) == 0; i++)
			Emu.step(1);
		// A ball that swallows another just as it sets off is carried on, not gathered again.
		Ball first = (Ball) Emu.balls().elementAt(0);
		assertEquals(4, first.getMode());
		merge(first, 2);
		Emu.step(3);
		assertEquals(3, Emu.balls().size());
		assertEquals(4, first.getMode());
		merge(first, 1);
		for (int i = 0; i < 150 && modes(4) + modes(5) > 0; i++)
			Emu.step(1);
		assertEquals(3, modes(0));
		for (int i = 0; i < 3; i++) {
			Ball b = (Ball) Emu.balls().elementAt(i);
			assertEquals(1, b.lifetime);
			assertTrue((b.posX >> 12) > start[0] + 60);
		}
	}

	private static int modes(int mode) throws Exception {
		int n = 0;
		for (int i = 0; i < Emu.balls().size(); i++)
			if (((Ball) Emu.balls().elementAt(i)).getMode() == mode)
				n++;
		return n;
	}

	/** A ball standing on a platform moves up and down with it. */
	@Test
	public void platformCarriesTheBall() throws Exception {
		Ball p = play();
		Platform platform = (Platform) first("platforms");
		put(p, (platform.posX >> 12) + platform.width / 2, (platform.posY >> 12) - 12, 0, 0);
		Emu.step(10);
		int low = p.posY, high = p.posY;
		for (int i = 0; i < 60; i++) {
			Emu.step(1);
			low = Math.min(low, p.posY);
			high = Math.max(high, p.posY);
			assertTrue(Math.abs((p.posY + p.size >> 12) - (platform.posY >> 12)) <= 3);
		}
		assertTrue(high - low > 30 << 12);
	}

	/** The ball tilted against a crate pushes it along. */
	@Test
	public void crateIsPushed() throws Exception {
		Ball p = play();
		Crate crate = (Crate) first("crates");
		int x = crate.posX;
		put(p, (x >> 12) - 11, crate.originY + crate.height - 11, 0, 0);
		Emu.step(5);
		g.keyPressed('6');
		for (int i = 0; i < 100 && crate.posX < x + (10 << 12); i++)
			Emu.step(1);
		g.keyReleased('6');
		Emu.step(2);
		assertTrue(crate.posX >= x + (10 << 12));
	}

	/** A crate pushed against the terrain of its section stops there. */
	@Test
	public void crateStopsAtAWall() throws Exception {
		play();
		Crate crate = new Crate(1999, 100, 60, 30, 40);
		crate.setTerrain(new short[] { -1, 134, 136, 19, 101, 135, 100, 135, 20, 134, 136, 19, 101, 1 });
		Ball b = new Ball(0, 90 << 12, 40960, g);
		Vector pusher = new Vector();
		pusher.addElement(b);
		Crate.setBalls(pusher);
		try {
			for (int i = 0; i < 20; i++) {
				b.posX = crate.posX - (11 << 12);
				b.velX = 1024;
				crate.update(10);
			}
		} finally {
			Crate.setBalls(Emu.balls());
		}
		assertEquals(105, crate.posX >> 12);
		assertEquals(105, crate.getShape()[5]);
	}

	/** A ball jumps from a spring twice as high as from the ground beside it. */
	@Test
	public void springBouncesHigher() throws Exception {
		Ball p = play();
		Spring spring = (Spring) first("springs");
		int ground = jump(p, spring.originX - 40, spring.originY - 30);
		int bounced = jump(p, spring.originX + spring.width / 2, spring.originY - 30);
		assertTrue(ground > 20);
		assertTrue(bounced > ground * 3 / 2);
	}

	/** Height in pixels of a full jump of the ball dropped at x, y. */
	private static int jump(Ball p, int x, int y) throws Exception {
		put(p, x, y, 0, 0);
		Emu.step(40);
		int start = p.posY >> 12, top = start;
		g.keyPressed('2');
		Emu.step(20);
		g.keyReleased('2');
		for (int i = 0; i < 60; i++) {
			Emu.step(1);
			top = Math.min(top, p.posY >> 12);
		}
		return start - top;
	}

	/** The ball picks up an item: it leaves its section and rides on the ball. */
	@Test
	public void itemMovesToTheBall() throws Exception {
		Ball p = play();
		Attachment item = (Attachment) first("items");
		put(p, item.getBounds()[0], item.getBounds()[1] - 8, 0, 0);
		Emu.step(2);
		assertEquals(1, p.getAttachments().size());
		assertSame(item, p.getAttachments().elementAt(0));
		for (int i = 0; i < world.sections.length; i++)
			for (int k = 0; world.sections[i].items != null && k < world.sections[i].items.length; k++)
				assertTrue(world.sections[i].items[k] != item);
	}

	/** The wind takes a merged ball along, and leaves a single ball alone. */
	@Test
	public void windCarriesOnlyAMergedBall() throws Exception {
		Ball p = play();
		park(chaser());
		BallTracker wind = (BallTracker) first("winds");
		int x = wind.left + 20;
		put(p, x, wind.bottom - 12, 0, 0);
		Emu.step(20);
		assertNull(p.collisionHandler);
		assertTrue(Math.abs((p.posX >> 12) - x) <= 1);

		merge(p, 3);
		put(p, x, wind.bottom - 16, 0, 0);
		Emu.step(2);
		assertSame(wind, p.collisionHandler);
		Emu.step(20);
		assertTrue((p.posX >> 12) > x + 15);
	}

	/**
	 * A hint pops up with its text when the ball meets it and the ball is still, closes on a key,
	 * and is not shown again.
	 */
	@Test
	public void hintShowsOnceAndClosesOnAKey() throws Exception {
		Ball p = play();
		GameScreen.tutorialOn = true;
		// The first hint whose trigger box stands apart from the other ones.
		int hint = -1;
		for (int i = world.hints.length - 1; i >= 0; i--) {
			boolean apart = true;
			for (int k = 0; k < world.triggers.length; k++)
				if (k != i + 1 && Math.abs(world.triggers[k][1] - world.triggers[i + 1][1]) < 80)
					apart = false;
			if (apart && world.hints[i].getType() != 5)
				hint = i;
		}
		Level level = world.hints[hint];
		short[] box = world.triggers[hint + 1];
		put(p, box[1] - 14, box[4] - 12, 2000, 0);
		for (int i = 0; i < 10 && Emu.get(g, "popup") == null; i++)
			Emu.step(1);
		assertSame(level, Emu.get(g, "popup"));
		for (int i = 0; i < 100 && count("popupState") != 3; i++)
			Emu.step(1);
		assertEquals(3, count("popupState"));
		boolean hintText = false;
		for (int t = 40; t <= 52; t++)
			hintText |= g.getText(t).equals(level.getText());
		assertTrue(hintText);

		g.keyPressed('5');
		Emu.step(1);
		g.keyReleased('5');
		for (int i = 0; i < 100 && Emu.get(g, "popup") != null; i++)
			Emu.step(1);
		assertNull(Emu.get(g, "popup"));
		assertTrue(level.isShown());

		put(p, box[1] - 14, box[4] - 12, 2000, 0);
		Emu.step(10);
		assertNull(Emu.get(g, "popup"));
		GameScreen.tutorialOn = false;
	}

	/** The collectibles and the friend taken reach the results of the finished level. */
	@Test
	public void countsReachTheResults() throws Exception {
		Ball p = play();
		int[] item = ((Projectile) first("collectibles")).getBounds();
		put(p, item[0], item[1], 0, 0);
		Emu.step(2);
		int[] friend = ((Vehicle) first("vehicles")).getBounds();
		put(p, friend[0], friend[1], 0, 0);
		for (int i = 0; i < 200 && count("bonusCount") == 0; i++)
			Emu.step(1);
		put(p, world.getGoalX() - 20, world.getGoalY() - 12, 0, 0);
		for (int i = 0; i < 600 && Emu.state() != 9; i++)
			Emu.step(1);
		assertEquals(9, Emu.state());
		assertEquals(1, count("resultCollected"));
		assertEquals(world.collected, count("resultCollectTotal"));
		assertEquals(1, count("resultBonus"));
	}
}
