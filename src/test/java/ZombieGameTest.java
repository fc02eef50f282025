/*
 * Drives the whole game in MicroEmulator's headless mode at 240x320. It checks the menu, rounds,
 * steering, shooting, zombies, obstacles, the power bike, the hints, the saved best score, hiding,
 * quitting and music. Fields declared on the canvas or its superclass are read by reflection, and
 * a sprite is placed against the player to force a collision on the next frame. Each test ends the
 * game thread's loop and the timer so nothing draws into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each test starts EMidlet in MicroEmulator without a window, with a fresh record store, and
 * plays through the canvas' own handlers. Most stop the timer and step frames with
 * updateAndPaint.
 */
public class ZombieGameTest {

    /**
     * The soft keys as the game reads them: -6 restarts after game over, and -7 quits from the
     * menu or leaves a game-over screen.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    private ZombieGameCanvas canvas;

    @Before
    public void startMidlet() throws Exception {
        // The test casts the shown canvas to ZombieGameCanvas, which needs the MIDlet loaded
        // through the same system class loader as the test. The memory store starts empty on each
        // start.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", "EMidlet"});
        canvas = waitForCanvas(null);
    }

    @After
    public void quit() {
        // finished ends run's loop and stopTimer ends its ticks.
        canvas.finished = true;
        canvas.stopTimer();
    }

    private static ZombieGameCanvas waitForCanvas(ZombieGameCanvas old) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 s, until the display shows a
        // ZombieGameCanvas other than old. Passing the earlier canvas lets restart skip it while
        // it is still shown.
        for (int i = 0; i < 500; i++) {
            Object current = MIDletBridge.getCurrentMIDlet() == null ? null
                    : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof ZombieGameCanvas && current != old) {
                return (ZombieGameCanvas) current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no game canvas shown");
    }

    /** Quits the MIDlet and starts a new EMidlet in the same emulator, with the same store. */
    private void restart() throws Exception {
        canvas.quitGame();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = waitForCanvas(canvas);
        canvas.stopTimer();
    }

