/*
 * Persists game settings and four named profiles in MIDP record stores, one value per record.
 * Settings live in one store as 14 boolean records followed by 13 int records, read back in that
 * same order; each profile store holds a name record, 13 int records and 13 boolean records. Reads
 * fill the public arrays and fall back to defaults when a store is missing or has the wrong record
 * count. Writes delete and recreate a store whose count differs, then append or overwrite records
 * by 1-based ID. The saved copies of the settings arrays track the last persisted values so
 * unchanged setting records can be skipped.
 */
import javax.microedition.rms.RecordStore;

public final class SettingsStore
{
	/**
	 * Set by setDefaults so the next writeSettings overwrites every record even where the live and
	 * saved copies match; cleared only after a write completes without an exception.
	 */
	private static boolean forceWrite;
	public static boolean[] boolSettings = new boolean[14];
	public static int[] intSettings = new int[13];
	/**
	 * Values as last read from or written to the store; writeSettings compares the live arrays
	 * against these to skip records whose value has not changed.
	 */
	public static boolean[] savedBoolSettings = new boolean[14];
	public static int[] savedIntSettings = new int[13];
	private static final boolean[] defaultBools =
	{ true, true, true, false, false, true, false, true, true, false, false,
			false, true, true, };
	private static final int[] defaultInts =
	{ 0, 256, 2, 0, 1, 4, 15, 16, 3, 3, -1, -1, 1, 0, };
	/**
	 * Indexed by recordStoreExists and the read and write methods: index 0 holds settings and
	 * indices 2 to 5 hold profiles 0 to 3.
	 */
	private static String[] recordNames =
	{ "roSettings", "roHighscore", "roProfile0", "roProfile1", "roProfile2",
			"roProfile3", };
	public static String[] profileNames = new String[4];
	/**
	 * Indexed by profile number 0 to 3; filled by readProfile or resetProfile and persisted by
	 * writeProfile.
	 */
	public static int[][] profileInts = new int[4][13];
	public static boolean[][] profileBools = new boolean[4][13];
	/**
	 * Copied element by element into a profile's int array by resetProfile.
	 */
	public static final int[] profileDefaultInts =
	{ 0, 0, 11, 3, 13, 0, 0, 0, 0, 0, 0, 0, 0, };

	/**
	 * Checks the suite's store list instead of opening the store, so a read never creates an empty
	 * store; an index outside recordNames, or a null list when the suite has no stores, yields
	 * false.
	 */
	private static boolean recordStoreExists(int recordIndex)
	{
		if (recordIndex >= 0 && recordIndex < recordNames.length)
		{
			String[] storeNames = RecordStore.listRecordStores();
			if (storeNames != null)
				for (int n = 0; n < storeNames.length; ++n)
					if (storeNames[n].equals(recordNames[recordIndex]))
						return true;
		}
		return false;
	}

	/**
	 * Swallows any failure from closing, including the NullPointerException raised when the store
	 * was never opened, so every error path can call it.
	 */
	private static void closeAfterError(RecordStore recordStore)
	{
		try
		{
			recordStore.closeRecordStore();
		} catch (Exception closeEx)
		{
		}
	}

	/**
	 * Resets the live and saved copies together so they match, and sets forceWrite so the next
	 * write still persists every default.
	 */
	private static void setDefaults()
	{
		forceWrite = true;
		for (int n = 0; n < boolSettings.length; ++n)
		{
			boolSettings[n] = defaultBools[n];
			savedBoolSettings[n] = defaultBools[n];
		}
		for (int n = 0; n < intSettings.length; ++n)
		{
			intSettings[n] = defaultInts[n];
			savedIntSettings[n] = defaultInts[n];
		}
	}

