import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A section of the level: its path data and the objects placed in it.

public class Level2
{
	private int originX;     // The x, y origin of this section and its width and height	
	private int originY;
	private int width;
	private int height;
	
	public short[] pathNodes;
	public short[] pathEdges;
	public short[] pathFlags;
	public short[] pathLinks;
			
	public short[] edgeIds;
	public short[] edgeFlags;
	
	public int lineCount;
	public int rectCount;
	public int arcCount;
	
	public Actor[] collectibles;
	public Actor[] vehicles;
	public Actor[] gates;
	public Actor[] movers;
	public Actor[] items;
	public Vector chasers;
	public Platform[] platforms;
	public RotatingBody[] pillars;	
	public Crate[] crates;
	public Block[] blocks;	
	public Spring[] springs;
	
	public CollisionHandler[] winds;
		
	public Spot[] spots;
	/**
	 * One counter is shared by every add method. reset() must run before each array is filled, or
	 * the next array starts at the previous count and runs past its length.
	 */
	private int insertIndex;
	
	private Engine game;
	
    public Level2(Engine game, int x, int y, int w, int h)
    {    	
    	this.game = game;
    	
    	this.originX = x;
    	this.originY = y;
    	this.width = w;
    	this.height = h;
    }
    
    public void release()
    {
    	pathNodes = null;
    	pathEdges = null;
    	pathFlags = null;
    	pathLinks = null;
    	
    	edgeIds = null;
    	edgeFlags = null;
    	
    	releaseGroup(collectibles);
    	collectibles = null;
    	
    	releaseGroup(vehicles);
    	vehicles = null;
    	
    	releaseGroup(gates);
    	gates = null;
    	
    	releaseGroup(movers);
    	movers = null;
    	
    	if (chasers != null)
    		chasers.removeAllElements();
    	chasers = null;
    	
    	// Every slot must hold an object here, as in the draw and update loops, or this loop
    	// throws.
    	if (platforms != null)
    	{
	    	for (int i = 0; i < platforms.length; i++)
	    	{
	    		platforms[i].release();
	    		platforms[i] = null;
	    	}
    	}
    	platforms = null;
    	
    	if (pillars != null)
    	{
	    	for (int i = 0; i < pillars.length; i++)
	    	{
	    		pillars[i].reset();
	    		pillars[i] = null;
	    	}
    	}
    	pillars = null;
    	
    	if (crates != null)
    	{
	    	for (int i = 0; i < crates.length; i++)
	    	{
	    		crates[i].release();
	    		crates[i] = null;
	    	}
    	}
    	crates = null;
    	
    	
    	// releaseGroup already skips the null slots that removeItem can leave.
    	if (items != null)
    		releaseGroup(items);    		
    	items = null;
    	
    	if (blocks != null)
    	{
    		for (int i = 0; i < blocks.length; i++)
    		{
    			blocks[i].release();
    			blocks[i] = null;
    		}
    	}
    	blocks = null;
    	
    	if (springs != null)
    	{
	    	for (int i = 0; i < springs.length; i++)
	    		springs[i] = null;
    	}
    	
    	springs = null;
    	
    	// Set the reference to the Engine to null
    	game = null;    	
    }
    
