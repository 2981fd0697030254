import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class managing the application lifecycle.
 */
public class Main extends MIDlet
{
	/** The MIDlet instance. This is set after calling the superclass constructor; afterwards, it is safe to use it. */
	public static Main instance;
	
	private GameCanvas canvas;
	
	/** Creates the new MIDlet. */
	public Main()
	{
		// Set before anything else so code run from the GameCanvas constructor can already reach
		// the MIDlet.
		instance = this;
		
		// Failures are only printed, so canvas may stay null, which pauseApp and destroyApp check.
		try
		{
			TextResources.loadStrings("/lang.dat");
			canvas = new GameCanvas(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void startApp()
	{
	}
	
	public void pauseApp()
	{
		if (canvas != null)
			canvas.paused = true;
	}
	
	public void destroyApp(boolean unconditional)
	{
		if (canvas != null)
			canvas.running = false;
	}
}
