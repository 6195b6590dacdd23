import javax.microedition.lcdui.Graphics;

public class Projectile implements Actor
{
	int originX;
	int originY;

	int state;

	int[] coords;

	int frame;

	public Projectile(int originX, int originY)
	{
		coords = new int[3];

		this.originX = originX;
		this.originY = originY;

		state = 0;
		coords[0] = originX;
		coords[1] = originY;
		// The third slot holds 24>>2 = 6. Emblem keeps its size in the same slot of its
		// coordinates.
		coords[2] = 24>>2;
	}

	public void releaseArrays()
	{
		coords = null;
	}

	public int[] getBounds()
	{
		return coords;
	}

	/**
	 * Paints the model.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		// Only state 0 is drawn here and only state 1 in drawIfActive, so any other state draws
		// nothing.
		if(state != 0)
			return;

		int tempX = originX;
		int tempY = originY;

		int x1 = (tempX - cameraX);
		int y1 = (tempY - cameraY);

		int cosTheta = FixedMath.sin(cameraAngle);
		int sinTheta = FixedMath.cos(cameraAngle);

		// The shift binds after the subtraction, so the whole 12-bit fixed-point rotation is
		// scaled back before the screen offset is added.
		int screenX = (x1 *sinTheta -y1*cosTheta>>12) + Camera.centerX;
		int screenY = (x1*cosTheta+y1*sinTheta>>12) + Camera.centerY;

		GameScreen.getInstance().drawAnimation(g, GameScreen.carSprites, 7, screenX, screenY + GameScreen.frameTick, 0);
	}

	/**
	 * Paints the model.
	 * @param g the canvas' graphics to use
	 * @param cameraX the x location of the camera
	 * @param cameraY the y location of the camera
	 * @param cameraAngle the rotation of the camera
	 */
	public void drawIfActive(Graphics g, int cameraX, int cameraY, int cameraAngle)
	{
		if(state != 1)
			return;
		
		int tempX = originX;
		int tempY = originY;

		int x1 = (tempX - cameraX);
		int y1 = (tempY - cameraY);

		int cosTheta = FixedMath.sin(cameraAngle);
		int sinTheta = FixedMath.cos(cameraAngle);

		int screenX = (x1 *sinTheta -y1*cosTheta>>12) + Camera.centerX;
		int screenY = (x1*cosTheta+y1*sinTheta>>12) + Camera.centerY;

		GameScreen.getInstance().drawAnimation(g, GameScreen.carSprites, 8 + frame, screenX, screenY + GameScreen.frameTick, 0);
	}

	/**
	 * Updates the model.
	 * @param elapsedTime elapsed time in milliseconds
	 */
	public void update(int elapsedTime)
	{
		if(state != 0)
		{
			if(state == 1)
			{
				// Only state 1 changes. Once the animation for sprite 8+frame is no longer
				// running, a new one starts and the state moves to 3, so it starts only once.
				if(!GameScreen.getInstance().updateAnimation(8+frame, elapsedTime))
				{
					// Start the animation
					GameScreen.getInstance().startAnimation(8+frame, 2048, 1);

					state = 3;
				}
			}
			else if(state == 1)
			{
				// Start the animation
				GameScreen.getInstance().startAnimation(8+frame, 2048, 1);

				state = 1;
			}
		}
	}

	/**
	 * Returns the state.
	 * @return the state
	 */
	public int getState()
	{
		return state;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}

	/**
	 * Sets the state.
	 * @param state the state
	 */
	public void setState(int state)
	{
		this.state = state;
	}
}