    // Each bit of flag selects a group of arrays whose sizes are read next from the level data
    public void allocate(int flag)
	{		
		// Counts are read in bit order, lowest bit first, so the data must list them in that
		// order. Arrays whose bit is clear keep their previous value.
		if ((flag & 1) != 0)
        {
			int pathNodeCount = FixedMath.readByte();
	        pathNodes = new short[pathNodeCount];
        }
        if ((flag & 2) != 0)
        {
        	int pathEdgeCount = FixedMath.readByte();
	        int pathFlagCount = FixedMath.readByte();
	         
	        pathEdges = new short[pathEdgeCount];
	        pathFlags = new short[pathFlagCount];        	
        }
       
        if ((flag & 4) != 0)
        {
        	int pathLinkCount = FixedMath.readByte();	      
	        pathLinks = new short[pathLinkCount];
        }
       
        if ((flag & 8) != 0)
        {
        	int edgeLinkCount = FixedMath.readByte();
	        int edgeFlagCount = FixedMath.readByte();
	        
	        edgeIds = new short[edgeLinkCount];	     
	        edgeFlags = new short[edgeFlagCount];
        }
        
        if ((flag & 0x10) != 0)
        {
        	int movingThingCount = FixedMath.readByte();        
	        int collectibleCount = FixedMath.readByte();
	        int vehicleCount = FixedMath.readByte();
	        int chaserCount = FixedMath.readByte();
	        int gateCount = FixedMath.readByte();	        
	        int itemCount = FixedMath.readByte();
	        
	        // The element types are fixed here, so storing any other Actor in these arrays throws
	        // ArrayStoreException. drawMovers relies on this when it casts each mover to Emblem.
	        movers = new Emblem[movingThingCount];
	        collectibles = new Projectile[collectibleCount];
	        vehicles = new Vehicle[vehicleCount];
	        
	        // With no chasers counted the vector stays null; addChaser creates it when first
	        // needed.
	        if (chaserCount > 0)
	        	chasers = new Vector();
	        
	        gates = new Gate[gateCount];	        
	        items = new Attachment[itemCount];	    
        }
        
        if ((flag & 0x20) != 0)
        {        
	        int windCount = FixedMath.readByte();	        
	        winds = new CollisionHandler[windCount];
        }
        
        if ((flag & 0x40) != 0)
        {
        	int blockCount = FixedMath.readByte();
	        int crateCount = FixedMath.readByte();
	        int pillarCount = FixedMath.readByte();
	       	        
	     	int platformCount = FixedMath.readByte();
	        	        
	     	blocks = new Block[blockCount];
	     	crates = new Crate[crateCount];	     	
	        pillars = new RotatingBody[pillarCount];	      	             	
	        platforms = new Platform[platformCount];	       	         
        }
       
        if ((flag & 0x80) != 0)
        {
        	int springCount = FixedMath.readByte();
        	int spotCount = FixedMath.readByte();
	        
	     	springs = new Spring[springCount];
	     	spots = new Spot[spotCount];        	
        }        	
	}
	
    public void addCollectible(Projectile e)
    {
    	collectibles[insertIndex] = e;
    	insertIndex++;
    }
    
    public void addVehicle(Vehicle e)
    {
    	vehicles[insertIndex] = e;
    	insertIndex++;
    }
    
    public void addMover(Emblem m)
    {
    	movers[insertIndex] = m;
    	insertIndex++;
    }
    
    public void addChaser(Chaser p)
    {
    	if (chasers == null)
    		chasers = new Vector();
    	
    	chasers.addElement(p);
    }

    public void addGate(Gate g)
    {
    	gates[insertIndex] = g;
    	insertIndex++;
    }
      
    public void addPlatform(Platform p)
    {
    	platforms[insertIndex] = p;
    	insertIndex++;
    }
     
    public void addPillar(RotatingBody s)
    {
    	pillars[insertIndex] = s;
    	insertIndex++;    	             	    	        
    }
        
    public void addCrate(Crate c)
    {
    	// The section's terrain, read before its objects, stops the crate.
    	c.setTerrain(pathNodes);
    	crates[insertIndex] = c;
    	insertIndex++;
    }
        
    public void addItem(Attachment s)
    {
    	items[insertIndex] = s;
    	insertIndex++;
    }
      
    public void addBlock(Block s)
    {
    	blocks[insertIndex] = s;
    	insertIndex++;
    }
        
    public void addPathLink(int n)
    {
    	pathLinks[insertIndex] = (short)n;
    	insertIndex++;
    }
     
    public void addEdgeId(int n)
    {
    	edgeIds[insertIndex] = (short)n;
    	insertIndex++;
    }
    
    public void addEdgeFlag(int n)
    {
    	edgeFlags[insertIndex] = (short)n;
    	insertIndex++;
    }
    
    public void addSpring(Spring s)
    {
    	springs[insertIndex] = s;
    	insertIndex++;
    }
    
    public void addSpot(Spot p)
    {
    	spots[insertIndex] = p;
    	insertIndex++;
    }
    
    public void addWind(CollisionHandler p)
    {
    	winds[insertIndex] = p;
    	insertIndex++;
    }

    
    // Return whether the bounds provided intersect with that of this level
    public boolean overlaps(int x, int y, int w, int h)
    {
    	// The intervals are half-open. A section from x 0 with width 100 does not overlap a
    	// rectangle starting at x 100.
    	boolean overlapsX = (this.originX < (x + w)) && (x < (this.originX + this.width));
    	boolean overlapsY = (this.originY < (y + h)) && (y < (this.originY + this.height));
    	
    	return overlapsX && overlapsY;
    }
    
    public void collide(Ball b)
    {
        // Gates are tested first, then collectibles, vehicles and movers, and chasers last.
        resolveCollisions(gates, b);
        resolveCollisions(collectibles, b);
        resolveCollisions(vehicles, b);
        resolveCollisions(movers, b);
        
        alertChasers(chasers, b);   
    }
    
