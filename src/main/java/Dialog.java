import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped into the box x, y, w, h. A '|' in the text starts a new line, and each
 * piece is wrapped to the width: at the last space that fits, or after any character when there
 * is none, as in Chinese text. Only as many lines as fit the height show at once; scroll moves
 * them.
 */
public class Dialog {

	private BaseCanvas canvas;
	private SpriteFrame[] font;
	private String[] lines;
	private int x;
	private int y;
	private int width;
	private int height;
	/** Graphics anchor bits of the text block within the box, 3 centred or 33 bottom centre. */
	private int anchor;
	private int lineHeight;
	/** Number of lines that fit the height, at least 1. */
	private int visible;
	/** First line shown. */
	private int top;

	public Dialog(BaseCanvas canvas, SpriteFrame[] font, String text, int x, int y, int w, int h, int anchor) {
		this.canvas = canvas;
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.anchor = anchor;
		canvas.setFont(font);
		lineHeight = canvas.getCellHeight();
		Vector wrapped = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				wrap(text.substring(start).trim(), wrapped);
				break;
			}
			wrap(text.substring(start, end).trim(), wrapped);
			start = end + 1;
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		visible = Math.max(1, h / lineHeight);
		top = 0;
	}

	/** Adds the piece to lines, broken greedily so that no line is wider than the box. */
	private void wrap(String piece, Vector out) {
		while (canvas.textWidth(piece) > width) {
			// Longest start that fits, but always at least one character.
			int fit = 1;
			while (fit < piece.length() && canvas.textWidth(piece.substring(0, fit + 1)) <= width) {
				fit++;
			}
			// A space right after the fitting part may be the break as well.
			int space = piece.lastIndexOf(' ', fit);
			if (space > 0) {
				out.addElement(piece.substring(0, space).trim());
				piece = piece.substring(space + 1).trim();
			} else {
				out.addElement(piece.substring(0, fit));
				piece = piece.substring(fit);
			}
		}
		out.addElement(piece);
	}

	/** 1 scrolls up one line and 2 down one line, within the text. */
	public void scroll(int dir) {
		if (dir == 1) {
			if (top > 0) {
				top--;
			}
		} else if (dir == 2) {
			if (top < lines.length - visible) {
				top++;
			}
		}
	}

	/** Key 1 (up) and 2 (down) scroll; other keys are ignored. */
	public void handleKey(int key) {
		if (key == 1 || key == 2) {
			scroll(key);
		}
	}

	/** Draws the visible lines in the dialog's font and the current colour. */
	public void draw(Graphics g) {
		canvas.setFont(font);
		int count = Math.min(visible, lines.length - top);
		int lineX;
		int lineAnchor;
		if ((anchor & Graphics.HCENTER) != 0) {
			lineX = x + width / 2;
			lineAnchor = Graphics.HCENTER | Graphics.TOP;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lineX = x + width;
			lineAnchor = Graphics.RIGHT | Graphics.TOP;
		} else {
			lineX = x;
			lineAnchor = Graphics.LEFT | Graphics.TOP;
		}
		// drawString takes no VCENTER, so the block's top is worked out here.
		int lineY;
		if ((anchor & Graphics.VCENTER) != 0) {
			lineY = y + (height - count * lineHeight) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			lineY = y + height - count * lineHeight;
		} else {
			lineY = y;
		}
		for (int i = 0; i < count; i++) {
			canvas.drawText(g, lines[top + i], lineX, lineY + i * lineHeight, lineAnchor);
		}
	}

	/**
	 * Draws the text, then the up arrow above the box while lines lie above and the down arrow
	 * below it while lines lie below, both centred on the box.
	 */
	public void draw(Graphics g, SpriteFrame up, SpriteFrame down) {
		draw(g);
		if (top > 0) {
			up.draw(g, x + width / 2, y - up.getHeight(0), 0);
		}
		if (top + visible < lines.length) {
			down.draw(g, x + width / 2, y + height, 0);
		}
	}
}
