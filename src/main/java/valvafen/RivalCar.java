/*
 * Drives a computer-controlled rival Car. spawn picks a random heading and places the car. On each
 * tick, throttle is set and think steers the car to stay within its tile lane, then tests the road
 * one tile to each side to request a turn. The gauge is capped at 50 before car.update runs.
 */
package valvafen;

import javax.microedition.lcdui.Graphics;

public final class RivalCar
{
    Car car;
    /**
     * The step passed to moveVertically and moveHorizontally; spawn sets it to 2.
     */
    int speed;
    /**
     * spawn sets this to 1, and think passes it to probeTrack on every call.
     */
    int turnDir = 0;
     
//----------------------------------------------------------------
//----------------------------------------------------------------
    public RivalCar( int x, int y )
    {
        criarCarro( x, y );
    }
//----------------------------------------------------------------
    private void criarCarro( int x, int y )
    {
        int carIdx = RaceCanvas.randomInt( 0x14, true ) + 1;
        
        car = new Car( 0, 0, carIdx, false );
        
        // Rivals start with autoLevel on and in first gear.
        car.autoLevel = true;
        car.speedTier = 1;
        spawn( x, y, carIdx );
    }
//----------------------------------------------------------------
//---------------------------------------------------------------
    public final void steer(int px,int py)
    {
        int tw = TrackView.tileWidth;
        int th = TrackView.tileHeight;
        
        // For headings 4, 1, 7 and 10, the car is kept inside its current tile by comparing its
        // position with the last offset at which the frame still fits. For example, with th 40,
        // frameHeight 20 and py 85, the tile starts at 80 and the limit is 100, so heading 4 moves
        // by +speed. Headings 7 and 10 use the opposite sign, and any other heading does not move.
        switch(car.heading)
        {
            case 0x00004:
            if( py < (py/th)*th+th-Car.frameHeight)
            {
                car.moveVertically(speed);
            }
            else
            {
                car.moveVertically(-speed);
            }
        break;
         
        case 0x0001:
            if( px < (px/tw) * tw+tw-Car.frameWidth)
            {
                car.moveHorizontally(speed);
            }
            else
            {
                car.moveHorizontally(-speed);
            }
        break;
        
        case 0x0007:
            if( px < (px/tw) * tw+tw-Car.frameWidth)
            {
                car.moveHorizontally(-speed);
            }
            else
            {
                car.moveHorizontally(speed);
            }
        break;
        
        case 0x000A:
            if( py < (py/th)*th+th-Car.frameHeight)
            {
                car.moveVertically(-speed);
            }
            else
            {
                car.moveVertically(speed);
            }
        break;
    }
}

//----------------------------------------------------------------
//----------------------------------------------------------------
// posiciona o carro rival com uma direcao aleatoria
    public final void spawn(int x, int y, int c)
    {
        // Values 0 to 3 map to headings 0, 3, 6 and 9; any other value passes through unchanged.
        int dir = RaceCanvas.randomInt(4, true);
        turnDir = 1;
        
        switch(dir)
        {
            case 0:
                dir = 0;
            break;
            
            case 1:
               dir = 3;
            break;
            
            case 2:
               dir = 6;
            break;
            
            case 3:
               dir = 9;
            break;
        }

        car.changeHeading( dir );
        speed = 2;
        car.placeRivalCar(x, y, c);
    }
//----------------------------------------------------------------
    public final void paint( Graphics g )
    {
        car.paint( g );
    }

//----------------------------------------------------------------
    public final void think()
    {
        // Steering runs before the probe, so the probe sees the position after the lane
        // correction.
        steer(car.getPosX(),car.getPosY());
        car.probeTrack(turnDir);
        
        int leftX = 0;
        int leftY = 0;
        int rightX = 0;
        int rightY = 0;
        // Probes from a point 10 units into the sprite instead of its corner.
        int px = car.getPosX() + 10;
        int py = car.getPosY() + 10;
            
        int tw = TrackView.tileWidth;
        int th = TrackView.tileHeight;
        
        // Headings 1–3 probe one tile along x, 4–6 along y, and 7–12 use the reversed signs.
        // Heading 0 leaves all offsets at zero, so both probes test the car's own tile.
        switch(car.heading)
        {
            case 0x00001:
            case 0x00002:
            case 0x00003:
                leftX = -tw;
                rightX = tw;
            break;
            
            case 0x00004:
            case 0x00005:
            case 0x00006:
                leftY = -th;
                rightY = th;
            break;
            
            case 0x00007:
            case 0x00008:
            case 0x00009:
                leftX = tw;
                rightX = -tw;
            break;
            
            case 0x0000A:
            case 0x0000B:
            case 0x0000C:
                leftY = th;
                rightY = -th;
            break;
        }
        
        // Left is tested first, and right only when left is not road. A turn is requested only on
        // calls where the clock reading is a multiple of 25.
        if(RaceCanvas.level.isRoad(px + leftX, py + leftY))
        {
            if(System.currentTimeMillis() % 25L == 0L)
            {
                car.setTurnDirection(1);
            }
        }
        else
        {
    
            if(RaceCanvas.level.isRoad(px + rightX,py + rightY))
            {
                if(System.currentTimeMillis() % 25L == 0L)
                {
                    car.setTurnDirection(2);
                }
            }
        }
    }
    
//----------------------------------------------------------------
    public final void tick()
    {
        car.throttle = 1;
        think();
        
        // The cap is applied after think and before update, so rivals never move with a gauge
        // above 50.
        if(car.gauge > 50)
        {
            car.gauge = 50;
        }

        car.update();
    }
}