    public void drawFront(Graphics g, int a, int b, int x, int y)
    {
        if (platforms != null)
        {
            for (Platform platform2 : platforms) {
                platform2.draw(g, a, b);
            }
        }
       
        if (crates != null)
        {
            for (Crate crate : crates) {
                crate.draw(g, a, b, x);
            }
        }
    }
    
    // Draw the gates, vehicles, collectibles and items in their base state
    public void drawAll(Graphics g, int a, int b, int x)
    {
    	drawGroup(g, gates, a, b, x, 0);
    	drawGroup(g, vehicles, a, b, x, 0);
        drawGroup(g, collectibles, a, b, x, 0);
        drawGroup(g, items, a, b, x, 0);
    }
    
    // Draw the gates, vehicles and collectibles that are in their active state
    public void drawBack(Graphics g, int a, int b, int x)
    {
    	drawGroup(g, gates, a, b, x, 1);
    	drawGroup(g, vehicles, a, b, x, 1);
    	drawGroup(g, collectibles, a, b, x, 1);
    }
    
    public void drawPillars(Graphics g, int a, int b, int x)
    {   
        if (pillars != null)
        {
            for (RotatingBody rotatingObject : pillars) {
                rotatingObject.draw(g, a, b, x);
            }
        }
    }

    public void drawBlocks(Graphics g, int a, int b, int x) 
    {
      if (blocks != null)
      {
          for (Block block : blocks) {
              block.draw(g, a, b, x);
          }
      }
    }
    
    // Draw all the chasers atop all the level.
    public void drawChasers(Graphics g, int offsetX, int offsetY, int offsetZ)
    {
		if (chasers != null)
		{
		    final int listSize = chasers.size();

		    for (int i = 0; i < listSize; i++)
	        {
		    	Chaser chaser = (Chaser)chasers.elementAt(i);
				chaser.draw(g, offsetX, offsetY, offsetZ);
	        }
		}
    }
    
    public void updateAll(int dt)
    {
        if (platforms != null)
        {
            for (Platform platform : platforms) {
            	platform.update(dt);
            }
        }

        if (pillars != null)
        {
            for (RotatingBody rotatingObject : pillars) {
            	rotatingObject.update(dt);
            }
        }

        if (crates != null)
        {
            for (Crate crate : crates) {
            	crate.update(dt);
            }
        }
  
        if (blocks != null)
        {
            for (Block block : blocks) {
            	block.update(dt);
            }
        }
        
        if (chasers != null)
		{
			// size() is read again on each pass, unlike the cached count in drawChasers.
			for (int i = 0; i < chasers.size(); i++)
			{
				Chaser o = (Chaser)chasers.elementAt(i);
				o.update(dt);
			}
		}
		
		updateGroup(vehicles, dt);
    	updateGroup(movers, dt);
    	updateGroup(items, dt);    
    	
    	updateGroup(collectibles, dt);
    	updateGroup(gates, dt);
    }
    
    // Clear every slot holding the given item
    public void removeItem(Attachment thing) 
    {   	 
    	// Every matching slot is cleared. The null left behind is skipped by drawGroup,
    	// updateGroup and resolveCollisions.
    	if (items != null)
    	{
	        for (int i = 0; i < items.length; i++)
	        {
	            if (items[i] == thing)
	            {
	                items[i] = null;
	            }
	        }
    	}
    }
    
    public void removeChaser(Chaser p) 
    {   	 
    	if (chasers != null)
    	{
    		chasers.removeElement(p);
    	}
    }
    
