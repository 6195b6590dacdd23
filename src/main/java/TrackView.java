import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level world GameScreen plays in. It loads a level's data in getLoadSteps() slices, keeps
 * the level as a grid of 240-pixel sections (Level2) with their terrain and objects, plus the
 * lifts, tracks, tutorial hints and the goal, gives every ball its collision shapes each frame,
 * drives the objects and draws the level's layers.
 *
 * Level data: entry 0 of the level's pack (the id is GameScreen.levelIds[i]), read with
 * FixedMath. Shorts are big-endian and signed, counts are unsigned bytes, and every position and
 * size is in world pixels, y down.
 *
 *   short collectTotal         the number of collectibles (Projectile). It must come first:
 *                              GameScreen.saveResult reads it alone
 *   short columns, rows        the size in 240-pixel tiles, at least 2 each
 *   short startX, startY       where the ball starts
 *   short goalX, goalY         the goal, a point on the ground
 *   columns * rows sections, row by row; section (c, r) covers c*240, r*240, 240 x 240 and holds
 *   the terrain inside it and the objects whose point lies in it:
 *     byte flags               then the counts Level2.allocate reads for each group whose bit is
 *                              set, lowest bit first: 0x01 shape length; 0x02 triangle shorts,
 *                              colour count; 0x10 hazards, collectibles, friends, chasers,
 *                              berries, items; 0x20 winds; 0x40 blocks, crates, wheels,
 *                              platforms; 0x80 springs, spots. 0x04 and 0x08 are never set
 *     0x01  the terrain collision shape in Ball format: id -1, minX, maxX, minY, maxY, then per
 *           segment x1, y1, x2, y2, minX, maxX, minY, maxY, surface type
 *     0x02  the terrain triangles (x1, y1, x2, y2, x3, y3 each), then the palette index of each
 *     0x10  x, y of each hazard (Emblem), collectible (Projectile) and friend (Vehicle, its feet);
 *           byte chasers again (allocate keeps only whether there are any) and x, y of each
 *           chaser (Chaser); x, y of each berry (Gate); x, y, kind of each item (Attachment)
 *     0x20  x, y, w, h, dx, dy of each wind (BallTracker: area and push in pixels per second)
 *     0x40  x, y, w, h of each block and each crate (top left corner); x, y, r, speed of each
 *           wheel (RotatingBody); x1, y1, x2, y2, w, speed of each platform (Platform)
 *     0x80  x, y, w of each spring (Spring: left end of its top); x, y, r, palette index,
 *           visible (0 or 1) of each spot (Spot)
 *   byte lifts;  per lift short x, top, bottom (Lift: rests 50 above top, carries up to bottom)
 *   byte tracks; per track what Track.build reads: byte pieces, then per piece short time and
 *                the eight coordinates of a cubic Bezier curve; the first point is the entry
 *   byte hints;  per hint short x, y, w, h of its trigger box, byte type (5 ends tutorial
 *                mode), byte text index (Strings)
 */
public class TrackView
{
	static final int TILE = 240;

	/**
	 * Shape ids: the goal trigger, then one trigger per hint from HINT_ID, and the moving solids
	 * (platforms, crates, blocks) from SOLID_ID up to 1999.
	 */
	static final int GOAL_ID = 1;
	static final int HINT_ID = 2;
	static final int SOLID_ID = 1000;
	static final int SOLID_LAST = 1999;

	/**
	 * Step 0 loads the sprites and the header, the section steps read the sections, and the last
	 * step reads lifts, tracks and hints.
	 */
	static final int LOAD_STEPS = 20;
	static final int SECTION_STEPS = LOAD_STEPS - 2;

	static final int CHASER_SPRITES = 2072;
	static final int CHASER_ANIMATIONS = 2073;
	static final int TRACK_SPRITES = 2074;

