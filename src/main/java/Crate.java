import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A crate the balls push. A ball pressing against either side moves it along its floor line by
 * the ball's own step; it does not fall or turn, and the terrain of its section stops it. Pixel
 * units, (x, y) is the top left corner; internally x is 12-bit fixed point.
 */
public class Crate
{
	static final int COLOR = 0xa0622d;

	/**
	 * Shared by all crates; setBalls must run before the first update.
	 */
	static Vector balls;

	int posX;
	int originY;
	int width;
	int height;

	short[] shape;

	/**
	 * The terrain of the crate's own section (Level2.pathNodes, Ball format); it stops the crate.
	 * May be null.
	 */
	short[] terrain;

	public Crate(int id, int x, int y, int w, int h)
	{
		posX = x << 12;
		originY = y;
		width = w;
		height = h;

		shape = new short[5 + 4 * 9];
		shape[0] = (short)id;
		Block.setBox(shape, x, y, w, h, 1);
	}

	public static void setBalls(Vector v)
	{
		balls = v;
	}

	public void setTerrain(short[] terrain)
	{
		this.terrain = terrain;
	}

	/**
	 * After release, draw, update and getShape must not run.
	 */
	public void release()
	{
		shape = null;
		terrain = null;
	}

	/**
	 * Returns the internal array, not a copy. It holds the position of the last update.
	 */
	public short[] getShape()
	{
		return shape;
	}

	/**
	 * Moves the crate with a ball pressing on a side. It runs after the balls' move, so velX
	 * already holds this frame's push; the crate moves as far as the ball will, and the ball
	 * follows it without a hit.
	 * @param dt elapsed time in milliseconds
	 */
	public void update(int dt)
	{
		int left = posX >> 12;
		int right = left + width;

		int push = 0;

		for (int i = 0; i < balls.size(); i++)
		{
			Ball ball = (Ball)balls.elementAt(i);

			int ballX = ball.posX >> 12;
			int ballY = ball.posY >> 12;
			int radius = ball.size >> 12;

			// Only a ball beside the crate pushes it; one on top rolls over it.
			if ((ballY < originY) || (ballY > originY + height))
				continue;

			// A ball resting against a side is about one pixel off it.
			if ((ball.velX > 0) && (ballX < left) && (left - (ballX + radius) <= 2))
				push = ball.velX;
			else if ((ball.velX < 0) && (ballX > right) && ((ballX - radius) - right <= 2))
				push = ball.velX;
		}

		// A contact can leave a ball with an absurd speed for one frame; the crate takes at most a
		// pixel per millisecond.
		if (push > 4096)
			push = 4096;
		else if (push < -4096)
			push = -4096;

		// velX is fixed point per millisecond, as Ball.tick moves it. A step into the terrain is
		// not taken, so the crate stops at a wall and the ball against it.
		if ((push != 0) && !hitsTerrain((posX + push * dt) >> 12))
		{
			posX += push * dt;
			Block.setBox(shape, posX >> 12, originY, width, height, 1);
		}
	}

	/**
	 * Whether a terrain segment passes through the inside of the crate placed at x. A segment
	 * that only touches an edge, as the ground under the crate does, does not count.
	 */
	private boolean hitsTerrain(int x)
	{
		if (terrain == null)
			return false;

		int right = x + width;
		int bottom = originY + height;

		for (int i = 5; i + 8 < terrain.length; i += 9)
		{
			int x1 = terrain[i];
			int y1 = terrain[i + 1];
			int x2 = terrain[i + 2];
			int y2 = terrain[i + 3];

			if ((Math.max(x1, x2) <= x) || (Math.min(x1, x2) >= right) || (Math.max(y1, y2) <= originY) || (Math.min(y1, y2) >= bottom))
				continue;

			// The segment's line crosses the box when the corners lie on both sides of it.
			int above = 0;
			int below = 0;
			for (int corner = 0; corner < 4; corner++)
			{
				int cx = ((corner & 1) == 0) ? x : right;
				int cy = (corner < 2) ? originY : bottom;
				int side = (x2 - x1) * (cy - y1) - (y2 - y1) * (cx - x1);
				if (side > 0)
					above++;
				else if (side < 0)
					below++;
			}

			if ((above > 0) && (below > 0))
				return true;
		}

		return false;
	}

	/**
	 * Paints the crate: a plain box.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		int x = posX >> 12;

		g.setColor(COLOR);
		Block.fillBox(g, x, originY, width, height, cameraX, cameraY, cameraAngle);
	}
}
