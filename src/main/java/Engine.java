/**
 * Declares the operations game objects call on the running world: score counters, creating bodies
 * with or without shape data, ending a run, blocking and hit queries, attaching objects, and
 * registering levels and collision handlers.
 */
public interface Engine {
	public abstract void countBonus();
	public abstract void countCollected();
	public abstract void countBerry();
	Ball createBody(int x, int y, int size);
	Ball createBodyWithShape(int x, int y, int size, int angle, int[] history, int normalX, int normalY);
	void endRun(boolean reachedGoal);
	public boolean isBlocked(int shapeId,int velX,int velY);
	public void attach(Ball attachHost,Attachment attacher);
	public void addLevel(Level level);
	public void link(CollisionHandler listener,Ball a);
	public void remove(CollisionHandler listener);
	public boolean isActive(int id);
	boolean checkHit(int x1, int y1, int x2, int y2, int camX, int camY, int angle);
}
