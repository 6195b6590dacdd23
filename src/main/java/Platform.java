import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A platform that moves to and fro between two points at a steady speed and carries the balls
 * standing on it. Pixel units; each point is the platform's top left corner at that end of its
 * path. Internally the position is 12-bit fixed point.
 */
public class Platform
{
	static final int HEIGHT = 12;

	static final int COLOR = 0x3c7dbc;

	/**
	 * Shared by all platforms; setBalls must run before the first update.
	 */
	static Vector balls;

	int id;

	int startX;
	int startY;
	int endX;
	int endY;
	int width;
	int speed;

	/** Length of the path in pixels. */
	int length;

	/** Distance travelled from the start point, fixed point. */
	int progress;

	/** 1 towards the end point, -1 back to the start. */
	int direction = 1;

	int posX;
	int posY;

	short[] shape;

	public Platform(int id, int x1, int y1, int x2, int y2, int w, int speed)
	{
		this.id = id;

		startX = x1;
		startY = y1;
		endX = x2;
		endY = y2;
		width = w;
		this.speed = speed;

		length = FixedMath.length(x2 - x1, y2 - y1);

		posX = x1 << 12;
		posY = y1 << 12;

		shape = new short[5 + 4 * 9];
		shape[0] = (short)id;
		Block.setBox(shape, x1, y1, w, HEIGHT, 1);
	}

	public static void setBalls(Vector v)
	{
		balls = v;
	}

	/**
	 * After release, draw, update and getShape must not run.
	 */
	public void release()
	{
		shape = null;
	}

	/**
	 * Returns the internal array, not a copy. It holds the position of the last update.
	 */
	public short[] getShape()
	{
		return shape;
	}

	/**
	 * Moves the platform along its path, turning at either end, and moves every ball standing on
	 * it by the same step. It runs after the balls' move and before their tick, so lastHitId and
	 * isGrounded are those of the ball's last tick.
	 * @param dt elapsed time in milliseconds
	 */
	public void update(int dt)
	{
		if (length == 0)
			return;

		// speed is in pixels per second; progress is fixed point.
		progress += direction * (speed * dt * 4096 / 1000);

		if (progress >= (length << 12))
		{
			progress = length << 12;
			direction = -1;
		}
		else if (progress <= 0)
		{
			progress = 0;
			direction = 1;
		}

		int newX = (startX << 12) + (int)((long)(endX - startX) * progress / length);
		int newY = (startY << 12) + (int)((long)(endY - startY) * progress / length);

		int stepX = newX - posX;
		int stepY = newY - posY;

		posX = newX;
		posY = newY;

		for (int i = 0; i < balls.size(); i++)
		{
			Ball ball = (Ball)balls.elementAt(i);

			// Standing on it: grounded with the platform as the last surface hit, on its top.
			if (ball.isGrounded && ball.lastHitId == id && ball.dirY < 0)
			{
				// The previous position moves too, so being carried neither spins the ball nor
				// counts as its own travel.
				ball.posX += stepX;
				ball.posY += stepY;
				ball.prevPosX += stepX;
				ball.prevPosY += stepY;
			}
		}

		Block.setBox(shape, posX >> 12, posY >> 12, width, HEIGHT, 1);
	}

	/**
	 * Paints the platform, turned by GameScreen.rotation.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY)
	{
		g.setColor(COLOR);
		Block.fillBox(g, posX >> 12, posY >> 12, width, HEIGHT, cameraX, cameraY, GameScreen.rotation);
	}
}
