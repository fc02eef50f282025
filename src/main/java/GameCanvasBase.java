/*
 * Runs the game on the phone. A game thread draws one frame per timer tick: the menu image on the
 * menu, otherwise a frame from the subclass's updateAndPaint, then flushes it to the screen. Key
 * and pointer handlers route input by screenMode: on the menu they start a round or quit, after
 * game over they restart or return to the menu, and in play they set the steering and fire flags
 * or pass the key to the subclass. showNotify and hideNotify start and stop the ticks, and two
 * MIDI players carry looping round music and one-shot game-over music.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Joins the game to the phone: the game thread, the menu, key and touch input, the timer's state,
 * the music and the fields that ZombieGameCanvas and TickTask share.
 */
public abstract class GameCanvasBase extends GameCanvas implements Runnable {

    // Written by TickTask on the timer thread and read by the game thread.
    protected volatile boolean finished = false;
    /**
     * 1 while the canvas is shown and 0 while hidden, set by showNotify and hideNotify.
     */
    protected volatile int state = 0;
    /**
     * run draws when this differs from the last value it drew, so several ticks between two checks
     * give one frame, not several.
     */
    protected volatile int ticks = 0;

    // 1 is the menu, 2 is play.
    protected int screenMode = 0;
    protected Timer timer = null;
    protected TickTask tickTask = null;
    protected long timerDelay = 0L;

    protected Graphics screenGraphics = null;
    protected boolean paused = false;

    protected int score = 0;
    protected int highScore = 0;
    protected boolean gameOver = false;
    protected int gameOverState = 0;
    protected boolean movingLeft = false;
    protected boolean movingRight = false;
    protected boolean shooting = false;

    /**
     * Only indexes 3, 14 and 16 are filled here.
     */
    protected String[] labels;
    protected Font largeFont = null;
    protected Font smallFont = null;

    protected Image leftButtonImage = null;
    protected Image rightButtonImage = null;
    protected Image controlImage = null;
    protected Image tapImage = null;
    protected Image popupImage = null;
    protected Image menuImage = null;
    protected Sprite leftTapSprite = null;
    protected Sprite rightTapSprite = null;

    protected int tapAnimCounter = 0;
    protected int leftTapCounter = 0;
    protected int rightTapCounter = 0;
    protected int rightMoveCounter = 0;
    protected boolean leftTapDone = false;
    protected boolean rightTapDone = false;
    protected boolean rightTapHeld = false;
    protected boolean rightTapMoved = false;

    protected Vector scoreRecords = new Vector();
    protected RecordStoreUtil recordStore = new RecordStoreUtil();

    private Player gameMusic = null;
    private Player gameOverMusic = null;

    // A round starts on the key or touch thread while the game thread draws frames.
    private final Object frameLock = new Object();

