/*
 * Opens classpath resources and brackets loading screens: begin saves MainCanvas.state and
 * switches to the loading state with a starting progress, advance and increment count work done,
 * and end draws a last frame and restores the saved state, so each begin needs a matching end.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Resources
{
	public static int counter, progress;

	public static int[] table;

	public static DataInputStream openResource(String resourceName)
	{
		DataInputStream ds;	
		try
		{
			// on an exception an error alert is shown and null is returned, so callers must check
			// the result.
			InputStream is = "".getClass().getResourceAsStream(resourceName);
			ds = new DataInputStream(is);
		}
		catch (Exception e)
		{
			Main.showError("Res.openResource(String) error: " + e.toString());
			return null;
		}

		return ds;
	}

	public static boolean closeResource(DataInputStream ds)
	{
		try
		{
			ds.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			Main.showError("Res.closeResource(): " + e.toString());
			return false;
		}

		return true;
	}

	private static boolean saved;
	private static int savedMode;

	public static void begin(int value, boolean showProgressIndicator, boolean showText, String loadingText)
	{
		saved = true;
		savedMode = MainCanvas.state;
		MainCanvas.state = MainCanvas.STATE_LOADING;
		MainCanvas.showProgress = showProgressIndicator;
		MainCanvas.loadingTextPending = showText;
		MainCanvas.loadingText = loadingText;

		counter = 0;
		progress = value;

		table = null;
	}

	public static void advance(int value)
	{
		progress += value;
	}

	public static void loadTable(String filename)
	{

		table = TextLayout.layoutText(filename, 0);

	}

	public static void end()
	{
		// flushing before clearing saved lets the final progress frame be drawn.
		flush(0, true);
		saved = false;
		MainCanvas.showProgress = false;
		MainCanvas.state = savedMode;
	}

	public static void flush(int delay, boolean increment)
	{
		// delay is not used; drawing happens only between begin and end with the indicator on.
		if (saved && increment && MainCanvas.showProgress)
		{
			MainCanvas.flush();
		}
	}

	public static void increment()
	{
		counter++;
	}
}
