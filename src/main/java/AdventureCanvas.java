import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AdventureCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    private Graphics screenGraphics;
    /**
     * Off-screen ARGB composite that drawTiledImage and drawScaledImage write into, row-major with
     * bufferWidth ints per row. Palette value 0 is never written, so untouched pixels stay 0 and
     * count as transparent when paintScene turns the buffer into an image with alpha.
     */
    public int[] frameBuffer;
    public int[] lineBuffer;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Screen position of the buffer's top-left corner. The draw methods subtract clipX and clipY
     * from screen coordinates to get buffer coordinates, and paintScene draws the composite back
     * at this point.
     */
    public int clipX;
    public int clipY;
    /**
     * Set by both draw methods once they have written pixels. paintScene composites and discards
     * the buffer only while this is true.
     */
    public boolean dirty;
    public boolean useLineBuffer = true;
    /**
     * Bit i is 1 << i and belongs to keyCodes[i]. mapKey ORs in the bit of every index whose code
     * matches, so a code listed twice, such as 48 at indexes 0 and 23, sets both bits.
     */
    private static final int[] keyBits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread gameThread;
    private int frameDelay;
    /**
     * Static flag polled once per frame by gameLoop, which then leaves the game for the pause
     * state. changeState clears it again.
     */
    public static boolean quitRequested;
    public static boolean restartRequested;
    public byte[] fontBytes;
    Thread loadThread;
    public Image splashImage;
    public Image progressImage;
    public Image buttonImage;
    /**
     * Loading percentage from 0 to 100. paintFrame draws a bar only while the value is above zero
     * and splashDone is false, so setProgress(0) hides the bar.
     */
    public int progress;
    /**
     * Set only after initResources returns without an exception. Until then onKeyBits ignores keys
     * on the loading screen.
     */
    boolean splashDone;
    /**
     * Top-level screen state. Value 7 is the loading screen and 9 the exit screen, both run by the
     * loader thread; 2 is the game running on gameThread; 1 and 8 show the main menu; 3 to 6 show
     * forms and lists. paintScene draws the game only in state 2.
     */
    int state = 7;
    /**
     * The state to return to. changeState stores the previous state here, and the back and exit
     * commands as well as restartState switch to it.
     */
    int nextState = 7;
    boolean started;
    protected int fillColor;
    protected int progressX;
    protected int progressY;
    protected int progressWidth;
    protected int progressHeight;
    protected int strokeColor;
    int buttonX;
    int buttonY;
    boolean blinkOn;
    /**
     * Raw key codes matched by mapKey, one per keyBits entry. initGame overwrites the zeros at
     * indexes 14 and 15 with -7 and -6, so those codes produce bits 0x4000 and 0x8000.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42,
            48, 35};
    /**
     * Extra bits added by mapKey when a key matches keyCodes[i] for i below 12. For example, code
     * 50 (index 2) yields keyBits[2] | keyMasks[2] = 4 | 0x40000, and updateScene reads 0x40000 as
     * event 2.
     */
    private int[] keyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216};
    Command resumeCommand;
    Command pauseCommand;
    /**
     * Indexes of the music, sound-effect, vibration and backlight options inside flags, or -1 when
     * the option is absent. countFlags assigns only musicIndex (0), so the other three stay -1
     * unless set elsewhere.
     */
    protected int musicIndex = -1;
    protected int sfxIndex = -1;
    protected int vibrateIndex = -1;
    protected int lightIndex = -1;
    /**
     * Names of additional settings entries. They follow the fixed options in both the settings
     * list and the flags array, so list positions and flag indexes line up.
     */
    String[] extraNames;
    /**
     * On/off state of every setting, indexed like settingsList. It is stored in record "cfg" as
     * one '1' or '0' character per flag.
     */
    boolean[] flags;
    private Vector extraItems = new Vector();
    long elapsedTime;
    long lastTime;
    boolean isCurrent;
    Displayable currentDisplayable;
    /**
     * Keys currently held: keyPressed sets bits and keyReleased clears them. updateScene latches
     * this value into keyPending through getKeyState.
     */
    protected long keysHeld;
    /**
     * Bits pressed since the last frame. gameLoop clears it after each updateScene call.
     */
    protected long keysPressed;
    /**
     * State captured by hideNotify when the canvas is hidden. resumeThreads uses it to restart the
     * right thread, and gameLoop uses it to send a resumed game back to the menu.
     */
    int pendingState;
    /**
     * Parallel to MIME_TYPES: a format number from loadSound indexes both, so "wav" pairs with
     * "audio/x-wav".
     */
    static final String[] MEDIA_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Pooled media players. All six arrays below are indexed by the same slot number and grown
     * together by growPlayers.
     */
    Player[] players;
    InputStream[] playerStreams;
    int[] playerFormats;
    short[] playerIds;
    /**
     * How often each slot was started. prefetchPlayer evicts the least-used slot first.
     */
    short[] playerUsage;
    /**
     * When true, playerUpdate releases the slot once its player ends, stops or closes.
     * playSoundVolume sets it from its releaseOnEnd argument.
     */
    boolean[] playerLoop;
    int playerCapacity;
    /**
     * Number of slots in use up to the highest allocated one. Freed slots in the middle keep id 0
     * and are reused by allocPlayerSlot.
     */
    int playerCount;
    public int maxPlayers;
    /**
     * Number of players in PREFETCHED or STARTED state. prefetchPlayer keeps it below maxPlayers
     * by evicting others first.
     */
    public int activePlayers;
    public int maxSoundBytes;
    /**
     * Total bytes of sound data cached in playerStreams. While it exceeds maxSoundBytes,
     * closePlayer fully closes players and frees their streams.
     */
    public int loadedBytes;
    /**
     * When true, evicted players are only stopped and deallocated, so their Player objects can be
     * prefetched again without calling createPlayer.
     */
    boolean keepPlayers;
    boolean playing;
    String continueLabel;
    String optionsLabel;
    String resumeLabel;
    String helpLabel;
    String creditsLabel;
    String scoresLabel;
    String settingsLabel;
    String exitLabel;
    public Command backCommand;
    public Command optionsCommand;
    public Command exitCommand;
    public Command extraCommand;
    Form aboutForm;
    Form helpForm;
    Form optionsForm;
    List settingsList;
    public List mainMenu;
    Image[] menuIcons;
    Thread actionThread;
    /**
     * State that the action thread passes to changeState when run picks it up.
     */
    int pendingAction;
    /**
     * Index of the script bank held in scriptData. readScriptHeader reloads resource 48 + bank
     * only when this changes.
     */
    int currentBank;
    public Vector dialogLines;
    public String caption;
    public int[] itemWidths;
    public String[] objectNames;
    public String[] dialogText;
    /**
     * Names of script procedures, looked up by the one-byte index stored in each entry header.
     * Texts 400 to 419 fill it.
     */
    public String[] procNameTable;
    /**
     * Packed script location of each room. Bits 0–13 give the offset, bits 14–15 the bank, and
     * flag 0x10000 or 0x100000 marks bank 4 or 5, as decoded by readScriptHeader.
     */
    public int[] roomCodes;
    public int[] objectCodes;
    /**
     * Name of the procedure the current verb or inventory action runs: for example "on_look",
     * "on_use" or "inv_useinv". The value "inv" opens the inventory action menu instead of running
     * a script.
     */
    public String targetScript;
    /**
     * Entry counts per verb list: 0 look, 1 use, 2 take, 3 walk, 4 talk, 5 the current inventory
     * list. The same index is used by selected, sceneLabels[1 + index], itemWidths and slotX.
     */
    public byte[] itemCounts;
    public StringBuffer[] lookItems;
    public StringBuffer[] useItems;
    public StringBuffer[] walkItems;
    public StringBuffer[] takeItems;
    public StringBuffer[] talkItems;
    /**
     * Two inventory lists of 20 buffers each. invSlot picks the active list, and slotCounts holds
     * each list's length.
     */
    public StringBuffer[][] invItems;
    /**
     * Outcome flag read by runScene once a script finishes. Script actions set 1; state 14 sets 0,
     * or 2 for look; state 20 sets 3 to ask for a reversed retry.
     */
    public byte phase;
    /**
     * Set to 1 when a script has queued text in msgBuf. State 32 then switches to 12 to show it,
     * and timers stay paused while it is set.
     */
    public byte msgReady;
    /**
     * Sprite slot whose animation the scene waits for, or -1. While it is set, state 33 blocks and
     * timers do not fire.
     */
    public byte waitSprite = -1;
    public byte invSlot;
    /**
     * Next free index in layers. addLayer fills layers in call order, and resetScene restarts the
     * count at 0.
     */
    public byte layerCursor;
    /**
     * Read position while parsing a bank header. After selectItem it holds the start of the entry
     * body, which is copied into entryOffsets.
     */
    public int scriptPos = 0;
    /**
     * Number of script variables stored in the save record. saveBytes holds these values plus the
     * room index and invSlot.
     */
    public int savedVarCount;
    /**
     * Highlighted row within menuLines, counted from the first entry rather than from menuTop.
     */
    public int cursor;
    /**
     * Selected verb index, 0 to 5. The cursor image and the verb list box are positioned from
     * slotX[selected].
     */
    public int selected;
    /**
     * Number of valid rows in menuLines for the open list or menu.
     */
    public int entryCount;
    public int roomCount;
    public int objectCount;
    /**
     * Packed code of the last room or object chosen by selectItem, decoded by readScriptHeader.
     */
    public int selCode;
    public int entryProcCount;
    public int bgIndex;
    public int timeoutIdx;
    public Image backgroundImage;
    public StringBuffer[] menuLines;
    public boolean layoutDirty;
    public boolean textChanged;
    public boolean pickFirst;
    public boolean redraw;
    public boolean needRepaint;
    public int layerTotal;
    public int maxWidth;
    /**
     * Per sprite slot, true when the animation is held on a fixed frame. updateScene does not
     * advance frozen layers.
     */
    public boolean[] animFrozen;
    public SpriteLayer[] layers;
    /**
     * Maps a script sprite slot (0–4) to an index in layers, or -1 after resetScene. Animations
     * are looked up through it.
     */
    public byte[] layerMap;
    public byte[] layerAnims;
    public String[] spriteNames;
    public Image[] spriteImages;
    public short[] spriteIds;
    public short[] spriteX;
    public short[] spriteY;
    /**
     * Number parsed from each overlay's name. paintScene draws overlays in ascending order of this
     * number.
     */
    public byte[] spriteNums;
    /**
     * 0 draws the overlay behind the animated layers, 1 in front of them; setFrontFlag sets 1.
     */
    public byte[] spriteState;
    public boolean[] spriteShown;
    /**
     * Bytes of the current script bank. Bank 0 also starts with the room and object tables read by
     * initResources.
     */
    public byte[] scriptData;
    /**
     * Script arguments: index 2 holds the target object name and index 3 the inventory item name,
     * pushed by opcodes 219 and 220.
     */
    public String[] argNames;
    public String[] roomNames;
    /**
     * Read position of the interpreter inside scriptData. It is kept across calls so a suspended
     * script resumes where it stopped.
     */
    int scriptPtr;
    /**
     * Index of the top byte on stack, which pushByte increments before writing. A value is pushed
     * as its payload bytes followed by a type byte, so the type is always on top.
     */
    int stackTop;
    /**
     * Which entry (0 room, 1 object) supplies the base offset for jumps and procedure starts.
     */
    public int entryIndex;
    /**
     * 4096-byte operand stack of the interpreter. String payloads are copied onto it byte by byte.
     */
    public byte[] stack;
    /**
     * Register for opcodes 9 and 10. runSceneScript replaces it with a fresh value at the start of
     * every call.
     */
    GameSettings spareValue;
    GameSettings left;
    GameSettings right;
    GameSettings result;
    /**
     * Lengths of the two inventory lists. itemCounts[5] mirrors the active one.
     */
    public byte[] slotCounts;
    public StringBuffer textBuf;
    public StringBuffer msgBuf;
    public StringBuffer invRecord;
    public String saveData1;
    public String saveData2;
    /**
     * Name of the room to enter next. updateScene state 3 and enterPendingRoom act on it and then
     * empty it.
     */
    public StringBuffer pendingRoom;
    /**
     * Save image: savedVarCount variable bytes, then the room index and invSlot. It is converted
     * to a String for record "1".
     */
    public byte[] saveBytes;
    /**
     * Byte view of the 103 script variables. varBools holds the boolean view and varTypes decides
     * which view refreshVariable treats as the source.
     */
    public byte[] varValues;
    public byte[] varTypes;
    public boolean[] varBools;
    /**
     * Per timer slot, the delay in seconds, with 0 meaning the slot is free. A timer fires once
     * timerIds * 1000 ms have passed since timerStart.
     */
    public byte[] timerIds;
    public long[] timerStart;
    public String[] timerTargets;
    public byte timerCount;
    public boolean gameEnded = false;
    public boolean inScript = false;
    public byte spriteCount = 0;
    public int cnt;
    public StringBuffer tokenBuf = new StringBuffer();
    boolean found;
    boolean jumped;
    /**
     * Set when a script adds a timer. Opcode 21 then skips its save.
     */
    boolean timerAdded = false;
    public String[] procNames;
    /**
     * Offsets of the current entry's procedures, relative to entryOffsets[entryIndex], parallel to
     * procNames.
     */
    public short[] procOffsets;
    public byte procCount;
    public String[] entryNames;
    /**
     * Start of the body of the selected room (0) and object (1) inside scriptData, filled in by
     * selectItem.
     */
    public int[] entryOffsets;
    public int currentRoom;
    /**
     * Left edge of each of the six verb slots, 21 pixels apart: 0, 21, 42, 63, 84, 105.
     */
    short[] slotX;
    /**
     * First line shown by the text page, plus one after each showPage call, which is why scrollUp
     * subtracts 2.
     */
    int pageIndex;
    /**
     * First menuLines row visible in a scrolling list box.
     */
    int menuTop;
    int loopVar;
    int menuWidth;
    int scanIndex;
    int invAction;
    int menuSel;
    int menuMode;
    int menuX;
    /**
     * Scene state machine driven by updateScene. For example, 2 idles in the room, 3 shows the
     * verb bar, 5 shows an open list, 10 and 28 show text pages, 17 and 20 show inventory menus,
     * 22, 23 and 29 show the start screens, 32 processes script results and 33 waits for an
     * animation.
     */
    int sceneState;
    int prevScene;
    /**
     * Which argNames entry (2 or 3) receives the chosen list line in state 6; -1 after use.
     */
    byte pendingSlot = -1;
    /**
     * Set to 1 by onKeyUp and 0 by onKeyDown. updateScene acts on the latched keys only when it is
     * 1, so actions fire when a key is released.
     */
    byte keyState;
    byte resetFlag;
    byte startRoom;
    int rowCount;
    long nowTime;
    /**
     * Key bits latched from keysHeld while a key is down and consumed once keyState becomes 1.
     */
    long keyPending;
    long lastTimerCheck;
    /**
     * Event code built from keyPending. The values 93, 2, 94, 91, 90 and 3 are compared throughout
     * updateScene.
     */
    long keyEvent;
    long keyCode;
    boolean pageEnd;
    boolean pageClosed;
    boolean dialogOpen;
    boolean introMode;
    boolean loadingShown;
    boolean overlayDrawn;
    String[] sceneLabels;
    StringBuffer[] pageLines;
    Vector pageLinesVec;
    Vector choiceItems;
    Image frameImage;
    Image iconA;
    Image iconB;
    Image fontImage;
    Image cursorImage;
    Image arrowImage;
    String[] menuItems;
    int boxWidth;
    int boxX;
    int boxY;
    int[] animFrames;
    int glyphW;
    int glyphIdx;
    int glyphCol;
    int glyphRow;
    /**
     * Glyph order of the font image: the character at index n sits in cell n, 22 cells of 7×7
     * pixels per row.
     */
    String fontChars = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df.,;-+!?\"'><$():/1234567890*&";
    int textLen;
    int textPos;
    int breakCount;
    int lineWidth;
    int lineStart;
    /**
     * Positions just after each space or hyphen in the line wrapText is building. The line is cut
     * back to these when it is too wide.
     */
    int[] breakPos;
    char ch;
    StringBuffer lineBuf;
    boolean lineEnd;

    /**
     * Switches to full-screen mode before sizing the viewport, so bufferWidth and bufferHeight
     * come from the full-screen dimensions. It keeps the GameCanvas off-screen Graphics for
     * repaintScreen.
     */
    public void initScreen(GameMidlet m) {
        midlet = m;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        screenGraphics = getGraphics();
    }

    /**
     * Paints into the off-screen Graphics and flushes it. If painting throws, the frame is dropped
     * and the Graphics object is fetched again for the next call.
     */
    public void repaintScreen() {
        try {
            paintScene(screenGraphics);
            flushGraphics();
        } catch (Exception e) {
            screenGraphics = getGraphics();
        }
    }

    /**
     * Moves the buffer origin and, when the size changes, drops both buffers so ensureBuffer
     * allocates them at the new size on the next draw.
     */
    public void setViewport(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        if (w != bufferWidth || h != bufferHeight) {
            lineBuffer = null;
            frameBuffer = null;
        }
        bufferWidth = w;
        bufferHeight = h;
    }

    /**
     * Allocates lazily, and paintScene nulls frameBuffer after each composite, so every frame
     * starts from a new zero-filled buffer. The extra row (bufferHeight + 1) is spare space beyond
     * the visible area.
     */
    protected void ensureBuffer() {
        if (frameBuffer == null) {
            frameBuffer = new int[bufferWidth * (bufferHeight + 1)];
            if (useLineBuffer) {
                lineBuffer = new int[bufferWidth];
            }
        }
    }

    /**
     * Copies a palette-indexed image one to one into frameBuffer, clipped to the clip rectangle
     * and the buffer, and skips pixels whose palette value is 0. Unpacked pixel bytes are used as
     * signed indexes, so only values 0–127 are usable. Packed images index the palette with pair &
     * 0xf0 and pair & 0xf, so the palette must reach index 240.
     */
    public void drawTiledImage(Graphics g, byte[] pixels, boolean packed, int width, int height, int[] palette, int x,
            int y, boolean flipH, boolean flipV, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int rowOffset = 0;
        int colOffset = 0;
        int fullWidth = width;
        int fullHeight = height;
        int dstX = x + g.getTranslateX();
        int dstY = y + g.getTranslateY();
        int x0 = dstX - clipX;
        int y0 = dstY - clipY;
        int minX = clipLeft - clipX;
        int minY = clipTop - clipY;
        int maxX = clipRight - clipX;
        int maxY = clipBottom - clipY;

        if (minX < 0) minX = 0;
        if (maxX > bufferWidth) maxX = bufferWidth;
        if (minY < 0) minY = 0;
        if (maxY > bufferHeight) maxY = bufferHeight;

        // Clipping example: y0 = -3, minY = 0 and height = 10 give height 7, rowOffset 3 and y0 0,
        // so drawing starts at source row 3. Nothing is drawn once the visible height reaches
        // zero.
        if (y0 < minY) {
            if ((height += y0 - minY) <= 0) return;
            rowOffset = -(y0 - minY);
            y0 = minY;
        }
        if (y0 + height > maxY && (height = maxY - y0) <= 0) return;

        if (x0 < minX) {
            if ((width += x0 - minX) <= 0) return;
            colOffset = -(x0 - minX);
            x0 = minX;
        }
        if (x0 + width > maxX && (width = maxX - x0) <= 0) return;

        // skip is the distance from the end of one drawn row to the start of the next in
        // frameBuffer.
        int dstOffset = y0 * bufferWidth + x0;
        int skip = bufferWidth - width;
        ensureBuffer();

        // Flipping is applied after clipping, so the clipped rows and columns are counted from the
        // opposite edge of the source image. With flipV, the first drawn row is source row
        // fullHeight - 1 - rowOffset.
        if (flipV) {
            rowOffset = fullHeight - 1 - rowOffset;
        }
        if (flipH) {
            colOffset = fullWidth - 1 - colOffset;
        }

        if (packed) {
            // two 4-bit pixels per byte; a lone nibble at either edge is drawn separately
            boolean headFlag = (colOffset & 1) == 1;
            // The last drawn column is colOffset + width - 1; when colOffset + width is odd, that
            // column is the high nibble of a byte and is drawn alone. Example: colOffset 1, width
            // 4 gives a lone low nibble (pixel 1), one full pair (pixels 2–3) and a lone high
            // nibble (pixel 4).
            boolean tailFlag = (colOffset + width & 1) == 1;
            // Packed rows hold two pixels per byte and are rounded up, so a 5-pixel-wide image
            // uses 3 bytes per row.
            int rowLen = fullWidth + 1 >> 1;
            int pairCount;
            int step;
            // pairCount first counts every byte a row touches, and step is computed from that
            // count before the head and tail bytes are subtracted. Adding step at the end of a row
            // therefore lands on the next source row: in the example above, 3 bytes are read, so
            // step = rowLen - 3.
            if (!flipH) {
                pairCount = (colOffset & 1) + width + 1 >> 1;
                if (!flipV) {
                    step = rowLen - pairCount;
                } else {
                    step = -rowLen - pairCount;
                }
            } else {
                // Backwards reading starts at the flipped column. A start on an even column (high
                // nibble) and an end on an odd column (low nibble) become lone nibbles, which is
                // why both flags are inverted below.
                pairCount = 1 - (colOffset & 1) + width + 1 >> 1;
                step = (flipV ? -rowLen : rowLen) + pairCount;
                headFlag = !headFlag;
                tailFlag = !tailFlag;
            }
            int srcPos = rowOffset * rowLen + (colOffset >> 1);
            if (headFlag) {
                pairCount--;
            }
            if (tailFlag) {
                pairCount--;
            }
            if (!flipH) {
                for (int row = height; row > 0; row--) {
                    if (headFlag) {
                        int c;
                        // A lone head nibble is the low half of its byte; srcPos++ then moves to
                        // the first full pair.
                        if ((c = palette[pixels[srcPos++] & 0xf]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    for (int col = pairCount; col > 0; col--) {
                        byte pair = pixels[srcPos++];
                        int c;
                        if ((c = palette[pair & 0xf0]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                        if ((c = palette[pair & 0xf]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    if (tailFlag) {
                        int c;
                        // The lone tail pixel is the high nibble of the next byte, which is also
                        // counted in the row's byte total.
                        if ((c = palette[pixels[srcPos++] & 0xf0]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    dstOffset += skip;
                    srcPos += step;
                }
            } else {
                for (int row = height; row > 0; row--) {
                    if (headFlag) {
                        int c;
                        // Reading backwards, a lone head pixel is a high nibble, and each pair
                        // below is drawn low nibble first so screen columns keep the mirrored
                        // order.
                        if ((c = palette[pixels[srcPos--] & 0xf0]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    for (int col = pairCount; col > 0; col--) {
                        byte pair = pixels[srcPos--];
                        int c;
                        if ((c = palette[pair & 0xf]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                        if ((c = palette[pair & 0xf0]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    if (tailFlag) {
                        int c;
                        if ((c = palette[pixels[srcPos--] & 0xf]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    dstOffset += skip;
                    srcPos += step;
                }
            }
        } else {
            int step;
            if (!flipH) {
                if (!flipV) {
                    // After a forward row, srcPos has moved width pixels; step rewinds that and
                    // moves one source row down, or up when flipV is set (-fullWidth - width).
                    step = fullWidth - width;
                } else {
                    step = -fullWidth - width;
                }
            } else {
                // A backward row moves srcPos left by width, so step adds width back before moving
                // one row.
                step = (flipV ? -fullWidth : fullWidth) + width;
            }
            int srcPos = rowOffset * fullWidth + colOffset;
            if (!flipH) {
                for (int row = height; row > 0; row--) {
                    for (int col = width; col > 0; col--) {
                        int c;
                        if ((c = palette[pixels[srcPos++]]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    dstOffset += skip;
                    srcPos += step;
                }
            } else {
                for (int row = height; row > 0; row--) {
                    for (int col = width; col > 0; col--) {
                        int c;
                        if ((c = palette[pixels[srcPos--]]) != 0) {
                            frameBuffer[dstOffset] = c;
                        }
                        dstOffset++;
                    }
                    dstOffset += skip;
                    srcPos += step;
                }
            }
        }
        dirty = true;
    }

    /**
     * Draws a palette-indexed image scaled to dstW×dstH using 16.16 fixed-point stepping, with the
     * same clipping and transparency rules as drawTiledImage. Each destination pixel takes its
     * colour from the nearest source pixel to the left or above.
     */
    public void drawScaledImage(Graphics g, byte[] pixels, boolean packed, int width, int height, int[] palette, int x,
            int y, int dstW, int dstH, boolean flipH, boolean flipV, int clipLeft, int clipTop, int clipRight,
            int clipBottom) {
        int srcRow = 0;
        int srcCol = 0;

        // Returning here also avoids dividing by zero in the step calculations.
        if (dstW == 0 || dstH == 0) {
            return;
        }

        // 16.16 fixed-point source steps per destination pixel
        int stepY = height * 65536 / dstH;
        // Example: a 20-pixel-wide source drawn 40 wide gives stepX = 20 * 65536 / 40 = 32768,
        // half a source pixel per screen pixel, so each source column appears twice.
        int stepX = width * 65536 / dstW;
        int dstX = x + g.getTranslateX();
        int dstY = y + g.getTranslateY();
        int x0 = dstX - clipX;
        int y0 = dstY - clipY;
        int minX = clipLeft - clipX;
        int minY = clipTop - clipY;
        int maxX = clipRight - clipX;
        int maxY = clipBottom - clipY;

        if (minX < 0) minX = 0;
        if (maxX > bufferWidth) maxX = bufferWidth;
        if (minY < 0) minY = 0;
        if (maxY > bufferHeight) maxY = bufferHeight;

        if (y0 < minY) {
            if ((dstH += y0 - minY) <= 0) return;
            // Rows cut off at the top advance the source position by the same number of steps, so
            // the visible part keeps its scale.
            srcRow += (minY - y0) * stepY;
            y0 = minY;
        }
        if (y0 + dstH > maxY && (dstH = maxY - y0) <= 0) return;

        if (x0 < minX) {
            if ((dstW += x0 - minX) <= 0) return;
            srcCol += (minX - x0) * stepX;
            x0 = minX;
        }
        if (x0 + dstW > maxX && (dstW = maxX - x0) <= 0) return;

        int dstOffset = y0 * bufferWidth + x0;
        int skip = bufferWidth - dstW;

        if (flipH) {
            // Starts at the right-most sub-pixel of the last column. With width 4 and no clipping,
            // srcCol = (3 << 16) + 65535 selects pixel 3, and the negated stepX walks left.
            srcCol = (width - 1 << 16) + 65535 - srcCol;
            stepX = -stepX;
        }
        if (flipV) {
            srcRow = (height - 1 << 16) + 65535 - srcRow;
            stepY = -stepY;
        }

        ensureBuffer();

        if (packed) {
            int rowLen = width + 1 >> 1;
            for (int row = dstH; row > 0; row--) {
                int srcPos = (srcRow >> 16) * rowLen;
                int u = srcCol;
                for (int col = dstW; col > 0; col--) {
                    int c;
                    if ((u & 0x10000) == 0) {
                        // Bit 16 of u is the pixel's parity and u >> 17 its byte. For u = 3 << 16,
                        // byte 1's low nibble (pixel 3) is read; for u = 2 << 16, byte 1's high
                        // nibble is read.
                        c = palette[pixels[srcPos + (u >> 17)] & 0xf0];
                    } else {
                        c = palette[pixels[srcPos + (u >> 17)] & 0xf];
                    }
                    if (c != 0) {
                        frameBuffer[dstOffset] = c;
                    }
                    dstOffset++;
                    u += stepX;
                }
                srcRow += stepY;
                dstOffset += skip;
            }
        } else {
            for (int row = dstH; row > 0; row--) {
                int srcPos = (srcRow >> 16) * width;
                int u = srcCol;
                for (int col = dstW; col > 0; col--) {
                    int c;
                    if ((c = palette[pixels[srcPos + (u >> 16)]]) != 0) {
                        frameBuffer[dstOffset] = c;
                    }
                    dstOffset++;
                    u += stepX;
                }
                srcRow += stepY;
                dstOffset += skip;
            }
        }

        dirty = true;
    }

    public int getWidth() {
        return super.getWidth();
    }

    public void onLightChange(int index, boolean value) {
    }

    /**
     * Sets up the screen, the font bytes and the geometry of the loading screen. The progress bar
     * takes the middle third of the width, 20 pixels above the bottom; because getHeight returns
     * 127, progressY is 107. The button sits in the bottom-right corner.
     */
    public void initGame(GameMidlet m) throws IOException {
        initScreen(m);
        fontBytes = GameMidlet.loadResource(5);
        progressX = getWidth() / 3;
        progressY = getHeight() - 20;
        progressWidth = getWidth() / 3;
        progressHeight = 6;
        fillColor = 0x000000;
        strokeColor = 0xffffff;
        buttonX = getWidth() - 10;
        buttonY = getHeight() - 7;
        // Fills the two zero entries so codes -7 and -6 map to bits 0x4000 and 0x8000. onKeyBits
        // and handleCommand both use bit 0x4000.
        keyCodes[14] = -7;
        keyCodes[15] = -6;
        countFlags();
    }

    /**
     * Assigns option indexes and allocates flags. Only musicIndex is given a slot (0), and each
     * entry of extraNames adds one, so with no extra names flags has a single entry.
     */
    int countFlags() {
        int count = 0;
        musicIndex = count++;
        if (extraNames != null) {
            count += extraNames.length;
        }
        flags = new boolean[count];
        return count;
    }

    public boolean[] getFlags() {
        return flags;
    }

    /**
     * Reads the settings record, falling back to four '1' characters when it is missing. Only as
     * many characters as both the string and flags cover are applied, so a shorter record leaves
     * later flags false. setFlags then pushes every value through setOption so the side effects
     * and icons follow.
     */
    void loadFlags() {
        String s = midlet.readRecord("cfg");
        if (s == null) {
            s = "1111";
        }
        for (int i = 0; i < Math.min(s.length(), flags.length); i++) {
            flags[i] = s.charAt(i) == '1';
        }
        setFlags(flags);
    }

    /**
     * Writes one '1' or '0' per flag, in index order, which is the same layout loadFlags reads.
     */
    void saveFlags() {
        String s = "";
        for (int i = 0; i < flags.length; i++) {
            s += flags[i] ? '1' : '0';
        }
        midlet.writeRecord("cfg", s, true);
    }

    /**
     * Applies values from the highest index down. Music and sound effects switch each other off,
     * so when both are on, the lower index is applied last and wins.
     */
    public void setFlags(boolean[] values) {
        for (int i = values.length - 1; i >= 0; i--) {
            setOption(i, values[i]);
        }
    }

    /**
     * Stores the flag and mirrors it into the midlet's switches. Turning music or sound effects on
     * turns the other off through setOption, so the list icon updates too; turning either off
     * stops every player, because stopSounds ignores its kind argument.
     */
    public void setFlag(int index, boolean value) {
        flags[index] = value;
        if (index == musicIndex) {
            midlet.musicEnabled = value;
            if (value && sfxIndex != -1 && midlet.sfxEnabled) {
                setOption(sfxIndex, false);
            }
            if (!value) {
                stopSounds(1);
            }
        } else if (index == sfxIndex) {
            midlet.sfxEnabled = value;
            if (value && musicIndex != -1 && midlet.musicEnabled) {
                setOption(musicIndex, false);
            }
            if (!value) {
                stopSounds(0);
            }
        } else if (index == vibrateIndex) {
            midlet.vibrateEnabled = value;
        } else if (index == lightIndex) {
            midlet.lightEnabled = value;
            onLightChange(0, value);
        }
    }

    public boolean isFlagSet(int index) {
        return flags[index];
    }

    /**
     * Tries a packaged PNG named after the id in upper-case hex, such as id 224 giving "/_E0.png".
     * Any failure, including a missing file, falls back to the raw resource data. An IOException
     * is thrown only when both sources fail.
     */
    public Image loadImage(int id) throws IOException {
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception e) {
        }
        byte[] data = GameMidlet.loadResource(id);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }
        throw new IOException();
    }

    /**
     * Body of the loader and game threads. The loader in state 9 shows image 0 for four seconds
     * and then destroys the app; if that throws, it continues on the loading path. The first load
     * shows the splash and runs initResources, and the loader then repaints every 250 ms, toggling
     * blinkOn, until loadThread is replaced. The game thread frees the loading-screen images and
     * runs gameLoop.
     */
    public void runThread() {
        Thread thread = Thread.currentThread();
        if (thread == loadThread) {
            if (state == 9) {
                try {
                    splashImage = loadImage(0);
                    repaintScreen();
                    Thread.sleep(4000L);
                    midlet.destroyApp(true);
                    return;
                } catch (Exception e) {
                }
            }
            if (!splashDone) {
                showSplash();
                try {
                    initResources();
                    // Stays false when initResources throws, so the loader keeps showing the
                    // loading screen and keys are ignored there.
                    splashDone = true;
                } catch (Exception e) {
                }
                if (pauseCommand != null) {
                    addCommand(pauseCommand);
                }
            }
            while (Thread.currentThread() == loadThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }
                blinkOn = !blinkOn;
                repaintScreen();
            }
        } else if (thread == gameThread) {
            // Synchronized with paintFrame so the images are not dropped while a frame is being
            // painted.
            synchronized (this) {
                buttonImage = null;
                progressImage = null;
                System.gc();
            }
            gameLoop();
        }
    }

    /**
     * Stores a percentage and repaints at once. Example: progress 10 with progressWidth 40 fills
     * (10 - 1) * 40 / 100 = 3 pixels.
     */
    public void setProgress(int value) {
        this.progress = value;
        repaintScreen();
    }

    public void paintOverlay(Graphics graphics) {
    }

    private final void paintSplash(Graphics graphics) {
        if (splashImage != null) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the non-game screens. In state 7, it draws the splash plus either the progress bar
     * (still loading) or the progress-area patch and the blinking button (loaded). State 9 shows
     * only the splash, and any other state goes to the paintOverlay hook.
     */
    public synchronized void paintFrame(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (state == 7) {
            if (splashImage != null) {
                paintSplash(graphics);
            }
            if (splashDone) {
                if (progressImage != null) {
                    graphics.drawImage(progressImage, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                }
                paintButton(graphics);
            } else if (progress > 0) {
                graphics.setColor(fillColor);
                graphics.fillRect(progressX, progressY, (progress - 1) * progressWidth / 100, progressHeight);
                graphics.setColor(strokeColor);
                graphics.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        } else if (state == 9) {
            paintSplash(graphics);
        } else {
            paintOverlay(graphics);
        }
    }

    /**
     * While blinkOn is true and no resume command exists, draws a five-row triangle whose rows
     * shrink from 9 pixels to 1, with a stroke-coloured copy one pixel lower right. In the other
     * blink phase, the button patch cut from the splash is drawn over the same 10×10 area, which
     * erases the triangle.
     */
    public void paintButton(Graphics graphics) {
        if (blinkOn && resumeCommand == null) {
            for (int i = 0; i < 5; i++) {
                graphics.setColor(strokeColor);
                graphics.drawLine(buttonX + i + 1, buttonY + i + 1, buttonX + 9 - i, buttonY + i + 1);
                graphics.setColor(fillColor);
                graphics.drawLine(buttonX + i, buttonY + i, buttonX + 8 - i, buttonY + i);
            }
        } else if (buttonImage != null) {
            graphics.drawImage(buttonImage, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows image 0 for four seconds, then loads image 2 as the backdrop. It copies the parts of
     * that image that would sit under the progress bar and the button if it were centred on
     * screen, so paintFrame can restore those areas by drawing the copies. Any failure skips the
     * remaining steps.
     */
    public void showSplash() {
        try {
            splashImage = loadImage(0);
            repaintScreen();
            Thread.sleep(4000L);
        } catch (Exception e) {
        }
        try {
            splashImage = loadImage(2);
            progressImage = Image.createImage(progressWidth, progressHeight);
            progressImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - progressX,
                    (getHeight() - splashImage.getHeight()) / 2 - progressY, Graphics.TOP | Graphics.LEFT);
            buttonImage = Image.createImage(10, 10);
            buttonImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - buttonX,
                    (getHeight() - splashImage.getHeight()) / 2 - buttonY, Graphics.TOP | Graphics.LEFT);
            repaintScreen();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the midlet which state to enter when the game is paused, passing the default value.
     */
    public int getPauseState() {
        return midlet.getStartState(getDefaultValue());
    }

    /**
     * Game thread loop. When resuming after the canvas was hidden in state 2, it returns to the
     * menu unless restartRequested is set. Each frame measures the elapsed time, derives a 250 ms
     * blink phase, runs updateScene, clears keysPressed and repaints. An exception from
     * updateScene ends the loop, and so does replacing gameThread.
     */
    public void gameLoop() {
        lastTime = System.currentTimeMillis();
        if (pendingState == 2) {
            pendingState = -1;
            if (!restartRequested) {
                changeState(8);
                return;
            }
            restartRequested = false;
        }
        while (Thread.currentThread() == gameThread) {
            long currentTimeMillis = System.currentTimeMillis();
            // The delta is truncated to int before being widened again, then passed to updateScene
            // to advance animations.
            long delta = (int) (currentTimeMillis - lastTime);
            lastTime = currentTimeMillis;
            elapsedTime += delta;
            blinkOn = (elapsedTime / 250L & 1L) == 0L;
            if (quitRequested) {
                changeState(getPauseState());
                // Set after changeState, which overwrites nextState with the old state, so back
                // from the pause screen leads to state 1.
                nextState = 1;
                return;
            }
            try {
                updateScene(delta);
            } catch (Exception e) {
                return;
            }
            keysPressed = 0L;
            repaintScreen();
            try {
                // Sleeps for the rest of frameDelay but at least 5 ms. With frameDelay at zero or
                // less, the loop only yields and runs as fast as it can.
                if (frameDelay > 0) {
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - currentTimeMillis)));
                    continue;
                }
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Records whether the canvas itself is being shown, so hideNotify only reacts when the game
     * was visible.
     */
    public void showScreen(Displayable d) {
        Display display = Display.getDisplay(midlet);
        this.currentDisplayable = d;
        isCurrent = d == this;
        if (display != null) {
            display.setCurrent(d);
        }
    }

    /**
     * Switches the top-level screen. It first ends both worker loops by clearing their thread
     * fields and resets the key state. The old state becomes nextState for back commands. state is
     * written at the end of every path, and also before the loader starts in states 7 and 9,
     * because the new thread reads it at once.
     */
    public void changeState(int newState) {
        nextState = state;
        clearThreads();
        keysPressed = 0L;
        keysHeld = 0L;
        quitRequested = false;
        switch (newState) {
        case 1:
            if (pauseCommand != null) {
                removeCommand(pauseCommand);
                addCommand(resumeCommand);
            }
            // falls through to the main menu
        case 8:
            // State 1 also lands here after swapping the pause command for the resume command.
            splashImage = null;
            createMainMenu();
            showMainMenu();
            break;
        case 2:
            // Only the first start picks the scene: with no saved game, sceneState 22 offers the
            // start screen; otherwise onStart runs. hasSave as shown returns false.
            if (!started) {
                if (!hasSave()) {
                    setStartState();
                } else {
                    onStart();
                }
            }
            // From the game, a back command returns to the main menu.
            nextState = 8;
            showGame();
            started = true;
            gameThread = new Thread(this);
            gameThread.start();
            break;
        case 3:
            showStats();
            break;
        case 4:
            showHelp();
            break;
        case 5:
            showCredits();
            break;
        case 6:
            showSettings();
            break;
        case 7:
        case 9:
            showScreen(this);
            state = newState;
            loadThread = new Thread(this);
            loadThread.start();
            break;
        default:
            break;
        }
        state = newState;
    }

    public void onStart() {
    }

    /**
     * Hook called with the mapped bits of every key press. By default it forwards to onKeyBits.
     */
    public void onKeyPress(long keys) {
        onKeyBits(keys);
    }

    public void onKeyRelease(long keys) {
    }

    /**
     * On the loading screen any key opens the menu once loading has finished. In the game, bit
     * 0x4000 or 0x2000 (codes -7 or -12 by keyCodes) returns to the menu.
     */
    public void onKeyBits(long keys) {
        if (state == 7) {
            if (splashDone) {
                changeState(1);
            }
        } else if (state == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
            changeState(8);
        }
    }

    public long getKeyState() {
        return keysHeld;
    }

    /**
     * Builds the bit mask for a raw key code. Every keyCodes index that matches contributes its
     * keyBits bit, and matches at indexes 0–11 also contribute keyMasks[i]. Example: code 53
     * (index 5) gives 32 | 0x100000, which updateScene turns into event 94. An unknown code gives
     * 0, and the callers then do nothing.
     */
    int mapKey(int key) {
        int bits = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (key == keyCodes[i]) {
                bits |= keyBits[i];
            }
        }
        for (int i = 0; i < keyMasks.length; i++) {
            if (key == keyCodes[i]) {
                bits |= keyMasks[i];
            }
        }
        return bits;
    }

    /**
     * Records the bits in both masks before calling onKeyDown, so hooks see the updated keysHeld.
     */
    public void keyPressed(int key) {
        int bits = mapKey(key);
        this.keysPressed |= bits;
        keysHeld |= bits;
        if (bits != 0) {
            onKeyDown(bits);
        }
    }

    /**
     * Clears only the released key's bits. Other held keys stay set.
     */
    public void keyReleased(int key) {
        int bits = mapKey(key);
        keysHeld &= ~bits;
        if (bits != 0) {
            onKeyUp(bits);
        }
    }

    public void keyRepeated(int key) {
    }

    public void restartState() {
        changeState(nextState);
    }

    /**
     * Any loop that compares Thread.currentThread() with these fields stops at its next check.
     */
    public void clearThreads() {
        gameThread = null;
        loadThread = null;
    }

    /**
     * Called from showNotify. A loader state starts a new loader and clears pendingState. A game
     * state starts a game thread only if none exists, and leaves pendingState at 2 so gameLoop can
     * send the game to the menu.
     */
    public void resumeThreads() {
        if (pendingState == 7 || pendingState == 9) {
            loadThread = new Thread(this);
            loadThread.start();
            pendingState = -1;
        } else if (pendingState == 2 && gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Stops the worker loops when the canvas goes into the background and remembers which state to
     * restore.
     */
    public void hideNotify() {
        if (isCurrent) {
            clearThreads();
            pendingState = state;
            isCurrent = false;
        }
    }

    public String getString(int id) {
        return midlet.getText(id);
    }

    /**
     * Turns the pause and resume commands into the same 0x4000 key bit that onKeyBits handles.
     */
    public void handleCommand(Command command, Displayable displayable) {
        if (command == resumeCommand || command == pauseCommand) {
            onKeyBits(16384L);
        }
    }

    /**
     * Sizes the player pool at 5 slots, allows one prefetched player at a time, keeps evicted
     * Player objects for reuse and budgets 32000 bytes of cached sound data.
     */
    public void startApp(GameMidlet m) throws IOException {
        initGame(m);
        midlet = m;
        growPlayers(5);
        maxPlayers = 1;
        keepPlayers = true;
        maxSoundBytes = 32000;
    }

    public void playSound(int kind, int soundId, int loopCount, boolean releaseOnEnd) {
        playSoundVolume(kind, soundId, loopCount, releaseOnEnd, 100);
    }

    /**
     * Plays a sound once the matching switch allows it: kind 0 needs sound effects on, kinds 1 and
     * above need music on. Any sound already playing is stopped first, so only one plays at a
     * time. Failures to load or start are ignored, and the volume control is used only if the
     * player offers one.
     */
    public void playSoundVolume(int kind, int soundId, int loopCount, boolean releaseOnEnd, int volume) {
        if ((kind == 0 && !midlet.sfxEnabled) || (kind >= 1 && !midlet.musicEnabled)
                || (!midlet.sfxEnabled && !midlet.musicEnabled)) {
            return;
        }
        try {
            stopAllSounds();
            int slot = loadSound(soundId);
            playerLoop[slot] = releaseOnEnd;
            players[slot].setLoopCount(loopCount);
            try {
                ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
            }
            try {
                // Rewinds a cached player so a repeated sound starts from the beginning.
                players[slot].setMediaTime(0L);
            } catch (MediaException e) {
            }
            players[slot].start();
            playerUsage[slot]++;
            playing = true;
        } catch (Exception e) {
        }
    }

    /**
     * Stops every player in the pool whatever kind is passed, and clears playing.
     */
    public void stopSounds(int kind) {
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
        playing = false;
    }

    public void stopAllSounds() {
        stopSounds(0);
    }

    /**
     * Media event callback. When a player ends, stops, loses its device or closes, its slot is
     * released if it was flagged releaseOnEnd. A STOPPED event also comes from stopAllSounds, so a
     * flagged sound is released when another sound replaces it.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(DEVICE_UNAVAILABLE)
                || event.equals(CLOSED)) {
            int i;
            for (i = 0; i < playerCount && players[i] != player; i++) {
            }
            if (i < playerCount && playerLoop[i]) {
                playerLoop[i] = false;
                releaseSound(playerIds[i]);
            }
            playing = false;
        }
    }

    /**
     * Returns a slot whose player is ready to start. The byte data is cached per slot, the Player
     * is created once per slot, and the player is prefetched within the budget. Without a packed
     * resource, it tries "/_<HEX>.<ext>" for each extension in turn; for example, id 192 tries
     * "/_C0.mid" first, and the matching index becomes the format. A packed resource takes its
     * format from getResourceType() - 3.
     */
    public int loadSound(int id) throws MediaException, IOException {
        int slot = findPlayerSlot(id);
        if (slot == -1) {
            slot = allocPlayerSlot();
            playerIds[slot] = (short) id;
            playerUsage[slot] = 0;
        }
        if (playerStreams[slot] == null) {
            byte[] bs = GameMidlet.loadResource(id);
            int format;
            if (bs == null) {
                for (format = 0; format < MEDIA_EXTENSIONS.length; format++) {
                    bs = GameMidlet.readResourceFile("/_" + Integer.toHexString(id).toUpperCase() + "."
                            + MEDIA_EXTENSIONS[format]);
                    if (bs != null) {
                        break;
                    }
                }
                if (bs == null) {
                    throw new IOException();
                }
            } else {
                format = midlet.getResourceType() - 3;
            }
            loadedBytes += bs.length;
            playerStreams[slot] = new ByteArrayInputStream(bs);
            playerFormats[slot] = format;
        }
        // Rewinds the cached ByteArrayInputStream, which a previous player may have read to the
        // end.
        playerStreams[slot].reset();
        if (players[slot] == null) {
            players[slot] = Manager.createPlayer(playerStreams[slot], MIME_TYPES[playerFormats[slot]]);
            players[slot].addPlayerListener(this);
        }
        prefetchPlayer(slot);
        return slot;
    }

    /**
     * Closes the slot's player and frees the slot by resetting its id to 0. The used count shrinks
     * only when the last slot is freed, so gaps remain for allocPlayerSlot to reuse.
     */
    public void releaseSound(int id) {
        int slot = findPlayerSlot(id);
        if (slot != -1) {
            try {
                closePlayer(slot, false);
                playerStreams[slot] = null;
                playerIds[slot] = 0;
                if (slot == playerCount - 1) {
                    playerCount--;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces all six slot arrays with arrays of the new capacity. Only the first playerCount
     * entries are copied.
     */
    private void growPlayers(int capacity) {
        Player[] oldPlayers = players;
        boolean[] oldLoop = playerLoop;
        short[] oldIds = playerIds;
        short[] oldUsage = playerUsage;
        InputStream[] oldStreams = playerStreams;
        int[] oldFormats = playerFormats;
        players = new Player[capacity];
        playerIds = new short[capacity];
        playerLoop = new boolean[capacity];
        playerUsage = new short[capacity];
        playerStreams = new InputStream[capacity];
        playerFormats = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldLoop, 0, playerLoop, 0, playerCount);
            System.arraycopy(oldIds, 0, playerIds, 0, playerCount);
            System.arraycopy(oldUsage, 0, playerUsage, 0, playerCount);
            System.arraycopy(oldStreams, 0, playerStreams, 0, playerCount);
            System.arraycopy(oldFormats, 0, playerFormats, 0, playerCount);
        }
        playerCapacity = capacity;
    }

    /**
     * Linear search of the used slots by sound id; -1 when the id is not loaded.
     */
    private int findPlayerSlot(int id) {
        int i;
        for (i = 0; i < playerCount && playerIds[i] != id; i++) {
        }
        if (i < playerCount) {
            return i;
        }
        return -1;
    }

    /**
     * Reuses the first slot whose id is 0 or less. Otherwise it appends a slot, growing the arrays
     * by 5 when they are full. The caller must store the new id, or the slot still looks free.
     */
    private int allocPlayerSlot() {
        int i;
        for (i = 0; i < playerCount && playerIds[i] > 0; i++) {
        }
        if (i == playerCount) {
            if (playerCount == playerCapacity) {
                growPlayers(playerCapacity + 5);
            }
            playerCount++;
        }
        return i;
    }

    /**
     * Does nothing for a player that is already prefetched or started. Otherwise it evicts the
     * least-used other player while the prefetched count is at maxPlayers or the byte budget is
     * exceeded. It gives up without prefetching if nothing can be evicted. Example with maxPlayers
     * 1: prefetched player A is deallocated, activePlayers drops to 0, and then B is prefetched,
     * bringing it back to 1.
     */
    private void prefetchPlayer(int slot) {
        int state = players[slot].getState();
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            // evict the least used prefetched players while over the player or byte budget
            while (activePlayers >= maxPlayers || loadedBytes > maxSoundBytes) {
                int victim = -1;
                int bestUsage = Integer.MAX_VALUE;
                for (int i = 0; i < playerCount; i++) {
                    if (slot != i && players[i] != null) {
                        int otherState = players[i].getState();
                        // While over the byte budget, any other loaded player qualifies for
                        // eviction, not just prefetched ones, so memory can be reclaimed.
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED
                                || loadedBytes > maxSoundBytes) && playerUsage[i] < bestUsage) {
                            victim = i;
                            bestUsage = playerUsage[i];
                        }
                    }
                }
                if (victim == -1) {
                    return;
                }
                closePlayer(victim, keepPlayers);
            }
            try {
                players[slot].prefetch();
                activePlayers++;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Releases a slot's player and keeps activePlayers in step with it. Over budget, keep is
     * forced false, the Player is closed and its stream dropped. available() after reset is the
     * stream's full length, so loadedBytes falls by exactly the cached size, and loadSound reloads
     * the data next time.
     */
    private void closePlayer(int slot, boolean keep) {
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            activePlayers--;
        }
        if (loadedBytes > maxSoundBytes) {
            keep = false;
        }
        if (keep) {
            try {
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception e) {
            }
        } else {
            players[slot].close();
            players[slot] = null;
        }
        if (loadedBytes > maxSoundBytes) {
            try {
                playerStreams[slot].reset();
                loadedBytes -= playerStreams[slot].available();
                playerStreams[slot] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds everything the menus need. Sound and geometry come first through startApp, then the
     * commands, labels, option form, menu icons (null where an image is missing), help form and
     * about form. commandAction compares the selected menu text with these label fields using ==,
     * so the menu must be built from these same String objects.
     */
    public void loadResources(GameMidlet m) throws IOException {
        startApp(m);
        createCommands();
        resumeLabel = m.getText(0);
        helpLabel = m.getText(2);
        settingsLabel = m.getText(19);
        scoresLabel = m.getText(1);
        exitLabel = m.getText(9);
        optionsLabel = m.getText(40);
        createOptionsForm();
        menuIcons = new Image[7];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImageSafe(6 + i);
        }
        createHelpForm(m.getText(200));
        creditsLabel = m.getText(10);
        aboutForm = new Form(m.getText(10));
        // The about text is text 42 followed by the MIDlet-Version property from the application
        // descriptor.
        aboutForm.append(m.getText(42) + m.getAppProperty("MIDlet-Version") + "\n(2004/08/26 15:01h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand);
    }

    public void createOptionsForm() {
        optionsForm = new Form(midlet.getText(40));
        optionsForm.append(midlet.getText(41));
        optionsForm.addCommand(optionsCommand);
        optionsForm.addCommand(exitCommand);
        optionsForm.setCommandListener(this);
    }

    /**
     * Exit and back share one label but are separate Command objects, so commandAction can tell
     * the option form's exit from an ordinary back.
     */
    public void createCommands() {
        optionsCommand = new Command(midlet.getText(35), Command.OK, 0);
        exitCommand = new Command(midlet.getText(12), Command.BACK, 0);
        backCommand = new Command(midlet.getText(12), Command.BACK, 0);
    }

    /**
     * Rebuilt on every visit because the first entry and the extra entries depend on whether a
     * game has started. The first label is text 0 once started, 13 when a save exists, and 31
     * otherwise.
     */
    public void createMainMenu() {
        boolean hasSaveGame = hasSave();
        mainMenu = new List(midlet.getText(201), List.IMPLICIT);
        continueLabel = midlet.getText(started ? 0 : hasSaveGame ? 13 : 31);
        mainMenu.append(continueLabel, menuIcons[0]);
        Vector vector = getExtraItems();
        if (vector != null) {
            // entries come in triples: label, icon, visibility bits (1 = before start, 2 = while started)
            for (int i = 0; i < vector.size() / 3; i++) {
                // Example: a visibility of 3 shows the entry both before and after the game
                // starts, and 2 shows it only while started.
                int visibility = ((Integer) vector.elementAt(i * 3 + 2)).intValue();
                if ((!started && (visibility & 1) == 1) || (started && (visibility & 2) == 2)) {
                    mainMenu.append((String) vector.elementAt(i * 3), (Image) vector.elementAt(i * 3 + 1));
                }
            }
        }
        mainMenu.append(helpLabel, menuIcons[1]);
        mainMenu.append(settingsLabel, menuIcons[2]);
        mainMenu.append(creditsLabel, menuIcons[1]);
        mainMenu.append(exitLabel, menuIcons[4]);
        mainMenu.setCommandListener(this);
        if (extraCommand != null) {
            mainMenu.addCommand(extraCommand);
        }
    }

    /**
     * Hook for extra menu entries, returned as label, icon, visibility triples. Returning null
     * adds none.
     */
    public Vector getExtraItems() {
        return null;
    }

    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists the midlet's scores as numbered lines such as "1. name 120", one per scoreCount entry.
     */
    public void showStats() {
        Form form = new Form(midlet.getText(1));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < midlet.scoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(midlet.scoreNames[i]);
            buffer.append(" ");
            buffer.append(midlet.scoreValues[i]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(backCommand);
        form.setCommandListener(this);
        showScreen(form);
    }

    public void createHelpForm(String text) {
        helpForm = new Form(midlet.getText(2));
        helpForm.append(text);
        helpForm.setCommandListener(this);
        helpForm.addCommand(backCommand);
    }

    public void showMainMenu() {
        showScreen(mainMenu);
    }

    public void showGame() {
        showScreen(this);
    }

    public void showHelp() {
        showScreen(helpForm);
    }

    public void showCredits() {
        showScreen(aboutForm);
    }

    /**
     * Builds the settings list in the same order the flag indexes are assigned, so a list position
     * equals a flag index. setFlags then runs every flag through setOption to put the on or off
     * icon on each row.
     */
    public void showSettings() {
        settingsList = new List(midlet.getText(19), List.IMPLICIT);
        if (musicIndex != -1) {
            settingsList.append(midlet.getText(3), null);
        }
        if (sfxIndex != -1) {
            settingsList.append(midlet.getText(4), null);
        }
        if (vibrateIndex != -1) {
            settingsList.append(midlet.getText(5), null);
        }
        if (lightIndex != -1) {
            settingsList.append(midlet.getText(6), null);
        }
        if (extraNames != null) {
            for (int i = 0; i < extraNames.length; i++) {
                settingsList.append(extraNames[i], null);
            }
        }
        settingsList.setCommandListener(this);
        settingsList.addCommand(backCommand);
        setFlags(flags);
        showScreen(settingsList);
    }

    /**
     * Applies a flag and, when the settings list exists, swaps the row's icon: menuIcons[6] for on
     * and menuIcons[5] for off.
     */
    public void setOption(int index, boolean value) {
        setFlag(index, value);
        if (settingsList != null) {
            String string = settingsList.getString(index);
            settingsList.set(index, string, value ? menuIcons[6] : menuIcons[5]);
        }
    }

    public void onMenuItem(String s) {
    }

    /**
     * Handles commands from every form and list. The back and exit commands go to nextState, and
     * the options command either forces the start screen and resumes the game, or opens the menu.
     * A selection in the settings list toggles that flag, and a main-menu selection is matched
     * against the label fields by reference, with unknown entries going to onMenuItem.
     */
    public void commandAction(Command command, Displayable displayable) {
        handleCommand(command, displayable);
        if (command == backCommand || command == exitCommand) {
            startTask(nextState);
        } else if (command == optionsCommand) {
            if (displayable == optionsForm) {
                // Sets sceneState 22 before starting, so the continue or new-game prompt appears
                // even when a game had already started.
                setStartState();
                startTask(2);
            } else {
                changeState(1);
            }
        }
        if (displayable == settingsList && command == List.SELECT_COMMAND) {
            int selectedIndex = settingsList.getSelectedIndex();
            setOption(selectedIndex, !isFlagSet(selectedIndex));
        } else if (displayable == mainMenu) {
            String string = mainMenu.getString(mainMenu.getSelectedIndex());
            if (string == continueLabel) {
                startTask(2);
            } else if (string == optionsLabel) {
                nextState = 1;
                showScreen(optionsForm);
            } else if (string == helpLabel) {
                startTask(4);
            } else if (string == scoresLabel) {
                startTask(3);
            } else if (string == creditsLabel) {
                startTask(5);
            } else if (string == settingsLabel) {
                startTask(6);
            } else if (string == exitLabel) {
                changeState(9);
            } else {
                onMenuItem(string);
            }
        }
    }

    /**
     * Runs changeState on a new thread instead of inside the command callback, passing the target
     * through pendingAction.
     */
    void startTask(int action) {
        pendingAction = action;
        actionThread = new Thread(this);
        actionThread.start();
    }

    /**
     * Single entry point for all threads. A thread that is the current actionThread performs one
     * state change; any other thread goes to runThread, which decides between the loader and game
     * roles.
     */
    public void run() {
        if (Thread.currentThread() == actionThread) {
            changeState(pendingAction);
        } else {
            runThread();
        }
    }

    public void initFrom(GameMidlet m) throws IOException {
        loadResources(m);
    }

    /**
     * Constructor-time setup: the menus and sound come first through initFrom, then the fixed-size
     * tables. Verb lists hold 15 buffers, inventory lists 20, and there are 6 sprites and 3
     * timers. The StringBuffers inside these arrays are created later in initResources.
     */
    public void initBuffers(GameMidlet m) throws IOException {
        initFrom(m);
        entryOffsets = new int[2];
        entryNames = new String[2];
        slotCounts = new byte[2];
        textBuf = new StringBuffer();
        msgBuf = new StringBuffer();
        invRecord = new StringBuffer();
        pendingRoom = new StringBuffer();
        timerIds = new byte[3];
        timerStart = new long[3];
        timerTargets = new String[3];
        spriteNames = new String[6];
        spriteIds = new short[6];
        spriteX = new short[6];
        spriteY = new short[6];
        spriteNums = new byte[6];
        spriteState = new byte[6];
        spriteShown = new boolean[6];
        animFrozen = new boolean[5];
        menuLines = new StringBuffer[20];
        itemCounts = new byte[6];
        lookItems = new StringBuffer[15];
        useItems = new StringBuffer[15];
        walkItems = new StringBuffer[15];
        takeItems = new StringBuffer[15];
        talkItems = new StringBuffer[15];
        invItems = new StringBuffer[2][20];
        dialogLines = new Vector();
        itemWidths = new int[6];
    }

    public boolean hasSave() {
        return false;
    }

    /**
     * Runs a procedure and, once the script has ended rather than suspended, reacts to phase. In
     * phase 0, no action ran, and text 548 is queued. Phase 2 means look with no action, and text
     * 547 is queued. Phase 3 retries an inventory-on-inventory use with the two item names
     * swapped, so using A on B falls back to B on A's script. phase is reset before the retry, so
     * a second miss shows text 548.
     */
    public void runScene(String s) {
        runSceneScript(s);
        if (!inScript) {
            switch (phase) {
            case 0:
                msgBuf.setLength(0);
                msgBuf.append(getString(548));
                msgReady = 1;
                break;
            case 1:
                phase = 0;
                break;
            case 2:
                msgBuf.setLength(0);
                msgBuf.append(getString(547));
                msgReady = 1;
                phase = 0;
                break;
            case 3:
                String swap = argNames[2];
                argNames[2] = argNames[3];
                argNames[3] = swap;
                selectItem(argNames[2], 1);
                phase = 0;
                runScene(targetScript);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Makes a room (kind 0) or object (kind 1) the current script entry: it finds its packed code,
     * loads the bank header and records where the body starts. If the name is not found, selCode
     * keeps its previous value and the last entry is reloaded under the new name. Only rooms
     * update currentRoom, which the save record stores.
     */
    public void selectItem(String name, int kind) {
        if (kind == 0) {
            for (int i = 0; i < roomCount; i++) {
                if (roomNames[i].equals(name)) {
                    selCode = roomCodes[i];
                    currentRoom = i;
                    break;
                }
            }
        } else if (kind == 1) {
            for (int i = 0; i < objectCount; i++) {
                if (objectNames[i].equals(name)) {
                    selCode = objectCodes[i];
                    break;
                }
            }
        }
        entryNames[kind] = name;
        readScriptHeader();
        entryOffsets[kind] = scriptPos;
        entryIndex = kind;
    }

    /**
     * Decodes selCode and reads the entry header. Example: 0x4123 gives bank 1 and offset 0x123,
     * while a code carrying 0x100000 is in bank 5. The header is a count byte followed, for each
     * procedure, by a procNameTable index and a little-endian 16-bit offset, so bytes [1, 5, 0x40,
     * 0x01] declare procedure 5 at offset 0x140.
     */
    public void readScriptHeader() {
        int bank = currentBank;
        scriptPos = selCode & 0x3fff;
        // the two top bits of the offset select the bank; flag bits mark banks 4 and 5
        byte newBank;
        // Banks 0 to 3 come from bits 14–15 of the code. The two flag bits override them and
        // select banks 4 and 5.
        if ((selCode & 0x10000) != 65536 && (selCode & 0x100000) != 1048576) {
            newBank = (byte) ((selCode & 0xffff) >> 14);
        } else {
            newBank = 4;
            if ((selCode & 0x100000) == 1048576) {
                newBank = 5;
            }
        }
        if (bank != newBank) {
            currentBank = newBank;
            scriptData = GameMidlet.loadResource(48 + currentBank);
        }
        entryProcCount = scriptData[scriptPos++];
        procCount = 0;
        for (int i = 0; i < entryProcCount; i++) {
            procNames[procCount] = procNameTable[scriptData[scriptPos++]];
            procOffsets[procCount] = (short) (scriptData[scriptPos++] & 0xff);
            procOffsets[procCount] = (short) (procOffsets[procCount] | (scriptData[scriptPos++] & 0xff) << 8);
            procCount++;
        }
    }

    public void setCaption(String text) {
        if (!text.equals(caption)) {
            caption = text;
        }
    }

    /**
     * Creates the animation layer for a sprite slot, hidden until started, and links the slot to
     * it through layerMap. If creation throws, the maps stay unchanged and the slot keeps -1.
     */
    public void addLayer(byte layerId, byte slot, byte animation) {
        try {
            layers[layerCursor] = SpriteLayer.create(this, layerId);
            layers[layerCursor].setVisible(false);
            layerMap[slot] = layerCursor++;
            layerAnims[slot] = animation;
            layerTotal++;
        } catch (Exception e) {
        }
    }

    public int getDefaultValue() {
        return 0;
    }

    byte readScriptByte() {
        return scriptData[scriptPtr++];
    }

    /**
     * Pre-increment: stackTop always points at the last written byte, and popByte reads it before
     * decrementing.
     */
    void pushByte(byte value) {
        stack[++stackTop] = value;
    }

    byte popByte() {
        return stack[stackTop--];
    }

    /**
     * Reads a one-byte operand as a type-6 value, which opcodes 2 and 17 use as a variable index.
     */
    GameSettings readImmediate() {
        GameSettings value = new GameSettings();
        value.type = 6;
        value.byteValue = readScriptByte();
        return normalizeValue(value);
    }

    /**
     * Pops one typed value: the type byte first, then its payload. Types 1, 6 and 10 have one
     * byte, type 4 has four bytes (least significant on top), type 3 is a zero-terminated string
     * and types 16–42 are length-prefixed literals. Other types carry no payload. The result is
     * normalized so its byte, boolean and text views agree.
     */
    GameSettings popValue() {
        GameSettings value = new GameSettings();
        value.type = popByte();
        if (value.type == 3) {
            // zero-terminated string
            for (int c = stack[stackTop--] & 0xff; c != 0; c = stack[stackTop--] & 0xff) {
                // pushValue stores a string's first character on top, so popping rebuilds it in
                // order until the zero byte.
                value.text.append((char) c);
            }
        } else if (value.type >= 16 && value.type <= 42) {
            // length-prefixed string literal
            int length = (value.type - 16 << 8) + (popByte() & 0xff);
            // Example: type 17 with a length byte of 5 gives (1 << 8) + 5 = 261 bytes, stored
            // below the length byte in their original order.
            value.text.append(new String(stack, stackTop - length + 1, length));
            stackTop -= length;
        } else {
            switch (value.type) {
            case 1:
            case 6:
            case 10:
                value.byteValue = popByte();
                break;
            case 4: {
                int bits = 0;
                for (int i = 0; i < 4; i++) {
                    bits += (popByte() & 0xff) << 8 * i;
                }
                value.boolValue = bits != 0;
                break;
            }
            default:
                break;
            }
        }
        return normalizeValue(value);
    }

    /**
     * Pushes a value so that popValue can read it back: first the payload, then the type byte on
     * top. Strings are pushed as a zero byte followed by characters from last to first, keeping
     * only the low 8 bits of each. A boolean becomes four bytes, the most significant first, so
     * true pushes 0, 0, 0, 1.
     */
    void pushValue(GameSettings value) {
        GameSettings normalized = normalizeValue(value);
        if (normalized.type == 3) {
            pushByte((byte) 0);
            for (int length = normalized.text.length(); length > 0; length--) {
                stack[++stackTop] = (byte) (normalized.text.charAt(length - 1) & 0xff);
            }
        } else {
            switch (normalized.type) {
            case 1:
            case 6:
            case 10:
                pushByte(normalized.byteValue);
                break;
            case 4: {
                int bits = normalized.boolValue ? 1 : 0;
                int n = 0;
                while (n < 4) {
                    pushByte((byte) ((bits & ~0xffffff) >> 24));
                    n++;
                    bits <<= 8;
                }
                break;
            }
            default:
                break;
            }
        }
        pushByte(normalized.type);
    }

    /**
     * Rebuilds one view of a variable from the other: a byte variable (type 1) derives its boolean
     * as non-zero, and a boolean variable (type 4) derives its byte as 0 or 1.
     */
    public void refreshVariable(int i) {
        switch (varTypes[i]) {
        case 1:
            varBools[i] = varValues[i] != 0;
            break;
        case 4:
            varValues[i] = (byte) (varBools[i] ? 1 : 0);
            break;
        default:
            break;
        }
    }

    /**
     * Fills the derived views for a value's type. Example: type 1 with byte 5 becomes true with
     * text "5". Type 3 is true only for the exact text "true". Type 10 has only a text form.
     * Literal types 16–42 are left as they are.
     */
    GameSettings normalizeValue(GameSettings value) {
        switch (value.type) {
        case 1:
            value.boolValue = value.byteValue != 0;
            value.text.setLength(0);
            value.text.append(value.byteValue);
            break;
        case 3:
            value.boolValue = value.text.toString().equals("true");
            value.byteValue = 0;
            break;
        case 4:
            value.byteValue = (byte) (value.boolValue ? 1 : 0);
            if (value.boolValue) {
                value.text.setLength(0);
                value.text.append("true");
                break;
            }
            value.text.setLength(0);
            value.text.append("false");
            break;
        case 10:
            value.text.setLength(0);
            value.text.append(value.byteValue);
            break;
        default:
            break;
        }
        return value;
    }

    /**
     * Bytecode interpreter. A fresh call looks up procedure s in the current entry (an empty name
     * starts at the entry body); a suspended call resumes at scriptPtr whatever s is. It returns
     * at opcode 21, at an unlisted opcode, or after opcodes 214, 239 and 245 unless the next byte
     * is 21, leaving inScript true so the next runScene resumes there. Entering with "on_enter"
     * saves the game first.
     */
    public void runSceneScript(String s) {
        spareValue = new GameSettings();
        left = new GameSettings();
        right = new GameSettings();
        result = new GameSettings();
        if (!inScript) {
            jumped = false;
            timerAdded = false;
            // Procedure names are compared after trimming. If none matches, jumped stays false and
            // the loop below returns at once without running anything.
            if (!s.equals("")) {
                int i = 0;
                while (true) {
                    if (i >= procCount) {
                        break;
                    }
                    if (procNames[i].trim().equals(s.trim())) {
                        scriptPtr = entryOffsets[entryIndex] + procOffsets[i];
                        jumped = true;
                        break;
                    }
                    i++;
                }
            } else {
                scriptPtr = entryOffsets[entryIndex];
                jumped = true;
            }
        }
        if (s.equals("on_enter")) {
            saveState();
        }
        while (true) {
            if (!jumped && !inScript) {
                return;
            }
            inScript = true;
            int op = readScriptByte() & 0xff;
            // Opcodes 37–63 copy an inline string onto the stack. Opcodes 208 and above are scene
            // actions that mostly set phase to 1. The remaining opcodes work on values.
            if (op >= 37 && op <= 63) {
                // inline string literal copied onto the stack
                int high = op - 37 << 8;
                // Example: opcode 38 with low byte 5 copies 256 + 5 = 261 bytes, then pushes 5 and
                // the type 38 - 21 = 17, which popValue reads back as a 261-byte literal.
                int low = readScriptByte() & 0xff;
                System.arraycopy(scriptData, scriptPtr, stack, ++stackTop, high + low);
                scriptPtr += high + low;
                stackTop += high + low - 1;
                pushByte((byte) (low & 0xff));
                pushByte((byte) (op - 21 & 0xff));
                continue;
            }
            if (op >= 208 && op <= 255) {
                switch (op - 208) {
                case 0:
                    pushRoomName();
                    phase = 1;
                    continue;
                case 2:
                    addTimer();
                    phase = 1;
                    continue;
                case 3:
                    goToRoom();
                    phase = 1;
                    continue;
                case 4:
                    gameEnded = true;
                    phase = 1;
                    continue;
                case 5:
                    setDialogText();
                    phase = 1;
                    continue;
                case 6:
                    setMessageText();
                    phase = 1;
                    // When the next opcode is the end opcode, the loop continues so the script
                    // finishes normally instead of suspending just before its end.
                    if (scriptData[scriptPtr] != 21) {
                        return;
                    }
                    continue;
                case 7:
                    loadBackground();
                    phase = 1;
                    continue;
                case 8:
                    defineSprite();
                    phase = 1;
                    continue;
                case 9:
                    showSprite();
                    phase = 1;
                    continue;
                case 10:
                    System.out.println("->Run->: HideVPOverlay");
                    hideSprite();
                    phase = 1;
                    continue;
                case 11:
                    System.out.println("->Run->: GetObj");
                    pushTargetName();
                    continue;
                case 12:
                    System.out.println("->Run->: GetInvObj");
                    pushInvName();
                    continue;
                case 13:
                    insertWalk();
                    phase = 1;
                    continue;
                case 14:
                    removeWalk();
                    phase = 1;
                    continue;
                case 15:
                    insertLook();
                    phase = 1;
                    continue;
                case 16:
                    removeLook();
                    phase = 1;
                    continue;
                case 17:
                    insertUse();
                    phase = 1;
                    continue;
                case 18:
                    removeUse();
                    phase = 1;
                    continue;
                case 19:
                    insertTake();
                    phase = 1;
                    continue;
                case 20:
                    removeTake();
                    phase = 1;
                    continue;
                case 21:
                    insertLookCopy();
                    phase = 1;
                    continue;
                case 22:
                    removeLookCopy();
                    phase = 1;
                    continue;
                case 23:
                    insertTalk();
                    phase = 1;
                    continue;
                case 24:
                    removeTalk();
                    phase = 1;
                    continue;
                case 25:
                    insertInvItem();
                    phase = 1;
                    continue;
                case 26:
                    removeInvItem();
                    phase = 1;
                    continue;
                case 27:
                    System.out.println("->Run->: SetFirstAnimFrame");
                    showFirstFrame();
                    phase = 1;
                    continue;
                case 28:
                    System.out.println("->Run->: SetLastAnimFrame");
                    showLastFrame();
                    phase = 1;
                    continue;
                case 31:
                    System.out.println("->Run->: StartAnim");
                    startAnim();
                    phase = 1;
                    if (scriptData[scriptPtr] != 21) {
                        return;
                    }
                    continue;
                case 32:
                    System.out.println("->Run->:StopAnim");
                    stopAnim();
                    phase = 1;
                    continue;
                case 35:
                    System.out.println("->Run->: SetChar");
                    setChar();
                    phase = 1;
                    continue;
                case 36:
                    System.out.println("->Run->: SetSprite2");
                    setSprite();
                    phase = 1;
                    continue;
                // Makes the scene wait for the popped sprite slot's animation. State 32 switches
                // to 33 while waitSprite is set.
                case 37: {
                    byte sprite = popValue().byteValue;
                    phase = 1;
                    waitSprite = sprite;
                    if (scriptData[scriptPtr] != 21) {
                        return;
                    }
                    continue;
                }
                case 38:
                    System.out.println("->Run->: SetVPOFront");
                    setFrontFlag();
                    phase = 1;
                    continue;
                case 39:
                    System.out.println("->Run->: PlaySound");
                    playSfx();
                    phase = 1;
                    continue;
                default:
                    continue;
                }
            }
            switch (op) {
            case 2:
                // Load variable: pushes the variable named by the operand with its stored type, so
                // a boolean variable pushes four payload bytes and a byte variable one.
                left = readImmediate();
                result.boolValue = varBools[left.byteValue];
                result.byteValue = varValues[left.byteValue];
                result.type = varTypes[left.byteValue];
                pushValue(result);
                continue;
            case 4:
                // Store: pops the value, then the target, and copies all three views only when the
                // target is a type-6 variable reference pushed by opcode 36.
                left = popValue();
                right = popValue();
                if (right.type == 6) {
                    varBools[right.byteValue] = left.boolValue;
                    varValues[right.byteValue] = left.byteValue;
                    varTypes[right.byteValue] = left.type;
                }
                continue;
            case 9:
                pushValue(spareValue);
                continue;
            case 10:
                spareValue = popValue();
                continue;
            case 11:
                // Converts to boolean in place: a byte value becomes true when non-zero, and other
                // types keep the boolean their normalization gave them.
                left = popValue();
                result = left;
                result.type = 4;
                if (left.type == 1) {
                    result.boolValue = left.byteValue != 0;
                }
                pushValue(result);
                continue;
            case 12:
                left = popValue();
                // OR (12) and AND (13) combine the booleans only when the deeper operand is a
                // boolean. Otherwise that operand is pushed back unchanged.
                right = popValue();
                result = right;
                if (right.type == 4) {
                    result.boolValue = left.boolValue || right.boolValue;
                }
                pushValue(result);
                continue;
            case 13:
                left = popValue();
                right = popValue();
                result = right;
                if (right.type == 4) {
                    result.boolValue = left.boolValue && right.boolValue;
                }
                pushValue(result);
                continue;
            case 15:
                left = popValue();
                result = left;
                if (left.type == 4) {
                    result.boolValue = !left.boolValue;
                }
                pushValue(result);
                continue;
            case 17:
                // Increment: a byte variable is incremented (wrapping at 127) and a boolean
                // variable is set to true. The inner continue restarts the interpreter loop.
                left = readImmediate();
                switch (varTypes[left.byteValue]) {
                case 1:
                    varValues[left.byteValue]++;
                    continue;
                case 4:
                    varBools[left.byteValue] = true;
                    continue;
                default:
                    continue;
                }
            case 19: {
                // Jump: a little-endian 16-bit target relative to the current entry's body, the
                // same base the procedure offsets use.
                int target = readScriptByte() & 0xff | (readScriptByte() & 0xff) << 8;
                scriptPtr = entryOffsets[entryIndex] + target;
                continue;
            }
            case 20: {
                // Jump if false: the target is read before the condition is popped, so scriptPtr
                // is past the operand either way.
                int target = (readScriptByte() & 0xff) + ((readScriptByte() & 0xff) << 8);
                left = popValue();
                if (!left.boolValue) {
                    scriptPtr = entryOffsets[entryIndex] + target;
                }
                continue;
            }
            case 21:
                // End of script: clears the suspension and saves the game, unless a timer was
                // added during this run.
                inScript = false;
                if (!timerAdded) {
                    saveState();
                }
                return;
            case 24:
                // Equality: compares by the deeper operand's type, pushing true or false. For a
                // type the switch does not list, the result keeps its previous boolean.
                left = popValue();
                right = popValue();
                result.type = 4;
                switch (right.type) {
                case 1:
                    result.boolValue = left.byteValue == right.byteValue;
                    break;
                case 3:
                    result.boolValue = right.text.toString().equals(left.text.toString());
                    break;
                case 4:
                    result.boolValue = left.boolValue == right.boolValue;
                    break;
                default:
                    break;
                }
                pushValue(result);
                continue;
            case 32:
                // Byte literals: 32 pushes a number (type 1), 35 a text-only number (type 10) and
                // 36 a variable reference (type 6).
                pushByte(readScriptByte());
                pushByte((byte) 1);
                continue;
            case 35:
                pushByte(readScriptByte());
                pushByte((byte) 10);
                continue;
            case 36:
                pushByte(readScriptByte());
                pushByte((byte) 6);
                continue;
            default:
                return;
            }
        }
    }

    void pushTargetName() {
        GameSettings value = new GameSettings();
        value.type = 3;
        value.text.append(argNames[2]);
        pushValue(value);
    }

    void pushInvName() {
        GameSettings value = new GameSettings();
        value.type = 3;
        value.text.append(argNames[3]);
        pushValue(value);
    }

    /**
     * Pushes the current room's name, taken from the room entry last selected.
     */
    void pushRoomName() {
        GameSettings value = new GameSettings();
        value.type = 3;
        value.text.append(entryNames[0]);
        pushValue(value);
    }

    /**
     * The verb list pairs all share one pattern. Each pops a name from the stack, edits the list,
     * and stores the new length in the itemCounts index for that verb, so the verb bar can skip
     * empty verbs.
     */
    void insertLook() {
        itemCounts[0] = addEntry(lookItems, itemCounts[0], 0);
    }

    void removeLook() {
        itemCounts[0] = removeEntry(lookItems, itemCounts[0], 0);
    }

    void insertUse() {
        itemCounts[1] = addEntry(useItems, itemCounts[1], 1);
    }

    void removeUse() {
        itemCounts[1] = removeEntry(useItems, itemCounts[1], 1);
    }

    void insertTake() {
        itemCounts[2] = addEntry(takeItems, itemCounts[2], 2);
    }

    void removeTake() {
        itemCounts[2] = removeEntry(takeItems, itemCounts[2], 2);
    }

    void insertWalk() {
        itemCounts[3] = addEntry(walkItems, itemCounts[3], 3);
    }

    void removeWalk() {
        itemCounts[3] = removeEntry(walkItems, itemCounts[3], 3);
    }

    void insertLookCopy() {
        itemCounts[0] = addEntry(lookItems, itemCounts[0], 0);
    }

    void removeLookCopy() {
        itemCounts[0] = removeEntry(lookItems, itemCounts[0], 0);
    }

    void insertTalk() {
        itemCounts[4] = addEntry(talkItems, itemCounts[4], 4);
    }

    void removeTalk() {
        itemCounts[4] = removeEntry(talkItems, itemCounts[4], 4);
    }

    /**
     * Edits the active inventory list and mirrors its length into itemCounts[5], which the verb
     * bar and list menus read.
     */
    void insertInvItem() {
        slotCounts[invSlot] = addEntry(invItems[invSlot], slotCounts[invSlot], 5);
        itemCounts[5] = slotCounts[invSlot];
    }

    void removeInvItem() {
        slotCounts[invSlot] = removeEntry(invItems[invSlot], slotCounts[invSlot], 5);
        itemCounts[5] = slotCounts[invSlot];
    }

    /**
     * textBuf takes the popped value's own buffer. textChanged makes runScript pass the text to
     * setDialog once the script returns.
     */
    void setDialogText() {
        textBuf.setLength(0);
        textBuf = popValue().text;
        textChanged = true;
    }

    /**
     * msgReady makes state 32 switch to state 12, which shows msgBuf as a paged text.
     */
    void setMessageText() {
        msgBuf.setLength(0);
        msgBuf.append(popValue().text);
        msgReady = 1;
    }

    /**
     * Pops, from the top: the animation number, the sprite slot and the two-digit hex resource id
     * of the layer.
     */
    void setSprite() {
        byte animation = popValue().byteValue;
        byte slot = popValue().byteValue;
        addLayer((byte) parseHex(popValue().text.toString()), slot, animation);
    }

    /**
     * Pops the wait flag, then the slot. It restarts the slot's animation from frame 0 and shows
     * it. A slot without a layer throws inside the try, so only redraw is set. With wait true, the
     * scene blocks in state 33 until the animation finishes.
     */
    void startAnim() {
        boolean wait = popValue().boolValue;
        byte slot = popValue().byteValue;
        try {
            animFrozen[slot] = false;
            layers[layerMap[slot]].setAnimation(layerAnims[slot]);
            layers[layerMap[slot]].setFrame(0);
            layers[layerMap[slot]].setVisible(true);
            if (wait) {
                waitSprite = slot;
            }
        } catch (Exception e) {
        }
        redraw = true;
    }

    void stopAnim() {
        byte slot = popValue().byteValue;
        try {
            layers[layerMap[slot]].setVisible(false);
        } catch (Exception e) {
        }
        redraw = true;
    }

    /**
     * Freezes the slot on frame 0 so updateScene stops advancing it. Slots whose layerMap entry is
     * -1 are skipped.
     */
    void showFirstFrame() {
        byte slot = popValue().byteValue;
        if (layerMap[slot] != -1) {
            animFrozen[slot] = true;
            layers[layerMap[slot]].setAnimation(layerAnims[slot]);
            layers[layerMap[slot]].setFrame(0);
            layers[layerMap[slot]].setVisible(true);
        }
        redraw = true;
    }

    void showLastFrame() {
        byte slot = popValue().byteValue;
        if (layerMap[slot] != -1) {
            animFrozen[slot] = true;
            layers[layerMap[slot]].setAnimation(layerAnims[slot]);
            layers[layerMap[slot]].setFrame(layers[layerMap[slot]].getFrameCount() - 1);
            layers[layerMap[slot]].setVisible(true);
        }
        redraw = true;
    }

    /**
     * A failed load keeps the previous image, while bgIndex still changes. An index of 0 makes
     * paintScene fill the area with a flat colour instead.
     */
    void loadBackground() {
        bgIndex = parseHex(popValue().text.toString());
        try {
            backgroundImage = loadImage(bgIndex);
        } catch (Exception e) {
        }
        redraw = true;
    }

    /**
     * Only the first overlay with that number moves in front of the animated layers.
     */
    void setFrontFlag() {
        byte num = popValue().byteValue;
        try {
            for (int i = 0; i < spriteCount; i++) {
                if (num == spriteNums[i]) {
                    spriteState[i] = 1;
                    return;
                }
            }
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Pops y, x, the hex image id and the name, whose decimal value sets the drawing order.
     * Position (255, 255) marks an entry that is not registered, and a failed image load is not
     * registered either. In both cases spriteCount stays the same, and the next definition
     * overwrites the slot.
     */
    void defineSprite() {
        spriteShown[spriteCount] = false;
        spriteState[spriteCount] = 0;
        spriteY[spriteCount] = (short) (popValue().byteValue & 0xff);
        spriteX[spriteCount] = (short) (popValue().byteValue & 0xff);
        spriteIds[spriteCount] = (short) parseHex(popValue().text.toString());
        spriteNames[spriteCount] = popValue().text.toString();
        spriteNums[spriteCount] = (byte) Integer.valueOf(spriteNames[spriteCount]).intValue();
        if (spriteY[spriteCount] != 255 || spriteX[spriteCount] != 255) {
            try {
                spriteImages[spriteCount] = loadImage(spriteIds[spriteCount]);
                spriteCount++;
            } catch (Exception e) {
            }
        }
    }

    void showSprite() {
        String s = popValue().text.toString();
        cnt = 0;
        while (cnt < spriteCount) {
            if (spriteNames[cnt].equals(s)) {
                spriteShown[cnt] = true;
            }
            cnt++;
        }
        redraw = true;
    }

    void hideSprite() {
        String s = popValue().text.toString();
        cnt = 0;
        while (cnt < spriteCount) {
            if (spriteNames[cnt].equals(s)) {
                spriteShown[cnt] = false;
            }
            cnt++;
        }
        redraw = true;
    }

    /**
     * The top value is discarded and the next is the two-digit hex sound id. Id 195 is not played.
     * Sounds go through the music switch (kind 1).
     */
    void playSfx() {
        popValue();
        int sound = parseHex(popValue().text.toString());
        if (sound != 195) {
            try {
                playSound(1, sound, 1, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Switches the active inventory list and refreshes the count the verb bar reads.
     */
    void setChar() {
        invSlot = popValue().byteValue;
        itemCounts[5] = slotCounts[invSlot];
    }

    /**
     * Only queues the room by index. updateScene state 3 enters it through enterPendingRoom once
     * the script has finished.
     */
    void goToRoom() {
        pendingRoom.setLength(0);
        pendingRoom.append(roomNames[popValue().byteValue]);
    }

    /**
     * Reuses the first free slot, or appends one. It pops the target procedure name, then the
     * delay in seconds. Example: a delay of 3 fires in the first check made more than 3000 ms
     * later.
     */
    void addTimer() {
        int slot = timerCount;
        if (timerCount > 0) {
            for (int i = 0; i < timerCount; i++) {
                if (timerIds[i] == 0) {
                    slot = i;
                    break;
                }
            }
            if (slot == timerCount) {
                timerCount++;
            }
        } else {
            timerCount++;
        }
        timerTargets[slot] = popValue().text.toString();
        timerIds[slot] = popValue().byteValue;
        timerAdded = true;
        timerStart[slot] = System.currentTimeMillis();
    }

    /**
     * Adds a name to a list kept in ascending compareTo order, ignoring duplicates. position
     * counts the entries that sort before the name. Example: [apple, pear] plus "fig" gives
     * position 1 and the list [apple, fig, pear].
     */
    byte addEntry(StringBuffer[] buffers, byte count, int kind) {
        String s = popValue().text.toString();
        byte position = 0;
        cnt = 0;
        found = false;
        while (cnt < count) {
            found = buffers[cnt].toString().equals(s);
            if (buffers[cnt].toString().compareTo(s) < 0) {
                position++;
            }
            if (found) {
                break;
            }
            cnt++;
        }
        if (!found) {
            // keep the list sorted: shift the tail and insert
            count++;
            // The shift starts at index count, one past the new last entry, so the array needs
            // count + 1 buffers: 14 names fit in a 15-buffer verb list.
            cnt = count;
            while (cnt > position) {
                buffers[cnt].setLength(0);
                buffers[cnt].append(buffers[cnt - 1].toString());
                cnt--;
            }
            buffers[position].setLength(0);
            buffers[position].append(s);
            layoutDirty = true;
        }
        updateSlots(kind, buffers, count);
        return count;
    }

    /**
     * Removes the first entry equal to the popped name by copying each later entry down one place.
     * A name that is absent leaves the count unchanged, but layoutDirty is still set.
     */
    byte removeEntry(StringBuffer[] buffers, byte count, int kind) {
        String s = popValue().text.toString();
        cnt = 0;
        while (cnt < count) {
            if (!buffers[cnt].toString().equals(s)) {
                cnt++;
                continue;
            }
            buffers[cnt].setLength(0);
            int removed = cnt;
            count--;
            if (removed < count) {
                int i = cnt;
                while (i < count) {
                    buffers[i].setLength(0);
                    buffers[i].append(buffers[i + 1]);
                    i++;
                }
            }
            break;
        }
        layoutDirty = true;
        updateSlots(kind, buffers, count);
        return count;
    }

    /**
     * When the edited list is the one open under the selected verb and its length changed, the
     * visible rows are reloaded and the cursor returns to the top.
     */
    void updateSlots(int kind, StringBuffer[] buffers, byte count) {
        if (kind == selected && entryCount != count) {
            copyToSlots(buffers, count);
            cursor = 0;
        }
    }

    /**
     * menuLines has 20 buffers, so count must not exceed 20.
     */
    public void copyToSlots(StringBuffer[] buffers, byte count) {
        entryCount = 0;
        for (int i = 0; i < count; i++) {
            menuLines[entryCount].setLength(0);
            menuLines[entryCount++].append(buffers[i]);
        }
    }

    /**
     * Reads the first two characters as a hex byte, ignoring case: "c0" gives 12 * 16 + 0 = 192. A
     * character outside 0–9A–F counts as -1, so "G1" gives -15.
     */
    public int parseHex(String s) {
        String upper = s.toUpperCase();
        return 16 * "0123456789ABCDEF".indexOf(upper.charAt(0)) + "0123456789ABCDEF".indexOf(upper.charAt(1));
    }

    /**
     * Record "1" holds the variable bytes and record "2" the inventory text; either stays null
     * when missing.
     */
    public void loadSaveFields() {
        try {
            saveData1 = midlet.readRecord("1");
            saveData2 = midlet.readRecord("2");
        } catch (Exception e) {
        }
    }

    public void saveState() {
        // inventory lists are joined with '|', the second list follows after an empty field
        invRecord.setLength(0);
        // Example: lists [a, b] and [c] produce "a|b||c", and an empty first list with [c]
        // produces "||c". The doubled bar marks where list 1 begins, and restoreState reads it
        // that way.
        cnt = 0;
        while (cnt < slotCounts[0]) {
            if (cnt != 0) {
                invRecord.append("|");
            }
            invRecord.append(invItems[0][cnt].toString());
            cnt++;
        }
        if (slotCounts[1] > 0) {
            invRecord.append("|");
            cnt = 0;
            while (cnt < slotCounts[1]) {
                invRecord.append("|");
                invRecord.append(invItems[1][cnt].toString());
                cnt++;
            }
        }
        cnt = 0;
        while (cnt < savedVarCount) {
            saveBytes[cnt] = varValues[cnt];
            cnt++;
        }
        // The two bytes after the variables hold the room index and the active inventory list.
        saveBytes[cnt] = (byte) currentRoom;
        saveBytes[cnt + 1] = invSlot;
        saveData1 = new String(saveBytes);
        try {
            midlet.writeRecord("1", saveData1, false);
            midlet.writeRecord("2", invRecord.toString(), true);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds state from the fields loadSaveFields read. Every saved variable becomes a byte
     * variable, with its boolean derived from it. The saved room is queued rather than entered.
     * Items are appended to the inventory lists, so slotCounts must be zero beforehand.
     */
    public void restoreState() {
        saveBytes = saveData1.getBytes();
        tokenBuf.setLength(0);
        cnt = 0;
        while (cnt < savedVarCount) {
            varTypes[cnt] = 1;
            varValues[cnt] = saveBytes[cnt];
            refreshVariable(cnt);
            cnt++;
        }
        pendingRoom.setLength(0);
        pendingRoom.append(roomNames[saveBytes[cnt]]);
        invSlot = saveBytes[cnt + 1];
        invRecord.setLength(0);
        invRecord.append(saveData2);
        int list = 0;
        // Each '|' ends a name; a second '|' right after switches to list 1. Trace of "a|b||c":
        // "a" goes to list 0, "b" goes to list 0 and the list switches, and "c" is added after the
        // loop.
        while (invRecord.length() > 0) {
            if (invRecord.charAt(0) != '|') {
                tokenBuf.append(invRecord.charAt(0));
                invRecord.deleteCharAt(0);
                continue;
            }
            if (tokenBuf.length() > 0) {
                invItems[list][slotCounts[list]].setLength(0);
                invItems[list][slotCounts[list]++].append(tokenBuf.toString());
            }
            tokenBuf.setLength(0);
            invRecord.deleteCharAt(0);
            if (invRecord.charAt(0) == '|') {
                list = 1;
                invRecord.deleteCharAt(0);
            }
        }
        // The last name has no closing bar and is added here, unless the record is empty or a
        // single space.
        if (!saveData2.equals("") && !saveData2.equals(" ")) {
            invItems[list][slotCounts[list]].setLength(0);
            invItems[list][slotCounts[list]++].append(tokenBuf.toString());
        }
        itemCounts[5] = slotCounts[invSlot];
    }

    /**
     * super(false) leaves key events delivered to keyPressed and keyReleased. The font image is
     * loaded before the loader thread starts so the loading-screen text can be drawn;
     * initResources tries again if this fails.
     */
    public AdventureCanvas(GameMidlet m) throws IOException {
        super(false);
        initBuffers(m);
        try {
            fontImage = loadImage(56);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the loader thread and reports progress. It loads the interface images, reads the
     * room and object tables from bank 0, fills the text tables, allocates the interpreter stack,
     * variables and list buffers, and finally plays sound 192. Bank 0 starts with four bytes:
     * start room, room count, object count and saved variable count; object names follow as
     * length-prefixed bytes.
     */
    public void initResources() throws IOException {
        sceneLabels = new String[7];
        animFrames = new int[5];
        breakPos = new int[20];
        lineBuf = new StringBuffer();
        spriteImages = new Image[6];
        layers = new SpriteLayer[5];
        layerMap = new byte[5];
        layerAnims = new byte[5];
        int slotStep = 21;
        int slotStart = 0;
        itemWidths = new int[6];
        slotX = new short[6];
        setProgress(10);
        try {
            arrowImage = loadImage(62);
            cursorImage = loadImage(63);
            frameImage = loadImage(57);
            if (fontImage == null) {
                fontImage = loadImage(56);
            }
        } catch (Exception e) {
        }
        procNames = new String[20];
        procOffsets = new short[20];
        menuItems = new String[4];
        scanIndex = 0;
        while (scanIndex < 6) {
            // Six 21-pixel verb slots from x = 0; the first four slots also load the inventory
            // action labels (texts 514–517).
            slotX[scanIndex] = (short) (slotStart + scanIndex * slotStep);
            if (scanIndex < 4) {
                menuItems[scanIndex] = midlet.getText(514 + scanIndex);
            }
            scanIndex++;
        }
        scriptData = GameMidlet.loadResource(48);
        setProgress(20);
        iconA = loadImage(224);
        iconB = loadImage(225);
        choiceItems = new Vector();
        scriptPos = 0;
        startRoom = scriptData[scriptPos++];
        roomCount = scriptData[scriptPos++];
        objectCount = scriptData[scriptPos++];
        savedVarCount = scriptData[scriptPos++];
        objectNames = new String[objectCount];
        roomCodes = new int[roomCount];
        objectCodes = new int[objectCount];
        procNameTable = new String[20];
        roomNames = new String[roomCount];
        scanIndex = 0;
        while (scanIndex < objectCount) {
            byte length = scriptData[scriptPos++];
            objectNames[scanIndex] = new String(scriptData, scriptPos, length);
            scriptPos += length;
            scanIndex++;
        }
        // codes carry a bank index that only grows; banks 4 and 5 are marked by flag bits
        byte bank = 0;
        // Each code is a little-endian pair. The top two bits of its high byte name the bank, but
        // the tracked bank only advances one step when those bits differ, and only below 4.
        // Example: high bits 0, 1, 2, 3, 0 give banks 0, 1, 2, 3, 4; after that, bits of 1 move to
        // bank 5. Banks 4 and 5 are marked with the 0x10000 or 0x100000 flag.
        scanIndex = 0;
        while (scanIndex < roomCount) {
            roomCodes[scanIndex] = scriptData[scriptPos++] & 0xff;
            if ((scriptData[scriptPos] >> 6 & 3) != bank && bank < 4) {
                bank++;
            }
            if (bank == 4 && (scriptData[scriptPos] >> 6 & 3) == 1) {
                bank = 5;
            }
            roomCodes[scanIndex] = roomCodes[scanIndex] | (scriptData[scriptPos++] & 0xff) << 8;
            if (bank == 4) {
                roomCodes[scanIndex] = roomCodes[scanIndex] | 0x10000;
            }
            if (bank == 5) {
                roomCodes[scanIndex] = roomCodes[scanIndex] | 0x100000;
            }
            scanIndex++;
        }
        scanIndex = 0;
        // Object codes continue from the bank reached at the end of the room codes, so the two
        // tables form one sequence.
        while (scanIndex < objectCount) {
            objectCodes[scanIndex] = scriptData[scriptPos++] & 0xff;
            if ((scriptData[scriptPos] >> 6 & 3) != bank && bank < 4) {
                bank++;
            }
            if (bank == 4 && (scriptData[scriptPos] >> 6 & 3) == 1) {
                bank = 5;
            }
            objectCodes[scanIndex] = objectCodes[scanIndex] | (scriptData[scriptPos++] & 0xff) << 8;
            if (bank == 4) {
                objectCodes[scanIndex] = objectCodes[scanIndex] | 0x10000;
            }
            if (bank == 5) {
                objectCodes[scanIndex] = objectCodes[scanIndex] | 0x100000;
            }
            scanIndex++;
        }
        setProgress(30);
        pageLines = new StringBuffer[5];
        scanIndex = 0;
        while (scanIndex < 5) {
            pageLines[scanIndex] = new StringBuffer();
            pageLines[scanIndex].setLength(0);
            scanIndex++;
        }
        setProgress(40);
        dialogText = new String[2];
        scanIndex = 0;
        while (scanIndex < 2) {
            dialogText[scanIndex] = "";
            scanIndex++;
        }
        pageLinesVec = new Vector();
        dialogLines = new Vector();
        setProgress(60);
        scanIndex = 0;
        while (scanIndex < roomCount) {
            roomNames[scanIndex] = midlet.getText(300 + scanIndex);
            scanIndex++;
        }
        setProgress(80);
        scanIndex = 0;
        while (scanIndex < 20) {
            procNameTable[scanIndex] = midlet.getText(400 + scanIndex);
            scanIndex++;
        }
        scanIndex = 0;
        while (scanIndex < 7) {
            sceneLabels[scanIndex] = midlet.getText(501 + scanIndex);
            scanIndex++;
        }
        lastTimerCheck = System.currentTimeMillis();
        // All scripts share this 4096-byte stack. Inline strings are copied into it in full, so a
        // script's live values must fit.
        stack = new byte[4096];
        cnt = 0;
        while (cnt < 20) {
            if (cnt < 15) {
                if (cnt < 6) {
                    spriteShown[cnt] = false;
                }
                if (cnt < 6) {
                    itemCounts[cnt] = 0;
                }
                lookItems[cnt] = new StringBuffer();
                useItems[cnt] = new StringBuffer();
                walkItems[cnt] = new StringBuffer();
                takeItems[cnt] = new StringBuffer();
                talkItems[cnt] = new StringBuffer();
            }
            invItems[0][cnt] = new StringBuffer();
            invItems[1][cnt] = new StringBuffer();
            menuLines[cnt] = new StringBuffer();
            cnt++;
        }
        slotCounts[0] = 0;
        slotCounts[1] = 0;
        // 103 variables, all starting as byte variables with value 0. savedVarCount must not
        // exceed this, since saving copies that many.
        varBools = new boolean[103];
        varValues = new byte[103];
        varTypes = new byte[103];
        scanIndex = 0;
        while (scanIndex < 103) {
            varValues[scanIndex] = 0;
            varBools[scanIndex] = false;
            varTypes[scanIndex] = 1;
            scanIndex++;
        }
        argNames = new String[4];
        // Room index and inventory slot follow the saved variables.
        saveBytes = new byte[savedVarCount + 2];
        setProgress(100);
        setProgress(0);
        this.redraw = true;
        needRepaint = true;
        playSound(1, 192, 1, false);
    }

    /**
     * State 22 decides between the continue prompt and the intro once the game loop runs.
     */
    public void setStartState() {
        sceneState = 22;
    }

    /**
     * Restarts the right thread, asks for a full redraw and drops any half-latched key, so a key
     * released while the canvas was hidden does not fire.
     */
    public void showNotify() {
        resumeThreads();
        redraw = true;
        needRepaint = true;
        keyState = 0;
        keyEvent = keyPending = 0;
    }

    /**
     * One frame of game logic. It advances the animations, fires at most one due timer, turns the
     * latched key bits into an event handled by the current menu or page, and then runs one step
     * of the sceneState machine. State changes made by key handling are seen by the machine in the
     * same frame.
     */
    public void updateScene(long delta) {
        for (int i = 0; i < 5; i++) {
            try {
                // Only visible, unfrozen, unfinished layers advance. An unmapped slot (layerMap
                // -1) throws, and the exception is ignored for that slot.
                if (layerMap[i] != -1 && layers[layerMap[i]].isVisible() && !animFrozen[i]
                        && !layers[layerMap[i]].isFinished()) {
                    layers[layerMap[i]].update(delta);
                    int frame = layers[layerMap[i]].getFrame();
                    if (frame != animFrames[i]) {
                        animFrames[i] = frame;
                        this.redraw = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        nowTime = System.currentTimeMillis();
        // Timers are checked at most every 900 ms, and only while no message, animation wait or
        // suspended script is pending and no inventory menu is open. lastTimerCheck updates only
        // when a check runs, so a blocked timer is checked on the first frame it is allowed.
        if (nowTime > lastTimerCheck + 900L && timerCount > 0 && msgReady == 0 && waitSprite == -1 && !inScript
                && sceneState != 17 && sceneState != 19 && sceneState != 20) {
            timeoutIdx = 0;
            while (timeoutIdx < timerCount) {
                if (timerIds[timeoutIdx] != 0 && timerIds[timeoutIdx] * 1000 < nowTime - timerStart[timeoutIdx]) {
                    runTimeout();
                    break;
                }
                timeoutIdx++;
            }
            lastTimerCheck = nowTime;
        }
        keyCode = 0L;
        keyEvent = 0L;
        // Latches the held keys while a key is down. The release sets keyState to 1, and the
        // latched bits are then handled once and cleared.
        if (keyPending == 0L) {
            keyPending = getKeyState();
        }
        if (keyPending != 0L && keyState == 1) {
            // Later tests override earlier ones, so when several bits are set, the last matching
            // line decides the event. Example: code 51 sets 8, 0x40000 and 0x20000, which give 2,
            // then 91, then 3, so the event is 3.
            if ((keyPending & 0x80000L) > 0L) {
                keyEvent = 93L;
            }
            if ((keyPending & 0x40000L) > 0L) {
                keyEvent = 2L;
            }
            if ((keyPending & 0x100000L) > 0L || (keyPending & 0x8000L) > 0L) {
                keyEvent = 94L;
            }
            if ((keyPending & 0x20000L) > 0L) {
                keyEvent = 91L;
            }
            if ((keyPending & 0x10000L) > 0L) {
                keyEvent = 90L;
            }
            if ((keyPending & 2L) > 0L) {
                keyEvent = 94L;
            }
            if ((keyPending & 8L) > 0L) {
                keyEvent = 3L;
            }
            keyCode = keyEvent;
            switch (sceneState) {
            case 5:
            case 17:
            case 20:
            case 23:
            case 29:
                if (keyEvent == 93L) {
                    // Event 93 moves the cursor forward, wrapping to the top, and scrolls when it
                    // passes the sixth visible row. Example: with 10 entries and menuTop 0, moving
                    // to cursor 6 sets menuTop to 1.
                    if (++cursor >= entryCount) {
                        menuTop = 0;
                        cursor = 0;
                    } else if (cursor > menuTop + 7 - 2) {
                        menuTop++;
                    }
                    needRepaint = true;
                }
                if (keyEvent == 2L) {
                    // Event 2 moves the cursor back. Wrapping to the last entry sets menuTop five
                    // rows above it; for short lists this is negative, but paintMenu resets
                    // menuTop to 0 when every row fits.
                    if (cursor - 1 < 0) {
                        cursor = entryCount - 1;
                        menuTop = cursor - 5;
                    } else if (--cursor < menuTop && --menuTop < 0) {
                        menuTop = 0;
                    }
                    needRepaint = true;
                }
                if (keyEvent == 94L) {
                    prevScene = sceneState;
                }
                // Closing a list: the verb list returns to the verb bar, the choice list to the
                // inventory action menu, and the action menu to the room.
                if (keyEvent == 91L || keyEvent == 90L || keyEvent == 3L) {
                    if (sceneState == 5) {
                        sceneState = 3;
                        entryCount = 0;
                    } else if (sceneState == 20) {
                        prevScene = 20;
                        sceneState = 19;
                    } else if (sceneState == 17) {
                        selectItem(entryNames[0], 0);
                        sceneState = 2;
                    }
                    menuTop = 0;
                    cursor = 0;
                    needRepaint = true;
                }
                if (keyEvent == 3L && sceneState != 19 && sceneState != 23 && sceneState != 29) {
                    dialogOpen = false;
                    sceneState = 3;
                    needRepaint = true;
                }
                // When the list was closed into the verb bar, handling continues in state 3 with
                // the same event, so an event 91 or 90 that closed the list also moves the verb
                // selection.
                if (sceneState != 3) {
                    break;
                }
                // falls through once the menu has been closed
            case 3:
                // Events 91 and 90 step the verb forward or back, wrapping over 0–5.
                if (keyEvent == 91L) {
                    if (selected < 5) {
                        selected++;
                    } else {
                        selected = 0;
                    }
                }
                if (keyEvent == 90L) {
                    if (selected > 0) {
                        selected--;
                    } else {
                        selected = 5;
                    }
                }
                // skip verbs that have no entries
                while (itemCounts[selected] == 0) {
                    // Moves in the direction of the last event, 90 going back and any other
                    // forward, until it reaches a verb with entries. At least one list must have
                    // entries for this loop to end.
                    if (keyCode == 90L) {
                        if (--selected < 0) {
                            selected = 5;
                        }
                        continue;
                    }
                    if (++selected > 5) {
                        selected = 0;
                    }
                }
                setCaption(sceneLabels[1 + selected]);
                if (keyEvent == 93L) {
                    scrollDown();
                }
                if (keyEvent == 2L) {
                    scrollUp();
                }
                // Event 94 opens the selected verb's list, which state 14 fills.
                if (keyEvent == 94L) {
                    prevScene = sceneState;
                    sceneState = 14;
                    dialogOpen = true;
                }
                if (!dialogOpen) {
                    needRepaint = true;
                }
                break;
            case 10:
            case 28:
                // On a text page, event 3 ends the page, 93 and 2 scroll, and 94 on the final page
                // (state 28) returns to the room. After the intro text, that also enters the
                // queued start room.
                if (keyEvent == 3L) {
                    needRepaint = true;
                    pageEnd = true;
                }
                if (keyEvent == 93L) {
                    scrollDown();
                }
                if (keyEvent == 2L) {
                    scrollUp();
                }
                if (keyEvent == 94L && sceneState == 28) {
                    prevScene = 2;
                    sceneState = 2;
                    if (introMode) {
                        introMode = false;
                        enterPendingRoom();
                    }
                }
                break;
            default:
                break;
            }
            keyState = 0;
            keyPending = 0;
        }
        switch (sceneState) {
        case 2:
            // A script suspended by an action resumes here; the procedure name is ignored when
            // resuming.
            if (inScript) {
                runScript("a");
                break;
            }
            if (gameEnded) {
                sceneState = 24;
                break;
            }
            // Returning to the room clears the description text and the list state unless a list
            // is still open.
            if (!dialogOpen) {
                pageClosed = false;
                setDialog("");
                menuTop = 0;
                cursor = 0;
                entryCount = 0;
            }
            prevScene = 2;
            if (pickFirst) {
                while (itemCounts[selected] == 0) {
                    if (keyCode == 90L) {
                        if (--selected < 0) {
                            selected = 5;
                        }
                        continue;
                    }
                    if (++selected > 5) {
                        selected = 0;
                    }
                }
                setCaption(sceneLabels[1 + selected]);
            }
            sceneState = 3;
            needRepaint = true;
            break;
        case 3:
            // A room queued by a script is entered here, after the script that queued it has
            // finished.
            if (pendingRoom.length() > 0) {
                setCaption(sceneLabels[0]);
                enterPendingRoom();
                needRepaint = true;
                break;
            }
            if (dialogOpen) {
                sceneState = 14;
            }
            break;
        case 5:
            // Event 94 in an open list moves to state 6, which acts on the highlighted line.
            if (keyCode == 94L) {
                keyCode = 0L;
                sceneState++;
            }
            break;
        case 6:
            // Acts on the chosen line. "inv" opens the inventory action menu, an empty target
            // returns to the room, and otherwise the line is stored as the script argument and the
            // verb's procedure runs.
            prevScene = sceneState;
            dialogOpen = false;
            setDialog(menuLines[cursor].toString());
            if (targetScript.equals("inv")) {
                sceneState = 19;
            } else if (targetScript != "") {
                if (pendingSlot != -1) {
                    argNames[pendingSlot] = menuLines[cursor].toString();
                    pendingSlot = -1;
                }
                runScript(targetScript);
            } else {
                sceneState = 2;
            }
            needRepaint = true;
            break;
        case 10:
            // Event 3 ends the text and returns to the room through the temporary state 0. If the
            // text fits on one page, pageEnd is already true, and the page moves to state 28 and
            // waits there for event 94.
            if (keyCode == 3L) {
                pageEnd = true;
                sceneState = 0;
            }
            if (pageEnd) {
                msgBuf.setLength(0);
                keyCode = 0L;
                msgReady = 0;
                if (sceneState == 0) {
                    sceneState = 2;
                    if (introMode) {
                        introMode = false;
                        enterPendingRoom();
                    }
                    break;
                }
                setCaption(sceneLabels[0]);
                needRepaint = true;
                prevScene = 28;
                sceneState = 28;
            }
            break;
        case 12:
            // showText sets sceneState to 10, so this state lasts one frame.
            showText(msgBuf.toString());
            break;
        case 14:
            // Fills the list for the selected verb and chooses the procedure and argument slot
            // that state 6 will use. Look sets phase 2 so runScene can show its own message when
            // the look script does nothing.
            keyCode = 0L;
            sceneState = 5;
            phase = 0;
            for (int i = 0; i < 5; i++) {
                pageLines[i].setLength(0);
            }
            pageLinesVec.removeAllElements();
            switch (selected) {
            case 0:
                copyToSlots(lookItems, itemCounts[0]);
                targetScript = "on_look";
                phase = 2;
                pendingSlot = 2;
                break;
            case 1:
                copyToSlots(useItems, itemCounts[1]);
                targetScript = "on_use";
                pendingSlot = 2;
                break;
            case 2:
                copyToSlots(takeItems, itemCounts[2]);
                targetScript = "on_take";
                pendingSlot = 2;
                break;
            case 3:
                copyToSlots(walkItems, itemCounts[3]);
                targetScript = "on_walk";
                pendingSlot = 2;
                break;
            case 4:
                copyToSlots(talkItems, itemCounts[4]);
                targetScript = "on_talk";
                pendingSlot = 2;
                break;
            case 5:
                copyToSlots(invItems[invSlot], slotCounts[invSlot]);
                targetScript = "inv";
                pendingSlot = 3;
                break;
            default:
                break;
            }
            needRepaint = true;
            break;
        case 17:
            // Event 94 picks an inventory action for the item selected in state 19. Action 0 runs
            // inv_look directly. Actions 1 to 3 gather talk targets, use targets or the other
            // inventory items, and the switch cases fall through into the shared code that shows
            // the choice list. With no choices the menu stays open.
            if (keyCode == 94L) {
                needRepaint = true;
                prevScene = 17;
                invAction = cursor;
                argNames[3] = entryNames[1];
                argNames[2] = entryNames[1];
                choiceItems.removeAllElements();
                switch (cursor) {
                case 0:
                    targetScript = "inv_look";
                    runScript(targetScript);
                    break;
                case 1:
                    targetScript = "on_talkinv";
                    if (itemCounts[4] >= 0) {
                        scanIndex = 0;
                        while (scanIndex < itemCounts[4]) {
                            choiceItems.addElement(talkItems[scanIndex]);
                            scanIndex++;
                        }
                    }
                    // falls through to show the choices
                case 2:
                    if (cursor == 2) {
                        targetScript = "on_useinv";
                        if (itemCounts[1] >= 0) {
                            scanIndex = 0;
                            while (scanIndex < itemCounts[1]) {
                                choiceItems.addElement(useItems[scanIndex]);
                                scanIndex++;
                            }
                        }
                    }
                    // falls through to show the choices
                case 3:
                    if (cursor == 3) {
                        targetScript = "inv_useinv";
                        scanIndex = 0;
                        while (scanIndex < itemCounts[5]) {
                            // The item being used is left out, so it cannot be combined with
                            // itself.
                            if (!invItems[invSlot][scanIndex].toString().equals(entryNames[1])) {
                                choiceItems.addElement(invItems[invSlot][scanIndex]);
                            }
                            scanIndex++;
                        }
                    }
                    if (choiceItems.size() > 0) {
                        entryCount = 0;
                        while (entryCount < choiceItems.size()) {
                            menuLines[entryCount].setLength(0);
                            menuLines[entryCount].append(choiceItems.elementAt(entryCount));
                            entryCount++;
                        }
                        layoutMenu(false);
                        sceneState = 20;
                    }
                    break;
                default:
                    break;
                }
                menuTop = 0;
                cursor = 0;
                keyCode = 0;
                needRepaint = true;
            }
            break;
        case 19:
            dialogOpen = false;
            // Coming back from the choice list keeps the current object. Otherwise the highlighted
            // inventory line becomes the selected object and its name is stored in entryNames[1].
            if (prevScene != 20) {
                selectItem(invItems[invSlot][cursor].toString(), 1);
            }
            entryCount = 0;
            while (entryCount < menuItems.length) {
                menuLines[entryCount].setLength(0);
                menuLines[entryCount].append(menuItems[entryCount]);
                entryCount++;
            }
            layoutMenu(false);
            sceneState = 17;
            menuTop = 0;
            cursor = 0;
            needRepaint = true;
            pageClosed = true;
            break;
        case 20:
            // Event 94 takes the highlighted choice as the target (argNames[2]). Inventory
            // combinations select that item's object entry and set phase 3 for the swapped retry;
            // the other actions run in the room's entry.
            if (keyCode == 94L) {
                scanIndex = 0;
                while (scanIndex < 5) {
                    pageLines[scanIndex].setLength(0);
                    scanIndex++;
                }
                pageLinesVec.removeAllElements();
                prevScene = 20;
                argNames[2] = choiceItems.elementAt(cursor).toString();
                if (targetScript.equals("inv_useinv")) {
                    phase = 3;
                    selectItem(choiceItems.elementAt(cursor).toString(), 1);
                } else {
                    selectItem(entryNames[0], 0);
                }
                if (!argNames[3].equals("")) {
                    runScript(targetScript);
                }
                needRepaint = true;
            }
            break;
        case 22:
            // With a save present, a two-line continue/new prompt opens in state 23. Otherwise the
            // start room is queued, intro mode starts, and showText moves on to state 10.
            this.redraw = true;
            needRepaint = true;
            loadSaveFields();
            if (saveData1 != null) {
                entryCount = 2;
                menuLines[0].setLength(0);
                menuLines[1].setLength(0);
                menuLines[0].append(midlet.getText(508));
                menuLines[1].append(midlet.getText(509));
                layoutMenu(false);
                cursor = 0;
                sceneState = 23;
            } else {
                pendingRoom.append(roomNames[startRoom]);
                introMode = true;
                setDialog(getString(543));
                showText(getString(546));
            }
            this.redraw = true;
            needRepaint = true;
            break;
        case 23:
            if (keyCode == 94L) {
                switch (cursor) {
                case 0:
                    // Continue: restores the saved variables and inventory and enters the saved
                    // room.
                    restoreState();
                    enterPendingRoom();
                    break;
                case 1:
                    // New game: wraps a confirmation text into pageLinesVec and offers two choices
                    // in state 29.
                    wrapText(pageLinesVec, midlet.getText(512), 127);
                    menuLines[0].setLength(0);
                    menuLines[1].setLength(0);
                    menuLines[0].append(midlet.getText(510));
                    menuLines[1].append(midlet.getText(511));
                    layoutMenu(false);
                    cursor = 0;
                    sceneState = 29;
                    break;
                default:
                    break;
                }
                keyCode = 0L;
                needRepaint = true;
                this.redraw = true;
            }
            break;
        case 24:
            // Ending screen: plays the sound, shows the final texts and moves to state 25, which
            // no case handles, so the game stays on that screen.
            playSound(1, 192, 1, false);
            setDialog(midlet.getText(549));
            showText(midlet.getText(550));
            keyCode = 0L;
            setCaption("");
            sceneState = 25;
            needRepaint = true;
            this.redraw = true;
            break;
        case 29:
            if (keyCode == 94L) {
                switch (cursor) {
                case 0:
                    keyCode = 0L;
                    sceneState = 22;
                    break;
                case 1:
                    // Confirmed restart: clears the variables and both inventories with new
                    // buffers, then starts the intro just as state 22 does without a save.
                    gameEnded = false;
                    cnt = 0;
                    while (cnt < 103) {
                        varBools[cnt] = false;
                        varValues[cnt] = 0;
                        varTypes[cnt] = 1;
                        if (cnt < 20) {
                            invItems[0][cnt] = new StringBuffer();
                            invItems[1][cnt] = new StringBuffer();
                        }
                        cnt++;
                    }
                    itemCounts[5] = 0;
                    slotCounts[0] = 0;
                    slotCounts[1] = 0;
                    pendingRoom.append(roomNames[startRoom]);
                    introMode = true;
                    setDialog(getString(543));
                    showText(getString(546));
                    break;
                default:
                    break;
                }
                needRepaint = true;
                this.redraw = true;
            }
            break;
        case 32:
            // Runs after every runScript. Inventory scripts hand control back to the room entry, a
            // queued message goes to state 12, an animation wait goes to state 33, and otherwise
            // the game returns to the room or to the open text page.
            if (!inScript && (targetScript.equals("inv_useinv") || targetScript.equals("inv_look"))) {
                selectItem(entryNames[0], 0);
            }
            if (msgReady == 1) {
                sceneState = 12;
                break;
            }
            if (waitSprite > -1) {
                setDialog(textBuf.toString());
                sceneState = 33;
                break;
            }
            if (prevScene != 28) {
                sceneState = 2;
                break;
            }
            sceneState = 28;
            break;
        case 33:
            // Waits until the awaited layer finishes. A slot with no layer ends the wait at once.
            if (layers[layerMap[waitSprite]] != null) {
                if (layers[layerMap[waitSprite]].isFinished()) {
                    if (prevScene != 28) {
                        sceneState = 2;
                    } else {
                        sceneState = 28;
                    }
                    waitSprite = -1;
                }
                break;
            }
            if (prevScene != 28) {
                sceneState = 2;
            } else {
                sceneState = 28;
            }
            waitSprite = -1;
            break;
        default:
            break;
        }
    }

    /**
     * Draws the 128×127 game area. Outside state 2 it draws the loading or exit screen, with four
     * lines of text centred at x = 64 - width / 2 (a 40-pixel line starts at x 44). In the game it
     * redraws the scene when redraw is set and the frame, text panel and menus when needRepaint is
     * set, then clears both flags.
     */
    public void paintScene(Graphics graphics) {
        graphics.setClip(0, 0, 128, 127);
        if (getState() != 2) {
            paintFrame(graphics);
            if (getState() == 9) {
                loopVar = 0;
                while (loopVar < 4) {
                    drawText(graphics, getString(530 + loopVar), 64 - measureText(getString(530 + loopVar)) / 2,
                            96 + loopVar * 8);
                    loopVar++;
                }
            }
            if (getState() == 7 && progressImage == null) {
                loopVar = 0;
                while (loopVar < 4) {
                    drawText(graphics, getString(536 + loopVar), 64 - measureText(getString(536 + loopVar)) / 2,
                            96 + loopVar * 8);
                    loopVar++;
                }
            }
            return;
        }
        graphics.setClip(0, 0, 128, 127);
        if (loadingShown) {
            loadingShown = false;
            needRepaint = false;
            this.redraw = false;
            graphics.setColor(0);
            graphics.fillRect(40, 3, 48, 14);
            // The loading label switches to a fixed word when the first scene label equals a fixed
            // word.
            if (sceneLabels[0].equals("CONTINUER")) {
                drawText(graphics, "Charger", 64 - measureText("Charger") / 2, 7);
            } else {
                drawText(graphics, "Loading", 64 - measureText("Loading") / 2, 7);
            }
        }
        if (this.redraw) {
            graphics.setColor(0);
            if (introMode) {
                graphics.fillRect(9, 2, 110, 50);
                drawText(graphics, getString(544), 64 - measureText(getString(544)) / 2, 20);
                drawText(graphics, getString(545), 64 - measureText(getString(545)) / 2, 30);
            } else if (bgIndex == 0) {
                graphics.setColor(10, 30, 10);
                graphics.fillRect(9, 2, 110, 50);
            } else {
                graphics.setClip(9, 2, 110, 50);
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, 9, 2, Graphics.TOP | Graphics.LEFT);
                }
                // overlays behind the animated layers, in ascending number order
                loopVar = 0;
                // Only overlays numbered 1 to spriteCount are drawn, lowest number first, because
                // each pass draws those whose number equals loopVar + 1.
                while (loopVar < spriteCount) {
                    for (int i = 0; i < spriteCount; i++) {
                        if (spriteShown[i] && spriteNums[i] == loopVar + 1 && spriteState[i] == 0
                                && spriteImages[i] != null) {
                            graphics.drawImage(spriteImages[i], spriteX[i] + 9, spriteY[i] + 2, 0);
                        }
                    }
                    loopVar++;
                }
                loopVar = 0;
                while (loopVar < 5) {
                    try {
                        if (layers[layerMap[loopVar]].isVisible()) {
                            layers[layerMap[loopVar]].draw(this, graphics, 9, 2);
                        }
                    } catch (Exception e) {
                    }
                    loopVar++;
                }
                // Layers draw into frameBuffer, which is converted to one image with alpha and
                // drawn at the buffer origin. The buffer is then dropped so the next frame starts
                // transparent.
                if (dirty) {
                    graphics.drawImage(Image.createRGBImage(frameBuffer, bufferWidth, bufferHeight, true), clipX, clipY,
                            Graphics.TOP | Graphics.LEFT);
                    frameBuffer = null;
                    dirty = false;
                }
                // overlays in front of the animated layers
                loopVar = 0;
                while (loopVar < spriteCount) {
                    for (int i = 0; i < spriteCount; i++) {
                        if (spriteShown[i] && spriteNums[i] == loopVar + 1 && spriteState[i] == 1
                                && spriteImages[i] != null) {
                            graphics.drawImage(spriteImages[i], spriteX[i] + 9, spriteY[i] + 2, 0);
                        }
                    }
                    loopVar++;
                }
            }
        }
        if (needRepaint) {
            // Outside the verb bar, open lists and the intro, only the top 53 rows of the frame
            // image are redrawn.
            if (sceneState != 3 && sceneState != 5 && !dialogOpen && !introMode) {
                graphics.setClip(0, 0, frameImage.getWidth(), 53);
                graphics.drawImage(frameImage, 0, 0, 0);
            } else {
                graphics.setClip(0, 0, frameImage.getWidth(), frameImage.getHeight());
                graphics.drawImage(frameImage, 0, 0, 0);
                if (!introMode) {
                    // The cursor image holds one 21-pixel cell per verb. Clipping to the slot and
                    // shifting the image left by selected * 21 shows cell selected; for selected
                    // 2, the clip at x 42–62 shows the third cell.
                    graphics.setClip(slotX[selected], 53, 21, 21);
                    graphics.drawImage(cursorImage, slotX[selected] - selected * 21, 53, 0);
                }
            }
            if (sceneState != 22 && sceneState != 23 && sceneState != 29 || introMode) {
                graphics.setClip(0, 0, 128, 127);
                graphics.setColor(2105376);
                graphics.fillRect(0, 75, 128, 52);
                graphics.setColor(0);
                graphics.fillRect(0, 119, 128, 8);
                drawText(graphics, getString(518), 105, 120);
                graphics.setClip(0, 0, 128, 127);
                if (!introMode && iconA != null) {
                    if (invSlot == 0) {
                        graphics.drawImage(iconA, 64 - iconA.getWidth() / 2, 119, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(iconB, 64 - iconB.getWidth() / 2, 119, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (!pageClosed) {
                    drawText(graphics, caption, 0, 120);
                    loopVar = 0;
                    while (loopVar < 5) {
                        drawText(graphics, pageLines[loopVar].toString(), 0, 77 + loopVar * 8);
                        loopVar++;
                    }
                    if (pageLinesVec.size() > 5) {
                        // show only the arrow half that can still scroll
                        if (pageIndex <= 1) {
                            graphics.setClip(91, 123, arrowImage.getWidth(), arrowImage.getHeight() - 3);
                        } else if (pageIndex > pageLinesVec.size() - 5) {
                            graphics.setClip(91, 120, arrowImage.getWidth(), arrowImage.getHeight() - 3);
                        }
                        graphics.drawImage(arrowImage, 91, 120, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setClip(0, 0, 128, 127);
            }
            graphics.setClip(0, 0, 128, 127);
            if (needRepaint) {
                switch (sceneState) {
                case 10:
                case 12:
                case 17:
                case 20:
                case 25:
                case 28:
                    // States with a message band fill rows 53–74 and centre two lines when the
                    // second line is not blank, or one line otherwise.
                    graphics.setColor(3158064);
                    graphics.fillRect(0, 53, 128, 22);
                    graphics.setColor(0, 0, 0);
                    if (!dialogText[1].equals("") && !dialogText[1].equals(" ")) {
                        loopVar = 0;
                        while (loopVar < 2) {
                            drawText(graphics, dialogText[loopVar], 64 - measureText(dialogText[loopVar]) / 2,
                                    56 + loopVar * 8);
                            loopVar++;
                        }
                    } else {
                        drawText(graphics, dialogText[0], 64 - measureText(dialogText[0]) / 2, 60);
                    }
                    if (sceneState != 17 && sceneState != 20 || sceneState == 33) {
                        break;
                    }
                    // The inventory action menu is drawn centred in state 17 with the cursor row
                    // highlighted. In state 20 it is drawn at the left with the chosen action
                    // marked, and the case falls through to draw the choice list to its right.
                    boxWidth = maxWidth + 1;
                    if (sceneState == 17) {
                        menuWidth = boxWidth;
                    }
                    graphics.setColor(0);
                    if (sceneState == 17) {
                        menuX = 64 - boxWidth / 2;
                        menuSel = cursor;
                        menuMode = 0;
                    } else {
                        menuX = 0;
                        menuSel = invAction;
                        menuMode = 1;
                    }
                    graphics.fillRect(menuX, 76, menuWidth, 7 * menuItems.length + 1);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(menuX, 76, menuX, 76 + 7 * menuItems.length);
                    graphics.drawLine(menuX, 76, menuX + menuWidth, 76);
                    graphics.setColor(0);
                    graphics.drawLine(menuX + menuWidth, 76, menuX + menuWidth, 76 + 7 * menuItems.length);
                    graphics.drawLine(menuX + 1, 77 + 7 * menuItems.length, menuX + menuWidth,
                            77 + 7 * menuItems.length);
                    loopVar = 0;
                    while (loopVar < menuItems.length) {
                        if (menuSel == loopVar) {
                            if (menuMode == 0) {
                                graphics.setColor(3178544);
                            } else {
                                graphics.setColor(3158064);
                            }
                            graphics.fillRect(menuX + 1, 76 + loopVar * 7, menuWidth - 2, 8);
                        }
                        graphics.setColor(0);
                        drawText(graphics, menuItems[loopVar], menuX + 1, 77 + loopVar * 7);
                        loopVar++;
                    }
                    if (sceneState == 17) {
                        break;
                    }
                    // falls through to draw the choice list beside the menu
                case 23:
                case 29:
                    // The start prompt and the confirmation cover the whole area, the confirmation
                    // adding its wrapped text 10 pixels apart before the list is drawn.
                    if (sceneState == 23 || sceneState == 29) {
                        graphics.setColor(6316128);
                        graphics.fillRect(0, 0, 128, 127);
                        graphics.setColor(0);
                        if (sceneState == 29) {
                            loopVar = 1;
                            while (loopVar < pageLinesVec.size() + 1) {
                                drawText(graphics, pageLinesVec.elementAt(loopVar - 1).toString(), 2, 10 * loopVar);
                                loopVar++;
                            }
                        }
                    }
                    // falls through
                case 3:
                    // The verb bar draws the list only when one is open; open lists in state 5 are
                    // always drawn.
                    if (sceneState == 3 && !dialogOpen) {
                        break;
                    }
                    paintMenu(graphics, entryCount > 7);
                    overlayDrawn = true;
                    break;
                case 5:
                    paintMenu(graphics, entryCount > 7);
                    overlayDrawn = true;
                    break;
                default:
                    break;
                }
            }
            if (dialogOpen && !overlayDrawn && needRepaint && sceneState != 17) {
                paintMenu(graphics, entryCount > 7);
            }
        }
        needRepaint = false;
        this.redraw = false;
        overlayDrawn = false;
    }

    /**
     * Draws the scrolling list box of up to 7 rows, 7 pixels each. Verb lists hang from their verb
     * slot: slots 0–2 left-aligned and pulled left to fit the 128-pixel width, slots 3–5
     * right-aligned and held at x ≥ 0. Example: selected 4 with width 50 gives boxX = 84 + 21 - 50
     * = 55. With an arrow, the last row shows the arrow instead of an entry, so six entries are
     * visible.
     */
    void paintMenu(Graphics graphics, boolean hasArrow) {
        if (hasArrow) {
            rowCount = 7;
        } else {
            rowCount = entryCount;
            menuTop = 0;
        }
        boxY = 76;
        if (sceneState != 20 && sceneState != 23 && sceneState != 29) {
            boxWidth = itemWidths[selected] + 2;
            if (selected > 2) {
                boxX = slotX[selected] + 21 - boxWidth;
                if (boxX < 0) {
                    boxX = 0;
                }
            } else {
                boxX = slotX[selected];
                if (boxX + boxWidth > 128) {
                    boxX -= boxX + boxWidth - 128;
                }
            }
        } else {
            boxWidth = maxWidth + 2;
            if (sceneState == 20) {
                boxX = menuWidth;
                if (boxX + boxWidth > 128) {
                    boxX -= boxX + boxWidth - 128;
                }
                boxY = 76;
            }
            if (sceneState == 23 || sceneState == 29) {
                boxX = 64 - boxWidth / 2;
                if (sceneState == 23) {
                    boxY = 15;
                } else {
                    boxY = 20 + pageLinesVec.size() * 8;
                }
            }
        }
        graphics.setColor(2105376);
        graphics.fillRect(boxX, boxY, boxWidth, 7 * rowCount + 1);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(boxX, boxY, boxX, boxY + 1 + 7 * rowCount);
        graphics.drawLine(boxX, boxY, boxX - 1 + boxWidth, boxY);
        graphics.setColor(0);
        graphics.drawLine(boxX + boxWidth, boxY + 1, boxX + boxWidth, boxY + 7 * rowCount);
        graphics.drawLine(boxX + 1, boxY + 1 + 7 * rowCount, boxX + boxWidth, boxY + 1 + 7 * rowCount);
        loopVar = menuTop;
        while (loopVar < menuTop + rowCount) {
            if (cursor == loopVar) {
                graphics.setColor(3178544);
                graphics.fillRect(boxX + 1, boxY + (loopVar - menuTop) * 7 + 1, boxWidth - 1, 7);
            }
            graphics.setColor(0);
            drawText(graphics, menuLines[loopVar].toString(), boxX + 1, boxY + 1 + (loopVar - menuTop) * 7);
            if (hasArrow && loopVar == menuTop + rowCount - 1) {
                graphics.setColor(2105376);
                graphics.fillRect(boxX + 1, boxY + 1 + (loopVar - menuTop) * 7, boxWidth - 2, 7);
                graphics.drawImage(arrowImage, boxX + boxWidth / 2 - 2, boxY + (loopVar - menuTop) * 7 + 1,
                        Graphics.TOP | Graphics.LEFT);
            }
            loopVar++;
        }
    }

    /**
     * Enters the queued room: it shows the loading label, clears the per-room state, selects the
     * room entry, runs its on_enter procedure, which also saves the game, and shows the text that
     * procedure produced.
     */
    void enterPendingRoom() {
        if (pendingRoom.length() > 0) {
            loadingShown = true;
            repaint();
            serviceRepaints();
            resetScene();
            selectItem(pendingRoom.toString(), 0);
            pendingRoom.setLength(0);
            runScript("on_enter");
            setDialog(textBuf.toString());
            loadingShown = false;
            redraw = true;
            needRepaint = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Wraps the text to 127 pixels and keeps only the first two lines for the message band; later
     * lines are dropped.
     */
    public void setDialog(String s) {
        dialogLines.removeAllElements();
        scanIndex = 0;
        while (scanIndex < 2) {
            dialogText[scanIndex] = "";
            scanIndex++;
        }
        wrapText(dialogLines, s, 127);
        scanIndex = 0;
        while (scanIndex < dialogLines.size()) {
            if (scanIndex < 2) {
                dialogText[scanIndex] = dialogLines.elementAt(scanIndex).toString();
            }
            scanIndex++;
        }
    }

    /**
     * Arms the key latch: updateScene handles the latched bits on the next frame.
     */
    public void onKeyUp(long key) {
        onKeyRelease(key);
        keyState = 1;
    }

    public void onKeyDown(long key) {
        onKeyPress(key);
        keyState = 0;
    }

    /**
     * Clears everything that belongs to one room: layers, sprite overlays, timers and the look,
     * use, take, walk and talk lists. The inventory count (itemCounts[5]) is kept.
     */
    void resetScene() {
        pickFirst = false;
        pageClosed = false;
        dialogOpen = false;
        targetScript = "";
        caption = "";
        resetFlag = 0;
        layerTotal = 0;
        cursor = 0;
        keyEvent = 0;
        scanIndex = 0;
        while (scanIndex < 5) {
            layerMap[scanIndex] = layerAnims[scanIndex] = -1;
            layers[scanIndex] = null;
            scanIndex++;
        }
        scanIndex = 0;
        while (scanIndex < 5) {
            itemCounts[scanIndex] = 0;
            scanIndex++;
        }
        spriteCount = 0;
        timerCount = 0;
        layerCursor = 0;
    }

    /**
     * Starts a paged text at its first line. It also fills the message band from textBuf when the
     * band is empty, and shows the caption label only when the whole text fits on one page. State
     * 24 is kept so the ending screen can move on to 25 itself.
     */
    public void showText(String s) {
        keyEvent = 0L;
        dialogOpen = false;
        if (dialogText[0].equals("")) {
            setDialog(textBuf.toString());
        }
        wrapText(pageLinesVec, s, 127);
        pageEnd = false;
        pageIndex = 0;
        if (sceneState != 24) {
            sceneState = 10;
        }
        showPage(pageLinesVec);
        if (!pageEnd) {
            setCaption("");
        } else {
            setCaption(sceneLabels[0]);
        }
    }

    void showPage(Vector lines) {
        int startIndex = pageIndex;
        scanIndex = 0;
        while (scanIndex < 5) {
            pageLines[scanIndex].setLength(0);
            scanIndex++;
        }
        scanIndex = 0;
        while (scanIndex < 5) {
            if (pageIndex < lines.size()) {
                pageLines[scanIndex].setLength(0);
                pageLines[scanIndex].append(lines.elementAt(pageIndex++));
            }
            scanIndex++;
        }
        pageEnd = pageIndex >= lines.size() || lines.size() <= 5;
        pageIndex = startIndex + 1;
        pageClosed = false;
        needRepaint = true;
    }

    void scrollDown() {
        // Scrolls only while more than five lines exist and the last line is not yet visible; with
        // 8 lines that means pageIndex below 4.
        if (pageIndex < pageLinesVec.size() - 4 && pageLinesVec.size() > 5) {
            showPage(pageLinesVec);
        }
    }

    void scrollUp() {
        if (pageLinesVec.size() > 5) {
            if (pageIndex > 1) {
                pageIndex -= 2;
            } else {
                pageIndex = 0;
            }
            showPage(pageLinesVec);
        }
    }

    /**
     * With true, measures the widest entry of each verb list into itemWidths, which sets the width
     * of the verb list boxes. With false, measures the rows in menuLines into maxWidth for the
     * action, choice and prompt menus.
     */
    void layoutMenu(boolean measureItems) {
        if (measureItems) {
            for (byte b = 0; b < 6; b++) {
                itemWidths[b] = 0;
            }
            for (byte b = 0; b < itemCounts[0]; b++) {
                int w = measureText(lookItems[b].toString());
                if (w > itemWidths[0]) {
                    itemWidths[0] = w;
                }
            }
            for (byte b = 0; b < itemCounts[1]; b++) {
                int w = measureText(useItems[b].toString());
                if (w > itemWidths[1]) {
                    itemWidths[1] = w;
                }
            }
            for (byte b = 0; b < itemCounts[2]; b++) {
                int w = measureText(takeItems[b].toString());
                if (w > itemWidths[2]) {
                    itemWidths[2] = w;
                }
            }
            for (byte b = 0; b < itemCounts[3]; b++) {
                int w = measureText(walkItems[b].toString());
                if (w > itemWidths[3]) {
                    itemWidths[3] = w;
                }
            }
            for (byte b = 0; b < itemCounts[4]; b++) {
                int w = measureText(talkItems[b].toString());
                if (w > itemWidths[4]) {
                    itemWidths[4] = w;
                }
            }
            for (byte b = 0; b < itemCounts[5]; b++) {
                int w = measureText(invItems[invSlot][b].toString());
                if (w > itemWidths[5]) {
                    itemWidths[5] = w;
                }
            }
        } else {
            maxWidth = 0;
            for (byte b = 0; b < entryCount; b++) {
                int w = measureText(menuLines[b].toString());
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
        }
    }

    /**
     * Runs a procedure and puts the scene into state 32, which acts on the results next frame.
     * List widths are recomputed only when an entry changed, and the message band only when the
     * dialog text changed.
     */
    void runScript(String s) {
        runScene(s);
        sceneState = 32;
        if (layoutDirty) {
            layoutMenu(true);
            layoutDirty = false;
        }
        if (textChanged) {
            setDialog(textBuf.toString());
            textChanged = false;
        }
    }

    /**
     * Fires the due timer at timeoutIdx: it frees the slot, shrinking timerCount when it is the
     * last slot, and runs the timer's procedure in the current entry. phase 1 keeps runScene from
     * adding its no-action message.
     */
    public void runTimeout() {
        if (timeoutIdx == timerCount - 1) {
            timerCount--;
        }
        timerIds[timeoutIdx] = 0;
        phase = 1;
        runScript(timerTargets[timeoutIdx]);
        if (msgReady == 1) {
            setDialog(textBuf.toString());
        }
    }

    /**
     * Draws each character as a clipped 7-pixel-high cell of the font sheet, advancing by
     * charWidth. Example: 'a' is glyph 27, so column 5 and row offset 7. A character missing from
     * fontChars gets index -1, which puts the sheet outside the clip and leaves a blank of the
     * character's width.
     */
    void drawText(Graphics graphics, String s, int x, int y) {
        for (short pos = 0; pos < s.length(); pos++) {
            ch = s.charAt(pos);
            if (ch == '\u00ab') {
                ch = '<';
            }
            if (ch == '\u00bb') {
                ch = '>';
            }
            if (ch == '\u00e1' || ch == '\u00e0') {
                ch = 'a';
            }
            glyphW = charWidth(ch);
            // the font sheet holds 22 glyphs of 7x7 pixels per row
            glyphCol = glyphIdx = fontChars.indexOf(ch);
            glyphRow = 0;
            if (glyphIdx > 21) {
                glyphCol = glyphIdx % 22;
                glyphRow = 7 * (glyphIdx / 22);
            }
            graphics.setClip(x, y, glyphW, 7);
            graphics.drawImage(fontImage, x - glyphCol * 7, y - glyphRow, Graphics.TOP | Graphics.LEFT);
            x += glyphW;
        }
        graphics.setClip(0, 0, 128, 127);
    }

    /**
     * Sum of charWidth over the string, for example "Hi!" measures 6 + 3 + 3 = 12.
     */
    int measureText(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    /**
     * Glyphs are 5 pixels wide by default, 6 for capitals, umlauted capitals, 'm', 'w', 'x' and
     * '*', and 3 for the narrow set. 'I' is tested last and so ends at 3.
     */
    int charWidth(char c) {
        int w = 5;
        if ((c >= 'A' && c <= 'Z') || c == '\u00c4' || c == '\u00d6' || c == '\u00dc' || c == 'm' || c == 'w'
                || c == 'x' || c == '*') {
            w = 6;
        }
        if (c == 'I' || c == ' ' || c == '.' || c == '!' || c == ':' || c == '\'' || c == 'i') {
            w = 3;
        }
        return w;
    }

    /**
     * The game area is fixed at 127 rows, which also places the loading-screen elements measured
     * from getHeight.
     */
    public int getHeight() {
        return 127;
    }

    /**
     * Breaks text into lines at most maxW pixels wide. Each line gathers up to 28 characters,
     * stopping early at a newline, and skips one leading space or newline. The line is accepted
     * when it fits and ends on a word boundary. Otherwise it is cut back to the last space or
     * hyphen that fits, and if none fits, the first 20 characters are taken with a hyphen added.
     */
    void wrapText(Vector lines, String s, int maxW) {
        textLen = s.length();
        textPos = 0;
        lines.removeAllElements();
        nextLine: while (textPos < textLen) {
            lineBuf.setLength(0);
            lineEnd = false;
            breakCount = -1;
            ch = s.charAt(textPos);
            if (ch == ' ' || ch == '\n') {
                textPos++;
            }
            lineStart = textPos;
            int length = 0;
            while (true) {
                // At the end of the text, length keeps rising to 28 so the loop exits with lineEnd
                // set for any non-empty remainder.
                if (length < 28) {
                    if (textPos >= textLen) {
                        if (length > 0) {
                            lineEnd = true;
                        }
                        length++;
                        continue;
                    }
                    ch = s.charAt(textPos++);
                    if (ch != '\n' && textPos <= textLen) {
                        if (ch == ' ' || ch == '-') {
                            // The stored position includes the space or hyphen, so a cut keeps it
                            // at the end of the line and the next line starts after it.
                            breakPos[++breakCount] = length + 1;
                        }
                        lineBuf.append(ch);
                        length++;
                        continue;
                    }
                }
                // A line stopped in the middle of a word only counts as ended when the next
                // character is a space, newline or hyphen.
                if (ch != ' ' && ch != '\n' && ch != '-' && ch != '\u00ab' && ch != '<' && ch != ',') {
                    if (textPos < textLen && (s.charAt(textPos) == ' ' || s.charAt(textPos) == '\n'
                            || s.charAt(textPos) == '-')) {
                        lineEnd = true;
                    }
                } else {
                    lineEnd = true;
                }
                lineWidth = measureText(lineBuf.toString());
                if (lineWidth <= maxW && lineEnd) {
                    lines.addElement(lineBuf.toString());
                    break;
                }
                // too wide: cut back to the last break point that fits
                while (breakCount != -1) {
                    // Tries break points from the last one back. Example: if "a long word here" is
                    // too wide but "a long " fits, the line becomes "a long " and scanning resumes
                    // at "word".
                    lineBuf.setLength(breakPos[breakCount--]);
                    if (measureText(lineBuf.toString()) <= maxW) {
                        lines.addElement(lineBuf.toString());
                        textPos = lineStart + breakPos[breakCount + 1];
                        continue nextLine;
                    }
                }
                // no break point fits: hyphenate after 20 characters
                lineBuf.setLength(20);
                // A word with no usable break point is split after 20 characters and scanning
                // resumes at character 21.
                textPos = lineStart + 20;
                lineBuf.append('-');
                lines.addElement(lineBuf.toString());
                break;
            }
        }
    }
}
