/*
 * Plays the shipped adventure with key presses and checks the canvas fields each step leaves
 * behind: the verb bar, entry lists, message paging, both inventories, picture overlays and
 * layers, timers, sounds, the saved game and the ending. Each test begins with newGame, which
 * starts with no records, and then drives play through Game's act, inventory, pick and read. Those
 * helpers wait on sceneState: 3 is the room, 5 an open entry list, 10 a message with more lines
 * below, 28 a message waiting for FIRE and 25 the ending. toGarden and birdSings chain steps that
 * several tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 to 14, played with keys from New game through the shipped adventure. */
public class AdventureTest {
    static Game newGame() throws Exception {
        // Game.start clears the record store, so no saved game reaches a test that starts here,
        // and read then collects any message shown on entering the start room.
        Game game = Game.start();
        game.newGame();
        game.read();
        return game;
    }

    /** Rings the bell, takes the key, opens the door with it and walks into the garden. */
    static void toGarden(Game game) throws Exception {
        // Verb numbers are as act uses them: 2 takes, 3 walks and 4 talks, as the replies in
        // takeWalkAndTalk show; the key opens the door before Garden is walked to.
        game.act(1, "Bell");
        game.act(2, "Key");
        game.inventory("Key", 2, "Door");
        game.act(3, "Garden");
    }

    /** Waits out the bird's song, which the garden's timer plays five seconds after it is entered. */
    static String birdSings(Game game) throws Exception {
        // State 28 is a message waiting for FIRE, so this waits until the timer's message is up;
        // read then collects it and returns once the room is back.
        game.waitFor(() -> game.canvas.sceneState == 28);
        return game.read();
    }

    /**
     * Returns the slot in playerIds holding the sound player with `id`, or -1 when none is loaded,
     * which soundsPlayOnlyWhileMusicIsOn uses to show a sound never started.
     */
    static int player(AdventureCanvas canvas, int id) {
        for (int i = 0; i < canvas.playerCount; i++) {
            if (canvas.playerIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void verbBarSkipsEmptyVerbsAndUnansweredEntriesGetDefaultReplies() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        // From the starting verb, two RIGHT presses land on Take and each further one moves to the
        // next verb shown, so Take, Talk, Look in turn prove that verbs with no entries are passed
        // over.
        game.press(Game.RIGHT, Game.RIGHT);
        assertEquals("Take", canvas.caption);
        game.press(Game.RIGHT);
        assertEquals("Talk", canvas.caption);
        game.press(Game.RIGHT);
        assertEquals("Look", canvas.caption);
        game.press(Game.FIRE);
        // FIRE on a verb opens its entry list; for Look it holds the hall's four things in that
        // order.
        assertEquals(5, canvas.sceneState);
        assertEquals("Bell Cat Door Lamp ", canvas.menuLines[0] + " " + canvas.menuLines[1] + " "
                + canvas.menuLines[2] + " " + canvas.menuLines[3] + " ");
        game.pick("Door");
        assertEquals("A heavy oak door. It is locked.\n", game.read());
        // The bell has no look answer of its own, so the default reply is given.
        assertEquals("Nothing special.\n", game.act(0, "Bell"));
        game.act(2, "Lamp");
        // Using the lamp on the bell has no answer either, giving the default for a use.
        assertEquals("That does not work.\n", game.inventory("Lamp", 2, "Bell"));
    }

    @Test
    public void longMessagesPageAndMessagesFollowInSequence() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        // Three RIGHT presses reach Talk, the first FIRE opens its list and the second takes the
        // first entry, which starts a message longer than the five shown lines.
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE, Game.FIRE);
        assertEquals(10, canvas.sceneState);
        assertTrue(canvas.pageLinesVec.size() > 5);
        assertEquals(canvas.pageLinesVec.elementAt(4), canvas.pageLines[4].toString());
        game.press(Game.DOWN);
        assertEquals(canvas.pageLinesVec.elementAt(1), canvas.pageLines[0].toString());
        game.press(Game.UP);
        assertEquals(canvas.pageLinesVec.elementAt(0), canvas.pageLines[0].toString());
        // sceneState stays 10 while lines remain below, so paging to the end moves it on.
        while (canvas.sceneState == 10) {
            game.press(Game.DOWN);
        }
        // No coin yet: the script goes on only after FIRE closes the first message, and the next
        // message follows in sequence.
        assertEquals(0, canvas.slotCounts[0]);
        game.press(Game.FIRE);
        game.waitFor(() -> canvas.sceneState == 28);
        assertTrue(canvas.pageLines[0].toString().startsWith("'Take this coin."));
        game.press(Game.FIRE);
        game.waitFor(() -> canvas.sceneState == 3);
        // The room comes back only after the second message is closed, with the coin as the first
        // entry of inventory 0.
        assertEquals("Coin", canvas.invItems[0][0].toString());
    }

