/*
 * Drives a lift platform that carries one ball. advance runs a per-frame state machine over a ball
 * list shared by all lifts and over the platform height. render draws the lift relative to the
 * camera, rotated by the global screen rotation. Positions are 20.12 fixed point (value << 12), so
 * 204800 is 50 whole units. A ball caught on the platform is latched in mode 6, waits 1500 ms,
 * then travels with the platform until heightY reaches bottomY; the lift returns to rest once
 * nothing is carried. setWorld and setBalls fill static fields that advance dereferences, so both
 * must be called first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Lift {

    /**
     * Shared by every lift. advance treats a single entry as a possible rider; with any other
     * count it gives every ball shot type 3.
     */
    private static Vector balls;

    

    /**
     * Fixed-point horizontal centre; both the catch range test and the ball centring measure
     * against it.
     */
    int posX;

    

    /**
     * Current platform line in fixed point. It starts and rests at topY - 204800 (50 units from
     * topY) and changes only in states 1 and 3 of advance.
     */
    int heightY;

    

    int topY;

    

    /**
     * Fixed-point end of travel; state 1 switches to 2 once heightY is at or past it.
     */
    int bottomY;

    

    /**
     * Lift phase: 0 at rest, 4 waiting with a ball, 1 moving, 2 stopped at bottomY, 3 returning to
     * rest.
     */
    int state = 0;



    /**
     * Whole units from the platform line to the lower edge of the drawn body; recomputed on each
     * render.
     */
    int depth;

    

    /**
     * Milliseconds spent in state 4; cleared when a ball is latched.
     */
    int stateTimer;

    

    /**
     * Last screenKey drawn. It starts at 0, so a first render call with key 0 draws nothing.
     */
    private int lastDrawKey;

    

    int ballRadius = 15;

    

    int sideSize = 20;

    

    int jointRadius = 25;

    

    private int[][] shapePoints;

    

    /**
     * 54 points read three at a time as 18 corner sets. The length must stay a multiple of 3, or
     * render reads past the end.
     */
    private static final int[][] SHAPE_OUTLINE = {{8,-15}, {-8,-15}, {3,-18}, {3,-18}, {-8,-15}, {-3,-18},
            {7,-7}, {8,-15}, {13,-8}, {8,19}, {-8,19}, {3,22}, {3,22}, {-8,19}, {-3,22},
            {6,10}, {8,19}, {13,12}, {-5,10}, {-8,19}, {-13,12}, {-7,-7}, {-8,-15}, {-13,-8},
            {-5,-9}, {-13,-8}, {-13,12}, {5,-9}, {13,-8}, {13,12}, {13,12}, {6,14}, {7,-11},
            {-13,12}, {-6,15}, {-7,-15}, {-8,19}, {8,19}, {8,-15}, {8,-15}, {-8,-15}, {-8,19},
            {13,-8}, {15,4}, {13,12}, {-13,-8}, {-15,4}, {-13,12}, {-12,-9}, {-15,4}, {-12,13},
            {12,-9}, {15,3}, {12,13}};

    

    /**
     * Its cameraX gates advance; shared by every lift.
     */
    static GameScreen world;



    /**
     * Takes whole-unit coordinates and shifts them to fixed point. For example, top 100 gives topY
     * 409600 and a starting heightY of 204800.
     */
    public Lift(int x, int top, int bottom) {

        posX = x << 12; topY = top << 12; bottomY = bottom << 12;



        heightY = topY - 204800;

        ballRadius = ballRadius * 100 / 100;

        sideSize = sideSize * 100 / 100;

        jointRadius = jointRadius * 100 / 100;

    }



    public void update() {

    }



    

    public static void setWorld(GameScreen world) {

        Lift.world = world;

    }



    

    public static void setBalls(Vector balls) {

        Lift.balls = balls;

    }



    

    /**
     * One frame of the lift, with t in milliseconds. score is stamped onto a latched ball and
     * compared with the examined ball's score before the state machine runs.
     */
    public void advance(int t, int score) {



        Ball tempBall = null;

        boolean ballInside = false;



        // 超出视野范围时不处理
        if(FixedMath.abs((posX >> 12) - world.cameraX) > Camera.viewRange){

            return;

        }



        

        // The first ball is fetched up front for the single-ball branch.
        if (balls.size() > 0) {

            tempBall = (Ball) balls.elementAt(0);

        }



        

        if (balls.size() == 1) {

            // Within 50 units of posX horizontally, the ball counts as over the platform.
            if (FixedMath.abs(posX - tempBall.posX) < 204800){

                // A flung ball that was latched is released to mode 0, and the lift starts
                // returning.
                if (tempBall.isFlung && tempBall.getMode() ==6) {

                    tempBall.setMode(0);

                    

                    state = 3;

                }

                // Shot type 0 means posY + size is at most heightY, 2 means it has passed heightY,
                // and 3 means the ball is out of horizontal range.
                if (tempBall.posY + tempBall.size <= heightY) {

                    tempBall.setShot(0, posX);

                } else {

                    tempBall.setShot(2, posX);

                }

            } else {

                tempBall.setShot(3, posX);

            }



            // A catch is a change from type 0 last frame to type 2 now while velY is positive. The
            // ball is latched in mode 6, stamped with score, and the 1500 ms wait starts.
            if (tempBall.getPrevShotType() == 0) {

                if (tempBall.getShotType() == 2) {

                    if (tempBall.velY > 0) {



                        tempBall.setMode(6);

                        tempBall.setShot(1, posX);

                        tempBall.setScore(score);

                        state = 4;

                        

                        stateTimer = 0;

                    }

                }

            }



            

            // Mode 6 marks the ball as carried; ballInside keeps the lift from being forced into
            // state 3 below.
            if (tempBall.getMode() == 6) {

                tempBall.isGrounded = true;

                ballInside = true;

            }



            

        } else {



            // With zero or several balls none can ride, so each is flagged type 3. tempBall ends
            // as the last ball, or null when the list is empty.
            for (int i = 0; i < balls.size(); i++) {

                tempBall = (Ball) balls.elementAt(i);

                tempBall.setShot(3, posX);

            }

        }





        

        // The state machine is skipped when the examined ball holds a different score; with no
        // balls it runs.
        if (tempBall != null && tempBall.getScore() != score) {

            return;

        }



        

        // Any frame without a carried ball sends the lift back toward rest, even in the middle of
        // a ride.
        if (!ballInside){

            state = 3;

        }

        if (state == 0) {

            

            if (balls.size() == 1) {

                tempBall = (Ball) balls.elementAt(0);

                if (tempBall.getMode() == 6) {



                    // Pins the ball: posY + size is set equal to heightY, positive velY is
                    // cancelled, and the ball moves half the remaining distance toward posX each
                    // frame.
                    tempBall.posY = heightY - tempBall.size;

                    if(tempBall.velY>0){

                        tempBall.velY = 0;

                    }

                    tempBall.posX += (posX - tempBall.posX) / 2;

                    tempBall.velX = 0;

                    // Angle loses a fifth per frame until it is 5 or less, then snaps to 0: 20
                    // goes 16, 13, 11, 9, 8, 7, 6, 5, 0. A negative angle snaps to 0 at once.
                    if (tempBall.angle != 0) {

                        if (tempBall.angle > 5) {

                            tempBall.angle -= tempBall.angle / 5;

                        } else {

                            tempBall.angle = 0;

                        }

                    }



                }

            }

        } else if (state == 4) {

            

            

            // Time accumulates here while the same pinning as state 0 holds the ball still.
            stateTimer += t;



            if (balls.size() == 1) {

                tempBall = (Ball) balls.elementAt(0);

                if (tempBall.getMode() == 6) {



                    tempBall.posY = heightY - tempBall.size;

                    if(tempBall.velY>0){

                        tempBall.velY = 0;

                    }

                    tempBall.posX += (posX - tempBall.posX) / 2;

                    tempBall.velX = 0;

                    if (tempBall.angle != 0) {

                        if (tempBall.angle > 5) {

                            tempBall.angle -= tempBall.angle / 5;

                        } else {

                            tempBall.angle = 0;

                        }

                    }



                }

            }



            // 等待 1500 毫秒后开始移动
            if (stateTimer > 1500) {



                // After 1500 ms the lift starts moving, but only if the ball is still latched.
                if (balls.size() == 1) {

                    tempBall = (Ball) balls.elementAt(0);

                    if (tempBall.getMode() == 6) {

                        state = 1;

                    }

                }

            }



        } else if (state == 1) {

            

            // Moves a fixed 5 units (20480) per call, not scaled by t, so travel speed follows the
            // call rate.
            heightY -= 20480;



            

            if (balls.size() == 1) {

                tempBall = (Ball) balls.elementAt(0);

                if (tempBall.getMode() == 6) {



                    // The ball follows the platform each step; its angle is not decayed while
                    // moving.
                    tempBall.posY = heightY - tempBall.size;

                    if(tempBall.velY>0){

                        tempBall.velY = 0;

                    }

                    tempBall.posX += (posX - tempBall.posX) / 2;

                    tempBall.velX = 0;



                }

            }



            // heightY can overshoot bottomY by up to one step; state 2 then holds the ball where
            // it stopped.
            if (heightY <= bottomY) {

                state = 2;

            }



        } else if (state == 3) {

            // 回到初始位置
            heightY += 1228800 * t / 1000;



            // Rises at 1228800 per 1000 ms, which is 300 units per second; t = 20 adds 24576, or 6
            // units. The clamp then lands it exactly at the rest height.
            if (heightY >= topY - 204800) {

                heightY = topY - 204800;

                state = 0;

            }



        } else if (state == 2) {



            

            // State 2 only keeps the ball pinned. It ends when the ball stops being carried, which
            // forces state 3.
            if (balls.size() == 1) {

                tempBall = (Ball) balls.elementAt(0);

                if (tempBall.getMode() == 6) {



                    tempBall.posY = heightY - tempBall.size;

                    if(tempBall.velY>0){

                        tempBall.velY = 0;

                    }

                    tempBall.posX += (posX - tempBall.posX) / 2;

                    tempBall.velX = 0;



                }

            }

        }



    }





    /**
     * Draws at most once per screenKey; camX and camY are whole-unit camera coordinates.
     */
    public void render(Graphics g, int camX, int camY, int screenKey) {

        if (screenKey == lastDrawKey) {

            return;

        }



        lastDrawKey = screenKey;



        

        // travel is the distance of heightY from topY. depth adds 50 whole units to it, so at rest
        // it is 50 + 50 = 100.
        int travel = topY - heightY;

        depth = ( travel >> 12)+50;



        

        // Sine and cosine of the rotation in 12-bit fixed point. Each local point (dx, dy) maps to
        // (dx*cos - dy*sin, dx*sin + dy*cos), gets +2048 to round before >> 12, then gets the
        // camera centre added.
        int trigX = FixedMath.sin(GameScreen.rotation);

        int trigY = FixedMath.cos(GameScreen.rotation);



        // 按当前旋转角度把各点转换到屏幕坐标
        int baseX = (posX >> 12) - camX, baseY = (heightY >> 12) - camY;

        // Body corners at dx ±50, from dy 15 to dy depth.
        int tlx = ((baseX - 50)*trigY - (baseY + 15)*trigX+2048 >>12)+ Camera.centerX, 

         tly = ((baseX - 50)*trigX + (baseY + 15)*trigY+2048 >>12)+ Camera.centerY;

        int trx = ((baseX + 50)*trigY - (baseY + 15)*trigX+2048 >>12)+ Camera.centerX, 

         trry= ((baseX + 50)*trigX + (baseY + 15)*trigY+2048 >>12)+ Camera.centerY,



         blx = ((baseX - 50)*trigY - (baseY + depth)*trigX+2048 >> 12)+Camera.centerX, 

         bly = ((baseX - 50)*trigX + (baseY + depth)*trigY+2048 >> 12)+ Camera.centerY,

            brx = ((baseX + 50)*trigY - (baseY + depth)*trigX+2048 >> 12)+Camera.centerX, 

         bry = ((baseX + 50)*trigX + (baseY + depth)*trigY+2048 >> 12)+ Camera.centerY;



        

        // Wheel anchors at (±20, 35).
        int btlx = ((baseX - 20)*trigY - (baseY + 35)*trigX+2048 >> 12)+ Camera.centerX, 

         btly = ((baseX - 20)*trigX + (baseY + 35)*trigY+2048 >> 12)+ Camera.centerY;

        int btrx = ((baseX + 20)*trigY - (baseY + 35)*trigX+2048 >> 12)+ Camera.centerX, 

         btry = ((baseX + 20)*trigX + (baseY + 35)*trigY+2048 >> 12)+ Camera.centerY;



        

        // Joint centre at (0, 65); the next points lie at (±35, 0) and (±35, 15).
        int cjx = ((baseX)*trigY - (baseY + 65)*trigX+2048 >> 12)+ Camera.centerX, 

         cjy = ((baseX)*trigX + (baseY + 65)*trigY+2048 >> 12)+ Camera.centerY;



        

        int clx = ((baseX - 35)*trigY - (baseY)*trigX+2048 >> 12)+ Camera.centerX, 

         cly = ((baseX - 35)*trigX + (baseY)*trigY+2048 >> 12)+ Camera.centerY;

        int crx = ((baseX + 35)*trigY - (baseY)*trigX+2048 >> 12)+ Camera.centerX, 

         cry = ((baseX + 35)*trigX + (baseY)*trigY+2048 >> 12)+ Camera.centerY;



        

        int blbx = ((baseX + 35)*trigY - (baseY + 15)*trigX+2048 >> 12)+ Camera.centerX, 

         blby = ((baseX + 35)*trigX + (baseY + 15)*trigY+2048 >> 12)+ Camera.centerY;

        int brbx = ((baseX - 35)*trigY - (baseY + 15)*trigX+ 2048 >> 12)+ Camera.centerX, 

         brby = ((baseX - 35)*trigX + (baseY + 15)*trigY+ 2048 >> 12)+ Camera.centerY;



        

        

        g.setColor(0xe51a5a);



        // Four three-point calls fill the body: two over the outer corners, and two from the (±35,
        // 0) points to the lower corners.
        GameScreen.drawSprite(g, tlx,tly, trx,trry, brx,bry);

        GameScreen.drawSprite(g, tlx,tly, blx,bly, brx,bry);

        GameScreen.drawSprite(g, clx,cly, crx,cry, brx,bry);

        GameScreen.drawSprite(g, clx,cly, blx,bly, brx,bry);



        // fillArc takes the bounding box's top-left corner, so the radius is subtracted to centre
        // each disc at (±35, 15).
        g.fillArc(blbx-ballRadius,blby-ballRadius , ballRadius << 1, ballRadius << 1, 0, 360);



        g.fillArc(brbx-ballRadius,brby-ballRadius , ballRadius << 1, ballRadius << 1, 0, 360);



        // Sprites 2 and 3 are stacked at both wheel anchors, with 2 drawn first.
        GameScreen.wheelSprites[2].draw(g, btlx,btly, 0);

        GameScreen.wheelSprites[2].draw(g, btrx,btry, 0);

        GameScreen.wheelSprites[3].draw(g, btlx,btly, 0);

        GameScreen.wheelSprites[3].draw(g, btrx,btry, 0);



        // Outside state 1 a two-tone joint is drawn; while moving, the outline shape replaces it.
        if (state != 1) {

            g.setColor(0x660c00);

            // Converts the 256-step rotation to degrees (64 gives 90), so the half-disc's start
            // angle turns with the screen.
            int drawRot = (GameScreen.rotation * 360) >> 8;

            g.fillArc(cjx-jointRadius,cjy-jointRadius , jointRadius << 1, jointRadius << 1, 180 - drawRot, 180);



            g.setColor(0xe51a5a);

            // Starts 10 degrees earlier and spans 200, so the smaller body-coloured arc overlaps
            // the dark half-disc on both sides.
            g.fillArc(cjx-sideSize,cjy-sideSize , sideSize << 1, sideSize << 1, 180 - drawRot - 10, 200);

        } else {



            

            // The shape's origin sits 84 units along the local y axis from the platform line.
            baseY += 84;



            // Origin rotated like the other points, but without the +2048 rounding.
            int offx = ((baseX*trigY - baseY*trigX) >>12)+ Camera.centerX,

             offy = ((baseX*trigX + baseY*trigY) >>12)+ Camera.centerY;

            // 每三个点组成一个三角形
            shapePoints = SHAPE_OUTLINE;

            // Each triple of points is rotated, offset by the origin and passed as one three-point
            // call.
            for (int i = 0; i < shapePoints.length; i += 3) {



                GameScreen.drawSprite(g, ((shapePoints[i][0]*trigY - shapePoints[i][1]*trigX+2048 )>>12)+offx, ((shapePoints[i][0]*trigX + shapePoints[i][1]*trigY+2048 )>>12)+offy, ((shapePoints[i+1][0]*trigY - shapePoints[i+1][1]*trigX+2048 )>>12)+offx, ((shapePoints[i+1][0]*trigX + shapePoints[i+1][1]*trigY+2048 )>>12)+offy,

                 ((shapePoints[i+2][0]*trigY - shapePoints[i+2][1]*trigX+2048 )>>12)+offx, ((shapePoints[i+2][0]*trigX + shapePoints[i+2][1]*trigY+2048 )>>12)+offy);

            }



        }

    }

}
