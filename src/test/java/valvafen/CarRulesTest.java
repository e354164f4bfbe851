/*
 * Checks single Car rules without driving. arrange builds a CarView at 325,310 on district 0,0's
 * track. Each test then sets the car's fields directly, calls one Car or CarView method and reads
 * the result. Because the class extends Play, the real game is already running, so RaceCanvas's
 * static level and trackView are set before each test and nulled after it.
 */
package valvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the car that driving and racing rest on. */
public class CarRulesTest extends Play
{
    CarView view;
    Car car;

    @Before
    public void arrange()
    {
        // The car reaches its track through these statics, which is why tests that need a race
        // track simply replace level with new Track(1).
        RaceCanvas.level = new Track( 0, 0 );
        RaceCanvas.trackView = new TrackView();
        view = new CarView( 325, 310, 1, false );
        car = view.car;
    }

    @After
    public void backToTheMenusState()
    {
        // Nulling both keeps this test's track and view out of the game that Play started and that
        // other test classes share.
        RaceCanvas.level = null;
        RaceCanvas.trackView = null;
    }

    @Test
    public void gearsKeepSpeedInTheirBandAndStayWithinZeroToSix()
    {
        int[] top = { 12, 20, 45, 70, 120, 170 };
        for ( int gear = 1; gear <= 6; gear++ )
        {
            car.speedTier = gear - 1;
            car.gauge = 1000;
            view.shiftGear( 1 );
            assertEquals( gear, car.speedTier );
            // Shifting up caps the gauge at the new gear's top plus the car's weight. For example,
            // with speedTier 2 and gauge 1000, the shift to gear 3 must leave gauge at most 45 +
            // weight.
            assertTrue( "gear " + gear, car.gauge <= top[ gear - 1 ] + car.weight );
        }
        view.shiftGear( 1 );
        assertEquals( 6, car.speedTier );

        car.speedTier = 3;
        car.gauge = 5;
        // A shift up with the gauge at only 5 drops the gauge to 0.
        view.shiftGear( 1 );
        assertEquals( 0, car.gauge );
        car.speedTier = 0;
        view.shiftGear( -1 );
        assertEquals( 0, car.speedTier );
    }

    @Test
    public void gaugeStopsAtTopSpeedAndAtZero()
    {
        car.speedTier = 6;
        car.gauge = 1000;
        // At gear 6 with the gauge far over, getSpeedLevel pulls it back below carSpecs[1][2].
        car.getSpeedLevel();
        assertTrue( car.gauge < Car.carSpecs[ 1 ][ 2 ] );

        car.speedTier = 3;
        car.gauge = 5;
        // Reducing by more than the gauge holds stops at 0 and drops the gear to 0 as well: 5 - 10
        // gives gauge 0 and speedTier 0.
        car.reduceGauge( 10 );
        assertEquals( 0, car.gauge );
        assertEquals( 0, car.speedTier );
    }

    /**
     * Puts the car 4 px inside each 40 px tile holding the code, scanning x then y, so checkLap
     * runs once, at the last such tile.
     */
    void cross( int code )
    {
        byte[][] grid = RaceCanvas.level.grid;
        for ( int x = 0; x < 20; x++ )
            for ( int y = 0; y < 20; y++ )
                if ( grid[ x ][ y ] == code )
                    car.placeHeroCar( x * 40 + 4, y * 40 + 4, 1 );
        car.checkLap();
    }

    @Test
    public void aLapCountsOnlyForThirteenThenFifteenThenNine()
    {
        RaceCanvas.level = new Track( 1 );
        // Crossings #0–2 give lap 1, and #3–4 give none. The 9 at #6, crossed after a 13 alone,
        // also clears that 13, so the 15 and 9 at #7–8 earn nothing. Crossings #9–11 then give lap
        // 2.
        int[] codes = { 13, 15, 9, /* sem 13 */ 15, 9, /* 9 fora de ordem */ 13, 9, 15, 9, 13, 15, 9 };
        int[] laps = { 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2 };
        for ( int i = 0; i < codes.length; i++ )
        {
            cross( codes[ i ] );
            assertEquals( "after crossing #" + i, laps[ i ], car.laps );
        }
    }

    /** Going north up c00's west side, turned a step east: the road goes on to the north, so it turns back left. */
    @Test
    public void theRivalOffNorthTurnsBackTowardTheRoadAhead()
    {
        RaceCanvas.level = new Track( 1 );
        // 13 * 40, 3 * 40 puts the car's corner on tile 13,3 of the race grid.
        car.placeHeroCar( 13 * 40, 3 * 40, 1 );
        car.heading = 2;
        car.probeTrack( 0 );
        assertEquals( 1, car.turnDirection );
    }

    /** A drift from a straight heading slides a step toward the new heading, north or west too. */
    @Test
    public void aDriftSlidesTowardTheNewHeading()
    {
        // From savedHeading 4, which turnEast treats as east, to heading 2, the car slides one
        // step up (deltaY -1). From 1 to 11 it slides one step left (deltaX -1).
        car.savedHeading = 4;
        car.heading = 2;
        car.applyDrift();
        assertEquals( -1, car.deltaY );
        car.savedHeading = 1;
        car.heading = 11;
        car.applyDrift();
        assertEquals( -1, car.deltaX );
    }
}
