import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts, the splash hands over, the menu loads and the first menu screen shows. */
public class StartTest {
	@Test
	public void startsIntoTheMenu() throws Exception {
		Emu.startAt(1);
		// The first run begins with the music question.
		Emu.waitMenu(10, 5000);
		assertEquals(Emu.game.getText(22), Emu.game.softKeyLabels[0]);
	}
}