	/**
	 * Returns true only when the settings store exists with exactly 27 records; a missing store, a
	 * different count or any exception loads the defaults and returns false.
	 */
	public static boolean readSettings()
	{
		RecordStore recordStore = null;
		try
		{
			if (recordStoreExists(0))
			{
				recordStore = RecordStore.openRecordStore(recordNames[0],
						false);
				// Records are addressed as IDs 1 to 27, matching the order writeSettings appends
				// them into a fresh store.
				if (recordStore.getNumRecords() == boolSettings.length
						+ intSettings.length)
				{
					int recordIndex = 0;
					for (int n = 0; n < boolSettings.length; ++n)
					{
						// A boolean is a one-byte record, and any nonzero first byte reads as
						// true.
						boolSettings[n] = (recordStore
								.getRecord(recordIndex + 1)[0] != 0);
						savedBoolSettings[n] = boolSettings[n];
						++recordIndex;
						// Reports progress as a fraction of 256: after the first record (1 << 8) /
						// 27 gives 9, and after the last one 256.
						Resources.flush((recordIndex << 8)
								/ (boolSettings.length + intSettings.length),
								true);
					}
					for (int n = 0; n < intSettings.length; ++n)
					{
						intSettings[n] = TextLayout.bytesToInt(recordStore
								.getRecord(recordIndex + 1));
						savedIntSettings[n] = intSettings[n];
						++recordIndex;
						Resources.flush((recordIndex << 8)
								/ (boolSettings.length + intSettings.length),
								true);
					}
					Resources.increment();
					recordStore.closeRecordStore();
					return true;
				}
				recordStore.closeRecordStore();
			}
			setDefaults();
		} catch (Exception ex)
		{
			Main.showError("Setup.readSettings: " + ex.toString());
			closeAfterError(recordStore);
			setDefaults();
		}
		return false;
	}

	public static void writeSettings()
	{
		RecordStore recordStore = null;
		try
		{
			// Opening with create set to true makes the store if it is absent; an empty store gets
			// its records appended in order, while one with the right count is overwritten in
			// place.
			recordStore = RecordStore.openRecordStore(recordNames[0], true);
			int recordCount = recordStore.getNumRecords();
			// A store whose count is neither zero nor 27 cannot be addressed by the fixed IDs, so
			// it is deleted and recreated empty.
			if (recordCount != 0
					&& recordCount != boolSettings.length + intSettings.length)
			{
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(recordNames[0]);
				recordStore = RecordStore.openRecordStore(recordNames[0], true);
				recordCount = 0;
			}
			int recordIndex = 0;
			for (int n = 0; n < boolSettings.length; ++n)
			{
				byte[] value =
				{ (byte) (boolSettings[n] ? 1 : 0), };
				if (recordCount != 0)
				{
					// Only changed values are rewritten unless forceWrite is set; the saved copy
					// is updated either way so the next comparison starts from what is stored.
					if (forceWrite || boolSettings[n] != savedBoolSettings[n])
						recordStore.setRecord(recordIndex + 1, value, 0,
								value.length);
				} else
					recordStore.addRecord(value, 0, value.length);
				savedBoolSettings[n] = boolSettings[n];
				++recordIndex;
				Resources.flush((recordIndex << 8)
						/ (boolSettings.length + intSettings.length), true);
			}
			for (int n = 0; n < intSettings.length; ++n)
			{
				byte[] value = TextLayout.intToBytes(intSettings[n]);
				if (recordCount != 0)
				{
					if (forceWrite || intSettings[n] != savedIntSettings[n])
						recordStore.setRecord(recordIndex + 1, value, 0,
								value.length);
				} else
					recordStore.addRecord(value, 0, value.length);
				savedIntSettings[n] = intSettings[n];
				++recordIndex;
				Resources.flush((recordIndex << 8)
						/ (boolSettings.length + intSettings.length), true);
			}
			recordStore.closeRecordStore();
			// Reached only when every record was written; after an exception forceWrite stays set,
			// so a later write retries all records.
			forceWrite = false;
		} catch (Exception ex)
		{
			Main.showError("Setup.writeSettings: " + ex.toString());
			closeAfterError(recordStore);
		}
		Resources.increment();
	}

