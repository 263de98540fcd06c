import javax.microedition.lcdui.Graphics;

/**
 * An animated layer of the room picture, read from its raw resource: x, y, frame width and height, packed
 * (two 4-bit pixels a byte), the colours (colour 0 is transparent), the frames, and the animations (first
 * frame, frame count, frame time in 10 ms units); a byte each.
 */
public class SpriteLayer {
    int x;
    int y;
    int width;
    int height;
    boolean packed;
    int[] palette = new int[256];
    byte[][] frames;
    int[][] animations;
    int animation;
    int frame;
    long elapsed;
    boolean visible;
    boolean finished;

    public static SpriteLayer create(AdventureCanvas canvas, int id) {
        byte[] data = GameMidlet.loadResource(id & 0xFF);
        SpriteLayer layer = new SpriteLayer();
        int pos = 0;
        layer.x = data[pos++] & 0xff;
        layer.y = data[pos++] & 0xff;
        layer.width = data[pos++] & 0xff;
        layer.height = data[pos++] & 0xff;
        layer.packed = data[pos++] == 1;
        int colours = data[pos++] & 0xff;
        for (int i = 0; i < colours; i++) {
            int colour = 0xff000000 | (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
            pos += 3;
            if (i > 0) {
                // drawTiledImage reads a packed pixel by its low nibble or by its high nibble left in place
                layer.palette[i] = colour;
                if (layer.packed) {
                    layer.palette[i << 4] = colour;
                }
            }
        }
        int size = layer.packed ? (layer.width + 1 >> 1) * layer.height : layer.width * layer.height;
        layer.frames = new byte[data[pos++] & 0xff][size];
        for (int i = 0; i < layer.frames.length; i++) {
            System.arraycopy(data, pos, layer.frames[i], 0, size);
            pos += size;
        }
        layer.animations = new int[data[pos++] & 0xff][3];
        for (int i = 0; i < layer.animations.length; i++) {
            for (int j = 0; j < 3; j++) {
                layer.animations[i][j] = data[pos++] & 0xff;
            }
        }
        return layer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Picks animation `n` and starts it over. */
    public void setAnimation(int n) {
        animation = n;
        frame = 0;
        elapsed = 0;
        finished = false;
    }

    public void setFrame(int i) {
        frame = i;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return animations[animation][1];
    }

    /** Moves on by `ms` milliseconds; past the last frame's time the animation stops on it, finished. */
    public void update(long ms) {
        elapsed += ms;
        int frameTime = animations[animation][2] * 10;
        while (!finished && elapsed >= frameTime) {
            elapsed -= frameTime;
            if (frame + 1 < getFrameCount()) {
                frame++;
            } else {
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void draw(AdventureCanvas canvas, Graphics g, int x, int y) {
        canvas.drawTiledImage(g, frames[animations[animation][0] + frame], packed, width, height, palette, x + this.x,
                y + this.y, false, false, g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(),
                g.getClipY() + g.getClipHeight());
    }
}
