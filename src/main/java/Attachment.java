import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An item lying in the level. The first (not purple) ball to touch it picks it up through
 * Engine.attach, which hands it to the ball and takes it out of the level sections; from then on
 * the ball draws it on its rim. A ball carrying anything jumps with a third of the power
 * (Ball.jump). Split and merged balls pass their items on.
 */
public class Attachment implements Actor
{
	/** Half the size of the item in pixels. */
	static final int RADIUS = 6;

	/** Colours by kind. */
	static final int[] COLORS = {0xffd700, 0x3cb44b, 0x4363d8, 0xf58231};

	/**
	 * Shared by all items; setBalls must run before the first update.
	 */
	static Vector balls;

	int originX;
	int originY;

	int kind;

	/** 0 lies in the level, 1 is carried by a ball. */
	int state;

	int[] bounds;

	public Attachment(int x, int y, int kind)
	{
		originX = x;
		originY = y;
		this.kind = kind;

		state = 0;

		bounds = new int[3];
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = RADIUS;
	}

	public static void setBalls(Vector v)
	{
		balls = v;
	}

	public void releaseArrays()
	{
		bounds = null;
	}

	public int[] getBounds()
	{
		return bounds;
	}

	/**
	 * Lying in the level, the item waits for a ball to touch it.
	 * @param elapsedTime elapsed time in milliseconds
	 */
	public void update(int elapsedTime)
	{
		if (state != 0)
			return;

		for (int i = 0; i < balls.size(); i++)
		{
			Ball ball = (Ball)balls.elementAt(i);

			// Loose purple balls pass through items, as they pass through Level2's other objects.
			if (ball.color == Ball.colorPurple)
				continue;

			int deltaX = (ball.posX >> 12) - originX;
			int deltaY = (ball.posY >> 12) - originY;

			int distance = (ball.size >> 12) + RADIUS;

			if ((deltaX * deltaX) + (deltaY * deltaY) < (distance * distance))
			{
				state = 1;
				ball.world.attach(ball, this);
				return;
			}
		}
	}

	/**
	 * Draws the item lying in the level (state 0 only).
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		if (state != 0)
			return;

		int x1 = originX - cameraX;
		int y1 = originY - cameraY;

		int sinTheta = FixedMath.sin(cameraAngle);
		int cosTheta = FixedMath.cos(cameraAngle);

		int screenX = (x1 * cosTheta - y1 * sinTheta + 2048 >> 12) + Camera.centerX;
		int screenY = (x1 * sinTheta + y1 * cosTheta + 2048 >> 12) + Camera.centerY;

		paintItem(g, screenX, screenY, cameraAngle);
	}

	/**
	 * A carried item is drawn by its ball, so nothing is drawn here.
	 */
	public void drawIfActive(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
	}

	/**
	 * Draws the item on the rim of the ball that carries it, turning with the ball.
	 * @param g the canvas' graphics to use
	 * @param dx the camera minus the ball's x in pixels
	 * @param dy the camera minus the ball's y in pixels
	 * @param rotation the rotation of the camera
	 * @param ballAngle the ball's spin angle (256 a turn)
	 * @param ballRadius the ball's radius in pixels
	 */
	public void draw(Graphics g, int dx, int dy, int rotation, int ballAngle, int ballRadius)
	{
		int sinTheta = FixedMath.sin(rotation);
		int cosTheta = FixedMath.cos(rotation);

		int ballX = (-dx * cosTheta + dy * sinTheta + 2048 >> 12) + Camera.centerX;
		int ballY = (-dx * sinTheta - dy * cosTheta + 2048 >> 12) + Camera.centerY;

		// The ball's frames turn with its angle alone, so the item follows that angle to stay on
		// the same spot of the drawn ball.
		int screenX = ballX + (ballRadius * FixedMath.cos(ballAngle) + 2048 >> 12);
		int screenY = ballY + (ballRadius * FixedMath.sin(ballAngle) + 2048 >> 12);

		paintItem(g, screenX, screenY, ballAngle);
	}

	/**
	 * A diamond in the kind's colour, turned by the given angle.
	 */
	private void paintItem(Graphics g, int screenX, int screenY, int angle)
	{
		int ax = RADIUS * FixedMath.cos(angle) + 2048 >> 12;
		int ay = RADIUS * FixedMath.sin(angle) + 2048 >> 12;

		g.setColor(COLORS[kind & 3]);
		GameScreen.drawSprite(g, screenX + ax, screenY + ay, screenX - ay, screenY + ax, screenX - ax, screenY - ay);
		GameScreen.drawSprite(g, screenX + ax, screenY + ay, screenX + ay, screenY - ax, screenX - ax, screenY - ay);
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}
}
