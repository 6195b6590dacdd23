/**
 * The paged menu model behind the main menu and the in-game menu. Every entry belongs to a page:
 * 1 main menu, 2 help, 3 settings and 4 in-game menu. Entry types are 0 action, 1 link to another
 * page, 2 slider, 3 choice over an Object[] of labels and 4 plain label.
 *
 * The listener hears handleSoftKey(flags, page, command, value) after the panel has updated
 * itself. Flag 1 activates an action, 2 and 4 report a value moved left or right, 8 reports a new
 * page and 32 a moved cursor. Page and cursor events carry command -1, so a listener that reacts
 * to a command whatever the flags never sees one for a plain move.
 */
public class MenuPanel {

	/** Page number shown, 0 before any page is chosen. */
	private int state;
	/** Cursor position within the current page. */
	public int cursorIndex;
	/** Number of entries on the current page. */
	public int itemCount;

	private GameInput listener;
	private int visibleRows = Integer.MAX_VALUE;

	/** Entries of all pages in the order they were added. */
	private int count;
	private Object[] labels = new Object[8];
	private int[] pages = new int[8];
	private int[] commands = new int[8];
	private int[] types = new int[8];
	private int[] values = new int[8];
	private int[] maxValues = new int[8];
	private int[] targets = new int[8];
	/** Parent page of pages reached through a link, indexed by page number 1 to 4. */
	private int[] parents = new int[5];

	/** Entry indexes of the current page, then its labels and types in the same order. */
	private int[] pageEntries = new int[0];
	private Object[] pageItems = new Object[0];
	private int[] pageTypes = new int[0];

	public MenuPanel() {
	}

	public MenuPanel(GameInput menuListener) {
		this();
		setListener(menuListener);
	}

	public void setListener(GameInput menuListener) {
		listener = menuListener;
	}

	/**
	 * Removes every entry. The current page stays, so a menu rebuilt while it is shown keeps its
	 * page; layout brings the page arrays up to date.
	 */
	public void clear() {
		count = 0;
		parents = new int[5];
		cursorIndex = 0;
	}

	/** Adds an entry with value 0: an action, or a plain label. */
	public void addEntry(String label, int page, int command, int type) {
		add(label, page, command, type, 0, 0, 0);
	}

	/** Adds a link (type 1) that opens page target, which then goes back to page. */
	public void addEntry(String label, int page, int command, int type, int target) {
		add(label, page, command, type, 0, 0, target);
		parents[target] = page;
	}

	/**
	 * Adds an entry with a value. For a choice (type 3) label is the Object[] of labels and max is
	 * the number of choices; for a slider (type 2) the value runs from 0 to max.
	 */
	public void addEntry(Object label, int page, int command, int type, int value, int max) {
		add(label, page, command, type, value, type == 3 ? max - 1 : max, 0);
	}

	private void add(Object label, int page, int command, int type, int value, int max, int target) {
		if (count == labels.length) {
			labels = grow(labels);
			pages = grow(pages);
			commands = grow(commands);
			types = grow(types);
			values = grow(values);
			maxValues = grow(maxValues);
			targets = grow(targets);
		}
		labels[count] = label;
		pages[count] = page;
		commands[count] = command;
		types[count] = type;
		values[count] = value;
		maxValues[count] = max;
		targets[count] = target;
		count++;
	}

