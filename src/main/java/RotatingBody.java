/*
 * Models a spinning circular platform that draws itself and carries nearby balls around its rim.
 * draw maps the centre through the camera offset and rotation, then paints a ring and three
 * turning spokes. update advances the spin by speed and elapsed time and checks every Ball in the
 * list shared through setBodies. Touching balls are placed on the rim, grounded and given a
 * tangential velocity. setBodies must come before update, and after reset neither draw nor update
 * can run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RotatingBody {
	private int centerX;
	private int centerY;
	private int radius;
	private int speed;
	private int outerColor;
	private int innerColor;
	
	private int angle = 0;
	private static Vector bodies;
	private int[][] corners = new int[4][2];
	private int[][] rotatedCorners = new int[4][2];
	private int[] position = new int[3];


	public RotatingBody(int centerX, int centerY, int radius,  int innerColor,int outerColor,  int speed) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;	
		this.outerColor = outerColor;
		this.innerColor = innerColor;
		this.speed = speed;
		this.position[0] = centerX;
		this.position[1] = centerY;
		this.position[2] = radius;
	}
	
	public void reset() {
		corners = null;
		rotatedCorners = null;
		position = null;
	}

	public static void setBodies(Vector list) {
		bodies = list;
	}
	
	/***
	 * return {x, y, radius}
	 */
	public int[] getPosition() {
		return position;
	}
	
	public void draw(Graphics g, int cameraX, int cameraY, int cameraAngle) {
		int x = centerX;
		int y = centerY;
		// Equals radius / 6, e.g. 5 for radius 30; it is both the spoke width and the outer ring's
		// thickness.
		int centerRadius = radius / 6 * 100/100;
		// relative to the camera
		int dx = x - cameraX;
		int dy = y - cameraY;
		
		int cos = FixedMath.sin(cameraAngle);
		int sin = FixedMath.cos(cameraAngle);
		
		// Rotates the camera-relative offset by the camera angle, with cos holding the sine and
		// sin the cosine, and shifts by 12 to drop the fixed-point trig scale.
		x = ((dx * sin - dy * cos) >> 12) + Camera.centerX;
		y = ((dx * cos + dy * sin) >> 12) + Camera.centerY;

		int rotatingBradius = radius * 100/100;
		g.setColor(outerColor);
		g.fillArc(x - rotatingBradius, y - rotatingBradius, rotatingBradius << 1, rotatingBradius << 1, 0, 360);
		g.setColor(innerColor);
		g.fillArc(x - (rotatingBradius - centerRadius), y - (rotatingBradius - centerRadius), (rotatingBradius - centerRadius) << 1, (rotatingBradius - centerRadius) << 1, 0, 360);
		g.setColor(outerColor);

		// One spoke is an upright rectangle centerRadius wide that stops 2 * centerRadius short of
		// the rim; radius 30 gives half-width 2 and half-length 20.
		corners[0][0] = x + (centerRadius >> 1);	corners[0][1] = y + rotatingBradius - centerRadius * 2;
		corners[1][0] = x - (centerRadius >> 1);	corners[1][1] = y + rotatingBradius - centerRadius * 2;
		corners[2][0] = x + (centerRadius >> 1);	corners[2][1] = y - rotatingBradius + centerRadius * 2;
		corners[3][0] = x - (centerRadius >> 1);	corners[3][1] = y - rotatingBradius + centerRadius * 2;
		
		g.setColor(outerColor);
		// Three copies are turned about the screen centre, at angle, angle + 42 and angle + 84.
		// Adding 2048 rounds the shift, and four triangles cover each rectangle.
		for (int j = 0; j < 3; j++) {
			int c = FixedMath.sin(angle + j * 42);
			int s = FixedMath.cos(angle + j * 42);

			for (int i = 0; i < corners.length; i++) {
				rotatedCorners[i][0] = corners[i][0];
				rotatedCorners[i][1] = corners[i][1];
				int tmp = (((rotatedCorners[i][0] - x) * s - (rotatedCorners[i][1] - y) * c + 2048) >> 12) + x;
				rotatedCorners[i][1] = (((rotatedCorners[i][0] - x) * c + (rotatedCorners[i][1] - y) * s + 2048) >> 12) + y;
				rotatedCorners[i][0] = tmp;
			}
			
			GameScreen.drawSprite(g, rotatedCorners[0][0], rotatedCorners[0][1], rotatedCorners[1][0], rotatedCorners[1][1], rotatedCorners[2][0], rotatedCorners[2][1]);
			GameScreen.drawSprite(g, rotatedCorners[1][0], rotatedCorners[1][1], rotatedCorners[3][0], rotatedCorners[3][1], rotatedCorners[2][0], rotatedCorners[2][1]);
			GameScreen.drawSprite(g, rotatedCorners[0][0], rotatedCorners[0][1], rotatedCorners[1][0], rotatedCorners[1][1], rotatedCorners[3][0], rotatedCorners[3][1]);
			GameScreen.drawSprite(g, rotatedCorners[0][0], rotatedCorners[0][1], rotatedCorners[3][0], rotatedCorners[3][1], rotatedCorners[2][0], rotatedCorners[2][1]);
		}
		g.setColor(0xffffff);
	}

	public void update(int deltaTime) {
		// Example: speed 10 and deltaTime 50 give 10 * 64 * 50 / 10000 = 3; smaller products
		// truncate to 0 and nothing turns that tick.
		int velocity = speed * 64 * deltaTime / 10000;
		
		angle += velocity;
	
		for (int i = 0; i < bodies.size(); i++) {
			Ball body = (Ball) bodies.elementAt(i);
			int px = body.posX >> 12;
			int py = body.posY >> 12;
			int pr = body.size >> 12; // player radius
			if (body.lifetime <= 1) {
				pr =  12;
			}
			int[] rotatingBody = getPosition();
			int dx = px - rotatingBody[0];
			int dy = py - rotatingBody[1];
			int distance = pr + rotatingBody[2];

			if (dx * dx + dy * dy <= (distance * distance + 5)) {
				
				int len =FixedMath.length(dx, dy);
				// Unit normal from the centre to the ball, scaled by 4096 so the nx and ny
				// products add straight onto shifted positions.
				int ndx = (dx << 12) / len;
				int ndy = (dy << 12) / len;

				int nx = ndx * (radius + pr);
				int ny = ndy * (radius + pr);
				int nx2 = ndx * (radius + pr * 2);
				int ny2 = ndy * (radius + pr * 2);
				
				// An airborne ball snaps to radius + pr. A grounded ball heading inward (negative
				// dot product with its direction) is pushed out to radius + 2 * pr; otherwise it
				// stays put.
				if (!body.isGrounded) {
					body.posX = (rotatingBody[0] << 12) + nx;
					body.posY = (rotatingBody[1] << 12) + ny;
				} else if (ndx * body.dirX + ndy * body.dirY < 0) {
					body.posX = (rotatingBody[0] << 12) + nx2;
					body.posY = (rotatingBody[1] << 12) + ny2;
				}

				px = body.posX >> 12;
				py = body.posY >> 12;

				body.isGrounded = true;
				body.needsReset = false;

				body.angle -= (velocity << 1);
				body.angle &= 0xFF;
				
				int c = FixedMath.sin(velocity);
				int s = FixedMath.cos(velocity);

				int newX = centerX + ((((px - rotatingBody[0]) * s - (py - rotatingBody[1])* c + 2048)) >> 12);
				int newY = centerY + ((((px - rotatingBody[0]) * c + (py - rotatingBody[1])* s + 2048)) >> 12);
				
				// Speed is the rotated displacement per unit of deltaTime, so deltaTime must be
				// nonzero whenever a ball is in contact.
				int newV = FixedMath.length(((newX << 12) - body.posX) / deltaTime, ((newY << 12) - body.posY) / deltaTime);
				// (-ndy, ndx) turns the normal a quarter into a tangent; a negative step flips it
				// to follow the spin.
				body.velX = -ndy  * newV >> 12;
				body.velY = ndx  * newV >> 12;
				if (velocity < 0) {
					body.velX = -body.velX;
					body.velY = -body.velY;
				}
				FixedMath.log("LEN: " + newV);
			} else {
				if (body.getMode() == 7) {
					body.setMode(0);
				}
			}
		}
	}
}
