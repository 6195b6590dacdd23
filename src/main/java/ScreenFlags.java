/**
 * Flags shared between the canvas and its painters.
 */
public class ScreenFlags {
	/** Set when the canvas size changes; render reads and clears it. */
	public static boolean changed;
}
