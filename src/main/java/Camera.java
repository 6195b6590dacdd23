/**
 * Screen geometry shared by every painter. setSize fills it in; until then it describes a
 * 240 x 320 screen.
 */
public class Camera {
	public static int width;
	public static int height;
	/** The screen point the camera position is drawn at. */
	public static int centerX;
	public static int centerY;
	/** Top of the 35-pixel soft-key strip at the bottom of the screen. */
	public static int softKeyY;
	/** Width of each soft-key touch area. */
	public static int softKeyWidth;
	/** Left edge of the right soft-key area. */
	public static int rightSoftKeyX;
	/**
	 * Horizontal distance in pixels from the camera beyond which objects are skipped: half the
	 * screen diagonal, so nothing on screen is skipped at any rotation, plus a 50-pixel margin.
	 */
	public static int viewRange;

	static {
		setSize(240, 320);
	}

	public static void setSize(int w, int h) {
		width = w;
		height = h;
		centerX = w >> 1;
		centerY = h >> 1;
		softKeyY = h - 35;
		softKeyWidth = 60;
		rightSoftKeyX = w - softKeyWidth;
		viewRange = (FixedMath.length(w, h) >> 1) + 50;
	}
}
