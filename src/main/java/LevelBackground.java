/*
 * Plays a timed animated scene in phases. load picks sprite sets, a background image and per-level
 * tables of animation ids, offsets and phase durations. update steps the current phase's
 * animations, and draw paints the backdrop and those animations. Level 0 has four phases and every
 * other level two; each phase owns a consecutive range of animation ids and a matching slice of
 * offsets holding an x,y pair per id. The scene is finished once the last phase runs out or the
 * left soft key is pressed, and load must run before update or draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelBackground {

    private GameScreen engine;

    private SpriteFrame[] frameSetA;
    private SpriteFrame[] frameSetB;

    private Image backgroundImage;

    private boolean finished = false;

    private int phaseTime;
    private int phase;

    /**
     * Duration of each phase in delta units; a phase ends on the first update where its elapsed
     * time exceeds the limit.
     */
    private int[] phaseLimits;
    /**
     * Accumulated x,y movement per animation id, two ints per id.
     */
    private int[] offsets;
    /**
     * Inclusive first and last animation id of each phase.
     */
    private int[][] spriteRanges;
    /**
     * Index in offsets where each phase's pairs begin.
     */
    private int[] rangeStart;
    SpriteFrame[] currentFrames;


    int level;
    public LevelBackground(GameScreen engine){
        this.engine = engine;

    }

    /**
     * Drops the image and both sprite sets; load must run again before draw, which reads
     * backgroundImage in every phase.
     */
    public void release(){
        backgroundImage = null;
        FixedMath.release(frameSetB);
        FixedMath.release(frameSetA);
    }


    public void load(int level){
        this.level = level;

        frameSetA = ResourcePack.readSprites(3074);
        frameSetB = ResourcePack.readSprites(3075);
        backgroundImage = ResourcePack.loadImage(12289);

        engine.loadAnimations(3072);
        engine.loadAnimations(3073);


        if(level == 0){
            phaseLimits = new int[4];
            offsets = new int[50];
            spriteRanges = new int[][]{
                    {49, 51},
                    {52, 57},
                    {58, 67},
                    {68, 73},
            };
            // Each start is the previous start plus twice the previous range's id count: ranges of
            // 3, 6, 10 and 6 ids give 0, 6, 18 and 38, and the final total of 50 is the offsets
            // length.
            rangeStart = new int[]{
                    0,
                    3*2,
                    3*2 + 6*2,
                    3*2 + 6*2 + 10 *2
            };

            engine.startAnimation(49, 3072,0);
            engine.startAnimation(50, 3072,1);
            engine.startAnimation(51, 3072,2);

            engine.startAnimation(52, 3073,0);
            engine.startAnimation(53, 3073,1);
            engine.startAnimation(54, 3073,2);
            engine.startAnimation(55, 3073,3);
            engine.startAnimation(56, 3073,4);
            engine.startAnimation(57, 3073,5);

            engine.startAnimation(58, 3072,3);
            engine.startAnimation(59, 3072,4);
            engine.startAnimation(60, 3072,5);
            engine.startAnimation(61, 3072,6);
            engine.startAnimation(62, 3072,7);
            engine.startAnimation(63, 3072,8);
            engine.startAnimation(64, 3072,9);
            engine.startAnimation(65, 3072,10);
            engine.startAnimation(66, 3072,11);
            engine.startAnimation(67, 3072,12);

            engine.startAnimation(68, 3073,6);
            // Ids 68 to 73 are all started, with 73 taking index 7 ahead of 69.
            engine.startAnimation(73, 3073,7);
            engine.startAnimation(69, 3073,8);
            engine.startAnimation(70, 3073,9);
            engine.startAnimation(71, 3073,10);
            engine.startAnimation(72, 3073,11);

            // Each limit is the largest of its candidates, starting from Integer.MIN_VALUE so any
            // candidate wins; phase 0 lasts max(5300, 5900, 5400) = 5900.
            phaseLimits[0] = Integer.MIN_VALUE;
            phaseLimits[0] = Math.max(phaseLimits[0], 1300+2000+2000);
            phaseLimits[0] = Math.max(phaseLimits[0], 1900+2000+2000);
            phaseLimits[0] = Math.max(phaseLimits[0], 1400+2000+2000);

            // Phase 1 lasts 11051, the largest candidate.
            phaseLimits[1] = Integer.MIN_VALUE;
            phaseLimits[1] = Math.max(phaseLimits[1], 4001);
            phaseLimits[1] = Math.max(phaseLimits[1], 2000+2000+6000+1051);
            phaseLimits[1] = Math.max(phaseLimits[1], 2000+2000+6000+1051);
            phaseLimits[1] = Math.max(phaseLimits[1], 2000+2000+6000+1051);
            phaseLimits[1] = Math.max(phaseLimits[1], 2000+2000+6000+1051);
            phaseLimits[1] = Math.max(phaseLimits[1], 4001);

            // Phase 2 ends up at 12375, from its last candidate.
            phaseLimits[2] = Integer.MIN_VALUE;
            phaseLimits[2] = Math.max(phaseLimits[2], 4000+8275);

            phaseLimits[2] = Math.max(phaseLimits[2], 4000+8275);
            phaseLimits[2] = Math.max(phaseLimits[2], 6200+5875);
            phaseLimits[2] = Math.max(phaseLimits[2], 4000+8275);

            phaseLimits[2] = Math.max(phaseLimits[2], 4900);
            phaseLimits[2] = Math.max(phaseLimits[2], 2000+2000+700);
            phaseLimits[2] = Math.max(phaseLimits[2], 4125);
            phaseLimits[2] = Math.max(phaseLimits[2], 2000);

            phaseLimits[2] = Math.max(phaseLimits[2], 2000+2000+8375);
            // Phase 3 lasts 13295.
            phaseLimits[3] = Integer.MIN_VALUE;
            phaseLimits[3] = Math.max(phaseLimits[3], 1000);
            phaseLimits[3] = Math.max(phaseLimits[3], 1605+6000+5600);
            phaseLimits[3] = Math.max(phaseLimits[3], 1695+6000+5600);
            phaseLimits[3] = Math.max(phaseLimits[3], 1645+6000+5600);
            phaseLimits[3] = Math.max(phaseLimits[3], 1670+6000+5600);
            phaseLimits[3] = Math.max(phaseLimits[3], 5050);

            finished = false;
            phaseTime = 0;
            phase = 0;
            return;
        }









        // Every other level uses two phases: ids 74 to 81 take offsets 0 to 15 and ids 82 to 87
        // take 16 to 27, filling all 28 slots.
        phaseLimits = new int[2];
        offsets = new int[8*2 + 6*2];

        spriteRanges = new int[][]{
                {74, 81},
                {82, 87},
        };
        rangeStart = new int[]{
                0,
                16
        };

        engine.startAnimation(74, 3072,13);
        engine.startAnimation(75, 3072,14);
        engine.startAnimation(76, 3072,15);
        engine.startAnimation(77, 3072,16);
        engine.startAnimation(78, 3072,17);
        engine.startAnimation(79, 3072,18);
        engine.startAnimation(80, 3072,19);
        engine.startAnimation(81, 3072,20);

        engine.startAnimation(82, 3073,12);
        engine.startAnimation(83, 3073,17);
        engine.startAnimation(84, 3073,13);
        engine.startAnimation(85, 3073,14);
        engine.startAnimation(86, 3073,15);
        engine.startAnimation(87, 3073,16);

        // These limits come out as 6000 and 4900.
        phaseLimits[0] = Integer.MIN_VALUE;
        phaseLimits[0] = Math.max(phaseLimits[0], 6000);
        phaseLimits[0] = Math.max(phaseLimits[0], 2000);
        phaseLimits[0] = Math.max(phaseLimits[0], 5800);
        phaseLimits[0] = Math.max(phaseLimits[0], 2800);
        phaseLimits[0] = Math.max(phaseLimits[0], 2500);
        phaseLimits[0] = Math.max(phaseLimits[0], 2100);
        phaseLimits[0] = Math.max(phaseLimits[0], 2630);
        phaseLimits[0] = Math.max(phaseLimits[0], 4900);

        phaseLimits[1] = Integer.MIN_VALUE;
        phaseLimits[1] = Math.max(phaseLimits[1], 4900);
        phaseLimits[1] = Math.max(phaseLimits[1], 4900);
        phaseLimits[1] = Math.max(phaseLimits[1], 4900);
        phaseLimits[1] = Math.max(phaseLimits[1], 4900);
        phaseLimits[1] = Math.max(phaseLimits[1], 4900);
        phaseLimits[1] = Math.max(phaseLimits[1], 4900);

        finished = false;
        phaseTime = 0;
        phase = 0;
    }

    public void update(int delta){

        // Moves on at most one phase per update; the end checks just after keep the range loop
        // from running past the last phase.
        if(phaseTime > phaseLimits[phase]){
            phase+=1;
            phaseTime = 0;
        }

        if(level == 0){
            if(phase == 4){
                finished = true;
                return;
            }
        }else{
            if(phase == 2){
                finished = true;
                return;
            }
        }

        // Each animation in the phase's range is stepped, and the movement the engine reports for
        // it is added to that id's pair, so positions accumulate over the phase.
        int j = rangeStart[phase];
        for(int i = spriteRanges[phase][0]; i <= spriteRanges[phase][1]; i++ ){
            engine.updateAnimation(i, delta);
            offsets[j++] += engine.animDeltaX;
            offsets[j++] += engine.animDeltaY;
        }

        phaseTime += delta;

        // The left soft key finishes the scene at once, in any phase.
        if(engine.isLeftSoftPressed()){
            finished = true;
        }
    }

    public void draw(Graphics g){
        if(finished){
            return;
        }
        // Centres a 240-pixel-wide layout: a 320-wide screen gives (320 - 240) >> 1 = 40.
        int spacerWidth = (Camera.width - 240) >> 1;
        int spacerHeight = 0;

        boolean isTall = "s240Taller".equals("s40tall");

        // Phases 0 and 2 clear to a solid colour and use frameSetA. Phases 1 and 3 draw the
        // background image, repeated once to its right on a wider screen, and use frameSetB.
        if(phase == 0){
            g.setColor(0x00354e4b);
            g.fillRect(0,0, Camera.width, Camera.height);
            currentFrames = frameSetA;
        }else if(phase == 1){
            if(isTall){
                g.setColor(0x00e7f7ff);
                g.fillRect(0,0, Camera.width, Camera.height);
            }

            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(Camera.width > backgroundImage.getWidth()){
                g.drawImage(backgroundImage, backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }

            currentFrames = frameSetB;
        }else if(phase == 2){
            g.setColor(0x00354e4b);
            g.fillRect(0,0, Camera.width, Camera.height);
            currentFrames = frameSetA;
        }else if(phase == 3){
            if(isTall){
                g.setColor(0x00e7f7ff);
                g.fillRect(0,0, Camera.width, Camera.height);
            }

            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(Camera.width > backgroundImage.getWidth()){
                g.drawImage(backgroundImage, backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            currentFrames = frameSetB;
        }

        int movingOffsetX = spacerWidth;
        int movingOffsetY = spacerHeight;
        if("s240Taller".equals("s240Tall") || "s240Taller".equals("s240UberTall")){
            movingOffsetY += Camera.height - 320;
        }

         // Each sprite sits at the layout offset plus its accumulated movement; y starts where the
         // image's top lands when its bottom meets the screen's bottom, e.g. screen 320 and image
         // 200 give 120.
         int j = rangeStart[phase];
         for(int i = spriteRanges[phase][0]; i <= spriteRanges[phase][1]; i++ ){
             engine.drawAnimation(g,currentFrames,i, movingOffsetX + offsets[j++],
              Camera.height - backgroundImage.getHeight() + movingOffsetY + offsets[j++], 0x00);
        }




    }

    public boolean isFinished(){
        return finished;
    }

}