	/**
	 * Colours of each theme: ground, ground top, rock, shadow, two spot colours, wheel inside and
	 * wheel rim, wind.
	 */
	static final int[][] PALETTES = {
		{0x7a4e2d, 0x4caf50, 0x8d8d8d, 0x1e2a38, 0xfff59d, 0xb3e5fc, 0xffcc80, 0xe65100, 0xe0f7fa},
		{0x5d4037, 0x8bc34a, 0x9e9e9e, 0x1b1b1b, 0xffe082, 0xf8bbd0, 0xfff176, 0xf57f17, 0xffffff},
		{0x4e342e, 0x26a69a, 0x78909c, 0x101820, 0x80deea, 0xce93d8, 0xb2dfdb, 0x00695c, 0xe1f5fe},
		{0xd2b48c, 0x689f38, 0x5d4037, 0x2b1d16, 0xffab91, 0xfff9c4, 0xffccbc, 0xbf360c, 0xfffde7},
		{0x37474f, 0x7e57c2, 0x607d8b, 0x0d0d1a, 0xb39ddb, 0x90caf9, 0xd1c4e9, 0x4527a0, 0xede7f6},
	};

	static final int SHADOW = 3;
	static final int WHEEL_INSIDE = 6;
	static final int WHEEL_RIM = 7;
	static final int WIND = 8;

	GameScreen game;
	int levelId;
	Vector balls;
	int[] palette;

	/**
	 * The start position in 12-bit fixed point.
	 */
	public int startX;
	public int startY;

	int goalX;
	int goalY;

	/**
	 * The level's total of collectibles, the first short of its data.
	 */
	public int collected;

	public int columns;
	public int rows;

	/**
	 * The tiles around the camera, inclusive, set by prepare. Objects there are updated and drawn.
	 */
	public int tileLeft;
	public int tileRight;
	public int tileTop;
	public int tileBottom;

	/**
	 * The world position of the tile grid.
	 */
	public int offsetX;
	public int offsetY;

	int cameraX;
	int cameraY;

	Level2[] sections;
	int loadStep;
	int sectionsRead;

	Lift[] lifts;
	Track[] tracks;
	Level[] hints;

	/**
	 * The goal trigger, then the hint triggers, all type 3.
	 */
	short[][] triggers;

	/**
	 * Every wind area as x, y, w, h, dx, dy, for drawing.
	 */
	Vector winds = new Vector();

	int nextSolidId = SOLID_ID;

	SpriteFrame[] chaserFrames;
	SpriteFrame[] trackParts;

	public TrackView(GameScreen game, int levelId, Vector balls, int theme)
	{
		this.game = game;
		this.levelId = levelId;
		this.balls = balls;
		palette = PALETTES[theme];
	}

	public static int getLoadSteps()
	{
		return LOAD_STEPS;
	}

