import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    private static int posX;
    private static int posY;
    private static int posZ;
    static int offsetX;
    static int offsetY;
    static boolean active;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static String message;
    private static boolean optionFlag;
    private static boolean vibrationEnabled;
    private static long timestamp;
    private static int remainingTime;
    static Sprite[] sprites;
    private static int trackIndex;
    private static boolean trackSaved;
    static char separatorChar;
    static int extraLength;
    private static String label;
    static GameObject[] players;
    private static GameObject controller;
    private static AnimatedSprite animation;
    private static AnimatedSprite animation2;
    static AnimatedSprite[] animations;
    static AnimatedSprite[] laneAnimations;
    static AnimatedSprite hudAnimation;
    static AnimatedSprite overlayAnimation;
    private static int barTime;
    private static MidiPlayer midiPlayer;
    private static long lastUpdateTime;
    static int gameMode;
    private static int maxCombo;
    static int activePlayer;
    static char modeChar;
    static byte[] trackTable;
    private static int resourceState;
    private static byte[][] stats;
    private static int[] barLevels;
    private static int barWidth;
    private static int moveState;
    static long seed;
    private static int volume;
    private static String[] comboLabels;
    static int comboCount;
    private static int loadedBank;
    static Sprite[] cachedSprites;
    public static final char[] alphabet;
    static String[][] stringTable;
    public static Graphics graphics = null;
    static long clockMillis;
    private static Display display;
    static int frameDelta;
    static int tickCount;
    private static int groupSize;
    private static int[] sortIndex;
    private static int[] sortKeys;
    private static int[] sqrtTable;
    static int stepCount;
    private static long nextVibrateTime;

    /**
     * Only player 0 scores. Any other index clears the combo and its labels and returns without
     * points.
     */
    private static void registerHit(int playerIndex, int hitTime) {
        int points = 0;
        int statRow = 1;
        if (playerIndex != 0) {
            comboCount = 0;
            comboLabels[0] = "";
            comboLabels[1] = "";
            comboLabels[2] = "";
            return;
        }
        // hitTime bands: below 1 is case 4, up to 1000 case 3, up to 2000 case 2, and up to 3000
        // case 1. Anything above 3000 ends in default, which adds no base points and leaves
        // comboLabels[0] as it was.
        switch (hitTime < 1 ? 4
                : hitTime < 1001 ? 3 : hitTime < 2001 ? 2 : hitTime < 3001 ? 1 : hitTime > 9000 ? 7 : hitTime > 8000 ? 6 : hitTime > 7000 ? 5 : -1) {
            case 1:
                comboLabels[0] = "QUICK!";
                points += 100;
                if (gameMode < 4) {
                    stats[gameMode + 1][9]++;
                    stats[0][9]++;
                }
                break;
            case 2:
                comboLabels[0] = "FAST!";
                points = 250;
                if (gameMode < 4) {
                    stats[gameMode + 1][8]++;
                    stats[0][8]++;
                }
                break;
            case 3:
                comboLabels[0] = "VERY FAST!";
                points = 500;
                if (gameMode < 4) {
                    stats[gameMode + 1][7]++;
                    stats[0][7]++;
                }
                break;
            case 4:
                comboLabels[0] = "ULTRA FAST!";
                points = 2000;
                if (gameMode < 4) {
                    stats[gameMode + 1][6]++;
                    stats[0][6]++;
                }
                break;
            default:
                break;
        }
        // Each hit after the first adds 100 per earlier hit in the chain, so the third hit in a
        // row adds 200.
        if (++comboCount > 1) {
            comboLabels[1] = new StringBuffer().append("").append(comboCount).append("x COMBO!").toString();
            points += 100 * (comboCount - 1);
        } else {
            comboLabels[1] = "";
        }
        if (gameMode < 4) {
            if (comboCount > stats[0][5]) {
                stats[0][5] = (byte) comboCount;
            }
            switch (gameMode) {
                case 0:
                    statRow = 1;
                    break;
                case 1:
                    statRow = 2;
                    break;
                case 2:
                    statRow = 3;
                    break;
                default:
                    break;
            }
            // Modes 0, 1 and 2 use rows 1 to 3, and mode 3 falls back to row 1. Mode 1 stores the
            // combo capped at maxCombo, plus one.
            if (comboCount > stats[statRow][5]) {
                stats[statRow][5] = (byte) Math.min(maxCombo, comboCount);
                if (gameMode == 1) {
                    stats[statRow][5]++;
                }
            }
        }
        // The time term only decides whether points are dropped; it is never added. A second combo
        // hit worth 100 at hitTime 12000 gives 100 + 1000 - 1200 < 0, so it scores nothing.
        if (points + (1000 - hitTime / 10) < 0) {
            points = 0;
        }
        addScore(players[playerIndex], points);
    }

    /**
     * Vibrates at most once per 200 ms of clockMillis; device errors are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                if (nextVibrateTime < clockMillis) {
                    display.vibrate(duration);
                    nextVibrateTime = clockMillis + 200L;
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void updateMeter() {
        long now;
        // After a gap of more than a second, the clock is rebased so the player advances only by
        // its offset instead of the whole gap.
        if ((now = System.currentTimeMillis()) - lastUpdateTime > 1000L) {
            lastUpdateTime = now;
        }
        midiPlayer.update(now - lastUpdateTime + midiPlayer.offset);
        lastUpdateTime = now;
        for (int bar = 0; bar < 22; bar++) {
            if (barLevels[bar] < midiPlayer.channelLevels[bar]) {
                pushMeter(bar, midiPlayer.channelLevels[bar], true);
            } else if (barLevels[bar] > 0) {
                barLevels[bar] = Math.max(0, barLevels[bar] - 20);
            }
        }
    }

    static void decayMeter() {
        for (int bar = 0; bar < 22; bar++) {
            if (barLevels[bar] > 0) {
                barLevels[bar] = Math.max(0, barLevels[bar] - 20);
                // This clamp catches neighbours that pushMeter raised above 100, since it caps
                // only the bar it targets.
                if (barLevels[bar] > 100) {
                    barLevels[bar] = 100;
                }
            }
        }
    }

    /**
     * Adds to one bar and half the amount to each neighbour. Only the pushed bar is capped at 100;
     * neighbours can exceed it until decayMeter clamps them.
     */
    static void pushMeter(int bar, int amount, boolean spread) {
        barLevels[bar] += amount;
        barLevels[bar] = Math.min(barLevels[bar], 100);
        if (bar > 0) {
            barLevels[bar - 1] += amount * 50 / 100;
        }
        if (bar < 21) {
            barLevels[bar + 1] += amount * 50 / 100;
        }
        // a strong push also echoes on a bar further along the meter
        if (amount > 10 && spread) {
            // The echo lands 16 bars on, wrapping over 22, so bar 10 echoes on bar 4. Passing
            // false keeps it to one level. Example: amount 40 gives each neighbour 20 and an echo
            // of 20, whose neighbours get 10.
            pushMeter((bar + 16) % 22, amount * 50 / 100, false);
        }
    }

    private static void resetMeter(boolean resetTime) {
        midiPlayer.reset();
        for (int bar = 0; bar < 22; bar++) {
            barLevels[bar] = 0;
        }
        if (resetTime) {
            barTime = 0;
        }
    }

    private static void drawDefaultMeter() {
        drawMeter(63, 137);
    }

    /**
     * Clears the whole 240 by 320 screen to white before drawing.
     */
    static void drawMeter(int x, int y) {
        graphics.setColor(16777215);
        fillRect(0, 0, 240, 320);
        hudAnimation.setPosition(53, y - 20);
        hudAnimation.setAnimation(0, -1);
        hudAnimation.paint();
        Sprite meterSprite;
        int spacing = (meterSprite = sprites[14]).frameWidth(0) - 1;
        for (int bar = 0; bar < midiPlayer.channelLevels.length; bar++) {
            // The frame is the level divided by 10, rounded up and capped at 5. Level 0 draws
            // frame 0, 1 to 10 draws frame 1, and 41 or more draws frame 5. Bars step one pixel
            // less than the frame width, so neighbours overlap by a pixel.
            meterSprite.drawFrame(graphics, Math.min(5, (barLevels[bar] + 10 - 1) / 10), 63 + bar * spacing - 16, y + 1);
        }
    }

    private static boolean isDigitMode() {
        if (modeChar >= '0' && modeChar <= '9') {
            return true;
        }
        return false;
    }

    /**
     * Digit modes compare data[0] to data[4], plus data[5] when separatorChar is not a space.
     * Other modes compare data[7] to data[15] and return the position relative to 7, from 0 to 8.
     * The strict comparison keeps the first of equal values.
     */
    private static int bestSkill(int playerIndex) {
        int best = -1;
        int bestIndex = 0;
        if (modeChar >= '0' && modeChar <= '9') {
            for (int k = 0; k < 5 + (separatorChar == ' ' ? 0 : 1); k++) {
                if (players[playerIndex].data[k] > best) {
                    best = players[playerIndex].data[k];
                    bestIndex = k;
                }
            }
            return bestIndex;
        }
        for (int k = 7; k < 16; k++) {
            new StringBuffer().append("Skill at ").append(k).append(" = ").append(players[playerIndex].data[k]);
            if (players[playerIndex].data[k] > best) {
                best = players[playerIndex].data[k];
                bestIndex = k;
            }
        }
        bestIndex -= 7;
        new StringBuffer().append("returning ").append(bestIndex);
        return bestIndex;
    }

    /**
     * Uses the same ranges as bestSkill but picks the lowest; ties keep the first.
     */
    private static int worstSkill(int playerIndex) {
        int worst = 999999;
        int worstIndex = 0;
        if (modeChar >= '0' && modeChar <= '9') {
            for (int k = 0; k < 5 + (separatorChar == ' ' ? 0 : 1); k++) {
                if (players[playerIndex].data[k] < worst) {
                    worst = players[playerIndex].data[k];
                    worstIndex = k;
                }
            }
            return worstIndex;
        }
        for (int k = 7; k < 16; k++) {
            if (players[playerIndex].data[k] < worst) {
                worst = players[playerIndex].data[k];
                worstIndex = k;
            }
        }
        worstIndex -= 7;
        return worstIndex;
    }

    /**
     * Each lane owns six consecutive animations. Lane n uses n * 6 plus the variant, so lane 2,
     * variant 2 is animation 14.
     */
    private static void setLanesToAnim2() {
        for (int lane = 0; lane < 8; lane++) {
            laneAnimations[lane].setAnimation(2 + lane * 6, -1);
        }
    }

    private static void setLanesToAnim3() {
        for (int lane = 0; lane < 8; lane++) {
            laneAnimations[lane].setAnimation(3 + lane * 6, -1);
        }
    }

    private static void setLanesToAnim0() {
        for (int lane = 0; lane < 8; lane++) {
            laneAnimations[lane].setAnimation(0 + lane * 6, -1);
        }
    }

    /**
     * A negative trackIndex plays nothing. With advance, the next track plays, except at index 10
     * before a save; it is saved under "/3" only when trackIndex is not 10. Failures are ignored.
     */
    private static void playTrack(boolean advance) {
        if (trackIndex >= 0) {
            try {
                int track = trackIndex;
                if (advance && (trackSaved || trackIndex != 10)) {
                    track++;
                    if (trackIndex != 10) {
                        AnimatedSprite.saveValue("/3", track);
                        trackSaved = true;
                    }
                }
                playMusic(track, 0, volume, 15);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    static void drawProgressBar() {
        drawProgressBar(-1, -1);
    }

    static void drawProgressBar(int x, int y) {
        if (x < 0) {
            x = 47;
        }
        if (y < 0) {
            switch (gameMode) {
                case 0:
                case 1:
                case 3:
                case 6:
                    y = 122;
                    break;
                default:
                    y = 122;
                    break;
            }
        }
        // State 18 resets the timer. State 14 freezes it, except in mode 2.
        if (gameState == 18) {
            barTime = 0;
        } else if (gameMode == 2 || gameState != 14) {
            barTime += frameDelta;
        }
        int filled;
        // In mode 2 the fill follows elapsed time over 147 pixels, so 30000 left of 60000 fills
        // 73. In state 8 it grows 16 pixels a second up to 147; otherwise it wraps at 147.
        if (gameMode == 2 && gameState != 3) {
            int fill = (totalTime() - remainingTime) * 147 / totalTime();
            int start = 0;
            filled = Math.min(147, fill);
        } else if (gameState == 8) {
            int fill = 16 * barTime / 1000;
            int start = 0;
            int end = 0;
            filled = Math.min(fill, 147);
        } else {
            filled = 16 * barTime / 1000 % 147;
        }
        // The start cap is drawn at x, the end cap at x + 153 and the marker at x + filled.
        hudAnimation.getSprite().drawModule(graphics, 1, x, y);
        for (int px = x + 1; px < x + filled; px++) {
            hudAnimation.getSprite().drawModule(graphics, 3, px, y);
        }
        for (int px = x + filled; px < x + 153; px++) {
            hudAnimation.getSprite().drawModule(graphics, 5, px, y);
        }
        hudAnimation.getSprite().drawModule(graphics, 4, x + 153, y);
        if (gameMode == 1) {
            int progressWidth;
            // Mode 1 overlays progress out of 10000 on the 153-pixel track, so 5000 gives 76
            // pixels. Negative progress draws as 0.
            if ((progressWidth = players[activePlayer].progress * 153 / 10000) < 0) {
                progressWidth = 0;
            }
            for (int px = x + progressWidth; px < x + filled; px++) {
                hudAnimation.getSprite().drawModule(graphics, 3, px, y);
            }
            for (int px = Math.max(x + progressWidth, x + filled); px < x + 153; px++) {
                hudAnimation.getSprite().drawModule(graphics, 5, px, y);
            }
            hudAnimation.getSprite().drawModule(graphics, 4, x + 153, y);
        }
        hudAnimation.getSprite().drawModule(graphics, 6, x + filled, y);
    }

    private static void setBarWidth(int percent) {
        // Converts a percentage to pixels of the 153-pixel bar, so 50 gives 76.
        barWidth = percent * 153 / 100;
    }

    /**
     * Same layout as drawProgressBar, fixed at 47,122; 200 is 47 + 153.
     */
    private static void drawBar(int width) {
        hudAnimation.getSprite().drawModule(graphics, 1, 47, 122);
        for (int px = 48; px < width + 47; px++) {
            hudAnimation.getSprite().drawModule(graphics, 3, px, 122);
        }
        for (int px = width + 47; px < 200; px++) {
            hudAnimation.getSprite().drawModule(graphics, 5, px, 122);
        }
        hudAnimation.getSprite().drawModule(graphics, 4, 200, 122);
        hudAnimation.getSprite().drawModule(graphics, 6, width + 47, 122);
    }

    private static int[] buildSkillIndex(int skill, int count, boolean mapped, boolean includeExtras) {
        int excluded = spriteIndexOf(skill);
        int[] result = new int[count];
        // The range is one entry short so that the shift below can skip the excluded position.
        // Unless includeExtras is set, the last extraLength entries are left out too.
        fillRandom(0, trackTable.length - (includeExtras ? 1 : 1 + extraLength), result);
        for (int k = result.length - 1; k >= 0; k--) {
            // skip over the excluded entry
            if (result[k] >= excluded) {
                result[k]++;
            }
            // When mapped is set, positions become trackTable values.
            if (mapped) {
                int pick = result[k];
                result[k] = trackTable[pick];
            }
        }
        return result;
    }

    private static void loadSprites(int[] indices) {
        int bank = -1;
        Object holder = null;
        int start = 0;
        int[] keys = indices;
        groupSize = 1;
        sortKeys = keys;
        int count = keys.length / groupSize;
        // sortIndex is reused when the count matches; otherwise it is dropped and collected before
        // being reallocated.
        if (sortIndex != null && sortIndex.length != count) {
            sortIndex = null;
            System.gc();
        }
        if (sortIndex == null) {
            sortIndex = new int[count];
        }
        for (int k = 0; k < count; k++) {
            sortIndex[k] = k;
        }
        sortRange(0, count - 1);
        int[] order = sortIndex;
        int extraCount = 0;
        int palette = randomRange(0, 3);
        for (int k = 0; k < indices.length; k++) {
            int spriteIndex;
            // Entries below 5 come from "/15" and entries 5 to 14 from "/16", shifted down by 5.
            // Entries 15 and above are loaded later from the packed file. An archive is reopened
            // only when the bank changes.
            if ((spriteIndex = spriteIndexOf(indices[order[k]])) < 5) {
                if (bank != 0) {
                    bank = 0;
                    openArchive("/15");
                }
            } else {
                if (spriteIndex >= 15) {
                    extraCount++;
                    continue;
                }
                if (bank != 1) {
                    if (bank == 0) {
                        closeArchive();
                    }
                    bank = 1;
                    openArchive("/16");
                }
                spriteIndex -= 5;
            }
            // Sprites land at 10 plus their original position, so the sort affects loading order
            // only.
            int slot = 10 + order[k];
            sprites[slot] = null;
            sprites[10 + order[k]] = new Sprite();
            Sprite sprite;
            (sprite = sprites[10 + order[k]]).load(readEntry(spriteIndex), 0);
            sprite.setPalette(palette);
            sprite.setMode(1);
            // Palettes rotate through 0, 1 and 2, starting from a random one.
            palette = (palette + 1) % 3;
        }
        if (bank != -1) {
            closeArchive();
        }
        if (extraCount > 0) {
            byte[] packed = loadFile("glIKTSepc");
            Object none = null;
            byte[] data = unpack(packed);
            for (int k = 0; k < indices.length; k++) {
                int spriteIndex;
                // Extras already held in cachedSprites are not loaded here.
                if ((spriteIndex = spriteIndexOf(indices[order[k]])) >= 15 && (cachedSprites == null || cachedSprites[spriteIndex] == null)) {
                    randomRange(0, 3);
                    int slot = 10 + order[k];
                    sprites[slot] = new Sprite();
                    // Offsets are 4-byte integers starting at entry 2. The shift binds after the
                    // addition, so sprite 15 reads offset 8.
                    sprites[slot].load(data, readInt(data, 2 + (spriteIndex - 15) << 2));
                    sprites[slot].setMode(1);
                }
            }
        }
    }

    /**
     * A negative index loads all 15 archive sprites and then the extras. An index from 0 to 13
     * loads only that slot and leaves its archive open with loadedBank kept for the next call. An
     * index of 14 or more also loads the extras.
     */
    private static void cacheSprites(boolean[] wanted, boolean flag, int palette, int index) {
        if (cachedSprites == null) {
            cachedSprites = new Sprite[15 + extraLength];
        }
        if (index <= 0) {
            loadedBank = -1;
        }
        int slot = index < 0 ? 0 : index;
        int limit;
        if (index < 0) {
            limit = 15;
        } else {
            int next = slot + 1;
            int zero = 0;
            limit = Math.min(15, next);
        }
        int end = limit;
        for (; slot < end; slot++) {
            if ((wanted == null || wanted[slot]) && cachedSprites[slot] == null) {
                int entry;
                if (slot < 5) {
                    if (loadedBank != 0) {
                        loadedBank = 0;
                        openArchive("/15");
                    }
                    entry = slot;
                } else {
                    if (loadedBank != 1) {
                        // Moving from "/15" to "/16" closes the first archive, collects garbage
                        // and pauses 80 ms before opening the second.
                        if (loadedBank == 0) {
                            closeArchive();
                            System.gc();
                            try {
                                Thread.sleep(80L);
                            } catch (Exception e1) {}
                        }
                        loadedBank = 1;
                        openArchive("/16");
                    }
                    entry = slot - 5;
                }
                cachedSprites[slot] = new Sprite();
                cachedSprites[slot].load(readEntry(entry), 0);
                cachedSprites[slot].setPalette(palette);
                cachedSprites[slot].setMode(1);
            }
        }
        if (end < 15) {
            return;
        }
        if (end == 15) {
            loadedBank = -1;
            byte[] data = null;
            for (int extra = 15; extra < 15 + extraLength; extra++) {
                if ((wanted == null || wanted[extra]) && cachedSprites[extra] == null) {
                    if (loadedBank != 2) {
                        data = unpack(loadFile("glIKTSepc"));
                        loadedBank = 2;
                    }
                    cachedSprites[extra] = new Sprite();
                    Sprite sprite = cachedSprites[extra];
                    // Uses the same offset table as loadSprites, so extra 15 reads offset 8.
                    int entry = 2 + (extra - 15);
                    Object none = null;
                    sprite.load(data, readInt(data, entry << 2));
                    cachedSprites[extra].setPalette(palette);
                    cachedSprites[extra].setClip(0, 0, -1, -1);
                    cachedSprites[extra].prepare();
                }
            }
            return;
        }
        if (loadedBank != -1) {
            closeArchive();
        }
    }

    /**
     * Moves at most 5 pixels per axis per call and snaps when within 5. Arrival plays animation 9
     * once and sets moveState to 4, which controllerArrived reports. Otherwise moveState is 0 and
     * walking animation 10 starts unless 9 is still playing.
     */
    private static void moveController(int targetX, int targetY) {
        if (controller == null) {
            return;
        }
        if (abs(targetX - controller.x) < 5) {
            controller.setPosition(targetX, controller.y);
        } else if (targetX > controller.x) {
            controller.setPosition(controller.x + 5, controller.y);
        } else {
            controller.setPosition(controller.x - 5, controller.y);
        }
        if (abs(targetY - controller.y) < 5) {
            controller.setPosition(controller.x, targetY);
        } else if (targetY > controller.y) {
            controller.setPosition(controller.x, controller.y + 5);
        } else {
            controller.setPosition(controller.x, controller.y - 5);
        }
        if (controller.x == targetX && controller.y == targetY) {
            controller.setAnimation(9, 1);
            moveState = 4;
            return;
        }
        moveState = 0;
        if (controller.animation.getAnimation() != 9) {
            controller.startAnimation(10, -1);
        }
    }

    private static boolean controllerArrived() {
        if (moveState == 4) {
            return true;
        }
        return false;
    }

    /**
     * State machine in carrier.data[0]: -1 or 0 sets up off screen, 1 walks to the cargo, 2 waits
     * or lifts, 3 carries to the target, 4 leaves, 5 is done. data[1] and data[2] hold the stop
     * point, data[3] the off-screen margin, data[4] a frame countdown, and data[5] and data[6] the
     * per-frame velocity. Speed is 200 pixels a second, e.g. 10 pixels a frame at frameDelta 50.
     */
    private static void animateCarry(GameObject carrier, GameObject cargo, boolean fromLeft, int targetX, int targetY) {
        if (carrier.data[0] == -1) {
            carrier.data[0] = 0;
        }
        switch (carrier.data[0]) {
            case 0:
                {
                    Object none = null;
                    carrier.visible = true;
                    if (!fromLeft) {
                        carrier.animation.setTransform(2);
                    }
                    // Kind 3 cargo is approached from directly above. Other kinds are approached
                    // from 37 pixels plus data[3] to the side, starting 5 pixels below the stop
                    // row and just past the screen edge.
                    int stopY = cargo.y + 8;
                    int stopX = cargo.x + (cargo.kind == 3 ? 0 : fromLeft ? -(carrier.data[3] + 37) : carrier.data[3] + 37);
                    carrier.setPosition(fromLeft ? -carrier.data[3] : 240 + carrier.data[3], stopY + (cargo.kind == 3 ? 0 : 5));
                    carrier.data[1] = stopX;
                    carrier.data[2] = stopY;
                    carrier.startAnimation(0, -1);
                    carrier.data[0] = 1;
                    break;
                }
            // Case 1 breaks out to the walk-in code after the switch; every other case returns.
            case 1:
                break;
            case 2:
                switch (cargo.kind) {
                    case 3:
                        if (carrier.animation.getAnimation() != 1) {
                            carrier.startAnimation(1, -1);
                        }
                        cargo.y--;
                        break;
                    default:
                        if (carrier.animation.getAnimation() != 1) {
                            carrier.startAnimation(2, -1);
                        }
                        break;
                }
                // Kind 3 cargo rises one pixel a frame for the 8 frames counted in data[4]; other
                // kinds go straight to carrying.
                if (carrier.data[4] <= 0) {
                    carrier.data[4] = 0;
                    carrier.data[0] = 3;
                    // frameDelta must lie between 5 and 1000 here, so that 1000 / frameDelta is
                    // between 1 and 200 and 200 divided by it is never zero.
                    int dx = targetX - carrier.x;
                    int dy = targetY - carrier.y;
                    int distSq;
                    // The shifts imply that entry i of sqrtTable holds about 16 times the square
                    // root of i, for i from 0 to 255, so the result is the distance in pixels.
                    // Example: dx 60 and dy 80 give 10000, read as sqrtTable[156] >> 1, about 100;
                    // at frameDelta 50 that is 100 / 10 = 10 steps.
                    int steps;
                    // integer square root of the squared distance via lookup table, divided into per-frame steps
                    if ((steps = ((distSq = dx * dx + dy * dy) >= 65536
                            ? distSq >= 16777216
                            ? distSq >= 268435456 ? distSq >= 1073741824 ? sqrtTable[distSq >> 24] << 8 : sqrtTable[distSq >> 22] << 7
                            : distSq >= 67108864 ? sqrtTable[distSq >> 20] << 6 : sqrtTable[distSq >> 18] << 5
                            : distSq >= 1048576 ? distSq >= 4194304 ? sqrtTable[distSq >> 16] << 4 : sqrtTable[distSq >> 14] << 3
                            : distSq >= 262144 ? sqrtTable[distSq >> 12] << 2 : sqrtTable[distSq >> 10] << 1
                            : distSq >= 256
                            ? distSq >= 4096 ? distSq >= 16384 ? sqrtTable[distSq >> 8] : sqrtTable[distSq >> 6] >> 1
                            : distSq >= 1024 ? sqrtTable[distSq >> 4] >> 2 : sqrtTable[distSq >> 2] >> 3 : distSq >= 0 ? sqrtTable[distSq] >> 4 : 0)
                            / (200 / (1000 / frameDelta))) != 0) {
                        // Per-frame velocity, so the example above moves 6 and 8 pixels a frame.
                        // If steps is zero, data[5] and data[6] keep their earlier values.
                        carrier.data[5] = dx / steps;
                        carrier.data[6] = dy / steps;
                    }
                    return;
                }
                carrier.data[4]--;
                return;
            case 3:
                carrier.x += carrier.data[5];
                carrier.y += carrier.data[6];
                cargo.x += carrier.data[5];
                cargo.y += carrier.data[6];
                // Once the cargo passes targetX, both are snapped, with the carrier kept 37 pixels
                // to the side unless the cargo is kind 3.
                if (fromLeft && cargo.x >= targetX || !fromLeft && cargo.x <= targetX) {
                    carrier.x = targetX + (cargo.kind == 3 ? 0 : fromLeft ? -37 : 37);
                    cargo.x = targetX;
                }
                // Arrival allows a vertical tolerance of the vertical step plus 8 pixels. If x is
                // reached but y is not, the cargo sinks 3 pixels a frame and the vertical step
                // stops.
                if (cargo.y <= targetY + carrier.data[6] + 8 && cargo.y >= targetY - carrier.data[6] - 8 && cargo.x == targetX) {
                    cargo.y = targetY;
                    if (fromLeft) {
                        carrier.data[5] = 200 * frameDelta / 1000;
                    } else {
                        carrier.data[5] = -(200 * frameDelta / 1000);
                    }
                    carrier.data[0] = 4;
                    carrier.startAnimation(0, -1);
                } else if (cargo.x == targetX) {
                    cargo.y += 3;
                    carrier.data[6] = 0;
                }
                carrier.setPosition(carrier.x, carrier.y);
                cargo.setPosition(cargo.x, cargo.y);
                return;
            case 4:
                carrier.x += carrier.data[5];
                // The carrier is hidden and marked done once it is past either edge by the data[3]
                // margin; case 4 then falls into the default return.
                if (carrier.x > 240 + carrier.data[3] || carrier.x < -carrier.data[3]) {
                    carrier.data[0] = 5;
                    carrier.visible = false;
                }
                carrier.setPosition(carrier.x, carrier.y);
            default:
                return;
        }
        // Walks in toward data[1]. On reaching it, the state switches to 2 with an 8-frame lift
        // for kind 3 cargo.
        carrier.x += fromLeft ? 200 * frameDelta / 1000 : -(200 * frameDelta / 1000);
        if (fromLeft && carrier.x >= carrier.data[1] || !fromLeft && carrier.x <= carrier.data[1]) {
            carrier.x = carrier.data[1];
            carrier.data[0] = 2;
            if (cargo.kind == 3) {
                carrier.data[4] = 8;
            } else {
                carrier.data[4] = 0;
            }
        }
        carrier.setPosition(carrier.x, carrier.y);
    }

    /**
     * Setting data[0] to -1 makes animateCarry or animateWalkAcross restart from setup on the next
     * call. Null is accepted.
     */
    private static void resetActor(GameObject actor) {
        if (actor != null) {
            actor.data[0] = -1;
            actor.animation.setTransform(0);
            actor.visible = false;
        }
    }

    private static boolean isActorDone(GameObject actor) {
        if (actor.data[0] == 5) {
            return true;
        }
        return false;
    }

    /**
     * Walks from -25 to 265 at y 304, or the reverse, at 200 pixels a second. Case 0 falls
     * through, so the first call also moves. State 5 means done.
     */
    private static void animateWalkAcross(GameObject actor, boolean fromLeft) {
        if (actor.data[0] == -1) {
            actor.data[0] = 0;
        }
        switch (actor.data[0]) {
            case 0:
                actor.visible = true;
                actor.startAnimation(3, -1);
                if (fromLeft) {
                    actor.setPosition(-25, 304);
                    actor.animation.setTransform(0);
                } else {
                    actor.setPosition(265, 304);
                    actor.animation.setTransform(2);
                }
                actor.data[0] = 1;
            case 1:
                actor.x += fromLeft ? 200 * frameDelta / 1000 : -(200 * frameDelta / 1000);
                actor.setPosition(actor.x, actor.y);
                if (fromLeft && actor.x >= 265 || !fromLeft && actor.x <= -25) {
                    actor.data[0] = 5;
                }
                break;
            default:
                break;
        }
    }
}
