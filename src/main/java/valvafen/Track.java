package valvafen;

import java.io.InputStream;
import java.util.Vector;

/**
 * Loads a 20x20 tile grid for a track. Circuits also walk the grid from the start tile to build
 * the ordered path of road tiles.
 */
public final class Track
{
    int dragStripCode = 11;

    // posicao de entrada do heroi na pista seguinte
    int entryX = 0;
    int entryY = 0;
    // indice da pista atual dentro do mapa, e do nivel atual
    int trackIndex = 0;
    int level = 0;



    boolean finished;
    // matriz de tiles lida do arquivo de recursos
    byte[][] grid = new byte[ 20 ][];
    // visitado da matriz, usado para percorrer o grid, para detectar
    // o traçado do circuito e guardá-lo em "path"
    byte[][] visited = new byte[ 20 ][20];
    // posicao atual do percurso no grid
    int walkRow;
    int walkCol;
    // contem "Pair" com as posicoes dos tiles no traçado da pista
    Vector path = new Vector();
    int maxRow;
    int maxCol;
    int minRow;
    int minCol;
    int trackLength;
    
    /**
     * Indexed as [level][trackIndex], which checkBounds steps through as the hero leaves the grid.
     */
    static String[][] trackPaths =
    {
        { "/tc/a/p/p00", "/tc/a/p/p01", "/tc/a/p/p02", "/tc/a/p/p03", "/tc/a/p/p04", "/tc/a/p/p05" },

        { "/tc/a/p/p10", "/tc/a/p/p11", "/tc/a/p/p12", "/tc/a/p/p13", "/tc/a/p/p14", "/tc/a/p/p15" },

        { "/tc/a/p/p20", "/tc/a/p/p21", "/tc/a/p/p22", "/tc/a/p/p23", "/tc/a/p/p24", "/tc/a/p/p25" },

        { "/tc/a/p/p30","/tc/a/p/p31","/tc/a/p/p32","/tc/a/p/p33","/tc/a/p/p34","/tc/a/p/p35" },

        { "/tc/a/p/p40","/tc/a/p/p41","/tc/a/p/p42","/tc/a/p/p43","/tc/a/p/p44","/tc/a/p/p45" },

        { "/tc/a/p/p50","/tc/a/p/p51","/tc/a/p/p52","/tc/a/p/p53","/tc/a/p/p54","/tc/a/p/p55" },
    };

    static String[][] zoneTypes =
    {
        { "Comercial ", "Comercial", "Comercial", "Residencial", "Residencial", "Residencial" },
        { "Comercial ", "Comercial", "Comercial", "Residencial", "Residencial", "Residencial" },
        { "Comercial ", "Industrial", "Industrial", "Industrial", "Residencial", "Residencial" },
        { "Parque ", "Industrial", "Industrial", "Industrial", "Residencial", "Residencial" },
        { "Mar", "Mar", "Mar", "Mar", "Mar", "Porto" },
        { "Mar", "Mar", "Mar", "Mar", "Mar", "Porto" }
    };

    static String[][] districtNames =
    {
        { "Liberdade", "Centro", "Sarandi", "Santo Andre", "Santa Felicidade", "Vila Rubim" },
        { "Santana", "Formosa", "Pinheirinho", "Sabara", "Andorinhas", "Bom Retiro" },
        { "Bairro de Cima", "Bairro Industrial I", "Bairro Industrial II", "Bairro Industrial III", "Santa Felicidade", "Vila Rubim" },
        { "Parque do Sabia", "Bairro Industrial IV", "Bairro Industrial V", "Serra Grande", "Areia Branca", "Bela Vista" },
        { "Praia da Concha", "Prainha", "Praia da Tartaruga", "Pedra Redonda", "Jeribuca", "Cais do Porto" },
        { "Praia Grossa", "Coqueiros", "Praia Pontal", "Geriba", "Paraiso", "Nirantes" }
    };
    
