/*
 * Checks the script interpreter directly: each test builds script bytes, loads them into
 * canvas.scriptData as the only entry and runs its on_look handler with runSceneScript, then reads
 * variables, buffers and counters. One game, started once before every test, provides the shared
 * canvas. install writes a two-handler table followed by both handlers' code and clears variables
 * 0 to 9, so one test's results do not carry into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's rules, on script bytes that the tests build, run by the canvas at its splash. */
public class InterpreterTest {
    static final int ON_LOOK = 1;
    static final int ON_TIMER = 10;
    static Game game;
    static AdventureCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.start();
        canvas = game.canvas;
    }

    /** A string literal: 37 + length / 256, length % 256, the bytes. */
    static int[] s(String text) {
        // Worked example: "Door" gives 37, 4 and then its four character codes; a 300-character
        // text gives 38, 44, since 300 >> 8 is 1 and 300 & 0xff is 44.
        int[] code = new int[text.length() + 2];
        code[0] = 37 + (text.length() >> 8);
        code[1] = text.length() & 0xff;
        for (int i = 0; i < text.length(); i++) {
            code[i + 2] = text.charAt(i);
        }
        return code;
    }

    static int[] code(Object... parts) {
        // Flattens ints and int arrays into one run of bytes; ByteArrayOutputStream.write keeps
        // only the low 8 bits, so each part must be 0 to 255.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof int[]) {
                for (int b : (int[]) part) {
                    out.write(b);
                }
            } else {
                out.write((Integer) part);
            }
        }
        byte[] bytes = out.toByteArray();
        int[] result = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i] & 0xff;
        }
        return result;
    }

    /** Selects an entry holding on_look and on_timer, as readScriptHeader reads it, with cleared variables. */
    static void install(int[] look, int[] timer) {
        canvas.scriptData = new byte[7 + look.length + timer.length];
        // A count of 2, then each handler's id and two-byte offset, written as 0, 0 for on_look
        // and look.length, 0 for on_timer, which starts right after on_look's code.
        int[] table = {2, ON_LOOK, 0, 0, ON_TIMER, look.length, 0};
        int[] all = code(table, look, timer);
        for (int i = 0; i < all.length; i++) {
            canvas.scriptData[i] = (byte) all[i];
        }
        // Entry 0 is selected and its code offset set to where the header read stopped, so
        // runSceneScript finds both handlers.
        canvas.currentBank = 0;
        canvas.selCode = 0;
        canvas.readScriptHeader();
        canvas.entryOffsets[0] = canvas.scriptPos;
        canvas.entryIndex = 0;
        canvas.targetScript = "";
        for (int i = 0; i < 10; i++) {
            canvas.varValues[i] = 0;
            canvas.varBools[i] = false;
            canvas.varTypes[i] = 1;
        }
    }

    static void run(Object... parts) {
        // The timer handler is just 21, the byte every script here ends with.
        install(code(parts), new int[] {21});
        canvas.runSceneScript("on_look");
    }

    @Test
    public void stringsAreTakenFromTheStackLastPushedFirst() {
        StringBuffer longText = new StringBuffer();
        while (longText.length() < 300) {
            longText.append("a long message ");
        }
        int top = canvas.stackTop;
        // Each 214 takes the top string, so the first shows "short" and the script pauses on that
        // message, with inScript true.
        run(s(longText.toString()), s("short"), 214, 214, 21);
        assertEquals("short", canvas.msgBuf.toString());
        assertTrue(canvas.inScript);
        // A second runSceneScript call goes on with the paused script, so the next 214 takes the
        // long string.
        canvas.runSceneScript("a");
        assertEquals(longText.toString(), canvas.msgBuf.toString());
        assertFalse(canvas.inScript);
        // Both strings are taken off, leaving the stack at its height before the run.
        assertEquals(top, canvas.stackTop);
    }

    @Test
    public void equalsComparesByTheTypeOfTheFirstValue() {
        canvas.argNames[2] = "Door";
        // Each line sets variable n to what 24 gives for two pushed values: 3 and 3 are equal, 3
        // and 4 are not; 219 is compared with "Door" (equal) and "Doors" (not) while argNames[2]
        // is Door; the 11 after each push in the last two lines makes flags, so 1 and 2 compare
        // equal as both true, and 1 and 0 do not.
        run(36, 0, 32, 3, 32, 3, 24, 4,
                36, 1, 32, 3, 32, 4, 24, 4,
                36, 2, 219, s("Door"), 24, 4,
                36, 3, 219, s("Doors"), 24, 4,
                36, 4, 32, 1, 11, 32, 2, 11, 24, 4,
                36, 5, 32, 1, 11, 32, 0, 11, 24, 4, 21);
        boolean[] expected = {true, false, true, false, true, false};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("variable " + i, expected[i], canvas.varBools[i]);
        }
    }

    @Test
    public void jumpWhenFalseAndJump() {
        // 0: false, jump to 10; 5: v0 = 1; 10: true, no jump; 15: v1 = 1; 20: jump to 28; 23: v2 = 1; 28: end
        run(32, 0, 20, 10, 0, 36, 0, 32, 1, 4,
                32, 1, 20, 20, 0, 36, 1, 32, 1, 4,
                19, 28, 0, 36, 2, 32, 1, 4, 21);
        // Only the write at offset 15 ran; the jumps passed over the other two.
        assertEquals(0, canvas.varValues[0]);
        assertEquals(1, canvas.varValues[1]);
        assertEquals(0, canvas.varValues[2]);
    }

    @Test
    public void andOrNotOnFlags() {
        // Each line pushes 1 and 0 as flags and combines them: 13 gives false and 12 gives true,
        // as the and and the or do; 15 turns false into true.
        run(36, 0, 32, 1, 11, 32, 0, 11, 13, 4,
                36, 1, 32, 1, 11, 32, 0, 11, 12, 4,
                36, 2, 32, 0, 11, 15, 4, 21);
        assertFalse(canvas.varBools[0]);
        assertTrue(canvas.varBools[1]);
        assertTrue(canvas.varBools[2]);
    }

    @Test
    public void spareRegisterKeepsAValueAcrossOtherWork() {
        // 10 puts the pushed 9 aside, the assignment v1 = 5 runs meanwhile, and 9 brings the 9
        // back for v0.
        run(32, 9, 10, 36, 1, 32, 5, 4, 36, 0, 9, 4, 21);
        assertEquals(9, canvas.varValues[0]);
        assertEquals(5, canvas.varValues[1]);
    }

    @Test
    public void assignAndIncrement() {
        // v0 = 5 and two 17s raise it to 7; 17 on v1, a false flag, turns it true; 2, 0 reads v0,
        // so v2 copies the 7.
        run(36, 0, 32, 5, 4, 17, 0, 17, 0, 36, 1, 32, 0, 11, 4, 17, 1,
                36, 2, 2, 0, 4, 21);
        assertEquals(7, canvas.varValues[0]);
        assertTrue(canvas.varBools[1]);
        assertEquals(7, canvas.varValues[2]);
    }

    @Test
    public void timersRunTheirProcedureWhenTheirSecondsHavePassed() throws Exception {
        // Two timers naming on_timer, pushed with 1 and 2 seconds; the handler adds one to v0 with
        // 17, 0.
        install(code(32, 1, s("on_timer"), 210, 32, 2, s("on_timer"), 210, 21), code(17, 0, 21));
        canvas.msgReady = 0;
        canvas.runSceneScript("on_look");
        assertEquals(2, canvas.timerCount);
        assertTrue(canvas.timerAdded);
        // No time has passed yet, so neither timer runs.
        canvas.updateScene(0);
        assertEquals(0, canvas.varValues[0]);
        // After about 1.1 s only the one-second timer has fired; after about 2.1 s the two-second
        // one has too, and v0 stops at 2, so each timer runs once.
        Thread.sleep(1100);
        canvas.updateScene(0);
        assertEquals(1, canvas.varValues[0]);
        Thread.sleep(1000);
        canvas.updateScene(0);
        assertEquals(2, canvas.varValues[0]);
    }

    @Test
    public void entriesAreKeptSortedAndRemoved() {
        canvas.itemCounts[0] = 0;
        // 223 adds a string to the look list and 224 removes one; after adding b, c, a, b and
        // removing b and x, two entries remain, a before c.
        run(s("b"), 223, s("c"), 223, s("a"), 223, s("b"), 223, s("b"), 224, s("x"), 224, 21);
        assertEquals(2, canvas.itemCounts[0]);
        assertEquals("a", canvas.lookItems[0].toString());
        assertEquals("c", canvas.lookItems[1].toString());
    }

    @Test
    public void savedGameIsReadBack() {
        // Three cases: the first list empty, the second list empty, and both filled.
        String[][][] cases = {{{}, {"Key", "Note"}}, {{"Coin", "Lamp"}, {"Note"}}, {{"Coin"}, {}}};
        for (String[][] inventories : cases) {
            for (int list = 0; list < 2; list++) {
                canvas.slotCounts[list] = (byte) inventories[list].length;
                for (int i = 0; i < inventories[list].length; i++) {
                    canvas.invItems[list][i].setLength(0);
                    canvas.invItems[list][i].append(inventories[list][i]);
                }
            }
            // Variable i gets i + 1 before saving, so variable 3 holds 4.
            for (int i = 0; i < canvas.savedVarCount; i++) {
                canvas.varValues[i] = (byte) (i + 1);
            }
            canvas.currentRoom = 1;
            canvas.invSlot = 1;
            canvas.saveState();
            // Clears what was saved so the checks can only pass if loadSaveFields and restoreState
            // brought it back.
            canvas.slotCounts[0] = canvas.slotCounts[1] = 0;
            canvas.varValues[3] = 0;
            canvas.invSlot = 0;
            canvas.loadSaveFields();
            canvas.restoreState();
            for (int list = 0; list < 2; list++) {
                assertEquals(inventories[list].length, canvas.slotCounts[list]);
                for (int i = 0; i < inventories[list].length; i++) {
                    assertEquals(inventories[list][i], canvas.invItems[list][i].toString());
                }
            }
            assertEquals(4, canvas.varValues[3]);
            assertEquals(1, canvas.invSlot);
            // Room 1 comes back by name, Garden, as the pending room.
            assertEquals("Garden", canvas.pendingRoom.toString());
        }
    }
}
