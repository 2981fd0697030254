/*
 * Drives one enemy on a map of 12-pixel cells. Each frame, update does nothing once the ghost is
 * done and runs the death burst while it is exploding. Otherwise, only while the world state is 0,
 * it wanders (behavior 0, kinds 0 to 2) or hunts (behavior 1, kinds 3 and 4). setKind must run
 * before activate, because activate reads kind to arm kind 3's fire timer and target and copies
 * the step delay that setKind chose. place parks the ghost beside a map cell with a tile value
 * held back, and commitTile writes that tile after a countdown; onHit writes it at once, ends the
 * ghost, may end the level, and starts the burst and a possible powerup drop.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Ghost extends Actor {

    private LevelScene world;
    /**
     * Counts down movement steps until the facing is re-evaluated (wander) or preferHorizontal is
     * re-rolled (hunt); the new value is 3 plus a random amount.
     */
    private int turnTimer;
    /**
     * Added to a direction (0 down, 1 up, 2 left, 3 right) to form frameIndex, so values 0, 4 and
     * 8 give the twelve indices drawSprite handles.
     */
    public int dirBase;
    /**
     * hunt cycles dirBase through these values on each unblocked step, giving bases 0, 4, 0, 8, 0,
     * …
     */
    private static final short[] offsetTable = {0, 4, 0, 8};
    private int offsetIndex;
    /**
     * Kind 2 only: counts down once per wander step and decides when its frame is shifted up by 4.
     */
    private int phase;
    /**
     * Shown at the ghost's last position during the death burst and lifted 1 px per frame.
     */
    private Actor leadSprite;
    /**
     * Four burst actors fired outward from the lead sprite's bottom edge; their velocities decay
     * to zero.
     */
    private Actor[] particles;
    public boolean active;
    /**
     * Set once the burst has finished or the ghost was removed without a kill; update then does
     * nothing.
     */
    public boolean done;
    public boolean exploding;
    private int explodeTimer;
    public int behavior;
    public int kind;
    private final short speedSlow;
    private final short speedMedium;
    private final short speedMedium2;
    private final short speedFast;
    /**
     * Frames left before the next movement step; reloaded from stepDelay, or from a fraction of it
     * for kind 4 near the hero.
     */
    public int stepCountdown;
    private int stepDelay;
    /**
     * Nonzero during a 10-step burst in wander, when moves happen on every other call regardless
     * of stepCountdown.
     */
    private int pauseTimer;
    /**
     * Remaining wander steps taken away from the aim point after bumping into another enemy.
     */
    private int reverseSteps;
    private boolean preferHorizontal;
    /**
     * chaseX and chaseY are set when hunt could move on neither axis; that mode slides the ghost
     * along the last blocker until the step toward the aim clears.
     */
    private boolean chaseX;
    private boolean chaseY;
    /**
     * Position of the last solid that stopped tryHorizontal or tryVertical; compared with half the
     * map size to pick the sliding direction.
     */
    private int blockerX;
    private int blockerY;
    private int tileX;
    private int tileY;
    /**
     * Tile value to write at (tileX, tileY) once tileTimer runs out, or -1 when none is held;
     * while it is held, moveIfFree ignores tile blocking.
     */
    public int pendingTile;
    public int tileTimer;
    /**
     * Kind 3's single projectile; firing again overwrites it even if it is still in flight.
     */
    private Actor bullet;
    private int fireTimer;
    /**
     * Bottom-centre of the solid chosen by findTarget, or -1 when none matched; kind 3 heads here
     * instead of toward the hero.
     */
    public int targetPx;
    public int targetPy;

    /**
     * Builds the three helper actors once, so activate and onHit only reset their fields. The
     * countdown loop fills the particles from index 3 down to 0 before the lead sprite and bullet
     * are made.
     */
    public Ghost(LevelScene world, Sprite[] frames) {
        super(frames);
        this.speedSlow = 100;
        this.speedMedium = this.speedMedium2 = 200;
        this.speedFast = 400;
        this.stepDelay = 4;
        this.world = world;
        this.particles = new Actor[4];
        int count = this.particles.length;
        while(true) {
            if (count-- == 0) {
                this.leadSprite = new Actor(this.world.deathSprites);
                this.bullet = new Actor(this.world.bombSprites);
                this.pendingTile = -1;
                return;
            }

            this.particles[count] = new Actor(this.world.sparkSprites);
        }
    }

    /**
     * Resets per-life state but keeps pendingTile, so a tile set by place before activation
     * survives.
     */
    public void activate() {
        super.activate();
        this.stepCountdown = this.stepDelay;
        this.reverseSteps = 0;
        this.bullet.visible = false;
        this.pauseTimer = 0;
        this.turnTimer = 0;
        this.active = true;
        this.done = false;
        this.exploding = false;
        this.dirBase = 0;
        this.chaseX = false;
        this.chaseY = false;
        // Kind 3 fires on its 25th step and picks its destination now, so the map's solids must
        // already be loaded.
        if((this.kind == 3)) {
            this.fireTimer = 25;
            this.findTarget();
        }

    }

    /**
     * While exploding, only the burst actors are drawn, not the ghost body or the bullet.
     */
    public void paint(Graphics g, int xOff, int yOff) {
        if(this.exploding) {
            this.leadSprite.paint(g, xOff, yOff);
            this.particles[0].paint(g, xOff, yOff);
            this.particles[1].paint(g, xOff, yOff);
            this.particles[2].paint(g, xOff, yOff);
            this.particles[3].paint(g, xOff, yOff);
        } else {
            if((this.kind == 3)) {
                this.bullet.paint(g, xOff, yOff);
            }

            this.drawSprite(g, xOff, yOff);
        }

    }

    public void drawSprite(Graphics g, int xOff, int yOff) {
        if(!super.visible) {
            return;
        }
        int x = super.x + xOff;
        int y = this.y + yOff;
        // Kind 2, and any kind that is not 0 to 4, draws its frame directly.
        if((this.behavior != 1) && (this.kind != 1) && (this.kind != 0)) {
            super.frames[super.frameIndex].draw(g, x, y);
        } else {
            // For kinds 0, 1, 3 and 4 the twelve frame indices share nine stored images. Indices
            // 3, 7 and 11 redraw the image before them mirrored, and each later group
            // shifts down by one more image, so 4-6 draw images 3-5 and 8-10 draw images 6-8.
            switch(super.frameIndex) {
                case 0: case 1: case 2: {
                    super.frames[super.frameIndex].draw(g, x, y);
                    return;
                }
                case 3: {
                    super.frames[super.frameIndex - 1].drawTransformed(g, x, y, DirectGraphics.FLIP_HORIZONTAL);
                    return;
                }
                case 4: case 5: case 6: {
                    super.frames[super.frameIndex - 1].draw(g, x, y);
                    return;
                }
                case 7: {
                    super.frames[super.frameIndex - 2].drawTransformed(g, x, y, DirectGraphics.FLIP_HORIZONTAL);
                    return;
                }
                case 8: case 9: case 10: {
                    super.frames[super.frameIndex - 2].draw(g, x, y);
                    return;
                }
                case 11: {
                    super.frames[super.frameIndex - 3].drawTransformed(g, x, y, DirectGraphics.FLIP_HORIZONTAL);
                    return;
                }
            }

        }
    }

    /**
     * Only kinds 3 and 4 cast a shadow, drawn 1 px right and 3 px above the sprite.
     */
    public void paintShadow(Graphics g, int xOff, int yOff) {
        if((super.visible) && (this.behavior == 1)) {
            this.world.drawShadow(g, super.x + xOff + 1, this.y + yOff - 3, super.width, super.height);
        }

    }

    /**
     * Every offset is halved before use. For example, setKind's (28, 0, 5, 5) becomes (14, 0, 2,
     * 2) and (1, 1, 1, 1) becomes all zeros.
     */
    public void setOffsets(int top, int bottom, int left, int right) {
        super.setOffsets(top >> 1, bottom >> 1, left >> 1, right >> 1);
    }

    public void update() {
        if(this.done) {
            return;
        }
        if(this.exploding) {
            this.explode();
        } else if(this.world.state == 0) {
            switch(this.behavior) {
                case 0: {
                    this.wander();
                    return;
                }
                case 1: {
                    // The bullet advances before hunt, so a shot fired this frame first moves on
                    // the next update.
                    if(this.bullet.visible) {
                        this.updateBullet();
                    }

                    this.hunt();
                    return;
                }
            }

        }
    }

    private void explode() {
        // Each call advances the burst one frame. explodeTimer starts at 9 in onHit, so the lead
        // sprite is hidden on the 9th call and the ghost is done on the 15th.
        this.leadSprite.y--;
        int index = this.particles.length;

        while(true) {
            if (index-- == 0) {
                // Checked before the decrement: the 4th call (timer 6) shows lead frame 1 and the
                // 7th call (timer 3) shows frame 2.
                if ((this.explodeTimer == 6)) {
                    this.leadSprite.frameIndex = 1;
                } else if ((this.explodeTimer == 3)) {
                    this.leadSprite.frameIndex = 2;
                }

                if ((--this.explodeTimer == 0)) {
                    this.leadSprite.visible = false;
                } else if ((this.explodeTimer < -5)) {
                    this.exploding = false;
                    this.done = true;
                    int hideIndex = this.particles.length;
                    while(true) {
                        if (hideIndex-- == 0) {
                            return;
                        }

                        this.particles[hideIndex].visible = false;
                    }
                }
                break;
            }

            // Particles rise with the lead sprite only while it is still shown.
            this.particles[index].nextFrame();
            if(this.leadSprite.visible) {
                this.particles[index].y--;
            }

            this.particles[index].x += this.particles[index].velX;
            this.particles[index].y += this.particles[index].velY;
            // Each axis speed moves 1 closer to zero per frame. A particle launched at 8 travels
            // 8+7+…+1 = 36 px on that axis before stopping.
            if(this.particles[index].velX > 0) {
                this.particles[index].velX--;
            } else if(this.particles[index].velX < 0) {
                ++this.particles[index].velX;
            }

            if(this.particles[index].velY > 0) {
                this.particles[index].velY--;
            } else if(this.particles[index].velY < 0) {
                ++this.particles[index].velY;
            }

            // A particle disappears once both speeds reach zero, which can happen before the burst
            // ends.
            if((this.particles[index].velX == 0) && (this.particles[index].velY == 0)) {
                this.particles[index].visible = false;
            }
        }

    }

    /**
     * Positions the ghost next to cell (col, row) according to the tile value, and faces it away
     * from the cell. Unlisted values leave it at the cell's top-left corner with its frame
     * unchanged.
     */
    public void place(int col, int row, int tile) {
        this.pendingTile = tile;
        this.tileX = col;
        this.tileY = row;
        this.tileTimer = 30;
        super.x = col * 12;
        this.y = row * 12;
        switch(this.pendingTile) {
            case 16: case 17: {
                // Values 16 and 17: just left of the cell, with the sprite's bottom at the cell's
                // vertical middle, facing left.
                this.y += 6 - super.height;
                super.x -= super.width;
                super.frameIndex = 2;
                return;
            }
            case 18: case 19: {
                this.y += 6 - super.height;
                super.x += 12;
                super.frameIndex = 3;
                return;
            }
            case 14: case 15: {
                // Values 14 and 15: bottom edge 1 px above the cell, centred horizontally, facing
                // up.
                this.y -= super.height + 1;
                super.x += 6 - (super.width >> 1);
                super.frameIndex = 1;
                return;
            }
            case 12: case 13: {
                // Values 12 and 13: directly below the cell, centred horizontally, facing down.
                this.y += 12;
                super.x += 6 - (super.width >> 1);
                super.frameIndex = 0;
                return;
            }
        }

    }

    /**
     * Moves one pixel per axis toward (or, while reversing, away from) the hero, or for kind 2 the
     * nearest pickup. Only tile blocking stops each axis; another enemy undoes the whole step.
     */
    public void wander() {
        if((this.pendingTile != -1)) {
            this.commitTile();
        }

        // With stepDelay 4, the countdown returns on 4 calls and moves on the 5th. While
        // pauseTimer is set, the countdown is skipped.
        if(((this.stepCountdown-- > 0)) && (this.pauseTimer == 0)) {
            return;
        }
        this.stepCountdown = this.stepDelay;
        int oldX = super.x;
        int oldY = this.y;
        // A burst starts with a 1-in-20 roll per step, and never while reversing. It starts at 10,
        // so moves happen at the even values 10, 8, …, 0, and the odd values in between return.
        if(this.pauseTimer == 0) {
            if((this.reverseSteps == 0) && (GameCanvas.randomNonNegative(20) == 0)) {
                this.pauseTimer = 10;
            }
        } else {
            this.pauseTimer--;
        }

        if((this.pauseTimer & 1) != 0) {
            return;
        }
        int aimX = this.world.hero.x;
        int aimY = this.world.hero.y;
        if(this.kind == 2) {
            int bestDist = 1024;
            int bestIndex = -1;
            // Kind 2 aims at the visible pickup nearest by Manhattan distance. If every pickup is
            // 1024 px or farther, or none is visible, the hero stays the aim.
            for(int i = this.world.map.pickupCount; i-- != 0;) {
                Actor candidate = this.world.map.pickups[i];
                if(candidate.visible) {
                    int dist = Math.abs(super.x - candidate.x) + Math.abs(this.y - candidate.y);
                    if(dist < bestDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }

            if(bestIndex != -1) {
                aimX = this.world.map.pickups[bestIndex].x;
                aimY = this.world.map.pickups[bestIndex].y;
            }
        }

        // Swapping the from and to points reverses the Bresenham direction, so the ghost steps
        // away from its aim.
        if(this.reverseSteps == 0) {
            this.chaseTarget(1, super.x, this.y, aimX, aimY);
        } else {
            this.chaseTarget(1, aimX, aimY, super.x, this.y);
            --this.reverseSteps;
        }

        // The step is undone as a whole. Half the time the next 6 steps then move away from the
        // aim.
        int collision = this.world.findCollidingEnemy(this);
        if(collision != -1) {
            super.x = oldX;
            this.y = oldY;
            if((GameCanvas.randomNonNegative(2) == 0)) {
                this.reverseSteps = 6;
            }
        }

        // When the timer is spent, the ghost faces along whichever axis is farther from the aim.
        // The timer is reloaded only if the frame actually changed, so otherwise the check repeats
        // on the next step.
        if(--this.turnTimer <= 0) {
            int oldFrame = super.frameIndex;
            if((Math.abs(aimX - super.x) > Math.abs(aimY - this.y))) {
                if((super.x > aimX)) {
                    super.frameIndex = 2 + this.dirBase;
                } else if((super.x < aimX)) {
                    super.frameIndex = 3 + this.dirBase;
                }
            } else if((this.y > aimY)) {
                super.frameIndex = 1 + this.dirBase;
            } else if((this.y < aimY)) {
                super.frameIndex = 0 + this.dirBase;
            }

            if((super.frameIndex != oldFrame)) {
                this.turnTimer = 3 + GameCanvas.randomNonNegative(4);
            }
        }

        if(this.kind == 2) {
            // Kind 2 hides any pickup it touches and leaves a particle at that spot.
            int pickupIndex = this.world.findCollidingPickup(this);
            if((pickupIndex != -1)) {
                this.world.map.pickups[pickupIndex].visible = false;
                this.world.spawnParticle(this.world.map.pickups[pickupIndex].x, this.world.map.pickups[pickupIndex].y);
            }

            // Only an unshifted frame (below 4) gets the +4 shift, so a shifted frame stays
            // shifted until the facing code resets it. The phase runs from 4 down to -5 and then
            // returns to 4.
            this.phase--;
            if((super.frameIndex < 4)) {
                if((this.phase >= 0)) {
                    super.frameIndex += 4;
                } else if((this.phase < -4)) {
                    this.phase = 4;
                }
            }
        }

    }

    /**
     * Moves one axis by one pixel toward the hero's centre-top, or kind 3's target, testing solids
     * on each try. A tile-blocked result undoes the step and flips the preferred axis.
     */
    public void hunt() {
        if((this.pendingTile != -1)) {
            this.commitTile();
        }

        // Unlike wander, hunt has no burst mode, so it always waits out the countdown.
        if((this.stepCountdown-- > 0)) {
            return;
        }
        // With stepDelay 4, kind 4 waits 1 frame within 20 px (Manhattan) of the hero, 2 frames
        // under 33 px, and 4 frames otherwise.
        if(this.kind == 4) {
            int dist = Math.abs(this.world.hero.x - super.x) + Math.abs(this.world.hero.y - this.y);
            if((dist < 20)) {
                this.stepCountdown = this.stepDelay >> 2;
            } else if((dist < 33)) {
                this.stepCountdown = this.stepDelay >> 1;
            } else {
                this.stepCountdown = this.stepDelay;
            }
        } else {
            this.stepCountdown = this.stepDelay;
        }

        int oldX = super.x;
        int oldY = this.y;
        int aimX;
        int aimY;
        if(this.kind == 3) {
            // Within 3 px of the target on both axes, the ghost calls panTo with its position and
            // faces down, but keeps stepping toward the same target.
            if((Math.abs(this.centerX() - this.targetPx) < 3) && (Math.abs(this.getTop() - this.targetPy) < 3)) {
                this.world.panTo(super.x, this.y);
                super.frameIndex = 0;
            }

            aimX = this.targetPx;
            aimY = this.targetPy;
        } else {
            aimX = this.world.hero.centerX();
            aimY = this.world.hero.getTop();
        }

        boolean movedX = false;
        boolean movedY = false;
        if(--this.turnTimer <= 0) {
            this.turnTimer = 3 + GameCanvas.randomNonNegative(4);
            this.preferHorizontal = (GameCanvas.randomNonNegative(2) == 0);
        }

        // Slide mode: the ghost steps vertically, toward the map's far half relative to the
        // blocker, and tries its x step. The mode ends when nothing solid is hit; otherwise only x
        // is undone, and the vertical slide stays.
        if(this.chaseX) {
            if((this.blockerY < this.world.map.pixelHeight >> 1)) {
                super.frameIndex = 0 + this.dirBase;
                ++this.y;
            } else {
                super.frameIndex = 1 + this.dirBase;
                --this.y;
            }

            if((aimX < this.centerX())) {
                --super.x;
            } else if((aimX > this.centerX())) {
                ++super.x;
            }

            int solid = this.world.findCollidingSolid(this);
            // A solid whose first frame is objectSprites[8] never blocks, here and in
            // tryHorizontal and tryVertical.
            if((solid == -1) || (this.world.map.solids[solid].frames[0] == this.world.objectSprites[8])) {
                this.chaseX = false;
            } else {
                super.x = oldX;
            }

            movedX = true;
        } else if(this.chaseY) {
            // Mirror of the chaseX case, sliding horizontally while trying the vertical step.
            if((this.blockerX < this.world.map.pixelWidth >> 1)) {
                super.frameIndex = 3 + this.dirBase;
                ++super.x;
            } else {
                super.frameIndex = 2 + this.dirBase;
                --super.x;
            }

            if((aimY < this.getTop())) {
                --this.y;
            } else if((aimY > this.getTop())) {
                ++this.y;
            }

            int solid = this.world.findCollidingSolid(this);
            if((solid == -1) || (this.world.map.solids[solid].frames[0] == this.world.objectSprites[8])) {
                this.chaseY = false;
            } else {
                this.y = oldY;
            }

            movedY = true;
        } else if(this.preferHorizontal) {
            if(this.tryHorizontal(aimX)) {
                movedX = true;
            } else if(this.tryVertical(aimY)) {
                movedY = true;
            }
        } else if(this.tryVertical(aimY)) {
            movedY = true;
        } else if(this.tryHorizontal(aimX)) {
            movedX = true;
        }

        // The aimX range test means "centre exactly on aimX". Aligned there, the ghost slides only
        // if it is still off vertically; otherwise it slides to fix x.
        if(!movedX && !movedY) {
            if((aimX >= this.centerX()) && (aimX <= this.centerX())) {
                if((aimY < this.getTop()) || (aimY > this.getTop())) {
                    this.chaseY = true;
                }
            } else {
                this.chaseX = true;
            }
        }

        // Tiles are checked only after the solid tests. An unblocked step advances the walk-cycle
        // base, which affects the frame set on the next step.
        if(this.isBlocked(super.x, this.y)) {
            this.preferHorizontal = !this.preferHorizontal;
            super.x = oldX;
            this.y = oldY;
        } else {
            if((++this.offsetIndex >= offsetTable.length)) {
                this.offsetIndex = 0;
            }

            this.dirBase = offsetTable[this.offsetIndex];
        }

        if(this.kind == 3) {
            if((--this.fireTimer <= 0)) {
                this.fireTimer = 25;
                // Shots leave every 25 steps. The drift across the facing axis is 1 or 2 px per
                // step and points toward the map's centre.
                int shift = GameCanvas.randomNonNegative(2) + 1;
                int dx = (this.centerX() < this.world.map.pixelWidth >> 1) ? shift : -shift;
                int dy = (this.getTop() < this.world.map.pixelHeight >> 1) ? shift : -shift;
                // dirBase is a multiple of 4, so the low two bits give the facing: down, up, left,
                // right. The main axis speed is always 2.
                switch(super.frameIndex & 3) {
                    case 0: {
                        this.fire(dx, 2);
                        return;
                    }
                    case 1: {
                        this.fire(dx, -2);
                        return;
                    }
                    case 2: {
                        this.fire(-2, dy);
                        return;
                    }
                    case 3: {
                        this.fire(2, dy);
                        return;
                    }
                }

            }
        }
    }

    /**
     * Called once per movement call before the countdown check, so tileTimer counts updates.
     */
    private void commitTile() {
        // From place's 30, the ghost blinks on bit 2 of frameCount for 20 calls and stays visible
        // for 9 more. The 30th call writes the tile.
        if(this.tileTimer > 10) {
            super.visible = ((this.world.frameCount & 4) != 0);
        } else {
            super.visible = true;
        }

        if((--this.tileTimer > 0)) {
            return;
        }
        this.world.map.tiles[this.tileX][this.tileY] = (byte) this.pendingTile;
        this.pendingTile = -1;
    }

    /**
     * Tries one pixel toward aimX and reports success; on a blocking solid it records that solid's
     * position and restores x. When already centred on aimX, it does nothing and returns false.
     */
    private boolean tryHorizontal(int aimX) {
        boolean moved = false;
        int oldX = super.x;
        if((aimX < this.centerX())) {
            --super.x;
            super.frameIndex = 2 + this.dirBase;
            moved = true;
        } else if((aimX > this.centerX())) {
            ++super.x;
            super.frameIndex = 3 + this.dirBase;
            moved = true;
        }

        if(moved) {
            int solid = this.world.findCollidingSolid(this);
            if((solid == -1) || (this.world.map.solids[solid].frames[0] == this.world.objectSprites[8])) {
                return true;
            }

            this.blockerX = this.world.map.solids[solid].x;
            this.blockerY = this.world.map.solids[solid].y;
            super.x = oldX;
        }

        return false;
    }

    /**
     * Vertical twin of tryHorizontal, compared against the sprite's top edge.
     */
    private boolean tryVertical(int aimY) {
        boolean moved = false;
        int oldY = this.y;
        if((aimY < this.getTop())) {
            --this.y;
            super.frameIndex = 1 + this.dirBase;
            moved = true;
        } else if((aimY > this.getTop())) {
            ++this.y;
            super.frameIndex = 0 + this.dirBase;
            moved = true;
        }

        if(moved) {
            int solid = this.world.findCollidingSolid(this);
            if((solid == -1) || (this.world.map.solids[solid].frames[0] == this.world.objectSprites[8])) {
                return true;
            }

            this.blockerX = this.world.map.solids[solid].x;
            this.blockerY = this.world.map.solids[solid].y;
            this.y = oldY;
        }

        return false;
    }

    /**
     * Centres the bullet on the ghost with 15 steps of life. It switches back to bomb frames in
     * case the last shot ended on explosion frames.
     */
    private void fire(int dx, int dy) {
        this.bullet.setFrames(this.world.bombSprites);
        this.bullet.life = 15;
        this.bullet.x = super.x + (super.width - this.bullet.width >> 1);
        this.bullet.y = this.y + (super.height - this.bullet.height >> 1);
        this.bullet.velX = dx;
        this.bullet.velY = dy;
        this.bullet.visible = true;
    }

    /**
     * One step of kind 3's bullet. It flies for 15 steps, then on a movable tile turns the cell it
     * stands on into its explosion. It explodes early where its centre leaves movable tiles.
     */
    private void updateBullet() {
        int col;
        int row;
        int cx = this.bullet.centerX();
        int cy = this.bullet.centerY();
        // A centre past the right or bottom edge freezes the bullet, which stays visible.
        if(cx >= this.world.map.pixelWidth) {
            return;
        }
        if(cy >= this.world.map.pixelHeight) {
            return;
        }
        // On a non-movable tile, bomb frames play until nextFrame returns true, then explosion
        // frames, and the bullet hides after those.
        if(!this.world.isMovableTile(cx, cy)) {
            if(this.bullet.nextFrame()) {
                if(this.bullet.frames != this.world.explodeSprites) {
                    this.bullet.setFrames(this.world.explodeSprites);
                } else {
                    this.bullet.visible = false;
                }
            }

        } else if(this.bullet.life > 0) {
            // Over 15 steps the frame runs 0,0,0,1,1,1,2,2,2,1,1,1,0,0,0. A speed of 2 on the main
            // axis gives 30 px of travel.
            this.bullet.life--;
            this.bullet.x += this.bullet.velX;
            this.bullet.y += this.bullet.velY;
            if(this.bullet.life < 3) {
                this.bullet.frameIndex = 0;
            } else if(this.bullet.life < 6) {
                this.bullet.frameIndex = 1;
            } else if(this.bullet.life < 9) {
                this.bullet.frameIndex = 2;
            } else if(this.bullet.life < 12) {
                this.bullet.frameIndex = 1;
            } else if(this.bullet.life < 15) {
                this.bullet.frameIndex = 0;
            }

        } else if(this.bullet.frames == this.world.bombSprites) {
            // The bullet snaps to the 12-px cell under its centre. It records that cell, and
            // rewrites tile 24 to 27 and 25 to 28.
            col = cx / 12;
            row = cy / 12;
            this.bullet.x = col * 12;
            this.bullet.y = row * 12;
            byte tile = this.world.map.tiles[col][row];
            this.world.recordTile(col, row);
            if((tile == 24)) {
                this.world.map.tiles[col][row] = 27;
            } else if((tile == 25)) {
                this.world.map.tiles[col][row] = 28;
            }

            if(this.bullet.frames == this.world.bombSprites) {
                this.bullet.setFrames(this.world.explodeSprites);
            } else {
                this.bullet.nextFrame();
            }

        } else if(this.bullet.nextFrame()) {
            // When the explosion frames finish, the hero dies if hitsWall is true at that moment.
            this.bullet.visible = false;
            if(this.world.hero.hitsWall()) {
                this.world.hero.die();
            }
        }

    }

    // Bresenham-style step: the minor axis moves first when its error term is non-negative
    private void chaseTarget(int step, int fromX, int fromY, int toX, int toY) {
        int dx;
        int stepX;
        if((toX >= fromX)) {
            dx = toX - fromX;
            stepX = step;
        } else {
            dx = fromX - toX;
            stepX = -step;
        }

        int dy;
        int stepY;
        if((toY >= fromY)) {
            dy = toY - fromY;
            stepY = step;
        } else {
            dy = fromY - toY;
            stepY = -step;
        }

        // Example: dx 10, dy 6 gives error 2, so both axes step; dy 4 gives -2, so only x steps.
        // At the aim itself both deltas are 0, the error is 0, and the ghost tries +1 on both
        // axes.
        if((dx >= dy)) {
            int error = (dy << 1) - dx;
            if((error >= 0)) {
                this.moveIfFree(super.x, this.y + stepY);
            }

            this.moveIfFree(super.x + stepX, this.y);
        } else {
            int error = (dx << 1) - dy;
            if((error >= 0)) {
                this.moveIfFree(super.x + stepX, this.y);
            }

            this.moveIfFree(super.x, this.y + stepY);
        }

    }

    private void moveIfFree(int newX, int newY) {
        // While a placed tile is pending, the move is taken even into blocked tiles.
        if(!this.isBlocked(newX, newY) || (this.pendingTile != -1)) {
            super.x = newX;
            this.y = newY;
        }

    }

    /**
     * Returns false only when the ghost survives. An unhurt kind 0 hit while killed moves to
     * dirBase 4, so its frames become 4 to 7 and the next kill removes it.
     */
    public boolean onHit(boolean killed) {
        if((this.kind == 0) && (killed) && (this.dirBase == 0)) {
            this.dirBase = 4;
            return false;
        }
        this.active = false;
        super.visible = false;
        this.bullet.visible = false;
        this.world.totalRemaining--;
        // The held tile is written at once, so it is never lost when the ghost dies during its
        // countdown.
        if((this.pendingTile != -1)) {
            this.world.map.tiles[this.tileX][this.tileY] = (byte) this.pendingTile;
            this.pendingTile = -1;
        }

        // The world's end-of-level step runs only when this was the last spawned enemy, nothing
        // remains and the state is not 7.
        if(((--this.world.spawnedCount == 0)) && (!this.world.hasRemaining()) && (this.world.state != 7)) {
            this.world.state = 5;
            this.world.timer = 30;
            this.world.hero.clearShots();
        }

        if(killed) {
            GameCanvas.playSound((short) 5);
            this.exploding = true;
            this.explodeTimer = 9;
            this.leadSprite.visible = true;
            this.leadSprite.frameIndex = 0;
            this.leadSprite.x = super.x;
            this.leadSprite.y = this.y;
            // Particles start horizontally centred on the lead sprite and aligned with its bottom
            // edge.
            int burstX = super.x + (this.leadSprite.width >> 1) - (this.particles[0].width >> 1);
            int burstY = this.y + this.leadSprite.height - this.particles[0].height;
            int index = this.particles.length;

            while(true) {
                if (index-- == 0) {
                    // Each particle heads to a different diagonal (up-left, up-right, down-left,
                    // down-right) and shares random speed terms with its neighbours.
                    int speedA = GameCanvas.randomNonNegative(5) + 4;
                    int speedB = GameCanvas.randomNonNegative(6) + 3;
                    int speedC = GameCanvas.randomNonNegative(5) + 4;
                    int speedD = GameCanvas.randomNonNegative(6) + 3;
                    this.particles[0].velX = -speedA;
                    this.particles[0].velY = -speedD;
                    this.particles[1].velX = speedB;
                    this.particles[1].velY = -speedA;
                    this.particles[2].velX = -speedD;
                    this.particles[2].velY = speedC;
                    this.particles[3].velX = speedC;
                    this.particles[3].velY = speedB;
                    if(!this.world.powerup.visible) {
                        int roll = GameCanvas.randomInt(15);
                        // A drop happens only on a roll of 10 or -10, and only while no powerup is
                        // shown.
                        if(roll != 10 && roll != -10) {
                            return true;
                        }
                        this.world.powerup.x = super.x + (super.width >> 1);
                        this.world.powerup.y = this.y + (super.height >> 1);
                        boolean clear = true;
                        for(int i = this.world.map.propCount; i-- != 0;) {
                            if(this.world.powerup.overlaps(this.world.map.solids[i])) {
                                clear = false;
                            }
                        }

                        // The drop is shown only if it overlaps none of the first propCount
                        // solids. A roll of 10 shows frame 1 and -10 shows frame 0.
                        this.world.powerup.visible = clear;
                        if((roll == 10)) {
                            this.world.powerup.frameIndex = 1;
                            return true;
                        } else if((roll == -10)) {
                            this.world.powerup.frameIndex = 0;
                        }

                        return true;
                    }

                    return true;
                }

                this.particles[index].visible = true;
                this.particles[index].frameIndex = GameCanvas.randomNonNegative(this.particles[index].frames.length);
                this.particles[index].x = burstX;
                this.particles[index].y = burstY;
            }
        } else {
            // A removal without a kill skips the burst and marks the ghost done at once.
            this.done = true;
            return true;
        }
    }

    /**
     * Picks the movement behaviour, hit-box insets and step delay for a kind. Kind 3 moves every 9
     * frames and all others every 5. Kinds outside 0 to 4 keep their old behavior.
     */
    public void setKind(int newKind) {
        this.kind = newKind;
        switch(this.kind) {
            case 0: case 1: case 2: {
                this.behavior = 0;
                break;
            }
            case 3: case 4: {
                this.behavior = 1;
            }
        }

        switch(newKind) {
            case 1: {
                this.setOffsets(1, 1, 1, 1);
                break;
            }
            case 2: {
                this.setOffsets(4, 3, 1, 1);
                break;
            }
            case 3: case 4: {
                this.setOffsets(28, 0, 5, 5);
                break;
            }
            default: {
                this.setOffsets(0, 0, 0, 0);
            }
        }

        if((this.kind == 3)) {
            this.stepDelay = 8;
        } else {
            this.stepDelay = 4;
        }

    }

    /**
     * Scans the first propCount solids from last to first, and each match overwrites the target,
     * so the lowest-index match wins. The target is the bottom-centre of that solid.
     */
    public void findTarget() {
        this.targetPy = -1;
        this.targetPx = -1;
        int index = this.world.map.propCount;

        while(true) {
            if (index-- == 0) {
                return;
            }

            if(this.world.map.solids[index].frames[0] != this.world.objectSprites[8] && this.world.map.solids[index].frames[0] != this.world.objectSprites[13]) {
                continue;
            }

            this.targetPx = this.world.map.solids[index].x + (this.world.map.solids[index].width >> 1);
            this.targetPy = this.world.map.solids[index].y + this.world.map.solids[index].height;
        }
    }

    /**
     * Tests the four inset corners of the hit box at the proposed position. Any corner on a
     * non-movable tile blocks; solids are not checked here.
     */
    private boolean isBlocked(int newX, int newY) {
        boolean topLeft = !this.world.isMovableTile(newX + super.offsetLeft, newY + this.offsetTop);
        boolean topRight = !this.world.isMovableTile(newX + super.width - super.offsetRight, newY + this.offsetTop);
        boolean bottomLeft = !this.world.isMovableTile(newX + super.offsetLeft, newY + super.height - super.offsetBottom);
        boolean bottomRight = !this.world.isMovableTile(newX + super.width - super.offsetRight, newY + super.height - super.offsetBottom);
        return (topLeft || topRight || bottomLeft || bottomRight);
    }

    /**
     * Kind 0 gets 400, kinds 1 and 4 get 200, kind 2 gets 100, and every other kind, including 3,
     * gets 0.
     */
    public int getSpeed() {
        switch(this.kind) {
            case 0: {
                return this.speedFast;
            }
            case 1: case 4: {
                return this.speedMedium;
            }
            case 2: {
                return this.speedSlow;
            }
            default: {
                return 0;
            }
        }
    }
}