    /**
     * Row 0 is a placeholder so that levels 1..20 index their rows directly. loadLevel(0) loads no
     * grid.
     */
    static int trackInfo[][] =
    {
        // o primeiro valor de cada linha e o comprimento da pista
        { 0 },
        { 4 , 13      , 3        , 1                  , 1             }, // c00
        { 4 , 7       , 6        , 1                  , 1             }, // c01
        { 3 , 16      , 12       , 1                  , 1             }, // c03
        { 2 , 8       , 4        , 1                  , 1             }, // c04

        { 2 , 2       , 9        , 1                  , 4             }, // a04
        { 2 , 1       , 8        , 1                  , 4             }, // a11
        { 2 , 17      , 11       , 1                  , 10            }, // a12

        { 2 , 15      , 11       , 1                  , 1             }, // c14



        { 3 , 14      , 6        , 1                  , 10            }, // a14
        { 3 , 13      , 13       , 1                  , 1             }, // c20
        { 2 , 16      , 17       , 1                  , 10            }, // a21



        { 3 , 8       , 13       , 1                  , 1             }, // c22



        { 3 , 5       , 10       , 1                  , 1             }, // c311

        { 2 , 15      , 16       , 1                  , 1             }, // c312

        { 4 , 8       , 13       , 1                  , 1             }, // c32
        { 2 , 11      , 18       , 1                  , 1             }, // a34



        { 3 , 16      , 15       , 1                  , 1             }, // c43
        { 2 , 2       , 8        , 1                  , 4             }, // a43
        { 2 , 18      , 11       , 1                  , 10            }, // a44
        
        { 3 , 18      , 13       , 1                  , 1             }, // c55
    };

    public Track(int iPista, int i)
    {
        level = iPista;
        trackIndex = i;
        loadGrid(trackPaths[iPista][i]);
    }
    
    public Track( int numPista )
    {
        loadLevel( numPista );
    }

//-----------------------------------------------------------------------------
    // testa se a coordenada parametrizada aponta ou não
    // para um tile de pista
    public final boolean isRoad( int line, int col )
    {
        try
        {
            byte cell;
            // Road tiles are 1..23. Integer division truncates toward zero, so coordinates between
            // -tileWidth and 0 still map to row or column 0. Anything past the grid is caught and
            // reported as not road.
            if (((cell = grid[ (line/TrackView.tileWidth) ][ (col/TrackView.tileWidth) ]) > 0) &&
                (cell < 24))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch ( Exception e )
        {
            return false;
        }
    }
    
    public final int cellAt( int line, int col )
    {
        try
        {
            byte cell;
            
            // Returns 0 for coordinates outside the grid.
            cell = grid[ (line/TrackView.tileWidth) ][ (col/TrackView.tileWidth) ];
            return cell;
        }
        catch ( Exception e )
        {
            System.out.println( "Falha em " + "testaEvento" );
            return 0;
        }
    }
    
//-----------------------------------------------------------------------------
    // metodo que testara se as coordenadas parametrizadas estao dentro
    // do grid definido, de modo a detectar se o heroi passou para uma
    // pista adjascente. E se for, guarda a posicao de entrada e o
    // indice da pista seguinte
    public final void checkBounds(int x, int y)
    {
        // The grid spans 20 tiles on each axis, and 24 pixels are trimmed from the far edges.
        int maxX = ((TrackView.tileWidth * 4) * 5);
        int maxY = ((TrackView.tileHeight * 5) * 4);
        int minX = 0;
        int minY = 0;
        maxX -= 24;
        maxY -= 24;

        if ( x < minX || y < minY || x > maxX || y > maxY )
        {
            Valvafen.canvas.phase = 5;
            Valvafen.canvas.setScreen( 4 );

            // Only one branch runs. x is tested first, so a corner exit changes trackIndex and not
            // level.
            if ( x < minX )
            {
                entryX = 800 - 24;
                entryY = y;
                trackIndex--;
            }
            else if ( x > maxX )
            {
                entryX = 24;
                entryY = y;
                trackIndex++;
            }
            else if ( y < minY )
            {
                entryX = x;
                entryY = 800 - 24;
                level--;
            }
            else if ( y > maxY )
            {
                entryX = x;
                entryY = 20;
                level++;
            }
        }
    }

//-----------------------------------------------------------------------------
    // metodo para carregar o grid com os "tiles" que compoem a matriz
    // que representa o circuito, lidos do arquivo de recursos.
    public final void loadGrid(String path)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream(path);

            // Always reads 20 rows of 20 bytes. A missing resource throws on the first read and
            // leaves the earlier grid rows in place.
            for (int i = 0; i < grid.length; i++)
            {
                byte[] b = new byte[20];
                is.read(b, 0, b.length);
                grid[i] = b;
            }
            is.close();

        }
        catch ( Exception e )
        {
            System.out.println(" Erro no carregarPista " + path + ": " + e);
        }

    }

