import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int phoneState;
    static int playGesture;
    private static int pausedState;
    private static int pendingState;
    static int mode;
    static int[] valueTable;
    static int[] offsetTable;
    static int level;
    private static boolean paused;
    static boolean needsRedraw;
    private static String statusText2;
    private static boolean loaded;
    private static byte[] saveData;
    private static int cooldown2;
    private static long startTime;
    static Sprite[] sprites;
    static Sprite sprite;
    static String titleText;
    static char playerCode;
    static String playerName;
    static int profileId;
    static SoundEngine effect;
    private static GameObject board;
    static GameObject[] players;
    private static GameObject[] actionsPlayers;
    private static GameObject[] inputs;
    static SoundEngine music;
    static SoundEngine[] digitAnims;
    static SoundEngine ambience;
    private static int chosenIndex;
    static int targetDigit;
    static int selectedIndex;
    static int turnCount;
    private static int[] toGroup13;
    static int paletteIndex;
    static char code;
    static int rowCount;
    static int lastKey;
    private static boolean keyUpFlag;
    private static int lastChoice;
    private static int actionSound;
    private static boolean hasTempPower;
    private static int tempPowerId;
    private static String[] stringBuffer;
    private static byte[][] stringArray;
    private static int messageCount;
    private static boolean hasContinued;
    static boolean hasPassed;
    private static int firstCounter;
    private static int secondCounter;
    private static int thirdCounter;
    private static byte[][] toGroup16;
    private static boolean[] toGroup17;
    private static boolean[] toGroup18;
    private static int romIndex;
    private static int eventId;
    static boolean hardMode2;
    static long lastTick;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int forgeryEvents;
    private static int lineCount;
    private static int[][] localOS;
    private static int starSpeed;
    private static int[][] localOS2;
    private static int[] toGroup0;
    private static int[] toGroup1;
    private static int[] toGroup2;
    private static int[][] toGroup3;
    private static int[] dropFloors;
    private static int[] toGroup4;
    private static int[] toGroup5;
    private static int[] toGroup6;
    private static int[][] localOS3;
    private static int[] toGroup8;
    private static int[] toGroup9;
    private static int[] counterLast;
    private static int[][] toGroup10;
    private static int lastSecond;
    private static boolean inputsTurn;
    private static int pausedTimes;
    private static int pausedHeight;
    private static int pausedSpeed;
    private static int pausedX;
    private static int pausedY;
    private static boolean rotating;
    static int historyIndex;
    static int[][] toGroup78;
    static int lastSelection;
    static int rateIndex;
    static int beatsCount;
    static final char[][] statuses;
    public static int keyHeld;
    public static int keyCode;
    public static int keyPrevious;
    public static Graphics graphics = null;
    static int state;
    private static boolean hasTouch;
    static int timeSpan;
    private static int accumulatedTime;

    private static void resetSprites() {
        // Effect arrays are dropped here. updateDrops and updateBullets need them allocated again
        // before running.
        hasTempPower = false;
        forgeryEvents = 0;
        tempPowerId = 0;
        toggleStars(false);
        toGroup0 = null;
        toGroup1 = null;
        toGroup2 = null;
        toGroup3 = null;
        dropFloors = null;
        toGroup4 = null;
        toGroup5 = null;
        toGroup6 = null;
        localOS3 = null;
        toGroup8 = null;
        stopPiece(inputs[0]);
        stopPiece(inputs[1]);
        stopPiece(inputs[2]);
        stopPiece(inputs[3]);
    }

    private static void toggleStars(boolean isStarting) {
        if(isStarting) {
            // Star data is built once and kept until toggleStars(false).
            if(localOS != null) {
                // do nothing.
            } else {
                localOS = new int[lineCount][];

                for (int i = 0; i < lineCount; i++) {
                    localOS[i] = new int[4];
                    localOS[i][0] = Math.abs(randomRange(0, 100) * 240 / 100);
                    localOS[i][1] = Math.abs(randomRange(0, 100) * 320 / 100);
                    localOS[i][2] = Math.abs(randomRange(0, 4)) + 1;
                    localOS[i][3] = randomRange(0, 16777215);
                }
            }
        } else {
            if(localOS != null) {
                for (int i = 0; i < lineCount; i++) {
                    localOS[i] = null;
                }

                localOS = null;
            } else {
                return;
            }
        }
    }

    /**
     * Needs toggleStars(true) first, because localOS must exist.
     */
    private static void moveStars() {
        for(int i = 0; i < lineCount; i++) {
            localOS[i][0] += randomRange(0, 7) - 3;
            localOS[i][1] += randomRange(0, starSpeed) + 1;

            // Only y is wrapped. x can drift outside 0..240 through the jitter of -3..3.
            if(localOS[i][1] > 320) {
                localOS[i][0] = Math.abs(randomRange(0, 100) * 240 / 100);
                localOS[i][1] = Math.abs(randomRange(0, 100) * 320 / 100);
            }
        }
    }

    private static void updateDrops() {
        for(int i = 0; i < 28; i++) {
            if (toGroup0[i] == 0) {
                if(5 > randomRange(0, 100)) {
                    toGroup0[i] = randomRange(1, 4);
                    toGroup1[i] = randomRange(6, 30);
                    // The first 14 drops move right and the last 14 move left.
                    toGroup2[i] = (i >= 14 ? -randomRange(4, 6) : randomRange(4, 6)); // put the drops in different directions, so they're strewn about.
                    toGroup3[i][0] = localOS2[i][0];
                    toGroup3[i][1] = localOS2[i][1];
                    dropFloors[i] = randomRange(290, 311);
                }
            } else {
                if(toGroup3[i][1] < dropFloors[i]) {
                    toGroup3[i][0] += toGroup2[i];
                    toGroup3[i][1] += toGroup1[i];
                    // Gravity adds 2 to the fall speed every step.
                    toGroup1[i] += 2;

                    if(toGroup3[i][1] >= dropFloors[i]) {
                        // slow drops settle on the floor, fast ones bounce back up
                        if(toGroup1[i] < (toGroup0[i] == 1 ? 6 : 10)) {
                            toGroup1[i] = 0;
                            toGroup3[i][1] = dropFloors[i];
                        } else {
                            // A bounce reverses a quarter of the speed. 14 becomes -3, and the
                            // drop is set one pixel above the floor so it stays airborne next
                            // step.
                            toGroup1[i] = -toGroup1[i] / 4;
                            toGroup3[i][1] = dropFloors[i] - 1;
                        }
                    }
                } else {
                    // on the floor: type 1 slows down only now and then, the others every step
                    if(((toGroup0[i] == 1) && (randomRange(0, 3) == 0)) || (toGroup0[i] != 1)) {
                        if(toGroup2[i] > 0) {
                            toGroup2[i]--;
                        } else if(toGroup2[i] < 0) {
                            toGroup2[i]++;
                        }
                    }

                    toGroup3[i][0] += toGroup2[i];
                }
            }
        }
    }

    private static void updateBullets() {
        for(int i = 0; i < 100; i++) {
            // New bullets spawn only while forgeryEvents is below 3, and are recycled past y 320
            // under the same limit.
            if ((toGroup4[i] == 0) && (forgeryEvents < 3)) {
                if(6 > randomRange(0, 100)) {
                    toGroup4[i] = randomRange(1, 4);
                    toGroup5[i] = 0;
                    toGroup6[i] = 0;

                    // the spread around the selected player depends on the type
                    switch(toGroup4[i]) {
                        case 1: {
                            // Needs a valid selectedIndex.
                            localOS3[i][0] = randomRange(players[selectedIndex].x - 40, players[selectedIndex].x + 40);
                            break;
                        }
                        case 2: {
                            localOS3[i][0] = randomRange(players[selectedIndex].x - 16, players[selectedIndex].x + 16);
                            break;
                        }
                        case 3: {
                            localOS3[i][0] = randomRange(players[selectedIndex].x - 24, players[selectedIndex].x + 24);
                            break;
                        }
                        default:
                            break;
                    }

                    localOS3[i][1] = 110;
                    toGroup8[i] = randomRange(290, 306);
                }
            } else {
                // Only type 2 bounces and settles. The other types fall until they pass y 320.
                if((localOS3[i][1] >= toGroup8[i]) && (toGroup4[i] == 2)) {
                    if(toGroup6[i] > 0) {
                        toGroup6[i]--;
                    } else if(toGroup6[i] < 0) {
                        toGroup6[i]++;
                    }

                    localOS3[i][0] += toGroup6[i];
                } else {
                    localOS3[i][0] += toGroup6[i];
                    localOS3[i][1] += toGroup5[i];
                    toGroup5[i] += 2;

                    if ((localOS3[i][1] >= toGroup8[i]) && (toGroup4[i] == 2)) {
                        if (toGroup5[i] < 10) {
                            toGroup5[i] = 0;
                            localOS3[i][1] = toGroup8[i];
                        } else {
                            toGroup5[i] = -toGroup5[i] / 4;
                            localOS3[i][1] = toGroup8[i] - 1;
                            // After a bounce, a random sideways speed of -6..6 is set, which
                            // friction then wears down on the floor.
                            toGroup6[i] = randomRange(-6, 6);
                        }
                    } else {
                        if((localOS3[i][1] > 320) && (forgeryEvents < 3)) {
                            toGroup4[i] = 0;
                        }
                    }
                }
            }
        }
    }

    private static void resetPositions() {
        if(toGroup9 != null) {
            for(int i = 0; i < 8; i++) {
                // Stored values are one above the digit, so 8 stands for digit 7.
                toGroup9[i] = 8;
            }
        }
        if(toGroup10 != null) {
            toGroup10[7][0] = 231;
            toGroup10[7][1] = 181;
            toGroup10[6][0] = 210;
            toGroup10[6][1] = 173;
            toGroup10[5][0] = 185;
            toGroup10[5][1] = 171;
            toGroup10[4][0] = 162;
            toGroup10[4][1] = 170;
            toGroup10[3][0] = 78;
            toGroup10[3][1] = 169;
            toGroup10[2][0] = 56;
            toGroup10[2][1] = 171;
            toGroup10[1][0] = 32;
            toGroup10[1][1] = 173;
            toGroup10[0][0] = 9;
            toGroup10[0][1] = 181;
        }
    }

    private static void resetCounters() {
        firstCounter = 0;
        secondCounter = 0;
        thirdCounter = 0;
    }

    static void updateOpponents() {
        int n = 0, m = 0;
        boolean b[] = null;
        final long timeLeft = System.currentTimeMillis() - startTime;

        if(toGroup9 == null) {
            toGroup9 = new int[8];
            counterLast = new int[8];
            toGroup10 = new int[8][2];

            resetPositions();
        }

        // Displays left false are mid-animation and are not rerolled this second.
        b = new boolean[8];

        for(int i = 0; i < 8; i++) {
            // Each display owns six sequences starting at i*6. The sequence id modulo 6 is its
            // phase.
            switch(digitAnims[i].getSequenceId() % 6) {
                case 0:
                case 2:
                case 3:
                    b[i] = true;

                    if(toGroup9[i] < 6) {
                        // Remember the value, so phase 4 can tell whether it changed while that
                        // sequence played.
                        counterLast[i] = toGroup9[i];

                        digitAnims[i].play((i * 6) + 4, 1);
                        b[i] = false;
                    }
                    break;

                case 1:
                    if(digitAnims[i].isFinished()) {
                        if(toGroup9[i] < 6) {
                            digitAnims[i].play((i * 6) + 4, 1);
                        } else {
                            digitAnims[i].play(i * 6, 1);
                        }
                    }
                    break;

                case 4:
                    if(digitAnims[i].isFinished()) {
                        if(toGroup9[i] != counterLast[i]) {
                            digitAnims[i].play((i * 6) + 5, 1);
                            b[i] = false;
                        } else {
                            b[i] = true;

                            if((paletteIndex == 1) && hardMode2) {
                                n = toGroup9[i] - 1;
                            } else {
                                n = toGroup9[i];
                            }

                            drawTextSavedFont(0, "" + n, toGroup10[i][0], toGroup10[i][1], 3);
                        }
                    } else {
                        // The digit appears from the third frame of the reveal sequence onward.
                        if(digitAnims[i].getPosition() >= 2) {
                            if ((paletteIndex == 1) && hardMode2) {
                                n = toGroup9[i] - 1;
                            } else {
                                n = toGroup9[i];
                            }
                            drawTextSavedFont(0, "" + n, toGroup10[i][0], toGroup10[i][1], 3);
                        }
                    }
                    break;

                case 5:
                    if(digitAnims[i].isFinished()) {
                        digitAnims[i].play((i * 6) + 1, randomRange(8, 16));
                        counterLast[i] = toGroup9[i];
                    }
                    break;

                default:
                    break;
            }
        }

        // Values are rerolled at most once per elapsed second.
        if (lastSecond != timeLeft / 1000L) {
            lastSecond = (int) timeLeft / 1000;

            // the chance of showing the target digit grows with the elapsed seconds
            m = 75 * lastSecond / 10;

            for(int i = 0; i < 8; i++) {
                if(b[i] == false) {
                    continue;
                }

                // Values are stored one above the digit they stand for, so targetDigit + 1 is a
                // hit.
                if(toGroup9[i] - 1 != targetDigit) {
                    if(50 > randomRange(0, 100)) {
                        if(randomRange(0, 100) < m) {
                            toGroup9[i] = targetDigit + 1;
                        } else {
                            if((paletteIndex == 1) && hardMode2) {
                                // In the hard palette values start at 2, because the display
                                // subtracts one.
                                toGroup9[i] = randomRange(2, 8);
                            } else {
                                toGroup9[i] = randomRange(1, 8);
                            }
                        }
                    }
                } else {
                    if(10 > randomRange(0, 100)) {
                        toGroup9[i] = randomRange(1, 8);
                    }
                }
            }
        }
    }

    private static void accumulateStats(final int accuracy, final int life, final int talent, final int burden) {
        int n = talent;
        final int[] temp = toGroup13;

        if (talent >= 0) {
            // Talent per mille becomes 8-bit fixed point, so 1000 gives 256. When talent is
            // negative, n keeps the raw value and still feeds the accuracy case below.
            n = (talent << 8) / 1000;
            temp[2] += n;
            temp[3]++;
        }

        if (accuracy >= 0) {
            int value = accuracy;
            if (accuracy == 90 * 256) {
                // Example: talent 1000 and life 3 give ((23040 + 256) >> 2) * 2 = 11648.
                value = (((90 * 256) + n) >> 2) * (life - 1);
            }

            temp[0] += value;
            temp[1]++;
        }
    }

    private static void computeResults(final int progress, final int weapon) {
        int i = 0, n = 0;
        final int[] temp = toGroup13;

        if(temp[1] > 0) {
            i = temp[1];

            if(weapon == 0) {
                // Weapons 0, 1 and 4 add phantom samples to the divisor, which lowers the average:
                // 15 extra for weapon 0 and 10 for 1 or 4.
                i += 15;
            } else if ((weapon == 1) || (weapon == 4)) {
                i += 10;
            }

            final int average = temp[0] / i;

            if (progress == 1) {
                if (hardMode2) {
                    n = average * 6;
                } else {
                    n = average << 3;
                }
            } else if (progress == 2) {
                n = average * 9;
            } else {
                n = average * 10;
            }
        }

        // blend with the previous average kept in slot 8, then drop the 8-bit fraction
        n = n + ((temp[8] << 8) - n) / 10 >> 8;
        n = Math.min(1000, Math.max(0, n));

        temp[9] = n;

        final GameObject player = players[0];
        int b1 = player.stats[17];
        if(temp[3] > 0) {
            // Also (256000 - n + average talent * 100) >> 9, since + and - bind tighter than the
            // shift. Without talent samples the stored stat is kept.
            b1 = 256000 - n + temp[2] * 100 / temp[3] >> 9;
        }

        int b2 = 0;
        if(temp[5] > 0) {
            b2 = (temp[4] * 1000) / temp[5];
        } else {
            b2 = players[0].stats[18];
        }

        int b3 = 0;
        if(temp[7] > 0) {
            b3 = temp[6] / temp[7] >> 8;
        } else {
            b3 = players[0].stats[19];
        }

        final char cheater = code;
        final int status = packColor(b1, b2, b3, rowCount);
        byte[] tmpData = loadRecord();
        final int m = ScreenController.getRecordSlot(cheater);
        final boolean ownCode = cheater == playerCode;
        int k;

        if(ownCode) {
            // the player's own record lives in 98-byte blocks after the slot table
            k = -1;
            // Own records are 98-byte blocks from byte 390 whose code byte sits at offset 35, so
            // the scan starts at 425 and k points back to the block start.
            for (int p = 425; p < tmpData.length; p += 98) {
                if ((char) tmpData[p] == playerCode) {
                    k = p - 35;
                    break;
                }
            }

            if (k == -1) {
                final byte[] previous = tmpData;
                tmpData = new byte[previous.length + 98];
                System.arraycopy(previous, 0, tmpData, 0, previous.length);
                k = previous.length;
                int p = k;
                writeShort(tmpData, p, (short) 0);
                p += 2;
                // Copy the zero just written into the other nine history shorts, so all ten start
                // at 0.
                for (int j = 1; j < 10; j++) {
                    tmpData[p++] = tmpData[k];
                    tmpData[p++] = tmpData[k + 1];
                }
                writeShort(tmpData, k + 20, (short) 1001);
                writeShort(tmpData, k + 22, (short) 1001);
                writeShort(tmpData, k + 24, (short) 0);
                writeInt(tmpData, k + 26, 0);
                writeInt(tmpData, k + 30, 0);
                tmpData[k + 34] = 0;
                tmpData[k + 35] = (byte) playerCode;
                final byte[] bytes = playerName.getBytes();
                tmpData[k + 36] = (byte) bytes.length;
                System.arraycopy(bytes, 0, tmpData, k + 36 + 1, Math.min(bytes.length, 60));
                tmpData[k + 97] = (byte) profileId;
                if (profileId != 99) {
                    ScreenController.registerRecords(tmpData);
                }
            }
        } else {
            // Records for other codes are 35-byte slots starting at byte 0.
            k = 0 + m * 35;
        }

        // Shift the ten history shorts in bytes 0..19 right by one, dropping the oldest, so the
        // new score goes in at offset 0.
        System.arraycopy(tmpData, k, tmpData, k + 2, 18);
        writeShort(tmpData, k, (short) n);
        // record the highest score
        final int a1 = readShort(tmpData, k + 20);
        // 1001 marks an unset high or low. Scores are clamped to 0..1000, so it can never be a
        // real value.
        if((n > a1) || (a1 == 1001)) {
            writeShort(tmpData, k + 20, (short) n);
        }
        // record the lowest score
        final int a2 = readShort(tmpData, k + 22);
        if((n < a2) || (a2 == 1001)) {
            writeShort(tmpData, k + 22, (short) n);
        }
        // record times
        writeShort(tmpData, k + 24, (short) (readShort(tmpData, k + 24) + 1));

        // The flag at offset 34 is what updateRecordFlag scans. The own record with profile 99
        // leaves it untouched.
        if(!ownCode || profileId != 99) {
            tmpData[k + 34] = 1;
            lastSelection = 1;
        }

        // Bytes 350..389 hold ten status ints, newest first. Shifting 36 bytes by 4 drops the
        // oldest.
        System.arraycopy(tmpData, 350, tmpData, 354, 36);
        writeInt(tmpData, 350, status);
        saveRecord("glIKTSlb", tmpData);

        int sum = 0;
        for(i = k; i < k + 20; i += 2) {
            sum += readShort(tmpData, i);
        }

        // Average of the ten history shorts, counting the zeros of a fresh block.
        temp[10] = sum / 10;
    }

    static void updateRecordFlag(final byte[] temp) {
        lastSelection = 2;
        // Offset 34 of each of the ten 35-byte slots in bytes 0..349. Any set flag selects 1, none
        // selects 2.
        for(int i = 34; i < 350; i += 35) {
            if(temp[i] > 0) {
                lastSelection = 1;
                return;
            }
        }
    }

    static String formatLabel(final int level, final int index, final boolean showLevel) {
        int n = 0;
        String t = (showLevel == true) ? formatTenths(level) + " - " : "";

        n = index;
        if (level > 0) {
            // Example: level 250 and index 10 select string 13.
            n += 1 + (level / 100);
        }

        return t + getString2(n);
    }

    static void drawScoreColumn(final int x, int y, final int offset, final int index, final int height, final int step, final int[] temp) {
        // Indexes 5..9 always take the first layout. Indexes 4 and 10 take it only while bit 11 of
        // accumulatedTime is 0, so they alternate every 2048 units.
        final boolean flash = (index >= 4 && index <= 10) && ((index >= 0 && index <= 4 || index == 10) == false || ((accumulatedTime >> 11) & 1) == 0);
        int i = 0, kk = 0;

        try {
            if(flash) {
                kk = (index == 10 ? 5 : 4);
                for (i = 0; i < kk; i++) {
                    drawText(2, getString2(i + 118), x, y, Graphics.BOTTOM | Graphics.LEFT);
                    // Anchor 8 is Graphics.RIGHT, so bars end at offset, centred on the row half a
                    // step above the text baseline.
                    drawCenteredImage(temp[i], offset, y - ((step + 1) >> 1), 8);

                    y += step;
                }
                return;
            }

            kk = 5;
            for (i = 0; i < kk; i++) {
                drawText(2, getString2(i + 123), x, y, Graphics.BOTTOM | Graphics.LEFT);
                drawCenteredImage(temp[i + 5], offset, y - ((step + 1) >> 1), 8);

                y += step;
            }
            return;
        }
        catch(Exception e) {
            return;
        }
    }

    static void drawCenteredImage(final int normalPercent, final int normalX, final int y, final int i) {
        int n = 0, t = 0;
        int x = normalX;
        Sprite sprite = sprites[24];
        n = sprite.getFrameWidth(3);
        if ((i & Graphics.RIGHT) != 0) {
            x -= n;
        } else if ((i & Graphics.HCENTER) != 0) {
            x -= (n >> 1);
        } else {
            // the image will align to the left
        }

        sprite.drawFrame(graphics, 3, x, y);
        // fill only the given share (per mille) of the bar
        t = normalPercent * n / 1000;
        setClip(x, 0, t, 320);
        sprite.drawFrame(graphics, 2, x, y);
        // Resets to the full 240x320 screen, so any clip set by the caller is lost.
        setClip(0, 0, 240, 320);
    }

    private static void startGame() {
        // Key 18, or a touch while not already paused, pauses the game unless phoneState is 27, 29
        // or 31.
        if (!((keyCode == 18 || hasTouch && !paused) && phoneState != 27 && phoneState != 31 && phoneState != 29)) {
            return;
        }

        pausedState = state;
        paused = true;

        state = 26;

        try {
            // If the query throws, the exception is ignored so all channels are still stopped.
            if (SoundEngine.isChannelReady(0) == false) {
                actionSound = -1;
            }
        } catch (Exception e) {
        }

        SoundEngine.stopAllChannels();
        pausedX = 0;
        pausedY = 0;
        pausedTimes = 25;
        pausedHeight = 0;
        pausedSpeed = 2;

        needsRedraw = true;

        clearInput();
    }

    static void resetGame() {
        int i = 0, j = 0;

        resetPanels();
        messageCount = 0;

        for (i = 0; i < 20; i++) {
            stringBuffer[i] = null;
            stringArray[i][0] = 0;
            stringArray[i][1] = 0;
        }

        for(i = 0; i < 4; i++) {
            for(j = 0; j < 8; j++) {
                toGroup16[i][j] = 0;
            }

            toGroup17[i] = false;
            toGroup18[i] = false;
        }

        eventId = 0;
        romIndex = 0;

        if(lastKey > 0) {
            clearRecords();
            lastChoice = -1;
        }

        // initialize all the state of objects
        for (i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].restart();

                if(actionsPlayers[i] != null) {
                    actionsPlayers[i].restart();
                }
            }

            if(i < 3) {
                toGroup78[i] = null;
            }
        }

        if (players[0] != null) {
            // Only player 0 starts active again.
            players[0].active = true;
        }

        turnCount = 0;
        // -1 until reloadLevel sets 0. updateBullets and updateScreen index players with it, so
        // they must not run in between.
        selectedIndex = -1;
    }

    private static String getDecadeLabel(final int level, final boolean showParent) {
        int n = findBestSkill(level);
        String text;

        if(n == 6) {
            text = playerName;
        } else if ((n >= 0) && (n <= 5)) {
            text = getString2(n + 19);
        } else {
            if (n == 7) {
                text = "2000s";
            } else {
                // n = 15 gives "1980s". Only these decade labels get the prefix.
                text = "19" + (n - 7) + "0s";
            }

            if(showParent) {
                text = getString2(441) + " " + text;
            }
        }

        return text;
    }

    private static void reloadLevel(final boolean reloadString) {
        if(reloadString) {
            loadStringSet(statusText2, 2);
        }

        chosenIndex = -1;
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].resetModifiers();
                players[i].active = true;

                players[i].refresh();
            }
        }

        keyUpFlag = false;
        board.highlighted = false;
        // Special stages start with focus on item 1.
        board.focusIndex = isSpecialStage() == false ? 0 : 1;
        hasContinued = false;
        hasPassed = false;

        selectedIndex = 0;
    }

    private static void updateSplash() {
        phoneState = 6;
        if(SoundEngine.getCurrentSoundId() != -1) {
            // Sound 14 is released only once chosenIndex is above zero, which is not the first
            // call after reloadLevel set it to -1.
            if (chosenIndex > 0) {
                SoundEngine.releaseSound(14);
            }

            SoundEngine.stopAll();
        }

        chosenIndex++;

        // Once lastKey drops below zero it stays at -1, and the result is shown on every later
        // call.
        if((-- lastKey) < 0) {
            lastKey = -1;
            showResult(20, (lastChoice < 0) == true ? 80 : 0);
        }
    }

    private static void updateScreen() {
        if(playGesture == 9) {
            // When the owner's frame equals its index, switch to frame index/2 + 8 and play it
            // with -1.
            if(players[selectedIndex].owner.sprite.getFrame() == players[selectedIndex].owner.index) {
                players[selectedIndex].owner.playFrame((players[selectedIndex].owner.index / 2) + 8, -1);
            }
        }

        keyCode = nextPressedKey();
        // Key 5 or an expired cooldown commits playGesture. Any other key only clears input.
        if ((keyCode != -1) || (cooldown2 <= 0)) {
            clearInput();

            if ((keyCode == 5) || (cooldown2 <= 0)) {
                phoneState = playGesture;

                switch(playGesture) {
                    case 9:
                        board.enabled = true;
                        // Gesture 9 waits 200 after a key-up, otherwise 1000.
                        cooldown2 = keyUpFlag ? 200 : 1000;

                        break;
                    default:
                        break;
                }
            }
        }
        // Runs on every call, so for gestures other than 9 the cooldown stays at or below zero and
        // commits each frame.
        cooldown2 -= timeSpan;
    }

}
