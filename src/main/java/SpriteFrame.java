import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite sheet: a source box in the sheet image and an offset from the anchor it
 * is drawn at. All frames read by one ResourcePack.readSprites call share the sheet image.
 */
public class SpriteFrame {
	private Image image;
	/** Offset of the frame's top left corner from the anchor point (signed). */
	public short originX;
	public short originY;
	/** Size of the frame in pixels. */
	public short width;
	public short height;
	/** Top left corner of the frame in the sheet image. */
	private short sourceX;
	private short sourceY;

	public SpriteFrame(Image image) {
		this.image = image;
	}

	/**
	 * Copies the frame values, because readSprites reuses one array for every frame: offset x,
	 * offset y, source x, source y, width, height, then a second box that nothing uses. A source
	 * box of all zeros means the whole image.
	 */
	public void setData(short[] data) {
		originX = data[0];
		originY = data[1];
		sourceX = data[2];
		sourceY = data[3];
		width = data[4];
		height = data[5];
		if (sourceX == 0 && sourceY == 0 && width == 0 && height == 0 && image != null) {
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
	}

	/** The argument is always 0: the frame's first box. */
	public int getX(int box) {
		return originX;
	}

	public int getY(int box) {
		return originY;
	}

	public int getWidth(int box) {
		return width;
	}

	public int getHeight(int box) {
		return height;
	}

	/** Draws the frame with its offset added to (x, y); transform is a Sprite transform. */
	public void draw(Graphics g, int x, int y, int transform) {
		if (image == null || width <= 0 || height <= 0) return;
		g.drawRegion(image, sourceX, sourceY, width, height, transform, x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the frame at the same place as draw(g, x, y, transform), with cutLeft, cutTop,
	 * cutRight and cutBottom pixels cut from its sides. Nothing is drawn when nothing is left.
	 */
	public void draw(Graphics g, int x, int y, int transform, int cutLeft, int cutTop, int cutRight, int cutBottom) {
		int w = width - cutLeft - cutRight;
		int h = height - cutTop - cutBottom;
		if (image == null || w <= 0 || h <= 0) return;
		g.drawRegion(image, sourceX + cutLeft, sourceY + cutTop, w, h, transform, x + originX + cutLeft, y + originY + cutTop, Graphics.TOP | Graphics.LEFT);
	}
}
