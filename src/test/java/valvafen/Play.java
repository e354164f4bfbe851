package valvafen;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * The real game, as the phone's host runs it: started once per JVM in MicroEmulator's
 * window-less host, then played through the canvas's own key handlers.
 */
public abstract class Play
{
    static RaceCanvas game;
    static String screensSeen = "";

    @BeforeClass
    public static void startGame() throws Exception
    {
        // The game starts only once per JVM; later test classes reuse it.
        if ( game != null )
            return;
        Headless.main( new String[] { "--usesystemclassloader", "valvafen.Valvafen" } );
        long end = System.currentTimeMillis() + 30000;
        // Notes each change of RaceCanvas.screen until the main menu (2), polling every 2 ms for
        // up to 30 s. A screen shown for less than 2 ms can be missed.
        while ( !screensSeen.endsWith( ",2" ) && System.currentTimeMillis() < end )
        {
            if ( !screensSeen.endsWith( "," + RaceCanvas.screen ) )
                screensSeen += "," + RaceCanvas.screen;
            Thread.sleep( 2 );
        }
        game = Valvafen.canvas;
    }

    interface Condition
    {
        boolean holds();
    }

    static void until( String what, long ms, Condition c ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while ( !c.holds() )
        {
            if ( System.currentTimeMillis() > end )
                throw new AssertionError( "timed out waiting for " + what + " (screen " + RaceCanvas.screen + ")" );
            Thread.sleep( 10 );
        }
    }

    static void screen( final int s ) throws InterruptedException
    {
        until( "screen " + s, 20000, new Condition() { public boolean holds() { return RaceCanvas.screen == s; } } );
    }

    static int key( int gameAction )
    {
        return game.getKeyCode( gameAction );
    }

    /**
     * Holds each key for 150 ms and then waits 150 ms, so the game loop sees both the press and
     * the release.
     */
    static void press( int keyCode ) throws InterruptedException
    {
        game.keyPressed( keyCode );
        Thread.sleep( 150 );
        game.keyReleased( keyCode );
        Thread.sleep( 150 );
    }

    /**
     * From the main menu: moves to the option and takes it. The game's random numbers start
     * again from one seed, so each game started here places the traffic car as it did when
     * these tests were written: on the road, out of the way of the moves they check.
     */
    static void menu( int option ) throws InterruptedException
    {
        // The seed must be set before FIRE starts the game, because the traffic car is placed
        // then.
        RaceCanvas.random.setSeed( 3 );
        screen( 2 );
        while ( game.selection != option )
        {
            press( key( option < game.selection ? Canvas.UP : Canvas.DOWN ) );
            screen( 2 );
        }
        press( key( Canvas.FIRE ) );
    }

    /** From the city: * saves the game and returns to the main menu. */
    static void leaveCity() throws InterruptedException
    {
        press( Canvas.KEY_STAR );
        screen( 2 );
    }

    /**
     * Continues a game saved in district L,T with the car's corner on tile x,y,
     * driving the first of the cars owned.
     */
    static void playAt( int L, int T, int x, int y, int... cars ) throws InterruptedException
    {
        // Layout: x in bytes 0 and 1, y in bytes 2 and 3 (big-endian), T, L, the cars from byte 6,
        // the current car at 26, and the count at 27. Tile 17 gives 17 * 40 + 12 = 692, which is
        // bytes 2 and 180.
        byte[] save = new byte[ 28 ];
        save[ 0 ] = (byte) ( ( x * 40 + 12 ) >> 8 );
        save[ 1 ] = (byte) ( x * 40 + 12 );
        save[ 2 ] = (byte) ( ( y * 40 + 12 ) >> 8 );
        save[ 3 ] = (byte) ( y * 40 + 12 );
        save[ 4 ] = (byte) T;
        save[ 5 ] = (byte) L;
        for ( int i = 0; i < cars.length; i++ )
            save[ 6 + i ] = (byte) cars[ i ];
        save[ 26 ] = (byte) cars[ 0 ];
        save[ 27 ] = (byte) cars.length;
        new SaveStorage().writeRecord( save );
        menu( 0 );
        enterCity();
    }

    /** Waits for the city, and for the host to paint it: until then the cars' sprites stand at 0,0. */
    static void enterCity() throws InterruptedException
    {
        screen( 19 );
        // Screen 19 comes before the city. The sprite's x stays 0 until the first paint.
        until( "the city painted", 20000, new Condition() { public boolean holds() { return RaceCanvas.screen == 3 && RaceCanvas.raceState.car.sprite.getX() != 0; } } );
    }
}
