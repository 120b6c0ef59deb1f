import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    static int keyCode2;
    static int[] stateStack;
    static int selectedIndex;
    private static boolean pauseRequested;
    static boolean needsRedraw;
    private static boolean vibrateEnabled;
    private static int playerCount;
    private static String statusText2;
    private static boolean paused2;
    private static boolean fireHeld;
    private static byte[] settingsData;
    private static int frameCounter;
    static Sprite[] sprites;
    static Sprite textRenderer;
    private static short[] shortTable;
    static Sprite accentFont;
    static String playerName;
    static int extraLength;
    static SoundEngine bitmapA;
    private static GameObject[] cardEntities;
    static GameObject background;
    private static GameObject selectedObject;
    private static boolean paused;
    private static SoundEngine drawer;
    static SoundEngine highlight;
    static String[] labels;
    static SoundEngine[] arrowCursors;
    private static SoundEngine panelE;
    private static SoundEngine board;
    static SoundEngine coinSprite;
    private static SoundEngine panelH;
    private static SoundEngine panelI;
    static int chosenIndex;
    private static int palette;
    private static int animTimer;
    private static int displaySeconds;
    private static int elapsedTicks;
    static int palette2;
    private static int lastPlayer;
    private static int currentLevel2;
    private static int checksum;
    static int level;
    static int rowCount;
    static byte[] imageData;
    static int progress;
    static int cursor;
    private static String titleText;
    private static int[] data;
    private static byte[] recordData;
    private static String[] menuEntries;
    private static String descriptionText;
    private static int listLength;
    private static int listStart;
    private static int mode;
    private static int currentLevel;
    private static int[] bitMasks;
    static long randomSeed;
    private static int loadStep;
    static Sprite[] cachedBackgrounds;
    private static SoundEngine stateRef;
    private static int rightIndex;
    private static int leftIndex;
    private static int palette3;
    private static int pulseAmplitude;
    static String[] resourceNames;
    private static SoundEngine stateNext;
    private static boolean gameOverFlag;
    private static int[] indexTable;
    private static int[] bitCounts;
    public static ServiceSession connection;
    public static int keyCode;
    private static boolean isLoaded;
    private static int bonusCounter;
    public static Graphics graphics = null;
    static int state;
    private static int canvasWidth = 0;
    private static int canvasHeight = 0;
    static int frameDelta;
    static int frameIndex;
    private static int perspectiveBase = scaleAngle(270);

    private static void updateScreen2()
    {
        try
        {
            // first loading stage
            if(currentLevel < 0 && bonusCounter < 9)
            {
                if(bonusCounter == 0)
                {
                    resetState();
                    releaseSprites(9);
                    cachedBackgrounds = null;
                    palette3 = progress;
                }
                loadSprites(2, bonusCounter);
                drawLoading(bonusCounter, 19, false, true, true);
                bonusCounter++;
                return;
            }
            if(cachedBackgrounds == null)
            {
                Sprite.setLoopCount(1);
                Sprite.setTimeout(1, 60);
                // Slots 0 to 14 hold the built-in level pictures. Slots from 15 onward are filled
                // from the stored record, one per extra level. Clearing this array anywhere
                // restarts the second loading stage at step 9.
                cachedBackgrounds = new Sprite[15 + extraLength];
                gameOverFlag = true;
                bonusCounter = 9;
            }
            // second loading stage: level pictures
            if(gameOverFlag)
            {
                System.gc();
                // This assigns as well as tests. The flag turns false once bonusCounter reaches
                // 20, so this stage ends and later frames skip it until cachedBackgrounds is
                // cleared again.
                if(gameOverFlag = bonusCounter < 20)
                {
                    // Levels split into two kinds: imageData values below 64 and values of 64 or
                    // above. l is 0 or 5 and shifts the picture index to the current kind. Before
                    // any level is chosen, rowCount gives the kind.
                    int l = currentLevel < 0 ? rowCount >= 64 ? 5 : 0 : imageData[currentLevel] >= 64 ? 5 : 0;
                    if(bonusCounter == 9)
                    {
                        byte abyte0[];
                        if((abyte0 = loadRecord("glIKTSepc")) != null)
                        {
                            byte abyte1[] = unpackData(abyte0);
                            int i2 = 15;
                            do
                            {
                                if(i2 >= 15 + extraLength)
                                    break;
                                if((l == 0 ? imageData[i2] < 64 : imageData[i2] >= 64) && cachedBackgrounds[i2] == null)
                                {
                                    cachedBackgrounds[i2] = new Sprite();
                                    // Each slot's frame offset sits in a 4-byte table starting at
                                    // byte 8. Slot 15 reads offset 8 and slot 16 reads offset 12.
                                    cachedBackgrounds[i2].loadFrames(abyte1, readInt(abyte1, (2 + (i2 - 15)) << 2));
                                    cachedBackgrounds[i2].setLoopMode(1);
                                }
                                i2++;
                            } while(true);
                        }
                    } else
                    {
                        // From step 10 onward the index is bonusCounter - 10 + l. Step 10 with l =
                        // 5 loads index 5, and step 19 loads 14.
                        loadImages(null, true, palette3, (bonusCounter - 9) + l - 1);
                    }
                    if(currentLevel < 0)
                        drawLoading(bonusCounter, 19, false, true, true);
                    else
                        drawLoading(bonusCounter - 9, 10, true, false, false);
                    bonusCounter++;
                    return;
                }
            }
            if(currentLevel < 0)
            {
                cursor = 0;
                if(rowCount < 64)
                {
                    // If the remembered value is not found, fall back to the value in
                    // imageData[0].
                    if((leftIndex = findIndexOfValue(rowCount)) < 0)
                        rowCount = leftIndex = imageData[0];
                    rightIndex = 6;
                    currentLevel = leftIndex;
                } else
                {
                    leftIndex = 1;
                    if((rightIndex = findIndexOfValue(rowCount)) < 0)
                        rowCount = rightIndex = imageData[5];
                    currentLevel = rightIndex;
                }
                // 18432 is 72 << 8, and the closing >> 8 drops the same eight fraction bits again.
                // The result is the circle radius that every position below uses, both as the
                // vertical offset of the centre (144 - radius) and as the scale for sine and
                // cosine.
                pulseAmplitude = fixedDivide(18432, cosineValue(toAngle(30))) >> 8;
                selectedIndex = 0;
                needsRedraw = true;
            }
            int k1 = imageData[currentLevel] < 64 ? 1 : 0;
            int ai[];
            (ai = new int[4])[1] = currentLevel;
            ai[0] = -1;
            ai[2] = -1;
            ai[3] = -1;
            ai[0] = findNeighbour(currentLevel, -1);
            ai[2] = findNeighbour(currentLevel, 1);
            if(selectedIndex < 0)
                ai[3] = findNeighbour(ai[2], 1);
            else
            if(selectedIndex > 0)
                ai[3] = findNeighbour(ai[0], -1);
            // leftIndex remembers the last level shown of the kind below 64, and rightIndex the
            // last of the other kind. A change of level only swaps stateRef's picture when it
            // differs from that record.
            if(cachedBackgrounds[currentLevel] == null)
                stateRef = null;
            else
            if(stateRef == null)
            {
                stateRef = new SoundEngine(cachedBackgrounds[currentLevel], 120, 144);
                stateRef.play(0, -1);
            } else
            if(k1 != 0 && leftIndex != currentLevel)
            {
                leftIndex = currentLevel;
                stateRef.setSequence(cachedBackgrounds[currentLevel]);
                stateRef.play(0, -1);
            } else
            if(k1 == 0 && rightIndex != currentLevel)
            {
                rightIndex = currentLevel;
                stateRef.setSequence(cachedBackgrounds[currentLevel]);
                stateRef.play(0, -1);
            }
            drawBackdrop(0, 122, 240, 198);
            sprites[20].draw(graphics, sprites[20].getFrame(k1 != 0 ? 1 : 0), 120, 122);
            setClip(0, 0, 240, 320);
            // neighbouring levels are placed on a circle around the selected one
            int angle = perspectiveBase - toAngle(selectedIndex - 30);
            int i = 120 + (pulseAmplitude * sineValue(angle) >> 8);
            int j = 144 - pulseAmplitude - (pulseAmplitude * cosineValue(angle) >> 8);
            Sprite sprite;
            if((sprite = cachedBackgrounds[ai[0]]) != null)
            {
                if(!isLevelUnlocked(ai[0]))
                    sprites[19].draw(graphics, 0, i, j);
                sprite.draw(graphics, sprite.getFrame(0), i, j);
                if(!isLevelUnlocked(ai[0]))
                    sprites[19].draw(graphics, 1, i, j);
            }
            angle = perspectiveBase - toAngle(selectedIndex + 30);
            i = 120 + (pulseAmplitude * sineValue(angle) >> 8);
            j = 144 - pulseAmplitude - (pulseAmplitude * cosineValue(angle) >> 8);
            if((sprite = cachedBackgrounds[ai[2]]) != null)
            {
                if(!isLevelUnlocked(ai[2]))
                    sprites[19].draw(graphics, 0, i, j);
                sprite.draw(graphics, sprite.getFrame(0), i, j);
                if(!isLevelUnlocked(ai[2]))
                    sprites[19].draw(graphics, 1, i, j);
            }
            if (selectedIndex != 0) {
                // The third neighbour is drawn only while sliding, 60 units away on the side the
                // carousel comes from, so a picture is already in place as it moves in.
                angle = perspectiveBase - toAngle(selectedIndex + 2 * (selectedIndex <= 0 ? 30 : -30));
                int l = 120 + (pulseAmplitude * sineValue(angle) >> 8);
                int i3 = 144 - pulseAmplitude - (pulseAmplitude * cosineValue(angle) >> 8);
                if ((sprite = cachedBackgrounds[ai[3]]) != null) {
                    if (!isLevelUnlocked(ai[3]))
                        sprites[19].draw(graphics, 0, l, i3);
                    sprite.draw(graphics, sprite.getFrame(0), l, i3);
                    if (!isLevelUnlocked(ai[3]))
                        sprites[19].draw(graphics, 1, l, i3);
                }
            }
            if(stateRef != null)
            {
                int l3;
                int j4;
                if(selectedIndex == 0)
                {
                    l3 = 120;
                    j4 = 144;
                    stateRef.setPan(120, 144);
                } else
                {
                    angle = perspectiveBase - toAngle(selectedIndex);
                    l3 = 120 + (pulseAmplitude * sineValue(angle) >> 8);
                    j4 = 144 - pulseAmplitude - (pulseAmplitude * cosineValue(angle) >> 8);
                    stateRef.setPan(l3, j4);
                }
                if(!isLevelUnlocked(currentLevel))
                    sprites[19].draw(graphics, 0, l3, j4);
                stateRef.advance(frameDelta);
                stateRef.render();
                int i5 = stateRef.getSequenceId();
                if(!isLevelUnlocked(currentLevel))
                    sprites[19].draw(graphics, 1, l3, j4);
                // Every 16th frame: a finished one-shot animation returns to looping sequence 0,
                // and an idle one may start a random extra sequence. A draw not below
                // indexTable.length leaves it idle.
                if((frameIndex & 0xf) == 0)
                {
                    if(i5 != 0 && stateRef.isFinished())
                        stateRef.play(0, -1);
                    if(i5 == 0 && (i5 = randomRange(0, indexTable.length + 1)) < indexTable.length)
                        stateRef.play(indexTable[i5], 1);
                }
            }
            if(!isLevelUnlocked(currentLevel))
            {
                String s1 = new String();
                String as[] = new String[3];
                switch(currentLevel)
                {
                case 21: // '\025'
                    s1 = getString2(331);
                    break;

                case 34: // '"'
                    s1 = getString2(332);
                    break;

                case 10: // '\n'
                    s1 = getString2(334);
                    break;

                case 28: // '\034'
                    s1 = getString2(333);
                    break;
                }
                // Only the first two wrapped lines are drawn; a third is dropped.
                splitLines(textRenderer.wrapText(s1, 230), as, 0, '\n');
                drawText(1, as[0], 120, 147, 17);
                drawText(1, as[1], 120, 161, 17);
            }
            int j2 = sprites[21].getFrameWidth(sprites[21].getFrame(4));
            // j3 is the centre of the name area. A frame width of 100 gives 171, and the kind
            // arrows sit 11 pixels on either side.
            int j3 = 121 + (j2 >> 1);
            drawFramed(7, 5, 226, 30);
            drawOption(getString2(51), 120, 21, 3);
            drawBox(23, 221, 194, 40, false, cursor == 1);
            sprites[21].drawFrame(graphics, 2 + (k1 != 0 ? 1 : 0), j3 - 11, 240);
            sprites[21].drawFrame(graphics, 0 + (k1 != 0 ? 0 : 1), j3 + 11, 240);
            drawText(cursor != 1 ? 0 : 1, getString2(52), 33, 241, 6);
            drawBox(23, 180, 194, 40, false, cursor == 0);
            stateNext.play(selectedIndex == 0 ? 4 : 5, -1);
            stateNext.advance(frameDelta >> 1);
            stateNext.render();
            drawText(cursor != 0 ? 0 : 1, getString2(53), 33, 200, 6);
            if(selectedIndex == 0)
            {
                String s2 = null;
                String s;
                // Levels 0 to 4 use text ids 55 to 59, and levels 5 to 14 use 71 to 80 (level 7
                // gives 73). Extra levels use the loaded names and show the player name as well.
                if(currentLevel < 15)
                    s = getString2(currentLevel < 5 ? 55 + currentLevel : 66 + currentLevel);
                else
                {
                    s = resourceNames[currentLevel - 15];
                    s2 = "(" + fitText(textRenderer, playerName, 226, true) + ")";
                }
                if(s != null)
                {
                    drawText(k1 == 0 ? 3 : 2, fitText(textRenderer, s, j2 - 2, true), j3, 200, 3);
                    if(s2 != null)
                        drawText(k1 != 0 ? 2 : 3, s2, 120, 43, 17);
                }
            }
            drawBox(23, 262, 194, 40, false, cursor == 2);
            drawText(cursor != 2 ? 0 : 1, getString2(54), 33, 282, 6);
            sprites[31].draw(graphics, 0 + palette3, 159, 281);
            int k2 = cursor == 1 ? 241 : cursor == 0 ? 200 : 282;
            arrowCursors[2].setPan(22, k2);
            arrowCursors[3].setPan(217, k2);
            arrowCursors[0].setPan(120, 180);
            arrowCursors[1].setPan(120, 301);
            arrowCursors[0].setPan(135, 317);
            arrowCursors[1].setPan(105, 301);
            // The left selector is -1 while the level is locked.
            setSelectionIndices(!isLevelUnlocked(currentLevel) ? -1 : 1, 2);
            drawSelectors();
            needsRedraw = false;
            int k3 = cursor == 0 ? 221 : cursor == 1 ? 180 : 262;
            drawBackdrop(0, k3, 23, 40);
            drawBackdrop(217, k3, 23, 40);
            arrowCursors[2].advance(frameDelta >> 1);
            arrowCursors[2].render();
            arrowCursors[3].advance(frameDelta >> 1);
            arrowCursors[3].render();
            arrowCursors[0].advance(frameDelta >> 1);
            arrowCursors[0].render();
            arrowCursors[1].advance(frameDelta >> 1);
            arrowCursors[1].render();
            if((keyCode = nextPressedKey()) != -1)
            {
                if(keyCode == 1)
                {
                    if(cursor > 0)
                        cursor--;
                } else
                if(keyCode == 2)
                {
                    if(cursor < 2)
                        cursor++;
                } else
                if(keyCode == 3 || keyCode == 4)
                {
                    // Switch to the other kind of level, returning to the one last shown there.
                    // The decrement makes that index differ from currentLevel, so on the next
                    // frame the branch above rebinds stateRef to the new picture. Clearing the
                    // array makes the pictures of the new kind load.
                    if(cursor == 1)
                    {
                        cachedBackgrounds = null;
                        if(k1 != 0)
                        {
                            currentLevel = rightIndex;
                            rightIndex--;
                        } else
                        {
                            currentLevel = leftIndex;
                            leftIndex--;
                        }
                    } else
                    if(cursor == 0)
                    {
                        int l2 = keyCode != 3 ? 1 : -1;
                        currentLevel = findNeighbour(currentLevel, l2);
                        // Move one level and start the slide from 30 (or -30), which decays back
                        // to 0 below.
                        selectedIndex = 30 * l2;
                    } else
                    {
                        // Cycles through 0, 1, 2. Key 4 adds 1; key 3 adds 2, which steps back one
                        // modulo 3, so 0 becomes 2.
                        palette3 = (palette3 + (keyCode != 3 ? 1 : 2)) % 3;
                        for(int k4 = 0; k4 < cachedBackgrounds.length; k4++)
                            if(cachedBackgrounds[k4] != null)
                                cachedBackgrounds[k4].setPalette(palette3);

                    }
                } else if ((keyCode == 5 || keyCode == 18) && isLevelUnlocked(currentLevel)) {
                    // start the chosen level
                    pushStatus(3);
                    sprites[9] = null;
                    // The chosen picture must be taken before the array is cleared on the next
                    // line, or it would be lost with the others.
                    sprites[9] = cachedBackgrounds[currentLevel];
                    cachedBackgrounds = null;
                    releaseSprites(6);
                    // rowCount keeps the chosen level's value, so that findIndexOfValue can find
                    // the same level again when this screen reopens. progress keeps the palette,
                    // which the first loading step copies back into palette3.
                    rowCount = imageData[currentLevel];
                    progress = palette3;
                    prepareLevel();
                    if (connection != null && connection.getPlayerName() != null && connection.getPlayerName().length() > 0)
                        labels[0] = connection.getPlayerName();
                    else if (currentLevel < 15)
                        labels[0] = getString2(currentLevel < 5 ? 55 + currentLevel : 66 + currentLevel);
                    else
                        labels[0] = resourceNames[currentLevel - 15];
                    loadStep = 0;
                    state = 44;
                } else if (keyCode == 5 || keyCode == 18) {
                    pushStatus(2);
                } else if (keyCode == 19) {
                    closeStream();
                    releaseSprites(2);
                    // Resetting the step counter makes the whole loading sequence run again the
                    // next time this screen is entered.
                    bonusCounter = 0;
                    state = 43;
                    cursor = 0;
                }
                needsRedraw = true;
                clearInput();
            }
            if(selectedIndex != 0)
            {
                // Slide speed is 30 units per 300 of frameDelta. With frameDelta 50, the step is
                // 5, so a slide of 30 takes 6 frames.
                int k4 = (frameDelta * 30) / 300;
                if(selectedIndex > 0)
                    selectedIndex = Math.max(0, selectedIndex - k4);
                else
                    selectedIndex = Math.min(0, selectedIndex + k4);
                needsRedraw = true;
            }
        }
        catch(Exception exception)
        {
            // Any failure ends only this frame; the next call runs the same step again.
            return;
        }
    }

    // Steps from the given level in the given direction, wrapping around,
    // to the next level of the same kind.
    private static int findNeighbour(int i, int j)
    {
        // The walk always stops, at the latest back on i itself, so a level with no other level of
        // its kind returns i. The index wraps past both ends.
        int k = imageData[i] < 64 ? 0 : 1;
        int l = i;
        do
        {
            if((l += j) < 0)
                l = imageData.length - 1;
            if(l >= imageData.length)
                l = 0;
        } while(k != (imageData[l] < 64 ? 0 : 1));
        return l;
    }

    /**
     * Counts the set bits among the low 20 of each of the five masks. A mask of 0b1011 gives 3.
     */
    private static void countBits()
    {
        bitCounts = new int[5];
        for (int i = 0; i < 5; i++) {
            int j = 0;

            for (int k = 0; k < 20; k++) {
                if (((bitMasks[i] >> k) & 1) != 0) {
                    j++;
                }
            }

            bitCounts[i] = j;
        }

    }

    private static void initMenu()
    {
        menuEntries = new String[5];
        cursor = listStart;
        // Start 49 makes a one-entry list; any other start gives a block of 7 entries.
        listLength = listStart + (cursor == 49 ? 1 : 7);
        loadMenuEntries();
    }

    
    private static void loadMenuEntries()
    {
        needsRedraw = true;
        // The five visible rows start at cursor - 2, clamped to the list. With start 7, length 14
        // and cursor 12: max(7, 10) = 10, then min(10, 9) = 9, so rows 9 to 13 show.
        int i = listStart == 49 ? listStart : Math.min(Math.max(listStart, cursor - 2), listLength - 5);
        for(int j = 0; j < 5; j++)
            if(j < 50)
                menuEntries[j] = scenarioName(i + j);

        // Entries past 49 get a placeholder text instead of a stored description.
        descriptionText = cursor > 49 ? "Description  " + cursor : loadRecord2(getString2(cursor + 269), 1);
        new StringBuffer().append(" subMenuSelection ").append(cursor).append("  scenarioMenuStart ").append(listStart);
    }

    private static void drawMenu()
    {
        panelE.play(6, -1);
        if(needsRedraw)
        {
            new StringBuffer().append(" subMenuSelection ").append(cursor).append("  scenarioMenuStart ").append(listStart);
            frameCounter = 0;
            drawPanelPair(4, 61, 232, 130);
            drawOption(titleText, 120, 8, 17);
            int k;
            // listStart / 7 is the group number. The remaining-count message shows only for groups
            // 0 to 6 while fewer than 5 of their bits are set.
            if ((k = 5 - countGroupBits((listStart / 7))) > 0 && (listStart / 7) < 7) {
                drawText(0, getString2(352) + "" + k + " " + getString2(353), 120, 36, 17);
                drawText(0, getString2(354), 120, 51, 17);
            }
            int i = listStart == 49 ? listStart : Math.min(Math.max(listStart, cursor - 2), listLength - 5);
            int j = 0;
            for(int j1 = i; j1 < 50 && j < 5; j++)
            {
                graphics.setColor(4204448);
                if(cursor == j1)
                {
                    textRenderer.setText(menuEntries[j]);
                    graphics.setColor(4204448);
                    fillRect(11, (90 + (j * 20)) - 3 + 2, 218, 12);
                }
                drawText(cursor == j1 ? 1 : 0, menuEntries[j], 60, 90 + j * 20, 20);
                // Mask bits 1 to 3 each pick a marker icon. panelE is drawn in place of any bit
                // that is not set.
                if(isMaskBitSet(j1, 1))
                {
                    board.setPan(12, 90 + j * 20);
                    board.render();
                } else{
                    panelE.setPan(12, 90 + j * 20);
                    panelE.render();
                }
                if(isMaskBitSet(j1, 2))
                {
                    coinSprite.setPan(26, 90 + j * 20);
                    coinSprite.render();
                } else{
                    panelE.setPan(26, 90 + j * 20);
                    panelE.render();
                }
                if(isMaskBitSet(j1, 3)){
                    panelH.setPan(40, 90 + j * 20);
                    panelH.render();
                } else{
                    panelE.setPan(40, 90 + j * 20);
                    panelE.render();
                }
                j1++;
            }

            needsRedraw = false;
        }
        drawBackdrop(0, 192, 240, 390);
        setClip(0, 230, 240, 74);
        // the description and the button legend scroll in turn
        if((frameCounter += frameDelta) >= 12000)
            frameCounter = 0;
        if(frameCounter <= 3000)
            drawDescription(238);
        else
        if(frameCounter <= 6000)
        {
            long l = frameCounter - 3000;
            drawDescription(238 - (int)((l * 74L) / 3000L));
            drawButtons((238 - (int)((l * 74L) / 3000L)) + 74);
        } else
        if(frameCounter <= 9000)
            drawButtons(238);
        else
        if(frameCounter <= 12000)
        {
            long l1 = frameCounter - 9000;
            drawButtons(238 - (int)((l1 * 74L) / 3000L));
            drawDescription((238 - (int)((l1 * 74L) / 3000L)) + 74);
        }
        arrowCursors[0].setPan(140, 217);
        arrowCursors[1].setPan(100, 196);
        if(cursor - listStart > 2 || ((cursor - listStart < 5 && listStart != 50)))
            drawArrow(101);
        if(cursor - listStart > 2)
        {
            arrowCursors[0].render();
            arrowCursors[0].advance(frameDelta >> 1);
        }
        if (cursor - listStart < 5 && listStart != 50 && 50 - listStart > 1)
        {
            arrowCursors[1].render();
            arrowCursors[1].advance(frameDelta >> 1);
        }
        board.advance(frameDelta);
        coinSprite.advance(frameDelta);
        panelH.advance(frameDelta);
        setClip(0, canvasHeight - 20, canvasWidth, 20);
        setSelectionIndices(0, 2);
        drawSelectors();
    }

    private static void drawDescription(int i)
    {
        String as[] = new String[5];
        textRenderer.setText(descriptionText);
        // The wrapped text is stored back into descriptionText, so later calls wrap text that
        // already holds line breaks. Only three of the lines are drawn.
        splitLines(descriptionText = textRenderer.wrapText(descriptionText, 210), as, 0, '\n');
        for(int k = 0; k < 3; k++)
            drawText(0, as[k], 120, i + k * 15, 17);

    }

    private static void drawButtons(int i)
    {
        drawText(0, getString2(46) + " " + getString2(50), 61, i, 4);
        board.setPan(26, i);
        board.render();
        drawText(0, getString2(47) + " " + getString2(50), 61, i + 20, 4);
        coinSprite.setPan(26, i + 20);
        coinSprite.render();
        drawText(0, getString2(48) + " " + getString2(50), 61, i + 40, 4);
        panelH.setPan(26, i + 40);
        panelH.render();
    }

    private static String scenarioName(int i)
    {
        if(i <= 49)
            return loadRecord2(getString2(269 + i), 0);
        else
            return "Scenario " + i;
    }

    private static void drawArrow(int i)
    {
        if(i == 1)
            drawBackdrop(108, 196, 24, 23);
        else if(i == 0)
            drawBackdrop(108, 34, 24, 23);
        else
            drawBackdrop(90, 196, 60, 23);
    }

    private static void drawOptions(int i)
    {
        if(i == 1)
            drawPanelPair(17, 61, 207, 220);
        drawStatusPanel(220);
        drawOption(getString2(i != 1 ? 642 : 345), 120, 15, 17);
        int j = 87;
        String as[] = new String[17];
        int k = 0;
        int ai[] = new int[4];
        drawer.setPan(58, 232);
        // each paragraph start is remembered so that a gap can be left before it
        ai[0] = k = splitLines(textRenderer.wrapText(getString2(i != 1 ? 643 : 346), 175), as, k, '\n');
        ai[1] = k = splitLines(textRenderer.wrapText(getString2(i != 1 ? 644 : 347), 175), as, k, '\n');
        ai[2] = k = splitLines(textRenderer.wrapText(getString2(i != 1 ? 645 : 348), 175), as, k, '\n');
        ai[3] = k = splitLines(textRenderer.wrapText(getString2(i != 1 ? 646 : 349), 175), as, k, '\n');
        k = splitLines(textRenderer.wrapText(getString2(i != 1 ? 648 : 351), 175), as, k, '\n');
        for(int l = 0; l < k; l++)
        {
            if(l == ai[0] || l == ai[1] || l == ai[2] || l == ai[3])
                j += 15;
            drawText(0, as[l], 120, j + l * 15, 17);
        }

        drawer.render();
    }

    private static void saveSettings()
    {
        byte abyte0[];
        (abyte0 = new byte[3])[0] = (byte)playerCount;
        abyte0[1] = (byte)SoundEngine.volume;
        abyte0[2] = (byte)(fireHeld ? 1 : 0);
        storeSound("glIKTS", abyte0);
    }

    private static void resetSettings()
    {
        playerCount = 0;
        paused2 = true;
        isLoaded = false;
        fireHeld = true;
        setBackgroundColor(100);
        // The defaults are written to storage at once, not only set in memory.
        saveSettings();
    }

    static byte[] loadScoreTable()
    {
        byte abyte0[];
        if((abyte0 = loadRecord("glIKTSlb")) == null)
            abyte0 = createDefaultRecord();
        return abyte0;
    }

    // Ten 35-byte entries followed by ten 4-byte values.
    private static byte[] createDefaultRecord()
    {
        byte abyte0[];
        // This zero short must be written first, because the loop copies bytes 0 and 1 into the
        // first 20 bytes of every entry.
        writeShort(abyte0 = new byte[390], 0, (short)0);
        for(int j = 0; j < 350; j += 35)
        {
            int l = j;
            for(int k = 0; k < 10; k++)
            {
                abyte0[l++] = abyte0[0];
                abyte0[l++] = abyte0[1];
            }
            // Each entry after its 20 name bytes: two shorts of 1001, a short 0, two ints 0, and a
            // zero byte, ending at byte 34.
            writeShort(abyte0, j + 20, (short)1001);
            writeShort(abyte0, j + 22, (short)1001);
            writeShort(abyte0, j + 24, (short)0);
            writeInt(abyte0, j + 26, 0);
            writeInt(abyte0, j + 30, 0);
            abyte0[j + 34] = 0;
        }
        // The value at byte 350 is copied into the nine slots from 354 to 386, so all ten trailing
        // values match.
        writeInt(abyte0, 350, computeRecordValue(500, 330, 330, rowCount));
        for(int i = 354; i < 390; i += 4)
        {
            abyte0[i] = abyte0[350];
            abyte0[i + 1] = abyte0[351];
            abyte0[i + 2] = abyte0[352];
            abyte0[i + 3] = abyte0[353];
        }
        return abyte0;
    }

}
