/*
 * Runs the online screens as a per-frame state machine keyed on GameCanvas.onlineScreen and
 * GameCanvas.step: update() reads one key and advances the current screen, mostly sending a
 * request at step 0, polling the connection at step 1 until getResultStatus() leaves -1, acting on
 * the result at step 2 and taking input at step 3, while paint() draws that same screen.
 * needsRedraw links the two, since update raises it on input or new data and paint clears it after
 * drawing static parts. Fetched leaderboards sit in parallel per-table arrays with one extra slot
 * for the player's own entry, and opponents picked from them feed startChallenge.
 */
import javax.microedition.lcdui.Graphics;

/*
 * class to execute and manage all Functions and Methods for each Screens
 */
public final class ScreenController {

    /**
     * draws the current online screen; most branches paint only while GameCanvas.needsRedraw is set and then
     * clear it, while animated parts invalidate their own small rectangles every frame. An
     * exception thrown while drawing is swallowed, so the rest of that frame is simply not
     * painted.
     */
    public static void paint(Graphics graphics) {
        try {
            // A redraw frame starts by restoring the whole 240 by 320 background, so every static
            // part a branch draws must be drawn again on that frame; frames without needsRedraw
            // keep what is on screen and only repaint the small animated regions.
            if (GameCanvas.needsRedraw) {
                GameCanvas.restoreBackground(0, 0, 240, 320);
            }

            // Soft keys are cleared on every frame and set again by whichever branch runs, so a
            // branch that sets none leaves both keys empty when drawSoftKeys is reached.
            GameCanvas.clearSoftKeys();
            // Screens 20 to 24 share one waiting panel in states 16 and 17 while their request is
            // in steps 0 to 2; the per-screen cases in the switch below therefore only paint these
            // screens at step 3, or in other states.
            if (GameCanvas.onlineScreen >= 20 && GameCanvas.onlineScreen <= 24 && GameCanvas.step != 3 && (GameCanvas.state == 16 || GameCanvas.state == 17)) {
                if (GameCanvas.needsRedraw) {
                    // When screen 21 runs as a sync in front of another screen (nextState() above
                    // 0), message 195 is drawn on its own panel once the step has left 0; a
                    // standalone sync shows the generic text 190 instead.
                    if (GameCanvas.nextState() > 0 && GameCanvas.onlineScreen == 21) {
                        if (GameCanvas.step != 0) {
                            String message = GameCanvas.getText(195);
                            GameCanvas.drawPlainPanel(23, 60, 194, 208);
                            GameCanvas.drawText(0, message, 120, 148, 33);
                        }
                    } else {
                        GameCanvas.drawText(0, GameCanvas.getText(190), 120, 148, 33);
                    }

                    // timeout is only counted down during step 1, at the end of update, and
                    // clamped to 0 there, so these two lines appear once a request has waited past
                    // the 30 or 60 seconds that setStep gave it.
                    if (GameCanvas.timeout == 0) {
                        GameCanvas.drawText(0, GameCanvas.getText(188), 120, 176, 33);
                        GameCanvas.drawText(0, GameCanvas.getText(189), 120, 192, 33);
                    }

                    // Left soft key empty (-1) and right soft key 3; every waiting panel in this
                    // file uses this same pair.
                    GameCanvas.setSoftKeys(-1, 3);
                    GameCanvas.drawSoftKeys();
                    GameCanvas.needsRedraw = false;
                }
                // returning here also skips the drawSoftKeys at the bottom, so for this screen
                // drawSoftKeys only runs on frames that redrew it.
                return;
            }

            switch (GameCanvas.onlineScreen) {
                // Online main menu: a title panel, four options from mainMenuTexts, and an
                // animated card area below that is repainted on every frame.
                case 3:
                    if (GameCanvas.state == 16) {
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(167), 120, 25, 33);
                            GameCanvas.drawPlainPanel(17, 61, 207, 130);
                            // The four option baselines are 103, 119, 135 and 151, 16 px apart.
                            int y = 103;

                            for (int item = 0; item < 4; ++item) {
                                String label = GameCanvas.getText(GameCanvas.mainMenuTexts[item]);
                                int style;
                                // The selected option gets a 17 px bar from y - 16 to y and arrow
                                // frames 0 and 1 at x 25 and 213; menuIndex is kept in 0 to 3 by
                                // the modulo in update.
                                if (GameCanvas.menuIndex == item) {
                                    GameCanvas.setColor(4204448);
                                    GameCanvas.fillRect(25, y - 16, 191, 17);
                                    GameCanvas.arrows[0].getSequence().drawFrame(graphics, 0, 25, y - 8);
                                    GameCanvas.arrows[1].getSequence().drawFrame(graphics, 1, 213, y - 8);
                                    style = 1;
                                } else {
                                    style = 0;
                                }

                                GameCanvas.drawText(style, label, 120, y, 33);
                                y += 16;
                            }

                            GameCanvas.needsRedraw = false;
                        }

                        // The strip from y 202 down is restored every frame, not only on redraws,
                        // because updateCards animates inside it.
                        GameCanvas.restoreBackground(0, 202, 240, 400);
                        GameCanvas.updateCards();
                        GameCanvas.setSoftKeys(0, 2);
                    }
                    break;
                // Screens 4 and 5 are choice menus drawn from menu ids 40 and 41; their keys go
                // through handleMenuKeys in update.
                case 4:
                    GameCanvas.drawChoiceMenu(40);
                    break;
                case 5:
                    GameCanvas.drawChoiceMenu(41);
                    break;
                // Leaderboard list chooser with two options; leaderboardList() is 0 for the first
                // and above 0 for the second.
                case 6:
                    if (GameCanvas.state == 16) {
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(201), 120, 25, 33);
                            GameCanvas.drawPlainPanel(17, 61, 207, 130);
                            // The highlight bar sits on baseline 126 for the first option and 142
                            // for the second, matching the two label baselines drawn below.
                            int y = GameCanvas.leaderboardList() == 0 ? 126 : 142;
                            GameCanvas.setColor(4204448);
                            GameCanvas.fillRect(25, y - 17, 191, 18);
                            GameCanvas.arrows[0].getSequence().drawFrame(graphics, 0, 25, y - 8);
                            GameCanvas.arrows[1].getSequence().drawFrame(graphics, 1, 208, y - 8);
                            String firstOption = GameCanvas.getText(149);
                            GameCanvas.drawText(GameCanvas.leaderboardList() == 0 ? 1 : 0, firstOption, 120, 126, 33);
                            String secondOption = GameCanvas.getText(150);
                            GameCanvas.drawText(GameCanvas.leaderboardList() > 0 ? 1 : 0, secondOption, 120, 142, 33);
                            // The explanation under the options is text 219 or 220 for the chosen
                            // list, wrapped to 197 px.
                            GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(219 + GameCanvas.leaderboardList()), 197), 25, 211, 20);
                            GameCanvas.needsRedraw = false;
                        }

                        GameCanvas.setSoftKeys(0, 2);
                    }
                    break;
                // Offer screen shown when login returns result 2: three wrapped paragraphs and a
                // two-option choice, with cursor 0 or 1 chosen by up and down in update.
                case 18:
                    if (GameCanvas.state == 16) {
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(167), 120, 25, 33);
                            GameCanvas.drawPlainPanel(23, 60, 194, 224);
                            GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(177) + "\n\n" + GameCanvas.getText(178) + "\n\n" + GameCanvas.getText(179), 176), 32, 76, 20);
                            GameCanvas.setColor(4204448);
                            // cursor << 4 moves the bar 16 px per option, so its top is 233 for
                            // option 0 and 249 for option 1, just above the label baselines 236
                            // and 252.
                            GameCanvas.fillRect(27, 235 + (GameCanvas.cursor << 4) - 2, 186, 18);
                            GameCanvas.drawText(GameCanvas.cursor == 0 ? 1 : 0, GameCanvas.getText(6), 120, 236, 17);
                            GameCanvas.drawText(GameCanvas.cursor == 1 ? 1 : 0, GameCanvas.getText(7), 120, 252, 17);
                            GameCanvas.needsRedraw = false;
                        }

                        GameCanvas.setSoftKeys(0, 3);
                    }
                    break;
                // Login screen: an icon animation and the player's avatar play below the text
                // while the login request runs.
                case 19:
                    if (GameCanvas.state == 16 || GameCanvas.state == 17) {
                        // Sprite layer 15 and the avatar texture in slot 9 are created on demand
                        // and kept until update sets them back to null on cancel, on a failing
                        // result or on leaving the screen; update releases layer 15 only when
                        // activePack is empty.
                        if (GameCanvas.sprites[15] == null) {
                            GameCanvas.loadLayer(15, "/12", 0, false);
                            GameCanvas.sprites[15].setGroup(1);
                        }

                        if (GameCanvas.iconSprite == null) {
                            // The icon player sits at (90, 284) and the avatar player at (140,
                            // 284); both are drawn each frame from the block at the end of this
                            // case.
                            GameCanvas.iconSprite = new SoundEngine(GameCanvas.sprites[15], 90, 284);
                        }

                        if (GameCanvas.sprites[9] == null) {
                            GameCanvas.sprites[9] = GameCanvas.loadTexture(GameCanvas.avatarId, GameCanvas.avatarPalette);
                        }

                        if (GameCanvas.avatarSprite == null) {
                            GameCanvas.avatarSprite = new SoundEngine(GameCanvas.sprites[9], 140, 284);
                            GameCanvas.avatarSprite.setTransform(2);
                        }
                    }

                    // The title is drawn on any redraw, even outside states 16 and 17 where the
                    // sprites are not created.
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(23, 5, 194, 30);
                        GameCanvas.drawOption(GameCanvas.getText(167), 120, 25, 33);
                    }

                    // Until step 3 the screen shows the connecting text 176, plus the timeout
                    // lines once the timeout has run out.
                    if (GameCanvas.step != 3) {
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(176), 200), 120, 146, 33);
                            if (GameCanvas.timeout == 0) {
                                GameCanvas.drawText(0, GameCanvas.getText(188), 120, 176, 33);
                                GameCanvas.drawText(0, GameCanvas.getText(189), 120, 192, 33);
                            }

                            if (GameCanvas.state == 16 || GameCanvas.state == 17) {
                                // Sequences are restarted only on redraw frames, so one chosen
                                // sequence keeps running between redraws.
                                GameCanvas.iconSprite.play(1, -1);
                                GameCanvas.avatarSprite.play(0, -1);
                            }
                        }

                        GameCanvas.setSoftKeys(-1, 3);
                    } else {
                        // the success panel waits for isSessionReady(), so a step 3 frame before that
                        // only shows the soft key.
                        if (GameCanvas.needsRedraw && GameCanvas.connection.isSessionReady()) {
                            GameCanvas.drawFramedPanel(17, 61, 207, 130, false, false);
                            GameCanvas.drawText(0, GameCanvas.getText(182), 120, 130, 33);
                            GameCanvas.drawText(0, GameCanvas.connection.getPlayerName(), 120, 146, 33);
                            if (GameCanvas.state == 16 || GameCanvas.state == 17) {
                                GameCanvas.iconSprite.play(3, 1);
                                GameCanvas.avatarSprite.play(13, -1);
                            }
                        }

                        // Text 145 at the bottom edge (y 319); needsRedraw is passed so the item
                        // knows whether this is a redraw frame.
                        GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                    }

                    // needsRedraw is cleared here whichever branch ran, so the title and message
                    // are drawn at most once per redraw request.
                    GameCanvas.needsRedraw = false;
                    // Both players exist only after the state 16 or 17 block above has run; each
                    // frame their 130 by 90 area at (50, 204) is restored, then both advance by
                    // frameDelta and render.
                    if (GameCanvas.iconSprite != null && GameCanvas.avatarSprite != null) {
                        GameCanvas.restoreBackground(50, 204, 130, 90);
                        GameCanvas.iconSprite.advance(GameCanvas.frameDelta);
                        GameCanvas.iconSprite.render();
                        GameCanvas.avatarSprite.advance(GameCanvas.frameDelta);
                        GameCanvas.avatarSprite.render();
                    }
                    break;
                // Rename result screen: at step 3 it shows text 181 and the player's new name from
                // the connection; both soft keys are left empty.
                case 20:
                    if (GameCanvas.step == 3) {
                        GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(156), 120, 25, 33);
                            GameCanvas.drawText(0, GameCanvas.getText(181), 120, 114, 17);
                            GameCanvas.drawText(0, GameCanvas.connection.getPlayerName(), 120, 130, 17);
                            GameCanvas.needsRedraw = false;
                        }

                        GameCanvas.setSoftKeys(-1, -1);
                    }
                    break;
                case 21:
                    // Only a standalone sync (nextState() at 0 or below) draws its result here; a
                    // sync in front of another screen moves on to that screen from update instead.
                    if (GameCanvas.nextState() <= 0) {
                        GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(194), 120, 25, 33);
                            // Result 21 is set in update when there was nothing to upload or the
                            // sync was already done, and it selects text 200; any other result
                            // shows text 196.
                            String message = GameCanvas.result == 21 ? GameCanvas.getText(200) : GameCanvas.getText(196);
                            GameCanvas.drawPlainPanel(23, 60, 194, 208);
                            GameCanvas.drawText(0, message, 120, 148, 1);
                            GameCanvas.needsRedraw = false;
                        }
                    }
                    break;
                // Rating result screen with text 183; the shared waiting branch above covers steps
                // 0 to 2 in states 16 and 17.
                case 23:
                    GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(23, 5, 194, 30);
                        GameCanvas.drawOption(GameCanvas.getText(153), 120, 25, 33);
                        GameCanvas.drawPlainPanel(23, 60, 194, 208);
                        GameCanvas.drawText(0, GameCanvas.getText(183), 120, 148, 1);
                        GameCanvas.needsRedraw = false;
                    }
                    break;
                // Account removal result screen with text 184, drawn under a wider title panel
                // than the other screens.
                case 24:
                    GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(14, 5, 212, 30);
                        GameCanvas.drawOption(GameCanvas.getText(154), 120, 25, 33);
                        GameCanvas.drawPlainPanel(23, 60, 194, 208);
                        GameCanvas.drawText(0, GameCanvas.getText(184), 120, 148, 1);
                        GameCanvas.needsRedraw = false;
                    }
                    break;
                // Leaderboard table screens: 25 shows the top list and 26 the list around the
                // player, one table at a time, with left and right arrows beside the title to
                // switch tables.
                case 25:
                case 26:
                    if (GameCanvas.state == 16) {
                        if (GameCanvas.needsRedraw) {
                            // Arrow cursors 2 and 3 sit to the left and right of the title panel
                            // that spans x 23 to 217.
                            GameCanvas.arrowCursors[2].setPosition(23, 20);
                            GameCanvas.arrowCursors[3].setPosition(217, 20);
                            String title;
                            // Indexes 0 to 10 are the built-in tables with titles from texts 202
                            // to 212; higher indexes name expansions in the order loadExpansions
                            // stored them.
                            if (GameCanvas.tableIndex < 11) {
                                title = GameCanvas.getText(202 + GameCanvas.tableIndex);
                            } else {
                                title = GameCanvas.expansionNames[GameCanvas.tableIndex - 11];
                            }

                            // The upper-case title is fitted into 184 px, the width of the title
                            // panel less its margins.
                            String fittedTitle = GameCanvas.fitText(GameCanvas.headingFont, title.toUpperCase(), 184, true);
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(fittedTitle, 120, 29, 33);
                        }

                        // While step 3 waits for a table that is not loaded (rowCounts null or
                        // entry -1) only the title arrows animate, at half speed via frameDelta >>
                        // 1, each over a restored 23 by 30 strip.
                        if (GameCanvas.step == 3 && (GameCanvas.rowCounts == null || GameCanvas.rowCounts[GameCanvas.tableIndex] == -1)) {
                            GameCanvas.restoreBackground(0, 5, 23, 30);
                            GameCanvas.restoreBackground(217, 5, 23, 30);
                            GameCanvas.arrowCursors[2].advance(GameCanvas.frameDelta >> 1);
                            GameCanvas.arrowCursors[2].render();
                            GameCanvas.arrowCursors[3].advance(GameCanvas.frameDelta >> 1);
                            GameCanvas.arrowCursors[3].render();
                        }

                        GameCanvas.setSoftKeys(-1, 3);
                        if (GameCanvas.step != 3) {
                            if (GameCanvas.needsRedraw) {
                                GameCanvas.drawText(0, GameCanvas.getText(190), 120, 148, 33);
                                if (GameCanvas.timeout == 0) {
                                    GameCanvas.drawText(0, GameCanvas.getText(188), 120, 176, 33);
                                    GameCanvas.drawText(0, GameCanvas.getText(189), 120, 192, 33);
                                }

                                GameCanvas.needsRedraw = false;
                            }
                            break;
                        }

                        // A loaded table has a count of 0 or more; -1 marks a table that has never
                        // been fetched.
                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != -1) {
                            // An empty table shows text 222 on the top list, and texts 198 and 199
                            // on the list around the player.
                            if (GameCanvas.rowCounts[GameCanvas.tableIndex] == 0) {
                                if (GameCanvas.needsRedraw) {
                                    if (GameCanvas.onlineScreen == 25) {
                                        GameCanvas.drawText(0, GameCanvas.getText(222), 120, 148, 33);
                                    } else {
                                        GameCanvas.drawText(0, GameCanvas.getText(198), 120, 148, 33);
                                        GameCanvas.drawText(0, GameCanvas.getText(199), 120, 164, 33);
                                    }

                                    GameCanvas.needsRedraw = false;
                                }
                                break;
                            }

                            // The number of filled opponent slots decides whether soft key 146 is
                            // offered; picked holds row indexes, -1 for an empty slot.
                            int pickedCount = 0;
                            for (int i = 0; i < 3; ++i) {
                                if (GameCanvas.picked[i] != -1) {
                                    ++pickedCount;
                                }
                            }

                            if (GameCanvas.needsRedraw) {
                                GameCanvas.drawPlainPanel(3, 39, 234, 150);
                            }

                            // The clip keeps the rows 8 px inside the upper panel drawn at (3, 39,
                            // 234, 150).
                            GameCanvas.setClip(11, 47, 218, 134);
                            if (pickedCount > 0) {
                                GameCanvas.setSoftKeys(146, 3);
                            }

                            if (GameCanvas.tableIndex >= 0 && GameCanvas.tableIndex < GameCanvas.tableCount) {
                                // the row arrays hold one slot more than rowCounts, and the slot
                                // at index avatarId is the player's own entry, so ownRow addresses
                                // that slot and not a listed row.
                                short ownRow = GameCanvas.rowCounts[GameCanvas.tableIndex];
                                String[] names = GameCanvas.rowNames[GameCanvas.tableIndex];
                                int[] ranks = GameCanvas.rowRanks[GameCanvas.tableIndex];
                                int[] scores = GameCanvas.rowScores[GameCanvas.tableIndex];
                                int y = 64;
                                // ownRow equals the number of listed rows, so ownRow - 1 is the
                                // last listed row and at most six rows show: with 20 rows,
                                // firstRow 12 gives rows 12 to 17, and firstRow 16 gives rows 16
                                // to 19.
                                int lastRow = GameCanvas.minOf(ownRow - 1, GameCanvas.firstRow + 5);
                                int indent = 0;
                                int extraDigits;
                                // long rank numbers push the names to the right
                                if ((extraDigits = Integer.toString(ranks[ownRow == 0 ? 0 : ownRow - 1]).length() - 2) > 0) {
                                    indent = GameCanvas.minOf(6, extraDigits) * 11;
                                }

                                // Names fill the space between x indent + 38 and x 205: 167 px
                                // with no indent, 134 px with indent 33.
                                int nameWidth = 205 - (indent + 38);
                                // Both markers advance every frame, also when they are not
                                // rendered, so their animations keep time.
                                GameCanvas.selectMarker.advance(GameCanvas.frameDelta);
                                GameCanvas.pickMarker.advance(GameCanvas.frameDelta);
                                // The details view fills the whole clipped area and shows the
                                // selected row only: rank, name, formatted score and a score
                                // column drawn from its detail values.
                                if (GameCanvas.showDetails) {
                                    GameCanvas.setColor(9730276);
                                    GameCanvas.fillRect(11, 47, 218, 134);
                                    GameCanvas.drawText(1, "" + ranks[GameCanvas.selectedRow] + ":", indent + 35, 64, 40);
                                    GameCanvas.drawText(1, GameCanvas.fitText(GameCanvas.textFont, names[GameCanvas.selectedRow], nameWidth, true), indent + 38, 64, 36);
                                    GameCanvas.pickMarker.setPosition(21, 55);
                                    GameCanvas.pickMarker.render();
                                    int[] details = GameCanvas.rowDetails[GameCanvas.tableIndex][GameCanvas.selectedRow];
                                    String time = GameCanvas.fitText(GameCanvas.textFont, GameCanvas.formatLabel(scores[GameCanvas.selectedRow], 131, true), nameWidth + 24, true);
                                    // Style 4 marks a row that has the same rank as the player's
                                    // own slot, here and in the list below.
                                    GameCanvas.drawText(ranks[GameCanvas.selectedRow] == ranks[ownRow] ? 4 : 2, time, 38, 79, 36);
                                    GameCanvas.iconAnimation.play(7, -1);
                                    GameCanvas.iconAnimation.setPosition(21, 97);
                                    GameCanvas.iconAnimation.render();
                                    GameCanvas.iconAnimation.advance(GameCanvas.frameDelta);
                                    int track;
                                    // Expansion tables borrow the layout of built-in track 0 when
                                    // their code is a digit and of track 5 otherwise.
                                    if ((track = GameCanvas.tableIndex) >= 11) {
                                        if (GameCanvas.expansionNames == null) {
                                            loadExpansions(null);
                                        }

                                        if (GameCanvas.digitValue(GameCanvas.expansionCodes[track - 11]) >= 0) {
                                            track = 0;
                                        } else {
                                            track = 5;
                                        }
                                    }

                                    // stats has ten slots for drawScoreColumn: tracks 0 to 3 put
                                    // their five details in slots 5 to 9, tracks 5 to 9 put four
                                    // in slots 0 to 3, and tracks 4 and 10 fill both halves, with
                                    // details[3] copied into slot 3 and slot 5.
                                    int[] stats = new int[10];
                                    if (track != 4 && track != 10) {
                                        if (track >= 0 && track < 4) {
                                            System.arraycopy(details, 0, stats, 5, 5);
                                        } else {
                                            System.arraycopy(details, 0, stats, 0, 4);
                                        }
                                    } else {
                                        System.arraycopy(details, 0, stats, 0, 4);
                                        System.arraycopy(details, 3, stats, 5, 5);
                                        if (track == 10) {
                                            // For table 10 slot 4 is derived from the score:
                                            // remainder gives score times the detail count less
                                            // the sum of all details but the last.
                                            stats[4] = remainder(scores[GameCanvas.selectedRow], details);
                                        }
                                    }

                                    GameCanvas.drawScoreColumn(38, 97, 217, track, 2, 15, stats);
                                } else {
                                    // List view: unselected rows are 15 px apart, while the
                                    // selected row takes 4 + 15 + 15 + 3 + 15 = 52 px for its
                                    // name, share bar and extra line.
                                    for (int row = GameCanvas.firstRow; row <= lastRow; ++row) {
                                        int style;
                                        if (row == GameCanvas.selectedRow) {
                                            GameCanvas.setColor(9730276);
                                            // The selected row's 47 px bar starts 13 px above its
                                            // name baseline, and y moves down 4 px so the name
                                            // sits inside the bar.
                                            GameCanvas.fillRect(11, y - 11 - 2, 218, 47);
                                            y += 4;
                                            style = 1;
                                        } else {
                                            style = 0;
                                        }

                                        // A row with the player's rank gets style 4 even when
                                        // selected, overriding style 1.
                                        if (ranks[row] == ranks[ownRow]) {
                                            style = 4;
                                        }

                                        // Unselected rows are drawn only on redraw frames; the
                                        // selected row is drawn every frame because its marker
                                        // animation paints over it.
                                        if (GameCanvas.needsRedraw || row == GameCanvas.selectedRow) {
                                            GameCanvas.drawText(style, "" + ranks[row] + ":", indent + 35 + 10, y, 40);
                                            GameCanvas.drawText(style, GameCanvas.fitText(GameCanvas.textFont, names[row], nameWidth, true), indent + 38 + 10, y, 36);
                                        }

                                        // The selected row expands into a share bar with its score
                                        // in tenths, then text 221 with module 14 of sprite 25
                                        // beside it.
                                        if (row == GameCanvas.selectedRow) {
                                            y += 15;
                                            GameCanvas.drawShareBar(scores[row], 38, y - 7, 4);
                                            GameCanvas.drawText(ranks[row] == ranks[ownRow] ? 4 : 2, "(" + GameCanvas.formatTenths(scores[row]) + ")", 118, y, 36);
                                            y += 15;
                                            GameCanvas.drawText(1, GameCanvas.getText(221), 38, y, 36);
                                            GameCanvas.sprites[25].drawModule(graphics, 14, 69, y - (GameCanvas.sprites[25].moduleHeight(14) - 3) - 3);
                                            y += 3;
                                        }

                                        // Rows that are not picked show only the select marker,
                                        // and only on the selected row while that marker's
                                        // animation is still running; picked rows show the pick
                                        // marker unless the select marker is still playing on
                                        // them.
                                        if (row != GameCanvas.picked[0] && row != GameCanvas.picked[1] && row != GameCanvas.picked[2]) {
                                            if (row == GameCanvas.selectedRow && !GameCanvas.selectMarker.isFinished()) {
                                                // A selected row's y has moved 33 px past its name
                                                // line by now, so it uses offset 43 where an
                                                // unselected row uses 9, and both markers land
                                                // beside the name.
                                                GameCanvas.selectMarker.setPosition(21, y - (row == GameCanvas.selectedRow ? 43 : 9));
                                                GameCanvas.selectMarker.render();
                                            }
                                        } else {
                                            SoundEngine marker = row == GameCanvas.selectedRow && !GameCanvas.selectMarker.isFinished() ? GameCanvas.selectMarker : GameCanvas.pickMarker;
                                            marker.setPosition(18, y - (row == GameCanvas.selectedRow ? 43 : 9));
                                            marker.render();
                                        }

                                        y += 15;
                                    }
                                }

                                // The title arrows also animate every frame once the table is
                                // loaded.
                                GameCanvas.restoreBackground(0, 5, 23, 30);
                                GameCanvas.restoreBackground(217, 5, 23, 30);
                                GameCanvas.arrowCursors[2].advance(GameCanvas.frameDelta >> 1);
                                GameCanvas.arrowCursors[2].render();
                                GameCanvas.arrowCursors[3].advance(GameCanvas.frameDelta >> 1);
                                GameCanvas.arrowCursors[3].render();
                                // The lower panel holds the player's own entry and the three
                                // opponent slots; it is drawn with the clip reset to the full
                                // screen, then clipped 8 px inside it.
                                GameCanvas.setClip(0, 0, 240, 320);
                                GameCanvas.drawPlainPanel(3, 190, 234, 114);
                                GameCanvas.setClip(11, 198, 218, 98);
                                int bottomY = 215;
                                // A rank of 0 in the own slot means the player is not in the
                                // fetched list, and the own-entry lines are skipped.
                                if (ranks[ownRow] > 0) {
                                    // Setting needsRedraw here makes the opponent block below
                                    // paint on every frame in which the player has a rank; it is
                                    // cleared again at the end of the table branch.
                                    GameCanvas.needsRedraw = true;
                                    int digits;
                                    // The own entry recomputes the indent from its own rank and
                                    // then also narrows nameWidth: rank 12345 gives indent 33 and
                                    // width 224 - 114 = 110.
                                    if ((digits = Integer.toString(ranks[ownRow]).length() - 2) > 0) {
                                        indent = GameCanvas.minOf(6, digits) * 11;
                                        nameWidth = 224 - (indent + 81);
                                    }

                                    GameCanvas.drawText(4, "" + ranks[ownRow] + ":", indent + 35, 215, 40);
                                    GameCanvas.drawText(4, GameCanvas.fitText(GameCanvas.textFont, GameCanvas.connection.getPlayerName().toUpperCase(), nameWidth, true), indent + 38, 215, 36);
                                    // bottomY moves from 215 to 230 to 245 across the two
                                    // own-entry lines, so the opponent lines start lower when the
                                    // player is listed.
                                    bottomY += 15;
                                    if (!GameCanvas.needsRedraw) {
                                        GameCanvas.restoreBackground(0, 228, 240, 19);
                                    }

                                    // The own score bar and the tenths value use style 2 at fixed
                                    // positions, not the row styles of the list above.
                                    GameCanvas.drawShareBar(scores[ownRow], 38, 223, 4);
                                    GameCanvas.drawText(2, "(" + GameCanvas.formatTenths(scores[ownRow]) + ")", 118, 230, 36);
                                    bottomY += 15;
                                }

                                if (GameCanvas.needsRedraw) {
                                    // With a player rank the three opponent lines sit at 248, 263
                                    // and 278; without it at 218, 233 and 248.
                                    bottomY += 3;
                                    GameCanvas.iconAnimation.play(3, -1);
                                    // marker goes next to the first free opponent slot
                                    int markerY = GameCanvas.picked[0] == -1 ? bottomY - GameCanvas.iconAnimation.getSequence().moduleHeight(6)
                                            : GameCanvas.picked[1] == -1 ? bottomY - GameCanvas.iconAnimation.getSequence().moduleHeight(6) + 15
                                            : GameCanvas.picked[2] == -1 ? bottomY - GameCanvas.iconAnimation.getSequence().moduleHeight(6) + 30 : 321;
                                    // markerY of 321 leaves the marker outside the clip when all
                                    // three slots are filled.
                                    GameCanvas.iconAnimation.setPosition(21, markerY);
                                    GameCanvas.iconAnimation.render();
                                    GameCanvas.iconAnimation.advance(GameCanvas.frameDelta);
                                    // Each slot shows the picked row's name, or a placeholder made
                                    // of text 234 and the slot number 1, 2 or 3.
                                    GameCanvas.drawText(2, GameCanvas.fitText(GameCanvas.textFont,
                                            GameCanvas.picked[0] != -1 ? names[GameCanvas.picked[0]] : "- " + GameCanvas.getText(234) + " 1-",
                                            nameWidth, true), 38, bottomY, 36);
                                    bottomY += 15;
                                    GameCanvas.drawText(2, GameCanvas.fitText(GameCanvas.textFont,
                                            GameCanvas.picked[1] != -1 ? names[GameCanvas.picked[1]] : "- " + GameCanvas.getText(234) + " 2-",
                                            nameWidth, true), 38, bottomY, 36);
                                    bottomY += 15;
                                    GameCanvas.drawText(2, GameCanvas.fitText(GameCanvas.textFont,
                                            GameCanvas.picked[2] != -1 ? names[GameCanvas.picked[2]] : "- " + GameCanvas.getText(234) + " 3-",
                                            nameWidth, true), 38, bottomY, 36);
                                }

                                GameCanvas.setClip(0, 0, 240, 320);
                                GameCanvas.needsRedraw = false;
                            }
                            break;
                        }

                        // Text 218 shows at step 3 while a table is not loaded yet; update fetches
                        // it once scrollTimer reaches zero.
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(218), 180), 120, 148, 33);
                            GameCanvas.needsRedraw = false;
                        }
                    }
                    break;
                // Challenge screen: it fetches the table for trackCode and, with enough rows,
                // picks opponents and starts a challenge straight away from update.
                case 27:
                    if (GameCanvas.state == 16) {
                        GameCanvas.setSoftKeys(-1, 3);
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(151), 120, 25, 33);
                            // rowCounts is null here after update cleared the tables to retry;
                            // with fullList set that is shown as text 193.
                            if (GameCanvas.step == 3 && GameCanvas.rowCounts == null) {
                                if (GameCanvas.fullList) {
                                    GameCanvas.drawPlainPanel(23, 60, 194, 208);
                                    GameCanvas.drawText(0, GameCanvas.getText(193), 120, 148, 33);
                                }
                            } else {
                                GameCanvas.drawPlainPanel(23, 60, 194, 208);
                                // fullList is false on the first try with the list around the
                                // player, and true on the retry with the top list.
                                if (GameCanvas.fullList) {
                                    GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(198), 174), 120, 132, 33);
                                    GameCanvas.drawText(0, GameCanvas.getText(192), 120, 164, 33);
                                } else {
                                    GameCanvas.drawText(0, GameCanvas.getText(191), 120, 148, 33);
                                }
                            }

                            if (GameCanvas.timeout == 0) {
                                GameCanvas.drawText(0, GameCanvas.getText(188), 120, 176, 33);
                                GameCanvas.drawText(0, GameCanvas.getText(189), 120, 192, 33);
                            }

                            GameCanvas.needsRedraw = false;
                        }
                    }
                    break;
                case 30:
                case 31:
                case 35:
                case 36: {
                    // handleNameInput draws the two fields and handles the key itself; it returns
                    // true only on a frame where the name and code were both accepted.
                    boolean confirmed = handleNameInput();
                    // Soft key 1 appears once the focused field is ready: with cursor 0 the name
                    // must have at least four characters counting a pending one and differ from
                    // oldName, with cursor 1 the code must be exactly 10 characters long.
                    if ((GameCanvas.cursor != 0 || GameCanvas.nameInput.length() <= (GameCanvas.pendingChar == '\0' ? 3 : 2)
                            || GameCanvas.oldName.compareTo(GameCanvas.pendingChar == '\0' ? GameCanvas.nameInput : GameCanvas.nameInput + GameCanvas.pendingChar) == 0)
                            && (GameCanvas.cursor != 1 || GameCanvas.codeInput.length() != 10)) {
                        GameCanvas.setSoftKeys(-1, 3);
                    } else {
                        // On confirmation the multi-tap state is cleared, the name and code go to
                        // the connection, the number keys get back their movement actions, and
                        // screens 35 and 36 continue to rename screen 20 while the others go to
                        // login screen 19.
                        if (confirmed) {
                            GameCanvas.lastKeyTime = 0L;
                            GameCanvas.lastKey = 0;
                            GameCanvas.charCycle = 0;
                            GameCanvas.pendingChar = '\0';
                            GameCanvas.connection.setPlayerName(GameCanvas.nameInput);
                            GameCanvas.connection.setPartnerCode(GameCanvas.codeInput);
                            setInputKeys(true);
                            if (GameCanvas.onlineScreen != 35 && GameCanvas.onlineScreen != 36) {
                                GameCanvas.openOnlineScreen(19);
                            } else {
                                GameCanvas.openOnlineScreen(20);
                            }
                        }

                        GameCanvas.setSoftKeys(1, 3);
                    }
                    break;
                }
                // Rating choice screen listing levels 10 down to 1, 16 px apart from baseline 92.
                case 32:
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(23, 5, 194, 30);
                        GameCanvas.drawOption(GameCanvas.getText(153), 120, 25, 33);
                        GameCanvas.drawPlainPanel(23, 60, 194, 208);
                        int y = 92;

                        for (int level = 10; level > 0; --level) {
                            // Level n is labelled with text n + 156: level 10 uses text 166 and
                            // level 1 text 157.
                            String label = "" + level + " - " + GameCanvas.getText(level + 157 - 1);
                            // ratingRow 0 highlights the top row (level 10); state 23 sends 10 -
                            // ratingRow as the rating.
                            if (10 - GameCanvas.ratingRow == level) {
                                GameCanvas.setColor(4204448);
                                GameCanvas.fillRect(27, y - 17, 186, 18);
                                GameCanvas.arrows[0].getSequence().drawFrame(graphics, 0, 31, y - 8);
                                GameCanvas.arrows[1].getSequence().drawFrame(graphics, 1, 201, y - 8);
                                GameCanvas.drawText(1, label, 120, y, 33);
                            } else {
                                GameCanvas.drawText(0, label, 120, y, 33);
                            }

                            y += 16;
                        }

                        GameCanvas.needsRedraw = false;
                    }

                    GameCanvas.setSoftKeys(1, 3);
                    break;
                // Error screens: 40 shows text 186, and 41 shows text 187 followed by the numeric
                // result status; both are skipped in state 11.
                case 40:
                case 41:
                    if (GameCanvas.state != 11) {
                        GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(23, 5, 194, 30);
                            GameCanvas.drawOption(GameCanvas.getText(185), 120, 25, 33);
                            GameCanvas.drawPlainPanel(23, 60, 194, 208);
                            String message;
                            if (GameCanvas.onlineScreen == 40) {
                                message = GameCanvas.getText(186);
                            } else {
                                message = GameCanvas.getText(187) + ": " + GameCanvas.connection.getResultStatus();
                                // A result status of 3 also shows text 180 below the message.
                                if (GameCanvas.connection.getResultStatus() == 3) {
                                    GameCanvas.drawText(0, GameCanvas.getText(180), 120, 164, 1);
                                }
                            }

                            // The message is wrapped to 180 px and drawn around the centre of the
                            // screen.
                            short[] lineBreaks = GameCanvas.textFont.lineBreaks(message, 180);
                            GameCanvas.textFont.drawWrapped(graphics, message, lineBreaks, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0, 10, 3);
                            GameCanvas.needsRedraw = false;
                        }
                    }
                    break;
                // Pack list screen: 72 after its list request, 76 after a request sent elsewhere;
                // five entries per page with details of the selected entry below.
                case 72:
                case 76:
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(14, 5, 212, 30);
                        GameCanvas.drawOption(GameCanvas.getText(36), 120, 25, 33);
                    }

                    // Only state 17 draws the list; in other states only the title panel appears.
                    if (GameCanvas.state == 17) {
                        GameCanvas.setSoftKeys(-1, 3);
                        if (GameCanvas.step != 3) {
                            if (GameCanvas.needsRedraw) {
                                GameCanvas.drawText(0, GameCanvas.getText(190), 120, 148, 33);
                                if (GameCanvas.timeout == 0) {
                                    GameCanvas.drawText(0, GameCanvas.getText(188), 120, 176, 33);
                                    GameCanvas.drawText(0, GameCanvas.getText(189), 120, 192, 33);
                                }

                                GameCanvas.needsRedraw = false;
                            }
                            break;
                        }

                        // In demo mode screen 76 shows nothing after its title.
                        if (GameCanvas.demoMode && GameCanvas.onlineScreen == 76) {
                            break;
                        }

                        if (GameCanvas.connection.getItemCount() <= 0) {
                            if (GameCanvas.needsRedraw) {
                                GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(223), 180), 120, 160, 33);
                                GameCanvas.needsRedraw = false;
                            }
                            break;
                        }

                        // Entry names are split on '_': with the layout pre_x_Forest_K?7_text.dat
                        // the name between the second and third '_' is Forest, the character after
                        // the third is K, and the description between the last '_' and the last
                        // '.' is text.
                        String selected = GameCanvas.connection.getItemName(GameCanvas.menuIndex);
                        boolean canDownload = !GameCanvas.demoMode;
                        GameCanvas.setSoftKeys(-1, 2);
                        // the character after the third '_' is the pack code, '!' means not available
                        int codePos = selected.indexOf('_', selected.indexOf('_', selected.indexOf('_') + 1) + 1) + 1;
                        // Soft key 0 is offered only when the selected entry's code character
                        // exists and is not '!'.
                        if (codePos >= 0 && codePos < selected.length() && selected.charAt(codePos) != '!') {
                            GameCanvas.setSoftKeys(0, 2);
                        }

                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawFramedPanel(6, 185, 228, 100, false, false);
                            int descriptionStart = selected.lastIndexOf('_') + 1;
                            int descriptionEnd = selected.lastIndexOf('.');
                            if (descriptionStart >= 0 && descriptionEnd >= 0) {
                                String description = selected.substring(descriptionStart, descriptionEnd);
                                GameCanvas.drawText(0, GameCanvas.textFont.wrap(description, 208), 16, 195, 20);
                                // The hint line uses text 227 with a fixed instruction when
                                // downloads are allowed, and texts 226 and 225 in demo mode.
                                String hint = canDownload ? GameCanvas.getText(227) + ",Press 5 to get it" : GameCanvas.getText(226) + GameCanvas.getText(225);
                                GameCanvas.drawText(1, hint, 16, 275, 36);
                            }
                        }

                        // Pages hold five entries: menuIndex 7 gives entries 5 to 9, fewer when
                        // the list ends sooner.
                        int firstFile = GameCanvas.menuIndex - GameCanvas.menuIndex % 5;
                        int lastFile = GameCanvas.minOf(GameCanvas.connection.getItemCount() - 1, firstFile + 4);
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(6, 39, 228, 123);
                            GameCanvas.arrowCursors[0].setPosition(120, 38);
                            GameCanvas.arrowCursors[1].setPosition(120, 162);
                        }

                        // The up arrow animates only when an earlier page exists, and the down
                        // arrow only when entries follow this page.
                        if (firstFile > 0) {
                            GameCanvas.restoreBackground(90, 35, 60, 4);
                            GameCanvas.arrowCursors[0].render();
                            GameCanvas.arrowCursors[0].advance(GameCanvas.frameDelta >> 1);
                        }

                        if (lastFile < GameCanvas.connection.getItemCount() - 1) {
                            GameCanvas.restoreBackground(90, 162, 60, 23);
                            GameCanvas.arrowCursors[1].render();
                            GameCanvas.arrowCursors[1].advance(GameCanvas.frameDelta >> 1);
                        }

                        int style = 0;
                        int y = 54;

                        // Entry rows are 19 px apart from baseline 54, down to 130 for the fifth
                        // entry.
                        for (int file = firstFile; file <= lastFile; ++file) {
                            if (GameCanvas.needsRedraw) {
                                if (file == GameCanvas.menuIndex) {
                                    GameCanvas.setColor(4204448);
                                    GameCanvas.fillRect(12, y - 3, 215, 19);
                                    style = 1;
                                } else {
                                    style = 0;
                                }
                            }

                            String fileName = GameCanvas.connection.getItemName(file);
                            if (GameCanvas.needsRedraw) {
                                int nameStart = fileName.indexOf('_', fileName.indexOf('_') + 1) + 1;
                                int nameEnd = fileName.indexOf('_', nameStart);
                                if (nameStart >= 0 && nameEnd >= 0) {
                                    // An entry whose character after the name is '!', or that has
                                    // no character there, is drawn in style 4.
                                    if ((nameEnd + 1 < fileName.length() ? fileName.charAt(nameEnd + 1) : '!') == '!') {
                                        style = 4;
                                    }

                                    GameCanvas.drawText(style, GameCanvas.fitText(GameCanvas.textFont, fileName.substring(nameStart, nameEnd), 212, true), 120, y, 17);
                                }
                            }

                            if (GameCanvas.needsRedraw && file == GameCanvas.menuIndex) {
                                GameCanvas.arrows[0].getSequence().drawFrame(graphics, 0, 14, y + 7);
                                GameCanvas.arrows[1].getSequence().drawFrame(graphics, 1, 223, y + 7);
                            }

                            y += 19;
                        }

                        GameCanvas.needsRedraw = false;
                    }
                    break;
                // Pack download screen: while the request runs a looping meter fills; at step 3 it
                // shows the pack name and two completion texts with both soft keys empty.
                case 73:
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(14, 5, 212, 30);
                        GameCanvas.drawOption(GameCanvas.getText(36), 120, 25, 33);
                    }

                    if (GameCanvas.state == 17) {
                        GameCanvas.setSoftKeys(-1, 3);
                        if (GameCanvas.step != 3) {
                            GameCanvas.decayMeter();
                            // loadingFrame cycles through 0 to 21 and is pushed into the meter on
                            // every frame.
                            ++GameCanvas.loadingFrame;
                            GameCanvas.loadingFrame = GameCanvas.loadingFrame % 22;
                            GameCanvas.pushMeter(GameCanvas.loadingFrame, 100, false);
                            GameCanvas.drawMeter(48, 80);
                            GameCanvas.drawProgressBar(63, 96);
                            if (GameCanvas.needsRedraw) {
                                GameCanvas.drawText(0, GameCanvas.getText(190), 120, 148, 33);
                                if (GameCanvas.timeout == 0) {
                                    GameCanvas.drawText(0, GameCanvas.getText(188), 120, 176, 33);
                                    GameCanvas.drawText(0, GameCanvas.getText(189), 120, 192, 33);
                                }

                                GameCanvas.needsRedraw = false;
                            }
                            break;
                        }

                        GameCanvas.drawTitledItem(0, GameCanvas.getText(145), 120, 319, 33, GameCanvas.needsRedraw, true);
                        GameCanvas.setSoftKeys(-1, -1);
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.drawPlainPanel(6, 39, 228, 123);
                            GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(229) + " " + GameCanvas.packName.toUpperCase() + " " + GameCanvas.getText(230), 188), 26, 100, 36);
                            GameCanvas.drawText(0, GameCanvas.textFont.wrap(GameCanvas.getText(231), 188), 26, 116, 20);
                            GameCanvas.needsRedraw = false;
                        }
                    }
                    break;
                // Buy prompt: a message and two choices, with buyChoice selecting the first; it
                // only draws in state 17.
                case 77:
                    if (GameCanvas.needsRedraw) {
                        GameCanvas.drawPlainPanel(14, 5, 212, 30);
                        GameCanvas.drawOption(GameCanvas.getText(36), 120, 25, 33);
                        if (GameCanvas.state != 17) {
                            break;
                        }

                        String message = GameCanvas.getText(233);
                        boolean buy = GameCanvas.buyChoice;
                        String wrapped = GameCanvas.textFont.wrap(message, 174);
                        int lines = GameCanvas.countLines(wrapped);
                        // The panel grows with the wrapped message: two lines give a height of 16
                        // * 9 = 144.
                        GameCanvas.drawPlainPanel(23, 60, 194, 16 * (lines + 7));
                        GameCanvas.drawText(0, wrapped, 120, 92, 17);
                        // The first choice sits one line below the message: two lines put it at 92
                        // + 48 = 140 and the second choice at 156.
                        int y = 92 + 16 * (lines + 1);
                        GameCanvas.setColor(4204448);
                        // The bar starts 2 px above the chosen line, 16 px lower for the second
                        // choice, and the arrows go 8 px below its top.
                        int highlightY = y - 2 + (buy ? 0 : 16);
                        GameCanvas.fillRect(27, highlightY, 186, 18);
                        GameCanvas.arrows[0].getSequence().drawFrame(GameCanvas.graphics, 0, 31, highlightY + 8);
                        GameCanvas.arrows[1].getSequence().drawFrame(GameCanvas.graphics, 1, 201, highlightY + 8);
                        GameCanvas.drawText(buy ? 1 : 0, GameCanvas.getText(6), 120, y, 17);
                        y += 16;
                        GameCanvas.drawText(buy ? 0 : 1, GameCanvas.getText(7), 120, y, 17);
                        GameCanvas.needsRedraw = false;
                    }

                    GameCanvas.setSoftKeys(-1, -1);
                    break;
                default:
                    break;
            }

            GameCanvas.drawSoftKeys();
        } catch (Exception e) {
        }
    }

    public static void update() {
        // One key is taken per frame; -1 means no key was pressed.
        GameCanvas.keyCode = GameCanvas.nextPressedKey();
        switch (GameCanvas.onlineScreen) {
            // Screen 1 only redirects to login and marks the session as a direct login, so the
            // exits from login go to state 29 and not the menu.
            case 1:
                GameCanvas.openOnlineScreen(19);
                GameCanvas.directLogin = true;
                break;
            case 3:
                // Any key forces a full redraw of the menu.
                if (GameCanvas.keyCode != -1) {
                    GameCanvas.needsRedraw = true;
                }

                // Key 19 backs out: the connection is dropped and fetched tables and songs freed
                // before the main menu returns.
                if (GameCanvas.keyCode == 19) {
                    GameCanvas.connection.abortConnection();
                    clearTables();
                    returnToMenu();
                } else if (GameCanvas.keyCode == 1) {
                    // Moving up from option 0 gives (-1 + 4) % 4 = 3, so the selection wraps to
                    // the last option.
                    GameCanvas.menuIndex = (--GameCanvas.menuIndex + 4) % 4;
                } else if (GameCanvas.keyCode == 2) {
                    GameCanvas.menuIndex = ++GameCanvas.menuIndex % 4;
                } else if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == 18) {
                    GameCanvas.playSound(3);
                    switch (GameCanvas.menuIndex) {
                        case 0:
                            if (GameCanvas.expansionNames == null) {
                                loadExpansions(null);
                            }

                            // One null entry in expansionNames means no expansions, so tableCount
                            // is 11; with two expansions it is 13.
                            GameCanvas.tableCount = 11 + (GameCanvas.expansionNames[0] == null ? 0 : GameCanvas.expansionNames.length);
                            // actionCode 27 is kept for the choice menu on screen 4 that opens
                            // next.
                            GameCanvas.actionCode = 27;
                            GameCanvas.openOnlineScreen(4);
                            break;
                        case 1:
                            GameCanvas.clearLeaderboards();
                            GameCanvas.setLeaderboardList(0);
                            GameCanvas.openOnlineScreen(6);
                            break;
                        case 2:
                            GameCanvas.openOnlineScreen(32);
                            break;
                        case 3:
                            // Rename starts on the name field with the multi-tap state cleared and
                            // the current name as both the edited text and oldName; the
                            // connection's name is blanked until confirmation sets it again.
                            GameCanvas.cursor = 0;
                            GameCanvas.openOnlineScreen(35);
                            GameCanvas.lastKeyTime = 0L;
                            GameCanvas.lastKey = 0;
                            GameCanvas.charCycle = 0;
                            GameCanvas.pendingChar = '\0';
                            GameCanvas.nameInput = GameCanvas.oldName = GameCanvas.connection.getPlayerName().toUpperCase();
                            GameCanvas.connection.setPlayerName("");
                            setInputKeys(false);
                            break;
                        default:
                            break;
                    }
                }

                GameCanvas.clearInput();
                break;
            case 4:
                // Exceptions from the choice-menu key handler are swallowed, leaving the screen as
                // it was.
                try {
                    GameCanvas.handleMenuKeys(40);
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    GameCanvas.handleMenuKeys(41);
                } catch (Exception e) {
                }
                break;
            case 6:
                if (GameCanvas.keyCode != -1) {
                    GameCanvas.needsRedraw = true;
                }

                if (GameCanvas.keyCode == 19) {
                    GameCanvas.playSound(3);
                    GameCanvas.openOnlineScreen(3);
                } else if (GameCanvas.keyCode != 1 && GameCanvas.keyCode != 2) {
                    if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == 18) {
                        GameCanvas.playSound(3);
                        if (GameCanvas.expansionNames == null) {
                            loadExpansions(null);
                            GameCanvas.tableCount = 11 + (GameCanvas.expansionNames[0] == null ? 0 : GameCanvas.expansionNames.length);
                        } else {
                            // Step 0 of screens 25 and 26 recomputes tableCount from the
                            // expansions anyway, so this value is only used until that request
                            // starts.
                            GameCanvas.tableCount = 11;
                        }

                        // Table 10 is the overall table, which the sync sends under id 10.
                        GameCanvas.tableIndex = 10;
                        GameCanvas.openOnlineScreen(GameCanvas.leaderboardList() == 0 ? 25 : 26);
                        // scrollTimer rises by frameDelta * 30 >> 2 per frame, 375 at a 50 ms
                        // frame, so -14592 runs out after 39 frames and -6144 after 17.
                        GameCanvas.scrollTimer = -14592;
                        // Entering at step 3 with no table loaded shows the title and arrows while
                        // scrollTimer counts up; then the step 3 code sends the screen through
                        // sync screen 21, or reopens it directly when syncState is 2.
                        GameCanvas.step = 3;
                    }
                } else {
                    GameCanvas.setLeaderboardList(GameCanvas.leaderboardList() == 0 ? 1 : 0);
                }

                GameCanvas.clearInput();
                break;
            case 18:
                if (GameCanvas.keyCode != -1) {
                    GameCanvas.needsRedraw = true;
                    // Select on option 0 opens name entry screen 30; select on option 1 or key 19
                    // declines; keys 1 and 2 toggle between the two options.
                    if ((GameCanvas.keyCode != 18 && GameCanvas.keyCode != 5 || GameCanvas.cursor == 0) && GameCanvas.keyCode != 19) {
                        if (GameCanvas.keyCode != 18 && GameCanvas.keyCode != 5 || GameCanvas.cursor != 0) {
                            if (GameCanvas.keyCode == 1 || GameCanvas.keyCode == 2) {
                                GameCanvas.cursor = (GameCanvas.cursor + 1) % 2;
                            }
                        } else {
                            setInputKeys(false);
                            GameCanvas.cursor = 0;
                            GameCanvas.openOnlineScreen(30);
                        }
                    } else {
                        // loginDeclined records the refusal; a direct login leaves for state 29,
                        // otherwise the menu comes back with its first entry selected.
                        GameCanvas.loginDeclined = true;
                        if (GameCanvas.directLogin) {
                            GameCanvas.state = 29;
                        } else {
                            returnToMenu();
                            GameCanvas.menuSelections[GameCanvas.menuDepth] = 0;
                        }
                    }

                    GameCanvas.clearInput();
                }
                break;
            case 19:
                switch (GameCanvas.step) {
                    case 0:
                        // The login request starts on the first frame and step 1 polls it on the
                        // following frames.
                        GameCanvas.connection.sendLogin(null);
                        setStep(1);
                        break;
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.playSound(3);
                                GameCanvas.connection.abortConnection();
                                GameCanvas.connection.setPlayerName("");
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.iconSprite = null;
                                GameCanvas.avatarSprite = null;
                                GameCanvas.sprites[9] = null;
                                // Layer 15 is freed only when no pack is active; while a pack is
                                // loaded it is kept.
                                if (GameCanvas.activePack.length() == 0) {
                                    GameCanvas.sprites[15] = null;
                                }

                                if (GameCanvas.directLogin) {
                                    GameCanvas.state = 29;
                                } else {
                                    returnToMenu();
                                }
                            }

                            GameCanvas.clearInput();
                        }

                        // handleLogin is polled each frame; a status of -1 means the response is
                        // still pending.
                        GameCanvas.connection.handleLogin();
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        // Any result other than 0 leaves the login screen, so its sprites are
                        // freed here.
                        if (GameCanvas.result != 0) {
                            GameCanvas.iconSprite = null;
                            GameCanvas.avatarSprite = null;
                            GameCanvas.sprites[9] = null;
                            if (GameCanvas.activePack.length() == 0) {
                                GameCanvas.sprites[15] = null;
                            }
                        }

                        // -2 opens error screen 40; 0 succeeds; 2 opens the offer screen 18; 3
                        // opens error screen 41; 25 reopens name entry 30; 5 keeps the returned
                        // name for editing on screen 31; other codes open 41.
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.connection.setPlayerName("");
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                GameCanvas.loginDeclined = false;
                                setStep(3);
                                break;
                            case 2:
                            case 3:
                            case 25:
                                GameCanvas.connection.setPlayerName("");
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.cursor = 0;
                                if (GameCanvas.result == 2) {
                                    GameCanvas.openOnlineScreen(18);
                                } else if (GameCanvas.result == 3) {
                                    GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                    GameCanvas.openOnlineScreen(41);
                                } else {
                                    setInputKeys(false);
                                    GameCanvas.openOnlineScreen(30);
                                }
                                break;
                            case 5:
                                // The name from the connection is kept, in upper case, as the
                                // starting text of the field.
                                GameCanvas.nameInput = GameCanvas.connection.getPlayerName().toUpperCase();
                                GameCanvas.connection.setPlayerName("");
                                setInputKeys(false);
                                GameCanvas.cursor = 0;
                                GameCanvas.openOnlineScreen(31);
                                break;
                            default:
                                GameCanvas.connection.setPlayerName("");
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        // After a direct login only key 5 leaves (to state 29); otherwise 5 or 18
                        // open the online menu and 19 returns to the main menu.
                        if (GameCanvas.directLogin) {
                            if (GameCanvas.keyCode == 5) {
                                GameCanvas.state = 29;
                            }
                        } else if (GameCanvas.keyCode != 5 && GameCanvas.keyCode != 18) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.playSound(3);
                                returnToMenu();
                            }
                        } else {
                            GameCanvas.openOnlineScreen(3);
                        }

                        GameCanvas.clearInput();
                        // Once anything has moved off screen 19 in state 16, the login sprites are
                        // freed.
                        if (GameCanvas.state != 16 || GameCanvas.onlineScreen != 19) {
                            GameCanvas.iconSprite = null;
                            GameCanvas.avatarSprite = null;
                            GameCanvas.sprites[9] = null;
                            if (GameCanvas.activePack.length() == 0) {
                                GameCanvas.sprites[15] = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (GameCanvas.step) {
                    case 0:
                        // Rename uses the name and code that the entry screen passed to the
                        // connection.
                        GameCanvas.connection.sendRename();
                        setStep(1);
                        break;
                    case 1:
                        GameCanvas.connection.handleRename();
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        } else if (GameCanvas.keyCode >= 0) {
                            // Cancelling a rename puts oldName back into the connection before
                            // returning to the online menu.
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.playSound(3);
                                GameCanvas.connection.abortConnection();
                                GameCanvas.connection.setPlayerName(GameCanvas.oldName);
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }
                        break;
                    case 2:
                        // Failures restore oldName; results 2, 3 and 25 reopen entry screen 35
                        // with a blank name; 5 reopens screen 36 keeping the returned name;
                        // success clears oldName so the new name stays.
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.connection.setPlayerName(GameCanvas.oldName);
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                setStep(3);
                                GameCanvas.oldName = "";
                                break;
                            case 2:
                            case 3:
                            case 25:
                                GameCanvas.connection.setPlayerName("");
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.openOnlineScreen(35);
                                setInputKeys(false);
                                break;
                            case 5:
                                GameCanvas.nameInput = GameCanvas.connection.getPlayerName().toUpperCase();
                                GameCanvas.connection.setPlayerName("");
                                setInputKeys(false);
                                GameCanvas.cursor = 0;
                                GameCanvas.openOnlineScreen(36);
                                break;
                            default:
                                GameCanvas.connection.setPlayerName(GameCanvas.oldName);
                                GameCanvas.connection.setPartnerCode("");
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 5) {
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (GameCanvas.step) {
                    case 0: {
                        // With syncState 2 the records were already sent this session, so the sync
                        // finishes at once with result 21.
                        if (GameCanvas.syncState == 2) {
                            GameCanvas.result = 21;
                            setStep(3);
                            break;
                        }

                        // The score table holds ten 35-byte track records at 0 to 349, ten packed
                        // colour ints at 350 to 389, then 98-byte expansion records from 390.
                        byte[] records = GameCanvas.loadScoreTable();
                        // A 586-byte table has (586 - 390) / 98 = 2 expansion records.
                        int expansionCount = (records.length - 390) / 98;
                        // averages has one slot per track and expansion plus a last slot for the
                        // averaged colour; changed has no colour slot.
                        int[] averages = new int[expansionCount + 11];
                        boolean[] changed = new boolean[expansionCount + 10];
                        boolean secondSetChanged = false;
                        boolean firstSetChanged = false;
                        boolean expansionChanged = false;

                        // average the stored times of every track; the last slot keeps the averaged color
                        for (int track = 0; track < averages.length - 1; ++track) {
                            int dataOffset;
                            int flagOffset;
                            int count;
                            if (track < 10) {
                                dataOffset = 0 + track * 35;
                                flagOffset = dataOffset + 34;
                                // In every record the stored time count is a short at offset 24
                                // and the change flag a byte at offset 34.
                                count = GameCanvas.readShort(records, 24 + track * 35);
                            } else {
                                dataOffset = 390 + (track - 10) * 98;
                                flagOffset = dataOffset + 34;
                                count = GameCanvas.readShort(records, 414 + (track - 10) * 98);
                            }

                            int samples;
                            // At most the first ten stored times are averaged: a count of 3 with
                            // times 40, 50 and 60 averages to 50; a count of 0 leaves the average
                            // at 0.
                            if ((samples = GameCanvas.minOf(10, count)) > 0) {
                                for (int sample = 0; sample < samples; ++sample) {
                                    averages[track] += GameCanvas.readShort(records, dataOffset);
                                    dataOffset += 2;
                                }

                                averages[track] /= samples;
                            }

                            // Changes are grouped into tracks 0 to 3, tracks 5 to 9 and
                            // expansions; track 4 is tested on its own below.
                            changed[track] = records[flagOffset] > 0;
                            if (changed[track] && count > 0) {
                                if (track >= 0 && track < 4) {
                                    firstSetChanged = true;
                                } else if (track >= 5 && track < 10) {
                                    secondSetChanged = true;
                                } else if (track >= 10) {
                                    expansionChanged = true;
                                }
                            }
                        }

                        int[] color = new int[4];
                        int[] colorSums = new int[3];

                        // The ten colour ints are read from 386 down to 350; each unpacks to four
                        // values, the first three are summed, and color[3] keeps the fourth value
                        // from the int at 350.
                        for (int pos = 386; pos >= 350; pos -= 4) {
                            GameCanvas.unpackValues(GameCanvas.readInt(records, pos), color);
                            colorSums[0] += color[0];
                            colorSums[1] += color[1];
                            colorSums[2] += color[2];
                        }

                        // The averaged colour is the mean of each of the three summed components,
                        // packed with that fourth value.
                        averages[averages.length - 1] = GameCanvas.packValues(colorSums[0] / 10, colorSums[1] / 10, colorSums[2] / 10, color[3]);
                        // With nothing flagged there is nothing to send, so the sync finishes with
                        // result 21 and syncState 2.
                        if (!secondSetChanged && !firstSetChanged && !changed[4] && !expansionChanged) {
                            GameCanvas.result = 21;
                            GameCanvas.syncState = 2;
                            setStep(3);
                            break;
                        }

                        // firstContext holds the averages of tracks 5 to 9 and the colour, and
                        // goes with tracks 0 to 3 and digit-coded expansions.
                        GameCanvas.connection.beginBatch();
                        int[] firstContext = new int[6];
                        System.arraycopy(averages, 5, firstContext, 0, 5);
                        firstContext[5] = averages[averages.length - 1];

                        for (int track = 0; track < 4; ++track) {
                            int count = GameCanvas.readShort(records, 24 + track * 35);
                            // These tracks also go out when any track of 5 to 9 changed, since
                            // that changes the context sent with them.
                            if ((secondSetChanged || changed[track]) && count > 0) {
                                GameCanvas.connection.appendBatchItem(averages[track], track, firstContext);
                            }
                        }

                        int recordOffset = 390;

                        for (int expansion = 0; expansion < expansionCount; ++expansion) {
                            int count = GameCanvas.readShort(records, recordOffset + 24);
                            char code;
                            int id;
                            // A digit code puts an expansion in the group of tracks 0 to 3; id 99
                            // marks an unused record, and the id at offset 97 is sent in place of
                            // a track number.
                            if ((code = (char) records[recordOffset + 35]) >= '0' && code <= '9' && (secondSetChanged || changed[expansion + 10]) && count > 0
                                    && (id = records[recordOffset + 97] & 0xff) != 99) {
                                GameCanvas.connection.appendBatchItem(averages[expansion + 10], id, firstContext);
                            }

                            recordOffset += 98;
                        }

                        // Track 4 and the overall entry 10 carry a ten-value context: averages of
                        // tracks 5 to 9, then 0 to 3, then the colour.
                        if (secondSetChanged || firstSetChanged || changed[4]) {
                            int[] context = new int[10];
                            System.arraycopy(averages, 5, context, 0, 5);
                            System.arraycopy(averages, 0, context, 5, 4);
                            context[9] = averages[averages.length - 1];
                            int count = GameCanvas.readShort(records, 164);
                            if (count > 0) {
                                GameCanvas.connection.appendBatchItem(averages[4], 4, context);
                            }

                            int total = 0;
                            for (int track = 0; track < averages.length - 1; ++track) {
                                total += averages[track];
                            }

                            // The overall value divides the sum of every track and expansion
                            // average by 10: averages summing to 5000 give 500.
                            int overall = total / 10;
                            GameCanvas.connection.appendBatchItem(overall, 10, context);
                        }

                        // secondContext holds the averages of tracks 0 to 3 and the colour, and
                        // goes with tracks 5 to 9 and non-digit expansions.
                        int[] secondContext = new int[5];
                        System.arraycopy(averages, 0, secondContext, 0, 4);
                        secondContext[4] = averages[averages.length - 1];

                        for (int track = 5; track < 10; ++track) {
                            int count = GameCanvas.readShort(records, 24 + track * 35);
                            if ((firstSetChanged || changed[track]) && count > 0) {
                                GameCanvas.connection.appendBatchItem(averages[track], track, secondContext);
                            }
                        }

                        recordOffset = 390;

                        for (int expansion = 0; expansion < expansionCount; ++expansion) {
                            int count = GameCanvas.readShort(records, recordOffset + 24);
                            char code;
                            int id;
                            if (((code = (char) records[recordOffset + 35]) < '0' || code > '9') && (firstSetChanged || changed[expansion + 10]) && count > 0
                                    && (id = records[recordOffset + 97] & 0xff) != 99) {
                                GameCanvas.connection.appendBatchItem(averages[expansion + 10], id, secondContext);
                            }

                            recordOffset += 98;
                        }

                        GameCanvas.connection.sendBatch();
                        setStep(1);
                        break;
                    }
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.connection.abortConnection();
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }

                        // Key 19 drops the request and returns to the online menu; otherwise the
                        // response is polled each frame.
                        GameCanvas.connection.handleSyncResponse();
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0: {
                                // On success every change flag is cleared: offsets 34, 69 and so
                                // on to 349 for tracks, and 424 (390 + 34) onward for expansions.
                                byte[] records = GameCanvas.loadScoreTable();

                                for (int pos = 34; pos < 350; pos += 35) {
                                    records[pos] = 0;
                                }

                                for (int pos = 424; pos < records.length; pos += 98) {
                                    records[pos] = 0;
                                }

                                GameCanvas.syncState = 2;

                                // Track ids 0 to 29 are asked for; built-in ids index records
                                // directly, and higher ids are looked up by the expansion id byte.
                                for (int track = 0; track < 30; ++track) {
                                    int best;
                                    // tracks for which getOnlineRank returns -666666 are left
                                    // untouched.
                                    if ((best = GameCanvas.connection.getOnlineRank(track)) != -666666) {
                                        int offset;
                                        if (track < 10) {
                                            offset = 0 + track * 35;
                                            new StringBuffer().append("normal IDX = ").append(offset);
                                        } else {
                                            // an expansion's record is the one whose id at +97 is
                                            // the track; table 10, the overall score, has none.
                                            for (offset = 390; offset < records.length && (records[offset + 97] & 0xff) != track; offset += 98)
                                                ;
                                            new StringBuffer().append("Exp idx = ").append(offset);
                                            if (offset >= records.length) {
                                                continue;
                                            }
                                        }

                                        new StringBuffer().append("Process 11 - data size=").append(records.length);
                                        // The value at offset 30 is overwritten with the online
                                        // value, while the best at offset 26 is replaced only when
                                        // the new value is lower or none is stored yet (0).
                                        int stored = GameCanvas.readInt(records, offset + 26);
                                        GameCanvas.writeInt(records, offset + 30, best);
                                        if (best < stored || stored == 0) {
                                            GameCanvas.writeInt(records, offset + 26, best);
                                        }
                                    }
                                }

                                // The table is saved with its flags cleared and the new values
                                // before the step ends.
                                GameCanvas.saveRecord("glIKTSlb", records);
                                setStep(3);
                                break;
                            }
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        // A standalone sync waits for key 5 or 18 and then returns to the online
                        // menu; a sync in front of another screen opens it at once and clears the
                        // pending screen.
                        if (GameCanvas.nextState() == -1) {
                            if (GameCanvas.keyCode >= 0) {
                                if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == 18) {
                                    GameCanvas.result = 0;
                                    GameCanvas.openOnlineScreen(3);
                                    GameCanvas.menuDepth = 0;
                                    GameCanvas.state = 10;
                                }

                                GameCanvas.clearInput();
                            }
                            break;
                        }

                        GameCanvas.result = 0;
                        GameCanvas.openOnlineScreen(GameCanvas.nextState());
                        GameCanvas.setPendingState(-1);
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (GameCanvas.step) {
                    case 0:
                        // the rating sent runs from 1 to 10, since ratingRow is kept within 0 to
                        // 9.
                        GameCanvas.connection.sendRating(10 - GameCanvas.ratingRow);
                        setStep(1);
                        break;
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.connection.abortConnection();
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }

                        GameCanvas.connection.handleRatingResponse();
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                setStep(3);
                                break;
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == 18) {
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (GameCanvas.step) {
                    case 0:
                        // Screen 24 sends its request on the first frame; key 19 during step 1
                        // cancels it.
                        GameCanvas.connection.sendDeleteAccount();
                        setStep(1);
                        break;
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.connection.abortConnection();
                                GameCanvas.openOnlineScreen(3);
                                GameCanvas.playSound(3);
                            }

                            GameCanvas.clearInput();
                        }

                        GameCanvas.connection.handleDeleteAccountResponse();
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                setStep(3);
                                break;
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 5) {
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
            case 26:
            case 27:
                switch (GameCanvas.step) {
                    case 0: {
                        GameCanvas.needsRedraw = true;
                        if (GameCanvas.expansionNames == null) {
                            loadExpansions(null);
                        }

                        // tableCount is recomputed here because expansions can change between
                        // visits.
                        GameCanvas.tableCount = 11 + (GameCanvas.expansionNames[0] == null ? 0 : GameCanvas.expansionNames.length);
                        int trackId;
                        // state 27 picks the table from trackCode: built-in indexes directly,
                        // expansions by searching their id; with no match tableIndex stays as it
                        // was.
                        if (GameCanvas.onlineScreen == 27) {
                            if ((trackId = trackIndex(GameCanvas.trackCode)) >= 11) {
                                for (int i = 0; i < GameCanvas.expansionIds.length; ++i) {
                                    if (trackId == GameCanvas.expansionIds[i]) {
                                        GameCanvas.tableIndex = i + 11;
                                        break;
                                    }
                                }
                            } else {
                                GameCanvas.tableIndex = trackId;
                            }
                        } else {
                            trackId = GameCanvas.tableIndex < 11 ? GameCanvas.tableIndex : GameCanvas.expansionIds[GameCanvas.tableIndex - 11];
                        }

                        // Screen 25, and screen 27 once fullList is set, ask for the top 20
                        // entries; screen 26 and the first try of 27 ask for 10 entries around the
                        // player; detailCount fixes how many detail values each entry has.
                        if (GameCanvas.onlineScreen != 25 && (GameCanvas.onlineScreen != 27 || !GameCanvas.fullList)) {
                            GameCanvas.connection.requestNearbyRanking(trackId, 10, detailCount(GameCanvas.tableIndex));
                        } else {
                            GameCanvas.connection.requestTopRanking(trackId, 20, detailCount(GameCanvas.tableIndex));
                        }

                        setStep(1);
                        break;
                    }
                    case 1:
                        // Key 19 cancels the fetch and frees every table before the online menu
                        // opens.
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.playSound(3);
                                GameCanvas.connection.abortConnection();
                                clearTables();
                                GameCanvas.openOnlineScreen(3);
                            }

                            GameCanvas.clearInput();
                        }

                        if (GameCanvas.onlineScreen != 25 && (GameCanvas.onlineScreen != 27 || !GameCanvas.fullList)) {
                            GameCanvas.connection.handleNearbyRankingResponse();
                        } else {
                            GameCanvas.connection.handleTopRankingResponse();
                        }

                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                GameCanvas.needsRedraw = true;
                                // The result is stored only when tableIndex is a valid table;
                                // otherwise step stays at 2.
                                if (GameCanvas.tableIndex >= 0 && GameCanvas.tableIndex < GameCanvas.tableCount) {
                                    GameCanvas.selectedRow = 0;
                                    GameCanvas.firstRow = 0;
                                    // scrollTimer -6144 holds the new table on screen for 17
                                    // frames at 50 ms before the step 3 code looks at it again.
                                    GameCanvas.scrollTimer = -6144;
                                    clearPicks();
                                    if (GameCanvas.rowCounts == null) {
                                        // The per-table arrays are created for all tables at once,
                                        // with a count of -1 marking each table as not fetched.
                                        GameCanvas.rowCounts = new short[GameCanvas.tableCount];
                                        GameCanvas.rowNames = new String[GameCanvas.tableCount][];
                                        GameCanvas.rowRanks = new int[GameCanvas.tableCount][];
                                        GameCanvas.rowScores = new int[GameCanvas.tableCount][];
                                        GameCanvas.rowDetails = new int[GameCanvas.tableCount][][];

                                        for (int i = 0; i < GameCanvas.tableCount; ++i) {
                                            GameCanvas.rowCounts[i] = -1;
                                        }
                                    }

                                    int rows = GameCanvas.connection.getEntryCount();
                                    // rowCounts holds the listed rows only, while the arrays get
                                    // one more slot at index rows for the player's own entry.
                                    GameCanvas.rowCounts[GameCanvas.tableIndex] = (short) rows;
                                    // one extra row holds the player's own entry
                                    rows++;
                                    GameCanvas.rowNames[GameCanvas.tableIndex] = new String[rows];
                                    GameCanvas.rowRanks[GameCanvas.tableIndex] = new int[rows];
                                    GameCanvas.rowScores[GameCanvas.tableIndex] = new int[rows];
                                    GameCanvas.rowDetails[GameCanvas.tableIndex] = new int[rows][detailCount(GameCanvas.tableIndex)];
                                    rows--;
                                    // when copyEntriesTo fails the table is stored as empty (count 0)
                                    // rather than left at -1, so it is not fetched again.
                                    if (GameCanvas.connection.copyEntriesTo(GameCanvas.rowNames[GameCanvas.tableIndex], GameCanvas.rowRanks[GameCanvas.tableIndex], GameCanvas.rowScores[GameCanvas.tableIndex], GameCanvas.rowDetails[GameCanvas.tableIndex])) {
                                        int ownRow = -1;
                                        String user = GameCanvas.connection.getPlayerName().toUpperCase();
                                        String[] names = GameCanvas.rowNames[GameCanvas.tableIndex];

                                        for (int i = 0; i < rows; ++i) {
                                            // Names are stored in upper case so the search for the
                                            // player is case-insensitive; with duplicates the last
                                            // match wins.
                                            names[i] = names[i].toUpperCase();
                                            if (names[i].compareTo(user) == 0) {
                                                ownRow = i;
                                            }
                                        }

                                        // The own slot's name stays empty because paint takes the
                                        // own name from the connection.
                                        GameCanvas.rowNames[GameCanvas.tableIndex][rows] = "";
                                        if (GameCanvas.onlineScreen != 25 && (GameCanvas.onlineScreen != 27 || !GameCanvas.fullList)) {
                                            // Around-the-player lists copy the player's listed row
                                            // into the own slot and scroll to it; when the player
                                            // is not listed the own slot has rank 0, which paint
                                            // treats as no own entry.
                                            if (ownRow >= 0) {
                                                GameCanvas.selectedRow = ownRow;
                                                GameCanvas.firstRow = ownRow;
                                                GameCanvas.rowRanks[GameCanvas.tableIndex][rows] = GameCanvas.rowRanks[GameCanvas.tableIndex][GameCanvas.selectedRow];
                                                GameCanvas.rowScores[GameCanvas.tableIndex][rows] = GameCanvas.rowScores[GameCanvas.tableIndex][GameCanvas.selectedRow];
                                                GameCanvas.rowDetails[GameCanvas.tableIndex][rows] = GameCanvas.rowDetails[GameCanvas.tableIndex][GameCanvas.selectedRow];
                                            } else {
                                                GameCanvas.rowRanks[GameCanvas.tableIndex][rows] = 0;
                                                GameCanvas.rowScores[GameCanvas.tableIndex][rows] = 0;
                                                GameCanvas.rowDetails[GameCanvas.tableIndex][rows] = null;
                                            }
                                        } else {
                                            // Top lists take the player's own rank, score and
                                            // details from the connection, since the player may
                                            // lie outside the top 20.
                                            GameCanvas.rowRanks[GameCanvas.tableIndex][rows] = GameCanvas.connection.getOwnRank();
                                            GameCanvas.rowScores[GameCanvas.tableIndex][rows] = GameCanvas.connection.getOwnScore();
                                            GameCanvas.rowDetails[GameCanvas.tableIndex][rows] = GameCanvas.connection.getOwnDetails();
                                        }
                                    } else {
                                        GameCanvas.rowCounts[GameCanvas.tableIndex] = 0;
                                        GameCanvas.rowNames[GameCanvas.tableIndex] = null;
                                        GameCanvas.rowRanks[GameCanvas.tableIndex] = null;
                                        GameCanvas.rowScores[GameCanvas.tableIndex] = null;
                                        GameCanvas.rowDetails[GameCanvas.tableIndex] = null;
                                    }

                                    GameCanvas.showDetails = false;
                                    setStep(3);
                                }
                                break;
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.onlineScreen == 27) {
                            // With at least two rows the challenge starts at once; ownIndex
                            // assumes consecutive ranks: a list starting at rank 41 with the
                            // player at 45 gives 4.
                            if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] > 1) {
                                int ownIndex = GameCanvas.rowRanks[GameCanvas.tableIndex][GameCanvas.rowCounts[GameCanvas.tableIndex]] - GameCanvas.rowRanks[GameCanvas.tableIndex][0];
                                pickOpponents(ownIndex);
                                // Built-in tables take their code from trackCodes and later tables
                                // from expansionCodes, offset by the trackCodes length.
                                startChallenge(GameCanvas.tableIndex < GameCanvas.trackCodes.length ? GameCanvas.trackCodes[GameCanvas.tableIndex] : GameCanvas.expansionCodes[GameCanvas.tableIndex - GameCanvas.trackCodes.length]);
                                break;
                            }

                            // A list with fewer than two rows is retried once as the top list; if
                            // that is also too short, key 19 or 5 leaves.
                            if (GameCanvas.fullList) {
                                if (GameCanvas.keyCode == 19 || GameCanvas.keyCode == 5) {
                                    GameCanvas.playSound(3);
                                    clearTables();
                                    GameCanvas.openOnlineScreen(3);
                                }
                            } else {
                                GameCanvas.fullList = true;
                                clearTables();
                                GameCanvas.openOnlineScreen(27);
                            }

                            GameCanvas.clearInput();
                            break;
                        }

                        GameCanvas.scrollTimer += GameCanvas.frameDelta * 30 >> 2;
                        // Keys are handled while the table is loaded or the timer still runs; an
                        // unloaded table whose timer has run out is fetched, directly when
                        // syncState is 2 or through sync screen 21 first.
                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != -1 || GameCanvas.scrollTimer < 0) {
                            if (GameCanvas.keyCode != -1) {
                                GameCanvas.needsRedraw = true;
                                switch (GameCanvas.keyCode) {
                                    case 1:
                                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != 0) {
                                            // Moving up from row 0 wraps to the last row with its
                                            // page above it: 20 rows give selected row 19 and
                                            // firstRow 14.
                                            if (--GameCanvas.selectedRow < 0) {
                                                GameCanvas.firstRow = GameCanvas.clampToZero((GameCanvas.selectedRow = GameCanvas.rowCounts[GameCanvas.tableIndex] - 1) - 5);
                                            } else if (GameCanvas.selectedRow < GameCanvas.firstRow) {
                                                GameCanvas.firstRow = GameCanvas.selectedRow;
                                            }

                                            GameCanvas.scrollTimer = -6144;
                                            GameCanvas.selectMarker.play(-1, 1);
                                        }
                                        break;
                                    case 2:
                                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != 0) {
                                            if (++GameCanvas.selectedRow >= GameCanvas.rowCounts[GameCanvas.tableIndex]) {
                                                GameCanvas.selectedRow = 0;
                                                GameCanvas.firstRow = 0;
                                            } else if (GameCanvas.selectedRow > GameCanvas.firstRow + 5) {
                                                GameCanvas.firstRow = GameCanvas.clampToZero(GameCanvas.selectedRow - 5);
                                            }

                                            GameCanvas.scrollTimer = -6144;
                                            GameCanvas.selectMarker.play(-1, 1);
                                        }
                                        break;
                                    case 3:
                                        // falls through so the table index goes back by one
                                        GameCanvas.tableIndex -= 2;
                                    case 4:
                                        ++GameCanvas.tableIndex;
                                        GameCanvas.playSound(3);
                                        if (GameCanvas.expansionNames == null) {
                                            loadExpansions(null);
                                        }

                                        GameCanvas.tableCount = 11 + (GameCanvas.expansionNames[0] == null ? 0 : GameCanvas.expansionNames.length);
                                        // Table indexes wrap in both directions between 0 and
                                        // tableCount - 1; a table switch resets the selection, the
                                        // picks and the details view.
                                        if (GameCanvas.tableIndex < 0) {
                                            GameCanvas.tableIndex = GameCanvas.tableCount - 1;
                                        } else if (GameCanvas.tableIndex >= GameCanvas.tableCount) {
                                            GameCanvas.tableIndex = 0;
                                        }

                                        GameCanvas.selectedRow = 0;
                                        GameCanvas.firstRow = 0;
                                        GameCanvas.scrollTimer = -14592;
                                        GameCanvas.selectMarker.play(-1, 1);
                                        clearPicks();
                                        GameCanvas.showDetails = false;
                                        break;
                                    case 5:
                                        // Rows with the player's own rank cannot be picked.
                                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != 0
                                                && GameCanvas.rowRanks[GameCanvas.tableIndex][GameCanvas.selectedRow] != GameCanvas.rowRanks[GameCanvas.tableIndex][GameCanvas.rowCounts[GameCanvas.tableIndex]]) {
                                            GameCanvas.playSound(3);
                                            togglePick(GameCanvas.selectedRow);
                                        }
                                        break;
                                    case 6:
                                        GameCanvas.playSound(3);
                                        GameCanvas.showDetails = !GameCanvas.showDetails;
                                        break;
                                    case 9:
                                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != 0) {
                                            if (GameCanvas.selectedRow == 0) {
                                                // from row 0, page up jumps to the start of the last
                                                // page: with 20 rows, 19 / 6 * 6 = 18, and with 12, 6.
                                                GameCanvas.firstRow = GameCanvas.selectedRow = (GameCanvas.rowCounts[GameCanvas.tableIndex] - 1) / 6 * 6;
                                            } else if (GameCanvas.firstRow == 0) {
                                                GameCanvas.selectedRow = 0;
                                            } else {
                                                // A page up keeps the selection's offset inside the
                                                // page: firstRow 12 with selected row 14 becomes
                                                // firstRow 6 with row 8.
                                                int offset = GameCanvas.selectedRow - GameCanvas.firstRow;
                                                GameCanvas.selectedRow = (GameCanvas.firstRow = GameCanvas.clampToZero(GameCanvas.firstRow - 6)) + offset;
                                            }

                                            GameCanvas.scrollTimer = -6144;
                                            GameCanvas.selectMarker.play(-1, 1);
                                        }
                                        break;
                                    case 15:
                                        if (GameCanvas.rowCounts != null && GameCanvas.rowCounts[GameCanvas.tableIndex] != 0) {
                                            // A page down from the last row wraps to the top; near
                                            // the end it jumps to the last row; else firstRow
                                            // moves 6 but at most to count - 6: 20 rows with
                                            // firstRow 6 and row 8 give firstRow 12 and row 14.
                                            if (GameCanvas.selectedRow == GameCanvas.rowCounts[GameCanvas.tableIndex] - 1) {
                                                GameCanvas.selectedRow = 0;
                                                GameCanvas.firstRow = 0;
                                            } else if (GameCanvas.firstRow + 6 > GameCanvas.rowCounts[GameCanvas.tableIndex] - 1) {
                                                GameCanvas.selectedRow = GameCanvas.rowCounts[GameCanvas.tableIndex] - 1;
                                            } else {
                                                int offset = GameCanvas.selectedRow - GameCanvas.firstRow;
                                                GameCanvas.selectedRow = (GameCanvas.firstRow = GameCanvas.minOf(GameCanvas.firstRow + 6, GameCanvas.rowCounts[GameCanvas.tableIndex] - 6)) + offset;
                                            }

                                            GameCanvas.scrollTimer = -6144;
                                            GameCanvas.selectMarker.play(-1, 1);
                                        }
                                        break;
                                    case 18:
                                        // Key 18 starts a challenge only with at least one pick.
                                        if (GameCanvas.picked[0] == -1 && GameCanvas.picked[1] == -1 && GameCanvas.picked[2] == -1) {
                                            break;
                                        }

                                        GameCanvas.playSound(3);
                                        GameCanvas.actionCode = GameCanvas.onlineScreen;
                                        // table 10 goes through transition 4 first with
                                        // actionCode set; other tables start the challenge at
                                        // once.
                                        if (GameCanvas.tableIndex == 10) {
                                            GameCanvas.cursor = 0;
                                            GameCanvas.openOnlineScreen(4);
                                        } else {
                                            startChallenge(GameCanvas.tableIndex < GameCanvas.trackCodes.length ? GameCanvas.trackCodes[GameCanvas.tableIndex] : GameCanvas.expansionCodes[GameCanvas.tableIndex - GameCanvas.trackCodes.length]);
                                        }

                                        GameCanvas.showDetails = false;
                                        break;
                                    case 19:
                                        clearTables();
                                        GameCanvas.openOnlineScreen(3);
                                        GameCanvas.showDetails = false;
                                        GameCanvas.playSound(3);
                                        break;
                                    default:
                                        break;
                                }

                                GameCanvas.clearInput();
                            }
                            break;
                        }

                        if (GameCanvas.syncState == 2) {
                            // Reopening the same screen fetches the missing table directly because
                            // the sync already ran.
                            GameCanvas.openOnlineScreen(GameCanvas.onlineScreen);
                            break;
                        }

                        // The sync runs first and then, through nextState(), opens this screen
                        // again to fetch the table.
                        GameCanvas.setPendingState(GameCanvas.onlineScreen);
                        GameCanvas.openOnlineScreen(21);
                        GameCanvas.needsRedraw = false;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                if (GameCanvas.keyCode != -1) {
                    GameCanvas.needsRedraw = true;
                    if (GameCanvas.keyCode == 1) {
                        // ratingRow stays within 0 to 9 without wrapping, so the sent rating stays
                        // within 1 to 10.
                        if (GameCanvas.ratingRow > 0) {
                            --GameCanvas.ratingRow;
                        }
                    } else if (GameCanvas.keyCode == 2) {
                        if (GameCanvas.ratingRow < 9) {
                            ++GameCanvas.ratingRow;
                        }
                    } else if (GameCanvas.keyCode != 5 && GameCanvas.keyCode != 18) {
                        if (GameCanvas.keyCode == 19) {
                            GameCanvas.playSound(3);
                            GameCanvas.openOnlineScreen(3);
                            GameCanvas.playSound(3);
                        }
                    } else {
                        GameCanvas.playSound(3);
                        GameCanvas.openOnlineScreen(23);
                    }

                    GameCanvas.clearInput();
                }
                break;
            case 40:
            case 41:
                // In state 11 the error screen holds gameState at 5 and keeps the previous value,
                // which key 5 restores before returning to the screen that failed.
                if (GameCanvas.state == 11) {
                    if (GameCanvas.gameState != 5) {
                        GameCanvas.keepGameState(GameCanvas.gameState);
                        GameCanvas.gameState = 5;
                    }

                    if (GameCanvas.keyCode >= 0) {
                        if (GameCanvas.keyCode == 5) {
                            GameCanvas.gameState = GameCanvas.keptGameState();
                            GameCanvas.openOnlineScreen(GameCanvas.errorReturnState());
                        }

                        GameCanvas.clearInput();
                    }
                    break;
                }

                if (GameCanvas.keyCode >= 0) {
                    if (GameCanvas.keyCode == 5) {
                        // Errors from the pack screens 72 and 73 go back to the main menu; errors
                        // from the table screens also free their tables; others return to the
                        // online menu while the session is ready.
                        if (GameCanvas.errorReturnState() != 72 && GameCanvas.errorReturnState() != 73) {
                            if (GameCanvas.errorReturnState() == 25 || GameCanvas.errorReturnState() == 26) {
                                clearTables();
                            }

                            if (GameCanvas.connection.isSessionReady()) {
                                GameCanvas.openOnlineScreen(3);
                            } else {
                                returnToMenu();
                            }
                        } else {
                            returnToMenu();
                        }
                    }

                    GameCanvas.clearInput();
                    GameCanvas.needsRedraw = true;
                }
                break;
            case 72:
                switch (GameCanvas.step) {
                    case 0:
                        // The pack list is requested with the prefix "epack_"; the list response
                        // is then polled in step 1.
                        GameCanvas.connection.sendPartnerRequest(15, "epack_");
                        setStep(1);
                        break;
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.connection.abortConnection();
                                returnToMenu();
                            }

                            GameCanvas.clearInput();
                        }

                        GameCanvas.connection.handleItemsResponse(false);
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                setStep(3);
                                GameCanvas.menuIndex = 0;
                                break;
                            default:
                                // Result 31 is also treated as a finished list, reaching step 3
                                // like result 0.
                                if (GameCanvas.result == 31) {
                                    setStep(3);
                                } else {
                                    GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                    GameCanvas.openOnlineScreen(41);
                                }
                                break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.keyCode != -1) {
                            GameCanvas.needsRedraw = true;
                            switch (GameCanvas.keyCode) {
                                case 1:
                                    // Up and down wrap through the whole list, not only the
                                    // visible page.
                                    if (GameCanvas.connection.getItemCount() > 0 && --GameCanvas.menuIndex < 0) {
                                        GameCanvas.menuIndex = GameCanvas.connection.getItemCount() - 1;
                                    }
                                    break;
                                case 2:
                                    if (GameCanvas.connection.getItemCount() > 0 && ++GameCanvas.menuIndex >= GameCanvas.connection.getItemCount()) {
                                        GameCanvas.menuIndex = 0;
                                    }
                                    break;
                                case 5:
                                case 18:
                                    if (GameCanvas.connection.getItemCount() > 0) {
                                        String file = GameCanvas.connection.getItemName(GameCanvas.menuIndex);
                                        int start = file.indexOf('_') + 1;
                                        int codePos;
                                        // This finds the same code character as paint: the one
                                        // after the third '_'.
                                        if ((codePos = file.indexOf('_', file.indexOf('_', start) + 1) + 1) >= 0 && codePos < file.length()) {
                                            char code;
                                            if ((code = file.charAt(codePos)) != '!') {
                                                GameCanvas.playSound(3);
                                                // In demo mode a pack whose code is not in
                                                // ownedPacks opens the buy prompt with its first
                                                // choice selected; other packs open download screen
                                                // 73.
                                                if (GameCanvas.demoMode && GameCanvas.ownedPacks.indexOf(code) < 0) {
                                                    GameCanvas.buyChoice = true;
                                                    GameCanvas.buyPackCode = code;
                                                    GameCanvas.openOnlineScreen(77);
                                                    break;
                                                }

                                                GameCanvas.openOnlineScreen(73);
                                                GameCanvas.hudAnimation.setPosition(63, 80);
                                                break;
                                            }

                                            // Entries marked '!' only play a different sound.
                                            GameCanvas.playSound(2);
                                        }
                                    }
                                    break;
                                case 19:
                                    returnToMenu();
                                    break;
                                default:
                                    break;
                            }

                            GameCanvas.clearInput();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 73:
                switch (GameCanvas.step) {
                    case 0:
                        GameCanvas.packFile = GameCanvas.connection.getItemName(GameCanvas.menuIndex);
                        // storeResponse is off during the download and turned back on when it is
                        // cancelled or finishes.
                        GameCanvas.connection.setStoreResponse(false);
                        GameCanvas.connection.sendItemRequest(GameCanvas.packFile);
                        setStep(1);
                        break;
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.connection.setStoreResponse(true);
                                GameCanvas.connection.abortConnection();
                                returnToMenu();
                            }

                            GameCanvas.clearInput();
                        }

                        // captureResponseBytes is polled each frame until the status leaves -1.
                        GameCanvas.connection.captureResponseBytes();
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.setStoreResponse(true);
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0: {
                                // When activePack names the pack record written below, that pack
                                // is unloaded first; if unloading throws, activePack is simply
                                // cleared.
                                if (GameCanvas.activePack.compareTo("glIKTSepr") == 0) {
                                    try {
                                        GameCanvas.unloadPack();
                                    } catch (Exception e) {
                                        GameCanvas.activePack = "";
                                    }
                                }

                                boolean valid = true;

                                // file name layout: prefix_x_name_code?index_...
                                try {
                                    int start = GameCanvas.packFile.indexOf('_') + 1;
                                    int nameStart;
                                    // Each missing separator marks the name invalid; an exception
                                    // from substring, charAt or parseInt also ends in invalid.
                                    if ((nameStart = GameCanvas.packFile.indexOf('_', start) + 1) <= 0) {
                                        valid = false;
                                    }

                                    int nameEnd;
                                    if ((nameEnd = GameCanvas.packFile.indexOf('_', nameStart)) <= 0) {
                                        valid = false;
                                    }

                                    GameCanvas.packName = GameCanvas.packFile.substring(nameStart, nameEnd);
                                    int pos;
                                    if ((pos = nameEnd + 1) >= GameCanvas.packFile.length()) {
                                        valid = false;
                                    }

                                    // The code character follows the name's '_', one character is
                                    // skipped, and the digits up to the next '_' give
                                    // packTrackIndex: K?7_ gives code K and index 7.
                                    GameCanvas.packCode = GameCanvas.packFile.charAt(pos);
                                    pos += 2;
                                    int indexEnd;
                                    if ((indexEnd = GameCanvas.packFile.indexOf('_', pos)) <= 0) {
                                        valid = false;
                                    }

                                    GameCanvas.packTrackIndex = Integer.parseInt(GameCanvas.packFile.substring(pos, indexEnd));
                                } catch (Exception e) {
                                    valid = false;
                                }

                                // The payload needs at least 16 bytes starting with a fixed int
                                // header.
                                if (GameCanvas.connection.getPayload() == null || GameCanvas.connection.getPayload().length < 16 || GameCanvas.readInt(GameCanvas.connection.getPayload(), 0) != -1853721756) {
                                    valid = false;
                                }

                                if (valid) {
                                    byte[] packData = GameCanvas.connection.getPayload();
                                    // The ints at 4, 8 and 12 bound two sections: a resource
                                    // section from the first to the second, and a content section
                                    // from the second to the third.
                                    int sectionStart = GameCanvas.readInt(packData, 4);
                                    int sectionSplit = GameCanvas.readInt(packData, 8);
                                    int sectionEnd = GameCanvas.readInt(packData, 12);
                                    // The content section is checked only when it is longer than
                                    // 10 bytes, the same threshold used when it is stored below.
                                    if (!isRange(packData, sectionStart, sectionSplit - sectionStart)
                                            || sectionEnd - sectionSplit > 10 && !isRange(packData, sectionSplit, sectionEnd - sectionSplit)) {
                                        valid = false;
                                    }
                                }

                                GameCanvas.needsRedraw = true;
                                if (valid) {
                                    byte[] packData = GameCanvas.connection.getPayload();
                                    GameCanvas.connection.reset();
                                    // The payload is taken before the connection is reset, and the
                                    // resource section is stored as its own record.
                                    int resourceStart = GameCanvas.readInt(packData, 4);
                                    int resourceLength = GameCanvas.readInt(packData, 8) - resourceStart;
                                    byte[] resource = new byte[resourceLength];
                                    System.arraycopy(packData, resourceStart, resource, 0, resourceLength);
                                    GameCanvas.saveRecord("glIKTSepr", resource);
                                    int contentStart = GameCanvas.readInt(packData, 8);
                                    int contentLength;
                                    if ((contentLength = GameCanvas.readInt(packData, 12) - contentStart) > 10) {
                                        byte[] content = new byte[contentLength];
                                        System.arraycopy(packData, contentStart, content, 0, contentLength);
                                        GameCanvas.saveRecord("glIKTSepc", content);
                                        byte[] unpacked = GameCanvas.unpack(content);
                                        // builtInCount must be taken before packItemCount is
                                        // overwritten, since avatarIds still ends with the
                                        // previous pack's ids.
                                        int builtInCount = GameCanvas.avatarIds.length - GameCanvas.packItemCount;
                                        // The unpacked content's first index entry, divided by 4,
                                        // less 3, gives the item count: 28 gives 4 items.
                                        GameCanvas.packItemCount = (GameCanvas.readIndexedInt(unpacked, 0) >> 2) - 2 - 1;
                                        int pos = GameCanvas.readIndexedInt(unpacked, 1) + 2;
                                        int listEnd = GameCanvas.readIndexedInt(unpacked, 2);
                                        byte stride = pos >= 0 && pos < unpacked.length ? unpacked[pos] : 0;
                                        // The id list must hold exactly count entries of stride
                                        // bytes after its stride byte: with pos 10, stride 3 and 4
                                        // items listEnd must be 23, and the ids are read at 13,
                                        // 16, 19 and 22.
                                        if (GameCanvas.packItemCount < 0 || stride < 0 || pos < 0 || pos >= unpacked.length || listEnd > unpacked.length
                                                || listEnd - pos - 1 != stride * GameCanvas.packItemCount) {
                                            valid = false;
                                        } else {
                                            byte[] oldIds = GameCanvas.avatarIds;
                                            GameCanvas.avatarIds = new byte[builtInCount + GameCanvas.packItemCount];
                                            System.arraycopy(oldIds, 0, GameCanvas.avatarIds, 0, builtInCount);

                                            for (int i = 0; i < GameCanvas.packItemCount; ++i) {
                                                pos += stride;
                                                GameCanvas.avatarIds[builtInCount + i] = unpacked[pos];
                                            }

                                            GameCanvas.extraAvatarNames = parseNames(unpacked, GameCanvas.packItemCount);
                                        }
                                    } else {
                                        // Without content a one-byte record replaces the stored
                                        // content, and the avatar ids shrink back to the 15
                                        // built-in ones.
                                        GameCanvas.saveRecord("glIKTSepc", new byte[1]);
                                        GameCanvas.packItemCount = 0;
                                        GameCanvas.extraAvatarNames = null;
                                        byte[] oldIds = GameCanvas.avatarIds;
                                        GameCanvas.avatarIds = new byte[15];
                                        System.arraycopy(oldIds, 0, GameCanvas.avatarIds, 0, 15);
                                    }

                                    // An existing avatar sprite cache is resized to 15 +
                                    // packItemCount entries, keeping the first 15.
                                    if (GameCanvas.avatarSprites != null) {
                                        Sprite[] oldRenderers = GameCanvas.avatarSprites;
                                        GameCanvas.avatarSprites = new Sprite[15 + GameCanvas.packItemCount];
                                        System.arraycopy(oldRenderers, 0, GameCanvas.avatarSprites, 0, 15);
                                    }

                                    // an avatar model that is no longer among the items falls back
                                    // to avatarIds[1].
                                    if (GameCanvas.findIndexOfValue(GameCanvas.avatarId) < 0) {
                                        GameCanvas.avatarId = GameCanvas.avatarIds[1];
                                    }

                                    if (valid) {
                                        setStep(3);
                                    }
                                }

                                // A failed pack clears every pack field, sets packTrackIndex 99
                                // and result 32, and shows error screen 41 with that code.
                                if (!valid) {
                                    GameCanvas.packCode = ' ';
                                    GameCanvas.packName = "";
                                    GameCanvas.packItemCount = 0;
                                    GameCanvas.extraAvatarNames = null;
                                    GameCanvas.packTrackIndex = 99;
                                    GameCanvas.result = 32;
                                    GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                    GameCanvas.openOnlineScreen(41);
                                }

                                GameCanvas.runGc();
                                break;
                            }
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 5) {
                                returnToMenu();
                            }

                            GameCanvas.clearInput();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 74:
            case 75:
                switch (GameCanvas.step) {
                    case 0: {
                        // The first record is always built from rightClipName's fields with a
                        // random start of 20.
                        String[] rightFields = GameCanvas.recordFields(GameCanvas.rightClipName);
                        GameCanvas.randomizeStart(rightFields, 20);
                        if (GameCanvas.onlineScreen == 74) {
                            GameCanvas.connection.sendFormData(new String[][]{rightFields});
                        } else {
                            int share;
                            // the share of field 13 kept in the wrongFields record: difficulty 1 keeps
                            // 0%, 2 keeps 50%, any other difficulty and game type 7 keep 100%.
                            if (GameCanvas.gameMode != 7) {
                                if (GameCanvas.difficultyLevel == 1) {
                                    share = 0;
                                } else if (GameCanvas.difficultyLevel == 2) {
                                    share = 50;
                                } else {
                                    share = 100;
                                }
                            } else {
                                share = 100;
                            }

                            String[] wrongFields = GameCanvas.recordFields(GameCanvas.wrongClipName);
                            int total = Integer.valueOf(wrongFields[13]).intValue();
                            // Field 13 of the second record is split: a total of 9 with a 50%
                            // share keeps 4 and leaves 5 for the extra record.
                            int kept = total * share / 100;
                            int rest = total - kept;
                            if (kept <= 0) {
                                wrongFields = null;
                            } else {
                                wrongFields[13] = "" + kept;
                            }

                            String[] restFields = null;
                            // The extra record only sets fields 10, 12, 13 and 14: the difficulty,
                            // 0, the remaining amount and 0.
                            if (rest > 0) {
                                restFields = new String[]{null, null, null, null, null, null, null, null, null, null,
                                        "" + GameCanvas.difficultyLevel, null, "0", "" + rest, "0"};
                            }

                            // the rightFields record always comes first; a wrongFields record with nothing
                            // kept is left out.
                            String[][] queries = wrongFields == null
                                    ? new String[][]{rightFields, restFields}
                                    : (restFields == null
                                    ? new String[][]{rightFields, wrongFields}
                                    : new String[][]{rightFields, wrongFields, restFields});
                            GameCanvas.connection.sendFormData(queries);
                        }

                        setStep(1);
                        break;
                    }
                    case 1:
                        // This request cannot be cancelled; keys are only cleared.
                        if (GameCanvas.keyCode >= 0) {
                            GameCanvas.clearInput();
                        }

                        GameCanvas.connection.handleItemsResponse(true);
                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                // On success the returned files are stored as songs, and an error
                                // appears when questionIndex is still negative afterwards.
                                loadDownloadedSongs();
                                // a negative questionIndex after loading means no new song was
                                // stored, which is shown as an error.
                                if (GameCanvas.questionIndex < 0) {
                                    GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                    GameCanvas.openOnlineScreen(41);
                                } else {
                                    setStep(3);
                                }
                                break;
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 76:
                switch (GameCanvas.step) {
                    case 0:
                        // Screen 76 sends nothing itself and only polls the connection status in
                        // step 1.
                        setStep(1);
                        break;
                    case 1:
                        if (GameCanvas.keyCode >= 0) {
                            if (GameCanvas.keyCode == 19) {
                                GameCanvas.connection.abortConnection();
                                returnToMenu();
                            }

                            GameCanvas.clearInput();
                        }

                        if ((GameCanvas.result = GameCanvas.connection.getResultStatus()) != -1) {
                            GameCanvas.connection.resetConnection();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (GameCanvas.result) {
                            case -2:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(40);
                                break;
                            case 0:
                                setStep(3);
                                // On success the pack list screen 72 opens.
                                GameCanvas.openOnlineScreen(72);
                                break;
                            default:
                                GameCanvas.setErrorReturn(GameCanvas.onlineScreen);
                                GameCanvas.openOnlineScreen(41);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 77:
                if (GameCanvas.keyCode != -1) {
                    GameCanvas.needsRedraw = true;
                    if (GameCanvas.keyCode == 5) {
                        // The first choice opens the buy address from the application property
                        // with the pack code in upper case appended; without that property error
                        // 40 opens and returns to the pack list.
                        if (GameCanvas.buyChoice) {
                            String buyUrl = GameCanvas.midlet.getAppProperty("XPlayBuyURL");
                            if (buyUrl != null) {
                                GameCanvas.platformRequest(buyUrl + Character.toUpperCase(GameCanvas.buyPackCode));
                            } else {
                                GameCanvas.setErrorReturn(72);
                                GameCanvas.openOnlineScreen(40);
                            }
                        } else {
                            // The second choice returns to the pack list at step 3, so the list
                            // already loaded is shown without a new request.
                            GameCanvas.openOnlineScreen(72);
                            GameCanvas.step = 3;
                        }
                    } else if (GameCanvas.keyCode == 1 || GameCanvas.keyCode == 2) {
                        GameCanvas.buyChoice = !GameCanvas.buyChoice;
                    }

                    GameCanvas.clearInput();
                }
                break;
            default:
                break;
        }

        // Only step 1 counts the timeout down: 30000 ms at 50 ms per frame runs out after 600
        // frames, and the redraw then shows the timeout lines.
        if (GameCanvas.step == 1 && GameCanvas.timeout > 0 && (GameCanvas.timeout -= GameCanvas.frameDelta) < 0) {
            GameCanvas.timeout = 0;
            GameCanvas.needsRedraw = true;
        }
    }

    /**
     * loads downloaded songs into slots: the first newCount files are new and fill slots from
     * questionIndex (or 0) upward, the others fill slots from 20. questionIndex ends on the last slot
     * filled from a new file.
     */
    private static void loadDownloadedSongs() {
        int fileCount = GameCanvas.connection.getItemCount();
        int newCount = GameCanvas.connection.getDataItemCount();
        // A negative questionIndex starts the new files at slot 0.
        int slot = GameCanvas.clampToZero(GameCanvas.questionIndex);

        try {
            for (int i = 0; i < fileCount; ++i) {
                String name = GameCanvas.connection.getItemName(i);
                // File names carry '~', '^' and '{' for '?', '"' and '/', which are put back
                // before parsing.
                String decoded = name.replace('~', '?').replace('^', '"').replace('{', '/');
                boolean isNew = i < newCount;
                // A slot is used up only when parseSongName stores a song there; a file that fails
                // to parse leaves the slot for the next file.
                if (GameCanvas.parseSongName(decoded, slot)) {
                    // The meter is pushed and drawn once per stored song.
                    GameCanvas.decayMeter();
                    GameCanvas.pushMeter(GameCanvas.loadingFrame, 100, false);
                    GameCanvas.drawDefaultMeter();
                    if (isNew) {
                        // only new files keep their data in songData; older ones are loaded without
                        // it.
                        GameCanvas.songData[slot] = GameCanvas.connection.getPayloadSegment(i);
                        GameCanvas.questionIndex = slot;
                    }

                    ++slot;
                }

                // After the last new file the remaining files continue from slot 20: with two new
                // files and questionIndex -1, new songs go to slots 0 and 1, the rest from 20.
                if (i == newCount - 1) {
                    slot = 20;
                }
            }

            // an exception stops loading and skips reset().
            GameCanvas.connection.reset();
        } catch (Exception e) {
        }

        // A non-negative questionIndex switches gameState to pendingGameState.
        if (GameCanvas.questionIndex >= 0) {
            GameCanvas.gameState = GameCanvas.pendingGameState;
        }
    }

    /**
     * Frees every fetched table, so the next visit to a table screen fetches it again, and clears
     * the stored songs too.
     */
    private static void clearTables() {
        GameCanvas.rowCounts = null;
        GameCanvas.rowNames = null;
        GameCanvas.rowRanks = null;
        GameCanvas.rowScores = null;
        GameCanvas.rowDetails = null;
        GameCanvas.clearSongs();
    }

    /**
     * Unpicks the row when it is already picked and plays marker sequence 1; otherwise fills the
     * first empty slot and plays sequence 0; with all three slots full nothing changes and false
     * is returned.
     */
    private static boolean togglePick(int row) {
        for (int i = 0; i < 3; ++i) {
            if (GameCanvas.picked[i] == row) {
                GameCanvas.picked[i] = -1;
                GameCanvas.selectMarker.play(1, 1);
                return false;
            }
        }

        for (int i = 0; i < 3; ++i) {
            if (GameCanvas.picked[i] == -1) {
                GameCanvas.picked[i] = row;
                GameCanvas.selectMarker.play(0, 1);
                return true;
            }
        }

        return false;
    }

    /**
     * -1 marks every opponent slot as empty.
     */
    private static void clearPicks() {
        for (int i = 0; i < 3; ++i) {
            GameCanvas.picked[i] = -1;
        }
    }

    /**
     * Chooses up to three opponent rows other than ownIndex, for a challenge started straight from
     * the challenge screen.
     */
    private static void pickOpponents(int ownIndex) {
        short count;
        // With four rows or fewer the rows are taken in order, stepping over the player's: 3 rows
        // with ownIndex 1 give 0, 2 and -1.
        if ((count = GameCanvas.rowCounts[GameCanvas.tableIndex]) <= 4) {
            int next = 0;

            for (int i = 0; i < 3; ++i) {
                if (next == ownIndex) {
                    ++next;
                }

                GameCanvas.picked[i] = next < count ? next++ : -1;
            }

            return;
        }

        // Larger tables fill the three slots with fillRandom over 0 to count - 1.
        GameCanvas.fillRandom(0, count - 1, GameCanvas.picked);

        // skip the player's own row
        for (int i = 2; i >= 0; --i) {
            if (GameCanvas.picked[i] >= ownIndex) {
                GameCanvas.picked[i]++;
            }
        }
    }

    /**
     * Maps a track code to its table: the downloaded pack's code gives packTrackIndex, built-in
     * codes give their position in trackCodes, and any other code gives -1.
     */
    public static int trackIndex(char code) {
        if (code == GameCanvas.packCode) {
            return GameCanvas.packTrackIndex;
        }

        for (int i = 0; i < GameCanvas.trackCodes.length; ++i) {
            if (GameCanvas.trackCodes[i] == code) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gives the number of detail values per entry for a table: 10 for code '#' and for category 5,
     * 6 for digit codes, 5 otherwise; expansions give 6 with a digit code and 5 otherwise.
     */
    private static int detailCount(int table) {
        if (table >= 11) {
            if (GameCanvas.expansionNames == null) {
                loadExpansions(null);
            }

            if (GameCanvas.digitValue(GameCanvas.expansionCodes[table - 11]) >= 0) {
                return 6;
            }

            return 5;
        }

        char code;
        if ((code = GameCanvas.trackCodes[table]) == '#') {
            return 10;
        }

        if (GameCanvas.digitValue(code) >= 0) {
            return 6;
        }

        if (GameCanvas.categoryIndex(code) == 5) {
            return 10;
        }

        return 5;
    }

    /**
     * opponent stats: slots 0 to 16 default to 500, the opponent's score goes in the track's slot
     * and 17 to 20 hold its colour. Special tracks use slot digitValue + 7, the pack track slot
     * 6, others their track type.
     */
    static void startChallenge(char trackCode) {
        try {
            GameCanvas.releaseEntities();
        } catch (Exception e) {
        }

        // playerNames keeps the pick's position (i + 1) even when an earlier slot is empty, while
        // opponentStats fills from 0 without gaps.
        GameCanvas.playerNames[0] = GameCanvas.connection.getPlayerName();
        // Digit codes put the score in slot digit + 7; the pack takes slot 6; other codes use
        // their category index, and every category other than 5 uses layout 7.
        int slot = GameCanvas.digitValue(trackCode);
        int layout = 0;
        if (slot == -1) {
            if (trackCode == GameCanvas.packCode) {
                slot = 6;
            } else {
                slot = 0 + GameCanvas.categoryIndex(trackCode);
            }

            if (slot != 5) {
                layout = 7;
            }
        } else {
            slot += 7;
        }

        int opponent = 0;
        int[] color = new int[4];

        for (int i = 0; i < 3; ++i) {
            if (GameCanvas.picked[i] != -1) {
                int row = GameCanvas.picked[i];
                int[] details = GameCanvas.rowDetails[GameCanvas.tableIndex][row];
                GameCanvas.playerNames[i + 1] = GameCanvas.rowNames[GameCanvas.tableIndex][row];
                GameCanvas.opponentStats[opponent] = new int[21];
                int[] stats = GameCanvas.opponentStats[opponent];

                for (int stat = 0; stat < 17; ++stat) {
                    stats[stat] = 500;
                }

                stats[slot] = GameCanvas.rowScores[GameCanvas.tableIndex][row];
                // Reached only when the pack code is itself a digit, since otherwise slot is
                // already 6.
                if (trackCode == GameCanvas.packCode && slot != 6) {
                    stats[6] = GameCanvas.rowScores[GameCanvas.tableIndex][row];
                }

                // Layout 7 puts four details into slots 7, 14, 15 and 16; the other layout puts
                // five into 4, 0, 3, 1 and 2, and category 5 also puts details 5 to 8 into 7, 14,
                // 15 and 16.
                if (layout == 7) {
                    stats[7] = details[0];
                    stats[14] = details[1];
                    stats[15] = details[2];
                    stats[16] = details[3];
                } else {
                    stats[4] = details[0];
                    stats[0] = details[1];
                    stats[3] = details[2];
                    stats[1] = details[3];
                    stats[2] = details[4];
                    if (slot == 5) {
                        stats[7] = details[5];
                        stats[14] = details[6];
                        stats[15] = details[7];
                        stats[16] = details[8];
                    }
                }

                // The last detail holds the packed colour, which fills slots 17 to 20.
                GameCanvas.unpackValues(details[details.length - 1], color);
                stats[17] = color[0];
                stats[18] = color[1];
                stats[19] = color[2];
                stats[20] = color[3];
                ++opponent;
            }
        }

        // The challenge is set up as game mode 0 from game state 0 on the table's track, and opens
        // choice menu 5 with cursor 1.
        GameCanvas.gameMode = 0;
        GameCanvas.gameState = 0;
        GameCanvas.trackCode = trackCode;
        GameCanvas.playSound(3);
        // the tables are freed before the challenge transition.
        clearTables();
        GameCanvas.cursor = 1;
        GameCanvas.openOnlineScreen(5);
    }

    /**
     * Every step change restarts the timeout and forces a redraw, so each step's first frame draws
     * its static parts.
     */
    private static void setStep(int step) {
        GameCanvas.step = step;
        // Screens 73, 74 and 75 transfer files and get 60 seconds; all other screens get 30.
        if (GameCanvas.onlineScreen != 73 && GameCanvas.onlineScreen != 74 && GameCanvas.onlineScreen != 75) {
            GameCanvas.timeout = 30000;
        } else {
            GameCanvas.timeout = 60000;
        }

        GameCanvas.needsRedraw = true;
    }

    /**
     * Runs from paint for the entry screens: draws the name and code fields, reads its own key,
     * and edits the focused field; it returns true only when the name and code are both accepted.
     */
    private static boolean handleNameInput() {
        GameCanvas.keyCode = GameCanvas.nextPressedKey();
        boolean confirmed = false;
        boolean codeField;
        String input;
        int maxLength;
        // cursor 0 edits the name, up to 15 characters; any other cursor edits the code, up to 10
        // characters.
        if (!(codeField = GameCanvas.cursor > 0)) {
            input = GameCanvas.nameInput;
            maxLength = 15;
        } else {
            input = GameCanvas.codeInput;
            maxLength = 10;
        }

        try {
            if (GameCanvas.needsRedraw) {
                GameCanvas.drawPlainPanel(23, 5, 194, 30);
                GameCanvas.drawOption(GameCanvas.getText(GameCanvas.onlineScreen == 35 ? 156 : 167), 120, 25, 33);
                GameCanvas.drawFramedPanel(23, 60, 194, 96, false, !codeField);
                if (GameCanvas.onlineScreen != 31 && GameCanvas.onlineScreen != 36) {
                    // Screens 30 and 35 show text 174 when a previous name exists and 168
                    // otherwise, plus 169; screens 31 and 36 show the wrapped text 175.
                    GameCanvas.drawText(1, GameCanvas.getText(GameCanvas.oldName.length() > 0 ? 174 : 168), 32, 92, 36);
                    GameCanvas.drawText(1, GameCanvas.getText(169), 32, 108, 36);
                } else {
                    GameCanvas.drawText(1, GameCanvas.textFont.wrap(GameCanvas.getText(175), 184), 32, 108, 36);
                }

                GameCanvas.drawFramedPanel(23, 179, 194, 96, false, codeField);
                GameCanvas.drawText(1, GameCanvas.getText(171), 32, 211, 36);
                GameCanvas.drawText(1, GameCanvas.getText(172), 32, 227, 36);
                GameCanvas.arrowCursors[4].setPosition(120, 156);
                GameCanvas.arrowCursors[5].setPosition(120, 178);
                GameCanvas.drawText(0, GameCanvas.getText(173), 120, 304, 33);
                // The pending multi-tap character is shown after the text only while the field
                // still has room.
                String shown = '\0' != GameCanvas.pendingChar && input.length() < maxLength ? input + GameCanvas.pendingChar : input;
                if (!codeField) {
                    GameCanvas.drawText(0, GameCanvas.codeInput, 32, 251, 36);
                    GameCanvas.drawText(0, shown, 32, 132, 36);
                } else {
                    GameCanvas.drawText(0, GameCanvas.nameInput, 32, 132, 36);
                    GameCanvas.drawText(0, shown, 32, 251, 36);
                }

                // The focused field is drawn last, so the caret follows the width of that text;
                // swapping the two drawText calls would move the caret to the other field.
                GameCanvas.caretX = 33 + Sprite.lastWidth();
                GameCanvas.needsRedraw = false;
            }

            // blinking cursor
            GameCanvas.setColor((GameCanvas.frameIndex & 4) == 0 ? 11959295 : 8454143);
            GameCanvas.fillRect(GameCanvas.caretX + 1, !codeField ? 127 : 246, 9, 2);
            GameCanvas.setColor((GameCanvas.frameIndex & 4) == 0 ? 11959295 : 128);
            GameCanvas.drawRect(GameCanvas.caretX, !codeField ? 126 : 245, 10, 3);
            // Only the focused field's arrow cursor animates, over a restored strip centred on x
            // 120 between the two panels.
            if (codeField) {
                int frame = GameCanvas.arrowCursors[5].getSequence().frameModule(5);
                int width = GameCanvas.arrowCursors[5].getSequence().moduleWidth(frame) + 1;
                GameCanvas.restoreBackground(120 - (width >> 1), 157, width, 22);
                GameCanvas.arrowCursors[5].advance(GameCanvas.frameDelta >> 1);
                GameCanvas.arrowCursors[5].render();
            } else {
                int frame = GameCanvas.arrowCursors[4].getSequence().frameModule(4);
                int width = GameCanvas.arrowCursors[4].getSequence().moduleWidth(frame) + 1;
                GameCanvas.restoreBackground(120 - (width >> 1), 157, width, 22);
                GameCanvas.arrowCursors[4].advance(GameCanvas.frameDelta >> 1);
                GameCanvas.arrowCursors[4].render();
            }

            if (GameCanvas.keyCode >= 0) {
                GameCanvas.needsRedraw = true;
            }

            // Key 19 leaves the entry screen, wipes both fields and the pending character, and
            // puts oldName back into the connection.
            if (GameCanvas.keyCode == 19) {
                setInputKeys(true);
                if (GameCanvas.onlineScreen == 35) {
                    GameCanvas.playSound(3);
                    GameCanvas.openOnlineScreen(3);
                } else {
                    returnToMenu();
                }

                GameCanvas.nameInput = "";
                GameCanvas.codeInput = "";
                input = "";
                GameCanvas.pendingChar = '\0';
                confirmed = false;
                GameCanvas.connection.setPlayerName(GameCanvas.oldName);
                GameCanvas.connection.setPartnerCode("");
            } else if (!codeField && (GameCanvas.keyCode == 2 || GameCanvas.keyCode == 5)) {
                if ('\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                    input = input + GameCanvas.pendingChar;
                }

                GameCanvas.nameInput = input;
                input = GameCanvas.codeInput;
                GameCanvas.pendingChar = '\0';
                GameCanvas.cursor = 1;
            } else if (codeField && GameCanvas.keyCode == 1) {
                if ('\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                    input = input + GameCanvas.pendingChar;
                }

                GameCanvas.codeInput = input;
                input = GameCanvas.nameInput;
                GameCanvas.pendingChar = '\0';
                GameCanvas.cursor = 0;
            } else if (GameCanvas.cursor > 0 && GameCanvas.keyCode == 5 || GameCanvas.keyCode == 18) {
                if ('\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                    input = input + GameCanvas.pendingChar;
                    GameCanvas.pendingChar = '\0';
                }

                if (!codeField) {
                    GameCanvas.nameInput = input;
                } else {
                    GameCanvas.codeInput = input;
                }

                // A name longer than 3 characters that differs from oldName, together with a 10
                // character code, confirms; a valid name alone moves to the code field; otherwise
                // focus goes back to the name field.
                if (GameCanvas.nameInput.length() > 3 && GameCanvas.oldName.compareTo(GameCanvas.nameInput) != 0 && GameCanvas.codeInput.length() == 10) {
                    setInputKeys(true);
                    confirmed = true;
                    GameCanvas.needsRedraw = true;
                } else if (GameCanvas.nameInput.length() > 3 && GameCanvas.oldName.compareTo(GameCanvas.nameInput) != 0) {
                    if (!codeField) {
                        GameCanvas.nameInput = input;
                        input = GameCanvas.codeInput;
                        GameCanvas.cursor = 1;
                    }
                } else if (codeField) {
                    GameCanvas.codeInput = input;
                    input = GameCanvas.nameInput;
                    GameCanvas.cursor = 0;
                }
            } else if (GameCanvas.keyCode >= 6 && GameCanvas.keyCode <= 15) {
                // multi-tap text entry on the number keys
                int keyIndex = GameCanvas.keyCode - 6;
                // In the code field keys other than 0 commit the last glyph of their row at once,
                // with no cycling.
                if (codeField && keyIndex != 0) {
                    if (keyIndex != GameCanvas.lastKey && '\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                        input = input + GameCanvas.pendingChar;
                    }

                    GameCanvas.charCycle = (byte) (GameCanvas.glyphTable[keyIndex].length - 1);
                    GameCanvas.pendingChar = GameCanvas.glyphTable[keyIndex][GameCanvas.charCycle];
                    GameCanvas.lastKeyTime = GameCanvas.clockMillis;
                    GameCanvas.lastKey = keyIndex;
                    if ('\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                        input = input + GameCanvas.pendingChar;
                    }

                    GameCanvas.pendingChar = '\0';
                    GameCanvas.charCycle = 0;
                } else if (keyIndex != GameCanvas.lastKey) {
                    if ('\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                        input = input + GameCanvas.pendingChar;
                    }

                    GameCanvas.charCycle = 0;
                    GameCanvas.pendingChar = GameCanvas.glyphTable[keyIndex][GameCanvas.charCycle];
                    GameCanvas.lastKeyTime = GameCanvas.clockMillis;
                    GameCanvas.lastKey = keyIndex;
                } else if (GameCanvas.clockMillis - GameCanvas.lastKeyTime > 1000L) {
                    if ('\0' != GameCanvas.pendingChar && maxLength > input.length()) {
                        input = input + GameCanvas.pendingChar;
                    }

                    GameCanvas.charCycle = 0;
                    GameCanvas.pendingChar = GameCanvas.glyphTable[keyIndex][GameCanvas.charCycle];
                    GameCanvas.lastKeyTime = GameCanvas.clockMillis;
                    GameCanvas.lastKey = keyIndex;
                } else {
                    // Presses of one key within 1000 ms cycle its glyphs: a row of four goes 0, 1,
                    // 2, 3, 0.
                    GameCanvas.charCycle = (byte) ((GameCanvas.charCycle + 1) % GameCanvas.glyphTable[keyIndex].length);
                    GameCanvas.pendingChar = GameCanvas.glyphTable[keyIndex][GameCanvas.charCycle];
                    GameCanvas.lastKeyTime = GameCanvas.clockMillis;
                    GameCanvas.lastKey = keyIndex;
                }
            } else if (GameCanvas.keyCode == 16) {
                if (input.length() > 0) {
                    if (GameCanvas.pendingChar != '\0') {
                        GameCanvas.pendingChar = '\0';
                    } else {
                        input = input.substring(0, input.length() - 1);
                    }
                } else if (GameCanvas.pendingChar != '\0') {
                    GameCanvas.pendingChar = '\0';
                }
            }

            // The field switches above already loaded input with the new field's text, so this
            // write-back stores it unchanged under the new cursor.
            GameCanvas.clearInput();
            if (GameCanvas.cursor == 0) {
                GameCanvas.nameInput = input;
            } else {
                GameCanvas.codeInput = input;
            }

            return confirmed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the used expansion records from the score table into expansionNames, expansionIds and
     * expansionCodes; callers test expansionNames for null before calling.
     */
    static void loadExpansions(byte[] records) {
        if (records == null) {
            records = GameCanvas.loadScoreTable();
        }

        // updateRecordFlag runs on the table only while syncState is 0.
        if (GameCanvas.syncState == 0) {
            GameCanvas.updateRecordFlag(records);
        }

        int count = (records.length - 390) / 98;
        int used = 0;
        int offset = 390;
        int index = 0;

        while (index++ < count) {
            // Id 99 in the last byte of a record marks an unused expansion slot.
            if ((records[offset + 97] & 0xff) != 99) {
                ++used;
            }

            offset += 98;
        }

        // With no used records a one-entry array holding null is stored, which callers read as no
        // expansions when computing tableCount.
        if (used == 0) {
            GameCanvas.expansionNames = new String[1];
            GameCanvas.expansionNames[0] = null;
            GameCanvas.expansionIds = null;
            GameCanvas.expansionCodes = null;
            return;
        }

        GameCanvas.expansionNames = new String[used];
        GameCanvas.expansionIds = new int[used];
        GameCanvas.expansionCodes = new char[used];
        int slot = 0;
        int pos = 390;

        for (int expansion = 0; expansion < count; ++expansion) {
            int id;
            if ((id = records[pos + 97] & 0xff) != 99) {
                GameCanvas.expansionIds[slot] = id;
                // Offset 35 holds the code character, offset 36 the name length, and the name
                // bytes follow from offset 37.
                GameCanvas.expansionCodes[slot] = (char) records[pos + 35];
                int nameLength = records[pos + 36] & 0xff;
                GameCanvas.expansionNames[slot] = new String(records, pos + 36 + 1, nameLength);
                ++slot;
            }

            pos += 98;
        }
    }

    /**
     * Comparing start with data.length - length keeps start + length from overflowing: 100 bytes
     * with start 90 and length 20 fail, since 90 is above 80.
     */
    private static boolean isRange(byte[] data, int start, int length) {
        return start >= 0 && length >= 0 && start <= data.length - length;
    }

    /**
     * Returns value times the array length less the sum of all elements but the last: value 250
     * with {100, 200, 300, 7} gives 1000 - 600 = 400.
     */
    private static int remainder(int value, int[] values) {
        int sum = 0;

        for (int i = 0; i < values.length - 1; ++i) {
            sum += values[i];
        }

        return value * values.length - sum;
    }

    /**
     * Reads count comma-separated names from the bytes between the first two index entries: the
     * list A,B,C with count 3 gives A, B and C.
     */
    static String[] parseNames(byte[] data, int count) {
        String[] names = new String[count];
        int start = GameCanvas.readIndexedInt(data, 0);
        String list = new String(data, start, GameCanvas.readIndexedInt(data, 1) - start);
        int pos = 0;

        for (int i = 0; i < count; ++i) {
            int end;
            if ((end = list.indexOf(',', pos)) < 0) {
                end = list.length();
            }

            if (pos >= 0 && end >= 0) {
                names[i] = list.substring(pos, end);
            }

            pos = end + 1;
        }

        return names;
    }

    /**
     * Codes 50, 52, 54, 56 and 53 are the number keys 2, 4, 6, 8 and 5; restoring maps them to
     * movement actions 1, 3, 4, 2 and 5, otherwise they map to 6 + digit (8, 10, 12, 14, 11), the
     * range handled by multi-tap entry.
     */
    private static void setInputKeys(boolean restore) {
        if (restore) {
            GameCanvas.setKeyAction(false, 50, 1);
            GameCanvas.setKeyAction(false, 52, 3);
            GameCanvas.setKeyAction(false, 54, 4);
            GameCanvas.setKeyAction(false, 56, 2);
            GameCanvas.setKeyAction(false, 53, 5);
        } else {
            GameCanvas.setKeyAction(false, 50, 8);
            GameCanvas.setKeyAction(false, 52, 10);
            GameCanvas.setKeyAction(false, 54, 12);
            GameCanvas.setKeyAction(false, 56, 14);
            GameCanvas.setKeyAction(false, 53, 11);
        }
    }

    /**
     * Goes back to the root menu: menuDepth 0 and the state from column 0 of stateTable for the
     * root menu entry, with a redraw and a sound.
     */
    private static void returnToMenu() {
        GameCanvas.menuDepth = 0;
        GameCanvas.state = GameCanvas.stateTable[GameCanvas.menuStack[GameCanvas.menuDepth]][0];
        GameCanvas.needsRedraw = true;
        GameCanvas.playSound(3);
    }
}