    public void reset()
    {
    	insertIndex = 0;
    }
    
    
	private void alertChasers(Vector chasers, Ball b)
	{	
		int ballX = b.posX >> 12;
		int ballY = b.posY >> 12;
		
		int ballSize = b.size >> 12;
		
		if (chasers == null)
			return;

	    for (int i = 0; i < chasers.size(); i++)
      	{              		
	    	Chaser e = (Chaser)chasers.elementAt(i);
	
			int[] bounds = e.getBounds();
						
			int deltaX = ballX - bounds[0];
			int deltaY = ballY - bounds[1];
			
			int distance = ballSize + (bounds[2]);  // ball size + thing radius in pixels
			
			// Compare squared distances to see whether the ball touches the thing
			if (((deltaX * deltaX) + (deltaY * deltaY)) < (distance * distance))
			{                      				
				// Only state 1 moves to 2, and the purple check in resolveCollisions does not
				// apply here.
				if (e.getState() == 1)
					e.setState(2);
			}
      	}
	}
	
	
	private void resolveCollisions(Actor[] objects, Ball b)
	{
		boolean avoid = false;
		
		if (objects == null)
			return;
		
		// Turrets and gates are tested against the ball's path of travel
		if ((objects == collectibles) || (objects == gates))
			avoid = true;
				
		// Purple balls pass through every group here. The rewards made below are purple, so a
		// reward never triggers these hits.
		if (b.color == Ball.colorPurple)
			return;
		
		int numObjects = objects.length;
		
		int ballX = b.posX >> 12;  // convert fixed point to integer
		int ballY = b.posY >> 12;
		
		int lastX = b.prevPosX >> 12;
		int lastY = b.prevPosY >> 12;
		
		int vectorX = ballX - lastX;
		int vectorY = ballY - lastY;
		
		int ballSize = b.size >> 12;
		
		int negativeY = -vectorY;
			
		// This vector is perpendicular to the step: (3, 4) becomes (-4, 3). After scaling by 4096
		// and dividing by a length of 5, it is (-3276, 2457).
		int normalX =  negativeY;
		int normalY = vectorX;
		
		int magnitude = FixedMath.length(normalX, normalY);
		
		// A ball that did not move keeps a zero normal, so the offset is 0 and every overlap
		// counts as a hit on the path.
		if (magnitude != 0)
		{
			normalX = normalX << 12;
			normalY = normalY << 12;
			
			normalX /= magnitude;
			normalY /= magnitude;
		}
		
		if (avoid)
		{
			if (magnitude > ballSize)
				ballSize = magnitude;
			
			// For collectibles and gates the test circle grows to at least the step length and is
			// centred halfway along the step. A ball that moved far in one frame is then tested
			// against the ground it crossed.
			ballX -= (vectorX >> 1);
			ballY -= (vectorY >> 1);
		}	
	    
	    for (int i = 0; i < numObjects; i++)
		{
	        Actor thing = objects[i];
	        
			if (thing == null)
				continue;

			int[] bounds = thing.getBounds();
			
			int deltaX = ballX - bounds[0];
			int deltaY = ballY - bounds[1];
									
			int distance = ballSize + (bounds[2]);  // ball size + thing radius in pixels

			// Compare squared distances to see whether the ball touches the thing
			if (((deltaX * deltaX) + (deltaY * deltaY)) < (distance * distance))
			{                      
				int offset = 0;
				
				if (avoid)
				{
					// With the normal at unit length, this is the distance in pixels from the
					// thing's centre to the line of travel. A hit needs it under the ball's own
					// radius, not the widened one.
					offset = ((normalX * deltaX)) >> 12;      
					offset += ((normalY * deltaY)) >> 12;

					offset = FixedMath.abs(offset);
				}
				
				if (avoid && (offset < (b.size >> 12)))
				{
					boolean discard = false;
					
					if (thing instanceof Projectile)
					{
						// The state is read before setState(1), so countCollected() runs only on
						// the first hit. State 3 is never overwritten.
						if (thing.getState() == 0)
							game.countCollected();
						
			    		if (thing.getState() != 3)
				        	thing.setState(1);
			    	}
					
					else if (thing instanceof Gate)    
					{
						// Only the first hit on a gate counts a berry and grows the ball, and
						// state 2 is kept.
						if (thing.getState() == 0)
       					{
       						game.countBerry();	                    					                    				
       						b.expand(1);                    			                    			
       					}
						
						if (thing.getState() != 2)
       						thing.setState(1);
					}

					if (discard)
					{
						objects[i] = null;
					}
				}
								
				else 
				{				
					boolean discard = false;
					
					if (thing instanceof Vehicle)
					{
						// The vehicle switches to state 1 when hit
				    	if (thing.getState() == 0)
				    		thing.setState(1);
					}
					
					else if (thing instanceof Emblem)
					{		
						// This returns from the whole pass, so later objects in the group and the
						// vehicle removal below are skipped for this call.
						if (!b.isRecovered)
							return;

						long velocity = FixedMath.length(b.velX, b.velY);
						
			            int relMouseX = 0;
			            int relMouseY = 0;
			            					            
			            int relBallX = b.posX;
			            int relBallY = b.posY;
			            
			            int newBallVelX = 0;
			            int newBallVelY = 0;
			            
			            int ballVelX = 0;
			            int ballVelY = 0;
			            
			            if (velocity != 0)
			            {				            				            	
			            	int stepX = b.posX - b.prevPosX;
				            int stepY = b.posY - b.prevPosY;
				            					            				            	
							long angle = FixedMath.length(stepX, stepY);

							// This moves the ball back 10 pixels against its direction of travel.
							// With FixedMath.length as the vector length, a step of (3, 4) pixels has
							// length 5 and gives (6, 8) once the ratio is shifted back to fixed
							// point.
							newBallVelX = (int)(b.posX - (((stepX * 10) / angle) << 12));
			                newBallVelY = (int)(b.posY - (((stepY * 10) / angle) << 12));
			                
			                b.posX = newBallVelX;
			                b.posY = newBallVelY;
			                
			                ballVelX = b.velX;
			                ballVelY = b.velY;
			                				                				                
			                b.velX = relMouseX;
			                b.velY = relMouseY;
						}
																							
			            else
			            {
			            	ballVelX = b.velX;
			                ballVelY = b.velY;
			                
			                newBallVelX = FixedMath.sign(deltaX);
			                newBallVelY = FixedMath.sign(deltaY);
			                
			                int transX = (newBallVelX * 2048);
			                int transY = (newBallVelY * 2048);
			                
			                b.velX = transX;
    						b.velY = transY;
    						
    						b.posX = b.prevPosX;
    						b.posY = b.prevPosY;
			            }    
						
						b.shrink();
						// The ball is spared further hits until Ball.tick has counted its recovery.
						b.isRecovered = false;
						
						// The reward spawns where the ball was before it was pushed back.
						Ball reward = game.createBody(relBallX, relBallY, 32768);
						reward.setColor(Ball.colorPurple);

						if (((b.velX >= 512)) && (b.velY >= 512))
						{
							int signX = FixedMath.sign(ballVelX);
							int signY = FixedMath.sign(ballVelY);
							
							reward.velX = signX * 2048;
							reward.velY = signY * 2048;
							
							reward.velX = -b.velX;
							reward.velY = b.velY;
				        }
						
						else
						{
							int signX = FixedMath.sign(ballVelX);
							int signY = FixedMath.sign(ballVelY);
							
							reward.velX = signX * 2048;
							reward.velY = signY * 2048;
							
							reward.velX = -(3 * b.velX);
							reward.velY = 3 * b.velY;
				        }
					}
					
					else if (thing instanceof Chaser)
					{
						Chaser m = (Chaser)thing;
						
						if (m.getState() == 1)
							m.setState(2);						
					}

					if (discard)
					{
						objects[i] = null;
					}
				}
			}
			
			// This runs for every vehicle, whether or not it was hit this frame. Clearing the slot
			// makes countBonus() run once per finished vehicle.
			if (thing instanceof Vehicle)
			{
				if (thing.getState() == 2)
				{
					game.countBonus();
					objects[i] = null;
				}
			}	
		}	
	}
	

	
	private void updateGroup(Actor[] group, int dt)
	{
		if (group == null)
			return;
		
		int groupCount = group.length;
		
		for (int i = 0; i < groupCount; i++)
		{
			Actor change = group[i];
			
			if (change == null)
				continue;
						
			change.update(dt);
			
			if (change instanceof Projectile)
			{

				 ((Projectile)change).setFrame(i % 3);

			}
		}    
		
	     // This runs once per non-null group, so one updateAll advances the animation up to five
	     // times.
	     GameScreen.getInstance().updateAnimation(7, dt);   
	     GameScreen.frameTick = GameScreen.getInstance().getAnimationFrame(7);	
	}
	
	private void releaseGroup(Actor[] group)
	{
		if (group != null)
		{
			for (int i = 0; i < group.length; i++)
			{
				if (group[i] != null)
				{
					group[i].releaseArrays();
					group[i] = null;
				}
			}
		}
	}

	// renderOrder 0 draws the base state, anything else the active state
	private void drawGroup(Graphics g, Actor[] group, int a, int b, int x, int renderOrder)
	{
		if (group == null)
			return;
		
		for (Actor thing : group){
			if (thing == null)
				continue;
			
			if (renderOrder == 0)
				thing.draw(g, a, b, x);
			
			else
				thing.drawIfActive(g, a, b, x);	
		}
	}
	
	public void drawMovers(CameraView g, int a, int b, int x)
	{
		if (movers == null)
			return;
		
		int groupCount = movers.length;
		
		for (int i = 0; i < groupCount; i++)
		{
			Emblem thing = (Emblem)movers[i];
			
			if (thing == null)
				continue;
			
			thing.paint3D(g, a, b, x);
		} 
	}

}
