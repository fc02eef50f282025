/*
 * Creates the game canvas on the first start, shows it and runs it on its own thread. Later starts
 * only show it again. Destroying the MIDlet ends the canvas loop, its timer and its music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas and runs its game thread.
 */
public class EMidlet extends MIDlet {

    private ZombieGameCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            canvas = new ZombieGameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // Only the first start makes a game thread, so a resumed MIDlet never runs two loops
            // over one canvas.
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.finished = true;
        canvas.stopTimer();
        canvas.stopGameMusic();
    }
}
