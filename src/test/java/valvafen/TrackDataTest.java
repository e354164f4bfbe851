/*
 * Builds the 36 city districts and the 20 races as Track loads them and checks the data the game
 * relies on. Every grid file is 20 × 20 bytes, circuits have a path, and races keep road off their
 * last column and row. Invitations stand exactly where listed, and road at a district's east or
 * south edge meets road in the neighbour, with none on the city's outer edges. No game is started;
 * the districts are built once in the static block and shared by the tests.
 */
package valvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The districts' and races' grids, as the code reads them. */
public class TrackDataTest
{
    /**
     * The messages below name Track(i) as RACES[i - 1]; names starting with c are taken for
     * circuits.
     */
    static final String[] RACES = { "c00", "c01", "c03", "c04", "a04", "a11", "a12", "c14", "a14", "c20",
        "a21", "c22", "c311", "c312", "c32", "a34", "c43", "a43", "a44", "c55" };

    /** Where RaceCanvas.pickTrackAt looks for 21 and 22: code, L, T, x, y. */
    static final int[][] INVITATIONS = { { 21, 0, 0, 8, 5 }, { 21, 0, 1, 10, 6 }, { 21, 0, 3, 16, 13 },
        { 21, 0, 4, 8, 5 }, { 21, 1, 4, 15, 11 }, { 21, 2, 0, 13, 13 }, { 21, 2, 2, 8, 15 }, { 21, 3, 1, 3, 11 },
        { 21, 3, 1, 15, 16 }, { 21, 3, 2, 8, 14 }, { 21, 4, 3, 15, 11 }, { 21, 5, 5, 17, 14 },
        { 22, 0, 4, 11, 14 }, { 22, 1, 1, 2, 8 }, { 22, 1, 2, 16, 11 }, { 22, 1, 4, 10, 4 }, { 22, 2, 1, 13, 11 },
        { 22, 3, 4, 11, 11 }, { 22, 4, 3, 2, 8 }, { 22, 4, 4, 3, 11 } };

    /**
     * city[L][T], where T + 1 is the district to the east and L + 1 the one to the south, as the
     * edge test reads them.
     */
    static Track[][] city = new Track[ 6 ][ 6 ];
    static
    {
        for ( int L = 0; L < 6; L++ )
            for ( int T = 0; T < 6; T++ )
                city[ L ][ T ] = new Track( L, T );
    }

    /**
     * Counts the file's bytes one read at a time until read returns -1. A missing file leaves in
     * null and fails with NullPointerException.
     */
    static int size( String path ) throws IOException
    {
        InputStream in = Track.class.getResourceAsStream( path );
        int n = 0;
        while ( in.read() >= 0 )
            n++;
        return n;
    }

    /**
     * Turns tile x,y into its top-left pixel, which is what isRoad takes.
     */
    static boolean road( Track t, int x, int y )
    {
        return t.isRoad( x * TrackView.tileWidth, y * TrackView.tileHeight );
    }

    @Test
    public void everyGridHolds400Bytes() throws IOException
    {
        // 400 bytes is one per tile of the 20 × 20 grid.
        for ( int L = 0; L < 6; L++ )
            for ( int T = 0; T < 6; T++ )
                assertEquals( Track.trackPaths[ L ][ T ], 400, size( Track.trackPaths[ L ][ T ] ) );
        for ( int i = 0; i < RACES.length; i++ )
            assertEquals( RACES[ i ], 400, size( "/tc/a/p/" + RACES[ i ] ) );
    }

    /**
     * The 20 s timeout bounds building every circuit track together.
     */
    @Test( timeout = 20000 )
    public void everyCircuitClosesItsPath()
    {
        // Only c names are checked, and each must yield a path of more than 10 entries.
        for ( int i = 1; i <= RACES.length; i++ )
            if ( RACES[ i - 1 ].startsWith( "c" ) )
                assertTrue( RACES[ i - 1 ], new Track( i ).path.size() > 10 );
    }

    /** Track.checkBounds ends a race whose car passes x or y = 776, on the last column or row. */
    @Test
    public void noRaceHasRoadOnTheLastColumnOrRow()
    {
        for ( int i = 1; i <= RACES.length; i++ )
        {
            Track t = new Track( i );
            for ( int j = 0; j < 20; j++ )
                assertFalse( RACES[ i - 1 ] + " tile " + j, road( t, 19, j ) || road( t, j, 19 ) );
        }
    }

    @Test
    public void invitationsStandOnlyWherePickTrackAtLooksForThem()
    {
        // The total of 21s and 22s across the city must match the 20 listed spots, which are all
        // distinct, so no invitation stands outside the list.
        int found = 0;
        for ( int L = 0; L < 6; L++ )
            for ( int T = 0; T < 6; T++ )
                for ( int x = 0; x < 20; x++ )
                    for ( int y = 0; y < 20; y++ )
                        if ( city[ L ][ T ].grid[ x ][ y ] == 21 || city[ L ][ T ].grid[ x ][ y ] == 22 )
                            found++;
        assertEquals( INVITATIONS.length, found );
        for ( int i = 0; i < INVITATIONS.length; i++ )
        {
            int[] v = INVITATIONS[ i ];
            // Each spot holds its listed code. For example, j07 accepts the 21 at 1,4,15,11 as a
            // circuit race, and j08 the 22 at 1,4,10,4 as a drag race.
            assertEquals( "invitation #" + i, v[ 0 ], city[ v[ 1 ] ][ v[ 2 ] ].grid[ v[ 3 ] ][ v[ 4 ] ] );
        }
    }

    @Test
    public void roadsMeetAcrossDistrictEdgesAndTheCityIsClosed()
    {
        for ( int L = 0; L < 6; L++ )
            for ( int T = 0; T < 6; T++ )
                for ( int i = 0; i < 20; i++ )
                {
                    Track t = city[ L ][ T ];
                    String at = "district " + L + "," + T + " edge tile " + i;
                    // The east column (x 19) is road exactly where the next district east has road
                    // in its west column. At T 5 there is no neighbour, so the east edge holds no
                    // road.
                    assertEquals( at, road( t, 19, i ), T < 5 && road( city[ L ][ T + 1 ], 0, i ) );
                    // The south row works the same way against district L + 1's north row, so at L
                    // 5 it holds no road.
                    assertEquals( at, road( t, i, 19 ), L < 5 && road( city[ L + 1 ][ T ], i, 0 ) );
                    // West and north edges are checked only on the outer districts; inside the
                    // city they follow from the neighbour's east or south check.
                    if ( T == 0 )
                        assertFalse( at, road( t, 0, i ) );
                    if ( L == 0 )
                        assertFalse( at, road( t, i, 0 ) );
                }
    }
}
