import javax.microedition.lcdui.Graphics;

/*
 * class to execute and manage all Functions and Methods for each Screens
 */
public final class ScreenController {

    /**
     * draws the current online screen; most branches paint only while Game.redraw is set and then
     * clear it, while animated parts invalidate their own small rectangles every frame. An
     * exception thrown while drawing is swallowed, so the rest of that frame is simply not
     * painted.
     */
    public static void paint(Graphics graphics) {
        try {
            // a pending full redraw invalidates the whole 240x320 screen, so the panels drawn
            // below replace everything from the previous frame.
            if (Game.redraw) {
                Game.invalidate(0, 0, 240, 320);
            }

            Game.beginPaint();
            // while a request for states 20 to 24 is still running (step not 3) in mode 16 or 17,
            // one shared waiting screen is drawn and the per-state code in the switch is skipped.
            if (Game.state >= 20 && Game.state <= 24 && Game.step != 3 && (Game.mode == 16 || Game.mode == 17)) {
                if (Game.redraw) {
                    // a positive nextState() on state 21 means the score sync is a detour set up
                    // by the leaderboard, which sets the pending state before switching to 21; the
                    // panel with its message only appears once the sync has left step 0.
                    if (Game.nextState() > 0 && Game.state == 21) {
                        if (Game.step != 0) {
                            String message = Game.text(195);
                            Game.drawPanel(23, 60, 194, 208);
                            Game.drawText(0, message, 120, 148, 33);
                        }
                    } else {
                        Game.drawText(0, Game.text(190), 120, 148, 33);
                    }

                    // timeout reaches 0 only after a request has stayed in step 1 past its limit;
                    // update then forces a redraw so these two lines appear.
                    if (Game.timeout == 0) {
                        Game.drawText(0, Game.text(188), 120, 176, 33);
                        Game.drawText(0, Game.text(189), 120, 192, 33);
                    }

                    Game.setSoftKeys(-1, 3);
                    Game.endPaint();
                    Game.redraw = false;
                }
                // returning here also skips the endPaint at the bottom, so for this screen
                // endPaint only runs on frames that redrew it.
                return;
            }

            switch (Game.state) {
                case 3:
                    if (Game.mode == 16) {
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(167), 120, 25, 33);
                            Game.drawPanel(17, 61, 207, 130);
                            // four entries 16 px apart, with baselines at 103, 119, 135 and 151;
                            // the highlight bar starts 16 px above the baseline of the selected
                            // entry.
                            int y = 103;

                            for (int item = 0; item < 4; ++item) {
                                String label = Game.text(Game.mainMenuTexts[item]);
                                int style;
                                if (Game.menuIndex == item) {
                                    Game.setColor(4204448);
                                    Game.fillRect(25, y - 16, 191, 17);
                                    Game.arrows[0].sheet().drawFrame(graphics, 0, 25, y - 8);
                                    Game.arrows[1].sheet().drawFrame(graphics, 1, 213, y - 8);
                                    style = 1;
                                } else {
                                    style = 0;
                                }

                                Game.drawText(style, label, 120, y, 33);
                                y += 16;
                            }

                            Game.redraw = false;
                        }

                        // the logo area below the menu panel is invalidated and drawn on every
                        // frame, not only on a redraw.
                        Game.invalidate(0, 202, 240, 400);
                        Game.drawLogo();
                        Game.setSoftKeys(0, 2);
                    }
                    break;
                case 4:
                    Game.paintTransition(40);
                    break;
                case 5:
                    Game.paintTransition(41);
                    break;
                case 6:
                    if (Game.mode == 16) {
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(201), 120, 25, 33);
                            Game.drawPanel(17, 61, 207, 130);
                            // the highlight follows the chosen option: baseline 126 for option 0
                            // and 142 otherwise, the same baselines used for the two labels below.
                            int y = Game.soundOption() == 0 ? 126 : 142;
                            Game.setColor(4204448);
                            Game.fillRect(25, y - 17, 191, 18);
                            Game.arrows[0].sheet().drawFrame(graphics, 0, 25, y - 8);
                            Game.arrows[1].sheet().drawFrame(graphics, 1, 208, y - 8);
                            String firstOption = Game.text(149);
                            Game.drawText(Game.soundOption() == 0 ? 1 : 0, firstOption, 120, 126, 33);
                            String secondOption = Game.text(150);
                            Game.drawText(Game.soundOption() > 0 ? 1 : 0, secondOption, 120, 142, 33);
                            // the help text is text 219 or 220 depending on the selected option,
                            // wrapped to 197 px.
                            Game.drawText(0, Game.font.wrap(Game.text(219 + Game.soundOption()), 197), 25, 211, 20);
                            Game.redraw = false;
                        }

