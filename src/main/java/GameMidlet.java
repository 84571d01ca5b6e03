/*
 * Application entry point. The first start builds the canvas, loads saved state and starts the
 * game. Later resumes only show the canvas again. Shutdown saves before stopping play and music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public GameCanvas   	canvas		= null;
	public static GameMidlet  instance	= null;

	public ByteHasher 		resources  	= null;
	
	public GameMidlet()
	{			
		// Published statically so other classes, such as Tank reading resources, can reach this
		// object.
		instance = this;
	}
	
	protected void startApp() 
	{		
		if (canvas == null)
		{				
			canvas = new GameCanvas();
			
			GameStore.loadGame();
	
			canvas.startTime = System.currentTimeMillis();
			canvas.startGame();	
		}
		
		Display.getDisplay(this).setCurrent(canvas);					
	}

	protected void pauseApp() 
	{
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
	{			
		GameStore.saveGame();
		canvas.stopGame();		
		canvas.music.stopMusic(false);			
		try { Thread.sleep(500); } catch (Exception ex) {}
		instance.notifyDestroyed();				
	}

	public void exit() 
	{		
		destroyApp(true);
	}
}
