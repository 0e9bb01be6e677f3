/*
 * Runs a full-screen canvas game: a pair of figures either side of a towel moves along the bottom
 * edge and bounces a jumper, which knocks hanging acorns loose for points while a spider and falls
 * off-screen cost lives. One background thread drives a numeric state (0 loading, 1 menu, 2 a
 * one-frame step into play, 3 play, 4 game over). Each tick it advances the loading count or moves
 * the figures, then requests a repaint. Most game logic runs inside paint, which draws into an
 * off-screen image and, in play, also updates jumper physics, spawn timers, the spider and the
 * hint banner. Key handlers, the loop thread and paint all read and write these fields, with no
 * locking.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas {

    /**
     * Off-screen frame that paint draws into and then copies to the screen in a single drawImage;
     * created on the first paint at the canvas size seen then.
     */
    private Image bufferImage;
    private Image logoImage;
    private Image bgImage;

    private Image leftShadDownImage;
    private Image leftShadUpImage;
    private Image leftUpImage;
    private Image leftDownImage;

    private Image rightShadDownImage;
    private Image rightShadUpImage;
    private Image rightUpImage;
    private Image rightDownImage;

    private Image platformImage;
    private Image acornStripImage;
    private Image squirrelImage;
    private Image goImage;

    private Image spiderImage;
    private Image loaderSquirrelImage;
    private Image snapImage;

    /**
     * Ten images indexed by digit value, so drawHud can pick each score digit directly; the
     * loading loop also checks the last entry.
     */
    private Image[] digitImages;
    /**
     * Index 0 is drawn while rising after a bounce, 1 while falling, 2 after a spider hit;
     * jumperFrame selects among them.
     */
    private Image[] jumperImages;
    /**
     * Index 0 is the resting towel, 1 is shown on the frame of a bounce; towelFrame selects.
     */
    private Image[] towelImages;
    /**
     * Two acorn variants; a falling variant 0 scores 10 and variant 1 scores 20 once it leaves the
     * screen.
     */
    private Image[] acornImages;

    private boolean gameOver = false;
    private boolean gameStarted = false;
    /**
     * Set by the down key in play; the next towel bounce then zeroes both jumper speeds. It is
     * cleared on every resting frame.
     */
    private boolean downPressed = false;
    /**
     * True for the frames after a lost life while the background jitters; the jumper is neither
     * drawn nor moved during a shake.
     */
    private boolean shaking = false;
    /**
     * False while the jumper rests on its platform before launch; fire sets it and a fall clears
     * it. Spawning, the spider and jumper physics run only while it is true.
     */
    private boolean jumping = false;
    /**
     * Set together with jumping by fire; makes paint slide the hint banner up and out before its
     * animation can restart.
     */
    private boolean bannerSliding = false;

    /**
     * Milliseconds the loop sleeps between ticks, about 24 ticks per second.
     */
    private int frameDelay = 41;

    private int menuIndex = 0;

    private static String[] menuItems;

    private Graphics bufferGraphics;
    private Thread screenThread;

    private boolean running;

    /**
     * 0 still, 1 left, 2 right; set by key presses and zeroed by any key release.
     */
    private int moveDirection = 0;

    /**
     * Left edge of the figure pair; the right figure is drawn 100 px further right and the towel
     * at +37.
     */
    private int playerX = 12;
    /**
     * Incremented once per painted play frame in drawPlatforms; its low bits time the leg
     * animation and, in movePlayer, the speed ramp.
     */
    private int frameCounter = 0;

    /**
     * Extra pixels per tick on top of the base step of 3, ramping from 0 to 6.
     */
    private int moveSpeed = 0;

    private int jumperX;
    private int jumperY;
    private int jumperFrame = 1;
    private int towelFrame = 0;

    private int bgX = 0;
    private int bgY = 0;
    /**
     * Counts a shake down from 8; it also bounds the random jitter, so the shake calms as it runs
     * out.
     */
    private int quakeTimer = 8;
    private int spawnTimer = 0;
    /**
     * One is lost per fall; the game ends only when it drops below zero, so the fourth fall ends
     * it.
     */
    private int lives = 3;

    /**
     * Five slots of [x, y, state, variant, fall speed]; state 0 is free, 1 hanging and hittable, 2
     * knocked loose and falling.
     */
    private int[][] fallingAcorns;
    /**
     * Five slots of [x, y, active, frame] for the five-frame animation that ends by placing a
     * hanging acorn.
     */
    private int[][] acornStrips;

    private int jumperSpeedY = 0;
    private int jumperSpeedX = 0;

    /**
     * 0 hidden, 1 descending into view, 2 choosing, 3 waiting, 4 moving sideways, 5 retreating up,
     * 6 dropping on its thread, 7 climbing back.
     */
    private int spiderState = 0;
    private int spiderPause = 0;
    private int spiderTimer = 0;
    private int spiderSpeed = 0;

    /**
     * Acorn strips spawn with y below this, and acorn hits are tested only while the jumper's top
     * is at or above it.
     */
    private int baseY = 100;
    private int spiderX = 60;
    private int spiderY;

    /**
     * Baseline of the best-score line; menu entries are laid out below it.
     */
    private int menuTextY = 140;
    /**
     * Resting position the jumper returns to after each lost life and on a new game.
     */
    private int startX = 70;
    private int startY = 100;
    private int startPlayerX = 12;

    /**
     * Fixed height that the jumper's next top edge plus 50 must reach to bounce, independent of
     * the screen height.
     */
    private int platformY = 200;
    /**
     * Bounces add upward speed only while the incoming fall speed is below this, capping rebound
     * growth.
     */
    private int maxTowelVelocity = 25;
    
    private int logoY = 0;

    public Random random;
    private String bestScore;
    public int state = 0;
    /**
     * Loading count that only grows; the loop leaves state 0 once it passes 95.
     */
    private int loadProgress = 1;
    /**
     * Centres the 50-px-wide loading bar horizontally.
     */
    private int loadBarX = getWidth() / 2 - 25;
    /**
     * Places the bar three quarters of the way down, less 15: for a 320-px screen, 160 + 80 - 15 =
     * 225.
     */
    private int loadBarY = getHeight() / 2 + getHeight() / 2 / 2 - 15;
    private AcornHunt midlet = null;

    /**
     * Loads images, starts the loop thread, then fills the menu and reads the stored best score.
     */
    public GameScreen(AcornHunt mdlt) {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        random = new Random(System.currentTimeMillis());
        spiderY = -30;
        setFullScreenMode(true);
        midlet = mdlt;

        // Loaded first because the menu entries below and the banner hints read these strings.
        GameStrings.loadStrings();

        try {
            logoImage = Image.createImage("/logo.png");
            bgImage = Image.createImage("/bg.png");
            loaderSquirrelImage = Image.createImage("/loaderSquirrelBody.png");
            snapImage = Image.createImage("/snap.png");
        } catch (IOException ex) {
            System.err.println("Failed_loading_image: Logo");
        }
        // state is still 0 at this point, so this block runs on every construction.
        if (state == 0) {
            try {
                leftShadDownImage = Image.createImage("/leftShadDown.png");
                leftShadUpImage = Image.createImage("/leftShadUp.png");
                leftUpImage = Image.createImage("/leftUp.png");
                leftDownImage = Image.createImage("/leftDown.png");

                rightShadDownImage = Image.createImage("/rightShadDown.png");
                rightShadUpImage = Image.createImage("/rightShadUp.png");

                rightUpImage = Image.createImage("/rightUp.png");
                rightDownImage = Image.createImage("/rightDown.png");

                platformImage = Image.createImage("/platform.png");
                acornStripImage = Image.createImage("/acorn_strip.png");
                squirrelImage = Image.createImage("/squirrel.png");
                goImage = Image.createImage("/go.png");

                spiderImage = Image.createImage("/spider.png");

                acornImages = new Image[2];
                acornImages[0] = Image.createImage("/acorn0.png");
                acornImages[1] = Image.createImage("/acorn1.png");

                towelImages = new Image[2];
                towelImages[0] = Image.createImage("/towelUp.png");
                towelImages[1] = Image.createImage("/towelDown.png");

                jumperImages = new Image[3];
                jumperImages[0] = Image.createImage("/jumpUp.png");
                jumperImages[1] = Image.createImage("/jumpDown.png");
                jumperImages[2] = Image.createImage("/skeleton.png");

                digitImages = new Image[10];
                for (int i = 0; i < 10; i++) {
                    digitImages[i] = Image.createImage("/t" + i + ".png");
                }

            } catch (IOException ex) {
                System.err.println("Failed_loading_images!");
            }
        }
        running = true;
        // The loop thread; it runs until running is cleared and repaints once per tick in every
        // state.
        screenThread = new Thread() {

            public final void run() {
                while (running) {
                    switch (state) {
                        case 0:
                            // The count grows 1 per tick and, past 60, 3 per tick: from 1 it
                            // reaches 63 on tick 60, then 66, 69 and so on, passing 95 at 96 after
                            // about 71 ticks.
                            if (loadProgress < 98) {
                                loadProgress += 1;
                            }

                            if (digitImages[9] != null && loadProgress > 60) {
                                loadProgress += 2;
                            }

                            // On the tick the count passes 95 the state switches to the menu, so
                            // that tick's repaint already draws the menu.
                            if (digitImages != null && loadProgress > 95) {
                                System.gc();
                                state = 1;
                            }
                            break;

                        case 1:
                            break;

                        case 2:
                            // State 2 lasts one tick: paint shows the bare background once, then
                            // play begins.
                            state = 3;
                            break;
                        case 3:
                            // The figures move on loop ticks, while the jumper, spider and acorns
                            // move inside paint.
                            movePlayer();
                            break;
                        case 4:
                            break;
                    }
                    repaint();
                    try {
                        Thread.sleep(frameDelay);
                    } catch (Exception ex) {
                    }

                }

            }
        };

        screenThread.start();

        menuItems = new String[3];
        menuItems[0] = GameStrings.newGame;
        menuItems[1] = GameStrings.instructions;
        menuItems[2] = GameStrings.quitGame;
        bestScore = ScoreStore.loadScore();
    }

    /**
     * Draws the current state into bufferImage and copies it to g; in state 3 it also advances the
     * game by one frame.
     */
    public final void paint(Graphics g) {
        if (bufferGraphics == null) {
            bufferImage = Image.createImage(getWidth(), getHeight());
            bufferGraphics = bufferImage.getGraphics();
        }

        switch (state) {
            case 0:
                bufferGraphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.setColor(254, 150, 2);
                bufferGraphics.fillRect(loadBarX, loadBarY, 50, 20);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(loadBarX + 1, loadBarY + 1, 48, 18);
                bufferGraphics.setColor(254, 150, 2);
                // The fill is half the count wide, so a count of 96 would fill the 48-px white
                // interior exactly.
                bufferGraphics.fillRect(loadBarX + 2, loadBarY + 2, loadProgress / 2, 16);
                bufferGraphics.drawImage(logoImage, getWidth() / 2 - logoImage.getWidth() / 2, logoY, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(snapImage, 10, getHeight() - snapImage.getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                // The loading squirrel is anchored at the bottom-right corner and overhangs it by
                // 3 px.
                int squirrelX = getWidth() - loaderSquirrelImage.getWidth() + 3;
                int squirrelY = getHeight() - loaderSquirrelImage.getHeight() + 3;
                bufferGraphics.drawImage(loaderSquirrelImage, squirrelX, squirrelY, Graphics.LEFT | Graphics.TOP);
                // Eye offsets by progress band, so the eyes shift as loading advances; at exactly
                // 20, 40, 60 or 80 no band matches and both offsets stay 0.
                int dx = 0;
                int dy = 0;
                if (loadProgress < 20) {
                    dx += 3;
                    dy += 3;
                }
                if (loadProgress > 20 && loadProgress < 40) {
                    dx += 1;
                }
                if (loadProgress > 40 && loadProgress < 60) {
                    dx += 2;
                }
                if (loadProgress > 60 && loadProgress < 80) {
                    dx += 3;
                }
                if (loadProgress > 80) {
                    dx += 3;
                    dy += 3;
                }
                bufferGraphics.setColor(0, 0, 0);
                // Each eye is a 3x5 black block with one-pixel caps above and below and a 1x2
                // white highlight; the second eye sits 13 px right and 3 px higher.
                bufferGraphics.fillRect(squirrelX + dx + 24, squirrelY + dy + 19, 3, 5);
                bufferGraphics.fillRect(squirrelX + dx + 24 + 1, squirrelY + dy + 19 - 1, 1, 1);
                bufferGraphics.fillRect(squirrelX + dx + 24 + 1, squirrelY + dy + 19 + 5, 1, 1);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(squirrelX + dx + 24 + 1, squirrelY + dy + 19, 1, 2);

                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(squirrelX + dx + 37, squirrelY + dy + 16, 3, 5);
                bufferGraphics.fillRect(squirrelX + dx + 37 + 1, squirrelY + dy + 16 - 1, 1, 1);
                bufferGraphics.fillRect(squirrelX + dx + 37 + 1, squirrelY + dy + 16 + 5, 1, 1);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(squirrelX + dx + 37 + 1, squirrelY + dy + 16, 1, 2);
                break;

            case 1:
                drawBackground();
                bufferGraphics.drawImage(logoImage, getWidth() / 2 - logoImage.getWidth() / 2, logoY, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                Font font = bufferGraphics.getFont();
                int textY = menuTextY;
                bufferGraphics.setColor(152, 192, 0);
                bufferGraphics.drawString(GameStrings.bestScoreLabel + " " + bestScore, getWidth() / 2, textY, Graphics.BASELINE | Graphics.HCENTER);
                // Leaves a gap of 10 px plus one line between the best score and the first entry;
                // entries then follow one font height apart.
                textY += (font.getHeight() + 10);
                for (int i = 0; i < menuItems.length; i++) {
                    int itemY = textY + font.getHeight() * i;
                    String txt = menuItems[i];
                    // After a pause the first entry reads as resume instead of a new game.
                    if (i == 0 && gameStarted) {
                        txt = GameStrings.resume;
                    }
                    String prefix = "";
                    String suffix = "";
                    bufferGraphics.setColor(0, 0, 0);
                    if (menuIndex == i) {
                        prefix = " >> ";
                        suffix = " << ";
                    }
                    // Black copy 1 px down-right acts as a drop shadow for the coloured text drawn
                    // next.
                    bufferGraphics.drawString(prefix + txt + suffix, getWidth() / 2 + 1, itemY + 1, Graphics.BASELINE | Graphics.HCENTER);
                    if (menuIndex == i) {
                        bufferGraphics.setColor(254, 150, 2);
                        prefix = " >> ";
                        suffix = " << ";
                    } else {
                        bufferGraphics.setColor(255, 255, 255);
                    }
                    // Orange for the selected entry, white otherwise, drawn over the shadow.
                    bufferGraphics.drawString(prefix + txt + suffix, getWidth() / 2, itemY, Graphics.BASELINE | Graphics.HCENTER);
                }
                break;
            case 2:
                bufferGraphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                // Over six frames quakeTimer falls 7, 6 ... 2, each drawing the background offset
                // by a random 0 to quakeTimer-1 px per axis; on the frame it reaches 1 it resets
                // to 8 and the shake ends.
                if (shaking) {
                    quakeTimer--;
                    if (quakeTimer > 1) {
                        bufferGraphics.drawImage(bgImage, Math.abs(random.nextInt() % quakeTimer), Math.abs(random.nextInt() % quakeTimer), Graphics.LEFT | Graphics.TOP);
                    } else {
                        quakeTimer = 8;
                        shaking = false;
                        bgX = 0;
                        bgY = 0;
                    }

                } else {
                    bufferGraphics.drawImage(bgImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
                }
                //ПОРЯДОК ВАЖЕН 
                //Platforms
                drawPlatforms();
                //AcornStrips
                drawAcornStrips();
                //Acorns
                drawFallingAcorns();
                //Jumper
                if (!shaking) {
                    // The jumper is drawn before updateJumper moves it, so the image shows last
                    // frame's position while collisions use the new one.
                    bufferGraphics.drawImage(jumperImages[jumperFrame], jumperX, jumperY, Graphics.LEFT | Graphics.TOP);
                    if (jumping) {
                        updateJumper();
                    } else {
                        // While resting, the jumper stands on a platform 42 px below its top, and
                        // a down press is discarded so it cannot affect the first bounce.
                        bufferGraphics.drawImage(platformImage, jumperX, jumperY + 42, Graphics.LEFT | Graphics.TOP);
                        downPressed = false;
                    }
                }
                //HUD
                drawHud();

                //TIMERS
                if (jumping) {
                    // Strips spawn only while the jumper is airborne; the spider joins only after
                    // the first lost life.
                    updateSpawnTimer();
                    if (lives < 3) {
                        updateSpider();
                    }
                }

                //Draw banner
                if(!jumping && lives>0){drawBanner();}
                //Banner sliding away
                if (bannerSliding) {
                    // Runs after fire until the banner band is out of view.
                    retractBanner();
                }

                break;
            case 4:
                // Game-over screen: static background, final score and lives, and the centred
                // game-over image.
                bufferGraphics.drawImage(bgImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
                drawHud();
                bufferGraphics.drawImage(goImage, getWidth() / 2 - goImage.getWidth() / 2, getHeight() / 2 - goImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // Copies the whole buffer at once so the screen never shows a half-drawn frame.
        g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Top of the banner band; negative while the band is above the screen.
     */
    private int dY = 0;
    private int dX = 0;
    private int stepCounter = 0;
    /**
     * Banner phases: 0 set up, 1 slide in, 2 scroll text, 3 slide out, 4 hidden until
     * retractBanner resets it to 0.
     */
    private int motionState = 0;

    /**
     * Advances and draws the hint banner by one step on each resting frame; the hint shown depends
     * on the lives left.
     */
    private void drawBanner() {
        //dY смещает полосу выше экрана
        //dX смещает текст подсказки левее экрана
        //stepCounter - счетчик проходов текста
        //motionState - состояние анимации
        bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        Font font = bufferGraphics.getFont();
        int tHeight = font.getHeight();
        String text = "-";
        if(lives == 3){
            text = GameStrings.startHint; 
        }else
        if(lives == 2){
            text = GameStrings.slowHint; 
        }else
        if(lives == 1){
            text = GameStrings.warning; 
        }
        int sWidth = font.stringWidth(text);
        switch (motionState) {
            case 0:
                // The band is two lines tall and starts fully above view: with a 16-px font it is
                // 32 px tall, starts at -32 and reaches 0 after 16 frames of 2 px. Nothing is
                // drawn on this set-up frame.
                dY = -tHeight * 2;
                dX = this.getWidth();
                motionState = 1;
                stepCounter = 0;
                return;
            case 1:
                //Выезд области сверху
                if (dY < 0) {
                    dY = dY + 2;
                } else {
                    dY = 0;
                    motionState = 2;
                }
                bufferGraphics.setColor(242, 142, 0);
                //Рисуем область
                bufferGraphics.fillRect(0, dY, getWidth(), tHeight * 2);
                //Разделитель
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(0, dY + tHeight * 2, getWidth(), 1);
                return;
            case 2:
                bufferGraphics.setColor(242, 142, 0);
                //Рисуем область
                bufferGraphics.fillRect(0, dY, getWidth(), tHeight * 2);
                //Разделитель
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(0, dY + tHeight * 2, getWidth(), 1);
                //Рисуем текст по передвигаемым координатам
                bufferGraphics.drawString(text, dX, tHeight / 2, Graphics.LEFT | Graphics.TOP);
                dX = dX - 2;
                // Once the text's right end passes the left edge it restarts from the right; after
                // the third pass stepCounter is 3 and the band begins to leave.
                if (dX + sWidth < 0) {
                    dX = this.getWidth();
                    stepCounter++;
                }
                if (stepCounter > 2) {
                    motionState = 3;
                    return;
                }
                break;
            case 3:
                    //Уход области вверх
                if(dY + tHeight*2 > 0){
                    dY = dY - 3;
                } else {
                    // Phase 4 matches no case, so the banner stays hidden while the jumper rests
                    // until retractBanner returns the phase to 0.
                    motionState = 4;
                }
                bufferGraphics.setColor(242, 142, 0);
                //Рисуем область
                bufferGraphics.fillRect(0, dY, getWidth(), tHeight*2);
                //Разделитель
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(0, dY+tHeight*2, getWidth(), 1);
                break;
        }
    }
    /**
     * Slides the band up 3 px per frame, then returns the banner to phase 0 so the next rest shows
     * a fresh banner for the new life count.
     */
    private void retractBanner() {
        bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        Font font = bufferGraphics.getFont();
        int tHeight = font.getHeight();
        boolean paintit = false;
        if (dY + tHeight * 2 > 0) {
            dY -= 3;
            paintit = true;
        } else {
            // If the band is already out of view, as after phase 4, this branch ends the retreat
            // on the first call.
            motionState = 0;
            bannerSliding = false;
        }
        if (paintit) {
            bufferGraphics.setColor(242, 142, 0);
            //Рисуем область
            bufferGraphics.fillRect(0, dY, getWidth(), tHeight * 2);
            //Разделитель
            bufferGraphics.setColor(255, 255, 255);
            bufferGraphics.fillRect(0, dY + tHeight * 2, getWidth(), 1);
        }
    }
    private int spiderWait;
    private int spiderTargetX;
    private int spiderDropY;

    /**
     * Advances the spider by one frame and tests it against the jumper. The state checks run in
     * order within one call, so a state set by an earlier block can be acted on by a later block
     * in the same frame.
     */
    private void updateSpider() {
        spiderTimer++;
        if (spiderPause == 0) {
            // Chosen only while it is 0 and never reset in this class, so the same pause of 100 to
            // 899 ticks applies to every appearance.
            spiderPause = Math.abs(random.nextInt() % 800) + 100;
        }
        // Equality, not greater-than: the spider appears only on the exact tick the timer reaches
        // the pause; spiderTimer restarts from 0 after each exit.
        if (spiderTimer == spiderPause && spiderState == 0) {
            spiderState = 1;
            spiderX = Math.abs(random.nextInt() % getWidth());
        }
        if (spiderState == 1) {
            if (spiderY < -10) {
                spiderY++;
            } else {
                spiderState = 2;
            }
        }
        if (spiderState == 2) {
            // The timer's parity serves as a cheap coin flip between waiting and moving.
            if ((spiderTimer & 1) == 0) {
                spiderState = 3;
                spiderTimer = 1;
                // The timer is reset to 1 so the wait of 10 to 109 ticks is counted from this
                // point.
                spiderWait = Math.abs(random.nextInt() % 100) + 10;
            } else {
                spiderState = 4;
                spiderTargetX = Math.abs(random.nextInt() % getWidth());
            }
        }
        if (spiderState == 3 && spiderTimer > spiderWait) {
            if ((spiderTimer & 1) == 0) {
                spiderState = 5;
            } else {
                spiderState = 4;
                spiderTargetX = Math.abs(random.nextInt() % getWidth());
            }
        }
        if (spiderState == 5) {
            if (spiderY > -30) {
                spiderY--;
            } else {
                spiderState = 0;
                spiderTimer = 0;
            }
        }
        if (spiderState == 4) {
            // Moving stops once spiderX is within T-3 to T for target T; that 4-px window is wider
            // than the largest 3-px step, so it cannot be stepped over.
            if (spiderX != spiderTargetX && spiderX + 1 != spiderTargetX && spiderX + 2 != spiderTargetX && spiderX + 3 != spiderTargetX) {
                // Speed rises before each step, so steps are 2 px then 3 px; it resets to 0 on
                // arrival.
                if (spiderSpeed < 2) {
                    spiderSpeed++;
                }
                if (spiderX > spiderTargetX) {
                    spiderX -= 1 + spiderSpeed;
                } else {
                    spiderX += 1 + spiderSpeed;
                }
            } else {
                spiderSpeed = 0;
                if ((spiderTimer & 1) == 0) {
                    spiderState = 6;
                    // Drops to a random depth of 50 to 149 px, then climbs back out.
                    spiderDropY = Math.abs(random.nextInt() % 100) + 50;
                } else {
                    spiderState = 2;
                }
            }
        }
        if (spiderState == 6) {
            spiderY += 2;
            if (spiderY > spiderDropY) {
                spiderState = 7;
            }
        }
        if (spiderState == 7) {
            spiderY -= 2;
            if (spiderY < -30) {
                spiderState = 0;
                spiderTimer = 0;
            }
        }
        // Only while dropping or climbing, a 200-px grey thread is drawn up from the spider.
        if (spiderState > 5) {
            bufferGraphics.setColor(201, 201, 201);
            bufferGraphics.fillRect(spiderX + 13, spiderY - 200, 1, 200);
        }
        if (spiderState != 0) {
            bufferGraphics.drawImage(spiderImage, spiderX, spiderY, Graphics.LEFT | Graphics.TOP);
            // Test points sit 10 px in from each side of the jumper and 20 px below its top or 30
            // px above its bottom; any of them inside the spider's box switches the jumper to
            // frame 2, which updateJumper treats as a helpless fall.
            if (((jumperX + 10 > spiderX && jumperX + 10 < spiderX + spiderImage.getWidth())
                    || (jumperX + jumperImages[0].getWidth() - 10 > spiderX && jumperX + jumperImages[0].getWidth() - 10 < spiderX + spiderImage.getWidth()))
                    && ((jumperY + 20 > spiderY && jumperY + 20 < spiderY + spiderImage.getHeight())
                    || (jumperY + jumperImages[0].getHeight() - 30 > spiderY && jumperY + jumperImages[0].getHeight() - 30 < spiderY + spiderImage.getHeight()))) {
                jumperFrame = 2;
            }
        }
    }

    /**
     * A fresh threshold of 50 to 349 is drawn every tick, so spawning becomes likelier as the
     * timer grows and is certain past 349; at tick 51, only a draw of 50 triggers it.
     */
    private void updateSpawnTimer() {
        spawnTimer++;
        int stripPause = Math.abs(random.nextInt() % 300) + 50;
        if (spawnTimer > stripPause) {
            spawnAcornStrip();
            // Reset even when spawnAcornStrip finds no free slot.
            spawnTimer = 0;
        }
    }

    /**
     * Takes the first free slot; if all five are busy the acorn is not placed.
     */
    private void spawnFallingAcorn(int xx, int yy) {
        for (int i = 0; i < fallingAcorns.length; i++) {
            if (fallingAcorns[i][2] == 0) {
                fallingAcorns[i][2] = 1;
                fallingAcorns[i][0] = xx;
                fallingAcorns[i][1] = yy;
                fallingAcorns[i][3] = Math.abs(random.nextInt() % 2);
                break;
            }
        }
    }

    private void spawnAcornStrip() {
        for (int i = 0; i < acornStrips.length; i++) {
            if (acornStrips[i][2] == 0) {
                // x lies in 0 to screen width minus acorn width, keeping the acorn on screen; y
                // lies in 0 to baseY-1.
                acornStrips[i][0] = Math.abs(random.nextInt() % (getWidth() - acornImages[0].getWidth()));
                acornStrips[i][1] = Math.abs(random.nextInt() % baseY);
                acornStrips[i][2] = 1;
                break;
            }
        }
    }

    private void drawAcornStrips() {
        // Strips animate only while an acorn slot is free, so a finished strip has a slot for its
        // acorn; otherwise every strip freezes on its current frame.
        boolean freeSlotFound = false;
        for (int i = 0; i < fallingAcorns.length; i++) {
            if (fallingAcorns[i][2] == 0) {
                freeSlotFound = true;
                break;
            }
        }
        if (freeSlotFound) {
            for (int i = 0; i < acornStrips.length; i++) {
                if (acornStrips[i][2] == 1) {
                    if (acornStrips[i][3] < 5) {
                        // Shows one 20x20 cell of the strip image by shifting the image left by
                        // frame*20 and clipping to the cell; the full clip is restored so later
                        // drawing is not cut off.
                        bufferGraphics.setClip(acornStrips[i][0], acornStrips[i][1], 20, 20);
                        bufferGraphics.drawImage(acornStripImage, acornStrips[i][0] - acornStrips[i][3] * 20, acornStrips[i][1], Graphics.LEFT | Graphics.TOP);
                        bufferGraphics.setClip(0, 0, getWidth(), getHeight());
                        acornStrips[i][3]++;
                    } else {
                        acornStrips[i][3] = 0;
                        acornStrips[i][2] = 0;
                        //SPAWN ACORN
                        spawnFallingAcorn(acornStrips[i][0], acornStrips[i][1]);

                    }
                }
            }
        }
    }

    /**
     * Draws hanging acorns in place and moves knocked-loose ones down, scoring each one that
     * leaves the screen.
     */
    private void drawFallingAcorns() {
        for (int i = 0; i < fallingAcorns.length; i++) {
            if (fallingAcorns[i][2] == 1) {
                if (shaking) {
                    // During a shake hanging acorns jitter by the same shrinking range as the
                    // background.
                    bufferGraphics.drawImage(acornImages[fallingAcorns[i][3]], fallingAcorns[i][0] + Math.abs(random.nextInt() % quakeTimer), fallingAcorns[i][1] + Math.abs(random.nextInt() % quakeTimer), Graphics.LEFT | Graphics.TOP);
                } else {
                    bufferGraphics.drawImage(acornImages[fallingAcorns[i][3]], fallingAcorns[i][0], fallingAcorns[i][1], Graphics.LEFT | Graphics.TOP);
                }
            }
            if (fallingAcorns[i][2] == 2) {
                if (fallingAcorns[i][1] < getHeight()) {
                    // Fall speed grows by one per frame, so y advances 2, 3, 4 px and so on.
                    fallingAcorns[i][4]++;
                    fallingAcorns[i][1] += 1 + fallingAcorns[i][4];
                    bufferGraphics.drawImage(acornImages[fallingAcorns[i][3]], fallingAcorns[i][0], fallingAcorns[i][1], Graphics.LEFT | Graphics.TOP);
                } else {
                    // Once below the screen the slot is freed and scored, 10 for variant 0 or 20
                    // for variant 1.
                    fallingAcorns[i][2] = 0;
                    fallingAcorns[i][4] = 0;
                    if (fallingAcorns[i][3] == 0) {
                        score += 10;
                    } else {
                        score += 20;
                    }
                }
            }
        }
    }

    /**
     * One physics step, run from paint only while jumping and not shaking.
     */
    private void updateJumper() {
        if (jumperFrame != 2) {
            // Bounces when the next position would put the jumper's top plus 50 at or below 200
            // and its left edge lies between 20 px into the pair and the towel's right end.
            if (jumperY + jumperSpeedY + 50 >= platformY && jumperX > playerX + 20 && jumperX < playerX + 37 + towelImages[0].getWidth()) {
                bounceOffTowel();
                // bounceOffTowel adds to the downward speed first, so this negation turns the
                // extra into a stronger rebound.
                jumperSpeedY = -jumperSpeedY;
                jumperFrame = 0;
                towelFrame = 1;
            } else {
                jumperY += jumperSpeedY;
                towelFrame = 0;
            }
            // Once gravity turns the speed downward the falling pose is shown.
            jumperSpeedY += 2; // Gravity force who draws me to the earth
            if (jumperSpeedY >= 0) {
                jumperFrame = 1;
            }
            jumperX += jumperSpeedX;
        } else {
            // A spider-hit jumper ignores the towel and falls 7 px per frame until it leaves the
            // screen.
            jumperY += 7; // Gravity force who draws me to the earth when i'm 'paralized'
        }
        // A fall below the screen costs a life and returns the jumper and spider to their starting
        // states.
        if (jumperY > getHeight()) {
            // Fell off the screen: lose a life
            shaking = true;
            midlet.vibe();
            // Resetting settings...
            jumping = false;
            jumperFrame = 1;
            downPressed = false;
            spiderState = 0;
            spiderTimer = 0;
            spiderY = -30;
            jumperX = startX;
            jumperY = startY;
            jumperSpeedY = 0;
            jumperSpeedX = 0;
            lives--;
            // Only below zero does the game end, moving to the game-over state.
            if (lives < 0) {
                gameOver = true;
                state = 4;
            }
        }
        // Runs after every step, including a helpless fall, so the jumper can still knock acorns
        // loose while paralysed.
        checkAcornCollision();
    }

    /**
     * Adjusts jumper speeds by where it landed on the towel, before updateJumper negates the
     * vertical speed.
     */
    private void bounceOffTowel() {
        int jumperCenterX = jumperX + jumperImages[0].getWidth() / 2;
        int bounceVector;
        // bounceVector is the distance from the jumper's centre to the towel's right end; for a
        // 60-px towel, a centre 10 px from that end subtracts (30-10)/4 = 5 from the horizontal
        // speed and adds 10/10 = 1 to the vertical; a centre 50 px away adds (50-30)/4 = 5 and
        // adds (60-50)/10 = 1; a dead-centre landing adds 3 with no horizontal change.
        if ((bounceVector = (playerX + 37 + towelImages[0].getWidth() - jumperCenterX)) > towelImages[0].getWidth() / 2) {
            jumperSpeedX += (bounceVector - towelImages[0].getWidth() / 2) / 4;
            if (jumperSpeedY < maxTowelVelocity) {
                jumperSpeedY += ((towelImages[0].getWidth()) - bounceVector) / 10;
            }
        } else {
            jumperSpeedX -= (towelImages[0].getWidth() / 2 - bounceVector) / 4;
            if (jumperSpeedY < maxTowelVelocity) {
                jumperSpeedY += bounceVector / 10;
            }
        }
        // A pending down press zeroes both speeds for this bounce and is consumed, so one press
        // affects one bounce.
        if (downPressed) {
            jumperSpeedY = 0;
            jumperSpeedX = 0;
            downPressed = false;
        }
    }

    /**
     * Draws the figure pair, their shadows and the towel, animating legs and jitter only while the
     * pair is moving.
     */
    private void drawPlatforms() {
        frameCounter++;
        boolean drawDownShadow = false;
        // Figures stand on the bottom edge, using the left figure's height for both.
        int playersY = getHeight() - leftUpImage.getHeight();
        int leftShakeY = 0;
        int rightShakeY = 0;
        // While moving, each figure bobs by a random 0 to 2 px.
        if (moveDirection != 0) {
            leftShakeY = Math.abs(random.nextInt() % 3);
            rightShakeY = Math.abs(random.nextInt() % 3);
        }
        // Bit 1 of frameCounter flips every two frames, alternating the left shadow; the right
        // side takes the opposite phase, giving a walking gait. When still, both down images show.
        if (((frameCounter & 2) != 0) && moveDirection != 0) {
            bufferGraphics.drawImage(leftShadUpImage, playerX + 9, playersY + 43, Graphics.LEFT | Graphics.TOP);
        } else {
            bufferGraphics.drawImage(leftShadDownImage, playerX + 9, playersY + 43, Graphics.LEFT | Graphics.TOP);
            drawDownShadow = true;
        }
        if (drawDownShadow && moveDirection != 0) {
            bufferGraphics.drawImage(rightShadUpImage, playerX + 100 + 10, playersY + 35, Graphics.LEFT | Graphics.TOP);
        } else {
            bufferGraphics.drawImage(rightShadDownImage, playerX + 100 + 10, playersY + 35, Graphics.LEFT | Graphics.TOP);
        }
        bufferGraphics.drawImage(towelImages[towelFrame], playerX + 37, playersY + 24, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage(leftUpImage, playerX, playersY + leftShakeY, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage(rightUpImage, playerX + 100, playersY + rightShakeY, Graphics.LEFT | Graphics.TOP);
        if (((frameCounter & 2) == 0) || moveDirection == 0) {
            bufferGraphics.drawImage(leftDownImage, playerX, playersY + leftShakeY, Graphics.LEFT | Graphics.TOP);
        }
        if (drawDownShadow == false || moveDirection == 0) {
            bufferGraphics.drawImage(rightDownImage, playerX + 100, playersY + rightShakeY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Called on each loop tick in play; the step starts at 3 px and grows by one on ticks where
     * frameCounter is a multiple of 4, up to 9 px. Moving left stops once playerX + 145 is no
     * longer positive, moving right once playerX + 10 reaches the width.
     */
    public final void movePlayer() {
        if (moveDirection == 1 && playerX + 145 > 0) {
            playerX -= 3 + moveSpeed;
            if (moveSpeed < 6) {
                if ((frameCounter & 3) == 0) {
                    moveSpeed++;
                }
            }
        }
        if (moveDirection == 2 && playerX + 10 < getWidth()) {
            playerX += 3 + moveSpeed;
            if (moveSpeed < 6) {
                if ((frameCounter & 3) == 0) {
                    moveSpeed++;
                }
            }
        }
    }

    /**
     * Menu backdrop: a solid green fill with two darker and lighter filled circles sized from the
     * screen height.
     */
    private void drawBackground() {
        bufferGraphics.setColor(72, 112, 25);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
        bufferGraphics.setColor(57, 96, 11);
        bufferGraphics.fillArc(20, 20, getHeight(), getHeight(), 0, 360);
        bufferGraphics.setColor(91, 141, 33);
        bufferGraphics.fillArc(60, 60, getHeight() - 50, getHeight() - 50, 0, 360);
    }

    /**
     * Marks each hanging acorn hit by the jumper as falling, using the same inset test points as
     * the spider check and the variant 0 image size for every acorn.
     */
    private void checkAcornCollision() {
        if (jumperY <= baseY) {
            for (int i = 0; i < fallingAcorns.length; i++) {
                if (fallingAcorns[i][2] == 1) {
                    if (((jumperX + 10 > fallingAcorns[i][0] && jumperX + 10 < fallingAcorns[i][0] + acornImages[0].getWidth())
                            || (jumperX + jumperImages[0].getWidth() - 10 > fallingAcorns[i][0] && jumperX + jumperImages[0].getWidth() - 10 < fallingAcorns[i][0] + acornImages[0].getWidth()))
                            && ((jumperY + 20 > fallingAcorns[i][1] && jumperY + 20 < fallingAcorns[i][1] + acornImages[0].getHeight())
                            || (jumperY + jumperImages[0].getHeight() - 30 > fallingAcorns[i][1] && jumperY + jumperImages[0].getHeight() - 30 < fallingAcorns[i][1] + acornImages[0].getHeight()))) {
                        fallingAcorns[i][2] = 2;
                    }
                }
            }
        }
    }
    private int score;

    /**
     * Draws the score right-aligned in digit images and one squirrel per remaining life at the
     * left, both along the bottom edge.
     */
    private void drawHud() {
        int hudY = getHeight() - digitImages[0].getHeight() - 2;
        String scr = String.valueOf(score);
        int firstX = 0;
        int[] digits = new int[scr.length()];
        for (int i = 0; i < scr.length(); i++) {
            // Each character of the score's decimal text becomes a digit index into digitImages.
            digits[i] = Integer.parseInt(scr.substring(i, i + 1));
        }
        // Digits overlap by 2 px: with 12-px digits, score 120 takes 3 * 10 = 30 px and starts at
        // width - 35.
        firstX = getWidth() - 5 - scr.length() * (digitImages[0].getWidth() - 2);
        for (int i = 0; i < scr.length(); i++) {
            bufferGraphics.drawImage(digitImages[digits[i]], firstX + i * (digitImages[0].getWidth() - 2), hudY, Graphics.LEFT | Graphics.TOP);
        }
        // Life icons also overlap by 2 px; at zero lives none are drawn.
        for (int i = 0; i < lives; i++) {
            bufferGraphics.drawImage(squirrelImage, 2 + i * (squirrelImage.getWidth() - 2), getHeight() - squirrelImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Prepares a new game before state 2; one strip is spawned at once so acorns appear without
     * waiting for the spawn timer, which runs only while jumping.
     */
    private void resetGame() {
        spiderState = 0;
        spiderTimer = 0;
        spiderY = -30;
        playerX = startPlayerX;
        jumperX = startX;
        jumperY = startY;
        gameStarted = false;
        downPressed = false;
        shaking = false;
        jumping = false;
        gameOver = false;
        lives = 3;
        spawnTimer = 0;
        score = 0;
        // Fresh arrays replace any from a previous game, clearing all slots.
        fallingAcorns = new int[5][5];
        for (int i = 0; i < 5; i++) {
            fallingAcorns[i][0] = 0; //xx
            fallingAcorns[i][1] = 0; //yy
            fallingAcorns[i][2] = 0; //enabled
            fallingAcorns[i][3] = 0; //frame
            fallingAcorns[i][4] = 0; //speed y
        }
        acornStrips = new int[5][4];
        for (int i = 0; i < 5; i++) {
            acornStrips[i][0] = 0; //xx
            acornStrips[i][1] = 0; //yy
            acornStrips[i][2] = 0; //enabled
            acornStrips[i][3] = 0; //frame
        }
        spawnAcornStrip();
    }

    /**
     * Any key release, in any state, stops the pair and clears the speed ramp.
     */
    public final void keyReleased(int code) {
        moveDirection = 0;
        moveSpeed = 0;
    }

    public final void keyPressed(int code) {
        // Maps the raw key code to a game action so the cases below work on any keypad layout.
        int key = this.getGameAction(code);
        switch (state) {
            //MENU ====================================================================
            case 1:
                switch (key) {
                    case UP:
                        menuIndex--;
                        // Selection wraps: up from the first entry goes to the last, down from the
                        // last goes to the first.
                        if (menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                        break;

                    case DOWN:
                        menuIndex++;
                        if (menuIndex > menuItems.length - 1) {
                            menuIndex = 0;
                        }
                        break;

                    case FIRE:
                        if (menuIndex == 0) {
                            // Resuming clears gameStarted and returns straight to play without
                            // resetting anything.
                            if (gameStarted) {
                                gameStarted = false;
                                state = 3;
                            } else {
                                resetGame();
                                // A new game resets all play state, then passes through state 2
                                // for one tick.
                                state = 2;
                            }
                        }
                        if (menuIndex == 1) {
                            // Instructions are shown on a separate form, which receives this
                            // canvas.
                            midlet.setDisplayable(new InstructionsForm(GameStrings.instructions, midlet, this));
                        }
                        if (menuIndex == 2) {
                            // Quit asks the midlet to destroy itself and then reports it
                            // destroyed.
                            midlet.destroyApp(true);
                            midlet.notifyDestroyed();
                        }

                        break;
                }
                return;
            //SPLASH ====================================================================
            case 2:
                break;

            //PLAY ====================================================================
            case 3:
                // After game over no play keys are handled.
                if (gameOver) {
                    return;
                }
                switch (key) {
                    case LEFT:
                        moveDirection = 1;
                        break;
                    case RIGHT:
                        moveDirection = 2;
                        break;
                    case DOWN:
                        downPressed = true;
                        break;
                    case UP:
                        break;
                    case FIRE:
                        // Fire launches the jumper and sends the banner away; pressing it again in
                        // the air only sets the same flags.
                        jumping = true;
                        bannerSliding = true;
                        break;
                    default:
                        // Any other key, including one with no game action, pauses: the menu then
                        // offers resume.
                        gameStarted = true;
                        state = 1;
                }
                return;
            //Game Over ====================================================================
            case 4:
                // The game-over screen ignores direction and fire keys; any other key saves the
                // score, reloads the best score and returns to the menu.
                switch (key) {
                    case UP:
                        break;
                    case DOWN:
                        break;
                    case LEFT:
                        break;
                    case RIGHT:
                        break;
                    case FIRE:
                        break;
                    default:
                        ScoreStore.saveScore(score);
                        bestScore = ScoreStore.loadScore();
                        state = 1;
                }
                break;
        }
    }
}
