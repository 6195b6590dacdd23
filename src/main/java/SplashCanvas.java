/*
 * Runs its own thread that sleeps 60 ms, repaints synchronously, then advances state 0 or 2, so
 * paint and the tick logic share state, frameCount and stepIndex. paint checks
 * BaseCanvas.suspended first and shows a pause screen while the thread keeps ticking underneath.
 * The constructor loads every image before setPhase(0) and starting the thread. The last
 * frameTable step releases the images and hands the display over. In state 1, pointer presses on
 * the bottom corners become soft-key codes forwarded to keyPressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: the title for 33 ticks, then the logo animation driven by frameTable, then the
 * display goes to GameMIDlet.canvas. State 1 is only entered through setPhase.
 */
public class SplashCanvas extends Canvas implements Runnable{
	private static final int LINE1_TOP = 35;
	private static final int LINE2_TOP = 88;
	private static final int LINE3_TOP = 140;
	/**
	 * drawMenu adds these to the x coordinate, placing the three slots 35, 88 and 140 pixels from
	 * the background's left edge.
	 */
	private static final int[] rowY = {LINE1_TOP, LINE2_TOP, LINE3_TOP};

	private static final int X0 = 16;
	private static final int X1 = X0 - 2;
	private static final int X2 = X0 - 11;
	private static final int X3 = X0 - 15;
	private static final int X4 = X0 - 19;
	private static final int X5 = X0 - 18;
	private static final int X6 = X0 - 14;
	private static final int[] frameOffsets = {X0, X1, X2, X3, X4, X5, X6};

	private static final int R0 = 16;
	private static final int R1 = R0 - 4;
	private static final int R2 = R0 - 14;
	private static final int R3 = R0 - 24;
	private static final int R4 = R0 - 28;
	private static final int[] ringOffsets = {R0, R1, R2, R3, R4};

	private static final int UP = X0 + 2;
	private static final int RIGHT = X0 - 1;
	private static final int DOWN = X0 - 18;
	private static final int LEFT = X0 - 16;
	private static final int[] dirOffsets = {UP, RIGHT, DOWN, LEFT};

	private byte state;
	private int frameCount;

	private Image titleImage;
	private Image logoImage;
	private Image[] starImages;
	private Image soundAskImage;
	private Image logoBgImage;
	private Image[] logoImages;

	private byte stepIndex;
	// per step: {image, y offset} for each of the three rows, then the step duration in ticks
	private static final int[][] frameTable = {
		{2, X6, 0, X6, 1, X6, 12},
		{2, X2, 0, X2, 1, X2, 1},
		{2, X1, 0, X1, 1, X1, 1},
		{2, X0, 0, X0, 1, X0, 1},

		{-1, UP, -1, UP, -1, UP, 1},
		{-1, UP, 05, UP, -1, UP, 1}, 
		{-1, UP, 05, RIGHT, -1, UP, 1}, 
		{-1, UP, 05, DOWN, -1, UP, 1},
		{-1, UP, 05, LEFT, -1, UP, 1},
		{-1, UP, 05, UP, -1, UP, 1},
		{-1, UP, 05, RIGHT, 05,UP,  1}, 
		{-1, UP, 05, DOWN, 05, RIGHT,1},
		
		{05, UP, 05, LEFT, 05, DOWN, 1}, 
		{05, RIGHT, 05,UP, 05, LEFT, 1},
		{05, DOWN, 05, RIGHT, 05,UP, 1},
		{05, LEFT, 05, DOWN, 05, RIGHT, 1},
		{05, UP, 05, LEFT, 05, DOWN, 1},
		{05, RIGHT, 05,UP, 05, LEFT, 1},
		
		{05, DOWN, 2, X0, 05, UP, 1},
		{05, LEFT, 2, X1, 05, RIGHT, 1},
		{05, UP, 2, X2, 05, DOWN, 1},
		{05, RIGHT, 2, X3, 05, LEFT, 1},
		{05, DOWN, 2, X4, 05, UP, 1},
		{05, LEFT, 2, X5, 05, RIGHT, 1},
		
		{3, X0, 2, X6, 05, DOWN, 1},
		{3, X1, 2, X6, 05, LEFT, 1},
		{3, X2, 2, X6, 05, UP, 1},
		{3, X3, 2, X6, 05, RIGHT, 1},
		{3, X4, 2, X6, 05, DOWN, 1},
		{3, X5, 2, X6, 05, LEFT, 1},
		
		{4, X0, 2, X6, 3, X6, 1},
		{4, X1, 2, X6, 3, X6, 1},
		{4, X2, 2, X6, 3, X6, 1},
		{4, X6, 2, X6, 3, X6, 25},
	};

