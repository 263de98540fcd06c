/*
 * Checks the room picture's animated layers: one played to its end in the start room while the
 * script waits, and what the canvas draws for layers and for raw pixel arrays. Drawing tests stop
 * the game loop with startRoom, then paint the scene onto a 128 by 127 white image and read the
 * pixels back, or call drawTiledImage and drawScaledImage directly and read frameBuffer. Packed
 * frames keep two pixels a byte, which the palettes here serve by a low nibble or by a high nibble
 * left in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 9: the animated layers of the room picture. */
public class SpriteLayerTest {
    /**
     * The layer's orange and the picture's background, found in the painted pixels.
     */
    static final int ORANGE = 0xffe08020;
    static final int BACKGROUND = 0xff304030;

    /** Paints the scene, as the game loop does, on a white image, and returns its pixels. */
    static int[] paint(AdventureCanvas canvas) {
        Image image = Image.createImage(128, 127);
        // Flags set as the game loop sets them before painting the scene.
        canvas.redraw = true;
        canvas.needRepaint = false;
        canvas.paintScene(image.getGraphics());
        int[] pixels = new int[128 * 127];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 127);
        return pixels;
    }

    /** New game into the start room, with the game loop stopped there. */
    static Game startRoom() throws Exception {
        Game game = Game.start();
        game.newGame();
        // Stops the loop and lets it end, so no frame changes the layers while a test paints.
        game.canvas.clearThreads();
        Thread.sleep(100);
        return game;
    }

    @Test
    public void layerPlayedWithWaitFinishesThenTheScriptGoesOn() throws Exception {
        Game game = Game.start();
        game.press(-5);
        game.choose("New game");
        game.waitFor(() -> game.canvas.sceneState == 28);
        game.press(-5);
        // sceneState 33 is while the layer plays; the look list is still empty, so the script is
        // waiting on it.
        game.waitFor(() -> game.canvas.sceneState == 33);
        SpriteLayer layer = game.canvas.layers[game.canvas.layerMap[0]];
        assertTrue(layer.isVisible());
        assertEquals(0, game.canvas.itemCounts[0]);
        game.waitFor(() -> game.canvas.sceneState == 3);
        assertTrue(layer.isFinished());
        // Finished on frame 2, the last of its animation, after which the script added Bell.
        assertEquals(2, layer.getFrame());
        assertEquals("Bell", game.canvas.lookItems[0].toString());
    }

    @Test
    public void drawnFrameShowsInsideThePictureOnlyAndIsClearedAfter() throws Exception {
        AdventureCanvas canvas = startRoom().canvas;
        SpriteLayer layer = canvas.layers[canvas.layerMap[0]];
        // across the picture's right and bottom edges: (9, 2) to (119, 52)
        layer.x = 100;
        layer.y = 42;
        int[] pixels = paint(canvas);
        // Orange reaches (118, 51) but not column 119 or row 52, where the picture ends and the
        // image stays white.
        assertEquals(ORANGE, pixels[51 * 128 + 118]);
        assertEquals(0xffffffff, pixels[51 * 128 + 119]);
        assertEquals(0xffffffff, pixels[52 * 128 + 118]);
        layer.x = 0;
        pixels = paint(canvas);
        // At x 0 the layer starts at column 9, and where it was drawn before, the background shows
        // again.
        assertEquals(ORANGE, pixels[51 * 128 + 9]);
        assertEquals(BACKGROUND, pixels[51 * 128 + 118]);
    }

    @Test
    public void packedAndUnpackedLayersDrawTheSamePixels() throws Exception {
        AdventureCanvas canvas = startRoom().canvas;
        int[][] pixels = new int[2][];
        for (int i = 0; i < 2; i++) {
            // Resources 0x41 and 0x42 are expected to draw alike; frame 1 is checked by its colour
            // at (55, 22).
            SpriteLayer layer = SpriteLayer.create(canvas, (byte) (0x41 + i));
            layer.setAnimation(0);
            layer.setFrame(1);
            layer.setVisible(true);
            canvas.layers[canvas.layerMap[0]] = layer;
            pixels[i] = paint(canvas);
        }
        assertEquals(0xffe0d020, pixels[0][22 * 128 + 55]);
        assertArrayEquals(pixels[0], pixels[1]);
    }

    @Test
    public void bothFlipsTurnTheImageRound() throws Exception {
        AdventureCanvas canvas = startRoom().canvas;
        Graphics g = Image.createImage(3, 2).getGraphics();
        // palette entry n for the pixel n, read by a low nibble or by a high nibble left in place
        int[] palette = new int[256];
        for (int i = 1; i < 16; i++) {
            palette[i] = i;
            palette[i << 4] = i;
        }
        // Unpacked is one byte a pixel; packed is two a byte, high nibble first, with (3 + 1) >> 1
        // = 2 bytes a row, so 0x12, 0x30 give 1, 2, 3 and 0x45, 0x60 give 4, 5, 6.
        byte[][] pixels = {{1, 2, 3, 4, 5, 6}, {0x12, 0x30, 0x45, 0x60}};
        // Both flips together send the pixel at index i to index 5 - i.
        int[] turned = {6, 5, 4, 3, 2, 1};
        // The viewport covers just the 3 by 2 image, so every drawn pixel lands in frameBuffer's
        // first six values.
        canvas.setViewport(0, 0, 3, 2);
        for (int packed = 0; packed < 2; packed++) {
            for (int scaled = 0; scaled < 2; scaled++) {
                canvas.frameBuffer = null;
                if (scaled == 0) {
                    canvas.drawTiledImage(g, pixels[packed], packed == 1, 3, 2, palette, 0, 0, true, true, 0, 0, 3, 2);
                } else {
                    canvas.drawScaledImage(g, pixels[packed], packed == 1, 3, 2, palette, 0, 0, 3, 2, true, true, 0, 0,
                            3, 2);
                }
                int[] drawn = new int[6];
                System.arraycopy(canvas.frameBuffer, 0, drawn, 0, 6);
                assertArrayEquals(turned, drawn);
            }
        }
    }
}