//-----------------------------------------------------------------------------
    private void findStart()
    {
        finished = false;

        // detecta onde e o inicio do traçado (tile 0x09), percorrendo
        // o grid linha a linha
        for(int i = 0; i < grid.length; i++)
        {
            // break leaves only the inner loop, so the 0x09 tile in the last row that has one
            // wins. With no 0x09 tile, walkRow and walkCol keep their old values.
            for(int j = 0; j < grid[i].length; j++)
            {
                if (grid[i][j] == 0x09)
                {
                    walkRow = i;
                    walkCol = j;
                    break;
                }
            }
        }
    }

    // percorre a matriz em busca de "tiles/celulas" de pista
    // e avanca para o proximo "tile" ainda nao visitado.
    private void walk()
    {
        boolean goingLeft = false;
        boolean goingDown = false;
        boolean goingRight = false;
        boolean goingUp = false;
        
        // tiles laterais
        int leftRow = walkRow;
        // Neighbour indices are clamped at the grid edge, so an edge neighbour can be the current
        // tile itself.
        int leftCol = (walkCol > 0 ? walkCol - 1 : 0);
        int downRow = (walkRow < grid.length - 1 ? walkRow + 1 : walkRow);
        int downCol = walkCol;
        int rightRow = walkRow;
        int rightCol = (walkCol < grid[0].length -1 ? walkCol + 1 : walkCol);
        int upRow = (walkRow > 0 ? walkRow - 1 : 0);
        int upCol = walkCol;
       
        if (( grid[ leftRow ][ leftCol ] > 0) && ( grid[ leftRow ][ leftCol ] < 24 ) ) {
            goingLeft = true;

        }
        if (( grid[ downRow ][ downCol ] > 0) && ( grid[ downRow ][ downCol ] < 24 ) ) {
            goingDown = true;

        }
        if (( grid[ rightRow ][ rightCol ] > 0 ) && ( grid[ rightRow ][ rightCol ] < 24 ) ) {
            goingRight = true;

        }
        if (( grid[ upRow ][ upCol ] > 0 ) && ( grid[ upRow ][ upCol ]  < 24) ) {
            goingUp = true;
        }

        // At most one move happens per step. Each move clears the later flags, giving the priority
        // left, down, right, up.
        if (goingLeft && !isVisited( leftRow, leftCol))
        {
            walkCol = leftCol;
            visited[ leftRow ][ leftCol ] = 1;
            goingUp = goingRight = goingDown = false;
        }
        if (goingDown && !isVisited( downRow, downCol) )
        {
            walkRow = downRow;
            visited[ downRow ][ downCol ] = 4;
            goingUp = goingRight = false;
        }
        if (goingRight && !isVisited(rightRow, rightCol) )
        {
            walkCol = rightCol;
            visited[ rightRow ][ rightCol ] = 7;
            goingUp = false;
        }
        if (goingUp && !isVisited(upRow, upCol) )
        {
            walkRow = upRow;
            visited[ upRow ][ upCol ] = 10;
        }

        // se o tile atual for do tipo 5 a 8, limpa a marca de visitado
        if ( grid[ walkRow ][ walkCol ] == 5 ||
           grid[ walkRow ][ walkCol ] == 6 ||
           grid[ walkRow ][ walkCol ] == 7 ||
           grid[ walkRow ][ walkCol ] == 8 )
           visited[ walkRow ][ walkCol ] = 0;

        // armazenar o ponto no objeto "Pair"
        Pair p = new Pair();
        p.first = walkRow;
        p.second = walkCol;

        if (maxRow < p.first) {
            maxRow = p.first;
        }
        if (maxCol < p.second) {
            maxCol = p.second;
        }
        if (minRow > p.first) {
            minRow = p.first;
        }
        if (minCol > p.second) {
            minCol = p.second;
        }
        // e adiciona no array de pontos do circuito dessa pista.
        path.addElement(p);

        // se ja andou mais de 10 vezes...
        if (path.size() > 10)
        {
            // .. termina quando voltar ao tile de inicio do traçado
            finished = (grid[ walkRow ][ walkCol ] == 0x09 );
        }
    }
    // metodo que verificara em path se um determinado ponto (row,col)
    // ja foi visitado anteriormente, para evitar que o traçado tenha loops.
    private boolean isVisited(int row, int col)
    {
        // A linear scan of path, so each walk step costs time proportional to the path length.
        boolean vis = false;
        Pair p;
        for (int i = 0; i < path.size(); i++)
        {
            p = ((Pair)path.elementAt(i));
            if (p.first == row && p.second == col)
            {
                vis = true;
                break;
            }
        }
        return vis;
    }

    
    public final void loadLevel(int lvl)
    {
        // lvl must lie within 0..20 or this index throws.
        trackLength = trackInfo[ lvl ][ 0 ];
        
        switch( lvl )
        {
            // Only the "c" grids build a path. path is never cleared, so each Track instance
            // should generate a path once.
            case 1:
                loadGrid(  "/tc/a/p/c00" );
                generatePath();
                break;

            case 2:
                loadGrid( "/tc/a/p/c01" );
                generatePath();
                break;

            case 3:
                loadGrid( "/tc/a/p/c03" );
                generatePath();
                break;

            case 4:
                loadGrid( "/tc/a/p/c04" );
                generatePath();
                break;

            case 5:
                loadGrid( "/tc/a/p/a04" );
                break;

            case 6:
                loadGrid( "/tc/a/p/a11" );
                break;

            case 7:
                loadGrid( "/tc/a/p/a12" );
                break;

            case 8:
                loadGrid( "/tc/a/p/c14" );
                generatePath();
                break;

            case 9:
                loadGrid( "/tc/a/p/a14" );
                break;

            case 10:
                loadGrid( "/tc/a/p/c20" );
                generatePath();
                break;

            case 11:
                loadGrid( "/tc/a/p/a21" );
                break;

            case 12:
                loadGrid( "/tc/a/p/c22" );
                generatePath();
                break;

            case 13:
                loadGrid( "/tc/a/p/c311" );
                generatePath();
                break;

            case 14:
                loadGrid( "/tc/a/p/c312" );
                generatePath();
                break;

            case 15:
                loadGrid( "/tc/a/p/c32" );
                generatePath();
                break;

            case 16:
                loadGrid( "/tc/a/p/a34" );
                break;

            case 17:
                loadGrid( "/tc/a/p/c43" );
                generatePath();
                break;

            case 18:
                loadGrid( "/tc/a/p/a43" );
                break;

            case 19:
                loadGrid( "/tc/a/p/a44" );
                break;

            case 20:
                loadGrid( "/tc/a/p/c55" );
                generatePath();
                break;
        }

    }
//-----------------------------------------------------------------------------

    // cria a representacao da pista, guardando os tiles do
    // traçado em um vector e calculando seus limites.
    private void generatePath()
    {
        maxRow = 0;
        maxCol = 0;
        // The minimums start above any possible row or column index.
        minRow = 64000;
        minCol = 64000;

        findStart();
        // Ends only once walk returns to the 0x09 tile, so the grid's road must lead back to it.
        while (!finished)
        {
            walk();
        }
    }

}