	/**
	 * Returns false for an index outside 0 to 3, and for a missing store after resetting that
	 * profile to defaults. It also returns false for a record count other than 27, leaving the
	 * arrays untouched, and on any exception.
	 */
	public static boolean readProfile(int profileIndex)
	{
		if (profileIndex >= 0 && profileIndex < 4)
		{
			RecordStore recordStore = null;
			try
			{
				if (!recordStoreExists(2 + profileIndex))
				{
					resetProfile(profileIndex);
					return false;
				}
				recordStore = RecordStore.openRecordStore(
						recordNames[2 + profileIndex], false);
				int recordCount = 1 + profileInts[profileIndex].length
						+ profileBools[profileIndex].length;
				if (recordStore.getNumRecords() != recordCount)
				{
					recordStore.closeRecordStore();
					return false;
				}
				int recordIndex = 0;
				byte[] nameBytes;
				// getRecord returns null for a record stored with no data, which is what
				// writeProfile stores for an empty name, so that name reads back as the
				// placeholder; names are decoded with the platform default encoding.
				if ((nameBytes = recordStore.getRecord(1)) != null)
					profileNames[profileIndex] = new String(nameBytes);
				else
					profileNames[profileIndex] = "rms error";
				++recordIndex;
				// First progress step after the name record: 256 / 27 gives 9.
				Resources.flush(256 / recordCount, true);
				for (int n = 0; n < profileInts[profileIndex].length; ++n)
				{
					profileInts[profileIndex][n] = TextLayout
							.bytesToInt(recordStore.getRecord(recordIndex + 1));
					++recordIndex;
					Resources.flush((recordIndex << 8) / recordCount, true);
				}
				for (int n = 0; n < profileBools[profileIndex].length; ++n)
				{
					profileBools[profileIndex][n] = (recordStore
							.getRecord(recordIndex + 1)[0] != 0);
					++recordIndex;
					Resources.flush((recordIndex << 8) / recordCount, true);
				}
				Resources.increment();
				recordStore.closeRecordStore();
				return true;
			} catch (Exception ex)
			{
				Main.showError("Setup.readProfile: " + ex.toString());
				closeAfterError(recordStore);
			}
		}
		return false;
	}

	/**
	 * Unlike writeSettings, every profile record is rewritten on each call, since profiles keep no
	 * saved copy to compare against.
	 */
	public static void writeProfile(int profileIndex)
	{
		if (profileIndex >= 0 && profileIndex < 4)
		{
			RecordStore recordStore = null;
			try
			{
				recordStore = RecordStore.openRecordStore(
						recordNames[2 + profileIndex], true);
				int recordCount = recordStore.getNumRecords();
				int profileRecords = 1 + profileInts[profileIndex].length
						+ profileBools[profileIndex].length;
				if (recordCount != 0 && recordCount != profileRecords)
				{
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore(
							recordNames[2 + profileIndex]);
					recordStore = RecordStore.openRecordStore(
							recordNames[2 + profileIndex], true);
					recordCount = 0;
				}
				int recordIndex = 0;
				// A profile that was never read or reset has a null name; it is stored as an empty
				// record so getBytes has a string to work on.
				if (profileNames[profileIndex] == null)
					profileNames[profileIndex] = "";
				byte[] nameBytes = profileNames[profileIndex].getBytes();
				if (recordCount != 0)
					recordStore.setRecord(1, nameBytes, 0, nameBytes.length);
				else
					recordStore.addRecord(nameBytes, 0, nameBytes.length);
				++recordIndex;
				Resources.flush(256 / profileRecords, true);
				for (int n = 0; n < profileInts[profileIndex].length; ++n)
				{
					byte[] value = TextLayout
							.intToBytes(profileInts[profileIndex][n]);
					if (recordCount != 0)
						recordStore.setRecord(recordIndex + 1, value, 0,
								value.length);
					else
						recordStore.addRecord(value, 0, value.length);
					++recordIndex;
					Resources.flush((recordIndex << 8) / profileRecords, true);
				}
				for (int n = 0; n < profileBools[profileIndex].length; ++n)
				{
					byte[] value =
					{ (byte) (profileBools[profileIndex][n] ? 1 : 0), };
					if (recordCount != 0)
						recordStore.setRecord(recordIndex + 1, value, 0,
								value.length);
					else
						recordStore.addRecord(value, 0, value.length);
					++recordIndex;
					Resources.flush((recordIndex << 8) / profileRecords, true);
				}
				recordStore.closeRecordStore();
			} catch (Exception ex)
			{
				Main.showError("Setup.writeProfile: " + ex.toString());
				closeAfterError(recordStore);
			}
		}
		Resources.increment();
	}

	/**
	 * Gives the profile its int defaults, all booleans false and the placeholder name; an index
	 * outside 0 to 3 changes nothing.
	 */
	public static void resetProfile(int profileIndex)
	{
		if (profileIndex < 4 && profileIndex >= 0)
		{
			for (int n = 0; n < profileInts[profileIndex].length; ++n)
				profileInts[profileIndex][n] = profileDefaultInts[n];
			for (int n = 0; n < profileBools[profileIndex].length; ++n)
				profileBools[profileIndex][n] = false;
			profileNames[profileIndex] = "_Empty";
		}
	}
}
