import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the 20 levels: entry 0 of the packs RP17-RP36, the pack of GameScreen.levelIds[i] for
 * level i, in the format TrackView documents. Each level is a plain table below, one thing a line,
 * every position and size in world pixels with y down:
 *
 *   size C R                    the level is C x R tiles of 240 pixels
 *   start x y                   the ball's start (its centre)
 *   goal x y                    the goal, a point on the ground
 *   ground x,y x,y ...          the ground's surface from x 0 to the right edge of the level; it is
 *                               filled down to the bottom. Vertical steps repeat an x; the surface
 *                               never runs back to the left
 *   rock x,y x,y ...            a convex solid polygon (corners in any order round)
 *   collect x y                 a collectible (Projectile), its centre
 *   berry x y                   a berry that grows the ball (Gate)
 *   friend x y                  a friend (Vehicle) standing at x on the ground y
 *   hazard x y                  a hazard (Emblem) that shrinks the ball
 *   chaser x y                  an enemy (Chaser) patrolling 200 pixels either side of x
 *   item x y kind               an item the ball picks up and carries (Attachment)
 *   wind x y w h dx dy          a wind current (BallTracker) over the area, pushing dx, dy px/s
 *   block x y w h               a solid block (Block), top left corner
 *   crate x y w h               a crate the ball pushes (Crate), standing on the ground
 *   wheel x y r speed           a spinning wheel (RotatingBody) carrying the balls on its rim
 *   platform x1 y1 x2 y2 w speed  a platform (Platform) moving between two top left corners
 *   spring x y w                a bouncy pad (Spring), the left end of its top
 *   spot x y r colour visible   a round spot of the background (Spot), colour 4 or 5 of the theme
 *   lift x top bottom           a lift (Lift) resting 50 above top that carries one ball up to
 *                               bottom
 *   track x,y x,y x,y x,y [x,y x,y x,y]...  a track (Track) of cubic Bezier pieces joined end to
 *                               start; the first point is where a ball gets on
 *   hint x y w h type text      a hint (Level) shown when the ball meets the box; type 5 ends
 *                               tutorial mode; text is an index of Strings.texts
 *
 * Each section of the data holds the terrain clipped to it (collision segments and triangles)
 * and the objects whose point (the first two numbers) lies in it. The generator checks the
 * limits the game's loader has: at most 27 segments and 42 triangles a section, and every solid,
 * wind or platform path within 60 pixels of its own section.
 */
public class GenLevels {

	static final int TILE = 240;

	/** GameScreen.levelIds: the data id of each level; its pack is id >> 10. */
	static final int[] IDS = {25600, 21504, 33792, 29696, 17408, 26624, 22528, 34816, 30720, 18432, 27648, 23552, 35840, 31744, 19456, 28672, 24576, 36864, 32768, 20480};

	/** Palette indices of the terrain (TrackView.PALETTES). */
	static final int GROUND = 0;
	static final int GRASS = 1;
	static final int ROCK = 2;

	/** Thickness of the grass band on top of the ground. */
	static final int GRASS_DEPTH = 8;

	static final int SOLID = 1;

	static void write(String dir) throws Exception {
		for (int i = 0; i < LEVELS.length; i++) {
			byte[] data = new Plan(LEVELS[i], i + 1).bytes();
			GenResources.writePack(dir + "/RP" + (IDS[i] >> 10), new byte[][] {data});
		}
	}

	// ------------------------------------------------------------------------------------------
	// The levels

