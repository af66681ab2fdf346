/*
 * Holds the player's pod as static state and advances it each tick. reset loads the chosen pod
 * variant and sets start values. update applies damage animation, lap rollover, collisions,
 * held-key steering, edge penalties, speed and weapon use. render draws the pod near the bottom
 * centre of the screen. steer adds lateral and vertical deltas between ticks. Pod stats and
 * explosion sprites come from EnemyPod's shared tables, so EnemyPod.preload and reset must both
 * run before update or render.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * Sideways position in the same units as actor offsets; scrollX >> 10 gives columns checked
     * against a width of 120.
     */
    public static int scrollX;
    public static int screenY;
    public static int distance;
    static Random random = new Random();
    static GlyphSet[] sprites = new GlyphSet[1];
    /**
     * Changed by steer. update adds it to speed, doubled when below -100 and quadrupled when
     * positive.
     */
    static int tilt = 0;
    public static boolean exploding = false;
    public static boolean bursting = false;
    /**
     * Signed sideways velocity from keys and collisions, usually clamped to ±8. render also shifts
     * and mirrors the sprite by it.
     */
    static int swing = 0;
    static int boostTimer = 0;
    static int momentum = 0;
    static int idleTicks = 0;
    public static int lap = 1;
    public static int place = 1;
    public static int podType = 2;
    /**
     * Held item: 0 is empty, and 1-5 come from pickup kinds 1-5. Firing it with key bit 256
     * empties it.
     */
    static int weapon = 2;
    static boolean armed = false;
    /**
     * True when any racerPool entry is within 204800 of distance this tick.
     */
    static boolean nearTarget = false;
    static boolean leftHit = false;
    static boolean rightHit = false;
    static boolean leftEdge = false;
    static boolean rightEdge = false;
    public static int podY;
    public static int health = 100;
    public static boolean boosting = false;
    /**
     * Set by firing weapon 1. While true, update nudges swing toward the centre and blocks the
     * bit-32 steering branch.
     */
    public static boolean sliding = false;
    public static int[] frames = new int[]{0, 1, 2, 1};
    public static int cycle = 0;
    private static int drag = 0;
    public static int speed = 0;

    /**
     * Takes the pod type from the active profile, loads its sprite and sets health from that
     * type's stats. It places the pod at the start, and weapon 5 starts out held.
     */
    public static void reset() {
        podType = SettingsStore.profileInts[HudLabels.profileIndex][1];
        loadPod(podType);
        health = EnemyPod.podStats[podType][2];
        scrollX = 0;
        screenY = podY;
        distance = 0;
        weapon = 5;
    }

    /**
     * Index 0 loads /pod1.pak, up to /pod3.pak for index 2, keeping sprite 1. The MainCanvas
     * progress counters are reset afterwards. podY puts the sprite's bottom 2 pixels above the
     * screen bottom.
     */
    private static void loadPod(int index) {
        try {
            Stage.loader.loadPackage("/pod" + (index + 1) + ".pak", true);
            sprites[0] = new GlyphSet(Stage.loader.getSprite(1));
            Stage.loader.unload();
            MainCanvas.progressScaled = false;
            MainCanvas.progressTotal = 0;
            MainCanvas.progressDone = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        podY = MainCanvas.height - sprites[0].getGlyphHeight() - 2;
    }

    /**
     * Compares scrollX plus a quarter of the actor's offset with that offset. Example: an actor at
     * 40960 gives a quarter of 10240, so a pickup registers for scrollX between 22528 and 38912.
     * Distances are measured from distance + 32000 for pickups and distance + 35000 for pods.
     */
    private static void checkHits() {
        for (int i = 0; i < Stage.actors.length; ++i) {
            if (Stage.actors[i] != null) {
                switch (Stage.actors[i].type) {
                    case 0:
                        int quarter = Stage.actors[i].offset >> 2;
                        if (scrollX + quarter <= Stage.actors[i].offset + 8192 && scrollX + quarter >= Stage.actors[i].offset - 8192 && distance + 32000 + 20480 > Stage.actors[i].distance
                                && distance + 32000 - 15360 < Stage.actors[i].distance) {
                            // Kinds 1-5 replace the held weapon with that number. Hazards 10 and
                            // 11 cost 50 health and 10240 momentum unless boosting, which absorbs
                            // one hit and ends. Kind 10 also clears armed in both cases.
                            switch (Stage.actors[i].kind) {
                                case 1:
                                    --Stage.pickupCount;
                                    weapon = 1;
                                    break;
                                case 2:
                                    --Stage.pickupCount;
                                    weapon = 2;
                                    break;
                                case 3:
                                    --Stage.pickupCount;
                                    weapon = 3;
                                    break;
                                case 4:
                                    --Stage.pickupCount;
                                    weapon = 4;
                                    break;
                                case 5:
                                    --Stage.pickupCount;
                                    weapon = 5;
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                default:
                                    break;
                                case 10:
                                    armed = false;
                                    if (!boosting) {
                                        health -= 50;
                                        momentum -= 10240;
                                        bursting = true;
                                    } else {
                                        boosting = false;
                                    }
                                    break;
                                case 11:
                                    if (!boosting) {
                                        momentum -= 10240;
                                        health -= 50;
                                        bursting = true;
                                    } else {
                                        boosting = false;
                                    }
                            }

                            Stage.removeActor(i);
                        }
                        break;
                    case 50:
                        quarter = Stage.actors[i].offset >> 2;
                        // Pods use a wider band of ±11264 than pickups. They are not removed, so
                        // contact can repeat on later ticks.
                        if (scrollX + quarter <= Stage.actors[i].offset + 11264 && scrollX + quarter >= Stage.actors[i].offset - 11264 && distance + 35000 + 20480 > Stage.actors[i].distance
                                && distance + 35000 - 15360 < Stage.actors[i].distance) {
                            // The player and the pod get opposite nudges of 3, which push them
                            // apart sideways.
                            if (scrollX + quarter > Stage.actors[i].offset) {
                                swing += 3;
                                Stage.actors[i].timer -= 3;
                            } else {
                                swing -= 3;
                                Stage.actors[i].timer += 3;
                            }

                            // Level with or ahead of the pod the player gains 1024 momentum, and
                            // behind it loses 3072. Without a boost both sides lose 8 health; a
                            // boost skips the damage and ends, but the momentum change still
                            // applies.
                            if (distance + 35000 >= Stage.actors[i].distance) {
                                if (!boosting) {
                                    momentum += 1024;
                                    health -= 8;
                                    Stage.actors[i].health -= 8;
                                } else {
                                    boosting = false;
                                    momentum += 1024;
                                }
                            } else if (!boosting) {
                                momentum -= 3072;
                                health -= 8;
                                Stage.actors[i].health -= 8;
                            } else {
                                momentum -= 3072;
                                boosting = false;
                            }
                        }
                }
            }
        }

    }

    /**
     * One tick for the player, in this order: explosion and burst animation, lap rollover,
     * collisions, steering, edge penalties, sliding, speed, momentum decay, braking, weapon use,
     * and the nearTarget scan.
     */
    public static void update() {
        if (health < 1) {
            if (!exploding) {
                exploding = true;
            }
        }

        int column;
        if (bursting) {
            if (frames[0] < EnemyPod.frameCount) {
                ++frames[0];
            } else {
                bursting = false;
                // Unlike EnemyPod, a finished burst leaves frames[0] at 0.
                frames[0] = 0;
            }
        }

        if (exploding) {
            if (cycle > 3) {
                exploding = false;
                bursting = false;
                cycle = 0;
                frames[0] = 0;
                frames[1] = 1;
                frames[2] = 2;
                frames[3] = 1;
                health = EnemyPod.podStats[podType][2];
            } else if (frames[0] < EnemyPod.frameCount) {
                ++frames[0];
                ++frames[1];
                ++frames[2];
                ++frames[3];
            } else {
                frames[0] = 1;
                ++cycle;
            }

            // While exploding, the pod is pulled back from the sides. It moves +3000 per tick
            // below column -50, or -3500 when its right edge plus 65 passes 120.
            column = scrollX >> 10;
            if (column < -50) {
                scrollX += 3000;
            } else if (column + sprites[0].getGlyphWidth() + 65 > 120) {
                scrollX -= 3500;
            }
        }

        // A new lap keeps the overshoot in distance. Actors already past trackLength wrap the same
        // way and gain a lap, and the others are flagged pending. Message 1 is used for place
        // above 2, otherwise message 2.
        if (distance > Stage.trackLength) {
            ++lap;
            distance -= Stage.trackLength;
            Stage.lapText = TextLayout.layoutTextWidth(lap + "/" + Stage.lapCount, 0, MainCanvas.width);

            for (int i = 0; i < Stage.actors.length; ++i) {
                if (Stage.actors[i] != null) {
                    if (Stage.actors[i].distance > Stage.trackLength) {
                        Stage.actors[i].distance -= Stage.trackLength;
                        ++Stage.actors[i].lap;
                    } else {
                        Stage.actors[i].pending = true;
                    }
                }

                if (place > 2) {
                    Stage.showMessage(1);
                } else {
                    Stage.showMessage(2);
                }
            }

            // Passing the last lap sets Stage.loaded.
            if (lap > Stage.lapCount) {
                Stage.loaded = true;
            }
        }

        if (!Stage.countdownActive && !exploding) {
            checkHits();
        }

        if (!exploding && !bursting) {
            // Key bit 4 drops swing by 2 per tick, or 3 while it is still positive, clamped at -8.
            // scrollX then moves by |1024 * swing >> 1| scaled by the steering percentage.
            // Example: swing -8 at 100% moves 4096.
            if ((TextLayout.getLastHeld() & 4) != 0) {
                swing -= 2;
                if (swing > 0) {
                    --swing;
                }

                if (swing < -8) {
                    swing = -8;
                }

                if (!Stage.countdownActive && !sliding) {
                    scrollX -= Math.abs(1024 * swing >> 1) * EnemyPod.podStats[podType][1] / 100;
                }
            } else if ((TextLayout.getLastHeld() & 32) != 0 && !sliding) {
                swing += 2;
                if (swing < 0) {
                    ++swing;
                }

                if (swing > 8) {
                    swing = 8;
                }

                if (!Stage.countdownActive && !sliding) {
                    scrollX += Math.abs(1024 * swing >> 1) * EnemyPod.podStats[podType][1] / 100;
                }
            } else if (swing < 0) {
                if (Stage.frameTick % 2 == 0) {
                    ++swing;
                    if (!Stage.countdownActive) {
                        scrollX -= Math.abs(1024 * swing >> 1) * EnemyPod.podStats[podType][1] / 100;
                    }
                }
            } else if (swing > 0) {
                if (Stage.frameTick % 2 == 0) {
                    --swing;
                    if (!Stage.countdownActive) {
                        scrollX += Math.abs(1024 * swing >> 1) * EnemyPod.podStats[podType][1] / 100;
                    }
                }
            }
        } else {
            // A damaged pod cannot steer and gains 750 drag per tick.
            drag += 750;
        }

        // Near either side, drag rises by 150 and health drops by 1 per tick. Unless exploding,
        // scrollX is clamped at -66560 (column -65) or at 72000. Back on track, drag recovers by
        // 300 per tick.
        column = scrollX >> 10;
        if (column < -55) {
            drag += 150;
            leftEdge = true;
            rightEdge = false;
            --health;
            if (column < -65 && !exploding) {
                scrollX = -66560;
            }
        } else if (column + sprites[0].getGlyphWidth() + 40 > 120) {
            drag += 150;
            leftEdge = false;
            rightEdge = true;
            --health;
            if (scrollX > 72000 && !exploding) {
                scrollX = 72000;
            }
        } else if (drag > 0) {
            drag -= 300;
            leftEdge = false;
            rightEdge = false;
        }

        if (sliding) {
            // Near either side, swing is pushed by 2 toward the centre. The slide ends on its
            // 302nd tick, when idleTicks passes 300 and is reset.
            if (scrollX >> 10 < -10) {
                if (swing < 11) {
                    swing += 2;
                }
            }

            if ((scrollX >> 10) + sprites[0].getGlyphWidth() + 82 > 120) {
                if (swing > -11) {
                    swing -= 2;
                }
            }

            if (idleTicks++ > 300) {
                idleTicks = 0;
                sliding = false;
            }
        }

        if (Stage.countdownActive) {
            // Drag equals the base speed, so only tilt and momentum can move the pod during the
            // countdown.
            drag = EnemyPod.podStats[podType][0];
        }

        // Example: tilt 50 adds 200 to speed and tilt -150 subtracts 300. Tilt from -100 to 0 has
        // no effect.
        if (tilt < -100) {
            speed = EnemyPod.podStats[podType][0] + (tilt << 1) - drag + momentum;
        } else if (tilt > 0) {
            speed = EnemyPod.podStats[podType][0] + (tilt << 2) - drag + momentum;
        } else {
            speed = EnemyPod.podStats[podType][0] - drag + momentum;
        }

        // A running boost replaces the tilt term with a flat 2048 bonus.
        if (boostTimer > 0) {
            --boostTimer;
            speed = EnemyPod.podStats[podType][0] - drag + 2048 + momentum;
        }

        if (speed > 0) {
            distance += speed;
        } else {
            if (drag > 10000) {
                drag = 10000;
            }
        }

        if (momentum != 0) {
            // Momentum drops to 80% on every third tick, so -10240 becomes -8192.
            if (Stage.frameTick % 3 == 0) {
                momentum = momentum * 8 / 10;
            }
        }

        // Key bit 64 brakes by adding 500 drag each tick it is held.
        if ((TextLayout.getLastHeld() & 64) != 0) {
            drag += 500;
        }

        // Key bit 256 uses the held item once and sets weapon to 0, so holding the key fires
        // nothing more. Items 2 and 5 spawn actors at the player's position. Item 3 starts 200
        // ticks of speed boost. Item 4 arms the boosting guard, and item 1 starts sliding.
        if ((TextLayout.getLastHeld() & 256) != 0) {
            switch (weapon) {
                case 1:
                    weapon = 0;
                    sliding = true;
                    Stage.showMessage(5);
                    break;
                case 2:
                    weapon = 0;
                    Stage.spawnLower(scrollX, distance, true);
                    break;
                case 3:
                    weapon = 0;
                    boostTimer = 200;
                    break;
                case 4:
                    weapon = 0;
                    boosting = true;
                    break;
                case 5:
                    weapon = 0;
                    Stage.spawnUpper(scrollX, distance, true);
            }
        }

        nearTarget = false;

        for (int i = 0; i < Stage.racerPool.length; ++i) {
            if (distance - 204800 < Stage.racerPool[i].distance && distance + 204800 > Stage.racerPool[i].distance) {
                nearTarget = true;
            }
        }

    }

    /**
     * dx moves scrollX by four times its value, and a move beyond ±600 sets leftHit or rightHit.
     * Smaller moves clear both. dy is subtracted from tilt, which update turns into speed.
     */
    public static void steer(int dx, int dy) {
        if (dx < -600) {
            leftHit = true;
        } else if (dx > 600) {
            rightHit = true;
        } else {
            rightHit = false;
            leftHit = false;
        }

        scrollX += dx << 2;
        tilt -= dy;
    }

    /**
     * The pod is centred horizontally, shifted left by swing pixels and mirrored when swing is
     * negative. The sprite state follows |swing| with the same bands as EnemyPod.draw. Explosion
     * copies are jittered at random around the pod.
     */
    public static void render(Graphics graphics) {
        if (Math.abs(swing) > 7) {
            sprites[0].setState(3);
        } else if (Math.abs(swing) > 5) {
            sprites[0].setState(2);
        } else if (Math.abs(swing) > 3) {
            sprites[0].setState(2);
        } else if (Math.abs(swing) > 1) {
            sprites[0].setState(1);
        } else if (Math.abs(swing) == 0) {
            sprites[0].setState(1);
        }

        sprites[0].paint(graphics, (MainCanvas.width - sprites[0].getGlyphWidth() >> 1) - swing, screenY, sprites[0].state, swing < 0);
        if (bursting) {
            EnemyPod.explosionSprites[1].paint(graphics, (MainCanvas.width - sprites[0].getGlyphWidth() >> 1) - swing + random.nextInt() % (frames[1] + 1), screenY - random.nextInt() % (frames[1] + 1),
                    frames[0], false);
        }

        if (exploding) {
            EnemyPod.explosionSprites[1].paint(graphics, (MainCanvas.width - sprites[0].getGlyphWidth() >> 1) - swing + random.nextInt() % (frames[1] + 1), screenY - random.nextInt() % (frames[1] + 1),
                    frames[1] % EnemyPod.frameCount, false);
            EnemyPod.explosionSprites[1].paint(graphics, (MainCanvas.width - sprites[0].getGlyphWidth() >> 1) - swing + random.nextInt() % (frames[1] + 1), screenY - random.nextInt() % (frames[1] + 1),
                    frames[1] % EnemyPod.frameCount, false);
            EnemyPod.explosionSprites[1].paint(graphics, (MainCanvas.width - sprites[0].getGlyphWidth() >> 1) - swing + random.nextInt() % (frames[2] + 1), screenY - random.nextInt() % (frames[2] + 1),
                    frames[2] % EnemyPod.frameCount, false);
            EnemyPod.explosionSprites[1].paint(graphics, (MainCanvas.width - sprites[0].getGlyphWidth() >> 1) - swing + random.nextInt() % (frames[3] + 1), screenY - random.nextInt() % (frames[3] + 1),
                    frames[3] % EnemyPod.frameCount, false);
        }

    }
}
