import javax.microedition.lcdui.Graphics;

/**
 * The berry. State 0 waits in the level; the first touch (Level2.resolveCollisions) counts it
 * with Engine.release, grows the ball and sets state 1, in which the berry shrinks away; then it
 * is gone (state 2).
 */
public class Gate implements Actor
{
	/** Radius in pixels. */
	static final int RADIUS = 8;

	/** How long the eaten berry takes to shrink away, in milliseconds. */
	static final int EAT_TIME = 200;

	static final int COLOR = 0xc2185b;

	int originX;
	int originY;

	int state;

	int stateTimer;

	int[] bounds;

	public Gate(int x, int y)
	{
		originX = x;
		originY = y;

		state = 0;

		bounds = new int[3];
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = RADIUS;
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
	 * Draws the waiting berry (state 0 only).
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		if (state != 0)
			return;

		paintBerry(g, cameraX, cameraY, cameraAngle, RADIUS);
	}

	/**
	 * Draws the eaten berry (state 1 only), shrinking as its time runs out.
	 */
	public void drawIfActive(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		if (state != 1)
			return;

		int radius = RADIUS * (EAT_TIME - stateTimer) / EAT_TIME;

		if (radius > 0)
			paintBerry(g, cameraX, cameraY, cameraAngle, radius);
	}

	private void paintBerry(Graphics g, int cameraX, int cameraY, int cameraAngle, int radius)
	{
		int x1 = originX - cameraX;
		int y1 = originY - cameraY;

		int sinTheta = FixedMath.sin(cameraAngle);
		int cosTheta = FixedMath.cos(cameraAngle);

		int screenX = (x1 * cosTheta - y1 * sinTheta + 2048 >> 12) + Camera.centerX;
		int screenY = (x1 * sinTheta + y1 * cosTheta + 2048 >> 12) + Camera.centerY;

		g.setColor(COLOR);
		g.fillArc(screenX - radius, screenY - radius, radius << 1, radius << 1, 0, 360);

		// A small highlight up and to the left.
		int spot = radius >> 2;
		if (spot > 0)
		{
			g.setColor(0xffffff);
			g.fillArc(screenX - (radius >> 1) - spot, screenY - (radius >> 1) - spot, spot << 1, spot << 1, 0, 360);
		}
	}

	/**
	 * Updates the berry: once eaten, it is gone after EAT_TIME.
	 * @param elapsedTime elapsed time in milliseconds
	 */
	public void update(int elapsedTime)
	{
		if (state == 1)
		{
			stateTimer += elapsedTime;

			if (stateTimer >= EAT_TIME)
				state = 2;
		}
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Level2 sets state 1 on every touch until the berry is gone, so the eaten time is not
	 * restarted here.
	 */
	public void setState(int state)
	{
		this.state = state;
	}
}
