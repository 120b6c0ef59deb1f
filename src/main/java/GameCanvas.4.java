import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int selectedIndex;
    private static String statusText2;
    private static SoundEngine[] bitmapArray;
    static int animFrame;
    static int activeIndex;
    private static int lastPlayer;
    static int frameTime;
    private static int durationA;
    private static int durationB;
    private static int durationC;
    private static boolean[] blockEnabled;
    private static int blockState;
    public static Graphics graphics = null;
    static int frameDelta;

    private static void drawScreen(int animValue) {
        int[] xs = new int[4];
        xs[0] = 60;
        // Durations are parts per 10000 of the 120-pixel bar that starts at x=60, so
        // durationC=2500 puts xs[1] at 90.
        xs[1] = xs[0] + 120 * durationC / 10000;
        xs[2] = xs[1] + 120 * durationB / 10000;
        xs[3] = xs[2] + 120 * durationA / 10000;
        
        setClip(0, 120, 240, 200);
        bitmapArray[0].render();
        drawSegment(blockEnabled[0] ? 0 : lastPlayer, xs[0], xs[1], blockState == 0);
        drawSegment(blockEnabled[1] ? 0 : lastPlayer, xs[1], xs[2], blockState == 1);
        drawSegment(blockEnabled[2] ? 0 : lastPlayer, xs[2], xs[3], blockState == 2);
        // The last segment always ends at 180, the bar's right end (60 + 120).
        drawSegment(blockEnabled[3] ? 0 : lastPlayer, xs[3], 180, blockState == 3);
        
        // The overlay shrinks as animValue grows: animValue 2500 gives a width of 90, and 10000
        // hides it.
        setClip(60, 120, 120 * (10000 - animValue) / 10000, 200);
        drawSegment(-1, 60, 180, false);
        
        // The clip is reset to the full 240x320 screen so separators and icons are not cut by the
        // overlay clip.
        setClip(0, 0, 240, 320);
        drawSeparator(xs[1]);
        drawSeparator(xs[2]);
        drawSeparator(xs[3]);
        
        // Only blocks from blockState onward get an icon; the current one alternates between two
        // frames on animFrame parity.
        for (int i = blockState; i < 4; i++) {
            int xPos = xs[i] + 3;
            int frame;
            if (blockEnabled[i]) {
                frame = (i == blockState) ? 65 : 59;
            } else {
                frame = (i == blockState) ? 75 : 60;
            }
            bitmapArray[0].getSequence().advance(graphics, frame + ((i == blockState) ? (animFrame % 2) : 0), xPos, 173);
        }
        
        if (gameState == 22) {
            // Each sequence is started only when it is not already playing, so it is not restarted
            // every frame.
            if (blockState > 0 && bitmapArray[4].getSequenceId() != 4) {
                bitmapArray[4].play(4, 1);
            }
            if (blockState > 1 && bitmapArray[3].getSequenceId() != 6) {
                bitmapArray[3].play(6, 1);
            }
            if (blockState > 2 && bitmapArray[2].getSequenceId() != 8) {
                bitmapArray[2].play(8, 1);
            }
            if (gameState == 16) {
                bitmapArray[1].play(10, 1);
            }
            if (blockState == 0 && bitmapArray[4].getSequenceId() != 3) {
                bitmapArray[4].play(3, 1);
            }
            if (blockState == 1 && bitmapArray[3].getSequenceId() != 5) {
                bitmapArray[3].play(5, 1);
            }
            if (blockState == 2 && bitmapArray[2].getSequenceId() != 7) {
                bitmapArray[2].play(7, 1);
            }
            if (blockState == 3 && bitmapArray[1].getSequenceId() != 9) {
                bitmapArray[1].play(9, 1);
            }
        }
        
        bitmapArray[1].advance(frameDelta);
        bitmapArray[2].advance(frameDelta);
        bitmapArray[3].advance(frameDelta);
        bitmapArray[4].advance(frameDelta);
        
        bitmapArray[1].render();
        bitmapArray[2].render();
        bitmapArray[3].render();
        bitmapArray[4].render();
        
        bitmapArray[5].play(activeIndex == 0 ? 16 : 15, 1);
        bitmapArray[6].play(activeIndex == lastPlayer ? 26 : 25, 1);
        
        bitmapArray[5].render();
        bitmapArray[6].render();
        bitmapArray[7].render();
    }
    

    /**
     * These are the sequences the gameState 22 branch plays for each item when blockState reaches
     * it.
     */
    private static void resetItemStates() {
        bitmapArray[1].play(9, 1);
        bitmapArray[2].play(7, 1);
        bitmapArray[3].play(5, 1);
        bitmapArray[4].play(3, 1);
    }
    
    private static void drawSeparator(int x) {
        bitmapArray[0].getSequence().advance(graphics, 3, x, 173);
    }
    
    private static void drawSegment(int segmentType, int startX, int endX, boolean selected) {
        int frameA, frameB;
        if (selected) {
            if (segmentType == 0) {
                frameA = 7; frameB = 8;
            } else if (segmentType == lastPlayer) {
                frameA = 13; frameB = 14;
            } else {
                frameA = 1; frameB = 2;
            }
        } else {
            if (segmentType == 0) {
                frameA = 1; frameB = 9;
            } else if (segmentType == lastPlayer) {
                frameA = 1; frameB = 15;
            } else {
                frameA = 1; frameB = 2;
            }
        }
        
        Sprite seq = bitmapArray[0].getSequence();
        // stretch the fill frame to the segment's width
        seq.frameData[frameB + 58 - 1] = (byte)(endX - startX);
        
        // The fill is drawn first so the end-cap frames at both edges land on top of it.
        seq.advance(graphics, frameB, startX, 173);
        seq.advance(graphics, frameA, startX, 173);
        seq.advance(graphics, frameA, endX, 173);
    }
}
