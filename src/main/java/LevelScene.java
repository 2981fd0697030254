/*
 * Runs one play session of a tile-map level as a state machine: update and paint each switch on
 * state, and each transition sets the next state. The constructor starts a wipe that leads to the
 * title card, then level loading, the ready banner, play, death or game over, the bonus tally and
 * the next level. The static fields lives, score, totals and values persist across scenes and are
 * reset only by initData. Enemies live in a fixed pool whose done slots spawnEnemy refills at
 * spawn tiles gathered by buildSpawnTiles. drawWorld depth-sorts the enemies and hero through
 * drawList, and recordTile and restoreTiles keep an undo ring of changed tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScene extends GameBase {

    public Player hero;
    /**
     * Pool sized to totals[level] by loadEnemies. Pre-placed enemies come first, then hidden done
     * slots that spawnEnemy reuses.
     */
    public Ghost[] enemies;
    /**
     * Indexed by enemy kind. loadSprites fills slots 0 to 4 and leaves slot 5 null.
     */
    public Sprite[][] enemySprites;
    /**
     * Sized totals[level] + 1 so every enemy plus the hero fits. It is refilled from empty on each
     * drawWorld call.
     */
    public static Actor[] drawList;
    private int drawCount;
    public TileMap map;
    /**
     * Five (x, y, tile) triples. A triple that is all zero marks an empty slot.
     */
    private short[] undoTiles;
    private int undoIndex;
    public Sprite[] objectSprites;
    /**
     * Five pickup-effect actors, reused round-robin by spawnParticle and hidden by
     * updateParticles.
     */
    public Actor[] particles;
    private int particleIndex;
    public Actor powerup;
    public Sprite arrowSprite;
    public Sprite shadowSprite;
    public Sprite heartSprite;
    public Sprite topBar;
    public Sprite[] bulletSprites;
    public Sprite[] deathSprites;
    public Sprite[] sparkSprites;
    public Sprite[] bombSprites;
    public Sprite[] explodeSprites;
    private Image readyImage;
    private Image gameOverImage;
    /**
     * Selects the branch taken by update and paint. Values 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12
     * and 13 are handled.
     */
    public int state;
    /**
     * Two strings per level. Index level*2 is drawn in state 4, and index level*2+1 scrolls across
     * the screen in state 13.
     */
    private static final String[] titles = new String[] {
            TextResources.getString(11),
            TextResources.getString(12),

            TextResources.getString(13),
            TextResources.getString(14),

            TextResources.getString(15),
            TextResources.getString(16),

            TextResources.getString(17),
            TextResources.getString(18),

            TextResources.getString(19),
            TextResources.getString(20),

            TextResources.getString(21),
            TextResources.getString(18)
    };
    /**
     * Read at index level - 3 in state 9. Only levels 3 to 5 have a kind-3 entry in spawnData,
     * which is what leads to state 9.
     */
    private static final String[] subtitles = new String[] {
            TextResources.getString(22),
            TextResources.getString(23),
            TextResources.getString(22)
    };
    /**
     * One x, y pair per level, halved on use. For example, level 0 puts the hero at 60, 36.
     */
    private static final short[] heroStart = new short[] {
            120, 72,
            72, 70,
            92, 41,
            100, 100,
            131, 192,
            72, 30
    };
    // per level: kind, x, y triples of enemies placed at the start
    private static final short[][] spawnData = new short[][] {
            new short[0],
            new short[0],
            new short[0],
            new short[] { 3, 185, 179 },
            new short[] { 3, 144, 229 },
            new short[] { 3, 30, 62 }
    };
    /**
     * Per-level count of each enemy kind still to spawn, copied into remaining by startLevel. The
     * row sum becomes totalRemaining; for level 0, 15 + 15 = 30.
     */
    public final short[][] baseValues = new short[][] {
            { 0, 15, 0, 0, 15 },
            { 0, 20, 15, 0, 20 },
            { 25, 0, 0, 0, 25 },
            { 0, 12, 7, 0, 17 },
            { 12, 12, 10, 0, 17 },
            { 12, 12, 10, 0, 14 }
    };
    /**
     * Per-level pool size, which is also the cap on spawnedCount.
     */
    private final short[] baseTotals = new short[] { 3, 9, 6, 7, 9, 8 };
    /**
     * Static working copies that nextLevel enlarges after each pass through all levels.
     */
    public static short[] totals;
    public static short[][] values;
    private short[] remaining;
    /**
     * Flat list of col, row pairs for every spawn tile in the map.
     */
    private static int[] spawnTiles;
    private int hudHeight;
    private boolean initialized;
    public int frameCount;
    public int timer;
    private int level;
    /**
     * Shown as the pass number (cycleCount + 1) on the title card. nextLevel increments it.
     */
    private static int cycleCount;
    public int pieCount;
    public int spawnedCount;
    public short totalRemaining;
    public static int lives;
    private static int score;
    /**
     * Doubled at each award: 125000, then 250000, and so on.
     */
    private static int extraLifeScore;
    private int spawnIndex;
    /**
     * Fixed-point factor, 4096 / totalRemaining, used to scale the top gauge.
     */
    private int barScale;
    private int bonusValue;
    private int bonusMax;
    /**
     * camX/camY is the point drawn at the screen centre in states 6, 7 and 9. moveCamera walks it
     * toward camTargetX/camTargetY.
     */
    private int camX;
    private int camY;
    private int camTargetX;
    private int camTargetY;
    private int scrollX;
    private int wipeX;
    private int wipeY;
    private int wipeTarget;
    private int maxCamX;
    private int maxCamY;
    /**
     * Pixels by which the bottom bar sits below its resting place. It counts down to 0 while the
     * ready banner slides in.
     */
    private int hudSlide;
    /**
     * Position, speed and clip of whichever banner is showing, ready or game over.
     */
    private int textX;
    private int textY;
    private int textVelocity;
    private int textWidth;
    private int textHeight;
    private int textClip;
    public static boolean invincible = false;

    /**
     * Opens res1.bin and resets the static data only for a new game. The wipe (state 11) ends in
     * the title card, and state 4 then loads sprites and the map.
     */
    public LevelScene(int level, boolean newGame) {
        GameCanvas.openResource("/res1.bin");
        if (newGame) {
            initData();
        }
        playing = true;
        startWipe(4);
        this.level = level;
    }

    /**
     * Resets lives, pass count, score and extra-life threshold, and copies the base tables into
     * the static totals and values.
     */
    public void initData() {
        lives = 3;
        cycleCount = 0;
        score = 0;
        extraLifeScore = 125000;
        totals = new short[baseTotals.length];
        System.arraycopy(baseTotals, 0, totals, 0, baseTotals.length);
        values = new short[baseValues.length][];
        for (int row = 0; row < baseValues.length; row++) {
            values[row] = new short[baseValues[row].length];
        }
        System.arraycopy(baseValues, 0, values, 0, baseValues.length);
    }

    /**
     * Runs once, from update state 4, guarded by initialized. It builds every sprite set that does
     * not depend on the level.
     */
    private void loadSprites() {
        hudHeight = 12;
        bulletSprites = new Sprite("bullet.png").split(4, 4);
        bombSprites = new Sprite("enemy_katz_bomb.png").split(10, 10);
        explodeSprites = new Sprite("enemy_katz_explode.png").split(16, 16);
        arrowSprite = new Sprite("arrow.png");
        shadowSprite = new Sprite("shadow.png");
        heartSprite = new Sprite("status_heart.png");
        enemySprites = new Sprite[6][];
        enemySprites[0] = new Sprite("enemy_eye.png").split(8, 8);
        enemySprites[1] = new Sprite("enemy_pumpkin.png").split(12, 10);
        enemySprites[2] = new Sprite("enemy_teeth.png").split(12, 16);
        enemySprites[3] = new Sprite("enemy_katz.png").split(8, 16);
        enemySprites[4] = new Sprite("enemy_zombie.png").split(8, 16);
        deathSprites = new Sprite("enemy_death.png").split(8, 17);
        sparkSprites = new Sprite("enemy_spark.png").split(5, 5);
        powerup = new Actor(new Sprite("powerups.png").split(12, 12));
        hero = new Player(this, canvas, new Sprite("courage.png").split(10, 12));
        Sprite[] pickupFrames = new Sprite("pickupfx.png").split(8, 8);
        // All five particles share the same pickupFrames array.
        particles = new Actor[5];
        int idx = 5;
        while (idx-- != 0) particles[idx] = new Actor(pickupFrames);
        // 15 shorts hold five undo triples.
        undoTiles = new short[15];
        initialized = true;
    }

    /**
     * Drops the previous map, drawList and object sprites, and calls System.gc before allocating
     * new ones. The map is read from res3.bin, and res1.bin is reopened afterwards.
     */
    private void loadLevel(int level) {
        drawList = null;
        map = null;
        objectSprites = null;
        System.gc();
        this.level = level;
        objectSprites = new Sprite[14];
        GameCanvas.openResource("/res3.bin");
        // level 0 loads level1.map, because the file number is level + 1.
        map = new TileMap(this, "tiles.png",
                "level" + (this.level + 1) + ".map",
                GameCanvas.width, GameCanvas.height, 12, 12
        );
        GameCanvas.openResource("/res1.bin");
        drawList = new Actor[totals[this.level] + 1];
        // Camera clamps. maxCamY adds hudHeight so the bottom of the map can scroll above the
        // bottom bar.
        maxCamX = map.pixelWidth - GameCanvas.width;
        maxCamY = map.pixelHeight - GameCanvas.height + hudHeight;
    }

    /**
     * Reached from the title card (retry false) or from state 7 on a key press (retry true).
     * loadEnemies rebuilds the pool, so each retry starts with fresh enemies.
     */
    public void startLevel(boolean retry) {
        spawnedCount = 0;
        totalRemaining = 0;
        frameCount = 0;
        pieCount = 0;
        hudSlide = hudHeight;
        // Makes every pickup visible again for a fresh start or a retry.
        int count = map.pickupCount;
        while (count-- != 0) map.pickups[count].visible = true;
        loadEnemies(level);
        buildSpawnTiles();
        hero.x = heroStart[level << 1] >> 1;
        hero.y = heroStart[(level << 1) + 1] >> 1;
        // Pre-placed enemies other than kind 3 count as already spawned. A kind-3 entry records
        // its offset instead, and offset / 3 is its enemy index because loadEnemies puts entry j
        // at enemies[j / 3].
        int spawnIdx = -1;
        for (int j = 0; j < spawnData[level].length; j += 3) {
            if (spawnData[level][j] != 3) spawnedCount++;
            else spawnIdx = j;
        }
        remaining = new short[values[level].length];
        System.arraycopy(values[level], 0, remaining, 0, remaining.length);
        for (int len = remaining.length; len-- != 0;) totalRemaining += remaining[len];
        // For example, level 3 sums 12 + 7 + 17 = 36, giving 4096 / 36 = 113.
        barScale = 4096 / totalRemaining;
        // Retries and levels without a kind-3 enemy go straight to the ready banner. Otherwise
        // state 9 shows a popup for 20 frames, then pans from the enemy back to the hero.
        if (spawnIdx == -1 || retry) {
            startRound(retry);
        } else {
            // show the pre-placed enemy first, then pan back to the hero
            hero.reset(hero.x, hero.y);
            camX = enemies[spawnIdx / 3].targetPx;
            camY = enemies[spawnIdx / 3].targetPy;
            enemies[spawnIdx / 3].visible = true;
            camTargetX = hero.x;
            camTargetY = hero.y;
            state = 9;
            timer = 20;
        }
    }

    /**
     * A retry costs one life. The ready banner starts just off the left edge and is vertically
     * centred.
     */
    public void startRound(boolean retry) {
        hero.reset(hero.x, hero.y);
        if (retry) lives--;
        spawnIndex = 0;
        particleIndex = 0;
        powerup.visible = false;
        if (readyImage == null) readyImage = GameCanvas.loadImage("text_ready.png");
        textX = -readyImage.getWidth();
        // Shift binds looser than minus, so this is (height - imageHeight) / 2.
        textY = GameCanvas.height - readyImage.getHeight() >> 1;
        textVelocity = 1;
        textWidth = readyImage.getWidth();
        textHeight = readyImage.getHeight();
        textClip = 0;
        timer = 15;
        // A fresh round clears the round score and the undo ring. A retry instead writes the
        // recorded tiles back into the map.
        if (!retry) {
            hero.score = 0;
            int length = undoTiles.length;
            while (length-- != 0) undoTiles[length] = 0;
        } else {
            restoreTiles();
        }
        state = 1;
        GameCanvas.playSound((short) 1);
    }

    /**
     * The banner starts above the screen and drops. The round score is banked into score before
     * name entry reads it.
     */
    public void gameOver() {
        if (gameOverImage == null) gameOverImage = GameCanvas.loadImage("text_gameover.png");
        textX = GameCanvas.width - gameOverImage.getWidth() >> 1;
        textY = -gameOverImage.getHeight();
        textWidth = gameOverImage.getWidth();
        textHeight = gameOverImage.getHeight();
        textVelocity = 1;
        score += hero.score;
        state = 3;
        GameCanvas.playSound((short) 3);
    }

    /**
     * Advances one frame. frameCount is incremented at the end, except during the state-7
     * countdown, which increments it and returns early.
     */
    public void update() {
        switch (state) {
            // Forces the title card to be painted before the slow loading, then moves on to the
            // scrolling subtitle in state 13.
            case 4:
                canvas.repaint();
                canvas.serviceRepaints();
                if (!initialized) loadSprites();
                loadLevel(level);
                state = 13;
                break;
            // Enemies keep moving during the popup. When the timer ends, the first spawn tile is
            // bumped to its next value if it is still a spawn tile, and the hero heads for it in
            // state 10.
            case 5:
                int idx = enemies.length;
                while (idx-- != 0) enemies[idx].update();
                updateParticles();
                if (--timer == 0) {
                    state = 10;
                    if (isSpawnTile(map.tiles[spawnTiles[0]][spawnTiles[1]]))
                        map.tiles[spawnTiles[0]][spawnTiles[1]]++;
                }
                break;
            case 6:
                startEnemyPhase();
                break;
            // For 20 frames every enemy except kind 3 keeps moving. After that the code waits for
            // any key: a retry if more than one life is left, otherwise game over.
            case 7:
                if (timer > 0) {
                    timer--;
                    int length = enemies.length;
                    while (length-- != 0) {
                        if (enemies[length].kind != 3)
                            enemies[length].update();
                    }
                    ++frameCount;
                    return;
                }
                if (canvas.keyState != 0) {
                    if (lives > 1) startLevel(true);
                    else gameOver();
                }
                break;
            // While the hero is bombing, enemies and spawning are frozen, but particles and the
            // extra-life check still run.
            case 0:
                hero.update(canvas.keyState);
                if (!hero.bombing) {
                    idx = enemies.length;
                    while (idx-- != 0) enemies[idx].update();
                    spawnEnemy();
                }
                updateParticles();
                checkExtraLife();
                break;
            case 1:
                slideInReady();
                checkExtraLife();
                break;
            case 2:
                hero.animate();
                break;
            case 3:
                slideGameOverText();
                break;
            case 9:
                if (timer > 0) timer--;
                if (timer == 0) updatePanIntro();
                break;
            case 12:
                tickBonus(canvas.keyState);
                break;
            // steerTo returns true when the hero reaches the first spawn tile, and a wipe then
            // leads into the bonus tally.
            case 10:
                if (hero.steerTo(spawnTiles[0], spawnTiles[1])) startWipe(12);
                break;
        }
        ++frameCount;
    }

    /**
     * Draws the scene for the current state. The pause popup is laid over whatever was drawn.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 1:
                drawWorld(g, hero.x, hero.y);
                drawBottomBar(g, hudSlide);
                drawTopBar(g);
                // Each closing step grows textClip by 1 and shrinks textHeight by 2, so the
                // visible band narrows from top and bottom toward its middle.
                g.setClip(textX, textY + textClip, textWidth, textHeight);
                g.drawImage(readyImage, textX, textY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                break;
            case 0:
            case 2:
            case 10:
                drawWorld(g, hero.x, hero.y);
                drawBottomBar(g, 0);
                drawTopBar(g);
                break;
            case 5:
                drawWorld(g, hero.x, hero.y);
                drawBottomBar(g, 0);
                drawTopBar(g);
                canvas.drawPopup(g, TextResources.getString(24));
                break;
            case 6:
            case 7:
                // States 6 and 7 draw around the panning camera, not the hero.
                drawWorld(g, camX, camY);
                drawBottomBar(g, 0);
                drawTopBar(g);
                if (state == 7 && timer == 0)
                    canvas.drawPopup(g, TextResources.getString(25));
                break;
            case 3:
                drawWorld(g, hero.x, hero.y);
                drawBottomBar(g, hudSlide);
                g.drawImage(gameOverImage, textX, textY, Graphics.TOP | Graphics.LEFT);
                drawTopBar(g);
                break;
            case 12:
                drawHud(g);
                break;
            case 4:
            case 13:
                drawLevelTitle(g);
                break;
            case 11:
                drawWipe(g);
                break;
            case 9:
                drawWorld(g, camX, camY);
                if (timer > 0)
                    canvas.drawPopup(g,
                            TextResources.getString(26) + subtitles[level - 3]
                    );
                break;
        }
        if (canvas.paused) canvas.drawPopup(g, TextResources.getString(29));
    }

    /**
     * Sets state 11 with the rectangle collapsed at the screen centre. drawWipe grows it during
     * paint, not update.
     */
    private void startWipe(int target) {
        wipeTarget = target;
        state = 11;
        wipeX = canvas.halfWidth;
        wipeY = canvas.halfHeight;
    }

    private void drawWipe(Graphics g) {
        if (wipeX > 0) wipeX -= 4;
        if (wipeY > 0) wipeY -= 4;
        g.setColor(0xEFB8CF);
        // Shift binds looser than minus, so the rectangle is centred and grows 8 px per paint. For
        // example, with halfWidth 64, the first paint gives wipeX 60 and width 8.
        g.fillRect(wipeX, wipeY, canvas.halfWidth - wipeX << 1, canvas.halfHeight - wipeY << 1);
        // Target 4 opens the title card, and target 12 opens the bonus tally. Any other target
        // becomes the state directly.
        if (wipeX <= 0 && wipeY <= 0) {
            if (wipeTarget == 4) startLevelTitle();
            else if (wipeTarget == 12) startBonus();
            else state = wipeTarget;
        }
    }

    /**
     * The speed grows by 1 each frame, so x moves by 1, 2, 3 and so on, and x is clamped at the
     * centre. The banner then holds for 15 frames and closes 2 px per frame. Play then starts with
     * keys cleared, so a key still held does not act at once.
     */
    private void slideInReady() {
        if (hudSlide > 0) hudSlide--;
        int center = GameCanvas.width - readyImage.getWidth() >> 1;
        if (textX < center) {
            textX += textVelocity;
            textVelocity++;
            if (textX > center) textX = center;
            return;
        }
        textX = center;
        if (--timer > 0) return;
        if (textHeight > 0) {
            textHeight -= 2;
            textClip++;
            return;
        }
        // This timer also delays spawnEnemy's first spawn by 15 frames.
        timer = 15;
        state = 0;
        readyImage = null;
        GameCanvas.closeResource();
        canvas.clearKeys();
    }

    /**
     * Gravity adds 3 per frame. Each time the banner passes the centre, its speed is divided by 8
     * and reversed. For example, a speed of 40 becomes an upward 5.
     */
    private void slideGameOverText() {
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                gameOverImage = null;
                // When startNameEntry returns false, the scene goes back to the menu.
                if (!canvas.highScores.startNameEntry(score)) canvas.returnToMenu();
            }
            return;
        }
        int center = GameCanvas.height - gameOverImage.getHeight() >> 1;
        textY += textVelocity;
        textVelocity += 3;
        if (textY > center) {
            // bounce, losing speed each time
            textY = center;
            textVelocity >>= 3;
            if (textVelocity > 0) textVelocity = -textVelocity;
            // Once the speed rounds to 0 the banner rests, and 25 frames later name entry begins.
            if (textVelocity == 0) timer = 25;
        }
    }

    /**
     * Moves the camera from the hero to the target in state 6. On arrival, startEnemyPhase starts
     * the 20-frame state 7.
     */
    public void panTo(int targetX, int targetY) {
        timer = 1;
        camX = hero.x;
        camY = hero.y;
        camTargetX = targetX;
        camTargetY = targetY;
        state = 6;
    }

    /**
     * Steps each axis up to 5 px and clamps, so the camera lands exactly. For example, camX 12
     * with a target of 20 gives 17, then 20.
     */
    private void moveCamera() {
        if (camX < camTargetX) {
            camX += 5;
            if (camX > camTargetX) camX = camTargetX;
        } else if (camX > camTargetX) {
            camX -= 5;
            if (camX < camTargetX) camX = camTargetX;
        }
        if (camY < camTargetY) {
            camY += 5;
            if (camY > camTargetY) camY = camTargetY;
        } else if (camY > camTargetY) {
            camY -= 5;
            if (camY < camTargetY) camY = camTargetY;
        }
    }

    /**
     * On arrival the camera is at the hero's position, and the ready banner starts.
     */
    private void updatePanIntro() {
        moveCamera();
        if (camX == camTargetX && camY == camTargetY) startRound(false);
    }

    /**
     * On arrival, every active enemy except kind 3 gets onHit(true). Kind 0 has dirBase set to 4
     * first.
     */
    private void startEnemyPhase() {
        moveCamera();
        if (camX != camTargetX || camY != camTargetY) return;
        timer = 20;
        state = 7;
        int length = enemies.length;
        while (length-- != 0) {
            if (!enemies[length].active) continue;
            int kind = enemies[length].kind;
            if (kind == 3) continue;
            if (kind == 0) enemies[length].dirBase = 4;
            enemies[length].onHit(true);
        }
    }

    /**
     * width + 5 is a marker value. Scrolling wraps to width, never to width + 5, so drawLevelTitle
     * shows string 28 only before the subtitle starts moving.
     */
    private void startLevelTitle() {
        state = 4;
        scrollX = GameCanvas.width + 5;
    }

    /**
     * State 4 draws the pass number and title. State 13 scrolls the subtitle 3 px per frame, and a
     * key press there calls startLevel from paint.
     */
    private void drawLevelTitle(Graphics g) {
        int top = GameCanvas.height >> 3;
        if (state == 4) {
            int y = GameCanvas.height - canvas.lineHeight >> 1;
            canvas.fillBackground(g, 0xEFB8CF);
            g.setColor(0);
            canvas.drawText(g,
                    TextResources.getString(27) + (cycleCount + 1),
                    canvas.halfWidth, top, Graphics.TOP | Graphics.HCENTER
            );
            int titleY = top + canvas.lineHeight;
            canvas.drawText(g, titles[level << 1], canvas.halfWidth, titleY, Graphics.TOP | Graphics.HCENTER);
        } else {
            int bandY = top + (canvas.lineHeight + 13);
            String s = titles[(level << 1) + 1];
            int scrollWidth = canvas.font.stringWidth(s) + 18;
            g.setColor(0xEFB8CF);
            g.fillRect(0, bandY, GameCanvas.width, canvas.lineHeight);
            g.setColor(0);
            g.setFont(canvas.font);
            g.drawString(s, scrollX, bandY, Graphics.TOP | Graphics.LEFT);
            scrollX -= 3;
            if (scrollX < -scrollWidth) scrollX = GameCanvas.width;
            if (canvas.keyState != 0) {
                startLevel(false);
            }
        }
        int promptY = GameCanvas.height - (GameCanvas.height >> 2);
        g.setColor(0xEFB8CF);
        g.fillRect(0, promptY - 1, GameCanvas.width, canvas.lineHeight + 1);
        canvas.drawText(g, scrollX == GameCanvas.width + 5
                ? TextResources.getString(28) : TextResources.getString(31), canvas.halfWidth, promptY, Graphics.TOP | Graphics.HCENTER
        );
    }

    /**
     * Banks the round score. Each pie collected then adds hero.score again through tickBonus.
     */
    private void startBonus() {
        state = 12;
        timer = 15;
        bonusMax = bonusValue = hero.score;
        score += hero.score;
    }

    /**
     * Each frame moves 1000 from bonusValue to score. When bonusValue reaches 0 or below, the
     * negative remainder is added back, so exactly bonusMax is added per pie. For example, 2500 is
     * added as 1000, 1000, 1000, -500.
     */
    private void tickBonus(int keys) {
        // After the first 15 frames the timer stays at or below zero, so every later frame
        // proceeds, until the last pie sets a 20-frame pause.
        if (--timer > 0) return;
        // A key press runs the whole tally in one call, with the same per-pie arithmetic.
        if (keys != 0) {
            // a key press counts out the whole bonus at once
            while (pieCount > 0) {
                score += 1000;
                if ((bonusValue -= 1000) <= 0) {
                    score += bonusValue;
                    if (--pieCount > 0) bonusValue = bonusMax;
                    else bonusValue = 0;
                    if (pieCount == 0) timer = 20;
                }
            }
            return;
        }
        if (pieCount > 0) {
            score += 1000;
            if ((bonusValue -= 1000) <= 0) {
                score += bonusValue;
                if (--pieCount > 0) bonusValue = bonusMax;
                else bonusValue = 0;
                if (pieCount == 0) timer = 20;
            }
        } else if (pieCount == 0) {
            nextLevel();
            // nextLevel sets levelPending after the last level, and in that case no title card is
            // started.
            if (!canvas.levelPending) startLevelTitle();
        }
    }

    /**
     * Bonus screen: pie icon and pie count, the per-pie value right-aligned after an x, a rule
     * line, and the total score right-aligned below it.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        int y = 15;
        int y2 = y + canvas.sheet.charHeight;
        canvas.fillBackground(g, 0xEFB8CF);
        objectSprites[2].draw(g, 10, y - 1);
        g.drawLine(canvas.halfWidth, y2 + 5, GameCanvas.width - 30, y2 + 5);
        String bonusText = String.valueOf(bonusValue);
        int bonusX = GameCanvas.width - 15 - canvas.sheet.stringWidth(bonusText);
        canvas.drawOutlinedString(g, "x", bonusX - 10, y - 2, Graphics.TOP | Graphics.LEFT, 0, 0xFFFFFF);
        canvas.sheet.drawString(g, String.valueOf(pieCount), 30, y);
        canvas.sheet.drawString(g, bonusText, bonusX, y);
        String scoreText = String.valueOf(score);
        canvas.sheet.drawString(g, scoreText, GameCanvas.width - 30 - canvas.sheet.stringWidth(scoreText), y2 + 10);
    }

    /**
     * Centres the map on px, py, clamped to the map edges. While bombing, the screen is filled
     * white instead.
     */
    private void drawWorld(Graphics g, int px, int py) {
        int offset = 0;
        if (topBar != null) {
            offset = 32;
            g.translate(0, offset);
        }
        if (hero.bombing) {
            canvas.fillBackground(g, 0xFFFFFF);
            g.translate(0, -offset);
            return;
        }
        int cx = px - canvas.halfWidth;
        int cy = py - canvas.halfHeight + hudHeight;
        if (cx > maxCamX) cx = maxCamX;
        else if (cx < 0) cx = 0;
        if (cy > maxCamY + offset) cy = maxCamY + offset;
        if (cy < 0) cy = 0;
        map.paint(g, cx, cy);
        hero.paintShadow(g, -cx, -cy);
        // Enemies outside the view are neither sorted nor shadowed.
        drawCount = 0;
        int length = enemies.length;
        while (length-- != 0) {
            if (enemies[length].isOffscreen(cx, cy)) continue;
            insertSorted(enemies[length]);
            enemies[length].paintShadow(g, -cx, -cy);
        }
        map.paintSprites(g, cx, cy);
        powerup.paint(g, -cx, -cy);
        int idx = 5;
        while (idx-- != 0) particles[idx].paint(g, -cx, -cy);
        insertSorted(hero);
        // The list is in descending order of bottom edge, so walking it backwards draws the actors
        // higher up first and lets lower actors overlap them.
        int drawPos = drawCount;
        while (drawPos-- != 0) drawList[drawPos].paint(g, -cx, -cy);
        hero.paintShots(g, -cx, -cy);
        if (topBar != null) g.translate(0, -offset);
    }

    // keeps drawList ordered by the sprites' bottom edge
    private void insertSorted(Actor sprite) {
        for (int i = 0; i < drawCount; i++) {
            Actor other = drawList[i];
            // A new actor goes before the first one whose bottom edge is not lower. For example,
            // bottoms [50, 30] with 40 inserted become [50, 40, 30].
            if (sprite.y + sprite.height >= other.y + other.height) {
                System.arraycopy(drawList, i, drawList, i + 1, drawCount - i);
                drawList[i] = sprite;
                drawCount++;
                return;
            }
        }
        drawList[drawCount++] = sprite;
    }

    /**
     * Centres the shadow under the bottom edge. For example, width 10 with a 6 px shadow gives x +
     * 2.
     */
    public void drawShadow(Graphics g, int x, int y, int width, int height) {
        int shadowX = x + (width - shadowSprite.width >> 1);
        shadowSprite.draw(g, shadowX, y + height);
    }

    /**
     * offset pushes the whole bar down for the slide-in. The score shown includes the round score
     * not yet banked, and lives - 1 counts only spare lives.
     */
    private void drawBottomBar(Graphics g, int offset) {
        int x = 0;
        int y = GameCanvas.height - hudHeight + offset;
        int barWidth = GameCanvas.width;
        int barHeight = hudHeight;
        g.setColor(0xEFB8CF);
        g.fillRect(x, y, barWidth, barHeight);
        g.setColor(0);
        g.fillRect(x, y, barWidth, 1);
        // Vertical padding that centres the sheet font in the bar.
        int pad = (hudHeight - canvas.sheet.charHeight >> 1) + 1;
        int iconX = 50;
        arrowSprite.drawOpaque(g, 0, GameCanvas.height - 7 + offset);
        objectSprites[2].draw(g, x + iconX, y + (hudHeight - objectSprites[2].height >> 1));
        heartSprite.draw(g, x + 25 + iconX, y + (hudHeight - heartSprite.height >> 1));
        canvas.sheet.drawString(g, String.valueOf(hero.score + score), x + (GameCanvas.width < 128 ? 7 : 10), y + pad);
        canvas.sheet.drawString(g, String.valueOf(pieCount), x + 2 + iconX + objectSprites[2].width, y + pad);
        canvas.sheet.drawString(g, String.valueOf(lives - 1), x + 27 + iconX + heartSprite.width, y + pad);
    }

    private void drawTopBar(Graphics g) {
        int y = 3;
        int h = 6;
        g.setColor(0xEFB8CF);
        g.fillRect((GameCanvas.width - 16) - 11, y, 22, h);
        g.setColor(0);
        g.fillRect((GameCanvas.width - 16) - 9, y + 1, 18, h - 2);
        // The full gauge is (total + 1) * barScale / 256, about 16 px. For example, for level 0:
        // 31 * 136 >> 8 = 16, which fills the inner box. It falls to 0 as totalRemaining reaches
        // 0.
        int barWidth = (totalRemaining + 1) * barScale >> 8;
        g.setColor(0xFFFFFF);
        g.fillRect((GameCanvas.width - 16) - 8, y + 2, barWidth, h - 4);
        // Steady while spreadShots is above 10, then blinking two frames on and two frames off.
        if (hero.spreadShots > 0 && (hero.spreadShots > 10 || (frameCount & 2) != 0))
            powerup.frames[0].draw(g, 3, y);
        deathSprites[2].draw(g, (GameCanvas.width - 16) - 20, y - 1);
    }

    /**
     * After the timer delay, places at most one enemy per frame. The kind is the one with the most
     * left, the slot is the done slot with the highest index, and the tile is the next spawn tile
     * in round-robin order.
     */
    private void spawnEnemy() {
        if (timer > 0) {
            timer--;
            return;
        }
        if (spawnedCount >= totals[level]) return;
        short best = 0;
        int bestIdx = -1;

        // pick the enemy kind with the most left to spawn
        int length = remaining.length;
        while (length-- != 0) {
            // Strict comparison while scanning downward, so on a tie the higher index wins. For
            // level 0's {0, 15, 0, 0, 15}, kind 4 comes first.
            if (remaining[length] <= best) continue;
            bestIdx = length;
            best = remaining[length];
        }
        if (bestIdx != -1 && best > 0) {
            length = enemies.length;
            // Leaves length on the done slot with the highest index, or returns if no slot is
            // done.
            do {
                if (length-- == 0) return;
            } while (!enemies[length].done);
            int tileX = spawnTiles[spawnIndex++];
            int tileY = spawnTiles[spawnIndex++];
            if (spawnIndex >= spawnTiles.length) spawnIndex = 0;
            byte tile = map.tiles[tileX][tileY];
            if (tile == 13 || tile == 15 || tile == 19 || tile == 17) return;
            enemies[length].setKind(bestIdx);
            enemies[length].setFrames(enemySprites[bestIdx]);
            enemies[length].place(tileX, tileY, tile);
            // If the new enemy overlaps an existing one, the slot is left configured but inactive
            // and nothing is counted.
            if (findCollidingEnemy(enemies[length]) == -1) {
                map.tiles[tileX][tileY]++;
                enemies[length].activate();
                remaining[bestIdx]--;
                spawnedCount++;
            }
        }
    }

    /**
     * Loads each object sprite the first time it is asked for. loadLevel clears the cache.
     */
    public Sprite getObjectSprite(int index) {
        if (objectSprites[index] == null) {
            switch (index) {
                case 0:
                    objectSprites[0] = new Sprite("obj_chair.png");
                    break;
                case 1:
                    objectSprites[1] = new Sprite("obj_tv.png");
                    break;
                case 2:
                    objectSprites[2] = new Sprite("obj_pie.png");
                    break;
                case 3:
                    objectSprites[3] = new Sprite("obj_cupboard.png");
                    break;
                case 4:
                    objectSprites[4] = new Sprite("obj_table.png");
                    break;
                case 5:
                    objectSprites[5] = new Sprite("obj_chair2.png");
                    break;
                case 6:
                    objectSprites[6] = new Sprite("obj_cooker.png");
                    break;
                case 7:
                    objectSprites[7] = new Sprite("obj_cupboard2.png");
                    break;
                case 8:
                    objectSprites[8] = new Sprite("obj_muriel.png");
                    break;
                case 9:
                    objectSprites[9] = new Sprite("obj_bed.png");
                    break;
                case 10:
                    objectSprites[10] = new Sprite("obj_lamp.png");
                    break;
                case 11:
                    objectSprites[11] = new Sprite("obj_toilet.png");
                    break;
                case 12:
                    objectSprites[12] = new Sprite("obj_bath.png");
                    break;
                case 13:
                    objectSprites[13] = new Sprite("obj_eustace.png");
                    break;
                default:
                    break;
            }
        }
        return objectSprites[index];
    }

    /**
     * Pre-placed enemies get their kind's sprites, halved coordinates and activation. The other
     * slots are empty, hidden and marked done, so spawnEnemy can claim them.
     */
    public void loadEnemies(int level) {
        int count = spawnData[level].length / 3;
        try {
            enemies = new Ghost[totals[level]];
            for (int idx = 0; idx < count; idx++) {
                int pos = idx * 3;
                short kind = spawnData[level][pos++];
                enemies[idx] = new Ghost(this, enemySprites[kind]);
                enemies[idx].x = spawnData[level][pos++] >> 1;
                enemies[idx].y = spawnData[level][pos] >> 1;
                enemies[idx].setKind(kind);
                enemies[idx].activate();
            }
            for (int idx = count; idx < totals[level]; idx++) {
                enemies[idx] = new Ghost(this, null);
                enemies[idx].visible = false;
                enemies[idx].done = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A visible particle is hidden once nextFrame returns true.
     */
    public void updateParticles() {
        int idx = 5;
        while (idx-- != 0) {
            if (particles[idx].visible && particles[idx].nextFrame())
                particles[idx].visible = false;
        }
    }

    /**
     * Round-robin over the five particles; when all are busy, the oldest is reused.
     */
    public void spawnParticle(int px, int py) {
        particles[particleIndex].x = px;
        particles[particleIndex].y = py;
        particles[particleIndex].visible = true;
        if (++particleIndex >= 5) particleIndex = 0;
    }

    /**
     * Returns the index of the first overlapping solid, scanning from the last, or -1.
     */
    public int findCollidingSolid(Actor sprite) {
        int idx = map.propCount;
        while (idx-- != 0) {
            if (sprite.overlaps(map.solids[idx])) return idx;
        }
        return -1;
    }

    public int findCollidingEnemy(Actor sprite) {
        int length = enemies.length;
        while (length-- != 0) {
            Ghost ghost = enemies[length];
            // Enemies with behavior 1 are tested with offsets (7, 0, 3, 3). Their saved offsets
            // are restored on both the hit path and the miss path.
            if (ghost.behavior == 1) {
                ghost.saveOffsets();
                ghost.setOffsets(7, 0, 3, 3);
            }
            if (sprite != ghost && ghost.active && sprite.overlaps(ghost)) {
                if (ghost.behavior == 1) ghost.restoreOffsets();
                return length;
            }
            if (ghost.behavior == 1) ghost.restoreOffsets();
        }
        return -1;
    }

    public int findCollidingPickup(Actor sprite) {
        int idx = map.pickupCount;
        while (idx-- != 0) {
            if (map.pickups[idx].visible && sprite.overlaps(map.pickups[idx]))
                return idx;
        }
        return -1;
    }

    /**
     * Awards one life per crossing and doubles the threshold. For example, a score of 125001 gives
     * a life, and the next one needs more than 250000.
     */
    private void checkExtraLife() {
        if (hero.score + score > extraLifeScore) {
            lives++;
            extraLifeScore <<= 1;
        }
    }

    /**
     * Two passes over the same tiles: the first counts them to size the array, the second fills
     * it. Rows and columns are scanned downward, so the first pair is the spawn tile in the
     * highest row, highest column.
     */
    private void buildSpawnTiles() {
        int count = 0;
        for (int row = map.rows; row-- != 0;) {
            for (int col = map.cols; col-- != 0;) {
                if (isSpawnTile(map.tiles[col][row])) count++;
            }
        }
        spawnTiles = new int[count << 1];
        int pos = 0;
        for (int row = map.rows; row-- != 0;) {
            for (int col = map.cols; col-- != 0;) {
                if (isSpawnTile(map.tiles[col][row])) {
                    spawnTiles[pos++] = col;
                    spawnTiles[pos++] = row;
                }
            }
        }
    }

    private boolean isSpawnTile(int tile) {
        return tile == 12 || tile == 14 || tile == 18 || tile == 16;
    }

    public boolean isWalkableTile(int tx, int ty) {
        int tile = map.tileAt(tx, ty);
        return tile == 24 || tile == 25;
    }

    public boolean isMovableTile(int tx, int ty) {
        int tile = map.tileAt(tx, ty);
        return tile == 24 || tile == 25 || tile == 27 || tile == 28;
    }

    // ring buffer of the last five marked tiles; the oldest one is put back when overwritten
    public void recordTile(int tx, int ty) {
        short tile = map.tiles[tx][ty];
        if (tile != 24 && tile != 25) return;
        int idx = undoIndex;
        short prevX = undoTiles[idx++];
        short prevY = undoTiles[idx++];
        short prevTile = undoTiles[idx++];
        // The oldest recorded tile is written back to its saved value before its slot is reused.
        if (prevX != 0 || prevY != 0 || prevTile != 0)
            map.tiles[prevX][prevY] = (byte) prevTile;
        undoTiles[undoIndex++] = (short) tx;
        undoTiles[undoIndex++] = (short) ty;
        undoTiles[undoIndex++] = tile;
        if (undoIndex == undoTiles.length) undoIndex = 0;
    }

    /**
     * Writes every non-empty triple back into the map and restarts the ring at slot 0. It does not
     * clear the slots.
     */
    private void restoreTiles() {
        int pos = 0;
        while (pos < undoTiles.length) {
            short tx = undoTiles[pos++];
            short ty = undoTiles[pos++];
            short tile = undoTiles[pos++];
            if (tx == 0 && ty == 0 && tile == 0) continue;
            map.tiles[tx][ty] = (byte) tile;
        }
        undoIndex = 0;
    }

    public boolean hasRemaining() {
        return totalRemaining > 0;
    }

    /**
     * Before the last level, it only advances the level. After the last level, it returns to level
     * 0, adds 1 to every pool size, and multiplies each spawn count by 1.5, so 15 becomes 22. It
     * also sets levelPending and clears playing.
     */
    private void nextLevel() {
        cycleCount++;
        if (level >= totals.length - 1) {
            // after the last level start over with more and tougher enemies
            level = 0;
            int length = totals.length;
            while (length-- != 0) totals[length]++;
            length = values.length;
            while (length-- != 0) {
                int length2 = values[length].length;
                while (length2-- != 0) {
                    short s = values[length][length2];
                    values[length][length2] = (short) (s + (s >> 1));
                }
            }
            drawList = null;
            // levelPending stops tickBonus from starting a title card, and play stops here.
            canvas.levelPending = true;
            playing = false;
        } else {
            level++;
        }
    }
}
