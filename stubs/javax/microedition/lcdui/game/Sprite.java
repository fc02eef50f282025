/*
 * A stand-in for MicroEmulator 2.0.4's own Sprite, which the start command and the tests load
 * ahead of MicroEmulator's jar; it is never part of the MIDlet suite. MicroEmulator's Sprite
 * finds a frame in the sheet by the number of rows where the number of columns belongs in a
 * pixel-level collision, reads outside the image and throws, which stalls every round. This one
 * holds only what the game calls: frames laid out left to right, then top to bottom, a collision
 * rectangle, TRANS_NONE and TRANS_MIRROR, paint and collidesWith(Sprite, boolean). The position,
 * size and visibility are MicroEmulator's Layer as it is.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {

    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR = 2;

    private Image image;
    private int columns;
    private int frameCount = 0;
    private int frame = 0;
    private int transform = TRANS_NONE;

    // Relative to the unmirrored frame.
    private int collisionX;
    private int collisionY;
    private int collisionWidth;
    private int collisionHeight;

    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    /**
     * Frame sizes that do not divide the image evenly are accepted here, unlike MIDP's Sprite,
     * which throws IllegalArgumentException.
     */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        setImage(image, frameWidth, frameHeight);
        defineCollisionRectangle(0, 0, frameWidth, frameHeight);
    }

    public void setImage(Image image, int frameWidth, int frameHeight) {
        int count = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        if (count < frameCount) {
            frame = 0;
        }
        this.image = image;
        columns = image.getWidth() / frameWidth;
        frameCount = count;
        if (frameWidth != getWidth() || frameHeight != getHeight()) {
            setSize(frameWidth, frameHeight);
            defineCollisionRectangle(0, 0, frameWidth, frameHeight);
        }
    }

    public void defineCollisionRectangle(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }

    /** The position stays as it is; the game sets it after each call. */
    public void setTransform(int transform) {
        this.transform = transform;
    }

    /**
     * Any frame number is stored here, unlike MIDP's Sprite, which throws
     * IndexOutOfBoundsException outside the frame sequence.
     */
    public void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getFrame() {
        return frame;
    }

    public void nextFrame() {
        frame = (frame + 1) % frameCount;
    }

    public int getRawFrameCount() {
        return frameCount;
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, (frame % columns) * getWidth(), (frame / columns) * getHeight(),
                    getWidth(), getHeight(), transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        if (!isVisible() || !other.isVisible()) {
            return false;
        }
        int left = Math.max(collisionLeft(), other.collisionLeft());
        int top = Math.max(getY() + collisionY, other.getY() + other.collisionY);
        int right = Math.min(collisionLeft() + collisionWidth, other.collisionLeft() + other.collisionWidth);
        int bottom = Math.min(getY() + collisionY + collisionHeight,
                other.getY() + other.collisionY + other.collisionHeight);
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (isOpaqueAt(x, y) && other.isOpaqueAt(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The left edge of the collision rectangle on the screen, mirrored with the sprite. */
    private int collisionLeft() {
        if (transform == TRANS_MIRROR) {
            return getX() + getWidth() - collisionX - collisionWidth;
        }
        return getX() + collisionX;
    }

    /** Whether the current frame, as drawn, has a pixel that is not transparent at (x, y). */
    private boolean isOpaqueAt(int x, int y) {
        int frameX = x - getX();
        int frameY = y - getY();
        if (frameX < 0 || frameY < 0 || frameX >= getWidth() || frameY >= getHeight()) {
            return false;
        }
        if (transform == TRANS_MIRROR) {
            frameX = getWidth() - 1 - frameX;
        }
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, (frame % columns) * getWidth() + frameX,
                (frame / columns) * getHeight() + frameY, 1, 1);
        return (pixel[0] >>> 24) != 0;
    }
}
