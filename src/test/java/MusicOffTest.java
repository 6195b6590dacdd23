import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** J13 music off: answering 否 to the music question, neither the menu nor a race plays a track. */
public class MusicOffTest {
	static int playing(Player[] players) {
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].getState() == Player.STARTED)
				return i;
		return -1;
	}

	@Test
	public void nothingPlays() throws Exception {
		SilentMidi.install();
		Emu.startAt(1);
		Emu.waitMenu(10, 20000);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitMenu(2, 30000);
		assertFalse(GameScreen.paused);
		Player[] players = (Player[]) Emu.get(GameScreen.screen, "players");
		assertNotNull(players[0]);
		assertEquals(-1, playing(players));
		// 开始游戏, the intro skipped, the first race.
		for (int i = 0; i < 60 && Emu.state() != 2; i++) {
			if (Emu.state() != 6)
				Emu.press(Emu.LEFT_SOFT);
			Thread.sleep(200);
		}
		Emu.waitState(2, 30000);
		Thread.sleep(500);
		assertFalse(((Boolean) Emu.get(Emu.game, "menuOpen")).booleanValue());
		assertNotNull(players[1]);
		assertEquals(-1, playing(players));
	}
}
