import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MenuPanel's listener contract: one callback per event, activation with the entry's command,
 * page changes and cursor moves with command -1, and value changes of a choice.
 */
public class MenuPanelTest {
	final StringBuffer calls = new StringBuffer();

	/** Page 1: an action (command 5), a link to page 2 and a two-label choice (command 12). */
	MenuPanel panel() {
		MenuPanel p = new MenuPanel(new GameInput() {
			public void handleSoftKey(int flags, int page, int command, int value) {
				calls.append(flags).append(',').append(page).append(',').append(command).append(',').append(value)
						.append(';');
			}
		});
		p.addEntry("start", 1, 5, 0);
		p.addEntry("help", 1, 2, 1, 2);
		p.addEntry(new Object[] { "on", "off" }, 1, 12, 3, 0, 2);
		p.addEntry("controls", 2, 8, 0);
		p.layout();
		calls.setLength(0);
		return p;
	}

	String take() {
		String s = calls.toString();
		calls.setLength(0);
		return s;
	}

	@Test
	public void activationPagesAndCursorReportOnce() throws Exception {
		MenuPanel p = panel();
		p.setState(1);
		assertEquals("40,1,-1,0;", take());
		p.handleKey(16);
		assertEquals("1,1,5,0;", take());
		p.handleKey(1);
		assertEquals(2, p.getCursorIndex());
		assertEquals("32,1,-1,0;", take());
		p.handleKey(1);
		p.handleKey(16);
		assertEquals("32,1,-1,0;40,2,-1,0;", take());
		assertEquals(8, p.getSelected());
		p.handleKey(32);
		assertEquals("40,1,-1,0;", take());
		assertEquals(1, p.getCursorIndex());
		// Back on the top page, left soft (64) and left/right on an action do nothing.
		p.handleKey(32);
		p.handleKey(64);
		p.handleKey(4);
		assertEquals("", take());
	}

	@Test
	public void choiceReportsEachChangeOnce() throws Exception {
		MenuPanel p = panel();
		p.setCursor(2);
		take();
		p.handleKey(8);
		assertEquals("4,1,12,1;", take());
		assertEquals(1, p.getValue(2));
		p.handleKey(8);
		assertEquals("4,1,12,0;", take());
		p.handleKey(4);
		assertEquals("2,1,12,1;", take());
		assertEquals(1, p.getMaxValue(2));
		// Fire leaves a choice alone.
		p.handleKey(16);
		assertEquals("", take());
		assertEquals(1, p.getValue(2));
	}
}
