import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * On a fresh start, in real time: 开始游戏 plays the intro, left soft skips it, level 1 loads
 * behind the white loading screen and the race begins with its soft keys, the ball at rest.
 */
public class LevelStartTest {
	@Test
	public void startGamePlaysIntroThenLevelOne() throws Exception {
		final GameScreen g = Emu.answerMusic(Emu.RIGHT_SOFT);
		Emu.press(-5);
		Emu.waitState(3, 10000);
		assertEquals(g.getText(27), g.softKeyLabels[0]);
		Thread.sleep(1000);
		assertEquals(3, Emu.state());

		Emu.press(Emu.LEFT_SOFT);
		Emu.waitState(6, 10000);
		Image shot = Image.createImage(240, 320);
		g.render(shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 2, 2, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);

		Emu.waitState(2, 30000);
		assertEquals(g.getText(34), g.softKeyLabels[0]);
		assertEquals(g.getText(62), g.softKeyLabels[1]);
		assertEquals(25600, ((TrackView) Emu.get(g, "trackView")).getLevelId());
		// The ball drops onto the ground at the start and comes to rest there.
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() throws Exception {
				return ((Ball) ((Vector) Emu.get(g, "balls")).elementAt(0)).isSuspended;
			}
		}, 5000);
	}
}
