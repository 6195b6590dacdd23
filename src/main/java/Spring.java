import javax.microedition.lcdui.Graphics;

/**
 * A bouncy pad: a box whose surfaces are of type 5, so the next jump of a ball that touched it
 * last has twice the power (Ball.resolveCollision, Ball.jump). Its shape is scenery (id -1).
 * Pixel units: (x, y) is the left end of the top surface, w its width.
 */
public class Spring
{
	static final int HEIGHT = 8;

	static final int COLOR = 0xf0a020;

	static final int TOP_COLOR = 0xffe040;

	int originX;
	int originY;
	int width;

	short[] shape;

	public Spring(int x, int y, int w)
	{
		originX = x;
		originY = y;
		width = w;

		shape = new short[5 + 4 * 9];
		shape[0] = -1;
		Block.setBox(shape, x, y, w, HEIGHT, 5);
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public short[] getShape()
	{
		return shape;
	}

	/**
	 * Paints the pad with a light top.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		g.setColor(COLOR);
		Block.fillBox(g, originX, originY, width, HEIGHT, cameraX, cameraY, cameraAngle);

		g.setColor(TOP_COLOR);
		Block.fillBox(g, originX, originY, width, HEIGHT >> 2, cameraX, cameraY, cameraAngle);
	}
}
