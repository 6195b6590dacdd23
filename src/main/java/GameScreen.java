/*
 * Runs a ball-rolling race game on a MIDP canvas as a single state machine. update() and render()
 * dispatch on screenState, while setNextState only records a request that applyStateChange carries
 * out at the start of the next update: it first releases what the old state owns, then prepares
 * the new one. Startup goes through menu loading (5) to the level menu (1), and a chosen level
 * loads step by step (6), with an intro view (3) before the first level. The race (2) ends in
 * results (9) or game over (10), and a failed record write shows an error dialog (11). In the
 * race, the shared balls Vector (element 0 is the player) is moved by steering that tilts the
 * world, split or merged through key 29, and timed through raceStart and totalMillis, while menus,
 * dialogs and the tutorial popup are layered on top through menuOpen, inStartMenu, inQuitMenu and
 * MenuScreen.popupState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseCanvas implements GameInput, Engine {
  /**
   * Steering key codes. setup() always takes its case 46 and sets 20 for left and 22 for right.
   * isLeftSteer and isRightSteer test them as held keys, isLeftPressed and isRightPressed fall
   * back on them for menu navigation, and resetHud gives the bottom corner touch zones the same
   * two ids.
   */
  public static byte keyCodeA;
  public static byte keyCodeB;
  /**
   * Set when a confirm key (8, 34, 21 or left soft) is pressed while the race or pause menu is
   * open, and cleared only in a tick where key 29 is released. While it is set, holding or tapping
   * key 29 neither merges nor splits balls, so the confirm press does not carry over into the
   * race.
   */
  private boolean actionLatch = false;
  /**
   * Blocks merging and splitting while true. updateRace clears it on every level except
   * levelIds[0] and whenever the tutorial option is off, and a popup of type 5 clears it too.
   */
  public static boolean tutorialMode = true;
  /**
   * setup() sets this to true. It selects the jump path driven by key 18 instead of the two steer
   * keys, and lets the tilt coast for 700 ms instead of 350 ms before it decays.
   */
  public static boolean oneKeyControl = false;
  public static MidiPlayer music;
  private boolean introPending = true;
  /**
   * Set by the constructor and returned by getInstance(), which drawSprite and the sector-marker
   * restart in updateRace go through.
   */
  private static BaseCanvas instance;
  /**
   * Created for menu loading by applyStateChange (state 5) and again with the pause-menu panel at
   * level-loading stage 2; set to null when state 1 or 9 is left.
   */
  private MenuScreen hud;
  SpriteFrame[] numberSprites;
  static SpriteFrame[] iconSprites;
  static SpriteFrame[] loadingSprites;
  static SpriteFrame[] buttonSprites;
  SpriteFrame[] digitSprites;
  SpriteFrame[] labelSprites;
  SpriteFrame[] scoreSprites;
  SpriteFrame[] menuSprites;
  static SpriteFrame[] carSprites;
  static SpriteFrame[] pitSprites;
  SpriteFrame[] hudSprites;
  SpriteFrame[] trackSprites;
  SpriteFrame[] counterSprites;
  static int savedLevel;
  SpriteFrame[] markerSprites;
  static SpriteFrame[] wheelSprites;
  static SpriteFrame[] smokeSprites;
  static SpriteFrame[] wreckSprites;
  static SpriteFrame[] flagSprites;
  static SpriteFrame[] tireSprites;
  static SpriteFrame[] sparkSprites;
  static SpriteFrame[] skidSprites;
  static SpriteFrame[] dashSprites;
  /**
   * Last track passed to playMusic. It is kept even while music is off, so resume (event 5, key
   * 35) and the start of a race can replay it. Level-loading stage 39 sets it from the theme.
   */
  static int musicTrack;
  /**
   * Fade phase: 1 lowers fadeAlpha from 255 to 0 over fadeDuration, 3 raises it from 0 to 255, and
   * when fadeTime reaches fadeDuration they become 2 and 4. render draws the overlay in phases 1,
   * 3 and 4.
   */
  int fadeMode;
  int fadeTime;
  int fadeColor = 0;
  int fadeAlpha = 255;
  /**
   * Step counter for both loading states. applyStateChange sets it to 0 on entry and update
   * advances it by one per tick, so each tick does one slice of loading and the progress bar is
   * drawn from it.
   */
  int stage;
  private int fadeDuration = 0;
  public boolean menuLocked = false;
  /**
   * Text ids of the labels on the left and right soft keys, -1 for none. setSoftKeys compares
   * against them, so an unchanged label is not looked up again and its touch zone is not rebuilt.
   */
  int leftSoftKey = -1;
  int rightSoftKey = -1;
  private SpriteFrame[] mainSprites;
  public SpriteFrame[] statusSprites;
  /**
   * Widths taken from statusSprites at menu-loading stage 0. charWidth is the width of the tile
   * that render repeats under a soft-key label, and the divisor for how many tiles a label needs.
   */
  static int digitWidth;
  static int charWidth;
  /**
   * Height of that same tile, left free below the level menu by applyStateChange.
   */
  int bottomMargin;
  int arrowWidth;
  MenuPanel menuPanel;
  boolean menuOpen = false;
  boolean inStartMenu = false;
  boolean inQuitMenu = false;
  String timeText;
  Dialog dialog;
  /**
   * Level ids in play order, indexed by levelIndex from 0 to 19, each a multiple of 1024. An entry
   * keys the level's best-result record in saveResult, selects the TrackView data during loading,
   * and is opened with FixedMath.open when that level is unlocked.
   */
  public static final int[] levelIds = {25600, 21504, 33792, 29696, 17408, 26624, 22528, 34816, 30720, 18432, 27648, 23552, 35840, 31744, 19456, 28672, 24576, 36864, 32768, 20480};
  String[] softKeyLabels = new String[2];
  boolean wrapSoftKeys = false;
  /**
   * Per off-screen sector, numbered 0 bottom, 1 left, 2 right and 3 top as renderRace assigns
   * them: the milliseconds the sector has held off-screen balls. Once a timer passes 20000,
   * updateRace removes the waiting balls in that sector.
   */
  int[] countdownTimers = new int[4];
  /**
   * barPositions are marker offsets from the screen centre. barPixelPositions is the last screen
   * point a marker was drawn at, kept so the expiry animation can still be drawn after the sector
   * empties.
   */
  int[][] barPositions = new int[4][2];
  int[][] barPixelPositions = new int[4][2];
  /**
   * barScores sums the lifetime of the balls in each sector during renderRace. barFrames is the
   * sector's marker animation id: 44 normally, and 45 + i while its expiry animation plays.
   */
  int[] barScores = new int[4];
  int[] barFrames = new int[4];
  /**
   * Five firework objects, created when the finish sequence reaches overlayState 3 and painted
   * only in that phase.
   */
  Assets[] sparkles;
  public int maxLevel = 0;
  boolean unlockAll = false;
  long lastTick = 0L;
  String statusText = "";
  String hintText = "";
  int frameCounter;
  long frameTime;
  int spinCounter;
  long spinTime;
  static int splitCooldown;
  protected Image[] loadingFrames = new Image[3];
  long paintStart;
  long paintTime;
  long updateStart;
  boolean[] keyHeld = new boolean[3];
  /**
   * Horizontal and upward speeds, set to 850 and 2850 by the constructor. Each merge pulse gives
   * them to grounded main balls to throw them toward the player.
   */
  private int gatherVelX;
  private int gatherVelY;
  private int panelHeight = 35;
  /**
   * Refreshed at the end of every update from the canvas's pending soft-key input. softKey holds
   * the kind of input when one is pending.
   */
  public static boolean softKeyPending = false;
  public static byte softKey = -1;
  public static int touchX = -1;
  public static int touchY = -1;
  public static int dragY, dragDelta;
  public static int touchCount = 0;
  /**
   * Jump strength built while charging: 16 per millisecond, capped at 8704, so a full charge takes
   * 544 ms. Each jump spends it and sets it back to 0.
   */
  int jumpCharge = 0;
  boolean loadTick = false;
  boolean loadDone = false;
  int dataId;
  int theme;
  int barHeight = 10;
  private static Dialog sharedDialog = null;
  public static boolean musicOn = false;
  /**
   * Lowered by the frame time on every race tick. A jump sets it to 500, and charging only runs
   * while it is below zero, so a new charge starts about 500 ms after the last jump.
   */
  int jumpCooldown;
  private static boolean loadedOnce = false;
  private static boolean restarting = false;
  SpriteFrame[] progressSprites;
  private int resultMinutes;
  private int resultSeconds;
  private int resultHundredths;
  private int resultCollected;
  private int resultCollectTotal;
  private int resultBonus;
  private int resultPoints;
  private int resultScore;
  private int resultTime;
  private boolean newBestCollected;
  private boolean newBestBonus;
  private boolean newBestPoints;
  private boolean bestTotal;
  private boolean isNewBest;
  Image resultImage;
  CameraView cameraView;
  /**
   * Every body in the race, element 0 being the player. The same Vector object is handed to Ball,
   * Platform, RotatingBody, Attachment, Crate, Chaser, Lift and BallTracker, so it is emptied in
   * place with removeAllElements; a new Vector would leave those classes holding the old one.
   */
  Vector balls = new Vector<>();
  /**
   * rotation is steerSpeed >> 12 and is the world tilt used by movement, the camera and drawing.
   * steerSpeed is its 12-bit fixed-point source, clamped to ±86016 (rotation ±21). steerTimer
   * counts milliseconds since a steer key was last released or the one-key charge last ran.
   */
  public static int rotation;
  public static int steerTimer;
  public static int steerSpeed;
  /**
   * Camera centre in pixels: the player's fixed-point position shifted down by 12 bits and
   * rounded. Level-loading stage 39 replaces these starting values with the track's start point.
   */
  int cameraX = -1212;
  int cameraY = -840;
  /**
   * Frame counter, advanced by renderStage and renderRace and passed to TrackView for its
   * animations.
   */
  private int tick;
  public boolean visible = true;
  /**
   * merging is true while key 29 is held past 500 ms with more than one ball, and while it is set
   * any touching ball is absorbed. mergeTime adds the frame time during merging and times the
   * gather pulse.
   */
  public static boolean merging = false;
  public static int mergeTime;
  private TrackView trackView;
  private int levelId;
  /**
   * Race counters, reset at loading stage 10 and passed to saveResult. collectedCount grows
   * through countCollected, bonusCount through countBonus, berryCount through countBerry and
   * ghostCount through the static incGhost.
   */
  private int collectedCount = 0;
  private int bonusCount = 0;
  private int berryCount = 0;
  private static int ghostCount = 0;
  /**
   * raceStart is the wall-clock time the current running piece of the race began; totalMillis adds
   * up the pieces that have finished.
   */
  private long raceStart = 0L;
  public static long totalMillis = 0L;
  /**
   * Milliseconds key 29 has been held, updated at the end of the race input step.
   */
  private int holdTime;
  private byte[] memoryReserve;
  int[][] matrixA = new int[2][2];
  int[] vecA = new int[2];
  /**
   * True while balls are in split mode 2. updateRace clears it once no ball is left in mode 2, and
   * while it is set renderRace draws three split animations on black instead of the track
   * background.
   */
  public static boolean splitMode = false;
  /**
   * The single pending tutorial message and its phase in updatePopup: 1 waits for the player to
   * settle, 2 opens, 3 shows the text until a key is pressed, 4 closes. While popup is not null,
   * steering and jumping are locked.
   */
  private Level popup;
  private int popupState;
  public SpriteFrame[] popupSprites;
  /**
   * Dialog shared by the tutorial popup text (showMessage) and the record-write error screen
   * (saveRecord).
   */
  private Dialog overlay;
  /**
   * Set by remove() and cleared on every race tick before the merge step.
   */
  static boolean hitStop;
  /**
   * Finish sequence after the goal: 1 waits for the player to settle, 2 raises the goal sprite for
   * 2275 ms, and 3 runs fireworks until overlayTicks passes 11375, then goes to results.
   * overlayTicks counts milliseconds across phases 2 and 3.
   */
  private int overlayState;
  private int overlayTicks;
  private SpriteFrame[] goalSprites;
  private int[] spareValues = new int[4];
  private boolean isDone;
  private LevelBackground menuView;
  /**
   * Current screen state and the state requested for the next update. In nextState, -1 means no
   * change is pending; in screenState, -1 means no state has started yet.
   */
  private int screenState = -1;
  private int nextState = -1;
  /**
   * Index into levelIds of the level chosen in the menu or loaded next.
   */
  private int levelIndex = 0;
  /**
   * isWaiting marks a return to the menu from the results, so the menu preselects the next level.
   * isStarting marks a return after game over. isFirstRun lets the first menu mode show only once.
   */
  private boolean isWaiting = false;
  private boolean isStarting = false;
  private boolean isFirstRun = true;
  private int collectedPoints;
  private int collectTotal;
  public static boolean tutorialOn = true;
  public static int barDir;
  /**
   * When true, update only clears input and render draws a notice. initScreen sets it from
   * isTouchEnabled, which returns true, so the flag stays false.
   */
  private static boolean isScreenWrong = false;
  /**
   * System face, plain style and small size, given as the MIDP Font constants.
   */
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static Image loadingImage = null;
  public static Image bestImage = null;
  public static Image disabledImage = null;

  /**
   * Registers this canvas with Lift and BallTracker, sets the gather speeds, and loads the two
   * images used by the loading and results screens. An image that fails to load stays null, and
   * drawLoading skips a null loading image.
   */
  public GameScreen(MIDlet midlet) {
    super(midlet);
    instance = this;
    Lift.setWorld(this);
    BallTracker.setWorld(this);
    gatherVelX = 850;
    gatherVelY = 2850;
    loadingImage = loadImage("loading");
    bestImage = loadImage("best");
  }

  /**
   * Each side is updated only when its text id changed. A label gets a touch zone 35 pixels high
   * at its screen corner, with id 27 on the left and 29 on the right; these are the codes
   * isLeftSoftPressed and isRightSoftPressed test. -1 clears the label and removes the zone. For
   * example, setSoftKeys(34, 62) after (-1, -1) adds both zones, and repeating the call returns at
   * once.
   */
  public void setSoftKeys(int x, int y) {
    if (leftSoftKey == x && rightSoftKey == y)
      return;
    if (leftSoftKey != x) {
      leftSoftKey = x;
      if (x != -1) {
        softKeyLabels[0] = getText(x);
        addTouchZone(0, Camera.softKeyY, Camera.softKeyWidth, 35, (byte) 27);
      } else {
        softKeyLabels[0] = null;
        removeTouchZone((byte) 27);
      }
    }
    if (rightSoftKey != y) {
      rightSoftKey = y;
      if (y != -1) {
        softKeyLabels[1] = getText(y);
        addTouchZone(Camera.rightSoftKeyX, Camera.softKeyY, Camera.softKeyWidth, 35, (byte) 29);
      } else {
        softKeyLabels[1] = null;
        removeTouchZone((byte) 29);
      }
    }
  }

  /**
   * Only the wrap flag is kept. When it is true, render draws a tiled strip behind each soft-key
   * label.
   */
  public void setSoftKeyBar(SpriteFrame[] font, boolean wrap) {
    this.wrapSoftKeys = wrap;
  }

  /**
   * Handles canvas lifecycle events, then passes each one to BaseCanvas. Event 0 starts up, 1
   * suspends, 5 resumes and 4 relays out after a size change; other events, such as 3, are left to
   * BaseCanvas.
   */
  public void handleEvent(int type) {
    // setup() wires the shared balls Vector and queues state 5. The player is created before
    // anything can call playMusic, and initScreen sizes Camera from the canvas.
    if (type == 0) {
      setup();
      music = new MidiPlayer(this, 5);
      music.setEnabled(true);
      initScreen();
    } else if (type == 1) {
      // The race clock only runs in state 2 with no menu, no finish and no dialog phase, so only
      // then is the running piece added. In every other case it was added already when the clock
      // stopped.
      if (!menuOpen && !isDone && screenState == 2 && MenuScreen.popupState == -1) {
        totalMillis += System.currentTimeMillis() - raceStart;
        timeText = formatTime((int) totalMillis);
      }
      // Suspending the race, the results or the game-over screen opens the in-game menu.
      // keyPressed closes it again when key 35 resumes play while suspended.
      if (screenState == 2 || screenState == 9 || screenState == 10) {
        clearKeys();
        setFrameDelay(35);
        setTickDelay(100);
        menuOpen = true;
        hud.open();
        inStartMenu = false;
        inQuitMenu = false;
        MenuScreen.popupState = -1;
      }
      // Creates the player first if it does not exist yet, so playback can be stopped.
      if (screenState != -1) {
        if (music == null) {
          music = new MidiPlayer(this, 5);
        }
        stopMusic();
      }
    } else if (type != 2) {
      // On resume, music restarts only when no menu is open and the MenuScreen is not in a
      // transition.
      if (type == 5) {
        if (screenState != -1) {
          if (music == null) {
            music = new MidiPlayer(this, 5);
          }
          if (!menuOpen) {
            if (hud != null) {
              if (!hud.transitionActive) {
                stopMusic();
                playMusic(musicTrack);
              }
            } else {
              stopMusic();
              playMusic(musicTrack);
            }
          } else {
            stopMusic();
          }
        }
      } else if (type == 4) {
        // A size change recomputes Camera and the menu layout.
        initScreen();
        relayout();
      }
    }
    super.handleEvent(type);
  }

  public boolean isTutorialOn() {
    return tutorialOn;
  }

  /**
   * Writes a record through writeRecord and returns its result. On failure it sets screenState to
   * 11 directly, without setNextState, so the error screen applies within this update. It shows
   * text 59 in a dialog, and there right soft or key 4 sends event 3.
   */
  public boolean saveRecord(int eventType, byte[] rawInput) {
    if (!writeRecord(eventType, rawInput)) {
      // The dialog is placed from the popup frames, so they are loaded here if nothing has loaded
      // them yet.
      if (popupSprites == null) {
        popupSprites = ResourcePack.readSprites(8195);
        loadAnimations(8193);
      }
      startAnimation(91, 8193, 4);
      setFont(loadingSprites);
      // The box runs from the bottom of frame 4 to the top of frame 5, measured from the screen
      // bottom using the frames' own offsets.
      int yPos = Camera.height + popupSprites[4].getY(0) + popupSprites[4].getHeight(0);
      int xOffset = popupSprites[4].getX(0);
      int height = popupSprites[5].getY(0) - popupSprites[4].getY(0) - popupSprites[4].getHeight(0);
      int width = popupSprites[4].getWidth(0);
      overlay = createDialog(this, loadingSprites, getText(59), xOffset, yPos, width, height);
      setSoftKeys(-1, 18);
      // A write from the in-game menu (教程) leaves the menu, which would put back its soft keys.
      menuOpen = false;
      screenState = 11;
      return false;
    }
    return true;
  }

  /**
   * The tutorial choice is saved as one byte under record 20: 1 for on, 0 for off.
   */
  public void toggleTutorial() {
    tutorialOn = !tutorialOn;
    BaseCanvas.buffer = new byte[1];
    BaseCanvas.bufferPos = 0;
    byte[] data = new byte[1];
    if (tutorialOn) {
      data[0] = 1;
    } else {
      data[0] = 0;
    }
    saveRecord(20, data);
  }

  /**
   * One game tick. Input is read first, then any requested state change is applied before the
   * state's own logic, so a setNextState call takes effect at the start of the next tick. After
   * the state logic, the fade advances and pending soft-key input is routed to the menu.
   */
  public void update() {
    readKeys();
    // When the screen is flagged unusable, input is dropped and the frame counters are reset, so
    // no state logic runs.
    if (isScreenWrong) {
      clearKeys();
      spinTime = 0L;
      spinCounter = 0;
      frameTime = 0L;
      frameCounter = 0;
      return;
    }
    updateStart = System.currentTimeMillis();
    int delta = getDelta();
    applyStateChange();
    switch (screenState) {
      case 1:
        updateMenu(delta);
        break;
      // States 7 and 8 only forward to 3 and 4, so applyStateChange builds the level background
      // one tick later.
      case 7:
        setNextState(3);
        break;
      case 8:
        setNextState(4);
        break;
      // State 3 is the view shown before the first level; when it finishes, the level loads (state
      // 6). updateMenu has already set levelIndex to 0.
      case 3:
        menuView.update(delta);
        if (menuView.isFinished())
          setNextState(6);
        break;
      // State 4 is the view shown after the last level. Clearing isWaiting makes the following
      // menu open without preselecting a next level.
      case 4:
        menuView.update(delta);
        if (menuView.isFinished()) {
          isWaiting = false;
          setNextState(5);
        }
        break;
      // Menu loading: stage 0 loads the shared bar sprites, later stages feed hud.loadStage. The
      // bar in render divides stage by hud.getLoadSteps(), not 50.
      case 5:
        loadTick = true;
        if (!loadTick) {
          return;
        }
        loadTick = false;
        switch (this.stage) {
          case 0:
            statusSprites = ResourcePack.readSprites(1026);
            loadResource(1031);
            digitWidth = statusSprites[0].getWidth(0);
            charWidth = statusSprites[1].getWidth(0);
            bottomMargin = statusSprites[1].getHeight(0);
            arrowWidth = statusSprites[2].getWidth(0);
            if (loadingSprites == null) {
              loadingSprites = ResourcePack.readSprites(7168, ResourcePack.getBytes(7173));
            }
            if (buttonSprites == null) {
              buttonSprites = ResourcePack.readSprites(7168, ResourcePack.getBytes(7171));
            }
            if (iconSprites == null) {
              iconSprites = ResourcePack.readSprites(7168, ResourcePack.getBytes(7172));
            }
            break;
          default:
            break;
        }
        // With 10 load steps, for example, stages 1 to 10 call loadStage 0 to 9, and at stage 10
        // the finish branch below also runs in the same tick.
        if ((this.stage > 0) && (this.stage < hud.getLoadSteps() + 1)) {
          hud.loadStage(this.stage - 1);
        }
        // Loading ends with a storage test: record 21 is written with 50000 bytes and then cleared
        // with null. If the write fails, saveRecord has already switched to the error screen;
        // otherwise the menu opens. Both paths return early and skip this tick's fade and soft-key
        // handling.
        if (this.stage >= hud.getLoadSteps()) {
          popupSprites = ResourcePack.readSprites(8195);
          loadAnimations(8193);
          startAnimation(91, 8193, 4);
          introPending = false;
          if (saveRecord(21, new byte[50000])) {
            saveRecord(21, null);
            setNextState(1);
            setNextState(1);
            return;
          }
          return;
        }
        // stage stops at 38, so hud.getLoadSteps() must stay at or below 38 for the finish branch
        // to be reached.
        if (this.stage < 38)
          this.stage += 1;
        break;
      // Level loading runs one numbered step per tick, from 0 (nothing) to 50. The order matters:
      // the pause-menu panel (1) must exist before MenuScreen is built with it (2), counters and
      // the balls Vector are reset (10) before TrackView is built (15), and TrackView's own steps
      // run from stage 16 until stage 39 reads its start point.
      case 6:
        switch (this.stage) {
          case 1:
            mainSprites = ResourcePack.readSprites(5121);
            menuPanel = new MenuPanel();
            menuPanel.clear();
            // The numbers 0, 2, 3, 7 and 5 are among the values handleSoftKey switches on and that
            // updatePause and the quit dialog compare getSelected() against. The two-choice
            // tutorial entry starts on index 0 when the tutorial is on and on 1 when it is off.
            menuPanel.addEntry(getText(29), 4, 0, 0);
            menuPanel.addEntry(getText(12), 4, 2, 0);
            menuPanel.addEntry(getText(30), 4, 3, 0);
            menuPanel.addEntry(new Object[] { getText(53), getText(54) }, 4, 7, 3, isTutorialOn() ? 0 : 1, 2);
            menuPanel.addEntry(getText(28), 4, 5, 0);
            menuPanel.layout();
            break;
          case 2: {
            hud = new MenuScreen(this, menuPanel);
            // Four rows are visible. The menu is laid out from the text cell height down to the
            // screen bottom.
            hud.menu.setVisibleRows(4);
            int actualHeight = getCellHeight();
            hud.layoutMenu(Camera.centerX, actualHeight, 0, Camera.height - actualHeight);
            break;
          }
          case 3:
            numberSprites = ResourcePack.readSprites(2058);
            counterSprites = ResourcePack.readSprites(2057);
            break;
          case 4:
            hudSprites = ResourcePack.readSprites(2060);
            // Animations 12 to 14 are the split effect that renderRace draws while splitMode is
            // set and updateRace keeps looping.
            loadAnimations(2050);
            startAnimation(12, 2050, 0);
            startAnimation(13, 2050, 1);
            startAnimation(14, 2050, 2);
            break;
          case 5:
            loadAnimations(2052);
            // Ids 44 to 48 are the off-screen marker frames: 44 is the normal frame and 45 +
            // sector the expiry animation. Ids 36 to 43, started here and in the next two stages,
            // are drawn as 36 + barDir, one for each direction 0 to 7.
            startAnimation(44, 2052, 8);
            startAnimation(45, 2052, 9);
            startAnimation(46, 2052, 9);
            startAnimation(47, 2052, 9);
            startAnimation(48, 2052, 9);
            startAnimation(36, 2052, 0);
            break;
          case 6:
            startAnimation(37, 2052, 1);
            startAnimation(38, 2052, 2);
            startAnimation(39, 2052, 3);
            startAnimation(40, 2052, 4);
            break;
          case 7:
            startAnimation(41, 2052, 5);
            startAnimation(42, 2052, 6);
            startAnimation(43, 2052, 7);
            break;
          case 8:
            wreckSprites = ResourcePack.readSprites(2064);
            flagSprites = ResourcePack.readSprites(2065);
            tireSprites = ResourcePack.readSprites(2066);
            sparkSprites = ResourcePack.readSprites(2067);
            skidSprites = ResourcePack.readSprites(2068);
            dashSprites = ResourcePack.readSprites(2062);
            markerSprites = ResourcePack.readSprites(2070);
            wheelSprites = ResourcePack.readSprites(2063);
            smokeSprites = ResourcePack.readSprites(2069);
            Assets.init(this);
            break;
          case 9:
            levelId = levelIds[levelIndex];
            dataId = levelId;
            // levelIndex % 5 picks one of five tile sets and music tracks. For example, level 7
            // gives theme 2 and musicTrack 3.
            theme = (levelIndex % 5);
            break;
          case 10:
            // Stage 10 clears everything a previous race left, including the shared balls Vector,
            // so the first body created afterwards lands at index 0 and becomes the player.
            collectedCount = 0;
            bonusCount = 0;
            berryCount = 0;
            ghostCount = 0;
            Crate.setBalls(balls);
            barFrames = new int[4];
            countdownTimers = new int[4];
            barPositions = new int[4][2];
            barPixelPositions = new int[4][2];
            barScores = new int[4];
            rotation = 0;
            steerSpeed = 0;
            balls.removeAllElements();
            break;
          case 11:
            Chaser.setWorld(this);
            Chaser.setBalls(balls);
            carSprites = ResourcePack.readSprites(2054);
            loadAnimations(2048);
            startAnimation(7, 2048, 0);
            startAnimation(8, 2048, 1);
            startAnimation(9, 2048, 1);
            startAnimation(10, 2048, 1);
            break;
          case 12:
            // Drops any tutorial popup left over from a previous race.
            popup = null;
            break;
          case 13:
            goalSprites = ResourcePack.readSprites(2061);
            loadAnimations(2051);
            startAnimation(35, 2051, 0);
            // isDone must be false before the race starts, or endRun would ignore the goal.
            isDone = false;
            break;
          case 15:
            // TrackView gets the level data id, the shared balls and the theme; its loading
            // continues in the numbered steps below.
            trackView = new TrackView(this, dataId, balls, theme);
            break;
          default:
            break;
        }
        // TrackView's steps run at stages 16 to 15 + TrackView.getLoadSteps(). Stage 39 reads
        // trackView.startX after this stage's step, so those steps have to be done by then.
        if (this.stage > 15) {
          if (this.stage <= 15 + TrackView.getLoadSteps())
            trackView.loadStep();
        }
        if (this.stage == 39) {
          // The player is created at radius 40960, exactly the size below which updateRace ends
          // the run. The track's start coordinates are 12-bit fixed point, so the camera gets them
          // shifted down to pixels.
          createBody(trackView.startX, trackView.startY, 40960);
          cameraX = (trackView.startX >> 12);
          cameraY = (trackView.startY >> 12);
          // Lift and BallTracker receive the Vector only once it holds the player.
          Lift.setBalls(balls);
          BallTracker.setBalls(balls);
          // The clock starts at the end of loading, one tick before state 2 begins.
          raceStart = System.currentTimeMillis();
          // Each race, a restart too, times from zero.
          totalMillis = 0;
          // Each theme selects its background sprites and its race music: themes 2 and 4 use track
          // 3, the others track 1.
          switch (theme) {
            case 0:
              trackSprites = ResourcePack.readSprites(13312);
              musicTrack = 1;
              break;
            case 1:
              trackSprites = ResourcePack.readSprites(12288);
              musicTrack = 1;
              break;
            case 2:
              trackSprites = ResourcePack.readSprites(15360);
              musicTrack = 3;
              break;
            case 3:
              trackSprites = ResourcePack.readSprites(14336);
              musicTrack = 1;
              break;
            case 4:
              trackSprites = ResourcePack.readSprites(11264);
              musicTrack = 3;
              break;
            default:
              break;
          }
        } else if (this.stage > 39) {
          System.gc();
          try {
            Thread.sleep(10L);
          } catch (InterruptedException ex) {}
          // The 512 KiB block is held only on the first level (levelIds[0]) and is dropped when
          // the race state is left.
          if ((this.stage == 49) && (levelId == 25600)) {
            memoryReserve = new byte[524288];
          }
        }
        // Stage 50 starts the race and lays out the race touch zones; resetHud reads mainSprites,
        // which stage 1 loaded.
        if (this.stage == 50) {
          setNextState(2);
          resetHud();
        }
        if (this.stage < 50)
          this.stage += 1;
        break;
      case 2:
        updateRace(delta);
        break;
      case 9:
        updateIntro(delta);
        break;
      // Game over: left soft opens the menu. Right soft runs handleSoftKey as if the quit entry
      // (3) were chosen, which builds its dialog, but the lines after it clear the dialog and menu
      // flags and reload the same level through state 6, so the key restarts the level.
      case 10:
        if ((!menuOpen) && (!inStartMenu) && (!inQuitMenu)) {
          if (isLeftSoftPressed()) {
            menuOpen = true;
            hud.open();
            music.stopPlayback(0);
          } else if (isRightSoftPressed()) {
            handleSoftKey(1, 4, 3, 0);
            isStarting = false;
            isDone = false;
            overlayState = 0;
            menuOpen = false;
            resetHud();
            inQuitMenu = false;
            inStartMenu = false;
            setNextState(6);
            splitMode = false;
          }
          if (isKeyPressed((byte) 4)) {}
          break;
        }
        updatePause(delta);
        break;
      // Record-write error screen: up and down scroll the message, and right soft or key 4 sends
      // event 3. The soft keys are set on every tick so that no other code replaces them.
      case 11:
        updateAnimation(91, delta);
        if ((!isRightSoftPressed()) && (!isKeyPressed((byte) 4))) {
          if (isDownPressed()) {
            overlay.scroll(2);
          } else if (isUpPressed()) {
            overlay.scroll(1);
          }
        } else {
          handleEvent(3);
        }
        setSoftKeys(-1, 18);
        break;
      default:
        break;
    }
    // Fade in and out. With fadeDuration 1000 and fadeTime 250, phase 1 gives 255 - 63 = 192 and
    // phase 3 gives 63. Reaching the duration restores the 100 ms tick delay that setFade raised.
    if (fadeMode != 0) {
      fadeTime += delta;
      if (fadeTime >= fadeDuration) {
        if (fadeMode == 1) {
          fadeMode = 2;
          setTickDelay(100);
        } else if (fadeMode == 3) {
          fadeMode = 4;
          setTickDelay(100);
        }
      } else if (fadeMode == 1) {
        fadeAlpha = (255 - 255 * fadeTime / fadeDuration);
      } else if (fadeMode == 3) {
        fadeAlpha = (255 * fadeTime / fadeDuration);
      }
    }
    // Pending soft-key input goes to the menu. Kind 3 clears the focus. Kind 2 is passed on as a
    // drag while a dialog phase, the info dialog or the error screen is up. Kind 1 selects while
    // the menu is open. Any other case clears the menu focus.
    softKeyPending = hasSoftKey();
    if (softKeyPending) {
      softKey = getSoftKey();
      if ((softKey == 3) && (hud != null))
        hud.setFocus(-1);
      if ((softKey == 2) && ((MenuScreen.popupState == 1) || (inStartMenu) || (screenState == 11))) {
        if (hud != null) {
          hud.handleDrag();
        }
        resetSoftKeys();
      } else if ((softKey == 1) && (menuOpen) && (!inQuitMenu) && (!inStartMenu)) {
        if (hud != null) {
          hud.handlePointerSelect();
        }
      } else if (hud != null) {
        hud.setFocus(-1);
      }
    }
  }

  /**
   * Draws one frame for the current screen state, then the soft-key labels and the fade overlay on
   * top. While the canvas is suspended, only the pause screen is drawn.
   */
  public void render(Graphics g2) {
    if (BaseCanvas.suspended) {
      renderPaused(g2);
      return;
    }
    if (ScreenFlags.changed) {
      ScreenFlags.changed = false;
    }
    g2.setFont(smallFont);
    // Unusable-screen notice, centred with anchor HCENTER | TOP (17).
    if (isScreenWrong) {
      g2.setColor(0);
      g2.fillRect(0, 0, Camera.width, Camera.height);
      g2.setColor(16777215);
      g2.drawString("Please switch", Camera.centerX, Camera.centerY - 10, 17);
      g2.drawString("screen modes.", Camera.centerX, Camera.centerY + 10, 17);
      return;
    }
    paintStart = System.currentTimeMillis();
    switch (screenState) {
    case 1:
      renderStage(g2);
      break;
    case 3:
      menuView.draw(g2);
      break;
    case 4:
      menuView.draw(g2);
      break;
    // Menu-loading bar: an outline, an inner fill inset by 1 pixel, then a fill covering stage /
    // hud.getLoadSteps() of the inner width. With an inner width of 98 and stage 5 of 10, 49
    // pixels are filled.
    case 5:
      g2.setColor(0);
      g2.fillRect(0, 0, Camera.width, Camera.height);
      drawLoading(g2);
      g2.setColor(6645093);
      g2.fillRect(Camera.centerX + progressSprites[0].getX(0), Camera.centerY + progressSprites[0].getY(0) + progressSprites[0].getHeight(0) + 5, progressSprites[0].getWidth(0), barHeight);
      g2.setColor(15132390);
      g2.fillRect(Camera.centerX + progressSprites[0].getX(0) + 1, Camera.centerY + progressSprites[0].getY(0) + progressSprites[0].getHeight(0) + 5 + 1, progressSprites[0].getWidth(0) - 2, barHeight - 2);
      g2.setColor(16235037);
      g2.fillRect(Camera.centerX + progressSprites[0].getX(0) + 1, Camera.centerY + progressSprites[0].getY(0) + progressSprites[0].getHeight(0) + 5 + 1, (progressSprites[0].getWidth(0) - 2) * this.stage / hud.getLoadSteps(), barHeight - 2);
      break;
    // Level loading draws the same bar on a white background, scaled to its 50 stages, so stage 25
    // fills half of it.
    case 6:
      g2.setColor(16777215);
      g2.fillRect(0, 0, Camera.width, Camera.height);
      drawLoading(g2);
      g2.setColor(6645093);
      g2.fillRect(Camera.centerX + progressSprites[0].getX(0), Camera.centerY + progressSprites[0].getY(0) + progressSprites[0].getHeight(0) + 5, progressSprites[0].getWidth(0), barHeight);
      g2.setColor(15132390);
      g2.fillRect(Camera.centerX + progressSprites[0].getX(0) + 1, Camera.centerY + progressSprites[0].getY(0) + progressSprites[0].getHeight(0) + 5 + 1, progressSprites[0].getWidth(0) - 2, barHeight - 2);
      g2.setColor(16235037);
      g2.fillRect(Camera.centerX + progressSprites[0].getX(0) + 1, Camera.centerY + progressSprites[0].getY(0) + progressSprites[0].getHeight(0) + 5 + 1, (progressSprites[0].getWidth(0) - 2) * this.stage / 50, barHeight - 2);
      break;
    case 2:
      renderRace(g2);
      break;
    case 9:
      renderResult(g2);
      break;
    case 10:
      renderEnd(g2);
      break;
    // Error screen: animation 91 anchored at the bottom centre, then the dialog drawn twice,
    // plainly and with statusSprites 3 and 4.
    case 11:
      g2.setColor(0);
      g2.fillRect(0, 0, Camera.width, Camera.height);
      drawAnimation(g2, popupSprites, 91, Camera.centerX, Camera.height, 0);
      overlay.draw(g2);
      overlay.draw(g2, statusSprites[3], statusSprites[4]);
      break;
    default:
      break;
    }
    if (screenState != -1) {
      // While the menu is open its labels are applied on every frame; setSoftKeys returns at once
      // when nothing changed.
      if (menuOpen) {
        setSoftKeys(20, 19);
      }
      if ((hud != null) && (hud.getScreenState() != 10)) {
        setFont(buttonSprites);
      } else if (hud == null) {
        setFont(buttonSprites);
      }
      g2.setColor(65535);
      // Labels are hidden while a dialog opens (phase 0) or closes (phase 2).
      if ((softKeyLabels[0] != null) && (MenuScreen.popupState != 0) && (MenuScreen.popupState != 2)) {
        String prefix = "";
        if (prefix.trim().length() > 0) {
          prefix = prefix + ": ";
        }
        // The left strip repeats statusSprites[1] from x 0 for (label width + 5) / charWidth tiles
        // and ends with statusSprites[2]. A 40-pixel label with 9-pixel tiles gives 5 tiles.
        if (wrapSoftKeys) {
          int wrapWidth = (textWidth(prefix + softKeyLabels[0]) + 5) / charWidth;
          int startX = 0;
          for (int i = 0; i < wrapWidth; i++) {
            statusSprites[1].draw(g2, startX, 2 + Camera.height - statusSprites[1].getHeight(0), 0);
            startX += statusSprites[1].getWidth(0);
          }
          statusSprites[2].draw(g2, startX, 2 + Camera.height - statusSprites[1].getHeight(0), 0);
        }
        drawText(g2, prefix + softKeyLabels[0], 5, Camera.height, 36);
      }
      if ((softKeyLabels[1] != null) && (MenuScreen.popupState != 0) && (MenuScreen.popupState != 2)) {
        String prefix = "";
        if (prefix.trim().length() > 0) {
          prefix = prefix + ": ";
        }
        // The right strip is built leftward from the screen edge, with at least one tile, and ends
        // with statusSprites[0].
        if (wrapSoftKeys) {
          int wrapWidth = Math.max(1, (textWidth(prefix + softKeyLabels[1]) + 5) / charWidth);
          int endX = Camera.width;
          for (int i = 0; i < wrapWidth; i++) {
            endX -= statusSprites[1].getWidth(0);
            statusSprites[1].draw(g2, endX, 2 + Camera.height - statusSprites[1].getHeight(0), 0);
          }
          endX -= statusSprites[0].getWidth(0);
          statusSprites[0].draw(g2, endX, 2 + Camera.height - statusSprites[1].getHeight(0), 0);
        }
        drawText(g2, prefix + softKeyLabels[1], Camera.width - 5, Camera.height, 40);
      }
      // A negative alpha counts as 0, and the mask keeps it within 0 to 255. Phase 4 draws the
      // finished fade and then resets fadeAlpha to 255 for the next fade.
      g2.setColor(fadeColor);
      int alpha = fadeAlpha;
      if (alpha < 0)
        alpha = 0;
      alpha &= 0xFF;
      if ((fadeMode == 1) || (fadeMode == 3)) {
        fillAlpha(g2, 0, 0, 0, Camera.height << 1, Camera.width << 1, 0, alpha);
      }
      else if (fadeMode == 4) {
        fadeAlpha = 255;
        fillAlpha(g2, 0, 0, 0, Camera.height << 1, Camera.width << 1, 0, alpha);
      }
    }
    paintTime = (System.currentTimeMillis() - paintStart);
  }

  /**
   * Pause screen: a black fill and two lines centred across the canvas, meaning "game paused" and
   * "press # to continue". keyPressed resumes only on key code 35 (#). The first line is one font
   * height plus 5 above the middle, the second 5 below it.
   */
  private void renderPaused(Graphics g) {
    int startX = BaseCanvas.canvasHeight / 2 - BaseCanvas.font.getHeight() - 5;
    int endX = BaseCanvas.canvasHeight / 2 + 5;

    g.setFont(BaseCanvas.font);

    g.setColor(0);
    g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);

    g.setColor(16777215);
    String s1 = "游戏已暂停";
    String s2 = "按＃键继续游戏";
    g.drawString(s1, (BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth(s1)) / 2, startX, 20);
    g.drawString(s2, (BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth(s2)) / 2, endX, 20);
  }

  /**
   * Rebuilds the race touch zones for the current Camera size. Zone 8 covers everything above the
   * control bar, 18 the strip between the soft keys, and 20 and 22 the bottom-left and
   * bottom-right corners. These ids are the codes tested as confirm, accelerate (isAccelerating)
   * and left and right steering (keyCodeA, keyCodeB). It reads mainSprites, so level-loading stage
   * 1 must have run.
   */
  private void resetHud() {
    clearKeys();
    removeTouchZone((byte) 8);
    removeTouchZone((byte) 20);
    removeTouchZone((byte) 22);
    removeTouchZone((byte) 18);
    resetSoftKeys();
    setTouchActive(false);
    int bottomY = Camera.height - mainSprites[1].height;
    short centerXOffset = mainSprites[2].width;
    short leftXOffset = mainSprites[2].height;
    bottomY -= 10;
    int rightXOffset = Camera.width - Camera.softKeyWidth * 2 - 2;
    int barWidth = mainSprites[3].height;
    barWidth += 10;
    addTouchZone(Camera.softKeyWidth + 1, bottomY, rightXOffset, barWidth, (byte) 18);
    addTouchZone(0, 0, Camera.width, bottomY, (byte) 8);
    addTouchZone(0, bottomY, centerXOffset, leftXOffset, (byte) 20);
    addTouchZone(Camera.width - centerXOffset, bottomY, centerXOffset, leftXOffset, (byte) 22);
  }

  public void enableMusic() {
    musicOn = true;
  }

  public void disableMusic() {
    musicOn = false;
  }

  /**
   * playMusic still loads tracks while musicOn is false, but it only requests playback when
   * musicOn is true.
   */
  public void toggleMusic() {
    if (musicOn) {
      disableMusic();
    } else {
      enableMusic();
    }
  }

  public boolean isMusicOn() {
    return musicOn;
  }

  /**
   * Track 2 plays once (loop count 1) and the others loop. Nothing happens while the canvas is
   * suspended. music must already exist; handleEvent(0) creates it.
   */
  public static void playMusic(int track) {
    if (BaseCanvas.suspended) {
      return;
    }
    musicTrack = track;
    // The previous track is unloaded before the new one is loaded. An unknown track number leaves
    // nothing loaded, yet it is still requested when music is on.
    music.unload(-1);
    switch (track) {
    case 0:
      music.load(0, 16387, -1, 0);
      break;
    case 1:
      music.load(1, 16386, -1, 0);
      break;
    case 2:
      music.load(2, 16384, 1, 0);
      break;
    case 3:
      music.load(3, 16385, -1, 0);
      break;
    default:
      break;
    }

    if (musicOn) {
      requestMusic(track);
    }
  }

  /**
   * Does nothing when the player has not been created yet.
   */
  public static void stopMusic() {
    if (music != null) {
      music.stopPlayback(0);
    }
  }

  /**
   * Formats milliseconds as minutes:seconds:hundredths. Seconds and hundredths are padded to two
   * digits and minutes are not padded, so 95432 gives 1:35:43 and 5070 gives 0:05:07. Hundredths
   * are truncated, not rounded.
   */
  public String formatTime(int millis) {
    int ms = millis % 1000 / 10;
    int sec = millis / 1000 % 60;
    int min = millis / 1000 / 60;

    String msStr = String.valueOf(ms);
    if (ms < 10) {
      msStr = "0" + msStr;
    }

    String secStr = String.valueOf(sec) + ":" + msStr;
    if (sec < 10) {
      secStr = "0" + secStr;
    }

    return String.valueOf(min) + ":" + secStr;
  }

  /**
   * Draws the total lifetime of all non-purple balls beside the counter icon. The text is placed
   * from the icon's own origin, 8 pixels right of it and centred on it vertically; x and y
   * position only the icon.
   */
  private void renderScores(Graphics g, int x, int y, int w, int h) {
    int _score = 0;
    for (int i = 0; i < balls.size(); i++) {
      if (((Ball) balls.elementAt(i)).color != Ball.colorPurple)
        _score += ((Ball) balls.elementAt(i)).lifetime;
    }
    setFont(numberSprites);
    drawText(g, Integer.toString(_score), counterSprites[0].originX + counterSprites[0].getWidth(0) + 8, counterSprites[0].originY + (counterSprites[0].getHeight(0) >> 1) - (numberSprites[0].getHeight(0) >> 1), 0);
    counterSprites[0].draw(g, x, y, 0);
  }

  /**
   * Appends a new ball to the shared Vector. Loading stage 10 empties it, so the body made at
   * stage 39 becomes element 0, the player.
   */
  public Ball createBody(int x, int y, int radius) {
    Ball ball = new Ball(x, y, radius, this);
    balls.addElement(ball);
    return ball;
  }

  public Ball createBodyWithShape(int x, int y, int size, int angle, int[] history, int normalX, int normalY) {
    Ball object = new Ball(x, y, size, angle, history, normalX, normalY, this);
    balls.addElement(object);
    return object;
  }

  public static BaseCanvas getInstance() { return instance; }

  public void countCollected() { collectedCount += 1; }

  public void countBerry() { berryCount += 1; }

  public boolean isBlocked(int shapeId, int velX, int velY) {
    return trackView.isBlocked(shapeId, velX, velY);
  }

  public boolean isActive(int edgeId) { return trackView.isActive(edgeId);
  }

  /**
   * Decides whether the rectangle (x1, y1) to (x2, y2), seen from camera (camX, camY) and rotated
   * by angle, may be on screen. Each corner is rotated about the screen centre with 12-bit
   * fixed-point sine and cosine, and 2048 is added before the shift to round. The test only
   * rejects: each screen edge is checked against a single corner chosen by the sign of angle, so a
   * box just past a corner can still return true.
   */
  public boolean checkHit(int x1, int y1, int x2, int y2, int camX, int camY, int angle) {
    int _x0 = Camera.centerX;
    int _y0 = Camera.centerY;
    int cosine = FixedMath.cos(angle);
    int sine = FixedMath.sin(angle);
    int left = x1 - camX;
    int top = y1 - camY;
    int right = x2 - camX;
    int bottom = y2 - camY;
    int ax = (left * cosine - top * sine + 2048 >> 12) + _x0;
    int ay = (left * sine + top * cosine + 2048 >> 12) + _y0;
    int bx = (right * cosine - bottom * sine + 2048 >> 12) + _x0;
    int by = (right * sine + bottom * cosine + 2048 >> 12) + _y0;
    int cx = (right * cosine - top * sine + 2048 >> 12) + _x0;
    int cy = (right * sine + top * cosine + 2048 >> 12) + _y0;
    int dx = (left * cosine - bottom * sine + 2048 >> 12) + _x0;
    int dy = (left * sine + bottom * cosine + 2048 >> 12) + _y0;
    if (angle < 0) {
      if (ax > Camera.width)
        return false;
      if (bx < 0)
        return false;
      if (cy > Camera.height)
        return false;
      if (dy < 0)
        return false;
    } else if (angle > 0) {
      if (dx > Camera.width)
        return false;
      if (cx < 0)
        return false;
      if (ay > Camera.height)
        return false;
      if (by < 0) {
        return false;
      }
    } else {
      // Without rotation the edges are compared directly. With centreX 120 and width 240, a box
      // whose left edge is 130 pixels right of the camera gives 250 > 240 and is rejected.
      if (left * 100 / 100 + _x0 > Camera.width)
        return false;
      if (right * 100 / 100 + _x0 < 0)
        return false;
      if (top * 100 / 100 + _y0 > Camera.height)
        return false;
      if (bottom * 100 / 100 + _y0 < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Adds the attachment both to the ball and to TrackView.
   */
  public void attach(Ball ball, Attachment key) {
    ball.addAttachment(key);
    trackView.addAttachment(key);
  }

  public void countBonus() {
    bonusCount += 1;
  }

  /**
   * Ends the run: false goes to state 10, true starts the finish sequence. The isDone guard makes
   * it one-shot, so losing every ball after the finish does not cause a game over.
   */
  public void endRun(boolean reachedGoal) {
    if (isDone) {
      return;
    }
    if (!reachedGoal) {
      isStarting = true;
      setNextState(10);
      // Loads the sprites that the game-over screen and its soft keys draw with; applyStateChange
      // releases them when state 10 is left.
      menuSprites = ResourcePack.readSprites(7168, ResourcePack.getBytes(7170));
      return;
    }
    // The goal stops the clock here. The left-soft pause and event 1 both check isDone, so they do
    // not add this piece a second time.
    totalMillis += System.currentTimeMillis() - raceStart;
    playMusic(2);
    isDone = true;
    setSoftKeys(34, 27);
    // The level's collectible total is taken now and later saved with the result.
    collectTotal = trackView.collected;
    overlayState = 1;
    // Every ball with lifetime above 1 goes to mode 3, and splitMode is turned off.
    splitAll(false);
  }

  /**
   * Only one popup is kept. A level arriving while another is pending is dropped, though a type-5
   * level still ends tutorial mode. Nothing is queued while tutorialOn is false.
   */
  public void addLevel(Level level) {
    if (!tutorialOn)
      return;
    if (popup == null) {
      popup = level;
      popupState = 1;
    }

    if (level.getType() == 5) {
      tutorialMode = false;
    }
  }

  /**
   * A collision handler linking to a ball splits that ball at once (mode 3) if it is in mode 0
   * with lifetime above 1. The handler itself is not used.
   */
  public void link(CollisionHandler handler, Ball ball) {
    splitNow(ball, false);
  }

  /**
   * Only raises hitStop; updateRace clears it again on the next tick before the merge step.
   */
  public void remove(CollisionHandler item) {
    hitStop = true;
  }

  /**
   * Feeds the level menu: down, up, left and right send bits 2, 1, 4 and 8, the confirm keys send
   * 16, right soft sends 32 and left soft sends 64. Left soft sends both 16 and 64, and key 21
   * also sends 64 unless the left label is text 22. While menuLocked, any key except 15 sends 64.
   * pendingAction is reset after it is read, so each action runs once.
   */
  private void updateMenu(int delta) {
    if (!menuLocked) {
      if (isDownPressed()) hud.pressKey(2);
      if (isUpPressed()) hud.pressKey(1);
      if (isLeftPressed()) hud.pressKey(4);
      if (isRightPressed()) hud.pressKey(8);
      if ((isKeyPressed((byte) 8)) || (isKeyPressed((byte) 34)) || (isKeyPressed((byte) 21)) || (isLeftSoftPressed())) hud.pressKey(16);
      if (isRightSoftPressed()) hud.pressKey(32);
      if (isLeftSoftPressed()) hud.pressKey(64);
      if (isKeyPressed((byte) 21))
        if ((softKeyLabels[0] != null) && (!softKeyLabels[0].equals(getText(22)))) hud.pressKey(64);
    } else if ((anyKeyPressed()) && (!isKeyPressed((byte) 15))) {
      hud.pressKey(64);
    }
    hud.update(delta);
    int action = hud.pendingAction;
    if (action == 3) {
      handleEvent(3);
    }
    if (action == 1) {
      int level = hud.getSelectedIndex();
      // The first level goes through its intro view (7, then 3, then 6); any other level loads
      // directly.
      if (level == 0) {
        levelIndex = 0;
        setNextState(7);
      } else {
        levelIndex = level;
        setNextState(6);
      }
    }
    hud.pendingAction = -1;
  }

  /**
   * One race tick. In order: end-of-run checks, menu and dialog input, camera and ball movement,
   * off-screen tracking and expiry, physics, absorbing touching balls, steering, jumping, split
   * and merge through key 29, the popup and finish phases, and finally the camera position.
   */
  private void updateRace(int delta) {
    int jumpLocked = 0;
    int steerLocked = 0;
    // An empty Vector means every ball is gone, so the run ends and the game-over soft keys are
    // set.
    if (balls.size() == 0) {
      setFont(menuSprites);
      endRun(false);
      setSoftKeys(34, 56);
      setSoftKeyBar(menuSprites, false);
      return;
    }
    Ball player = (Ball) balls.elementAt(0);

    // The player is the first ball. A radius below 40960 (10 px once shifted by 12) or an empty
    // list ends the run through endRun(false), which goes to state 10.
    if (player.size < 40960) {
      endRun(false);
      setSoftKeys(34, 56);
      setSoftKeyBar(menuSprites, false);
      return;
    }

    // With the menu open, input goes only to the menu and the race stays frozen.
    if (menuOpen) {
      if ((MenuScreen.popupState == 2) && (!updateAnimation(92, delta))) {
        MenuScreen.popupState = -1;
      }
      if (isDownPressed()) hud.pressKey(2);
      if (isUpPressed()) hud.pressKey(1);
      if (isLeftPressed()) hud.pressKey(4);
      if (isRightPressed()) hud.pressKey(8);
      if ((isKeyPressed((byte) 8)) || (isKeyPressed((byte) 34)) || (isKeyPressed((byte) 21)) || (isLeftSoftPressed())) {
        hud.pressKey(16);
        actionLatch = true;
      }
      if (isRightSoftPressed()) hud.pressKey(32);
      if (isLeftSoftPressed()) { hud.pressKey(64);
      }
      // If the menu closed during these presses, the soft keys set when it closed are kept; they
      // are cleared only while the menu stays open.
      if (!menuOpen) {
        return;
      }
      setSoftKeys(-1, -1);
      return;
    }

    // MenuScreen.popupState is the dialog phase: 0 plays opening animation 90, 1 shows the text (91)
    // and scrolls, 2 plays closing animation 92, and -1 means no dialog.
    if (inStartMenu) {
      // Info dialog: up and down scroll the text. Right soft closes the dialog and reopens the
      // menu, playing closing animation 92 over it.
      if (MenuScreen.popupState == 0) {
        if (!updateAnimation(90, delta)) {
          MenuScreen.popupState = 1;
        }
      }
      else if (MenuScreen.popupState == 1) {
        updateAnimation(91, delta);
      }
      if (!isRightSoftPressed()) {
        if (isDownPressed()) {
          dialog.scroll(2);
        } else if (isUpPressed()) {
          dialog.scroll(1);
        }
      } else {
        menuOpen = true;
        hud.open();
        inStartMenu = false;
        dialog = null;
        music.stopPlayback(0);
        MenuScreen.popupState = 2;
        startAnimation(92, 8193, 5);
        raceStart = System.currentTimeMillis();
      }
      return;
    }
    // Quit dialog: left soft confirms, going to menu loading (5) for entry 5 or reloading the
    // level (6) for entry 3. Right soft returns to the menu.
    if (inQuitMenu) {
      if (MenuScreen.popupState == 0) {
        if (!updateAnimation(90, delta)) {
          MenuScreen.popupState = 1;
        }
      }
      else if (MenuScreen.popupState == 1) {
        updateAnimation(91, delta);
      }
      if (!isRightSoftPressed()) {
        if (isLeftSoftPressed()) {
          menuOpen = false;
          resetHud();
          inQuitMenu = false;
          splitMode = false;
          if (menuPanel.getSelected() == 5) {
            setNextState(5);
          } else if (menuPanel.getSelected() == 3) {
            setNextState(6);
          }
          dialog = null;
        }
      }
      else {
        menuOpen = true;
        hud.open();
        MenuScreen.popupState = 2;
        startAnimation(92, 8193, 5);
        inQuitMenu = false;
        dialog = null;
      }
      return;
    }
    if (isLeftSoftPressed()) {
      menuOpen = true;
      hud.open();
      music.stopPlayback(0);
      // Opening the menu stops the race clock. totalMillis collects the running time in pieces,
      // and raceStart restarts at every resume. Every stop must add now - raceStart exactly once.
      // The goal has already stopped the clock of a finished race.
      if (!isDone) totalMillis += System.currentTimeMillis() - raceStart;
      timeText = formatTime((int) totalMillis);
      stopMusic();
      return;
    }
    // splitMode lasts only while some ball is still in mode 2.
    int sc = 0;

    for (int i = 0; i < balls.size(); i++) {
      if (((Ball) balls.elementAt(i)).getMode() == 2)
        sc++;
    }
    if (sc == 0)
      splitMode = false;
    // A tick in which the right soft key is pressed skips all movement.
    if (isRightSoftPressed()) {
      return;
    }

    if (trackView.getLevelId() != 25600) {
      tutorialMode = false;
    } else if (!isTutorialOn()) {
      tutorialMode = false;
    }

    // Movement follows the tilt: the sine and cosine of -rotation, divided by 500 and 600, are
    // passed to every ball's move. At rotation 0 the sine is 0, so the first argument is 0.
    int deltaAngle = -rotation;
    int edge = FixedMath.cos(deltaAngle);
    int steerCos = -FixedMath.sin(deltaAngle) / 500;
    int e1 = edge / 600;
    // The camera follows the player before TrackView prepares its visible tiles, so the range
    // checked below matches this tick.
    cameraX = (player.posX + 2048 >> 12);
    cameraY = (player.posY + 2048 >> 12);
    player.setRotation(rotation);
    trackView.setCamera(cameraX, cameraY);

    for (int i = 0; i < balls.size(); i++) {
      ((Ball) balls.elementAt(i)).move(steerCos, e1, delta);
    }

    if (splitCooldown > 0) { splitCooldown -= 1;
    }
    // prepare gives the visible tile range. Tiles are 240 pixels, so x1 to x2 and y1 to y2 are its
    // pixel bounds. For tileLeft 2, tileRight 4 and offsetX 0, x runs from 480 to 1200.
    trackView.prepare(tick);
    int hor = trackView.tileLeft;
    int ver = trackView.tileRight;
    int disHor = trackView.tileTop;
    int disVer = trackView.tileBottom;
    int x1 = hor * 240 + trackView.offsetX;
    int x2 = ver * 240 + trackView.offsetX + 240;
    int y1 = disHor * 240 + trackView.offsetY;
    int y2 = disVer * 240 + trackView.offsetY + 240;
    for (int i = 0; i < balls.size(); i++) {
      Ball item = (Ball) balls.elementAt(i);
      int cx = item.posX >> 12;
      int cy = item.posY >> 12;
      // A ball beyond the range is parked in mode 8 unless it is in mode 4 or 5; a side that lies
      // on the map edge does not count. barDir records the ball's direction in eight steps, from 0
      // above, clockwise, to 7 above-left. It is a single shared value, so the last such ball sets
      // it.
      if (((cx < x1) && (hor != 0)) || ((cx > x2) && (ver != trackView.columns - 1)) || ((cy < y1) && (disHor != 0)) || ((cy > y2) && (disVer != trackView.rows - 1))) {
        if ((item.getMode() != 4) && (item.getMode() != 5)) {
          item.setMode(8);

          if (cx < x1) {
            if (cy < y1) {
              barDir = 7;
            } else if (cy > y2) {
              barDir = 5;
            } else
              barDir = 6;
          } else if (cx > x2) {
            if (cy < y1) {
              barDir = 1;
            } else if (cy > y2) {
              barDir = 3;
            } else
              barDir = 2;
          } else if (cy < y1) {
            barDir = 0;
          } else if (cy > y2) {
            barDir = 4;
          }
        }
      } else if (item.getMode() == 1)
      {
        // A mode-1 ball inside the range also becomes mode 8, and the next loop returns every
        // mode-8 ball that is on screen to mode 0.
        item.setMode(8);
      }
    }

    for (int i = 0; i < balls.size(); i++) {
      Ball ball = (Ball) balls.elementAt(i);
      if ((ball.getMode() == 8) && (isBallNearCamera(ball, 0))) {
        ball.setMode(0);
      }
    }
    // barScores come from the previous render. A sector holding off-screen balls counts time.
    // After 20000 ms its waiting balls (mode 1 or 8) are removed, with j-- keeping the index on
    // the element that moved down, and its marker switches to expiry animation 45 + i. When that
    // animation ends it is restarted and the marker goes back to 44.
    for (int i = 0; i < countdownTimers.length; i++) {
      if (barScores[i] != 0) {
        countdownTimers[i] += delta;
        barFrames[i] = 44;
      }
      if (countdownTimers[i] > 20000) {
        for (int j = 0; j < balls.size(); j++) {
          if ((((Ball) balls.elementAt(j)).sector == i) && ((((Ball) balls.elementAt(j)).getMode() == 1) || (((Ball) balls.elementAt(j)).getMode() == 8))) {
            balls.removeElementAt(j--);
          }
        }

        barFrames[i] = (45 + i);
      }
      if (!updateAnimation(barFrames[i], delta)) {
        getInstance().startAnimation(45 + i, 2052, 9);
        barFrames[i] = 44;
      }
    }
    // Physics: between TrackView's update and postUpdate, each ball is ticked with the rotation,
    // and balls in flight are halted instead.
    trackView.update(delta);
    for (int i = 0; i < balls.size(); i++) {
      Ball ball = (Ball) balls.elementAt(i);
      if (!ball.isInFlight()) {
        ball.tick(rotation);
      } else {
        ball.halt();
      }
    }
    trackView.postUpdate();

    // Expiry and physics can both remove balls, so the empty check runs again.
    if (balls.size() == 0) {
      endRun(false);
      setSoftKeys(34, 56);
      setSoftKeyBar(menuSprites, false);
      return;
    }
    hitStop = false;
    trackView.animate(tick);
    // a main ball swallows a touching loose ball
    for (int i1 = 0; i1 < balls.size(); i1++) {
      Ball ball1 = (Ball) balls.elementAt(i1);
      if (ball1.color == Ball.colorYellow) {
        int x1_ = ball1.posX >> 12;
        int y1_ = ball1.posY >> 12;
        int radius1_ = ball1.size >> 12;
        // i2 starts at 1, so the player is never absorbed. Distances are in pixels: the squared
        // distance must be below the squared sum of radii. Balls at (100, 100) with radius 10 and
        // (115, 100) with radius 8 give 225 < 324 and touch. Each main ball absorbs at most one
        // ball per tick, because the inner loop breaks.
        for (int i2 = 1; i2 < balls.size(); i2++) {
          if (i2 != i1) {
            Ball ball2 = (Ball) balls.elementAt(i2);
            int x2_ = ball2.posX >> 12;
            int y2_ = ball2.posY >> 12;
            int radius2_ = ball2.size >> 12;
            // A loose ball must be older than 200 before it can be absorbed, unless merging is
            // on. While merging, any touching ball is absorbed.
            if ((ball2.collisionHandler == null) && (ball1.collisionHandler == null) && (ball2.getMode() != 4) && (ball2.getMode() != 5) && ((x1_ - x2_) * (x1_ - x2_) + (y1_ - y2_) * (y1_ - y2_) < (radius1_ + radius2_) * (radius1_ + radius2_)) && (((ball2.color == Ball.colorPurple) && (ball2.travelled > 200)) || (merging))) {
              ball1.addAttachments(ball2.getAttachments());
              ball1.expand(ball2.lifetime);
              ball1.isSuspended = false;
              ball1.isGrounded = false;
              balls.removeElementAt(i2);
              break;
            }
          }
        }
      }
    }
    if (balls.size() == 0) {
      return;
    }
    // Steering is in 12-bit fixed point: the keys change steerSpeed by 258048 per second, up to
    // 86016 (rotation 21). A 35 ms tick adds 9031, so reaching full tilt from zero takes about ten
    // ticks.
    int maxSteer = 86016;
    // A popup or a finished race locks both steering and jumping.
    if ((popup != null) || (isDone)) {
      jumpLocked = 1;
      steerLocked = 1;
    }
    if (popupState == 1) {
      steerLocked = 1;
      jumpLocked = 1;
    }

    if (isDone) {
      merging = false;
      mergeTime = 0;
    }
    if (steerLocked == 0) {
      if (isRightSteer()) {
        steerSpeed += 258048 * delta / 1000;
      }
      if (isLeftSteer()) {
        steerSpeed -= 258048 * delta / 1000;
      }
    }
    // Releasing one steer key while the other is not held restarts the coast timer.
    if ((wasRightSteer()) && (!isLeftSteer()) || (wasLeftSteer()) && (!isRightSteer())) {
      steerTimer = 0;
    }

    steerTimer += delta;
    if (steerSpeed > maxSteer) {
      steerSpeed = maxSteer;
    }
    if (steerSpeed < -maxSteer) {
      steerSpeed = -maxSteer;
    }
    // With no steer input for 350 ms (700 ms in one-key mode), or at once while locked, steerSpeed
    // returns toward zero at the same rate and stops at zero instead of crossing it.
    if (!oneKeyControl) {
      if (((steerTimer > 350) && (!isRightSteer()) && (!isLeftSteer())) || (steerLocked != 0))
      {
        if (steerSpeed > 0) {
          steerSpeed -= 258048 * delta / 1000;
          if (steerSpeed < 0) {
            steerSpeed = 0;
          }
        } else if (steerSpeed < 0) {
          steerSpeed += 258048 * delta / 1000;
          if (steerSpeed > 0) {
            steerSpeed = 0;
          }
        }
      }
    }
    else if (((steerTimer > 700) && (!isRightSteer()) && (!isLeftSteer())) || (steerLocked != 0))
    {
      if (steerSpeed > 0) {
        steerSpeed -= 258048 * delta / 1000;
        if (steerSpeed < 0) {
          steerSpeed = 0;
        }
      } else if (steerSpeed < 0) {
        steerSpeed += 258048 * delta / 1000;
        if (steerSpeed > 0) {
          steerSpeed = 0;
        }
      }
    }
    // The shift floors, so 9031 gives rotation 2 while -9031 gives -3.
    rotation = (steerSpeed >> 12);

    // jumpCooldown keeps running down even while jumping is locked.
    jumpCooldown -= delta;
    if (jumpLocked == 0) {
      if (!oneKeyControl) {
        // In two-key mode, a jump fires when one steer key is released while the other is held, or
        // when both are released in the same frame. The charge built in jumpCharge is spent and a
        // 500 ms cooldown starts.
        if (((wasRightSteer()) && (isLeftSteer())) || ((wasLeftSteer()) && (isRightSteer())) || ((wasLeftSteer()) && (wasRightSteer())))
        {
          for (int i1 = 0; i1 < balls.size(); i1++) {
            Ball ball = (Ball) balls.elementAt(i1);
            // With more than one ball, each ball loses its alone flag when a jump fires.
            if (balls.size() != 1)
              ball.alone = false;
            // By operator precedence, a ball jumps when it is not purple and touches a wall or the
            // ground, or whenever it is in mode 7 or 6. A mode-6 ball also restarts the split
            // animations when getAnimationFrame(0) is above 0.
            if ((ball.color != Ball.colorPurple) && ((ball.wallHit) || (ball.isGrounded)) || (ball.getMode() == 7) || (ball.getMode() == 6))
            {
              ball.jump(jumpCharge);
            }
            if ((ball.getMode() == 6) && (getAnimationFrame(0) > 0)) {
              startAnimation(12, 2050, 0);
              startAnimation(13, 2050, 1);
              startAnimation(14, 2050, 2);
              ball.jumpFrame = 0;
            }
          }
          jumpCharge = 0;
          jumpCooldown = 500;
        }
        // Holding both steer keys charges the jump once the cooldown has passed. A 35 ms tick adds
        // 560, and the cap of 8704 is reached after 544 ms.
        if ((isLeftSteer()) && (isRightSteer()) && (jumpCooldown < 0)) {
          jumpCharge += delta * 16;
          if (jumpCharge > 8704) {
            jumpCharge = 8704;
          }
        }
      }
      else {
        // One-key mode: releasing key 18 jumps with the charge built while it was held. Holding it
        // also resets steerTimer, so the tilt does not coast back while charging.
        if (wasAccelerating()) {
          for (int i1 = 0; i1 < balls.size(); i1++) {
            Ball ball = (Ball) balls.elementAt(i1);
            if (balls.size() != 1)
              ball.alone = false;
            if ((ball.color != Ball.colorPurple) && ((ball.wallHit) || (ball.isGrounded)) || (ball.getMode() == 7) || (ball.getMode() == 6))
            {
              ball.jump(jumpCharge);
            }
            if ((ball.getMode() == 6) && (getAnimationFrame(0) > 0)) {
              startAnimation(12, 2050, 0);
              startAnimation(13, 2050, 1);
              startAnimation(14, 2050, 2);
              ball.jumpFrame = 0;
            }
          }
          jumpCharge = 0;
          jumpCooldown = 500;
        }

        if ((isAccelerating()) && (jumpCooldown < 0)) {
          jumpCharge += delta * 16;
          if (jumpCharge > 8704) {
            jumpCharge = 8704;
          }
          steerTimer = 0;
        }
      }

      // holdTime holds the key-29 hold length up to the previous frame, because it is updated only
      // after these checks. Above 500 ms the balls merge. From 1 to 500 ms, state-0 balls with
      // count above 1 split, and this also applies on the frame the key is released. actionLatch
      // blocks both until key 29 is released after a menu confirm.
      if ((holdTime > 500) && (!actionLatch) && (!tutorialMode)) {
        if (balls.size() > 1) {
          merging = true;
          mergeTime += delta;
          // mergeTime / 100 % 5 == 0 fires for the first 100 ms of every 500 ms, for example at 0
          // to 99 and 500 to 599. The pull is therefore a repeating pulse, not a constant push.
          if (mergeTime / 100 % 5 == 0) {
            int playerX = player.posX;
            player.isSuspended = false;
            for (int i1 = 0; i1 < balls.size(); i1++) {
              Ball ball = (Ball) balls.elementAt(i1);
              ball.isSuspended = false;
              ball.gathered = true;
              if ((ball.getMode() != 4) && (ball.getMode() != 5) && (ball.color == Ball.colorYellow) && (ball.isGrounded))
              {
                // Grounded main balls are thrown upward and toward the player horizontally. A
                // ball exactly under the player keeps its velocity.
                if (ball.posX > playerX) {
                  ball.velX = -gatherVelX;
                  ball.velY = -gatherVelY;
                } else if (ball.posX < playerX) {
                  ball.velX = gatherVelX;
                  ball.velY = -gatherVelY;
                }
              }
            }
          }
        }
      }
      else if ((holdTime > 0) && (!isKeyDown((byte) 27)) && (!actionLatch) && (!tutorialMode)) {
        for (int i1 = 0; i1 < balls.size(); i1++) {
          Ball ball = (Ball) balls.elementAt(i1);
          if (ball.getMode() == 0) {
            startSplit(ball);
          }
        }
      } else {
        merging = false;
      }

      if (isKeyDown((byte) 29)) {
        holdTime += delta;
      } else {
        holdTime = 0;
      }
    }
    // During split mode, animations 12 to 14 loop, each one restarting when it ends.
    if (splitMode) {
      if (!updateAnimation(12, delta))
        startAnimation(12, 2050, 0);
      if (!updateAnimation(13, delta))
        startAnimation(13, 2050, 1);
      if (!updateAnimation(14, delta)) {
        startAnimation(14, 2050, 2);
      }
    }
    // The popup and finish phases run after physics, so they see this tick's player speed and
    // ground contact.
    updatePopup(delta);
    updateOverlay(delta);
    if (isKeyReleased((byte) 29)) {
      actionLatch = false;
    }
    // After the goal, releasing key 29 goes to the results at once instead of waiting for the
    // fireworks to end.
    if ((isDone) && (isKeyReleased((byte) 29)))
      setNextState(9);
    // The camera is set again, so render uses the player's final position for this tick.
    cameraX = (player.posX + 2048 >> 12);
    cameraY = (player.posY + 2048 >> 12);
    player.setRotation(rotation);
    trackView.setCamera(cameraX, cameraY);
  }

  /**
   * Menu frame: the MenuScreen paints itself and tick advances.
   */
  private void renderStage(Graphics g) {
    hud.paint(g);
    tick += 1;
  }

  /**
   * Game-over screen: a black background with the text meaning "game over" centred, then the
   * in-game menu over a fixed black 240 by 320 area when it is open, then the dialog phases.
   */
  private void renderEnd(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, Camera.width, Camera.height);
    setFont(menuSprites);
    g.setColor(16711935);
    drawText(g, "游戏结束", Camera.centerX, Camera.centerY, 33);

    if (menuOpen) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      hud.paintOverlay(g);
    }

    if ((inStartMenu) || (inQuitMenu))
    {
      if (MenuScreen.popupState == 0) {
        drawAnimation(g, popupSprites, 90, Camera.centerX, Camera.height, 0);
      } else if (MenuScreen.popupState == 1) {
        drawAnimation(g, popupSprites, 91, Camera.centerX, Camera.height, 0);
        dialog.draw(g, statusSprites[3], statusSprites[4]);
      }
    }
  }

  /**
   * Draws the race from back to front: the background or the split animations, shadows, the goal,
   * items, walls, the batched bodies, platforms and objects, the front layer, the balls with
   * off-screen tracking, effects, the top layer, the off-screen markers, the score, the popup, the
   * fireworks, and last the menu or dialogs.
   */
  private void renderRace(Graphics g) {
    if (balls.size() == 0) {
      return;
    }

    trackView.setCamera(cameraX, cameraY);
    if (!splitMode) {
      // Parallax: a background 8 tiles wide scrolls across (columns - 1) * 240 pixels of map, so
      // columns and rows must both be above 1. With a 64-pixel tile, a 240-pixel screen, 10
      // columns and cameraX 1080, backgroundX is -(272 * 1080 / 2160) = -136.
      int width = (trackView.columns - 1) * 240;
      int height = (trackView.rows - 1) * 240;

      int backgroundX = -((8 * trackSprites[0].getWidth(0) - Camera.width) * cameraX / width);
      int backgroundY = -((8 * trackSprites[0].getWidth(0) - Camera.height) * cameraY / height);

      // The offset is wrapped into the tile size by adding or subtracting one tile at a time: -136
      // becomes -72, then -8, then 56.
      int baseX = backgroundX;
      while ((baseX < 0) || (baseX > trackSprites[0].getWidth(0))) {
        if (baseX < 0)
          baseX += trackSprites[0].getWidth(0);
        if (baseX > trackSprites[0].getWidth(0)) {
          baseX -= trackSprites[0].getWidth(0);
        }
      }
      int baseY = backgroundY;
      while ((baseY < 0) || (baseY > trackSprites[0].getHeight(0))) {
        if (baseY < 0)
          baseY += trackSprites[0].getHeight(0);
        if (baseY > trackSprites[0].getHeight(0)) {
          baseY -= trackSprites[0].getHeight(0);
        }
      }

      // Four pieces cover the screen when one tile is at least as wide as the screen; a wider
      // screen needs two more pieces on the right.
      if (Camera.width <= trackSprites[0].getWidth(0)) {
        trackSprites[0].draw(g, baseX, baseY, 0, 0, 0, baseX, baseY);
        trackSprites[0].draw(g, baseX - trackSprites[0].getWidth(0), baseY, 0, trackSprites[0].getWidth(0) - baseX, 0, 0, baseY);
        trackSprites[0].draw(g, baseX - trackSprites[0].getWidth(0), baseY - trackSprites[0].getHeight(0), 0, trackSprites[0].getWidth(0) - baseX, trackSprites[0].getHeight(0) - baseY, 0, 0);
        trackSprites[0].draw(g, baseX, baseY - trackSprites[0].getHeight(0), 0, 0, trackSprites[0].getHeight(0) - baseY, baseX, 0);
      }
      else {
        trackSprites[0].draw(g, baseX, baseY, 0, 0, 0, 0, baseY);
        trackSprites[0].draw(g, baseX - trackSprites[0].getWidth(0), baseY, 0, trackSprites[0].getWidth(0) - baseX, 0, 0, baseY);
        trackSprites[0].draw(g, baseX - trackSprites[0].getWidth(0), baseY - trackSprites[0].getHeight(0), 0, trackSprites[0].getWidth(0) - baseX, trackSprites[0].getHeight(0) - baseY, 0, 0);
        trackSprites[0].draw(g, baseX, baseY - trackSprites[0].getHeight(0), 0, 0, trackSprites[0].getHeight(0) - baseY, 0, 0);
        trackSprites[0].draw(g, baseX + trackSprites[0].getWidth(0), baseY, 0, 0, 0, baseX, baseY);
        trackSprites[0].draw(g, baseX + trackSprites[0].getWidth(0), baseY - trackSprites[0].getHeight(0), 0, 0, trackSprites[0].getHeight(0) - baseY, baseX, 0);
      }
      trackView.paintTiles(g, cameraX, cameraY, rotation, tick);
    } else {
      g.setColor(0);
      g.fillRect(0, 0, Camera.width, Camera.height);
      drawAnimation(g, hudSprites, 12, 30, 0, 0);
      drawAnimation(g, hudSprites, 13, 120, 0, 0);
      drawAnimation(g, hudSprites, 14, 200, 0, 0);
    }

    // renderCamera draws the goal between the shadows and the items.
    trackView.paintShadows(g, cameraX, cameraY, rotation, tick);
    renderCamera(g, cameraX, cameraY, rotation);
    trackView.paintItems(g, cameraX, cameraY, rotation, tick);
    trackView.paintWalls(g, cameraX, cameraY, rotation, tick);

    // Bodies, platforms and objects share one CameraView set to this frame's camera position and
    // rotation. It is flushed after the bodies and after the platforms, and closed with end(g).
    CameraView camera = cameraView;
    camera.begin();
    camera.setGraphics(g);
    camera.setPosition(cameraX, cameraY);
    camera.setRotation(rotation);
    camera.setLayer(0);

    trackView.renderBodies(camera, tick, cameraX, cameraY, rotation);
    camera.flush();
    trackView.renderPlatforms(camera, cameraX, cameraY, rotation, tick);
    camera.flush();
    trackView.renderObjects(camera, tick, cameraX, cameraY, rotation);
    camera.end(g);

    trackView.paintFront(g, cameraX, cameraY, rotation, tick);

    int playerX = ((Ball) balls.elementAt(0)).posX;
    int playerY = ((Ball) balls.elementAt(0)).posY;
    // The marker totals are rebuilt from nothing on every frame.
    for (int i = 0; i < barScores.length; i++) {
      barScores[i] = 0;
      barPositions[i][0] = 0;
      barPositions[i][1] = 0;
    }
    for (int i = 0; i < balls.size(); i++) {
      Ball ball = (Ball) balls.elementAt(i);
      // Each ball draws relative to the camera, given in 12-bit fixed point; isBallNearCamera
      // later reads this offset.
      ball.setOffset(cameraX << 12, cameraY << 12);
      ball.setRotation(rotation);
      ball.draw(g);

      // balls off screen get an indicator on the screen edge they lie beyond
      if ((ball.getMode() == 8) || (ball.getMode() == 1))
      {
        int offsetX = 0;int offsetY = 0;
        g.setColor(16711680);
        // The ball's offset from the player is rotated into screen space. m is the slope of the
        // screen diagonal, shrunk by one marker size, in 12-bit fixed point, and referenceY and
        // flippedY are the heights of the two diagonals at the ball's x. Below both diagonals is
        // sector 0 (bottom), between them is 1 (left) or 2 (right), and above both is 3 (top).
        int dx = (ball.posX >> 12) - (playerX >> 12);
        int dy = (ball.posY >> 12) - (playerY >> 12);
        int sin = FixedMath.sin(rotation);
        int cos = FixedMath.cos(rotation);
        int targetX = (dx * cos - dy * sin >> 12) + Camera.centerX;
        int targetY = (dx * sin + dy * cos >> 12) + Camera.centerY;
        int centerX = targetX - Camera.centerX;
        int centerY = targetY - Camera.centerY;
        int m = (Camera.height - markerSprites[0].getHeight(0) << 12) / (Camera.width - markerSprites[0].getWidth(0));
        int referenceY = (m * (targetX - Camera.centerX) + 2048 >> 12) + Camera.centerY;
        int flippedY = -(m * (targetX - Camera.centerX) + 2048 >> 12) + Camera.centerY;

        // A ball level with the centre, horizontally or vertically, would cause a division by
        // zero, so it gets no sector and adds to no score.
        if (centerX != 0) {
          if (centerY != 0) {
            int _m = (centerX << 12) / centerY;
            int invM = (centerY << 12) / centerX;
            if ((targetY >= referenceY) && (targetY >= flippedY)) {
              // When a ball changes sector, the new sector takes over the old sector's timer, so
              // moving along the edge does not restart the 20-second countdown.
              if (ball.sector != 0) {
                countdownTimers[0] = countdownTimers[ball.sector];
              }
              ball.sector = 0;
              // The marker goes where the line from the centre to the ball meets a box inset by
              // half a marker. For the bottom, that is centreY minus half the marker height down,
              // and dx/dy times that distance across.
              int x = Camera.centerY - markerSprites[0].getHeight(0) / 2;
              int y = _m * x + 2048 >> 12;
              barPositions[0][0] = y;
              barPositions[0][1] = x;
              barScores[0] += ball.lifetime;
            } else if ((targetY >= referenceY) && (targetY <= flippedY)) {
              if (ball.sector != 1) {
                countdownTimers[1] = countdownTimers[ball.sector];
              }
              ball.sector = 1;
              int x = Camera.centerX - markerSprites[0].getWidth(0) / 2;
              int y = invM * x + 2048 >> 12;
              x = -x;
              y = -y;
              barPositions[1][0] = x;
              barPositions[1][1] = y;
              barScores[1] += ball.lifetime;
            } else if ((targetY <= referenceY) && (targetY >= flippedY)) {
              if (ball.sector != 2) {
                countdownTimers[2] = countdownTimers[ball.sector];
              }
              ball.sector = 2;

              int x = Camera.centerX - markerSprites[0].getWidth(0) / 2;
              int y = invM * x + 2048 >> 12;
              barPositions[2][0] = x;
              barPositions[2][1] = y;
              barScores[2] += ball.lifetime;
            } else if ((targetY <= referenceY) && (targetY <= flippedY)) {
              if (ball.sector != 3) {
                countdownTimers[3] = countdownTimers[ball.sector];
              }
              ball.sector = 3;

              int x = Camera.centerY - markerSprites[0].getHeight(0) / 2;
              int y = -(_m * x + 2048 >> 12);
              x = -x;
              barPositions[3][0] = y;
              barPositions[3][1] = x;
              barScores[3] += ball.lifetime;
            }
          }
        }
        if (centerX == 0) {
          if (targetY > referenceY) {
            offsetX = 0;
            offsetY = Camera.centerY - markerSprites[0].getHeight(0) / 2;
          } else {
            offsetX = 0;
            offsetY = -Camera.centerY + markerSprites[0].getHeight(0) / 2;
          }
        }
        if (centerY == 0) {
          if (targetY > referenceY) {
            offsetY = 0;
            offsetX = -Camera.centerX + markerSprites[0].getWidth(0) / 2;
          } else {
            offsetY = 0;
            offsetX = Camera.centerX - markerSprites[0].getWidth(0) / 2;
          }
        }
      }
    }

    trackView.paintEffects(g, cameraX, cameraY, rotation, tick);
    trackView.paintTop(g, cameraX, cameraY, rotation, tick);
    setFont(loadingSprites);

    // Markers: a sector with balls draws the direction animation 36 + barDir, its marker animation
    // and its total. An empty sector keeps drawing its expiry animation (45 to 48) at its last
    // point; otherwise its timer is reset.
    for (int i = 0; i < barPositions.length; i++) {
      if (barScores[i] != 0) {
        int _x = Camera.centerX + barPositions[i][0];
        int _y = Camera.centerY + barPositions[i][1];
        barPixelPositions[i][0] = _x;
        barPixelPositions[i][1] = _y;
        drawAnimation(g, markerSprites, 36 + barDir, _x, _y, 0);
        drawAnimation(g, markerSprites, barFrames[i], _x, _y, 0);
        drawText(g, new StringBuilder().append("").append(barScores[i]).toString(), _x + 10, _y - 8, 0);
      }
      else if ((barFrames[i] < 45) || (barFrames[i] > 48)) {
        countdownTimers[i] = 0;
      } else {
        drawAnimation(g, markerSprites, 36 + barDir, barPixelPositions[i][0], barPixelPositions[i][1], 0);
        drawAnimation(g, markerSprites, barFrames[i], barPixelPositions[i][0], barPixelPositions[i][1], 0);
      }
    }
    renderScores(g, 0, 0, 10, 0);


    renderPopup(g);

    // Fireworks appear only in the last finish phase, after sparkles has been created.
    if ((isDone) && (overlayState == 3)) {
      for (int i = 0; i < 5; i++)
        sparkles[i].paint(g);
    }
    // The paused race shows the time as it stood when the menu opened.
    if (menuOpen)
    {
      setFont(numberSprites);
      drawText(g, "时间: " + timeText, Camera.width - 10, 10, 24);
      if (MenuScreen.popupState == 2) {
        drawAnimation(g, popupSprites, 92, Camera.centerX, Camera.height, 0);
      } else {
        hud.paintOverlay(g);
      }
    }

    if ((inStartMenu) || (inQuitMenu))
    {
      setFont(numberSprites);
      drawText(g, "时间: " + timeText, Camera.width - 10, 10, 24);
      if (MenuScreen.popupState == 0) {
        drawAnimation(g, popupSprites, 90, Camera.centerX, Camera.height, 0);
      } else if (MenuScreen.popupState == 1) {
        drawAnimation(g, popupSprites, 91, Camera.centerX, Camera.height, 0);
        dialog.draw(g, statusSprites[3], statusSprites[4]);
      }
    }

    if (!menuOpen && !inStartMenu && !inQuitMenu) {}
    tick += 1;
  }

  /**
   * Startup wiring: picks the steering keys, hands the shared balls Vector to Ball, Platform,
   * RotatingBody and Attachment, initialises FixedMath, creates the camera view and queues menu
   * loading (state 5). It must run before the first update, since update dispatches on the state
   * queued here.
   */
  public void setup() {
    // The switch is on a constant, so it always takes case 46.
    switch (46) {
    case 10:
      keyCodeA = 17;
      keyCodeB = 16;
      break;
    case 46:
      keyCodeA = 20;
      keyCodeB = 22;
      break;
    default:
      break;
    }

    configure(94);
    Ball.setRegistry(balls);
    FixedMath.init();
    Platform.setBalls(balls);
    RotatingBody.setBodies(balls);
    Attachment.setBalls(balls);
    cameraView = new BasicCameraView();
    setFrameDelay(35);
    setNextState(5);
    oneKeyControl = true;
  }

  /**
   * While the canvas is suspended, only key code 35 (#) resumes it. Resuming closes the menu
   * opened by event 1 and restarts the music. For the race, results and game-over screens it also
   * restores their soft keys, and it restarts raceStart so that the suspended time is not counted.
   */
  public void keyPressed(int keyCode)
  {
    if (BaseCanvas.suspended) {
      if (keyCode != 35) {
        return;
      }
      menuOpen = false;
      BaseCanvas.suspended = false;
      if (musicOn) {
        playMusic(musicTrack);
      }

      // The menu opened on the results and game-over screens too (event 1).
      if (screenState == 2 || screenState == 9 || screenState == 10) {
        resetHud();
        menuPanel.setCursor(0);
        setSoftKeys(34, 62);
        setSoftKeyBar(buttonSprites, false);
        if (isMusicOn()) {
          playMusic(musicTrack);
        }
        if (isDone) {
          setSoftKeys(34, 27);
          setSoftKeyBar(buttonSprites, true);
        }
        if (screenState == 9) {
          setSoftKeys(34, 35);
          setSoftKeyBar(buttonSprites, true);
        } else if (screenState == 10) {
          setSoftKeys(34, 56);
          setSoftKeyBar(menuSprites, false);
        }
        setFrameDelay(35);
        setTickDelay(100);
        raceStart = System.currentTimeMillis();
      }
      return;
    }
    super.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    super.keyReleased(keyCode);
  }

  /**
   * Runs the tutorial popup phases. Phase 1 waits until there is no tilt and the player is slower
   * than 150 or suspended, so the message never opens mid-move. Phase 2 plays opening animation 6,
   * then shows the text in a box from popup frames 8 and 9, anchored at the bottom-right corner.
   * Phase 3 waits for any key. Phase 4 closes, marks the level as shown and frees the slot for
   * addLevel.
   */
  private void updatePopup(int delta)
  {
    if (popup == null)
      return;
    if (balls.size() == 0) {
      return;
    }

    Ball player = (Ball) balls.elementAt(0);
    switch (popupState) {
    case 1:
      if ((rotation == 0) && ((FixedMath.length(player.velX, player.velY) < 150) || (player.isSuspended))) {
        popupState = 2;
        startAnimation(6, 8193, 0);
      }
      break;
    case 2:
      if (!updateAnimation(6, delta)) {
        popupState = 3;
        setFont(loadingSprites);

        int PopX = Camera.width + popupSprites[8].getX(0);
        int PopWidth = popupSprites[8].getWidth(0);

        int PopY = Camera.height + popupSprites[8].getY(0) + popupSprites[8].getHeight(0);
        int PopHeight = popupSprites[9].getY(0) - popupSprites[8].getY(0) - popupSprites[8].getHeight(0);

        showMessage(popup.getText(), PopX, PopY, PopWidth, PopHeight);
        if (popup.getType() == 5) {
          tutorialMode = false;
        }
      }
      break;
    case 3:
      updateAnimation(6, delta);
      if (anyKeyPressed()) {
        popupState = 4;
        startAnimation(6, 8193, 2);
      }
      break;
    case 4:
      if (!updateAnimation(6, delta)) {
        popup.markShown();
        popup = null;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Animation 6 is drawn at the bottom-right corner in phases 2 to 4, and the text only in phase
   * 3.
   */
  private void renderPopup(Graphics g)
  {
    if (popup == null)
      return;
    switch (popupState) {
    case 3:
      drawAnimation(g, popupSprites, 6, Camera.width, Camera.height, 0);
      overlay.draw(g);
      break;
    case 2:
    case 4:
      drawAnimation(g, popupSprites, 6, Camera.width, Camera.height, 0);
      break;
    default:
      break;
    }
  }

  /**
   * Menu and dialog input on the results (9) and game-over (10) screens, handled the same way as
   * the menu part of updateRace.
   */
  private void updatePause(int delta) {
    if (menuOpen) {
      if ((MenuScreen.popupState == 2) && (!updateAnimation(92, delta))) {
        MenuScreen.popupState = -1;
      }
      if (isDownPressed()) hud.pressKey(2);
      if (isUpPressed()) hud.pressKey(1);
      if (isLeftPressed()) hud.pressKey(4);
      if (isRightPressed()) hud.pressKey(8);
      if ((isKeyPressed((byte) 8)) || (isKeyPressed((byte) 34)) || (isKeyPressed((byte) 21)) || (isLeftSoftPressed())) {
        hud.pressKey(16);
        actionLatch = true;
      }
      if (isRightSoftPressed()) hud.pressKey(32);
      if (isLeftSoftPressed()) { hud.pressKey(64);
      }
      if (!menuOpen) {
        return;
      }
      if ((menuPanel.getSelected() == 4) || (menuPanel.getSelected() == 7)) {
        setSoftKeys(-1, -1);
      } else {
        setSoftKeys(-1, -1);
      }

      return;
    }

    if (inStartMenu) {
      if (MenuScreen.popupState == 0) {
        if (!updateAnimation(90, delta)) {
          MenuScreen.popupState = 1;
        }
      }
      else if (MenuScreen.popupState == 1) {
        updateAnimation(91, delta);
      }
      if (!isRightSoftPressed()) {
        if (isDownPressed()) {
          dialog.scroll(2);
        } else if (isUpPressed()) {
          dialog.scroll(1);
        }
      } else {
        menuOpen = true;
        hud.open();
        inStartMenu = false;
        dialog = null;
        music.stopPlayback(0);
        MenuScreen.popupState = 2;
        startAnimation(92, 8193, 5);
        totalMillis += System.currentTimeMillis() - raceStart;
      }
      return;
    }
    if (inQuitMenu) {
      if (MenuScreen.popupState == 0) {
        if (!updateAnimation(90, delta)) {
          MenuScreen.popupState = 1;
        }
      }
      else if (MenuScreen.popupState == 1) {
        updateAnimation(91, delta);
      }
      if (!isRightSoftPressed()) {
        if (isLeftSoftPressed()) {
          menuOpen = false;
          resetHud();
          inQuitMenu = false;
          splitMode = false;
          if (menuPanel.getSelected() == 5) {
            setNextState(5);
          } else if (menuPanel.getSelected() == 3) {
            setNextState(6);
          }
          dialog = null;
        }
      }
      else {
        menuOpen = true;
        hud.open();
        MenuScreen.popupState = 2;
        startAnimation(92, 8193, 5);
        inQuitMenu = false;
        dialog = null;
      }
      return;
    }
  }

  /**
   * Finish sequence, which runs only after endRun(true). Phase 1 waits until the player is
   * grounded, slower than 150 and untilted, then starts the goal animation; splitMode is kept off.
   * Phase 2 freezes grounded balls in mode 9, removing a fifth of their angle each tick (100, 80,
   * 64), and after 2275 ms launches five fireworks. Phase 3 relaunches each finished firework and
   * moves to the results after 11375 ms in all.
   */
  private void updateOverlay(int delta)
  {
    if (!isDone)
      return;
    if (balls.size() == 0) {
      return;
    }

    Ball player = (Ball) balls.elementAt(0);

    switch (overlayState) {
    case 1:
      if ((player.isGrounded) && (FixedMath.length(player.velX, player.velY) < 150) && (rotation == 0)) {
        startAnimation(35, 2051, 0);
        overlayState = 2;
        overlayTicks = 0;
      }
      splitMode = false;
      break;
    case 2:
      updateAnimation(35, delta);
      overlayTicks += delta;
      if (overlayTicks > 2275) {
        overlayState = 3;
        // The first launch value is offset * (i + 3) % 500 + 1200. The int cast of the time can be
        // negative, so the value lies between 701 and 1699.
        int offset = (int) System.currentTimeMillis();
        sparkles = new Assets[5];
        for (int i = 0; i < 5; i++) {
          sparkles[i] = new Assets(this);
          sparkles[i].launch((offset * (i + 3) % 500 + 1200), Camera.centerX, Camera.height / 4, Camera.width, Camera.height / 3 * 2);
        }
      }

      for (int i = 0; i < balls.size(); i++) {
        Ball item = (Ball) balls.elementAt(i);
        if (item.isGrounded) {
          item.setMode(9);
          item.velX = 0;
          item.velY = 0;
          if (item.angle != 0) {
            item.angle -= item.angle / 5;
          }
        }
      }
      break;
    case 3:
      int sy = (int) System.currentTimeMillis();
      for (int i = 0; i < 5; i++) {
        if (sparkles[i].update(delta)) {
          sparkles[i].launch((sy * (i + 3) % 500 + 1200), Camera.centerX, Camera.height / 4, Camera.width, Camera.height / 3 * 2);
        }
      }
      overlayTicks += delta;
      if (overlayTicks > 11375) {
        setNextState(9);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the goal sprite at the track's goal, moved into screen space with the same rotation as
   * the balls. Outside phase 1 it rises into place: off starts at h and shrinks linearly to 0 at
   * 2275 ms. With h 60 at 1137 ms, off is 60 - 29 = 31.
   */
  private void renderCamera(Graphics g, int ax, int ay, int angle)
  {
    if (!isDone) {
      return;
    }

    int x = trackView.getGoalX();
    int y = trackView.getGoalY();
    x -= ax;
    y -= ay;
    int _x = x;
    int _y = y;
    int sin = FixedMath.sin(angle);
    int cos = FixedMath.cos(angle);
    x = (x * cos - y * sin + 2048 >> 12) + Camera.centerX;
    y = (_x * sin + _y * cos + 2048 >> 12) + (Camera.height >> 1);

    if (overlayState != 1) {
      int h = goalSprites[0].getHeight(0) + goalSprites[5].getHeight(0);
      int off = 0;
      if (overlayTicks < 2275)
        off = h - h * overlayTicks / 2275;
      drawAnimation(g, goalSprites, 35, x, y + off, 0);
    }
  }

  /**
   * Results-screen input. Right soft goes to menu loading with isWaiting set, so the menu
   * preselects the next level, or, after the last level, applyStateChange goes on to state 8 and
   * the closing view. Left soft opens the menu.
   */
  private void updateIntro(int delta)
  {
    if ((!menuOpen) && (!inStartMenu) && (!inQuitMenu))
    {
      if (isRightSoftPressed()) {
        setNextState(5);
        isWaiting = true;
      } else if (isLeftSoftPressed()) {
        menuOpen = true;
        hud.open();
        music.stopPlayback(0);
      } else if (isKeyPressed((byte) 4)) {}
    } else {
      updatePause(delta);
    }
  }

  private static void requestMusic(int track)
  {
    music.requestPlay(0, track);
  }

  /**
   * Splits every ball whose lifetime is above 1. When delayed, the balls go to mode 2 and
   * splitMode turns on; otherwise they go to mode 3, splitMode turns off and splitCooldown becomes
   * 5. In the immediate case the split animations restart once for each ball.
   */
  private void splitAll(boolean delayed) {
    for (int i = 0; i < balls.size(); i++) {
      if (delayed) {
        if (((Ball) balls.elementAt(i)).lifetime > 1) {
          ((Ball) balls.elementAt(i)).setMode(2);
          splitMode = delayed;
        }
      } else {
        if (((Ball) balls.elementAt(i)).lifetime > 1) {
          ((Ball) balls.elementAt(i)).setMode(3);
          splitMode = delayed;
          splitCooldown = 5;
        }
        startAnimation(12, 2050, 0);
        startAnimation(13, 2050, 1);
        startAnimation(14, 2050, 2);
      }
    }
  }

  private void startSplit(Ball ball) {
    if (ball.getMode() == 0) {
      if (ball.lifetime > 1) {
        ball.setMode(2);
        splitMode = true;
      }
    }
  }

  private void splitNow(Ball ball, boolean delayed) {
    if (ball.getMode() == 0) {
      if (ball.lifetime > 1) {
        ball.setMode(3);
        splitMode = delayed;
      }
    }
  }

  /**
   * Goes back through menu loading (state 5), not straight to level loading.
   */
  public void restartRace() {
    setNextState(5);
  }

  /**
   * Only records the request. applyStateChange acts on it at the start of the next update, and a
   * later call in the same tick replaces it.
   */
  private void setNextState(int state) {
    nextState = state;
  }

  /**
   * Carries out a pending change in two steps: it releases what the current state owns, then
   * prepares the next state, and only then stores it as screenState. A setNextState call made
   * while preparing, such as state 8 after the last level, replaces the target before it is
   * stored.
   */
  private void applyStateChange() {
    if (nextState != -1) {
      switch (screenState) {
      // Leaving the menu disposes the MenuScreen; level loading builds a new one at stage 2.
      case 1:
        hud.dispose();
        hud = null;
        isWaiting = false;
        isStarting = false;
        break;
      case 3:
        menuView.release();
        menuView = null;
        break;
      case 4:
        menuView.release();
        menuView = null;
        break;
      // Leaving the results frees their images and the pause menu, which level loading builds
      // again.
      case 9:
        resultImage = null;
        FixedMath.release(labelSprites);
        FixedMath.release(scoreSprites);
        FixedMath.release(digitSprites);
        labelSprites = null;
        scoreSprites = null;
        digitSprites = null;
        hud.dispose();
        menuPanel = null;
        hud = null;
        break;
      case 10:
        FixedMath.release(menuSprites);
        menuSprites = null;
        break;
      // Leaving the race frees the track, its sprites, the reserve block and the popups. The balls
      // stay in the Vector until loading stage 10 or the results empty it.
      case 2:
        popup = null;
        overlay = null;
        memoryReserve = null;
        trackView.dispose();
        trackView = null;
        FixedMath.release(carSprites);
        carSprites = null;
        FixedMath.release(markerSprites);
        markerSprites = null;
        FixedMath.release(hudSprites);
        hudSprites = null;
        FixedMath.release(wheelSprites);
        wheelSprites = null;
        FixedMath.release(smokeSprites);
        smokeSprites = null;
        FixedMath.release(pitSprites);
        pitSprites = null;
        FixedMath.release(numberSprites);
        numberSprites = null;
        FixedMath.release(counterSprites);
        counterSprites = null;
        Assets.release();
        FixedMath.release(goalSprites);
        goalSprites = null;
        FixedMath.release(trackSprites);
        trackSprites = null;
        break;
      default:
        break;
      }

      switch (nextState) {
      case 3:
        menuView = new LevelBackground(this);
        menuView.load(0);
        setSoftKeys(27, -1);
        break;
      case 4:
        menuView = new LevelBackground(this);
        menuView.load(1);
        setSoftKeys(27, -1);
        break;
      // Entering level loading resets stage and loads the progress-bar sprites that render draws.
      case 6:
        stage = 0;
        setTickDelay(100);
        progressSprites = ResourcePack.readSprites(1025, ResourcePack.getBytes(1030));
        setSoftKeys(-1, -1);
        break;
      case 5:
        stage = 0;
        hud = new MenuScreen(this);
        progressSprites = ResourcePack.readSprites(1025, ResourcePack.getBytes(1029));
        setSoftKeys(-1, -1);
        break;
      // Entering the menu preselects maxLevel, or 0 when unlockAll is set. The first entry shows
      // mode 10. After the results the next level is preselected in mode 11, or, after level index
      // 19, the target becomes 8. Any other entry uses mode 2.
      case 1: {
        hud.selectedIndex = maxLevel;
        if (unlockAll)
          hud.selectedIndex = 0;
        if (isFirstRun) {
          isFirstRun = false;
          hud.setMode(10);
        } else if (isWaiting) {
          if (levelIndex < 19) {
            hud.selectedIndex = (levelIndex + 1);
            hud.setMode(11);
          } else {
            setNextState(8);
          }
        } else if (isStarting) {
          hud.setMode(2);
        } else {
          hud.setMode(2);
        }
        playMusic(0);
        int actualHeight = hud.menuSprites[0].originY + hud.menuSprites[0].getHeight(0);
        hud.layoutMenu(Camera.centerX, actualHeight, 0, Camera.height - actualHeight - bottomMargin);
        // Coming from the race or the closing view forces mode 2.
        if ((screenState != 2) && (screenState != 4))
          break;
        hud.setMode(2);
        break;
      }
      // Entering the results adds up the lifetime of the non-purple balls as points, empties the
      // Vector, and saves the run before the screen is drawn.
      case 9:
        digitSprites = ResourcePack.readSprites(4098);
        resultImage = ResourcePack.loadImage(4108);
        labelSprites = ResourcePack.readSprites(4097);
        scoreSprites = ResourcePack.readSprites(4096);
        collectedPoints = 0;
        for (int i = 0; i < balls.size(); i++) {
          if (((Ball) balls.elementAt(i)).color != Ball.colorPurple)
            collectedPoints += ((Ball) balls.elementAt(i)).lifetime;
        }
        balls.removeAllElements();
        saveResult((int) totalMillis, collectedCount, collectTotal, bonusCount, collectedPoints, berryCount, ghostCount);
        setSoftKeys(34, 35);
        setSoftKeyBar(buttonSprites, true);
        break;
      case 2:
        setSoftKeys(34, 62);
        setSoftKeyBar(buttonSprites, false);
        playMusic(musicTrack);
        break;
      default:
        break;
      }

      screenState = nextState;
      nextState = -1;
    }
  }

  /**
   * Best values are stored as six ints, 24 bytes, in this order: time, collected, collectTotal,
   * bonus, points and score. The record is keyed by levelId, the level's levelIds entry.
   */
  public void saveResult(int millis, int collected, int collectTotal, int bonus, int points, int berries, int ghosts)
  {
    setSoftKeys(-1, -1);
    timeText = formatTime(millis);
    resultTime = millis;
    resultHundredths = (millis % 1000 / 10);
    resultSeconds = (millis / 1000 % 60);
    resultMinutes = (millis / 1000 / 60);
    resultCollected = collected;
    resultCollectTotal = collectTotal;
    resultBonus = bonus;
    resultPoints = points;
    // For example, 95000 ms, 4 points, 2 collected, 1 ghost and 3 berries give 600 - 95 + 1200 +
    // 20 + 100 + 900 = 2725. Runs longer than 600 s lose from the base of 600.
    int score = resultScore = 600 - millis / 1000 + resultPoints * 300 + resultCollected * 10 + ghosts * 100 + berries * 300;
    int bestTime = resultTime;
    int bestCollected = resultCollected;
    int bestCollectTotal = resultCollectTotal;
    int bestBonus = resultBonus;
    int bestPoints = resultPoints;
    int bestScore = resultScore;

    BaseCanvas.recordStream = openRecord(levelId);
    BaseCanvas.streamPos = 0;
    if (BaseCanvas.recordStream != null) {
      // When openRecord gives no stream, this run's values are written as the bests. A stored time
      // of 0 means no time yet, so any time replaces it.
      int stored = BaseCanvas.readInt();
      if (stored == 0) {
        bestTime = millis;
      } else {
        bestTime = Math.min(millis, stored);
      }
      bestCollected = Math.max(resultCollected, BaseCanvas.readInt());
      bestCollectTotal = Math.max(resultCollectTotal, BaseCanvas.readInt());
      bestBonus = Math.max(resultBonus, BaseCanvas.readInt());
      bestPoints = Math.max(resultPoints, BaseCanvas.readInt());
      bestScore = Math.max(resultScore, BaseCanvas.readInt());
    }
    BaseCanvas.buffer = new byte[24];
    BaseCanvas.bufferPos = 0;
    BaseCanvas.writeInt(bestTime);
    BaseCanvas.writeInt(bestCollected);
    BaseCanvas.writeInt(bestCollectTotal);
    BaseCanvas.writeInt(bestBonus);
    BaseCanvas.writeInt(bestPoints);
    BaseCanvas.writeInt(bestScore);
    saveRecord(levelId, BaseCanvas.buffer);
    if (levelIndex + 1 < 20) {}
    // Progress and the next level's record are written only when this level index plus 1 is above
    // maxLevel.
    if (levelIndex + 1 > maxLevel) {
      byte[] data = new byte[2];
      data[0] = (byte) (levelIndex + 1);
      if (levelIndex + 1 == 20) {
        data[0] = 19;
        data[1] = 1;
      }
      // levelIds[19] + 1 is not a multiple of 1024, unlike every table entry, so this progress
      // key never matches a per-level record. Byte 0 is the next level index, capped at 19. Byte 1
      // is set to 1 only after the last level.
      saveRecord(levelIds[19] + 1, data);
      // The next level's record is seeded with zeros, except its third int: the collectible total,
      // read as a short from that level's data.
      if (levelIndex + 1 != 20) {
        BaseCanvas.buffer = new byte[24];
        BaseCanvas.bufferPos = 0;
        BaseCanvas.writeInt(0);
        BaseCanvas.writeInt(0);
        FixedMath.open(levelIds[(levelIndex + 1)]);
        short w = FixedMath.readShort();
        FixedMath.close();
        BaseCanvas.writeInt(w);
        BaseCanvas.writeInt(0);
        BaseCanvas.writeInt(0);
        BaseCanvas.writeInt(0);
        saveRecord(levelIds[(levelIndex + 1)], BaseCanvas.buffer);
      }
    }
    // Ties count as new bests, since each flag compares the merged best with this run. With a
    // stored time of 80000 and a run of 95000, isNewBest is false.
    isNewBest = (bestTime == millis);
    newBestCollected = (bestCollected == collected);
    newBestBonus = (bestBonus == bonus);
    newBestPoints = (bestPoints == points);
    bestTotal = (bestScore == score);
  }

  /**
   * Results screen: rows at y 72, 112, 152, 192 and 232 for points, collected, bonus, time and
   * score. The first three draw their value, digitSprites[3] and a second number: 10, the level's
   * collectible total, and 3. Each row shows a best badge at x 192 when its flag is set. The rows
   * are hidden while a menu or dialog covers them.
   */
  public void renderResult(Graphics g) {
    String s1 = "";
    g.setColor(15202303);
    g.fillRect(0, 0, Camera.width, Camera.height);
    g.setColor(0);
    if ((!menuOpen) && (!inStartMenu) && (!inQuitMenu)) {
      setFont(scoreSprites);
      s1 = "" + resultPoints;
      drawText(g, s1, 116, 72, 40);
      digitSprites[3].draw(g, 120, 72, 0);
      setFont(labelSprites);
      drawText(g, "10", 124, 72, 20);
      digitSprites[4].draw(g, 48, 72, 0);
      if (newBestPoints)
        g.drawImage(bestImage, 192, 70, 0);

      setFont(scoreSprites);
      s1 = "" + resultCollected;
      drawText(g, s1, 116, 112, 40);
      digitSprites[3].draw(g, 120, 112, 0);
      setFont(labelSprites);
      drawText(g, s1 = "" + resultCollectTotal, 124, 112, 20);
      digitSprites[5].draw(g, 48, 112, 0);
      if (newBestCollected)
        g.drawImage(bestImage, 192, 110, 0);

      setFont(scoreSprites);
      s1 = "" + resultBonus;
      drawText(g, s1, 116, 152, 40);
      digitSprites[3].draw(g, 120, 152, 0);
      setFont(labelSprites);
      drawText(g, "3", 124, 152, 20);
      digitSprites[6].draw(g, 48, 152, 0);
      if (newBestBonus)
        g.drawImage(bestImage, 192, 150, 0);

      setFont(scoreSprites);
      digitSprites[7].draw(g, 48, 192, 0);
      drawText(g, timeText, 120, 192 - getCellHeight() / 2, 17);
      if (isNewBest)
        g.drawImage(bestImage, 192, 190, 0);

      drawText(g, "分数:", 48, 232 - getCellHeight() / 2, 17);
      drawText(g, s1 = "" + resultScore, 120, 232 - getCellHeight() / 2, 17);
      if (bestTotal) {
        g.drawImage(bestImage, 192, 230, 0);
      }
    }
    if (menuOpen) {
      if (MenuScreen.popupState == 2) {
        drawAnimation(g, popupSprites, 92, Camera.centerX, Camera.height, 0);
      } else {
        hud.paintOverlay(g);
      }
    }

    if ((inStartMenu) || (inQuitMenu))
    {
      if (MenuScreen.popupState == 0) {
        drawAnimation(g, popupSprites, 90, Camera.centerX, Camera.height, 0);
      } else if (MenuScreen.popupState == 1) {
        drawAnimation(g, popupSprites, 91, Camera.centerX, Camera.height, 0);
        dialog.draw(g, statusSprites[3], statusSprites[4]);
      }
    }
  }

  public static void incGhost() {
    ghostCount += 1;
  }

  /**
   * State 7 with key 4 toggles the tutorial. State 4 with type bit 2 or 4 toggles the music.
   * Only type 1 with key 4 acts on the dialog states below.
   */
  public void handleSoftKey(int type, int keyCode, int state, int keyChar) {
    if ((state == 7) && (keyCode == 4))
      toggleTutorial();
    if ((state == 4) && ((type & 0x6) != 0))
      toggleMusic();
    if ((type == 1) && (keyCode == 4)) {
      // All dialogs share one box taken from popup frames 4 and 5, narrowed by 20 pixels and moved
      // 10 right when wider than the screen minus 20; popupSprites must already be loaded.
      int MenuY = Camera.height + popupSprites[4].getY(0) + popupSprites[4].getHeight(0);
      int MenuX = popupSprites[4].getX(0);
      int MenuHeight = popupSprites[5].getY(0) - popupSprites[4].getY(0) - popupSprites[4].getHeight(0);
      int MenuWidth = popupSprites[4].getWidth(0);
      if (MenuWidth > Camera.width - 20) {
        MenuWidth -= 20;
        MenuX += 10;
      }
      switch (state) {
      // Resume: closes the menu, restores the race touch zones and the soft keys for the current
      // case (race, finished race, results or game over), and restarts raceStart so that the menu
      // time is not counted.
      case 0:
        menuOpen = false;
        resetHud();
        menuPanel.setCursor(0);
        setSoftKeys(34, 62);
        setSoftKeyBar(buttonSprites, false);
        if (isMusicOn()) {
          playMusic(musicTrack);
        }
        if (isDone) {
          setSoftKeys(34, 27);
          setSoftKeyBar(buttonSprites, true);
        }
        if (screenState == 9) {
          setSoftKeys(34, 35);
          setSoftKeyBar(buttonSprites, true);
        } else if (screenState == 10) {
          setSoftKeys(34, 56);
          setSoftKeyBar(menuSprites, false);
        }
        setFrameDelay(35);
        setTickDelay(100);
        raceStart = System.currentTimeMillis();
        break;
      case 2:
        startAnimation(90, 8193, 3);
        MenuScreen.popupState = 0;
        inStartMenu = true;
        menuOpen = false;
        setSoftKeys(-1, 19);
        setSoftKeyBar(buttonSprites, true);
        setFont(loadingSprites);
        dialog = createDialog(this, loadingSprites, getText(15), MenuX, MenuY, MenuWidth, MenuHeight);
        break;
      // Quit (3) and entry 5 close the menu and show text 58 or 57 with soft keys 22 and 23. The
      // left-soft answer is handled in the quit branch of updateRace or updatePause.
      case 3: case 5:
        startAnimation(90, 8193, 3);
        MenuScreen.popupState = 0;
        inQuitMenu = true;
        menuOpen = false;
        resetHud();
        setSoftKeys(22, 23);
        setSoftKeyBar(buttonSprites, true);
        setFont(loadingSprites);
        dialog = createDialog(this, loadingSprites, getText(state == 5 ? 57 : 58), MenuX, MenuY, MenuWidth, MenuHeight);
        break;
      // Goes to the closing view through state 8, which becomes 4.
      case 6:
        setNextState(8);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Starts a fade. The tick delay rises to 1500 until update finishes the fade, and type 0 clears
   * the overlay alpha.
   */
  public void setFade(int type, int time)
  {
    setTickDelay(1500);
    fadeMode = type;
    fadeTime = 0;
    if (type == 0)
      fadeAlpha = 0;
    fadeDuration = time;
  }

  public int getFadeMode() {
    return fadeMode;
  }

  /**
   * Tests the ball against the screen widened by its radius plus error, using the camera offset
   * from the last renderRace and the current rotation. updateRace returns mode-8 balls that pass
   * this test to mode 0.
   */
  public boolean isBallNearCamera(Ball ball, int error) {
    int dx = (ball.posX >> 12) - (ball.offsetX >> 12);
    int dy = (ball.posY >> 12) - (ball.offsetY >> 12);
    int radius = ball.size >> 12;
    int sin = FixedMath.sin(rotation);
    int cos = FixedMath.cos(rotation);
    int screenX = (dx * cos - dy * sin >> 12) + Camera.centerX;
    int screenY = (dx * sin + dy * cos >> 12) + Camera.centerY;
    if ((screenX < -radius - error) || (screenX > Camera.width + radius + error))
      return false;
    if ((screenY < -radius - error) || (screenY > Camera.height + radius + error))
      return false;
    return true;
  }

  public static void drawSprite(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    getInstance().fillTriangle(g, x1, y1, x2, y2, x3, y3);
  }

  /**
   * Builds the popup dialog. The box is narrowed as in createDialog, and x is moved left by
   * (Camera.width - 240) / 2, which is 60 on a 360-pixel screen. The fixed layout name matches
   * none of the four cases, so y is not changed.
   */
  public void showMessage(String text, int x, int y, int width, int height) {
    if (width > Camera.width - 20) {
      width -= 20;
      x += 10;
    }
    int BaseX = Camera.width - 240 >> 1;
    x -= BaseX;
    if ("s240Taller".equals("s60wide")) {
      y += 52;
    } else if ("s240Taller".equals("s60")) {
      y += 5;
    } else if ("s240Taller".equals("s40short")) {
      y += 54;
    } else if ("s240Taller".equals("s40")) {
      y += 40;
    }
    overlay = new Dialog(this, loadingSprites, text, x, y, width, height, 3);
  }

  /**
   * Makes a dialog in the shared box and first switches the MenuScreen to its full viewport, so
   * hud must exist when this is called.
   */
  public Dialog createDialog(BaseCanvas display, SpriteFrame[] animation, String str, int x, int y, int width, int height) {
    if (width > Camera.width - 20) {
      width -= 20;
      x += 10;
    }
    if ("s240Taller".equals("s40short"))
      y += 10;
    if ("s240Taller".equals("s480"))
      x = Camera.centerX >> 1;
    hud.setFullViewport();
    return new Dialog(display, animation, str, x, y, width, height, 3);
  }

  /**
   * Only key 27 counts; the extra key checks depend on an empty setting and never apply.
   */
  public boolean isLeftSoftPressed() {
    boolean ok = isKeyPressed((byte) 27);
    if ((!ok) && ("".trim().length() > 0)) {
      if ("".trim().equals("3"))
        ok = isKeyPressed((byte) 19);
      if ("".trim().equals("1"))
        ok = isKeyPressed((byte) 17);
    }
    return ok;
  }

  /**
   * Key 29 or key 15; the other checks depend on an empty setting and never apply.
   */
  public boolean isRightSoftPressed() {
    boolean ok = isKeyPressed((byte) 29);
    if ((!ok) && ("".trim().length() > 0)) {
      if ("".trim().equals("9"))
        ok = isKeyPressed((byte) 25);
      if ("".trim().equals("3"))
        ok = isKeyPressed((byte) 19);
    }
    if (!ok)
      ok = isKeyPressed((byte) 15);
    return ok;
  }

  /**
   * Menu navigation fires on the press: up is 1, 30 or 18, down 6, 31 or 24, left 2, 32 or
   * keyCodeA, and right 5, 33 or keyCodeB.
   */
  public boolean isUpPressed() {
    boolean ok = (isKeyPressed((byte) 1)) || (isKeyPressed((byte) 30));
    if (!ok)
      ok = isKeyPressed((byte) 18);
    return ok;
  }

  public boolean isDownPressed() {
    boolean ok = (isKeyPressed((byte) 6)) || (isKeyPressed((byte) 31));
    if (!ok)
      ok = isKeyPressed((byte) 24);
    return ok;
  }

  public boolean isLeftPressed() {
    boolean ok = (isKeyPressed((byte) 2)) || (isKeyPressed((byte) 32));
    if (!ok)
      ok = isKeyPressed(keyCodeA);
    return ok;
  }

  public boolean isRightPressed() {
    boolean ok = (isKeyPressed((byte) 5)) || (isKeyPressed((byte) 33));
    if (!ok)
      ok = isKeyPressed(keyCodeB);
    return ok;
  }

  /**
   * The steer checks look at held keys, while the "was" checks below look for a release in this
   * tick.
   */
  public boolean isLeftSteer() {
    boolean ok = false;
    if (!ok)
      ok = isKeyDown(keyCodeA);
    return ok;
  }

  public boolean isRightSteer() {
    boolean ok = false;
    if (!ok)
      ok = isKeyDown(keyCodeB);
    return ok;
  }

  public boolean wasLeftSteer() {
    boolean ok = false;
    if (!ok)
      ok = isKeyReleased(keyCodeA);
    return ok;
  }

  public boolean wasRightSteer() {
    boolean ok = false;
    if (!ok)
      ok = isKeyReleased(keyCodeB);
    return ok;
  }

  /**
   * Key 18 is the one-key charge key; its release fires the jump.
   */
  public boolean isAccelerating() { return isKeyDown((byte) 18); }

  public boolean wasAccelerating() { return isKeyReleased((byte) 18); }

  /**
   * True when any of the 19 listed keys was pressed in this tick. The popup uses it to close, and
   * the locked menu uses it to advance.
   */
  public boolean anyKeyPressed()
  {
    return (isKeyPressed((byte) 8)) || (isKeyPressed((byte) 27)) || (isKeyPressed((byte) 29)) || (isKeyPressed((byte) 1)) || (isKeyPressed((byte) 6)) || (isKeyPressed((byte) 2)) || (isKeyPressed((byte) 5)) || (isKeyPressed((byte) 16)) || (isKeyPressed((byte) 17)) || (isKeyPressed((byte) 18)) || (isKeyPressed((byte) 19)) || (isKeyPressed((byte) 20)) || (isKeyPressed((byte) 21)) || (isKeyPressed((byte) 22)) || (isKeyPressed((byte) 23)) || (isKeyPressed((byte) 24)) || (isKeyPressed((byte) 25)) || (isKeyPressed((byte) 15)) || (isKeyPressed((byte) 4));
  }

  /**
   * Sizes Camera from the canvas and sets the frame delay: 35 ms, or 50 ms when the screen flag is
   * set. It recomputes the menu layout when the menu is showing or about to show.
   */
  private void initScreen()
  {
    Camera.setSize(getCanvasWidth(), getCanvasHeight());
    isScreenWrong = (!isTouchEnabled());
    if (isScreenWrong) {
      setFrameDelay(50);
    } else {
      setFrameDelay(35);
    }
    if (((hud != null) && (screenState == 1)) || (nextState == 1)) {
      hud.computeLayout();
    }
  }

  private static boolean isTouchEnabled() {
    return true;
  }

  /**
   * Loads "/name.png" from the application's resources. It returns null when the name is null or
   * loading throws.
   */
  public static Image loadImage(String name) {
    Image img = null;
    try {
      if (name != null)
        img = Image.createImage("/" + name + ".png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return img;
  }

  /**
   * Centres the loading image on the canvas, if it loaded.
   */
  public static void drawLoading(Graphics g) {
    if (loadingImage != null)
      g.drawImage(loadingImage, BaseCanvas.canvasWidth - loadingImage.getWidth() >> 1, BaseCanvas.canvasHeight - loadingImage.getHeight() >> 1, 0);
  }
}
