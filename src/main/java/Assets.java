import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One firework of the finish. launch bursts it at a random spot of an area; its sparks fly out,
 * drop and fade until its time is up.
 *
 * The shared sprites hold three sets of five frames, each set running from the fresh spark to the
 * dying one: frame set * 5 + stage.
 */
public class Assets
{
	public static SpriteFrame[] sprites;

	/**
	 * Sprite set of the sparks, with at least 15 frames.
	 */
	static final int SPRITES_ID = 2071;

	static final int SPARKS = 12;

	private static Random random = new Random();

	int burstX;
	int burstY;
	int reach;
	int set;

	int duration;
	int elapsed;

	public Assets(GameScreen game)
	{
	}

	public static void init(GameScreen game)
	{
		sprites = ResourcePack.readSprites(SPRITES_ID);
	}

	public static void release()
	{
		FixedMath.release(sprites);
		sprites = null;
	}

	/**
	 * Bursts a firework lasting ms milliseconds somewhere in the w x h area centred on x, y
	 * (screen pixels), in the upper half of that area.
	 */
	public void launch(int ms, int x, int y, int w, int h)
	{
		duration = ms;
		elapsed = 0;

		burstX = x - (w >> 1) + nextInt(w);
		burstY = y - (h >> 2) + nextInt(h >> 1);
		reach = (w >> 3) + nextInt(w >> 3);
		set = nextInt(3);
	}

	/**
	 * Advances the burst by dt milliseconds. Returns true once it has burnt out.
	 */
	public boolean update(int dt)
	{
		elapsed += dt;
		return elapsed >= duration;
	}

	public void paint(Graphics g)
	{
		if ((sprites == null) || (elapsed >= duration))
			return;

		// Sparks travel out fast and slow down: the distance follows t * (2 - t) of the reach. They
		// also drop by up to a quarter of the reach.
		int t = (elapsed << 12) / duration;
		int distance = reach * ((t * ((2 << 12) - t)) >> 12) >> 12;
		int drop = (reach >> 2) * ((t * t) >> 12) >> 12;

		int stage = elapsed * 5 / duration;
		SpriteFrame frame = sprites[set * 5 + stage];

		for (int i = 0; i < SPARKS; i++)
		{
			int angle = i * 256 / SPARKS;
			int sx = burstX + (FixedMath.cos(angle) * distance >> 12);
			int sy = burstY + (FixedMath.sin(angle) * distance >> 12) + drop;

			frame.draw(g, sx, sy, 0);
		}
	}

	private static int nextInt(int n)
	{
		if (n <= 0)
			return 0;
		return (random.nextInt() >>> 1) % n;
	}
}
