import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fixed-point helpers and the level data stream. Angles run 0..255 per turn and sines are scaled
 * by 4096, so sin(64) is 4096.
 */
public class FixedMath {
	private static final boolean DEBUG = false;

	private static int[] sinTable;

	/** The stream opened by open, read by readByte and readShort. */
	private static DataInputStream stream;

	/** Builds the sine table. sin and cos build it themselves if this has not run. */
	public static void init() {
		sinTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 4096 + 0.5);
		}
	}

	/** Any angle is taken modulo 256, negative ones too. */
	public static int sin(int a) {
		if (sinTable == null) init();
		return sinTable[a & 255];
	}

	public static int cos(int a) {
		if (sinTable == null) init();
		return sinTable[(a + 64) & 255];
	}

	/**
	 * Euclidean length in the units of the arguments, rounded down. The squares are summed in
	 * long, so fixed-point vectors do not overflow.
	 */
	public static int length(int x, int y) {
		long sq = (long) x * x + (long) y * y;
		return (int) Math.sqrt((double) sq);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	public static float abs(float value) {
		return value < 0 ? -value : value;
	}

	/** Returns -1, 0 or 1. */
	public static int sign(int value) {
		if (value > 0) return 1;
		if (value < 0) return -1;
		return 0;
	}

	/** Drops every frame of the array so its sheet image can be collected. null is ignored. */
	public static void release(SpriteFrame[] frames) {
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				frames[i] = null;
			}
		}
	}

	/** Debug output, switched off in this build. */
	public static void log(String message) {
		if (DEBUG) System.out.println(message);
	}

	/** Makes resource entry id the current data stream. */
	public static void open(int id) {
		stream = ResourcePack.getStream(id);
	}

	/** Next byte of the current stream as 0..255, or -1 at its end. */
	public static int readByte() {
		try {
			return stream.read();
		} catch (IOException e) {
			return -1;
		}
	}

	/** Next big-endian signed short of the current stream, or -1 at its end. */
	public static short readShort() {
		try {
			return stream.readShort();
		} catch (IOException e) {
			return -1;
		}
	}

	public static void close() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {}
			stream = null;
		}
	}
}
