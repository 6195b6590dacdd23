import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * On the running game: the exit screen, the promo screen, the portal URL and quitting. It ends
 * the MIDlet, so it runs alone in its class.
 */
public class MenuExitTest {
	static final String URL = "http://portal.example/gamecms/go/jpgd";

	/** The headless device answers platformRequest at once and reports the URL as a message. */
	static final Vector messages = new Vector();

	static void waitUrls(final int count) throws Exception {
		Emu.waitFor(new Emu.Condition() {
			public boolean holds() {
				return messages.size() >= count;
			}
		}, 5000);
		assertTrue(((String) messages.lastElement()).endsWith(URL));
	}

	@Test
	public void exitScreenReturnsOrQuitsThroughThePortal() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				if (text != null && text.indexOf("http") >= 0)
					messages.addElement(text);
			}
		});
		// Music on.
		Emu.answerMusic(Emu.LEFT_SOFT);
		MenuScreen hud = MenuJobsTest.hud();
		assertTrue(GameScreen.musicOn);
		// More games opens the portal and stays in the menu.
		MenuJobsTest.cursorTo(hud, 2);
		Emu.press(MenuJobsTest.FIRE);
		waitUrls(1);
		assertEquals(2, hud.getScreenState());
		// Right soft on the main page, and the Exit entry, open the exit screen; No (left soft)
		// returns with the music as it was.
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(18, hud.getScreenState());
		Emu.press(Emu.LEFT_SOFT);
		assertEquals(2, hud.getScreenState());
		assertTrue(GameScreen.musicOn);
		MenuJobsTest.cursorTo(hud, 5);
		Emu.press(MenuJobsTest.FIRE);
		assertEquals(18, hud.getScreenState());
		assertFalse(GameScreen.musicOn);
		Emu.press(Emu.LEFT_SOFT);
		assertEquals(2, hud.getScreenState());
		assertTrue(GameScreen.musicOn);
		// Yes (right soft) shows the promo lines; Confirm (left soft) opens the portal and quits.
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(19, hud.getScreenState());
		Emu.press(Emu.LEFT_SOFT);
		waitUrls(2);
		Emu.waitQuit();
	}
}
