/**
 * Simulation contract: bodies are returned as Ball instances, and collision listeners are added
 * with link and dropped with remove.
 */
public interface Engine {
	public abstract void countBonus();
	public abstract void countCollected();
	public abstract void countBerry();
	Ball createBody(int mode, int x, int y);
	Ball createBodyWithShape(int type, int mode, int x, int y, int[] shape, int group, int beanType);
	void endRun(boolean reachedGoal);
	public boolean isBlocked(int x,int y,int len);
	public void attach(Ball attachHost,Attachment attacher);
	public void addLevel(Level level);
	public void link(CollisionHandler listener,Ball a);
	public void remove(CollisionHandler listener);
	public boolean isActive(int id);
	boolean checkHit(int x, int y, int startX, int startY, int endX, int endY, int beanGroup);
}
