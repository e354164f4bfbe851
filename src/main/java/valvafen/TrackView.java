/*
 * Keeps the scrolling race view: a 20x20 tiled map filled from the level grid, marker objects
 * drawn from one sprite sheet, and the screenX/screenY offsets that shift both. updateCamera moves
 * the player car through raceState, scrolls by the opposite of its displacement, advances rivals
 * or traffic by mode and checks level bounds. paintMap then paintSprites draw the race view;
 * paintOverview draws a full-screen map and paintMinimap a cached small map. Hitting a scroll
 * limit stops that axis, and resetCamera only lifts this for its own scroll before restoring the
 * previous flags.
 */
package valvafen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class TrackView
{
	/**
	 * Static and shared: CarDriver and both maps divide pixel positions by these to get tile
	 * indices.
	 */
	static int tileWidth = 40;
	static int tileHeight = 40;
	/**
	 * A view is 4x5 tiles, 160x200 px at 40 px tiles; the scroll limits below are multiples of
	 * these.
	 */
	static int viewWidth = tileWidth * 4;
	static int viewHeight = tileHeight * 5;

	boolean canScrollX = true;
	boolean canScrollY = true;
	boolean mapPainted = false;
	Image minimap;

	int moveRight;
	int moveDown;
	TiledLayer mapLayer;
	Vector objects;
	Sprite objectSprite;
	int screenX;
	int screenY;

	int[] myOffsets;

	public TrackView()
	{
		objects = new Vector();
		myOffsets = new int[4];

		initLayers();
	}//track

	public final void refreshMap()
	{
		for(int x = 0; x < mapLayer.getColumns(); x++)
		{
			for(int y = 0; y < mapLayer.getRows(); y++)
			{
				// Each grid value must be a valid tile index of 1.png; 0 leaves the cell empty,
				// and the grid must cover at least 20x20 cells.
				mapLayer.setCell(x, y, RaceCanvas.level.grid[x][y]);
			}//for y
		}//for x

		objects.removeAllElements();
		System.gc();
		for(int x = 0; x < RaceCanvas.level.grid.length; x++)
		{
			for(int y = 0; y < RaceCanvas.level.grid[x].length; y++)
			{
				int objectType = 0;
				// Grid values map to sprite frames: 0 to frame 0, 31 to 1, 33 to 2, 34 to 3. For
				// example, cell (3,2) holding 33 gives frame 2 at pixel (120,80).
				if(RaceCanvas.level.grid[x][y] == 0)
				{
					objectType = 1;
				}
				else if(RaceCanvas.level.grid[x][y] == 31)
				{
					objectType = 2;
				}
				else if(RaceCanvas.level.grid[x][y] == 33)
				{
					objectType = 3;
				}
				else if(RaceCanvas.level.grid[x][y] == 34)
				{
					objectType = 4;
				}
				if(objectType != 0)
				{
					TrackMarker tile = new TrackMarker();
					tile.frame = (byte)(objectType - 1);
					tile.posX = x * tileWidth;
					tile.posY = y * tileHeight;
					objects.addElement(tile);
				}
			}//for y
		}//for x
	}

	public final void initLayers()
	{
		//first, use the map layer as background
		mapLayer = new TiledLayer(20, 20, RaceCanvas.loadImage("/tc/i/c/1.png"), tileWidth, tileHeight);

		// Sprite frames are 80x80, twice a tile, so each marker spreads right and down from its
		// tile's top-left corner.
		objectSprite = new Sprite(RaceCanvas.loadImage("/tc/i/c/2.png"), tileWidth * 2, tileHeight * 2);
		// Needs RaceCanvas.level loaded before this view is built, since refreshMap reads its
		// grid.
		refreshMap();
		// Forces square tiles from the height and rederives both view sizes from the result.
		tileWidth = tileHeight;
		viewWidth = tileWidth * 4;
		viewHeight = tileHeight * 5;
	}

	public final void updateCamera()
	{
		//note original X and Y
		int oldX = RaceCanvas.raceState.car.getPosX();//X for car
		// Captured before updateCar so the difference below is exactly this tick's move.
		int oldY = RaceCanvas.raceState.car.getPosY();

		RaceCanvas.raceState.updateCar();

		//get the difference
		moveRight = RaceCanvas.raceState.car.getPosX() - oldX;//diff between new and old X
		moveDown = RaceCanvas.raceState.car.getPosY() - oldY;
		//negative for this:
		scrollX(-moveRight);
		scrollY(-moveDown);

		// Mode 0 also drops the cached minimap, so paintMinimap rebuilds it from the current level
		// when mode 1 is next drawn.
		if(RaceCanvas.mode == 1 | RaceCanvas.mode == 2)
		{
			RaceCanvas.rivals.update();
		}//if
		else if(RaceCanvas.mode == 0)
		{
			minimap = null;
			RaceCanvas.traffic.tick();
		}//if

		RaceCanvas.level.checkBounds(RaceCanvas.raceState.car.getPosX(), RaceCanvas.raceState.car.getPosY());
	}

	public final void scrollX(int x)
	{
		int l_x = screenX + x;

		// Equals screenWidth - 5*viewWidth, that is, minus the 800 px map width; at screenWidth
		// 176 the range for screenX is -624..0.
		int right = -(viewWidth) * 4 + RaceCanvas.screenWidth - viewWidth;

		if(canScrollX)
		{
			// The first overshoot keeps the old offset and clears canScrollX; from then on, every
			// call zeroes x.
			if(l_x < right)
			{
				l_x = screenX;
				canScrollX = false;
				x = 0;
			}
			else if(l_x > 0)
			{
				l_x = screenX;
				canScrollX = false;
				x = 0;
			}//if
		}//if
		else
		{
			l_x = screenX;
			x = 0;
		}//else
		// Accepts the new offset only inside the range; screenX -10 with x -6 gives -16, which is
		// stored.
		if((l_x >= right && x <= 0) || (l_x <= 0 && x >= 0))
		{
			screenX = l_x;
		}//if
	}

	public final void scrollY(int y)
	{
		int l_y = screenY + y;

		// Equals screenHeight minus the 800 px map height; at 208 the range for screenY is
		// -592..0.
		int bottom = -(viewHeight) * 3 + RaceCanvas.screenHeight - viewHeight;

		if(canScrollY)
		{
			if(l_y < bottom)
			{
				l_y = screenY;
				canScrollY = false;
				y = 0;
			}
			else if(l_y > 0)
			{
				l_y = screenY;
				canScrollY = false;
				y = 0;
			}//if
		}//if
		else
		{
			l_y = screenY;
			y = 0;
		}//else
		// Uses strict signs, so a zero move never assigns, which leaves screenY as it was.
		if((l_y >= bottom && y < 0) || (l_y <= 0 && y > 0))
		{
			screenY = l_y;
		}//if
	}

	public final void paintMap(Graphics a_g)
	{
		mapLayer.setPosition(screenX, screenY);
							//track
		mapLayer.paint(a_g);
	}

	public final void paintSprites(Graphics g)
	{
		//paint stuff
		for(int i = 0; i < objects.size(); i++)
		{
			TrackMarker tile = (TrackMarker)objects.elementAt(i);
			objectSprite.setFrame(tile.frame);
			// World pixel position plus the (zero or negative) offset gives the screen position.
			objectSprite.setPosition(tile.posX + screenX, tile.posY + screenY);
			objectSprite.paint(g);
		}//for

		// Drawn last so the minimap sits above the markers.
		paintMinimap(g);
	}



	public final void resetCamera(int xPos, int yPos)
	{
		screenX = 0;
		screenY = 0;

		// Starting from 0, an offset out of range clears a flag and leaves the axis at 0;
		// restoring the saved flags then undoes that clearing.
		boolean tempX = canScrollX;
		boolean tempY = canScrollY;

		canScrollX = true;
		canScrollY = true;

		myOffsets[0] = 0;
		myOffsets[1] = 1;
		myOffsets[2] = 5;
		myOffsets[3] = 6;
		scrollX(xPos);
		scrollY(yPos);

		canScrollX = tempX;
		canScrollY = tempY;
	}
public final void paintOverview(Graphics g)
{
    int x=0, y=0;
	// The flag is set before drawing, so later calls return at once while it stays set.
	if(mapPainted) return;
	mapPainted = true;
    g.setColor(0x000000);

    for(x=0;x<RaceCanvas.screenWidth;x+=2)
    {
        for(y=0;y<RaceCanvas.screenHeight;y+=2)
        {
            // Black dots on every other pixel darken whatever was drawn before.
            g.fillRect(x, y, 1, 1);//de 2 em 2 pixels
        }//for y
    }//for x

    byte[][] inside = RaceCanvas.level.grid;
    int _dist = 4;

				//centralizar na metade do screen
    int xBase = (RaceCanvas.screenWidth - inside.length * _dist) >> 1;
    int yBase = 0;
    for(int i=0; i < inside.length; i++)
    {
    	for(int j=0; j < inside[i].length; j++)
        {
			try
            {
				// Values 1..20 draw black squares; 21, 22 and 23 draw yellow, orange-red and blue
				// dots; 0 or above 23 draw light orange; negative bytes draw nothing.
				if(inside[i][j] > 0 && inside[i][j] < 21)
				{
					g.setColor(0);
					g.fillRect(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist);
				}//if
				else if(inside[i][j] == 21)
                {
					int color = 0xFFFF00;//linha amarela
					g.setColor(0);
					g.fillRect(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist);
				 	g.setColor(color);
					g.fillArc(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist, 0, 360);
                }
				else if(inside[i][j] == 22)
                {
					int color = 0xFF6633;//linha vermelha
					g.setColor(0);
					g.fillRect(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist);
					g.setColor(color);
					g.fillArc(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist, 0, 360);
				}//else if
				else if(inside[i][j] == 23)
                {
					//linha saida Azul
					g.setColor(0);
					g.fillRect(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist);
					g.setColor(255);
					g.fillArc(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist, 0, 360);
				}//else if
				else if(inside[i][j] > 23 || inside[i][j] == 0)
                {
					g.setColor(0xFFCC33);
					g.fillRect(xBase + (i * _dist), yBase + (j * _dist), _dist, _dist);
				}//if
            }//try
            catch(Exception exc)
            {
            	System.out.println();
			}//catch
	    }//for j
	}//for i

	Image cloudImg = RaceCanvas.loadImage("/tc/i/m/e.png");
	// Anchor 0 is top-left, so subtracting the image height pins it to the bottom edge.
	g.drawImage(cloudImg, 0, RaceCanvas.screenHeight - cloudImg.getHeight(), 0);
	//player
    int x1 = RaceCanvas.raceState.car.getPosX() / tileWidth;
    int y1 = RaceCanvas.raceState.car.getPosY() / tileHeight;
    g.setColor(0x00ff00);
   	// The player dot is one pixel larger than a cell; the rival dot is drawn only when rivals
   	// exists.
   	g.fillArc(xBase + (x1 * _dist), + yBase + (y1 * _dist), _dist + 1, _dist + 1, 0, 360);
	//carro 02
	if(RaceCanvas.rivals != null)
	{
	    x1 = RaceCanvas.rivals.car.getPosX() / tileWidth;
	    y1 = RaceCanvas.rivals.car.getPosY() / tileHeight;
		g.setColor(0xff0000);
		g.fillArc(xBase + (x1 * _dist), + yBase + (y1 * _dist), _dist + 1, _dist + 1, 0, 360);
	}//if
}//paintOverview

	public final void paintMinimap(Graphics g)
	{
		if(RaceCanvas.mode == 1)
		{
			//create image, if necessary
			if(minimap == null)
			{
				// Two pixels per tile: width comes from the row range and height from the column
				// range, so minRow 3 and maxRow 12 give 20 px.
				minimap = Image.createImage((RaceCanvas.level.maxRow - RaceCanvas.level.minRow + 1) << 1, (RaceCanvas.level.maxCol - RaceCanvas.level.minCol + 1) << 1);
				Graphics imgGraphics = minimap.getGraphics();
				imgGraphics.setColor(0);
				imgGraphics.fillRect(0, 0, minimap.getWidth(), minimap.getHeight());

				//paint track
				for(int mapX = 0; mapX < RaceCanvas.level.grid.length; mapX++)
				{
					for(int mapY = 0; mapY < RaceCanvas.level.grid[mapX].length; mapY++)
					{
						if(RaceCanvas.level.grid[mapX][mapY] > 0 && RaceCanvas.level.grid[mapX][mapY] < 24)
						{
							int color1;
							// Tile 9 is plotted brown-orange and the other track tiles green, one
							// pixel at the top-left of each 2x2 cell.
							if(RaceCanvas.level.grid[mapX][mapY] == 9)
							{
								color1 = 0xCC6633;
							}
							else
							{
								color1 = 0x00FF00;
							}
							imgGraphics.setColor(color1);
							int x1 = (mapX - RaceCanvas.level.minRow) << 1;
							int y1 = (mapY - RaceCanvas.level.minCol) << 1;
							imgGraphics.drawLine(x1, y1, x1, y1);
						}//if this tile is a valid part of the track.
					}//for mapY
				}//for mapX
			}//if This image is not cached yet.

			g.drawImage(minimap, 2, 2, 0);

			//paint rival
			int x1 = (RaceCanvas.rivals.car.getPosX() / tileWidth - RaceCanvas.level.minRow) << 1;
			int y1 = (RaceCanvas.rivals.car.getPosY() / tileHeight - RaceCanvas.level.minCol) << 1;
			g.setColor(0xff0000);
			g.fillRect(x1 + 2, y1 + 2, 2, 2);

			//paint player
			x1 = (RaceCanvas.raceState.car.getPosX() / tileWidth - RaceCanvas.level.minRow) << 1;
			y1 = (RaceCanvas.raceState.car.getPosY() / tileHeight - RaceCanvas.level.minCol) << 1;
			// The player is drawn after the rival so it stays visible when both share a tile.
			g.setColor(0xFFFFFF);
			g.fillRect(x1 + 2, y1 + 2, 2, 2);

		}//if
	}//paintMinimap
}//class
