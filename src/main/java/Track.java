/*
 * Reads a series of cubic Bezier pieces from FixedMath's input, samples them into a center line
 * with two side lines, and scrolls evenly spaced sprites along all three. build must run before
 * paint, advance, moveUnit or checkHit, because those read points, curves and lastPose. advance
 * also runs a small mode machine: when checkHit sees a ball reach the start circle, mode 1 splits
 * it into launched bodies and mode 2 carries balls in mode 4 along the center line. walkAlong
 * returns the shared scratch array, so each caller copies its three values before the next call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Track
{
	/**
	 * Raw control points, eight shorts per piece: p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y.
	 */
	int[] data;
	Engine stage;
	Vector tracks;

	SpriteFrame[] parts;

	BaseCanvas renderer;

	/**
	 * Index of the last sampled point, that is the point count minus one, not an int offset into
	 * the arrays.
	 */
	int lastIndex;

	/**
	 * 0 idle, 1 split arriving balls, 2 carry balls along the center line.
	 */
	int mode;

	int time;
	/**
	 * Time since the split began; mode 0 clears it, and mode 2 uses it to stagger balls.
	 */
	int elapsed;
	int frameLimit;

	int bandCount;
	/**
	 * curves[band] holds triples of x, y and next-point index, one triple per sprite on that band.
	 */
	int[][] curves;
	int pending;
	int counter;


	int[] speeds;
	int[] offsets;
	int[] lengths;
	int[] colors;

	int[] segLengths;

	/**
	 * Starts at -1, so the first paint call draws whatever its id.
	 */
	int lastPass;

	int startX;
	int startY;
	int startRadius;

	/**
	 * points[0] is the sampled center line as interleaved x,y; points[1] and points[2] are its two
	 * offset lines, of the same length.
	 */
	int[][] points;

	/**
	 * Circle of x, y and radius that checkHit tests; build sets it at the track's first point.
	 */
	int[] lastPose;
	/**
	 * create our track
	 * @param parts sprites drawn along the track
	 * @param stage main game engine
	 */
	public Track(SpriteFrame[] parts, Engine stage)
	{
		mode = 0;

		frameLimit = 15;

		this.parts = parts;
		this.stage = stage;

		renderer = GameScreen.getInstance();

		lastPass = -1;
		counter = 0;
		pending = 0;
		bandCount = 3;

		// Allocated here as well as in build, because walkAlong writes into it.
		scratch = new int[3];

		speeds = new int[] {0, 163840, 245760, 81920, 327680};
		offsets = new int[] {0, 0, 0, 0, 0};
		lengths = new int[] {8, 5, 3, 3, 5};
		colors = new int[] {/*1*/15227928, /*2*/14178328, /*3*/14694400, /*4*/14178328, /*5*/14694400};

		startRadius = 5;
	}

	public void releaseBuffers()
	{
		data = null;
		parts = null;
		segLengths = null;
		tracks = null;
		scratch = null;
	}

	/**
	 * Reads the track's curve segments and precomputes the points of its bands.
	 */
	public void build()
	{
		// Input layout: one byte count, then for each piece one short added to time followed by
		// its eight coordinate shorts.
		int pieces = FixedMath.readByte();

		int[] segments = new int[pieces*8];
		int index = 0;

		for(int i=0; i<segments.length; i++)
		{
			if(i%8 == 0)
				time += FixedMath.readShort();
			
			segments[i] = FixedMath.readShort();
		}

		data = segments;

		startX = segments[0];
		startY = segments[1];

		// inc is 512, so t runs 0, 512, ..., 3584: eight points (16 ints) per piece, which sizes
		// points. t = 4096 is never sampled, so the last piece's p3 is not on the line.
		int inc = 8;
		inc = 4096 / inc;

		index = 0;
		int writeIndex = 0;

		points = new int[3][(pieces*(4096/inc)*2)];
		lastIndex = points[0].length/2 - 1;

		segments = data;
		writeIndex = 0;

		// Compute curve points for each curve fragment
		while(pieces-- > 0)
		{
			// Setup
			int p0x = segments[index];
			int p0y = segments[index+1];

			int p1x = segments[index+2];
			int p1y = segments[index+3];

			int p2x = segments[index+4];
			int p2y = segments[index+5];

			int p3x = segments[index+6];
			int p3y = segments[index+7];

			index += 8;

			for(int t=0; t<4096; t+=inc)
			{
				int s = 4096 - t;

				// Compute
				long s2 = s*s;
				// s and t are in 4096ths, so the Bernstein weights total 2^36, which the >>36
				// removes. The squares fit an int; the cubes and coefficient products need long.
				long s3 = s2*s;

				long t2 = t*t;
				long t3 = t2*t;

				long x = (s3 * p0x);
				long y = (s3 * p0y);
				x += (3 * t * s2 * p1x);
				y += (3 * t * s2 * p1y);
				x += (3L * t2 * s * p2x);
				y += (3L * t2 * s * p2y);
				x += (t3 * p3x);
				y += (t3 * p3y);

				int xp = (int)(x>>36);
				int yp = (int)(y>>36);

				// Store
				points[0][writeIndex++] = xp;
				points[0][writeIndex++] = yp;
			}
		}

		segLengths = new int[4];

		// Offset the side bands to the left and right of the center line
		for(int i=0; i<points[0].length-2; i+=2)
		{
			// The direction to the next point, divided by 3, is rescaled to length 12. For example
			// dx 9, dy 0 gives len 9 and dx2 = (108<<12)/9 >> 12 = 12.
			int dx = (points[0][i] - points[0][i+2])/3;
			int dy = (points[0][i+1] - points[0][i+3])/3;

			int len = FixedMath.length(dx, dy);

			int dx2 = (dx*12<<12) / len;
			int dy2 = (dy*12<<12) / len;

			dx2 >>= 12;
			dy2 >>= 12;

			// The direction turned 90 degrees each way puts band 1 and band 2 twelve units apart
			// on opposite sides of the center point.
			points[1][i] = points[0][i] - dy2;
			points[1][i+1] = points[0][i+1] + dx2;

			points[2][i] = points[0][i] + dy2;
			points[2][i+1] = points[0][i+1] - dx2;
		}

		// Last point
		{
			// The final point has no successor, so it reuses the direction from the point before
			// it.
			int dx = (points[0][points[0].length-2-2] - points[0][points[0].length-2])/3;
			int dy = (points[0][points[0].length-2-2+1] - points[0][points[0].length-2+1])/3;

			int len = FixedMath.length(dx, dy);

			int dx2 = (dx*12<<12) / len;
			int dy2 = (dy*12<<12) / len;

			dx2 >>= 12;
			dy2 >>= 12;

			points[1][points[0].length-2] = points[0][points[0].length-2] - dy2;
			points[1][points[0].length-2+1] = points[0][points[0].length-2+1] + dx2;

			points[2][points[0].length-2] = points[0][points[0].length-2] + dy2;
			points[2][points[0].length-2+1] = points[0][points[0].length-2+1] - dx2;
		}

		// Three bands, one sample for every 30 units of the center line
		curves = new int[3][3*((pathLength(points[0])/30) + 2)];

		// Get each part
		for(int band=0; band<curves.length; band++)
		for(int i=0; i<curves[0].length; i+=3)
		{
			// Sprites start 30 units apart along their band: triple i/3 is placed i*10 along, so i
			// = 3 sits at 30.
			int w = 10;

			int[] data = walkAlong(points[band], i*w, points[band][0], points[band][1], 0);

			curves[band][i] = data[0];
			curves[band][i+1] = data[1];
			curves[band][i+2] = data[2];
		}

		lastPose = new int[3];
		// Radius 5 comes from startRadius.
		lastPose[0] = startX;
		lastPose[1] = startY;
		lastPose[2] = startRadius;

		scratch = new int[3];
	}

	/**
	 * Sets the balls moving along the track.
	 * @param tracks vector of the balls
	 */
	public void setTracks(Vector tracks)
	{
		this.tracks = tracks;
	}

	/**
	 * Returns the start point and radius of the track.
	 * @return x, y and radius
	 */
	public int[] getLastPose()
	{
		return lastPose;
	}

	int[] scratch;
 
	/**
	 * Rendering of track
	 * @param g graphics to use
	 * @param cameraX x position of camera
	 * @param cameraY y position of camera
	 * @param cameraAngle camera angle
	 * @param updateId painting is skipped when called again with the same id
	 */
	public void paint(Graphics g, int cameraX, int cameraY, int cameraAngle, int updateId)
	{
		// Repeated calls with the same id draw nothing.
		if(lastPass == updateId) return;
		lastPass = updateId;

		int cosTheta, sinTheta;
		cosTheta = FixedMath.sin(cameraAngle);
		sinTheta = FixedMath.cos(cameraAngle);

		int tempX, tempY, x1, y1, screenX, screenY;

		// Paint all bands
		for(int index=0; index<curves.length; index++)
		for(int i=0; i<curves[index].length; i+=3)
		{
			// parts cycles 0, 1, 2 by sprite number, so neighboring sprites use different frames.
			tempX = curves[index][i];
			tempY = curves[index][i+1];

			// Compute
			x1 = (tempX - cameraX);
			y1 = (tempY - cameraY);

			screenX = (x1 *sinTheta -y1*cosTheta>>12) + Camera.centerX;
			screenY = (x1*cosTheta+y1*sinTheta>>12) + Camera.centerY;

			// Draw
			parts[(i/3) % 3].draw(g, screenX, screenY, 0);
		}
	}

	public int pathLength(int[] listing)
	{
		// Sums the distances between consecutive x,y pairs; fewer than two points give 0.
		int sum = 0;

		for(int i=0; i+3 < listing.length; i+=2)
		{
			sum += FixedMath.length
			(
				listing[i] - listing[i+2], listing[i+1] - listing[i+3]
			);
		}

		return sum;
	}

	public int[] walkAlong(int[] listing, int distance, int startX, int startY, int lastIndex)
	{
		// Walks distance units from (startX, startY) through the points from lastIndex on. It
		// returns scratch with x, y and the index of the next unreached point, which equals
		// listing.length once the walk runs off the end.
		int left;

		int px = startX;
		int py = startY;

		// Skip whole segments shorter than the remaining distance
		int i;
		// Each gap that distance exceeds is consumed whole and the walker jumps onto that point. A
		// distance equal to the gap stops the loop and is covered by the step below.
		for(i=lastIndex; i+1<listing.length; i+=2)
		{
			left = FixedMath.length(listing[i] - px, listing[i+1] - py);

			if(distance > left)
			{
				px += (listing[i] - px);
				py += (listing[i+1] - py);

				distance -= left;
			}
			else
			{
				break;
			}
		}

		// Linear step toward listing[i] in 12-bit fixed point: from (0,0) toward (10,0) with
		// distance 4, dx2 = 10*16384/10 = 16384, and >>12 gives 4.
		if(i+1<listing.length)
		{
				// Find point
				int len = FixedMath.length(listing[i] - px, listing[i+1] - py);
				// A zero-length gap leaves the position unchanged instead of dividing by zero.
				if(len != 0)
				{
					int dx2 = listing[i] - px;
					dx2 = (dx2*(distance<<12))/len;
					dx2 >>= 12;

					px += dx2;

					dx2 = listing[i+1] - py;
					dx2 = (dx2*(distance<<12))/len;
					dx2 >>= 12;

					py += dx2;
				}
		}

		scratch[0] = (px);
		scratch[1] = (py);
		scratch[2] = i;

		return scratch;
	}
 
	/**
	 * Updates the track and the balls on it.
	 * @param delta logic step timer
	 */
	public void advance(int delta) 
	{  
		switch(getMode())
		{  
			case 0:
				elapsed = 0;  
				break;  
			case 1:
				elapsed += delta;

				// All balls are first put on the start point, so the spawned bodies share its
				// position.
				for(int i=0; i<tracks.size(); i++)
				{
					Ball ld = (Ball)tracks.elementAt(i);  

					placeUnit(ld, 0);
				} 

				for(int i=0; i<tracks.size(); i++)
				{
					Ball ld = (Ball)tracks.elementAt(i);  

					// A ball with lifetime n spawns n-1 bodies of size 40960, shrinking once per
					// body. A count of 0 or less skips the loop, so 256/count never runs with 0.
					int count = ld.lifetime - 1;  

					for(int b=0; b<count; b++)
					{  
						ld.shrink();  

						Ball created = stage.createBody(startX << 12, startY << 12, 40960);

						int vx, vy;  

						int s = FixedMath.sin(b * (256/count));  
						int c = FixedMath.cos(b * (256/count));  
						// The vector (1300, 1300) is rotated by the sin and cos of b*(256/count),
						// spreading the launch directions.
						vx = (c*1300 - s*1300)>>12;  
						vy = (s*1300 + c*1300)>>12;  

						created.velX = vx;
						created.velY = vy;
						created.setMode(5);  
					}  
				}

				// The split takes one step; the next advance call runs mode 2.
				setMode(2);
				break;  
			case 2:
				elapsed += delta;  

				for(int i=0; i<tracks.size(); i++)
				{
					Ball ld = (Ball)tracks.elementAt(i);  

					if(ld.getMode() == 4)
					{
						// bufferB rises by 18 each step and wraps on reaching 100, which is the
						// sixth step (108). At a wrap, a ball already at the line's end goes back
						// to mode 0.
						ld.bufferB += 18;
						if(ld.bufferB >= 100)
						{
							ld.bufferB = 0;
							if(ld.bufferA == points[0].length)
							{
								ld.bufferA = 0;
								ld.useAltSprite = false;
								ld.setMode(0);
							}
						}
					}

					if(ld.getMode() == 4)
					{
						// Velocity is zeroed, so only moveUnit moves the ball.
						moveUnit(ld, i+6, i+6, (elapsed*(i+1))>>2, delta);
						ld.useAltSprite = true;
						ld.velX = 0;
						ld.velY = 0;
					} 
				}

				// Mode stays 2 while any ball is in mode 4 or 5 and drops to 0 otherwise. With an
				// empty vector the loop never runs and mode stays 2.
				for(int i=0; i<tracks.size(); i++)
				{
					if(((Ball)tracks.elementAt(i)).getMode() == 4 || ((Ball)tracks.elementAt(i)).getMode() == 5)
					{
						mode = 2;
						break;
					}
					else
						mode = 0;
				}

				for(int i=0; i<tracks.size(); i++)
				{
					// Ball i moves from mode 5 to mode 4 once (elapsed-500)/100 reaches 5i: ball 1
					// at 1000 and ball 2 at 1500. Ball 0 already moves once elapsed passes 400,
					// because division truncates toward zero.
					if(((Ball)tracks.elementAt(i)).getMode() == 5)
					{
						if((elapsed-500)/100 >= i*5)
						{
							((Ball)tracks.elementAt(i)).setMode(4);
						}
					}
				}

				break; 
			default:
		}

		// Bands move at 25, 30 and 20 units per 100 of delta; a delta of 40 gives 10, 12 and 8.
		for(int band=0; band<curves.length; band++)
		for(int i=0; i<curves[0].length; i+=3)
		{
			int w = 0;

			if(band==0)
			{
				w = 25;
			}
			else
			{
				if(band == 1)
					w = 30;
				else
					w = 20;
			}

			int pixels = (int)(delta*w);
			pixels /= 100; 
			
			int[] data = walkAlong(points[band], pixels, curves[band][i], curves[band][i+1], curves[band][i+2]);

			curves[band][i] = data[0];
			curves[band][i+1] = data[1];
			curves[band][i+2] = data[2];

			// Sprites that reach the end of any band restart at startX, startY with index 0.
			if(curves[band][i+2] == points[band].length)
			{
				curves[band][i] = startX;
				curves[band][i+1] = startY;
				curves[band][i+2] = 0;
			}
		}
	}

	public void moveUnit(Ball ld, int band, int snake, int howFar, int delta)
	{  
		int w = 25;

		// Positions are 12-bit fixed point, hence the >>12 and <<12; the walk resumes from the
		// stored index bufferA.
		int[] data = walkAlong(points[0], (int)(delta*w)/100, ld.posX>>12, ld.posY>>12, ld.bufferA);  

		// The ball spins one way when moving toward smaller x and the other way otherwise.
		if(ld.posX > data[0]<<12)
		{
			ld.angle += 7;
		}
		else
			ld.angle -= 7;

		ld.posX = data[0]<<12;  
		ld.posY = data[1]<<12;
		ld.bufferA = (data[2]);

		// At the end of the center line the ball is reset and handed back to mode 0.
		if(ld.bufferA == points[0].length)
		{
			ld.bufferA = 0;
			ld.useAltSprite = false;
			ld.setMode(0);
		}
	}

	public void placeUnit(Ball ld, int index)
	{  
		ld.posX = startX << 12;  
		ld.posY = startY << 12;  
	}

	public int getMode()
	{  
		return mode;  
	}

	public void setMode(int mode)
	{  
		this.mode = mode;  
	}

	public void checkHit(Ball ld)
	{
		if (ld.color == Ball.colorPurple)
			return;

		int x, y;
		int r;

		x = ld.posX >> 12;
		y = ld.posY >> 12;
		// Size is also fixed point: 40960 gives r = 10, so with radius 5 a hit needs dx*dx + dy*dy
		// < 225.
		r = ld.size >> 12;

		if(ld.getMode() != 4 && ld.getMode() != 5)
		{
			int[] endPoint = getLastPose();

			int dx, dy;

			dx = x - endPoint[0];
			dy = y - endPoint[1];

			int tempR = (r + endPoint[2]);

			if( (dx*dx + dy*dy) < (tempR*tempR) )
			{
				// Reached the track's start point
				if(ld.lifetime > 1)
					setMode(1);
				else
					setMode(2);

				// The ball waits in mode 5 until advance's stagger moves it to mode 4.
				if(ld.getMode() != 4)
					ld.setMode(5);

				ld.tempX = x;
				ld.tempY = y;

				// Merge state and the ball's own motion are cleared, so advance alone moves it
				// from here.
				GameScreen.merging = false;
				GameScreen.mergeTime = 0;

				ld.velX = 0;
				ld.velY = 0;
				ld.launchPower = 0;

				ld.isGrounded = false;
				ld.needsReset = false;
			}
		}
	}
}
