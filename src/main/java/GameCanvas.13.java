import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int FRAME_THRESHOLD = 120;

    private static final int BUFFER_SIZE = 10;

    static int frameLimit;
    static int[] stateStack;
    static int[] keyCodeBuffer;
    static int scrolledRows;
    private static boolean needsRedraw;
    static boolean killed;
    private static Image cachedImage;
    private static Image backgroundImage;
    private static int frameCounter;
    private static String highScoresText;
    private static boolean initialized;
    private static byte[] resourceData;
    private static int loadCounter;
    private static int loadTotal;
    static Sprite[] sprites;
    static Sprite textFont;
    static Sprite optionFont;
    static Sprite localizedFont;
    static String titleText;
    private static int menuTimer;
    static int extraLength;
    static Animation iconAnimation;
    private static int loadStep;
    static GameObject[] objects;
    private static GameObject[] effectObjects;
    private static GameObject controller;
    private static GameObject[] handObjects;
    private static Animation backgroundAnimation;
    static Animation effectAnimation;
    static String[] objectLabels;
    private static Animation selectorAnimation;
    private static Animation idleAnimation;
    private static int hintTimer;
    static int gameMode;
    private static int menuSelection;
    private static int game_difficulty;
    private static int menuOffset;
    static char gameLanguage;
    static int cardCount;
    private static int[] scores;
    private static String dialogText;
    private static String secondaryText;
    private static String infoText;
    private static int savedFontIndex;
    private static int cardState;
    static long timestamp;
    private static String messageText;
    private static String[] messageLines;
    private static String[] tipLines;
    private static int[] cardIndices;
    private static Image creditsImage;
    private static Graphics creditsGraphics;
    private static int headerRows;
    private static int visibleRows;
    static final byte[][] menuTable;
    static Sprite[] cardSprites;
    static final char[][] charTable;
    public static int lastKeyCode;
    public static Graphics graphics = null;
    static int frameCount;
    static MIDlet midlet;
    static int frameDelta;

    /**
     * Formats a value given in tenths as a decimal string, e.g. 5 as "0.5" and 123 as "12.3".
     */
    static String formatTenths(int game_level) {
        String formatted;
        // Negative values are not special-cased. 0 gives "0.0" and 7 gives "0.7".
        if ((formatted = Integer.toString(game_level)).length() == 1) {
            return "0."
                    + formatted;
        }
        return formatted
                .substring(0, formatted.length() - 1) + "."
                + formatted.charAt(formatted.length() - 1);
    }

    /**
     * Draws text with the given font; a trailing '@' is shown as '?'.
     */
    static void drawText(
            int game_currentPage,
            String dialog_text,
            int x,
            int image_percentage,
            int image_c) {
        // A lone "@" is drawn unchanged; only longer texts get the replacement.
        if (dialog_text != null
                && dialog_text.length() > 1
                && dialog_text.charAt(dialog_text.length() - 1) == '@') {
            dialog_text =
                    dialog_text.substring(0, dialog_text.length() - 1)
                            + "?";
        }
        textFont.setFontIndex(game_currentPage);
        textFont.drawString(graphics, dialog_text, x, image_percentage, image_c);
    }

    /**
     * Draws a text consisting of two halves separated by '5' with the icon
     * animation between them, or centred plain text when there is no separator.
     */
    static void drawTitledItem(
            int game_currentPage,
            String dialog_text,
            int x,
            int image_percentage,
            int image_c,
            boolean b1,
            boolean boo) {
        int game_titleSeparatorPos;
        if ((game_titleSeparatorPos = dialog_text.indexOf('5')) >= 0) {
            if (b1) {
                String dialog_title = dialog_text.substring(0, game_titleSeparatorPos);
                textFont.setText(dialog_title);
                int titleWidth;
                // The first value comes from getFontHeight after setText(title), taken as the
                // title's width. Adding the width of icon frame 6 gives the offset of the second
                // half.
                int number = (titleWidth = Sprite.getFontHeight())
                        + iconAnimation.getSequence().getFrameWidth(6);
                String dialog_text2 = dialog_text.substring(game_titleSeparatorPos + 1);
                textFont.setText(dialog_text2);
                // Centres title, icon and second half around x 120; the x argument is not used on
                // this path. A 40-wide title, 20-wide icon and 60-wide second half give a start of
                // 60, so the second half starts at 120.
                int number2 =
                        FRAME_THRESHOLD
                                - (number + Sprite.getFontHeight()
                                >> 1);
                textFont.setFontIndex(game_currentPage);
                textFont.drawString(
                        graphics,
                        dialog_title,
                        number2,
                        image_percentage,
                        36);
                // Anchor 36 is BOTTOM|LEFT, so both halves sit on the same baseline at y.
                textFont.drawString(
                        graphics,
                        dialog_text2,
                        number2 + number,
                        image_percentage,
                        36);
                iconAnimation.play(3, -1);
                // The icon sits right after the title, raised by its own frame height so its
                // bottom meets the text baseline.
                iconAnimation.setPan(
                        number2 + titleWidth,
                        image_percentage - iconAnimation.getSequence().getFrameHeight(6));
            }
            // Restores the background over the icon's previous position before it is rendered
            // again, so earlier frames do not smear. The animation advances even when b1 is false.
            if (boo) {
                Sprite sequence = iconAnimation.getSequence();
                restoreBackground(
                        iconAnimation.pan,
                        iconAnimation.gain,
                        sequence.getFrameWidth(6),
                        sequence.getFrameHeight(6));
            }
            iconAnimation.render();
            iconAnimation.advance(frameDelta);
            return;
        }
        textFont.setFontIndex(game_currentPage);
        textFont.drawString(graphics, dialog_text, 120, image_percentage, 33);
    }

    /**
     * Draws an option label in upper case, shifting some labels vertically.
     */
    static void drawOption(
            String game_language,
            int game_level,
            int y,
            int image_percentage) {
        String game_language2;
        // Matching is done on the upper-cased label, so the lists below are case-insensitive.
        game_language2 = game_language.toUpperCase();
        if (game_language2.equals("PAUSE")) {
            y += 8;
        }
        if (game_language2.indexOf("STARTIN") != -1) {
            y += 8;
        }
        if (game_language2.indexOf("VIBRATION") != -1
                || game_language2.equals("ARE YOU SURE?")) {
            // these labels keep their position
        } else if (game_language2.equals("1990$")
                || game_language2.equals("2000$")
                || game_language2.equals("ROCK")
                || game_language2.equals("EASY LISTENING")
                || game_language2.equals("POP")
                || game_language2.equals("DANCE")
                || game_language2.equals("R&B/HIP-HOP")
                || game_language2.equals("SHUFFLE")
                || game_language2.equals("1970$")
                || game_language2.equals("1980$")
                || game_language2.equals("R&B/RAP")
                || game_language2.equals("SOFT ROCK")
                || game_language2.equals("OVERALL")) {
            y -= 4;
        }
        optionFont.drawString(graphics, game_language2, game_level, y, image_percentage);
    }

    /**
     * Draws text with the saved font index; the font argument is ignored.
     */
    static void drawTextSavedFont(int game_currentPage, String dialog_text, int x, int image_percentage, int image_c) {
        int game_savedFont;
        game_savedFont = savedFontIndex;
        textFont.setFontIndex(game_savedFont);
        textFont.drawString(graphics, dialog_text, x, image_percentage, image_c);
    }

    /**
     * Draws text with the localized font; languages 'a' and 'e' always use font 1.
     */
    static void drawLocalizedText(int game_currentPage, String dialog_text, int x, int image_percentage, int image_c) {
        if (gameLanguage == 'a' || gameLanguage == 'e') {
            game_currentPage = 1;
        }
        localizedFont.setFontIndex(game_currentPage);
        localizedFont.drawString(graphics, dialog_text, x, image_percentage, image_c);
    }

    /**
     * Draws the label of an object below it, kept inside the screen.
     */
    private static void drawObjectLabel(int index, boolean shifted, boolean shiftUp) {
        // A missing object or an out-of-range index only skips the label.
        try {
            String label;
            if ((label = objectLabels[index]) != null) {
                textFont.setText(label);
                int halfWidth = Sprite.getFontHeight() + 1 >> 1;
                int labelX;
                // Keeps the label inside x 5 to 235. If the label is wider than 230, the left
                // clamp wins and the right side overflows.
                if ((labelX = objects[index].screenX) + halfWidth > 235) {
                    labelX = 235 - halfWidth;
                }
                if (labelX - halfWidth < 5) {
                    labelX = halfWidth + 5;
                }
                drawTextSavedFont(0, label, labelX, 285 + (shifted ? shiftUp ? -8 : 8 : 0), 33);
            }
        } catch (Exception ignored) {
            // labels are optional
        }
    }

    private static void drawSelectorAt(int x, int y) {
        selectorAnimation.play(3, -1);
        selectorAnimation.setPan(x, y);
        selectorAnimation.render();
    }

    private static void showDialogPanel() {
        iconAnimation.play(3, -1);
        iconAnimation.setPan(200, 100);
        iconAnimation.render();
        iconAnimation.advance(frameDelta);
    }

    private static void drawStandardPanels() {
        // Order matters: the body panel restores the whole background first, and the header is
        // drawn after it without restoring, so the body is not erased.
        drawPanel(17, 61, 207, 130, false);
        drawPanel(17, 5, 207, 30, true);
    }

    private static void drawPanelWithHeader(int x, int y, int width, int height) {
        drawPanel(x, y, width, height, false);
        drawPanel(17, 5, 207, 30, true);
    }

    private static void drawPanelsOfHeight(int height) {
        drawFramedPanel(17, 61, 207, height, false, false);
        drawFramedPanel(17, 5, 207, 30, false, false);
    }

    /**
     * Draws a panel; the background is restored first unless keepBackground is set.
     */
    private static void drawPanel(int x, int y, int width, int height, boolean keepBackground) {
        drawFramedPanel(x, y, width, height, !keepBackground, false);
    }

    static void drawPlainPanel(int x, int y, int width, int height) {
        drawFramedPanel(x, y, width, height, false, false);
    }

    static void drawFramedPanel(int x, int y, int width, int height, boolean restore, boolean highlighted) {
        if (restore) {
            restoreBackground(0, 0, 240, 320);
        }
        // Layers: black base, blue rings at insets 1 and 3, white ring at inset 2, and fill from
        // inset 5. Inset 4 stays black.
        graphics.setColor(0);
        fillRect(x, y, width, height);
        graphics.setColor(24816);
        drawRect(x + 1, y + 1, width - 3, height - 3);
        drawRect(x + 3, y + 3, width - 7, height - 7);
        graphics.setColor(16777215);
        drawRect(x + 2, y + 2, width - 5, height - 5);
        int fillColor = highlighted ? 11959295 : 6831328;
        graphics.setColor(fillColor);
        fillRect(x + 5, y + 5, width - 10, height - 10);
    }

    /**
     * Redraws the background image inside the given area.
     */
    static void restoreBackground(
            int image_leftX,
            int image_y,
            int image_width,
            int image_height) {
        setClip(
                image_leftX,
                image_y,
                image_width,
                image_height);
        // The clip limits the full-screen image to the given area. The clip is reset to the
        // 240x320 screen afterwards.
        drawImage(backgroundImage, 0, 0);
        setClip(0, 0, 240, 320);
    }

    /**
     * Loads a new random pair of cards and places the hands off screen.
     */
    private static void initCards() {
        if (handObjects[0] == null
                || handObjects[2] == null) {
            int[] handPosition = {0, -59, 300};
            handObjects[0] = GameObject.create(3, sprites[18], handPosition);
            handObjects[2] = GameObject.create(3, sprites[18], handPosition);
        }
        releaseCards();
        int[] order = {0, 1};
        Sprite.setLoadMode(1);
        Sprite.setLoadDelay(1, 60);
        // cardSprites must be filled again by loadImages before the objects below index it.
        cardSprites = null;
        int[] indices = cardIndices = buildSkillIndex(cardCount, 5, false, false);
        int preserveCount = randomRange(0, 3);
        // Every index from buildSkillIndex must be below 15 + extraLength, or marking it throws.
        boolean[] used = new boolean[15 + extraLength];
        for (int n = indices.length - 1; n >= 0; n--) {
            used[indices[n]] = true;
        }
        loadImages(used, true, preserveCount, -1);
        fillRandomIndices(0, 5, order);
        int[] cardPosition = {0, -59, 300};
        objects[0] = GameObject.create(3, cardSprites[cardIndices[order[0]]], cardPosition);
        objects[1] = GameObject.create(3, cardSprites[cardIndices[order[1]]], cardPosition);
        objects[0].active = true;
        objects[1].active = true;
        handObjects[0].active = true;
        handObjects[2].active = true;
    }

    public static void resetCards() {
        releaseCards();
        cardIndices = null;
        // 8 makes the next updateCards call build a new pair.
        cardState = 8;
    }

    private static void releaseCards() {
        if (objects[0] != null) {
            objects[0].unlink();
            objects[0] = null;
        }
        if (objects[1] != null) {
            objects[1].unlink();
            objects[1] = null;
        }
    }

    /**
     * Advances the card animation state machine and draws cards and hands.
     */
    public static void updateCards() {
        if (objects[0] != null && objects[1] != null && handObjects[0] != null && handObjects[2] != null) {
            objects[1].playFrame(13, -1);
            objects[0].playFrame(13, -1);
            // Cycle: 1 and 2 move the hands onto each card, 3 waits, 4 and 5 move them away, and 5
            // loads a new pair. States 6 and 7 slide a hand in and return to 0. State 8 requests a
            // fresh pair.
            switch (cardState) {
                case 0: {
                    int cardInterval;
                    // A draw of 0 or 1 starts a deal, 2 and 3 start the two slides, and anything
                    // else stays idle.
                    if ((cardInterval = randomRange(0, 100)) < 2) {
                        stopPiece(handObjects[0]);
                        stopPiece(handObjects[2]);
                        if (objects[0] != null) {
                            objects[0].playFrame(13, -1);
                        }
                        cardState = 1;
                        break;
                    }
                    if (cardInterval == 2) {
                        stopPiece(handObjects[0]);
                        stopPiece(handObjects[2]);
                        cardState = 6;
                        break;
                    }
                    if (cardInterval == 3) {
                        stopPiece(handObjects[0]);
                        stopPiece(handObjects[2]);
                        cardState = 7;
                    }
                    break;
                }
                case 1:
                    animateShot(handObjects[0], objects[0], true, 180, 300);
                    if (isPieceDone(handObjects[0])) {
                        objects[1].playFrame(13, -1);
                        cardState = 2;
                    }
                    break;
                case 2:
                    animateShot(handObjects[2], objects[1], true, 60, 300);
                    if (isPieceDone(handObjects[2])) {
                        cardState = 3;
                    }
                    break;
                case 3:
                    if (randomRange(0, 100) < 5) {
                        cardState = 4;
                        stopPiece(handObjects[0]);
                        stopPiece(handObjects[2]);
                    }
                    break;
                case 4:
                    animateShot(handObjects[0], objects[0], true, 299, 300);
                    if (isPieceDone(handObjects[0])) {
                        cardState = 5;
                    }
                    break;
                case 5:
                    animateShot(handObjects[2], objects[1], false, -59, 300);
                    if (isPieceDone(handObjects[2])) {
                        cardState = 0;
                        initCards();
                    }
                    break;
                case 6:
                    slideIn(handObjects[2], true);
                    if (isPieceDone(handObjects[2])) {
                        cardState = 0;
                    }
                    break;
                case 7:
                    slideIn(handObjects[2], false);
                    if (isPieceDone(handObjects[2])) {
                        cardState = 0;
                    }
                    break;
                case 8:
                    initCards();
                    cardState = 0;
                    break;
                default:
                    break;
            }
            // In state 0 nothing is drawn by this method; cards and hands appear only while an
            // animation runs. Card 0 is always shown with frame 2.
            if (cardState != 0) {
                objects[0].active = true;
                objects[1].active = true;
                objects[0].sprite.setFrame(2);
                objects[0].tick();
                objects[0].draw();
                objects[1].tick();
                objects[1].draw();
                handObjects[0].tick();
                handObjects[0].draw();
                handObjects[2].tick();
                handObjects[2].draw();
            }
            return;
        }
        // If any card or hand is missing, the pair is rebuilt and nothing is drawn this frame.
        initCards();
    }

    /**
     * Draws the reel of the controller object down to the given height.
     */
    private static void drawReel(int reel_state, int image_y) {
        setClip(0, 120, 240, 200);
        switch (reel_state) {
            case 1:
            case 2: {
                controller.sprite.getSequence().drawFrame(graphics, 34, controller.screenX, image_y);
                // Frame 35 is tiled upward from 57 above image_y until it passes the top. Its
                // height must be positive for the loop to end.
                for (int reel_currentLoopY = image_y - 57;
                     reel_currentLoopY > 0;
                     reel_currentLoopY -= controller.sprite.getSequence().getFrameHeight(35)) {
                    controller.sprite.getSequence().drawFrame(graphics, 35, controller.screenX, reel_currentLoopY);
                }
                controller.sprite.getSequence().drawFrame(
                        graphics,
                        31,
                        controller.screenX,
                        image_y);
            }
            break;
            case 3: {
                controller.sprite.getSequence().drawFrame(graphics, 34, controller.screenX, image_y);
                for (int loopY = image_y - 57;
                     loopY > 0;
                     loopY -= controller.sprite.getSequence().getFrameHeight(35)) {
                    controller.sprite.getSequence().drawFrame(graphics, 35, controller.screenX, loopY);
                }
                // The controller becomes active once it is more than 100 pixels below the reel
                // end.
                if (controller.screenY - image_y > 100) {
                    controller.active = true;
                }
                controller.sprite.getSequence().drawFrame(graphics,
                        0,
                        controller.screenX,
                        controller.screenY);
            }
            break;
            default:
                break;
        }
        setClip(0, 0, 240, 320);
    }

    /**
     * Draws the scrolling text list; rows are rendered into an off-screen
     * buffer of 12 rows that wraps around while scrolling.
     */
    private static void drawSongList() {
        drawPanelWithHeader(17, 61, 207, 180);
        drawOption(getLocalizedString(1), 120, (needsRedraw ? 70 : 0) + 15, 17);
        Graphics game_g2 = graphics;
        // Row rendering goes to the off-screen buffer. The screen Graphics must be put back before
        // the buffer is drawn to the screen.
        graphics = creditsGraphics;
        // A negative row count marks the buffer as missing. It is rebuilt here and filled with the
        // list background colour.
        if (visibleRows < 0) {
            visibleRows = 0;
            headerRows = 0;
            graphics = creditsGraphics = (creditsImage = Image.createImage(195,
                    192)).getGraphics();
            graphics.setColor(6831328);
            // rows is the number of whole 16-pixel rows scrolled so far; the loop below renders
            // only the rows between the last pass and this one, so each row is drawn into the
            // buffer once.
            fillRect(0,
                    0,
                    195,
                    192);
        }
        headerRows = scrolledRows / 16;
        for (int row = 0; row < headerRows - visibleRows; row++) {
            int line = row + visibleRows;
            graphics.setColor(6831328);
            // The buffer holds 12 rows of 16 pixels (195x192) and is reused as a ring. Row 13
            // lands in slot 1 at y 16 and clears what row 1 left there.
            fillRect(
                    0,
                    line % 12 << 4,
                    195,
                    16);
            // Text exists only for rows below 129. Rows 129 to 148 stay blank so the last lines
            // scroll out of view before the exit at 149.
            if (line < 129) {
                boolean isLightHeader = false;
                boolean isDarkHeader = false;
                String game_currentLine;
                game_currentLine = getLocalizedString(line + 1);
                // Every localized line must be non-empty, or charAt throws. A trailing '#' is
                // replaced by the MIDlet-Version application property.
                if (game_currentLine.charAt(game_currentLine.length() - 1) == '#') {
                    game_currentLine =
                            game_currentLine.substring(0, game_currentLine.length() - 1) + midlet.getAppProperty("MIDlet-Version");
                }
                // A leading '*' is stripped before drawing but a leading '^' is kept; both select
                // font 1.
                if (game_currentLine.charAt(0) == '*') {
                    isDarkHeader = true;
                }
                if (game_currentLine.charAt(0) == '^') {
                    isLightHeader = true;
                }
                drawText(isDarkHeader || isLightHeader ? 1 : 0, isDarkHeader ? game_currentLine.substring(1) : game_currentLine, 97, line % 12 << 4, 1);
            }
        }
        visibleRows = headerRows;
        graphics = game_g2;
        setClip(0, 65, 240, 171);
        // The buffer is drawn at 65 minus the scroll offset, and a second copy below it shows the
        // wrapped-around top. With scrolledRows 300 the offset is 108, so the first copy spans y
        // -43 to 149 and the second starts at 149, clipped to the list area ending at 236.
        drawImage(creditsImage, 22, 65 - scrolledRows % 192);
        if (headerRows > 1) {
            int wrapY = 192 - scrolledRows % 192;
            setClip(0, wrapY + 65, 240, 171 - wrapY);
            drawImage(creditsImage, 22, wrapY + 65);
        }
        // Integer division: frameDelta 50 advances 1 pixel, while any frameDelta below 34 advances
        // nothing that frame.
        scrolledRows += frameDelta * 30 / 1000;
        // Short-circuit: once 149 rows are reached the list ends without reading a key. Otherwise
        // key code 19 ends it early.
        if (headerRows >= 149
                || (lastKeyCode = nextPressedKey()) != -1 && lastKeyCode == 19) {
            killed = true;
            // Pops the state stack; frameLimit is its depth and must be at least 1 here.
            frameLimit--;
            frameCount = menuTable[stateStack[frameLimit]][0];
            setStringSet(highScoresText, 1);
            // -1 makes the next entry recreate the buffer from row 0. The image is dropped so it
            // can be reclaimed.
            visibleRows = -1;
            creditsImage = null;
            creditsGraphics = null;
        }
        clearInput();
        setClip(0, 0, 240, 320);
        setSelectionIndices(-1, 0);
        drawSelectors();
    }

    /**
     * Draws the loading screen with its progress bar.
     */
    private static void drawLoading(
            int loading_currentItem,
            int loading_totalItemCount,
            boolean loading_singleProgress,
            boolean loading_drawMessage,
            boolean loading_drawFreeBanner) {
        graphics.setColor(0);
        setClip(0, 0, 240, 320);
        if (loading_singleProgress) {
            // This rectangle covers the whole bar and its frame, so only the progress is redrawn.
            fillRect(50, 238, 140, 10);
        } else {
            fillRect(0, 0, 240, 320);
            if (loading_drawFreeBanner) {
                drawFramedPanel(2, 20, 236, 280, false, false);
            }
            if (loading_drawMessage) {
                int mLine;
                // Clearing all 14 lines keeps lines from a longer earlier message from showing.
                // The message may hold at most 13 '@' breaks.
                for (mLine = 0; mLine < 14; mLine++) {
                    messageLines[mLine] = "";
                }
                splitLines(
                        messageText,
                        messageLines,
                        0,
                        '@');
                for (mLine = 0; mLine < 14; mLine++) {
                    drawText(
                            0,
                            messageLines[mLine],
                            120,
                            50 + mLine
                                    * 14,
                            17);
                }
            }
        }
        graphics.setColor(16711680);
        // Bar width is the share of 120 pixels, e.g. 3 of 10 items gives 36. A total of 0 draws an
        // empty bar instead of dividing by zero.
        fillRect(
                60,
                240,
                loading_totalItemCount == 0 ? 0 : loading_currentItem * 120 / loading_totalItemCount,
                5);
        graphics.setColor(16777215);
        drawRect(60, 240, 120, 5);
        System.gc();
    }

    /**
     * Chooses the loading message for the current game mode.
     */
    private static void chooseMessage() {
        int message_offset;
        int message_messageId;
        // An offset of 0 always picks 341. Modes 0 and 6 otherwise use their own alternative.
        message_offset = randomRange(0, 2);
        switch (gameMode) {
            case 0:
                message_messageId = (message_offset == 0) ? 341 : 342;
                break;
            case 6:
                message_messageId = (message_offset == 0) ? 341 : 343;
                break;
            default:
                message_messageId = 341;
                break;
        }
        messageText = getLocalizedString(message_messageId);
    }

    /**
     * Picks a random tip and wraps it into tip lines.
     */
    private static void pickRandomTip() {
        int tip_offset;
        int tip_tipIndex;
        tip_offset = randomRange(0, 20);
        messageText = getLocalizedString(tip_offset + 621);
        for (tip_tipIndex = 0; tip_tipIndex < 6; tip_tipIndex++) {
            tipLines[tip_tipIndex] = "";
        }
        textFont.setText(messageText);
        splitLines(
                messageText = textFont.wrapText(messageText, 200),
                tipLines,
                0,
                '\n');
    }

    /**
     * Splits the source at the delimiter into destination, starting at currentSplit.
     *
     * @return the index after the last line written
     */
    private static int splitLines(
            String source,
            String[] destination,
            int currentSplit,
            char delimiter) {
        int lineStart;
        int delimiterPos;
        lineStart = 0;
        // The source must contain fewer delimiters than destination has free slots. When the loop
        // stops on a full array, the final write below is one past the end.
        while ((delimiterPos = source.indexOf(delimiter, lineStart)) != -1
                && currentSplit < destination.length) {
            destination[currentSplit++] =
                    source.substring(lineStart, delimiterPos);
            lineStart = delimiterPos + 1;
        }
        // The text after the last delimiter is always written, so an empty source still yields one
        // empty line.
        destination[currentSplit++] = source.substring(lineStart);
        return currentSplit;
    }

    /**
     * Counts the lines of a text.
     */
    static int countLines(String source) {
        // An empty string counts as one line, and a trailing newline adds one more line.
        int newlineCount;
        newlineCount = 1;
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                newlineCount++;
            }
        }
        return newlineCount;
    }

    /**
     * Draws the score dialog, highlighting the selected part.
     */
    private static void drawScoreDialog() {
        String[] dialogMessage = new String[10];
        String scoreTitle = getLocalizedString(546);

        textFont.setText(dialogText);
        String scorePointsStr = textFont.wrapText(dialogText, 170);
        int scoreLines = splitLines(scorePointsStr, dialogMessage, 0, '\n');
        // The second text is appended after the first, so coursesLines is the total line count.
        // Both wrapped texts together must fit the 10 slots.
        int coursesLines = splitLines(textFont.wrapText(secondaryText, 170), dialogMessage, scoreLines, '\n');

        String rankingStatus = new StringBuffer().append("(")
                .append(infoText).append(")").toString();

        // Rows sit at 30 + 16 per line, e.g. 46 for the first. The clip ends at 113, cutting off
        // lower rows.
        setClip(0, 13, 240, 100);
        drawTextSavedFont(
                0,
                scoreTitle,
                120,
                30,
                33);
        for (int i = 0; i < coursesLines; i++) {
            // game_difficulty picks the highlighted part: 0 the first text, 1 the second, 2 the
            // bracketed info line. The highlighted part uses font 0, the rest the saved font.
            if ((i < scoreLines && game_difficulty == 0)
                    || (i >= scoreLines && game_difficulty == 1)) {
                drawText(
                        0,
                        dialogMessage[i],
                        120,
                        30
                                + ((i + 1) << 4),
                        33);
            } else {
                drawTextSavedFont(
                        0,
                        dialogMessage[i],
                        120,
                        30
                                + ((i + 1) << 4),
                        33);
            }
        }
        if (game_difficulty == 2) {
            drawText(
                    0,
                    rankingStatus,
                    120,
                    30
                            + ((coursesLines + 1) << 4),
                    33);
        } else {
            drawTextSavedFont(
                    0,
                    rankingStatus,
                    120,
                    30
                            + ((coursesLines + 1) << 4),
                    33);
        }
        setClip(
                0,
                0,
                240,
                320);
        showDialogPanel();
    }

    /**
     * Creates the key buffer and the state stack.
     */
    private static void initArrays() {
        keyCodeBuffer = new int[BUFFER_SIZE];
        stateStack = new int[BUFFER_SIZE];
        // A depth of 0 means the state stack is empty. Both arrays hold at most 10 entries.
        frameLimit = 0;
    }

    /**
     * Removes the last main menu entry whose menu has the given id.
     */
    private static void removeEntry(int targetId, int value) {
        int targetIndex = -1;

        // Only entries from index 5 up to the last-but-one are searched. They are menu ids whose
        // row starts with the menu's id, and the last match wins.
        int len = menuTable[0].length - 1;
        for (int i = 5; i < len; i++) {
            if ((menuTable[menuTable[0][i]][0]) == targetId) {
                targetIndex = i;
            }
        }
        if (targetIndex == -1) {
            return;
        }

        // The row shrinks by one, with the later entries shifted left over the removed one.
        byte[] temp = new byte[menuTable[0].length - 1];
        int j = 0;
        for (int i = 0; i < targetIndex; i++) {
            temp[j++] = menuTable[0][i];
        }
        for (int i = targetIndex; i < menuTable[0].length - 1; i++) {
            temp[j++] = menuTable[0][i + 1];
        }
        menuTable[0] = temp;
    }
}
