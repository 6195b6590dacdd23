import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The framework under the running game (records, fades), then the BaseCanvas and
 * SpriteFrame rules its callers rest on, on a second BaseCanvas that is never shown, so no game
 * loop reads its keys or advances its slots.
 */
public class FrameworkTest {
	static BaseCanvas canvas;
	/** What the emulator printed while the splash played and handed over. */
	static String startLog;

	@BeforeClass
	public static void start() throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		System.setErr(new PrintStream(log, true));
		try {
			Emu.startAt(1);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		startLog = log.toString();
		canvas = new BaseCanvas(GameMIDlet.instance) {
			public void update() {
			}

			public void render(Graphics g) {
			}
		};
	}

	/** Answers the music question and passes the credits. */
	static MenuScreen toMainMenu() throws Exception {
		MenuScreen hud = (MenuScreen) Emu.get(Emu.game, "hud");
		for (int i = 0; i < 40 && hud.getScreenState() != 2; i++) {
			Emu.press(hud.getScreenState() == 10 ? Emu.RIGHT_SOFT : -5);
		}
		Emu.waitMenu(2, 5000);
		return hud;
	}

	@Test
	public void theSplashIsNotPaintedOnceItsImagesAreReleased() {
		assertFalse(startLog, startLog.contains("at SplashCanvas."));
	}

	@Test
	public void levelSelectReadsTheRecordSaveResultWrote() throws Exception {
		MenuScreen hud = toMainMenu();
		GameScreen game = Emu.game;
		Emu.set(game, "levelId", new Integer(GameScreen.levelIds[0]));
		// 95 s, 2 collected of 4, 1 bonus, 4 points, 3 berries, 1 ghost: score 2725.
		game.saveResult(95000, 2, 4, 1, 4, 3, 1);
		// The progress record opens level 2, as the menu load would read it.
		game.maxLevel = game.openRecord(GameScreen.levelIds[19] + 1)[0];
		assertEquals(1, game.maxLevel);
		Emu.press(Emu.LEFT_SOFT); // 开始游戏 now opens the level select
		Emu.waitMenu(11, 5000);
		game.timeText = null;
		for (int i = 0; i < 3 && (i == 0 || hud.selectedIndex != 0); i++) {
			Emu.press(-4); // each move reads the selected level's record
		}
		assertEquals(0, hud.selectedIndex);
		assertEquals(game.formatTime(95000), game.timeText);
		assertEquals(new Integer(2), Emu.get(hud, "collectedCount"));
		assertEquals(new Integer(2725), Emu.get(hud, "score"));
	}

