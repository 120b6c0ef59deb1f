/**
 * Keeps every game object in one static doubly linked list and runs a per-state update and draw
 * for each. create builds an object for a numeric state and pushes it onto the front of the list,
 * and tickAll and drawAll then walk the list from head. State 0 draws the background animation and
 * digit overlays, state 1 is a panel of answer rows, and state 2 is a segmented meter whose fill
 * height tick animates and draw paints. The 28-slot stats array of state 3 objects feeds evaluate,
 * chooseAction and adjustStats, which score answers against GameCanvas round values. Much of the
 * work reads or writes shared GameCanvas statics such as frameDelta, gameState and barHoldTime.
 */
final class GameObject 
{
    /**
     * Set by playAndHold and cleared by playSequence; while set, a finished sequence is left as it
     * is instead of returning to idleSequence.
     */
    private boolean held;
    /**
     * Link toward older objects; tickAll and drawAll follow it from head.
     */
    private GameObject next;
    private GameObject prev;
    /**
     * Newest object in the list, because create inserts at the front. So the walks visit newer
     * objects before older ones.
     */
    static GameObject head;
    int state;  // selects the behaviour in create/draw/tick; -1 removes the object on its next tick
    public int screenX;
    public int screenY;
    /**
     * Assigned only for states 1 and 2, the two states whose draw code calls drawFrame on it
     * directly.
     */
    private Sprite renderer;
    /**
     * Stays null for states 1, 2, 5 and 7. tick and setPosition check for null, but draw state 0,
     * restart and both play methods call it directly.
     */
    SoundEngine animation = null;
    /**
     * Sequence that restart plays with repeat count -1. create sets it to -1 for state 6.
     */
    int idleSequence;
    /**
     * draw skips an inactive object, except a state 1 panel, which then draws its closed frames.
     */
    public boolean active = false;
    /**
     * Its size depends on state: 6 for meters, 28 for state 3, 7 for state 8, 1 for state 4, 2 for
     * state 5, and none otherwise.
     */
    public int[] stats;
    /**
     * Current meter height in pixels, from 0 up to 71, the full bar height used throughout draw
     * and tick.
     */
    public int fill;
    public boolean selected;
    /**
     * Result of evaluate: -1 for a failed roll, otherwise a value clamped to 500..8000.
     */
    public int rating;
    /**
     * Panel row drawn with a focus style. create starts it at 1.
     */
    public int focusIndex;
    // focused row of the previous panel draw
    private static int lastFocus = 0;

    public int slotCount;
    /**
     * Y of row 0; row i sits at rowOffset + i * 19, so with 26 row 4 is at 102.
     */
    private int rowOffset;
    public boolean highlighted;
    /**
     * For meters, owner.owner is compared with players[0] and read for win counts. For arrow
     * entities it is matched by setArrowActive and findSlot.
     */
    public GameObject owner;