	private static Object[] grow(Object[] array) {
		Object[] grown = new Object[array.length * 2];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	private static int[] grow(int[] array) {
		int[] grown = new int[array.length * 2];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	/**
	 * Ends building. Without a page yet, the page of the first entry becomes current. The listener
	 * then hears the page again (8|32), since its items may have changed.
	 */
	public void layout() {
		if (state == 0 && count > 0) {
			state = pages[0];
		}
		selectPage();
		if (state != 0) {
			notify(8 | 32, state, -1, 0);
		}
	}

	/** Rebuilds the arrays of the current page and keeps the cursor inside it. */
	private void selectPage() {
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (pages[i] == state) {
				n++;
			}
		}
		pageEntries = new int[n];
		pageItems = new Object[n];
		pageTypes = new int[n];
		n = 0;
		for (int i = 0; i < count; i++) {
			if (pages[i] == state) {
				pageEntries[n] = i;
				pageItems[n] = labels[i];
				pageTypes[n] = types[i];
				n++;
			}
		}
		itemCount = n;
		if (cursorIndex >= itemCount) {
			cursorIndex = itemCount - 1;
		}
		if (cursorIndex < 0) {
			cursorIndex = 0;
		}
	}

	/** Caps the number of rows shown at once. */
	public void setVisibleRows(int rows) {
		visibleRows = rows;
	}

	public int getMaxItems() {
		return visibleRows;
	}

	/** Labels of the current page; a choice's label is its Object[]. Empty without a page. */
	public Object[] getItems() {
		return pageItems;
	}

	/** Types of the current page, parallel to getItems. */
	public int[] getItemTypes() {
		return pageTypes;
	}

	/** Labels of every page in the order they were added. */
	public Object[] getAllItems() {
		Object[] items = new Object[count];
		System.arraycopy(labels, 0, items, 0, count);
		return items;
	}

	/** Types of every page, parallel to getAllItems. */
	public int[] getAllItemTypes() {
		int[] all = new int[count];
		System.arraycopy(types, 0, all, 0, count);
		return all;
	}

	/** Current page, 0 if none. */
	public int getState() {
		return state;
	}

	/**
	 * Shows a page. The cursor goes to the first entry when the page changes and stays when it is
	 * the page already shown. The listener hears (8|32, page, -1, 0).
	 */
	public void setState(int page) {
		if (page != state) {
			cursorIndex = 0;
		}
		state = page;
		selectPage();
		notify(8 | 32, state, -1, 0);
	}

	public int getCursorIndex() {
		return cursorIndex;
	}

	/** Command of the entry under the cursor, -1 if the page is empty. */
	public int getSelected() {
		if (itemCount == 0) {
			return -1;
		}
		return commands[pageEntries[cursorIndex]];
	}

	/** Moves the cursor to an entry of the current page and reports (32, page, -1, 0). */
	public void setCursor(int index) {
		if (index >= itemCount) {
			index = itemCount - 1;
		}
		if (index < 0) {
			index = 0;
		}
		cursorIndex = index;
		notify(32, state, -1, 0);
	}

	/** Value of entry index of the current page: the choice shown for a choice. */
	public int getValue(int index) {
		return values[pageEntries[index]];
	}

	public int getMinValue(int index) {
		return 0;
	}

	/** Largest value of entry index: the last choice of a choice, the top of a slider. */
	public int getMaxValue(int index) {
		return maxValues[pageEntries[index]];
	}

	/**
	 * Key bits 1 up, 2 down, 4 left, 8 right, 16 fire and 32 back. Up and down wrap around the
	 * page. Left and right step a slider within its range and a choice round its labels. Fire runs
	 * an action or opens a link's page, and does nothing on a choice (the menus hide the select
	 * label there); back returns from a linked page to its parent. 64 (left soft) is ignored: the
	 * left soft key already sends 16.
	 */
	public void handleKey(int key) {
		if (key == 32) {
			if (parents[state] != 0) {
				int child = state;
				state = parents[child];
				selectPage();
				// The cursor returns to the link that opened the page.
				for (int i = 0; i < itemCount; i++) {
					if (types[pageEntries[i]] == 1 && targets[pageEntries[i]] == child) {
						cursorIndex = i;
					}
				}
				notify(8 | 32, state, -1, 0);
			}
			return;
		}
		if (itemCount == 0) {
			return;
		}
		int entry = pageEntries[cursorIndex];
		switch (key) {
		case 1:
		case 2: {
			int index = cursorIndex + (key == 1 ? -1 : 1);
			if (index < 0) {
				index = itemCount - 1;
			} else if (index >= itemCount) {
				index = 0;
			}
			if (index != cursorIndex) {
				cursorIndex = index;
				notify(32, state, -1, 0);
			}
			break;
		}
		case 4:
		case 8: {
			int step = key == 4 ? -1 : 1;
			int value = values[entry] + step;
			if (types[entry] == 3) {
				// Wraps round the labels.
				if (value < 0) {
					value = maxValues[entry];
				} else if (value > maxValues[entry]) {
					value = 0;
				}
			} else if (types[entry] == 2) {
				if (value < 0) {
					value = 0;
				} else if (value > maxValues[entry]) {
					value = maxValues[entry];
				}
			} else {
				break;
			}
			if (value != values[entry]) {
				values[entry] = value;
				notify(key == 4 ? 2 : 4, state, commands[entry], value);
			}
			break;
		}
		case 16:
			if (types[entry] == 0) {
				notify(1, state, commands[entry], values[entry]);
			} else if (types[entry] == 1) {
				setState(targets[entry]);
			}
			break;
		default:
			break;
		}
	}

	private void notify(int flags, int page, int command, int value) {
		if (listener != null) {
			listener.handleSoftKey(flags, page, command, value);
		}
	}
}
