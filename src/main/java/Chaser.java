/*
 * Drives one enemy that patrols, chases, stuns and finally falls away from the first ball in a
 * shared target list, and draws it relative to a rotating camera. Positions are 12-bit fixed
 * point, so 4096 is one pixel. update steps a state machine of seek, attack, stun, reverse stun,
 * stuck and dead, and setState does the entry work for each state. The static engine and target
 * list are shared by every instance and must be set through setWorld and setBalls first. Once
 * stuck, update records a ring of trail points that draw renders as a tail of sprites until the
 * chaser leaves the screen and turns dead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Chaser implements Actor {


    SpriteFrame[] frames;

    /**
     * x before the last attack step; draw compares it with x to pick frame 1 when the chaser moved
     * toward smaller x, frame 2 otherwise.
     */
    int prevX;

    /**
     * Horizontal fixed-point drift added to x on each stuck update; the attack hit sets it to
     * between -10 and 10 pixels from the clock.
     */
    int wobble;

    /**
     * Ring of 20 points stored as x,y pixel pairs; trailHead counts every point written and only
     * grows, while trailCount, capped at 20, is how many are valid.
     */
    private int[] trail;
    int trailHead;
    int trailCount;
    private void resetTrail(){
        trailHead = 0;
        trailCount = 0;
        trail = new int[40];//Ghost tail!
    }

    int x;
    int y;
    int speed = 10;

    int stateTime;
    int state;
    int[] pos = new int[3];//reused by getBounds

    int targetX;
    int targetY;
    int startX;
    int startY;

    /**
     * Seek sign for x: -1 moves toward smaller x and 1 toward larger; it flips once the chaser is
     * more than 200 pixels past startX.
     */
    int direction = -1;
    /**
     * Returned as the third bounds value; reset to 125 on each seek turnaround and set to 20 when
     * an attack gives up.
     */
    int depth;

    /**
     * Shared by all chasers. setBalls must run before the first update; only element 0 is used,
     * as a Ball.
     */
    static Vector targets;

    public Chaser( int x, int y, SpriteFrame[] frames){
        // positions are kept in 12-bit fixed point
        this.x = this.startX = (x << 12);
        this.y = this.startY = (y << 12);

        state = 1;
        depth = 125;
        this.frames =frames;
    }
    public void onEnter(){

    }

    /**
     * Returns the shared pos array, so a caller must read it before the next call overwrites it.
     */
    public int[] getBounds(){
        pos[0] = x >> 12;
        pos[1] = y >> 12;
        pos[2] = depth;
        return pos;
    }

    /**
     * Drops the trail; entering the stuck state builds a new one.
     */
    public void releaseArrays(){
        trail = null;
    }

    /**
     * Shared by all chasers; setWorld must run before draw or update.
     */
    static GameScreen engine;
    public static void setWorld(GameScreen eng){
        engine = eng;
    }

    public void draw(Graphics g, int cameraX, int cameraY, int cameraDegrees){

        if(getState() == STATE_DEAD){
            return;
        }

        int ballGx = x >> 12;
        int ballGy = y >> 12;

        ballGx = (ballGx - cameraX);
        ballGy = (ballGy - cameraY);

        final int degreeS = FixedMath.sin(cameraDegrees);
        final int degreeC = FixedMath.cos(cameraDegrees);

        // Rotates the camera-relative offset by the camera angle using 12-bit sin and cos, then
        // moves it to the screen centre.
        int spriteX = ((ballGx * degreeC - ballGy * degreeS) >> 12) + Camera.centerX;
        int spriteY = ((ballGx * degreeS + ballGy * degreeC) >> 12) + Camera.centerY;

        int frame = 0;

        int offLeft = 0;
        int offRight = 0;
        int offTop = 0;
        int offBottom = 0;
        // A stuck chaser whose sprite centre has reached or passed a screen edge turns dead, so
        // update and draw skip it from then on; all four margins are zero.
        if(state == STATE_STUCK){
            if(spriteX <= -offLeft || spriteX >= Camera.width+offRight || spriteY <= -offTop || spriteY >= Camera.height+offBottom){
                state = STATE_DEAD;
            }
        }

        switch(state){
            case STATE_SEEK:
                frame = 0;
                break;
            case STATE_ATTACK:
                if(prevX - x > 0){
                    frame = 1;
                }else{
                    frame = 2;
                }
                break;

            case STATE_STUN:
                frame = 3;
                break;
            case STATE_REVERSE_STUN:
                frame = 3;
                break;

            case STATE_STUCK:
                frame = 5;

                for(int i = 0; i < trailCount; i++){
                    // Reads start trailCount slots behind trailHead, so i = 0 is the oldest point
                    // stored, whether or not the ring is full.
                    int spot = (trailHead - trailCount + i + 20) % 20;

                    boolean shrinking = true;

                    int ghostX = (((((trail[spot*2] - cameraX)) * degreeC - ((trail[spot*2 + 1] - cameraY)) * degreeS) >> 12) + Camera.centerX);
                    int ghostY = (((((trail[spot*2] - cameraX)) * degreeS + ((trail[spot*2 + 1] - cameraY)) * degreeC) >> 12) + Camera.centerY);
                    // Picks sprite 4, 9 or 14 by age: i from 0 to 6 gives 4, 7 to 13 gives 9 and
                    // 14 to 19 gives 14; for example, i = 10 gives 30/20 = 1, so sprite 9.
                    Assets.sprites[(4 + (((i * 3)  / 20) * 5))].draw(g, ghostX, ghostY, 0x00);
                }

                break;
        }

        engine.drawAnimation(g, frames, frame, spriteX, spriteY, 0x00);
    }

    public void drawIfActive(Graphics g, int cameraX, int cameraY, int cameraDegrees){


    }
    static final int STATE_SEEK = 1;
    static final int STATE_ATTACK = 2;
    static final int STATE_STUN = 3;
    static final int STATE_REVERSE_STUN = 4;
    static final int STATE_STUCK = 5;
    static final int STATE_DEAD = 6;

    public void update(int delta){

        // Nothing moves without a target or once dead.
        if(targets.size() == 0 || getState() == STATE_DEAD)
            return;

        Ball ball = (Ball)targets.elementAt(0);

        int cX = 0;
        int cY = 0;
        switch(state){
            case STATE_SEEK:
                engine.updateAnimation(0, delta);

                // 307200 is 75 pixels in fixed point, so x moves 75 pixels per 1000 delta units; y
                // is pulled toward startY by its pixel gap per 1000 units, e.g. 20 pixels away
                // with delta 50 moves 20*50*4096/1000 = 4096, one pixel.
                x += (direction * delta * 307200)/1000;
                int dx = (startY - y) >> 12;
                y += (dx * delta * 4096)/1000;

                if(direction == -1 && ((startX - x) >> 12) > 200){
                    direction = 1;
                    depth = 125;
                }
                if(direction == 1 && ((x - startX) >> 12) > 200){
                    direction = -1;
                    depth = 125;
                }

                break;
            case STATE_ATTACK:
                engine.updateAnimation(1, delta);
                engine.updateAnimation(2, delta);

                // Velocity equals the pixel gap per 1000 delta units, so the step shrinks as the
                // chaser nears the ball; a zero component is forced to 1 so each axis keeps
                // moving.
                cX = (ball.posX - x) >> 12;
                cY = (ball.posY - y) >> 12;
                if(cX == 0)
                    cX = 1;
                if(cY == 0)
                    cY = 1;

                int vX = cX;
                int vY = cY;

                prevX = x;
                x += vX * delta * 4096 / 1000;
                y += vY * delta * 4096 / 1000;

                // A hit is a distance under 10 pixels plus the ball size in pixels. A ball with
                // speed above 1024 makes the chaser stuck, but only while exactly one target
                // exists. A slower ball is stunned instead.
                if(FixedMath.length(cX, cY) < 10 + (ball.size >> 12)){
                    if(FixedMath.length(ball.velX, ball.velY) > 1024){

                        if(targets.size() == 1){
                            setState(STATE_STUCK);
                            wobble = ((int)(System.currentTimeMillis() % 21) - 10) << 12;
                            GameScreen.incGhost();
                            ball.velX = 0;
                            ball.velY = 0;

                        }

                    }else{
                        setState(STATE_STUN);
                        targetX = ball.posX;
                        targetY = ball.posY;

                        ball.setMode(9);

                    }
                }

                // Leash: more than 200 pixels from the start point sends it back to seek; checked
                // only if the hit test left it attacking.
                if(state == STATE_ATTACK && FixedMath.length((x - startX) >> 12, (y - startY) >> 12) > 200){
                    setState(STATE_SEEK);
                    depth = 20;
                }


                break;
            case STATE_STUN:
                engine.updateAnimation(3, delta);
                stateTime += delta;

                // Each update pulls the ball halfway toward the chaser, on x only.
                ball.posX += (x - ball.posX) / 2;

                // After more than 3000 units, setState shrinks the ball and restarts stateTime for
                // the reverse stun.
                if(stateTime > 3000){
                    setState(STATE_REVERSE_STUN);
                    ball.setMode(0);
                }

                break;

            case STATE_REVERSE_STUN:
                engine.updateAnimation(3, delta);
                stateTime += delta;

                if(stateTime > 5000){
                    setState(STATE_SEEK);
                }

                cX = (ball.posX - x) >> 12;
                cY = (ball.posY - y) >> 12;
                if(cX == 0)
                    cX = 1;
                if(cY == 0)
                    cY = 1;

                    ball.isGrounded = false;

                // Here the ball needs speed above 2048. The stuck chaser keeps whatever wobble it
                // had, and a new body spawns at its position with velY -1024.
                if(targets.size() == 1 && FixedMath.length(cX, cY) < 10 + (ball.size >> 12)){
                    if(FixedMath.length(ball.velX, ball.velY) > 2048){
                        setState(STATE_STUCK);
                        GameScreen.incGhost();
                        ball.velX = 0;
                        ball.velY = 0;
                        Ball body = engine.createBody(x,y,40960);
                        body.velY = -1024;

                        stateTime = 0;
                    }

                }

                break;
            case STATE_STUCK:
                engine.updateAnimation(5, delta);

                // delta << 10 is delta * 1024, so it falls a quarter pixel per delta unit while
                // drifting sideways by wobble.
                y += delta << 10;
                x += wobble;

                stateTime += delta;

                //add intermediate spawn points!
                if(stateTime > 50){


                    // Once more than 50 units pass, two points jittered from the current pixel
                    // position are written at trailHead modulo 20. trailCount rises by two until
                    // it reaches 20, after which new points overwrite the oldest.
                    int seed = (int)System.currentTimeMillis();
                    trail[(trailHead % 20)*2] = (x >> 12) + ((seed % 383) % 21-11);
                     trail[(trailHead % 20)*2+1] = (y >> 12) +  ((seed % 827) % 21-11);
                    trailHead++;

                    trail[(trailHead % 20)*2] = (x >> 12) + ((seed % 733) % 21 -11);
                    trail[(trailHead % 20)*2+1] = (y >> 12) + ((seed % 531) % 21 -11);
                    trailHead++;

                    if(trailCount < 20){
                        trailCount+=2;
                    }
                    stateTime = 0;
                }

                break;
        }
    }

    public int getState(){
        return state;
    }

    /**
     * Applies entry rules before switching. An attack request beyond the 200-pixel leash becomes
     * seek; stun and reverse stun restart stateTime; reverse stun also shrinks the first ball;
     * stuck allocates a fresh empty trail.
     */
    public void setState(int newState){
        if(newState == STATE_ATTACK){
            if(FixedMath.length((x - startX) >> 12, (y - startY) >> 12) > 200){
                newState = STATE_SEEK;
            }
        }

        if(newState == STATE_STUN){
            stateTime = 0;
        }

        if(newState == STATE_REVERSE_STUN){
            ((Ball)targets.elementAt(0)).shrink();
            stateTime = 0;
        }

        if(newState == STATE_STUCK){
            resetTrail();
        }

        state = newState;
    }

    public static void setBalls(Vector v){
        targets = v;
    }
}