	static final String[][] LEVELS = {
		{ // 1: the tutorial, with one of everything and the hints
			"size 10 3",
			"start 80 540",
			"goal 2320 560",
			"ground 0,0 24,0 24,560 420,560 560,600 700,600 700,570 800,570 800,660 880,660 880,380 1100,380"
				+ " 1100,300 1260,300 1440,460 1700,460 1760,440 1900,440 1900,360 1980,360 1980,560 2060,560"
				+ " 2060,640 2140,640 2140,560 2376,560 2376,0 2400,0",
			"hint 40 460 40 100 0 40",
			"spot 200 300 60 4 1",
			"collect 170 546",
			"collect 220 546",
			"collect 270 546",
			"hint 300 460 40 100 0 41",
			"berry 340 548",
			"berry 400 548",
			"berry 470 562",
			"hint 500 480 40 100 0 42",
			"friend 620 600",
			"berry 660 588",
			"hint 640 500 30 100 0 43",
			"collect 760 550",
			"lift 840 580 370",
			"hint 900 280 40 100 0 46",
			"spring 960 372 50",
			"friend 1040 380",
			"berry 1070 368",
			"collect 1050 300",
			"hint 1120 200 40 100 0 47",
			"berry 1180 288",
			"wheel 1230 200 36 30",
			"hint 1300 250 40 120 0 49",
			"hazard 1390 320",
			"spot 1330 150 40 5 1",
			"hint 1470 360 40 100 0 50",
			"berry 1520 448",
			"chaser 1600 420",
			"hint 1560 360 40 100 0 48",
			"berry 1650 448",
			"friend 1700 460",
			"hint 1700 340 40 120 5 44",
			"hint 1760 340 40 100 0 45",
			"wind 1740 340 160 100 90 0",
			"hint 1790 340 40 100 0 52",
			"track 1880,430 1900,330 1960,300 2000,330",
			"collect 1940 330",
			"platform 2060 600 2060 520 60 40",
			"crate 2160 520 30 40",
			"berry 2200 548",
			"item 2220 545 1",
			"block 2250 460 40 20",
			"hint 2280 460 30 100 0 51",
		},
		{ // 2: rolling hills
			"size 5 2",
			"start 80 300",
			"goal 1120 360",
			"ground 0,0 24,0 24,320 200,320 320,280 440,320 560,360 680,300 800,300 920,360 1176,360 1176,0 1200,0",
			"spot 600 120 50 4 1",
			"berry 120 308",
			"berry 160 308",
			"friend 260 300",
			"collect 320 262",
			"berry 380 288",
			"berry 500 328",
			"berry 620 318",
			"collect 710 282",
			"friend 740 300",
			"berry 770 288",
			"berry 860 318",
			"berry 960 348",
			"friend 1000 360",
			"berry 1060 348",
			"collect 1100 346",
		},
		{ // 3: steps up
			"size 5 2",
			"start 80 380",
			"goal 1120 220",
			"ground 0,0 24,0 24,400 260,400 260,360 460,360 460,320 660,320 660,270 860,270 860,220 1176,220 1176,0 1200,0",
			"berry 100 388",
			"friend 160 400",
			"berry 200 388",
			"berry 320 348",
			"collect 360 342",
			"berry 400 348",
			"berry 520 308",
			"friend 560 320",
			"collect 600 302",
			"berry 720 258",
			"collect 760 252",
			"berry 800 258",
			"berry 920 208",
			"friend 1000 220",
			"berry 1060 208",
		},
		{ // 4: a valley and a spring
			"size 5 2",
			"start 80 240",
			"goal 1120 240",
			"ground 0,0 24,0 24,260 280,260 440,400 640,400 640,240 1176,240 1176,0 1200,0",
			"berry 100 248",
			"berry 150 248",
			"friend 200 260",
			"berry 330 292",
			"berry 400 353",
			"berry 460 388",
			"friend 500 400",
			"berry 540 388",
			"hint 540 300 30 100 0 46",
			"spring 580 392 60",
			"collect 610 330",
			"berry 700 228",
			"berry 780 228",
			"collect 800 222",
			"friend 900 240",
			"berry 1040 228",
			"collect 1100 222",
		},
		{ // 5: the first chaser
			"size 6 2",
			"start 80 360",
			"goal 1380 400",
			"ground 0,0 24,0 24,380 400,380 520,420 1000,420 1120,400 1416,400 1416,0 1440,0",
			"berry 150 368",
			"berry 230 368",
			"berry 310 368",
			"friend 350 380",
			"berry 470 391",
			"berry 600 408",
			"collect 640 402",
			"berry 700 408",
			"chaser 800 370",
			"berry 900 408",
			"collect 960 402",
			"friend 1060 410",
			"collect 1160 382",
			"berry 1200 388",
			"friend 1250 400",
			"berry 1300 388",
		},
		{ // 6: a moving platform over a pit
			"size 5 3",
			"start 80 380",
			"goal 1120 400",
			"ground 0,0 24,0 24,400 420,400 420,500 700,500 700,400 1176,400 1176,0 1200,0",
			"berry 100 388",
			"berry 150 388",
			"friend 200 400",
			"berry 250 388",
			"berry 350 388",
			"platform 600 404 440 404 80 50",
			"collect 520 370",
			"collect 600 370",
			"berry 480 488",
			"friend 560 500",
			"berry 640 488",
			"berry 800 388",
			"friend 900 400",
			"berry 950 388",
			"collect 1000 382",
			"berry 1050 388",
		},
		{ // 7: a cave under a rock
			"size 6 2",
			"start 80 380",
			"goal 1380 400",
			"ground 0,0 24,0 24,400 500,400 620,440 860,440 980,400 1416,400 1416,0 1440,0",
			"rock 560,290 900,290 880,350 580,350",
			"berry 150 388",
			"berry 250 388",
			"berry 350 388",
			"berry 450 388",
			"berry 660 428",
			"friend 700 440",
			"berry 740 428",
			"collect 780 410",
			"berry 820 428",
			"friend 1000 400",
			"berry 1100 388",
			"collect 1150 382",
			"hazard 1200 320",
			"friend 1250 400",
			"berry 1300 388",
			"collect 1340 382",
		},
		{ // 8: the wind
			"size 6 2",
			"start 80 380",
			"goal 1380 400",
			"ground 0,0 24,0 24,400 560,400 560,460 860,460 860,400 1416,400 1416,0 1440,0",
			"berry 150 388",
			"berry 250 388",
			"friend 300 400",
			"berry 350 388",
			"berry 450 388",
			"hint 480 300 40 100 0 52",
			"wind 560 300 200 150 120 -30",
			"berry 650 448",
			"collect 680 420",
			"friend 700 460",
			"berry 750 448",
			"berry 950 388",
			"collect 1000 382",
			"berry 1100 388",
			"friend 1200 400",
			"berry 1250 388",
			"collect 1300 382",
		},
		{ // 9: a lift up a cliff
			"size 5 3",
			"start 80 540",
			"goal 1120 320",
			"ground 0,0 24,0 24,560 500,560 500,640 600,640 600,320 1176,320 1176,0 1200,0",
			"berry 120 548",
			"berry 200 548",
			"friend 250 560",
			"berry 280 548",
			"collect 320 542",
			"berry 360 548",
			"berry 440 548",
			"lift 550 610 300",
			"friend 650 320",
			"berry 700 308",
			"berry 800 308",
			"collect 850 302",
			"berry 950 308",
			"friend 1000 320",
			"berry 1050 308",
			"collect 1100 302",
		},
		{ // 10: hazards overhead
			"size 6 2",
			"start 80 360",
			"goal 1380 360",
			"ground 0,0 24,0 24,380 300,380 300,350 500,350 620,400 1000,400 1000,360 1416,360 1416,0 1440,0",
			"berry 150 368",
			"friend 200 380",
			"berry 250 368",
			"berry 350 338",
			"berry 450 338",
			"collect 500 336",
			"hazard 560 290",
			"friend 620 400",
			"berry 680 388",
			"hazard 720 320",
			"berry 800 388",
			"hazard 860 320",
			"collect 900 382",
			"berry 940 388",
			"berry 1100 348",
			"friend 1150 360",
			"berry 1250 348",
			"collect 1300 342",
		},
		{ // 11: springs up the ledges
			"size 5 3",
			"start 80 560",
			"goal 1120 300",
			"ground 0,0 24,0 24,580 400,580 400,460 700,460 700,300 1176,300 1176,0 1200,0",
			"berry 100 568",
			"berry 200 568",
			"friend 250 580",
			"berry 300 568",
			"spring 340 572 60",
			"collect 370 480",
			"berry 480 448",
			"friend 520 460",
			"berry 560 448",
			"spring 640 452 60",
			"collect 670 360",
			"berry 800 288",
			"berry 900 288",
			"friend 950 300",
			"berry 1000 288",
			"collect 1050 282",
			"berry 1100 288",
		},
		{ // 12: a crate and a staircase of blocks
			"size 5 2",
			"start 80 380",
			"goal 1120 400",
			"ground 0,0 24,0 24,400 1176,400 1176,0 1200,0",
			"berry 150 388",
			"collect 200 382",
			"berry 250 388",
			"friend 300 400",
			"crate 360 360 40 40",
			"berry 450 388",
			"berry 550 388",
			"block 560 300 80 20",
			"collect 600 280",
			"berry 650 388",
			"friend 700 400",
			"berry 750 388",
			"collect 820 382",
			"block 880 360 60 40",
			"berry 910 348",
			"block 940 320 60 80",
			"berry 970 308",
			"friend 1050 400",
			"berry 1100 388",
		},
		{ // 13: the wheels
			"size 5 2",
			"start 80 380",
			"goal 1120 400",
			"ground 0,0 24,0 24,400 440,400 440,440 760,440 760,400 1176,400 1176,0 1200,0",
			"berry 150 388",
			"friend 200 400",
			"berry 250 388",
			"collect 300 382",
			"berry 350 388",
			"berry 480 428",
			"berry 560 428",
			"wheel 600 380 40 20",
			"collect 600 318",
			"friend 640 440",
			"berry 700 428",
			"berry 850 388",
			"wheel 960 300 30 -20",
			"collect 960 250",
			"berry 1000 388",
			"friend 1050 400",
			"berry 1100 388",
		},
		{ // 14: two chasers in a valley
			"size 6 2",
			"start 80 300",
			"goal 1380 320",
			"ground 0,0 24,0 24,320 300,320 500,420 900,420 1100,320 1416,320 1416,0 1440,0",
			"berry 100 308",
			"berry 160 308",
			"friend 200 320",
			"berry 240 308",
			"berry 400 358",
			"berry 560 408",
			"chaser 600 380",
			"berry 640 408",
			"friend 700 420",
			"berry 760 408",
			"collect 820 402",
			"chaser 1000 330",
			"collect 1150 302",
			"berry 1200 308",
			"friend 1250 320",
			"berry 1300 308",
			"collect 1350 302",
		},
		{ // 15: a track over a wall
			"size 5 2",
			"start 80 380",
			"goal 1120 400",
			"ground 0,0 24,0 24,400 600,400 600,280 680,280 680,400 1176,400 1176,0 1200,0",
			"berry 100 388",
			"berry 180 388",
			"berry 260 388",
			"friend 300 400",
			"berry 340 388",
			"berry 420 388",
			"collect 460 382",
			"track 500,390 520,250 720,200 760,390",
			"collect 640 262",
			"berry 800 388",
			"friend 860 400",
			"berry 900 388",
			"collect 950 382",
			"berry 1000 388",
			"berry 1060 388",
			"friend 1080 400",
		},
		{ // 16: platforms
			"size 6 3",
			"start 80 400",
			"goal 1380 420",
			"ground 0,0 24,0 24,420 400,420 400,520 1000,520 1000,420 1416,420 1416,0 1440,0",
			"berry 150 408",
			"friend 200 420",
			"berry 250 408",
			"berry 350 408",
			"platform 560 430 420 430 80 60",
			"collect 500 400",
			"berry 480 508",
			"berry 600 508",
			"berry 720 508",
			"friend 760 520",
			"platform 800 430 940 430 60 60",
			"collect 860 400",
			"berry 880 508",
			"friend 1080 420",
			"berry 1100 408",
			"platform 1200 400 1200 300 50 30",
			"collect 1225 270",
			"berry 1300 408",
		},
		{ // 17: items to carry
			"size 5 2",
			"start 80 380",
			"goal 1120 400",
			"ground 0,0 24,0 24,400 300,400 400,360 500,400 700,400 800,360 900,400 1176,400 1176,0 1200,0",
			"spot 700 150 60 5 1",
			"berry 100 388",
			"friend 150 400",
			"berry 180 388",
			"item 250 392 2",
			"berry 350 368",
			"collect 400 342",
			"berry 450 368",
			"berry 560 388",
			"item 600 392 0",
			"friend 620 400",
			"berry 650 388",
			"berry 750 368",
			"collect 800 342",
			"berry 850 368",
			"friend 960 400",
			"item 1000 392 3",
			"berry 1050 388",
			"collect 1100 382",
		},
		{ // 18: the long descent
			"size 6 3",
			"start 80 160",
			"goal 1380 620",
			"ground 0,0 24,0 24,180 300,180 500,280 700,330 900,440 1100,520 1250,620 1416,620 1416,0 1440,0",
			"rock 600,200 760,200 760,230 600,230",
			"berry 100 168",
			"berry 200 168",
			"friend 250 180",
			"berry 400 218",
			"collect 450 241",
			"berry 600 293",
			"berry 680 188",
			"berry 800 373",
			"collect 820 382",
			"friend 950 460",
			"berry 1000 468",
			"hazard 1150 470",
			"collect 1200 573",
			"berry 1300 608",
			"friend 1330 620",
			"berry 1370 608",
		},
		{ // 19: the wind over the pit
			"size 6 3",
			"start 80 380",
			"goal 1380 400",
			"ground 0,0 24,0 24,400 500,400 500,560 820,560 820,640 900,640 900,400 1416,400 1416,0 1440,0",
			"berry 150 388",
			"berry 250 388",
			"friend 300 400",
			"berry 350 388",
			"berry 450 388",
			"wind 500 300 200 120 140 -30",
			"wind 720 300 180 120 140 -30",
			"collect 600 320",
			"collect 780 320",
			"berry 600 548",
			"friend 660 560",
			"berry 720 548",
			"lift 860 620 390",
			"berry 1000 388",
			"friend 1100 400",
			"berry 1150 388",
			"collect 1200 382",
			"chaser 1250 360",
			"berry 1300 388",
		},
		{ // 20: the last climb, a bit of everything
			"size 7 3",
			"start 80 560",
			"goal 1620 300",
			"ground 0,0 24,0 24,580 400,580 400,500 560,500 700,560 900,560 900,440 1100,440 1100,300 1300,300"
				+ " 1300,400 1450,400 1450,300 1656,300 1656,0 1680,0",
			"spot 300 200 70 4 1",
			"berry 100 568",
			"berry 200 568",
			"friend 250 580",
			"berry 300 568",
			"berry 480 488",
			"collect 540 482",
			"hazard 620 450",
			"berry 760 548",
			"friend 800 560",
			"spring 840 552 60",
			"berry 960 428",
			"collect 1000 422",
			"spring 1040 432 60",
			"berry 1160 288",
			"chaser 1200 250",
			"platform 1420 304 1310 304 60 50",
			"collect 1375 280",
			"berry 1370 388",
			"friend 1500 300",
			"berry 1550 288",
			"collect 1600 282",
		},
	};

