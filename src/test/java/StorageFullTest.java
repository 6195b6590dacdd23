import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * On a device whose record store is too small for the 50000-byte probe of the menu
 * load, the write fails, the game shows the error dialog (state 11) and 确定 quits. It ends the
 * MIDlet, so it runs alone in its class.
 */
public class StorageFullTest {
	@Test
	public void fullStoreShowsTheErrorThenQuits() throws Exception {
		Emu.start();
		// MicroEmulator's memory store offers the free heap; this device offers 40000 bytes, and
		// RecordStore.addRecord refuses a larger record with RecordStoreFullException.
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 40000;
			}
		});
		Emu.waitState(11, 60000);
		assertEquals(Emu.game.getText(59), ((String[]) Emu.get(Emu.get(Emu.game, "overlay"), "lines"))[0]);
		assertNull(Emu.game.softKeyLabels[0]);
		assertEquals(Emu.game.getText(18), Emu.game.softKeyLabels[1]);
		Emu.press(-2);
		Emu.press(-1);
		assertEquals(11, Emu.state());
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitQuit();
	}
}
