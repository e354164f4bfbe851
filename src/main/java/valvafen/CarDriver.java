/*
 * Runs one car that drives itself. It builds a Car from either the given model or a random one,
 * and place puts the car on the track, stops it, clears its laps and recentres the shared camera.
 * Each update holds the throttle down and, on a random roll, may trim the gauge. It then steers by
 * probing the track with steer and moves the car. In mode 1 it also corrects the car's heading
 * against the level's visited map.
 */
package valvafen;

import javax.microedition.lcdui.Graphics;

public final class CarDriver
{
	private int m_orgX;
	private int m_orgY;
	Car car;
	int probLoseTraction;
	public int steer = 0;
	
	static String[] names =
	    	{
	    	"0",
	    	"Jonh",
	    	"Jack",
	    	"Michael",
	    	"Ralph",
	    	"Bechler",
	    	"Kymo",
	    	"Dave",
	    	"Arthur",
	    	"Manfredo",
	    	"Charles",
	    	"Logan",
	    	"Jean",
	    	"Keane",
	    	"Tomy",
	    	"Ed",
	    	"Clark",
	    	"Bruce",
	    	"Peter",
	    	"Cesar",
	    	"Kevin",
	    	};

	
	
	
	public CarDriver(int x, int y, int heading, int carId, byte rivalIsAI)
	{
		init(x, y, heading, carId, rivalIsAI);
	}

	private void init(int x, int y, int heading, int carId, byte rivalIsAI)
	{
		this.m_orgX = x;
		this.m_orgY = y;
		if(rivalIsAI == 1)
		{
			car = new Car(0, 0, carId, false);
		}
		else
		{
			//pick a random car
			int randomModel = Math.abs(RaceCanvas.random.nextInt() % 20);
			car = new Car(0, 0, randomModel + 1, false);
		}

		car.autoLevel = true;
		car.speedTier = 1;
		//initially not moving
		place(x, y, heading, carId, rivalIsAI);
	}//init

	//Sets car position
	public final void place(int x, int y, int heading, int carId, int rivalIsAI)
	{
		car.placeRivalCar(x, y, carId);

		if(rivalIsAI == 1)
		{
			probLoseTraction = Car.carSpecs[carId][3];
		}
		else
		{
			probLoseTraction = Car.carSpecs[carId][3] - 1;
		}

		car.heading = heading;
		//reset the car physics, so car starts stopped
		car.gauge = 0;
		car.laps = 0;
		//set camera so it is in the middle of the stage.
		RaceCanvas.trackView.resetCamera(m_orgX - x, m_orgY - y);
	}//place()

	public final void paint(Graphics g)
	{
		car.paint(g);
	}//paint

	public final void update()
	{
		car.throttle = 1;

		// The roll is 0..9 and must beat probLoseTraction: with 7, only rolls 8 and 9 trim (20
		// percent), while the one-lower value for non-1 rivals makes it 30 percent.
		if(Math.abs((RaceCanvas.random.nextInt()) % 10) > probLoseTraction)
		{
			if(car.gauge > 100)
			{
				car.reduceGauge(10);
			}//if
		}//if
		car.probeTrack(steer);

		car.update();

		if(RaceCanvas.mode == 1)
		{
			int x, y;
			x = car.getPosX() / TrackView.tileWidth;
			y = car.getPosY() / TrackView.tileHeight;
			int mapHeading;
			mapHeading = RaceCanvas.level.visited[x][y];
			if((car.heading % 3 == 1) && mapHeading != 0)
			{
				if(car.heading != mapHeading)
				{
					car.changeHeading(6);
				}//if
			}//if
		}//if
	}//update
}//class