	@Test
	public void fadesRunInRealTime() throws Exception {
		final GameScreen game = Emu.game;
		game.setFade(3, 400);
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() {
				return game.getFadeMode() == 4;
			}
		}, 5000);
		game.setFade(1, 400);
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() {
				return game.getFadeMode() == 2;
			}
		}, 5000);
	}

	@Test
	public void recordsStoreReplaceAndDelete() {
		assertNull(canvas.openRecord(77));
		assertTrue(canvas.writeRecord(77, new byte[] {1, 2, 3}));
		assertTrue(canvas.writeRecord(77, new byte[] {4}));
		assertArrayEquals(new byte[] {4}, canvas.openRecord(77));
		assertTrue(canvas.writeRecord(77, null)); // null deletes, as after the storage probe
		assertNull(canvas.openRecord(77));
		assertTrue(canvas.writeRecord(77, null));
		canvas.writeRecord(78, new byte[1]);
		canvas.deleteRecord(78);
		assertNull(canvas.openRecord(78));
	}

	@Test
	public void aKeyPressIsSeenForExactlyOneUpdate() {
		byte five = 21;
		canvas.keyPressed('5');
		canvas.readKeys();
		assertTrue(canvas.isKeyPressed(five) && canvas.isKeyDown(five));
		canvas.readKeys();
		assertFalse(canvas.isKeyPressed(five));
		assertTrue(canvas.isKeyDown(five));
		canvas.keyReleased('5');
		canvas.readKeys();
		assertTrue(canvas.isKeyReleased(five) && !canvas.isKeyDown(five));
		canvas.readKeys();
		assertFalse(canvas.isKeyReleased(five));

		// A tap shorter than a frame still counts as down for that update.
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		canvas.readKeys();
		assertTrue(canvas.isKeyPressed((byte) 27) && canvas.isKeyDown((byte) 27));
		// clearKeys drops what has not been read yet.
		canvas.keyPressed(-7);
		canvas.clearKeys();
		canvas.readKeys();
		assertFalse(canvas.isKeyPressed((byte) 29));
	}

	@Test
	public void aTouchInAZonePressesItsKey() {
		canvas.addTouchZone(0, 200, 60, 35, (byte) 27);
		canvas.pointerPressed(70, 210);
		canvas.readKeys();
		assertFalse(canvas.isKeyPressed((byte) 27));
		canvas.pointerPressed(10, 210);
		canvas.readKeys();
		assertTrue(canvas.isKeyPressed((byte) 27));
		canvas.pointerReleased(100, 10); // released wherever the pointer has gone
		canvas.readKeys();
		assertTrue(canvas.isKeyReleased((byte) 27));
		canvas.removeTouchZone((byte) 27);
		canvas.pointerPressed(10, 210);
		canvas.readKeys();
		assertFalse(canvas.isKeyPressed((byte) 27));
		canvas.pointerReleased(10, 210);

		// A gesture in the viewport is one pointer event per update: press, drag, release.
		canvas.setTouchActive(true);
		canvas.setViewport(0, 50, 100, 100);
		canvas.pointerPressed(20, 60);
		canvas.pointerDragged(20, 80);
		canvas.pointerReleased(20, 90);
		int[] expected = {1, 60, 2, 80, 3, 90};
		for (int i = 0; i < expected.length; i += 2) {
			canvas.readKeys();
			assertTrue(canvas.hasSoftKey());
			assertEquals(expected[i], canvas.getSoftKey());
			assertEquals(expected[i + 1], canvas.getDragPosition());
		}
		canvas.readKeys();
		assertFalse(canvas.hasSoftKey());
		canvas.setTouchActive(false);
	}

	@Test
	public void aOneShotAnimationEndsAndALoopDoesNot() {
		canvas.configure(3);
		canvas.loadAnimations(8193);
		canvas.startAnimation(0, 8193, 3); // dialog opening: frames 1, 0, 150 ms each
		canvas.startAnimation(1, 8193, 4); // dialog body, looping
		assertTrue(canvas.updateAnimation(0, 200));
		assertEquals(0, canvas.getAnimationFrame(0));
		assertFalse(canvas.updateAnimation(0, 100));
		assertEquals(0, canvas.getAnimationFrame(0)); // holds its last frame
		assertTrue(canvas.updateAnimation(1, 100000));
		assertFalse(canvas.updateAnimation(2, 10)); // empty slot

		// The moves of the steps entered add up, as the menu icons' hops land where they began.
		canvas.loadAnimations(8192);
		canvas.startAnimation(2, 8192, 0);
		canvas.updateAnimation(2, 250);
		assertEquals(-6, canvas.animDeltaY);
		int x = canvas.animDeltaX;
		int y = canvas.animDeltaY;
		while (canvas.updateAnimation(2, 100)) {
			x += canvas.animDeltaX;
			y += canvas.animDeltaY;
		}
		assertEquals(0, x);
		assertEquals(0, y);
	}

	@Test
	public void trianglesAndCroppedFramesLandWhereCallersDrawThem() {
		Image target = Image.createImage(40, 40);
		Graphics g = target.getGraphics();
		g.setColor(0xFF0000);
		canvas.fillTriangle(g, 0, 0, 20, 0, 0, 20);
		assertEquals(0xFF0000, rgb(target, 3, 3));
		assertEquals(0xFFFFFF, rgb(target, 17, 17));

		// A translucent overlay blends with what is below it.
		g.setColor(0x000000);
		canvas.fillAlpha(g, 0, 0, 0, 80, 80, 0, 128);
		int blended = rgb(target, 30, 30) & 0xFF;
		assertTrue(blended > 0x40 && blended < 0xC0);

		// A sheet whose every pixel names its own position, and a frame of it 8 x 8 at (4, 2)
		// with its top left 4 px left of and above the anchor.
		int[] pixels = new int[16 * 16];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000 | (i % 16) << 16 | (i / 16) << 8;
		}
		SpriteFrame frame = new SpriteFrame(Image.createRGBImage(pixels, 16, 16, false));
		frame.setData(new short[] {-4, -4, 4, 2, 8, 8, 0, 0, 0, 0});
		target = Image.createImage(40, 40);
		// Cut 3 left, 2 top, 1 right, 4 bottom, drawn for the anchor (20, 20).
		frame.draw(target.getGraphics(), 20, 20, 0, 3, 2, 1, 4);
		assertEquals(0xFFFFFF, rgb(target, 18, 18)); // cut off on the left
		assertEquals(7 << 16 | 4 << 8, rgb(target, 19, 18)); // sheet (4 + 3, 2 + 2)
		assertEquals(10 << 16 | 5 << 8, rgb(target, 22, 19));
		assertEquals(0xFFFFFF, rgb(target, 23, 18)); // cut off on the right
		assertEquals(0xFFFFFF, rgb(target, 19, 20)); // cut off at the bottom
	}

	static int rgb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}
}
