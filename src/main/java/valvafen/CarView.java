/*
 * Wraps the player's Car for the race screen: it builds the car from a spec row, places it, keeps
 * the track camera clamped around it, applies gear shifts to its gauge value and draws the
 * heads-up display. The constructor loads the two HUD images, then places the car and resets the
 * camera. updateCar advances the car and re-centres the camera once the car leaves the view.
 * paintHud reads the car's gear, gauge and intensity, and it also changes car state (energy,
 * dustVisible, gauge floor). Camera state is shared through the static RaceCanvas.trackView.
 */
package valvafen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarView
{
    Car car;

    /**
     * Holds car spec values as bytes; only slot 0 is written here, and garageCount starts at 1 to
     * match that single filled slot.
     */
    byte[] garage = new byte[20];
    int garageCount = 1;

    /**
     * Slot 0 is the panel drawn at the top right; slot 1 is the bar image that paintHud clips
     * according to the car's intensity.
     */
    Image[] hudRes = new Image[2];
    
    /**
     * Counts paintHud calls made in mode 2 while intensity is 4; reaching 30 sets the car's
     * dustVisible and restarts the count.
     */
    int overRevTicks = 0;

//----------------------------------------------------------------
//----------------------------------------------------------------
    public CarView(int x, int y,int carSet, boolean dir)
    {
        construir( x, y, carSet, dir );
    }

//----------------------------------------------------------------
    private void construir(int x, int y, int carSet, boolean dir)
    {
        hudRes[ 0 ] = RaceCanvas.loadImage( "/tc/i/m/c.png" );
        hudRes[ 1 ] = RaceCanvas.loadImage( "/tc/i/m/l.png" );

        // The cast keeps only the low 8 bits, so a spec value outside -128..127 would wrap.
        garage[ 0 ] = (byte)Car.carSpecs[ carSet ][ 0 ];

        // The car is created at the origin and moved by posicionar; the spec value, not carSet
        // itself, is passed as the car type.
        car = new Car( 0, 0, Car.carSpecs[ carSet ][ 0 ], true );
        // Placing the car also clears laps and moves the camera, so the car must exist before this
        // call.
        posicionar( x, y, dir, Car.carSpecs[ carSet ][ 0 ] );
    }
//----------------------------------------------------------------
// posiciona o carro do heroi e ajusta a camera
    public final void posicionar(int x, int y, boolean dir, int carSet)
    {
        car.placeHeroCar(x, y, carSet);
        car.laps = 0;
        // The camera is clamped around the requested x and y, not around any position that
        // placeHeroCar may have adjusted.
        scrollCamera(x, y);
    }
//----------------------------------------------------------------
// posiciona o carro do heroi com o sprite correspondente
    public final void trocarCarro( int x, int y, int carro )
    {
        car.placeHeroCar(x, y, carro);
        // Unlike posicionar, this also swaps the car image for a frame built for the new car, and
        // it puts the car back in first gear with zero gauge.
        Image miniCar = Valvafen.canvas.createFrameImage(carro,255);
        car.setImage( miniCar );
        resetSpeedAndGear();//reseta velocidade e marcha
        car.laps = 0;
        scrollCamera(x, y);
    }
//----------------------------------------------------------------

//----------------------------------------------------------------
    // posiciona a camera sobre o carro, limitada as bordas do mapa
    private void scrollCamera(int x, int y)
    {
        // The horizontal limit is the width of 16 tiles plus the amount by which the view is wider
        // than the screen, shifted by the same 55-pixel margin used as the minimum; for example,
        // tileWidth 40, viewWidth 240 and screenWidth 176 give 640 + 64 + 55 = 759. The vertical
        // limit works the same way, using 15 tile heights and a 59-pixel margin.
        int maxX = (TrackView.tileWidth * 4) * 4 +
                (TrackView.viewWidth - RaceCanvas.screenWidth) + 55;
        int maxY = (TrackView.tileHeight * 5) * 3 +
             (TrackView.viewHeight- RaceCanvas.screenHeight) + 59;

        if ( x > maxX )
        {
            x =  maxX;
        }
        else if ( x < 55 )
        {
            x = 55;
        }
        if ( y > maxY  )
        {
            y = maxY;
        }
        else if ( y < 59 )
        {
            y = 59;
        }

        // The camera offset is the negated distance past the margin: x = 55 gives 0, and x = 759
        // gives -704.
        RaceCanvas.trackView.resetCamera( 55 - x, 59 - y );
    }

//----------------------------------------------------------------
    public final void paintCar( Graphics g )
    {
        car.paint( g );
    }

//----------------------------------------------------------------
    public final void shiftGear( int marcha )
    {
        // marcha is added to the tier, so +1 shifts up and -1 shifts down. Each case then checks
        // the gauge against the new tier's band, offset by car weight. Below the band it loses a
        // penalty, inside the band it is unchanged, slightly above it loses a smaller amount, and
        // far above it is capped. For example, at tier 3 with weight 5 the band is 43..50, so 30
        // becomes 15, 52 becomes 44 and 60 becomes 50.
        car.speedTier += marcha;

        // muda a marcha e ajusta a velocidade de acordo com a
        // faixa de velocidade da nova marcha
        switch( car.speedTier )
        {

                case 1:
                    // First gear only caps the gauge; it has no lower bound.
                    if(car.gauge > 12 + car.weight )
                    {
                        // limita a velocidade ao maximo da primeira marcha
                        car.gauge = 12 + car.weight;
                    }
                    break;
                case 2:
                    // A gauge of 0 or less, or exactly 24 plus weight, matches none of these
                    // branches and stays unchanged.
                    if( car.gauge < 12 + car.weight
                            && car.gauge > 0 )
                    {
                          car.gauge -= 8;
                    }
                    else if( car.gauge >= 12 + car.weight
                            && car.gauge <= 20 + car.weight )
                    {
                        car.gauge += 0;
                    }
                    else if( car.gauge > 24 + car.weight )
                    {
                        car.gauge = 20 + car.weight;
                    }
                    else if( car.gauge > 20 + car.weight
                            && car.gauge <= 23 + car.weight )
                    {
                        car.gauge -= 3;// velocidade pouco acima da faixa da marcha
                    }
                    break;

                case 3:
                    if( car.gauge < 38 + car.weight)
                    {
                        car.gauge -= 15;// velocidade abaixo da faixa da marcha
                    }
                    else if( car.gauge >= 38 + car.weight &&
                            car.gauge <= 45 + car.weight )
                    {
                        car.gauge += 0;// velocidade dentro da faixa da marcha
                    }
                    else if( car.gauge > 50 + car.weight)
                    {
                        car.gauge = 45 + car.weight;
                    }
                    else if( car.gauge > 45 + car.weight &&
                             car.gauge <= 50 + car.weight )
                    {
                        car.gauge -= 8;// velocidade pouco acima da faixa da marcha
                    }
                    break;

                case 4:
                    if( car.gauge < 62 + car.weight)
                    {
                        car.gauge -= 25;// velocidade abaixo da faixa da marcha
                    }
                    else if( car.gauge >= 62 + car.weight &&
                            car.gauge <= 70 + car.weight )
                    {
                        car.gauge += 0;// velocidade dentro da faixa da marcha
                    }
                    else if( car.gauge > 80 + car.weight)
                    {
                        car.gauge = 70 + car.weight;
                    }
                    else if( car.gauge > 70 + car.weight &&
                            car.gauge <= 80 + car.weight )
                    {
                        car.gauge -= 10;// velocidade pouco acima da faixa da marcha
                    }
                    break;

                case 5:
                    if( car.gauge < 110 + car.weight)
                    {
                        car.gauge -= 25;// velocidade abaixo da faixa da marcha
                    }
                    else if( car.gauge >= 110 + car.weight &&
                            car.gauge <= 120 + car.weight )
                    {
                        car.gauge += 0;// velocidade dentro da faixa da marcha
                    }
                    else if( car.gauge > 125 + car.weight)
                    {
                        car.gauge = 120 + car.weight;
                    }
                    else if( car.gauge > 120 + car.weight &&
                            car.gauge <= 125 + car.weight)
                    {
                        car.gauge -= 10;// velocidade pouco acima da faixa da marcha
                    }
                    break;

                case 6:
                    if( car.gauge < 160 + car.weight)
                    {
                        car.gauge -= 30;// velocidade abaixo da faixa da marcha
                    }
                    else if( car.gauge >= 160 + car.weight &&
                            car.gauge <= 175 + car.weight)
                    {
                        car.gauge += 0;// velocidade dentro da faixa da marcha
                    }
                    else if( car.gauge > 180 + car.weight)
                    {
                        // Above 180 plus weight the gauge drops to 170 plus weight, which is
                        // inside the band rather than at its top.
                        car.gauge = 170 + car.weight;
                    }
                    else if( car.gauge > 175 + car.weight &&
                            car.gauge <= 180 + car.weight)
                    {
                        car.gauge -= 10;// velocidade pouco acima da faixa da marcha
                    }
                    break;
                }//fim switch

            // limites de velocidade e marcha
        if(car.gauge < 0)
            car.gauge = 0;

        // Tier 0 (neutral) and tier 7 match no case, so their gauge is left as it was, and the
        // tier is then pulled back into 0..6.
        if(car.speedTier < 0)
            car.speedTier = 0;

        if(car.speedTier > 6)
            car.speedTier = 6;

    }

//----------------------------------------------------------------

    public final void updateCar()
    {
        car.update();

        // The car's world position plus the track's screen offset gives its position on screen.
        int realPosX = car.getPosX() + RaceCanvas.trackView.screenX;
        // The car's maximum speed level serves as the half-width of a window around the screen
        // centre. Scrolling on an axis resumes only once the car enters that window; for example,
        // centre 88 and level 6 give 82..94.
        int heroDisplacement = car.getMaxSpeedLevel();


        if( !RaceCanvas.trackView.canScrollX )
        {
            if(    realPosX >= (RaceCanvas.screenWidth >> 1) - heroDisplacement
                && realPosX <= (RaceCanvas.screenWidth >> 1) + heroDisplacement )
                {
                RaceCanvas.trackView.canScrollX = true;
            }
        }

        int realPosY = car.getPosY() + RaceCanvas.trackView.screenY;
        if( !RaceCanvas.trackView.canScrollY )
        {
            if( realPosY >= (RaceCanvas.screenHeight >> 1) - heroDisplacement &&
                realPosY <= (RaceCanvas.screenHeight >> 1) + heroDisplacement )
            {
                RaceCanvas.trackView.canScrollY = true;
            }
        }
        
        // If the car is completely off screen on either axis, the camera snaps onto it and
        // scrolling on that axis is enabled.
        if( realPosX < - car.sprite.getWidth() || realPosX > RaceCanvas.screenWidth )
        {
            scrollCamera( car.getPosX(), car.getPosY() );
            RaceCanvas.trackView.canScrollX = true;
        }

    	if( realPosY < -car.sprite.getHeight() || realPosY > RaceCanvas.screenHeight )
        {
            scrollCamera( car.getPosX(), car.getPosY() );
            RaceCanvas.trackView.canScrollY = true;
        }
          
    }

//----------------------------------------------------------------
    public final void resetSpeedAndGear()
    {
        car.gauge = 0;
        // Neutral is tier 0, so this leaves the car in first gear rather than in neutral.
        car.speedTier = 1;
    }
    
//----------------------------------------------------------------
    public final void paintHud( Graphics g )
    {
        // Right-aligns the panel against the screen edge; the gear and gauge text below is placed
        // relative to this corner.
        int x = RaceCanvas.screenWidth - hudRes[ 0 ].getWidth();
        int y = 0;

        // Shows the tier number, or "N" when the tier is 0.
        String gearLabel = null;

        // marcha atual, ou "N" em ponto morto
        if( car.speedTier > 0)
        {
            gearLabel = String.valueOf( car.speedTier );
        }
        else
        {
            gearLabel = "N";
                }

        g.setColor( 0x00FF00 );
        g.drawImage( hudRes[ 0 ], x, y, 0 );
        // The clip starts speedLimits[intensity] pixels from the top, so a larger limit value
        // shows a shorter part of the bar.
        g.setClip( RaceCanvas.screenWidth - hudRes[ 1 ].getWidth(),
                   car.speedLimits[ car.intensity ],
                   hudRes[ 1 ].getWidth(),
                   hudRes[ 1 ].getHeight() - car.speedLimits[ car.intensity ] );

                g.drawImage( hudRes[ 1 ], RaceCanvas.screenWidth - hudRes[ 1 ].getWidth(), y,
                 0 );

                // Restores the full-screen clip so that the text drawn afterwards is not cut off.
                g.setClip( 0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight );

                // The grey/blue/green/red colour is used only for the mode 2 indicator circle,
                // because col is overwritten before the text is drawn.
                int col = 0;
                boolean notifEnergy = false;
                // cor do indicador de acordo com a intensidade
                if( car.intensity < 2 )
                {
                    col = 0xAAAAAA;
                }
                else if( car.intensity == 2 )
                {
                    col = 0x0000FF;
                }
                else if( car.intensity == 3 )
                {
                    col = 0x00FF00;
                }
                else
                {
                    col = 0xFF0000;
                }


         if( RaceCanvas.mode == 1 )
         {
            g.drawString(String.valueOf(car.laps), RaceCanvas.screenWidth - 18, 15, 0);
            g.drawString( "/", RaceCanvas.screenWidth - 12, 25, 0);
            // selectedRace indexes trackInfo, whose first value per row is shown after the lap
            // count.
            int kmRace = Track.trackInfo[ Valvafen.canvas.selectedRace ][ 0 ];
            g.drawString(kmRace+ "" ,RaceCanvas.screenWidth - 8, 35, 0);
         }
         else  if( RaceCanvas.mode == 2 )
         {
             // While enabled, one HUD call runs six energy updates and then clears the flag, so
             // the burst happens once until something sets enabled again.
             if( car.enabled )
             {
                for( int i = 0; i < 6; i++ )
                    car.updateEnergy();
                car.enabled = false;
             }

             // Intensity 4 turns the gear and gauge text red and counts toward overRevTicks.
             if( car.intensity == 4 )
             {
                 notifEnergy = true;
                 overRevTicks++;
             }
             
            g.setColor( col );
            g.fillArc( RaceCanvas.screenWidth >> 1, hudRes[ 0 ].getHeight() >> 1, 10, 10, 0, 360);
            g.setColor( 0x000000 );
            g.drawArc( RaceCanvas.screenWidth >> 1, hudRes[ 0 ].getHeight() >> 1, 10, 10, 0, 360);
         }

         // The text is red only in mode 2 at intensity 4, and green otherwise.
         col = (notifEnergy == true ? 0xFF0000 : 0x00FF00);
         
         // The counter rises by one per call, so the exact test at 30 is always reached before any
         // higher value.
         if( overRevTicks == 30 )
         {
            car.dustVisible = true;
            overRevTicks = 0;
         }
         
            g.setColor( col );
            g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_BOLD , Font.SIZE_SMALL ) );
            g.drawString( gearLabel, x + 6, y + 6, 0 );
            // The floor is written back to the car itself, not applied only to the number shown.
            if( car.gauge < 0 )
            {
                car.gauge = 0;
            }
            g.drawString( String.valueOf( car.gauge ), x + 27, y + 6, 0);
    }
//----------------------------------------------------------------
}
