/*
 * Draws a black emblem of twelve triangles around a fixed world point, with spike tips that move
 * in and out over time. update advances phase and recomputes the two offsets that place the spike
 * tips. draw and paint3D both refill the shared 36-vertex points buffer from size, the equilateral
 * height and those offsets, then emit one triangle for every three vertices. draw maps the origin
 * to the screen with the camera rotation and turns every vertex about that screen point, while
 * paint3D passes unrotated world coordinates to a CameraView. draw, paint3D and update all read
 * offsets, so releaseArrays must come after the last of them.
 */
import javax.microedition.lcdui.Graphics;

public class Emblem implements Actor
{
	int originX;
	int originY;

	/**
	 * Side length of each triangle in world units, also reported as the third bounds value.
	 */
	int size;
	/**
	 * Spike tip distances, zero until update first runs. offsets[0] feeds the top and bottom-right
	 * spikes; offsets[1] feeds the bottom-left spike and the two middle tips.
	 */
	int[] offsets;
	int[] heights;
	/**
	 * Swing amplitudes for offsets. With size 8 both are 2, because 280/100 and 200/100 truncate
	 * to 2 in integer division.
	 */
	int[] widths;
	/**
	 * Accumulated milliseconds fed to the cosines in update.
	 */
	int phase;

	/**
	 * Bounds as x, y, size, filled once in the constructor; no method here rewrites them.
	 */
	int[] coords;
	/**
	 * Vertex buffer of 36 points, which is 12 triangles. draw and paint3D overwrite every entry
	 * before using it, so it carries nothing between calls.
	 */
	int[][] points;

	public Emblem(int originX, int originY)
	{
		size = 8;

		offsets = new int[2];
		heights = new int[] 
		{
			500,
			700
		};

		widths = new int[]
		{
			(35*size)/100,
			(25*size)/100
		};

		coords = new int[3];

		this.originX = originX;
		this.originY = originY;

		coords[0] = originX;
		coords[1] = originY;
		coords[2] = size;

		points = new int[36][2];
	}

	/**
	 * After releaseArrays, draw and update must not run, since both read offsets.
	 */
	public void releaseArrays()
	{
		offsets = null;

		heights = null;
		widths = null;

		coords = null;
	}

	/**
	 * Returns the live array, so a caller writing into it changes this emblem's bounds.
	 */
	public int[] getBounds()
	{
		return coords;
	}

	/**
	 * Paints the model.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		int tempX = originX;
		int tempY = originY;

		int x1 = (tempX - cameraX);
		int y1 = (tempY - cameraY);

		int tempSize = size;

		// Projectile and Track use the same two FixedMath values and the same screen formulas, so
		// all actors share one camera mapping; each >>12 divides a product sum by 4096.
		int cosTheta = FixedMath.sin(cameraAngle);
		int sinTheta = FixedMath.cos(cameraAngle);

		int screenX = (x1 *sinTheta -y1*cosTheta>>12) + Camera.centerX;
		int screenY = (x1*cosTheta+y1*sinTheta>>12) + Camera.centerY;

		// Zeroing tempX and tempY builds every vertex relative to the origin's screen point, which
		// is also the pivot of the rotation loop below.
		tempX = 0;
		tempY = 0;

		int s = tempSize;
		// Equilateral height from 7094/4096 ≈ sqrt(3): with size 8, 8*7094 = 56752, /2 = 28376,
		// and >>12 gives 6.
		int height = (s * 7094) /* sqrt(3) */ / 2;
		height >>= 12;

		// Spike tip heights: when update has set offsets[0] to 18, h is 10.
		int h = scaleFactor(offsets[0]);

		// Each corner group of six vertices is two triangles. The first is a base triangle from
		// the origin along the x axis to an apex at half size and height; the second is a spike
		// from the tip (offset, h) to the far base corner and that apex. The other corners mirror
		// x, y or both, and only bottom-left uses offsets[1] and h2.
		int h2 = scaleFactor(offsets[1]);

