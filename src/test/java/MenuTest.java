/*
 * Drives the splash and the main menu through Game: a key leads to the menu, then Help, Settings,
 * Credits, Exit, and New game through the intro into the first room. Each test starts the MIDlet
 * afresh with Game.start, which empties the records; musicSettingIsKeptAfterRestart uses restart
 * to keep them on purpose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Jobs 1 to 3: the start, the main menu and New game. */
public class MenuTest {
    @Test
    public void startShowsSplashThenMainMenuOnAnyKey() throws Exception {
        Game game = Game.start();
        // State 7 is the splash, drawn with its image until a key is pressed.
        assertEquals(7, game.canvas.state);
        assertTrue(game.canvas.splashImage != null);
        game.press(-5);
        List menu = (List) game.current();
        assertEquals("Adventure", menu.getTitle());
        String[] entries = {"New game", "Help", "Settings", "Credits", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void helpShowsTheHelpTextAndBackReturns() throws Exception {
        Game game = Game.start();
        game.press(-5);
        game.choose("Help");
        Form help = (Form) game.current();
        // The help form's first item holds text 200.
        assertEquals(game.midlet.getText(200), ((StringItem) help.get(0)).getText());
        // backCommand is sent directly, as its soft key would send it.
        game.canvas.commandAction(game.canvas.backCommand, help);
        game.waitFor(() -> game.current() == game.canvas.mainMenu);
    }

    @Test
    public void musicSettingIsKeptAfterRestart() throws Exception {
        Game game = Game.start();
        assertTrue(game.midlet.musicEnabled);
        game.press(-5);
        game.choose("Settings");
        // Choosing Music turns the setting off.
        game.choose("Music");
        assertFalse(game.midlet.musicEnabled);
        game = Game.restart();
        assertFalse(game.midlet.musicEnabled);
        // restart keeps the records, and the setting is stored in the "cfg" record as "0".
        assertEquals("0", game.midlet.readRecord("cfg"));
    }

    @Test
    public void creditsShowTheVersion() throws Exception {
        Game game = Game.start();
        game.press(-5);
        game.choose("Credits");
        Form credits = (Form) game.current();
        assertTrue(((StringItem) credits.get(0)).getText().contains("Version 1.0.0\n"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = Game.start();
        game.press(-5);
        game.choose("Exit");
        // The canvas stays on show while the MIDlet ends, after which the emulator's Launcher is
        // the current MIDlet.
        assertSame(game.canvas, game.current());
        game.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void newGameGoesThroughTheIntroIntoTheStartRoom() throws Exception {
        Game game = Game.start();
        game.press(-5);
        game.choose("New game");
        game.waitFor(() -> game.canvas.sceneState == 28);
        // sceneState 28 shows the prologue, waiting for a key.
        assertEquals("Prologue", game.canvas.dialogText[0]);
        game.press(-5);
        game.waitFor(() -> game.canvas.sceneState == 3);
        assertEquals("Hall", game.canvas.entryNames[0]);
        assertEquals("An old hall", game.canvas.textBuf.toString());
        assertEquals(0x10, game.canvas.bgIndex);
        assertEquals("Bell", game.canvas.lookItems[0].toString());
    }
}
