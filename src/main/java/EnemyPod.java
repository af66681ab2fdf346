/*
 * Runs the computer-driven pods. preload fills the shared sprite tables, init picks one of three
 * pod variants in turn, and update advances a pod each tick before draw paints it. update reads
 * shared Stage state: the actor list, the countdown flag, the frame tick, and the curve and slope
 * values. checkCollisions also changes other actors in Stage.actors, so a bump affects both sides.
 * Speed is the base speed from podStats minus drag plus a decaying momentum. The signed value
 * timer acts as a sideways velocity. Call preload before init, because init indexes podSprites.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EnemyPod extends Actor {
    /**
     * Each row is one pod variant. Column 0 is the base forward speed added to distance each tick.
     * Column 1 is a steering percentage that scales every sideways move (100 means full). Column 2
     * is starting and respawn health. GameState reads the same table for the player's pod.
     */
    public static final int[][] podStats = new int[][]{{7169, 80, 100}, {7178, 70, 85}, {7173, 100, 70}};
    /**
     * Set when a centred, still pod starts drifting across the track. It is cleared once timer
     * passes ±15.
     */
    private boolean swaying = false;
    static Random random = new Random();
    /**
     * First index is the variant, taken as spawnCount % 3. Second index is the scale frame.
     * preload fills only slots 0-4, and draw clamps frame to 4 before it indexes.
     */
    public static GlyphSet[][] podSprites = new GlyphSet[3][6];
    /**
     * Slot 0 is never filled. Callers use frame + 1, which stays in 1..5 because draw clamps frame
     * to 4.
     */
    public static GlyphSet[] explosionSprites = new GlyphSet[6];
    public GlyphSet[] sprites;
    /**
     * draw runs its second painting block only while this exceeds GameState.lap.
     */
    public int delay = 0;
    public int statsIndex = 0;
    /**
     * Ticks left of a 2048-per-tick speed bonus. Pickup kind 3 sets it to 200.
     */
    public int hitTimer = 0;
    /**
     * Counts init calls across all pods. Its value modulo 3 picks the next variant, so pods cycle
     * through variants 0, 1, 2, 0 and so on.
     */
    public static short spawnCount = 0;
    int phase = 0;
    int scroll = 0;
    /**
     * Subtracted from the base speed. It grows while the pod is off-track or damaged, shrinks by
     * dragStep while positive, and is capped at 10000 whenever speed is not positive.
     */
    int drag = 0;
    int dragStep = 150;
    int speed = 0;
    int lastScroll = 0;
    /**
     * Signed speed change from hits. update cuts it to nine tenths each tick with truncating
     * division, so -10240 becomes -9216, then -8294.
     */
    int momentum = 0;
    /**
     * Set by pickup kind 4. It absorbs the next hit of kind 10 or 11 with no damage.
     */
    boolean shielded = false;
    int podIndex = 0;
    /**
     * random.nextInt() % 45 lies in -44..44, so after << 10 the bias is a multiple of 1024 between
     * -45056 and 45056. It shifts this pod's lane limits and sets its sway period.
     */
    int laneBias = 0;
    public boolean exploding = false;
    public boolean bursting = false;
    public static int frameCount = 0;
    /**
     * Explosion counters. Index 0 paces the burst and each explosion loop. Indices 1-3 feed the
     * four scattered explosion copies, which start at staggered values so they are out of step.
     */
    private int[] frames = new int[]{0, 1, 2, 1};
    /**
     * Counts finished explosion loops. Once it reaches 4, the next tick ends the explosion and
     * restores health.
     */
    private int cycle = 0;
    // progress marker through update()
    static int updateStep = 0;

    /**
     * The null check on podSprites[0][0] makes repeat calls do nothing, since only this method
     * fills that slot. Each package is loaded, its sprites wrapped in GlyphSets, then unloaded
     * before the next package opens. MainCanvas.progressDone rises once per package, four times in
     * all. An IOException stops the sequence at the package that failed.
     */
    public static void preload() {
        try {
            if (podSprites[0][0] == null) {
                Stage.loader.loadPackage("/Explosions.pak", true);
                explosionSprites[1] = new GlyphSet(Stage.loader.getSprite(2));
                explosionSprites[2] = new GlyphSet(Stage.loader.getSprite(3));
                explosionSprites[3] = new GlyphSet(Stage.loader.getSprite(4));
                explosionSprites[4] = new GlyphSet(Stage.loader.getSprite(5));
                explosionSprites[5] = new GlyphSet(Stage.loader.getSprite(6));
                Stage.loader.unload();
                // Only slot 1's length is read. draw and GameState use it as the limit and modulus
                // for every explosion slot.
                frameCount = explosionSprites[1].getDataLength();
                MainCanvas.progressDone++;
                Stage.loader.loadPackage("/pod1.pak", true);
                podSprites[0][0] = new GlyphSet(Stage.loader.getSprite(1));
                podSprites[0][1] = new GlyphSet(Stage.loader.getSprite(2));
                podSprites[0][2] = new GlyphSet(Stage.loader.getSprite(3));
                podSprites[0][3] = new GlyphSet(Stage.loader.getSprite(4));
                podSprites[0][4] = new GlyphSet(Stage.loader.getSprite(5));
                Stage.loader.unload();
                MainCanvas.progressDone++;
                Stage.loader.loadPackage("/pod2.pak", true);
                podSprites[1][0] = new GlyphSet(Stage.loader.getSprite(1));
                podSprites[1][1] = new GlyphSet(Stage.loader.getSprite(2));
                podSprites[1][2] = new GlyphSet(Stage.loader.getSprite(3));
                podSprites[1][3] = new GlyphSet(Stage.loader.getSprite(4));
                podSprites[1][4] = new GlyphSet(Stage.loader.getSprite(5));
                Stage.loader.unload();
                MainCanvas.progressDone++;
                Stage.loader.loadPackage("/pod3.pak", true);
                podSprites[2][0] = new GlyphSet(Stage.loader.getSprite(1));
                podSprites[2][1] = new GlyphSet(Stage.loader.getSprite(2));
                podSprites[2][2] = new GlyphSet(Stage.loader.getSprite(3));
                podSprites[2][3] = new GlyphSet(Stage.loader.getSprite(4));
                podSprites[2][4] = new GlyphSet(Stage.loader.getSprite(5));
                Stage.loader.unload();
                MainCanvas.progressDone++;
            }
        } catch (IOException e) {
            System.out.println("Der er sket et fuckup i EnemyPod:initialize");
            e.printStackTrace();
        }

    }

    public EnemyPod() {
        // 50 is the type that checkCollisions and GameState.checkHits match to treat an actor as a
        // pod.
        this.type = 50;
        this.delay = 0;
        this.laneBias = random.nextInt() % 45 << 10;
    }

    /**
     * Needs preload first. Each call takes the next variant in rotation and sets health to that
     * variant's column 2.
     */
    public final void init(int x, int y, int z) {
        super.init(x, y, z);
        this.podIndex = spawnCount % 3;
        this.sprites = podSprites[this.podIndex];
        this.health = podStats[this.podIndex][2];
        ++spawnCount;
    }

    /**
     * Tests every Stage actor against a box around this pod. That box is offset ±8192 for type 0
     * and ±13312 for type 50, and in distance from 15360 behind to 20480 ahead. Type 0 actors are
     * consumed on contact and removed. Other pods (type 50) are pushed and damaged but stay.
     */
    private void checkCollisions() {
        for (int i = 0; i < Stage.actors.length; ++i) {
            if (Stage.actors[i] != null) {
                switch (Stage.actors[i].type) {
                    case 0:
                        if (this.offset <= Stage.actors[i].offset + 8192 && this.offset >= Stage.actors[i].offset - 8192 && this.distance + 20480 > Stage.actors[i].distance
                                && this.distance - 15360 < Stage.actors[i].distance) {
                            // Kinds 1-5 each decrement Stage.pickupCount. Kinds 6-9 and unknown
                            // kinds change nothing, yet the actor is still removed below.
                            switch (Stage.actors[i].kind) {
                                case 1:
                                    --Stage.pickupCount;
                                    break;
                                case 2:
                                    --Stage.pickupCount;
                                    // GameState passes true to this call where a pod passes false.
                                    Stage.spawnLower(this.offset, this.distance, false);
                                    break;
                                case 3:
                                    --Stage.pickupCount;
                                    this.hitTimer = 200;
                                    break;
                                case 4:
                                    --Stage.pickupCount;
                                    this.shielded = true;
                                    break;
                                case 5:
                                    --Stage.pickupCount;
                                    Stage.spawnUpper(this.offset, this.distance, false);
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                default:
                                    break;
                                case 10:
                                    // A shield absorbs the whole hit. It is used up, and health
                                    // and momentum stay unchanged.
                                    if (this.shielded) {
                                        this.shielded = false;
                                        break;
                                    }

                                    if (Stage.actors[i].hidden) {
                                        Stage.showMessage(0);
                                    }
                                    // The 10240 momentum loss decays over later ticks in update.
                                    // bursting starts the short hit animation.
                                    this.momentum -= 10240;
                                    this.health -= 50;
                                    this.bursting = true;
                                    break;
                                case 11:
                                    if (this.shielded) {
                                        this.shielded = false;
                                        break;
                                    }

                                    if (Stage.actors[i].hidden) {
                                        Stage.showMessage(0);
                                    }
                                    this.momentum -= 10240;
                                    this.health -= 55;
                                    this.bursting = true;
                            }

                            // Reached for every kind inside the box, so even kinds with no effect
                            // vanish.
                            Stage.removeActor(i);
                        }
                        break;
                    case 50:
                        // Equal distance and offset is treated as this pod itself and skipped. Two
                        // distinct pods at exactly the same spot are skipped as well.
                        if (this.distance != Stage.actors[i].distance || this.offset != Stage.actors[i].offset) {
                            if (this.offset + 13312 >= Stage.actors[i].offset && this.offset - 13312 <= Stage.actors[i].offset && this.distance + 20480 > Stage.actors[i].distance
                                    && this.distance - 15360 < Stage.actors[i].distance) {
                                // The pod further right gets +4 on timer and the other -4. update
                                // turns timer into sideways motion, so the two are pushed apart.
                                if (this.offset > Stage.actors[i].offset) {
                                    this.timer += 4;
                                    Stage.actors[i].timer -= 4;
                                } else {
                                    this.timer -= 4;
                                    Stage.actors[i].timer += 4;
                                }

                                // A pod level with or ahead of the other gains 1024 momentum, and
                                // one behind loses 3072. In both cases this pod loses 12 health
                                // and the other loses 10.
                                if (this.distance >= Stage.actors[i].distance) {
                                    this.momentum += 1024;
                                    this.health -= 12;
                                    Stage.actors[i].health -= 10;
                                } else {
                                    this.momentum -= 3072;
                                    this.health -= 12;
                                    Stage.actors[i].health -= 10;
                                }
                            }
                        }
                }
            }
        }

    }

    /**
     * One tick for a pod. It runs the explosion and burst animation, the collision check, the
     * curve scroll, drag and speed, the forward move, momentum decay, lane steering, the base
     * Actor update, slope drift, and finally the scale frame. updateStep records how far the tick
     * has got.
     */
    public final void update() {
        if (this.health < 1) {
            // Starting an explosion cancels any burst, so only one animation drives frames[0].
            if (!this.exploding) {
                this.exploding = true;
                this.bursting = false;
            }
        }

        // The burst runs frames[0] up to frameCount once, then stops and leaves the counter at 1.
        if (this.bursting) {
            if (this.frames[0] < frameCount) {
                ++this.frames[0];
            } else {
                this.bursting = false;
                this.frames[0] = 1;
            }
        }

        if (this.exploding) {
            // Each loop runs frames[0] up to frameCount and then resets the counters. After four
            // loops the pod is restored in place with its variant's health.
            if (this.cycle > 3) {
                this.exploding = false;
                this.bursting = false;
                this.cycle = 0;
                this.frames[0] = 1;
                this.frames[1] = 1;
                this.frames[2] = 2;
                this.frames[3] = 1;
                this.health = podStats[this.podIndex][2];
            } else if (this.frames[0] < frameCount) {
                ++this.frames[0];
                ++this.frames[1];
                ++this.frames[2];
                ++this.frames[3];
            } else {
                this.frames[0] = 1;
                this.frames[1] = 1;
                this.frames[2] = 2;
                this.frames[3] = 1;
                ++this.cycle;
            }
        }

        updateStep = 1;
        // lastScroll holds this tick's value from Stage.curveError. It is added into scroll after
        // the collision check.
        this.lastScroll = Stage.curveError(this.scroll, this.distance);
        // Collisions are skipped only when a countdown is running and the pod is exploding at the
        // same time; either one alone still allows them.
        if (!Stage.countdownActive || !this.exploding) {
            this.checkCollisions();
        }

        this.scroll = this.lastScroll + this.scroll;
        updateStep = 2;
        if (this.exploding || this.bursting) {
            // A damaged pod gains three dragSteps (450) of drag per tick on top of the edge rules
            // below.
            this.drag += this.dragStep * 3;
        }

        if (Stage.countdownActive) {
            // Drag is set 1000 above the base speed, so speed comes out as momentum - 1000. The
            // pod stays put unless momentum or hitTimer lift it above zero.
            this.drag = podStats[this.statsIndex][0] + 1000;
        } else if (this.offset < -61440) {
            this.drag += this.dragStep;
            --this.health;
        } else if (this.offset > 61440) {
            this.drag += this.dragStep;
            --this.health;
        } else if (this.drag > 0) {
            this.drag -= this.dragStep;
        }

        updateStep = 3;
        // Example: base 7169, drag 300 and momentum -10240 give -3371, so distance does not change
        // this tick.
        this.speed = podStats[this.statsIndex][0] - this.drag + this.momentum;
        if (this.hitTimer != 0) {
            --this.hitTimer;
            this.speed = podStats[this.statsIndex][0] - this.drag + 2048 + this.momentum;
        }

        // Distance never decreases here. When speed is not positive, drag is capped at 10000 so it
        // cannot pile up while the pod is stalled.
        if (this.speed > 0) {
            this.distance += this.speed;
        } else {
            if (this.drag > 10000) {
                this.drag = 10000;
            }
        }

        updateStep = 4;
        if (this.momentum != 0) {
            this.momentum = this.momentum * 9 / 10;
        }

        // Steering runs only while the pod is intact and no countdown is running.
        if (!this.exploding && !this.bursting && !Stage.countdownActive) {
            // Near the low limit, shifted by laneBias, timer rises by 1, or by 2 while still
            // negative, and is capped at 8. The offset then grows by |1024 * timer >> 2| scaled by
            // column 1. Math.abs makes the move positive even while timer is negative. Example:
            // timer 8 at 100% moves 2048.
            if (this.offset < -30720 + this.laneBias) {
                ++this.timer;
                if (this.timer < 0) {
                    ++this.timer;
                }

                if (this.timer > 8) {
                    this.timer = 8;
                }

                this.offset += Math.abs(1024 * this.timer >> 2) * podStats[this.statsIndex][1] / 100;
                this.swaying = false;
            } else if (this.offset > 30720 - this.laneBias) {
                --this.timer;
                if (this.timer > 0) {
                    --this.timer;
                }

                if (this.timer < -8) {
                    this.timer = -8;
                }

                this.offset -= Math.abs(1024 * this.timer >> 2) * podStats[this.statsIndex][1] / 100;
                this.swaying = false;
            } else {
                // Between the limits, a nonzero timer carries the pod its way on even frame ticks
                // while easing one step toward zero.
                if (this.timer < 0) {
                    if (Stage.frameTick % 2 == 0) {
                        this.offset -= Math.abs(1024 * this.timer >> 2) * podStats[this.statsIndex][1] / 100;
                        ++this.timer;
                    }
                } else if (this.timer > 0) {
                    if (Stage.frameTick % 2 == 0) {
                        this.offset += Math.abs(1024 * this.timer >> 2) * podStats[this.statsIndex][1] / 100;
                        --this.timer;
                    }
                } else if (Stage.frameTick % (Math.abs(this.laneBias >> 9) + 10) == 0) {
                    this.swaying = true;
                }

                // A sway pushes timer by 3 per tick toward the far side of centre and ends once
                // timer passes ±15.
                if (this.swaying && !Stage.countdownActive) {
                    if (this.offset < 0) {
                        this.timer += 3;
                        if (this.timer > 15) {
                            this.swaying = false;
                        }
                    } else {
                        this.timer -= 3;
                        if (this.timer < -15) {
                            this.swaying = false;
                        }
                    }
                }
            }
        }

        updateStep = 5;
        super.update();
        updateStep = 6;
        // The pod drifts sideways by (slope << 1) + (slope >> 1), about 2.5 times the slope, so
        // slope 4 moves it 10. phase accumulates slope for the next call.
        int slope = Stage.slopeError(this.phase, this.distance);
        this.offset += (slope << 1) + (slope >> 1);
        this.phase = slope + this.phase;
        updateStep = 7;
        // Larger scale picks a lower frame. Scale 1024 gives 0 and scale 512 gives 6 - 3 = 3. The
        // result is clamped to 0..5.
        this.frame = (byte) (6 - (this.scale * 6 >> 10));
        if (this.frame < 0) {
            this.frame = 0;
        }

        if (this.frame >= 6) {
            this.frame = 5;
        }

        updateStep = 7;
    }

    /**
     * Paints the pod only while its distance lies within 1024000 ahead of GameState.distance. The
     * sprite state comes from |timer|, and the sprite is mirrored when timer is negative. Burst or
     * explosion sprites are drawn on top. A second block repeats the painting when delay exceeds
     * GameState.lap.
     */
    public final void draw(Graphics graphics) {
        int top;
        // Sprite slot 5 is never loaded, so frame is capped at 4 before any indexing.
        if (this.frame > 4) {
            this.frame = 4;
        }

        if (this.distance > GameState.distance && this.distance < GameState.distance + 1024000) {
            // |timer| above 7 gives state 3, 4..7 gives state 2, and 0 or 2..3 gives state 1. A
            // value of exactly 1 matches no branch and keeps the state set on the previous call.
            if (Math.abs(this.timer) > 7) {
                this.sprites[this.frame].setState(3);
            } else if (Math.abs(this.timer) > 5) {
                this.sprites[this.frame].setState(2);
            } else if (Math.abs(this.timer) > 3) {
                this.sprites[this.frame].setState(2);
            } else if (Math.abs(this.timer) > 1) {
                this.sprites[this.frame].setState(1);
            } else if (Math.abs(this.timer) == 0) {
                this.sprites[this.frame].setState(1);
            }

            // Puts the sprite's lower bound, baseBounds[3], on screenY. A pod starting below
            // clipBottom is not drawn, and the early return also skips the second block.
            top = this.screenY - this.sprites[this.frame].model.baseBounds[3];
            if (top > this.clipBottom) {
                return;
            }

            graphics.setClip(0, 0, MainCanvas.width, this.clipBottom);
            this.sprites[this.frame].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2, top, this.sprites[this.frame].state, this.timer < 0);
            if (this.bursting) {
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2, top, this.frames[0], false);
            }

            if (this.exploding) {
                // Each copy is jittered by random.nextInt() % n, which can be negative, so copies
                // scatter both ways. Horizontal jitter is up to 2 * (counter + 1) - 1 pixels and
                // vertical jitter up to the counter's value. The frame index wraps with %
                // frameCount because counters 1-3 keep rising between loops.
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 - random.nextInt() % (this.frames[1] + 1 << 1),
                        top - random.nextInt() % (this.frames[1] + 1), this.frames[1] % frameCount, false);
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 - random.nextInt() % (this.frames[1] + 1 << 1),
                        top - random.nextInt() % (this.frames[1] + 1), this.frames[1] % frameCount, false);
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 - random.nextInt() % (this.frames[2] + 1 << 1),
                        top - random.nextInt() % (this.frames[2] + 1), this.frames[2] % frameCount, false);
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 - random.nextInt() % (this.frames[3] + 1 << 1),
                        top - random.nextInt() % (this.frames[3] + 1), this.frames[3] % frameCount, false);
            }
        }

        if (this.delay > GameState.lap) {
            if (Math.abs(this.timer) > 7) {
                this.sprites[this.frame].setState(3);
            } else if (Math.abs(this.timer) > 5) {
                this.sprites[this.frame].setState(2);
            } else if (Math.abs(this.timer) > 3) {
                this.sprites[this.frame].setState(2);
            } else if (Math.abs(this.timer) > 1) {
                this.sprites[this.frame].setState(1);
            } else if (Math.abs(this.timer) == 0) {
                this.sprites[this.frame].setState(1);
            }

            top = this.screenY - this.sprites[this.frame].model.baseBounds[3];
            if (top > this.clipBottom) {
                return;
            }

            graphics.setClip(0, 0, MainCanvas.width, this.clipBottom);
            this.sprites[this.frame].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2, top, this.sprites[this.frame].state, this.timer < 0);
            if (this.bursting) {
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2, top, this.frames[0], false);
            }

            if (this.exploding) {
                // Unlike the first block, the copies here are placed around altitude rather than
                // top, and are shifted right by the jitter.
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 + (random.nextInt() % this.frames[1] + 1),
                        this.altitude - random.nextInt() % (this.frames[1] + 1), this.frames[1] % frameCount, false);
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 + (random.nextInt() % this.frames[1] + 1),
                        this.altitude - random.nextInt() % (this.frames[1] + 1), this.frames[1] % frameCount, false);
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 + (random.nextInt() % this.frames[2] + 1),
                        this.altitude - random.nextInt() % (this.frames[2] + 1), this.frames[2] % frameCount, false);
                explosionSprites[this.frame + 1].paint(graphics, this.screenX - this.sprites[this.frame].getGlyphWidth() / 2 + (random.nextInt() % this.frames[3] + 1),
                        this.altitude - random.nextInt() % (this.frames[3] + 1), this.frames[3] % frameCount, false);
            }
        }

    }
}