	// ------------------------------------------------------------------------------------------
	// Building a level

	/** One parsed level table and its data. */
	static class Plan {
		int number;
		int columns, rows;
		int startX, startY, goalX, goalY;
		int[][] ground;
		List<int[][]> rocks = new ArrayList<int[][]>();

		List<int[]> hazards = new ArrayList<int[]>();
		List<int[]> collects = new ArrayList<int[]>();
		List<int[]> friends = new ArrayList<int[]>();
		List<int[]> chasers = new ArrayList<int[]>();
		List<int[]> berries = new ArrayList<int[]>();
		List<int[]> items = new ArrayList<int[]>();
		List<int[]> winds = new ArrayList<int[]>();
		List<int[]> blocks = new ArrayList<int[]>();
		List<int[]> crates = new ArrayList<int[]>();
		List<int[]> wheels = new ArrayList<int[]>();
		List<int[]> platforms = new ArrayList<int[]>();
		List<int[]> springs = new ArrayList<int[]>();
		List<int[]> spots = new ArrayList<int[]>();
		List<int[]> lifts = new ArrayList<int[]>();
		List<int[]> tracks = new ArrayList<int[]>();
		List<int[]> hints = new ArrayList<int[]>();

		Plan(String[] table, int number) {
			this.number = number;
			for (int i = 0; i < table.length; i++) {
				String[] words = table[i].trim().split("[ ,]+");
				int[] v = new int[words.length - 1];
				for (int k = 0; k < v.length; k++) {
					v[k] = Integer.parseInt(words[k + 1]);
				}
				String key = words[0];
				if (key.equals("size")) { columns = v[0]; rows = v[1]; }
				else if (key.equals("start")) { startX = v[0]; startY = v[1]; }
				else if (key.equals("goal")) { goalX = v[0]; goalY = v[1]; }
				else if (key.equals("ground")) { ground = points(v); }
				else if (key.equals("rock")) { rocks.add(points(v)); }
				else if (key.equals("collect")) { collects.add(check(v, 2)); }
				else if (key.equals("berry")) { berries.add(check(v, 2)); }
				else if (key.equals("friend")) { friends.add(check(v, 2)); }
				else if (key.equals("hazard")) { hazards.add(check(v, 2)); }
				else if (key.equals("chaser")) { chasers.add(check(v, 2)); }
				else if (key.equals("item")) { items.add(check(v, 3)); }
				else if (key.equals("wind")) { winds.add(check(v, 6)); }
				else if (key.equals("block")) { blocks.add(check(v, 4)); }
				else if (key.equals("crate")) { crates.add(check(v, 4)); }
				else if (key.equals("wheel")) { wheels.add(check(v, 4)); }
				else if (key.equals("platform")) { platforms.add(check(v, 6)); }
				else if (key.equals("spring")) { springs.add(check(v, 3)); }
				else if (key.equals("spot")) { spots.add(check(v, 5)); }
				else if (key.equals("lift")) { lifts.add(check(v, 3)); }
				else if (key.equals("track")) { tracks.add(v); }
				else if (key.equals("hint")) { hints.add(check(v, 6)); }
				else fail("unknown line: " + table[i]);
			}
			if ((columns < 2) || (rows < 2)) fail("a level needs at least 2 x 2 tiles");
			checkGround();
			checkReach();
		}

