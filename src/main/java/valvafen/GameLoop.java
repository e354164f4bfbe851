/*
 * Drives the game from its own thread. Each pass calls the canvas action picked by the static
 * RaceCanvas.screen value, repaints, then sleeps about 90 ms, and the loop never ends. start must
 * supply the canvas before the thread runs, since run uses it on every pass.
 */
package valvafen;

public final class GameLoop implements Runnable {
	
	RaceCanvas game;
	
	public final void start(RaceCanvas canvas)
		{
		game = canvas;
		new Thread(this).start();
		
		}



	/**Pauses thread for no less than the specified time.*/
	public final void pause(long time)
		{
		synchronized(this)
			{
			try
				{
				Thread.sleep(time);
				}//try
			catch(InterruptedException ie)
				{}//catch
			}//synchronized
		}//pause(long)




	public final void run()
	{
		
		while (true)
		{
			
		switch(RaceCanvas.screen)
			{
			case 7:
				game.showTutorial();
				break;
				
			case 5:
				game.onMenuAction(RaceCanvas.mode);
				break;
				
			case 15:
				game.startGame(false);
                break;

            case 16:
                game.resetGame();
				break;

			case 17:
                game.startGame(true);
				break;

			case 3:
                RaceCanvas.trackView.updateCamera();
                game.checkRaceEnd();
				break;
	
			}//switch

		
		
		// Screens with no case here are still repainted and paced on every pass.
		game.repaint();
		
		pause(90);
			
		}//while(true)
	}}//run()