    private Object get(String name) throws Exception {
        // Walks from the canvas class up to Object so fields declared in GameCanvasBase are found
        // too. The miss is rethrown only at Object.
        for (Class<?> type = canvas.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(canvas);
            } catch (NoSuchFieldException e) {
                if (type == Object.class) {
                    throw e;
                }
            }
        }
    }

    private void set(String name, Object value) throws Exception {
        // Unlike get, this reaches only fields declared on ZombieGameCanvas itself.
        Field field = ZombieGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    private int num(String name) throws Exception {
        return (Integer) get(name);
    }

    private Sprite sprite(String name) throws Exception {
        return (Sprite) get(name);
    }

    private Sprite sprite(String name, int index) throws Exception {
        return ((Sprite[]) get(name))[index];
    }

    /**
     * Each pass runs one game step on the shared buffer, apart from the timer and the game thread.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.updateAndPaint(canvas.screenGraphics);
        }
    }

    private void startRound() {
        // Stopping the timer keeps the game thread from drawing frames of its own, so frame counts
        // are exact. Pressing 5 on the menu starts a round, and the release clears rightTapHeld.
        canvas.stopTimer();
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyReleased(Canvas.KEY_NUM5);
    }

    /** Shows a sprite where it meets the player. */
    private Sprite meetPlayer(Sprite other, int dy) throws Exception {
        Sprite player = sprite("player");
        // Made visible first, because a hidden sprite never collides; dy shifts it below the
        // player when positive, above when negative.
        other.setVisible(true);
        other.setPosition(player.getX(), player.getY() + dy);
        return other;
    }

    private void crashIntoObstacle() throws Exception {
        // Obstacle slot 2 is used each time, and one frame later the round must have ended.
        meetPlayer(sprite("obstacles", 2), 30);
        frames(1);
        assertTrue(canvas.gameOver);
    }

    @Test
    public void startShowsTheMenuAt240x320() throws Exception {
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertEquals(1, canvas.screenMode);
        assertEquals(0, canvas.highScore);
        // The timer runs in this test, so ticks must climb within 300 ms.
        int ticks = canvas.ticks;
        Thread.sleep(300);
        assertTrue("the timer ticks while the canvas is shown", canvas.ticks > ticks);
        int[] drawn = new int[1];
        int[] menu = new int[1];
        ((Image) get("offscreenBuffer")).getRGB(drawn, 0, 1, 100, 100, 1, 1);
        canvas.menuImage.getRGB(menu, 0, 1, 100, 100, 1, 1);
        assertEquals("the game thread draws the menu", menu[0], drawn[0]);
    }

    @Test
    public void aRoundStartsByTapOrFireAndTheRoadScrolls() throws Exception {
        canvas.stopTimer();
        canvas.pointerPressed(120, 160);
        assertEquals(2, canvas.screenMode);

        // Changing score, health and ammo and going back to the menu shows that a new round resets
        // them to 0, 60 and 20.
        canvas.score = 33;
        set("health", 10);
        set("ammo", 3);
        canvas.screenMode = 1;
        startRound();
        assertEquals(2, canvas.screenMode);
        assertEquals(0, canvas.score);
        assertEquals(60, num("health"));
        assertEquals(20, num("ammo"));

        int y = sprite("background1").getY();
        frames(24);
        // The road moves 12 px per frame, so 24 frames move it 288 px.
        assertEquals(y + 24 * 12, sprite("background1").getY());
        assertEquals("no points while the tap hints run", 0, canvas.score);
        // With both hints marked done, scoring starts: 24 frames at a point every 12 give 2.
        canvas.leftTapDone = true;
        canvas.rightTapDone = true;
        frames(24);
        assertEquals("a point every 12 frames", 2, canvas.score);
    }

    @Test
    public void steeringByKeysAndTouchIsHeld20PxFromEachSide() throws Exception {
        startRound();
        Sprite player = sprite("player");
        int x = player.getX();
        // Key 6 steers 7 px per frame. After 40 frames the player stops at 240 - 30 - 20 = 190 or
        // within one step before it, keeping a 30 px rider 20 px from the right side.
        canvas.keyPressed(Canvas.KEY_NUM6);
        frames(1);
        assertEquals(x + 7, player.getX());
        frames(40);
        assertTrue(player.getX() <= 240 - 30 - 20 && player.getX() > 240 - 30 - 20 - 7);
        canvas.keyReleased(Canvas.KEY_NUM6);
        x = player.getX();
        frames(2);
        assertEquals(x, player.getX());

        // The LEFT key is found through getKeyCode, so it works with any device mapping; the left
        // stop is x 20 up to one step more.
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        frames(40);
        assertTrue(player.getX() >= 20 && player.getX() < 27);
        canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));

        // x 200 is right of the middle at 120, so 2 frames move the player 14 px. A press at x 10
        // then steers left one frame back to x + 7, and after the release the player stays put.
        canvas.pointerPressed(200, 100);
        x = player.getX();
        frames(2);
        assertEquals(x + 14, player.getX());
        canvas.pointerReleased(200, 100);
        canvas.pointerPressed(10, 100);
        frames(1);
        assertEquals(x + 7, player.getX());
        canvas.pointerReleased(10, 100);
        frames(1);
        assertEquals(x + 7, player.getX());
    }

    @Test
    public void shotsUseAmmoAndAReloadRefills20() throws Exception {
        startRound();
        Sprite player = sprite("player");
        // The fire key shoots at once from keyPressed: ammo goes from 20 to 19, and bullet slot 1
        // shows 10 px above the player, then moves 10 px more per frame.
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(19, num("ammo"));
        Sprite bullet = sprite("bullets", 1);
        assertTrue(bullet.isVisible());
        assertEquals(player.getY() - 10, bullet.getY());
        frames(1);
        assertEquals(player.getY() - 20, bullet.getY());

        // (230, 300) lies in the bottom-right control band of the 240x320 screen, so the tap fires
        // and marks the fire as held.
        canvas.pointerPressed(230, 300);
        assertEquals(18, num("ammo"));
        assertTrue(canvas.rightTapHeld);
        canvas.pointerReleased(230, 300);

        // 18 more shots empty the 18 left.
        for (int i = 0; i < 18; i++) {
            canvas.fireBullet();
        }
        assertEquals(0, num("ammo"));
        // At 0 ammo the fire key must leave bulletIndex alone. The reload takes 30 frames: ammo is
        // still 0 after 29 and becomes 20 on the 30th.
        int slot = num("bulletIndex");
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals("no shot at 0 ammo", slot, num("bulletIndex"));
        frames(29);
        assertEquals(0, num("ammo"));
        frames(1);
        assertEquals(20, num("ammo"));
    }

    @Test
    public void aBulletKillsAZombie() throws Exception {
        startRound();
        canvas.keyPressed(Canvas.KEY_NUM5);
        // A zombie 45 px above the player meets the bullet on the next frame, giving 5 points and
        // one kill and hiding the bullet.
        meetPlayer(sprite("zombies", 0), -45);
        frames(1);
        assertEquals(5, canvas.score);
        assertEquals(1, num("zombiesKilled"));
        assertFalse(sprite("bullets", 1).isVisible());
    }

    @Test
    public void eachZombieCosts10HealthAndTheSixthEndsTheRound() throws Exception {
        startRound();
        for (int hit = 1; hit <= 6; hit++) {
            // Hits rotate over zombie slots 0 to 3, so slots 0 and 1 are used twice. Health goes
            // 50, 40, 30, 20, 10, 0, and the sixth hit ends the round.
            int index = (hit - 1) % 4;
            // A zombie hurts once per spawn; a fresh spawn clears its flag.
            set("zombie" + index + "Collided", false);
            Sprite zombie = meetPlayer(sprite("zombies", index), 30);
            frames(1);
            assertEquals(60 - 10 * hit, num("health"));
            assertEquals(hit == 6, canvas.gameOver);
            if (hit == 1) {
                frames(1);
                assertEquals("the same zombie hurts only once", 50, num("health"));
            }
            zombie.setVisible(false);
            frames(7);
        }
    }

    @Test
    public void touchingAnObstacleEndsTheRound() throws Exception {
        startRound();
        crashIntoObstacle();
        assertEquals(60, num("health"));
        int y = sprite("background1").getY();
        frames(1);
        assertEquals("the road stops", y, sprite("background1").getY());
    }

    @Test
    public void thePowerBikeSwapsTheRiderAndSpeedsTheRoad() throws Exception {
        startRound();
        Sprite player = sprite("player");
        // Meeting the bike swaps the rider to the 4-frame bike sheet and speeds the road to 20 px
        // a frame. After 100 more frames the 10-frame rider sheet and 12 px a frame are back.
        meetPlayer(sprite("powerBike"), 0);
        frames(1);
        assertEquals("the bike sheet has 4 frames", 4, player.getRawFrameCount());
        assertFalse(sprite("powerBike").isVisible());
        int y = sprite("background1").getY();
        frames(1);
        assertEquals(y + 20, sprite("background1").getY());
        frames(100);
        assertEquals(10, player.getRawFrameCount());
        y = sprite("background1").getY();
        frames(1);
        assertEquals(y + 12, sprite("background1").getY());
    }

    /**
     * The bike plus obstacle slots 0 to 9; true once anything is on the road.
     */
    private boolean anythingOnTheRoad() throws Exception {
        boolean any = sprite("powerBike").isVisible();
        for (int i = 0; i < 10; i++) {
            any |= sprite("obstacles", i).isVisible();
        }
        return any;
    }

    @Test
    public void aNewPlayerIsLedThroughLeftRightAndFireFirst() throws Exception {
        startRound();
        // 60 frames with no input leave the road empty while the hints wait.
        frames(60);
        assertFalse(anythingOnTheRoad());
        // Each hint needs its input held over several frames. 4 marks leftTapDone and 6 moves the
        // rider right. Moving right alone leaves the right hint open until fire follows; after
        // that, 45 frames bring something onto the road.
        canvas.keyPressed(Canvas.KEY_NUM4);
        frames(6);
        assertTrue(canvas.leftTapDone);
        canvas.keyReleased(Canvas.KEY_NUM4);
        canvas.keyPressed(Canvas.KEY_NUM6);
        frames(6);
        assertTrue(canvas.rightTapMoved);
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertFalse(canvas.rightTapDone);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(6);
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertTrue(canvas.rightTapDone);
        assertFalse(canvas.rightTapHeld);
        frames(45);
        assertTrue(anythingOnTheRoad());
    }

    @Test
    public void gameOverSavesTheBestScoreAndItsButtonsLeadOn() throws Exception {
        startRound();
        // A score of 37 ending the round writes record 1 as "37" and record 2 as "1".
        canvas.score = 37;
        crashIntoObstacle();
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        assertEquals("37", new String(store.getRecord(1)));
        assertEquals("1", new String(store.getRecord(2)));
        store.closeRecordStore();

        // The left soft key starts another round, and the right one after a crash returns to the
        // menu.
        canvas.keyPressed(LEFT_SOFT_KEY);
        assertFalse(canvas.gameOver);
        assertEquals(2, canvas.screenMode);
        crashIntoObstacle();
        canvas.keyPressed(RIGHT_SOFT_KEY);
        assertEquals(1, canvas.screenMode);

        startRound();
        crashIntoObstacle();
        // At 240 wide the middle is 120: x 60 lies on the left button, x 120 in the 30 px gap
        // between 105 and 135, and x 150 on the right button. y 310 is in the bottom band.
        canvas.pointerPressed(60, 310);
        assertFalse(canvas.gameOver);
        crashIntoObstacle();
        canvas.pointerPressed(120, 310);
        assertEquals("between the buttons", 2, canvas.screenMode);
        canvas.pointerPressed(150, 310);
        assertEquals(1, canvas.screenMode);

        // A store whose addRecord always throws RecordStoreFullException shows that a failed save
        // still lets the round end.
        canvas.recordStore = new RecordStoreUtil() {
            public void addRecord(String value) throws RecordStoreException {
                throw new RecordStoreFullException();
            }
        };
        startRound();
        crashIntoObstacle();
        RecordStore.deleteRecordStore("HighScore"); // throws while the store is still open
    }

    @Test
    public void theBestScoreLastsAndSkipsTheHints() throws Exception {
        assertEquals("no store yet", 0, canvas.highScore);
        startRound();
        canvas.score = 42;
        crashIntoObstacle();
        // 42 and then 50 end two rounds, and 50 is the best read back after the restart.
        canvas.keyPressed(LEFT_SOFT_KEY);
        canvas.score = 50;
        crashIntoObstacle();

        restart();
        assertEquals(50, canvas.highScore);
        // A restarted MIDlet begins with the hints undone, and a round started with a saved score
        // marks both done, so something reaches the road within 45 frames.
        assertFalse(canvas.leftTapDone);
        startRound();
        assertTrue("a saved player skips the hints", canvas.leftTapDone && canvas.rightTapDone);
        frames(45);
        assertTrue(anythingOnTheRoad());
    }

    @Test
    public void hidingStopsTheTicksAndKeys() throws Exception {
        // The timer runs in this test, and pressing 5 on the menu starts a round.
        canvas.keyPressed(Canvas.KEY_NUM5);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing a Form hides the canvas: state goes to 0, the timer to null, the ticks stop and
        // key 6 no longer steers. Showing the canvas again restores all of it.
        display.setCurrent(new Form("other"));
        Thread.sleep(100);
        assertEquals(0, canvas.state);
        assertNull(canvas.timer);
        int ticks = canvas.ticks;
        canvas.keyPressed(Canvas.KEY_NUM6);
        assertFalse(canvas.movingRight);
        Thread.sleep(200);
        assertEquals(ticks, canvas.ticks);

        display.setCurrent(canvas);
        Thread.sleep(300);
        assertEquals(1, canvas.state);
        assertTrue(canvas.ticks > ticks);
        canvas.keyPressed(Canvas.KEY_NUM6);
        assertTrue(canvas.movingRight);
    }

    @Test
    public void quittingFromTheMenuEndsTheGame() throws Exception {
        Thread.sleep(100);
        // The short sleep first lets the game thread run. The right soft key on the menu calls
        // quitGame, which must set finished, drop the timer and end the MIDlet.
        canvas.keyPressed(RIGHT_SOFT_KEY);
        assertTrue(canvas.finished);
        assertNull(canvas.timer);
        Thread.sleep(100);
        // No thread's stack may still hold a GameCanvasBase frame, so run has returned.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse("the game thread ended", frame.getClassName().equals("GameCanvasBase"));
            }
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
    }

    @Test
    public void aRoundPlaysMusicAndGameOverSwapsIt() throws Exception {
        // A round starts the looping music and leaves the game-over music prefetched. A crash
        // stops the first and starts the second, and leaving for the menu stops it again, each
        // stopped player back at PREFETCHED.
        startRound();
        Player music = (Player) get("gameMusic");
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
        assertEquals(Player.PREFETCHED, ((Player) get("gameOverMusic")).getState());
        crashIntoObstacle();
        assertEquals(Player.PREFETCHED, music.getState());
        assertEquals(Player.STARTED, ((Player) get("gameOverMusic")).getState());
        canvas.keyPressed(RIGHT_SOFT_KEY);
        assertEquals(Player.PREFETCHED, ((Player) get("gameOverMusic")).getState());
    }
}
