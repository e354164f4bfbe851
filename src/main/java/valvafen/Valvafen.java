/*
 * MIDlet entry point: the constructor keeps the instance in a static field, and startApp creates
 * the RaceCanvas and shows it. Other classes reach both through these statics, and exitApp ends
 * the app through the stored instance.
 */
package valvafen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Valvafen extends MIDlet
{
	/**
	 * Set in the constructor and cleared by exitApp.
	 */
	static Valvafen instance;
	static RaceCanvas canvas;
	public Display display;

//----------------------------------------------------------------
	public Valvafen()
	{
		instance = this;
	}
//----------------------------------------------------------------
	public final void startApp()
	{
		// Each startApp call builds a new canvas, replacing any previous one.
		canvas = new RaceCanvas();
		display = Display.getDisplay( this );
		display.setCurrent( canvas );
	}
//----------------------------------------------------------------
	public final void pauseApp()
	{}
//----------------------------------------------------------------
	public final void destroyApp(boolean unconditional)
	{
	}
//----------------------------------------------------------------
	public final static void exitApp()
	{
                // encerra o MIDlet
                instance.notifyDestroyed();
                instance = null;
        }
//----------------------------------------------------------------
}
