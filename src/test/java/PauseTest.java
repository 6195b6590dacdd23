import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pausing the MIDlet in a race (what minimising MicroEmulator's window does) shows the
 * pause screen, keeps the race time, and only '#' resumes.
 */
public class PauseTest {
	@Test
	public void aPausedRaceWaitsForHash() throws Exception {
		Emu.startAt(1);
		MenuScreen hud = (MenuScreen) Emu.get(Emu.game, "hud");
		// No music; then the credits, 开始游戏 and the skipped intro lead into the first race. No key
		// while it loads (state 6): one still held as the race starts would open its menu.
		for (int i = 0; i < 60 && Emu.state() != 2; i++) {
			if (Emu.state() != 6)
				Emu.press(Emu.state() == 1 && hud.getScreenState() == 10 ? Emu.RIGHT_SOFT : Emu.LEFT_SOFT);
			Thread.sleep(200);
		}
		assertEquals(2, Emu.state());
		Thread.sleep(1500);

		// Minimised, then restored.
		MIDletBridge.getMIDletAccess(GameMIDlet.instance).pauseApp();
		MIDletBridge.getMIDletAccess(GameMIDlet.instance).startApp();
		assertTrue(BaseCanvas.suspended);
		long raced = GameScreen.totalMillis;
		assertTrue("the race time so far is kept: " + raced, raced >= 1000);
		Image shot = Image.createImage(BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		Emu.game.render(shot.getGraphics());
		int[] row = new int[BaseCanvas.canvasWidth * 8];
		shot.getRGB(row, 0, BaseCanvas.canvasWidth, 0, BaseCanvas.canvasHeight / 2 - 12, BaseCanvas.canvasWidth, 8);
		int light = 0;
		for (int i = 0; i < row.length; i++) {
			if ((row[i] & 0xFF) > 0x80) light++;
		}
		assertTrue("the pause text is drawn", light > 10);
		assertEquals(0, row[0] & 0xFFFFFF);
		Emu.press(Emu.LEFT_SOFT);
		Emu.press(-5);
		assertTrue(BaseCanvas.suspended);
		Emu.press('#');
		assertFalse(BaseCanvas.suspended);
		assertEquals(raced, GameScreen.totalMillis);
		assertEquals(2, Emu.state());
	}
}
