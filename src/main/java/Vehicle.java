/*
 * Keeps a vehicle's shape as four point arrays copied from static templates, which applyPose
 * re-rotates part by part and drawParts draws as triangles and filled circles. update runs the
 * state machine: it rocks part 2 while idle, and after a hit it moves the vehicle along an arc
 * while rotating parts 1 to 4. Level2 sets state 1 when the ball touches the vehicle, draws it
 * through draw in state 0 and drawIfActive in state 1, and clears its slot once state 2 is
 * reached.
 */
import javax.microedition.lcdui.Graphics;

// A vehicle on the playfield. While idle (state 0) it rocks in place; when the ball hits it (state 1) it jumps away, and once the jump is over (state 2) it is removed.

public class Vehicle implements Actor 
{
public static final int CYCLE[] = {0, 1, 2, 3, 2, 3, 2, 1, 0};
    
    /**
     * Six values per triangle (three x, y vertices), ten triangles in all. applyPose addresses
     * parts by index: part 2 starts at 0, part 1 at 12 (two triangles each), part 3 at 24 and part
     * 4 at 42 (three triangles each).
     */
    private static final int BODY_COORDS[] = {      // Triangles of the body parts that are posed by applyPose()
    		2, 10, 2, 14, 20, 12,
    		2, 14, 22, 14, 22, 10,
    		46, 10, 46, 14, 28, 12,
    		26, 10, 46, 14, 26, 14, 		
    		32, 40, 26, 40, 24, 24, 
    		32, 36, 28, 38, 28, 33, 
    		33, 22, 30, 37, 22, 22,
    		16, 40, 22, 40, 24, 24, 
    		16, 36, 20, 38, 20, 33, 
    		15, 22, 18, 37, 26, 22, 
    };
    
    private static final int FRAME_COORDS[] = {     // Triangles of the fixed parts of the vehicle
    		15, 22, 17, 6, 24, 14,
    		33, 22, 31, 6, 24, 14,
    		22, 1, 22, -14, 25, 1,
    		25, 1, 26, -14, 26, 1, 
    		22, 1, 24, 1, 19, -11, 
    		24, 1, 26, 1, 29, -11, 
    };
        
    /**
     * Each row is x, y, diameter. Part 2 poses rows 0 and 1, part 1 rows 2 and 3, part 4 row 4 and
     * part 3 row 5; the diameter is never rotated.
     */
    private static final int RIVET_COORDS[] = {
    		2, 12, 4,
    		5, 10, 2,
    		43, 10, 2,
    		46, 12, 4,
    		16, 38, 4,
    		32, 38, 4,
    };
    
    /**
     * Each row is x, y, diameter. The first two are drawn in the body colour and the rest in
     * white.
     */
    private static final int DISC_COORDS[] = {
    		24, 7, 14,
    		24, 21, 18,
    		22, 6, 3,
    		26, 6, 3,
    		24, 10, 3,
    };
        
    int posX;         
    int posY;     
    int angle;
    int swing;
    int tick;
    int state = 0;
    int flagA = 0;
    int flagB = 0;
    int flagC = 0;
    
    int[] frameLines;     // Structures to hold the components of the vehicle
    int[] wheelDiscs;
    int[] bodyLines;
    int[] rivets;
    
    int elapsed; 
    int startX;
    int startY;
        	
	/**
	 * Centre x, y and radius in pixels, read by Level2's circle tests. They are set once in the
	 * constructor and do not follow the vehicle when it moves.
	 */
	int[] bounds = new int[3];

    public Vehicle(int csltX, int csltY) 
    {
        this.posX = csltX;
        this.posY = csltY + 3;
     
        bounds[0] = this.posX;
        bounds[1] = this.posY - 24;
        bounds[2] = 10;
        
        buildShapes();
	}
    
    public void releaseArrays()  
    {
		frameLines = null;
		wheelDiscs = null;
		bodyLines = null;
		rivets = null;
		
		bounds = null;
    }

    public int[] getBounds()
    {
        return bounds;
    }
   
    // Draws the vehicle only while it is idle
    public void draw(Graphics g, int a, int b, int c)
    {
    	if (state == 0)
        	drawParts(g, a, b, c);
    }

