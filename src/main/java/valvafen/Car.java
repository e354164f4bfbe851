/*
 * Models one car on a top-down track: its position, a gauge that works as speed energy, a heading
 * among twelve directions, and the sprite and small particle effects drawn for it. Each tick,
 * update reads throttle and steering through handleInput, turns the gauge into a speed level,
 * splits that speed into x and y steps for the heading, resolves a collision with the cars held in
 * RaceCanvas statics, then moves each axis on its own against the level's road test. The cars
 * share RaceCanvas.level, rivals, traffic, raceState and trackView, as well as the static frame
 * size. A heading change reaches the sprite only through decayImpulses in update or through
 * setHeading. probeTrack picks a turn direction that the next update applies, and checkLap counts
 * laps from tile codes.
 */
package valvafen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Car
{

    /**
     * Static, so every Car shares it. init overwrites both values with the loaded image's height,
     * so the most recently built car sets the size that paint and setImage use.
     */
    static int frameWidth = 20;
    static int frameHeight = 20;
    /**
     * Indexed by speedTier - 1 in updateEnergy. A rate of 1 adds a gauge point on every energy
     * step and a rate of 2 on every second step, so tiers 4 to 6 charge at about half speed. The
     * six entries cover tiers 1 to 6, the range that updateTier keeps.
     */
    final static int tierStepRates[] = {
        1, 1, 1, 2, 2, 2
    };
    /**
     * Used only for non-hero cars. checkLap sets boosting, update then turns the heading one step
     * clockwise on each of the first six ticks and clears the flag once boostTimer passes 20.
     */
    int boostTimer;
    boolean boosting;
    /**
     * Decides whether checkCollisions also tests the race state's car, which lap message checkLap
     * prints, and whether the boost turn in update runs.
     */
    boolean hero;




    static byte frameColors[][] = {
        {
            2, 3, 3, 12, 16, 24
        }, {
            -101, 86, 18, 13, 7, -101
        }, {
            -112, -37, -110, 51, -101, -1
        }, {
            -128, -4, -11, -114, 36, 109
        }, {
            2, 3, 3, 12, 16, 24
        }
    };
    static byte modelColors[][] = {
        {
            2, 3, 3, 12, 16, 24
        }, {
            -101, 86, 18, 13, 7, -101
        }, {
            -112, -37, -110, 51, -101, -1
        }, {
            2, 3, 3, 108, -112, -40
        }, {
            2, 3, 3, 108, -112, -40
        }, {
            2, 3, 3, 15, 19, 27
        }, {
            2, 3, 3, 108, -112, -40
        }, {
            2, 3, 3, -52, -16, -7
        }, {
            -37, -74, -110, 73, 7, -101
        }, {
            2, 3, 3, 111, -109, -37
        }, {
            109, 22, -11, -80, -14, 109
        }, {
            2, 3, 3, 108, -112, -40
        }, {
            -22, 72, -13, -123, -91, -27
        }, {
            -128, -63, -128, 32, -101, -1
        }, {
            38, 22, -1, 14, 23, 109
        }, {
            73, 2, -1, 2, 23, 109
        }, {
            7, 10, 6, 5, 7, 27
        }, {
            34, 35, 34, 32, -101, -1
        }, {
            -112, -40, -112, 36, -101, -1
        }, {
            72, -110, -37, 37, 73, -110
        }
    };


    /**
     * Indexed by the same model number as carSpecs, where entry 0 pairs with the all-zero spec
     * row.
     */
    static String modelNames[] = {
        "0", "Mazza 1.0", "Must 1952", "Rog Sq-777", "A TT", "Dolby 15", "Mazza 2.0", "Cheevy 1960", "Z - 1001", "Z - 2002",
        "Rog PT-999",  "Dawn E", "Model 1", "Model 2", "Model 3", "Z - 3003", "A TT 2", "Mazza 4.0", "FireSaw ", "Kspree", "Perfect"

    };


    /**
     * One row per model number. Column 2 is the gauge ceiling used by getSpeedLevel and
     * getMaxSpeedLevel, and column 5 becomes weight in init and placeHeroCar. Row 0 would give
     * weight 0, so updateEnergy would add nothing.
     */
    static int carSpecs[][] = {
        {
            0, 0, 0, 0, 0, 0
        }, {
            1, 12, 197, 6, 1, 10
        }, {
            2, 12, 205, 8, 2, 20
        }, {
            3, 12, 217, 6, 2, 24
        }, {
            4, 12, 212, 9, 2, 32
        }, {
            5, 12, 224, 7, 3, 20
        }, {
            6, 12, 226, 8, 3, 10
        }, {
            7, 12, 238, 7, 3, 10
        }, {
            8, 12, 234, 9, 3, 20
        }, {
            9, 12, 234, 7, 3, 10
        }, {
            10, 12, 242, 8, 4, 20
        }, {
            11, 12, 150, 7, 4, 80
        }, {
            12, 12, 247, 8, 4, 30
        }, {
            13, 12, 245, 7, 4, 35
        }, {
            14, 12, 256, 8, 4, 10
        }, {
            15, 12, 252, 7, 4, 23
        }, {
            16, 12, 263, 8, 4, 42
        }, {
            17, 12, 264, 8, 5, 45
        }, {
            18, 12, 286, 7, 5, 50
        }, {
            19, 12, 320, 9, 6, 50
        }, {
            20,
            12,
            320,
            9,
            6,
            50
        }
    };

    
    /**
     * A single frame counter shared by all three effects. paintEffect advances it and returns it
     * to 0 when the current effect's lifetime runs out.
     */
    int effectFrame;
    boolean effectActive;
    /**
     * Raised by impacts and blocked moves and cleared by paintEffect when the effect ends. paint
     * shows one effect at a time: dust before sparks before skid marks.
     */
    boolean dustVisible;
    boolean sparksVisible;

    /**
     * update sets this while drifting, and paintEffect also clears it after the skid effect's
     * lifetime.
     */
    boolean drifting;
    /**
     * When true, updateTier moves speedTier up and down. When false, updateEnergy instead bleeds 5
     * gauge points whenever the surplus goes past a per-tier limit.
     */
    boolean autoLevel;
    boolean startCrossed;
    boolean checkpointCrossed;

    int laps;
    int cityX;
    int cityY;
    /**
     * Read by update each tick: 1 charges the gauge, 2 brakes it by 10, and any other value leaves
     * it unchanged.
     */
    public int throttle;
    public boolean enabled;
    /**
     * 0 means stopped and 1 to 6 are the levels set by updateTier. reduceGauge resets it to 0 when
     * the gauge reaches 0.
     */
    int speedTier;
    /**
     * Energy that sets speed. updateEnergy raises it, while braking, drifting, collisions, blocked
     * moves and dust frames lower it. getSpeedLevel caps it at carSpecs column 2.
     */
    int gauge;
    /**
     * Knock-back added on top of each move. decayImpulses steps it one unit toward zero per tick.
     */
    int impulseX;
    int impulseY;
    /**
     * Last step requested on each axis. The move methods set it even when the move is blocked, and
     * checkCollisions uses it to skip stationary cars.
     */
    int velocityX;
    int velocityY;

    int intensity;
    int weight;
    /**
     * Runs 1 to 12 clockwise, with 1 north, 4 east, 7 south and 10 west as the update switch marks
     * them. frame is kept at heading - 1.
     */
    int heading;

    int frame;
    int modelIndex;
    /**
     * Per-tick step that update derives from speed and heading. applyDrift may then clamp one axis
     * to 1.
     */
    int deltaX;
    int deltaY;
    /**
     * Carries over between updateEnergy calls, so a rate of 2 alternates evenly across calls.
     */
    int tickCounter;
    Sprite sprite;
    int speedLimits[]={57,50,40,23,0};
    /**
     * Heading taken when no drift is running. applyDrift and the skid marks in paintEffect measure
     * against it.
     */
    int savedHeading=0;
    /**
     * 0 means no drift is in progress, so update captures savedHeading again.
     */
    int driftTicks=0;
    /**
     * Track coordinates of the sprite's top-left corner. paint adds the track view's screen
     * offset.
     */
    private int posX;
    private int posY;
    /**
     * Counts the ticks that steering is held. A turn step happens only when the count is even.
     */
    private int steerTicks;
    /**
     * 0 means no turn, 1 turns counter-clockwise (changeHeading(-1)) and 2 turns clockwise. It
     * lasts until handleInput sees the heading reach 1, 4, 7 or 10.
     */
    int turnDirection;

    /**
     * Sets the flags and heading 1 before init, which matches the default frame 0.
     */
    public Car(int x, int y, int model, boolean isHero)
    {
        
        autoLevel = true;
        enabled = false;
        effectFrame = 0;
        effectActive = false;
        dustVisible = false;
        sparksVisible = false;
        drifting = false;
        autoLevel = true;
        startCrossed = false;
        checkpointCrossed = false;
        deltaX = 0;
        deltaY = 0;
        heading = 1;
        boosting=false;
        boostTimer=0;
        init(x, y, model, isHero);
    }

    private void init(int x, int y, int model, boolean isHero)
    {
        hero = isHero;
        steerTicks = 0;
        // Frames are square and take their width from the image height. The MIDP Sprite
        // constructor throws IllegalArgumentException unless the image size is a multiple of the
        // frame size.
        Image image = Valvafen.canvas.createFrameImage(model, 255);
        frameHeight = image.getHeight();
        frameWidth = frameHeight;
        sprite = new Sprite(image, frameWidth, frameHeight);
        posX = x;
        posY = y;
        modelIndex = model;
        weight = carSpecs[model][5];
    }

    /**
     * Returns true after handling the first overlap found, so at most one collision is resolved
     * per tick.
     */
    public final boolean checkCollisions()
    {
        // update calls this before moving, so these velocities come from the previous tick's
        // moves.
        if(velocityX == 0 && velocityY == 0)
            return false;
        if(RaceCanvas.rivals != null)
        {
            Car car = RaceCanvas.rivals.car;
            // The sprite identity test skips this car when it is itself the rival or traffic car.
            // The overlap test is pixel-level.
            if(sprite != car.sprite && sprite.collidesWith(car.sprite, true))
            {
                resolveCollision(car);
                return true;
            }
        }
        if(RaceCanvas.traffic != null)
        {
            Car car = RaceCanvas.traffic.car;
            if(sprite != car.sprite && sprite.collidesWith(car.sprite, true))
            {
                resolveCollision(car);
                return true;
            }
        }
        // Only non-hero cars test against the race state's car, and this test has no self check.
        if(!hero)
        {
            Car car = RaceCanvas.raceState.car;
            if(sprite.collidesWith(car.sprite, true))
            {
                resolveCollision(car);
                return true;
            }
        }
        return false;
    }

    /**
     * Sprite centres decide which side this car is on. It is snapped flush against the other car,
     * loses half its gauge, and both cars get opposite impulses.
     */
    private void resolveCollision(Car c)
    {
        
        int cx = sprite.getX() + (sprite.getWidth() >> 1);
        int cy = sprite.getY() + (sprite.getHeight() >> 1);
        int ox = c.sprite.getX() + (c.sprite.getWidth() >> 1);
        int oy = c.sprite.getY() + (c.sprite.getHeight() >> 1);
        if(velocityX != 0)
        {
            
            
           // Sets the direction of a sideways shove from how far the car sits into its tile row:
           // more than 25 px gives -1 (up), otherwise +1 (down).
           int forca = posY % TrackView.tileHeight > 25 ? -1 : 1;
            if(cx < ox)     
            {
                // Example: this car moving 6 into a car moving 1 gives 5. The other car gets
                // applyImpactX(5), an impulse of 1, this car gets -1, and because 5 > 3 it is
                // shoved a full sprite height and rotated two headings.
                int diferencaForca = velocityX - c.velocityX;
                posX = c.posX - sprite.getWidth();
                // Halving rounds in favour of the car: 101 - 50 leaves 51.
                gauge -= gauge>>1;
                c.applyImpactX(diferencaForca);
                applyImpactX(-diferencaForca);
                if(diferencaForca > 3)
                {
                    // moveVertically stores the shove in velocityY, so the vertical block below
                    // can then run in the same call.
                    moveVertically(forca * sprite.getHeight());
                    changeHeading(2);
                }
            } else
            if(cx > ox)
            {
                int diferencaForca = c.velocityX - velocityX;
                posX = c.posX + c.sprite.getWidth();
                gauge -= gauge>>1;
                c.applyImpactX(-diferencaForca);
                applyImpactX(diferencaForca);
                if(diferencaForca > 3)
                {
                    moveVertically(forca * sprite.getHeight());
                    changeHeading(-2);
                }
            }
        }
        if(velocityY != 0)
        {
          
            
            int forca = posX % TrackView.tileWidth > 25 ? -1 : 1;
            if(cy < oy)
            {
                // Example: this car above with vy 5 and the other car still gives -5. The lower
                // car gets applyImpactY(5), an impulse of 2, this car gets applyImpactY(-5), kept
                // whole at -5, and no shove because -5 is not above 3.
                int diferencaForca = c.velocityY - velocityY;
                posY = c.posY - sprite.getHeight();
                gauge -= gauge>>1;
                c.applyImpactY(-diferencaForca);
                applyImpactY(diferencaForca);
                if(diferencaForca > 3)
                {
                    moveHorizontally(forca * sprite.getWidth());
                    changeHeading(2);
                    // Ends the call right after the shove.
                    return;
                }
            } else
            if(cy > oy)
            {
                int diferencaForca = velocityY - c.velocityY;
                posY = c.posY + c.sprite.getHeight();
                c.applyImpactY(diferencaForca);
                applyImpactY(-diferencaForca);
                gauge -= gauge >> 1;
                if(diferencaForca > 3)
                {
                    moveHorizontally(forca * sprite.getWidth());
                    changeHeading(-2);
                }
            }
        }
    }

    public final void applyImpactX(int force)
    {
        // An impulse already running is not replaced. The quarter truncates toward zero: 5 gives
        // 1, 3 gives 0, -5 gives -1.
        if(impulseX == 0)
        {
            impulseX = force / 4;
        }
        sparksVisible = true;
        // Only positive forces above 8 raise dust.
        if(force > 8)
            dustVisible = true;
    }

    public final void applyImpactY(int force)
    {
        if(impulseY == 0)
        {
            // Forces above 1 are halved by shifting (7 gives 3). A force of 1, 0 or any negative
            // value is kept whole (-6 stays -6).
            impulseY = force > 1 ? force >> 1 : force;
        }
        sparksVisible = true;
        if(force > 8)
            dustVisible = true;
    }

    /**
     * Repositions the car and reloads weight. If the model index is out of range, the exception is
     * printed after position, model and turnDirection have already been assigned.
     */
    public final void placeHeroCar(int x, int y, int model)
    {
        try {
            posX = x;
            posY = y;
            modelIndex = model;
            turnDirection = 0;
            weight = carSpecs[model][5];
        } catch (Exception e) {
            System.out.println("n\u00e3o criou o carro do heroi");
        }
    }

    /**
     * Unlike placeHeroCar, keeps the current weight and turnDirection.
     */
    public final void placeRivalCar(int x, int y, int model)
    {
        try
        {
            posX = x;
            posY = y;
            modelIndex = model;
        }
        catch(Exception e)
        {
            System.out.println("n\u00e3o criou o carro adversario");
        }
    }
    
    // rounds the value and divides it by 1024; the scale argument is not used
      final int fixedPointScale(int value, int scale)
    {
        // Example for 5*391 = 1955: units is 5, which is not above 5, so rounded stays 55. That is
        // above 50, so p2 becomes 2055, then above 500 it becomes 3055, and 3055 >> 10 = 2. For
        // 5*946 = 4730, p2 becomes 5730 and the result is 5.
        int units = value % 10;
        int tens = value % 100;
        int rounded = units > 5 ? tens + 10 : tens;
        int p2 = rounded > 50 ? value + 100 : value;
        if(p2>500)
            p2+=1000;
        
        return p2>>10;
    }

    public final void update()
    {
        // Taken only while no drift runs, so during a drift it keeps the heading the drift started
        // from.
        if(driftTicks==0)
            savedHeading=heading;


        // Input comes first so this tick's throttle and steering count. handleInput may clear
        // turnDirection on an axis heading.
        handleInput(throttle, turnDirection);
        
               // getSpeedLevel also changes state: it zeroes the gauge at tier 0 and caps it at
               // the model's ceiling.
               int speed=getSpeedLevel();
                // Axis headings use the full speed, while the others split it with the 391 and 946
                // factors. Example: heading 3 at speed 10 gives deltaX 10 and deltaY -4. A heading
                // outside 1 to 12 keeps the last tick's deltas.
                switch(heading)
                {
                        //norte
                    case 1:

                        deltaX=0;
                        deltaY=-speed;
                        break;

                    case 2:
                        deltaX=fixedPointScale(speed*391,10);
                        deltaY=-fixedPointScale(speed*946,10);
                        break;
                    case 3:
                        deltaX=fixedPointScale(speed*946,10);
                        deltaY=-fixedPointScale(speed*391,10);
                        break;
                        //leste
                    case 4:

                        deltaX=speed;
                        deltaY=0;
                        break;
                    case 5:
                        deltaX=fixedPointScale(speed*946,10);
                        deltaY=fixedPointScale(speed*391,10);
                        break;
                    case 6:
                        deltaX=fixedPointScale(speed*391,10);
                        deltaY=fixedPointScale(speed*946,10);
                        break;
                        //sul 
                    case 7:
                        deltaX=0;
                        deltaY=speed;
                        break;
                    case 8:
                        deltaX=-fixedPointScale(speed*391,10);
                        deltaY=fixedPointScale(speed*946,10);
                        break;
                    case 9:
                        deltaX=-fixedPointScale(speed*946,10);
                        deltaY=fixedPointScale(speed*391,10);
                        break;
                        //oeste
                    case 10:
                        deltaX=-speed;
                        deltaY=0;
                        break;
                    case 11:
                        deltaX=-fixedPointScale(speed*946,10);
                        deltaY=-fixedPointScale(speed*391,10);
                        break;
                    case 12:
                        deltaX=-fixedPointScale(speed*391,10);
                        deltaY=-fixedPointScale(speed*946,10);
                        break;
                }//FIM SWITCH



        // Speed above 8 needs a gauge of 80 or more at a tier above 0, and turning must still be
        // in progress.
        if(speed > 8 && turnDirection != 0)   
        {
            applyDrift();
            drifting = true;
        }
        else
        {
            driftTicks = 0;
            drifting = false;
        }

        checkCollisions();
        // x moves before y, and each blocked axis costs 3 gauge.
        penalize(moveHorizontally(deltaX));
        penalize(moveVertically(deltaY));

        decayImpulses();
        
        // Example: boostTimer 1 to 6 turns the heading six steps clockwise, 7 to 20 keeps it, and
        // at 21 the boost ends.
        if(!hero && boosting)
        {
        boostTimer++;
        if(boostTimer<7)
        changeHeading(1);
        if(boostTimer>20)
        {
        boostTimer=0;
        boosting=false;
        }
        }
    }

    /**
     * The gauge is not clamped here, so it can go below 0 until reduceGauge runs. Dust appears
     * only if more than 150 remains.
     */
    public final void penalize(boolean blocked)
    {
        if(blocked)
        {
            gauge -= 3;
            sparksVisible = true;
            if(gauge > 150)
                dustVisible = true;
        }
    }

    /**
     * Example: an impulse of 3 fades over three ticks, giving 2, 1, 0.
     */
    private void decayImpulses()
    {
        if(impulseX < 0)
            impulseX++;
        else
        if(impulseX > 0)
            impulseX--;
        if(impulseY < 0)
            impulseY++;
        else
        if(impulseY > 0)
            impulseY--;
        // This is where update pushes a frame set by changeHeading to the sprite.
        sprite.setFrame(frame);
    }

    public final void paint(Graphics g)
    {
        sprite.setPosition(posX + RaceCanvas.trackView.screenX, posY + RaceCanvas.trackView.screenY);
        sprite.paint(g);
        // The effect is centred on the car using the shared static frame size.
        if(dustVisible)
            paintEffect(g, posX + RaceCanvas.trackView.screenX + (frameWidth >> 1), posY + RaceCanvas.trackView.screenY + (frameHeight >> 1), (byte)1);
        else
        if(sparksVisible)
            paintEffect(g, posX + RaceCanvas.trackView.screenX + (frameWidth >> 1), posY + RaceCanvas.trackView.screenY + (frameHeight >> 1), (byte)2);
        else
        if(drifting)
            paintEffect(g, posX + RaceCanvas.trackView.screenX + (frameWidth >> 1), posY + RaceCanvas.trackView.screenY + (frameHeight >> 1), (byte)3);
    }

    /**
     * Each call draws one frame of the effect and advances the shared counter. When the counter
     * passes the effect's lifetime, the matching flag and the counter are cleared.
     */
    public final void paintEffect(Graphics g, int x, int y, byte effect)
    {
        int lifetime = 0;
        if(effectFrame == 0)
            effectActive = true;
        if(effectActive)
        {
            switch(effect)
            {
            default:
                break;

            case 1: // '\001'
                g.setColor(0xaaaaaa);
                // Every fifth frame uses the other puff pattern, which makes the smoke flicker.
                if(effectFrame % 5 == 0){
                    g.fillArc(x, y - 4, 3, 3, 0, 360);
                    g.fillArc(x, y - 12, 5, 5, 0, 360);
                    g.fillArc(x, y - 13, 5, 5, 0, 360);
                    g.fillArc(x - 3, y - 7, 3, 3, 0, 360);
                    g.fillArc(x - 8, y - 18, 4, 4, 0, 360);
                } else {
                    g.fillArc(x, y - 1, 3, 3, 0, 360);
                    g.fillArc(x, y - 10, 4, 4, 0, 360);
                    g.fillArc(x, y - 16, 5, 5, 0, 360);
                    g.fillArc(x - 5, y - 8, 4, 4, 0, 360);
                    g.fillArc(x - 5, y - 18, 5, 5, 0, 360);
                }
                // Dust drains 1 gauge per frame and lasts until the counter passes 100.
                reduceGauge(1);
                lifetime = 100;
                effectFrame++;
                break;

            case 2: // '\002'
                // With the gauge at 0 nothing is drawn and the counter does not advance.
                if(gauge > 0)
                {
                    if(effectFrame == 1)
                        g.setColor(0xffff00);
                    else
                        g.setColor(0xff6633);
                    // Sparks sit 7 px toward the motion on each axis that is moving, with no
                    // offset on a still axis.
                    int signX = deltaX <= 0 ? -1 : 1;
                    int signY = deltaY <= 0 ? -1 : 1;
                    int offsetX = deltaX != 0 ? signX * 7 : 0;
                    int offsetY = deltaY != 0 ? signY * 7 : 0;
                    g.fillRect(x + offsetX + 3, y + offsetY, 1, 2);
                    g.fillRect(x + offsetX, y + offsetY + 3, 1, 1);
                    g.fillRect(x + offsetX - 3, y + offsetY - 3, 1, 2);
                    g.fillRect(x + offsetX - 5, y + offsetY + 3, 1, 1);
                    lifetime = 2;
                    effectFrame++;
                }
                break;

            case 3: // '\003'
                {
                    // The shade darkens at frames 5 and 10.
                    if(effectFrame < 5)
                        g.setColor(0x7c7c7c);
                    else
                    if(effectFrame >= 5 && effectFrame < 10)
                        g.setColor(0x363636);
                    else
                        g.setColor(0);
                    int tx0 = 0;
                    int ty0 = 0;
                    int tx1 = 0;
                    int ty1 = 0;
                    int tx2 = 0;
                    int ty2 = 0;
                    int tx3 = 0;
                    int ty3 = 0;
                    effectFrame++;
                    // Every third frame shifts the marks by 3 px.
                    int jitter = effectFrame % 3 != 0 ? 0 : 3;//intervalo
                    // Offsets put the marks behind the car only for the axis headings 1, 4, 7 and
                    // 10. Any other savedHeading leaves them at the car's centre.
                    switch(savedHeading)
                    {
                        case 1: // '\001'
                            tx0 = 0 + jitter;
                            ty0 = 13 + jitter;

                            tx1 = 0 + jitter;
                            ty1 = 15 - jitter;

                            tx2 = 2 - jitter;
                            ty2 = 17 + jitter;

                            tx3 = 0 + jitter;
                            ty3 = 19 + jitter;
                            break;
                        case 4: // '\004'
                            tx0 = -13 + jitter;
                            ty0 = 0 + jitter;

                            tx1 = -15 + jitter;
                            ty1 = -5 + jitter;

                            tx2 = -17 + jitter;
                            ty2 = -2 + jitter;

                            tx3 = -19 + jitter;
                            ty3 = 0 + jitter;
                            break;
                        case 7: // '\007'
                            tx0 = -jitter;
                            ty0 = -13 + jitter;

                            tx1 = -5 + jitter;
                            ty1 = -15 + jitter;

                            tx2 = -2 + jitter;
                            ty2 = -17 + jitter;

                            tx3 = 0 + jitter;
                            ty3 = -19 + jitter;
                            break;
                        case 10: // '\n'
                            tx0 = 13 + jitter;
                            ty0 = -jitter;

                            tx1 = 15 + jitter;
                            ty1 = -2 + jitter;

                            tx2 = 17 + jitter;
                            ty2 = -5 + jitter;

                            tx3 = 19 + jitter;
                            ty3 = 0 + jitter;
                            break;
                    }
                    g.fillArc(x + tx0, y + ty0, 2, 2, 0, 360);
                    g.fillArc(x + tx1, y + ty1, 3, 3, 0, 360);
                    g.fillArc(x + tx2, y + ty2, 2, 3, 0, 360);
                    g.fillArc(x + tx3, y + ty3, 4, 3, 0, 360);
                    lifetime = 15;
                }
                break;
            }
            if(effectFrame > lifetime)
            {
                if(effect == 1)
                    dustVisible = false;
                else
                if(effect == 2)
                    sparksVisible = false;
                else
                if(effect == 3)
                    drifting = false;
                effectActive = false;
                effectFrame = 0;
            }
        }
    }

    /**
     * Wrapping resets rather than taking a modulus: 11 + 2 = 13 gives 1, not 2, and 1 - 2 = -1
     * gives 12. Only the frame field changes here, and the sprite picks it up in decayImpulses.
     */
    public final void changeHeading(int step)
    {
        heading += step;
        if(heading > 12)
        {
            heading = 1;
            frame = 0;
        } else
        if(heading < 1)
        {
            heading = 12;
            frame = 11;
        } else
        if(heading > 0 && heading <= 12)
            frame = heading - 1;
    }

    /**
     * Has no range check, and it updates the sprite frame at once.
     */
    public final void setHeading(int newHeading)
    {
        heading = newHeading;
        frame = newHeading - 1;
        sprite.setFrame(frame);
    }

    public final int getPosX()
    {
        return posX;
    }

    public final int getPosY()
    {
        return posY;
    }

    /**
     * Tests the four corners of the sprite box at the target x, with the impulse included. If any
     * corner is off road, the move is dropped and the car is nudged 1 px vertically toward the
     * side whose corners are on road, so it slides along edges. Returns true when blocked.
     */
    public final boolean moveHorizontally(int dx)
    {
        // Recorded before the test and without the impulse, so a blocked move still counts as
        // velocity for collisions.
        velocityX = dx;
        int xNova = posX + dx + impulseX;
        int yNova = posY;
        int x1 = xNova;
        int y1 = yNova;
        int x2 = xNova + sprite.getWidth();
        int y2 = yNova;
        int x3 = xNova + sprite.getWidth();
        int y3 = yNova + sprite.getHeight();
        int x4 = xNova;
        int y4 = yNova + sprite.getHeight();

       
       
        boolean a1 = RaceCanvas.level.isRoad(x1, y1);
        boolean a2 = RaceCanvas.level.isRoad(x2, y2);
        boolean a3 = RaceCanvas.level.isRoad(x3, y3);
        boolean a4 = RaceCanvas.level.isRoad(x4, y4);
        
        if(!a1 || !a2 || !a3 || !a4)
        {
            if(a3 && a4)
                posY++;
            else
            if(a1 && a2)
                posY--;
            return true;
        }
        else
            posX = xNova;
        return false;
    }

    /**
     * The same corner test as moveHorizontally, applied on y. A blocked move nudges posX 1 px
     * toward the on-road side: right when both right corners are road, left when both left corners
     * are.
     */
    public final boolean moveVertically(int dy)
    {
        velocityY = dy;
        int yNova = posY + dy + impulseY;//VAI PARA A NOVA POSICAO

        int x1 = posX;                  //CANTO SUPERIOR ESQUERDO
        int y1 = yNova;
        int x2 = posX + sprite.getWidth();//CANTO SUPERIOR DIREITO
        int y2 = yNova;
        int x3 = posX + sprite.getWidth();//CANTO INFERIOR DIREITO
        int y3 = yNova + sprite.getHeight();
        int x4 = posX;                  //CANTO INFERIOR ESQUERDO
        int y4 = yNova + sprite.getHeight();
        boolean a1 = RaceCanvas.level.isRoad(x1, y1);
        boolean a2 = RaceCanvas.level.isRoad(x2, y2);
        boolean a3 = RaceCanvas.level.isRoad(x3, y3);
        boolean a4 = RaceCanvas.level.isRoad(x4, y4);
        if(!a1 || !a2 || !a3 || !a4)
        {
            if(a2 && a3)
                posX++;
            else
            if(a1 && a4)
                posX--;
            return true;
        }
        else
            posY = yNova;
        return false;
    }

    /**
     * Headings 2 to 6 give 1, 8 to 12 give -1, and 1 and 7 give 0.
     */
    public final int getDirX()
    {
        int dir = 0;
        if(heading > 1 && heading < 7)
            dir = 1;
        else
        if(heading > 7)
            dir = -1;
        return dir;
    }

    /**
     * Headings 11, 12 and 1 to 3 give 1, which is opposite in sign to their negative deltaY.
     * Headings 5 to 9 give -1, and 4 and 10 give 0.
     */
    public final int getDirY()
    {
        int dir = 0;
        if(heading > 10 || heading < 4)
            dir = 1;
        else
        if(heading > 4 && heading < 10)
            dir = -1;
        return dir;
    }

    public final void checkLap()
    {
        try
        {
            int xcar = getPosX();
            int ycar = getPosY();
            // The grid is indexed by column then row, and both coordinates are divided by
            // tileWidth.
            int tile = RaceCanvas.level.grid[xcar / TrackView.tileWidth][ycar / TrackView.tileWidth];
           
            // A lap needs tiles 13, 15 and 9 in that order. Reaching tile 9 any other way resets
            // the progress.
            if(tile == 13 && !checkpointCrossed)
                startCrossed = true;
            if(tile == 15 && startCrossed)
                checkpointCrossed = true;
            if(startCrossed && checkpointCrossed && tile == 9)
            {
                startCrossed = false;
                checkpointCrossed = false;
                laps++;
                if(hero)
                    System.out.println("Voltas heri\363: " + laps);
                else
                    System.out.println("Voltas adve.: " + laps);
            } 
            else
                if(tile == 9)
                {
                    startCrossed = false;
                    checkpointCrossed = false;
                }
            // Reaching tile 15 without having passed tile 13 starts the boost turn described at
            // boostTimer.
            if(!startCrossed && tile == 15)
            {
                this.boosting=true;
            }
        }
        catch(Exception e)
        {
            System.out.println("Falha em testaVotlas");
        }
    }

    /**
     * True only when the car's tile equals the level's drag strip code. A position off the grid
     * returns false.
     */
    public final boolean checkDragStrip()
    {
        try {
            int x = getPosX();
            int y = getPosY();
            if (RaceCanvas.level.grid[x / TrackView.tileWidth][y / TrackView.tileWidth] != RaceCanvas.level.dragStripCode) {
                return false;
            }
            return true;
        } catch (Exception e) {
            System.out.println("Falha em testaArrancada");
            return false;
        }
    }

    public final void updateEnergy()
    {
        if(speedTier > 0)
        {
            // Example: weight 20 gives 2 steps, so tiers 1 to 3 gain 2 gauge per call and tiers 4
            // to 6 about 1. At tier 0 nothing is added, and with autoLevel, updateTier lifts the
            // tier to 1 so the next call charges.
            for(int step = 0; step < weight/10; step++)
            {
                tickCounter++;
                if(tickCounter % tierStepRates[speedTier - 1] == 0)
                {
                    gauge+=1;
                    tickCounter = 0;
                }
            }
        }
       
        if(!autoLevel)
        {
            // The surplus over weight never drops below 1.
            int temp = gauge - weight > 0 ? gauge - weight : 1;
            int excess = temp < 0 ? 1 : temp;
            // Tiers 1 to 5 lose 5 gauge once the surplus passes 24, 49, 74, 124 or 174.
            switch(speedTier)
            {
            case 0: // '\0'
                speedTier = gauge != 0 ? 1 : 0;
                break;

            case 1: // '\001'
                if(excess > 24)
                    gauge -= 5;
                break;

            case 2: // '\002'
                if(excess > 49)
                    gauge -= 5;
                break;

            case 3: // '\003'
                if(excess > 74)
                    gauge -= 5;
                break;

            case 4: // '\004'
                if(excess > 124)
                    gauge -= 5;
                break;

            case 5: // '\005'
                if(excess > 174)
                    gauge -= 5;
                break;
            }
        }
        updateTier();
    }

    public final void handleInput(int throttle, int steer)
    {
        switch(throttle)
        {
        case 1: // '\001'
            updateEnergy();
            break;

        // Braking goes through reduceGauge, so the gauge clamps at 0 and a gauge of 0 drops the
        // tier to 0.
        case 2: // '\002'
            reduceGauge(1*10);
            break;
        }
        switch(steer)
        {
        case 0: // '\0'
            steerTicks = 0;
            break;

        case 1: // '\001'
            // Holding steering turns one step every second tick. At steerTicks 0 it turns and the
            // count becomes 1, at 1 it waits and the count becomes 2, at 2 it turns again.
            if(steerTicks % 2 == 0)
            {
                changeHeading(-1);
                steerTicks = 0;
               
            }
            break;

        case 2: // '\002'
           if(steerTicks % 2 == 0)
            {
                changeHeading(1);
                steerTicks = 0;
            }
           
            break;
        }
        if(steer != 0)
            steerTicks++;
        
        // The axis headings 1, 4, 7 and 10 end a turn that turnDirection started.
        if (heading%3==1)//heading==1 || heading==4 || heading==7 || heading==10
        {
        	turnDirection=0;
        }
    }

    /**
     * Drains 6 gauge per tick. When the drift started from an axis heading, the step across that
     * axis is cut to 1 px in the new direction. Example: from heading 4 to heading 5 at speed 10,
     * deltaY 4 becomes 1 while deltaX stays 10.
     */
    public final void applyDrift()
    {
        driftTicks++;
        reduceGauge(6);
            if( getDirY()<0)
            {
            	if(savedHeading==10 || savedHeading== 4)
            	deltaY=1;
            }
            else
            if(getDirY()>0)
            {
            	if(savedHeading==10 || savedHeading== 4)
            	deltaY=-1;
            }
        if(getDirX()>0)
        {
        	if(savedHeading==1 || savedHeading== 7)
        	deltaX=1;
        }
        else
        if(getDirX()<0)
        {
        	if(savedHeading==1 || savedHeading== 7)
        	deltaX=-1;
        }
        
    	
    }

    private void updateTier()
    {
        int half = weight >> 1;
        // Surplus over half the weight, never below 1. Example: weight 20 and gauge 60 give 50.
        int temp = gauge - half > 0 ? gauge - half : 1;
        int excess = temp < 0 ? 1 : temp;
        // Moves at most one tier per call, with separate thresholds up and down. Example: a
        // surplus of 50 lifts tier 2 to 3 because 50 ≥ 45, and tier 3 then holds because 45 ≤ 50 <
        // 70. Tier 1 never drops here because the surplus is at least 1.
        if(autoLevel)
        {
            if(speedTier == 0 && excess > 0)
                speedTier = 1;
            switch(speedTier)
            {
            case 0: // '\0'
            default:
                break;

            case 1: // '\001'
                speedTier += excess < 1 ? -1 : excess >= 20 ? 1 : 0;
                break;

            case 2: // '\002'
                speedTier += excess < 20 ? -1 : excess >= 45 ? 1 : 0;
                break;

            case 3: // '\003'
                speedTier += excess < 45 ? -1 : excess >= 70 ? 1 : 0;
                break;

            case 4: // '\004'
                speedTier += excess < 70 ? -1 : excess >= 120 ? 1 : 0;
                break;

            case 5: // '\005'
                speedTier += excess < 120 ? -1 : excess >= 170 ? 1 : 0;
                break;

            case 6:
                speedTier += excess < 170 ? -1 : 0;
                break;
            }
        }
        // Intensity 0 to 4 counts how far the surplus is past the tier's base in units of step.
        // Example: tier 4 has base 70 and step 10, so a surplus of 105 gives 35, which is above 30
        // but not 40, so intensity is 2.
        if(speedTier > 0)
        {
            int step = 0;
            int base = 0;
            switch(speedTier)
            {
            default:
                break;

            case 1: // '\001'
                step = 4;
                break;

            case 2: // '\002'
                step = 5;
                base = 20;
                break;

            case 3: // '\003'
                step = 5;
                base = 45;
                break;

            case 4: // '\004'
                step = 10;
                base = 70;
                break;

            case 5: // '\005'
                step = 10;
                base = 120;
                break;

            case 6: // '\006'
                step = 20;
                base = 170;
                break;
            }
            if(excess - base > step * 5)
                intensity = 4;
            else
            if(excess - base > step * 4)
                intensity = 3;
            else
            if(excess - base > step * 3)
                intensity = 2;
            else
            if(excess - base > step * 2)
                intensity = 1;
            else
                intensity = 0;
        }
    }

    public final void reduceGauge(int amount)
    {
        // updateTier runs before the clamp, so a negative gauge gives a surplus of 1.
        gauge -= amount;
        updateTier();
        if(gauge < 0)
            gauge = 0;
        if(gauge == 0)
            speedTier = 0;
     
    }

    /**
     * Gauge 1 to 11 gives level 1, up to 80 it gives gauge/10, 81 to 129 gives 8, 130 to 199 gives
     * 9, and 200 or more gives gauge/20. Any non-zero level is returned plus 1. Example: gauge 150
     * returns 10.
     */
    public final int getSpeedLevel()
    {
        int level = 0;
        if(gauge > 0 && gauge < 12)
            level = 1;
        else
            level = gauge / 10;
        if(speedTier == 0)
        {
            gauge = 0;
            level = 0;
        }
        else
        if(gauge > 80 && gauge < 130)
        {
            level = 8;
        }
        else
        if(gauge >=130 && gauge < 200)
        {
            level = 9;
        }
        else
        if (gauge >= 200) {
            level = gauge / 20;
        }
        // The cap applies after the level is chosen, so this tick still uses the uncapped gauge.
        if (gauge > carSpecs[modelIndex][2])
        {
            gauge = carSpecs[modelIndex][2]-1;
        }
        if(level== 0)
            return 0;
        return level+1;
    }

    /**
     * Uses only the model's ceiling. Example: 197 gives 10, 320 gives 16 + 1 = 17, and anything
     * under 130 gives 0.
     */
    public final int getMaxSpeedLevel()
    {
    	int result=0;
        if (carSpecs[modelIndex][2] >= 130 && carSpecs[modelIndex][2] < 200) {
            
            result= 9;
        } else if (carSpecs[modelIndex][2] >= 200) {
            result= carSpecs[modelIndex][2] / 20;
            
        }
        if(result== 0)
            return 0;
        return result+1;
    }

    public final void setImage(Image image)
    {
        // Keeps the shared static frame size, so the new image must be cut into frames of that
        // size.
        sprite.setImage(image, frameWidth, frameHeight);
    }

    /**
     * Looks one tile ahead of a point 10 px into the car. Axis headings choose a side only if the
     * tile ahead is off road, while diagonal headings always choose a side and report blocked. The
     * choice is passed to setTurnDirection.
     */
    public final boolean probeTrack(int probe)
    {
        boolean blocked = false;
        int x = getPosX() + 10;
        int y = getPosY() + 10;
        int tileW = TrackView.tileWidth;
        int tileH = TrackView.tileHeight;
        int direction = turnDirection;
        switch(heading)
        {
        default:
            break;

        case 1: // '\001'
            if(!RaceCanvas.level.isRoad(x, y - tileH))
            {
                // Heading north with road to the west chooses 1, a counter-clockwise turn toward
                // west. Otherwise it chooses 2.
                direction = RaceCanvas.level.isRoad(x - tileW, y) ? 1 : 2;
                blocked = true;
            }
            break;

        case 2: // '\002'
        case 3: // '\003'
            // For headings 2 and 3: if the diagonal tile is road, the choice depends on the tile
            // to the east. Otherwise road to the north chooses 1 and no road chooses 2.
            if(RaceCanvas.level.isRoad(x + tileW, y - tileH))
            {
                direction = !RaceCanvas.level.isRoad(x + tileW, y) ? 2 : 1;
                blocked = true;
            } else
            if(RaceCanvas.level.isRoad(x, y - tileH))
            {
                direction = 1;
                blocked = true;
            } else
            {
                direction = 2;
                blocked = true;
            }
            break;

        case 4: // '\004'
            if(!RaceCanvas.level.isRoad(x + tileW, y))
            {
                direction = !RaceCanvas.level.isRoad(x, y - tileH) ? 2 : 1;
                blocked = true;
            }
            break;

        case 5: // '\005'
        case 6: // '\006'
            if(RaceCanvas.level.isRoad(x + tileW, y + tileH))
            {
                direction = !RaceCanvas.level.isRoad(x + tileW, y) ? 1 : 2;
                blocked = true;
            } else
            if(RaceCanvas.level.isRoad(x, y + tileH))
            {
                direction = 2;
                blocked = true;
            } else
            {
                direction = 1;
                blocked = true;
            }
            break;

        case 7: // '\007'
            if(!RaceCanvas.level.isRoad(x, y + tileH))
            {
                direction = !RaceCanvas.level.isRoad(x - tileW, y) ? 1 : 2;
                blocked = true;
            }
            break;

        case 8: // '\b'
        case 9: // '\t'
            if(RaceCanvas.level.isRoad(x - tileW, y + tileH))
            {
                direction = !RaceCanvas.level.isRoad(x - tileW, y) ? 2 : 1;
                blocked = true;
            } else
            if(RaceCanvas.level.isRoad(x, y + tileH))
            {
                direction = 1;
                blocked = true;
            } else
            {
                direction = 2;
                blocked = true;
            }
            break;

        case 10: // '\n'
            if(!RaceCanvas.level.isRoad(x - tileW, y))
            {
                direction = !RaceCanvas.level.isRoad(x, y - tileH) ? 1 : 2;
                blocked = true;
            }
            break;

        case 11: // '\013'
        case 12: // '\f'
            if(RaceCanvas.level.isRoad(x - tileW, y - tileH))
            {
                direction = !RaceCanvas.level.isRoad(x - tileW, y) ? 1 : 2;
                blocked = true;
            } else
            if(RaceCanvas.level.isRoad(x, y - tileH))
            {
                direction = 2;
                blocked = true;
            } else
            {
                direction = 1;
                blocked = true;
            }
            break;
        }
        // The choice takes effect only if no turn is already in progress.
        setTurnDirection(direction);
        return blocked;
    }

    /**
     * Ignored while a turn runs. handleInput clears turnDirection when the heading reaches an
     * axis, and only then does a new direction take hold.
     */
    public final void setTurnDirection(int direction)
    {if(turnDirection==0)
        turnDirection=direction;
         
    }

}
