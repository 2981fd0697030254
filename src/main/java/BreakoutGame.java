import javax.microedition.lcdui.Graphics;

/**
 * States run stateOver, then stateReady (bricks appear and wait for a key), then statePlaying
 * (ball and timer run), then stateWon or stateLost.
 */
public class BreakoutGame extends GameBase {

    private Sprite barSprite;    // bar sprite
    private Sprite ballSprite;   // ball sprite
    private Sprite playfieldSprite;   // playfield sprite
    private Sprite anyKeySprite; // 'PRESS ANY KEY TO CONTINUE' text sprite
    private int barX, barY; // the bar's position
    private int prevBallX, prevBallY; // the ball's previous position
    private int ballX, ballY;   // the ball's position
    private int ballDX, ballDY; // the ball's movement direction
    private int brickTop;   // top of brick area
    private short brickWidth, brickHeight;   // width and height of each brick
    private short brickRowWidth;    // width of a row of bricks
    private short topMargin;   // top border of playing area
    private short bottomLimit;   // bottom border of playing area
    private short leftLimit;    // left border of playing area
    /**
     * The x of the right edge. The bar and ball are kept to its left.
     */
    private short rightBound;   // right border of playing area
    private final int colorLight = 0xefb8cf;
    private final int colorWhite = 0xffffff;
    private final int colorRed = 0xff0000;
    private final int colorGreen = 0x00ff00;
    private final int colorBlue = 0x0000ff;
    private final int colorMagenta = 0xff00ff;
    private final int colorYellow = 0xffff00;
    private final int colorDarkTeal = 0x31b573;
    private final int colorTeal = 0x007520;
    private final int colorNone = 0x000000;
    /**
     * Five rows of eight, read left to right and top to bottom. colorNone is 0, which hitBrick and
     * drawBricks treat as no brick, so every real brick colour must be non-zero. The layout holds
     * 28 bricks, 4 of them red, worth at most 4 x 25 + 24 x 10 = 340.
     */
    private final int[] brickColors = {
        // First level bricks
        colorNone, colorNone, colorNone, colorRed, colorRed, colorNone, colorNone, colorNone,
        colorNone, colorNone, colorMagenta, colorBlue, colorBlue, colorMagenta, colorNone, colorNone,
        colorNone, colorBlue, colorMagenta, colorMagenta, colorMagenta, colorMagenta, colorBlue, colorNone,
        colorMagenta, colorMagenta, colorRed, colorGreen, colorGreen, colorRed, colorMagenta, colorMagenta,
        colorBlue, colorBlue, colorYellow, colorYellow, colorYellow, colorYellow, colorBlue, colorBlue
    };
    private int[] bricks;   // the bricks
    private int visibleBricks;  // number of bricks being shown
    private int backgroundOffset;   // background animation offset
    private int score;  // the player's score
    private final int timeLimit = 35;  // time limit (seconds) for each game
    private int secondsLeft;    // seconds left
    private int lastSeconds;    // the second timer was updated to
    private long startTime; // time of start of game
    private int blinkCounter;   // counter used for blinking text effects
    private int state;  // the game's state (ready, playing, won, lost, game over...)
    // The different states that the game can be in
    private final short statePlaying = 0;
    private final short stateReady = statePlaying + 1;
    private final short stateLost = stateReady + 1;
    private final short stateWon = stateLost + 1;
    private final short stateOver = stateWon + 1;
    private boolean waitingForStart;    // if true, a level is waiting to start
    private int barSpeed;   // the bar's horizontal speed
    private int maxBallSpeed;   // the ball's maximum horizontal speed
    private int textOffset; // offset for text based on screen resolution

