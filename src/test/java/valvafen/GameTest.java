/*
 * Plays the running game through its own key handlers and checks RaceCanvas's statics and the save
 * record after each step. Tests run in name order. The z tests come last because z14 ends the
 * MIDlet and z15 starts a new one. Helpers here build on Play's press, until and screen, and
 * backToTheMenu takes any test left driving in the city back to the main menu, so the next test
 * starts there.
 */
package valvafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, played in the running game; each starts and ends at the main menu. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest extends Play
{
    static Car car()
    {
        return RaceCanvas.raceState.car;
    }

    /**
     * True when all four corners of a square of side Car.frameHeight, measured in pixels from the
     * car's position, lie on road.
     */
    static boolean onRoad( Car c )
    {
        Track t = RaceCanvas.level;
        int x = c.getPosX(), y = c.getPosY(), s = Car.frameHeight;
        return t.isRoad( x, y ) && t.isRoad( x + s, y ) && t.isRoad( x, y + s ) && t.isRoad( x + s, y + s );
    }

    @After
    public void backToTheMenu() throws Exception
    {
        // Only a test that ends in city driving (screen 3, mode 0) is taken back; one that ends
        // anywhere else is left as it is.
        if ( RaceCanvas.screen == 3 && RaceCanvas.mode == 0 )
            leaveCity();
    }

    @Test
    public void j01StartShowsSplashIntroAndMenu()
    {
        // Play.startGame recorded each screen the start passed through. matches needs the whole
        // string, so screen 1 must appear and the record must end with 12 followed by 2, the menu.
        assertTrue( screensSeen, screensSeen.matches( ".*,1,.*12,2" ) );
        assertEquals( 1, game.selection );
    }

    @Test
    public void j02MenuMovesAndWraps() throws Exception
    {
        int[] keys = { Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN };
        // UP from option 1 gives 0, then wraps to 4; DOWN wraps back to 0, then gives 1. So the
        // last option is 4.
        int[] selected = { 0, 4, 0, 1 };
        for ( int i = 0; i < keys.length; i++ )
        {
            press( key( keys[ i ] ) );
            screen( 2 );
            assertEquals( selected[ i ], game.selection );
        }
    }

    /** "New game", and "continue" before anything was saved, start in the city. */
    @Test
    public void j03NewGameStartsInTheCity() throws Exception
    {
        // Option 1 is a new game and option 0 continues; both must land on the same start.
        for ( int option = 0; option < 2; option++ )
        {
            menu( option );
            enterCity();
            assertEquals( 0, RaceCanvas.level.level );
            assertEquals( 0, RaceCanvas.level.trackIndex );
            assertEquals( 325, car().getPosX() );
            assertEquals( 310, car().getPosY() );
            assertEquals( 1, car().modelIndex );
            assertEquals( 1, RaceCanvas.raceState.garageCount );
            assertTrue( onRoad( RaceCanvas.traffic.car ) );
            leaveCity();
        }
    }

    /** RIGHT, held, turns the car; it stops turning at the next cardinal heading. */
    static void turnEast() throws InterruptedException
    {
        // keyPressed is used alone, rather than press, so that RIGHT stays down until the heading
        // reaches 4 (east) within 3 s.
        game.keyPressed( key( Canvas.RIGHT ) );
        until( "heading east", 3000, new Condition() { public boolean holds() { return car().heading == 4; } } );
        game.keyReleased( key( Canvas.RIGHT ) );
    }

    @Test
    public void j04Driving() throws Exception
    {
        menu( 1 );
        enterCity();
        // A single tap is enough: the car keeps gaining speed after UP is released, as the wait
        // for second gear shows.
        press( key( Canvas.UP ) );
        until( "second gear", 8000, new Condition() { public boolean holds() { return car().speedTier >= 2; } } );
        // The car drove north along its column: y fell from 310 while x stayed at 325.
        assertTrue( car().getPosY() < 300 );
        assertEquals( 325, car().getPosX() );

        game.keyPressed( key( Canvas.DOWN ) );
        // DOWN is held until the gauge reads 0. The position then holding for 300 ms shows a stop
        // rather than a slowdown.
        until( "a stop", 3000, new Condition() { public boolean holds() { return car().gauge == 0; } } );
        game.keyReleased( key( Canvas.DOWN ) );
        int y = car().getPosY();
        Thread.sleep( 300 );
        assertEquals( y, car().getPosY() );

        turnEast();
        press( key( Canvas.UP ) );
        Thread.sleep( 1000 );
        // Heading east from x 325, the road ends at tile column 9 (pixel 360), so the car's right
        // edge must not pass it.
        assertTrue( "the road's edge stops the car", car().getPosX() <= 9 * 40 - Car.frameWidth );
        assertTrue( onRoad( car() ) );
    }

    @Test
    public void j05DrivingOffTheEdgeLoadsTheNeighbour() throws Exception
    {
        // Tile 17,10 is three tiles from district 0,0's east edge.
        playAt( 0, 0, 17, 10, 1 );
        turnEast();
        press( key( Canvas.UP ) );
        // Screen 4 with phase 4 and traffic built is the load between districts. Crossing the east
        // edge raises trackIndex, T, from 0 to 1.
        until( "district 0,1", 15000, new Condition() { public boolean holds() { return RaceCanvas.level.trackIndex == 1 && RaceCanvas.screen == 4 && game.phase == 4 && RaceCanvas.traffic != null; } } );
        screen( 3 );
        assertEquals( 0, RaceCanvas.level.level );
        // The row carries across the edge: y / 40 is still 10.
        assertEquals( 10, car().getPosY() / 40 );
        assertTrue( onRoad( car() ) );
        // Loading the neighbour writes the save. Byte 4 holds T and byte 5 holds L, as playAt lays
        // them out.
        byte[] saved = new SaveStorage().readRecord();
        assertEquals( 1, saved[ 4 ] );
        assertEquals( 0, saved[ 5 ] );
    }

    @Test
    public void j06MapAndOverview() throws Exception
    {
        menu( 1 );
        enterCity();
        // 0 opens screen 20 over the city and closes it again. # opens screen 6, which FIRE
        // closes.
        press( Canvas.KEY_NUM0 );
        assertEquals( 20, RaceCanvas.screen );
        press( Canvas.KEY_NUM0 );
        assertEquals( 3, RaceCanvas.screen );
        press( Canvas.KEY_POUND );
        assertEquals( 6, RaceCanvas.screen );
        press( key( Canvas.FIRE ) );
        assertEquals( 3, RaceCanvas.screen );
    }

    /** At the invitation: LEFT picks "Sim", and the race counts down and starts. */
    static void acceptRace() throws InterruptedException
    {
        press( key( Canvas.FIRE ) );
        screen( 11 );
        press( key( Canvas.LEFT ) );
        press( key( Canvas.FIRE ) );
        screen( 18 );
        screen( 3 );
    }

    /** Waits for the race's end screen, then for the city; returns whether it was won. */
    static boolean raceEnd( long ms ) throws InterruptedException
    {
        // Phase 1 means won and phase 2 lost. It is read here, before the phase moves on to 4.
        until( "the race's end", ms, new Condition() { public boolean holds() { return RaceCanvas.screen == 4 && ( game.phase == 1 || game.phase == 2 ); } } );
        boolean won = game.phase == 1;
        until( "the way back", 20000, new Condition() { public boolean holds() { return RaceCanvas.screen == 4 && game.phase == 4 && RaceCanvas.traffic != null; } } );
        // The city again: mode 0 and no rivals left.
        until( "the city", 20000, new Condition() { public boolean holds() { return RaceCanvas.screen == 3 && RaceCanvas.mode == 0 && RaceCanvas.rivals == null; } } );
        return won;
    }

    @Test
    public void j07CircuitRace() throws Exception
    {
        // Tile 15,11 of district L1,T4 holds a code 21 invitation in TrackDataTest.INVITATIONS.
        playAt( 1, 4, 15, 11, 1 );
        press( key( Canvas.FIRE ) );
        assertEquals( 11, RaceCanvas.screen );
        assertEquals( 8, game.selectedRace );
        // The invitation screen already carries race 8 and mode 1 before it is answered.
        assertEquals( 1, RaceCanvas.mode );
        assertEquals( "Arthur", CarDriver.names[ game.selectedRace ] );
        // RIGHT then FIRE declines, which returns to the city with mode 0.
        press( key( Canvas.RIGHT ) );
        press( key( Canvas.FIRE ) );
        assertEquals( 3, RaceCanvas.screen );
        assertEquals( 0, RaceCanvas.mode );

        acceptRace();
        assertEquals( 1, RaceCanvas.mode );
        // * during a race ends it as a loss within a second.
        press( Canvas.KEY_STAR );
        assertFalse( raceEnd( 1000 ) );

        acceptRace();
        // With no key pressed the rival finishes first, and the loss adds no car.
        assertFalse( "the rival drives its laps and wins", raceEnd( 120000 ) );
        assertEquals( 1, RaceCanvas.raceState.garageCount );
        // The gallery holds 4 entries after this loss; the win below must leave it at 4.
        assertEquals( 4, game.unlockedIds.length );

        acceptRace();
        // FIRE during the race changes no lap count.
        press( key( Canvas.FIRE ) );
        assertEquals( "select drives no lap", 0, car().laps );
        car().laps = RaceCanvas.level.trackLength + 1; // as if driven: the lap rule is CarRulesTest's
        assertTrue( raceEnd( 5000 ) );
        // The win adds a second car, and slot 1 holds 8, the same number as selectedRace.
        assertEquals( 2, RaceCanvas.raceState.garageCount );
        assertEquals( 8, RaceCanvas.raceState.garage[ 1 ] );
        assertEquals( "Susan is in the gallery once", 4, game.unlockedIds.length );
    }

    @Test
    public void j08DragRace() throws Exception
    {
        // The code 22 invitation at tile 10,4 of district L1,T4 opens race 9 as mode 2, the drag
        // race.
        playAt( 1, 4, 10, 4, 1 );
        acceptRace();
        assertEquals( 2, RaceCanvas.mode );
        assertEquals( 9, game.selectedRace );
        assertEquals( 1, car().speedTier );
        // In the drag race, 1 shifts up a gear and 3 shifts down.
        press( Canvas.KEY_NUM1 );
        assertEquals( 2, car().speedTier );
        press( Canvas.KEY_NUM3 );
        assertEquals( 1, car().speedTier );
        // A tap of UP runs the race to its end screen, and whichever car won stands on a code 11
        // tile.
        press( key( Canvas.UP ) );
        screen( 4 );
        Car winner = game.phase == 1 ? car() : RaceCanvas.rivals.car;
        assertEquals( 11, RaceCanvas.level.grid[ winner.getPosX() / 40 ][ winner.getPosY() / 40 ] );
        // Here raceEnd only waits for the city; its result goes unchecked.
        raceEnd( 1000 );
    }

    @Test
    public void j09Garage() throws Exception
    {
        // The player owns models 1 and 8 and drives 1. At tile 11,10 of district 0,0, FIRE opens
        // screen 10.
        playAt( 0, 0, 11, 10, 1, 8 );
        press( key( Canvas.FIRE ) );
        assertEquals( 10, RaceCanvas.screen );
        assertEquals( 0, game.selection );
        int[] keys = { Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT };
        // With two cars, RIGHT from 0 gives 1, LEFT gives 0, and LEFT again wraps to 1.
        int[] selected = { 1, 0, 1 };
        for ( int i = 0; i < keys.length; i++ )
        {
            press( key( keys[ i ] ) );
            assertEquals( selected[ i ], game.selection );
        }
        press( key( Canvas.FIRE ) );
        assertEquals( 3, RaceCanvas.screen );
        // Taking slot 1 puts model 8 on the road.
        assertEquals( 8, car().modelIndex );
    }

    @Test
    public void j10SaveAndContinue() throws Exception
    {
        // The player drives model 8 from tile 8,12 of district L1,T2, that is pixel 332,492,
        // owning 8 then 1.
        playAt( 1, 2, 8, 12, 8, 1 );
        press( key( Canvas.UP ) );
        Thread.sleep( 1500 );
        leaveCity();
        byte[] saved = new SaveStorage().readRecord();
        // Bytes 2 and 3 hold y, high byte first. & 255 drops each byte's sign, so 492 = 1 * 256 +
        // 236 reads back whole.
        int y = ( saved[ 2 ] & 255 ) << 8 | saved[ 3 ] & 255;
        // The save came after 1.5 s of driving north, so y is below the start of 492.
        assertTrue( y < 12 * 40 + 12 );

        menu( 0 );
        enterCity();
        assertEquals( 1, RaceCanvas.level.level );
        assertEquals( 2, RaceCanvas.level.trackIndex );
        // x is still 332 because the car drove straight north.
        assertEquals( 8 * 40 + 12, car().getPosX() );
        assertEquals( y, car().getPosY() );
        assertEquals( 8, car().modelIndex );
        assertEquals( 2, RaceCanvas.raceState.garageCount );
        // Slot order is kept: 8 first, and slot 1 holds model 1.
        assertEquals( 1, RaceCanvas.raceState.garage[ 1 ] );
        leaveCity();
    }

    @Test
    public void j11Tutorial() throws Exception
    {
        menu( 2 );
        // The tutorial is a Displayable of its own, so it is found through the display and not
        // through RaceCanvas.screen.
        until( "the tutorial", 5000, new Condition() { public boolean holds() { return Valvafen.instance.display.getCurrent() == game.tutorial; } } );
        // The first item's text must name key 2 for "Acelerar". indexOf > 0 also requires that the
        // text not start with it.
        assertTrue( ( (StringItem) game.tutorial.get( 0 ) ).getText().indexOf( "Acelerar: 2" ) > 0 );
        final InfoScreen tutorial = game.tutorial;
        // The exit command goes through callSerially, so it arrives in the display's event order
        // as a user's command would. The tutorial is copied to a final local so the anonymous
        // class can use it.
        Valvafen.instance.display.callSerially( new Runnable() { public void run() {
            tutorial.commandAction( new Command( Strings.labels[ 21 ], Command.EXIT, 2 ), tutorial ); } } );
        until( "the menu", 5000, new Condition() { public boolean holds() { return RaceCanvas.screen == 2 && Valvafen.instance.display.getCurrent() == game; } } );
        // Leaving the tutorial puts the menu on option 1, not on option 2 where it was taken.
        assertEquals( 1, game.selection );
    }

    @Test
    public void j12Gallery() throws Exception
    {
        menu( 3 );
        until( "the gallery", 10000, new Condition() { public boolean holds() { return RaceCanvas.screen == 8 && game.introShown; } } );
        assertEquals( 0, game.selection );
        int last = game.unlockedIds.length - 1;
        int[] keys = { Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT };
        // LEFT from 0 wraps to the last entry. RIGHT reaching 1 needs at least two unlocked
        // entries.
        int[] selected = { 1, 0, last };
        for ( int i = 0; i < keys.length; i++ )
        {
            press( key( keys[ i ] ) );
            assertEquals( selected[ i ], game.selection );
        }
        press( key( Canvas.FIRE ) );
        assertEquals( 2, RaceCanvas.screen );
    }

    static void music( final boolean started ) throws InterruptedException
    {
        // Polls the MMAPI Player for up to 5 s, until whether it is STARTED equals started.
        until( "music started: " + started, 5000, new Condition() { public boolean holds() { return ( game.music.getState() == Player.STARTED ) == started; } } );
    }

    @Test
    public void j13Sound() throws Exception
    {
        screen( 2 );
        music( true );
        // At the menu, 9 turns the music off, and pressed again turns it back on.
        press( Canvas.KEY_NUM9 );
        music( false );
        press( Canvas.KEY_NUM9 );
        music( true );
    }

    /** Heading east into the traffic car heading west: the bump holds them apart, and the game goes on. */
    @Test
    public void j14BumpingTheTraffic() throws Exception
    {
        playAt( 0, 0, 3, 10, 1 );
        turnEast();
        final Car traffic = RaceCanvas.traffic.car;
        // The traffic car goes on tile 7,10, in the player's row and four tiles east, facing back
        // toward the player.
        traffic.placeRivalCar( 7 * 40 + 12, 10 * 40 + 12, traffic.modelIndex );
        traffic.setHeading( 10 );
        press( key( Canvas.UP ) );
        // Both cars showing sparks at once marks the bump.
        until( "a bump", 10000, new Condition() { public boolean holds() { return car().sparksVisible && traffic.sparksVisible; } } );
        // The player's car is still west of the traffic car: the two did not pass through each
        // other.
        assertTrue( car().getPosX() < traffic.getPosX() );
        final int x = traffic.getPosX(), y = traffic.getPosY();
        // The traffic car moving after the bump shows the game loop still runs.
        until( "the game going on", 3000, new Condition() { public boolean holds() { return traffic.getPosX() != x || traffic.getPosY() != y; } } );
        assertEquals( 3, RaceCanvas.screen );
    }

    @Test
    public void z14ExitEndsTheMidlet() throws Exception
    {
        // Exit clears Valvafen.instance. The z prefix keeps this test after every j test, all of
        // which need the game running.
        menu( 4 );
        assertNull( Valvafen.instance );
    }

    /** Opened again, the game takes its gallery from the save. */
    @Test
    public void z15OpeningAgainKeepsTheSavedGallery() throws Exception
    {
        // A 30-byte save with car 1 owned and driven (bytes 6, 26 and 27), and bytes 28 and 29
        // holding 3 and 1, which come back as unlockedIds in that order.
        byte[] save = new byte[ 30 ];
        save[ 6 ] = save[ 26 ] = save[ 27 ] = 1;
        save[ 28 ] = 3;
        save[ 29 ] = 1;
        new SaveStorage().writeRecord( save );
        // A new MIDlet started by hand reads the save as it starts.
        new Valvafen().startApp();
        assertArrayEquals( new int[] { 3, 1 }, Valvafen.canvas.unlockedIds );
    }
}
