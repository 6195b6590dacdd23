/**
 * The player a BaseCanvas drives: run is called once a frame from the game loop, stop when the
 * application exits.
 */
public interface Controllable {
	/** Does the work queued since the last call, on the calling thread. */
	void run();

	/** Shuts the player down for good. */
	void stop();
}