    // Constructor
    public BreakoutGame() {
        // Open the game resources
        GameCanvas.openResource("/res2.bin");

        // Create the playfield
        playfieldSprite = new Sprite("breakout_screen.png");

        // Create the 'ANY KEY' text image
        anyKeySprite = new Sprite("anykey.png");

        // Set up the playing area based on screen resolutions
        if (GameCanvas.height == 208) {
            // Layout depends on screen height, and unknown heights get the last branch. Example
            // for height 208: the play area spans x 37 to 141, top 64, bottom 156, with the bar at
            // y 150 and bricks from y 70.
            leftLimit = 37;
            topMargin = 64;
        } else if (GameCanvas.height == 130) {
            leftLimit = 8;
            topMargin = 25;
        } else if (GameCanvas.height == 65) {
            leftLimit = 8;
            topMargin = 5;
        } else {
            leftLimit = 11;
            topMargin = 24;
        }

        // No game in play
        state = stateOver;
    }

    // Initialises the breakout game for another level
    public void resetLevel() {
        // Set playing area and speeds based on resolution
        if (GameCanvas.height == 65) {
            // The 65-pixel layout uses a narrower field, smaller bricks and slower speeds.
            bottomLimit = (short) (topMargin + 50);
            rightBound = (short) (leftLimit + 84);
            brickWidth = 10;
            brickHeight = 4;
            barSpeed = 3;
            maxBallSpeed = 1;
            textOffset = 4;
        } else {
            bottomLimit = (short) (topMargin + 92);
            rightBound = (short) (leftLimit + 104);
            brickWidth = 13;
            brickHeight = 7;
            barSpeed = 4;
            maxBallSpeed = 2;
            textOffset = 15;
        }

        // Eight bricks per row
        brickRowWidth = (short) (8 * brickWidth);

        barSprite = new Sprite("breakout_bar.png");
        ballSprite = new Sprite("breakout_ball.png");
        blinkCounter = 0; // no blink animations in progress
        bricks = new int[brickColors.length];
        // Copies the template, so destroyed bricks (set to 0) never change the layout used by
        // later levels.
        System.arraycopy(brickColors, 0, bricks, 0, brickColors.length);
        barX = (GameCanvas.width - barSprite.width) >> 1; // initialise bar position
        barY = bottomLimit - 6;
        // resetBall reads barX and barY, so it must run after they are set.
        resetBall();    // initialise the ball
        brickTop = topMargin + 6;   // initialise brick position
        backgroundOffset = 0;   // no background anim in progress
        visibleBricks = 0;
        secondsLeft = timeLimit;
        // Because this stays true, stateOver does not call resetLevel again, and paint then waits
        // for a key.
        waitingForStart = true; // wait for key press to start
    }

    // Initialise the ball ready for the bar
    private void resetBall() {
        prevBallX = ballX = barX + (barSprite.width >> 1);
        // The ball starts one sprite width above the bar, moving up. The sprite width also serves
        // as the ball's height everywhere.
        prevBallY = ballY = barY - ballSprite.width;
        ballDX = GameCanvas.randomInt(2) + 1;
        if (GameCanvas.height == 65) {
            ballDY = -2;
        } else {
            ballDY = -3;
        }
    }

