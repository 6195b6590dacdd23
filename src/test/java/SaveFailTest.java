import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * A record that cannot be written in a race, here the 教程 setting chosen in the in-game menu once
 * the store is full, leaves the menu for the error screen (state 11) with only 确定. The error
 * screen ends the MIDlet, so this runs alone in its class.
 */
public class SaveFailTest {
	static int space = Integer.MAX_VALUE;

	@Test
	public void failedSaveInTheMenuShowsTheError() throws Exception {
		Emu.start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return space;
			}
		});
		Emu.answerMusic(Emu.RIGHT_SOFT);
		Emu.startRace();
		Emu.press(Emu.LEFT_SOFT);
		for (int i = 0; i < 4 && Emu.game.menuPanel.getCursorIndex() != 3; i++)
			Emu.press(-2);
		space = 0;
		Emu.press(-4);
		assertEquals(11, Emu.state());
		Thread.sleep(300);
		assertNull(Emu.game.softKeyLabels[0]);
		assertEquals(Emu.game.getText(18), Emu.game.softKeyLabels[1]);
	}
}