	private int pointerX;
	private int pointerY;
	private int touchAction;

	/**
	 * All splash layout uses these fixed sizes, not the canvas's reported size.
	 */
	private int screenWidth = 240;
	private int screenHeight = 320;

	public static int loadCount = 0;

	public SplashCanvas()
	{
		super();
		setFullScreenMode(true);
		loadImages();
		setPhase(0);
		new Thread(this).start();
	}

	private void loadImages()
	{
		titleImage = loadImage("/mainMenuTitle1.png");
		logoImage = loadImage("/mobile/logo2.png");
		starImages = new Image[2];
		for (int i = 0; i < starImages.length; i++) {
			starImages[i] = loadImage("/mobile/star" + (i + 1) + ".png");
		}
		soundAskImage = loadImage("/mobile/soundAsk.png");
		logoBgImage = loadImage("/mobile/logoBg.png");
		logoImages = new Image[8];
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = loadImage("/mobile/logo" + i + ".png");
		}
	}

	public void releaseImages()
	{
		titleImage = null;
		logoImage = null;
		for (int i = 0; i < starImages.length; i++) {
			starImages[i] = null;
		}
		starImages = null;
		soundAskImage = null;
		logoBgImage = null;
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		logoImages = null;
	}

	/**
	 * Resets frameCount so the new phase counts ticks from zero; stepIndex is left as it was.
	 */
	public void setPhase(int phase) {
		state = (byte)phase;
		frameCount = 0;
	}

	protected void paint(Graphics g)
	{
		if(BaseCanvas.suspended){
			drawPaused(g);
			return;
		}
		g.setColor(0xffff00);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (state)
		{
		case 0:
			drawTitle(g);
			break;
		case 1:
			drawSoundAsk(g);
			break;
		case 2:
			drawMenu(g);
			break;
		}
	}
	
	  /**
	   * This uses BaseCanvas sizes and font, not this canvas's fixed 240 x 320.
	   */
	  private void drawPaused(Graphics g){
			int mGameTextY1 = BaseCanvas.canvasHeight/2 - BaseCanvas.font.getHeight() - 5;
			int mGameTextY2 = BaseCanvas.canvasHeight/2 + 5;
			
			g.setFont(BaseCanvas.font);
			g.setColor(0x000000);
			g.fillRect(0,  0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
			g.setColor(0xffffff);
			String sta =  "游戏已暂停";
			String end =  "按＃键继续游戏";
			
			// Each line is centred horizontally; the first ends 5 px above the middle and the
			// second starts 5 px below it.
			g.drawString(sta,  (BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth(sta)) / 2, mGameTextY1, Graphics.LEFT | Graphics.TOP);
			g.drawString(end,  (BaseCanvas.canvasWidth - BaseCanvas.font.stringWidth(end)) / 2, mGameTextY2, Graphics.LEFT | Graphics.TOP);
	  }

	private void drawTitle(Graphics g)
	{
		fillScreen(g, 0x000000);
		int soundAskHeight = 6;
		
		
		 int hpad = 32;

		int width = logoImage.getWidth();
		// The logo is centred on the screen, with the title above it and a 32 px gap. Example: a
		// 100 x 60 logo gives left 70 and top 130, and a 40 px tall title gets top 130 - 72 = 58.
		int left = (screenWidth - width) >> 1;
		int top = (screenHeight - logoImage.getHeight()) >> 1;
		g.drawImage(logoImage, left, top, Graphics.LEFT | Graphics.TOP);
		
		
		int left2 = (screenWidth - titleImage.getWidth()) >> 1;
		int top2 = top - (titleImage.getHeight() + hpad );
		
		g.drawImage(titleImage, left2, top2, Graphics.LEFT | Graphics.TOP);
	}

	private void drawSoundAsk(Graphics g)
	{
		drawTitle(g);
		g.drawImage(soundAskImage, (screenWidth - soundAskImage.getWidth()) >> 1, screenHeight - soundAskImage.getHeight(), Graphics.LEFT | Graphics.TOP);
	}

	private void drawMenu(Graphics g)
	{
		int drawX = (screenWidth - logoBgImage.getWidth()) >> 1;
		int drawY = (screenHeight - logoBgImage.getHeight()) >> 1;

		fillScreen(g, 0x000000);
		g.drawImage(logoBgImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);

		int offset = 0;
		// Slots are drawn in the order 2, 1, 0, so slot 0 lands on top where they overlap.
		for (int i = 2; i >= 0; i--) {
			if (frameTable[stepIndex][i * 2] == -1)
				continue;
			offset = rowY[i];
			switch (frameTable[stepIndex][i * 2]) {
			case 3:
				offset = rowY[0];
				break;
			case 4:
				offset = rowY[2];
				break;
			}
			if (frameTable[stepIndex][i * 2] == 5) {
				int[] diff = {0, -1, -1};
				// The offset picks the variant: UP (18) draws logoImages[6] top-aligned at y 73,
				// RIGHT (15) draws logoImages[5] centred at y 100, and DOWN (-2) draws
				// logoImages[7] at y 72. LEFT (0) matches none, so that slot stays empty for the
				// step.
				if (frameTable[stepIndex][i * 2 + 1] == dirOffsets[0]) {
					g.drawImage(logoImages[6], drawX + offset + diff[i], drawY + 73, Graphics.HCENTER | Graphics.TOP);
				} else if (frameTable[stepIndex][i * 2 + 1] == dirOffsets[1]) {
					g.drawImage(logoImages[frameTable[stepIndex][i * 2]], drawX + offset, drawY + 100, Graphics.HCENTER | Graphics.VCENTER);
				} else if (frameTable[stepIndex][i * 2 + 1] == dirOffsets[2]) {
					g.drawImage(logoImages[7], drawX + offset + diff[i], drawY + 72, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				// Other images are centred at the slot's x and at the step's offset below y 100,
				// e.g. X2 puts the centre at drawY + 105.
				g.drawImage(logoImages[frameTable[stepIndex][i * 2]], drawX + offset, drawY + frameTable[stepIndex][i * 2 + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public boolean finished = false;
	
	public long lastTime = 0;
	
	public void run()
	{
		while (!finished)
		{
			try {
				Thread.sleep(60);
				repaint();
				// The paint finishes before the state moves on, so none runs after releaseImages.
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			switch (state)
			{
			// The title is painted while frameCount goes from 0 to 32; the 33rd increment switches
			// to the logo animation.
			case 0:
				++frameCount;
				if (frameCount >= 33){
					// play game logo animation
					setPhase(2);
				}
				break;
			case 2:
				// A step with duration d is painted with frameCount 0 to d, i.e. d + 1 ticks: 13
				// for the first step and 2 for each one-tick step.
				if (frameCount >= frameTable[stepIndex][6]){
					++stepIndex;
					frameCount = 0;
				}else{
					++frameCount;
				}
				
				// This is checked right after the increment, so the loop never indexes frameTable
				// past its end. Images are released only once the loop is set to stop.
				if (stepIndex >= frameTable.length){
					finished = true;
					releaseImages();
					GameMIDlet.display.setCurrent(GameMIDlet.canvas);
				}
				break;
			}
		}
		

	}

	/**
	 * Only '#' while BaseCanvas is paused has an effect; it unpauses.
	 */
	public void keyPressed( int paramInt )
	{
		if( BaseCanvas.suspended){
			if(paramInt == '#'){
				BaseCanvas.suspended = false;
			}
			return;
		}
	}




	/**
	 * Only the state-1 screen maps touches to soft-key codes. touchAction is then passed to
	 * keyPressed, which acts only on '#' while paused, and pointerReleased sets it back to 0.
	 */
	protected final void pointerPressed(final int x, final int y) {
		pointerX = x;
		pointerY = y;
		if (state == 1) {
			checkButtons();
		}
		final int key = touchAction;
		keyPressed(key);
	}

	private void checkButtons()
	{
		int w = 60;
		int h = 30;
		int leftButtonX = 0;
		int leftButtonY = screenHeight - h;
		int rightButtonX = screenWidth - w;
		// soft key codes
		if (hitTest(leftButtonX, leftButtonY, w, h)) {
			touchAction = -6;
			return;
		}
		if (hitTest(rightButtonX, leftButtonY, w, h)) {
			touchAction = -7;
			return;
		}
	}

	private boolean hitTest(int x, int y, int w, int h)
	{
		// Bounds are inclusive at both ends, so the left button covers x 0-60 and y 290-320.
		if (pointerX >= x && pointerX <= x + w
				&& pointerY >= y
				&& pointerY <= y + h)
		{
			return true;
		}
		return false;
	}

	protected final void pointerReleased(final int x, final int y) {
		touchAction = 0;
	}
	
	/**
	 * create image
	 */
	public static Image loadImage(final String name) {
		// Returns null for a null name, or after printing the exception when the image cannot be
		// created.
		Image im = null;

		try {
			// Load image
			if (name != null) {
				im = Image.createImage(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return im;
	}
}
