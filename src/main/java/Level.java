/**
 * A tutorial hint: a popup text the level shows once when the ball reaches its trigger
 * (Engine.addLevel). Type 5 is the hint that ends tutorial mode, which unlocks split and merge.
 */
public class Level
{
	private int type;

	private String text;

	private boolean shown;

	public Level(int type, String text)
	{
		this.type = type;
		this.text = text;
	}

	public int getType()
	{
		return type;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Called when the popup is closed. A hint that was dropped because another popup was pending
	 * stays unshown, so its trigger may offer it again.
	 */
	public void markShown()
	{
		shown = true;
	}

	public boolean isShown()
	{
		return shown;
	}
}
