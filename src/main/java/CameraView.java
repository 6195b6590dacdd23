import javax.microedition.lcdui.Graphics;

/**
 * Draws world-space triangles as the camera sees them. Coordinates given to drawTriangle are
 * world pixels; the view turns them around the camera position by the camera rotation and puts
 * the camera point at the screen centre.
 */
public interface CameraView
{
	/**
	 * Starts a frame: drops every triangle still waiting.
	 */
	public void begin();

	public void setGraphics(Graphics g);

	/**
	 * Camera position in world pixels.
	 */
	public void setPosition(int x, int y);

	/**
	 * Camera rotation, 256 units a turn.
	 */
	public void setRotation(int angle);

	/**
	 * Layer of the triangles drawn next. A flush paints the lower layers first.
	 */
	public void setLayer(int layer);

	/**
	 * Paints the waiting triangles on the graphics set by setGraphics.
	 */
	public void flush();

	/**
	 * Paints what is still waiting on g and ends the frame.
	 */
	public void end(Graphics g);

	/**
	 * Fill colour (0xRRGGBB) of the triangles drawn next.
	 */
	public void setShade(int color);

	/**
	 * Edge colour (0xRRGGBB) of the triangles drawn next. Edges are drawn only where this colour
	 * differs from the shade.
	 */
	public void setOutline(int color);

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
}
