/*
 * Simulates one ball in 20.12 fixed point that rolls, grows and splits. move turns input force,
 * drag and surface slope into velocity, then tick sweeps the ball against the collision shapes
 * given through addShape, moves it, rolls its sprite angle and runs the mode 2 and mode 3 states.
 * scanContacts finds contacts with segment interiors or end points and passes each to
 * resolveCollision, which places the ball against the surface, redirects its velocity and reports
 * touched shape ids to the Engine. Because move empties the shape list, shapes must be added after
 * move and before tick for that frame to see them. Size and lifetime change together: expand adds
 * two units of radius per lifetime point, shrink removes one point and two units, and mode 3
 * spends the extra points on child balls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Positions, velocities and sizes are 20.12 fixed point (4096 == 1.0).
public class Ball {
   Vector trail = new Vector();
  /**
   * Collision shapes for the current frame, each a short[] in whole units laid out as described
   * above scanContacts; move empties it, so shapes belong between move and tick.
   */
  Vector shapes = new Vector();
  /**
   * Objects drawn around the ball; a nonempty list cuts jump power to a third, and a split in mode
   * 3 hands them out to the children.
   */
  public Vector attachments = new Vector();
  /**
   * Created empty on entering mode 3 and drained by the split in tick, which sets it to null once
   * the last child has taken the remainder.
   */
  public Vector spawnQueue;
  /**
   * Color values compared against color: yellow balls draw sprites and leave the registry when
   * shrunk below radius 10, purple ones add up travelled, and any other color draws a filled
   * circle.
   */
  public static int colorYellow = 16169500;
  public static int colorPurple = 11899999;
  /**
   * While false, tick counts ticks in recoveryTimer and sets it true again at ten.
   */
  public boolean isRecovered = true;
  private int recoveryTimer = 0;
  public int posX;
  public int posY;
  /**
   * Unit surface normal of the last resolved contact, scaled by 4096; a trigger contact sets it to
   * zero.
   */
  public int dirX;
  public int dirY;
  public int size;
  /**
   * Turn direction from the last tick's cross product of normal and motion, reused when the motion
   * runs nearly along the normal.
   */
  public int turnRate;
  /**
   * Rolling angle in 256 steps per turn, the average of angleHistory masked to 0..255; draw picks
   * one of 32 overlay frames by angle / 8.
   */
  public int angle = 0;
  /**
   * Ring of recent angle samples: tick reads one slot, advances the index modulo 4 and writes the
   * updated sample into the next slot.
   */
  public int[] angleHistory = new int[4];
  private int[] spareHistory = new int[4];
  private int historyIndex = 0;
  private int inputX;
  private int inputY;
  /**
   * When true, move stops adding forces to the velocity and tick neither sweeps contacts nor moves
   * the ball.
   */
  public boolean isSuspended;
  /**
   * Set when the Engine answers true for a reported contact; the next move drops suspension and
   * grounding and clears it.
   */
  public boolean isReleased;
  /**
   * Sine and cosine of the camera angle, shared by every ball through setRotation.
   */
  protected static int cameraCos;
  protected static int cameraSin;
  protected int offsetX;
  protected int offsetY;
  public int velX;
  protected int velY;
  /**
   * Steps left in this frame: move sets it to the frame delta (1 in flight), the sweep and
   * position update multiply by it, and each resolved contact uses some of it up.
   */
  protected int speed;
  protected int frameDelta;
  public boolean isGrounded = false;
  public boolean wasGrounded = false;
  /**
   * isGrounded for the last three ticks, newest first; a change between the two older entries
   * starts the spin wobble.
   */
  public boolean[] groundHistory = new boolean[3];
  public int score;
  /**
   * isFlung marks a jump whose impulse tick has not applied yet; justFlung stays set for the move
   * after the impulse, halving ground drag there and keeping the alternate sprite.
   */
  public boolean isFlung = false;
  public boolean justFlung = false;
  public boolean isContacting = false;
  public boolean isProbing = false;
  public boolean isBouncing = false;
  public boolean needsReset = false;
  // Cleared by GameScreen when a jump fires while other balls exist.
  public boolean alone;
  // Set by GameScreen when the merge pulse reaches this ball.
  public boolean gathered;
  /**
   * Shape id of the last contact found by scanContacts, -1 when none; isStable will not settle on
   * a shape the Engine reports active.
   */
  public int lastHitId;
  /**
   * Sum of the steps left after each tick's sweep, kept only for purple balls.
   */
  public int travelled;
  public int idleTime;
  // Screen edge (0 bottom, 1 left, 2 right, 3 top) whose marker shows this ball off screen.
  public int sector;
  // Frame of the jump animation; GameScreen rewinds it to 0 when it restarts that animation.
  public int jumpFrame;
  /**
   * Selects the alternate overlay sprite in draw; a jump sets it, while any resolved contact or
   * entering mode 6 clears it.
   */
  boolean useAltSprite = false;
  /**
   * Extra size points: starts at 1, grows with expand and drops with shrink; mode 3 spawns
   * lifetime - 1 children and draw picks dashSprites by lifetime - 1.
   */
  public int lifetime;
  public int color;
  boolean isActive = true;
  /**
   * Accumulated frameDelta while in mode 2; draw also uses it to pulse the radius.
   */
  int stateTimer;
  /**
   * Offset tables rebuilt from the integer radius by updateShape.
   */
  int[] bounceXs = new int[4];
  int[] bounceYs = new int[4];
  /**
   * Set through brace: halves ground drag, blocks settling in isStable, and makes resolveCollision
   * send velocity along surfaces whose normal y is negative.
   */
  private boolean isBraced;
  /**
   * Position at the end of the last move, at init, or when leaving mode 4; in flight, move derives
   * velocity from the change since then.
   */
  public int prevPosX;
  public int prevPosY;
  public boolean hasHit = false;
  public boolean isSliding = false;
  /**
   * Shared list of balls set by setRegistry; shrink removes a yellow ball from it once its radius
   * drops below 10.
   */
  static Vector registry;
  /**
   * State number: 1 and 9 freeze tick, 2 counts stateTimer toward a switch to 3, 3 splits, 4 and 5
   * are flight, 6 requests a reset, and 6 and 7 keep the angle still.
   */
  int mode = 0;
  /**
   * Impulse that tick subtracts from velY after a jump, doubled on bounce surfaces and cut to a
   * third while attachments exist.
   */
  int launchPower = 0;
  int bufferA = 0;
  int bufferB = 0;
  /**
   * Engine that receives touched shape ids, answers whether a shape is active and creates child
   * balls.
   */
  Engine world;
  int tempX;
  int tempY;
  public CollisionHandler collisionHandler;
  /**
   * Set when a later contact in the same sweep faces sharply away from the earlier one.
   */
  boolean wallHit;
  /**
   * Contacts resolved in the current sweep; scanContacts resets it to zero at its start.
   */
  private int contactCount;
  /**
   * Wobble state started by a grounded change; spinTimer counts steps until it passes 500 or a
   * reset is requested.
   */
  boolean isSpinning = false;
  int spinTimer;
  int prevMode = 0;
  // Contact record filled by scanContacts: [0..1] resolved position, [2..3] contact point,
  // [4..5] normal, [6] corner flag, [7] time of impact, [8..9] reference point, [12] shape id, [13] surface type.
  private int[] hitBuffer = new int[14];
  int shotType = 3;
  int prevShotType = 3;
  int shotParam;

  /**
   * Switches state with side effects on entry and exit; setting the current mode again returns at
   * once, so each side effect runs only on a real change.
   */
  public void setMode(int newMode) {
    if (mode == newMode)
      return;
    // Leaving mode 4 records the position, so the next flight velocity in move starts from here.
    if (mode == 4) {
      prevPosX = posX;
      prevPosY = posY;
    }
    if (newMode == 6 || newMode == 5 || newMode == 4 || newMode == 9)
      GameScreen.hitStop = false;
    // Mode 6 lets the next jump fire even when the ball is not grounded.
    if (newMode == 6) {
      needsReset = true;
      useAltSprite = false;
    }
    // Mode 3 gets an empty queue for the attachments that the split hands out.
    if (newMode == 3)
      spawnQueue = new Vector();
    prevMode = mode;
    mode = newMode;
  }

  public void setScore(int value) {
    score = value;
  }

  public int getScore() {
    return score;
  }

  /**
   * A type 3 request is ignored unless its parameter matches the current one; any accepted call
   * shifts the old type into prevShotType, even when the type is unchanged.
   */
  public void setShot(int type, int param) {
    if (type == 3 && param != shotParam)
      return;
    prevShotType = shotType;
    shotType = type;
    shotParam = param;
  }

  public int getShotType() {
    return shotType;
  }

  public int getPrevShotType() {
    return prevShotType;
  }

  public int getMode() {
    return mode;
  }

  public static void setRegistry(Vector balls) {
    registry = balls;
  }

  public Ball(int startX, int startY, int startSize, Engine engine) {
    init(startX, startY, startSize, engine);
  }

  /**
   * Builds a child ball: the angle history is copied element by element, so the new ball does not
   * share the caller's array, and the given normal becomes its resting direction. The history's
   * length becomes the length that tick averages over.
   */
  public Ball(int startX, int startY, int startSize, int startAngle, int[] history, int normalX, int normalY, Engine engine) {
    init(startX, startY, startSize, engine);
    angle = startAngle;
    angleHistory = new int[history.length];
    for (int idx = 0; idx < history.length; idx++)
      angleHistory[idx] = history[idx];
    dirX = normalX;
    dirY = normalY;
  }

  /**
   * prevPos starts equal to pos, so a ball that enters flight at once gets zero velocity from
   * move.
   */
  private void init(int startX, int startY, int startSize, Engine engine) {
    posX = startX;
    posY = startY;
    size = startSize;
    velX = 0;
    velY = 0;
    lifetime = 1;
    color = colorYellow;
    world = engine;
    prevPosX = posX;
    prevPosY = posY;
    updateShape();
  }

  /**
   * Undoes one expand(1): lifetime drops by one and size by 8192, which is two units of radius.
   * Example: size 14.0 with lifetime 3 becomes 12.0 with lifetime 2.
   */
  public void shrink() {
    lifetime--;
    size -= 8192;
    isSuspended = false;
    // The test uses the truncated integer radius, so a size of 9.99 counts as 9 and a yellow ball
    // at that size leaves the registry.
    if ((size >> 12 < 10) && (color == colorYellow))
      registry.removeElement(this);
    updateShape();
  }

  /**
   * Radius 10 uses a fixed table; other radii shift entries 1 and 3 by 10 - radius. Example radius
   * 14: bounceXs[1] = -6, bounceYs[1] = 2, bounceYs[3] = -11.
   */
  public void updateShape() {
    int radius = size >> 12;
    if (radius == 10) {
      bounceXs[0] = -3;
      bounceXs[1] = -4;
      bounceXs[2] = 4;
      bounceXs[3] = -4;
      bounceYs[0] = 0;
      bounceYs[1] = 3;
      bounceYs[2] = -7;
      bounceYs[3] = -10;
    } else {
      bounceXs[0] = -4;
      bounceXs[1] = 10 - radius - 2;
      bounceXs[2] = 4;
      bounceXs[3] = 10 - radius - 2;
      bounceYs[0] = 0;
      bounceYs[1] = 10 - radius + 6;
      bounceYs[2] = -7;
      bounceYs[3] = 10 - radius - 7 + 0;
    }
  }

  public void setColor(int value) {
    color = value;
  }

  public void setCollisionHandler(CollisionHandler handler) {
    collisionHandler = handler;
  }

  public void addShape(short[] shape) {
    shapes.addElement(shape);
  }

  /**
   * Turns one frame of input into velocity and records the start point that tick measures spin
   * from. In flight the velocity is just the position change since the last move, with one step;
   * otherwise speed is the frame delta.
   */
  public void move(int forceX, int forceY, int delta) {
    inputX = forceX;
    inputY = forceY;
    // The shape list is rebuilt each frame, so shapes added before this call are lost.
    trail.removeAllElements();
    shapes.removeAllElements();
    isSliding = false;
    frameDelta = delta;
    speed = delta;
    wasGrounded = isGrounded;
    if (isInFlight()) {
      velX = (posX - prevPosX);
      velY = (posY - prevPosY);
      speed = 1;
    }
    else {
      int negVelX = -velX;
      int negVelY = -velY;
      int slopeX = 0;
      int slopeY = 0;
      FixedMath.length(velX, velY);
      // A slow, grounded ball on a surface whose normal y is near -1 settles before any force is
      // added.
      if (isStable(110))
        isSuspended = true;
      if (isReleased) {
        isSuspended = false;
        isGrounded = false;
        isReleased = false;
      }
      // While the split cooldown runs, no ball may stay settled or grounded.
      if (GameScreen.splitCooldown > 0) {
        isSuspended = false;
        isGrounded = false;
      }
      if (!isGrounded)
        isSuspended = false;
      int dragX;
      int dragY;
      if (isGrounded) {
        // On the ground the horizontal force is scaled by 5/3.
        forceX = forceX * 5 / 3;
        int forceLength = FixedMath.length(forceX, forceY);
        // Drag opposes velocity: 1/100 on the ground, 1/200 when braced or just flung, 1/400 in
        // the air. Example: velX 4000 on the ground gives dragX -40, which is then multiplied by
        // delta.
        if (!justFlung) {
          if (!isBraced) {
            dragX = negVelX / 100;
            dragY = negVelY / 100;
          } else {
            dragX = negVelX / 200;
            dragY = negVelY / 200;
          }
        }
        else {
          dragX = negVelX / 200;
          dragY = negVelY / 200;
        }
        // A settled ball stays settled unless the input plus its push along the normal has length
        // over 1000.
        if (isSuspended) {
          int pushLength = FixedMath.length((forceX << 12) + dirX * forceLength, (forceY << 12) + dirY * forceLength);
          if (pushLength > 1000) {
            isSuspended = false;
            isGrounded = true;
          }
          slopeX = 0;
          slopeY = 0;
        }
        // Slope force along the normal, scaled by the force length, applies only when the normal's
        // y is zero or positive.
        if (dirY >= 0) {
          slopeX = dirX * forceLength >> 12;
          slopeY = dirY * forceLength >> 12;
        }
      }
      else {
        dragX = negVelX / 400;
        dragY = negVelY / 400;
      }
      // Force is added once per unit of frame delta; a settled ball keeps its velocity.
      if (!isSuspended) {
        velX += (forceX + dragX + slopeX) * delta;
        velY += (forceY + dragY + slopeY) * delta;
      }
      int velLength = FixedMath.length(velX, velY);
      // Airborne velocity with length above 256 is damped by 220/256 each frame; for example velX
      // 1000 becomes 859.
      if ((!isGrounded) && (velLength > 256)) {
        velX = (velX * 220 >> 8);
        velY = (velY * 220 >> 8);
      }
    }
    // Start point for tick's spin measurement and for the flight velocity on the next frame.
    prevPosX = posX;
    prevPosY = posY;
  }

  /**
   * Queues a launch that tick applies. Only a grounded ball or one awaiting reset may jump; it
   * then probes the shapes with a small upward velocity, during which resolveCollision changes
   * nothing, and records in isContacting whether the probe found a contact. The probe still resets
   * lastHitId and the contact counters.
   */
  public void jump(int power) {
    if ((needsReset) || (isGrounded)) {
      launchPower = power;
      isFlung = true;
      needsReset = false;
      isGrounded = false;
      isProbing = true;
      // The real velocity is saved around the probe, so only the contact count survives it.
      int savedVelY = velY;
      velY = -240;
      int contacts = scanContacts();
      isProbing = false;
      velY = savedVelY;
      if (contacts != 0)
        isContacting = true;
      else
        isContacting = false;
    }
    // These scale launchPower even when no jump was allowed, acting on the last stored power.
    // Example: power 600 on a bounce surface with attachments gives 600 * 2 / 3 = 400.
    if (isBouncing) {
      launchPower *= 2;
      isBouncing = false;
    }
    if (attachments.size() > 0)
      launchPower /= 3;
    isSuspended = false;
  }

  /**
   * Adds two units of radius and one lifetime point per amount, and moves the center amount + 2
   * units along the surface normal, since dirX and dirY are scaled by 4096. Example amount 1: the
   * radius grows by 2 while the center moves 3 units.
   */
  public void expand(int amount) {
    size += amount * 2 << 12;
    lifetime += amount;
    isSuspended = false;
    posX += (amount + 2) * dirX;
    posY += (amount + 2) * dirY;
    updateShape();
  }

  /**
   * Applies one contact record from scanContacts. It marks bounce surfaces and passes trigger
   * surfaces to the Engine. Outside flight it also places the ball one unit off the surface and
   * redirects its velocity. Finally it reports the shape id together with the velocity from before
   * the collision.
   */
  private void resolveCollision(int[] hit) {
    // A probe from jump only counts contacts; position, velocity and flags stay
    // untouched.
    if (isProbing)
      return;
    float unit = 0.00024414062F;
    float zero = 0.0F;

    float three = 3.0F;
    float two = 2.0F;
    // Surface type 5 doubles the next launch power in jump.
    if (hit[13] == 5)
      isBouncing = true;
    else
      isBouncing = false;
    int oldDirX = dirX;
    int oldDirY = dirY;
    // Surface type 3 is a trigger: the Engine is told with zero velocity, and position and
    // velocity are left alone.
    if (hit[13] == 3) {
      if (hit[12] != -1)
        world.isBlocked(hit[12], 0, 0);
    }
    else {
      float velFx = velX / 4096.0F;
      float velFy = velY / 4096.0F;
      int savedVelX = velX;
      int savedVelY = velY;
      // In flight modes 4 and 5 position and velocity stay as they are; only the report below
      // runs.
      if ((mode != 4) && (mode != 5)) {
        float velLen = FixedMath.sqrt(velFx * velFx + velFy * velFy);
        float velDirX = velFx / velLen;
        float velDirY = velFy / velLen;
        float stepX = velFx * speed;
        float stepY = velFy * speed;
        float stepLen = FixedMath.sqrt(stepX * stepX + stepY * stepY);
        float normalX = hit[4] * unit;
        float normalY = hit[5] * unit;
        // target is where the ball would end this frame if the surface were absent.
        float targetX = posX * unit + velX * unit * speed;
        float targetY = posY * unit + velY * unit * speed;
        // The center goes to the resolved position plus one unit of normal, and that normal
        // becomes the resting direction.
        posX = (hit[0] + hit[4]);
        posY = (hit[1] + hit[5]);
        dirX = hit[4];
        dirY = hit[5];
        // depth is the target's signed distance from the surface line. Taking it away projects the
        // target onto the line, one unit back, and rest is the motion left over, measured from the
        // contact point.
        float depth = (targetX - hit[8] * unit) * normalX + (targetY - hit[9] * unit) * normalY;
        float slideX = targetX - depth * normalX - normalX;
        float slideY = targetY - depth * normalY - normalY;
        float restX = slideX - hit[2] * unit;
        float restY = slideY - hit[3] * unit;
        float restLen = FixedMath.sqrt(restX * restX + restY * restY);
        // hit[7] holds the steps before contact for a swept hit and -1 for a ball that already
        // overlaps.
        if (hit[7] >= 0)
          if ((isBraced) && (normalY < zero)) {
            velX = ((int)(restX * velLen * 4096.0F / restLen));
            velY = ((int)(restY * velLen * 4096.0F / restLen));
            if (velY < zero) {
              velX = (-velX);
              velY = (-velY);
            }
          }
          else if ((normalY > zero) && (!isSliding) && (!wasGrounded)) {
            // Mirror the incoming direction about the surface normal.
            float dot = -velDirX * normalX + -velDirY * normalY;
            // Reflection keeps the speed, v - 2(v.n)n; it is used for surfaces with positive
            // normal y met while airborne and not sliding.
            float reflX = two * normalX * dot - -velDirX;
            float reflY = two * normalY * dot - -velDirY;

            velX = ((int)(reflX * velLen * 4096.0F));
            velY = ((int)(reflY * velLen * 4096.0F));
          }
          else if ((speed > hit[7]) && (hit[7] > 0)) {
            // The leftover motion is spread over the steps remaining after contact. If that is
            // more than three times the usual step, it is divided by all speed steps instead.
            // Example: speed 4, contact at step 1 and rest of 6 units give 2 per step, kept unless
            // the usual step is under 2/3.
            float remaining = speed - hit[7];
            float newX = restX / remaining;
            float newY = restY / remaining;
            if (FixedMath.sqrt(newX * newX + newY * newY) > stepLen * three) {
              float steps = speed;
              velX = ((int)(newX * 4096.0F / steps));
              velY = ((int)(newY * 4096.0F / steps));
            }
            else {
              velX = ((int)(newX * 4096.0F));
              velY = ((int)(newY * 4096.0F));
            }
          }
          else {
            // Contacts at step 0, or at or beyond the steps left, spread rest over all speed
            // steps.
            float steps = speed;
            velX = ((int)(restX * 4096.0F / steps));
            velY = ((int)(restY * 4096.0F / steps));
          }
        else if (!isContacting) {
          velY = 0;
          velX = 0;
        }
        // From the second contact in a sweep on, a normal component that changed sign while the
        // dot product with the old normal stays under 0.75 marks a wall. Example: old (2896,
        // -2896) and new (-2896, -2896) give alignment 0, so wallHit is set.
        if (contactCount > 0) {
          int alignment = (int)((oldDirX * (long)dirX + oldDirY * (long)dirY) >> 12);
          if (((oldDirX * dirX < 0) || (oldDirY * dirY < 0)) && (alignment < 3072.0D))
            wallHit = true;
        }
        contactCount += 1;
        isGrounded = true;
        useAltSprite = false;
        // Each contact uses up at least one step. Example: speed 3 with contact at step 2 leaves
        // 1; an overlap (-1) still costs 1.
        int used = hit[7];
        if (used <= 0) used = 1;
        speed -= used;
        if (speed < 0)
          speed = 0;
      }
      // A shape with an id is reported when the normal y is positive, or negative while the ball
      // was airborne; if the Engine answers true, the ball loses its grounding and is marked
      // released.
      if (hit[12] != -1) {
        int shouldNotify = 0;
        if (hit[5] > 0) shouldNotify = 1;
        if ((hit[5] < 0) && (!wasGrounded)) shouldNotify = 1;
        if ((shouldNotify != 0) &&
          (world.isBlocked(hit[12], savedVelX, savedVelY))) {
          isSuspended = false;
          isGrounded = false;
          isReleased = true;
        }
      }
    }
  }

  /**
   * Advances one frame after move: sweeps contacts, moves the ball by velocity times the steps
   * left or settles it, rolls the angle, applies a queued jump and runs modes 2 and 3.
   */
  public void tick(int tilt) {
    if ((mode == 1) || (mode == 9)) {
      return;
    }
    // A settled ball skips the sweep, so its grounding and normal stay as they were.
    int contacts = 0;
    if (!isSuspended)
      contacts = scanContacts();
    if (color == colorPurple)
      travelled += speed;
    if (!isRecovered)
      recoveryTimer += 1;
    if (recoveryTimer == 10) {
      recoveryTimer = 0;
      isRecovered = true;
    }
    int velLength = FixedMath.length(velX, velY);
    int moveX = 0;
    int moveY = 0;
    // At speed 120 or below the ball does not move this tick and may settle. The threshold drops
    // by 3 per unit of tilt, but settling also needs |tilt| under 5, so it runs from 120 down to
    // 108.
    if (velLength > 120) {
      moveX = velX;
      moveY = velY;
    } else {
      int threshold = 120 - FixedMath.abs(tilt) * 3;
      if ((!isSuspended) && (FixedMath.abs(tilt) < 5) && (isStable(threshold)) && 
      		(!isFlung)) {
        isSuspended = true;
        // Settling pulls the center one unit back along the normal, taking back the unit of
        // clearance that resolveCollision adds.
        posX -= dirX;
        posY -= dirY;
      }
    }
    if (!isSuspended) {
      posX += moveX * speed;
      posY += moveY * speed;
      // Spin is the distance moved since move, rounded to whole units, plus one, times 5/2.
      // Example: 3 units give (3 + 1) * 5 / 2 = 10.
      int spin = ((FixedMath.length(posX - prevPosX, posY - prevPosY) + 2048 >> 12) + 1) * 5 / 2;
      if ((spin > 15) && (!isGrounded))
        spin = 15;
      // Two or more contacts at low speed stop the roll.
      if ((contacts >= 2) && (velLength < 512))
        spin = 0;
      if ((mode != 6) && (mode != 7)){
        int sample = angleHistory[historyIndex];
        historyIndex = (historyIndex + 1 & 0x3);
        int alignment = 2147483647;
        int dx = moveX;
        int dy = moveY;
        int moveLength = FixedMath.length(dx, dy);
        if (moveLength != 0) {
          int unitX = (dx << 12) / moveLength;
          int unitY = (dy << 12) / moveLength;
          // alignment is the fixed-point dot product of the motion direction with the normal.
          // Within 200 of ±4096 the motion runs along the normal, the cross product gives no
          // useful sign, and the last turnRate is kept.
          alignment = (unitX * dirX + 2048 >> 12) + (unitY * dirY + 2048 >> 12);
          if (FixedMath.abs(4096 - FixedMath.abs(alignment)) < 200) {
            alignment = 1;
          }
        }
        int turn;
        if (alignment == 1) {
          turn = turnRate;
        } else
          turn = dirX * moveY - dirY * moveX;
        turnRate = turn;
        if (turn < 0)
          sample -= spin;
        else
          sample += spin;
        // The new sample lands one slot ahead, and the angle is the ring's average, which spreads
        // a turn over four ticks.
        angleHistory[historyIndex] = sample;
        angle = 0;
        for (int idx = 0; idx < angleHistory.length; idx++)
          angle += angleHistory[idx];
        angle /= angleHistory.length;
        angle &= 255;
      }
    }

    // Clearing justFlung before applying isFlung keeps justFlung set for exactly one move after
    // the impulse.
    if (justFlung) {
      justFlung = false;
      useAltSprite = true;
    }
    if (isFlung) {
      // Impulse: a sideways push of the global rotation times 60, and launchPower taken off velY.
      velX += GameScreen.rotation * 60;
      velY -= launchPower;
      isFlung = false;
      justFlung = true;
      useAltSprite = true;
    }
    // Once frameDelta has accumulated past 800 in mode 2, the ball enters mode 3 and
    // splitCooldown is set to 5.
    if (mode == 2) {
      if (stateTimer > 800) {
        setMode(3);
        stateTimer = 0;
        GameScreen.hitStop = false;
        GameScreen.splitCooldown = 5;
      } else {
        stateTimer += frameDelta;
      }
    }
    else if (mode == 3) {
      // Split into lifetime - 1 smaller balls spread evenly around a circle.
      Vector pending = getAttachments();

      // Moves all but the last attachment into spawnQueue, always taking the front element; the
      // last one stays on this ball.
      for (int idx = pending.size() - 1; idx > 0; idx--) {
        spawnQueue.addElement(pending.elementAt(0));
        pending.removeElementAt(0);
      }
      // Each child costs one lifetime point, so lifetime 1 spawns none.
      int count = lifetime - 1;
      isSuspended = false;
      isGrounded = false;
      groundHistory[0] = false;
      groundHistory[1] = false;
      groundHistory[2] = false;
      for (int index = 0; index < count; index++) {
        // Each child costs the parent one shrink, which leaves the parent at lifetime 1 after the
        // loop.
        shrink();
        // Children have radius 10 (40960) and start with the parent's angle history and this
        // frame's input as their normal.
        Ball child = world.createBodyWithShape(posX, posY, 40960, angle, angleHistory, inputX, inputY);
        child.groundHistory[0] = false;
        child.groundHistory[1] = false;
        child.groundHistory[2] = false;
        child.angle = angle;
        child.isSuspended = false;
        child.isGrounded = false;
        // Each child takes one queued attachment; the last child also takes the rest and drops the
        // queue.
        if (spawnQueue.size() > 0) {
          child.addAttachment((Attachment)spawnQueue.elementAt(0));
          spawnQueue.removeElementAt(0);
        }
        if (index == count - 1) {
          if (spawnQueue.size() > 0) {
            for (int rest = 0; rest < spawnQueue.size(); rest++) {
              child.addAttachment((Attachment)spawnQueue.elementAt(rest));
            }
            spawnQueue.removeAllElements();
            spawnQueue = null;
          }
        }
        // Directions step by 256 / count angle units, using integer division, and rotate the
        // vector (1300, 1300). Example: count 4 gives steps of 64, a quarter turn each; count 3
        // gives steps of 85.
        int sin = FixedMath.sin(index * (256 / count));
        int cos = FixedMath.cos(index * (256 / count));
        int launchX = 1300 * cos - 1300 * sin >> 12;
        int launchY = 1300 * sin + 1300 * cos >> 12;
        child.velX = launchX;
        child.velY = launchY;
        child.setMode(0);
      }
      // The mode is set directly, so setMode's side effects and the prevMode update do not run.
      mode = 0;
      isSuspended = false;
      isGrounded = false;
    }
    // The wobble timer adds the steps left each tick; the wobble ends once it passes 500 or a
    // reset is requested.
    if (isSpinning) {
      spinTimer += speed;
    }
    if ((spinTimer > 500) || (needsReset)) {
      spinTimer = 0;
      isSpinning = false;
    }
    groundHistory[2] = groundHistory[1];
    groundHistory[1] = groundHistory[0];
    groundHistory[0] = isGrounded;
    if (groundHistory[1] != groundHistory[2]) {
      isSpinning = true;
    }
    // The handler stays attached only while update returns true.
    if ((collisionHandler != null) && (!collisionHandler.update(this, 0)))
      collisionHandler = null;
  }

  /**
   * Resolves current contacts, then stops the ball. With velocity zero the length is 0, so prevPos
   * is synced and angle drops by (0 + 1) * 10 / 2 = 5 of 256 steps.
   */
  public void halt() {
    scanContacts();
    velX = 0;
    velY = 0;
    int length = FixedMath.length(velX * speed, velY * speed);
    if (length > 2048) {
      velX = (velX * 220 >> 8);
      velY = (velY * 220 >> 8);
      length = 4096;
    }
    prevPosX = posX;
    prevPosY = posY;
    if (velX > 0)
      angle += ((length + 2048 >> 12) + 1) * 10 / 2;
    else
      angle -= ((length + 2048 >> 12) + 1) * 10 / 2;
    angle &= 255;
  }

  public void addAttachment(Attachment attachment) {
    attachments.addElement(attachment);
  }

  public boolean isInFlight() {
    int current = getMode();
    return (current == 4) || (current == 5);
  }

  public Vector getAttachments()
  {
    return attachments;
  }

  /**
   * Appends the elements in list order; the list object itself is not kept.
   */
  public void addAttachments(Vector list) {
    for (int idx = 0; idx < list.size(); idx++) {
      Attachment attachment = (Attachment)list.elementAt(idx);
      attachments.addElement(attachment);
    }
  }

  public void unbrace() {
    isBraced = false;
  }

  public void brace() {
    isBraced = true;
  }

  /**
   * Maps the world position to the screen: subtract the camera offset, round to pixels, rotate by
   * the shared camera angle and add Camera's center.
   */
  public void draw(Graphics graphics) {
    int relX = posX - offsetX + 2048 >> 12;
    int relY = posY - offsetY + 2048 >> 12;
    int radius = size >> 12;
    int spriteAngle = angle;

    int camCos = cameraCos;
    int camSin = cameraSin;
    int angleCos = FixedMath.sin(spriteAngle);
    int angleSin = FixedMath.cos(spriteAngle);
    int wobbleX = 0;
    int wobbleY = 0;
    if (isSpinning) {
      int amplitude = lifetime / 4;
      wobbleX = amplitude * FixedMath.cos(spinTimer >> 1) >> 12;
      wobbleY = amplitude * FixedMath.sin(spinTimer >> 1) >> 12;
    }
    // In mode 2 the radius pulses from -3 to +2 pixels, changing every 100 timer units, with a
    // floor of 10. Example: size 12 and stateTimer 350 give 12 - 3 + 3 = 12.
    if (mode == 2) {
      radius = (size >> 12) - 3 + stateTimer / 100 % 6;
      if (radius < 10)
        radius = 10;
    }
    int screenX = (relX * camCos - relY * camSin + 2048 >> 12) + Camera.centerX;
    int screenY = (relX * camSin + relY * camCos + 2048 >> 12) + Camera.centerY;
    // Yellow balls draw a base sprite chosen by lifetime, then an overlay frame chosen by angle /
    // 8 and offset by across, rotated by the angle; a radius under 10 gets only the base.
    if (color == colorYellow) {
      GameScreen.dashSprites[(lifetime - 1)].draw(graphics, screenX, screenY, 0);

      if (radius == 10) {
        int along = 0;
        int across = 10 - radius;
        int spriteX = (along * angleSin - across * angleCos + 2048 >> 12) + screenX;
        int spriteY = (along * angleCos + across * angleSin + 2048 >> 12) + screenY;
        if (useAltSprite)
          GameScreen.tireSprites[(spriteAngle / 8)].draw(graphics, spriteX, spriteY, 0);
        else
          GameScreen.wreckSprites[(spriteAngle / 8)].draw(graphics, spriteX, spriteY, 0);
      }
      else if (radius > 10) {
        if (useAltSprite) {
          // across is 10 - radius + 6 from radius 14 up and 10 - radius + 2 below it, so at radius
          // 12 the non-alternate overlay sits on the center.
          if (radius >= 14) {
            int along = 0;
            int across = 10 - radius + 6;
            GameScreen.skidSprites[(spriteAngle / 8)].draw(
              graphics, 
              (along * angleSin - across * angleCos + 2048 >> 12) + screenX, 
              (along * angleCos + across * angleSin + 2048 >> 12) + screenY, 
              0);
          } else {
            int along = 0;
            int across = 10 - radius + 2;
            GameScreen.sparkSprites[(spriteAngle / 8)].draw(
              graphics, 
              (along * angleSin - across * angleCos + 2048 >> 12) + screenX, 
              (along * angleCos + across * angleSin + 2048 >> 12) + screenY, 
              0);
          }
        } else {
          int along = 0;
          int across = 10 - radius + 2;
          GameScreen.flagSprites[(spriteAngle / 8)].draw(
            graphics, 
            (along * angleSin - across * angleCos + 2048 >> 12) + screenX, 
            (along * angleCos + across * angleSin + 2048 >> 12) + screenY, 
            0);
        }
      }

    }
    else
    {
      // Other colors draw a filled circle with the pixel radius.
      int arcRadius = radius * 100 / 100;
      graphics.setColor(color);
      graphics.fillArc(screenX - arcRadius, screenY - arcRadius, arcRadius * 2, arcRadius * 2, 0, 360);
    }
    // Attachments receive the offset minus position in pixels, the global rotation, the angle and
    // the pixel radius.
    for (int idx = 0; idx < attachments.size(); idx++)
      ((Attachment)attachments.elementAt(idx)).draw(graphics, offsetX - posX >> 12, offsetY - posY >> 12, 
        GameScreen.rotation, spriteAngle, size >> 12);
  }

  /**
   * The fields are static, so one call sets the camera rotation for every ball.
   */
  public void setRotation(int cameraAngle)
  {
    cameraSin = FixedMath.sin(cameraAngle);
    cameraCos = FixedMath.cos(cameraAngle);
  }

  public void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  // Sweeps the ball along its velocity against the current shapes, resolving up to ten contacts.
  // Each shape: id, bounds (minX, maxX, minY, maxY), then 9-value segments:
  // x1, y1, x2, y2, minX, maxX, minY, maxY, surface type.
  private int scanContacts()
  {
    // Returns the number of contacts resolved. Each of up to ten passes keeps one contact, either
    // an overlap or the earliest swept hit, resolves it, and sweeps again with the new position,
    // velocity and steps left.
    hasHit = false;
    lastHitId = -1;
    wallHit = false;
    contactCount = 0;
    float unit = 0.00024414062F;
    float zero = 0.0F;
    float one = 1.0F;
    float minusOne = -1.0F;
    float half = 0.5F;
    float minusHalf = -0.5F;
    float two = 2.0F;
    float four = 4.0F;
    float farAway = 640000.0F;
    float epsilon = 0.01F;
    float minSpeed = 0.1F;
    int shapeCount = shapes.size();
    int resolved = 0;
    int triggerHit = 0;
    int segmentHits = 0;
    int lastSegment = -1;
    for (int pass = 0; pass < 10; pass++) {
      float velFx = velX * unit;
      float velFy = velY * unit;
      float stepX = velFx * speed;
      float stepY = velFy * speed;
      float velLen = FixedMath.sqrt(velFx * velFx + velFy * velFy);
      float headingX = velFx / velLen;
      float headingY = velFy / velLen;
      float centerX = posX * unit;
      float centerY = posY * unit;
      float radius = size * unit;
      float radiusSq = radius * radius;
      float minX;
      float maxX;
      // Swept bounding box: the circle at the start and end of the step, padded by one unit, first
      // in float units and then in fixed point.
      if (stepX < zero) {
        minX = centerX + stepX - radius - 1.0F;
        maxX = centerX + radius + 1.0F;
      } else {
        minX = centerX - radius - 1.0F;
        maxX = centerX + stepX + radius + 1.0F;
      }
      float minY;
      float maxY;
      if (stepY < zero) {
        minY = centerY + stepY - radius - 1.0F;
        maxY = centerY + radius + 1.0F;
      } else {
        minY = centerY - radius - 1.0F;
        maxY = centerY + stepY + radius + 1.0F;
      }
      int boxMinX = (int)(minX * 4096.0F);
      int boxMaxX = (int)(maxX * 4096.0F);
      int boxMinY = (int)(minY * 4096.0F);
      int boxMaxY = (int)(maxY * 4096.0F);
      int[] hit = null;
      float bestTime = farAway;
      for (int shapeIndex = 0; shapeIndex < shapeCount; shapeIndex++) {
        short[] shape = (short[])shapes.elementAt(shapeIndex);
        int segments = (shape.length - 5) / 9;
        int offset = 5;
        int shapeMinX = shape[1] << 12;
        int shapeMaxX = shape[2] << 12;
        int shapeMinY = shape[3] << 12;
        int shapeMaxY = shape[4] << 12;
        // After a trigger hit in this sweep, shapes whose first segment is a trigger are skipped,
        // so later passes do not report them again.
        if ((triggerHit != 0) && (shape[(offset + 8)] == 3))
          continue;
        if ((boxMinX >= shapeMaxX) || (shapeMinX >= boxMaxX) || (boxMinY >= shapeMaxY) || (shapeMinY >= boxMaxY))
          continue;
        while (segments-- > 0) {
          int segMinX = shape[(offset + 4)] << 12;
          int segMaxX = shape[(offset + 5)] << 12;
          int segMinY = shape[(offset + 6)] << 12;
          int segMaxY = shape[(offset + 7)] << 12;
          // Segments of type 0 never collide.
          if ((boxMinX < segMaxX) && (segMinX < boxMaxX) && (boxMinY < segMaxY) && (segMinY < boxMaxY) && (shape[(offset + 8)] != 0)) {
            float segLeft = shape[(offset + 4)];
            float segRight = shape[(offset + 5)];
            float segTop = shape[(offset + 6)];
            float segBottom = shape[(offset + 7)];
            float x1 = shape[(offset + 0)];
            float y1 = shape[(offset + 1)];
            float x2 = shape[(offset + 2)];
            float y2 = shape[(offset + 3)];
            // The normal is the segment direction turned a quarter turn, (y2 - y1, -(x2 - x1)),
            // then normalized.
            float rawNormalX = shape[(offset + 3)] - shape[(offset + 1)];
            float rawNormalY = -(shape[(offset + 2)] - shape[(offset + 0)]);
            float normalLen = FixedMath.sqrt(rawNormalX * rawNormalX + rawNormalY * rawNormalY);
            float normalX = rawNormalX / normalLen;
            float normalY = rawNormalY / normalLen;
            float enterT = zero;
            float exitT = zero;
            // approach is the motion along the normal; distance is the center's signed distance
            // from the line.
            float approach = stepX * normalX + stepY * normalY;
            int crosses = 0;
            float distance = normalX * (centerX - x1) + normalY * (centerY - y1);
            // When moving parallel to the line, the circle touches it for the whole step if within
            // radius, and otherwise never.
            if (FixedMath.abs(approach) < epsilon) {
              if (FixedMath.abs(distance) <= radius) {
                enterT = zero;
                exitT = one;
                crosses = 1;
              }
            } else {
              // Times when the signed distance equals +radius and -radius, clipped to the step [0,
              // 1]. Example: distance 15, radius 10, approach -10 give entry 0.5 and exit 2.5,
              // clipped to 1.
              enterT = (radius - distance) / approach;
              exitT = (-radius - distance) / approach;
              if (enterT > exitT) {
                float swap = enterT;
                enterT = exitT;
                exitT = swap;
              }
              if (!(enterT > one) && !(exitT < zero)) {
                if (enterT < zero) enterT = zero;
                if (exitT > one) exitT = one;
                crosses = 1;
              } else {
                crosses = 0;
              }
            }
            // Already overlapping the segment's line: push out along the normal.
            if (FixedMath.abs(distance) < radius) {
              // The foot lies |distance| back along the normal from the center, and push puts the
              // center radius out from it. It counts only inside the segment's box and the swept
              // box; time -1 and bestTime -1 keep later swept hits in this pass from replacing it.
              float footX = centerX - normalX * FixedMath.abs(distance);
              float footY = centerY - normalY * FixedMath.abs(distance);
              float pushX = footX + normalX * radius;
              float pushY = footY + normalY * radius;
              int insideX = 1;
              int insideY = 1;
              if ((footX < segLeft) || (footX > segRight)) {
                insideX = 0;
              }
              if ((footY < segTop) || (footY > segBottom)) {
                insideY = 0;
              }
              if ((insideX != 0) && (insideY != 0) && (footX >= minX) && (footX <= maxX) && (footY >= minY) && 
                (footY <= maxY)) {
                hasHit = true;
                hit = hitBuffer;
                hit[0] = (int)(pushX * 4096.0F);
                hit[1] = (int)(pushY * 4096.0F);
                hit[4] = (int)(normalX * 4096.0F);
                hit[5] = (int)(normalY * 4096.0F);
                hit[2] = (int)(footX * 4096.0F);
                hit[3] = (int)(footY * 4096.0F);
                hit[8] = hit[2];
                hit[9] = hit[3];
                hit[6] = 0;
                hit[12] = shape[0];
                hit[7] = -1;
                hit[13] = shape[(offset + 8)];
                bestTime = -1.0F;
              }
              // Overlapping a trigger with an id is reported to the Engine at once, besides the
              // record above.
              if ((insideX != 0) && (insideY != 0) && (footX >= minX) && (footX <= maxX) && (footY >= minY) && 
                (footY <= maxY) && (shape[(offset + 8)] == 3) && (shape[0] != -1)) {
                world.isBlocked(shape[0], 0, 0);
              }
            }
            // Swept contact with the segment's interior.
            if (crosses != 0) {
              // Touch point at the entry time; the contact point lies radius back along the normal
              // and must fall inside the segment's box.
              float touchX = centerX + enterT * stepX;
              float touchY = centerY + enterT * stepY;

              float reach = radius;
              float contactX = touchX - normalX * reach;
              float contactY = touchY - normalY * reach;
              int insideX = 1;
              int insideY = 1;
              if ((contactX < segLeft) || (contactX > segRight)) {
                insideX = 0;
              }
              if ((contactY < segTop) || (contactY > segBottom)) {
                insideY = 0;
              }
              if ((insideX != 0) && (insideY != 0) && (contactX >= minX) && (contactX <= maxX) && (contactY >= minY) && 
                (contactY <= maxY) && (enterT < bestTime)) {
                hit = hitBuffer;
                hit[0] = (int)(touchX * 4096.0F);
                hit[1] = (int)(touchY * 4096.0F);
                hit[4] = (int)(normalX * 4096.0F);
                hit[5] = (int)(normalY * 4096.0F);
                hit[2] = (int)(contactX * 4096.0F);
                hit[3] = (int)(contactY * 4096.0F);
                hit[8] = (shape[(offset + 0)] << 12);
                hit[9] = (shape[(offset + 1)] << 12);
                hit[6] = 0;
                hit[12] = shape[0];
                // Whole steps before contact, truncated. Example: speed 4 and enterT 0.6 give 2.
                hit[7] = (int)(speed * enterT);
                hit[13] = shape[(offset + 8)];
                bestTime = enterT;
                segmentHits++;
                lastSegment = offset;
              }
            }
            // Contact with either end point of the segment.
            for (int end = 0; end < 2; end++) {
              float cornerX = x1;
              float cornerY = y1;
              if (end == 1) {
                cornerX = x2;
                cornerY = y2;
              }
              float quadA = stepX * stepX + stepY * stepY;
              float relX = centerX - cornerX;
              float relY = centerY - cornerY;
              float quadB = two * (stepX * relX + stepY * relY);
              float quadC = relX * relX + relY * relY - radius * radius;
              float discriminant = quadB * quadB - four * quadA * quadC;
              // Already inside an end point's circle: push out along the line from the end point,
              // with time -1.
              if (relX * relX + relY * relY < radius * radius) {
                hasHit = true;
                float cornerDist = FixedMath.sqrt(relX * relX + relY * relY);
                float outX = relX / cornerDist;
                float outY = relY / cornerDist;
                hit = hitBuffer;
                hit[0] = (int)((centerX + outX * (radius - cornerDist)) * 4096.0F);
                hit[1] = (int)((centerY + outY * (radius - cornerDist)) * 4096.0F);
                hit[4] = (int)(outX * 4096.0F);
                hit[5] = (int)(outY * 4096.0F);
                hit[2] = (int)(cornerX * 4096.0F);
                hit[3] = (int)(cornerY * 4096.0F);
                hit[8] = hit[2];
                hit[9] = hit[3];
                hit[6] = 0;
                hit[12] = shape[0];
                hit[7] = -1;
                hit[13] = shape[(offset + 8)];
                bestTime = -1.0F;

              }
              else if (discriminant >= zero)
              {
                float sign;
                if (quadB < zero) sign = minusOne; else
                  sign = one;
                // This root form avoids subtracting nearly equal numbers: q = -(b + sign(b) *
                // sqrt(D)) / 2, with roots q / a and c / q; the earlier root inside [0, 1] wins.
                float q = minusHalf * (quadB + sign * FixedMath.sqrt(discriminant));
                float root1 = q / quadA;
                float root2 = quadC / q;

                if (root2 < root1) {
                  float swap = root1;
                  root1 = root2;
                  root2 = swap;
                }
                float time = zero;
                int found = 0;
                if ((root1 >= zero) && (root1 <= one)) {
                  time = root1;
                  found = 1;
                }
                else if ((root2 >= zero) && (root2 <= one)) {
                  time = root2;
                  found = 1;
                }
                if ((found != 0) && (time < bestTime))
                {
                  float touchX = centerX + time * stepX;
                  float touchY = centerY + time * stepY;
                  float awayX = touchX - cornerX;
                  float awayY = touchY - cornerY;
                  float awayLen = FixedMath.sqrt(awayX * awayX + awayY * awayY);
                  float awayNormX = awayX / awayLen;
                  float awayNormY = awayY / awayLen;
                  hit = hitBuffer;
                  hit[0] = (int)(touchX * 4096.0F);
                  hit[1] = (int)(touchY * 4096.0F);
                  hit[4] = (int)(awayNormX * 4096.0F);
                  hit[5] = (int)(awayNormY * 4096.0F);
                  hit[2] = (int)(cornerX * 4096.0F);
                  hit[3] = (int)(cornerY * 4096.0F);
                  hit[8] = (int)(cornerX * 4096.0F);
                  hit[9] = (int)(cornerY * 4096.0F);
                  // Corner flag 1 marks an end-point contact; the normal points from the end point
                  // to the touching center.
                  hit[6] = 1;
                  hit[12] = shape[0];
                  hit[7] = (int)(speed * root1);
                  hit[13] = shape[(offset + 8)];
                  bestTime = time;
                }
              }
            }
          }
          offset += 9;
        }
      }
      // A trigger contact notifies the Engine, skips trigger shapes for the remaining passes and
      // zeroes the normal; velocity is unchanged, so the next pass sweeps the same motion.
      if (hit != null) {
        if ((hit[13] == 3) && 
          (hit[12] != -1)) {
          world.isBlocked(hit[12], 0, 0);
          lastHitId = hit[12];
          triggerHit = 1;
          dirY = 0;
          dirX = 0;
        }
        else {
          lastHitId = hit[12];
          resolveCollision(hit); resolved++;
          // Settling inside resolveCollision ends the sweep.
          if (isSuspended) {
            return resolved;
          }
        }
        // Flight modes resolve only one contact per sweep.
        if ((mode == 4) || (mode == 5))
          return resolved;
        // The test squares the raw fixed-point components, not the unit-scaled ones.
        if (FixedMath.sqrt((float)(velX * velX + velY * velY)) < minSpeed) {
          return resolved;
        }
      } else {
        // With no contact left, the ball is grounded only if this sweep resolved any.
        if (resolved == 0)
          isGrounded = false;
        else
          isGrounded = true;
        return resolved;
      }
    }isGrounded = false;
    // Ten passes that keep finding contacts leave the ball ungrounded and report 0 resolved.
    return 0;
  }

  /**
   * True when the ball may settle: it is grounded on a surface whose normal y is at most -4000 in
   * 4096 scale, moves slower than threshold, is unbraced, has no handler, rests on a shape the
   * Engine does not report active, and no merge is running.
   */
  private boolean isStable(int threshold) {
    int magnitude = FixedMath.length(velX, velY);
    return isGrounded 
      && dirY <= -4000 
      && magnitude < threshold 
      && !isBraced 
      && collisionHandler == null 
      && !world.isActive(lastHitId) 
      && !GameScreen.merging;
  }
}
