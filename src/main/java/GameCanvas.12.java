import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas whose state lives entirely in static fields. drawFrame paints the current frame
 * from gameState, which picks the screen, and hitCount, which picks the layout variant. The
 * graphics field must be set before any drawing.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int tickCounter;
    private static int dropTimer;
    static int selectedIndex;
    static int frameCount;
    static boolean needsRedraw;
    private static Image backgroundImage;
    private static int scoreA;
    private static int choiceA;
    private static String descriptionText;
    private static byte[] saveData;
    private static int bonusTime;
    static Sprite textRenderer;
    static String statusText;
    static char expectedKeyChar;
    static String customCategoryName;
    private static String keyHintText;
    static GameObject[] players;
    private static GameObject[] cardEntities;
    private static boolean bannerVisible;
    private static SoundEngine drawer;
    private static SoundEngine panelB;
    static String[] playerNames;
    static int stageIndex;
    static int hitCount;
    private static int roundIndex;
    private static int difficulty;
    private static int timeLimit;
    static int bonusC;
    private static int ammoA;
    private static int activeTimer;
    static int categoryIndex;
    static int decadeIndex;
    static int answeredCount;
    static int scoreTotal;
    private static int playerSlotA;
    private static int playerSlotB;
    private static int playerSlotC;
    private static int[] resultValues;
    static int prizeIndex;
    static char enteredKeyChar;
    private static boolean overlayActive;
    static int zoneIndex;
    private static String currentLabel;
    private static int[] keyBuffer;
    private static String resultMessage;
    private static String winnerName;
    private static int extraTime;
    private static int targetScore;
    private static boolean cursorHidden;
    static boolean bonusActive;
    private static int bannerPhase;
    private static int bannerSpeed;
    private static int bannerY;
    private static int messageFont;
    private static int lives;
    static int stageCounter;
    private static int tipIndex;
    private static String[] menuItems;
    private static String[] labels2;
    public static Waiter connection;
    static int dialogState;
    public static Graphics graphics = null;
    static int lastKeyCode;
    private static int canvasWidth = 0;
    private static int canvasHeight = 0;
    static int frameDelta;
    static int idleCounter;

    /**
     * Paints one frame. In state 9 it can take a partial path that only refreshes countdown digits
     * over the previous frame. Otherwise it clears the screen and redraws the dialog for the
     * current state, then the timers, selectors, banner and cursor, in that order, so later layers
     * draw over earlier ones.
     */
    private static void drawFrame() {
		/* Paint background */
        graphics.setColor(0);
        // In state 9, any dropTimer other than 9 clears the screen and forces needsRedraw, so this
        // frame takes the full path below. Clearing without a full redraw would leave the partial
        // path drawing on an empty screen.
        if (gameState == 9) {
            if (dropTimer != 9) {
                needsRedraw = true;

			    /* Fill background color */
                fillRect(0, 0, canvasWidth, canvasHeight);
            }
        } else {
            // The clip is reset to the whole canvas before clearing, so a clip left over from
            // earlier drawing cannot stop part of the background from being filled.
            setClip(0, 0, canvasWidth, canvasHeight);

		    /* Fill background color */
            fillRect(0, 0, canvasWidth, canvasHeight);
        }
        // Cycles 0 to 21 once per frame, so 21 wraps to 0. In the pause state this value is passed
        // to addHeat as the position.
        stageIndex = (stageIndex + 1) % 22;
        GameObject.drawAll(-1);

        // Partial path: in state 9 with no redraw requested, only the countdown digits are
        // repainted and the method returns. Everything else on screen must still be there from the
        // previous frame, which is why the background is not cleared when dropTimer is 9.
        if (!needsRedraw && gameState == 9) {
            /* Countdown running: only refresh the seconds counter */
            int seconds = timeLimit / 1000;
            // Integer division truncates toward zero, so -500 ms already gives 0 and -1500 ms
            // gives -1. The clamp keeps the displayed value from going below 0.
            int shown = Math.max(0, seconds);
            graphics.setColor(0x9F8CFF);
            switch (hitCount) {
                case 1:
                    if (bonusC == 0) {
                        // The small coloured rectangle covers the previous digits at the same spot
                        // before the new value is drawn over them. Without it, the old and new
                        // numbers would overlap.
                        graphics.fillRect(168, 300, 14, 7);
                        drawText(0, new StringBuffer().append("").append(shown).toString(), 168, 300, 20);
                    }
                    break;
                case 6:
                    graphics.fillRect(168, 158, 14, 7);
                    drawText(0, new StringBuffer().append("").append(shown).toString(), 168, 158, 20);
                    break;
                case 7:
                    break;
                default:
                    if (bonusC == 0) {
                        graphics.fillRect(168, 136, 14, 7);
                        drawText(0, new StringBuffer().append("").append(shown).toString(), 168, 136, 20);
                    }
                    break;
            }
            int bonusSeconds;
            // -999 means no bonus countdown. bonusSeconds is assigned inside the condition and
            // only after every earlier test has passed. The box appears only under 10 whole
            // seconds: 9999 ms shows 9, and 10000 ms shows nothing.
            if (hitCount == 2 && bonusTime != -999 && gameState != 25 && gameState != 26 && gameState != 27
                    && gameState != 3 && gameState != 5 && (bonusSeconds = bonusTime / 1000) < 10) {
                // Three nested rectangles, each inset 1 px: a black 64×11 border, a white 62×9
                // frame and a 60×7 coloured field where the text goes.
                graphics.setColor(0);
                graphics.fillRect(166, 156, 64, 11);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(167, 157, 62, 9);
                graphics.setColor(0x9F8CFF);
                graphics.fillRect(168, 158, 60, 7);
                drawText(1, new StringBuffer().append("").append(bonusSeconds).append(" ").append(getString2(374))
                        .toString(), 168, 158, 20);
            }
            // Only a non-negative extraTime is shown, and only outside the listed states. The same
            // test guards the full-redraw copy further down.
            if (hitCount == 7 && extraTime != -1 && extraTime != -2 && extraTime >= 0 && gameState != 0
                    && gameState != 1 && gameState != 24 && gameState != 29 && gameState != 30 && gameState != 31
                    && gameState != 3 && gameState != 18 && gameState != 5 && gameState != 32) {
                int extraSeconds = extraTime / 1000;
                graphics.fillRect(168, 158, 14, 7);
                drawText(0, new StringBuffer().append("").append(extraSeconds).toString(), 168, 158, 20);
            }
            return;
        }

		/* Full redraw */
        needsRedraw = false;
        // The flag is cleared before redrawing, so the next frame in state 9 takes the partial
        // path unless something sets it again.
        updateSubGame();

        // Seven slots, all starting as empty strings, so a slot that a case leaves unset is still
        // drawn as an empty line rather than passed as null. The draw loops read at most slots 0
        // to 5.
        String[] as = {"", "", "", "", "", "", ""};

		/* Timer */
        if (hitCount == 4 || hitCount == 1 && gameState != 0 && gameState != 1 && gameState != 12
                && gameState != 17 && gameState != 25) {
            // A negative activeTimer is drawn as 0. Because && binds tighter than ||, hitCount 4
            // shows the timer in every state, while hitCount 1 excludes the listed states.
            int cx = activeTimer;
            drawScreen(Math.max(cx, 0));
        }

        int length = 0;
        // Labelled block. "break dialogs" skips the game board section after the switch. A plain
        // "break" out of the outer switch falls into that section instead, which only happens for
        // state 8 and for state 14 when tickCounter is 9.
        dialogs: {
		    /* Check for game state and paint the needed dialog */
            switch (gameState) {
                case 1:
                    {
			            /* Main menu */
                        switch (hitCount) {
                            case 0:
                                as[1] = "";
                                as[2] = "";
                                as[3] = "";
                                as[4] = "";
                                as[5] = "";
                                switch (zoneIndex) {
                                    case 1:
                                        as[0] = getString2(392);
                                        as[1] = getString2(393);
                                        as[2] = getString2(394);
                                        as[3] = getString2(395);
                                        // length is the number of lines counted for centring. It
                                        // can include a slot left empty, which then shows as a
                                        // blank line inside the block.
                                        length = 4;
                                        break;
                                    case 2:
                                    case 4:
                                        as[0] = getString2(396);
                                        length = 1;
                                        break;
                                    case 6:
                                        as[0] = getString2(397);
                                        as[1] = getString2(398);
                                        as[3] = getString2(399);
                                        length = 4;
                                        break;
                                    case 7:
                                        as[0] = getString2(400);
                                        as[1] = getString2(403);
                                        as[2] = getString2(404);
                                        length = 3;
                                        break;
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                        as[0] = new StringBuffer().append(playerNames[1]).append(",").toString();
                                        as[1] = getString2(408);
                                        // When the label is not numeric, string 441 is put in
                                        // front of it.
                                        as[2] = new StringBuffer().append(!isLabelNumeric() ? getString2(441) : "")
                                                .append(" ").append(currentLabel).append("!").toString();
                                        length = 3;
                                        break;
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                        as[0] = new StringBuffer().append(playerNames[0]).append(",").toString();
                                        as[1] = getString2(409);
                                        as[2] = new StringBuffer().append(currentLabel).append(" ").append(getString2(410))
                                                .toString();
                                        length = 3;
                                        break;
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 22:
                                        as[0] = new StringBuffer().append(playerNames[2]).append(",").toString();
                                        as[1] = getString2(406);
                                        as[2] = new StringBuffer().append(currentLabel).append(" ").append(getString2(407))
                                                .toString();
                                        length = 3;
                                        break;
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                        as[0] = new StringBuffer().append(playerNames[3]).append(",").toString();
                                        as[1] = getString2(411);
                                        as[2] = new StringBuffer().append(!isLabelNumeric() ? getString2(441) : "")
                                                .append(" ").append(currentLabel).toString();
                                        as[3] = getString2(412);
                                        as[4] = getString2(413);
                                        length = 5;
                                        break;
                                    case 29:
                                    case 30:
                                        as[0] = getString2(414);
                                        length = 1;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 1:
                                drawTrackName(0, true, true);
                                drawTrackName(ammoA, true, true);
                                switch (zoneIndex) {
                                    case -1:
                                    case 0:
                                        as[0] = getString2(415);
                                        as[1] = getString2(416);
                                        length = 2;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 2:
                                switch (zoneIndex) {
                                    case -1:
                                    case 0:
                                        as[0] = getString2(448);
                                        as[1] = getString2(449);
                                        length = 2;
                                        break;
                                    case 2:
                                        as[0] = new StringBuffer().append(getString2(450)).append(" ")
                                                .append(getDifficultyDelay() / 1000).toString();
                                        as[1] = getString2(451);
                                        as[2] = getString2(452);
                                        as[3] = getString2(453);
                                        as[4] = "";
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 3:
                                as[0] = "";
                                as[1] = "";
                                as[2] = "";
                                as[3] = "";
                                as[4] = "";
                                as[5] = "";
                                length = 0;
                                switch (zoneIndex) {
                                    case 0:
                                        as[0] = getString2(382);
                                        as[1] = getString2(383);
                                        as[2] = getString2(384);
                                        length = 3;
                                        break;
                                    case 1:
                                        as[0] = getString2(385);
                                        as[1] = getString2(386);
                                        as[2] = getString2(387);
                                        as[3] = getString2(388);
                                        length = 4;
                                        break;
                                    case 2:
                                        as[0] = getString2(389);
                                        as[1] = getString2(390);
                                        as[2] = getString2(391);
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 4:
                                as[0] = "";
                                as[1] = "";
                                as[2] = "";
                                as[3] = "";
                                as[4] = "";
                                as[5] = "";
                                switch (zoneIndex) {
                                    case 0:
                                        as[0] = getString2(442);
                                        as[1] = getString2(443);
                                        as[2] = getString2(444);
                                        length = 3;
                                        break;
                                    case 1:
                                        as[0] = getString2(445);
                                        as[1] = getString2(446);
                                        as[2] = getString2(447);
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 5:
                                as[0] = "";
                                as[1] = "";
                                as[2] = "";
                                as[3] = "";
                                as[4] = "";
                                as[5] = "";
                                switch (zoneIndex) {
                                    case 0:
                                        as[0] = getString2(454);
                                        as[1] = getString2(455);
                                        as[2] = getString2(456);
                                        length = 3;
                                        break;
                                    case 1:
                                        as[0] = getString2(457);
                                        as[1] = getString2(458);
                                        length = 2;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                setSelectionIndices(12, 5);
                                drawSelectors();
                                break;
                            case 6:
                                as[0] = getString2(497);
                                as[1] = getString2(498);
                                as[2] = getString2(499);
                                as[3] = getString2(500);
                                length = 4;
                                showDialogPanel();
                                break;
                            default:
                                break;
                        }
                        /* Center the text block vertically around y = 78 */
                        int top = 78 - (length * 18 - 6 >> 1);
                        // Vertical centring. The block is length × 18 px minus the 6 px gap after
                        // the last line, and >> binds looser than -, so it is halved as a whole.
                        // For 4 lines: (72 - 6) >> 1 = 33, so top = 45. For 0 lines: -6 >> 1 = -3,
                        // so top = 81. All six slots are drawn whatever the length, and length may
                        // count a slot that was left empty.
                        for (int f = 0; f < 6; f++) {
                            drawTextSavedFont(0, as[f], 120, top + f * 18, 33);
                        }
                        break dialogs;
                    }
                case 3:
                    /* Pause */
                    drawText(1, getString2(620), 120, 15, 17);
                    for (int c = 0; c < 6; c++) {
                        // << binds looser than +, so y = 15 + (c + 1) × 16, giving 31 for the
                        // first item and 111 for the sixth.
                        drawTextSavedFont(0, menuItems[c], 120, 15 + (c + 1 << 4), 17);
                    }
                    // A result status of -1 decays and adds heat on every frame of this state. The
                    // yellow notice box is drawn only while dialogState is 0.
                    if (connection.getResultStatus() == -1) {
                        decayHeat();
                        addHeat(stageIndex, 100, false);
                        if (dialogState == 0) {
                            graphics.setColor(0xFFFF40);
                            fillRect(0, 164, 240, 64);
                            graphics.setColor(0);
                            drawRect(-1, 164, 242, 64);
                            drawTextSavedFont(0, getString2(367), 120, 192, 33);
                            drawTextSavedFont(0, getString2(368), 120, 216, 33);
                        }
                    }
                    // Both branches give y = 58, so hitCount does not move this line.
                    drawText(1, getString2(667), 120, hitCount != 7 && hitCount != 2 ? 58 : 58, 17);
                    drawProgressBar(-1, -1);
                    showScoreBoard();
                    break dialogs;
                case 5:
                    {
                        String status;
                        // -2 selects a fixed message. Any other status is appended in parentheses
                        // after string 370.
                        if (connection.getResultStatus() == -2) {
                            status = getString2(369);
                        } else {
                            status = new StringBuffer().append(getString2(370)).append(" (")
                                    .append(connection.getResultStatus()).append(")").toString();
                        }
                        drawTextSavedFont(0, status, 120, 55, 33);
                        String prompt = getString2(371);
                        drawStyledText(messageFont, prompt, 120, 78, 33, true, false);
                        drawTextSavedFont(0, getString2(372), 120, 93, 33);
                        break dialogs;
                    }
                case 8:
                    break;
                case 9:
                case 23:
                    switch (hitCount) {
                        case 1:
                            if (bonusC == 0) {
                                // The full redraw paints the whole boxed counter with its label.
                                // The partial path above refreshes only the digits inside the box,
                                // so both must use the same coordinates for each hitCount.
                                int seconds = timeLimit / 1000;
                                int shown = Math.max(0, seconds);
                                graphics.setColor(0);
                                graphics.fillRect(166, 298, 64, 11);
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(167, 299, 62, 9);
                                graphics.setColor(0x9F8CFF);
                                graphics.fillRect(168, 300, 60, 7);
                                drawText(1, new StringBuffer().append("").append(shown).append(" ")
                                        .append(getString2(374)).toString(), 168, 300, 20);
                            }
                            break dialogs;
                        // hitCount 2 and 5 draw nothing here, and 6 draws its box. All three fall
                        // out of the inner switch to the difficulty line below, while the other
                        // hitCount values end the dialog section directly.
                        case 2:
                        case 5:
                            break;
                        case 6:
                            {
                                int seconds = timeLimit / 1000;
                                int shown = Math.max(0, seconds);
                                graphics.setColor(0);
                                graphics.fillRect(166, 156, 64, 11);
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(167, 157, 62, 9);
                                graphics.setColor(0x9F8CFF);
                                graphics.fillRect(168, 158, 60, 7);
                                drawText(1, new StringBuffer().append("").append(shown).append(" ")
                                        .append(getString2(374)).toString(), 168, 158, 20);
                                break;
                            }
                        case 7:
                            break dialogs;
                        default:
                            if (bonusC == 0) {
                                int seconds = timeLimit / 1000;
                                int shown = Math.max(0, seconds);
                                graphics.setColor(0);
                                graphics.fillRect(166, 134, 64, 13);
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(167, 135, 62, 11);
                                graphics.setColor(0x9F8CFF);
                                graphics.fillRect(168, 136, 60, 9);
                                drawText(1, new StringBuffer().append("").append(shown).append(" ")
                                        .append(getString2(374)).toString(), 168, 136, 20);
                            }
                            break dialogs;
                    }
                    // Difficulty labels are consecutive strings starting at 13, indexed by
                    // difficulty.
                    if (!isSpecialStage()) {
					    /* Game menu and difficulty level */
                        drawTextSavedFont(0, getString2(13 + difficulty), 120, 151, 33);
                    }
                    if (bonusActive) {}
                    break dialogs;
                case 10:
                case 11:
                    {
                        int y = 0;
                        // hitCount values not listed here leave y at 0. The three labels are
                        // stacked 14 px apart, with labels2[2] on top.
                        switch (hitCount) {
                            case 0:
                                y = 134;
                                break;
                            case 1:
                                y = 291;
                                break;
                            case 2:
                                y = 291;
                                break;
                            case 6:
                                y = 134;
                                break;
                            case 7:
                                y = 153;
                                break;
                            default:
                                break;
                        }
                        drawTextSavedFont(0, labels2[2], 120, y, 33);
                        drawTextSavedFont(0, labels2[0], 120, y + 14, 33);
                        drawTextSavedFont(0, labels2[1], 120, y + 28, 33);
                        break dialogs;
                    }
                case 12:
                    {
                        switch (hitCount) {
                            case 0:
                                as[0] = getString2(430);
                                as[1] = getString2(432);
                                drawTextSavedFont(0, labels2[0], 120, 148, 33);
                                drawTextSavedFont(0, labels2[1], 120, 166, 33);
                                showDialogPanel();
                                break;
                            case 1:
                                as[0] = getString2(430);
                                as[1] = getString2(431);
                                drawTextSavedFont(0, labels2[0], 120, 301, 33);
                                drawTextSavedFont(0, labels2[1], 120, 319, 33);
                                showDialogPanel();
                                break;
                            default:
                                break;
                        }
                        // Four slots are drawn, but this state fills only the first two.
                        for (int c = 0; c < 4; c++) {
                            drawLocalizedText(0, as[c], 120, 63 + c * 18, 33);
                        }
                        break dialogs;
                    }
                case 13:
                    showDialogPanel();
                    break dialogs;
                case 14:
                    // State 14 reaches the board section only while tickCounter is 9. Otherwise
                    // nothing is drawn for it.
                    if (tickCounter == 9) {
                        break;
                    }
                    break dialogs;
                case 15:
                    drawScoreTable();
                    break dialogs;
                case 17:
                    {
                        as[0] = "";
                        as[1] = "";
                        as[2] = "";
                        as[3] = "";
                        as[4] = "";
                        as[5] = "";
                        switch (hitCount) {
                            case 0:
                                switch (zoneIndex) {
                                    case -1:
                                        as[0] = getString2(430);
                                        as[1] = getString2(432);
                                        length = 2;
                                        break;
                                    case 0:
                                        // ammoA and playerSlotA are used directly as indices into
                                        // playerNames, so both must be in range.
                                        as[0] = new StringBuffer().append(getString2(418)).append(playerNames[ammoA])
                                                .toString();
                                        as[1] = new StringBuffer().append(getString2(419))
                                                .append(playerNames[playerSlotA]).toString();
                                        as[2] = getString2(420);
                                        as[3] = getString2(421);
                                        length = 4;
                                        break;
                                    case 2:
                                        as[0] = getString2(422);
                                        as[1] = new StringBuffer().append(playerNames[playerSlotB]).append(" ")
                                                .append(getString2(423)).toString();
                                        as[2] = new StringBuffer().append(playerNames[playerSlotC]).append(", ")
                                                .append(getString2(424)).toString();
                                        as[3] = getString2(425);
                                        as[4] = getString2(426);
                                        length = 5;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        as[0] = getString2(427);
                                        length = 1;
                                        break;
                                    case 8:
                                    case 9:
                                        as[0] = getString2(427);
                                        length = 1;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 1:
                                switch (zoneIndex) {
                                    case 0:
                                        as[0] = getString2(433);
                                        as[1] = new StringBuffer()
                                                .append(playerSlotB == 0 ? playerNames[ammoA] : playerNames[0])
                                                .append("?").toString();
                                        as[2] = getString2(434);
                                        as[3] = getString2(435);
                                        length = 4;
                                        break;
                                    case 2:
                                        as[0] = getString2(436);
                                        as[1] = new StringBuffer().append(playerNames[playerSlotB]).append("?")
                                                .toString();
                                        as[2] = getString2(437);
                                        as[3] = getString2(438);
                                        as[4] = getString2(439);
                                        length = 5;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        as[0] = getString2(440);
                                        length = 1;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 2:
                                switch (zoneIndex) {
                                    case 1:
                                        as[0] = new StringBuffer().append(getString2(487)).append(playerNames[0])
                                                .toString();
                                        as[1] = getString2(488);
                                        as[2] = getString2(489);
                                        as[3] = getString2(490);
                                        length = 4;
                                        break;
                                    case 2:
                                        as[0] = getString2(491);
                                        as[1] = getString2(492);
                                        as[2] = getString2(493);
                                        as[3] = getString2(494);
                                        length = 4;
                                        break;
                                    case 3:
                                        as[0] = getString2(495);
                                        as[1] = getString2(496);
                                        length = 2;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        as[0] = getString2(396);
                                        length = 1;
                                        break;
                                    case 100:
                                        as[0] = getString2(473);
                                        as[1] = getString2(474);
                                        as[2] = getString2(475);
                                        as[3] = new StringBuffer().append(playerNames[0]).append("...").toString();
                                        length = 4;
                                        break;
                                    case 101:
                                        as[0] = getString2(476);
                                        length = 1;
                                        break;
                                    case 102:
                                        as[0] = getString2(477);
                                        as[1] = getString2(478);
                                        length = 2;
                                        break;
                                    case 103:
                                        {
                                            // When the entered key matches the expected one, only
                                            // the hint is shown, wrapped to 170 px. length stays
                                            // 0, so the centring above places it at y = 81.
                                            if (enteredKeyChar == expectedKeyChar) {
                                                as[0] = textRenderer.fitText(keyHintText, 170);
                                                break;
                                            }
                                            /* Each answer key picks a block of four lines */
                                            int first;
                                            // Each pair of keys, one digit and one letter, picks a
                                            // block of four consecutive strings: 555, 559, 563 or
                                            // 567. Any other key uses 571. All four blocks must
                                            // exist in the string table.
                                            if (enteredKeyChar != '7' && enteredKeyChar != 'd') {
                                                if (enteredKeyChar != '8' && enteredKeyChar != 'p') {
                                                    if (enteredKeyChar != '9' && enteredKeyChar != 'k') {
                                                        if (enteredKeyChar != '0' && enteredKeyChar != 'r') {
                                                            first = 571;
                                                        } else {
                                                            first = 567;
                                                        }
                                                    } else {
                                                        first = 563;
                                                    }
                                                } else {
                                                    first = 559;
                                                }
                                            } else {
                                                first = 555;
                                            }
                                            as[0] = getString2(first);
                                            as[1] = getString2(first + 1);
                                            as[2] = getString2(first + 2);
                                            as[3] = getString2(first + 3);
                                            length = 4;
                                            break;
                                        }
                                    case 104:
                                        as[0] = getString2(479);
                                        as[1] = new StringBuffer().append(playerNames[0]).append(",").toString();
                                        as[2] = getString2(480);
                                        as[3] = getString2(481);
                                        length = 4;
                                        break;
                                    case 105:
                                        as[0] = getString2(482);
                                        as[1] = getString2(483);
                                        as[2] = getString2(484);
                                        as[3] = getString2(485);
                                        length = 4;
                                        break;
                                    case 106:
                                        as[0] = getString2(486);
                                        length = 1;
                                        break;
                                    case 200:
                                        as[0] = getString2(459);
                                        as[1] = new StringBuffer().append(getString2(460)).append(playerNames[0])
                                                .toString();
                                        as[2] = getString2(461);
                                        as[3] = getString2(462);
                                        length = 4;
                                        break;
                                    case 201:
                                        as[0] = getString2(463);
                                        as[1] = getString2(464);
                                        as[2] = getString2(465);
                                        as[3] = getString2(466);
                                        length = 4;
                                        break;
                                    case 202:
                                        // The parentheses are needed because << binds looser than
                                        // +. Each tip takes four strings, so tipIndex 2 reads
                                        // strings 588 to 591.
                                        as[0] = getString2(580 + (tipIndex << 2));
                                        as[1] = getString2(580 + (tipIndex << 2) + 1);
                                        as[2] = getString2(580 + (tipIndex << 2) + 2);
                                        as[3] = getString2(580 + (tipIndex << 2) + 3);
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            default:
                                break;
                        }
                        int top = 78 - (length * 18 - 6 >> 1);
                        for (int f = 0; f < 6; f++) {
                            drawTextSavedFont(0, as[f], 120, top + f * 18, 33);
                        }
                        break dialogs;
                    }
                case 18:
                    setClip(0, 0, 240, 320);
                    drawText(1, getString2(620), 120, 15, 17);
                    for (int c = 0; c < 6; c++) {
                        drawTextSavedFont(0, menuItems[c], 120, 15 + (c + 1 << 4), 17);
                    }
                    drawText(1, getString2(668), 120, hitCount != 7 && hitCount != 2 ? 58 : 58, 17);
                    drawProgressBar(-1, -1);
                    decayHeat();
                    showScoreBoard();
                    break dialogs;
                case 19:
                    drawLocalizedText(0, new StringBuffer().append(getString2(375)).append(" ").append(roundIndex + 1)
                            .toString(), 120, 60, 33);
                    drawLocalizedText(0, getString2(376), 120, 93, 33);
                    showDialogPanel();
                    break dialogs;
                case 21:
                    {
                        if (hitCount != 4) {
                            drawLocalizedText(0, new StringBuffer().append(getString2(375)).append(" ")
                                    .append(roundIndex + 1).toString(), 120, 30, 3);
                            drawTextSavedFont(0, getString2(377), 120, 50, 3);
                        }
                        String category;
                        // Category 7 and category 6 are special cases. Any other index reads
                        // string 19 + categoryIndex, so index 5 lands on string 24, the same
                        // string category 7 uses here.
                        if (categoryIndex == 7) {
                            category = getString2(24);
                        } else if (categoryIndex == 6) {
                            category = customCategoryName;
                        } else {
                            category = getString2(19 + categoryIndex);
                        }
                        // Decade index 0 shows 2000. Any other index shows 1900 + 10 × index, so 8
                        // shows 1980.
                        drawTextSavedFont(0, new StringBuffer().append(getString2(379)).append(": ")
                                .append(Integer.toString(decadeIndex == 0 ? 2000 : 1900 + 10 * decadeIndex))
                                .append("'s").toString(), 120, 64, 3);
                        drawTextSavedFont(0, new StringBuffer().append(getString2(380)).append(": ").append(category)
                                .toString(), 120, 78, 3);
                        showDialogPanel();
                        break dialogs;
                    }
                case 22:
                    {
                        String category;
                        if (categoryIndex == 7) {
                            category = "";
                        } else if (categoryIndex == 6) {
                            category = customCategoryName;
                        } else {
                            category = getString2(19 + categoryIndex);
                        }
                        drawTextSavedFont(0, new StringBuffer().append("")
                                .append(Integer.toString(decadeIndex == 0 ? 2000 : 1900 + 10 * decadeIndex))
                                .append("'s ").append(category).toString(), 120, 44, 3);
                        drawHeader(getString2(13 + difficulty), 120, 28, 33);
                        break dialogs;
                    }
                case 24:
                    switch (hitCount) {
                        case 2:
                            drawLocalizedText(0, getString2(373), 120, 60, 33);
                            showDialogPanel();
                            break;
                        case 6:
                            // In the first round, string 62 is shown with no dialog panel. In
                            // later rounds the same screen as hitCount 2 and 7 is shown.
                            if (roundIndex > 0) {
                                drawLocalizedText(0, getString2(373), 120, 60, 33);
                                showDialogPanel();
                                break;
                            }
                            drawLocalizedText(0, getString2(62), 120, 60, 33);
                            break;
                        case 7:
                            drawLocalizedText(0, getString2(373), 120, 60, 33);
                            showDialogPanel();
                            break;
                        default:
                            break;
                    }
                    break dialogs;
                case 25:
                    as[0] = getString2(505);
                    for (int c = 0; c < 3; c++) {
                        drawLocalizedText(0, as[c], 120, 60 + c * 18, 33);
                    }
                    showDialogPanel();
                    break dialogs;
                case 26:
                    {
                        try {
                            // Sleeps 10 ms inside painting on every frame of this state. An
                            // interruption is ignored.
                            Thread.sleep(10L);
                        } catch (Exception e) {}
                        as[0] = getString2(506);
                        as[1] = getString2(507);
                        showDialogPanel();
                        for (int c = 0; c < 4; c++) {
                            drawLocalizedText(0, as[c], 120, 63 + c * 18, 33);
                        }
                        drawTextSavedFont(0, labels2[0], 120, 305, 33);
                        drawTextSavedFont(0, labels2[1], 120, 319, 33);
                        drawTextSavedFont(0, labels2[2], 120, 291, 33);
                        break dialogs;
                    }
                case 27:
                    {
                        as[0] = getString2(528);
                        // resultValues must hold at least 11 entries, because indices 9 and 10 are
                        // read.
                        as[1] = new StringBuffer().append(getString2(60)).append(formatValue(resultValues[9]))
                                .toString();
                        as[2] = new StringBuffer().append("(").append(formatLabel(resultValues[10], 48, false))
                                .append(")").toString();
                        int verdict;
                        switch (hitCount) {
                            case 0:
                                verdict = 575;
                                break;
                            case 1:
                                verdict = 576;
                                break;
                            case 2:
                                // Fewer than 5 answers gives 575, 5 to 9 gives 578, and 10 or more
                                // gives 579.
                                verdict = answeredCount < 5 ? 575 : answeredCount < 10 ? 578 : 579;
                                break;
                            default:
                                verdict = -1;
                                break;
                        }
                        as[3] = getString2(verdict);
                        // Starts at slot 1 because the title in slot 0 is drawn separately with
                        // font 1 after the panel.
                        for (int c = 1; c < 4; c++) {
                            drawTextSavedFont(0, as[c], 120, 34 + c * 18, 3);
                        }
                        showDialogPanel();
                        drawText(1, as[0], 120, 34, 3);
                        setSelectionIndices(9, 8);
                        drawSelectors();
                        break dialogs;
                    }
                case 28:
                    // Only players[0] is checked for null. players[bonusC] must also exist and
                    // hold at least 25 stats.
                    if (players[0] != null) {
                        as[0] = getString2(508);
                        as[1] = new StringBuffer().append(getString2(509)).append(players[0].score).toString();
                        as[2] = new StringBuffer().append(getString2(510)).append(players[bonusC].stats[24])
                                .toString();
                        as[3] = getString2(511);
                        showDialogPanel();
                        for (int c = 0; c < 5; c++) {
                            drawLocalizedText(0, as[c], 120, 45 + c * 18, 33);
                        }
                    }
                    break dialogs;
                case 29:
                    {
                        as[0] = getString2(522);
                        as[1] = resultMessage;
                        as[2] = getString2(523);
                        for (int c = 0; c < 6; c++) {
                            drawLocalizedText(0, as[c], 120, 54 + c * 18, 3);
                        }
                        showDialogPanel();
                        setSelectionIndices(10, 2);
                        drawSelectors();
                        break dialogs;
                    }
                case 30:
                    {
                        as[0] = getString2(512);
                        as[1] = getString2(513);
                        as[2] = new StringBuffer().append(winnerName).append("!").toString();
                        // prizeIndex is 1-based here: prize 1 reads string 519.
                        as[3] = getString2(519 + prizeIndex - 1);
                        showDialogPanel();
                        for (int c = 0; c < 4; c++) {
                            drawText(c == 2 ? 1 : 0, as[c], 120, 45 + c * 18, 3);
                        }
                        setSelectionIndices(12, -1);
                        drawSelectors();
                        break dialogs;
                    }
                case 31:
                    {
                        as[0] = getString2(524);
                        as[1] = "----------------";
                        as[2] = new StringBuffer().append(getString2(525)).append(answeredCount).toString();
                        as[3] = new StringBuffer().append(getString2(526)).append(scoreTotal).toString();
                        as[4] = "";
                        for (int c = 0; c < 5; c++) {
                            drawLocalizedText(0, as[c], 120, 47 + c * 18 + 7, 3);
                        }
                        showDialogPanel();
                        // When the target score is missed and extraTime is not -2, the left
                        // selector is cleared with -1. Otherwise it is set to 10.
                        if (extraTime != -2 && scoreTotal < targetScore) {
                            setSelectionIndices(-1, 2);
                            drawSelectors();
                            break dialogs;
                        }
                        setSelectionIndices(10, 2);
                        drawSelectors();
                        break dialogs;
                    }
                case 33:
                    {
                        as[0] = getString2(541);
                        as[1] = getString2(542);
                        as[2] = getString2(543);
                        as[3] = getString2(544);
                        showDialogPanel();
                        for (int c = 0; c < 4; c++) {
                            drawTextSavedFont(0, as[c], 120, 45 + c * 18, 33);
                        }
                        break dialogs;
                    }
                case 34:
                    {
                        as[0] = getString2(501);
                        as[1] = new StringBuffer().append(playerNames[0]).append("?").toString();
                        int lines;
                        if (hitCount != 0 && hitCount != 1) {
                            as[2] = getString2(504);
                            lines = 3;
                        } else {
                            // Returning here skips the rest of the frame, including the selectors,
                            // banner and cursor, whenever ammoA is 0 or bonusC is -1.
                            if (ammoA == 0 || bonusC == -1) {
                                return;
                            }
                            as[2] = getString2(502);
                            as[3] = playerNames[ammoA];
                            as[4] = getString2(503);
                            lines = 5;
                        }
                        showDialogPanel();
                        // Same centring rule as the menus: 3 lines gives top 54, and 5 lines gives
                        // top 36.
                        int top = 78 - (lines * 18 - 6 >> 1);
                        for (int c = 0; c < lines; c++) {
                            drawTextSavedFont(0, as[c], 120, top + c * 18, 33);
                        }
                        break dialogs;
                    }
                default:
                    break dialogs;
            }

            /* Game board screens (states 8, 14 while loading, 9 and 23) */
            if (hitCount != 2 && hitCount != 1) {
                // Reached only by the plain breaks from states 8 and 14. States 9 and 23 always
                // leave through "break dialogs". hitCount 1 and 2 get no progress bar here.
                drawProgressBar(-1, -1);
            }
            // The difficulty label uses the same string table range as the dialog states, starting
            // at 13.
            drawLocalizedText(0, getString2(13 + difficulty), 120, 60, 33);
            switch (hitCount) {
                case 0:
                    drawTrackName(bonusC, false, false);
                    break;
                case 1:
                    {
                        drawTextSavedFont(0, getString2(13 + difficulty), 120, 28, 33);
                        String category;
                        if (categoryIndex == 7) {
                            category = "";
                        } else if (categoryIndex == 6) {
                            category = customCategoryName;
                        } else {
                            category = getString2(19 + categoryIndex);
                        }
                        drawTextSavedFont(0, new StringBuffer().append("")
                                .append(Integer.toString(decadeIndex == 0 ? 2000 : 1900 + 10 * decadeIndex))
                                .append("'s ").append(category).toString(), 120, 44, 3);
                        break;
                    }
                default:
                    break;
            }
            if (hitCount != 1) {
                showScoreBoard();
            }
        }

        /* Extra time counter */
        if (hitCount == 7 && extraTime != -1 && extraTime != -2 && extraTime >= 0 && gameState != 0
                && gameState != 1 && gameState != 24 && gameState != 29 && gameState != 30 && gameState != 31
                && gameState != 3 && gameState != 18 && gameState != 5 && gameState != 32) {
            // This copy repaints the full box with its label on a full redraw. The partial path
            // only refreshes the digits.
            int extraSeconds = extraTime / 1000;
            graphics.setColor(0);
            graphics.fillRect(166, 156, 64, 11);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(167, 157, 62, 9);
            graphics.setColor(0x9F8CFF);
            graphics.fillRect(168, 158, 60, 7);
            drawText(1, new StringBuffer().append("").append(extraSeconds).append(" ").append(getString2(374))
                    .toString(), 168, 158, 20);
        }
        if (hitCount == 6) {
            // players[0] must be non-null whenever hitCount is 6.
            drawHeader(new StringBuffer().append(getString2(61)).append(players[0].score).toString(), 10, 297, 20);
        }

        /* Soft key selectors */
        if (hitCount == 5) {
            // For hitCount 5 the indices are set but not drawn here. States 27, 29, 30 and 31
            // already set and drew their selectors in the dialog section, so they are skipped.
            setSelectionIndices(12, 5);
        } else if (gameState != 27 && gameState != 31 && gameState != 29 && gameState != 30) {
            if (overlayActive) {
                // Any exception from setting the indices is swallowed, so the rest of the frame is
                // still painted.
                try {
                    if (gameState == 1 || hitCount == 4 || hitCount == 3) {
                        setSelectionIndices(12, 5);
                    }
                } catch (Exception e) {}
            } else if (lastKeyCode != 49 && !players[0].active && bonusC != 0) {
                try {
                    setSelectionIndices(12, 5);
                } catch (Exception e) {}
            } else if (hitCount == 2 && gameState == 17) {
                setSelectionIndices(12, 5);
            } else {
                setSelectionIndices(12, -1);
            }
            drawSelectors();
        }

        /* Bouncing banner: drops in, bounces, waits, then slides out to the right */
        banner: {
            // The banner runs only while the last key code is 11. Any other key leaves
            // bannerPhase, bannerY and bannerSpeed untouched until it comes back.
            if (lastKeyCode == 11) {
                if (!bonusActive && !bannerVisible) {
                    // The phase is reset only while neither flag is set, so a banner that is
                    // already running keeps its progress between frames.
                    bannerPhase = 0;
                } else {
                    String line1;
                    String line2;
                    if (hitCount == 6) {
                        line1 = "";
                        line2 = "";
                    } else {
                        line1 = getString2(537);
                        line2 = hitCount != 0 && hitCount != 3
                                ? hitCount != 1 && hitCount != 4 ? getString2(540) : getString2(539)
                                : getString2(538);
                    }
                    String line3 = "";
                    // Banner phases: 0 to 3 fall through to the shared drop-and-bounce code below
                    // the switch, 4 holds the text still, 5 slides it out to the right, and any
                    // later phase only resets the drawer and draws nothing. Each floor contact
                    // advances one phase, so the text hits the floor four times before it holds.
                    switch (bannerPhase) {
                        case 0:
                            // Phase 0 sets the drawer state on every frame until the first floor
                            // contact.
                            drawer.setState(1, -1);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            break;
                        case 4:
                            bannerSpeed++;
                            drawTextSavedFont(0, line1, 120, bannerY, 33);
                            drawTextSavedFont(0, line2, 120, bannerY + 20, 33);
                            drawTextSavedFont(0, line3, 120, bannerY + 40, 33);
                            // bannerSpeed doubles as the hold counter here. Phase 4 is entered
                            // straight from a bounce, so the count starts at the bounce's
                            // zero-or-negative speed rather than at 0, and the hold lasts at least
                            // 26 frames.
                            if (bannerSpeed > 25) {
                                bannerPhase++;
                                bannerSpeed = 0;
                            }
                            break banner;
                        case 5:
                            // The counter was reset to 0 when phase 4 ended, so the x offset steps
                            // 10, 20, … 250. It passes 240 on the 25th frame, which puts the text
                            // off a 240 px wide screen before the banner is hidden.
                            bannerSpeed += 10;
                            drawTextSavedFont(0, line1, 120 + bannerSpeed, bannerY, 33);
                            drawTextSavedFont(0, line2, 120 + bannerSpeed, bannerY + 20, 33);
                            drawTextSavedFont(0, line3, 120 + bannerSpeed, bannerY + 40, 33);
                            if (bannerSpeed > 240) {
                                bannerPhase++;
                                bannerVisible = false;
                            }
                            break banner;
                        default:
                            drawer.setState(0, -1);
                            break banner;
                    }
                    drawTextSavedFont(0, line1, 120, bannerY, 33);
                    drawTextSavedFont(0, line2, 120, bannerY + 20, 33);
                    drawTextSavedFont(0, line3, 120, bannerY + 40, 33);
                    // Gravity of 2 px per frame on a downward speed. On reaching y = 200 the text
                    // is pinned there and bounces back at a third of its speed, truncated by
                    // integer division. For example, a speed of 30 becomes -10, and a speed of 2
                    // becomes 0.
                    bannerSpeed += 2;
                    if ((bannerY += bannerSpeed) >= 200) {
                        bannerY = 200;
                        bannerSpeed = -(bannerSpeed / 3);
                        bannerPhase++;
                    }
                    // In hitCount 6, panelB is advanced three times and moved between two
                    // positions, so only the last position is current when draw() runs.
                    if (bonusActive) {
                        panelB.nextFrame();
                        if (hitCount == 6) {
                            panelB.setPosition(192, 305);
                            panelB.nextFrame();
                            panelB.setPosition(183, 305);
                            panelB.nextFrame();
                        }
                        panelB.draw(frameDelta);
                    }
                }
            }
        }

        /* Cursor and lives counter */
        if (hitCount != 7 && (!overlayActive || hitCount == 1)
                && (hitCount == 6 && lives > 0 && gameState != 3
                        || hitCount != 6 && (!cursorHidden || bonusActive && bannerPhase < 4) && gameState != 3
                                && gameState != 26 && gameState != 25 && gameState != 27 && gameState != 17)
                && hitCount != 5 && (hitCount != 0 || players[0].active)) {
            // Reached only when hitCount is neither 5 nor 7. With an overlay active, only hitCount
            // 1 qualifies. hitCount 6 needs lives left. Other screens need a visible cursor, or a
            // banner still falling with the bonus active, outside the listed states. hitCount 0
            // also needs the first player active.
            drawer.nextFrame();
            drawer.draw(frameDelta);
            if (hitCount == 6) {
                drawTextSavedFont(0, new StringBuffer().append("x").append(lives).toString(), 192, 299, 0);
            }
        }
        // The result message is drawn only for hitCount 7, and not in states 29 to 31, whose
        // dialogs already show it or their own text.
        if (hitCount == 7 && resultMessage != null && gameState != 31 && gameState != 29 && gameState != 30) {
            drawText(1, resultMessage, 120, 290, 1);
        }
    }
}
