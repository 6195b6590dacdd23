import javax.microedition.lcdui.Graphics;

/**
 * The camera view GameScreen draws through. Triangles are turned to screen space when they are
 * drawn, kept with their colours and layer, and painted on flush, lowest layer first. Triangles
 * wholly off the screen are dropped at once.
 */
public class BasicCameraView implements CameraView
{
	/**
	 * Ints kept per triangle: three screen points, shade, outline and layer.
	 */
	private static final int STRIDE = 9;

	private Graphics graphics;

	private int cameraX;
	private int cameraY;

	// The sine and cosine of the rotation, scaled by 4096
	private int sin;
	private int cos = 4096;

	private int layer;
	private int shade;
	private int outline;

	private int[] pending = new int[64 * STRIDE];
	private int count;

	public void begin()
	{
		count = 0;
		layer = 0;
	}

	public void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public void setPosition(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	public void setRotation(int angle)
	{
		sin = FixedMath.sin(angle);
		cos = FixedMath.cos(angle);
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public void setShade(int color)
	{
		shade = color;
	}

	public void setOutline(int color)
	{
		outline = color;
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// The same turn as the sprites: x*cos - y*sin, x*sin + y*cos around the camera, with 2048
		// added to round to the nearest pixel.
		int dx = x1 - cameraX;
		int dy = y1 - cameraY;
		int sx1 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
		int sy1 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;
		dx = x2 - cameraX;
		dy = y2 - cameraY;
		int sx2 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
		int sy2 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;
		dx = x3 - cameraX;
		dy = y3 - cameraY;
		int sx3 = (dx * cos - dy * sin + 2048 >> 12) + Camera.centerX;
		int sy3 = (dx * sin + dy * cos + 2048 >> 12) + Camera.centerY;

		// A triangle whose box misses the screen is never painted.
		if ((sx1 < 0) && (sx2 < 0) && (sx3 < 0))
			return;
		if ((sy1 < 0) && (sy2 < 0) && (sy3 < 0))
			return;
		if ((sx1 > Camera.width) && (sx2 > Camera.width) && (sx3 > Camera.width))
			return;
		if ((sy1 > Camera.height) && (sy2 > Camera.height) && (sy3 > Camera.height))
			return;

		if ((count + 1) * STRIDE > pending.length)
		{
			int[] grown = new int[pending.length * 2];
			System.arraycopy(pending, 0, grown, 0, pending.length);
			pending = grown;
		}

		int i = count * STRIDE;
		pending[i] = sx1;
		pending[i + 1] = sy1;
		pending[i + 2] = sx2;
		pending[i + 3] = sy2;
		pending[i + 4] = sx3;
		pending[i + 5] = sy3;
		pending[i + 6] = shade;
		pending[i + 7] = outline;
		pending[i + 8] = layer;
		count++;
	}

	public void flush()
	{
		if (graphics == null)
		{
			count = 0;
			return;
		}

		// Each pass paints the lowest layer still waiting, in the order it was drawn.
		int done = 0;
		int current = Integer.MIN_VALUE;
		while (done < count)
		{
			int next = Integer.MAX_VALUE;
			for (int i = 0; i < count; i++)
			{
				int l = pending[i * STRIDE + 8];
				if ((l > current) && (l < next))
					next = l;
			}

			for (int i = 0; i < count; i++)
			{
				int p = i * STRIDE;
				if (pending[p + 8] != next)
					continue;

				graphics.setColor(pending[p + 6]);
				graphics.fillTriangle(pending[p], pending[p + 1], pending[p + 2], pending[p + 3], pending[p + 4], pending[p + 5]);

				if (pending[p + 7] != pending[p + 6])
				{
					graphics.setColor(pending[p + 7]);
					graphics.drawLine(pending[p], pending[p + 1], pending[p + 2], pending[p + 3]);
					graphics.drawLine(pending[p + 2], pending[p + 3], pending[p + 4], pending[p + 5]);
					graphics.drawLine(pending[p + 4], pending[p + 5], pending[p], pending[p + 1]);
				}
				done++;
			}
			current = next;
		}
		count = 0;
	}

	public void end(Graphics g)
	{
		graphics = g;
		flush();
		graphics = null;
	}
}
