/**
 * Listener of the paged menu. MenuPanel reports activations, page changes, cursor moves and value
 * changes through it.
 */
public interface GameInput {
	/**
	 * @param flags what happened (bits of the MenuPanel contract)
	 * @param page the menu page of the item
	 * @param command the item's command, -1 for page changes and cursor moves
	 * @param value the item's current value
	 */
	void handleSoftKey(int flags, int page, int command, int value);
}
