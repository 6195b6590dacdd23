import javax.microedition.lcdui.Graphics;

/**
 * An object placed in a level section (Level2): berries, collectibles, friends, hazards, chasers
 * and items. Positions are in pixels.
 */
public interface Actor
{
	/**
	 * Returns {x, y, radius} in pixels.
	 */
	int[] getBounds();

	int getState();

	void setState(int state);

	/**
	 * @param dt elapsed time in milliseconds
	 */
	void update(int dt);

	/**
	 * Draws the object in its base state.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	void draw(Graphics g, int cameraX, int cameraY, int cameraAngle);

	/**
	 * Draws the object in its active state; the arguments are those of draw.
	 */
	void drawIfActive(Graphics g, int cameraX, int cameraY, int cameraAngle);

	/**
	 * Drops the arrays; the object is not used afterwards.
	 */
	void releaseArrays();
}
