/*
 * Plays background music from a fixed table of MIDI resources through MIDP media players. Building
 * an AudioManager records the singleton and runs init once, which checks the parallel track tables
 * and allocates one Player slot per track. playSet must then create the players of one set before
 * play can start a track of that set. All state is static and shared: currentSet names the loaded
 * set, currentTrack the player that may be running, and volumeControl that player's volume, which
 * setVolume adjusts live.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioManager
{
	private	   static  AudioManager instance;
	/**
	 * Parallel tables indexed by track; all four track tables must have equal length, which init
	 * checks first.
	 */
	private 	static final String [] 	trackFiles = { 
                                             "title.mid", 
	                                         "inGame01.mid", 
											   "inGame02.mid", 
											   "inGame03.mid", 
											   "inGame04.mid",
										    };
	
	/**
	 * Index into mimeTypes and mimeEnabled per track; every entry is 0, so each track is created
	 * as audio/midi.
	 */
	private 	static final int       []  	trackSets	= { 
										       0, 
										       0, 
										       0, 
										       0, 
										       0 , 
										       };
	
	private 	static final int        []  	trackIds=		    {
	                                            0,
	                                            1,
											   2,
	                                            3,
	                                            4
	};
	
	private 	static final boolean 	[] trackLoops = { 
	                                            true, 
	                                            true, 
											    true, 
											    true, 
											    true, 
	                                            };

	private 	static final String   [] 	mimeTypes   = { 
	                                            "audio/midi", 
	                                            "audio/x-wav", 
	                                            "audio/amr",
	                                          };
	
	private 	static final boolean  []  	mimeEnabled= { 
	                                            true, 
	                                            false,
	                                            false,
	                                            };
	
	private 		static boolean  	initialized = false;
	
	/**
	 * Master volume on a 0..256 scale; volumeBase keeps the level last passed to playTrack, and
	 * the player level is 99*volume*volumeBase>>16, so 256 and 256 give 99.
	 */
	private    static int      	        	volume=256;
	private        static int        	volumeBase=256;
	private        static boolean     	isPlaying=false;
	private        static int         	currentSet;
	private        static int        	currentTrack;
	private        static Player      	players[]=null;
	private        static VolumeControl	volumeControl; 

	private static void init() throws Exception
	{
		if (!initialized) {

			currentSet = -1;
			if (  (trackFiles.length!=trackSets.length) || 
				  (trackFiles.length!=trackIds.length) || 
				  (trackFiles.length!=trackLoops.length) )
				throw new Exception("Incosistant audio resource arrays");

			currentTrack = -1;
			initialized = true;
			isPlaying = false;
			players = new Player[trackFiles.length];

			try {
				Player p = Manager.createPlayer("device://midi");
				p.prefetch();
				p.deallocate();
			} catch (Exception ex) {
			}
		}
	}

	public static void stopAll() 
	{
		stopCurrent();
		releaseAll();
		players=null;
	}

	/**
	 * With that set already loaded this just stops the current track and keeps the players; a
	 * different set first releases the old one. Counting before creating lets an empty set throw
	 * without touching currentSet.
	 */
	public static void playSet(int id) throws Exception 
	{	
		if (!initialized) {
			throw new Exception("KAudio not initialized");
		}

		if (isPlaying) {
			if (currentSet == id) {
				stopCurrent();
				return;
			} else {
				releaseAll();
			}
		}

		int cnt = 0;
		for (int i=0; i<trackIds.length; i++) {
			if (trackIds[i] == id && mimeEnabled[trackSets[i]])
				++cnt;
		}

		if (cnt == 0) {
			throw new Exception("Set " + id + " is empty");
		}

		currentSet = id;

		for (int i=0; i<trackFiles.length; i++) {
			if (trackIds[i] == id && mimeEnabled[trackSets[i]]) {
				Resources.flush(128, true);
				InputStream is = instance.getClass().getResourceAsStream(trackFiles[i]);
				Resources.flush(256, true);
				players[i] = Manager.createPlayer(is, mimeTypes[trackSets[i]]);
				Resources.increment();
			}
		}

		// isPlaying means a set is loaded, not that a track is sounding; playTrack starts nothing
		// while it is false.
		isPlaying = true;

	}

	public static void releaseAll() 
	{	
		stopCurrent();
		
		if (currentSet == -1) {
			return;
		}

		for (int i=0; i<players.length; i++) {
			if (players[i] != null) {
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}
		}
		
		currentSet = -1;
		isPlaying = false;
	}
	
	public static boolean isSetPlaying(int i) 
	{
		if (currentSet == i)
			return true;
		
		return false;
	}  

	public static void play(final int i, final boolean loop) 
	{
		playAtFullVolume(i, loop);		
	}

	private static void playAtFullVolume(final int i, final boolean loop) 
	{
		playTrack(i, 256, loop);
	}

	/**
	 * Returns false when the canvas is hidden or the player is missing, and true otherwise, even
	 * if starting fails. A looping track at a level at least volumeBase interrupts the current
	 * one; otherwise a track still STARTED is left playing and this request is dropped.
	 */
	private static boolean playTrack(final int i, int volLevel, final boolean loop) 
	{
		if (MainCanvas.hidden)
			return false;

		if (!initialized || !isPlaying || i>=players.length || players[i]==null) 
			return false;

		if (trackLoops[i] && volLevel>=volumeBase) 
		{
			stopCurrent();
		} 
		else if (currentTrack != -1)
		{
			if (players[currentTrack].getState() == Player.STARTED) 
			{
				return true;
			} 
			else 
			{
				players[currentTrack].deallocate();
				currentTrack = -1;
			}
		}

		// safety
		if (players[i] == null) 
		{
			currentTrack = -1;
			return true;
		}

		try 
		{
			volumeBase = volLevel;

			// setVolume(3) gives volume 153, so with volumeBase 256 this is 99*153*256>>16 = 59;
			// at volume 0 the result is 0 and the track is not started, leaving currentTrack -1.
			int gv = (int) ((99L * volume * volumeBase)>>16);

			if (gv > 0) {
				players[i].prefetch();
				players[i].realize();
				players[i].setMediaTime(0);
				players[i].setLoopCount(loop?-1:1);
				players[i].start();
				volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel((99 * volume * volumeBase) >> 16);
				}
				currentTrack = i;
			} else {
				currentTrack = -1;
			}
		} catch (Exception ex) {
		}

		return true;
	}

	/**
	 * Yields until the player leaves STARTED so deallocate runs on a stopped player; an exception
	 * leaves currentTrack and volumeControl unchanged.
	 */
	public static void stopCurrent() {
		if (currentTrack!=-1 && players!=null) 
		{
			try 
			{
				if (players[currentTrack].getState() == Player.STARTED) 
				{
					players[currentTrack].stop();
				}

				while (players[currentTrack].getState() == Player.STARTED)
				{
					Thread.yield();
				}
				
				players[currentTrack].deallocate();

				currentTrack = -1;
				volumeControl = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Maps a 0..5 step onto 0..256 and clamps: 5 gives 256, 2 gives 102, 7 gives 358 then 256, and
	 * -1 gives -51 then 0.
	 */
	public static void setVolume(int i) {
		i = (i * 256) / 5;
		if (i > 256)
			i = 256;
		else if (i < 0)
			i = 0;
		volume = i;

		if (volumeControl != null)
		{
			volumeControl.setLevel((99 * volume * volumeBase) >> 16);
		}
	}

	/* Instantiation */
	public AudioManager() throws Exception 
	{
		instance = this;
		init();
	}

}