		// Top left
		points[0][0] = screenX + tempX;
		points[0][1] = screenY + tempY;
		points[1][0] = screenX + tempX + tempSize;
		points[1][1] = screenY + tempY;
		points[2][0] = screenX + tempX + (tempSize >> 1);
		points[2][1] = screenY + tempY + (height);
		points[3][0] = screenX + tempX + (offsets[0]);
		points[3][1] = screenY + tempY + (h);
		points[4][0] = screenX + tempX + tempSize;
		points[4][1] = screenY + tempY;
		points[5][0] = screenX + tempX + (tempSize >> 1);
		points[5][1] = screenY + tempY + (height);

		// Top right
		points[6][0] = screenX + tempX;
		points[6][1] = screenY + tempY;
		points[7][0] = screenX + tempX - tempSize;
		points[7][1] = screenY + tempY;
		points[8][0] = screenX + tempX - (tempSize >> 1);
		points[8][1] = screenY + tempY + (height);
		points[9][0] = screenX + tempX - (offsets[0]);
		points[9][1] = screenY + tempY + (h);
		points[10][0] = screenX + tempX - tempSize;
		points[10][1] = screenY + tempY;
		points[11][0] = screenX + tempX - (tempSize >> 1);
		points[11][1] = screenY + tempY + (height);

		// Bottom right
		points[12][0] = screenX + tempX;
		points[12][1] = screenY + tempY;
		points[13][0] = screenX + tempX + tempSize;
		points[13][1] = screenY + tempY;
		points[14][0] = screenX + tempX + (tempSize >> 1);
		points[14][1] = screenY + tempY - (height);
		points[15][0] = screenX + tempX + (offsets[0]);
		points[15][1] = screenY + tempY - (h);
		points[16][0] = screenX + tempX + tempSize;
		points[16][1] = screenY + tempY;
		points[17][0] = screenX + tempX + (tempSize >> 1);
		points[17][1] = screenY + tempY - (height);

		// Bottom left
		points[18][0] = screenX + tempX;
		points[18][1] = screenY + tempY;
		points[19][0] = screenX + tempX - tempSize;
		points[19][1] = screenY + tempY;
		points[20][0] = screenX + tempX - (tempSize >> 1);
		points[20][1] = screenY + tempY - (height);
		points[21][0] = screenX + tempX - (offsets[1]);
		points[21][1] = screenY + tempY - (h2);
		points[22][0] = screenX + tempX - tempSize;
		points[22][1] = screenY + tempY;
		points[23][0] = screenX + tempX - (tempSize >> 1);
		points[23][1] = screenY + tempY - (height);

		// Middle
			points[24][0] = screenX + tempX;
			points[24][1] = screenY + tempY;
			points[25][0] = screenX + tempX + (tempSize >> 1);
			points[25][1] = screenY + tempY + (height);
			points[26][0] = screenX + tempX - (tempSize >> 1);
			points[26][1] = screenY + tempY + (height);

			// The middle tips take offsets[1] directly as a vertical distance, without
			// scaleFactor, and pair it with the apexes at ±size/2 and height.
			points[27][0] = screenX + tempX;
			points[27][1] = screenY + tempY + (offsets[1]);

			points[28][0] = screenX + tempX + (tempSize >> 1);
			points[28][1] = screenY + tempY + (height);
			points[29][0] = screenX + tempX - (tempSize >> 1);
			points[29][1] = screenY + tempY + (height);

			// Middle of other diamond
			points[30][0] = screenX + tempX;
			points[30][1] = screenY + tempY;
			points[31][0] = screenX + tempX - (tempSize >> 1);
			points[31][1] = screenY + tempY - (height);
			points[32][0] = screenX + tempX + (tempSize >> 1);
			points[32][1] = screenY + tempY - (height);

