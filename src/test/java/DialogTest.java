import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dialog's line breaking and its scroll limits, with the running game's font. */
public class DialogTest {
	static String[] lines(Dialog d) throws Exception {
		return (String[]) Emu.get(d, "lines");
	}

	@Test
	public void breaksAtBarsAndWrapsToTheWidth() throws Exception {
		BaseCanvas c = Emu.start();
		// '|' breaks the line; a space is the break where there is one.
		String[] l = lines(new Dialog(c, null, "ab| aaa bbb ccc", 0, 0, c.textWidth("aaa bbb"), 100, 3));
		assertArrayEquals(new String[] { "ab", "aaa bbb", "ccc" }, l);
		// Chinese has no spaces: each line takes as many characters as fit.
		String cjk = "\u6e38\u620f\u4e2d\u901a\u8fc74\uff0c6\u6765\u63a7\u5236\u79fb\u52a8\uff0c\u5f53\u9047\u5230\u969c\u788d\u7269\u65f6";
		int w = c.textWidth(cjk.substring(0, 5));
		l = lines(new Dialog(c, null, cjk, 0, 0, w, 100, 3));
		assertTrue(l.length > 2);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < l.length; i++) {
			assertTrue(c.textWidth(l[i]) <= w);
			if (i < l.length - 1)
				assertTrue(c.textWidth(l[i] + l[i + 1].charAt(0)) > w);
			all.append(l[i]);
		}
		assertEquals(cjk, all.toString());
	}

	@Test
	public void scrollStopsAtBothEnds() throws Exception {
		BaseCanvas c = Emu.start();
		Dialog d = new Dialog(c, null, "1|2|3|4|5", 0, 0, 100, c.getCellHeight() * 2, 3);
		d.scroll(1);
		assertEquals(Integer.valueOf(0), Emu.get(d, "top"));
		for (int i = 0; i < 5; i++)
			d.handleKey(2);
		assertEquals(Integer.valueOf(3), Emu.get(d, "top"));
		d.handleKey(16);
		d.handleKey(1);
		assertEquals(Integer.valueOf(2), Emu.get(d, "top"));
	}
}
