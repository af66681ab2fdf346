import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Test helper: runs the built suite in MicroEmulator with no display, presses the phone's keys and
 * reads the game's static state through the MIDlet's own class loader.
 */
final class Phone
{
	/**
	 * Key codes as MainCanvas.keyPressed and keyReleased receive them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;
	final ClassLoader loader;
	private MIDletContext context;
	private Thread game;

	/** The suite started last: the next start waits until MicroEmulator has finished with it, however it ended. */
	private static Phone last;

	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Forgets every record store, as on a phone where the game never ran. */
	static void wipe()
	{
		// The suite is started with file record stores, which MicroEmulator keeps under this
		// directory.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Starts the suite and waits until the game shows its first menu screen. */
	static Phone start() throws Exception
	{
		// The next suite starts only after MicroEmulator has finished with the last one.
		if (last != null)
			last.ended();
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", System.getProperty("suite.jar") });
		long end = System.currentTimeMillis() + 20000;
		MIDlet m;
		// getCurrentMIDlet may still return the previous MIDlet for a while, so only a new MIDlet
		// of class Main counts.
		while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == before || !m.getClass().getName().equals("Main"))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game's MIDlet did not start");
			Thread.sleep(20);
		}
		Phone p = new Phone(m);
		// Unpaced frames: the menus and races run as fast as the machine goes.
		p.until("the game's canvas", () -> p.get("MainCanvas", "instance") != null);
		p.set("MainCanvas", "frameStep", 0L);
		p.until("the first menu", () -> p.num("MainCanvas", "state") == 1 && p.settled());
		// context and game are taken only after the first menu and are what ended waits on.
		p.context = MIDletBridge.getMIDletContext(m);
		p.game = (Thread) of(m, "gameThread");
		return last = p;
	}

	/** A first run: language and sound question answered, up to the main menu. */
	static Phone fresh() throws Exception
	{
		wipe();
		Phone p = start();
		// The first SELECT picks the first language, the second keeps sound on.
		p.press(SELECT);
		p.expect(13);
		p.press(SELECT);
		p.expect(1);
		return p;
	}

	/** Gives profile slot 0 a name, makes it the active profile and stores both. */
	void profile() throws Exception
	{
		((String[]) get("SettingsStore", "profileNames"))[0] = "ACE";
		// profileInts[0] == 1 marks the slot as named; both writes are needed for a restart to
		// read the profile back.
		profileInts(0)[0] = 1;
		set("HudLabels", "profileIndex", 0);
		intSettings()[11] = 0;
		call("SettingsStore", "writeSettings");
		call("SettingsStore", "writeProfile", 0);
	}

	int[] intSettings() throws Exception
	{
		return (int[]) get("SettingsStore", "intSettings");
	}

	boolean[] boolSettings() throws Exception
	{
		return (boolean[]) get("SettingsStore", "boolSettings");
	}

	/** The stored numbers of a profile slot: [0] named, [1] pod, [5..11] a saved tournament. */
	int[] profileInts(int slot) throws Exception
	{
		return ((int[][]) get("SettingsStore", "profileInts"))[slot];
	}

	/** What a profile has opened: [0] tournament, [3..6] the cups' tracks, [7] the third pod, [9..12] tunes. */
	boolean[] profileBools(int slot) throws Exception
	{
		return ((boolean[][]) get("SettingsStore", "profileBools"))[slot];
	}

	/** From the main menu with a profile: play, single race, the track at the given place in the list. */
	void startRace(int track) throws Exception
	{
		go(12, SELECT);
		go(8, SELECT);
		// Assumes the list starts at entry 0 and each RIGHT moves one entry.
		while (selected() < track)
			press(RIGHT);
		race();
	}

	/** Starts the race on the track screen and waits until it runs, so that its end is waited for as a race. */
	void race() throws Exception
	{
		press(SELECT);
		// Waiting for state 2 matters: finishRace waits for state 1, which the menu is still in
		// before the race starts, so it would return at once.
		until("the race", () -> num("MainCanvas", "state") == 2);
	}

	/** Lets the race run to its end and waits for the menu. */
	void finishRace() throws Exception
	{
		// A race can take long even unpaced, so it gets more than the usual 30 seconds.
		until("the end of the race", () -> num("MainCanvas", "state") == 1, 120000);
		until("the menu to settle", this::settled);
	}

	/** Ends the game the way its own exit does, and waits until MicroEmulator has finished with the MIDlet. */
	void stop() throws Exception
	{
		call("MainCanvas", "setNextState", 6);
		ended();
	}

	/** Waits until the game's thread has ended, its context is gone and none of its threads is still being ended. */
	private void ended() throws Exception
	{
		// All three are needed before another suite may start in the same MicroEmulator.
		until("MicroEmulator to finish with the MIDlet", () -> !game.isAlive()
				&& MIDletBridge.getMIDletContext(midlet) == null && !MIDletThread.hasRunningThreads(context));
	}

	Class<?> cls(String name) throws Exception
	{
		// The game's statics live in classes of the MIDlet's loader; a class of the same name from
		// another loader is a separate class with its own statics.
		return Class.forName(name, true, loader);
	}

	Object get(String cls, String name) throws Exception
	{
		Field f = cls(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	int num(String cls, String name) throws Exception
	{
		return ((Number) get(cls, name)).intValue();
	}

	void set(String cls, String name, Object value) throws Exception
	{
		Field f = cls(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a static method of the game, found by its name and number of parameters. */
	Object call(String cls, String name, Object... args) throws Exception
	{
		// The first method with this name and parameter count is taken, so overloads of equal
		// arity cannot be told apart.
		for (Method m : cls(cls).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(cls + "." + name);
	}

	/** An instance field of one of the game's objects, looked up through its classes. */
	static Object of(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).get(o);
	}

	static void put(Object o, String name, Object value) throws Exception
	{
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		// getDeclaredField sees only one class, so the superclasses are searched too.
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	/** Calls an instance method of one of the game's objects. */
	static Object invoke(Object o, String name, Object... args) throws Exception
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	private Thread holder;

	/**
	 * Stops the game loop at the start of its next frame (it waits for TextLayout's lock in
	 * commitKeys), so that a test can call the game's code with nothing else running.
	 */
	void freeze() throws Exception
	{
		// The lock is the TextLayout class object, which commitKeys waits for.
		final Object lock = cls("TextLayout");
		final Object[] held = { null };
		holder = new Thread(() -> {
			synchronized (lock)
			{
				synchronized (held)
				{
					held[0] = lock;
					held.notifyAll();
					try
					{
						// wait releases only held's monitor, so lock stays held until the
						// interrupt.
						held.wait();
					} catch (InterruptedException e)
					{
					}
				}
			}
		});
		// held is locked before the holder starts, so its notifyAll cannot come before this wait;
		// the loop also covers spurious wake-ups.
		synchronized (held)
		{
			holder.start();
			while (held[0] == null)
				held.wait();
		}
		// BLOCKED inside commitKeys means the loop is stopped at a frame's start, not in the
		// middle of one.
		until("the game loop to wait", () -> game.getState() == Thread.State.BLOCKED
				&& game.getStackTrace().length > 0 && game.getStackTrace()[0].getMethodName().equals("commitKeys"));
	}

	void thaw() throws Exception
	{
		// The interrupt ends the holder's wait and it leaves both locks; join makes sure lock is
		// free before returning.
		holder.interrupt();
		holder.join();
	}

	int screen() throws Exception
	{
		return num("MenuScreen", "screenId");
	}

	int selected() throws Exception
	{
		return num("MenuScreen", "selected");
	}

	/** The menu has finished its transition and takes keys. */
	boolean settled() throws Exception
	{
		return num("MainCanvas", "state") == 1 && num("MainCanvas", "nextState") == 1
				&& num("MenuScreen", "screenId") == num("MenuScreen", "nextScreen")
				&& num("MenuScreen", "transitionTimer") == 384;
	}

	private void key(String method, int code) throws Exception
	{
		Object canvas = get("MainCanvas", "instance");
		Method m = cls("MainCanvas").getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		m.invoke(canvas, code);
	}

	void hold(int code) throws Exception
	{
		key("keyPressed", code);
	}

	void release(int code) throws Exception
	{
		key("keyReleased", code);
		// The two frames let the game take the tap before the next key or check.
		frames(2);
	}

	/** A tap that the game sees in one frame; in the menus it waits until the menu takes keys. */
	void press(int code) throws Exception
	{
		// During a race there is no menu to wait for, since settled needs state 1.
		if (num("MainCanvas", "state") == 1)
			until("the menu to settle", this::settled);
		hold(code);
		release(code);
	}

	/** Presses one key after another, each once the menu is ready for it. */
	void press(int... codes) throws Exception
	{
		for (int c : codes)
			press(c);
	}

	/** Presses the keys that lead to a menu screen and waits until that screen takes keys. */
	void go(int screen, int... codes) throws Exception
	{
		press(codes);
		expect(screen);
	}

	/** Waits for a menu screen until it takes keys. */
	void expect(int screen) throws Exception
	{
		until("menu screen " + screen, () -> screen() == screen && settled());
	}

	void frames(int n) throws Exception
	{
		int start = num("MainCanvas", "frameCount");
		// Also returns once the MIDlet is gone, so waiting for frames after the exit does not time
		// out.
		until(n + " frames", () -> num("MainCanvas", "frameCount") >= start + n || get("Main", "instance") == null);
	}

	void until(String what, Callable<Boolean> condition) throws Exception
	{
		until(what, condition, 30000);
	}

	void until(String what, Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + (game == null ? "" : ", state "
						+ num("MainCanvas", "state") + ", screen " + screen() + ", race phase " + num("Stage", "phase")
						+ ", game thread at " + Arrays.toString(game.getStackTrace())));
			Thread.sleep(5);
		}
	}
}