			points[33][0] = screenX + tempX;
			points[33][1] = screenY + tempY - (offsets[1]);

			points[34][0] = screenX + tempX - (tempSize >> 1);
			points[34][1] = screenY + tempY - (height);
			points[35][0] = screenX + tempX + (tempSize >> 1);
			points[35][1] = screenY + tempY - (height);

		// Rotate stuff		
		int x0 = screenX;
		int y0 = screenY;

		// Turns every vertex about (screenX, screenY) with the same matrix used for the origin, so
		// the emblem rotates with the camera.
		for(int i=0; i<points.length; i++)
		{
			int x = points[i][0];
			int y = points[i][1];

			int tempXX = x - x0;
			int tempYY = y - y0;

			int xPrime = tempXX * sinTheta - tempYY * cosTheta;
			int yPrime = tempXX * cosTheta + tempYY * sinTheta;

			xPrime >>= 12;
			yPrime >>= 12;

			x = xPrime + x0;
			y = yPrime + y0;

			points[i][0] = x;
			points[i][1] = y;
		}

		// Fill is black. The loop steps by three and 36 divides evenly, so i+2 stays inside the
		// buffer.
		g.setColor(0x00000000);

		for(int i=0; i<points.length; i+=3)
			GameScreen.drawSprite(g, points[i][0], points[i][1], points[i+1][0], points[i+1][1], points[i+2][0], points[i+2][1]);
	}

	/**
	 * Builds the same 36 vertices around the origin in world coordinates, without the camera
	 * rotation that draw applies.
	 */
	public void paint3D(CameraView g, int cameraX, int cameraY, int cameraAngle)
	{
		// Same vertex layout as draw, but anchored at the world origin with no camera subtraction
		// or rotation.
		int x0 = originX;
		int y0 = originY;

		int tempSize = size;

		x0 = (x0);
		y0 = (y0);
		int height = (tempSize * 7094) /* sqrt(3) */ / 2;
		height >>= 12;

		int h = scaleFactor(offsets[0]);

		int h2 = scaleFactor(offsets[1]);

		// Top left
		points[0][0] = x0 + 0;
		points[0][1] = y0 + 0;
		points[1][0] = x0 + 0 + tempSize;
		points[1][1] = y0 + 0;
		points[2][0] = x0 + 0 + (tempSize >> 1);
		points[2][1] = y0 + 0 + (height);
		points[3][0] = x0 + 0 + (offsets[0]);
		points[3][1] = y0 + 0 + (h);
		points[4][0] = x0 + 0 + tempSize;
		points[4][1] = y0 + 0;
		points[5][0] = x0 + 0 + (tempSize >> 1);
		points[5][1] = y0 + 0 + (height);

		// Top right
		points[6][0] = x0 + 0;
		points[6][1] = y0 + 0;
		points[7][0] = x0 + 0 - tempSize;
		points[7][1] = y0 + 0;
		points[8][0] = x0 + 0 - (tempSize >> 1);
		points[8][1] = y0 + 0 + (height);
		points[9][0] = x0 + 0 - (offsets[0]);
		points[9][1] = y0 + 0 + (h);
		points[10][0] = x0 + 0 - tempSize;
		points[10][1] = y0 + 0;
		points[11][0] = x0 + 0 - (tempSize >> 1);
		points[11][1] = y0 + 0 + (height);

		// Bottom right
		points[12][0] = x0 + 0;
		points[12][1] = y0 + 0;
		points[13][0] = x0 + 0 + tempSize;
		points[13][1] = y0 + 0;
		points[14][0] = x0 + 0 + (tempSize >> 1);
		points[14][1] = y0 + 0 - (height);
		points[15][0] = x0 + 0 + (offsets[0]);
		points[15][1] = y0 + 0 - (h);
		points[16][0] = x0 + 0 + tempSize;
		points[16][1] = y0 + 0;
		points[17][0] = x0 + 0 + (tempSize >> 1);
		points[17][1] = y0 + 0 - (height);

		// Bottom left
		points[18][0] = x0 + 0;
		points[18][1] = y0 + 0;
		points[19][0] = x0 + 0 - tempSize;
		points[19][1] = y0 + 0;
		points[20][0] = x0 + 0 - (tempSize >> 1);
		points[20][1] = y0 + 0 - (height);
		points[21][0] = x0 + 0 - (offsets[1]);
		points[21][1] = y0 + 0 - (h2);
		points[22][0] = x0 + 0 - tempSize;
		points[22][1] = y0 + 0;
		points[23][0] = x0 + 0 - (tempSize >> 1);
		points[23][1] = y0 + 0 - (height);

		// Middle
			points[24][0] = x0 + 0;
			points[24][1] = y0 + 0;
			points[25][0] = x0 + 0 + (tempSize >> 1);
			points[25][1] = y0 + 0 + (height);
			points[26][0] = x0 + 0 - (tempSize >> 1);
			points[26][1] = y0 + 0 + (height);

			points[27][0] = x0 + 0;
			points[27][1] = y0 + 0 + (offsets[1]);

			points[28][0] = x0 + 0 + (tempSize >> 1);
			points[28][1] = y0 + 0 + (height);
			points[29][0] = x0 + 0 - (tempSize >> 1);
			points[29][1] = y0 + 0 + (height);

			// Middle of other diamond
			points[30][0] = x0 + 0;
			points[30][1] = y0 + 0;
			points[31][0] = x0 + 0 - (tempSize >> 1);
			points[31][1] = y0 + 0 - (height);
			points[32][0] = x0 + 0 + (tempSize >> 1);
			points[32][1] = y0 + 0 - (height);

			points[33][0] = x0 + 0;
			points[33][1] = y0 + 0 - (offsets[1]);

			points[34][0] = x0 + 0 - (tempSize >> 1);
			points[34][1] = y0 + 0 - (height);
			points[35][0] = x0 + 0 + (tempSize >> 1);
			points[35][1] = y0 + 0 - (height);

		// Shade and outline are both black, and triangles go out three vertices at a time, as in
		// draw.
		g.setShade(0x00000000);
		g.setOutline(0x00000000);

		for(int i=0; i<points.length; i+=3)
			g.drawTriangle(points[i][0], points[i][1], points[i+1][0], points[i+1][1], points[i+2][0], points[i+2][1]);
	}

	public void drawIfActive(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
	}

	private int scaleFactor(int length)
	{
		// Multiplies by about sqrt(3) and divides by 3, which is length/sqrt(3): for 18, 18*7094 =
		// 127692, /3 = 42564, and >>12 gives 10.
		int height = (length * 7094)/3 /* sqrt(3) */;
		height >>= 12;

		return height;
	}

	/**
	 * Updates the model.
	 * @param elapsedTime elapsed time in milliseconds
	 */
	public void update(int elapsedTime)
	{
		// phase grows by the elapsed milliseconds; dividing it by 3 and by 5 below makes the two
		// offsets swing at different rates.
		phase += elapsedTime;

		for(int i=0; i<offsets.length; i++)
		{
			// Each offset is 16 + size/4 = 18 plus widths[k]*d/10, where d is the cosine shifted
			// right by 8. At d = 0 both offsets are 18.
			int d = FixedMath.cos(phase/3) >> 8;
			offsets[0] = 16 + (size >> 2) + ((widths[0]*d)/10);

			int d2 = FixedMath.cos(phase/5) >> 8;
			offsets[1] = 16 + (size >> 2) + ((widths[1]*d2)/10);
		}
	}

	/**
	 * Returns the state.
	 * @return the state
	 */
	public int getState()
	{
		// Always reports 0, and setState discards its argument, so this actor keeps no state.
		return 0;
	}

	/**
	 * Sets the state.
	 * @param state the state
	 */
	public void setState(int state)
	{
	}
}