    // Draws the game playfield
    public void paint(Graphics g) {
        switch (state) {
            case statePlaying:
                // No effects
                drawPlayfield(g);
                break;
            case stateReady:
                // Show the playfield
                drawPlayfield(g);

                // Show 'GET READY!' text
                g.setColor(colorWhite);

                // The prompt appears only once every brick is revealed, the same point at which
                // update starts accepting a key.
                if (visibleBricks >= brickColors.length) {
                    g.drawString(TextResources.getString(41), canvas.halfWidth, barY - textOffset, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case stateWon:
            case stateLost:
                // Show the level end text
                drawPlayfield(g);
                g.setColor(colorWhite);

                g.drawString(state == stateLost ? TextResources.getString(42) : TextResources.getString(43), canvas.halfWidth, barY - textOffset, Graphics.BOTTOM | Graphics.HCENTER);

                // Blink the anykey text
                blinkCounter++;

                // Bit 2 of blinkCounter toggles every 4 frames, giving 4 frames shown and 4
                // hidden.
                if ((blinkCounter & 4) != 0) {
                    anyKeySprite.draw(g, (GameCanvas.width - anyKeySprite.width) >> 1, barY - textOffset + 5);
                }
                break;
            case stateOver:
                // Show the game over screen and background
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                canvas.fillBackground(g, 0x000000);
                g.setColor(colorGreen);
                g.setFont(canvas.font);

                // Show the player's score
                g.drawString(TextResources.getString(44), (GameCanvas.width >> 1), topMargin + 5 + canvas.lineHeight * 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(TextResources.getString(45), (GameCanvas.width >> 1), topMargin + 5 + canvas.lineHeight * 2, Graphics.TOP | Graphics.HCENTER);

                playfieldSprite.draw(g, 0, 0);

                // If the release any key message is being shown, blink it
                if (waitingForStart) {
                    blinkCounter++;

                    if ((blinkCounter & 4) != 0) {
                        anyKeySprite.draw(g, (GameCanvas.width - anyKeySprite.width) >> 1, topMargin + 8 + canvas.lineHeight * 3);
                    }
                }

                canvas.drawText(g, TextResources.getString(46), (GameCanvas.width >> 1), topMargin + 5, Graphics.TOP | Graphics.HCENTER);

                if (waitingForStart) {
                    // If a key is pressed, restart the game
                    if (canvas.keyState != 0) {
                        // This transition happens in paint, not update, so it depends on the
                        // screen being repainted.
                        state = stateReady;
                        blinkCounter = 0;
                    }
                }
                break;
        }

        // Show paused screen
        if (canvas.paused) {
            canvas.drawPopup(g, TextResources.getString(29));
        }
    }

    // Draws the game playfield
    public void drawPlayfield(Graphics g) {
        // Update and show background
        drawBackground(g);

        // Show the bricks
        drawBricks(g);

        // Show the ball
        if (state == statePlaying) {
            // The ball is drawn only in statePlaying, while it is moving.
            ballSprite.draw(g, ballX, ballY);
        }

        // Show the bar
        barSprite.draw(g, barX, barY);

        // Show the playfield sprite
        playfieldSprite.draw(g, 0, 0);

        // Show the score
        if (GameCanvas.height == 65) {
            canvas.sheet.drawString(g, String.valueOf(score), leftLimit + 10, topMargin + 2);
            canvas.sheet.drawString(g, String.valueOf(secondsLeft), rightBound - 15, topMargin + 2);
        } else {
            canvas.sheet.drawString(g, String.valueOf(score), leftLimit + 39, topMargin - 12);
            canvas.sheet.drawString(g, String.valueOf(secondsLeft), leftLimit + 90, topMargin - 12);
        }
    }

    // Updates the game state
    public void update() {
        switch (state) {
            case statePlaying:
                moveTimer();
                break;
            case stateReady:
                // The level is waiting to start. Increase visible bricks until all bricks are visible
                if (visibleBricks < brickColors.length) {
                    // One more brick becomes visible per update, so the 40 slots take 40 updates
                    // to reveal.
                    visibleBricks++;
                }

                if (visibleBricks >= brickColors.length) {
                    // If any key is pressed, start playing
                    if (canvas.keyState != 0) {
                        // The countdown starts from this key press, not from the reveal.
                        startTime = System.currentTimeMillis();
                        state = statePlaying;
                    }
                }
                break;
            case stateWon:
            case stateLost:
                // Wait for a press of any key before switching to next level
                if (blinkCounter > 10) // ensure any key message has been displayed for a certain length of time
                {
                    // If any key is pressed move to next level
                    if (canvas.keyState != 0) {
                        // paint increments blinkCounter, so a key is accepted only after more than
                        // 10 painted frames of the end screen.
                        canvas.startNewGame();
                    }
                }
                break;
            case stateOver:
                // Restart the game?
                if (!waitingForStart) {
                    // Runs once, because resetLevel sets waitingForStart.
                    resetLevel();
                }
                break;
        }
    }

    private void moveTimer() {
        // Example: 12.4 s after the key press, 35 - 12 = 23 seconds remain.
        secondsLeft = (int) (timeLimit - ((System.currentTimeMillis() - startTime) / 1000));

        // This block runs only when the displayed second changes.
        if (secondsLeft != lastSeconds) {
            lastSeconds = secondsLeft;

            // Here blinkCounter counts second changes. Every second one moves the bricks down by
            // one pixel.
            if (++blinkCounter == 2) {
                // Move the bricks down
                brickTop++;

                // Reset animation counter
                blinkCounter = 0;
            }

            // Reaching 300 ends the level as won at the next second change and adds a life.
            if (score >= 300) {
                state = stateWon;
                LevelScene.lives++;
                return;
            } else if (secondsLeft <= 0) {
                state = stateLost;
                blinkCounter = 0;   // ensure user can always see end message
                return;
            }
        }

        // Move the ball
        moveBall();

        // Check for collisions
        // With a brick
        if (hitBrick()) {
            // A brick hit reverses only vertical movement. It is checked before the bar, so one
            // step bounces off at most one of them.
            ballDY = -ballDY;
        } // With the bar
        else if (!hitBar() && ballY > bottomLimit) {
            // Ball has gone to bottom of the screen. The level ends
            blinkCounter = 0;
            // Falling past the bottom still counts as a win if 300 points were reached.
            if (score >= 300) {
                state = stateWon;
            } else {
                state = stateLost;
            }
            return;
        }

        // Move the bar
        switch (canvas.keyState) {
            // Move left
            case 8:
                // canvas.keyState must equal the value exactly, so pressing another key at the same
                // time stops the bar.
                barX -= barSpeed;

                if (barX < leftLimit) {
                    barX = leftLimit;
                }
                break;
            // Move right
            case 16:
                barX += barSpeed;

                if (barX + barSprite.width > rightBound) {
                    barX = rightBound - barSprite.width;
                }
                break;
            default:
                break;
        }
    }

    // Moves the ball
    private void moveBall() {
        // Update the ball's position tracker
        prevBallX = ballX;
        // The previous position is kept so hitBar can catch a ball that passed through the bar
        // within one step.
        prevBallY = ballY;
        ballX += ballDX;
        ballY += ballDY;

        // Check collisions on borders
        // Left
        if (ballX < leftLimit) {
            // The ball is clamped to the wall before reversing, so it never stays outside the
            // area.
            ballX = leftLimit;
            ballDX = -ballDX;
        } // Right
        else if (ballX > rightBound - ballSprite.width) {
            ballX = rightBound - ballSprite.width;
            ballDX = -ballDX;
        }

        // Top
        if (ballY < topMargin) {
            ballY = topMargin;
            ballDY = -ballDY;
        }
    }

    // Checks if the ball has hit the bar
    private boolean hitBar() {
        // If bar and ball moved vertically throught each other, then a collision has taken place
        if (prevBallY + ballSprite.width > barY
                || ballY + ballSprite.width < barY
                || !((prevBallX >= barX && prevBallX <= barX + barSprite.width)
                || (ballX >= barX && ballX <= barX + barSprite.width))) {
            // A hit needs the ball's bottom edge at or above the bar's top before the step and at
            // or below it after, with the ball's left x inside the bar's span at either position.
            return false;
        }

        // Bounce away
        ballY = barY - ballSprite.width;
        // The ball was just placed on top of the bar, so the next step does not count the same hit
        // again.
        ballDY = -ballDY;

        // The further from the bar's centre, the faster the ball
        int dist = barX + (barSprite.width >> 1) - ballX;

        // dist is positive when the ball's x is left of the bar's centre, which sends it left.
        // Example: bar at 50 with width 20 and ball at 52 give dist 8 and ballDX -4, which the
        // first clamp raises to -maxBallSpeed.
        if (dist > 0) {
            ballDX = -(dist >> 1);

            if (ballDX < -maxBallSpeed) {
                ballDX = -maxBallSpeed;
            } else if (ballDX > -1) {
                ballDX = -1;
            }
        } else {
            ballDX = -dist >> 1;

            if (ballDX > maxBallSpeed) {
                ballDX = maxBallSpeed;
            } else if (ballDX < 1) {
                ballDX = 1;
            }
        }

        return true;
    }

    // Check if the ball has hit a brick
    private boolean hitBrick() {
        // Brick positions are recomputed in the same order as drawBricks, so both must use the
        // same wrap rule.
        int brickX = leftLimit; // x position of next brick
        int brickY = brickTop;  // y position of next brick

        // foreach brick
        for (int i = 0; i < bricks.length; i++) {
            int colour = bricks[i];

            // If brick has not been destroyed
            if (colour != 0) {
                int thisBrickX1, thisBrickX2;   // x1 and x2 positions of brick
                int thisBrickY1, thisBrickY2;   // y1 and y2 positions of brick

                thisBrickX1 = brickX;
                thisBrickX2 = thisBrickX1 + brickWidth;
                thisBrickY1 = brickY;
                thisBrickY2 = thisBrickY1 + brickHeight;
                int thisBallX1, thisBallX2; // x1 and x2 positions of ball
                int thisBallY1, thisBallY2; // y1 and y2 positions of ball
                thisBallX1 = ballX;
                thisBallX2 = thisBallX1 + ballSprite.width;
                thisBallY1 = ballY;
                thisBallY2 = thisBallY1 + ballSprite.width;

                // If the ball and brick have collided, put brick out of play and add to the score
                if (thisBrickX1 < thisBallX2 && thisBrickX2 > thisBallX1
                        && thisBrickY1 < thisBallY2 && thisBrickY2 > thisBallY1) {
                    // The overlap test is strict, so touching edges do not count. The method
                    // returns at the first overlap, so at most one brick is removed per step.
                    bricks[i] = 0;
                    // Red bricks are worth more
                    score += colour == colorRed ? 25 : 10;

                    return true;
                }
            }

            // Calculate next brick position
            brickX += brickWidth;

            // Wraps after eight bricks, since brickRowWidth is eight brick widths.
            if (brickX >= brickRowWidth + leftLimit) {
                brickX = leftLimit;
                brickY += brickHeight;
            }
        }

        return false;
    }

    // Draws the bricks to the screen
    private void drawBricks(Graphics g) {
        int brickX = leftLimit; // x position of next brick
        int brickY = brickTop;  // y position of next brick

        // foreach visible brick
        for (int i = 0; i < visibleBricks; i++) {
            int colour = bricks[i];

            // If brick has not been destroyed
            if (colour != 0) {
                // Draw it with a little shading
                g.setColor(colour);
                g.fillRect(brickX, brickY, brickWidth, brickHeight);
                // Yellow and green get a black highlight instead of white on the top and left
                // edges. A black line is drawn below every brick.
                g.setColor(colour != colorYellow && colour != colorGreen ? colorWhite : 0);
                g.fillRect(brickX, brickY, brickWidth - 1, 1);
                g.fillRect(brickX, brickY, 1, brickHeight - 1);
                g.setColor(0x000000);
                g.fillRect(brickX, brickY + brickHeight, brickWidth, 1);
            }

            // Calculate next brick position
            brickX += brickWidth;

            if (brickX >= brickRowWidth + leftLimit) {
                brickX = leftLimit;
                brickY += brickHeight;
            }
        }
    }

    // Draws the game's background
    private void drawBackground(Graphics g) {
        // Animates background
        int tileSize = 24;
        // The offset moves up and left one pixel per paint and wraps to 0 at -24, where the board
        // looks the same as at 0.
        backgroundOffset--;

        if (backgroundOffset <= -tileSize) {
            backgroundOffset = 0;
        }

        boolean blackRow = true, blackCol;

        for (int y = backgroundOffset; y < GameCanvas.height; y += tileSize) {
            // Each row starts with the opposite colour of the row above, giving a checkerboard.
            blackCol = blackRow;

            for (int x = backgroundOffset; x < GameCanvas.width; x += tileSize) {
                g.setColor(blackCol ? colorTeal : colorDarkTeal);
                g.fillRect(x, y, tileSize, tileSize);
                blackCol = !blackCol;
            }

            blackRow = !blackRow;
        }
    }
}
