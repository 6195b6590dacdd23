import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas with a game loop: keys and touch zones as key ids, pointer events, text,
 * animation slots, records, a translucent fill and the hooks of the music player.
 * <p>
 * Events passed to handleEvent: 0 first show, 1 hidden, 3 exit, 4 size changed, 5 shown again.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/** Set when the canvas is hidden or the MIDlet paused; the game shows its pause screen. */
	public static boolean suspended = false;
	public static int canvasWidth;
	public static int canvasHeight;
	/** The font of the pause and exit screens. */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static int frameTick;

	/** A record being read by readInt and readByte, and the read position. */
	public static byte[] recordStream;
	public static int streamPos;
	/** A record being written by writeInt, and the write position. The caller sizes it. */
	public static byte[] buffer;
	public static int bufferPos;

	/** No glyph art exists, so every sprite font draws with this system font. */
	private static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Key ids are bytes from 0 up. */
	private static final int KEY_COUNT = 128;

	/** Music switch read and written by the player. */
	public boolean enabled;
	/** The music player; it registers itself here. */
	public Controllable midiPlayer;

	/** Movement added up by the steps entered in the last updateAnimation call. */
	public int animDeltaX;
	public int animDeltaY;

	private MIDlet midlet;
	private volatile boolean running;
	private boolean shown = false;
	private int frameDelay = 35;
	private int tickDelay = 100;
	private int delta;

	private final Object keyLock = new Object();
	/** Physical state and the presses and releases received since the last readKeys. */
	private boolean[] held = new boolean[KEY_COUNT];
	private boolean[] pressEvents = new boolean[KEY_COUNT];
	private boolean[] releaseEvents = new boolean[KEY_COUNT];
	/** What readKeys latched for the current update. */
	private boolean[] pressed = new boolean[KEY_COUNT];
	private boolean[] down = new boolean[KEY_COUNT];
	private boolean[] released = new boolean[KEY_COUNT];

	/** Each zone is {x, y, width, height, key id}. */
	private Vector touchZones = new Vector();
	/** Key ids pressed through zones by the pointer that is down. */
	private boolean[] pointerKeys = new boolean[KEY_COUNT];
	private boolean touchActive = false;
	private int viewX, viewY, viewWidth, viewHeight;
	/** True from a press inside the viewport until the release. */
	private boolean tracking = false;
	/** Pointer events {type, y} waiting for readKeys; type 1 press, 2 drag, 3 release. */
	private Vector pointerEvents = new Vector();
	/** The pointer event of the current update, 0 for none. */
	private int softKey;
	private int dragPosition;

	/** The selected sprite font. It has no metrics, so it does not change how text is drawn. */
	private SpriteFrame[] textSprites;

	/** Parsed animation sets by resource id: per animation {flags, steps, total ms, then frame, ms, dx, dy per step}. */
	private Hashtable animationSets = new Hashtable();
	private int[][] slotAnimation;
	private int[] slotStep;
	/** Time spent in the current step. */
	private int[] slotTime;

	private byte[] resource;
	private int[] alphaBuffer;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		relayout();
	}

	/** Advances the game by one frame; getDelta gives the time since the previous update. */
	public abstract void update();

	public abstract void render(Graphics g);

	protected void paint(Graphics g) {
		render(g);
	}

	/** Event 3 ends the application; the others need nothing beyond the subclass. */
	public void handleEvent(int type) {
		if (type == 3) {
			running = false;
			if (midiPlayer != null) midiPlayer.stop();
			midlet.notifyDestroyed();
		}
	}

	/** The first show starts the game and its loop; later shows report event 5. */
	protected void showNotify() {
		if (!shown) {
			shown = true;
			handleEvent(0);
			running = true;
			new Thread(this).start();
		} else {
			handleEvent(5);
		}
	}

	protected void hideNotify() {
		suspended = true;
		handleEvent(1);
	}

	/** Event 4 is only sent once the game has started. */
	protected void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;
		Camera.setSize(w, h);
		ScreenFlags.changed = true;
		if (shown) handleEvent(4);
	}

	/**
	 * The game loop. While suspended, update is skipped and the delta clock is held, so the first
	 * update after resuming does not see the pause.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			if (suspended) {
				last = start;
			} else {
				int elapsed = (int) (start - last);
				last = start;
				delta = elapsed > tickDelay ? tickDelay : elapsed;
				update();
			}
			repaint();
			serviceRepaints();
			if (midiPlayer != null) midiPlayer.run();
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {}
		}
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	/** Asks the platform to open url. A refused request is ignored. */
	public void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {}
	}

	/** Allocates the animation slots. */
	public void configure(int slots) {
		slotAnimation = new int[slots][];
		slotStep = new int[slots];
		slotTime = new int[slots];
	}

	/** Target length of a frame in ms, update and paint included. */
	public void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	/** The largest delta an update is given, however long the frame took. */
	public void setTickDelay(int ms) {
		tickDelay = ms;
	}

	/** Milliseconds since the previous update, at most the tick delay. */
	public int getDelta() {
		return delta;
	}

	public int getCanvasWidth() {
		return getWidth();
	}

	public int getCanvasHeight() {
		return getHeight();
	}

	/** Takes the current canvas size into canvasWidth, canvasHeight and Camera. */
	public void relayout() {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		Camera.setSize(canvasWidth, canvasHeight);
	}

	/** Loads resource entry id and keeps its bytes. */
	public void loadResource(int id) {
		resource = ResourcePack.getBytes(id);
	}

	// ---------------------------------------------------------------- keys

	/**
	 * Digits '0'-'9' are keys 16-25, the soft keys (-6, -7) 27 and 29, the raw arrows and select
	 * (-1 to -5) 30 to 34, the clear key (-8) 15, and the game actions UP, LEFT, RIGHT, DOWN and
	 * FIRE keys 1, 2, 5, 6 and 8. One key code can give several ids.
	 */
	public void keyPressed(int keyCode) {
		mapKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		mapKey(keyCode, false);
	}

	private void mapKey(int keyCode, boolean press) {
		if (keyCode >= '0' && keyCode <= '9') {
			postKey(16 + keyCode - '0', press);
		} else if (keyCode == -6) {
			postKey(27, press);
		} else if (keyCode == -7) {
			postKey(29, press);
		} else if (keyCode == -8) {
			postKey(15, press);
		} else if (keyCode <= -1 && keyCode >= -5) {
			postKey(29 - keyCode, press);
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {}
		if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) {
			postKey(action, press);
		}
	}

	private void postKey(int id, boolean press) {
		synchronized (keyLock) {
			if (press) {
				pressEvents[id] = true;
				held[id] = true;
			} else {
				releaseEvents[id] = true;
				held[id] = false;
			}
		}
	}

	/**
	 * Latches the key and pointer events received since the last call. Afterwards isKeyPressed and
	 * isKeyReleased report them for this update only; isKeyDown stays true while a key is held,
	 * and is true for a key pressed and released within one frame. One pointer event is taken per
	 * call.
	 */
	public void readKeys() {
		synchronized (keyLock) {
			for (int i = 0; i < KEY_COUNT; i++) {
				pressed[i] = pressEvents[i];
				released[i] = releaseEvents[i];
				down[i] = held[i] || pressEvents[i];
				pressEvents[i] = false;
				releaseEvents[i] = false;
			}
			if (pointerEvents.size() > 0) {
				int[] event = (int[]) pointerEvents.elementAt(0);
				pointerEvents.removeElementAt(0);
				softKey = event[0];
				dragPosition = event[1];
			} else {
				softKey = 0;
			}
		}
	}

	public boolean isKeyPressed(byte id) {
		return pressed[id];
	}

	public boolean isKeyDown(byte id) {
		return down[id];
	}

	public boolean isKeyReleased(byte id) {
		return released[id];
	}

	/** Forgets every key state and pending key event. Keys held now count again once re-pressed. */
	public void clearKeys() {
		synchronized (keyLock) {
			for (int i = 0; i < KEY_COUNT; i++) {
				held[i] = false;
				pressEvents[i] = false;
				releaseEvents[i] = false;
				pressed[i] = false;
				down[i] = false;
				released[i] = false;
			}
		}
	}

	// ---------------------------------------------------------------- touch

	/** A pointer press inside the rectangle presses key id; the release releases it. */
	public void addTouchZone(int x, int y, int w, int h, byte id) {
		touchZones.addElement(new int[] { x, y, w, h, id });
	}

	/** Removes every zone of key id. */
	public void removeTouchZone(byte id) {
		for (int i = touchZones.size() - 1; i >= 0; i--) {
			if (((int[]) touchZones.elementAt(i))[4] == id) {
				touchZones.removeElementAt(i);
			}
		}
	}

	/** Drops the pointer event of the current update once it has been handled. */
	public void resetSoftKeys() {
		softKey = 0;
	}

	/** With true, pointer gestures that start inside the viewport are reported as events. */
	public void setTouchActive(boolean active) {
		touchActive = active;
		if (!active) tracking = false;
	}

	public void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	/** The pointer y of the current pointer event. */
	public int getDragPosition() {
		return dragPosition;
	}

	/** Injects a press of key id, seen at the next readKeys. */
	public void panByKey(byte id) {
		postKey(id, true);
	}

	/** Injects a release of key id, seen at the next readKeys. */
	public void panCamera(byte id) {
		postKey(id, false);
	}

	/** True when this update has a pointer event. */
	public boolean hasSoftKey() {
		return softKey != 0;
	}

	/** The pointer event of this update: 1 press, 2 drag, 3 release. */
	public byte getSoftKey() {
		return (byte) softKey;
	}

	/** Every zone under the pointer is pressed. Ignored while suspended. */
	protected void pointerPressed(int x, int y) {
		if (suspended) return;
		synchronized (keyLock) {
			for (int i = 0; i < touchZones.size(); i++) {
				int[] zone = (int[]) touchZones.elementAt(i);
				if (x >= zone[0] && x < zone[0] + zone[2] && y >= zone[1] && y < zone[1] + zone[3]) {
					postKey(zone[4], true);
					pointerKeys[zone[4]] = true;
				}
			}
			if (touchActive && x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight) {
				tracking = true;
				queuePointer(1, y);
			}
		}
	}

	protected void pointerDragged(int x, int y) {
		if (suspended) return;
		synchronized (keyLock) {
			if (tracking) queuePointer(2, y);
		}
	}

	/** Releases the keys the press went down on, wherever the pointer is now. */
	protected void pointerReleased(int x, int y) {
		synchronized (keyLock) {
			for (int i = 0; i < KEY_COUNT; i++) {
				if (pointerKeys[i]) {
					pointerKeys[i] = false;
					postKey(i, false);
				}
			}
			if (tracking) {
				tracking = false;
				queuePointer(3, y);
			}
		}
	}

	/** Drags in a row are merged into the last one, so a fast drag does not fall behind. */
	private void queuePointer(int type, int y) {
		int count = pointerEvents.size();
		if (type == 2 && count > 0) {
			int[] last = (int[]) pointerEvents.elementAt(count - 1);
			if (last[0] == 2) {
				last[1] = y;
				return;
			}
		}
		pointerEvents.addElement(new int[] { type, y });
	}

	// ---------------------------------------------------------------- text

	public String getText(int id) {
		return Strings.texts[id][0];
	}

	/** Selects the sprite font for drawText; null is allowed. */
	public void setFont(SpriteFrame[] sprites) {
		textSprites = sprites;
	}

	/** Draws s in the Graphics' current colour; anchor 0 means TOP | LEFT. */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		Font previous = g.getFont();
		g.setFont(textFont);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		g.setFont(previous);
	}

	public int textWidth(String s) {
		return textFont.stringWidth(s);
	}

	/** Height of a line of text as drawText draws it. */
	public int getCellHeight() {
		return textFont.getHeight();
	}

	// ---------------------------------------------------------------- animation slots

	/**
	 * Reads the animation set of resource res once: u8 count, then per animation u8 flags (bit 0
	 * loops), u8 step count and per step u8 frame, u16 ms, s8 dx, s8 dy.
	 */
	public void loadAnimations(int res) {
		Integer key = new Integer(res);
		if (animationSets.containsKey(key)) return;
		byte[] data = ResourcePack.getBytes(res);
		int pos = 0;
		int[][] set = new int[data[pos++] & 0xFF][];
		for (int a = 0; a < set.length; a++) {
			int flags = data[pos++] & 0xFF;
			int steps = data[pos++] & 0xFF;
			int[] anim = new int[3 + steps * 4];
			anim[0] = flags;
			anim[1] = steps;
			for (int s = 0; s < steps; s++) {
				int i = 3 + s * 4;
				anim[i] = data[pos++] & 0xFF;
				anim[i + 1] = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
				pos += 2;
				anim[i + 2] = data[pos++];
				anim[i + 3] = data[pos++];
				anim[2] += anim[i + 1];
			}
			set[a] = anim;
		}
		animationSets.put(key, set);
	}

	/** Puts animation anim of the loaded set res into slot, at its first step. */
	public void startAnimation(int slot, int res, int anim) {
		slotAnimation[slot] = ((int[][]) animationSets.get(new Integer(res)))[anim];
		slotStep[slot] = 0;
		slotTime[slot] = 0;
	}

	/**
	 * Advances slot by ms. Every step entered adds its movement to animDeltaX and animDeltaY. A
	 * looping animation wraps; a one-shot holds its last frame and returns false once its whole
	 * time has passed. An empty slot returns false.
	 */
	public boolean updateAnimation(int slot, int ms) {
		animDeltaX = 0;
		animDeltaY = 0;
		int[] anim = slotAnimation[slot];
		if (anim == null) return false;
		boolean loop = (anim[0] & 1) != 0 && anim[2] > 0;
		int step = slotStep[slot];
		int time = slotTime[slot] + ms;
		boolean playing = true;
		while (time >= anim[4 + step * 4]) {
			if (step + 1 < anim[1]) {
				time -= anim[4 + step * 4];
				step++;
			} else if (loop) {
				time -= anim[4 + step * 4];
				step = 0;
			} else {
				playing = false;
				break;
			}
			animDeltaX += anim[5 + step * 4];
			animDeltaY += anim[6 + step * 4];
		}
		slotStep[slot] = step;
		slotTime[slot] = time;
		return playing;
	}

	/** Draws the current frame of slot from frames; nothing for an empty slot. */
	public void drawAnimation(Graphics g, SpriteFrame[] frames, int slot, int x, int y, int transform) {
		int[] anim = slotAnimation[slot];
		if (anim == null) return;
		frames[anim[3 + slotStep[slot] * 4]].draw(g, x, y, transform);
	}

	/** The frame index of slot's current step, -1 for an empty slot. */
	public int getAnimationFrame(int slot) {
		int[] anim = slotAnimation[slot];
		if (anim == null) return -1;
		return anim[3 + slotStep[slot] * 4];
	}

	// ---------------------------------------------------------------- records

	/** The bytes stored under key, or null when there are none. */
	public byte[] openRecord(int key) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(String.valueOf(key), false);
			return store.getRecord(1);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	/** Stores data under key; null deletes it. False when the store fails, for example when full. */
	public boolean writeRecord(int key, byte[] data) {
		if (data == null) {
			deleteRecord(key);
			return true;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(String.valueOf(key), true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			closeStore(store);
		}
	}

	/** Deletes the record stored under key, if there is one. */
	public void deleteRecord(int key) {
		try {
			RecordStore.deleteRecordStore(String.valueOf(key));
		} catch (RecordStoreException e) {}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {}
		}
	}

	/** Reads a big-endian int from recordStream at streamPos. */
	public static int readInt() {
		int value = (recordStream[streamPos] & 0xFF) << 24 | (recordStream[streamPos + 1] & 0xFF) << 16
				| (recordStream[streamPos + 2] & 0xFF) << 8 | recordStream[streamPos + 3] & 0xFF;
		streamPos += 4;
		return value;
	}

	public static byte readByte() {
		return recordStream[streamPos++];
	}

	/** Writes a big-endian int into buffer at bufferPos. */
	public static void writeInt(int value) {
		buffer[bufferPos++] = (byte) (value >> 24);
		buffer[bufferPos++] = (byte) (value >> 16);
		buffer[bufferPos++] = (byte) (value >> 8);
		buffer[bufferPos++] = (byte) value;
	}

	// ---------------------------------------------------------------- drawing

	/** Fills the triangle in the current colour. */
	public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Fills the triangle, clipped to the screen, in the current colour with the given alpha
	 * (0 clear to 255 opaque).
	 */
	public void fillAlpha(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
		int left = Math.max(0, Math.min(x1, Math.min(x2, x3)));
		int right = Math.min(canvasWidth - 1, Math.max(x1, Math.max(x2, x3)));
		int top = Math.max(0, Math.min(y1, Math.min(y2, y3)));
		int bottom = Math.min(canvasHeight - 1, Math.max(y1, Math.max(y2, y3)));
		int w = right - left + 1;
		int h = bottom - top + 1;
		if (w <= 0 || h <= 0) return;
		if (alphaBuffer == null || alphaBuffer.length < w * h) alphaBuffer = new int[w * h];
		int color = alpha << 24 | g.getColor() & 0xFFFFFF;
		int[] xs = { x1, x2, x3 };
		int[] ys = { y1, y2, y3 };
		for (int row = 0; row < h; row++) {
			int y = top + row;
			// The row's span runs between the points where it crosses the edges.
			int from = Integer.MAX_VALUE;
			int to = Integer.MIN_VALUE;
			for (int e = 0; e < 3; e++) {
				int ax = xs[e], ay = ys[e];
				int bx = xs[(e + 1) % 3], by = ys[(e + 1) % 3];
				if (ay > by) {
					int t = ax; ax = bx; bx = t;
					t = ay; ay = by; by = t;
				}
				if (ay == by || y < ay || y > by) continue;
				int x = ax + (y - ay) * (bx - ax) / (by - ay);
				if (x < from) from = x;
				if (x > to) to = x;
			}
			int offset = row * w;
			for (int col = 0; col < w; col++) {
				int x = left + col;
				alphaBuffer[offset + col] = x >= from && x <= to ? color : 0;
			}
		}
		// Drawn as an image, because drawImage blends the alpha where some platforms copy drawRGB
		// pixels unblended.
		g.drawImage(Image.createRGBImage(alphaBuffer, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
	}

	// ---------------------------------------------------------------- music

	/**
	 * Called by the player before it reads enabled (false) and after it has changed it (true).
	 * The canvas keeps no other music state, so there is nothing to refresh or store.
	 */
	public void updateMusic(boolean changed) {
	}
}
