public final class HudLabels {
    public static int levelIndex = 0;
    public static boolean pending = false;
    public static int[] slots = new int[4];
    public static int count;
    public static final int[] defaults = new int[]{4, 4, 4, 4};
    public static boolean dirty = false;
    public static int tickCount = 0;
    public static int rowCount;
    public static int[] speeds = new int[4];
    public static int[] timers = new int[4];
    public static int[] offsets = new int[4];
    public static int[] counts = new int[4];
    public static String[] labels = new String[4];

    public static void loadLabels(int page) {
        labels[0] = SettingsStore.profileNames[levelIndex];

        for (int i = 0; i < 3; ++i) {
            labels[i + 1] = LanguageStrings.getString(69 + page * 3 + i);
        }

    }
}