    /**
     * Paints according to state. It runs inside drawAll and relies on values that tick and
     * GameCanvas have already set this frame.
     */
    final void draw()
    {
        if(active || state == 1)
        {
            switch(state)
            {
                case 0:
                    // The background is rendered before the digit and board overlays, so they
                    // appear over it.
                    animation.render();
                    // GameCanvas.state 49 shows the background alone, with no overlays.
                    if(GameCanvas.state != 49)
                    {
                        for(int i = 0; i < 8; ++i)
                        {
                            // The eight digit animations are advanced here in draw rather than in
                            // tick, so they move only on frames where this object is drawn.
                            GameCanvas.digitAnims[i].advance(GameCanvas.frameDelta);
                            GameCanvas.digitAnims[i].render();
                        }
                        if(GameCanvas.gameState == 9 && (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 5 || GameCanvas.gameMode == 6) && GameCanvas.bonusActive)
                        {
                            // updateDigitDisplays errors are swallowed so the frame still finishes
                            // drawing.
                            try
                            {
                                GameCanvas.updateDigitDisplays();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        if(GameCanvas.gameMode == 2){
                            // In mode 2 the board animation shows during gameState 17 in phases
                            // 103..106, during gameState 26, or during gameState 27 once
                            // correctCount reaches 10.
                            if((GameCanvas.gameState == 17 && GameCanvas.phase >= 103 && GameCanvas.phase <= 106) ||
                               GameCanvas.gameState == 26 ||
                                    ((GameCanvas.gameState == 27) && GameCanvas.correctCount == 10))
                            {
                                // With fastScroll the board moves vertically at x 120 with
                                // boardOffset as y; otherwise it moves horizontally along y 275.
                                if(GameCanvas.fastScroll)
                                    GameCanvas.boardAnimation.setPosition(120,GameCanvas.boardOffset);
                                else
                                    GameCanvas.boardAnimation.setPosition(GameCanvas.boardOffset,275);

                                GameCanvas.boardAnimation.advance(GameCanvas.frameDelta);
                                GameCanvas.boardAnimation.render();
                            }
                        }
                    }

                    return;

                case 1:
                    // A closed panel draws row frames 2 to slotCount+1 with their plain images and
                    // no focus styling.
                    if(!active)
                    {
                        for(int i = 0; i < slotCount; ++i)
                            renderer.drawFrame(GameCanvas.graphics, i+2, 120, 12);

                    }

                    if(active)
                    {
                        // On a special stage row 0 is drawn on its own as a header, and the row
                        // loop starts at 1.
                        int firstRow = (GameCanvas.isSpecialStage() ? 1 : 0);
                        if((GameCanvas.isSpecialStage()) && (GameCanvas.gameState != 9 || GameCanvas.needsRedraw))
                        {
                                // The header text sits one pixel below rowOffset, which gives 27
                                // with the default offset.
                                int rowY = rowOffset + 1;
                                drawSlot(0, 0);
                                try
                                {
                                    GameCanvas.drawOption(GameCanvas.choices[0], 120, rowY, 3);
                                }
                                catch (Exception e)
                                {
                                }
                            }

                        for(int i = firstRow; i < slotCount; ++i)
                        {
                            // In gameState 9 without a full redraw, only the focused row and the
                            // row focused in the last draw are repainted. That is enough to move
                            // the highlight. lastFocus is static, so all panels share it.
                            if(GameCanvas.gameState == 9 &&
                                    GameCanvas.needsRedraw == false &&
                                    i != focusIndex &&
                                    i != lastFocus)
                                continue;

                            
                            // Style 2 marks the wrong row and style 3 the highlighted focus row;
                            // both blink on for the first 512 ms of every 1024 ms. Style 1 marks
                            // unhighlighted focus, and 0 is plain.
                            if(i == GameCanvas.wrongIndex && highlighted && (GameCanvas.clockMillis & 1023) < 512)
                                drawSlot(2, i);
                            else if(i == focusIndex && !highlighted)
                                drawSlot(1, i);
                            else if(i == focusIndex && highlighted && (GameCanvas.clockMillis & 1023) < 512)
                                drawSlot(3, i);
                            else
                                drawSlot(0, i);
                            
                            // A missing choice prints "NULL" instead of throwing inside the text
                            // calls.
                            String text;
                            if(GameCanvas.choices[i] == null)
                                text = "NULL";
                            else
                                text = GameCanvas.choices[i];
                            try
                            {
                                int rowY = rowOffset + i * 19;
                                // In beginner mode at difficulty 1, row 0 moves up 2 pixels.
                                if(i == 0 && GameCanvas.difficultyLevel == 1 && GameCanvas.beginnerMode)
                                    rowY -= 2;
                                // fitText sets GameCanvas.truncated when the text is wider than
                                // 170 pixels. Only then does the row switch to the clipped drawing
                                // below.
                                String fittedText = GameCanvas.fitText(GameCanvas.localizedFont,text,170,true);
                                if(GameCanvas.truncated) {
                                    // Only the focused row scrolls its full text; other long rows
                                    // show the shortened fittedText.
                                    if(i == focusIndex)
                                    {
                                        // scroll the focused text that does not fit
                                        GameCanvas.localizedFont.measure(text);
                                        // The scroll wraps at the overflow plus 60. Example: a
                                        // 300-pixel text overflows by 130, so cap is 190.
                                        int cap = Sprite.lastWidth() - 170 + 60;
                                        // Pixels per frame scaled to about 70 per second. Example:
                                        // frameDelta 50 gives 1000/50 = 20 frames, and 70/20 = 3.
                                        int step = 70 / (1000 / GameCanvas.frameDelta);
                                        GameCanvas.scrollPosition += step;
                                        GameCanvas.scrollPosition = GameCanvas.scrollPosition % cap;
                                        GameCanvas.localizedFont.measure(text);
                                        // Shift is scrollPosition - 30, kept at 0 or above and
                                        // capped at overflow + 10. With the 300-pixel example it
                                        // holds at 0 for the first 30 positions, then moves up to
                                        // 140 and holds there until the wrap at 190.
                                        int target = GameCanvas.minOf(GameCanvas.clampToZero(GameCanvas.scrollPosition - 30), (Sprite.lastWidth() - 170 + 10));
                                        // Clips to the 170-pixel text column starting at x 42, so
                                        // the shifted text stays inside the row.
                                        GameCanvas.setClip(42,0,170,320);
                                        GameCanvas.drawLocalizedText(0, text, 42 - target, rowY, 0|2);
                                        // The clip is restored at once: gameState 9 limits drawing
                                        // to the top 176 rows, other states to the full 320.
                                        if(GameCanvas.gameState == 9)
                                            GameCanvas.setClip(0,0,240, 176);
                                        else
                                            GameCanvas.setClip(0,0,240, 320);
                                    }
                                    else
                                        GameCanvas.drawLocalizedText(0, fittedText, 42, rowY, 0|2);
                                }
                                else
                                    GameCanvas.drawLocalizedText(0, text, 120, rowY, 0|3);
                                if(i == focusIndex)
                                {
                                    if(GameCanvas.activeIndex == 0)
                                    {
                                        // Icon x grows by 2 per row index, for example 24 for row
                                        // 3, and it sits 9 pixels above the text.
                                        GameCanvas.mediumClearIcon.setPosition(i+i + 18, rowY - 9);
                                        GameCanvas.mediumClearIcon.render();
                                    }
                                }
                                // Clip is reset after every row, because a thrown exception skips
                                // the reset inside the scroll branch.
                                if(GameCanvas.gameState == 9)
                                    GameCanvas.setClip(0,0,240, 176);
                                else
                                    GameCanvas.setClip(0,0,240, 320);
                            }
                            catch (Exception e)
                            {
                            }
                        }

                        // Frame 1 is drawn over the rows only while the panel is open.
                        renderer.drawFrame(GameCanvas.graphics, 1, 120, 12);
                    }

                    // Frame 0 is drawn in both the open and closed cases, on top of everything
                    // else.
                    renderer.drawFrame(GameCanvas.graphics, 0, 120, 12);
                    // Remembers the focus so the next partial redraw also repaints the row that
                    // lost it.
                    lastFocus = focusIndex;
                    GameCanvas.setClip(0,0,240, 320);
                    return;

                case 2:
                    int newFill;
                    newFill = fill;
                    // When there are more than 25 segments, the height comes straight from
                    // stats[5] instead of the animated fill. Example: stats[1] 30 and stats[5] 15
                    // give 71*15/30 = 35.
                    if(stats[1] > 25)
                        newFill = 71 * stats[5] / stats[1];
                    if(newFill > 71)
                        newFill = 71;
                    Sprite meter = renderer;
                    // Segment height in pixels; the default of 5 segments gives 14.
                    int unit = 71 / stats[1];
                    meter.drawFrame(GameCanvas.graphics, 1, screenX, screenY);
                    // Frames 1..6 and 12 are reset to the full 71 on every draw, because tick's
                    // bar frame height is the only one that changes.
                    for(int i = 1; i < 7; ++i)
                        meter.heights[i] = 71;
                    meter.heights[12] = 71;
                    meter.drawFrame(GameCanvas.graphics, 3, screenX, screenY - 71);

                    if(newFill > 0)
                    {
                        // The bar frame for colour stats[0] is resized to newFill and drawn at
                        // screenY - newFill, so the bar grows upward from screenY.
                        meter.heights[7+stats[0]] = (byte)newFill;
                        meter.drawFrame(GameCanvas.graphics, 4 + stats[0], screenX, screenY - newFill);
                    }
                    meter.drawFrame(GameCanvas.graphics, 0, screenX, screenY - 71);
                    // Dividers are drawn only when segments are more than 2 pixels high, which
                    // means stats[1] of 23 or fewer. Example: 5 segments give 4 dividers at
                    // screenY-14, -28, -42 and -56.
                    if(unit > 2)
                    {

                        int dividerY = screenY - unit;
                        for(int i = 0; i < stats[1] - 1; ++i)
                        {
                            meter.drawFrame(GameCanvas.graphics, 2, screenX, dividerY);
                            dividerY -= unit;
                        }

                    }
                    return;

                case 3:
                    // While stats[27] counts down, a "!" is drawn just above the meter top, once
                    // per draw. The code then falls through to the sprite drawing shared with
                    // states 4, 6, 8 and 9.
                    if(stats[27] > 0)
                    {
                        try
                        {
                            GameCanvas.drawTextSavedFont(0, "!", screenX + 1 , screenY - (71 + 5), 0);
                        }
                        catch (Exception e)
                        {
                        }
                        stats[27]--;
                    }

                case 4:
                case 6:
                case 8:
                case 9:
                    // Sprite states draw only below y 120. The full-screen clip is restored
                    // afterwards.
                    GameCanvas.setClip(0,120,240, 200);
                    if(animation != null)
                        animation.render();
                    GameCanvas.setClip(0,0,240, 320);
                    return;
                case 7:
                    return;
            }
        }
    }

    // draws panel row 'row' using the row image of style 'style'
    private void drawSlot(int style, int row){
        // Temporarily puts the style image (frames[style+5]) into the row's slot (frames[row+9])
        // and draws row frame row+2. The slot is restored afterwards, or the style would stick.
        // Example: style 1 on row 3 copies frames[6] into frames[12] and draws frame 5.
        int savedModule = renderer.frames[row+9];
        renderer.frames[row+9] = renderer.frames[style+5];
        renderer.drawFrame(GameCanvas.graphics, row+2, 120, 12);
        renderer.frames[row+9] = savedModule;
    }

    /**
     * Advances the animation for every state, then runs the per-state logic. Only states 2, 9 and
     * -1 do any more work.
     */
    final void tick()
    {
        if(animation != null)
        {
            animation.advance(GameCanvas.frameDelta);
            // A finished sequence loops back to the idle sequence unless playAndHold started it.
            if(animation.isFinished() && !held)
                restart();
        }
        int level;
        switch(state)
        {
            case 0:
                return;
            case 1:
                return;
            case 2:
                if(active)
                {
                    // The source of the meter level depends on gameMode: win counters for modes 0
                    // and 1, round counters for modes 2, 6 and 7. Other modes leave it at 0.
                    level = 0;
                    switch(GameCanvas.gameMode)
                    {
                        case 0:
                            if(owner != null && owner.owner != null)
                                level = owner.owner.stats[24];
                            break;
                        case 1:
                            if(owner != null && owner.owner != null)
                                level = owner.owner.stats[25];
                            break;
                        case 2:
                        case 7:
                            if(owner != null)
                            {
                                // Player 0's meter shows correct or combo counts; the meter of any
                                // other owner shows missCount.
                                if(owner.owner == GameCanvas.players[0])
                                {
                                    if(GameCanvas.gameMode != 2 && GameCanvas.comboGoal)
                                        level = GameCanvas.comboCount;
                                    else
                                        level = GameCanvas.correctCount;
                                }
                                else
                                    level = GameCanvas.missCount;
                            }
                            break;
                        case 6:
                            if(owner != null)
                            {
                                if(owner.owner == GameCanvas.players[0])
                                {
                                    level = GameCanvas.players[0].stats[24];
                                    // In mode 6 the level is capped at 71, and a full fill drops
                                    // to 70. This lets the rise below run again and re-enter the
                                    // hold phase.
                                    if(level > 71)
                                    {
                                        level = 71;
                                        if(fill >= 71)
                                            fill = 70;
                                    }
                                }
                                else
                                    level = GameCanvas.missCount;
                            }
                            break;
                    }
                    // Stored for draw, which reads stats[5] directly when there are more than 25
                    // segments.
                    stats[5] = level;
                    // With over 25 segments there is no rise animation. A flash plays when the
                    // level goes up, and stats[3] keeps the last level so equal levels return
                    // early.
                    if(stats[1] > 25)
                    {
                        if(stats[3] == level)
                            return;
                        if(stats[3] < level)
                        {
                            // The flash is placed at the new bar top, using the same proportion as
                            // draw.
                            GameCanvas.flashEffect.animation.setPosition(screenX,screenY -  71 * stats[5] / stats[1]);
                            GameCanvas.flashEffect.playSequence(stats[0], 1);
                        }
                        stats[3] = level;
                        return;
                    }
                    // stats[2] is the bar phase: 0 idle, 1 rising, 2 held full while the shared
                    // timer in barHoldTime runs down.
                    if(stats[2] < 2)
                    {
                        // Converts the level into pixels. Example: 5 segments give a unit of 14,
                        // so level 3 is 42.
                        int unit = 71 / stats[1];
                        level *= unit;
                        // A falling level takes effect at once, without animation.
                        if(level < fill)
                        {
                            fill = level;
                            return;
                        }
                        if(level > fill)
                        {
                            // When a rise starts, the starting height is saved in stats[3] so the
                            // hold phase can blink back to it.
                            if(stats[2] == 0)
                            {
                                stats[3] = fill;
                                stats[2] = 1;
                            }
                            // Rise speed is frameDelta*unit/400 per tick, with at least 1.
                            // Example: frameDelta 50 and unit 14 give 700/400 = 1.
                            int rate = GameCanvas.frameDelta * unit / 400;
                            if(rate < 1) rate = 1;
                            fill += rate;
                            if(fill > level)
                                fill = level;
                            // On reaching the target the bar enters phase 2, stores its full
                            // height in stats[4] and starts the shared 1500 ms hold timer.
                            if(level == fill && fill > 0)
                            {
                                stats[2] = 2;
                                stats[4] = fill;
                                GameCanvas.barHoldTime = 1500;
                                // The flash is skipped in gameState 0, and in modes 2 and 6 it
                                // plays only for player 0's bar.
                                if(GameCanvas.gameState != 0 && ((GameCanvas.gameMode != 2 && GameCanvas.gameMode != 6) || owner.owner == GameCanvas.players[0]))
                                {
                                    GameCanvas.flashEffect.animation.setPosition(screenX,screenY - fill);
                                    GameCanvas.flashEffect.playSequence(stats[0], 1);
                                }
                            }
                            return;
                        }
                    }
                    else
                    {
                        // blink the risen part of the bar (its height before the rise is in
                        // stats[3]) while the timer runs down
                        if(GameCanvas.barHoldTime % 200 < 100)
                        {
                            fill = stats[4];
                            // A negative remainder is always below 100, so once the timer drops to
                            // 0 or below, this branch runs on the next tick and ends the hold.
                            if(GameCanvas.barHoldTime <= 0)
                            {
                                stats[2] = 0;
                                fill = stats[4];
                            }
                        }
                        else
                            fill = stats[3];
                        // barHoldTime is shared, so every bar in phase 2 subtracts frameDelta from
                        // it during the same frame.
                        GameCanvas.barHoldTime -= GameCanvas.frameDelta;
                    }
                }
                return;
            case 3:
                return;
            case 4:
                return;


            
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                if(GameCanvas.players[0] != null)
                {

                    // Uses setPosition so the animation moves together with the object.
                    this.setPosition(GameCanvas.players[0].screenX, GameCanvas.players[0].screenY);
                    // Follows player 0's position every tick, and stays inactive whenever
                    // gameMode is 6 or 7.
                    active = GameCanvas.players[0].active && (GameCanvas.gameMode != 6 && GameCanvas.gameMode != 7);
                }
                return;

            case 5:
                return;
            case -1:
                // unlink leaves this object's own next link in place, so tickAll can still step
                // past a removed object.
                unlink();
                break;
        }
    }

    /**
     * stats must already exist, which means the object was created with a state that allocates it.
     */
    final void loadStats(int[] source)
    {
        GameCanvas.copyArray(source, stats);
    }
    /**
     * Sets rating. When not randomized, a roll against a computed ceiling can fail with -1.
     * Otherwise a score is built from the same stats.
     */
    final void evaluate(int leaderWins, boolean randomized)
    {
            // With two or fewer options left, the roll is always skipped.
            if(GameCanvas.optionsLeft <= 2)
                randomized = true;
            int ceiling = 0;
            int roll = 0;
            if(!randomized)
            {
                int stat = getStat(GameCanvas.categoryIndex);
                roll = stats[7 + GameCanvas.decadeIndex];
                // Average of the category stat and the decade skill, times 10. Example: 600 and
                // 400 give 5000.
                ceiling = ((stat + roll) >> 1) * 10;
                // songLevel 500 adds nothing, and each point below 500 adds 5.
                ceiling += 5 * (500 - GameCanvas.songLevel);
                ceiling += 5 * (stats[17] - 500);
                // Each win the leader has over this object's stats[24] adds 625.
                ceiling += (leaderWins - stats[24]) * 625;
                int delta = 0;
                // Shift binds after subtraction, so delta is a fraction of the gap to 10000. With
                // 4 options it is a quarter, with 3 it is half. Example: 6000 with 4 options gains
                // 1000.
                if(GameCanvas.optionsLeft == 4)
                    delta = 10000 - ceiling >> 2;
                else if(GameCanvas.optionsLeft == 3)
                    delta = 10000 - ceiling >> 1;
                ceiling += delta;
                // Clamped to 500..9500, so the roll neither always succeeds nor always fails.
                if(ceiling < 500)
                    ceiling = 500;
                if(ceiling > 9500)
                    ceiling = 9500;
                // roll, which held the decade skill, is reused for the random roll compared with the ceiling.
                roll = GameCanvas.randomRange(0, 10000 + 1);
            }
            // A roll above the ceiling gives rating -1, except when gameMode is 1.
            if(!randomized && roll > ceiling && GameCanvas.gameMode != 1)
                rating = -1;

            else
            {
                // With every term at its neutral value (stats at 500, songLevel 500, equal wins,
                // stats[22] 0) the rating stays at this base of 1000.
                rating = 1000;
                if(GameCanvas.difficultyLevel == 1 && GameCanvas.beginnerMode)
                    rating -= 3000;

                // Half of the averaged stat times 10, minus 2500. An average of 500 gives 2500 -
                // 2500 = 0.
                rating += ((getStat(GameCanvas.categoryIndex) + stats[7 + GameCanvas.decadeIndex] >> 1) * 10 >> 1) - 2500;
                // songLevel * 10 >> 1 is songLevel * 5, as in the ceiling above: 500 takes off 0.
                rating -= (GameCanvas.songLevel * 10 >> 1) - 2500;

                // stats[17] is centred on 500 the same way, so 500 adds 0.
                rating += (stats[17] * 10 >> 1) - 2500;
                rating += (leaderWins - stats[24]) * 625;
                // Adds stats[22] as it stands; adjustStats changes it in steps of 1000.
                rating += stats[22] * 100 / 100;
                // Final rating clamped to 500..8000.
                if(rating > 8000){
                    rating = 8000;
                }
                else if(rating < 500){
                    rating = 500;
                }


            }
        }
    /**
     * Index 7 always gives a flat 500 without reading stats. Every other index, 6 included, reads
     * stats directly.
     */
    final int getStat(int index)
    {
        if(index == 6)
            index = 6;
        else if(index == 7)
            return 500;
        return stats[index];
    }

    /**
     * Returns correctIndex or another option index. limit acts as a floor on the chance of picking
     * correctIndex, and offset is not read.
     */
    final int chooseAction(int limit, int offset)
    {
        // The floor is capped at 9500, the same cap as the ceiling below.
        if(limit > 9500)
            limit = 9500;
        // With one option left, correctIndex is the only choice.
        if(GameCanvas.optionsLeft == 1)
            return GameCanvas.correctIndex;
        int ceiling = (getStat(GameCanvas.categoryIndex) + stats[7 + GameCanvas.decadeIndex] >> 1) * 10;

        ceiling += 5 * (500 - GameCanvas.songLevel);

        // buzzCountdown 0 gives 3000*1600/7000 = 685, and 685 >> 8 = 2, so this term moves the
        // ceiling by only a few points.
        int magnitude = 3000 - GameCanvas.buzzCountdown;
        magnitude *= 100;
        magnitude <<= 4;
        // Example: buzzCountdown 1000 gives 2000 * 100 * 16 / 7000 = 457, and 457 >> 8 = 1.
        magnitude /= 7000;
        int delta = 0;
        delta = magnitude >> 8;
        if(GameCanvas.buzzCountdown < 3000)
            ceiling += delta;
        else
            ceiling -= delta;
        // With fewer than 5 options left, the chance rises by 1000.
        if(GameCanvas.optionsLeft < 5)
            ceiling += 1000;
        if(ceiling < limit)
            ceiling = limit;
        if(ceiling > 9500){
            ceiling = 9500;
        }
        // Each point of stats[21] lowers the roll by 100, so a raised stats[21] makes keeping
        // correctIndex more likely. Example: stats[21] 5 shifts the roll by 500.
        if(GameCanvas.randomRange(0, 10000 + 1) - stats[21] * 100 <= ceiling)
            return GameCanvas.correctIndex;
        // otherwise pick a random index that is neither chosen nor masked out
        limit = GameCanvas.randomRange(0, GameCanvas.optionsLeft - 1);
        // Walks indices from 1 on special stages, otherwise from 0. It skips correctIndex and any
        // bit set in usedOptions, and returns the limit-th free index.
        for(int i = !GameCanvas.isSpecialStage() ? 0 : 1; i < 5; ++i)
        {
            if(i == GameCanvas.correctIndex)
                continue;
            if((GameCanvas.usedOptions & 1 << i) == 0)
            {
                if(limit <= 0)
                    return i;
                limit--;
            }
        }

        // Reached only when no free index is left at the chosen count.
        return 0;
    }//chooseAction
    
    /**
     * Each stat moves only in the direction of its sign. A change against the current sign first
     * resets it to 0 instead of being applied: stats[22] at -2000 with speedDelta 1 becomes 0, and
     * another speedDelta 1 makes it 1000. A zero argument leaves its stat unchanged.
     */
    public final void adjustStats(int speedDelta, int accuracyDelta, int moodDelta)
    {
        // stats[22] moves in steps of 1000 per unit.
        if(speedDelta > 0)
        {
            if(stats[22] >= 0)
                stats[22] += speedDelta * 1000;
            else
                stats[22] = 0;
        }
        else if(speedDelta < 0)
        {
            if(stats[22] <= 0)
                stats[22] += speedDelta * 1000;
            else
                stats[22] = 0;
        }
        // stats[21] moves in steps of 5 per unit, and chooseAction turns each point into 100 off
        // the roll.
        if(accuracyDelta > 0)
        {
            if(stats[21] >= 0)
                stats[21] += accuracyDelta * 5;
            else
                stats[21] = 0;
        }
        else if(accuracyDelta < 0)
        {
            if(stats[21] <= 0)
                stats[21] += accuracyDelta * 5;
            else
                stats[21] = 0;
        }
        // stats[23] moves in steps of 10 per unit.
        if(moodDelta > 0)
        {
            if(stats[23] >= 0)
                stats[23] += moodDelta * 10;
            else
                stats[23] = 0;
        }
        else if(moodDelta < 0)
        {
            if(stats[23] <= 0)
                stats[23] += moodDelta * 10;
            else
                stats[23] = 0;
        }        
    }//adjustStats
    
    /**
     * Clears stats 21..23 and sets two shared round fields to -1. stats must have at least 24
     * slots, as state 3 objects do.
     */
    public final void resetModifiers()
    {
        stats[21] = 0;
        stats[22] = 0;
        stats[23] = 0;
        GameCanvas.hotPlayer = -1;
        GameCanvas.lastCategory = -1;
    }


    /**
     * Does not link the object; create adds it to the list.
     */
    GameObject()
    {
        idleSequence = 0;
        owner = null;
    }
    /**
     * parameters holds [idleSequence, x, y]. State 5 reads only x and y, and states 6 and 7 read none.
     * Any other unknown state becomes -1, so the object is unlinked on its first tick.
     */
    static GameObject create(int state, Sprite sprite, int[] parameters)
    {
        // The switch fills in the per-state fields, then the object is pushed onto the list
        // whatever its state.
        GameObject result = new GameObject();
        result.state = state;
        switch(result.state)
        {
            case 0:
                result.idleSequence = parameters[0];
                result.screenX = parameters[1];
                result.screenY = parameters[2];

                result.animation = new SoundEngine(sprite, result.screenX, result.screenY);
                // Repeat count -1 is the same count restart uses for the idle sequence.
                result.animation.play(result.idleSequence, -1);
                result.fill = 0;
                break;
            case 1:
                result.idleSequence = parameters[0];
                result.screenX = parameters[1];
                result.screenY = parameters[2];
                result.renderer = sprite;
                result.focusIndex = 1;
                result.slotCount = 5;
                result.rowOffset = 26;
                break;
            case 2:
                result.idleSequence = parameters[0];
                result.screenX = parameters[1];
                result.screenY = parameters[2];
                result.renderer = sprite;
                // A default of 5 segments gives a 14-pixel unit in tick and draw.
                result.stats = new int[6];
                result.stats[1] = 5;
                result.stats[5] = 0;
                break;
            case 3:
                result.idleSequence = parameters[0];
                result.screenX = parameters[1];
                result.screenY = parameters[2];

                result.animation = new SoundEngine(sprite, result.screenX, result.screenY);
                result.animation.play(result.idleSequence, -1);
                result.stats = new int[28];
                // Objects placed right of x 120 get transform 2, and reset applies it again.
                if(result.screenX > 120)
                    result.animation.setTransform(2);
                result.stats[27] = 0;
                break;
            case 4:
                result.idleSequence = parameters[0];
                result.screenX = parameters[1];
                result.screenY = parameters[2];
                result.stats = new int[1];

                result.animation = new SoundEngine(sprite, result.screenX, result.screenY);
                break;
            case 5:
                result.screenX = parameters[1];
                result.screenY = parameters[2];
                result.stats = new int[2];
                break;
            case 6:
                // Stays at position 0,0 because parameters is not read. The animation starts with
                // sequence -1 and repeat count 1.
                result.idleSequence = -1;
                result.animation = new SoundEngine(sprite, result.screenX, result.screenY);
                result.animation.play(-1, 1);
                break;
            case 8:
                result.idleSequence = parameters[0];
                result.screenX = parameters[1];
                result.screenY = parameters[2];

                result.animation = new SoundEngine(sprite, result.screenX, result.screenY);
                result.animation.play(result.idleSequence, -1);
                result.stats = new int[7];
                // Records the width of module 0 of the starting sequence.
                result.stats[3] = result.animation.getSequence().moduleWidth(0);
                break;
            case 9:
                result.idleSequence = parameters[0];

                result.animation = new SoundEngine(sprite, result.screenX, result.screenY);
                result.animation.play(result.idleSequence, -1);
                break;

            case 7:
                break;
            default: result.state = -1;
        }
        result.prev = null;
        // Front insertion: the new object becomes head, and the old head's prev points back to it.
        result.next = head;
        head = result;
        if(result.next != null)
            result.next.prev = result;
        return result;
    }
    /**
     * Ticks each object from head. next is read after tick, so an object that unlinks itself still
     * passes the walk on.
     */
    static void tickAll(int delta)
    {
        GameObject current = head;
        while(current != null)
        {
            current.tick();
            current = current.next;
        }
    }
    static void drawAll(int delta)
    {
        GameObject current = head;
        while(current != null)
        {
            // In gameState 9 without needsRedraw only panels are drawn. Newer objects come first,
            // so older ones are painted over them.
            if(GameCanvas.needsRedraw || GameCanvas.gameState != 9 || current.state == 1){
                current.draw();
            }
            current = current.next;
        }
    }

    final void playSequence(int sequenceId, int repeats)
    {
        // An id past the sequence count falls back to the idle sequence. held is left as it was.
        if(animation.getSequenceCount() <= sequenceId)
        {
            restart();
            return;
        }
        held = false;
        animation.play(sequenceId, repeats);
    }


    final void playAndHold(int sequenceId, int repeats)
    {

        // An out-of-range id is ignored, and the current sequence and held stay unchanged.
        if(animation.getSequenceCount() <= sequenceId)
        {
            return;
        }
        held = true;

        animation.play(sequenceId, repeats);
    }

    final void restart()
    {
        animation.play(idleSequence, -1);
    }

    /**
     * Updates the object's coordinates and also moves the animation when there is one.
     */
    final void setPosition(int screenX, int screenY)
    {
        this.screenX = screenX;
        this.screenY = screenY;
        if(animation != null)
        {
            animation.setPosition(this.screenX, this.screenY);
        }
    }

    final void setArrowActive(boolean newActive)
    {
        // Only the first of the four arrow entities owned by this object is changed. With no match
        // nothing happens.
        for(int i = 0; i < 4; ++i)
        {
            if(this == GameCanvas.arrowEntities[i].owner)
            {
                GameCanvas.arrowEntities[i].active = newActive;
                return;
            }
        }
    }
    /**
     * Index 0..3 of the first arrow entity owned by this object, or -1.
     */
    final int findSlot()
    {
        for(int i = 0; i < 4; ++i)
        {
            if(this == GameCanvas.arrowEntities[i].owner)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes this object from the list, moving head when it is first. Its own links are left in
     * place.
     */
    final void unlink()
    {
        if(prev != null)
            prev.next = next;
        else
            head = next;
        if(next != null)
            next.prev = prev;
    }

    /**
     * Clears the shared flags for every state. State 3 also zeroes win counters 24..26, which
     * evaluate and the meters read.
     */
    final void reset()
    {
        active = false;
        fill = 0;
        selected = false;
        switch(state)
        {
            case 3:
                stats[24] = 0;
                stats[25] = 0;
                stats[26] = 0;
                fill = 0;
                selected = false;
                if(screenX > 120)
                    animation.setTransform(2);
                break;
        }
    }
}