    protected GameCanvasBase() {
        // false keeps key events flowing to keyPressed and the other handlers, which all menu and
        // play input depend on.
        super(false);
        setFullScreenMode(true);
        // The GameCanvas buffer's Graphics, which run draws into and flushGraphics copies to the
        // screen.
        screenGraphics = getGraphics();
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        labels = new String[17];
        labels[3] = "Best";
        labels[14] = "Score";
        labels[16] = "Killed";
        // A missing image is only printed, and the constructor carries on.
        try {
            leftButtonImage = Image.createImage("/leftButton.png");
            rightButtonImage = Image.createImage("/rightButton.png");
            controlImage = Image.createImage("/control.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void updateAndPaint(Graphics g);

    public abstract void resetGame();

    public abstract void resetState();

    public abstract void startMusic();

    public abstract void startTimer();

    public abstract void stopTimer();

    public abstract void handleKeyPressed(int keyCode);

    public abstract void handleKeyRepeated(int keyCode);

    public abstract void handleKeyReleased(int keyCode);

    public abstract void fireBullet();

    public abstract void quitGame();

    /**
     * The game thread: one frame for each new tick that TickTask counted, until finished.
     */
    public void run() {
        // Starting from the current count makes the first frame wait for the next tick instead of
        // drawing at once.
        int drawnTick = ticks;
        while (!finished) {
            int tick = ticks;
            // No new tick yet: sleep 5 ms and check again instead of spinning; an interrupt ends
            // the thread.
            if (tick == drawnTick) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            drawnTick = tick;
            // The lock keeps startRound from resetting the game in the middle of a frame.
            synchronized (frameLock) {
                if (screenMode == 1) {
                    screenGraphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    updateAndPaint(screenGraphics);
                }
            }
            // Flushing outside the lock lets a round start while the finished frame is copied to
            // the screen.
            flushGraphics();
        }
    }

    /**
     * Restarts the ticks; while hidden, run only idles in its sleep loop because ticks stay still.
     */
    protected void showNotify() {
        state = 1;
        paused = false;
        startTimer();
    }

    protected void hideNotify() {
        state = 0;
        paused = true;
        stopTimer();
    }

    /**
     * Inside the lock the mode switches to play, then the game resets and the music starts last,
     * so run never draws a half-reset round.
     */
    private void startRound() {
        synchronized (frameLock) {
            screenMode = 2;
            resetState();
            resetGame();
            startMusic();
        }
    }

    /**
     * Stops both players and hands drawing back to the menu image from the next tick.
     */
    private void backToMenu() {
        stopGameMusic();
        screenMode = 1;
    }

    /**
     * Key 5, or whatever key the device maps to the FIRE game action.
     */
    private boolean isFireKey(int keyCode) {
        return keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE;
    }

    /**
     * On the menu, fire starts a round and the right soft key (-7) quits. After game over, the
     * left soft key (-6) restarts and the right one goes to the menu; any other key, including
     * during game over, reaches the subclass.
     */
    protected void keyPressed(int keyCode) {
        if (screenMode == 1) {
            if (isFireKey(keyCode)) {
                startRound();
            } else if (keyCode == -7) {
                quitGame();
            }
            return;
        }
        if (gameOver && keyCode == -6) {
            startRound();
            return;
        }
        if (gameOver && keyCode == -7) {
            backToMenu();
            return;
        }
        // Set before handleKeyPressed, so the subclass already sees the fire key as held.
        if (isFireKey(keyCode)) {
            rightTapHeld = true;
        }
        handleKeyPressed(keyCode);
    }

    /**
     * Repeats and releases reach the subclass only in play.
     */
    protected void keyRepeated(int keyCode) {
        if (screenMode == 2) {
            handleKeyRepeated(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (screenMode == 2) {
            if (isFireKey(keyCode)) {
                rightTapHeld = false;
            }
            handleKeyReleased(keyCode);
        }
    }

    /**
     * Any tap on the menu starts a round.
     */
    protected void pointerPressed(int x, int y) {
        if (screenMode == 1) {
            startRound();
            return;
        }
        int middle = getWidth() / 2;
        if (gameOver) {
            // The buttons stand where updateAndPaint draws them.
            int top = getHeight() - rightButtonImage.getHeight();
            if (y >= top && x >= middle - leftButtonImage.getWidth() - 15 && x < middle - 15) {
                startRound();
            } else if (y >= top && x >= middle + 15 && x < middle + 15 + rightButtonImage.getWidth()) {
                backToMenu();
            }
            return;
        }
        // A tap in the bottom-right band, as tall as the control image, fires. Any other tap
        // steers toward its half of the screen and clears the opposite flag.
        if (y >= getHeight() - controlImage.getHeight() && x >= middle) {
            fireBullet();
            rightTapHeld = true;
        } else if (x < middle) {
            movingLeft = true;
            movingRight = false;
        } else {
            movingRight = true;
            movingLeft = false;
        }
    }

    /**
     * Lifting the finger ends steering and the held fire, whichever one the press started.
     */
    protected void pointerReleased(int x, int y) {
        movingLeft = false;
        movingRight = false;
        rightTapHeld = false;
    }

    /**
     * Closes the earlier player of this slot before making a new one. Realizing and prefetching
     * now leaves less work for start, and any failure gives null, which play skips.
     */
    private Player loadMusic(Player old, String name) {
        if (old != null) {
            old.close();
        }
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A loop count of -1 repeats until stopped; 1 plays once.
     */
    private void play(Player player, int loopCount) {
        if (player != null) {
            try {
                player.setLoopCount(loopCount);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The in-game music loops from when it is loaded. */
    protected void loadGameMusic(String name) {
        gameMusic = loadMusic(gameMusic, name);
        play(gameMusic, -1);
    }

    /** The game-over music is made ready here and played once by playGameOverMusic. */
    protected void loadGameOverMusic(String name) {
        gameOverMusic = loadMusic(gameOverMusic, name);
    }

    protected void playGameOverMusic() {
        play(gameOverMusic, 1);
    }

    /** Stops whichever music is playing. */
    protected void stopGameMusic() {
        // Only STARTED players are stopped. A stopped player falls back to PREFETCHED, the state a
        // later start needs.
        Player[] players = {gameMusic, gameOverMusic};
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