	public void loadStep()
	{
		if (loadStep == 0)
		{
			chaserFrames = ResourcePack.readSprites(CHASER_SPRITES);
			trackParts = ResourcePack.readSprites(TRACK_SPRITES);

			// Chaser draws and updates slots 0 to 5 itself, one animation per state.
			game.loadAnimations(CHASER_ANIMATIONS);
			for (int i = 0; i < 6; i++)
				game.startAnimation(i, CHASER_ANIMATIONS, i);

			FixedMath.open(levelId);

			collected = FixedMath.readShort();
			columns = FixedMath.readShort();
			rows = FixedMath.readShort();
			startX = FixedMath.readShort() << 12;
			startY = FixedMath.readShort() << 12;
			goalX = FixedMath.readShort();
			goalY = FixedMath.readShort();

			sections = new Level2[columns * rows];
		}
		else if (loadStep <= SECTION_STEPS)
		{
			// An equal share of the sections per step, rounded up, so the last steps may read
			// fewer or none.
			int share = (sections.length + SECTION_STEPS - 1) / SECTION_STEPS;
			for (int i = 0; (i < share) && (sectionsRead < sections.length); i++)
			{
				readSection(sectionsRead);
				sectionsRead++;
			}
		}
		else if (loadStep == SECTION_STEPS + 1)
		{
			lifts = new Lift[FixedMath.readByte()];
			for (int i = 0; i < lifts.length; i++)
				lifts[i] = new Lift(FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort());

			tracks = new Track[FixedMath.readByte()];
			for (int i = 0; i < tracks.length; i++)
			{
				tracks[i] = new Track(trackParts, game);
				tracks[i].build();
				tracks[i].setTracks(balls);
			}

			hints = new Level[FixedMath.readByte()];
			triggers = new short[1 + hints.length][];

			// The goal trigger stands on the goal point and reaches up to the top of the level,
			// so a ball jumping past the goal still reaches it.
			triggers[0] = triggerBox(GOAL_ID, goalX - 16, offsetY, 32, goalY - 2 - offsetY);

			for (int i = 0; i < hints.length; i++)
			{
				int x = FixedMath.readShort();
				int y = FixedMath.readShort();
				int w = FixedMath.readShort();
				int h = FixedMath.readShort();
				int type = FixedMath.readByte();
				int text = FixedMath.readByte();

				hints[i] = new Level(type, game.getText(text));
				triggers[1 + i] = triggerBox(HINT_ID + i, x, y, w, h);
			}

			FixedMath.close();
		}

		loadStep++;
	}

	/**
	 * Reads section number index (row by row) and fills it through Level2's add methods. Every
	 * array is filled after its own reset, since Level2 shares one insert index.
	 */
	private void readSection(int index)
	{
		Level2 s = new Level2(game, (index % columns) * TILE + offsetX, (index / columns) * TILE + offsetY, TILE, TILE);
		sections[index] = s;

		int flags = FixedMath.readByte();
		s.allocate(flags);

		if ((flags & 0x01) != 0)
			readShorts(s.pathNodes);

		if ((flags & 0x02) != 0)
		{
			readShorts(s.pathEdges);
			readShorts(s.pathFlags);
		}

		if ((flags & 0x10) != 0)
		{
			s.reset();
			for (int i = 0; i < s.movers.length; i++)
				s.addMover(new Emblem(FixedMath.readShort(), FixedMath.readShort()));

			s.reset();
			for (int i = 0; i < s.collectibles.length; i++)
				s.addCollectible(new Projectile(FixedMath.readShort(), FixedMath.readShort()));

			s.reset();
			for (int i = 0; i < s.vehicles.length; i++)
				s.addVehicle(new Vehicle(FixedMath.readShort(), FixedMath.readShort()));

			int chasers = FixedMath.readByte();
			for (int i = 0; i < chasers; i++)
				s.addChaser(new Chaser(FixedMath.readShort(), FixedMath.readShort(), chaserFrames));

			s.reset();
			for (int i = 0; i < s.gates.length; i++)
				s.addGate(new Gate(FixedMath.readShort(), FixedMath.readShort()));

			s.reset();
			for (int i = 0; i < s.items.length; i++)
				s.addItem(new Attachment(FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort()));
		}

		if ((flags & 0x20) != 0)
		{
			s.reset();
			for (int i = 0; i < s.winds.length; i++)
			{
				int[] wind = new int[6];
				readInts(wind);
				winds.addElement(wind);
				s.addWind(new BallTracker(wind[0], wind[1], wind[2], wind[3], wind[4], wind[5]));
			}
		}

		if ((flags & 0x40) != 0)
		{
			s.reset();
			for (int i = 0; i < s.blocks.length; i++)
				s.addBlock(new Block(nextSolidId++, FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort()));

			s.reset();
			for (int i = 0; i < s.crates.length; i++)
				s.addCrate(new Crate(nextSolidId++, FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort()));

			s.reset();
			for (int i = 0; i < s.pillars.length; i++)
			{
				int x = FixedMath.readShort();
				int y = FixedMath.readShort();
				int r = FixedMath.readShort();
				int speed = FixedMath.readShort();
				s.addPillar(new RotatingBody(x, y, r, palette[WHEEL_INSIDE], palette[WHEEL_RIM], speed));
			}

			s.reset();
			for (int i = 0; i < s.platforms.length; i++)
				s.addPlatform(new Platform(nextSolidId++, FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort()));
		}

		if ((flags & 0x80) != 0)
		{
			s.reset();
			for (int i = 0; i < s.springs.length; i++)
				s.addSpring(new Spring(FixedMath.readShort(), FixedMath.readShort(), FixedMath.readShort()));

			s.reset();
			for (int i = 0; i < s.spots.length; i++)
			{
				int x = FixedMath.readShort();
				int y = FixedMath.readShort();
				int r = FixedMath.readShort();
				int color = palette[FixedMath.readShort()];
				boolean visible = FixedMath.readShort() != 0;
				s.addSpot(new Spot(x, y, r, color, visible));
			}
		}
	}

