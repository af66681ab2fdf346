/*
 * MIDlet entry point: the first startApp builds the shared resources and canvas and starts a
 * thread whose run method drives the game loop, while later startApp calls and pauseApp pause the
 * game and stop audio. When the loop returns or throws, run shows any error and destroys the
 * MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements Runnable
{
	public static Main instance;
	public static String errorDetail = null;

	private Thread gameThread;

	public static MainCanvas game;
	public static ResourcePackage scene;

	public static String version;
	public static Random random;

	protected final void startApp() throws MIDletStateChangeException
	{
		if (instance == null)
		{
			instance = this;

			version = getAppProperty("MIDlet-Version");

			random = new Random();

			scene = new ResourcePackage();
			
			game = new MainCanvas();

			gameThread = new Thread(this);
			gameThread.start();
			gameThread.setPriority(Thread.NORM_PRIORITY);
		} else
		{
			MainCanvas.pauseGame();
			AudioManager.stopCurrent();
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		instance = null;
		gameThread = null;
		
		random = null;
		game = null;

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	protected final void pauseApp()
	{
		MainCanvas.hidden = true;
		AudioManager.stopCurrent();

		MainCanvas.pauseGame();
	}

	public final void run()
	{
		try
		{
			if (game != null)
			{
				// a fixed seed makes the random sequence repeat from run to run.
				random.setSeed(1234);

				Display.getDisplay(this).setCurrent(game);
				// waits until the canvas is actually current before resetting and entering the
				// loop.
				while (Display.getDisplay(this).getCurrent() != game)
					Thread.yield();

				MainCanvas.reset();
				game.gameLoop();
			}
		}
		catch (Exception e)
		{
			showError("Main.run(): " + e.toString());
		}

		try
		{
			destroyApp(true);
		}
		catch (MIDletStateChangeException msce)
		{
		}
	}

	public static void showError(String message)
	{
		if (errorDetail != null)
			message += " (" + errorDetail + ")";

		Alert alertError = new Alert("Error", message, null, AlertType.ERROR);
		Display.getDisplay(instance).setCurrent(alertError);

		try
		{
			// blocks the caller five seconds so the alert stays visible before run goes on to
			// destroyApp.
			Thread.sleep(5000);
		}
		catch (Exception e)
		{
		}
	}
}
