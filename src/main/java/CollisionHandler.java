/**
 * Something that takes hold of a ball for a while (the wind current). A ball with a handler can
 * neither settle nor merge.
 */
public interface CollisionHandler
{
	/**
	 * Mode 1 offers a free ball: the handler may take hold of it (Ball.setCollisionHandler) and
	 * then returns true. Mode 0 comes from the held ball's tick: the handler moves it and returns
	 * false to let go, after which the ball drops the handler.
	 * @param ball the ball
	 * @param mode 1 offer, 0 carry
	 * @return whether the ball is held
	 */
	boolean update(Ball ball, int mode);
}