		int width() { return columns * TILE; }
		int height() { return rows * TILE; }

		int[] check(int[] v, int n) {
			if (v.length != n) fail("expected " + n + " numbers, got " + v.length);
			return v;
		}

		int[][] points(int[] v) {
			if ((v.length % 2) != 0) fail("odd number of coordinates");
			int[][] p = new int[v.length / 2][];
			for (int i = 0; i < p.length; i++) {
				p[i] = new int[] {v[2 * i], v[2 * i + 1]};
			}
			return p;
		}

		void checkGround() {
			if (ground == null) fail("no ground");
			if ((ground[0][0] != 0) || (ground[ground.length - 1][0] != width())) fail("the ground must run from x 0 to " + width());
			for (int i = 1; i < ground.length; i++) {
				if (ground[i][0] < ground[i - 1][0]) fail("the ground runs back at x " + ground[i][0]);
			}
			for (int[][] rock : rocks) {
				orient(rock);
				for (int i = 0; i < rock.length; i++) {
					int[] a = rock[i];
					int[] b = rock[(i + 1) % rock.length];
					int[] c = rock[(i + 2) % rock.length];
					long turn = (long) (b[0] - a[0]) * (c[1] - b[1]) - (long) (b[1] - a[1]) * (c[0] - b[0]);
					if (turn < 0) fail("a rock is not convex");
				}
			}
			for (int[] t : tracks) {
				if ((t.length < 8) || (((t.length - 2) % 6) != 0)) fail("a track needs 4, 7, 10 ... points");
			}
		}

