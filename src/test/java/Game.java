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
        stop();
        if (hostStarted) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        }
        return restart();
    }

    /** Starts the MIDlet again, keeping the records. */
    static Game restart() throws Exception {
        stop();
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
        game.waitFor(() -> game.canvas.splashDone);
        return game;
    }

    static void stop() {
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
            ((GameMidlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(Condition condition) throws Exception {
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
            if (canvas.state == 2) {
                waitFor(() -> canvas.keyPending != 0);
            }
            canvas.keyReleased(key);
            if (canvas.state == 2) {
                waitFor(() -> canvas.keyPending == 0);
            }
            Thread.sleep(100);
        }
    }

    /** Chooses the entry of the shown list that reads `label`, as the list's select command does. */
    void choose(String label) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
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
        choose(midlet.getText(31));
        waitFor(() -> canvas.sceneState == 28);
        press(-5);
        waitFor(() -> canvas.sceneState == 3);
    }
}