                        Game.setSoftKeys(0, 2);
                    }
                    break;
                case 18:
                    if (Game.mode == 16) {
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(167), 120, 25, 33);
                            Game.drawPanel(23, 60, 194, 224);
                            Game.drawText(0, Game.font.wrap(Game.text(177) + "\n\n" + Game.text(178) + "\n\n" + Game.text(179), 176), 32, 76, 20);
                            Game.setColor(4204448);
                            // option << 4 moves the bar 16 px per option, so its top is 233 for
                            // option 0 and 249 for option 1, just above the label baselines 236
                            // and 252.
                            Game.fillRect(27, 235 + (Game.option << 4) - 2, 186, 18);
                            Game.drawText(Game.option == 0 ? 1 : 0, Game.text(6), 120, 236, 17);
                            Game.drawText(Game.option == 1 ? 1 : 0, Game.text(7), 120, 252, 17);
                            Game.redraw = false;
                        }

                        Game.setSoftKeys(0, 3);
                    }
                    break;
                case 19:
                    if (Game.mode == 16 || Game.mode == 17) {
                        // the images and sprites are built on first use and nulled again by update
                        // when the login ends or is cancelled, so they are rebuilt the next time
                        // this screen opens.
                        if (Game.images[15] == null) {
                            Game.loadImage(15, "/12", 0, false);
                            Game.images[15].buildCache(1);
                        }

                        if (Game.iconSprite == null) {
                            Game.iconSprite = new SoundEngine(Game.images[15], 90, 284);
                        }

                        if (Game.images[9] == null) {
                            Game.images[9] = Game.createAvatar(Game.avatarModel, Game.avatarColor);
                        }

                        if (Game.avatarSprite == null) {
                            Game.avatarSprite = new SoundEngine(Game.images[9], 140, 284);
                            Game.avatarSprite.setMode(2);
                        }
                    }

                    if (Game.redraw) {
                        Game.drawPanel(23, 5, 194, 30);
                        Game.drawTitle(Game.text(167), 120, 25, 33);
                    }

                    if (Game.step != 3) {
                        if (Game.redraw) {
                            Game.drawText(0, Game.font.wrap(Game.text(176), 200), 120, 146, 33);
                            if (Game.timeout == 0) {
                                Game.drawText(0, Game.text(188), 120, 176, 33);
                                Game.drawText(0, Game.text(189), 120, 192, 33);
                            }

                            if (Game.mode == 16 || Game.mode == 17) {
                                Game.iconSprite.setAnimation(1, -1);
                                Game.avatarSprite.setAnimation(0, -1);
                            }
                        }

                        Game.setSoftKeys(-1, 3);
                    } else {
                        // the success panel waits for isLoggedIn(), so a step 3 frame before that
                        // only shows the soft key.
                        if (Game.redraw && Game.net.isLoggedIn()) {
                            Game.drawBox(17, 61, 207, 130, false, false);
                            Game.drawText(0, Game.text(182), 120, 130, 33);
                            Game.drawText(0, Game.net.userName(), 120, 146, 33);
                            if (Game.mode == 16 || Game.mode == 17) {
                                Game.iconSprite.setAnimation(3, 1);
                                Game.avatarSprite.setAnimation(13, -1);
                            }
                        }

                        Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                    }

                    // redraw is cleared here for every branch of this state, including ones that
                    // drew nothing.
                    Game.redraw = false;
                    // the two sprites play in a fixed 130x90 area that is invalidated on every
                    // frame; outside modes 16 and 17 they may be null and are then not drawn.
                    if (Game.iconSprite != null && Game.avatarSprite != null) {
                        Game.invalidate(50, 204, 130, 90);
                        Game.iconSprite.advance(Game.frameTime);
                        Game.iconSprite.draw();
                        Game.avatarSprite.advance(Game.frameTime);
                        Game.avatarSprite.draw();
                    }
                    break;
                case 20:
                    if (Game.step == 3) {
                        Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(156), 120, 25, 33);
                            Game.drawText(0, Game.text(181), 120, 114, 17);
                            Game.drawText(0, Game.net.userName(), 120, 130, 17);
                            Game.redraw = false;
                        }

                        Game.setSoftKeys(-1, -1);
                    }
                    break;
                case 21:
                    // nextState() <= 0 means the sync was started on its own; when it is a detour
                    // the shared waiting screen at the top handles it instead.
                    if (Game.nextState() <= 0) {
                        Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(194), 120, 25, 33);
                            // update sets result 21 when nothing needed sending or the records
                            // were already synced, which selects a different message from a
                            // finished upload.
                            String message = Game.result == 21 ? Game.text(200) : Game.text(196);
                            Game.drawPanel(23, 60, 194, 208);
                            Game.drawText(0, message, 120, 148, 1);
                            Game.redraw = false;
                        }
                    }
                    break;
                case 23:
                    Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                    if (Game.redraw) {
                        Game.drawPanel(23, 5, 194, 30);
                        Game.drawTitle(Game.text(153), 120, 25, 33);
                        Game.drawPanel(23, 60, 194, 208);
                        Game.drawText(0, Game.text(183), 120, 148, 1);
                        Game.redraw = false;
                    }
                    break;
                case 24:
                    Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                    if (Game.redraw) {
                        Game.drawPanel(14, 5, 212, 30);
                        Game.drawTitle(Game.text(154), 120, 25, 33);
                        Game.drawPanel(23, 60, 194, 208);
                        Game.drawText(0, Game.text(184), 120, 148, 1);
                        Game.redraw = false;
                    }
                    break;
                case 25:
                case 26:
                    if (Game.mode == 16) {
                        if (Game.redraw) {
                            Game.pointers[2].setPosition(23, 20);
                            Game.pointers[3].setPosition(217, 20);
                            String title;
                            // tables 0 to 10 take their titles from texts 202 to 212; higher
                            // indexes use the expansion names, offset by 11.
                            if (Game.tableIndex < 11) {
                                title = Game.text(202 + Game.tableIndex);
                            } else {
                                title = Game.expansionNames[Game.tableIndex - 11];
                            }

                            String fittedTitle = Game.fitText(Game.titleFont, title.toUpperCase(), 184, true);
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(fittedTitle, 120, 29, 33);
                        }

                        // rowCounts holds -1 for a table that has not been fetched yet; the side
                        // pointers keep animating while it waits to load.
                        if (Game.step == 3 && (Game.rowCounts == null || Game.rowCounts[Game.tableIndex] == -1)) {
                            Game.invalidate(0, 5, 23, 30);
                            Game.invalidate(217, 5, 23, 30);
                            Game.pointers[2].advance(Game.frameTime >> 1);
                            Game.pointers[2].draw();
                            Game.pointers[3].advance(Game.frameTime >> 1);
                            Game.pointers[3].draw();
                        }

                        Game.setSoftKeys(-1, 3);
                        if (Game.step != 3) {
                            if (Game.redraw) {
                                Game.drawText(0, Game.text(190), 120, 148, 33);
                                if (Game.timeout == 0) {
                                    Game.drawText(0, Game.text(188), 120, 176, 33);
                                    Game.drawText(0, Game.text(189), 120, 192, 33);
                                }

                                Game.redraw = false;
                            }
                            break;
                        }

                        // from here on the table is loaded; a count of 0 means the request
                        // returned no rows.
                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != -1) {
                            if (Game.rowCounts[Game.tableIndex] == 0) {
                                if (Game.redraw) {
                                    if (Game.state == 25) {
                                        Game.drawText(0, Game.text(222), 120, 148, 33);
                                    } else {
                                        Game.drawText(0, Game.text(198), 120, 148, 33);
                                        Game.drawText(0, Game.text(199), 120, 164, 33);
                                    }

                                    Game.redraw = false;
                                }
                                break;
                            }

                            // picked uses -1 for an empty opponent slot.
                            int pickedCount = 0;
                            for (int i = 0; i < 3; ++i) {
                                if (Game.picked[i] != -1) {
                                    ++pickedCount;
                                }
                            }

                            if (Game.redraw) {
                                Game.drawPanel(3, 39, 234, 150);
                            }

                            Game.setClip(11, 47, 218, 134);
                            // the start soft key appears only with at least one opponent picked,
                            // matching update, which ignores key 18 while all three slots are
                            // empty.
                            if (pickedCount > 0) {
                                Game.setSoftKeys(146, 3);
                            }

                            if (Game.tableIndex >= 0 && Game.tableIndex < Game.tableCount) {
                                // the row arrays hold one slot more than rowCounts, and the slot
                                // at index rowCount is the player's own entry, so ownRow addresses
                                // that slot and not a listed row.
                                short ownRow = Game.rowCounts[Game.tableIndex];
                                String[] names = Game.rowNames[Game.tableIndex];
                                int[] ranks = Game.rowRanks[Game.tableIndex];
                                int[] scores = Game.rowScores[Game.tableIndex];
                                int y = 64;
                                // at most six rows are shown, firstRow to firstRow + 5; with 20
                                // rows and firstRow 12 the last one shown is 17.
                                int lastRow = Game.min(ownRow - 1, Game.firstRow + 5);
                                int indent = 0;
                                int extraDigits;
                                // long rank numbers push the names to the right
                                if ((extraDigits = Integer.toString(ranks[ownRow == 0 ? 0 : ownRow - 1]).length() - 2) > 0) {
                                    // a last rank of 12345 has five digits, three over two, so
                                    // indent is 33 and nameWidth below is 205 - 71 = 134; the
                                    // indent stops growing at six extra digits (66 px).
                                    indent = Game.min(6, extraDigits) * 11;
                                }

                                int nameWidth = 205 - (indent + 38);
                                Game.selectMarker.advance(Game.frameTime);
                                Game.pickMarker.advance(Game.frameTime);
                                if (Game.showDetails) {
                                    Game.setColor(9730276);
                                    Game.fillRect(11, 47, 218, 134);
                                    Game.drawText(1, "" + ranks[Game.selectedRow] + ":", indent + 35, 64, 40);
                                    Game.drawText(1, Game.fitText(Game.font, names[Game.selectedRow], nameWidth, true), indent + 38, 64, 36);
                                    Game.pickMarker.setPosition(21, 55);
                                    Game.pickMarker.draw();
                                    int[] details = Game.rowDetails[Game.tableIndex][Game.selectedRow];
                                    String time = Game.fitText(Game.font, Game.formatTime(scores[Game.selectedRow], 131, true), nameWidth + 24, true);
                                    // style 4 marks any row whose rank equals the rank in the own
                                    // slot, which in a ranking list is the player's entry.
                                    Game.drawText(ranks[Game.selectedRow] == ranks[ownRow] ? 4 : 2, time, 38, 79, 36);
                                    Game.detailSprite.setAnimation(7, -1);
                                    Game.detailSprite.setPosition(21, 97);
                                    Game.detailSprite.draw();
                                    Game.detailSprite.advance(Game.frameTime);
                                    int track;
                                    // expansion tables borrow a built-in layout for their
                                    // statistics: 0 when the code is special, 5 otherwise.
                                    if ((track = Game.tableIndex) >= 11) {
                                        if (Game.expansionNames == null) {
                                            loadExpansions(null);
                                        }

                                        if (Game.specialIndex(Game.expansionCodes[track - 11]) >= 0) {
                                            track = 0;
                                        } else {
                                            track = 5;
                                        }
                                    }

                                    // the details row is spread over a fixed ten-slot layout:
                                    // tracks 0 to 3 fill slots 5 to 9, tracks 4 and 10 fill both
                                    // halves with details[3] used in each, and all other tracks
                                    // fill slots 0 to 3.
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
                                            // for track 10 the fifth value is not among the
                                            // details and is rebuilt from the score and the other
                                            // values.
                                            stats[4] = remainder(scores[Game.selectedRow], details);
                                        }
                                    }

                                    Game.drawStats(38, 97, 217, track, 2, 15, stats);
                                } else {
                                    // each row takes 15 px; the selected row grows to 52 px (4 +
                                    // 15 + 15 + 3 + 15) to fit its score, pace and the extra line
                                    // under a 47 px highlight.
                                    for (int row = Game.firstRow; row <= lastRow; ++row) {
                                        int style;
                                        if (row == Game.selectedRow) {
                                            Game.setColor(9730276);
                                            Game.fillRect(11, y - 11 - 2, 218, 47);
                                            y += 4;
                                            style = 1;
                                        } else {
                                            style = 0;
                                        }

                                        if (ranks[row] == ranks[ownRow]) {
                                            style = 4;
                                        }

                                        // unselected rows are painted only on a full redraw; the
                                        // selected row is repainted every frame because its marker
                                        // animates over it.
                                        if (Game.redraw || row == Game.selectedRow) {
                                            Game.drawText(style, "" + ranks[row] + ":", indent + 35 + 10, y, 40);
                                            Game.drawText(style, Game.fitText(Game.font, names[row], nameWidth, true), indent + 38 + 10, y, 36);
                                        }

                                        if (row == Game.selectedRow) {
                                            y += 15;
                                            Game.drawScore(scores[row], 38, y - 7, 4);
                                            Game.drawText(ranks[row] == ranks[ownRow] ? 4 : 2, "(" + Game.formatPace(scores[row]) + ")", 118, y, 36);
                                            y += 15;
                                            Game.drawText(1, Game.text(221), 38, y, 36);
                                            Game.images[25].drawModule(graphics, 14, 69, y - (Game.images[25].moduleHeight(14) - 3) - 3);
                                            y += 3;
                                        }

                                        // picked rows always show a marker; an unpicked row shows
                                        // one only on the selected row while the select animation,
                                        // restarted by every move, is still running.
                                        if (row != Game.picked[0] && row != Game.picked[1] && row != Game.picked[2]) {
                                            if (row == Game.selectedRow && !Game.selectMarker.isFinished()) {
                                                // on the selected row y has already moved 37 px
                                                // down, so y - 43 puts the marker 6 px above its
                                                // first baseline; other rows use y - 9.
                                                Game.selectMarker.setPosition(21, y - (row == Game.selectedRow ? 43 : 9));
                                                Game.selectMarker.draw();
                                            }
                                        } else {
                                            SoundEngine marker = row == Game.selectedRow && !Game.selectMarker.isFinished() ? Game.selectMarker : Game.pickMarker;
                                            marker.setPosition(18, y - (row == Game.selectedRow ? 43 : 9));
                                            marker.draw();
                                        }

                                        y += 15;
                                    }
                                }

                                // the side pointers are drawn on every frame, not only on a
                                // redraw.
                                Game.invalidate(0, 5, 23, 30);
                                Game.invalidate(217, 5, 23, 30);
                                Game.pointers[2].advance(Game.frameTime >> 1);
                                Game.pointers[2].draw();
                                Game.pointers[3].advance(Game.frameTime >> 1);
                                Game.pointers[3].draw();
                                // the clip is widened to draw the lower panel's frame, then
                                // narrowed to its inside for the text.
                                Game.setClip(0, 0, 240, 320);
                                Game.drawPanel(3, 190, 234, 114);
                                Game.setClip(11, 198, 218, 98);
                                int bottomY = 215;
                                // a rank of 0 in the own slot means the player is not in this
                                // list, and the own line is left out.
                                if (ranks[ownRow] > 0) {
                                    // setting redraw here makes the opponent slots below repaint
                                    // on every frame while the player has a rank.
                                    Game.redraw = true;
                                    int digits;
                                    // the own line is indented by its own rank: rank 1234 has two
                                    // extra digits, giving indent 22 and nameWidth 224 - 103 =
                                    // 121; with two digits or fewer the earlier indent and width
                                    // stay.
                                    if ((digits = Integer.toString(ranks[ownRow]).length() - 2) > 0) {
                                        indent = Game.min(6, digits) * 11;
                                        nameWidth = 224 - (indent + 81);
                                    }

                                    Game.drawText(4, "" + ranks[ownRow] + ":", indent + 35, 215, 40);
                                    Game.drawText(4, Game.fitText(Game.font, Game.net.userName().toUpperCase(), nameWidth, true), indent + 38, 215, 36);
                                    bottomY += 15;
                                    if (!Game.redraw) {
                                        Game.invalidate(0, 228, 240, 19);
                                    }

                                    Game.drawScore(scores[ownRow], 38, 223, 4);
                                    Game.drawText(2, "(" + Game.formatPace(scores[ownRow]) + ")", 118, 230, 36);
                                    bottomY += 15;
                                }

                                if (Game.redraw) {
                                    bottomY += 3;
                                    Game.detailSprite.setAnimation(3, -1);
                                    // marker goes next to the first free opponent slot
                                    int markerY = Game.picked[0] == -1 ? bottomY - Game.detailSprite.sheet().moduleHeight(6)
                                            : Game.picked[1] == -1 ? bottomY - Game.detailSprite.sheet().moduleHeight(6) + 15
                                            : Game.picked[2] == -1 ? bottomY - Game.detailSprite.sheet().moduleHeight(6) + 30 : 321;
                                    Game.detailSprite.setPosition(21, markerY);
                                    Game.detailSprite.draw();
                                    Game.detailSprite.advance(Game.frameTime);
                                    // an empty slot shows text 234 with its slot number 1 to 3
                                    // instead of a name.
                                    Game.drawText(2, Game.fitText(Game.font,
                                            Game.picked[0] != -1 ? names[Game.picked[0]] : "- " + Game.text(234) + " 1-",
                                            nameWidth, true), 38, bottomY, 36);
                                    bottomY += 15;
                                    Game.drawText(2, Game.fitText(Game.font,
                                            Game.picked[1] != -1 ? names[Game.picked[1]] : "- " + Game.text(234) + " 2-",
                                            nameWidth, true), 38, bottomY, 36);
                                    bottomY += 15;
                                    Game.drawText(2, Game.fitText(Game.font,
                                            Game.picked[2] != -1 ? names[Game.picked[2]] : "- " + Game.text(234) + " 3-",
                                            nameWidth, true), 38, bottomY, 36);
                                }

                                Game.setClip(0, 0, 240, 320);
                                Game.redraw = false;
                            }
                            break;
                        }

                        // reached when the table has not been fetched yet, with rowCounts null or
                        // -1.
                        if (Game.redraw) {
                            Game.drawText(0, Game.font.wrap(Game.text(218), 180), 120, 148, 33);
                            Game.redraw = false;
                        }
                    }
                    break;
                case 27:
                    if (Game.mode == 16) {
                        Game.setSoftKeys(-1, 3);
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(151), 120, 25, 33);
                            if (Game.step == 3 && Game.rowCounts == null) {
                                if (Game.fullList) {
                                    Game.drawPanel(23, 60, 194, 208);
                                    Game.drawText(0, Game.text(193), 120, 148, 33);
                                }
                            } else {
                                Game.drawPanel(23, 60, 194, 208);
                                if (Game.fullList) {
                                    Game.drawText(0, Game.font.wrap(Game.text(198), 174), 120, 132, 33);
                                    Game.drawText(0, Game.text(192), 120, 164, 33);
                                } else {
                                    Game.drawText(0, Game.text(191), 120, 148, 33);
                                }
                            }

                            if (Game.timeout == 0) {
                                Game.drawText(0, Game.text(188), 120, 176, 33);
                                Game.drawText(0, Game.text(189), 120, 192, 33);
                            }

                            Game.redraw = false;
                        }
                    }
                    break;
                case 30:
                case 31:
                case 35:
                case 36: {
                    boolean confirmed = handleNameInput();
                    // the confirm key is offered when the name, counting a pending multi-tap
                    // character, has more than three characters and differs from oldName, or when
                    // the code has exactly ten; three committed characters plus a pending one
                    // count as four.
                    if ((Game.option != 0 || Game.nameInput.length() <= (Game.pendingChar == '\0' ? 3 : 2)
                            || Game.oldName.compareTo(Game.pendingChar == '\0' ? Game.nameInput : Game.nameInput + Game.pendingChar) == 0)
                            && (Game.option != 1 || Game.codeInput.length() != 10)) {
                        Game.setSoftKeys(-1, 3);
                    } else {
                        // a confirmed entry resets the multi-tap state, hands name and code to the
                        // network layer and puts back the navigation key map before moving on.
                        if (confirmed) {
                            Game.lastKeyTime = 0L;
                            Game.lastKey = 0;
                            Game.charCycle = 0;
                            Game.pendingChar = '\0';
                            Game.net.setName(Game.nameInput);
                            Game.net.setCode(Game.codeInput);
                            setInputKeys(true);
                            // entries from states 30 and 31 continue to the login (19), the rename
                            // entries 35 and 36 to the rename request (20).
                            if (Game.state != 35 && Game.state != 36) {
                                Game.setState(19);
                            } else {
                                Game.setState(20);
                            }
                        }

                        Game.setSoftKeys(1, 3);
                    }
                    break;
                }
                case 32:
                    if (Game.redraw) {
                        Game.drawPanel(23, 5, 194, 30);
                        Game.drawTitle(Game.text(153), 120, 25, 33);
                        Game.drawPanel(23, 60, 194, 208);
                        int y = 92;

                        // levels are listed from 10 down to 1, 16 px apart from baseline 92; level
                        // 10 uses text 166 and level 1 text 157.
                        for (int level = 10; level > 0; --level) {
                            String label = "" + level + " - " + Game.text(level + 157 - 1);
                            // levelIndex 0 highlights the top row (level 10); state 23 sends 10 -
                            // levelIndex as the rating.
                            if (10 - Game.levelIndex == level) {
                                Game.setColor(4204448);
                                Game.fillRect(27, y - 17, 186, 18);
                                Game.arrows[0].sheet().drawFrame(graphics, 0, 31, y - 8);
                                Game.arrows[1].sheet().drawFrame(graphics, 1, 201, y - 8);
                                Game.drawText(1, label, 120, y, 33);
                            } else {
                                Game.drawText(0, label, 120, y, 33);
                            }

                            y += 16;
                        }

                        Game.redraw = false;
                    }

                    Game.setSoftKeys(1, 3);
                    break;
                case 40:
                case 41:
                    // in mode 11 nothing is drawn here; update only switches the music and waits
                    // for the confirm key.
                    if (Game.mode != 11) {
                        Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                        if (Game.redraw) {
                            Game.drawPanel(23, 5, 194, 30);
                            Game.drawTitle(Game.text(185), 120, 25, 33);
                            Game.drawPanel(23, 60, 194, 208);
                            String message;
                            if (Game.state == 40) {
                                message = Game.text(186);
                            } else {
                                // state 41 appends the numeric network status to its message.
                                message = Game.text(187) + ": " + Game.net.status();
                                if (Game.net.status() == 3) {
                                    Game.drawText(0, Game.text(180), 120, 164, 1);
                                }
                            }

                            short[] lineBreaks = Game.font.lineBreaks(message, 180);
                            Game.font.drawWrapped(graphics, message, lineBreaks, Game.screenWidth() >> 1, Game.screenHeight() >> 1, 0, 10, 3);
                            Game.redraw = false;
                        }
                    }
                    break;
                case 72:
                case 76:
                    if (Game.redraw) {
                        Game.drawPanel(14, 5, 212, 30);
                        Game.drawTitle(Game.text(36), 120, 25, 33);
                    }

                    if (Game.mode == 17) {
                        Game.setSoftKeys(-1, 3);
                        if (Game.step != 3) {
                            if (Game.redraw) {
                                Game.drawText(0, Game.text(190), 120, 148, 33);
                                if (Game.timeout == 0) {
                                    Game.drawText(0, Game.text(188), 120, 176, 33);
                                    Game.drawText(0, Game.text(189), 120, 192, 33);
                                }

                                Game.redraw = false;
                            }
                            break;
                        }

                        if (Game.demoMode && Game.state == 76) {
                            break;
                        }

                        if (Game.net.fileCount() <= 0) {
                            if (Game.redraw) {
                                Game.drawText(0, Game.font.wrap(Game.text(223), 180), 120, 160, 33);
                                Game.redraw = false;
                            }
                            break;
                        }

                        String selected = Game.net.fileName(Game.menuIndex);
                        boolean canDownload = !Game.demoMode;
                        Game.setSoftKeys(-1, 2);
                        // the character after the third '_' is the pack code, '!' means not available
                        int codePos = selected.indexOf('_', selected.indexOf('_', selected.indexOf('_') + 1) + 1) + 1;
                        if (codePos >= 0 && codePos < selected.length() && selected.charAt(codePos) != '!') {
                            Game.setSoftKeys(0, 2);
                        }

                        if (Game.redraw) {
                            Game.drawBox(6, 185, 228, 100, false, false);
                            // the description is the text between the last '_' and the last '.' of
                            // the file name.
                            int descriptionStart = selected.lastIndexOf('_') + 1;
                            int descriptionEnd = selected.lastIndexOf('.');
                            if (descriptionStart >= 0 && descriptionEnd >= 0) {
                                String description = selected.substring(descriptionStart, descriptionEnd);
                                Game.drawText(0, Game.font.wrap(description, 208), 16, 195, 20);
                                String hint = canDownload ? Game.text(227) + ",Press 5 to get it" : Game.text(226) + Game.text(225);
                                Game.drawText(1, hint, 16, 275, 36);
                            }
                        }

                        // files are paged five at a time: menuIndex 12 shows files 10 to 14, or
                        // fewer on the last page.
                        int firstFile = Game.menuIndex - Game.menuIndex % 5;
                        int lastFile = Game.min(Game.net.fileCount() - 1, firstFile + 4);
                        if (Game.redraw) {
                            Game.drawPanel(6, 39, 228, 123);
                            Game.pointers[0].setPosition(120, 38);
                            Game.pointers[1].setPosition(120, 162);
                        }

                        // the up pointer shows only when an earlier page exists, the down pointer
                        // only when files follow this page.
                        if (firstFile > 0) {
                            Game.invalidate(90, 35, 60, 4);
                            Game.pointers[0].draw();
                            Game.pointers[0].advance(Game.frameTime >> 1);
                        }

                        if (lastFile < Game.net.fileCount() - 1) {
                            Game.invalidate(90, 162, 60, 23);
                            Game.pointers[1].draw();
                            Game.pointers[1].advance(Game.frameTime >> 1);
                        }

                        // style is only recomputed during a redraw, the only time the names below
                        // are drawn.
                        int style = 0;
                        int y = 54;

                        for (int file = firstFile; file <= lastFile; ++file) {
                            if (Game.redraw) {
                                if (file == Game.menuIndex) {
                                    Game.setColor(4204448);
                                    Game.fillRect(12, y - 3, 215, 19);
                                    style = 1;
                                } else {
                                    style = 0;
                                }
                            }

                            String fileName = Game.net.fileName(file);
                            if (Game.redraw) {
                                // the list name lies between the second and third '_': for
                                // "epack_1_Name_k_3_v.bin" it is "Name", and the 'k' after it is
                                // the code.
                                int nameStart = fileName.indexOf('_', fileName.indexOf('_') + 1) + 1;
                                int nameEnd = fileName.indexOf('_', nameStart);
                                if (nameStart >= 0 && nameEnd >= 0) {
                                    // a code of '!' or a name that runs to the end of the file
                                    // name draws the entry in style 4.
                                    if ((nameEnd + 1 < fileName.length() ? fileName.charAt(nameEnd + 1) : '!') == '!') {
                                        style = 4;
                                    }

                                    Game.drawText(style, Game.fitText(Game.font, fileName.substring(nameStart, nameEnd), 212, true), 120, y, 17);
                                }
                            }

                            if (Game.redraw && file == Game.menuIndex) {
                                Game.arrows[0].sheet().drawFrame(graphics, 0, 14, y + 7);
                                Game.arrows[1].sheet().drawFrame(graphics, 1, 223, y + 7);
                            }

                            y += 19;
                        }

                        Game.redraw = false;
                    }
                    break;
                case 73:
                    if (Game.redraw) {
                        Game.drawPanel(14, 5, 212, 30);
                        Game.drawTitle(Game.text(36), 120, 25, 33);
                    }

                    if (Game.mode == 17) {
                        Game.setSoftKeys(-1, 3);
                        if (Game.step != 3) {
                            Game.clearScreen();
                            // the loading frame cycles through 0 to 21 while the download runs.
                            ++Game.loadingFrame;
                            Game.loadingFrame = Game.loadingFrame % 22;
                            Game.drawProgress(Game.loadingFrame, 100, false);
                            Game.drawLoadingIcon(48, 80);
                            Game.drawLoadingBar(63, 96);
                            if (Game.redraw) {
                                Game.drawText(0, Game.text(190), 120, 148, 33);
                                if (Game.timeout == 0) {
                                    Game.drawText(0, Game.text(188), 120, 176, 33);
                                    Game.drawText(0, Game.text(189), 120, 192, 33);
                                }

                                Game.redraw = false;
                            }
                            break;
                        }

                        Game.drawSoftKey(0, Game.text(145), 120, 319, 33, Game.redraw, true);
                        Game.setSoftKeys(-1, -1);
                        if (Game.redraw) {
                            Game.drawPanel(6, 39, 228, 123);
                            Game.drawText(0, Game.font.wrap(Game.text(229) + " " + Game.packName.toUpperCase() + " " + Game.text(230), 188), 26, 100, 36);
                            Game.drawText(0, Game.font.wrap(Game.text(231), 188), 26, 116, 20);
                            Game.redraw = false;
                        }
                    }
                    break;
                case 77:
                    if (Game.redraw) {
                        Game.drawPanel(14, 5, 212, 30);
                        Game.drawTitle(Game.text(36), 120, 25, 33);
                        if (Game.mode != 17) {
                            break;
                        }

                        String message = Game.text(233);
                        boolean buy = Game.buyChoice;
                        String wrapped = Game.font.wrap(message, 174);
                        int lines = Game.lineCount(wrapped);
                        // the panel grows with the wrapped text: two lines give a 144 px panel and
                        // put the first option at y = 92 + 48 = 140.
                        Game.drawPanel(23, 60, 194, 16 * (lines + 7));
                        Game.drawText(0, wrapped, 120, 92, 17);
                        int y = 92 + 16 * (lines + 1);
                        Game.setColor(4204448);
                        // the bar sits 2 px above the chosen option: 138 for the first option or
                        // 154 for the second when y is 140.
                        int highlightY = y - 2 + (buy ? 0 : 16);
                        Game.fillRect(27, highlightY, 186, 18);
                        Game.arrows[0].sheet().drawFrame(Game.graphics, 0, 31, highlightY + 8);
                        Game.arrows[1].sheet().drawFrame(Game.graphics, 1, 201, highlightY + 8);
                        Game.drawText(buy ? 1 : 0, Game.text(6), 120, y, 17);
                        y += 16;
                        Game.drawText(buy ? 0 : 1, Game.text(7), 120, y, 17);
                        Game.redraw = false;
                    }

                    Game.setSoftKeys(-1, -1);
                    break;
                default:
                    break;
            }

            Game.endPaint();
        } catch (Exception e) {
        }
    }

    /**
     * runs one frame of logic: the key is read once and the current state handles it. Network
     * states go through step 0 (start the request), 1 (poll until status is not -1), 2 (act on the
     * result) and 3 (show the outcome).
     */
    public static void update() {
        Game.key = Game.readKey();
        switch (Game.state) {
            // state 1 opens the login directly; directLogin sends every later exit to mode 29
            // instead of the menu.
            case 1:
                Game.setState(19);
                Game.directLogin = true;
                break;
            case 3:
                if (Game.key != -1) {
                    Game.redraw = true;
                }

                if (Game.key == 19) {
                    Game.net.cancel();
                    clearTables();
                    returnToMenu();
                } else if (Game.key == 1) {
                    // adding 4 before the modulo keeps the index from going negative, so 0 moves
                    // to 3.
                    Game.menuIndex = (--Game.menuIndex + 4) % 4;
                } else if (Game.key == 2) {
                    Game.menuIndex = ++Game.menuIndex % 4;
                } else if (Game.key == 5 || Game.key == 18) {
                    Game.playSound(3);
                    switch (Game.menuIndex) {
                        case 0:
                            if (Game.expansionNames == null) {
                                loadExpansions(null);
                            }

                            // 11 built-in tables plus one per expansion; loadExpansions stores a
                            // single null name when there are none.
                            Game.tableCount = 11 + (Game.expansionNames[0] == null ? 0 : Game.expansionNames.length);
                            Game.returnState = 27;
                            Game.setState(4);
                            break;
                        case 1:
                            Game.loadSettings();
                            Game.setSoundOption(0);
                            Game.setState(6);
                            break;
                        case 2:
                            Game.setState(32);
                            break;
                        case 3:
                            // renaming starts from the current name in upper case; oldName keeps
                            // it to reject an unchanged name and to restore it on cancel.
                            Game.option = 0;
                            Game.setState(35);
                            Game.lastKeyTime = 0L;
                            Game.lastKey = 0;
                            Game.charCycle = 0;
                            Game.pendingChar = '\0';
                            Game.nameInput = Game.oldName = Game.net.userName().toUpperCase();
                            Game.net.setName("");
                            // the number keys are remapped for typing here and restored by
                            // setInputKeys(true) when the entry ends.
                            setInputKeys(false);
                            break;
                        default:
                            break;
                    }
                }

                Game.clearKey();
                break;
            case 4:
                try {
                    Game.updateTransition(40);
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    Game.updateTransition(41);
                } catch (Exception e) {
                }
                break;
            case 6:
                if (Game.key != -1) {
                    Game.redraw = true;
                }

                if (Game.key == 19) {
                    Game.playSound(3);
                    Game.setState(3);
                } else if (Game.key != 1 && Game.key != 2) {
                    if (Game.key == 5 || Game.key == 18) {
                        Game.playSound(3);
                        if (Game.expansionNames == null) {
                            loadExpansions(null);
                            Game.tableCount = 11 + (Game.expansionNames[0] == null ? 0 : Game.expansionNames.length);
                        } else {
                            Game.tableCount = 11;
                        }

                        // the leaderboard opens on table 10 directly at step 3 with no rows, so
                        // once the negative scrollTimer has run out update syncs scores or fetches
                        // the table.
                        Game.tableIndex = 10;
                        Game.setState(Game.soundOption() == 0 ? 25 : 26);
                        // scrollTimer rises by frameTime * 30 >> 2 per frame, 375 at a 50 ms
                        // frame, so -14592 runs out after 39 frames and -6144 after 17.
                        Game.scrollTimer = -14592;
                        Game.step = 3;
                    }
                } else {
                    Game.setSoundOption(Game.soundOption() == 0 ? 1 : 0);
                }

                Game.clearKey();
                break;
            case 18:
                if (Game.key != -1) {
                    Game.redraw = true;
                    // confirm with option 0 goes to name entry, confirm with option 1 or the back
                    // key declines; up and down only toggle the option.
                    if ((Game.key != 18 && Game.key != 5 || Game.option == 0) && Game.key != 19) {
                        if (Game.key != 18 && Game.key != 5 || Game.option != 0) {
                            if (Game.key == 1 || Game.key == 2) {
                                Game.option = (Game.option + 1) % 2;
                            }
                        } else {
                            setInputKeys(false);
                            Game.option = 0;
                            Game.setState(30);
                        }
                    } else {
                        Game.loginDeclined = true;
                        if (Game.directLogin) {
                            Game.mode = 29;
                        } else {
                            returnToMenu();
                            Game.progress[Game.menuDepth] = 0;
                        }
                    }

                    Game.clearKey();
                }
                break;
            case 19:
                switch (Game.step) {
                    case 0:
                        Game.net.login(null);
                        setStep(1);
                        break;
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.playSound(3);
                                Game.net.cancel();
                                Game.net.setName("");
                                Game.net.setCode("");
                                Game.iconSprite = null;
                                Game.avatarSprite = null;
                                Game.images[9] = null;
                                // image 15 is kept while a pack is active and freed otherwise.
                                if (Game.activePack.length() == 0) {
                                    Game.images[15] = null;
                                }

                                if (Game.directLogin) {
                                    Game.mode = 29;
                                } else {
                                    returnToMenu();
                                }
                            }

                            Game.clearKey();
                        }

                        Game.net.updateLogin();
                        // status -1 means the request is still running; any other value is the
                        // result handled in step 2.
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        // any unsuccessful login frees the screen's sprites and avatar image.
                        if (Game.result != 0) {
                            Game.iconSprite = null;
                            Game.avatarSprite = null;
                            Game.images[9] = null;
                            if (Game.activePack.length() == 0) {
                                Game.images[15] = null;
                            }
                        }

                        // -2 goes to error screen 40; codes not listed here fall through to error
                        // screen 41.
                        switch (Game.result) {
                            case -2:
                                Game.net.setName("");
                                Game.net.setCode("");
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                Game.loginDeclined = false;
                                setStep(3);
                                break;
                            case 2:
                            // codes 2, 3 and 25 clear the stored credentials, then go to the offer
                            // screen 18, error screen 41 or name entry 30.
                            case 3:
                            case 25:
                                Game.net.setName("");
                                Game.net.setCode("");
                                Game.option = 0;
                                if (Game.result == 2) {
                                    Game.setState(18);
                                } else if (Game.result == 3) {
                                    Game.setErrorReturn(Game.state);
                                    Game.setState(41);
                                } else {
                                    setInputKeys(false);
                                    Game.setState(30);
                                }
                                break;
                            case 5:
                                // code 5 keeps the user name for editing in state 31 but removes
                                // it from the network layer.
                                Game.nameInput = Game.net.userName().toUpperCase();
                                Game.net.setName("");
                                setInputKeys(false);
                                Game.option = 0;
                                Game.setState(31);
                                break;
                            default:
                                Game.net.setName("");
                                Game.net.setCode("");
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        // after a direct login only key 5 leaves, to mode 29; otherwise confirm
                        // opens the online menu and back returns to the main menu.
                        if (Game.directLogin) {
                            if (Game.key == 5) {
                                Game.mode = 29;
                            }
                        } else if (Game.key != 5 && Game.key != 18) {
                            if (Game.key == 19) {
                                Game.playSound(3);
                                returnToMenu();
                            }
                        } else {
                            Game.setState(3);
                        }

                        Game.clearKey();
                        // the sprites are only kept while this screen stays up in mode 16.
                        if (Game.mode != 16 || Game.state != 19) {
                            Game.iconSprite = null;
                            Game.avatarSprite = null;
                            Game.images[9] = null;
                            if (Game.activePack.length() == 0) {
                                Game.images[15] = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (Game.step) {
                    case 0:
                        Game.net.startRename();
                        setStep(1);
                        break;
                    case 1:
                        Game.net.updateRename();
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        } else if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.playSound(3);
                                Game.net.cancel();
                                // cancelling a rename puts the previous name back.
                                Game.net.setName(Game.oldName);
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.net.setName(Game.oldName);
                                Game.net.setCode("");
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                setStep(3);
                                // a successful rename no longer needs oldName.
                                Game.oldName = "";
                                break;
                            case 2:
                            case 3:
                            case 25:
                                Game.net.setName("");
                                Game.net.setCode("");
                                setStep(35);
                                setInputKeys(false);
                                break;
                            case 5:
                                Game.nameInput = Game.net.userName().toUpperCase();
                                Game.net.setName("");
                                setInputKeys(false);
                                Game.option = 0;
                                Game.setState(36);
                                break;
                            default:
                                Game.net.setName(Game.oldName);
                                Game.net.setCode("");
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        if (Game.key >= 0) {
                            if (Game.key == 5) {
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (Game.step) {
                    case 0: {
                        // syncState 2 means the stored records are already synced, so no upload is
                        // made.
                        if (Game.syncState == 2) {
                            Game.result = 21;
                            setStep(3);
                            break;
                        }

                        // record layout: ten 35-byte built-in records from 0, ten packed colours
                        // at 350 to 389, then 98-byte expansion records from 390. In each record
                        // the times are shorts from offset 0, the count short is at +24, the best
                        // time int at +26, the last time int at +30 and the changed flag byte at
                        // +34; expansion records also keep a code at +35, a name length at +36 and
                        // an id at +97.
                        byte[] records = Game.loadRecords();
                        // each expansion record adds 98 bytes: a 586-byte store holds (586 - 390)
                        // / 98 = 2 expansions, giving 13 averages with the colour in the last one.
                        int expansionCount = (records.length - 390) / 98;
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
                                count = Game.readShort(records, 24 + track * 35);
                            } else {
                                dataOffset = 390 + (track - 10) * 98;
                                flagOffset = dataOffset + 34;
                                count = Game.readShort(records, 414 + (track - 10) * 98);
                            }

                            int samples;
                            // only the first ten samples are averaged; with count 14 ten shorts
                            // are read, and with count 0 the average stays 0.
                            if ((samples = Game.min(10, count)) > 0) {
                                for (int sample = 0; sample < samples; ++sample) {
                                    averages[track] += Game.readShort(records, dataOffset);
                                    dataOffset += 2;
                                }

                                // integer division truncates: 100, 101 and 101 average to 100.
                                averages[track] /= samples;
                            }

                            changed[track] = records[flagOffset] > 0;
                            // a changed track only counts when it has times; tracks 0 to 3, 5 to 9
                            // and the expansions are tracked as groups, track 4 alone through
                            // changed[4].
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

                        // ten packed colours are read from 386 down to 350; their first three
                        // components are averaged and the fourth comes from the last one read, at
                        // 350.
                        for (int pos = 386; pos >= 350; pos -= 4) {
                            Game.unpackColor(Game.readInt(records, pos), color);
                            colorSums[0] += color[0];
                            colorSums[1] += color[1];
                            colorSums[2] += color[2];
                        }

                        averages[averages.length - 1] = Game.packColor(colorSums[0] / 10, colorSums[1] / 10, colorSums[2] / 10, color[3]);
                        // with nothing changed the sync finishes at once with result 21 and no
                        // request.
                        if (!secondSetChanged && !firstSetChanged && !changed[4] && !expansionChanged) {
                            Game.result = 21;
                            Game.syncState = 2;
                            setStep(3);
                            break;
                        }

                        Game.net.beginScores();
                        // tracks 0 to 3 are sent with the averages of tracks 5 to 9 and the colour
                        // as context, so a change in the second set resends all of them.
                        int[] firstContext = new int[6];
                        System.arraycopy(averages, 5, firstContext, 0, 5);
                        firstContext[5] = averages[averages.length - 1];

                        for (int track = 0; track < 4; ++track) {
                            int count = Game.readShort(records, 24 + track * 35);
                            if ((secondSetChanged || changed[track]) && count > 0) {
                                Game.net.addScore(averages[track], track, firstContext);
                            }
                        }

                        int recordOffset = 390;

                        for (int expansion = 0; expansion < expansionCount; ++expansion) {
                            int count = Game.readShort(records, recordOffset + 24);
                            char code;
                            int id;
                            // expansions whose code is a digit are sent with the first set; id 99
                            // marks an unused record and is skipped.
                            if ((code = (char) records[recordOffset + 35]) >= '0' && code <= '9' && (secondSetChanged || changed[expansion + 10]) && count > 0
                                    && (id = records[recordOffset + 97] & 0xff) != 99) {
                                Game.net.addScore(averages[expansion + 10], id, firstContext);
                            }

                            recordOffset += 98;
                        }

                        // track 4 and the overall score 10 carry all nine built-in averages (5 to
                        // 9, then 0 to 3) and the colour.
                        if (secondSetChanged || firstSetChanged || changed[4]) {
                            int[] context = new int[10];
                            System.arraycopy(averages, 5, context, 0, 5);
                            System.arraycopy(averages, 0, context, 5, 4);
                            context[9] = averages[averages.length - 1];
                            int count = Game.readShort(records, 164);
                            if (count > 0) {
                                Game.net.addScore(averages[4], 4, context);
                            }

                            int total = 0;
                            for (int track = 0; track < averages.length - 1; ++track) {
                                total += averages[track];
                            }

                            // the overall score sums every track average, expansions included, and
                            // divides by 10: averages summing to 900 give 90.
                            int overall = total / 10;
                            Game.net.addScore(overall, 10, context);
                        }

                        // tracks 5 to 9 and non-digit expansions are sent with the first set's
                        // averages, mirroring the block above.
                        int[] secondContext = new int[5];
                        System.arraycopy(averages, 0, secondContext, 0, 4);
                        secondContext[4] = averages[averages.length - 1];

                        for (int track = 5; track < 10; ++track) {
                            int count = Game.readShort(records, 24 + track * 35);
                            if ((firstSetChanged || changed[track]) && count > 0) {
                                Game.net.addScore(averages[track], track, secondContext);
                            }
                        }

                        recordOffset = 390;

                        for (int expansion = 0; expansion < expansionCount; ++expansion) {
                            int count = Game.readShort(records, recordOffset + 24);
                            char code;
                            int id;
                            if (((code = (char) records[recordOffset + 35]) < '0' || code > '9') && (firstSetChanged || changed[expansion + 10]) && count > 0
                                    && (id = records[recordOffset + 97] & 0xff) != 99) {
                                Game.net.addScore(averages[expansion + 10], id, secondContext);
                            }

                            recordOffset += 98;
                        }

                        Game.net.sendScores();
                        setStep(1);
                        break;
                    }
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.net.cancel();
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }

                        Game.net.updateScores();
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0: {
                                byte[] records = Game.loadRecords();

                                // clears the changed flag in every built-in record (34, 69, ...
                                // 349) and every expansion record (424, 522, ...).
                                for (int pos = 34; pos < 350; pos += 35) {
                                    records[pos] = 0;
                                }

                                for (int pos = 424; pos < records.length; pos += 98) {
                                    records[pos] = 0;
                                }

                                Game.syncState = 2;

                                for (int track = 0; track < 30; ++track) {
                                    int best;
                                    // tracks for which bestTime returns -666666 are left
                                    // untouched.
                                    if ((best = Game.net.bestTime(track)) != -666666) {
                                        int offset;
                                        if (track < 11) {
                                            offset = 0 + track * 35;
                                            new StringBuffer().append("normal IDX = ").append(offset);
                                        } else {
                                            offset = 390;
                                            new StringBuffer().append("Exp idx = ").append(390);
                                        }

                                        new StringBuffer().append("Process 11 - data size=").append(records.length);
                                        int stored = Game.readInt(records, offset + 26);
                                        // the server time always becomes the last time at +30; it
                                        // replaces the best time at +26 only when it is smaller or
                                        // no best time (0) is stored.
                                        Game.writeInt(records, offset + 30, best);
                                        if (best < stored || stored == 0) {
                                            Game.writeInt(records, offset + 26, best);
                                        }
                                    }
                                }

                                Game.saveRecord("glIKTSlb", records);
                                setStep(3);
                                break;
                            }
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        // without a pending state the outcome waits for a confirm key; with one,
                        // update goes straight to that state and clears it.
                        if (Game.nextState() == -1) {
                            if (Game.key >= 0) {
                                if (Game.key == 5 || Game.key == 18) {
                                    Game.result = 0;
                                    Game.setState(3);
                                    Game.menuDepth = 0;
                                    Game.mode = 10;
                                }

                                Game.clearKey();
                            }
                            break;
                        }

                        Game.result = 0;
                        Game.setState(Game.nextState());
                        Game.setPendingState(-1);
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (Game.step) {
                    case 0:
                        // the rating sent runs from 1 to 10, since levelIndex is kept within 0 to
                        // 9.
                        Game.net.startRating(10 - Game.levelIndex);
                        setStep(1);
                        break;
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.net.cancel();
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }

                        Game.net.updateRating();
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                setStep(3);
                                break;
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        if (Game.key >= 0) {
                            if (Game.key == 5 || Game.key == 18) {
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (Game.step) {
                    case 0:
                        Game.net.startDelete();
                        setStep(1);
                        break;
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.net.cancel();
                                Game.setState(3);
                                Game.playSound(3);
                            }

                            Game.clearKey();
                        }

                        Game.net.updateDelete();
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                setStep(3);
                                break;
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        if (Game.key >= 0) {
                            if (Game.key == 5) {
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
            case 26:
            case 27:
                switch (Game.step) {
                    case 0: {
                        Game.redraw = true;
                        if (Game.expansionNames == null) {
                            loadExpansions(null);
                        }

                        Game.tableCount = 11 + (Game.expansionNames[0] == null ? 0 : Game.expansionNames.length);
                        int trackId;
                        // state 27 picks the table from currentTrack: built-in indexes directly,
                        // expansions by searching their id; with no match tableIndex stays as it
                        // was.
                        if (Game.state == 27) {
                            if ((trackId = trackIndex(Game.currentTrack)) >= 11) {
                                for (int i = 0; i < Game.expansionIds.length; ++i) {
                                    if (trackId == Game.expansionIds[i]) {
                                        Game.tableIndex = i + 11;
                                        break;
                                    }
                                }
                            } else {
                                Game.tableIndex = trackId;
                            }
                        } else {
                            trackId = Game.tableIndex < 11 ? Game.tableIndex : Game.expansionIds[Game.tableIndex - 11];
                        }

                        // state 26, and state 27 before fullList is set, ask for the ranking
                        // around the player (10 rows); state 25 and the full-list retry ask for
                        // the top 20.
                        if (Game.state != 25 && (Game.state != 27 || !Game.fullList)) {
                            Game.net.requestRanking(trackId, 10, detailCount(Game.tableIndex));
                        } else {
                            Game.net.requestTop(trackId, 20, detailCount(Game.tableIndex));
                        }

                        setStep(1);
                        break;
                    }
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.playSound(3);
                                Game.net.cancel();
                                clearTables();
                                Game.setState(3);
                            }

                            Game.clearKey();
                        }

                        if (Game.state != 25 && (Game.state != 27 || !Game.fullList)) {
                            Game.net.updateRanking();
                        } else {
                            Game.net.updateTop();
                        }

                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                Game.redraw = true;
                                if (Game.tableIndex >= 0 && Game.tableIndex < Game.tableCount) {
                                    Game.selectedRow = 0;
                                    Game.firstRow = 0;
                                    Game.scrollTimer = -6144;
                                    clearPicks();
                                    // the per-table arrays are allocated on the first result with
                                    // every table marked -1 (not fetched), so tables already
                                    // loaded are reused when the player browses back to them.
                                    if (Game.rowCounts == null) {
                                        Game.rowCounts = new short[Game.tableCount];
                                        Game.rowNames = new String[Game.tableCount][];
                                        Game.rowRanks = new int[Game.tableCount][];
                                        Game.rowScores = new int[Game.tableCount][];
                                        Game.rowDetails = new int[Game.tableCount][][];

                                        for (int i = 0; i < Game.tableCount; ++i) {
                                            Game.rowCounts[i] = -1;
                                        }
                                    }

                                    int rows = Game.net.rowCount();
                                    Game.rowCounts[Game.tableIndex] = (short) rows;
                                    // one extra row holds the player's own entry
                                    rows++;
                                    Game.rowNames[Game.tableIndex] = new String[rows];
                                    Game.rowRanks[Game.tableIndex] = new int[rows];
                                    Game.rowScores[Game.tableIndex] = new int[rows];
                                    Game.rowDetails[Game.tableIndex] = new int[rows][detailCount(Game.tableIndex)];
                                    rows--;
                                    // when readRows fails the table is stored as empty (count 0)
                                    // rather than left at -1, so it is not fetched again.
                                    if (Game.net.readRows(Game.rowNames[Game.tableIndex], Game.rowRanks[Game.tableIndex], Game.rowScores[Game.tableIndex], Game.rowDetails[Game.tableIndex])) {
                                        int ownRow = -1;
                                        String user = Game.net.userName().toUpperCase();
                                        String[] names = Game.rowNames[Game.tableIndex];

                                        for (int i = 0; i < rows; ++i) {
                                            // names are upper-cased to compare with the user name;
                                            // the last match becomes ownRow.
                                            names[i] = names[i].toUpperCase();
                                            if (names[i].compareTo(user) == 0) {
                                                ownRow = i;
                                            }
                                        }

                                        Game.rowNames[Game.tableIndex][rows] = "";
                                        // in a ranking the own slot copies the player's listed
                                        // row, or gets rank 0 when the player is absent, which
                                        // paint reads as "not listed"; a top list gets the
                                        // player's rank, score and details from the server.
                                        if (Game.state != 25 && (Game.state != 27 || !Game.fullList)) {
                                            if (ownRow >= 0) {
                                                Game.selectedRow = ownRow;
                                                Game.firstRow = ownRow;
                                                Game.rowRanks[Game.tableIndex][rows] = Game.rowRanks[Game.tableIndex][Game.selectedRow];
                                                Game.rowScores[Game.tableIndex][rows] = Game.rowScores[Game.tableIndex][Game.selectedRow];
                                                Game.rowDetails[Game.tableIndex][rows] = Game.rowDetails[Game.tableIndex][Game.selectedRow];
                                            } else {
                                                Game.rowRanks[Game.tableIndex][rows] = 0;
                                                Game.rowScores[Game.tableIndex][rows] = 0;
                                                Game.rowDetails[Game.tableIndex][rows] = null;
                                            }
                                        } else {
                                            Game.rowRanks[Game.tableIndex][rows] = Game.net.ownRank();
                                            Game.rowScores[Game.tableIndex][rows] = Game.net.ownScore();
                                            Game.rowDetails[Game.tableIndex][rows] = Game.net.ownDetails();
                                        }
                                    } else {
                                        Game.rowCounts[Game.tableIndex] = 0;
                                        Game.rowNames[Game.tableIndex] = null;
                                        Game.rowRanks[Game.tableIndex] = null;
                                        Game.rowScores[Game.tableIndex] = null;
                                        Game.rowDetails[Game.tableIndex] = null;
                                    }

                                    Game.showDetails = false;
                                    setStep(3);
                                }
                                break;
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        if (Game.state == 27) {
                            // a challenge needs at least two rows. ownIndex assumes consecutive
                            // ranks: ranks 41 to 50 with the player at 45 give index 4.
                            if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] > 1) {
                                int ownIndex = Game.rowRanks[Game.tableIndex][Game.rowCounts[Game.tableIndex]] - Game.rowRanks[Game.tableIndex][0];
                                pickOpponents(ownIndex);
                                startChallenge(Game.tableIndex < Game.trackCodes.length ? Game.trackCodes[Game.tableIndex] : Game.expansionCodes[Game.tableIndex - Game.trackCodes.length]);
                                break;
                            }

                            // when the ranking had too few rows the search is retried once with
                            // the top list; once fullList is set the screen waits for confirm or
                            // back.
                            if (Game.fullList) {
                                if (Game.key == 19 || Game.key == 5) {
                                    Game.playSound(3);
                                    clearTables();
                                    Game.setState(3);
                                }
                            } else {
                                Game.fullList = true;
                                clearTables();
                                Game.setState(27);
                            }

                            Game.clearKey();
                            break;
                        }

                        Game.scrollTimer += Game.frameTime * 30 >> 2;
                        // keys are handled while the table is loaded or the delay is still
                        // counting; once the delay runs out on an unloaded table the code below
                        // fetches it, so fast browsing only fetches the table the player stops on.
                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != -1 || Game.scrollTimer < 0) {
                            if (Game.key != -1) {
                                Game.redraw = true;
                                switch (Game.key) {
                                    case 1:
                                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != 0) {
                                            if (--Game.selectedRow < 0) {
                                                // moving up from row 0 wraps to the last row and
                                                // shows it at the bottom of the six-row window.
                                                Game.firstRow = Game.nonNegative((Game.selectedRow = Game.rowCounts[Game.tableIndex] - 1) - 5);
                                            } else if (Game.selectedRow < Game.firstRow) {
                                                Game.firstRow = Game.selectedRow;
                                            }

                                            Game.scrollTimer = -6144;
                                            Game.selectMarker.setAnimation(-1, 1);
                                        }
                                        break;
                                    case 2:
                                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != 0) {
                                            if (++Game.selectedRow >= Game.rowCounts[Game.tableIndex]) {
                                                Game.selectedRow = 0;
                                                Game.firstRow = 0;
                                            } else if (Game.selectedRow > Game.firstRow + 5) {
                                                Game.firstRow = Game.nonNegative(Game.selectedRow - 5);
                                            }

                                            Game.scrollTimer = -6144;
                                            Game.selectMarker.setAnimation(-1, 1);
                                        }
                                        break;
                                    case 3:
                                        // falls through so the table index goes back by one
                                        Game.tableIndex -= 2;
                                    case 4:
                                        ++Game.tableIndex;
                                        Game.playSound(3);
                                        if (Game.expansionNames == null) {
                                            loadExpansions(null);
                                        }

                                        Game.tableCount = 11 + (Game.expansionNames[0] == null ? 0 : Game.expansionNames.length);
                                        // table indexes wrap around at both ends.
                                        if (Game.tableIndex < 0) {
                                            Game.tableIndex = Game.tableCount - 1;
                                        } else if (Game.tableIndex >= Game.tableCount) {
                                            Game.tableIndex = 0;
                                        }

                                        Game.selectedRow = 0;
                                        Game.firstRow = 0;
                                        // switching tables restarts the longer delay before a
                                        // fetch.
                                        Game.scrollTimer = -14592;
                                        Game.selectMarker.setAnimation(-1, 1);
                                        clearPicks();
                                        Game.showDetails = false;
                                        break;
                                    case 5:
                                        // the player's own entry cannot be picked; it is found by
                                        // comparing with the rank in the own slot.
                                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != 0
                                                && Game.rowRanks[Game.tableIndex][Game.selectedRow] != Game.rowRanks[Game.tableIndex][Game.rowCounts[Game.tableIndex]]) {
                                            Game.playSound(3);
                                            togglePick(Game.selectedRow);
                                        }
                                        break;
                                    case 6:
                                        Game.playSound(3);
                                        Game.showDetails = !Game.showDetails;
                                        break;
                                    case 9:
                                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != 0) {
                                            if (Game.selectedRow == 0) {
                                                // from row 0, page up jumps to the start of the last
                                                // page: with 20 rows, 20 / 6 * 6 = 18.
                                                Game.firstRow = Game.selectedRow = Game.rowCounts[Game.tableIndex] / 6 * 6;
                                            } else if (Game.firstRow == 0) {
                                                Game.selectedRow = 0;
                                            } else {
                                                int offset = Game.selectedRow - Game.firstRow;
                                                // page up keeps the selection at the same offset
                                                // inside the window.
                                                Game.selectedRow = (Game.firstRow = Game.nonNegative(Game.firstRow - 6)) + offset;
                                            }

                                            Game.scrollTimer = -6144;
                                            Game.selectMarker.setAnimation(-1, 1);
                                        }
                                        break;
                                    case 15:
                                        if (Game.rowCounts != null && Game.rowCounts[Game.tableIndex] != 0) {
                                            if (Game.selectedRow == Game.rowCounts[Game.tableIndex] - 1) {
                                                Game.selectedRow = 0;
                                                Game.firstRow = 0;
                                            } else if (Game.firstRow + 6 > Game.rowCounts[Game.tableIndex] - 1) {
                                                Game.selectedRow = Game.rowCounts[Game.tableIndex] - 1;
                                            } else {
                                                int offset = Game.selectedRow - Game.firstRow;
                                                // page down never starts the window later than six
                                                // rows before the end.
                                                Game.selectedRow = (Game.firstRow = Game.min(Game.firstRow + 6, Game.rowCounts[Game.tableIndex] - 6)) + offset;
                                            }

                                            Game.scrollTimer = -6144;
                                            Game.selectMarker.setAnimation(-1, 1);
                                        }
                                        break;
                                    case 18:
                                        if (Game.picked[0] == -1 && Game.picked[1] == -1 && Game.picked[2] == -1) {
                                            break;
                                        }

                                        Game.playSound(3);
                                        Game.returnState = Game.state;
                                        // table 10 goes through transition 4 first with
                                        // returnState set; other tables start the challenge at
                                        // once.
                                        if (Game.tableIndex == 10) {
                                            Game.option = 0;
                                            Game.setState(4);
                                        } else {
                                            startChallenge(Game.tableIndex < Game.trackCodes.length ? Game.trackCodes[Game.tableIndex] : Game.expansionCodes[Game.tableIndex - Game.trackCodes.length]);
                                        }

                                        Game.showDetails = false;
                                        break;
                                    case 19:
                                        clearTables();
                                        Game.setState(3);
                                        Game.showDetails = false;
                                        Game.playSound(3);
                                        break;
                                    default:
                                        break;
                                }

                                Game.clearKey();
                            }
                            break;
                        }

                        // an unloaded table first needs the scores synced: when already synced the
                        // state is re-entered, otherwise state 21 runs with this state pending and
                        // comes back here afterwards.
                        if (Game.syncState == 2) {
                            Game.setState(Game.state);
                            break;
                        }

                        Game.setPendingState(Game.state);
                        Game.setState(21);
                        Game.redraw = false;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                if (Game.key != -1) {
                    Game.redraw = true;
                    if (Game.key == 1) {
                        if (Game.levelIndex > 0) {
                            --Game.levelIndex;
                        }
                    } else if (Game.key == 2) {
                        if (Game.levelIndex < 9) {
                            ++Game.levelIndex;
                        }
                    } else if (Game.key != 5 && Game.key != 18) {
                        if (Game.key == 19) {
                            Game.playSound(3);
                            Game.setState(3);
                            Game.playSound(3);
                        }
                    } else {
                        Game.playSound(3);
                        Game.setState(23);
                    }

                    Game.clearKey();
                }
                break;
            case 40:
            case 41:
                // in mode 11 the error screens switch to music track 5 once, and on confirm
                // restore the saved track and return to the state that raised the error.
                if (Game.mode == 11) {
                    if (Game.musicTrack != 5) {
                        Game.playMusic(Game.musicTrack);
                        Game.musicTrack = 5;
                    }

                    if (Game.key >= 0) {
                        if (Game.key == 5) {
                            Game.musicTrack = Game.savedMusic();
                            Game.setState(Game.errorReturnState());
                        }

                        Game.clearKey();
                    }
                    break;
                }

                if (Game.key >= 0) {
                    if (Game.key == 5) {
                        // errors from the pack list or download go back to the main menu; other
                        // errors go to the online menu while still logged in.
                        if (Game.errorReturnState() != 72 && Game.errorReturnState() != 73) {
                            if (Game.errorReturnState() == 25 || Game.errorReturnState() == 26) {
                                clearTables();
                            }

                            if (Game.net.isLoggedIn()) {
                                Game.setState(3);
                            } else {
                                returnToMenu();
                            }
                        } else {
                            returnToMenu();
                        }
                    }

                    Game.clearKey();
                    Game.redraw = true;
                }
                break;
            case 72:
                switch (Game.step) {
                    case 0:
                        // asks for at most 15 files whose names start with "epack_".
                        Game.net.requestFileList(15, "epack_");
                        setStep(1);
                        break;
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.net.cancel();
                                returnToMenu();
                            }

                            Game.clearKey();
                        }

                        Game.net.updateList(false);
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                setStep(3);
                                Game.menuIndex = 0;
                                break;
                            default:
                                // result 31 is handled like success and shows the list.
                                if (Game.result == 31) {
                                    setStep(3);
                                } else {
                                    Game.setErrorReturn(Game.state);
                                    Game.setState(41);
                                }
                                break;
                        }
                        break;
                    case 3:
                        if (Game.key != -1) {
                            Game.redraw = true;
                            switch (Game.key) {
                                case 1:
                                    if (Game.net.fileCount() > 0 && --Game.menuIndex < 0) {
                                        Game.menuIndex = Game.net.fileCount() - 1;
                                    }
                                    break;
                                case 2:
                                    if (Game.net.fileCount() > 0 && ++Game.menuIndex >= Game.net.fileCount()) {
                                        Game.menuIndex = 0;
                                    }
                                    break;
                                case 5:
                                case 18:
                                    if (Game.net.fileCount() > 0) {
                                        String file = Game.net.fileName(Game.menuIndex);
                                        int start = file.indexOf('_') + 1;
                                        int codePos;
                                        // the same code lookup as in paint: the character after
                                        // the third '_'.
                                        if ((codePos = file.indexOf('_', file.indexOf('_', start) + 1) + 1) >= 0 && codePos < file.length()) {
                                            char code;
                                            if ((code = file.charAt(codePos)) != '!') {
                                                Game.playSound(3);
                                                // in demo mode a pack whose code is not in
                                                // ownedPacks opens the purchase screen instead of
                                                // the download.
                                                if (Game.demoMode && Game.ownedPacks.indexOf(code) < 0) {
                                                    Game.buyChoice = true;
                                                    Game.buyPackCode = code;
                                                    Game.setState(77);
                                                    break;
                                                }

                                                Game.setState(73);
                                                Game.loadingSprite.setPosition(63, 80);
                                                break;
                                            }

                                            // sound 2 is played for an unavailable pack instead of
                                            // sound 3.
                                            Game.playSound(2);
                                        }
                                    }
                                    break;
                                case 19:
                                    returnToMenu();
                                    break;
                                default:
                                    break;
                            }

                            Game.clearKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 73:
                switch (Game.step) {
                    case 0:
                        Game.packFile = Game.net.fileName(Game.menuIndex);
                        // autoClose is off during the download and turned back on when it is
                        // cancelled or finishes.
                        Game.net.setAutoClose(false);
                        Game.net.requestFile(Game.packFile);
                        setStep(1);
                        break;
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.net.setAutoClose(true);
                                Game.net.cancel();
                                returnToMenu();
                            }

                            Game.clearKey();
                        }

                        Game.net.updateDownload();
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.setAutoClose(true);
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0: {
                                // the active pack is unloaded before it is replaced; if that
                                // throws, activePack is cleared anyway.
                                if (Game.activePack.compareTo("glIKTSepr") == 0) {
                                    try {
                                        Game.unloadPack();
                                    } catch (Exception e) {
                                        Game.activePack = "";
                                    }
                                }

                                boolean valid = true;

                                // file name layout: prefix_x_name_code?index_...
                                try {
                                    int start = Game.packFile.indexOf('_') + 1;
                                    int nameStart;
                                    if ((nameStart = Game.packFile.indexOf('_', start) + 1) <= 0) {
                                        valid = false;
                                    }

                                    int nameEnd;
                                    if ((nameEnd = Game.packFile.indexOf('_', nameStart)) <= 0) {
                                        valid = false;
                                    }

                                    // for "epack_1_Name_k_3_v.bin": nameStart 8, nameEnd 12,
                                    // packName "Name", code 'k' at 13, and the index runs from 15
                                    // to 16, so packTrackIndex is 3. Any exception while parsing
                                    // marks the file invalid.
                                    Game.packName = Game.packFile.substring(nameStart, nameEnd);
                                    int pos;
                                    if ((pos = nameEnd + 1) >= Game.packFile.length()) {
                                        valid = false;
                                    }

                                    Game.packCode = Game.packFile.charAt(pos);
                                    pos += 2;
                                    int indexEnd;
                                    if ((indexEnd = Game.packFile.indexOf('_', pos)) <= 0) {
                                        valid = false;
                                    }

                                    Game.packTrackIndex = Integer.parseInt(Game.packFile.substring(pos, indexEnd));
                                } catch (Exception e) {
                                    valid = false;
                                }

                                // the data needs a 16-byte header whose first int matches a fixed
                                // value; the ints at 4, 8 and 12 are the section bounds.
                                if (Game.net.data() == null || Game.net.data().length < 16 || Game.readInt(Game.net.data(), 0) != -1853721756) {
                                    valid = false;
                                }

                                if (valid) {
                                    byte[] packData = Game.net.data();
                                    int sectionStart = Game.readInt(packData, 4);
                                    int sectionSplit = Game.readInt(packData, 8);
                                    int sectionEnd = Game.readInt(packData, 12);
                                    // the first section [start, split) must lie within the data;
                                    // the second [split, end) is only checked when longer than 10
                                    // bytes, the same limit used below to decide whether it is
                                    // present.
                                    if (!isRange(packData, sectionStart, sectionSplit - sectionStart)
                                            || sectionEnd - sectionSplit > 10 && !isRange(packData, sectionSplit, sectionEnd - sectionSplit)) {
                                        valid = false;
                                    }
                                }

                                Game.redraw = true;
                                if (valid) {
                                    byte[] data = Game.net.data();
                                    Game.net.release();
                                    int resourceStart = Game.readInt(data, 4);
                                    int resourceLength = Game.readInt(data, 8) - resourceStart;
                                    byte[] resource = new byte[resourceLength];
                                    System.arraycopy(data, resourceStart, resource, 0, resourceLength);
                                    // the first section is stored on its own; the second, when
                                    // longer than 10 bytes, is stored, unpacked and read as the
                                    // pack's item list.
                                    Game.saveRecord("glIKTSepr", resource);
                                    int contentStart = Game.readInt(data, 8);
                                    int contentLength;
                                    if ((contentLength = Game.readInt(data, 12) - contentStart) > 10) {
                                        byte[] content = new byte[contentLength];
                                        System.arraycopy(data, contentStart, content, 0, contentLength);
                                        Game.saveRecord("glIKTSepc", content);
                                        byte[] unpacked = Game.unpackData(content);
                                        // builtInCount leaves out the previous pack's items, so a
                                        // new pack replaces them rather than adding to them.
                                        int builtInCount = Game.itemIds.length - Game.packItemCount;
                                        // a first index of 24 gives 24 / 4 - 3 = 3 pack items.
                                        Game.packItemCount = (Game.readIndex(unpacked, 0) >> 2) - 2 - 1;
                                        int pos = Game.readIndex(unpacked, 1) + 2;
                                        int listEnd = Game.readIndex(unpacked, 2);
                                        byte stride = pos >= 0 && pos < unpacked.length ? unpacked[pos] : 0;
                                        // item ids sit stride bytes apart after the stride byte:
                                        // pos 50, stride 4 and three items need listEnd 63 and
                                        // read bytes 54, 58 and 62.
                                        if (Game.packItemCount < 0 || stride < 0 || pos < 0 || pos >= unpacked.length || listEnd > unpacked.length
                                                || listEnd - pos - 1 != stride * Game.packItemCount) {
                                            valid = false;
                                        } else {
                                            byte[] oldIds = Game.itemIds;
                                            Game.itemIds = new byte[builtInCount + Game.packItemCount];
                                            System.arraycopy(oldIds, 0, Game.itemIds, 0, builtInCount);

                                            for (int i = 0; i < Game.packItemCount; ++i) {
                                                pos += stride;
                                                Game.itemIds[builtInCount + i] = unpacked[pos];
                                            }

                                            Game.packItemNames = parseNames(unpacked, Game.packItemCount);
                                        }
                                    } else {
                                        // without a second section a 1-byte record is stored and
                                        // the item ids go back to the first 15.
                                        Game.saveRecord("glIKTSepc", new byte[1]);
                                        Game.packItemCount = 0;
                                        Game.packItemNames = null;
                                        byte[] oldIds = Game.itemIds;
                                        Game.itemIds = new byte[15];
                                        System.arraycopy(oldIds, 0, Game.itemIds, 0, 15);
                                    }

                                    // renderers keep their first 15 entries and leave room for the
                                    // pack items.
                                    if (Game.renderers != null) {
                                        Renderer[] oldRenderers = Game.renderers;
                                        Game.renderers = new Renderer[15 + Game.packItemCount];
                                        System.arraycopy(oldRenderers, 0, Game.renderers, 0, 15);
                                    }

                                    // an avatar model that is no longer among the items falls back
                                    // to itemIds[1].
                                    if (Game.itemIndex(Game.avatarModel) < 0) {
                                        Game.avatarModel = Game.itemIds[1];
                                    }

                                    if (valid) {
                                        setStep(3);
                                    }
                                }

                                // any failure clears all pack fields and shows error screen 41
                                // with result 32.
                                if (!valid) {
                                    Game.packCode = ' ';
                                    Game.packName = "";
                                    Game.packItemCount = 0;
                                    Game.packItemNames = null;
                                    Game.packTrackIndex = 99;
                                    Game.result = 32;
                                    Game.setErrorReturn(Game.state);
                                    Game.setState(41);
                                }

                                Game.collectGarbage();
                                break;
                            }
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    case 3:
                        if (Game.key >= 0) {
                            if (Game.key == 5) {
                                returnToMenu();
                            }

                            Game.clearKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 74:
            case 75:
                switch (Game.step) {
                    case 0: {
                        String[] replayFields = Game.recordFields(Game.replayRecord);
                        Game.padFields(replayFields, 20);
                        if (Game.state == 74) {
                            Game.net.uploadGhosts(new String[][]{replayFields});
                        } else {
                            int share;
                            // the share of field 13 kept in the ghost record: difficulty 1 keeps
                            // 0%, 2 keeps 50%, any other difficulty and game type 7 keep 100%.
                            if (Game.gameType != 7) {
                                if (Game.difficulty == 1) {
                                    share = 0;
                                } else if (Game.difficulty == 2) {
                                    share = 50;
                                } else {
                                    share = 100;
                                }
                            } else {
                                share = 100;
                            }

                            int percent = share;
                            String[] ghostFields = Game.recordFields(Game.ghostRecord);
                            int total = Integer.valueOf(ghostFields[13]).intValue();
                            // total 250 at 50% keeps 125 and moves the other 125 into a separate
                            // record.
                            int kept = total * percent / 100;
                            int rest = total - kept;
                            if (kept <= 0) {
                                ghostFields = null;
                            } else {
                                ghostFields[13] = "" + kept;
                            }

                            String[] restFields = null;
                            if (rest > 0) {
                                // the extra record fills only the difficulty at 10 and "0", rest,
                                // "0" at 12 to 14.
                                restFields = new String[]{null, null, null, null, null, null, null, null, null, null,
                                        "" + Game.difficulty, null, "0", "" + rest, "0"};
                            }

                            // the replay record always comes first; a ghost record with nothing
                            // kept is left out.
                            String[][] uploads = ghostFields == null
                                    ? new String[][]{replayFields, restFields}
                                    : (restFields == null
                                    ? new String[][]{replayFields, ghostFields}
                                    : new String[][]{replayFields, ghostFields, restFields});
                            Game.net.uploadGhosts(uploads);
                        }

                        setStep(1);
                        break;
                    }
                    case 1:
                        if (Game.key >= 0) {
                            Game.clearKey();
                        }

                        Game.net.updateList(true);
                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                loadDownloadedGhosts();
                                // a negative ghostSlot after loading means no new ghost was
                                // stored, which is shown as an error.
                                if (Game.ghostSlot < 0) {
                                    Game.setErrorReturn(Game.state);
                                    Game.setState(41);
                                } else {
                                    setStep(3);
                                }
                                break;
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 76:
                switch (Game.step) {
                    case 0:
                        // state 76 starts no request of its own and only polls the network status.
                        setStep(1);
                        break;
                    case 1:
                        if (Game.key >= 0) {
                            if (Game.key == 19) {
                                Game.net.cancel();
                                returnToMenu();
                            }

                            Game.clearKey();
                        }

                        if ((Game.result = Game.net.status()) != -1) {
                            Game.net.close();
                            setStep(2);
                        }
                        break;
                    case 2:
                        switch (Game.result) {
                            case -2:
                                Game.setErrorReturn(Game.state);
                                Game.setState(40);
                                break;
                            case 0:
                                // success moves on to the pack list.
                                setStep(3);
                                Game.setState(72);
                                break;
                            default:
                                Game.setErrorReturn(Game.state);
                                Game.setState(41);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 77:
                if (Game.key != -1) {
                    Game.redraw = true;
                    if (Game.key == 5) {
                        if (Game.buyChoice) {
                            // the pack code is appended in upper case to the purchase URL from the
                            // application property; without the property an error screen returns
                            // to the list.
                            String buyUrl = Game.midlet.getAppProperty("XPlayBuyURL");
                            if (buyUrl != null) {
                                Game.openUrl(buyUrl + Character.toUpperCase(Game.buyPackCode));
                            } else {
                                Game.setErrorReturn(72);
                                Game.setState(40);
                            }
                        } else {
                            // step 3 is set after the state change, so the list opens on its
                            // result step.
                            Game.setState(72);
                            Game.step = 3;
                        }
                    } else if (Game.key == 1 || Game.key == 2) {
                        Game.buyChoice = !Game.buyChoice;
                    }

                    Game.clearKey();
                }
                break;
            default:
                break;
        }

        // the timeout only counts down while a request is polled in step 1; when it drops below 0
        // it is pinned at 0 and a redraw adds the timeout lines. At 50 ms per frame, 30000 lasts
        // 600 frames.
        if (Game.step == 1 && Game.timeout > 0 && (Game.timeout -= Game.frameTime) < 0) {
            Game.timeout = 0;
            Game.redraw = true;
        }
    }

    /**
     * loads downloaded ghosts into slots: the first newFileCount files are new and fill slots from
     * ghostSlot (or 0) upward, the others fill slots from 20. ghostSlot ends on the last slot
     * filled from a new file.
     */
    private static void loadDownloadedGhosts() {
        int fileCount = Game.net.fileCount();
        int newCount = Game.net.newFileCount();
        int slot = Game.nonNegative(Game.ghostSlot);

        try {
            for (int i = 0; i < fileCount; ++i) {
                String name = Game.net.fileName(i);
                // file names carry '~', '^' and '{' in place of '?', '"' and '/', which are put
                // back here.
                String decoded = name.replace('~', '?').replace('^', '"').replace('{', '/');
                boolean isNew = i < newCount;
                if (Game.loadGhost(decoded, slot)) {
                    Game.clearScreen();
                    Game.drawProgress(Game.loadingFrame, 100, false);
                    Game.flushScreen();
                    if (isNew) {
                        // only new files keep their data in ghosts; older ones are loaded without
                        // it.
                        Game.ghosts[slot] = Game.net.fileData(i);
                        Game.ghostSlot = slot;
                    }

                    ++slot;
                }

                // the jump to slot 20 happens after the last new file whether or not that file
                // loaded.
                if (i == newCount - 1) {
                    slot = 20;
                }
            }

            // an exception stops loading and skips release().
            Game.net.release();
        } catch (Exception e) {
        }

        if (Game.ghostSlot >= 0) {
            Game.musicTrack = Game.gameMusic;
        }
    }

    private static void clearTables() {
        Game.rowCounts = null;
        Game.rowNames = null;
        Game.rowRanks = null;
        Game.rowScores = null;
        Game.rowDetails = null;
        Game.freeTables();
    }

    /**
     * returns true when the row was added, false when it was removed or all three slots were full.
     */
    private static boolean togglePick(int row) {
        for (int i = 0; i < 3; ++i) {
            if (Game.picked[i] == row) {
                Game.picked[i] = -1;
                Game.selectMarker.setAnimation(1, 1);
                return false;
            }
        }

        for (int i = 0; i < 3; ++i) {
            if (Game.picked[i] == -1) {
                Game.picked[i] = row;
                Game.selectMarker.setAnimation(0, 1);
                return true;
            }
        }

        return false;
    }

    private static void clearPicks() {
        for (int i = 0; i < 3; ++i) {
            Game.picked[i] = -1;
        }
    }

    /**
     * with four rows or fewer the opponents are the first rows in order, skipping the player's:
     * count 3 with ownIndex 1 gives 0, 2 and -1.
     */
    private static void pickOpponents(int ownIndex) {
        short count;
        if ((count = Game.rowCounts[Game.tableIndex]) <= 4) {
            int next = 0;

            for (int i = 0; i < 3; ++i) {
                if (next == ownIndex) {
                    ++next;
                }

                Game.picked[i] = next < count ? next++ : -1;
            }

            return;
        }

        // every pick from ownIndex up is raised by one afterwards: ownIndex 4 turns 2, 4 and 7
        // into 2, 5 and 8.
        Game.pickRandom(0, count - 1, Game.picked);

        // skip the player's own row
        for (int i = 2; i >= 0; --i) {
            if (Game.picked[i] >= ownIndex) {
                Game.picked[i]++;
            }
        }
    }

    /**
     * the downloaded pack's code maps to its own table index and is checked first; built-in codes
     * map to their position, unknown codes to -1.
     */
    public static int trackIndex(char code) {
        if (code == Game.packCode) {
            return Game.packTrackIndex;
        }

        for (int i = 0; i < Game.trackCodes.length; ++i) {
            if (Game.trackCodes[i] == code) {
                return i;
            }
        }

        return -1;
    }

    /**
     * number of values per row for a table, used to size the rows and read back by paint and
     * startChallenge, which takes the last value as the packed colour: 6 for special codes, 10 for
     * '#' and type 5 tracks, 5 otherwise.
     */
    private static int detailCount(int table) {
        if (table >= 11) {
            if (Game.expansionNames == null) {
                loadExpansions(null);
            }

            if (Game.specialIndex(Game.expansionCodes[table - 11]) >= 0) {
                return 6;
            }

            return 5;
        }

        char code;
        if ((code = Game.trackCodes[table]) == '#') {
            return 10;
        }

        if (Game.specialIndex(code) >= 0) {
            return 6;
        }

        if (Game.trackType(code) == 5) {
            return 10;
        }

        return 5;
    }

    /**
     * opponent stats: slots 0 to 16 default to 500, the opponent's score goes in the track's slot
     * and 17 to 20 hold its colour. Special tracks use slot specialIndex + 7, the pack track slot
     * 6, others their track type.
     */
    static void startChallenge(char trackCode) {
        try {
            Game.releaseResources();
        } catch (Exception e) {
        }

        // racerNames keeps the pick's position (i + 1) even when an earlier slot is empty, while
        // racerStats fills from 0 without gaps.
        Game.racerNames[0] = Game.net.userName();
        int slot = Game.specialIndex(trackCode);
        int layout = 0;
        if (slot == -1) {
            if (trackCode == Game.packCode) {
                slot = 6;
            } else {
                slot = 0 + Game.trackType(trackCode);
            }

            if (slot != 5) {
                layout = 7;
            }
        } else {
            slot += 7;
        }

        int racer = 0;
        int[] color = new int[4];

        for (int i = 0; i < 3; ++i) {
            if (Game.picked[i] != -1) {
                int row = Game.picked[i];
                int[] details = Game.rowDetails[Game.tableIndex][row];
                Game.racerNames[i + 1] = Game.rowNames[Game.tableIndex][row];
                Game.racerStats[racer] = new int[21];
                int[] stats = Game.racerStats[racer];

                for (int stat = 0; stat < 17; ++stat) {
                    stats[stat] = 500;
                }

                stats[slot] = Game.rowScores[Game.tableIndex][row];
                if (trackCode == Game.packCode && slot != 6) {
                    stats[6] = Game.rowScores[Game.tableIndex][row];
                }

                // layout 7 copies four details; the others copy five, and slot 5 four more, with
                // the last value always read as the colour.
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

                Game.unpackColor(details[details.length - 1], color);
                stats[17] = color[0];
                stats[18] = color[1];
                stats[19] = color[2];
                stats[20] = color[3];
                ++racer;
            }
        }

        Game.gameType = 0;
        Game.musicTrack = 0;
        Game.currentTrack = trackCode;
        Game.playSound(3);
        // the tables are freed before the race transition.
        clearTables();
        Game.option = 1;
        Game.setState(5);
    }

    /**
     * downloads and uploads (states 73 to 75) get 60000, other requests 30000.
     */
    private static void setStep(int step) {
        Game.step = step;
        if (Game.state != 73 && Game.state != 74 && Game.state != 75) {
            Game.timeout = 30000;
        } else {
            Game.timeout = 60000;
        }

        Game.redraw = true;
    }

    /**
     * draws and edits the name and code fields; returns true only on the frame a name and a
     * 10-character code are accepted. The name takes up to 15 characters, the code 10.
     */
    private static boolean handleNameInput() {
        Game.key = Game.readKey();
        boolean confirmed = false;
        boolean codeField;
        String input;
        int maxLength;
        if (!(codeField = Game.option > 0)) {
            input = Game.nameInput;
            maxLength = 15;
        } else {
            input = Game.codeInput;
            maxLength = 10;
        }

        try {
            if (Game.redraw) {
                Game.drawPanel(23, 5, 194, 30);
                Game.drawTitle(Game.text(Game.state == 35 ? 156 : 167), 120, 25, 33);
                Game.drawBox(23, 60, 194, 96, false, !codeField);
                if (Game.state != 31 && Game.state != 36) {
                    Game.drawText(1, Game.text(Game.oldName.length() > 0 ? 174 : 168), 32, 92, 36);
                    Game.drawText(1, Game.text(169), 32, 108, 36);
                } else {
                    Game.drawText(1, Game.font.wrap(Game.text(175), 184), 32, 108, 36);
                }

                Game.drawBox(23, 179, 194, 96, false, codeField);
                Game.drawText(1, Game.text(171), 32, 211, 36);
                Game.drawText(1, Game.text(172), 32, 227, 36);
                Game.pointers[4].setPosition(120, 156);
                Game.pointers[5].setPosition(120, 178);
                Game.drawText(0, Game.text(173), 120, 304, 33);
                // the pending multi-tap character is shown but not stored until it is committed.
                String shown = '\0' != Game.pendingChar && input.length() < maxLength ? input + Game.pendingChar : input;
                // the active field is drawn last so lastWidth() measures it and the cursor lands
                // after its text.
                if (!codeField) {
                    Game.drawText(0, Game.codeInput, 32, 251, 36);
                    Game.drawText(0, shown, 32, 132, 36);
                } else {
                    Game.drawText(0, Game.nameInput, 32, 132, 36);
                    Game.drawText(0, shown, 32, 251, 36);
                }

                Game.cursorX = 33 + Renderer.lastWidth();
                Game.redraw = false;
            }

            // blinking cursor
            Game.setColor((Game.tick & 4) == 0 ? 11959295 : 8454143);
            Game.fillRect(Game.cursorX + 1, !codeField ? 127 : 246, 9, 2);
            Game.setColor((Game.tick & 4) == 0 ? 11959295 : 128);
            Game.drawRect(Game.cursorX, !codeField ? 126 : 245, 10, 3);
            if (codeField) {
                int frame = Game.pointers[5].sheet().frameModule(5);
                int width = Game.pointers[5].sheet().moduleWidth(frame) + 1;
                // only the pointer area, 22 px high and centred on x 120, is invalidated each
                // frame.
                Game.invalidate(120 - (width >> 1), 157, width, 22);
                Game.pointers[5].advance(Game.frameTime >> 1);
                Game.pointers[5].draw();
            } else {
                int frame = Game.pointers[4].sheet().frameModule(4);
                int width = Game.pointers[4].sheet().moduleWidth(frame) + 1;
                Game.invalidate(120 - (width >> 1), 157, width, 22);
                Game.pointers[4].advance(Game.frameTime >> 1);
                Game.pointers[4].draw();
            }

            if (Game.key >= 0) {
                Game.redraw = true;
            }

            if (Game.key == 19) {
                setInputKeys(true);
                if (Game.state == 35) {
                    Game.playSound(3);
                    Game.setState(3);
                } else {
                    returnToMenu();
                }

                Game.nameInput = "";
                Game.codeInput = "";
                input = "";
                Game.pendingChar = '\0';
                confirmed = false;
                Game.net.setName(Game.oldName);
                Game.net.setCode("");
            } else if (!codeField && (Game.key == 2 || Game.key == 5)) {
                // a pending character is dropped when the field is already full.
                if ('\0' != Game.pendingChar && maxLength > input.length()) {
                    input = input + Game.pendingChar;
                }

                Game.nameInput = input;
                input = Game.codeInput;
                Game.pendingChar = '\0';
                Game.option = 1;
            } else if (codeField && Game.key == 1) {
                if ('\0' != Game.pendingChar && maxLength > input.length()) {
                    input = input + Game.pendingChar;
                }

                Game.codeInput = input;
                input = Game.nameInput;
                Game.pendingChar = '\0';
                Game.option = 0;
            } else if (Game.option > 0 && Game.key == 5 || Game.key == 18) {
                if ('\0' != Game.pendingChar && maxLength > input.length()) {
                    input = input + Game.pendingChar;
                    Game.pendingChar = '\0';
                }

                if (!codeField) {
                    Game.nameInput = input;
                } else {
                    Game.codeInput = input;
                }

                // a short or unchanged name sends the focus back to the name field; a good name
                // with an incomplete code moves it to the code field.
                if (Game.nameInput.length() > 3 && Game.oldName.compareTo(Game.nameInput) != 0 && Game.codeInput.length() == 10) {
                    setInputKeys(true);
                    confirmed = true;
                    Game.redraw = true;
                } else if (Game.nameInput.length() > 3 && Game.oldName.compareTo(Game.nameInput) != 0) {
                    if (!codeField) {
                        Game.nameInput = input;
                        input = Game.codeInput;
                        Game.option = 1;
                    }
                } else if (codeField) {
                    Game.codeInput = input;
                    input = Game.nameInput;
                    Game.option = 0;
                }
            } else if (Game.key >= 6 && Game.key <= 15) {
                // multi-tap text entry on the number keys
                int keyIndex = Game.key - 6;
                // in the code field every number key but the first adds the last character of its
                // list at once, with no cycling.
                if (codeField && keyIndex != 0) {
                    if (keyIndex != Game.lastKey && '\0' != Game.pendingChar && maxLength > input.length()) {
                        input = input + Game.pendingChar;
                    }

                    Game.charCycle = (byte) (Game.keyChars[keyIndex].length - 1);
                    Game.pendingChar = Game.keyChars[keyIndex][Game.charCycle];
                    Game.lastKeyTime = Game.now;
                    Game.lastKey = keyIndex;
                    if ('\0' != Game.pendingChar && maxLength > input.length()) {
                        input = input + Game.pendingChar;
                    }

                    Game.pendingChar = '\0';
                    Game.charCycle = 0;
                } else if (keyIndex != Game.lastKey) {
                    if ('\0' != Game.pendingChar && maxLength > input.length()) {
                        input = input + Game.pendingChar;
                    }

                    Game.charCycle = 0;
                    Game.pendingChar = Game.keyChars[keyIndex][Game.charCycle];
                    Game.lastKeyTime = Game.now;
                    Game.lastKey = keyIndex;
                } else if (Game.now - Game.lastKeyTime > 1000L) {
                    if ('\0' != Game.pendingChar && maxLength > input.length()) {
                        input = input + Game.pendingChar;
                    }

                    Game.charCycle = 0;
                    Game.pendingChar = Game.keyChars[keyIndex][Game.charCycle];
                    Game.lastKeyTime = Game.now;
                    Game.lastKey = keyIndex;
                } else {
                    // within 1000 ms the same key cycles: three presses on a key with four
                    // characters reach index 2, and the fifth wraps to 0.
                    Game.charCycle = (byte) ((Game.charCycle + 1) % Game.keyChars[keyIndex].length);
                    Game.pendingChar = Game.keyChars[keyIndex][Game.charCycle];
                    Game.lastKeyTime = Game.now;
                    Game.lastKey = keyIndex;
                }
            } else if (Game.key == 16) {
                // delete removes the pending character first, then committed ones.
                if (input.length() > 0) {
                    if (Game.pendingChar != '\0') {
                        Game.pendingChar = '\0';
                    } else {
                        input = input.substring(0, input.length() - 1);
                    }
                } else if (Game.pendingChar != '\0') {
                    Game.pendingChar = '\0';
                }
            }

            Game.clearKey();
            // the edited text goes to whichever field is active now; the branches above load input
            // with that field's text when they switch.
            if (Game.option == 0) {
                Game.nameInput = input;
            } else {
                Game.codeInput = input;
            }

            return confirmed;
        } catch (Exception e) {
            // any exception counts as not confirmed.
            return false;
        }
    }

    /**
     * fills expansionNames, expansionIds and expansionCodes from the 98-byte records after offset
     * 390; an id byte of 99 marks a free record.
     */
    static void loadExpansions(byte[] records) {
        if (records == null) {
            records = Game.loadRecords();
        }

        // records are initialised only while syncState is 0.
        if (Game.syncState == 0) {
            Game.initRecords(records);
        }

        int count = (records.length - 390) / 98;
        int used = 0;
        int offset = 390;
        int index = 0;

        while (index++ < count) {
            if ((records[offset + 97] & 0xff) != 99) {
                ++used;
            }

            offset += 98;
        }

        // with no expansions a one-element array holding null is kept, which the table count code
        // checks for.
        if (used == 0) {
            Game.expansionNames = new String[1];
            Game.expansionNames[0] = null;
            Game.expansionIds = null;
            Game.expansionCodes = null;
            return;
        }

        Game.expansionNames = new String[used];
        Game.expansionIds = new int[used];
        Game.expansionCodes = new char[used];
        int slot = 0;
        int pos = 390;

        for (int expansion = 0; expansion < count; ++expansion) {
            int id;
            if ((id = records[pos + 97] & 0xff) != 99) {
                Game.expansionIds[slot] = id;
                Game.expansionCodes[slot] = (char) records[pos + 35];
                int nameLength = records[pos + 36] & 0xff;
                // the name is read from the length byte at +36 and the bytes after it, decoded
                // with the platform default charset.
                Game.expansionNames[slot] = new String(records, pos + 36 + 1, nameLength);
                ++slot;
            }

            pos += 98;
        }
    }

    private static boolean isRange(byte[] data, int start, int length) {
        // written as start <= data.length - length so that large values cannot overflow the sum;
        // 100 bytes allow start 60 with length 40 but not 41.
        return start >= 0 && length >= 0 && start <= data.length - length;
    }

    /**
     * value times the array length minus every element except the last: 50 with {10, 20, c} gives
     * 150 - 30 = 120.
     */
    private static int remainder(int value, int[] values) {
        int sum = 0;

        for (int i = 0; i < values.length - 1; ++i) {
            sum += values[i];
        }

        return value * values.length - sum;
    }

    /**
     * names are comma-separated text between indexes 0 and 1 of the data; the last name runs to
     * the end of that text.
     */
    static String[] parseNames(byte[] data, int count) {
        String[] names = new String[count];
        int start = Game.readIndex(data, 0);
        String list = new String(data, start, Game.readIndex(data, 1) - start);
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
     * key codes 50, 52, 54, 56 and 53 are the number keys 2, 4, 6, 8 and 5. Restoring maps them to
     * the navigation codes 1, 3, 4, 2 and 5; otherwise each becomes 6 plus its digit (8, 10, 12,
     * 14, 11), which handleNameInput reads as keyIndex 2, 4, 6, 8 and 5.
     */
    private static void setInputKeys(boolean restore) {
        if (restore) {
            Game.mapKey(false, 50, 1);
            Game.mapKey(false, 52, 3);
            Game.mapKey(false, 54, 4);
            Game.mapKey(false, 56, 2);
            Game.mapKey(false, 53, 5);
        } else {
            Game.mapKey(false, 50, 8);
            Game.mapKey(false, 52, 10);
            Game.mapKey(false, 54, 12);
            Game.mapKey(false, 56, 14);
            Game.mapKey(false, 53, 11);
        }
    }

    /**
     * the mode comes from the first entry of the menu at the bottom of the stack.
     */
    private static void returnToMenu() {
        Game.menuDepth = 0;
        Game.mode = Game.menuTable[Game.menuStack[Game.menuDepth]][0];
        Game.redraw = true;
        Game.playSound(3);
    }
}