		/**
		 * Solids, winds and platform paths must stay within 60 pixels of the section holding
		 * their point: the level gives a ball only the objects of its own and the neighbouring
		 * sections.
		 */
		void checkReach() {
			for (int[] b : blocks) near(b[0], b[1], b[0], b[1], b[0] + b[2], b[1] + b[3]);
			for (int[] b : crates) near(b[0], b[1], b[0], b[1], b[0] + b[2], b[1] + b[3]);
			for (int[] w : winds) near(w[0], w[1], w[0], w[1], w[0] + w[2], w[1] + w[3]);
			for (int[] s : springs) near(s[0], s[1], s[0], s[1], s[0] + s[2], s[1] + 8);
			for (int[] p : platforms) {
				near(p[0], p[1], Math.min(p[0], p[2]), Math.min(p[1], p[3]), Math.max(p[0], p[2]) + p[4], Math.max(p[1], p[3]) + 12);
			}
		}

		void near(int x, int y, int left, int top, int right, int bottom) {
			int sx = section(x, columns) * TILE;
			int sy = section(y, rows) * TILE;
			if ((left < sx - 60) || (top < sy - 60) || (right > sx + TILE + 60) || (bottom > sy + TILE + 60)) {
				fail("the object at " + x + ", " + y + " reaches too far from its section");
			}
		}

		static int section(int v, int count) {
			int s = v / TILE;
			if (v < 0) s = 0;
			if (s > count - 1) s = count - 1;
			return s;
		}

		void fail(String message) {
			throw new IllegalArgumentException("level " + number + ": " + message);
		}

		/** The level's data, as TrackView reads it. */
		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeShort(collects.size());
			out.writeShort(columns);
			out.writeShort(rows);
			out.writeShort(startX);
			out.writeShort(startY);
			out.writeShort(goalX);
			out.writeShort(goalY);

