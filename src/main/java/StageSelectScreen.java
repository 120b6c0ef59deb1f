/**
 * Shows score statistics pages, one at a time, and lets the player step through them with two
 * keys. Each frame it loads the score table if needed, then either redraws the current page or, on
 * a key press, changes the page index or leaves the screen and redraws in the same frame. The
 * table holds ten fixed 35-byte entries, then custom entries of 98 bytes each from offset 390.
 * Index 10 is an averaged page, so indexes run from 0 to customCount plus 10. GameCanvas fields
 * keep the index, the redraw flag and the table between frames, and the table is dropped once the
 * state is no longer 46.
 */
public final class StageSelectScreen
{
    static void updateAndDraw()
    {
        try
        {
            // The table is loaded once per visit and stays cached until the screen is left, when
            // it is set back to null further down.
            if ( GameCanvas.scoreTable == null )
            {
                GameCanvas.scoreTable = GameCanvas.loadScoreTable();
                // The freshly loaded table goes to updateRecordFlag only when syncState is 0.
                if ( GameCanvas.syncState == 0 )
                {
                    GameCanvas.updateRecordFlag( GameCanvas.scoreTable );
                }
            }
            // The key is read every frame before the null test. A press that arrives while the
            // table is null is used up here and never reaches the navigation code, which needs the
            // table length.
            if ( ( GameCanvas.keyCode = GameCanvas.nextPressedKey() ) < 0 || GameCanvas.scoreTable == null )
            {
                // Page 10 is handled every frame, not only after a change, because its score
                // column is drawn again each time. Other pages are drawn once and then left on
                // screen.
                if ( GameCanvas.needsRedraw || GameCanvas.tableIndex == 10 )
                {
                    if ( GameCanvas.needsRedraw )
                    {
                        // The full clear and the heading panel happen only on a real redraw. On
                        // later frames of page 10 the heading and the text lines stay as they are.
                        GameCanvas.restoreBackground( 0, 0, 240, 320 );
                        GameCanvas.drawPlainPanel( 23, 5, 194, 30 );
                    }
                    // Entry 10 is the summary over the first ten entries
                    final boolean showAverage = GameCanvas.tableIndex == 10;
                    int offset;
                    String title;
                    // Indexes 0 to 9 are fixed entries and 10 is the average page, so their titles
                    // come from strings 202 to 212.
                    if ( GameCanvas.tableIndex < 11 )
                    {
                        if ( showAverage )
                        {
                            offset = 0;
                        }
                        else
                        {
                            // Fixed entries are 35 bytes apart, so entry 3 starts at byte 105.
                            offset = 0 + GameCanvas.tableIndex * 35;
                        }
                        title = GameCanvas.getText( 202 + GameCanvas.tableIndex );
                    }
                    else
                    {
                        // Custom entries start at 390 and are 98 bytes each, so index 12, the
                        // second custom entry, starts at 488.
                        offset = 390 + ( GameCanvas.tableIndex - 11 ) * 98;
                        // A custom entry stores its title as a length byte at +36, followed by
                        // that many bytes from +37, decoded with the platform default charset.
                        title = new String( GameCanvas.scoreTable, offset + 36 + 1, GameCanvas.scoreTable[offset + 36] & 0xFF );
                    }
                    if ( GameCanvas.needsRedraw )
                    {
                        // The heading joins the title and string 109, and fitText cuts it to 184
                        // pixels.
                        final String heading = new StringBuffer().append( title ).append( " " ).append( GameCanvas.getText( 109 ) ).toString();
                        GameCanvas.drawOption(GameCanvas.fitText( GameCanvas.headingFont, heading, 184, true ), 120, 25, 33);
                        // Arrow cursors 2 and 3 sit at the two ends of the heading panel, which
                        // spans x 23 to 217.
                        GameCanvas.arrowCursors[2].setPosition(23, 20);
                        GameCanvas.arrowCursors[3].setPosition(217, 20);
                        GameCanvas.drawPlainPanel(5, 38, 230, 266);
                    }
                    int totalPlays = 0;
                    // The average page walks ten consecutive fixed entries from offset 0. Any
                    // other page reads only its own entry.
                    int remaining = showAverage ? 10 : 1;
                    int entryOffset = offset;
                    int scoreSum = 0;
                    // lowest starts at 1001, and a stored 1001 is skipped, so only real values
                    // replace it. highest starts at 0.
                    int lowest = 1001;
                    int highest = 0;
                    // Smaller ranks are kept as better. 0 means none found yet, and a rank
                    // that is zero or negative is never taken.
                    int bestRank = 0;
                    int lastRank = 0;
                    int[] averages = null;
                    if ( showAverage )
                    {
                        averages = new int[10];
                    }
                    for ( ; remaining > 0; --remaining )
                    {
                        int plays;
                        // Entry layout: recent scores as shorts from +0, high at +20, low at +22,
                        // play count at +24, and ints at +26 and +30 for the ranks. An entry with
                        // zero plays adds nothing to any total.
                        if ( ( plays = GameCanvas.readShort(GameCanvas.scoreTable, entryOffset + 24 ) ) > 0 )
                        {
                            totalPlays += plays;
                            int readOffset = entryOffset;
                            int sum = 0;
                            // Only the first ten stored scores at most are averaged. Three plays
                            // of 800, 900 and 700 give 2400 / 3 = 800. plays is above 0 here, so
                            // sampleCount is at least 1 and the division is never by zero.
                            final int sampleCount = GameCanvas.minOf(plays, 10 );
                            for ( int i = 0; i < sampleCount; ++i )
                            {
                                sum += GameCanvas.readShort(GameCanvas.scoreTable, readOffset );
                                readOffset += 2;
                            }
                            final int average = sum / sampleCount;
                            scoreSum += average;
                            if ( showAverage )
                            {
                                // remaining counts down from 10, so the first entry fills slot 0
                                // and the tenth fills slot 9. Slots for entries without plays stay
                                // 0.
                                averages[10 - remaining] = average;
                            }
                            int low;
                            if ( ( low = GameCanvas.readShort(GameCanvas.scoreTable, entryOffset + 22 ) ) < lowest && low != 1001 )
                            {
                                lowest = low;
                            }
                            int high;
                            if ( ( high = GameCanvas.readShort(GameCanvas.scoreTable, entryOffset + 20 ) ) > highest && high != 1001 )
                            {
                                highest = high;
                            }
                            // A custom entry whose byte 97 is 0x63 contributes no rank. The
                            // rank line below shows string 129 for it instead.
                            if ( GameCanvas.tableIndex < 11 || ( GameCanvas.scoreTable[entryOffset + 97] & 0xFF ) != 0x63 )
                            {
                                int rank;
                                if ( ( ( rank = GameCanvas.readInt(GameCanvas.scoreTable, entryOffset + 26 ) ) < bestRank || bestRank == 0 ) && rank > 0 )
                                {
                                    bestRank = rank;
                                }
                                // Only a single-entry page shows the last rank, read from +30.
                                if ( !showAverage )
                                {
                                    lastRank = GameCanvas.readInt(GameCanvas.scoreTable, entryOffset + 30 );
                                }
                            }
                        }
                        // The 35-byte step matters only on the average page. A single-entry page
                        // leaves the loop after one pass.
                        entryOffset += 35;
                    }
                    // If no entry read has any plays, only string 128 is drawn and the rest of the
                    // page stays empty.
                    if ( totalPlays <= 0 )
                    {
                        if ( GameCanvas.needsRedraw )
                        {
                            GameCanvas.drawText( 0, GameCanvas.getText( 128 ), 120, 160, 33 );
                        }
                    }
                    else
                    {
                        if ( showAverage )
                        {
                            // The sum of per-entry averages is always divided by ten, so an entry
                            // without plays counts as zero. Averages of 800 and 600 with eight
                            // empty entries give 1400 / 10 = 140.
                            scoreSum /= 10;
                        }
                        if ( GameCanvas.needsRedraw )
                        {
                            GameCanvas.drawText( 0, GameCanvas.getText( 110 ), 120, 66, 33 );
                            // formatLabel builds the score text with string 131, fitText cuts it
                            // to 220 pixels, and drawShareBar draws the same sum just below it.
                            GameCanvas.drawText( 1, GameCanvas.fitText(GameCanvas.textFont, GameCanvas.formatLabel( scoreSum, 131, true ), 220, true ), 120, 83, 33 );
                            GameCanvas.drawShareBar( scoreSum, 120, 90, 1 );
                            final String line = new StringBuffer().append( GameCanvas.getText( 112 ) ).append( GameCanvas.formatTenths( highest ) ).append( "      " ).toString();
                            // The high and low values share one line, six spaces apart, each
                            // passed through formatTenths.
                            GameCanvas.drawText( 0, new StringBuffer().append( line ).append( GameCanvas.getText( 111 ) ).append( GameCanvas.formatTenths( lowest ) ).toString(), 120, 114, 33 );
                            GameCanvas.drawText( 2, GameCanvas.getText( 114 ), 120, 139, 33 );
                            // This tests the flag at the page's own offset. For a single entry it
                            // is the same byte the loop checked.
                            if ( GameCanvas.tableIndex >= 11 && ( GameCanvas.scoreTable[offset + 97] & 0xFF ) == 0x63 )
                            {
                                GameCanvas.drawText( 2, GameCanvas.getText( 129 ), 120, 153, 33 );
                            }
                            else
                            {
                                String rankLine = new StringBuffer().append( GameCanvas.getText( 112 ) ).append( bestRank ).toString();
                                // The average page shows only the best rank. A single entry also
                                // shows string 113 and its last rank.
                                if ( !showAverage )
                                {
                                    rankLine = new StringBuffer().append( rankLine ).append( "     " ).append( GameCanvas.getText( 113 ) ).append( lastRank ).toString();
                                }
                                GameCanvas.drawText( 2, rankLine, 120, 153, 33 );
                            }
                            GameCanvas.drawText( 0, new StringBuffer().append( GameCanvas.getText( 115 ) ).append( totalPlays ).toString(), 120, 178, 33 );
                        }
                        // Page 10 draws its column of ten averages on every frame, in entry order.
                        if ( GameCanvas.tableIndex == 10 )
                        {
                            if ( GameCanvas.needsRedraw )
                            {
                                GameCanvas.drawText( 2, GameCanvas.getText( 117 ), 120, 203, 33 );
                            }
                            else
                            {
                                // On later frames only the strip from y 204 to 277 is cleared, by
                                // redrawing the panel inside a clip, so the text above it
                                // survives. The clip is then reset to the full 240 by 320 screen.
                                GameCanvas.setClip( 0, 204, 240, 73 );
                                GameCanvas.drawPlainPanel( 5, 38, 230, 266 );
                                GameCanvas.setClip( 0, 0, 240, 320 );
                            }
                            GameCanvas.drawScoreColumn(41, 220, 199, 10, 2, 14, averages);
                        }
                        else if ( GameCanvas.needsRedraw )
                        {
                            GameCanvas.drawText( 2, GameCanvas.getText( 116 ), 120, 203, 33 );
                            // The axes are three pixels wide: dark lines at x 54 and 56 and at y
                            // 288 and 290 enclose a light line at x 55 and y 289.
                            GameCanvas.setColor( 2105376 );
                            GameCanvas.drawLine( 54, 209, 54, 290 );
                            GameCanvas.drawLine( 56, 209, 56, 288 );
                            GameCanvas.drawLine( 56, 288, 196, 288 );
                            GameCanvas.drawLine( 54, 290, 196, 290 );
                            GameCanvas.setColor( 12189600 );
                            GameCanvas.drawLine( 55, 209, 55, 289 );
                            GameCanvas.drawLine( 55, 289, 196, 289 );
                            GameCanvas.setColor( 12189600 );
                            // Ten tick marks run from y 280 up to 208, 8 pixels apart, one for
                            // each tenth of the 80-pixel scale.
                            for ( int tickY = 280; tickY >= 208; tickY -= 8 )
                            {
                                GameCanvas.fillRect( 53, tickY, 5, 2 );
                            }
                            // Last ten scores of the entry, drawn newest first
                            entryOffset = offset + 18;
                            int barX = 60;
                            for ( int bar = 0; bar < 10; ++bar )
                            {
                                // The shift binds after the subtraction, so the top is 209 plus
                                // (1000 minus score) times 8, divided by 100. A score of 1000
                                // gives 209; 500 gives 249, a bar 39 pixels tall; 0 gives 289.
                                final int barTop = 209 + ( 1000 - GameCanvas.readShort(GameCanvas.scoreTable, entryOffset ) << 3 ) / 100;
                                entryOffset -= 2;
                                // Bars alternate between two colours. Each is 11 pixels wide with
                                // a 2-pixel gap, so the ten bars span x 60 to 187.
                                GameCanvas.setColor( ( bar & 0x1 ) == 0x0 ? 8454143 : 12648384 );
                                GameCanvas.fillRect( barX, barTop, 11, 288 - barTop );
                                barX += 13;
                            }
                            GameCanvas.drawText( 2, "100", 51, 205, 24 );
                            GameCanvas.drawText( 2, "0", 51, 292, 40 );
                        }
                    }
                    // Clearing needsRedraw last means the next frame repeats only the page-10
                    // column and the arrows.
                    GameCanvas.setSoftKeys(-1, 2);
                    GameCanvas.drawSoftKeys();
                    GameCanvas.needsRedraw = false;
                }
                // The two strips beside the heading panel are restored every frame so that the
                // moving arrows leave no trails.
                GameCanvas.restoreBackground( 0, 5, 23, 30 );
                GameCanvas.restoreBackground( 217, 5, 23, 30 );
                // Each arrow advances by half the frame delta per frame.
                GameCanvas.arrowCursors[2].advance( GameCanvas.frameDelta >> 1 );
                GameCanvas.arrowCursors[2].render();
                GameCanvas.arrowCursors[3].advance( GameCanvas.frameDelta >> 1 );
                GameCanvas.arrowCursors[3].render();
                // Once the state moves away from 46, the table is dropped and needsRedraw is set,
                // so the next visit reloads and redraws everything.
                if ( GameCanvas.state != 46 )
                {
                    GameCanvas.scoreTable = null;
                    GameCanvas.needsRedraw = true;
                }
            }
            else
            {
                // Keys other than 19, 3 and 4 change nothing, but they still force the redraw
                // below.
                switch ( GameCanvas.keyCode )
                {
                    case 19: {
                        // Key 19 pops one menu level and takes the first state listed for the menu
                        // now on top of the stack. The state check at the end of this branch then
                        // releases the table.
                        --GameCanvas.menuDepth;
                        GameCanvas.state = GameCanvas.stateTable[GameCanvas.menuStack[GameCanvas.menuDepth]][0];
                        break;
                    }
                    case 3: {
                        // Key 3 subtracts 2 and falls through to the increment under key 4, a net
                        // step of one page back.
                        GameCanvas.tableIndex -= 2;
                    }
                    case 4: {
                        // With a 586-byte table there are two custom entries, so indexes run from
                        // 0 to 12.
                        final int customCount = (GameCanvas.scoreTable.length - 390) / 98;
                        ++GameCanvas.tableIndex;


                        // Both arrow keys play sound 3 before the index is wrapped.
                        GameCanvas.playSound(3);



                        // Stepping back from 0 gives -1, which jumps to the last custom page,
                        // customCount plus 10. Stepping forward past that page returns to 0.
                        if (GameCanvas.tableIndex < 0) {
                            GameCanvas.tableIndex = customCount + 10;
                            break;
                        }
                        if (GameCanvas.tableIndex >= customCount + 11) {
                            GameCanvas.tableIndex = 0;
                            break;
                        }
                        break;
                    }
                }
                // Every key, including one that leaves the screen, forces a full redraw in this
                // same frame.
                GameCanvas.needsRedraw = true;
                GameCanvas.clearInput();
                // needsRedraw was just set, so this test always passes and the page is drawn now
                // for the new index.
                if ( GameCanvas.needsRedraw || GameCanvas.tableIndex == 10 )
                {
                    GameCanvas.restoreBackground( 0, 0, 240, 320 );
                    GameCanvas.drawPlainPanel( 23, 5, 194, 30 );
                    final boolean showAverage = GameCanvas.tableIndex == 10;
                    int offset;
                    String title;
                    if ( GameCanvas.tableIndex < 11 )
                    {
                        if ( showAverage )
                        {
                            offset = 0;
                        }
                        else
                        {
                            offset = 0 + GameCanvas.tableIndex * 35;
                        }
                        title = GameCanvas.getText( 202 + GameCanvas.tableIndex );
                    }
                    else
                    {
                        // The index was wrapped above, so the last custom page starts at 390 plus
                        // (customCount minus 1) times 98.
                        offset = 390 + ( GameCanvas.tableIndex - 11 ) * 98;
                        title = new String( GameCanvas.scoreTable, offset + 36 + 1, GameCanvas.scoreTable[offset + 36] & 0xFF );
                    }
                    final String heading = new StringBuffer().append( title ).append( " " ).append( GameCanvas.getText( 109 ) ).toString();
                    GameCanvas.drawOption(GameCanvas.fitText( GameCanvas.headingFont, heading, 184, true ), 120, 25, 33);
                    GameCanvas.arrowCursors[2].setPosition(23, 20);
                    GameCanvas.arrowCursors[3].setPosition(217, 20);
                    GameCanvas.drawPlainPanel(5, 38, 230, 266);
                    int totalPlays = 0;
                    int remaining = showAverage ? 10 : 1;
                    int entryOffset = offset;
                    int scoreSum = 0;
                    int lowest = 1001;
                    int highest = 0;
                    int bestRank = 0;
                    int lastRank = 0;
                    int[] averages = null;
                    if ( showAverage )
                    {
                        averages = new int[10];
                    }
                    for ( ; remaining > 0; --remaining )
                    {
                        int plays;
                        // This pass gathers the same statistics as the idle branch, now for the
                        // newly selected page.
                        if ( ( plays = GameCanvas.readShort(GameCanvas.scoreTable, entryOffset + 24 ) ) > 0 )
                        {
                            totalPlays += plays;
                            int readOffset = entryOffset;
                            int sum = 0;
                            final int sampleCount = GameCanvas.minOf(plays, 10 );
                            for ( int i = 0; i < sampleCount; ++i )
                            {
                                sum += GameCanvas.readShort(GameCanvas.scoreTable, readOffset );
                                readOffset += 2;
                            }
                            final int average = sum / sampleCount;
                            scoreSum += average;
                            if ( showAverage )
                            {
                                averages[10 - remaining] = average;
                            }
                            int low;
                            if ( ( low = GameCanvas.readShort(GameCanvas.scoreTable, entryOffset + 22 ) ) < lowest && low != 1001 )
                            {
                                lowest = low;
                            }
                            int high;
                            if ( ( high = GameCanvas.readShort(GameCanvas.scoreTable, entryOffset + 20 ) ) > highest && high != 1001 )
                            {
                                highest = high;
                            }
                            // A custom entry flagged with 0x63 at +97 skips both rank reads, so
                            // bestRank and lastRank stay 0.
                            if ( GameCanvas.tableIndex < 11 || ( GameCanvas.scoreTable[entryOffset + 97] & 0xFF ) != 0x63 )
                            {
                                int rank;
                                // Ranks 5, 0 and 3 from three entries leave bestRank at 3, because
                                // 0 is never taken.
                                if ( ( ( rank = GameCanvas.readInt(GameCanvas.scoreTable, entryOffset + 26 ) ) < bestRank || bestRank == 0 ) && rank > 0 )
                                {
                                    bestRank = rank;
                                }
                                if ( !showAverage )
                                {
                                    lastRank = GameCanvas.readInt(GameCanvas.scoreTable, entryOffset + 30 );
                                }
                            }
                        }
                        entryOffset += 35;
                    }
                    if ( totalPlays <= 0 )
                    {
                        if ( GameCanvas.needsRedraw )
                        {
                            GameCanvas.drawText( 0, GameCanvas.getText( 128 ), 120, 160, 33 );
                        }
                    }
                    else
                    {
                        if ( showAverage )
                        {
                            // As in the idle branch, empty fixed entries pull the average page's
                            // figure toward zero.
                            scoreSum /= 10;
                        }
                        if ( GameCanvas.needsRedraw )
                        {
                            GameCanvas.drawText( 0, GameCanvas.getText( 110 ), 120, 66, 33 );
                            GameCanvas.drawText( 1, GameCanvas.fitText(GameCanvas.textFont, GameCanvas.formatLabel( scoreSum, 131, true ), 220, true ), 120, 83, 33 );
                            GameCanvas.drawShareBar( scoreSum, 120, 90, 1 );
                            final String line = new StringBuffer().append( GameCanvas.getText( 112 ) ).append( GameCanvas.formatTenths( highest ) ).append( "      " ).toString();
                            GameCanvas.drawText( 0, new StringBuffer().append( line ).append( GameCanvas.getText( 111 ) ).append( GameCanvas.formatTenths( lowest ) ).toString(), 120, 114, 33 );
                            GameCanvas.drawText( 2, GameCanvas.getText( 114 ), 120, 139, 33 );
                            if ( GameCanvas.tableIndex >= 11 && ( GameCanvas.scoreTable[offset + 97] & 0xFF ) == 0x63 )
                            {
                                GameCanvas.drawText( 2, GameCanvas.getText( 129 ), 120, 153, 33 );
                            }
                            else
                            {
                                String rankLine = new StringBuffer().append( GameCanvas.getText( 112 ) ).append( bestRank ).toString();
                                if ( !showAverage )
                                {
                                    rankLine = new StringBuffer().append( rankLine ).append( "     " ).append( GameCanvas.getText( 113 ) ).append( lastRank ).toString();
                                }
                                GameCanvas.drawText( 2, rankLine, 120, 153, 33 );
                            }
                            GameCanvas.drawText( 0, new StringBuffer().append( GameCanvas.getText( 115 ) ).append( totalPlays ).toString(), 120, 178, 33 );
                        }
                        if ( GameCanvas.tableIndex == 10 )
                        {
                            // needsRedraw is still true here, so string 117 is drawn and the
                            // clipped clear is not reached.
                            if ( GameCanvas.needsRedraw )
                            {
                                GameCanvas.drawText( 2, GameCanvas.getText( 117 ), 120, 203, 33 );
                            }
                            else
                            {
                                GameCanvas.setClip( 0, 204, 240, 73 );
                                GameCanvas.drawPlainPanel( 5, 38, 230, 266 );
                                GameCanvas.setClip( 0, 0, 240, 320 );
                            }
                            GameCanvas.drawScoreColumn(41, 220, 199, 10, 2, 14, averages);
                        }
                        else if ( GameCanvas.needsRedraw )
                        {
                            GameCanvas.drawText( 2, GameCanvas.getText( 116 ), 120, 203, 33 );
                            GameCanvas.setColor( 2105376 );
                            GameCanvas.drawLine( 54, 209, 54, 290 );
                            GameCanvas.drawLine( 56, 209, 56, 288 );
                            GameCanvas.drawLine( 56, 288, 196, 288 );
                            GameCanvas.drawLine( 54, 290, 196, 290 );
                            GameCanvas.setColor( 12189600 );
                            GameCanvas.drawLine( 55, 209, 55, 289 );
                            GameCanvas.drawLine( 55, 289, 196, 289 );
                            GameCanvas.setColor( 12189600 );
                            for ( int tickY = 280; tickY >= 208; tickY -= 8 )
                            {
                                GameCanvas.fillRect( 53, tickY, 5, 2 );
                            }
                            entryOffset = offset + 18;
                            int barX = 60;
                            for ( int bar = 0; bar < 10; ++bar )
                            {
                                // Same mapping as before: each 125 points of score moves the bar
                                // top by 10 pixels.
                                final int barTop = 209 + ( 1000 - GameCanvas.readShort(GameCanvas.scoreTable, entryOffset ) << 3 ) / 100;
                                entryOffset -= 2;
                                GameCanvas.setColor( ( bar & 0x1 ) == 0x0 ? 8454143 : 12648384 );
                                GameCanvas.fillRect( barX, barTop, 11, 288 - barTop );
                                barX += 13;
                            }
                            GameCanvas.drawText( 2, "100", 51, 205, 24 );
                            GameCanvas.drawText( 2, "0", 51, 292, 40 );
                        }
                    }
                    GameCanvas.setSoftKeys(-1, 2);
                    GameCanvas.drawSoftKeys();
                    GameCanvas.needsRedraw = false;
                }
                GameCanvas.restoreBackground( 0, 5, 23, 30 );
                GameCanvas.restoreBackground( 217, 5, 23, 30 );
                GameCanvas.arrowCursors[2].advance( GameCanvas.frameDelta >> 1 );
                GameCanvas.arrowCursors[2].render();
                GameCanvas.arrowCursors[3].advance( GameCanvas.frameDelta >> 1 );
                GameCanvas.arrowCursors[3].render();
                // If key 19 changed the state, the table is released in the same frame the page
                // was drawn.
                if ( GameCanvas.state != 46 )
                {
                    GameCanvas.scoreTable = null;
                    GameCanvas.needsRedraw = true;
                }
            }
        }
        catch ( Exception ex )
        {}
    }
}