	private static void readShorts(short[] target)
	{
		for (int i = 0; i < target.length; i++)
			target[i] = FixedMath.readShort();
	}

	private static void readInts(int[] target)
	{
		for (int i = 0; i < target.length; i++)
			target[i] = FixedMath.readShort();
	}

	/**
	 * A trigger shape (all segments type 3) around the box x, y, w, h.
	 */
	private static short[] triggerBox(int id, int x, int y, int w, int h)
	{
		short[] shape = new short[5 + 4 * 9];
		shape[0] = (short)id;
		Block.setBox(shape, x, y, w, h, 3);
		return shape;
	}

	/**
	 * Shape contact callback (Engine.isBlocked). The goal starts the finish and a hint is offered
	 * until it has been shown. No solid releases the ball.
	 */
	public boolean isBlocked(int shapeId, int vx, int vy)
	{
		if (shapeId == GOAL_ID)
		{
			game.endRun(true);
		}
		else if ((shapeId >= HINT_ID) && (shapeId < HINT_ID + hints.length))
		{
			Level hint = hints[shapeId - HINT_ID];
			if (!hint.isShown())
				game.addLevel(hint);
		}
		return false;
	}

	/**
	 * Whether the shape id belongs to a platform, crate or block.
	 */
	public boolean isActive(int shapeId)
	{
		return (shapeId >= SOLID_ID) && (shapeId <= SOLID_LAST);
	}

	/**
	 * The item is now carried by a ball, so it leaves the level.
	 */
	public void addAttachment(Attachment a)
	{
		for (int i = 0; i < sections.length; i++)
			sections[i].removeItem(a);
	}

	public int getLevelId()
	{
		return levelId;
	}

	public int getGoalX()
	{
		return goalX;
	}

	public int getGoalY()
	{
		return goalY;
	}

	public void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Picks the tiles that the screen can show at any rotation, with a margin for objects reaching
	 * over a tile edge.
	 */
	public void prepare(int tick)
	{
		int range = Camera.viewRange;

		tileLeft = clamp((cameraX - range - offsetX) / TILE, columns);
		tileRight = clamp((cameraX + range - offsetX) / TILE, columns);
		tileTop = clamp((cameraY - range - offsetY) / TILE, rows);
		tileBottom = clamp((cameraY + range - offsetY) / TILE, rows);
	}

	private static int clamp(int tile, int count)
	{
		if (tile < 0)
			return 0;
		if (tile > count - 1)
			return count - 1;
		return tile;
	}