			List<int[]> segments = segments();
			List<int[]> triangles = triangles();

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					writeSection(out, c, r, segments, triangles);
				}
			}

			out.writeByte(lifts.size());
			for (int[] l : lifts) {
				shorts(out, l);
			}

			out.writeByte(tracks.size());
			for (int[] t : tracks) {
				int pieces = (t.length - 2) / 6;
				out.writeByte(pieces);
				for (int p = 0; p < pieces; p++) {
					out.writeShort(1000);
					for (int k = 0; k < 8; k++) {
						out.writeShort(t[p * 6 + k]);
					}
				}
				checkTrack(t);
			}

			out.writeByte(hints.size());
			for (int[] h : hints) {
				shorts(out, new int[] {h[0], h[1], h[2], h[3]});
				out.writeByte(h[4]);
				out.writeByte(h[5]);
			}

			out.close();
			return bytes.toByteArray();
		}

		void writeSection(DataOutputStream out, int c, int r, List<int[]> allSegments, List<int[]> allTriangles) throws IOException {
			int x0 = c * TILE;
			int y0 = r * TILE;

			// Terrain: each segment piece belongs to the section holding its midpoint; each
			// triangle was cut to one section.
			List<int[]> segs = new ArrayList<int[]>();
			for (int[] s : allSegments) {
				if (inside((s[0] + s[2]) / 2.0, (s[1] + s[3]) / 2.0, x0, y0)) segs.add(s);
			}
			List<int[]> tris = new ArrayList<int[]>();
			for (int[] t : allTriangles) {
				if (inside((t[0] + t[2] + t[4]) / 3.0, (t[1] + t[3] + t[5]) / 3.0, x0, y0)) tris.add(t);
			}
			if (segs.size() > 27) fail("section " + c + ", " + r + " has " + segs.size() + " segments, 27 at most");
			if (tris.size() > 42) fail("section " + c + ", " + r + " has " + tris.size() + " triangles, 42 at most");

			List<int[]> hz = in(hazards, c, r), co = in(collects, c, r), fr = in(friends, c, r);
			List<int[]> ch = in(chasers, c, r), be = in(berries, c, r), it = in(items, c, r);
			List<int[]> wi = in(winds, c, r);
			List<int[]> bl = in(blocks, c, r), cr = in(crates, c, r), wh = in(wheels, c, r), pl = in(platforms, c, r);
			List<int[]> sp = in(springs, c, r), so = in(spots, c, r);

			int flags = 0;
			if (segs.size() > 0) flags |= 0x01;
			if (tris.size() > 0) flags |= 0x02;
			if (hz.size() + co.size() + fr.size() + ch.size() + be.size() + it.size() > 0) flags |= 0x10;
			if (wi.size() > 0) flags |= 0x20;
			if (bl.size() + cr.size() + wh.size() + pl.size() > 0) flags |= 0x40;
			if (sp.size() + so.size() > 0) flags |= 0x80;

			// The flags, then the counts Level2.allocate reads, lowest bit first.
			out.writeByte(flags);
			if ((flags & 0x01) != 0) out.writeByte(5 + 9 * segs.size());
			if ((flags & 0x02) != 0) {
				out.writeByte(6 * tris.size());
				out.writeByte(tris.size());
			}
			if ((flags & 0x10) != 0) {
				counts(out, hz, co, fr, ch, be, it);
			}
			if ((flags & 0x20) != 0) counts(out, wi);
			if ((flags & 0x40) != 0) counts(out, bl, cr, wh, pl);
			if ((flags & 0x80) != 0) counts(out, sp, so);

			// The contents in the same order.
			if ((flags & 0x01) != 0) writeShape(out, segs);
			if ((flags & 0x02) != 0) {
				for (int[] t : tris) {
					for (int k = 0; k < 6; k++) out.writeShort(t[k]);
				}
				for (int[] t : tris) out.writeShort(t[6]);
			}
			if ((flags & 0x10) != 0) {
				all(out, hz);
				all(out, co);
				all(out, fr);
				out.writeByte(ch.size());
				all(out, ch);
				all(out, be);
				all(out, it);
			}
			if ((flags & 0x20) != 0) all(out, wi);
			if ((flags & 0x40) != 0) {
				all(out, bl);
				all(out, cr);
				all(out, wh);
				all(out, pl);
			}
			if ((flags & 0x80) != 0) {
				all(out, sp);
				all(out, so);
			}
		}

		boolean inside(double x, double y, int x0, int y0) {
			return (x >= x0) && (x < x0 + TILE) && (y >= y0) && (y < y0 + TILE);
		}

		List<int[]> in(List<int[]> things, int c, int r) {
			List<int[]> found = new ArrayList<int[]>();
			for (int[] t : things) {
				if ((section(t[0], columns) == c) && (section(t[1], rows) == r)) found.add(t);
			}
			return found;
		}

		void counts(DataOutputStream out, List<?>... groups) throws IOException {
			for (List<?> g : groups) {
				if (g.size() > 255) fail("too many objects in a section");
				out.writeByte(g.size());
			}
		}

		void all(DataOutputStream out, List<int[]> things) throws IOException {
			for (int[] t : things) shorts(out, t);
		}

		void shorts(DataOutputStream out, int[] v) throws IOException {
			for (int i = 0; i < v.length; i++) {
				if ((v[i] < Short.MIN_VALUE) || (v[i] > Short.MAX_VALUE)) fail("value out of range: " + v[i]);
				out.writeShort(v[i]);
			}
		}

		/** A Ball shape: id -1, bounds, then 9 shorts a segment, bounds padded by 1. */
		void writeShape(DataOutputStream out, List<int[]> segs) throws IOException {
			int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
			for (int[] s : segs) {
				minX = Math.min(minX, Math.min(s[0], s[2]) - 1);
				maxX = Math.max(maxX, Math.max(s[0], s[2]) + 1);
				minY = Math.min(minY, Math.min(s[1], s[3]) - 1);
				maxY = Math.max(maxY, Math.max(s[1], s[3]) + 1);
			}
			shorts(out, new int[] {-1, minX, maxX, minY, maxY});
			for (int[] s : segs) {
				shorts(out, new int[] {s[0], s[1], s[2], s[3],
					Math.min(s[0], s[2]) - 1, Math.max(s[0], s[2]) + 1, Math.min(s[1], s[3]) - 1, Math.max(s[1], s[3]) + 1,
					SOLID});
			}
		}

		// --------------------------------------------------------------------------------------
		// Terrain

		/**
		 * The collision segments, traced so that each normal (y2 - y1, x1 - x2) points out of the
		 * solid, cut at the section edges. Ground pieces on the border of the level are left out.
		 */
		List<int[]> segments() {
			List<int[]> lines = new ArrayList<int[]>();
			for (int i = 0; i + 1 < ground.length; i++) {
				int[] a = ground[i];
				int[] b = ground[i + 1];
				if ((a[0] == b[0]) && (a[1] == b[1])) continue;
				if (onBorder(a, b)) continue;
				lines.add(new int[] {a[0], a[1], b[0], b[1]});
			}
			for (int[][] rock : rocks) {
				for (int i = 0; i < rock.length; i++) {
					int[] a = rock[i];
					int[] b = rock[(i + 1) % rock.length];
					lines.add(new int[] {a[0], a[1], b[0], b[1]});
				}
			}

			List<int[]> pieces = new ArrayList<int[]>();
			for (int[] l : lines) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < columns; c++) {
						int[] piece = clipSegment(l, c * TILE, r * TILE, c * TILE + TILE, r * TILE + TILE);
						if (piece == null) continue;
						if (!inside((piece[0] + piece[2]) / 2.0, (piece[1] + piece[3]) / 2.0, c * TILE, r * TILE)) continue;
						pieces.add(piece);
					}
				}
			}
			return pieces;
		}

		boolean onBorder(int[] a, int[] b) {
			if ((a[0] == 0) && (b[0] == 0)) return true;
			if ((a[0] == width()) && (b[0] == width())) return true;
			if ((a[1] == 0) && (b[1] == 0)) return true;
			return (a[1] == height()) && (b[1] == height());
		}

		/** Liang-Barsky: the part of the segment inside the box, or null. */
		int[] clipSegment(int[] l, int x0, int y0, int x1, int y1) {
			double dx = l[2] - l[0];
			double dy = l[3] - l[1];
			double[] p = {-dx, dx, -dy, dy};
			double[] q = {l[0] - x0, x1 - l[0], l[1] - y0, y1 - l[1]};
			double t0 = 0, t1 = 1;
			for (int i = 0; i < 4; i++) {
				if (p[i] == 0) {
					if (q[i] < 0) return null;
				} else {
					double t = q[i] / p[i];
					if (p[i] < 0) t0 = Math.max(t0, t);
					else t1 = Math.min(t1, t);
				}
			}
			if (t0 >= t1) return null;
			int[] piece = {
				(int) Math.round(l[0] + t0 * dx), (int) Math.round(l[1] + t0 * dy),
				(int) Math.round(l[0] + t1 * dx), (int) Math.round(l[1] + t1 * dy)};
			if ((piece[0] == piece[2]) && (piece[1] == piece[3])) return null;
			return piece;
		}

		/**
		 * The triangles of the terrain, each inside one section: the ground below its surface cut
		 * into slabs between its corners, the grass band on its top, and the rocks.
		 */
		List<int[]> triangles() {
			List<int[]> tris = new ArrayList<int[]>();
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					int x0 = c * TILE, y0 = r * TILE, x1 = x0 + TILE, y1 = y0 + TILE;
					groundSlabs(tris, x0, y0, x1, y1);
					for (int i = 0; i + 1 < ground.length; i++) {
						int[] a = ground[i];
						int[] b = ground[i + 1];
						if (b[0] == a[0]) continue;
						double[][] band = {{a[0], a[1]}, {b[0], b[1]}, {b[0], b[1] + GRASS_DEPTH}, {a[0], a[1] + GRASS_DEPTH}};
						fan(tris, clipPolygon(band, x0, y0, x1, y1), GRASS);
					}
					for (int[][] rock : rocks) {
						double[][] poly = new double[rock.length][];
						for (int i = 0; i < rock.length; i++) poly[i] = new double[] {rock[i][0], rock[i][1]};
						fan(tris, clipPolygon(poly, x0, y0, x1, y1), ROCK);
					}
				}
			}
			return tris;
		}

		/**
		 * The ground of one section as vertical slabs: between two x values the surface is one
		 * straight piece that stays on one side of the section's top and bottom, so each slab is a
		 * quadrilateral down to the section's bottom. Slabs wholly below the surface are merged.
		 */
		void groundSlabs(List<int[]> tris, int x0, int y0, int x1, int y1) {
			List<double[]> cuts = new ArrayList<double[]>(); // x, surface y of each slab edge pair
			for (int i = 0; i + 1 < ground.length; i++) {
				int[] a = ground[i];
				int[] b = ground[i + 1];
				if (b[0] <= a[0]) continue;
				double left = Math.max(a[0], x0);
				double right = Math.min(b[0], x1);
				if (left >= right) continue;

				List<Double> xs = new ArrayList<Double>();
				xs.add(left);
				for (int edge = 0; edge < 2; edge++) {
					double level = (edge == 0) ? y0 : y1;
					if ((a[1] - level) * (b[1] - level) < 0) {
						double x = a[0] + (level - a[1]) * (b[0] - a[0]) / (double) (b[1] - a[1]);
						if ((x > left) && (x < right)) xs.add(x);
					}
				}
				xs.add(right);
				java.util.Collections.sort(xs);
				for (int k = 0; k + 1 < xs.size(); k++) {
					double xa = xs.get(k), xb = xs.get(k + 1);
					double ya = surface(a, b, xa), yb = surface(a, b, xb);
					cuts.add(new double[] {xa, Math.max(y0, Math.min(y1, ya)), xb, Math.max(y0, Math.min(y1, yb))});
				}
			}

			// Merge neighbouring slabs that fill the whole section height.
			List<double[]> slabs = new ArrayList<double[]>();
			for (double[] s : cuts) {
				if (slabs.size() > 0) {
					double[] last = slabs.get(slabs.size() - 1);
					if ((last[1] == y0) && (last[3] == y0) && (s[1] == y0) && (s[3] == y0) && (last[2] == s[0])) {
						last[2] = s[2];
						continue;
					}
				}
				slabs.add(s);
			}

			for (double[] s : slabs) {
				if ((s[1] >= y1) && (s[3] >= y1)) continue;
				double[][] quad = {{s[0], s[1]}, {s[2], s[3]}, {s[2], y1}, {s[0], y1}};
				fan(tris, quad, GROUND);
			}
		}

		double surface(int[] a, int[] b, double x) {
			return a[1] + (x - a[0]) * (b[1] - a[1]) / (double) (b[0] - a[0]);
		}

		/** Sutherland-Hodgman against the box; the result is convex when the polygon is. */
		double[][] clipPolygon(double[][] poly, int x0, int y0, int x1, int y1) {
			List<double[]> p = new ArrayList<double[]>();
			for (double[] v : poly) p.add(v);
			for (int side = 0; side < 4; side++) {
				List<double[]> kept = new ArrayList<double[]>();
				for (int i = 0; i < p.size(); i++) {
					double[] a = p.get(i);
					double[] b = p.get((i + 1) % p.size());
					boolean ina = in(a, side, x0, y0, x1, y1);
					boolean inb = in(b, side, x0, y0, x1, y1);
					if (ina) kept.add(a);
					if (ina != inb) kept.add(cross(a, b, side, x0, y0, x1, y1));
				}
				p = kept;
				if (p.size() == 0) break;
			}
			return p.toArray(new double[p.size()][]);
		}

		boolean in(double[] v, int side, int x0, int y0, int x1, int y1) {
			switch (side) {
			case 0: return v[0] >= x0;
			case 1: return v[0] <= x1;
			case 2: return v[1] >= y0;
			default: return v[1] <= y1;
			}
		}

		double[] cross(double[] a, double[] b, int side, int x0, int y0, int x1, int y1) {
			double t;
			switch (side) {
			case 0: t = (x0 - a[0]) / (b[0] - a[0]); break;
			case 1: t = (x1 - a[0]) / (b[0] - a[0]); break;
			case 2: t = (y0 - a[1]) / (b[1] - a[1]); break;
			default: t = (y1 - a[1]) / (b[1] - a[1]); break;
			}
			return new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
		}

		/** A convex polygon as a fan of triangles; flat ones are dropped. */
		void fan(List<int[]> tris, double[][] poly, int colour) {
			for (int i = 1; i + 1 < poly.length; i++) {
				int[] t = {
					(int) Math.round(poly[0][0]), (int) Math.round(poly[0][1]),
					(int) Math.round(poly[i][0]), (int) Math.round(poly[i][1]),
					(int) Math.round(poly[i + 1][0]), (int) Math.round(poly[i + 1][1]),
					colour};
				long area = (long) (t[2] - t[0]) * (t[5] - t[1]) - (long) (t[3] - t[1]) * (t[4] - t[0]);
				if (area != 0) tris.add(t);
			}
		}

		/** Turns the polygon so that it runs clockwise on screen (y down). */
		void orient(int[][] poly) {
			long area = 0;
			for (int i = 0; i < poly.length; i++) {
				int[] a = poly[i];
				int[] b = poly[(i + 1) % poly.length];
				area += (long) a[0] * b[1] - (long) b[0] * a[1];
			}
			if (area < 0) {
				for (int i = 0, j = poly.length - 1; i < j; i++, j--) {
					int[] swap = poly[i];
					poly[i] = poly[j];
					poly[j] = swap;
				}
			}
		}

		/**
		 * Track.build offsets its side bands with the direction between neighbouring samples
		 * divided by 3, so no two neighbouring samples may lie within 3 pixels on both axes.
		 */
		void checkTrack(int[] t) {
			List<int[]> samples = new ArrayList<int[]>();
			for (int p = 0; p * 6 + 8 <= t.length; p++) {
				for (int s = 0; s < 4096; s += 512) {
					long u = 4096 - s;
					long x = u * u * u * t[p * 6] + 3L * s * u * u * t[p * 6 + 2] + 3L * s * s * u * t[p * 6 + 4] + (long) s * s * s * t[p * 6 + 6];
					long y = u * u * u * t[p * 6 + 1] + 3L * s * u * u * t[p * 6 + 3] + 3L * s * s * u * t[p * 6 + 5] + (long) s * s * s * t[p * 6 + 7];
					samples.add(new int[] {(int) (x >> 36), (int) (y >> 36)});
				}
			}
			for (int i = 0; i + 1 < samples.size(); i++) {
				int dx = (samples.get(i)[0] - samples.get(i + 1)[0]) / 3;
				int dy = (samples.get(i)[1] - samples.get(i + 1)[1]) / 3;
				if ((dx == 0) && (dy == 0)) fail("a track has samples too close together");
			}
		}
	}
}
