import java.util.Vector;

/**
 * A wind current: an area of the level whose wind carries a merged ball (one of count above 1)
 * and leaves a single small ball alone (help texts 15 and 52). Pixel units: (x, y) is the top
 * left corner of the area; the push is the wind's speed in pixels per second.
 */
public class BallTracker implements CollisionHandler
{
	static Engine world;

	/**
	 * Shared by all wind currents, like the other level objects' ball lists; the level offers the
	 * balls one at a time through update.
	 */
	static Vector balls;

	int left;
	int top;
	int right;
	int bottom;

	/** The wind's velocity in the balls' units: 12-bit fixed point pixels per millisecond. */
	int windX;
	int windY;

	public BallTracker(int x, int y, int w, int h, int dx, int dy)
	{
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;

		windX = (dx << 12) / 1000;
		windY = (dy << 12) / 1000;
	}

	public static void setWorld(Engine engine)
	{
		world = engine;
	}

	public static void setBalls(Vector v)
	{
		balls = v;
	}

	/**
	 * Offered a free ball (mode 1), takes hold of it when it is merged and inside the area. While
	 * holding it (mode 0, from the ball's tick), the wind sets the ball's speed along each axis the
	 * wind blows on; gravity and the player's tilt still add to it on the next move. The ball is let
	 * go once it leaves the area or is split.
	 * @param ball the ball
	 * @param mode 1 offer, 0 carry
	 * @return whether the ball is held
	 */
	public boolean update(Ball ball, int mode)
	{
		if (!isHolding(ball))
		{
			if (mode == 0)
				world.remove(this);

			return false;
		}

		if (mode == 1)
		{
			ball.setCollisionHandler(this);
			// A ball resting in the area is lifted off.
			ball.isSuspended = false;
			return true;
		}

		if (windX != 0)
			ball.velX = windX;

		if (windY != 0)
			ball.velY = windY;

		return true;
	}

	/**
	 * Only a merged ball whose centre lies in the area is carried.
	 */
	private boolean isHolding(Ball ball)
	{
		if (ball.lifetime <= 1)
			return false;

		int x = ball.posX >> 12;
		int y = ball.posY >> 12;

		return (x >= left) && (x < right) && (y >= top) && (y < bottom);
	}
}
