/*
 * Runs a vertically scrolling shooter on a MIDP canvas. The player sprite stays near the bottom
 * and moves sideways, bullets travel up, and zombies, obstacles, a fire effect, a bridge and a
 * power bike scroll down over a two-tile background. The constructor loads sprites and the stored
 * high score, resetGame places everything for a new run, and startTimer schedules a TickTask every
 * 40 ms. updateAndPaint advances and draws one frame, reading the movement, shooting and game-over
 * flags that the key handlers and fireBullet set on fields inherited from GameCanvasBase. When a
 * frame ends the run, gameOverState makes the music switch and saveHighScore happen once.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ZombieGameCanvas extends GameCanvasBase {

    /**
     * Held only so quitGame can destroy and notify the MIDlet.
     */
    private EMidlet midlet;
    /**
     * One generator serves randomInRange and every spawn, direction and fire roll; values are
     * folded with Math.abs of a remainder, so they land in 0 to range-1.
     */
    private Random random;

    /**
     * Health bar width in pixels, drawn from x 20. resetGame sets it to a quarter of the screen
     * width and each zombie contact removes 10; on a 240-pixel-wide screen that is 60, so the
     * sixth hit brings it to 0 and ends the run.
     */
    private int health = 0;
    /**
     * Frames the new-high-score banner has been shown; the banner stops after 25 and resetState
     * clears the count.
     */
    private int messageTimer = 0;
    /**
     * High score as of the last load or save; the banner appears only while the live highScore is
     * above it.
     */
    private int lastHighScore = 0;
    /**
     * Second stored record, 0 until saveHighScore sets it to 1. When nonzero, tap hints are
     * skipped and spawning does not wait for them.
     */
    private int hasSavedScore = 0;

    /**
     * hitFlash and hitFlashTimer drive the blink after a zombie contact; a new contact restarts
     * the timer at 0.
     */
    private boolean hitFlash = false;
    private int hitFlashTimer = 0;
    /**
     * Last bullet slot used. Firing advances it before use and wraps 9 to 0, so the first shot
     * after resetState goes into slot 1 and ten shots cycle through every slot.
     */
    private int bulletIndex = 0;

    /**
     * Sized in the constructor: ten bullets, ten obstacles and four zombies. Sprites are created
     * once and afterwards only hidden, shown and moved; a hidden sprite never collides, which
     * keeps the inactive ones out of every check.
     */
    private Sprite[] bullets;
    private Sprite[] obstacles;
    private Sprite[] zombies;

    /**
     * Pickup that, when touched, swaps the player to the bike image and raises the scroll speed.
     */
    private Sprite powerBike = null;        // power sprite

    /**
     * Two sprites on one image, one tile apart vertically, leapfrog each other so the ground
     * scrolls without a gap.
     */
    private Sprite background1 = null;
    private Sprite background2 = null;

    /**
     * Four-frame strip put on the player while bikePowered is set.
     */
    private Image bikeImage = null;
    private Sprite player = null;
    /**
     * Two-frame impact effect placed where a bullet hits an obstacle.
     */
    private Sprite spark = null;

    /**
     * Sheet of 5 by 2 frames, restored on the player whenever the bike is not powered.
     */
    private Image playerImage = null;
    private Image deathImage = null;

    /**
     * Two-frame flame that may attach to a newly spawned obstacle 0, 2 or 3 and then scrolls with
     * it.
     */
    private Sprite fire = null;

    /**
     * Downward pixels per frame shared by background, obstacles, fire, bridge, power bike and dead
     * zombies; 12 normally, 20 while powered, 0 after resetState.
     */
    private int scrollSpeed = 0;

    /**
     * Sideways step of each zombie this frame, -2, 0 or 2, chosen to close the gap to the player's
     * x.
     */
    private int zombie0Speed = 0;
    private int zombie1Speed = 0;
    private int zombie2Speed = 0;
    private int zombie3Speed = 0;

    /**
     * Zombie spawn attempts still queued; set to 1 to 4 by the score band and decremented once per
     * frame whether or not the attempt placed a zombie.
     */
    private int spawnLevel = 0;
    /**
     * Latch that stops the score band from refilling spawnLevel; checkCollisions clears it when a
     * zombie passes the bottom edge after the queue is empty.
     */
    private boolean spawning = false;
    /**
     * Frame counter of the spawn cycle: every 12th count adds a score point, and reaching
     * getHeight() / spawnRate picks an obstacle and restarts at 0.
     */
    private int spawnTimer = 0;

    /**
     * Kills shown in the game-over summary; one per bullet hit on a live zombie.
     */
    private int zombiesKilled = 0;

    private int obstacleIndex = 0;
    private int zombieIndex = 0;

    /**
     * The bridge scrolls down as scenery once a score multiple of 30 coincides with the right
     * spawnTimer value.
     */
    private Image bridgeImage = null;
    private Sprite bridge = null;

    /**
     * Divisor of the screen height that sets the frames between obstacle picks. It starts at 7 and
     * rises by one at scores 40, 80 and 120, so it ends at 10; on a 320-pixel-high screen the wait
     * drops from 45 to 32 frames.
     */
    private int spawnRate = 0;


    /**
     * Set on the first frame the score sits on a multiple of 40, so spawnRate rises once even
     * though the score can stay on that value for many frames; any non-multiple clears it.
     */
    private boolean scoreStepFlag = false;

    /**
     * True from touching the power bike until powerTimer runs out.
     */
    private boolean bikePowered = false;


    /**
     * Rounds left in the clip. Each shot takes one; at 0 updateAndPaint starts a reload that
     * refills to 20.
     */
    private int ammo = 20;

    private boolean reloading = false;


    /**
     * Eight-frame strip shown centred at the top while reloading.
     */
    private Sprite reloadSprite = null;

    /**
     * Counts reload frames; the reload lasts until it reaches 30.
     */
    private int reloadTimer = 0;


    /**
     * Power-up counter with a limit of 1000. It is incremented inside the ten-pass obstacle loop,
     * so it rises by 10 per frame and the power lasts about 100 frames.
     */
    private int powerTimer = 0;

    /**
     * Per-zombie flags, one set per slot: Dead stops walking and bullet hits and shows frame 9,
     * Collided allows only one health loss per spawn, HitObstacle drops the sideways chase and the
     * extra downward speed. All three are cleared when the slot respawns.
     */
    private boolean zombie0Dead = false;
    private boolean zombie1Dead = false;
    private boolean zombie2Dead = false;
    private boolean zombie3Dead = false;

    private boolean zombie0Collided = false;
    private boolean zombie1Collided = false;
    private boolean zombie2Collided = false;
    private boolean zombie3Collided = false;

    private boolean zombie0HitObstacle = false;
    private boolean zombie1HitObstacle = false;
    private boolean zombie2HitObstacle = false;
    private boolean zombie3HitObstacle = false;


    /**
     * Ammo icon drawn in the HUD under the health bar, with the count beside it.
     */
    private Image bulletHudImage = null;

    /**
     * Drawn at the bottom right while the run is live.
     */
    private Image gunButtonImage = null;


    /**
     * The arrays must exist before loadAssets fills them, and loadHighScore runs last so
     * hasSavedScore is already set when resetGame reads it.
     */
    public ZombieGameCanvas(EMidlet midletRef) {

        midlet = midletRef;
        random = new Random();
        bullets = new Sprite[10];
        obstacles = new Sprite[10];
        zombies = new Sprite[4];
        screenMode = 1;
        loadAssets();
        loadHighScore();
    }

    /**
     * Loads the in-game and game-over tunes by resource name; updateAndPaint switches from one to
     * the other at game over.
     */
    public final void startMusic() {

        loadGameMusic("ingame.mid");
        loadGameOverMusic("GameOver.mid");
    }

    /**
     * Returns min plus a value in 0 to range-1, taking Math.abs of the remainder so negative
     * nextInt results still fold in. A range of 0 throws ArithmeticException, which the caller's
     * catch block drops. Example: min 20, range 200 gives 20 to 219.
     */
    private int randomInRange(int min, int range) {

        int num = Math.abs(random.nextInt() % range);
        return num + min;
    }

    /**
     * Builds every sprite once. A missing image throws, is printed, and leaves the later sprites
     * null. resetGame and updateAndPaint then fail inside their own catch blocks.
     */
    private void loadAssets() {

        try {

            gunButtonImage = Image.createImage("/gunButton.png");

            tapImage = Image.createImage("/tap.png");  /* tap arrow image for movement*/

            // Tap hint strip of two frames side by side; each hint animates between them until its
            // hint is done.
            leftTapSprite = new Sprite(tapImage, tapImage.getWidth() / 2, tapImage.getHeight());


            rightTapSprite = new Sprite(tapImage, tapImage.getWidth() / 2, tapImage.getHeight()); /*touch ui arrow image*/

            leftTapSprite.setPosition(0, getHeight() / 2);

            // The right hint is the left image mirrored, placed half the image width from the
            // right edge.
            rightTapSprite.setTransform(Sprite.TRANS_MIRROR);

            rightTapSprite.setPosition(getWidth() - (tapImage.getWidth() / 2), getHeight() / 2);

            popupImage = Image.createImage("/box4.png");  // game over popup box

            menuImage = Image.createImage("/menu.png");

            // One image shared by both background sprites.
            Image bg = Image.createImage("/bg2.png");

            background1 = new Sprite(bg);
            background2 = new Sprite(bg);

            bulletHudImage = Image.createImage("/bulHud.png");

            // Load reload animation strip
            reloadSprite = new Sprite(Image.createImage("/loading.png"), Image.createImage("/loading.png").getWidth() / 8, Image.createImage("/loading.png").getHeight());


            // Drawn at the top centre of the game-over screen.
            deathImage = Image.createImage("/death.png");
            bikeImage = Image.createImage("/bike.png");

            // Fire and spark are 2-frame strips; the spark restarts at frame 0 on each hit.
            fire = new Sprite(Image.createImage("/fire.png"), Image.createImage("/fire.png").getWidth() / 2, Image.createImage("/fire.png").getHeight());
            spark = new Sprite(Image.createImage("/spark.png"), Image.createImage("/spark.png").getWidth() / 2, Image.createImage("/spark.png").getHeight());
            bridgeImage = Image.createImage("/bridge.png");
            bridge = new Sprite(bridgeImage);

            // Three-frame strip, advanced each frame while the pickup falls.
            powerBike = new Sprite(Image.createImage("/powerBike.png"), Image.createImage("/powerBike.png").getWidth() / 3, Image.createImage("/powerBike.png").getHeight());
            playerImage = Image.createImage("/player.png");
            // Player sheet of 5 by 2 frames, the same layout restored when the bike power ends.
            player = new Sprite(playerImage, playerImage.getWidth() / 5, playerImage.getHeight() / 2);

            Image bulletImg = Image.createImage("/bullet.png");

            // Bullets and obstacles both have ten entries, so each pass fills one of each, plus a
            // zombie sprite in the first four passes. Image names are numbered by slot.
            for (int i = 0; i < bullets.length; i++) {

                Image objImg = Image.createImage("/obj" + i + ".png");

                if (i < 4) {

                    Image zombieImg = Image.createImage("/zombie" + i + ".png");

                    // Zombie sheets are 5x2, so they have 10 frames. updateAndPaint uses frame 9 as
                    // the dead pose and wraps walking frames before it.
                    zombies[i] = new Sprite(zombieImg, zombieImg.getWidth() / 5, zombieImg.getHeight() / 2);
                }

                // Create sprites
                bullets[i] = new Sprite(bulletImg, bulletImg.getWidth() / 4, bulletImg.getHeight());
                // Bullets start hidden so they neither paint nor collide until fired.
                bullets[i].setVisible(false);
                // Only obstacle 3 is animated, as a 3-frame strip. updateAndPaint advances it while
                // it is visible.
                if (i == 3) {
                    obstacles[i] = new Sprite(objImg, objImg.getWidth() / 3, objImg.getHeight());
                } else {
                    obstacles[i] = new Sprite(objImg);
                }

            }

            //////// define collision    ///////////////
            obstacles[5].defineCollisionRectangle(30, 20, 30, 30);

            // Collision rectangles are in frame coordinates, so collidesWith only tests pixels
            // inside them.
            obstacles[3].defineCollisionRectangle(40, 20, 80, 60);

            // This must match the rectangle re-applied in updateAndPaint when the power bike ends,
            // because setImage replaces the frame size.
            player.defineCollisionRectangle(0, 30, 30, 35);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the play values of spawnRate, scrollSpeed, health and ammo, and hides and places every
     * sprite. It does not clear score, gameOver or the movement flags; resetState does, and
     * resetState also zeroes scrollSpeed and health, so resetGame has to come after it for the
     * screen to scroll.
     */
    public final void resetGame() {
        try {

            // Starting divisor; on a 320-pixel-high screen the first obstacle pick comes after 45
            // frames.
            spawnRate = 7;
            scoreStepFlag = false;

            hitFlash = false;     /* blink  player*/
            hitFlashTimer = 0;

            ammo = 20;

            reloading = false;
            reloadTimer = 0;

            // After any saved game the tap hints count as done, so spawning starts at once.
            if (hasSavedScore != 0) {

                rightTapDone = true;

                leftTapDone = true;

            }

            zombie0Speed = 0;
            zombie1Speed = 0;
            zombie2Speed = 0;
            zombie3Speed = 0;

            zombie0Dead = false;
            zombie1Dead = false;
            zombie2Dead = false;
            zombie3Dead = false;

            zombie0Collided = false;
            zombie1Collided = false;
            zombie2Collided = false;
            zombie3Collided = false;

            spawning = false;

            zombie0HitObstacle = false;
            zombie1HitObstacle = false;
            zombie2HitObstacle = false;
            zombie3HitObstacle = false;

            scrollSpeed = 12;
            spawnTimer = 0;

            spawnLevel = 0;
            // Full bar width, matched by the white outline drawn at the same width.
            health = getWidth() / 4;
            background1.setPosition(0, 0);
            zombiesKilled = 0;
            // The second tile sits one tile height above the first, so together they cover two
            // tile heights of scroll.
            background2.setPosition(background1.getX(), -background1.getHeight());

            // Centred horizontally and touching the bottom edge.
            player.setPosition((getWidth() / 2) - (player.getWidth() / 2), getHeight() - player.getHeight());
            // Ten passes over bullets and obstacles; zombies only in the first four.
            for (int i = 0; i < bullets.length; i++) {
                bullets[i].setPosition(player.getX() + 18, player.getY());
                bullets[i].setVisible(false);
                obstacles[i].setVisible(false);

                if (i < 4) {

                    zombies[i].setVisible(false);

                }
            }

            powerBike.setVisible(false);

            bridge.setVisible(false);
            fire.setVisible(false);
            spark.setVisible(false);

            // The bridge waits just above the top edge until updateAndPaint makes it visible.
            bridge.setPosition(0, -bridge.getHeight());

            reloadSprite.setVisible(false);

        } catch (Exception e) {
            System.out.println("image isssue");
            e.printStackTrace();
        }
    }

// ---------------- Game Logic ---------------

    private void checkCollisions() {

        // Bullet vs zombie0

        for (int i = 0; i < bullets.length; i++) {
            // A bullet kills a zombie only while it is alive and below the top edge, so zombies
            // waiting off-screen can't be shot. The kill hides the bullet, adds 5 to score and
            // counts the kill; later bullets in the loop no longer match because the dead flag is
            // now set.
            if (bullets[i].collidesWith(zombies[0], true) && !zombie0Dead && zombies[0].getY() > 0) {
                zombie0Dead = true;
                bullets[i].setVisible(false);

                zombiesKilled++;
                score += 5;


            }
        }

        // Bullet vs zombie1

        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].collidesWith(zombies[1], true) && !zombie1Dead && zombies[1].getY() > 0) {
                zombie1Dead = true;
                bullets[i].setVisible(false);

                zombiesKilled++;
                score += 5;

            }
        }

        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].collidesWith(zombies[2], true) && !zombie2Dead && zombies[2].getY() > 0) {
                zombie2Dead = true;
                bullets[i].setVisible(false);

                zombiesKilled++;
                score += 5;
            }
        }

        // Bullet vs zombie3

        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].collidesWith(zombies[3], true) && !zombie3Dead && zombies[3].getY() > 0) {
                zombie3Dead = true;
                bullets[i].setVisible(false);

                zombiesKilled++;
                score += 5;
            }
        }

        // Player collision with zombie0

        if (player.collidesWith(zombies[0], true) && !zombie0Dead && !zombie0Collided) {

            // Each spawn can cost health only once, since the collided flag stays set until the
            // slot respawns, and a dead zombie does no damage. Example: health 60 becomes 50 and
            // the blink restarts.
            health -= 10;
            zombie0Collided = true;
            hitFlash = true;
            hitFlashTimer = 0;
            // gameOverState 0 tells updateAndPaint to run the one-time game-over music and score
            // save.
            if (health <= 0) {
                gameOver = true;
                gameOverState = 0;
            }
        }

        // Player collision with zombie1

        if (player.collidesWith(zombies[1], true) && !zombie1Dead && !zombie1Collided) {
            health -= 10;
            zombie1Collided = true;
            hitFlash = true;
            hitFlashTimer = 0;
            if (health <= 0) {
                gameOver = true;
                gameOverState = 0;
            }
        }

        // player vs zombie2

        if (player.collidesWith(zombies[2], true) && !zombie2Dead && !zombie2Collided) {
            health -= 10;
            zombie2Collided = true;
            hitFlash = true;
            hitFlashTimer = 0;
            if (health <= 0) {
                gameOver = true;
                gameOverState = 0;
            }
        }

        // player vs zombie3

        if (player.collidesWith(zombies[3], true) && !zombie3Dead && !zombie3Collided) {

            health -= 10;
            zombie3Collided = true;
            hitFlash = true;
            hitFlashTimer = 0;
            if (health <= 0) {
                gameOver = true;
                gameOverState = 0;
            }
        }

        // disappear zombies

        if (zombies[0].getY() > getHeight() && zombies[0].isVisible()) {
            // A zombie whose top is past the bottom edge is hidden; if the spawn queue is empty
            // this lets the score band in updateAndPaint queue the next batch.
            zombies[0].setVisible(false);
            if (spawnLevel == 0) {
                spawning = false;
            }
        }
        if (zombies[1].getY() > getHeight() && zombies[1].isVisible()) {
            zombies[1].setVisible(false);
            if (spawnLevel == 0) {
                spawning = false;
            }
        }
        if (zombies[2].getY() > getHeight() && zombies[2].isVisible()) {
            zombies[2].setVisible(false);
            if (spawnLevel == 0) {
                spawning = false;
            }
        }
        if (zombies[3].getY() > getHeight() && zombies[3].isVisible()) {
            zombies[3].setVisible(false);
            if (spawnLevel == 0) {
                spawning = false;
            }
        }
    }

    /**
     * Advances and draws one frame on g. Scrolling and spawning come first, then the obstacle loop
     * and checkCollisions, then zombies, player, bullets and the HUD, each drawn over the ones
     * before. Movement and spawning stop once gameOver is set, but painting continues so the scene
     * stays under the popup. Any exception ends the frame early and is dropped, and highScore is
     * still raised to score afterwards.
     */
    public final void updateAndPaint(Graphics g) {

        try {

            // A tap hint counts as done after its direction has been held more than 5 frames; the
            // right hint also needs rightTapMoved.
            if (movingLeft) {
                leftTapCounter++;
                if (leftTapCounter > 5) {
                    leftTapDone = true;
                }
            }

            if (rightTapHeld) {
                rightTapCounter++;
                if (rightTapCounter > 5 && rightTapMoved) {
                    rightTapDone = true;
                }
            }

            // After more than 5 frames of moving right the right hint sprite jumps to the lower
            // right and sets rightTapMoved, which rightTapDone requires.
            if (movingRight) {
                rightMoveCounter++;

                System.out.println("right       " + rightMoveCounter);

                if (rightMoveCounter > 5) {
                    rightTapSprite.setPosition(getWidth() - (tapImage.getWidth() / 3), getHeight() - (tapImage.getHeight() / 2));
                    rightTapMoved = true;
                }
            }

            // The blink hides the player on even counts; the flash ends when the count reaches 7,
            // an odd value, so the player is left visible.
            if (hitFlash && !gameOver) {
                hitFlashTimer++;
                if (hitFlashTimer > 0 && (hitFlashTimer % 2 == 0)) {
                    player.setVisible(false);
                } else {
                    player.setVisible(true);
                }
                if (hitFlashTimer > 6) {
                    hitFlash = false;
                }
            }

            // An empty clip starts the reload; firing stays blocked because ammo is 0 until the
            // refill.
            if (ammo == 0) {

                reloading = true;
            }


            // Shows the reload strip for counts 1 to 29, then refills to 20 on count 30.
            if (reloading && !gameOver) {
                reloadTimer++;
                if (reloadTimer < 30) {

                    reloadSprite.setPosition((getWidth() / 2) - (reloadSprite.getWidth() / 2), 0);
                    reloadSprite.setVisible(true);
                    reloadSprite.nextFrame();
                } else {

                    reloadSprite.setVisible(false);
                    reloading = false;
                    reloadTimer = 0;
                    ammo = 20;
                }
            }


            if (!gameOver) {
                // A tile whose top has reached the bottom edge is put directly above the other
                // tile before both move, so the pair never leaves a gap.
                if (background1.getY() >= getHeight()) {
                    background1.setPosition(background2.getX(), background2.getY() - background2.getHeight());
                }
                if (background2.getY() >= getHeight()) {
                    background2.setPosition(background1.getX(), background1.getY() - background1.getHeight());
                }
                background1.move(0, scrollSpeed);
                background2.move(0, scrollSpeed);
            }
            // Backgrounds are painted even after game over, as the base layer under the popup.
            background1.paint(g);
            background2.paint(g);

            powerBike.paint(g);


            // Score bands set how many zombie spawns are queued: 1 to 40 queues one, 41 to 80 two,
            // 81 to 120 three, above 120 four. Nothing is queued at score 0.
            if (score > 0 && score <= 40 && !spawning) {
                spawnLevel = 1;
                spawning = true;
            } else if (score > 40 && score <= 80 && !spawning) {
                spawnLevel = 2;
                spawning = true;
            } else if (score > 80 && score <= 120 && !spawning) {
                spawnLevel = 3;
                spawning = true;
            } else if (score > 120 && !spawning) {
                spawnLevel = 4;
                spawning = true;
            }

            // One attempt per frame: a random slot is revived only if it is hidden, so an attempt
            // that lands on a slot still on screen is lost while spawnLevel still drops.
            if (spawnLevel > 0) {

                zombieIndex = Math.abs(random.nextInt() % 4);

                // 0 keeps the sheet facing its drawn way, 1 mirrors it.
                int zombieDirection = Math.abs(random.nextInt() % 2);

                if (!zombies[zombieIndex].isVisible()) {

                    zombies[zombieIndex].setVisible(true);

                    if (zombieDirection == 0) {

                        zombies[zombieIndex].setTransform(Sprite.TRANS_NONE);

                    } else {
                        zombies[zombieIndex].setTransform(Sprite.TRANS_MIRROR);

                    }
                    // x runs from 20 up to 20 plus the screen width minus two zombie widths, less
                    // one; y is one to four zombie heights above the top. Example: height 40 gives
                    // y from -40 to -159.
                    zombies[zombieIndex].setPosition(randomInRange(20, getWidth() - 2 * zombies[zombieIndex].getWidth()), -randomInRange(zombies[zombieIndex].getHeight(), 3 * zombies[zombieIndex].getHeight()));


                    // Reviving clears the slot's flags so it can walk, be shot and hurt the player
                    // again.
                    if (zombieIndex == 0) {

                        zombie0Dead = false;
                        zombie0Collided = false;
                        zombie0HitObstacle = false;

                    }
                    if (zombieIndex == 1) {
                        zombie1Dead = false;
                        zombie1Collided = false;
                        zombie1HitObstacle = false;

                    }
                    if (zombieIndex == 2) {
                        zombie2Dead = false;
                        zombie2Collided = false;
                        zombie2HitObstacle = false;

                    }
                    if (zombieIndex == 3) {
                        zombie3Dead = false;
                        zombie3Collided = false;
                        zombie3HitObstacle = false;

                    }
                }

                spawnLevel--;
            }

            // Obstacle, power bike and score timing run only while the run is live and the hints
            // are done or a save exists.
            if (gameOver == false) {
                // Spawn only once both tap hints are done or a score was saved before
                if ((leftTapDone && rightTapDone || hasSavedScore != 0)) {
                    // Increase spawn rate logic (if not already increased)

                    if (score > 0 && score % 40 == 0 && score <= 120 && !scoreStepFlag) {
                        scoreStepFlag = true;
                        // Raising the rate shortens the threshold; without the timer reset, a
                        // count already past the new threshold would never equal it again.
                        spawnRate++;
                        spawnTimer = 0; // Reset spawn timer for new delay
                        System.out.println("spce incresed    " + (getHeight() / spawnRate));
                    } else if (score > 0 && score % 40 != 0) {
                        scoreStepFlag = false;
                    }

                    // Increment timer
                    spawnTimer++;

                    // A point every 12 counts of the cycle; with a 45-frame cycle that gives 3
                    // points, at 12, 24 and 36, since the reset comes before 48.
                    if (spawnTimer > 0 && spawnTimer % 12 == 0) {
                        score++;
                    }

// Try spawning only after the delay of (getHeight() / spawnRate) frames
                    if (spawnTimer == getHeight() / spawnRate) {
                        // Choose a random obstacle
                        obstacleIndex = Math.abs(random.nextInt() % 10);
                        spawnTimer = 0; // Reset timer for next spawn
                    }

// Try to spawn the chosen obstacle, otherwise the power bike
                    if (!obstacles[obstacleIndex].isVisible() && spawnTimer == 0) {

                        // spawnTimer is 0 here only on the frame it was just reset, since it is
                        // incremented first, so this runs once per cycle; if the chosen obstacle
                        // is still on screen the power bike branch gets the turn instead.
                        obstacles[obstacleIndex].setVisible(true);

                        // Obstacles other than 1 and 4 get a random x position
                        if (obstacleIndex != 4 && obstacleIndex != 1) {


                            // 2 can never equal 0, so a fire already on screen blocks another;
                            // otherwise a new fire has an even chance.
                            int startFireValue = 2;
                            if (!fire.isVisible()) {
                                startFireValue = Math.abs(random.nextInt() % 2);
                            }
                            obstacles[obstacleIndex].setPosition(
                                    randomInRange(20, getWidth() - obstacles[obstacleIndex].getWidth() - 30),
                                    -obstacles[obstacleIndex].getHeight()
                            );

                            // Fire attaches only to obstacles 0, 2 and 3, since 1 takes the edge
                            // branch. For 0 and 3 it is offset to the centre and 15 pixels down.
                            if (startFireValue == 0 && obstacleIndex < 4 && !fire.isVisible()) {

                                fire.setVisible(true);

                                if (obstacleIndex != 3 && obstacleIndex != 0) {
                                    fire.setPosition(obstacles[obstacleIndex].getX(), obstacles[obstacleIndex].getY());
                                } else {
                                    fire.setPosition(obstacles[obstacleIndex].getX() + obstacles[obstacleIndex].getWidth() / 2, obstacles[obstacleIndex].getY() + 15);

                                }
                            }
                        } else {
                            // Obstacles 1 and 4 sit at the right edge, or mirrored at the left edge

                            int direction = Math.abs(random.nextInt() % 2);
                            // Both edge placements leave 16 pixels from the side.
                            if (direction == 0) {
                                obstacles[obstacleIndex].setTransform(Sprite.TRANS_NONE);
                                obstacles[obstacleIndex].setPosition(
                                        getWidth() - obstacles[obstacleIndex].getWidth() - 16,
                                        -obstacles[obstacleIndex].getHeight()
                                );
                            } else {
                                obstacles[obstacleIndex].setTransform(Sprite.TRANS_MIRROR);
                                obstacles[obstacleIndex].setPosition(
                                        16,
                                        -obstacles[obstacleIndex].getHeight()
                                );
                            }


                        }

                        // Below spawnRate 10, that is before the third rate rise at score 120,
                        // slot 5 is not kept as an obstacle: it is hidden at once and the power
                        // bike spawns in its place if it is not already falling.
                        if (obstacleIndex == 5 && spawnRate < 10) {

                            System.out.println("bike power generate");

                            obstacles[obstacleIndex].setVisible(false);

                            if (!powerBike.isVisible() && spawnTimer == 0) {

                                powerBike.setVisible(true);

                                System.out.println("bike generates");

                                powerBike.setPosition(
                                        randomInRange(20, getWidth() - powerBike.getWidth() - 20),
                                        -powerBike.getHeight()
                                );
                            }
                        }
                    } else if (!powerBike.isVisible() && spawnTimer == 0) {


                        // The chosen obstacle is already visible, so this cycle's turn goes to the
                        // power bike if it is free.
                        powerBike.setVisible(true);

                        System.out.println("bike generates");

                        powerBike.setPosition(
                                randomInRange(20, getWidth() - powerBike.getWidth() - 20),
                                -powerBike.getHeight()
                        );

                    }

                    // The pickup falls with the scenery and is hidden once its top passes the
                    // bottom edge; the next spawn places it above the screen again.
                    if (powerBike.getY() < getHeight() && !gameOver) {
                        powerBike.move(0, scrollSpeed);
                        powerBike.nextFrame();
                    } else {
                        powerBike.setVisible(false);
                    }

                }
            }

            // Each pass handles obstacle i and bullet i; steps that are not per slot, such as the
            // power timer and the spark frame, also run on each of the ten passes.
            for (int i = 0; i < bullets.length; i++) {

                if (!gameOver) {

                    // Touching any visible obstacle ends the run at once, whatever the health.
                    if (player.collidesWith(obstacles[i], true)) {
                        gameOver = true;

                        gameOverState = 0;

                    }

                    // Zombie vs obstacle collision

                    if (zombies[0].collidesWith(obstacles[i], true)) {
                        // From then on the zombie stops chasing sideways and only scrolls with the
                        // ground until it respawns.
                        zombie0HitObstacle = true;

                    }
                    if (zombies[1].collidesWith(obstacles[i], true)) {
                        zombie1HitObstacle = true;

                    }
                    if (zombies[2].collidesWith(obstacles[i], true)) {
                        zombie2HitObstacle = true;

                    }
                    if (zombies[3].collidesWith(obstacles[i], true)) {
                        zombie3HitObstacle = true;

                    }

                    /////////////////////////////// bike powerTime //////////////////////////////////////////


                    if (bikePowered && powerTimer < 1000) {
                        // powerTimer gains 10 per frame here because of the ten passes, so 1000 is
                        // reached after 100 frames.
                        powerTimer++;
                        scrollSpeed = 20;
                    } else {


                        // When not powered this branch runs on every pass, putting back the
                        // walking sheet and its collision rectangle each time.
                        scrollSpeed = 12;
                        bikePowered = false;
                        powerTimer = 0;
                        player.setImage(playerImage, playerImage.getWidth() / 5, playerImage.getHeight() / 2);
                        player.defineCollisionRectangle(0, 30, 30, 35);

                    }

                    // Collision with power bike
                    if (player.collidesWith(powerBike, true)) {

                        // Touching another pickup while powered restarts powerTimer, extending the
                        // power.
                        player.setImage(bikeImage, bikeImage.getWidth() / 4, bikeImage.getHeight());

                        powerBike.setVisible(false);
                        bikePowered = true;
                        powerTimer = 0;
                    }

                    // The spark advances once per pass while shown.
                    if (spark.isVisible()) {
                        spark.nextFrame();
                    }


                    // The first obstacle a bullet touches hides it and shows the spark at the
                    // bullet; for obstacles 7 and 8 the spark goes to the obstacle's bottom edge
                    // instead. A pass whose bullet hits nothing hides the spark, but the spark is
                    // painted inside the same pass, so a hit still shows.
                    if (bullets[i].collidesWith(obstacles[0], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[1], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[2], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[3], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[4], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[5], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[6], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[7], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), obstacles[7].getY() + obstacles[7].getHeight());
                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[8], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), obstacles[8].getY() + obstacles[8].getHeight());

                        bullets[i].setVisible(false);
                    } else if (bullets[i].collidesWith(obstacles[9], true)) {
                        spark.setFrame(0);
                        spark.setVisible(true);
                        spark.setPosition(bullets[i].getX(), bullets[i].getY());
                        bullets[i].setVisible(false);
                    } else {
                        spark.setVisible(false);
                    }
                    // Disappear obstacles

                    if (obstacles[i].getY() >= getHeight()) {
                        // Obstacles are recycled once their top reaches the bottom edge.
                        obstacles[i].setVisible(false);
                    }
                    if (fire.getY() > getHeight()) {

                        fire.setVisible(false);
                    }
                    // Hidden obstacles keep moving too; they are repositioned when picked again.
                    obstacles[i].move(0, scrollSpeed);

                }

                // Painting stays outside the gameOver check so the scene freezes rather than
                // vanishes.
                obstacles[i].paint(g);

                spark.paint(g);
                fire.paint(g);

            }
            checkCollisions();

            // Zombies are painted from slot 3 down to 0, so slot 0 is drawn on top where they
            // overlap.
            zombies[3].paint(g);
            zombies[2].paint(g);
            zombies[1].paint(g);
            zombies[0].paint(g);

            player.paint(g);


            reloadSprite.paint(g);

            // shooting becomes true on the first fire and is only cleared by resetState, so from
            // then on all ten bullets move 10 pixels up every frame; hidden ones move too but are
            // not drawn. Bullets go to screenGraphics rather than g.
            if (shooting) {

                if (!gameOver) {

                    bullets[0].move(0, -10);
                    bullets[1].move(0, -10);
                    bullets[2].move(0, -10);
                    bullets[3].move(0, -10);
                    bullets[4].move(0, -10);
                    bullets[5].move(0, -10);
                    bullets[6].move(0, -10);
                    bullets[7].move(0, -10);
                    bullets[8].move(0, -10);
                    bullets[9].move(0, -10);

                    // Animate and paint each bullet in bullets array
                    if (bullets[0].getFrame() != 3) {
                        // A bullet's strip plays frames 0 to 3 once and then holds frame 3.
                        bullets[0].nextFrame();
                    }
                    bullets[0].paint(screenGraphics);

                    if (bullets[1].getFrame() != 3) {
                        bullets[1].nextFrame();
                    }
                    bullets[1].paint(screenGraphics);

                    if (bullets[2].getFrame() != 3) {
                        bullets[2].nextFrame();
                    }
                    bullets[2].paint(screenGraphics);

                    if (bullets[3].getFrame() != 3) {
                        bullets[3].nextFrame();
                    }
                    bullets[3].paint(screenGraphics);

                    if (bullets[4].getFrame() != 3) {
                        bullets[4].nextFrame();
                    }
                    bullets[4].paint(screenGraphics);

                    if (bullets[5].getFrame() != 3) {
                        bullets[5].nextFrame();
                    }
                    bullets[5].paint(screenGraphics);

                    if (bullets[6].getFrame() != 3) {
                        bullets[6].nextFrame();
                    }
                    bullets[6].paint(screenGraphics);

                    if (bullets[7].getFrame() != 3) {
                        bullets[7].nextFrame();
                    }
                    bullets[7].paint(screenGraphics);

                    if (bullets[8].getFrame() != 3) {
                        bullets[8].nextFrame();
                    }
                    bullets[8].paint(screenGraphics);

                    if (bullets[9].getFrame() != 3) {
                        bullets[9].nextFrame();
                    }
                    bullets[9].paint(screenGraphics);

                }

            }

            // Per-frame animation and motion that stop at game over.
            if (!gameOver) {

                if (obstacles[3].isVisible()) {

                    obstacles[3].nextFrame();
                }

                player.nextFrame();
                fire.nextFrame();

                if (movingRight) {
                    // The player keeps 20 pixels from each side, moving 7 per frame.
                    if (player.getX() + 7 <= getWidth() - player.getWidth() - 20) {
                        player.move(7, 0);
                    }
                } else if (movingLeft) {
                    if (player.getX() - 7 >= 20) {
                        player.move(-7, 0);
                    }
                }

                // Fire falls at scrollSpeed like its obstacle, so it stays attached.
                fire.move(0, scrollSpeed);

                if (bridge.isVisible()) {
                    bridge.move(0, scrollSpeed);
                }

         ////////////////////////////////         /////////////////////////////////

                if (zombies[0].getX() > player.getX() && zombies[0].getX() > 20) {
                    // A zombie heads toward the player's x by 2 pixels per frame, but won't move
                    // further left once at x 20 or less, or further right once at the screen width
                    // minus 20 or more.
                    zombie0Speed = -2;  // Move left
                } else if (zombies[0].getX() < player.getX() && zombies[0].getX() < getWidth() - 20) {
                    zombie0Speed = 2;   // Move right
                } else {
                    zombie0Speed = 0;   // Stop moving
                }


                if (zombies[1].getX() > player.getX() && zombies[1].getX() > 20) {
                    zombie1Speed = -2;  // Move left
                } else if (zombies[1].getX() < player.getX() && zombies[1].getX() < getWidth() - 20) {
                    zombie1Speed = 2;   // Move right
                } else {
                    zombie1Speed = 0;   // Stop moving
                }


                if (zombies[2].getX() > player.getX() && zombies[2].getX() > 20) {
                    zombie2Speed = -2;  // Move left
                } else if (zombies[2].getX() < player.getX() && zombies[2].getX() < getWidth() - 20) {
                    zombie2Speed = 2;   // Move right
                } else {
                    zombie2Speed = 0;   // Stop moving
                }


                if (zombies[3].getX() > player.getX() && zombies[3].getX() > 20) {
                    zombie3Speed = -2;  // Move left
                } else if (zombies[3].getX() < player.getX() && zombies[3].getX() < getWidth() - 20) {
                    zombie3Speed = 2;   // Move right
                } else {
                    zombie3Speed = 0;   // Stop moving
                }

                if (zombies[0].isVisible()) {

                    // Walking cycles frames 0 to 8, since reaching 9, the dead pose, wraps to 0.
                    if (!zombie0Dead) {

                        zombies[0].nextFrame();

                        if (zombies[0].getFrame() == 9) {

                            zombies[0].setFrame(0);

                        }

                        // Live, unblocked zombies fall 2 pixels faster than the ground, closing on
                        // the player; once blocked by an obstacle they only scroll with it.
                        if (!zombie0HitObstacle) {
                            zombies[0].move(zombie0Speed, scrollSpeed + 2);
                        } else {
                            zombies[0].move(0, scrollSpeed);

                        }
                    } else {
                        // Dead zombies hold frame 9 and scroll off with the ground, which lets
                        // checkCollisions hide them at the bottom and free the spawn latch.
                        zombies[0].setFrame(9);
                        zombies[0].move(0, scrollSpeed);

                    }
                }

                if (zombies[1].isVisible()) {

                    if (!zombie1Dead) {

                        zombies[1].nextFrame();

                        if (zombies[1].getFrame() == 9) {

                            zombies[1].setFrame(0);
                        }

                        if (!zombie1HitObstacle) {
                            zombies[1].move(zombie1Speed, scrollSpeed + 2);
                        } else {
                            zombies[1].move(0, scrollSpeed);

                        }
                    } else {
                        zombies[1].setFrame(9);
                        zombies[1].move(0, scrollSpeed);
                    }
                }

                if (zombies[2].isVisible()) {

                    if (!zombie2Dead) {

                        zombies[2].nextFrame();

                        if (zombies[2].getFrame() == 9) {

                            zombies[2].setFrame(0);
                        }

                        if (!zombie2HitObstacle) {
                            zombies[2].move(zombie2Speed, scrollSpeed + 2);
                        } else {
                            zombies[2].move(0, scrollSpeed);

                        }
                    } else {


                        zombies[2].setFrame(9);
                        zombies[2].move(0, scrollSpeed);
                    }
                }

                if (zombies[3].isVisible()) {

                    if (!zombie3Dead) {

                        zombies[3].nextFrame();

                        if (zombies[3].getFrame() == 9) {

                            zombies[3].setFrame(0);
                        }

                        if (!zombie3HitObstacle) {
                            zombies[3].move(zombie3Speed, scrollSpeed + 2);
                        } else {
                            zombies[3].move(0, scrollSpeed);
                        }
                    } else {
                        zombies[3].setFrame(9);
                        zombies[3].move(0, scrollSpeed);

                    }
                }

            }

            // The bridge is drawn after zombies and player, so it covers them.
            bridge.paint(g);

            // Banner for beating the score saved earlier, shown for 25 frames; it needs a previous
            // save.
            if (lastHighScore < highScore && hasSavedScore != 0) {

                if (messageTimer < 25) {
                    messageTimer++;

                    g.setColor(255, 255, 0);
                    g.setFont(largeFont);

                    g.drawString(labels[3], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }

            g.setColor(255, 0, 0);

            // Health shrinks the red bar from the right while the outline keeps the full width.
            g.fillRect(20, 0, health, 10); // health

            g.setColor(255, 255, 255);

            g.drawRect(20, 0, getWidth() / 4, 10);

            g.drawImage(bulletHudImage, 20, 14, 0);

            g.setColor(255, 255, 255);
            g.setFont(smallFont);
            g.drawString(" :" + ammo, 20 + bulletHudImage.getWidth(), 13, Graphics.TOP | Graphics.LEFT);

            g.drawString(labels[14] + ":" + score, getWidth() - 20, -1, Graphics.TOP | Graphics.RIGHT);

            // The high score is raised on each game-over frame so the popup shows the new value.
            if (gameOver) {

                if (highScore < score) {
                    highScore = score;
                }

                // gameOverState becomes 1 inside this block, which keeps the music switch and the
                // save to one time per run.
                if (gameOverState == 0) {

                    stopGameMusic();
                    playGameOverMusic();

                    gameOverState = 1;
                    System.out.println("on22222222222");

                    // Saved after highScore is raised, so the stored value includes this run.
                    saveHighScore();

                }

                g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                g.drawImage(deathImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);

                g.setColor(255, 0, 0);
                g.setFont(largeFont);

                g.setColor(255, 255, 255);
                g.setFont(smallFont);

                g.drawString(labels[14] + " :" + score, getWidth() / 2, getHeight() / 2 - 15, Graphics.HCENTER | Graphics.TOP);
                g.drawString(labels[3] + " :" + highScore, getWidth() / 2, getHeight() / 2 + 15, Graphics.HCENTER | Graphics.TOP);

                g.drawString(labels[16] + " :" + zombiesKilled, getWidth() / 2, getHeight() / 2 + 45, Graphics.HCENTER | Graphics.TOP);

            }

            // The bridge appears when the score is a multiple of 30 on the frame spawnTimer equals
            // getHeight() / 32, for example count 10 on a 320-pixel-high screen; spawnTimer only
            // counts while obstacles spawn.
            if (score > 0 && score % 30 == 0 && !bridge.isVisible() && spawnTimer == getHeight() / 32) {
                bridge.setVisible(true);

            }

            // Once past the bottom it waits above the top again.
            if (bridge.getY() > getHeight()) {

                bridge.setVisible(false);
                bridge.setPosition(0, -bridge.getHeight());
            }

            //// bottom buttons ////////

            if (gameOver) {

                // Game over shows the two soft-button images, 15 pixels on each side of the
                // middle.
                g.drawImage(rightButtonImage, getWidth() / 2 + 15, getHeight() - rightButtonImage.getHeight(), 0);

                g.drawImage(leftButtonImage, (getWidth() / 2) - leftButtonImage.getWidth() - 15, getHeight() - rightButtonImage.getHeight(), 0);

            } else {

                g.drawImage(controlImage, 0, getHeight() - controlImage.getHeight(), 0);

                g.drawImage(gunButtonImage, getWidth() - gunButtonImage.getWidth() , getHeight() - gunButtonImage.getHeight() , 0);
            }

            // Hint sprites change frame every 11 frames.
            tapAnimCounter++;

            if (tapAnimCounter > 10) {
                /*animate tap image*/

                if (leftTapSprite != null) {
                    if (!leftTapDone) {
                        leftTapSprite.nextFrame();
                    }
                }
                if (rightTapSprite != null) {
                    if (!rightTapDone) {
                        rightTapSprite.nextFrame();
                    }
                }

                tapAnimCounter = 0;
            }

            // Left hint first; the right hint only after the left is done, and neither after a
            // saved game.
            if (!gameOver && !leftTapDone && leftTapSprite != null) {

                if (hasSavedScore == 0) {

                    System.out.println("taplestftftftft");

                    leftTapSprite.paint(g);
                }

            }

            if (leftTapDone && !gameOver && !rightTapDone && rightTapSprite != null) {
                if (hasSavedScore == 0) {

                    rightTapSprite.paint(g);

                }
            }

        } catch (Exception e) {
        }

        // Runs even when the frame ended in an exception.
        if (highScore < score) {
            highScore = score;
        }
    }

    /**
     * Zeroes the run counters and input flags. The player image is not restored here; the obstacle
     * loop puts the walking sheet back on the next live frame because bikePowered is now false.
     */
    public final void resetState() {
        bikePowered = false;

        movingRight = false;
        movingLeft = false;
        shooting = false;
        gameOver = false;

        health = 0;
        messageTimer = 0;

        score = 0;
        bulletIndex = 0;
        scrollSpeed = 0;
        spawnTimer = 0;
        zombiesKilled = 0;
        obstacleIndex = 0;

        zombieIndex = 0;
        powerTimer = 0;

    }

    /**
     * Creates the timer only if none is running, so repeated calls don't stack tasks. tickTask
     * runs after timerDelay ms and then with a fixed delay of 40 ms between runs.
     */
    public final void startTimer() {
        if (timer == null) {
            timer = new Timer();
            tickTask = new TickTask(this);
            timer.schedule(tickTask, timerDelay, 40L);
        }
    }

    // Stop the game timer
    public final void stopTimer() {
        // A cancelled Timer can't be scheduled again, so it is dropped and startTimer builds a new
        // one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Acts only while not paused; left and right exclude each other, and fire follows the same
     * steps as fireBullet.
     */
    public final void handleKeyPressed(int keyCode) {

        int action = getGameAction(keyCode);

        if (!paused) {

            if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                if (!gameOver && !movingRight) {
                    movingRight = true;
                    movingLeft = false;
                }
            }

            if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                if (!gameOver && !movingLeft) {
                    movingLeft = true;
                    movingRight = false;
                }
            }

            if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                if (!gameOver) {
                    // At ammo 0 no bullet leaves, but shooting is still set.
                    if (ammo != 0) {

                        ammo--;

                        if (bulletIndex < 9) {
                            bulletIndex++;
                        } else {
                            bulletIndex = 0;
                        }

                        // Bullets start 16 pixels right of the player's left edge and 10 above its
                        // top.
                        bullets[bulletIndex].setPosition(player.getX() + 16, player.getY() - 10);
                        bullets[bulletIndex].setVisible(true);
                        bullets[bulletIndex].setFrame(0); // start bullet animation
                    }

                    shooting = true;
                }
            }
        }
    }


    /**
     * Fire steps for callers outside the key handler; unlike it, this does not check paused.
     */
    public final void fireBullet() {
        if (!gameOver) {
            if (ammo != 0) {

                ammo--;

                if (bulletIndex < 9) {
                    bulletIndex++;
                } else {
                    bulletIndex = 0;
                }

                bullets[bulletIndex].setPosition(player.getX() + 16, player.getY() - 10);
                bullets[bulletIndex].setVisible(true);
                bullets[bulletIndex].setFrame(0); // start bullet animation
            }

            shooting = true;

        }
    }


    /**
     * Held keys need nothing here: the movement flags stay set from the press until the release.
     */
    public final void handleKeyRepeated(int keyCode) {
    }

    /**
     * Releasing either direction key stops both directions, so releasing one key also stops
     * movement started by the other.
     */
    public final void handleKeyReleased(int keyCode) {
        int action = getGameAction(keyCode);

        if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {

            movingRight = false;
            movingLeft = false;

        }
        if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {

            movingLeft = false;
            movingRight = false;
        }
    }

    /**
     * Writes two records to the HighScore store: highScore, then hasSavedScore set to 1. The store
     * is deleted first only if scoreRecords is non-empty; loadHighScore empties that list after
     * reading, so later saves in the same session add another pair after the earlier ones, which
     * is why loading reads the last two records.
     */
    public final void saveHighScore() {
        try {
            if (scoreRecords.size() > 0) {
                RecordStoreUtil.deleteStore("HighScore");
            }
            // lastHighScore moves up to highScore, so the banner stops after this save.
            lastHighScore = highScore;
            hasSavedScore = 1;

            recordStore.openStore("HighScore");
            try {
                recordStore.addRecord(String.valueOf(highScore));
                recordStore.addRecord(String.valueOf(hasSavedScore));
            } finally {
                // Closed even when a write fails.
                recordStore.closeStore();
            }
        } catch (Exception e) {
            System.out.println("write score error");
        }
    }

    /**
     * Reads the store, takes the second-to-last record as highScore and the last as hasSavedScore,
     * then deletes the store and empties the list. A store holding a single record makes the index
     * -1 and throws, which leaves highScore unchanged and skips setting lastHighScore.
     */
    public final void loadHighScore() {
        try {
            recordStore.openStore("HighScore");
            scoreRecords = recordStore.readRecords();
            recordStore.closeStore();

            if (scoreRecords.size() > 0) {
                highScore = Integer.parseInt(scoreRecords.elementAt(scoreRecords.size() - 2).toString());
                hasSavedScore = Integer.parseInt(scoreRecords.elementAt(scoreRecords.size() - 1).toString());
                RecordStoreUtil.deleteStore("HighScore");
                scoreRecords.removeAllElements();
            }
            lastHighScore = highScore;
        } catch (Exception e) {
            System.out.println("read score error");
        }
    }

    /**
     * notifyDestroyed runs even if destroyApp throws.
     */
    public final void quitGame() {
        try {

            midlet.destroyApp(false);

        } catch (Exception e) {

            e.printStackTrace();

        }
        midlet.notifyDestroyed();
    }

}
