import javax.microedition.lcdui.Graphics;

/**
 * A solid box the level places. It stands still; its shape carries the id TrackView gives it.
 * Pixel units, (x, y) is the top left corner.
 */
public class Block
{
	static final int COLOR = 0x7a7a8c;

	int originX;
	int originY;
	int width;
	int height;

	/** The collision shape in Ball format: one box of four segments. */
	short[] shape;

	public Block(int id, int x, int y, int w, int h)
	{
		originX = x;
		originY = y;
		width = w;
		height = h;

		shape = new short[5 + 4 * 9];
		shape[0] = (short)id;
		setBox(shape, x, y, w, h, 1);
	}

	/**
	 * After release, draw and getShape must not run.
	 */
	public void release()
	{
		shape = null;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public short[] getShape()
	{
		return shape;
	}

	/**
	 * A block stands still.
	 * @param dt elapsed time in milliseconds
	 */
	public void update(int dt)
	{
	}

	/**
	 * Paints the block.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		g.setColor(COLOR);
		fillBox(g, originX, originY, width, height, cameraX, cameraY, cameraAngle);
	}

	/**
	 * Fills the shape's bounds and segments (from index 5) with the box x..x+w, y..y+h, traced
	 * clockwise with y down so that every normal points out of the box. Bounds are padded by 1.
	 */
	static void setBox(short[] shape, int x, int y, int w, int h, int type)
	{
		int right = x + w;
		int bottom = y + h;

		shape[1] = (short)(x - 1);
		shape[2] = (short)(right + 1);
		shape[3] = (short)(y - 1);
		shape[4] = (short)(bottom + 1);

		setSegment(shape, 5, x, y, right, y, type);
		setSegment(shape, 14, right, y, right, bottom, type);
		setSegment(shape, 23, right, bottom, x, bottom, type);
		setSegment(shape, 32, x, bottom, x, y, type);
	}

	private static void setSegment(short[] shape, int i, int x1, int y1, int x2, int y2, int type)
	{
		shape[i] = (short)x1;
		shape[i + 1] = (short)y1;
		shape[i + 2] = (short)x2;
		shape[i + 3] = (short)y2;
		shape[i + 4] = (short)(Math.min(x1, x2) - 1);
		shape[i + 5] = (short)(Math.max(x1, x2) + 1);
		shape[i + 6] = (short)(Math.min(y1, y2) - 1);
		shape[i + 7] = (short)(Math.max(y1, y2) + 1);
		shape[i + 8] = (short)type;
	}

	/**
	 * Fills the world box x..x+w, y..y+h (pixels) in the current colour, turned with the camera
	 * about the screen centre.
	 */
	static void fillBox(Graphics g, int x, int y, int w, int h, int cameraX, int cameraY, int cameraAngle)
	{
		int trigX = FixedMath.sin(cameraAngle);
		int trigY = FixedMath.cos(cameraAngle);

		int left = x - cameraX;
		int top = y - cameraY;
		int right = left + w;
		int bottom = top + h;

		int tlx = (left * trigY - top * trigX + 2048 >> 12) + Camera.centerX;
		int tly = (left * trigX + top * trigY + 2048 >> 12) + Camera.centerY;
		int trx = (right * trigY - top * trigX + 2048 >> 12) + Camera.centerX;
		int tr_y = (right * trigX + top * trigY + 2048 >> 12) + Camera.centerY;
		int brx = (right * trigY - bottom * trigX + 2048 >> 12) + Camera.centerX;
		int bry = (right * trigX + bottom * trigY + 2048 >> 12) + Camera.centerY;
		int blx = (left * trigY - bottom * trigX + 2048 >> 12) + Camera.centerX;
		int bly = (left * trigX + bottom * trigY + 2048 >> 12) + Camera.centerY;

		GameScreen.drawSprite(g, tlx, tly, trx, tr_y, brx, bry);
		GameScreen.drawSprite(g, tlx, tly, blx, bly, brx, bry);
	}
}
