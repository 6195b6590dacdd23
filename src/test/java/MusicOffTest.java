import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Answering 否 to the music question, neither the menu nor a race plays a track. */
public class MusicOffTest {
	@Test
	public void nothingPlays() throws Exception {
		SilentMidi.install();
		Emu.answerMusic(Emu.RIGHT_SOFT);
		assertFalse(GameScreen.musicOn);
		Player[] players = (Player[]) Emu.get(GameScreen.music, "players");
		assertNotNull(players[0]);
		assertEquals(-1, Emu.playing());
		Emu.startRace();
		Thread.sleep(500);
		assertFalse(((Boolean) Emu.get(Emu.game, "menuOpen")).booleanValue());
		assertNotNull(players[1]);
		assertEquals(-1, Emu.playing());
	}
}
