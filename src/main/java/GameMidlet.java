/*
 * Starts one AdventureCanvas, restores its flags and moves it to state 7, saving the flags again
 * on destroy. Numbered resources are found by trying each file suffix in turn; the text table in
 * resource 1 is parsed once into a Hashtable; each named record store holds a single UTF-8 string
 * in record 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the AdventureCanvas, and serves it the resources, the text table and the records.
 */
public class GameMidlet extends MIDlet {
    /**
     * The empty suffix is tried first, so an unsuffixed file wins; the matching index becomes
     * resourceType.
     */
    static final String[] RESOURCE_ENDINGS = {"", ".png", ".txt", ".mid", ".wav", ".amr", ".mmf", ".spf", ".mp3"};
    /**
     * Static and overwritten by every loadResource call; it is also 0 when nothing is found.
     */
    static int resourceType;
    public boolean musicEnabled;
    public boolean sfxEnabled;
    public boolean vibrateEnabled;
    public boolean lightEnabled;
    public int scoreCount;
    public String[] scoreNames;
    public int[] scoreValues;
    Hashtable texts;
    AdventureCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause, so the guard keeps the first canvas and its state.
        if (canvas == null) {
            try {
                canvas = new AdventureCanvas(this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            canvas.loadFlags();
            canvas.changeState(7);
        }
    }

    protected void pauseApp() {
        AdventureCanvas.quitRequested = true;
    }

    public void destroyApp(boolean unconditional) {
        canvas.saveFlags();
        notifyDestroyed();
    }

    public int getStartState(int state) {
        // Example: 0 gives 1, and 5 stays 5.
        return state == 0 ? 1 : state;
    }

    public static byte[] loadResource(int id) {
        for (int i = 0; i < RESOURCE_ENDINGS.length; i++) {
            // Example: id 26 tries "/_1A", then "/_1A.png", "/_1A.txt" and so on.
            byte[] data = readResourceFile("/_" + Integer.toHexString(id).toUpperCase() + RESOURCE_ENDINGS[i]);
            if (data != null) {
                resourceType = i;
                return data;
            }
        }
        resourceType = 0;
        return null;
    }

    public static byte[] readResourceFile(String name) {
        InputStream in = GameMidlet.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop ends when read returns -1 at end of stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public int getResourceType() {
        return resourceType;
    }

    /** Text `id` of the table in resource 1: one `id=text` a line, `\n` for a line break. */
    public String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                // texts is assigned before parsing, so if parsing fails the table stays empty and
                // is never parsed again.
                String table = new String(loadResource(1), "UTF-8");
                int start = 0;
                while (start < table.length()) {
                    int end = table.indexOf('\n', start);
                    if (end == -1) {
                        end = table.length();
                    }
                    String line = table.substring(start, end);
                    int equals = line.indexOf('=');
                    // Skips lines without '=' and lines whose key is empty.
                    if (equals > 0) {
                        StringBuffer text = new StringBuffer(line.substring(equals + 1));
                        // The scan runs right to left, so deleting a character never shifts the
                        // ones still to be checked; "a\nb" typed as backslash and n becomes a real
                        // line break.
                        for (int i = text.length() - 2; i >= 0; i--) {
                            if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                                text.deleteCharAt(i + 1);
                                text.setCharAt(i, '\n');
                            }
                        }
                        texts.put(Integer.valueOf(line.substring(0, equals).trim()), text.toString());
                    }
                    // Adding 1 steps past the '\n'.
                    start = end + 1;
                }
            } catch (IOException e) {
            }
        }
        return (String) texts.get(new Integer(id));
    }

    public String readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            String value = null;
            // An existing store with no records yields null; a missing store throws and also
            // yields null.
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                value = data == null ? "" : new String(data, "UTF-8");
            }
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public void writeRecord(String name, String value, boolean close) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = value.getBytes("UTF-8");
            // A new store's first record gets id 1, so later writes overwrite that same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            // With close false the store is left open.
            if (close) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