    @Test
    public void takeWalkAndTalk() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        assertEquals("You take the lamp.\n", game.act(2, "Lamp"));
        assertEquals("Lamp", canvas.invItems[0][0].toString());
        // Taking the lamp removes it from the look list, which drops from four entries to three.
        assertEquals(3, canvas.itemCounts[0]);
        assertTrue(game.act(4, "Cat").contains("Take this coin."));
        // A second talk to the cat gives a different reply, so the coin is handed over just once.
        assertEquals("The cat purrs and goes back to sleep.\n", game.act(4, "Cat"));
        toGarden(game);
        assertEquals("Garden", canvas.entryNames[0]);
        assertEquals("A quiet garden", canvas.textBuf.toString());
        // The garden's background; the hall's is 0x10, as MenuTest checks.
        assertEquals(0x20, canvas.bgIndex);
    }

    @Test
    public void inventoryItemsAreLookedAtShownAndUsedOnThingsAndEachOther() throws Exception {
        Game game = newGame();
        game.act(4, "Cat");
        game.act(2, "Lamp");
        game.act(1, "Bell");
        game.act(2, "Key");
        assertEquals("A small brass key.\n", game.inventory("Key", 0, null));
        // The cat gave the coin earlier; showing it back (action 1) gets a reply from the script.
        assertEquals("The cat is not interested.\n", game.inventory("Coin", 1, "Cat"));
        assertEquals("The key turns. The door opens.\n", game.inventory("Key", 2, "Door"));
        game.act(3, "Garden");
        birdSings(game);
        // The oil is taken in the garden after the bird has sung, as theEnding also does.
        game.act(2, "Oil");
        // the oil has no answer, so the lamp's script gives it
        assertEquals("You fill the lamp with oil and light it.\n", game.inventory("Lamp", 3, "Oil"));
        // After filling, looking at the lamp gives a new text, so the use changed the game's
        // state.
        assertEquals("The lamp burns brightly.\n", game.inventory("Lamp", 0, null));
    }

    @Test
    public void setCharSwitchesToTheSecondInventory() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        game.act(4, "Cat");
        // Using the bag switches invSlot to 1, an empty second inventory, so the count behind verb
        // 5, which Game.inventory opens, falls to 0.
        assertEquals("You open your bag.\n", game.act(1, "Bag"));
        assertEquals(1, canvas.invSlot);
        assertEquals(0, canvas.itemCounts[5]);
        game.act(2, "Lamp");
        // The lamp goes into invItems[1], while the coin stays in invItems[0], shown again when
        // the bag is closed.
        assertEquals("Lamp", canvas.invItems[1][0].toString());
        assertEquals("You close your bag.\n", game.act(1, "Bag"));
        assertEquals(0, canvas.invSlot);
        assertEquals(1, canvas.itemCounts[5]);
        assertEquals("Coin", canvas.invItems[0][0].toString());
    }

    @Test
    public void overlaysAndLayersOfTheRoomPicture() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        // The hall has two overlays: 0 starts hidden and 1 starts shown, in state 1.
        assertEquals(2, canvas.spriteCount);
        assertFalse(canvas.spriteShown[0]);
        assertTrue(canvas.spriteShown[1]);
        assertEquals(1, canvas.spriteState[1]);
        // layerMap turns an overlay index into a slot of layers, so the bell's layer is reached
        // through overlay 1.
        SpriteLayer bell = canvas.layers[canvas.layerMap[1]];
        // A frozen layer is visible but not played, held on frame 0.
        assertTrue(canvas.animFrozen[1] && bell.isVisible() && bell.getFrame() == 0);
        game.act(2, "Lamp");
        assertFalse(canvas.spriteShown[1]);
        game.act(1, "Bell");
        // Using the bell plays its animation through; SpriteLayer.update stops on the last frame
        // and sets finished.
        assertTrue(bell.isFinished());
        assertEquals(bell.getFrameCount() - 1, bell.getFrame());
        game.act(2, "Key");
        game.inventory("Key", 2, "Door");
        // Opening the door shows overlay 0.
        assertTrue(canvas.spriteShown[0]);
        game.act(3, "Garden");
        SpriteLayer bird = canvas.layers[canvas.layerMap[0]];
        // In the garden, overlay 0's layer is frozen on its last frame.
        assertTrue(canvas.animFrozen[0] && bird.getFrame() == bird.getFrameCount() - 1);
        assertEquals("A bird flies out of the tree.\n", game.act(1, "Tree"));
        // Once the bird has flown, its layer is hidden and the tree is gone, leaving two entries
        // in each of itemCounts[0] and itemCounts[1].
        assertFalse(bird.isVisible());
        assertEquals(2, canvas.itemCounts[0]);
        assertEquals(2, canvas.itemCounts[1]);
    }

    @Test
    public void timerRunsItsProcedure() throws Exception {
        Game game = newGame();
        toGarden(game);
        // Entering the garden adds one timer; birdSings then waits for the message it brings.
        assertEquals(1, game.canvas.timerCount);
        assertEquals("A bird sings in the tree.\n", birdSings(game));
    }

    @Test
    public void soundsPlayOnlyWhileMusicIsOn() throws Exception {
        Game game = newGame();
        // With music on by default, player 192 is loaded once play starts.
        assertTrue(player(game.canvas, 192) != -1);
        game.act(1, "Bell");
        // Using the bell creates player 0xC1.
        assertTrue(player(game.canvas, 0xC1) != -1);
        Game silent = Game.start();
        // A second game turns Music off in Settings before New game; Music toggles a setting that
        // starts on, as MenuTest shows.
        silent.press(Game.FIRE);
        silent.choose("Settings");
        silent.choose("Music");
        // Back is sent to commandAction directly, as its soft key would send it.
        silent.canvas.commandAction(silent.canvas.backCommand, silent.current());
        silent.waitFor(() -> silent.current() == silent.canvas.mainMenu);
        silent.choose("New game");
        silent.waitFor(() -> silent.canvas.sceneState == 28);
        silent.press(Game.FIRE);
        silent.read();
        silent.act(1, "Bell");
        // With music off, the same bell use never creates player 0xC1.
        assertEquals(-1, player(silent.canvas, 0xC1));
    }

    @Test
    public void continueRestoresTheSavedGameAfterARestartAndNewGameAsksFirst() throws Exception {
        Game game = newGame();
        game.act(4, "Cat");
        game.act(1, "Bag");
        game.act(2, "Lamp");
        toGarden(game);
        birdSings(game);
        game.act(1, "Tree");
        // restart keeps the record store, so the game saved during this play is found on the next
        // New game.
        game = Game.restart();
        AdventureCanvas canvas = game.canvas;
        game.press(Game.FIRE);
        game.choose("New game");
        // With a saved game, New game stops on sceneState 23, a list whose first line is Continue.
        game.waitFor(() -> canvas.sceneState == 23);
        assertEquals("Continue", canvas.menuLines[0].toString());
        game.press(Game.FIRE);
        game.read();
        assertEquals("Garden", canvas.entryNames[0]);
        assertEquals(1, canvas.invSlot);
        assertEquals("Coin", canvas.invItems[0][0].toString());
        assertEquals("Lamp", canvas.invItems[1][0].toString());
        // Two variables set to 1 during this play come back from the save.
        assertEquals(1, canvas.varValues[3]);
        assertEquals(1, canvas.varValues[4]);
        // the bird has gone: no tree to use, no layer, no timer
        assertEquals(2, canvas.itemCounts[1]);
        assertFalse(canvas.layers[canvas.layerMap[0]].isVisible());
        assertEquals(0, canvas.timerCount);

        // A further restart, still keeping the records, asks the same question again.
        game = Game.restart();
        AdventureCanvas again = game.canvas;
        game.press(Game.FIRE);
        game.choose("New game");
        game.waitFor(() -> again.sceneState == 23);
        // 3 leaves both screens as they are
        game.press(Game.BACK, Game.DOWN, Game.FIRE);
        assertEquals(29, again.sceneState);
        // The second entry shows text 512 split over the first two page lines, in sceneState 29.
        assertEquals(game.midlet.getText(512), again.pageLinesVec.elementAt(0) + "" + again.pageLinesVec.elementAt(1));
        // BACK again changes nothing, and FIRE returns to the question.
        game.press(Game.BACK, Game.FIRE);
        assertEquals(23, again.sceneState);
        // The second entry, then the second entry of the list that follows, starts afresh from the
        // intro, so both inventories come back empty and variable 3 is 0.
        game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        game.waitFor(() -> again.sceneState == 28);
        game.press(Game.FIRE);
        game.read();
        assertEquals(0, again.slotCounts[0] + again.slotCounts[1]);
        assertEquals(0, again.varValues[3]);
    }

    @Test
    public void rightSoftKeyLeavesForTheMenuAndResumeGoesOn() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        game.act(2, "Lamp");
        // Key code -7 is the right soft key; it leaves the canvas for mainMenu.
        game.press(-7);
        game.waitFor(() -> game.current() == canvas.mainMenu);
        // Resume must bring back the same room and inventory, with the verbs still answering.
        game.choose("Resume");
        game.waitFor(() -> game.current() == canvas);
        assertEquals("Hall", canvas.entryNames[0]);
        assertEquals("Lamp", canvas.invItems[0][0].toString());
        assertEquals("Nothing special.\n", game.act(0, "Bell"));
    }

    @Test
    public void theEnding() throws Exception {
        Game game = newGame();
        AdventureCanvas canvas = game.canvas;
        game.act(4, "Cat");
        game.act(2, "Lamp");
        toGarden(game);
        birdSings(game);
        game.act(2, "Oil");
        game.inventory("Lamp", 3, "Oil");
        // The gate refuses until the lamp is lit and the word is known.
        assertEquals("Almost. You need light and the word.\n", game.act(1, "Gate"));
        // Showing the coin to the gnome and looking at the note complete what the gate's script
        // asks for.
        game.inventory("Coin", 1, "Gnome");
        game.inventory("Note", 0, null);
        game.act(1, "Gate");
        // sceneState 25 is the ending, where read also stops, with THE END as its title.
        assertEquals(25, canvas.sceneState);
        assertEquals("THE END", canvas.dialogText[0]);
        assertTrue(canvas.pageLines[0].toString().startsWith("You open the gate"));
        // Player 192 has been used twice by the end.
        assertEquals(2, canvas.playerUsage[player(canvas, 192)]);
    }
}
