/*
 * Loads a packed resource file into a Hashtable keyed by one-byte ids. A big-endian header gives
 * the entry table size and the entry count. Each 6-byte table entry (4-byte size, type byte, id
 * byte) describes the next blob in the stream. Type 5 blobs are built by SpriteSheet from the
 * stream, and other types are copied as raw bytes. The static read helpers report each byte they
 * consume to advanceProgress. While progressTotal is positive, advanceProgress updates
 * MainCanvas's progress and repaints through MainCanvas.flush. With showProgress set, beginLoading
 * switches MainCanvas to STATE_LOADING, and endLoading restores the saved state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final class ResourcePackage {

    /**
     * -1 disables progress reporting; only beginLoading sets a positive total.
     */
    private static int progressTotal = -1;
    private static int progressDone = 0;
    private String loadedName = null;
    private Hashtable resources = null;
    /**
     * State restored by endLoading, captured before the state is switched to loading.
     */
    public static int savedState;


    private final static short toUnsigned(byte n) {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return n < 0 ? (short) (n + 256) : n;
    }

    private final static int readIntAt(byte[] a, int i) {
        // Big-endian: bytes 00 00 01 00 give 256.
        return (toUnsigned(a[i++]) << 24) | (toUnsigned(a[i++]) << 16) | (toUnsigned(a[i++]) << 8) | toUnsigned(a[i++]);
    }

    static final int readInt(InputStream stream) throws IOException {
        advanceProgress(4);
        return ((stream.read() & 0xFF) << 24) | ((stream.read() & 0xFF) << 16) | ((stream.read() & 0xFF) << 8) |
                (stream.read() & 0xFF);
    }

    static final int readUnsignedShort(InputStream stream) throws IOException {
        advanceProgress(2);
        return ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
    }

    static final short readByte(InputStream stream) throws IOException {
        advanceProgress(1);
        // At end of stream this returns -1, because read() returns -1.
        return (short) stream.read();
    }

    static final int readFully(InputStream stream, byte b[], int offset, int length) throws IOException {

        int total = 0;
        do {
            // Reads at most 1024 bytes per call, so progress repaints between chunks of a large
            // blob.
            int packSize = (length - total);
            if (packSize > 1024) {
                packSize = 1024;
            }

            int rd = stream.read(b, offset, packSize);
            // At end of stream, returns the count read so far, which can be less than length.
            if (rd < 1) {
                return total;
            } else {
                total += rd;
                offset += rd;
            }
            advanceProgress(rd);
        } while (total < length);
        return total;
    }

    static final void skipBytes(InputStream stream, int i)
            throws IOException {
        int total = 0;
        do {
            int skipped = (int) (stream.skip(i - total));
            // Stops quietly when the stream skips nothing.
            if (skipped < 1) {
                return;
            } else {
                total += skipped;
            }
            advanceProgress(skipped);
        } while (total < i);
    }

    final void unload() {
        resources = null;
        loadedName = null;
        // Clearing loadedName makes the next loadPackage read its file again.
        System.gc();
    }

    final void loadPackage(String fileName, boolean showProgress) throws IOException {

        // The same package requested twice returns at once.
        if (fileName.equals(loadedName)) {
            return;
        }
        System.out.println("Storage.loadPackage(\"" + fileName + "\")");
        unload();
        // Resolved through Class.getResourceAsStream, so the name needs a leading slash to be
        // absolute.
        InputStream resourceStream = fileName.getClass().getResourceAsStream(fileName);
        if (resourceStream == null) {
            throw new IOException(fileName + " not found");
        }

        // Size of the entry table in bytes.
        int dataSize = readInt(resourceStream);
        // Number of entries.
        int itemCount = readUnsignedShort(resourceStream);
        // Read the entry table: size (4 bytes), type, id per entry.
        byte[] data_bytes = new byte[dataSize];
        if (readFully(resourceStream, data_bytes, 0, dataSize) != dataSize) {
            throw new IOException();
        }
        int cursor = 0;
        int entrySize;
        // Without progress, endLoading sets progressTotal to -1 so the reads below repaint
        // nothing, and it restores the current state unchanged.
        if (showProgress) {
            beginLoading(totalSize(data_bytes));
        } else {
            savedState = MainCanvas.state;
            endLoading();
        }
        resources = new Hashtable(itemCount);
        for (int i = 0; i < itemCount; i++) {
            entrySize = readIntAt(data_bytes, cursor);
            cursor += 4;
            byte type = data_bytes[cursor];
            cursor++;
            // Ids are signed bytes, so ids 128 to 255 are stored as negative Integer keys.
            byte id = data_bytes[cursor];
            cursor++;
            // Sprite entries ignore entrySize; SpriteSheet must consume exactly its own bytes, or
            // the following entries are misread.
            switch (type) {
                case 5: // TYPE_SPRITE
                    SpriteSheet sprite = new SpriteSheet(resourceStream);
                    resources.put(new Integer(id), sprite);
                    System.gc();
                    break;
                default:
                    byte[] data = new byte[entrySize];
                    readFully(resourceStream, data, 0, data.length);
                    resources.put(new Integer(id), data);
                    break;
            }
        }
        resourceStream.close();
        endLoading();
    }

    private static int totalSize(byte[] table) {
        int total = 0;
        // Sums the 4-byte size field of each 6-byte entry; e.g. sizes 1000 and 3000 give a total
        // of 4000.
        for (int i = 0; i < table.length; i += 0x6) {
            total += readIntAt(table, i);
        }
        return total;
    }

    final SpriteSheet getSprite(int index) {
        SpriteSheet sheet;
        // A raw byte[] entry with this id fails the cast instead of reaching this check.
        if ((sheet = (SpriteSheet) resources.get(new Integer(index))) == null) {
            throw new RuntimeException("sprite #" + index + " not loaded");
        }
        return sheet;
    }


    private static void beginLoading(int max) {
        try {
            // Uses string 0 of the loaded language as the caption.
            Resources.table =
                    TextLayout.layoutText(LanguageStrings.getString(0),
                            0
                    );
            progressTotal = max;
            progressDone = 0;
            savedState = MainCanvas.state;
            MainCanvas.state = MainCanvas.STATE_LOADING;

        } catch (Exception e) {


            // Runs when no language is loaded, since getString then fails on the null string
            // array.
            Resources.table =
                    TextLayout.layoutText("Please Wait",
                            0
                    );
            progressTotal = max;
            progressDone = 0;
            savedState = MainCanvas.state;
            MainCanvas.state = MainCanvas.STATE_LOADING;
        }

    }

    private static void endLoading() {
        progressTotal = -1;
        MainCanvas.showProgress = false;
        MainCanvas.state = savedState;
    }

    private static void advanceProgress(int n) {
        // Percent done: 10000 of 40000 bytes gives 25.
        if (progressTotal > 0) {
            progressDone += n;
            int v = (progressDone * 100) / progressTotal;
            // Repaints only when the whole percent changes, so a load triggers at most about 101
            // flushes.
            if (v != MainCanvas.getProgress()) {
                MainCanvas.setProgress(v, true);
                MainCanvas.flush();
            }
        }
    }

}