	/**
	 * Runs after every ball's move (which clears its shapes) and before the balls tick. The
	 * objects of the tiles around the camera move first; then each ball gets the terrain and
	 * solids of its own and the neighbouring sections and the triggers, and the winds there may
	 * take hold of it. The lifts run
	 * here, before the tick, where a jump off a lift can still be seen.
	 */
	public void update(int delta)
	{
		if (delta > 0)
		{
			for (int r = tileTop; r <= tileBottom; r++)
				for (int c = tileLeft; c <= tileRight; c++)
					sections[r * columns + c].updateAll(delta);
		}

		for (int i = 0; i < balls.size(); i++)
		{
			Ball ball = (Ball)balls.elementAt(i);

			int column = clamp(((ball.posX >> 12) - offsetX) / TILE, columns);
			int row = clamp(((ball.posY >> 12) - offsetY) / TILE, rows);

			for (int r = row - 1; r <= row + 1; r++)
			{
				for (int c = column - 1; c <= column + 1; c++)
				{
					if ((r < 0) || (r >= rows) || (c < 0) || (c >= columns))
						continue;

					addShapes(sections[r * columns + c], ball);
				}
			}

			// Loose purple balls pass through the goal and the hints, as through Level2's objects.
			if (ball.color != Ball.colorPurple)
			{
				for (int t = 0; t < triggers.length; t++)
					ball.addShape(triggers[t]);
			}
		}

		for (int i = 0; i < tracks.length; i++)
			tracks[i].advance(delta);

		// Each lift tags the ball it catches with its own number, from 1.
		for (int i = 0; i < lifts.length; i++)
			lifts[i].advance(delta, i + 1);
	}

	private void addShapes(Level2 s, Ball ball)
	{
		if (s.pathNodes != null)
			ball.addShape(s.pathNodes);

		if (s.blocks != null)
		{
			for (int k = 0; k < s.blocks.length; k++)
				ball.addShape(s.blocks[k].getShape());
		}

		if (s.crates != null)
		{
			for (int k = 0; k < s.crates.length; k++)
				ball.addShape(s.crates[k].getShape());
		}

		if (s.platforms != null)
		{
			for (int k = 0; k < s.platforms.length; k++)
				ball.addShape(s.platforms[k].getShape());
		}

		if (s.springs != null)
		{
			for (int k = 0; k < s.springs.length; k++)
				ball.addShape(s.springs[k].getShape());
		}

		// A free ball is offered to the winds; one that takes it carries it from the ball's tick.
		if (s.winds != null)
		{
			for (int k = 0; k < s.winds.length; k++)
			{
				if (ball.collisionHandler == null)
					s.winds[k].update(ball, 1);
			}
		}
	}

	/**
	 * Runs after every ball has ticked: the objects near each ball meet it, and the tracks check
	 * whether it reached their entry.
	 */
	public void postUpdate()
	{
		for (int i = 0; i < balls.size(); i++)
		{
			Ball ball = (Ball)balls.elementAt(i);

			int column = clamp(((ball.posX >> 12) - offsetX) / TILE, columns);
			int row = clamp(((ball.posY >> 12) - offsetY) / TILE, rows);

			for (int r = row - 1; r <= row + 1; r++)
			{
				for (int c = column - 1; c <= column + 1; c++)
				{
					if ((r < 0) || (r >= rows) || (c < 0) || (c >= columns))
						continue;

					sections[r * columns + c].collide(ball);
				}
			}

			for (int t = 0; t < tracks.length; t++)
				tracks[t].checkHit(ball);
		}
	}

