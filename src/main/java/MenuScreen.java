/*
 * Runs the title, main-menu, level-select and confirmation screens as one state machine keyed by
 * the int field state. enterState sets up soft keys, fades, popup dialogs and layout for the state
 * it enters; update advances timers and animations once per frame; pressKey routes key codes by
 * state; paint draws the matching view. Resources arrive through loadStage over getLoadSteps()
 * calls, and stage 8 ends by filling the MenuPanel through buildMainMenu and sizing it with
 * computeLayout. The panel reports back through handleSoftKey with flag bits that refresh rows,
 * scroll the visible window or run a menu command. The static game, popupState, columnCount,
 * contentWidth and contentHeight are shared by every instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameInput {

	/**
	 * Stats of the level picked in level select (state 11), read from its record by pressKey; all
	 * of them are zero when that level has no record.
	 */
	private int bestMinutes;
	private int bestSeconds;
	private int bestHundredths;
	private int collectedCount;
	private int collectTotal;
	private int bonusCount;
	private int medalCount;
	private int score;
	/**
	 * Phase of the popup animation: 0 while the opening animation 90 plays, 1 once it has ended
	 * and the dialog is shown with animation 91, 2 while the closing animation 92 plays, and -1
	 * when no popup is up; update moves 0 to 1 and 2 to -1.
	 */
	public static int popupState;
	/**
	 * Decides which side drawSoftkeys puts each label on; both constructors set it to true.
	 */
	private boolean softkeysSwapped;
	/**
	 * Set false by level select when the chosen level has no saved record, and true when it has
	 * one.
	 */
	boolean dialogEnabled;

	/**
	 * Static and shared by every instance. Either constructor replaces it, and dispose
	 * nulls it for all of them.
	 */
	private static GameScreen game;
	MenuPanel menu;
	Dialog dialog;
	SpriteFrame[] sprites;
	Object[] menuItems;
	int[] menuItemTypes;
	SpriteFrame[] cursorSprites;
	SpriteFrame[] tileSprites;
	SpriteFrame[] buttonSprites;
	SpriteFrame[] backgroundSprites;
	int[] layoutValues = {
			30, 45, 20, 195, 185, 93, 172, 156, 181, 225
	};

	/**
	 * Current screen state. enterState assigns it only at its end, so code inside enterState that
	 * reads state still sees the previous one.
	 */
	private int state;
	/**
	 * Holds the state most recently passed to enterState, so the later checks in enterState test
	 * the state being entered.
	 */
	private int lastEvent;
	/**
	 * Milliseconds spent in the timed states 8, 9 and 15; enterState sets it to 0 when entering
	 * any of them.
	 */
	int idleTimer;
	int rowHeight;
	int minX;
	/**
	 * Number of middle tiles drawn for each menu row between the left and right caps in
	 * drawLabelWithBar.
	 */
	static int columnCount;
	/**
	 * The window of rows shown: maxVisibleItems is what fits on screen, visibleItemCount is that
	 * capped by the number of rows, and firstVisibleIndex is the first row drawn.
	 */
	int maxVisibleItems;
	int visibleItemCount;
	int firstVisibleIndex;
	int baseX;
	int baseY;
	static int contentWidth = 0;
	static int contentHeight = 0;
	int offsetX;
	int offsetY;
	/**
	 * Set to 1 to start a level and to 3 from the confirmations in states 14 and 19; -1 means
	 * nothing is pending.
	 */
	int pendingAction;
	int selectedIndex;

	/**
	 * Count of paint frames during which drawLevelResult still shows the pressed left or right
	 * arrow sprite; pressKey sets it to 4.
	 */
	int currentLeftArrowTimer;
	int rightArrowTimer;
	/**
	 * Number of levels buildMainMenu counted; level select wraps selectedIndex within
	 * 0..levelCount-1.
	 */
	int levelCount;
	SpriteFrame[] titleSprites;
	Image backgroundImage;
	SpriteFrame[] menuSprites;

	Image extraImage;
	String messageText;
	boolean transitionActive;
	private Image exitImage;
	/**
	 * Lines shown centred on the promotion screen (state 19), one per line height.
	 */
	private static final String[] promoTexts = {
			"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.portal.example"
	};

	/** Array of SpriteFrame resources used for icon layout/rendering */
	SpriteFrame[] numberSprites;
	/**
	 * Animation ids of the seven background icons, each in 15..25 and distinct from the others.
	 */
	int[] iconIds;
	/**
	 * Per-icon x,y drift in pairs (x at 2*i, y at 2*i+1), built up from animation deltas in
	 * updateIcons.
	 */
	int[] iconOffsets;
	boolean extraFlag;
	/**
	 * Anchor points as x,y pairs: iconLayoutA has 7 pairs for the menu and popup states,
	 * iconLayoutB has 6 pairs for level select; initIconLayout replaces both with sprite origins.
	 */
	int[] iconLayoutA;
	int[] iconLayoutB;
	/**
	 * Set once in the static block from Camera.width; with a width of 240 it is (240 - 200) / 2 =
	 * 20.
	 */
	public static final int centerOffset;
	/**
	 * Last rectangle sent to game.setViewport; the viewport methods resend only when it changes,
	 * and handlePointerSelect maps taps against it.
	 */
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	/**
	 * Y where the current drag step began; -1 makes handleDrag take the next drag position as the
	 * anchor.
	 */
	int dragAnchorY = 0;

	/**
	 * Binds the screen to an existing panel: registers as its listener, sizes columns from the
	 * panel's items and starts in state 12, in which handleSoftKey passes every panel callback on
	 * to the game. It replaces the shared static game.
	 */
	public MenuScreen(GameScreen gameInstance, MenuPanel menuInstance) {
		lastEvent = -1;
		dialogEnabled = true;
		softkeysSwapped = true;
		extraFlag = false;
		iconLayoutA = new int[] {
				27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276
		};
		iconLayoutB = new int[] {
				24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153
		};
		minX = 0;
		baseX = 0;
		baseY = 0;
		offsetX = 0;
		offsetY = 0;
		pendingAction = -1;
		levelCount = 0;
		transitionActive = false;
		game = gameInstance;
		menu = menuInstance;
		menuItems = menu.getItems();
		menu.setListener(this);
		computeLayout();
		state = 12;
		resetPopupState();
	}

	/**
	 * Leaves menu and all sprites unset and state at 0; the panel is created by loadStage stage 6
	 * and filled in stage 8.
	 */
	public MenuScreen(GameScreen gameInstance) {
		lastEvent = -1;
		dialogEnabled = true;
		softkeysSwapped = true;
		extraFlag = false;
		iconLayoutA = new int[] {
				27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276
		};
		iconLayoutB = new int[] {
				24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153
		};
		minX = 0;
		baseX = 0;
		baseY = 0;
		offsetX = 0;
		offsetY = 0;
		pendingAction = -1;
		levelCount = 0;
		transitionActive = false;
		game = gameInstance;
	}

	/**
	 * Clears and refills the main menu. The command numbers given to addEntry are the ones
	 * handleSoftKey switches on: 5 starts play, 3 opens the about popup, 4 the exit prompt, 8 to
	 * 10 text pages, 11 the reset prompt, 12 the tutorial choice and 14 a platform request.
	 */
	public void buildMainMenu() {
		menu.clear();
		// levelCount ends one past the last level whose record exists and whose first int is
		// non-zero, capped at 20. With records for levels 0 and 1 and none for level 2, the loop
		// opens levelIds[0], [1] and [2] and stops with levelCount 3, so level select also offers
		// the first unplayed level.
		levelCount = 0;
		// count the levels that already have a saved record
		do {
			BaseCanvas.recordStream = game.openRecord(GameScreen.levelIds[levelCount]);
			BaseCanvas.streamPos = 0;
			levelCount++;
		} while (levelCount != 20 && BaseCanvas.recordStream != null && BaseCanvas.readInt() != 0);
		// Record 20 holds the tutorial setting in its first byte, with 1 meaning on. If it is
		// missing, tutorialOn keeps its current value.
		BaseCanvas.recordStream = game.openRecord(20);
		BaseCanvas.streamPos = 0;
		if (BaseCanvas.recordStream != null) {
			if (BaseCanvas.readByte() == 1) {
				GameScreen.tutorialOn = true;
			} else {
				GameScreen.tutorialOn = false;
			}
		}
		// This is the same test as command 5 in handleSoftKey. It picks the label that matches
		// starting directly (pendingAction 1) or opening level select.
		if (game.maxLevel == 0 && levelCount != 20) {
			menu.addEntry(game.getText(36), 1, 5, 0);
		} else {
			menu.addEntry(game.getText(35), 1, 5, 0);
		}
		menu.addEntry(game.getText(6), 1, 2, 1, 2);
		menu.addEntry(game.getText(67), 1, 14, 0);
		menu.addEntry(game.getText(8), 1, 1, 1, 3);
		menu.addEntry(game.getText(5), 1, 3, 0);
		menu.addEntry(game.getText(7), 1, 4, 0);
		// Two-choice row built from texts 53 and 54; its starting value is 0 when the tutorial is
		// on and 1 when it is off, and changing it reaches handleSoftKey as command 12.
		menu.addEntry(game.getText(37), 3, 11, 0, 0, 5);
		menu.addEntry(new Object[] {
				game.getText(53), game.getText(54)
		}, 3, 12, 3, game.isTutorialOn() ? 0 : 1, 2);
		String appProperty = game.getMidlet().getAppProperty("GMGLink");
		if (appProperty != null && appProperty.trim().length() > 0) {
		}
		// These three rows carry commands 8, 9 and 10, which handleSoftKey opens as text popups
		// using texts 15, 16 and 17.
		menu.addEntry(game.getText(12), 2, 8, 0);
		menu.addEntry(game.getText(13), 2, 9, 0);
		menu.addEntry(game.getText(14), 2, 10, 0);
		menu.layout();
		this.resetPopupState();
	}

	/**
	 * Frees the sprite sets and clears references, so it must be the last call on any instance.
	 * The font is reset before game is nulled, because game is static and nulling it affects every
	 * instance.
	 */
	public void dispose() {
		game.setFont((SpriteFrame[]) null);
		menu = null;
		game = null;
		FixedMath.release(sprites);
		FixedMath.release(cursorSprites);
		FixedMath.release(tileSprites);
		FixedMath.release(buttonSprites);
		FixedMath.release(numberSprites);
		FixedMath.release(titleSprites);
		FixedMath.release(menuSprites);
		sprites = null;
		cursorSprites = null;
		tileSprites = null;
		buttonSprites = null;
		numberSprites = null;
		extraImage = null;
		menuSprites = null;
		backgroundImage = null;
		titleSprites = null;
		GameScreen.disabledImage = null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Sizes the menu columns from the widest label. Plain rows (types 0, 1 and 4) need the text
	 * width plus 20; slider rows (type 2) also need 50 for the bar. Type 3 rows hold an Object[]
	 * of choices and are skipped.
	 */
	public void computeLayout() {
		game.setFont(GameScreen.iconSprites);
		rowHeight = game.getCellHeight();
		Object[] items = menu.getAllItems();
		int[] types = menu.getAllItemTypes();
		int maxWidth = 0;
		for (int index = 0; index < items.length; index++) {
			if (types[index] == 0 || types[index] == 1 || types[index] == 4) {
				if (game.textWidth((String) items[index]) + 20 > maxWidth) {
					maxWidth = game.textWidth((String) items[index]) + 20;
				}
			} else if (types[index] == 2 && game.textWidth((String) items[index]) + 50 + 20 > maxWidth) {
				maxWidth = game.textWidth((String) items[index]) + 50 + 20;
			}
		}
		// Rounds up so the tiles cover maxWidth. With maxWidth 130, digitWidth 10, arrowWidth 10
		// and charWidth 8: (130 - 10 - 10 + 7) / 8 = 14 tiles, so minX = 10 + 14 * 8 + 10 = 132.
		columnCount = (maxWidth - GameScreen.digitWidth - game.arrowWidth + GameScreen.charWidth - 1)
				/ GameScreen.charWidth;
		minX = GameScreen.digitWidth
				+ columnCount * GameScreen.charWidth + game.arrowWidth;
		// contentWidth is only raised here, never lowered, so a later layoutMenu starts from at
		// least the label width.
		if (contentWidth < minX) {
			contentWidth = minX;
		}
	}

	/**
	 * Places the list inside the given area. Width is raised to minX before the tiles are counted,
	 * and maxVisibleItems is how many rows of pitch bottomMargin + 20 fit once both scroll-arrow
	 * sprites and 20 px are taken from the height.
	 */
	public void layoutMenu(int x, int y, int width, int height) {
		int fullWidth = width;
		if (width < minX) {
			width = minX;
		}
		columnCount =
				(width - GameScreen.digitWidth - game.arrowWidth) / GameScreen.charWidth;
		contentWidth = GameScreen.digitWidth
				+ columnCount * GameScreen.charWidth + game.arrowWidth;
		// With height 200, both arrow sprites 10 high and bottomMargin 10: (200 - 10 - 10 - 20) /
		// 30 = 5 rows, and contentHeight below is 5 * 30 - 20 = 130.
		maxVisibleItems = (height - game.statusSprites[4].getHeight(0) - game.statusSprites[3].getHeight(0) - 20)
				/ (game.bottomMargin + 20);
		maxVisibleItems = Math.min(maxVisibleItems, menu.getMaxItems());
		visibleItemCount = Math.min(menuItems.length, maxVisibleItems);
		contentHeight = maxVisibleItems * (game.bottomMargin + 20) - 20;
		offsetY = 0;
		// Uses the width as passed, not the raised one. enterState passes width 0 with x =
		// Camera.centerX, which makes offsetX = -contentWidth / 2 and centres the list on the
		// screen.
		offsetX = (fullWidth - contentWidth) / 2;
		baseX = x;
		baseY = y + (height - contentHeight) / 2 + 10;
	}

	public void setMode(int newState) {
		enterState(newState, 0);
	}

	private void resetPopupState() {
		popupState = -1;
	}

	/**
	 * Switches to newState. Its first blocks prepare that state (fades, soft keys, popup dialogs);
	 * the blocks that test lastEvent then adjust layout and soft keys; state is assigned at the
	 * end, after which touch zones are rebuilt by refreshSoftkeys.
	 */
	public void enterState(int newState, int param) {
		lastEvent = newState;
		// Both timed intro states fade in over 2000 ms and restart idleTimer, which update uses to
		// fade out and move on; entering 9 also rebuilds the main menu.
		if (newState == 8) {
			game.setSoftKeys(-1, -1);
			game.setFade(1, 2000);
			idleTimer = 0;
		}
		if (newState == 9) {
			game.setFade(1, 2000);
			idleTimer = 0;
			buildMainMenu();
		}
		if (newState == 15) {
			game.setFade(1, 2000);
			idleTimer = 0;
		}
		// Popup states 3, 13, 17, 14 and 4 start the opening animation 90 with popupState 0, and
		// fit the dialog between the bottom of popupSprites[4] and the top of popupSprites[5],
		// shifted down by Camera.height.
		if (newState == 3) {
			game.startAnimation(90, 8193, 3);
			popupState = 0;
			game.setSoftKeys(-1, 19);
			int top =
					Camera.height
							+ game.popupSprites[4].getY(0) + game.popupSprites[4].getHeight(0);
			int left = game.popupSprites[4].getX(0);
			int height =
					game.popupSprites[5].getY(0)
							- game.popupSprites[4].getY(0)
							- game.popupSprites[4].getHeight(0);
			int width = game.popupSprites[4].getWidth(0);
			dialog =
					game.createDialog(
							game, GameScreen.loadingSprites, new StringBuffer().append(aboutText)
									.append(game.getText(11)).toString(), left, top, width, height);
		}
		if (newState == 13) {
			game.startAnimation(90, 8193, 3);
			popupState = 0;
			game.setSoftKeys(22, 23);
			int top =
					Camera.height
							+ game.popupSprites[4].getY(0) + game.popupSprites[4].getHeight(0);
			int left = game.popupSprites[4].getX(0);
			int height =
					game.popupSprites[5].getY(0)
							- game.popupSprites[4].getY(0)
							- game.popupSprites[4].getHeight(0);
			int width = game.popupSprites[4].getWidth(0);
			dialog =
					game.createDialog(
							game, GameScreen.loadingSprites, game.getText(38), left, top, width,
							height);
		}
		if (newState == 17) {
			game.startAnimation(90, 8193, 3);
			popupState = 0;
			game.setSoftKeys(22, 23);
			int top =
					Camera.height
							+ game.popupSprites[4].getY(0) + game.popupSprites[4].getHeight(0);
			int left = game.popupSprites[4].getX(0);
			int height =
					game.popupSprites[5].getY(0)
							- game.popupSprites[4].getY(0)
							- game.popupSprites[4].getHeight(0);
			int width = game.popupSprites[4].getWidth(0);
			dialog =
					game.createDialog(
							game, GameScreen.loadingSprites, game.getText(64), left, top, width,
							height);
		}
		if (newState == 14) {
			game.startAnimation(90, 8193, 3);
			popupState = 0;
			game.setSoftKeys(22, 23);
			int top =
					Camera.height
							+ game.popupSprites[4].getY(0) + game.popupSprites[4].getHeight(0);
			int left = game.popupSprites[4].getX(0);
			int height =
					game.popupSprites[5].getY(0)
							- game.popupSprites[4].getY(0)
							- game.popupSprites[4].getHeight(0);
			int width = game.popupSprites[4].getWidth(0);
			dialog =
					game.createDialog(
							game, GameScreen.loadingSprites, game.getText(39), left, top, width,
							height);
		}
		// Question screen: text 21 with soft keys 22 and 23; pressKey answers it only while the
		// first soft-key label is text 22.
		if (newState == 10) {
			game.menuLocked = false;
			game.setSoftKeyBar(backgroundSprites, false);
			game.setFade(1, 2000);
			messageText = game.getText(21);
			game.setSoftKeys(22, 23);
		}
		// param is the text id shown, so commands 8, 9 and 10 display texts 15, 16 and 17.
		if (newState == 4) {
			game.startAnimation(90, 8193, 3);
			popupState = 0;
			int top =
					Camera.height
							+ game.popupSprites[4].getY(0) + game.popupSprites[4].getHeight(0);
			int left = game.popupSprites[4].getX(0);
			int height =
					game.popupSprites[5].getY(0)
							- game.popupSprites[4].getY(0)
							- game.popupSprites[4].getHeight(0);
			int width = game.popupSprites[4].getWidth(0);
			dialog = game.createDialog(game, GameScreen.loadingSprites, game.getText(param), left, top, width, height);
			game.setSoftKeys(-1, 19);
		}
		// state is set before pressKey(1) so pressKey runs its level-select branch. Key 1 matches
		// none of the keys that branch tests, so it only loads the record of the current
		// selectedIndex.
		if (lastEvent == 11) {
			game.setSoftKeys(20, 19);
			state = newState;
			pressKey(1);
			game.setSoftKeyBar(GameScreen.buttonSprites, true);
		}
		if (lastEvent == 2) {
			int top =
					menuSprites[0].originY + menuSprites[0].getHeight(0);
			if ("s240Taller".equals("s240Tall")) {
				top -= 20;
			}
			// Lays the list out below the bottom of menuSprites[0], using the height left above
			// the bottom margin.
			layoutMenu(Camera.centerX, top, 0, Camera.height - top - game.bottomMargin);
			game.menuLocked = false;
			if (menu.getState() == 1) {
				game.setSoftKeys(20, -1);
			} else {
				game.setSoftKeys(20, 19);
			}
			// state here still holds the previous state, so the fade and menu music start only
			// when arriving from intro state 9 or notice state 15.
			if (state == 9 || state == 15) {
				game.setFade(1, 2000);
				GameScreen.playMusic(0);
			}
			game.setSoftKeyBar(GameScreen.buttonSprites, true);
		}
		if (lastEvent == 16) {
			game.setSoftKeyBar(backgroundSprites, false);
			game.setSoftKeys(-1, -1);
		}
		if (lastEvent == 18 || lastEvent == 19) {
			game.setSoftKeys(-1, -1);
		}
		state = newState;
		refreshSoftkeys();
	}

	public int getScreenState() {
		return state;
	}

	/**
	 * Per-frame step, where delta is elapsed milliseconds. transitionActive is cleared each frame
	 * and set again only by states 8, 9 and 10.
	 */
	public void update(int delta) {
		transitionActive = false;
		if (popupState == 0) {
			if (!game.updateAnimation(90, delta)) {
				popupState = 1;
			}
		} else if (popupState == 2 && !game.updateAnimation(92, delta)) {
			popupState = -1;
		}
		switch (state) {
		case 2:
			// Chooses the soft keys each frame from the highlighted command; entries 7 and 12 get
			// the same keys as non-root pages.
			if (menu.getSelected() == 7 || menu.getSelected() == 12) {
				game.setSoftKeys(-1, 19);
			} else if (menu.getState() == 1) {
				game.setSoftKeys(20, -1);
			} else {
				game.setSoftKeys(-1, 19);
			}
			// A pending soft-key 1 here is treated as a tap on the list and mapped to a row.
			if (game.hasSoftKey() && game.getSoftKey() == 1) {
				handlePointerSelect();
			}
			break;
		case 5:
		case 6:
		case 7:
		case 11:
		case 16:
		default:
			break;
		case 8:
			transitionActive = true;
			idleTimer += delta;
			if (idleTimer > 2000 && game.getFadeMode() == 2) {
				game.setFade(3, 1000);
			}
			// Like the notice in state 15: fades in, holds, fades out after 2000 ms and moves on
			// after 3000 ms.
			if (idleTimer > 3000) {
				enterState(9, 0);
			}
			break;
		// Same timeline as state 8; after 3000 ms it opens the main menu.
		case 9:
			transitionActive = true;
			idleTimer += delta;
			if (idleTimer > 2000 && game.getFadeMode() == 2) {
				game.setFade(3, 1000);
			}
			if (idleTimer > 3000) {
				enterState(2, 0);
			}
			break;
		case 10:
			transitionActive = true;
			// Waits until the fade reports mode 4, which pressKey(case 10) reaches by starting
			// fade 3, then shows intro state 8.
			if (game.getFadeMode() == 4) {
				enterState(8, 0);
			}
			break;
		case 15:
			idleTimer += delta;
			if (idleTimer > 2000 && game.getFadeMode() == 2) {
				game.setFade(3, 1000);
			}
			if (idleTimer > 3000) {
				enterState(2, 0);
				idleTimer = 0;
			}
			break;
		}
		// The background icons animate only in states that draw them with drawIcons.
		if (state == 1 || state == 2 || state == 11 || state == 4 || state == 3 || state == 14 || state == 13 || state == 17) {
			updateIcons(delta);
		}
	}

	/**
	 * Routes a key code by state. The codes are bit values: 4 and 8 move left and right, 16
	 * selects, and 32 and 64 are the two soft keys, whose meaning differs per state. In most
	 * popups 32 closes and 64 confirms; in the exit prompt (18) 64 returns to the menu and 32
	 * moves on to 19.
	 */
	public void pressKey(int key) {
		switch (state) {
		default:
			break;
		// Any key skips the timed screens ahead of their timers.
		case 8:
			enterState(9, 0);
			break;
		case 9:
			enterState(2, 0);
			break;
		case 15:
			enterState(2, 0);
			idleTimer = 0;
			break;
		case 11:
			int savedIndex = selectedIndex;
			if (key == 32) {
				popupState = -1;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
			}
			if (key == 4) {
				// Wraps at both ends: with levelCount 3, left from 0 gives -1 and then 2, and
				// right from 2 gives 3 and then 0.
				selectedIndex--;
				currentLeftArrowTimer = 4;
				selectedIndex = selectedIndex < 0 ? levelCount - 1 : selectedIndex;
			}
			if (key == 8) {
				selectedIndex++;
				rightArrowTimer = 4;
				selectedIndex = selectedIndex > levelCount - 1 ? 0 : selectedIndex;
			}
			if (key == 16) {
				pendingAction = 1;
			}
			// Reloads the stats of the selected level after every key in this state, even when the
			// selection did not change.
			BaseCanvas.recordStream = game.openRecord(GameScreen.levelIds[selectedIndex]);
			BaseCanvas.streamPos = 0;
			if (BaseCanvas.recordStream == null) {
				bestHundredths = 0;
				bestSeconds = 0;
				bestMinutes = 0;
				collectedCount = 0;
				collectTotal = 0;
				bonusCount = 0;
				medalCount = 0;
				score = 0;
				game.timeText = "0:00:00";
				dialogEnabled = false;
				break;
			}
			dialogEnabled = true;
			// The record holds six ints in order: best time, collected count, collect total, bonus
			// count, medal count and score. A time of 83456 gives hundredths 456 / 10 = 45,
			// seconds 83 % 60 = 23 and minutes 1.
			int record = BaseCanvas.readInt();
			collectedCount = BaseCanvas.readInt();
			collectTotal = BaseCanvas.readInt();
			bonusCount = BaseCanvas.readInt();
			medalCount = BaseCanvas.readInt();
			score = BaseCanvas.readInt();
			// record holds the best time in milliseconds
			bestHundredths = record % 1000 / 10;
			bestSeconds = record / 1000 % 60;
			bestMinutes = record / 1000 / 60;
			game.timeText = game.formatTime(record);
			break;
		case 13:
			// Closing returns to the main menu, shows panel page 3 and resets the touch viewport
			// to the list.
			if (key == 32) {
				popupState = 2;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
				menu.setState(3);
				setMenuViewport();
			} else if (key == 64 && popupState == 1) {
				// Passes every level record and the record after the last (levelIds[19] + 1) to
				// deleteRecord. That last record is the one loadStage(8) reads for maxLevel and
				// unlockAll.
				for (int level = 0; level < 20; level = level + 1) {
					game.deleteRecord(GameScreen.levelIds[level]);
				}
				game.deleteRecord(GameScreen.levelIds[19] + 1);
				game.restartRace();
				selectedIndex = 0;
				game.maxLevel = 0;
			} else {
				dialog.handleKey(key);
			}
			break;
		case 17:
			if (key == 32) {
				popupState = 2;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
				menu.setState(3);
			} else if (key == 64 && popupState == 1) {
				// Opens the link read from the GMGLink application property, then passes event 3
				// to the game.
				game.openUrl(game.getMidlet().getAppProperty("GMGLink"));
				game.handleEvent(3);
			} else {
				dialog.handleKey(key);
			}
			break;
		case 12:
			// On panel page 4, soft key 32 is passed to the game as a command with flags 1 and
			// phase 4, and the cursor returns to the first row; any other key goes to the panel.
			if (key == 32 && menu.getState() == 4) {
				game.handleSoftKey(1, 4, 0, 0);
				menu.setCursor(0);
			} else {
				menu.handleKey(key);
			}
			break;
		case 14:
			if (key == 32) {
				popupState = 2;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
			} else if (key == 64 && popupState == 1) {
				pendingAction = 3;
			} else {
				dialog.handleKey(key);
			}
			break;
		case 18:
			// Leaving the exit prompt drops the cached image and restores the music flag saved
			// when the prompt opened, restarting the track if it was on.
			if (key == 64) {
				exitImage = null;
				popupState = 2;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
				GameScreen.musicOn = GameMIDlet.lastMusicPlay;
				if (GameScreen.musicOn) {
					GameScreen.playMusic(GameScreen.musicTrack);
				}
			} else if (key == 32) {
				enterState(19, 0);
			}
			break;
		case 19:
			// pendingAction is set only when platformRequest returns normally; if it throws,
			// nothing is set and the screen stays in state 19.
			if (key == 64) {
				try {
					GameMIDlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
					pendingAction = 3;
					break;
				} catch (Exception e) {}
			} else if (key == 32) {
				pendingAction = 3;
			}
			break;
		case 4:
			if(key == 32){
				popupState = 2;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
			} else {
				dialog.handleKey(key);
			}
			break;
		case 3:
			if(key == 32){
				popupState = 2;
				game.startAnimation(92, 8193, 5);
				enterState(2, 0);
			} else {
				dialog.handleKey(key);
			}
			break;
		case 6:
			enterState(2, 0);
			break;
		case 7:
			// Moves on to the next level's select screen until index 19, the last level, and after
			// that goes back to the menu.
			if (selectedIndex < 19) {
				selectedIndex = selectedIndex + 1;
				enterState(11, 0);
				break;
			} else {
				enterState(2, 0);
			}
			break;
		case 10:
			if (game.softKeyLabels[0] != null && game.softKeyLabels[0].equals(game.getText(22))) {
				if (key == 64) {
					// Keys are ignored while a fade-out (modes 3 and 4) is already running, so one
					// answer is taken. 64 turns music on and 32 turns it off, and either answer
					// locks the menu and fades out.
					if (game.getFadeMode() != 3 && game.getFadeMode() != 4) {
						game.enableMusic();
						game.setFade(3, 2000);
						game.menuLocked = true;
						break;
					}
					break;
				} else if (key == 32 && !game.isKeyPressed((byte)15)) {
					if (game.getFadeMode() != 3 && game.getFadeMode() != 4) {
						game.disableMusic();
						game.setFade(3, 2000);
						game.menuLocked = true;
						break;
					}
					break;
				}
			}
			break;
		case 2:
			// On the root page (panel state 1), soft key 32 opens the exit prompt instead of going
			// to the panel.
			if (key == 32 && menu.getState() == 1) {
				// As command 4 (Exit) does: the exit prompt keeps the music flag and stops the music.
				GameMIDlet.lastMusicPlay = GameScreen.musicOn;
				GameScreen.musicOn = false;
				GameScreen.stopMusic();
				enterState(18, 0);
				break;
			} else {
				game.setFade(0, 0);
				menu.handleKey(key);
				// Soft keys and touch zones are rebuilt after select or back only when the panel
				// is then on page 1, 2 or 3.
				if ((key == 16 || key == 32) && (menu.getState() == 1 || menu.getState() == 3 || menu.getState() == 2)) {
					refreshSoftkeys();
				}
			}
			break;
		}
	}

	/**
	 * Draws the background for the state, then the layer for the state. While a popup opens or
	 * closes (popupState 0 or 2), only the icons and that animation are drawn and the method
	 * returns early.
	 */
	public void paint(Graphics g) {
		if (state == 11) {
			if ("s240Taller".equals("s40tall")) {
				g.setColor(15202303);
				g.fillRect(0, 0, Camera.width, Camera.height);
			}
			g.drawImage(backgroundImage, 0, Camera.height - backgroundImage.getHeight(), 0);
		} else if (titleSprites != null) {
			if ("s240Taller".equals("s40tall")) {
				g.setColor(15202303);
				g.fillRect(0, 0, Camera.width, Camera.height);
			}
			titleSprites[0].draw(g, Camera.centerX, Camera.height - titleSprites[0].height, 0);
			// Written as (canvasWidth - imageWidth) >> 1, since - binds tighter than >>, so the
			// title image is centred horizontally at y 30.
			g.drawImage(GameScreen.disabledImage, BaseCanvas.canvasWidth - GameScreen.disabledImage.getWidth() >> 1, 30, 0);
		}
		if (popupState == 0) {
			drawIcons(g, true);
			game.drawAnimation(g, game.popupSprites, 90, Camera.centerX, Camera.height, 0);
			return;
		}
		if (popupState == 2) {
			drawIcons(g, true);
			game.drawAnimation(g, game.popupSprites, 92, Camera.centerX, Camera.height, 0);
			return;
		} else {
			switch (state) {
			case 1:
				drawIcons(g, false);
				break;
			case 2:
				drawIcons(g, true);
				paintOverlay(g);
				break;
			case 3:
				drawIcons(g, true);
				if (popupState == 1) {
					game.drawAnimation(g, game.popupSprites, 91, Camera.centerX, Camera.height, 0);
					dialog.draw(g, sprites[1], sprites[2]);
				}
				break;
			case 4:
				drawIcons(g, true);
				if (popupState == 1) {
					game.drawAnimation(g, game.popupSprites, 91, Camera.centerX, Camera.height, 0);
					dialog.draw(g, sprites[1], sprites[2]);
				}
				break;
			case 5:
				g.fillRect(0, 0, Camera.width, Camera.height);
				game.setFont(GameScreen.buttonSprites);
				game.drawText(g, "\u6e38\u620f\u7ed3\u675f", Camera.centerX, Camera.centerY, 33);
				break;
			case 6:
				g.fillRect(0, 0, Camera.width, Camera.height);
				game.setFont(GameScreen.loadingSprites);
				game.drawText(g, "\u7b49\u7ea7!", Camera.centerX, Camera.centerY, 33);
				break;
			case 8:
			case 9:
				drawIntroText(g);
				break;
			case 10:
				drawMessage(g);
				break;
			case 11:
				drawLevelResult(g);
				drawIcons(g, true);
				break;
			case 13:
				drawIcons(g, true);
				if (popupState == 1) {
					game.drawAnimation(g, game.popupSprites, 91, Camera.centerX, Camera.height, 0);
					dialog.draw(g, sprites[1], sprites[2]);
				}
				break;
			case 14:
				drawIcons(g, true);
				game.drawAnimation(g, game.popupSprites, 91, Camera.centerX, Camera.height, 0);
				if (popupState == 1) {
					game.drawAnimation(g, game.popupSprites, 91, Camera.centerX, Camera.height, 0);
					dialog.draw(g, sprites[1], sprites[2]);
				}
				break;
			case 15:
				drawInterruptNotice(g);
				break;
			case 16:
				g.setColor(0x000000);
				g.fillRect(0, 0, Camera.width, Camera.height);
				// A new Dialog is built on every paint of this state.
				new Dialog(game, GameScreen.buttonSprites, game.getText(60), -20, Camera.centerY + 30, Camera.width - 80, Camera.height, 33).draw(g);
				break;
			case 17:
				drawIcons(g, true);
				if (popupState == 1) {
					game.drawAnimation(g, game.popupSprites, 91, Camera.centerX, Camera.height, 0);
					dialog.draw(g, sprites[1], sprites[2]);
				}
				break;
			case 18:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
				// The exit background loads on the first paint of states 18 or 19 and is reused
				// until state 18 clears it.
				if (exitImage == null) {
					exitImage = GameScreen.loadImage("mobile/exitBg");
				}
				g.drawImage(exitImage, BaseCanvas.canvasWidth - exitImage.getWidth() >> 1, BaseCanvas.canvasHeight - exitImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				g.setFont(BaseCanvas.font);
				g.setColor(0xffffff);
				g.drawString("\u786e\u8ba4\u9000\u51fa", BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth("\u786e\u8ba4\u9000\u51fa") >> 1, BaseCanvas.canvasHeight - BaseCanvas.font.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				drawSoftkeys(g, 0xffffff, "\u5426", "\u662f", true);
				break;
			case 19:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
				if (exitImage == null) {
					exitImage = GameScreen.loadImage("mobile/exitBg");
				}
				g.drawImage(exitImage, BaseCanvas.canvasWidth - exitImage.getWidth() >> 1, BaseCanvas.canvasHeight - exitImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				g.setFont(BaseCanvas.font);
				g.setColor(0xffffff);
				int lineHeight = BaseCanvas.font.getHeight() + 3;
				int startX = 0;
				// Centres the block of lines vertically: with three lines and lineHeight 20 on a
				// 320-high canvas, startY = (320 - 60) >> 1 = 130.
				int startY = BaseCanvas.canvasHeight - promoTexts.length * lineHeight >> 1;
				for (int i = promoTexts.length - 1; i >= 0; i--) {
					int txtWidth = BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth(promoTexts[i]) >> 1;
					g.drawString(promoTexts[i], txtWidth, startY + lineHeight * i, Graphics.TOP | Graphics.LEFT);
				}
				drawSoftkeys(g, 0xffffff, "\u786e\u8ba4", "\u9000\u51fa", false);
				break;
			}
		}
	}

	/**
	 * Draws two soft-key labels along the bottom, 3 px above the font height. right is the x that
	 * right-aligns whichever label goes on the right. With softkeysSwapped, leftLabel goes left
	 * and rightLabel right; otherwise they trade sides. selected swaps which label is green and
	 * which is red.
	 */
	private void drawSoftkeys(Graphics g, int color, String leftLabel, String rightLabel, boolean selected) {
		g.setColor(color);
		int left = 0;
		int right = BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth(softkeysSwapped ? rightLabel : leftLabel);
		int textY = BaseCanvas.canvasHeight - BaseCanvas.font.getHeight() - 3;
		if (softkeysSwapped) {
			if (leftLabel != null) {
				if (selected) {
					g.setColor(0x00ff00);
				} else {
					g.setColor(0xff0000);
				}
				g.drawString(leftLabel, left, textY, Graphics.TOP | Graphics.LEFT);
			}
			if (rightLabel != null) {
				if (selected) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0x00ff00);
				}
				g.drawString(rightLabel, right, textY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (leftLabel != null) {
				if (selected) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0x00ff00);
				}
				g.drawString(leftLabel, right, textY, Graphics.TOP | Graphics.LEFT);
			}
			if (rightLabel != null) {
				if (selected) {
					g.setColor(0x00ff00);
				} else {
					g.setColor(0xff0000);
				}
				g.drawString(rightLabel, left, textY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the level-select panel: the level picture, arrows, and four rows of stats one gap
	 * apart.
	 */
	private void drawLevelResult(Graphics g) {
		int dx = 0;
		int dy = 0;
		if ("s240Taller".equals("s60wide")) {
			dx += 48;
			dy -= 40;
		} else if ("s240Taller".equals("s240Tall") || "s240Taller".equals("s240UberTall")) {
			dy += 50;
		}
		// The level picture cycles through sprites 8 to 12 by selectedIndex % 5; sprites 15 and 17
		// are the arrows, and 14 and 16 their pressed forms, shown while the timers count down.
		sprites[8 + selectedIndex % 5].draw(g, dx, Camera.height - titleSprites[0].height + dy, 0);
		sprites[15].draw(g, dx, Camera.height - titleSprites[0].height + dy, 0);
		sprites[17].draw(g, dx, Camera.height - titleSprites[0].height + dy, 0);
		if (currentLeftArrowTimer > 0) {
			sprites[14].draw(g, dx, Camera.height - titleSprites[0].height + dy, 0);
			currentLeftArrowTimer--;
		}
		if (rightArrowTimer > 0) {
			sprites[16].draw(g, dx, Camera.height - titleSprites[0].height + dy, 0);
			rightArrowTimer--;
		}
		game.setFont(GameScreen.loadingSprites);
		int halfCell = game.getCellHeight() >> 1;
		game.getCellHeight();
		// Row gap is one and a half cells: with a 16 px cell, halfCell is 8, the rows start at y 8
		// and step by 24.
		int gap = game.getCellHeight() * 3 / 2;
		int leftX = halfCell;
		int topY = halfCell;
		if ("s240Taller".equals("s60wide")) {
			gap -= 5;
			topY -= 5;
		} else if ("s240Taller".equals("s40short")) {
			gap -= 2;
			topY -= 5;
		} else if ("s240Taller".equals("s40low")) {
			gap -= 2;
			topY -= 5;
		} else if ("s240Taller".equals("s40")) {
			gap -= 5;
			topY -= 5;
		}
		game.drawText(g, new StringBuffer().append("\u7b49\u7ea7: ").append(selectedIndex + 1).toString(), leftX, topY, 0);
		// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the count ends at Camera.width - leftX;
		// the icon on the next line is placed left of it by subtracting its own width and the text
		// width.
		game.drawText(g, new StringBuffer().append("").append(medalCount).append("/").append(10).toString(), Camera.width - leftX, topY, 24);
		sprites[4].draw(g, Camera.width - leftX - sprites[4].getWidth(0) - game.textWidth(new StringBuffer().append("").append(medalCount).append("/").append(10).toString()), topY + (sprites[4].getHeight(0) >> 1), 0);
		game.drawText(g, new StringBuffer().append("").append(collectedCount).append("/").append(collectTotal).toString(), sprites[5].getWidth(0) + leftX + (gap >> 1), topY + gap, Graphics.TOP | Graphics.LEFT);
		sprites[5].draw(g, leftX + (sprites[5].getWidth(0) >> 1), topY + gap + (sprites[5].getHeight(0) >> 1), 0);
		game.drawText(g, new StringBuffer().append("").append(bonusCount).append("/").append(3).toString(), Camera.width - leftX, topY + gap, 24);
		sprites[6].draw(g, Camera.width - leftX - sprites[6].getWidth(0) - game.textWidth(new StringBuffer().append("").append(bonusCount).append("/").append(3).toString()), topY + gap + (sprites[6].getHeight(0) >> 1), 0);
		sprites[7].draw(g, leftX + (sprites[5].getWidth(0) >> 1), topY + (gap << 1) + (sprites[7].getHeight(0) >> 1), 0);
		game.drawText(g, game.timeText, sprites[5].getWidth(0) + leftX + (gap >> 1), topY + (gap << 1), Graphics.TOP | Graphics.LEFT);
		game.drawText(g, new StringBuffer().append("\u5206\u6570: ").append(score).toString(), leftX, topY + gap * 3, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills with game.fadeColor and draws the intro text: texts 24 and 25 above and below the
	 * centre in state 8, and text 26 alone in state 9.
	 */
	public void drawIntroText(Graphics g) {
		g.setColor(game.fadeColor);
		g.fillRect(0, 0, Camera.width, Camera.height);
		game.setFont(backgroundSprites);
		g.setColor(65535);
		if (state == 8) {
			game.drawText(g, game.getText(24), Camera.centerX, Camera.centerY, 33);
			game.drawText(g, game.getText(25), Camera.centerX, Camera.centerY, 17);
		} else if (state == 9) {
			game.drawText(g, game.getText(26), Camera.centerX, Camera.centerY, 65);
		}
	}

	/**
	 * Rebuilds the notice dialog on every paint and stores it in dialog, replacing any popup
	 * dialog held there.
	 */
	public void drawInterruptNotice(Graphics g) {
		g.setColor(game.fadeColor);
		g.fillRect(0, 0, Camera.width, Camera.height);
		game.setFont(backgroundSprites);
		dialog = game.createDialog(game, backgroundSprites, "Due to device limitations game will be terminated upon incoming call", 0, 0, Camera.width, Camera.height);
		dialog.draw(g);
	}

	public void drawMessage(Graphics g) {
		g.setColor(game.fadeColor);
		g.fillRect(0, 0, Camera.width, Camera.height);
		g.setColor(65535);
		game.setFont(backgroundSprites);
		game.drawText(g, messageText, Camera.centerX, Camera.centerY, 65);
	}

	String aboutText = "\u5173\u4e8e| \u6e38\u620f\u540d\u79f0\uff1a\u4e50\u514b\u4e50\u514b2(\u67d0\u5382\u5546\u6b63\u7248) | \u7248\u672c\u53f7: V1.0.0 | \u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709| \u5ba2\u670d\u7535\u8bdd: 000-00000000|\u90ae\u7bb1:service@mail.example";

	/**
	 * Draws the visible rows from firstVisibleIndex. The cursor row uses buttonSprites in white;
	 * other rows use iconSprites in a fixed colour, with one label set in red. Each row sits
	 * (index - firstVisibleIndex) * (bottomMargin + 20) below baseY + offsetY.
	 */
	public void paintOverlay(Graphics g) {
		int cursor = menu.getCursorIndex();
		for (int index = firstVisibleIndex; index < firstVisibleIndex + visibleItemCount; index++) {
			if (cursor == index) {
				game.setFont(GameScreen.buttonSprites);
				g.setColor(16777215);
			} else {
				game.setFont(GameScreen.iconSprites);
				g.setColor(5910784);
				if (menuItems[index].toString().equals("\u66f4\u591a\u6e38\u620f")) {
					g.setColor(16711680);
				}
			}
			if (menuItemTypes[index] != 3) {
				drawLabelWithBar(g, (String) menuItems[index], menuItemTypes[index], menu.getValue(index), menu.getMinValue(index), menu.getMaxValue(index), baseX + offsetX, baseY + offsetY + (index - firstVisibleIndex) * (game.bottomMargin + 20), contentWidth);
			} else {
				drawLabelWithBar(g, (String) (String) ((Object[]) (Object[]) menuItems[index])[menu.getValue(index)], menuItemTypes[index], menu.getValue(index), menu.getMinValue(index), menu.getMaxValue(index), baseX + offsetX, baseY + offsetY + (index - firstVisibleIndex) * (game.bottomMargin + 20), contentWidth);
			}
			// Scroll arrows appear above the list when rows are hidden before it and below when
			// rows remain after it.
			if (firstVisibleIndex > 0) {
				game.statusSprites[3].draw(g, (baseX + contentWidth / 2) + offsetX, (baseY - game.statusSprites[3].getHeight(0)) - 10, 0);
			}
			if (firstVisibleIndex + visibleItemCount < menuItems.length) {
				game.statusSprites[4].draw(g, (baseX + contentWidth / 2) + offsetX, (baseY + offsetY + contentHeight + 5) + 10, 0);
			}
		}
	}

	/**
	 * Stages 0 to 8 are run in order; stages 4 and 5 do nothing.
	 */
	public int getLoadSteps() {
		return 9;
	}

	public void loadStage(int stage) {
		switch (stage) {
		case 0:
			backgroundSprites = ResourcePack.readSprites(7168, ResourcePack.getBytes(7170));
			break;
		case 1:
			titleSprites = ResourcePack.readSprites(4099);
			GameScreen.disabledImage = GameScreen.loadImage("mainMenuTitle1");
			menuSprites = ResourcePack.readSprites(4100);
			break;
		case 2:
			backgroundImage = ResourcePack.loadImage(4109);
			break;
		case 3:
			sprites = ResourcePack.readSprites(4098);
			break;
		case 6:
			game.setFont(GameScreen.iconSprites);
			menu = new MenuPanel(this);
			break;
		case 7:
			// initIconLayout reads titleSprites[0], so this stage needs stage 1 to have run first.
			numberSprites = ResourcePack.readSprites(8194);
			game.loadAnimations(8192);
			initIconLayout();
			break;
		case 8:
			// The record after the last level holds maxLevel in byte 0 and, in byte 1, a 1 that
			// sets unlockAll; this code only ever sets unlockAll, never clears it.
			byte[] data = game.openRecord(GameScreen.levelIds[19] + 1);
			if (data != null) {
				game.maxLevel = data[0];
				if (data[1] == 1) {
					game.unlockAll = true;
				}
			}
			buildMainMenu();
			computeLayout();
			menu.setState(1);
			break;
		}
	}

	/**
	 * Callback from the MenuPanel. flags is a bit set: 8 reloads rows and re-centres them
	 * vertically, 32 scrolls to keep the cursor centred, and 1 runs command unless phase is 4.
	 * Phase 3 of commands 7 and 12 applies a changed music or tutorial choice. In state 12
	 * everything is passed on to the game as well.
	 */
	public void handleSoftKey(int flags, int phase, int command, int value) {
		if (state != 12 && command == 7 && (flags & 6) != 0) {
			game.toggleMusic();
		}
		if ((flags & 8) != 0) {
			menuItems = menu.getItems();
			menuItemTypes = menu.getItemTypes();
			visibleItemCount = maxVisibleItems;
			if (menuItems.length < maxVisibleItems) {
				visibleItemCount = menuItems.length;
			}
			// Centres fewer rows inside the full height: with contentHeight 130, 3 rows and pitch
			// 30, offsetY = (130 - 70) / 2 = 30.
			offsetY = (contentHeight - (visibleItemCount * (game.bottomMargin + 20) - 20)) / 2;
			if (state == 2 && phase == 1) {
				game.setSoftKeys(20, -1);
			}
		}
		if ((flags & 32) != 0) {
			// Puts the cursor mid-window, then clamps to the list: with 9 rows, 5 visible and
			// cursor 7, 7 - 2 = 5 becomes 9 - 5 = 4.
			firstVisibleIndex = menu.getCursorIndex() - visibleItemCount / 2;
			if (firstVisibleIndex + visibleItemCount > menuItems.length) {
				firstVisibleIndex = menuItems.length - visibleItemCount;
			}
			if (firstVisibleIndex < 0) {
				firstVisibleIndex = 0;
			}
		}
		if ((flags & 1) != 0) {
			if (phase != 4) {
				switch (command) {
				case 3:
					enterState(3, 0);
					break;
				case 4:
					GameMIDlet.lastMusicPlay = GameScreen.musicOn;
					GameScreen.musicOn = false;
					GameScreen.stopMusic();
					enterState(18, 0);
					break;
				case 5:
					// Same test as the one buildMainMenu uses to choose the label: with no
					// maxLevel and fewer than 20 counted levels, play starts at once; otherwise
					// level select opens.
					if (game.maxLevel == 0 && levelCount != 20) {
						pendingAction = 1;
					} else {
						enterState(11, 0);
					}
					break;
				case 8:
					enterState(4, 15);
					break;
				case 9:
					enterState(4, 16);
					break;
				case 10:
					enterState(4, 17);
					break;
				case 11:
					enterState(13, 0);
					break;
				case 13:
					enterState(17, 0);
					break;
				case 14:
					try {
						GameMIDlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
		if (command == 7 && phase == 3) {
			if (value == 0) {
				game.enableMusic();
				GameScreen.playMusic(0);
			} else {
				game.disableMusic();
				GameScreen.music.stopPlayback(0);
			}
		}
		if (command == 12 && phase == 3) {
			game.toggleTutorial();
		}
		if (state == 12) {
			game.handleSoftKey(flags, phase, command, value);
		}
	}

	/**
	 * Draws one menu row: left cap statusSprites[0], columnCount middle tiles statusSprites[1] and
	 * right cap statusSprites[2], then the centred label and, for sliders (type 2), a 50 px bar
	 * with a knob.
	 */
	public final void drawLabelWithBar(Graphics g, String text, int type, int value, int min, int max, int x, int y, int extra) {
		// Rounds half the height difference using 12-bit fixed point: with a 20 px tile and a 15
		// px cell, ((5 << 12) / 2 + 2048) >> 12 = 3.
		int textYOffset = (game.statusSprites[1].getHeight(0) - game.getCellHeight() << 12) / 2 + 2048 >> 12;
		int zeroOffset = 0;
		int barHalf = game.statusSprites[1].getHeight(0) / 2;
		game.statusSprites[0].draw(g, x, y, 0);
		int textX;
		if (type == 2) {
			textX = (contentWidth - game.textWidth(text) - 50) / 2;
		} else {
			textX = (contentWidth - game.textWidth(text)) / 2 + 1;
		}
		for (int tile = 0; tile < columnCount; tile++) {
			game.statusSprites[1].draw(g, x + GameScreen.digitWidth + tile * GameScreen.charWidth, y, 0);
		}
		game.statusSprites[2].draw(g, x + GameScreen.digitWidth + columnCount * GameScreen.charWidth, y, 0);
		game.drawText(g, text, x + textX, y + textYOffset, 0);
		if (type == 2) {
			g.fillRect(x + contentWidth - 50 - textX, y + barHalf - 1, 50, 3);
			// 3276800 is 50 << 16, so the knob moves value * 50 / (max - min) px in 16.16 fixed
			// point: range 10 and value 4 give 327680 * 4 >> 16 = 20.
			g.fillRect(x + contentWidth - 50 - textX + (3276800 / (max - min) * value >> 16) - 1, y + barHalf - 3, 3, 7);
		}
	}

	public void setFocus(int y) {
		dragAnchorY = y;
	}

	/**
	 * Replaces the default icon points with origins of numberSprites 30 to 36 (menu) and 37 to 42
	 * (level select). All y drifts start at Camera.height minus the title height, and every icon
	 * then gets a first animation.
	 */
	public void initIconLayout() {
		iconLayoutA = new int[] {
				numberSprites[30].originX, numberSprites[30].originY, numberSprites[31].originX, numberSprites[31].originY,
				numberSprites[32].originX, numberSprites[32].originY, numberSprites[33].originX, numberSprites[33].originY,
				numberSprites[34].originX, numberSprites[34].originY, numberSprites[35].originX, numberSprites[35].originY,
				numberSprites[36].originX, numberSprites[36].originY
		};
		iconLayoutB = new int[] {
				numberSprites[37].originX, numberSprites[37].originY, numberSprites[38].originX, numberSprites[38].originY,
				numberSprites[39].originX, numberSprites[39].originY, numberSprites[40].originX, numberSprites[40].originY,
				numberSprites[41].originX, numberSprites[41].originY, numberSprites[42].originX, numberSprites[42].originY
		};
		iconIds = new int[7];
		iconOffsets = new int[14];
		for (int index = 1; index < iconOffsets.length; index += 2) {
			iconOffsets[index] = Camera.height - titleSprites[0].height;
		}
		// Ids are set to -1 first so the duplicate check in randomizeIcon ignores slots not yet
		// filled, as valid ids are 15 to 25.
		for (int index = 0; index < 7; index++) {
			iconIds[index] = -1;
		}
		for (int index = 0; index < 7; index++) {
			randomizeIcon(index);
		}
	}

	/**
	 * Gives icon index an animation id in 15..25 that no other icon holds, then starts it with
	 * frame group iconIds - 15. Eleven ids for seven icons means a free one exists.
	 */
	public void randomizeIcon(int index) {
		int ok = 0;
		Random random = new Random();
		// pick an animation that no other icon is using
		while (ok == 0) {
			// Each try reseeds from the clock, so tries within the same millisecond repeat the
			// same number and the loop continues until the time changes.
			random.setSeed(System.currentTimeMillis());
			ok = 1;
			iconIds[index] = 15 + FixedMath.abs(random.nextInt() % 11);
			for (int other = 0; other < 7; other++) {
				if (index != other && iconIds[index] == iconIds[other]) {
					ok = 0;
				}
			}
		}
		game.startAnimation(iconIds[index], 8192, iconIds[index] - 15);
	}

	/**
	 * Advances each icon; when its animation ends it gets a new one. The drift is read from
	 * game.animDeltaX/Y right after that icon's update, so each icon moves by its own step.
	 */
	public void updateIcons(int delta) {
		for (int index = 0; index < 7; index++) {
			if (!game.updateAnimation(iconIds[index], delta)) {
				randomizeIcon(index);
			}
			iconOffsets[index * 2] += game.animDeltaX;
			iconOffsets[index * 2 + 1] += game.animDeltaY;
		}
	}

	/**
	 * Without layout, clears to black and draws the seven icons in a row 30 px apart at two thirds
	 * of the height. With layout, draws one icon per point of iconLayoutA or iconLayoutB, so level
	 * select shows six. Both shift x by (Camera.width - 240) >> 1 to centre a 240-wide
	 * arrangement.
	 */
	public void drawIcons(Graphics g, boolean showLayout) {
		if (!showLayout) {
			g.setColor(0);
			g.fillRect(0, 0, Camera.width, Camera.height);
			for (int index = 0; index < 7; index++) {
				int x = index * 30 + 10 + iconOffsets[index * 2] + (Camera.width - 240 >> 1);
				int y = Camera.height / 3 * 2 + iconOffsets[index * 2 + 1];
				game.drawAnimation(g, numberSprites, iconIds[index], x, y, 0);
			}
		} else {
			int[] points = null;
			if (state == 2 || state == 4 || state == 3 || state == 14 || state == 13 || state == 17) {
				points = iconLayoutA;
			} else if (state == 11) {
				points = iconLayoutB;
			}
			for (int index = 0; index < points.length / 2; index++) {
				int x = points[index * 2] + iconOffsets[index * 2] + (Camera.width - 240 >> 1);
				int y = points[index * 2 + 1] + iconOffsets[index * 2 + 1];
				game.drawAnimation(g, numberSprites, iconIds[index], x, y, 0);
			}
		}
	}

	/** Shows page 4, the in-game menu, then refreshes its touch zones and viewport. */
	public void open() {
		menu.setState(4);
		refreshSoftkeys();
	}

	/**
	 * Clears keys and touch zones, then sets touch for the state: a full-screen zone 8 so a tap
	 * skips the intro, two arrow zones in level select, and the list viewport in states 2 and 12.
	 */
	public void refreshSoftkeys() {
		game.clearKeys();
		game.removeTouchZone((byte) 8);
		game.removeTouchZone((byte) 2);
		game.removeTouchZone((byte) 5);
		game.removeTouchZone((byte) 18);
		game.resetSoftKeys();
		if (state == 8 || state == 9) {
			game.setTouchActive(false);
			game.addTouchZone(0, 0, Camera.width, Camera.height, (byte) 8);
		} else if (state != 2 && state != 12) {
			if (state == 11) {
				game.removeTouchZone((byte) 2);
				game.removeTouchZone((byte) 5);
				game.removeTouchZone((byte) 20);
				game.removeTouchZone((byte) 22);
				game.removeTouchZone((byte) 21);
				game.removeTouchZone((byte) 18);
				game.setTouchActive(false);
				// Each arrow zone is three sprite widths by three heights, placed one width left
				// of the arrow origin and moved up by 52 px.
				int width = sprites[15].width * 3;
				int height = sprites[15].height * 3;
				int y = titleSprites[0].height - Camera.height + sprites[15].originY - sprites[15].height;
				y -= 52;
				game.addTouchZone(sprites[15].originX - sprites[15].width, y, width, height, (byte) 20);
				game.addTouchZone(sprites[17].originX - sprites[15].width, y, width, height, (byte) 22);
			}
		} else {
			setMenuViewport();
		}
	}

	/**
	 * Makes the whole screen except its bottom 35 px the touch viewport, sent to the game only
	 * when it differs from the cached clip.
	 */
	public void setFullViewport() {
		game.resetSoftKeys();
		game.removeTouchZone((byte) 2);
		game.removeTouchZone((byte) 5);
		game.removeTouchZone((byte) 20);
		game.removeTouchZone((byte) 22);
		game.removeTouchZone((byte) 21);
		game.removeTouchZone((byte) 18);
		game.setTouchActive(true);
		int x = 0;
		int y = 0;
		int width = Camera.width;
		int height = Camera.height - 35;
		if (x != clipX || y != clipY || width != clipWidth || height != clipHeight) {
			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;
			game.setViewport(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Makes the visible rows the touch viewport, from 5 px above the first row down for
	 * visibleItemCount row pitches.
	 */
	public void setMenuViewport() {
		game.resetSoftKeys();
		game.setTouchActive(true);
		int x = baseX + offsetX;
		int y = baseY + offsetY - 5;
		int width = contentWidth;
		int height = visibleItemCount * (game.bottomMargin + 20);
		if (x != clipX || y != clipY || width != clipWidth || height != clipHeight) {
			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;
			game.setViewport(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Maps the drag y to a row: with clipY 100, clipHeight 150, 5 visible rows and a tap at 160, 5
	 * * 60 / 150 = 2, plus firstVisibleIndex. Tapping the highlighted row selects it; another row
	 * only moves the cursor.
	 */
	public void handlePointerSelect() {
		int dragPos = game.getDragPosition();
		game.resetSoftKeys();
		int index = visibleItemCount * (dragPos - clipY) / clipHeight;
		// The rows shown start at firstVisibleIndex, so a tap on a scrolled list picks the row seen.
		index += firstVisibleIndex;
		if (index < 0 || index >= menu.itemCount) {
			return;
		} else {
			if (menu.cursorIndex == index) {
				pressKey(16);
			} else {
				menu.setCursor(index);
			}
		}
	}

	/**
	 * Each 15 px of drag from the anchor pans one step (18 when the drag moves down, 24 when it
	 * moves up) and re-anchors there: anchor 100 and position 117 give delta 17, a pan of 18, and
	 * a new anchor 117.
	 */
	public void handleDrag() {
		int dragPos = game.getDragPosition();
		GameScreen.dragY = dragPos;
		if (dragAnchorY == -1) {
			dragAnchorY = dragPos;
		}
		int delta = dragPos - dragAnchorY;
		GameScreen.dragDelta = delta;
		if (delta > 15 + 0) {
			game.panByKey((byte) 18);
			game.panCamera((byte) 18);
			dragAnchorY = dragPos;
		} else if (delta < -15) {
			game.panByKey((byte) 24);
			game.panCamera((byte) 24);
			dragAnchorY = dragPos;
		}
	}

	static {
		// Depends on Camera.width being set before this class is first initialised.
		centerOffset = (Camera.width - 200) / 2;
	}
}