    public void drawParts(Graphics g, int a, int b, int c)
    {
        
        // The drawing origin sits 18 pixels left of and 44 above the position, then is made
        // camera-relative.
        int offsetX = posX - 18;
      int offsetY =  posY - 48 + 4 ;
                    
          offsetX -= a;
          offsetY -= b;
        
        int sin = FixedMath.sin(c);
        int cos = FixedMath.cos(c);
        
        // The >> 12 treats sin and cos as scaled by 4096. Adding 2048 first rounds to the nearest
        // pixel instead of truncating.
        int rotatedX = (cos * offsetX - sin * offsetY + 2048) >> 12;
        int rotatedY = (sin * offsetX + cos * offsetY + 2048) >> 12;
                
        offsetX = rotatedX + Camera.centerX;
        offsetY = rotatedY + Camera.centerY;                

        g.setColor( 2766666 );             
        
        // loop for the triangle coords
        for (int i = 0; i < frameLines.length; i += 6)
        {
            // Every vertex is rotated by the same view angle and added to the rotated origin, so
            // the whole model turns rigidly with the camera.
            int x1 = (cos * frameLines[i] - frameLines[i + 1] * sin + 2048) >> 12;                        
            int y1 = (sin * frameLines[i] + frameLines[i + 1] * cos + 2048) >> 12;
            int x2 = (cos * frameLines[i + 2] - frameLines[i + 3] * sin + 2048) >> 12;
            int y2 = (sin * frameLines[i + 2] + frameLines[i + 3] * cos + 2048) >> 12;
            int x3 = (cos * frameLines[i + 4] - frameLines[i + 5] * sin + 2048) >> 12;
            int y3 = (sin * frameLines[i + 4] + frameLines[i + 5] * cos + 2048) >> 12;
            
            GameScreen.drawSprite(g, offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2, offsetX + x3, offsetY + y3);
        }
        
        for (int i = 0; i < bodyLines.length; i += 6)
        {
            int x1 = (cos * bodyLines[i] - bodyLines[i + 1] * sin + 2048) >> 12;                        
            int y1 = (sin * bodyLines[i] + bodyLines[i + 1] * cos + 2048) >> 12;
            int x2 = (cos * bodyLines[i + 2] - bodyLines[i + 3] * sin + 2048) >> 12;
            int y2 = (sin * bodyLines[i + 2] + bodyLines[i + 3] * cos + 2048) >> 12;
            int x3 = (cos * bodyLines[i + 4] - bodyLines[i + 5] * sin + 2048) >> 12;
            int y3 = (sin * bodyLines[i + 4] + bodyLines[i + 5] * cos + 2048) >> 12;
            
            GameScreen.drawSprite(g, offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2, offsetX + x3, offsetY + y3);
        }

        // loop and draw fillcircles
        for (int i = 0; i < wheelDiscs.length; i += 3)
        {
            if (i >= 0 + 6)
            	g.setColor( 16777215 ); 

            int fOffsetX = i + 0;
            int fOffsetY = i + 1;
            
            int x1 = (cos * wheelDiscs[fOffsetX] - wheelDiscs[fOffsetY] * sin + 2048) >> 12;               
            int y1 = (sin * wheelDiscs[fOffsetX] + wheelDiscs[fOffsetY] * cos + 2048 ) >> 12;    // Centre of the circle; the third value is its diameter

            x1 = x1 + offsetX;
            y1 = y1 + offsetY;
            // fillArc takes the top-left corner of the bounding box, so half the diameter is
            // subtracted from the centre.
            g.fillArc( x1 - (wheelDiscs[i + 2] >> 1), y1 - (wheelDiscs[i + 2] >> 1), wheelDiscs[i + 2], wheelDiscs[i + 2], 0, 360 );
        }

        g.setColor( 2766666 );  // The remaining circles get the body colour
        
        for (int i = 0; i < rivets.length; i += 3)
        {
            int fOffsetX = i + 0;
            int fOffsetY = i + 1;
            
            int x1 = (cos * rivets[fOffsetX] - rivets[fOffsetY] * sin + 2048) >> 12;                
            int y1 = (sin * rivets[fOffsetX] + rivets[fOffsetY] * cos + 2048 ) >> 12;
       
            x1 = x1 + offsetX;
            y1 = y1 + offsetY;
           
            g.fillArc( x1 - (rivets[i + 2] >> 1), y1 - (rivets[i + 2] >> 1), rivets[i + 2], rivets[i + 2], 0, 360 );
        }
    }

public void update(int dt)
{
	tick += dt;

	if (state == 0)
	{	    
	    // If sin stays within ±4096, the angle swings between about -30 and 30. Only part 2 is
	    // reposed, so part 1 keeps the pose from buildShapes.
	    angle = 30 * FixedMath.sin(tick >> 3);
	    angle = angle >> 12;

	    startX = posX;
	    startY = posY;

	    applyPose(-angle, 2);
	}
	else if (state == 1)
	{
	    
		elapsed += dt;
	    
    	if (elapsed < 1000)
    	{    
    		// dt below 16 adds nothing; dt 32 moves 10 pixels. With d = (posX - startX) >> 3, posY
    		// = startY + d(d - 5): d = 2 gives startY - 6, and at d = 5 (40 pixels along) the
    		// vehicle is back at startY.
    		posX += (dt >> 4) * 5;
    	    int deltaX = posX - startX;
    	    deltaX = (deltaX >> 3);	   
    	    posY = startY + (deltaX * (deltaX - 5)); 	
    	    
    	    // angle and swing get the same value, about 0 to 20. Each pair of parts turns in
    	    // opposite directions.
    	    angle = (elapsed / 20);    	
    	    angle = (10) + ((10 * FixedMath.sin(angle)) >> 12);
    	    
    	    swing = (elapsed / 20);    	
    	    swing = (10) + ((10 * FixedMath.sin(swing)) >> 12);
    	    
    	    applyPose(angle, 2);
    	    applyPose(-angle, 1);
    	    
    	    applyPose(swing, 4);
    	    applyPose(-swing, 3);
    	}
    	else
    	{
    		// Once state 2 is reached, Level2's resolveCollisions counts a bonus and clears this
    		// vehicle's slot.
    		state = 2;
    	}
	}
}

// Rotates one part of the vehicle by the given angle around that part's pivot
public void applyPose(int rotation, int part)
{    
    int s = FixedMath.sin(rotation);
    int c = FixedMath.cos(rotation);
    
    int oX = 0;
    int oY = 0;
    
    int bS = 0;
    int b = 0;
    
    int eS = 0;
    int e = 0;
    
    switch (part)
    {
	    case 1 :
	    
	        oX = 28;
	        oY = 12;
	        
	        bS = 12;
	        b = 2;
	        
	        eS = 6;
	        e = 2;
	    break;

	    case 2 :
	    
	        oX = 20;
	        oY = 12;
	        
	        bS = 0;
	        b = 2;
	        
	        eS = 0;
	        e = 2;
	    break;
	    
	    case 3:
	    	oX = 22;
	    	oY = 24;
	    	
	    	bS = 24;
	    	b = 3;
	        
	    	eS = 15;
	    	e = 1;
    	break;
    	
	    case 4:
	    	oX = 22;
	    	oY = 24;
	    	
	    	bS = 42;
	    	b = 3;
	        
	    	eS = 12;
	    	e = 1;
    	break;
	    	
    }
    
    // Points are always read from the template, never from bodyLines. Each call therefore replaces
    // the part's pose instead of adding to it, rotating b triangles about (oX, oY).
    for (int x = bS; x < (bS + (b * 6)); x += 2)
    {     
    	int px = ((((BODY_COORDS[x] - oX) * c ) - (BODY_COORDS[x + 1] - oY) * s + 2048) >> 12) + oX;
        int py = ((((BODY_COORDS[x] - oX) * s ) + (BODY_COORDS[x + 1] - oY) * c + 2048) >> 12) + oY;

        bodyLines[x] = px;
        bodyLines[x + 1] = py;
    }
    
    // The step is 3 because each rivet row ends with a diameter that is left as it is.
    for (int k = eS; k < (eS + (e * 3)); k += 3)
    {
      int a1 = ((((RIVET_COORDS[k] - oX) * c ) - (RIVET_COORDS[k + 1] - oY) * s + 2048) >> 12) + oX;
      int b1 = ((((RIVET_COORDS[k] - oX) * s ) + (RIVET_COORDS[k + 1] - oY) * c + 2048) >> 12) + oY;

        rivets[k] = a1;
        rivets[k + 1] = b1;
    }
}

public void buildShapes()
{    
    frameLines = new int[FRAME_COORDS.length];
    wheelDiscs = new int[DISC_COORDS.length];

    bodyLines = new int[BODY_COORDS.length];
    rivets = new int[RIVET_COORDS.length];

    System.arraycopy(FRAME_COORDS, 0, frameLines, 0, FRAME_COORDS.length);
    System.arraycopy(DISC_COORDS, 0, wheelDiscs, 0, DISC_COORDS.length);
    System.arraycopy(BODY_COORDS, 0, bodyLines, 0, BODY_COORDS.length);
    System.arraycopy(RIVET_COORDS, 0, rivets, 0, RIVET_COORDS.length);

    // Part 1 starts tilted by 40. The idle update never touches part 1, so it keeps this tilt
    // until a jump.
    applyPose(40, 1);
}

public int getState() 
{
	return state;
}

public void setState(int state) 
{
	this.state = state;
	
	// Recording the start here makes the jump arc in update begin where the vehicle was when it
	// was hit.
	if (this.state == 1)
	{
		startX = posX;
	    startY = posY;
	}
}

// If the state is not 1 don't render the vehicle
public void drawIfActive(Graphics g, int a, int b, int c)
{
	// draw shows the vehicle only in state 0 and this method only in state 1, so each frame it
	// appears in at most one of Level2's draw passes.
	if (state != 1)
		return;
		
	drawParts(g, a, b, c);
}
   
}