	/**
	 * Per-frame housekeeping: chasers that have died (state 6) leave their sections, and the
	 * lifts get their frame update.
	 */
	public void animate(int tick)
	{
		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				Vector chasers = sections[r * columns + c].chasers;
				if (chasers == null)
					continue;

				for (int i = chasers.size() - 1; i >= 0; i--)
				{
					Chaser chaser = (Chaser)chasers.elementAt(i);
					if (chaser.getState() == Chaser.STATE_DEAD)
						sections[r * columns + c].removeChaser(chaser);
				}
			}
		}

		for (int i = 0; i < lifts.length; i++)
			lifts[i].update();
	}

	/**
	 * Background layer: the visible spots of the level.
	 */
	public void paintTiles(Graphics g, int camX, int camY, int rot, int tick)
	{
		int sin = FixedMath.sin(rot);
		int cos = FixedMath.cos(rot);

		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				Spot[] spots = sections[r * columns + c].spots;
				if (spots == null)
					continue;

				for (int i = 0; i < spots.length; i++)
				{
					if (!spots[i].isVisible())
						continue;

					// getBounds is x - r, y - r, 2r, 2r.
					int[] b = spots[i].getBounds();
					int radius = b[2] >> 1;
					int dx = b[0] + radius - camX;
					int dy = b[1] + radius - camY;
					int x = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
					int y = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;

					g.setColor(spots[i].getColor());
					g.fillArc(x - radius, y - radius, b[2], b[2], 0, 360);
				}
			}
		}
	}

	/**
	 * The terrain's shadow: its triangles a few pixels lower, in the theme's shadow colour, under
	 * the terrain drawn later.
	 */
	public void paintShadows(Graphics g, int camX, int camY, int rot, int tick)
	{
		int sin = FixedMath.sin(rot);
		int cos = FixedMath.cos(rot);

		g.setColor(palette[SHADOW]);

		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				short[] t = sections[r * columns + c].pathEdges;
				if (t == null)
					continue;

				for (int i = 0; i + 5 < t.length; i += 6)
				{
					int dx = t[i] + 3 - camX;
					int dy = t[i + 1] + 5 - camY;
					int x1 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
					int y1 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;
					dx = t[i + 2] + 3 - camX;
					dy = t[i + 3] + 5 - camY;
					int x2 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
					int y2 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;
					dx = t[i + 4] + 3 - camX;
					dy = t[i + 5] + 5 - camY;
					int x3 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
					int y3 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;

					GameScreen.drawSprite(g, x1, y1, x2, y2, x3, y3);
				}
			}
		}
	}

	/**
	 * Berries, friends, collectibles and items lying in the level, and the wheels.
	 */
	public void paintItems(Graphics g, int camX, int camY, int rot, int tick)
	{
		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				Level2 s = sections[r * columns + c];
				s.drawPillars(g, camX, camY, rot);
				s.drawAll(g, camX, camY, rot);
			}
		}
	}

	/**
	 * Blocks, springs and lifts.
	 */
	public void paintWalls(Graphics g, int camX, int camY, int rot, int tick)
	{
		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				Level2 s = sections[r * columns + c];
				s.drawBlocks(g, camX, camY, rot);

				if (s.springs != null)
				{
					for (int i = 0; i < s.springs.length; i++)
						s.springs[i].draw(g, camX, camY, rot);
				}
			}
		}

		for (int i = 0; i < lifts.length; i++)
			lifts[i].render(g, camX, camY, tick);
	}

	/**
	 * The hazards, through the camera view.
	 */
	public void renderBodies(CameraView camera, int tick, int x, int y, int rot)
	{
		for (int r = tileTop; r <= tileBottom; r++)
			for (int c = tileLeft; c <= tileRight; c++)
				sections[r * columns + c].drawMovers(camera, x, y, rot);
	}

	/**
	 * The terrain triangles in their palette colours.
	 */
	public void renderPlatforms(CameraView camera, int x, int y, int rot, int tick)
	{
		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				Level2 s = sections[r * columns + c];
				short[] t = s.pathEdges;
				if (t == null)
					continue;

				for (int i = 0; i + 5 < t.length; i += 6)
				{
					int color = palette[s.pathFlags[i / 6]];
					camera.setShade(color);
					camera.setOutline(color);
					camera.drawTriangle(t[i], t[i + 1], t[i + 2], t[i + 3], t[i + 4], t[i + 5]);
				}
			}
		}
	}

	/**
	 * The goal flag: a pole standing on the goal point and a pennant, until the finish shows the
	 * goal itself.
	 */
	public void renderObjects(CameraView camera, int tick, int x, int y, int rot)
	{
		camera.setShade(palette[SHADOW]);
		camera.setOutline(palette[SHADOW]);
		camera.drawTriangle(goalX - 2, goalY, goalX + 2, goalY, goalX + 2, goalY - 60);
		camera.drawTriangle(goalX - 2, goalY, goalX + 2, goalY - 60, goalX - 2, goalY - 60);

		// The pennant flutters: its tip moves up and down with the tick.
		int flutter = FixedMath.sin(tick << 3) * 3 >> 12;
		camera.setShade(palette[WHEEL_RIM]);
		camera.setOutline(palette[WHEEL_RIM]);
		camera.drawTriangle(goalX + 2, goalY - 60, goalX + 2, goalY - 40, goalX + 28, goalY - 50 + flutter);
	}

	/**
	 * Berries and collectibles being taken, friends jumping away, and the platforms and crates.
	 */
	public void paintFront(Graphics g, int camX, int camY, int rot, int tick)
	{
		for (int r = tileTop; r <= tileBottom; r++)
		{
			for (int c = tileLeft; c <= tileRight; c++)
			{
				Level2 s = sections[r * columns + c];
				s.drawBack(g, camX, camY, rot);
				s.drawFront(g, camX, camY, rot, tick);
			}
		}
	}

	/**
	 * The chasers, over the whole level, and the tracks.
	 */
	public void paintEffects(Graphics g, int camX, int camY, int rot, int tick)
	{
		for (int r = tileTop; r <= tileBottom; r++)
			for (int c = tileLeft; c <= tileRight; c++)
				sections[r * columns + c].drawChasers(g, camX, camY, rot);

		for (int i = 0; i < tracks.length; i++)
			tracks[i].paint(g, camX, camY, rot, tick);
	}

	/**
	 * The winds, as streaks drifting along the wind over its area.
	 */
	public void paintTop(Graphics g, int camX, int camY, int rot, int tick)
	{
		int sin = FixedMath.sin(rot);
		int cos = FixedMath.cos(rot);
		int range = Camera.viewRange;

		g.setColor(palette[WIND]);

		for (int i = 0; i < winds.size(); i++)
		{
			int[] w = (int[])winds.elementAt(i);

			if ((w[0] > camX + range) || (w[0] + w[2] < camX - range) || (w[1] > camY + range) || (w[1] + w[3] < camY - range))
				continue;

			// One streak per 48 x 48 pixels. Each drifts at the wind's speed (about 28 ticks a
			// second) and wraps round inside the area; its length is a tenth of the speed.
			int streaks = (w[2] / 48 + 1) * (w[3] / 48 + 1);
			for (int k = 0; k < streaks; k++)
			{
				int px = w[0] + mod(k * 53 + w[4] * tick / 28, w[2]);
				int py = w[1] + mod(k * 97 + w[5] * tick / 28, w[3]);

				int dx = px - camX;
				int dy = py - camY;
				int x1 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
				int y1 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;
				dx -= w[4] / 10;
				dy -= w[5] / 10;
				int x2 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
				int y2 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;

				g.drawLine(x1, y1, x2, y2);
			}
		}
	}

	private static int mod(int value, int range)
	{
		if (range <= 0)
			return 0;
		value %= range;
		if (value < 0)
			value += range;
		return value;
	}

	public void dispose()
	{
		if (sections != null)
		{
			for (int i = 0; i < sections.length; i++)
			{
				if (sections[i] != null)
					sections[i].release();
				sections[i] = null;
			}
		}
		sections = null;

		if (tracks != null)
		{
			for (int i = 0; i < tracks.length; i++)
				tracks[i].releaseBuffers();
		}
		tracks = null;

		lifts = null;
		hints = null;
		triggers = null;
		winds.removeAllElements();

		FixedMath.release(chaserFrames);
		chaserFrames = null;
		FixedMath.release(trackParts);
		trackParts = null;
	}
}
