/*
 * Shows a timed splash sequence on its own thread, then hands the display to the game view's
 * canvas. The constructor takes the screen size from the GameView, loads images and, on screens
 * taller than 203 pixels, prepares a MIDI player before starting run. run moves through three
 * phases held in static flags. First comes a title screen with a star row for three unpaused 500
 * ms ticks, then a sound menu that waits for keyPressed or pointerReleased to clear menuActive,
 * then a logo animation that paint draws from frameIndex. hideNotify freezes everything until a
 * resume key arrives.
 */
package app.splash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen extends Canvas implements Runnable {
    /**
     * Screen size comes from the GameView in the constructor, not from this canvas, and is static
     * like most state here, so a later instance overwrites it.
     */
    private static int screenWidth;
    private static int screenHeight;
    private MIDlet midlet;
    private GameView game;
    /**
     * Music plays only when this and highRes are both true; keyPressed sets it from the menu
     * choice, and startMusic and hideNotify check it.
     */
    private static boolean musicEnabled = false;
    /**
     * Keeps run in its third loop and makes paint draw animation frames once the title and menu
     * are over; it is cleared when frameIndex passes the last frame.
     */
    private static boolean animating = false;
    /**
     * Stays true until run counts three unpaused ticks; while it or menuActive holds, paint draws
     * the title screen.
     */
    private static boolean firstPhase = true;
    /**
     * Set by every constructor call and cleared only in keyPressed; while true, run polls and
     * paint adds the sound prompt.
     */
    private static boolean menuActive;
    /**
     * True when the GameView is taller than 203 pixels. It selects the script-driven animation,
     * the background, six logo images and music; otherwise three logos show one per second without
     * sound.
     */
    private static boolean highRes;
    /**
     * Parsed from an app property. Stars with an index below it show the left half of the star
     * image, and 0 or a missing property hides the star row.
     */
    private int starCount;
    private static Player player;
    private Image background;
    private Image logo;
    private Image[] logos;
    private Image gameLogo;
    private Image soundAsk;
    private Image star;
    private Image logo51;
    private Image logo52;
    private static Image moreGame;
    private int starsX;
    private int starsY;
    private int starSpacing;
    private static boolean showStars = true;
    /**
     * Set by hideNotify and cleared in keyPressed; while set, paint shows the resume prompt and
     * run neither counts ticks nor advances frameIndex.
     */
    private static boolean paused = false;
    private static boolean started = false;
    private volatile Thread thread;
    private long lastFrameTime = 0L;
    /**
     * The default row delay copied into animScript when it is built, and the minimum gap run keeps
     * between animation frames.
     */
    private static int frameDelay = 40;
    /**
     * Playback time saved by hideNotify so that startMusic can seek back to it; 0 means playback
     * starts from the beginning.
     */
    private static long mediaPosition = 0L;
    /**
     * Advanced by run and read by paint: a row of animScript on high-res screens, an index into
     * logos otherwise. Being static, it is not reset by a new instance.
     */
    private static int frameIndex = 0;
    /**
     * Horizontal centers of the three animation slots; loadImages replaces these values on
     * high-res screens.
     */
    private int[] logoX;
    private int[] offsets;
    private int[] animCodes;
    /**
     * Each row holds three (image, code) pairs for slots 0 to 2, then at index 6 the time in
     * milliseconds run sleeps on that row; image -1 leaves the slot empty.
     */
    private int[][] animScript;

    public SplashScreen(MIDlet midletInstance, GameView gameViewInstance) {
        this.logoX = new int[]{35, 88, 140};
        this.offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.animCodes = new int[]{18, 15, -2, 0};
        // Row 0 shows for 500 ms, row 33 for 1000 ms and every other row for frameDelay. A code is
        // read only when its image is 5: 18 draws logo51, 15 draws logos[5], -2 draws logo52 and 0
        // draws nothing.
        this.animScript = new int[][]{{2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500}, {2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], frameDelay}, {2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], frameDelay}, {2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], frameDelay, 2}, {-1, this.animCodes[0], -1, this.animCodes[0], -1, this.animCodes[0], frameDelay}, {-1, this.animCodes[0], 5, this.animCodes[0], -1, this.animCodes[0], frameDelay}, {-1, this.animCodes[0], 5, this.animCodes[1], -1, this.animCodes[0], frameDelay}, {-1, this.animCodes[0], 5, this.animCodes[2], -1, this.animCodes[0], frameDelay}, {-1, this.animCodes[0], 5, this.animCodes[3], -1, this.animCodes[0], frameDelay}, {-1, this.animCodes[0], 5, this.animCodes[0], -1, this.animCodes[0], frameDelay}, {-1, this.animCodes[0], 5, this.animCodes[1], 5, this.animCodes[0], frameDelay, 1}, {-1, this.animCodes[0], 5, this.animCodes[2], 5, this.animCodes[1], frameDelay}, {5, this.animCodes[0], 5, this.animCodes[3], 5, this.animCodes[2], frameDelay}, {5, this.animCodes[1], 5, this.animCodes[0], 5, this.animCodes[3], frameDelay}, {5, this.animCodes[2], 5, this.animCodes[1], 5, this.animCodes[0], frameDelay}, {5, this.animCodes[3], 5, this.animCodes[2], 5, this.animCodes[1], frameDelay}, {5, this.animCodes[0], 5, this.animCodes[3], 5, this.animCodes[2], frameDelay}, {5, this.animCodes[1], 5, this.animCodes[0], 5, this.animCodes[3], frameDelay}, {5, this.animCodes[2], 2, this.offsets[0], 5, this.animCodes[0], frameDelay}, {5, this.animCodes[3], 2, this.offsets[1], 5, this.animCodes[1], frameDelay}, {5, this.animCodes[0], 2, this.offsets[2], 5, this.animCodes[2], frameDelay}, {5, this.animCodes[1], 2, this.offsets[3], 5, this.animCodes[3], frameDelay}, {5, this.animCodes[2], 2, this.offsets[4], 5, this.animCodes[0], frameDelay}, {5, this.animCodes[3], 2, this.offsets[5], 5, this.animCodes[1], frameDelay}, {3, this.offsets[0], 2, this.offsets[6], 5, this.animCodes[2], frameDelay}, {3, this.offsets[1], 2, this.offsets[6], 5, this.animCodes[3], frameDelay}, {3, this.offsets[2], 2, this.offsets[6], 5, this.animCodes[0], frameDelay}, {3, this.offsets[3], 2, this.offsets[6], 5, this.animCodes[1], frameDelay}, {3, this.offsets[4], 2, this.offsets[6], 5, this.animCodes[2], frameDelay}, {3, this.offsets[5], 2, this.offsets[6], 5, this.animCodes[3], frameDelay}, {4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], frameDelay}, {4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], frameDelay}, {4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], frameDelay}, {4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000}};
        this.setFullScreenMode(true);
        this.midlet = midletInstance;
        this.game = gameViewInstance;
        menuActive = true;
        String starProperty;
        // The value is trimmed before parsing; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        if ((starProperty = midletInstance.getAppProperty("gplus-star")) != null) {
            this.starCount = Integer.parseInt(starProperty.trim());
        } else {
            this.starCount = 0;
        }

        if (this.starCount == 0) {
            showStars = false;
        }

        screenWidth = gameViewInstance.getWidth();
        screenHeight = gameViewInstance.getHeight();
        // Must be set before loadImages, which reads highRes and menuActive to choose which images
        // to load.
        highRes = screenHeight > 203;
        this.loadImages();
        // menuActive was just set true, so only highRes decides here. realize and prefetch acquire
        // the media resources now so that start in startMusic begins quickly; a failure leaves
        // player null and the splash silent.
        if (menuActive && highRes) {
            try {
                player = Manager.createPlayer((this.midlet.getClass()).getResourceAsStream("/gplus/sound1.mid"), "audio/midi");
                player.realize();
                player.prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The thread starts last because run paints at once, and paint needs the images and sizes
        // set above.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Maps a tap in the bottom 50 pixels to menu keys: the left half acts as key -6 (the
     * game.start choice), the right half as -7 (the game.stop choice). A tap exactly at
     * screenWidth / 2, or above that band, does nothing.
     */
    protected final void pointerReleased(int x, int y) {
        if (menuActive) {
            if (x < screenWidth / 2 && y > screenHeight - 50) {
                this.keyPressed(-6);
                return;
            }

            if (x > screenWidth / 2 && y > screenHeight - 50) {
                this.keyPressed(-7);
            }
        }

    }

    /**
     * While paused, only -5, -20, 20 and '5' resume, and startMusic runs before paused is cleared.
     * During the menu, one set of codes enables music on high-res screens and calls game.start,
     * while another calls game.stop. Both end the menu and begin the animation; other keys are
     * ignored.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == -5 || keyCode == -20 || keyCode == 20 || keyCode == '5') {
                startMusic();
                paused = false;
            }
        } else {
            if (menuActive) {
                if (keyCode == -6 || keyCode == -5 || keyCode == -21 || keyCode == '5' || keyCode == 21) {
                    musicEnabled = highRes;
                    animating = true;
                    menuActive = false;
                    this.game.start();
                    return;
                }

                // Here music is enabled only when highRes is false, and startMusic also requires
                // highRes, so this choice leaves the splash silent on every screen.
                if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
                    musicEnabled = !highRes;
                    animating = true;
                    menuActive = false;
                    this.game.stop();
                }
            }

        }
    }

    /**
     * Runs when the canvas leaves the screen. It saves the playback position for startMusic and
     * stops the player, ignoring media errors so that pausing still happens. A call while already
     * paused changes nothing, keeping the first saved position.
     */
    public final void hideNotify() {
        if (!paused) {
            if (musicEnabled && highRes) {
                try {
                    if (player != null) {
                        if (mediaPosition > 0L) {
                            mediaPosition = 0L;
                        }

                        mediaPosition = player.getMediaTime();
                        player.stop();
                    }
                } catch (Exception e) {
                }
            }

            paused = true;
        }
    }

    /**
     * Empty, so coming back to the screen keeps paused set; only a resume key in keyPressed clears
     * it.
     */
    public final void showNotify() {
    }

    /**
     * Chooses one of four screens from the static flags: the resume prompt while paused, the title
     * during the first phase and the menu, animation frames while animating, and a black screen
     * after that.
     */
    public final void paint(Graphics g) {
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // 0xff00 << 8 gives 0xff0000, which is red. The font is proportional, bold and
            // medium-sized, and anchor 17 places the text by its top center.
            g.setColor('\uff00' << 8);
            g.setFont(Font.getFont(32, 1, 0));
            g.drawString("按5键或中间键继续", screenWidth / 2, screenHeight / 2, 17);
        } else {
            if (!firstPhase && !menuActive) {
                if (animating) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (!highRes) {
                        // Low-res frames are whole images logos[0] to logos[2], centered. The
                        // shift binds looser than the minus, so (screenWidth - width) >> 1 gives
                        // the left edge.
                        g.drawImage(this.logos[frameIndex], screenWidth - this.logos[frameIndex].getWidth() >> 1, screenHeight - this.logos[frameIndex].getHeight() >> 1, 20);
                    } else {
                        // Anchor 3 centers an image on its point, so the background sits at the
                        // screen center and each slot image sits at its logoX and mid-height.
                        g.drawImage(this.background, screenWidth / 2, screenHeight / 2, 3);

                        // each script row holds an (image, code) pair for each of the three slots, then the frame delay
                        for (int slot = 0; slot < 3; ++slot) {
                            if (this.animScript[frameIndex][slot << 1] != -1) {
                                int x = this.logoX[slot];
                                // Images 3 and 4 go to the left and right slot positions whichever
                                // slot holds them: row 30 draws logos[4] from slot 0 at logoX[2]
                                // and logos[3] from slot 2 at logoX[0].
                                if (this.animScript[frameIndex][slot << 1] == 3) {
                                    x = this.logoX[0];
                                } else if (this.animScript[frameIndex][slot << 1] == 4) {
                                    x = this.logoX[2];
                                }

                                // For image 5 the code picks the picture. In row 12, {5, 18, 5, 0,
                                // 5, -2}, slot 0 draws logo51 at logoX[0], slot 1 draws nothing,
                                // and slot 2 draws logo52 one pixel left of logoX[2].
                                if (this.animScript[frameIndex][slot << 1] == 5) {
                                    int[] shift = new int[]{0, -1, -1};
                                    if (this.animScript[frameIndex][(slot << 1) + 1] == this.animCodes[0]) {
                                        g.drawImage(this.logo51, x + shift[slot], screenHeight / 2, 3);
                                    } else if (this.animScript[frameIndex][(slot << 1) + 1] == this.animCodes[1]) {
                                        g.drawImage(this.logos[this.animScript[frameIndex][slot << 1]], x, screenHeight / 2, 3);
                                    } else if (this.animScript[frameIndex][(slot << 1) + 1] == this.animCodes[2]) {
                                        g.drawImage(this.logo52, x + shift[slot], screenHeight / 2, 3);
                                    }
                                } else {
                                    g.drawImage(this.logos[this.animScript[frameIndex][slot << 1]], x, screenHeight / 2, 3);
                                }
                            }
                        }
                    }
                } else {
                    g.setColor(0);
                    // After the animation ends, the clip area stays black until run switches the
                    // display.
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // (screenHeight / 2 - height) >> 1 centers the game logo vertically in the top
                // half of the screen, and the x term centers it horizontally.
                g.drawImage(this.gameLogo, screenWidth - this.gameLogo.getWidth() >> 1, screenHeight / 2 - this.gameLogo.getHeight() >> 1, 20);
                if (showStars) {
                    g.drawImage(highRes ? this.logos[2] : this.logo, this.starsX, this.starsY, 20);
                    // Centers the star image vertically against the logo beside it, using the same
                    // high-res or low-res choice.
                    int starY = this.starsY + ((highRes ? this.logos[2].getHeight() : this.logo.getHeight()) - this.star.getHeight() >> 1);

                    for (int n = 0; n < 5; ++n) {
                        // Stars begin one spacing right of the logo and step by spacing plus half
                        // the star width. With starsX 64, logo width 50, spacing 2 and star width
                        // 20, the stars sit at x = 116, 128, 140, 152, 164.
                        int starX = (highRes ? this.logos[2].getWidth() : this.logo.getWidth()) + this.starsX + this.starSpacing + n * (this.starSpacing + (this.star.getWidth() >> 1));
                        // the star image holds a full and an empty star side by side; the clip shows one half
                        int halfOffset = n >= this.starCount ? this.star.getWidth() >> 1 : 0;
                        // The clip is reset to the full screen after each star so that later
                        // drawing is not cut to one star cell.
                        g.setClip(starX, starY, this.star.getWidth() >> 1, this.star.getHeight());
                        g.drawImage(this.star, starX - halfOffset, starY, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    // Without stars, the logo is centered horizontally with its top at mid-screen.
                    g.drawImage(highRes ? this.logos[2] : this.logo, screenWidth / 2, this.starsY, 17);
                }

                // The sound prompt appears only during the menu, resting on the bottom edge.
                if (menuActive) {
                    g.drawImage(this.soundAsk, screenWidth / 2, screenHeight - this.soundAsk.getHeight(), 17);
                }
            }

        }
    }

    /**
     * Only clears the reference; run's loops end through the static flags, not through this field.
     */
    private synchronized void stopThread() {
        if (this.thread != null) {
            this.thread = null;
        }

    }

    /**
     * Drives the phases in order, repainting synchronously before each sleep. The return inside
     * try still passes through finally, so the game handover happens after a normal end and after
     * an exception alike.
     */
    public final void run() {
        try {
            int ticks = 0;
            // Each 500 ms tick repaints the title, and ticks count only while not paused, so the
            // title lasts at least 1.5 s of unpaused time.
            while (firstPhase) {
                this.refresh(-1);
                Thread.sleep(500L);
                if (!paused) {
                    ++ticks;
                }

                firstPhase = ticks < 3;
                animating = true;
            }

            // Polls every 200 ms until keyPressed or a tap clears menuActive.
            while (menuActive) {
                this.refresh(-1);
                Thread.sleep(200L);
            }

            while (animating) {
                if (!started) {
                    started = true;
                }

                if (highRes) {
                    // Music starts as row 0 is shown. While paused, frameIndex stays at 0, so this
                    // start is tried again on a later pass.
                    if (frameIndex == 0 && !paused) {
                        startMusic();
                    }

                    this.refresh(-1);
                    // The sleep is the current row's index 6, so row 0 shows for 500 ms and row 33
                    // for 1000 ms.
                    Thread.sleep(this.animScript[frameIndex][6]);
                    if (!paused) {
                        ++frameIndex;
                    }

                    long elapsed;
                    // Pads the loop so that at least frameDelay ms pass between the ends of
                    // successive frames; the first frame is never padded because lastFrameTime
                    // starts at 0.
                    if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    }

                    this.lastFrameTime = System.currentTimeMillis();
                    // animating is cleared in the pass that moves frameIndex past the last row, so
                    // later paints take the black branch.
                    if (frameIndex >= this.animScript.length) {
                        animating = false;
                    }
                } else {
                    // Low-res: each of the three logos shows for one second, and frameIndex holds
                    // while paused.
                    this.refresh(-1);
                    Thread.sleep(1000L);
                    if (!paused) {
                        ++frameIndex;
                    }

                    if (frameIndex >= this.logos.length) {
                        animating = false;
                    }
                }
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The game is reset and its canvas takes the display before images and the player are
            // released.
            this.stopThread();
            this.game.reset();
            Display.getDisplay(this.midlet).setCurrent(this.game.getCanvas());
            this.releaseImages();
        }

    }

    /**
     * Loads every splash image from the resource folder and derives the layout. The first failed
     * load is printed and skips everything after it, leaving those images null and the star
     * position at 0.
     */
    private void loadImages() {
        try {
            this.star = Image.createImage("/gplus/star.png");
            this.gameLogo = Image.createImage("/gplus/gameLogo.png");
            if (menuActive) {
                this.soundAsk = Image.createImage("/gplus/soundAsk.png");
            }

            // Files logo0.png to logo5.png are loaded on high-res screens, and logo0.png to
            // logo2.png otherwise.
            this.logos = new Image[highRes ? 6 : 3];

            for (int i = 0; i < this.logos.length; ++i) {
                this.logos[i] = Image.createImage(new StringBuffer().append("/gplus/logo").append(i).append(".png").toString());
            }

            if (highRes) {
                this.background = Image.createImage("/gplus/bg.png");
                this.logo51 = Image.createImage("/gplus/logo51.png");
                this.logo52 = Image.createImage("/gplus/logo52.png");
                this.logoX[0] = 67;
                this.logoX[1] = 120;
                this.logoX[2] = 172;
            } else {
                this.logo = Image.createImage("/gplus/logoo.png");
            }

            // the background only exists on high-resolution screens
            if (highRes) {
                // Slots sit a third of (background width - 16) apart. With screenWidth 240 and
                // background width 166, (166 - 16) / 3 = 50, so the slots are at 70, 120 and 170,
                // replacing the fixed values above.
                this.logoX[0] = screenWidth / 2 - (this.background.getWidth() - 16) / 3;
                this.logoX[1] = screenWidth / 2;
                this.logoX[2] = screenWidth / 2 + (this.background.getWidth() - 16) / 3;
            }
            this.starSpacing = 2;
            // Centers a row made of logos[2], one spacing and five half-width star cells. With
            // screenWidth 240, star width 20 and logo width 50: (240 - 60 - 50 - 2) >> 1 = 64.
            this.starsX = screenWidth - 5 * (this.starSpacing + this.star.getWidth() / 2) - this.logos[2].getWidth() - this.starSpacing >> 1;
            this.starsY = screenHeight >> 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static, so keyPressed's resume path and run share it. It sets full volume when the player
     * offers a VolumeControl, seeks to the position saved by hideNotify if there is one, then
     * starts; any media error is swallowed and the splash goes on silently.
     */
    private static void startMusic() {
        if (musicEnabled && highRes) {
            try {
                if (player != null) {
                    VolumeControl volume;
                    if ((volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
                        volume.setLevel(100);
                    }

                    if (mediaPosition > 0L) {
                        player.setMediaTime(mediaPosition);
                    }

                    player.start();
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Called from run's finally. It drops the image references, then stops and closes the static
     * player and nulls it, so a later startMusic finds nothing to play; the static moreGame image
     * is kept.
     */
    private void releaseImages() {
        this.gameLogo = null;
        this.soundAsk = null;
        this.star = null;
        this.background = null;

        for (int i = 0; i < this.logos.length; ++i) {
            this.logos[i] = null;
        }

        this.logos = null;
        this.logo51 = null;
        this.logo52 = null;
        this.logo = null;
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The argument is ignored. serviceRepaints blocks until the pending paint has run, so each
     * sleep in run follows a finished frame.
     */
    private void refresh(int state) {
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();
    }

    /**
     * For use by other screens: clears a fixed 240 by 320 area and centers moreGame at (120, 160)
     * whatever screenWidth is. The image is loaded on the first call and kept; while loading keeps
     * failing, each call tries again.
     */
    public static void drawMoreGame(Graphics g, int color, int clip) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (moreGame == null) {
            try {
                moreGame = Image.createImage("/gplus/moreGame.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        g.drawImage(moreGame, 120, 160, 3);
    }

    /**
     * Creates a GplusLinkOpener and calls its start; this class keeps no reference to it.
     */
    public static void launchMoreGame() {
        (new GplusLinkOpener()).start();
    }
}
