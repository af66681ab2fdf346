/**
 * Shared race and tournament state indexed by player slot. Slot 0 is the profile's name, and slots
 * 1-3 are rival names that loadNames fetches for each cup from LanguageStrings entries 69 +
 * cupIndex * 3 onward.
 */
public final class HudLabels {
    public static int profileIndex = 0;
    public static boolean wonLastRace = false;
    public static int[] places = new int[4];
    public static int raceTune;
    public static final int[] racesPerCup = new int[]{4, 4, 4, 4};
    public static boolean inTournament = false;
    public static int cup = 0;
    public static int racesRun;
    public static int[] points = new int[4];
    public static int[] sortedPoints = new int[4];
    public static int[] sortedPlayers = new int[4];
    public static int[] racePoints = new int[4];
    public static String[] names = new String[4];

    public static void loadNames(int cupIndex) {
        names[0] = SettingsStore.profileNames[profileIndex];

        for (int i = 0; i < 3; ++i) {
            names[i + 1] = LanguageStrings.getString(69 + cupIndex * 3 + i);
        }

    }
}
