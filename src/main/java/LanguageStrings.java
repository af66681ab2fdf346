/*
 * Loads localized text from UTF-16LE resource files into static arrays. loadSetup reads
 * /langSetup.txt into langTable, a flat list of pairs with each display name at an even index and
 * its file name at the following odd index. loadLanguage then reads the chosen file into
 * langStrings, which getString serves by index. Both loads go through readStrings, which uses
 * readLine. readLine hands each parsed value back through the static charBuffer, valueReady,
 * valueStart and valueEnd fields. loadSetup must succeed before getLanguageCount, getLanguageName
 * or loadLanguage are called, because they dereference langTable.
 */
import java.io.DataInputStream;

public final class LanguageStrings {

    /**
     * Strings of the active language; null until a language loads, or after a failed parse.
     */
    private static String[] langStrings;
    /**
     * Pairs of language name and file name, so the language count is length / 2.
     */
    private static String[] langTable;
    /**
     * Scratch space reused by every readLine call; a value must be copied out before the next line
     * is read, and characters past 2048 on one line are dropped.
     */
    private static char[] charBuffer = new char[2048];

    private static boolean valueReady;
    private static int valueStart;
    private static int valueEnd;

    public static void loadSetup() {
        try {
            DataInputStream stream;
            if ((stream = Resources.openResource("/langSetup.txt")) != null) {
                langTable = readStrings(stream);
                if (stream != null) {
                    Resources.closeResource(stream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadLanguage(int index) {
        DataInputStream stream;
        // Index 1 maps to langTable[3], the file name of the second pair.
        if (index < (langTable.length >> 1)) {
            if ((stream = Resources.openResource("/" + langTable[(index << 1) + 1]))
                    != null) {
                // Old strings are cleared only after the new file has opened, so a missing file
                // keeps the current language.
                if (langStrings != null) {
                    clearStrings();
                }
                langStrings = readStrings(stream);
                if (stream != null) {
                    Resources.closeResource(stream);
                }
            }
        }
    }


    public static int getLanguageCount() {
        return langTable.length >> 1;
    }

    public static String getLanguageName(int index) {
        if (index < (langTable.length >> 1)) {
            return langTable[index << 1];
        }
        return "langset error";
    }

    private static String[] readStrings(DataInputStream stream) {
        try {
            // The file must start with bytes FF FE, the UTF-16 little-endian byte order mark, read
            // here as a big-endian unsigned short.
            if (stream == null || (stream.readUnsignedShort() != 65534)) {
                return null;
            }
            if (readLine(stream)) {
                // The first quoted value is the entry count. A first line with no quotes parses an
                // empty string and throws, so the method returns null.
                String[] strings = new String[Integer.parseInt(new String(charBuffer, valueStart, valueEnd - valueStart))];
                int j = 0;
                // Lines without a closed quoted value are skipped without using a slot; if the
                // stream ends early, the remaining slots stay null.
                while (j < strings.length && readLine(stream)) {
                    if (valueReady) {
                        strings[j++] = new String(charBuffer, valueStart, valueEnd - valueStart);
                        valueReady = false;
                    }
                    // Reports progress on a 0..256 scale; for 8 strings with 4 read, that is 128.
                    Resources.flush((j * 256) / strings.length, true);
                }
                Resources.increment();
                return strings;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Reads one UTF-16LE line and extracts the quoted value, if any.
    private static boolean readLine(DataInputStream stream) {
        // Characters are assembled low byte first and a line ends only at CR followed by LF; lone
        // CR or LF characters are never stored. Only the first quoted value on a line is kept,
        // because valueReady blocks a second opening quote.
        try {
            char prev = ' ';
            char curr;
            int j = 0;
            boolean openQuote = false;
            valueReady = false;
            valueStart = 0;
            valueEnd = 0;
            while (true) {
                if ((curr = (char) (stream.readUnsignedByte() + (stream.readUnsignedByte() << 8))) == '\n'
                        && prev == '\r') {
                    break;
                }
                // A quote left open at the end of the line leaves valueReady false, so readStrings
                // ignores that line.
                if (curr != '\n' && curr != '\r') {
                    if (openQuote) {
                        if (curr == '"') {
                            valueEnd = j;
                            openQuote = false;
                            valueReady = true;
                        } else if (j < charBuffer.length) {
                            // The backslash was already stored at j - 1, so a following n, b or t
                            // overwrites it in place with the control character.
                            if (prev == '\\') {
                                if (curr == 'n') {
                                    charBuffer[j - 1] = '\n';
                                } else if (curr == 'b') {
                                    charBuffer[j - 1] = '\b';
                                } else if (curr == 't') {
                                    charBuffer[j - 1] = '\t';
                                }
                            } else {
                                charBuffer[j++] = curr;
                            }
                        }
                    } else if (curr == '"' && !valueReady) {
                        openQuote = true;
                        valueStart = j;
                    }
                }
                prev = curr;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // At end of stream the read throws; a value already closed on the final unterminated line
        // still counts.
        return valueReady;
    }

    private static void clearStrings() {
        if (LanguageStrings.langStrings != null) {
            for (int i = 0; i < langStrings.length; i++) {
                langStrings[i] = null;
            }
            langStrings = null;
        }
    }

    public static boolean isLoaded() {
        if (LanguageStrings.langStrings != null) {
            return true;
        }
        return false;
    }

    public static String getString(int index) {
        // Returns the "langfault" placeholder for indexes at or past the end. Slots the file did
        // not fill come back as null.
        if (index < LanguageStrings.langStrings.length) {
            return LanguageStrings.langStrings[index];
        }
        return "langfault";
    }

}
