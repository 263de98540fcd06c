import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the game in MicroEmulator's Headless host, in this JVM, and plays it through its own handlers. */
public class Game {
    static boolean hostStarted;
    GameMidlet midlet;
    AdventureCanvas canvas;

    /** Starts the MIDlet with no records stored. */
    static Game start() throws Exception {
        // Any MIDlet already running is ended first, so tests never share a live canvas.
        stop();
        // A fresh in-memory store empties the records. Before the host first starts there is no
        // emulator to give it to.
        if (hostStarted) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        }
        return restart();
    }

    /** Starts the MIDlet again, keeping the records. */
    static Game restart() throws Exception {
        stop();
        // Headless.main is run once per JVM, and later starts reinitialise the MIDlet through the
        // emulator instead.
        if (!hostStarted) {
            hostStarted = true;
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet", "--propertiesjad",
                    "target/adventure.jad"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Game game = new Game();
        game.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game.canvas = game.midlet.canvas;
        // Callers always get the game after its splash has been set up.
        game.waitFor(() -> game.canvas.splashDone);
        return game;
    }

    /** Ends the running MIDlet, and its canvas's threads, which a phone's VM would end with it. */
    static void stop() {
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
            GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            midlet.destroyApp(true);
            midlet.canvas.clearThreads();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(Condition condition) throws Exception {
        // Polls every 10 ms for up to 15 seconds. It then fails with an AssertionError rather than
        // hanging the build.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Holds a key for a frame of the game loop, then releases it and lets the game go on. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // In state 2 the press is held until the loop has set keyPending, so the release
            // cannot arrive before a frame sees the key.
            if (canvas.state == 2) {
                waitFor(() -> canvas.keyPending != 0);
            }
            canvas.keyReleased(key);
            // Waits until the key is consumed, so the next press is not merged with this one.
            if (canvas.state == 2) {
                waitFor(() -> canvas.keyPending == 0);
            }
            // Gives the game 100 ms to act on the key before the next one.
            Thread.sleep(100);
        }
    }

    /** Chooses the entry of the shown list that reads `label`, as the list's select command does. */
    void choose(String label) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                // The command is sent straight to the canvas's handler, with the entry already
                // selected as a select would leave it.
                canvas.commandAction(List.SELECT_COMMAND, list);
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** From the splash to the main menu, then New game through the intro into the start room. */
    void newGame() throws Exception {
        press(-5);
        // The label comes from the MIDlet's own texts, so it matches the list entry.
        choose(midlet.getText(31));
        waitFor(() -> canvas.sceneState == 28);
        press(-5);
        waitFor(() -> canvas.sceneState == 3);
    }

    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    /**
     * This is the character '3' (code 51), not the number 3.
     */
    static final int BACK = '3';

    /** Waits for the game to settle, reads each message to its end and goes on; returns what it read. */
    String read() throws Exception {
        StringBuffer text = new StringBuffer();
        while (true) {
            // State 10 is a paged message, state 28 a message waiting for FIRE, and states 3 and
            // 25 end the reading.
            waitFor(() -> canvas.sceneState == 3 || canvas.sceneState == 10 || canvas.sceneState == 28
                    || canvas.sceneState == 25);
            // Lets the message's lines be filled before they are read.
            Thread.sleep(50);
            if (canvas.sceneState == 3 || canvas.sceneState == 25) {
                return text.toString();
            }
            for (int i = 0; i < canvas.pageLinesVec.size(); i++) {
                text.append(canvas.pageLinesVec.elementAt(i));
            }
            // Each message read ends with '\n', as in "Nothing special.\n".
            text.append('\n');
            while (canvas.sceneState == 10) {
                press(DOWN);
            }
            press(FIRE);
        }
    }

    /** Turns the verb bar to `verb`, opens its list, chooses `entry` and reads what follows. */
    String act(int verb, String entry) throws Exception {
        // At most six turns. If the verb is never reached, the list of whatever verb is selected
        // opens.
        for (int i = 0; i < 6 && canvas.selected != verb; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> canvas.sceneState == 5);
        pick(entry);
        return read();
    }

    /** Moves the cursor of the open list to `entry` and chooses it. */
    void pick(String entry) throws Exception {
        // At most one pass over the list's entries, so a missing entry ends in "no entry" rather
        // than an endless loop.
        for (int i = 0; i < canvas.entryCount && !canvas.menuLines[canvas.cursor].toString().equals(entry); i++) {
            press(DOWN);
        }
        if (!canvas.menuLines[canvas.cursor].toString().equals(entry)) {
            throw new AssertionError("no entry " + entry);
        }
        press(FIRE);
    }

    /** Uses inventory item `item` through its menu: 0 look at, 1 show to, 2 use on, 3 use with `other`. */
    String inventory(String item, int action, String other) throws Exception {
        for (int i = 0; i < 6 && canvas.selected != 5; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> canvas.sceneState == 5);
        pick(item);
        waitFor(() -> canvas.sceneState == 17);
        // The action number is how many DOWNs are pressed in the item's menu.
        for (int i = 0; i < action; i++) {
            press(DOWN);
        }
        if (other == null) {
            press(FIRE);
            return read();
        }
        press(FIRE);
        // State 20 is the list of things to use or show the item with.
        waitFor(() -> canvas.sceneState == 20);
        pick(other);
        return read();
    }
}
