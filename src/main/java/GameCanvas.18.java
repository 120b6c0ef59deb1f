import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
    implements Runnable
{
    static int      gameMode;
    static int      subMode;
    private static String   statusText;
    private static boolean  active;
    private static boolean  visible;
    private static int[] colors;
    static Actor    mainActor;
    private static Panel    mainPanel;
    private static Panel    menuPanel;
    private static Panel    hudPanel;
    static Actor    cursorActor;
    static Actor    backgroundActor;
    private static Actor    overlayActor;
    private static Actor    iconActor;
    private static Actor[]  actors;
    static int      frameCount;
    static int      tickCount;
    static int      blockCount;
    static int      chunkCounter;
    static int      offsetX;
    static int      offsetY;
    static int      levelIndex;
    private static int[] keyBuffer;
    static int      scrollX;
    static int      scrollY;
    private static String   statusText2;
    private static byte[]   compressedData;
    private static String[] textLines;
    private static int      animFrame;
    private static int      animTimer;
    private static short    currentLevel;
    static long     lastTime;
    public static char[] charTable;
    static short[]  mapData;
    static String[][] textTable;
    static int[][]  mapTiles;
    static int[][][] levelLayers;
    public static GameData gameData;
    static byte dataTemp;
    public static Graphics graphics = null;
    private static int canvasWidth = 0;
    private static int canvasHeight = 0;
    static MIDlet midlet;
    private static int pressedKeys;
    private static int heldKeys;
    private static int downKeys;
    private static int menuBufB;
    private static int menuBufC;
    private static Hashtable keyActionMap;
    private static Hashtable keyActionDefaults;
    private static int scaleBase = 256;
    private static Random random;
    private static int groupSize;
    private static int[] sortIndex;
    private static int[] sortKeys;
    private static int[]    levelOffsets;
    private static int angleScale = 256;
    /**
     * These depend on angleScale being initialised above them. Static fields run in declaration
     * order, so moving them earlier would make all four 0. Values are 64, 128, 192, 256.
     */
    private static int      quarterTurn = scaleAngle(90);
    private static int      halfTurn = scaleAngle(180);
    private static int      perspectiveBase = scaleAngle(270);
    private static int      fullTurn = scaleAngle(360);
    private static final int fixedScale = fixedDivide(256, 360);
    private static String currentResource;
    private static InputStream resourceStream;
    private static int      streamPosition;
    private static short    blockTableSize;
    private static int[]  blockOffsets;
    private static short    blockCountTotal;
    private static short[]  blockStarts;
    private static int      currentBlock;
    static int      dataFlag;
    private static boolean  compressedFlag;
    private static byte skipBuffer[];
    private static byte[][] chunkCache;
    private static byte inputBuffer2[];
    private static int inputLength;
    private static long rangeValue;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPosition;
    private static short probabilities[];
    private static int bytesRead = 0;

    protected final void keyPressed(int i)
    {
        // Unmapped keys resolve to action 0 and set bit 0. Actions must stay below 32 to fit the
        // int masks, and nextPressedKey only looks at 0..19.
        int j = 1 << getKeyAction(i);
        menuBufB |= j;
        downKeys |= j;
    }

    protected final void keyRepeated(int i)
    {
        // Auto-repeat counts as a fresh press.
        keyPressed(i);
    }

    protected final void keyReleased(int i)
    {
        int j = 1 << getKeyAction(i);
        menuBufC |= j;
        downKeys &= ~j;
    }

    public static void setKeyAction(boolean flag, int keyCode, int action)
    {
        Object obj = null;
        Integer integer = new Integer(keyCode);
        // Any existing mapping for keyCode is replaced. This map is consulted before
        // keyActionDefaults, so it overrides them.
        if((Integer)keyActionMap.get(integer) != null)
        {
            keyActionMap.remove(integer);
        }
        keyActionMap.put(integer, new Integer(action));
    }

    private static byte getKeyAction(int i)
    {
        // Negative key codes are folded to positive, so a code and its negation share one action.
        if(i < 0)
        {
            i = -i;
        }
        Integer integer1 = new Integer(i);
        Integer integer = integer1;
        Integer integer2 = null;
        if((integer2 = (Integer)keyActionMap.get(integer)) != null)
        {
            // byteValue keeps only the low 8 bits of the stored action.
            return integer2.byteValue();
        }
        if((integer2 = (Integer)keyActionDefaults.get(integer)) != null)
        {
            return integer2.byteValue();
        } else
        {
            return 0;
        }
    }

    public static void clearInput()
    {
        pressedKeys = 0;
        heldKeys = 0;
        downKeys = 0;
        menuBufB = 0;
        menuBufC = 0;
    }

    private static void clearOnKey(int key)
    {
        // Clears all input state, but only while the given action is held.
        if((heldKeys & 1 << key) != 0)
        {
            pressedKeys = 0;
            heldKeys = 0;
            downKeys = 0;
            menuBufB = 0;
            menuBufC = 0;
        }
    }

    private static boolean isKeyHeld(int key)
    {
        return (heldKeys & 1 << key) != 0;
    }

    public static int nextPressedKey()
    {
        // Returns the lowest pressed action among 0..19, or -1.
        if(pressedKeys == 0)
        {
            return -1;
        }
        for(int i = 0; i < 20; i++)
        {
            if((pressedKeys & 1 << i) != 0)
            {
                return i;
            }
        }

        return -1;
    }

    static int      randomRange(int offset, int range)
    {
        // Equal bounds return range, avoiding a modulo by zero. When range is above offset the
        // result is offset plus 0..range-offset-1, so (3, 7) gives 3..6.
        if(range != offset)
        {
            int randomValue;
            if((randomValue = random.nextInt()) < 0)
            {
                randomValue = -randomValue;
            }
            return offset + randomValue % (range - offset);
        } else
        {
            return range;
        }
    }

    private static int      scaleAngle(int angle)
    {
        return angle * angleScale / 360;
    }

    private static int      cosineValue(int angle)
    {
        return sineValue(quarterTurn - angle);
    }

    // Looks up a quarter-wave table and mirrors it into the other quadrants
    private static int      sineValue(int offset)
    {
        // Folding the sign first makes sineValue(-a) equal sineValue(a).
        if(offset < 0)
        {
            offset = -offset;
        }
        // The mask wraps correctly only because fullTurn is a power of two. levelOffsets needs
        // quarterTurn + 1 entries (0..64).
        if ((offset &= fullTurn - 1) <= quarterTurn)
        {
            return levelOffsets[offset];
        }
        if (offset < halfTurn)
        {
            return -levelOffsets[halfTurn - offset];
        }
        if (offset <= perspectiveBase)
        {
            return -levelOffsets[offset - halfTurn];
        } else
        {
            return levelOffsets[fullTurn - offset];
        }
    }

    // Sorts sortIndex by the keys in sortKeys, one key per group of groupSize entries
    private static void quickSort(int initialLow, int initialHigh)
    {
        int tempHigh = initialHigh;
        int tempLow = initialLow;
        // The pivot is the first element. The scans move entries into the hole it leaves, and it
        // lands at tempLow where they meet.
        int tempIndex = sortIndex[initialLow];
        // Keys are read at sortIndex[i] * groupSize, so sortKeys must reach every listed index
        // times groupSize.
        int tempKey = sortKeys[tempIndex * groupSize];
        while(tempLow < tempHigh)
        {
            for(; sortKeys[sortIndex[tempHigh] * groupSize] >= tempKey && tempLow < tempHigh; tempHigh--) { }
            if(tempLow != tempHigh)
            {
                sortIndex[tempLow] = sortIndex[tempHigh];
                tempLow++;
            }
            for(; sortKeys[sortIndex[tempLow] * groupSize] <= tempKey && tempLow < tempHigh; tempLow++) { }
            if(tempLow != tempHigh)
            {
                sortIndex[tempHigh] = sortIndex[tempLow];
                tempHigh--;
            }
        }

        sortIndex[tempLow] = tempIndex;
        int savedLow = tempLow;
        int low = initialLow;
        int high = initialHigh;
        // Recursion depth grows with the range length when the input is already ordered.
        if(low < savedLow)
        {
            quickSort(low, savedLow - 1);
        }
        if(high > savedLow)
        {
            quickSort(savedLow + 1, high);
        }
    }

    private static int      fixedDivide(int dividend, int divisor)
    {
        // Rounds to nearest by keeping one extra fraction bit, adding 1 and shifting it off. For
        // example, fixedDivide(256, 360) = (131072 / 360 + 1) >> 1 = 365 >> 1 = 182.
        return (int)(((long)dividend << 8 << 1) / (long)divisor + 1L) >> 1;
    }

    private static int      fixedMultiply(int value)
    {
        // Multiplies by fixedScale (182), rounding via scaleBase / 2. For example, 90 gives (16380
        // + 128) >> 8 = 64, turning degrees into angle steps.
        return (int)((long)value * (long)fixedScale + (long)(scaleBase >> 1) >> 8);
    }

    static final int clampToZero(int value)
    {
        return Math.max(0, value);
    }

    static final int minOf(int first, int second)
    {
        return Math.min(first, second);
    }

    static void openResource(String filename)
    {
        // Asking for the name already open does nothing and keeps the stream position.
        if(currentResource != null && filename.compareTo(currentResource) == 0)
        {
            return;
        }
        closeStream();
        currentResource = filename;
        resourceStream = openStream(filename);
        // Header: two little-endian shorts, the total entry count and the file count, then each
        // file's first entry index.
        blockTableSize = (short)readShort();
        blockStarts = new short[blockCountTotal = (short)readShort()];
        for(int i = 0; i < blockCountTotal; i++)
        {
            blockStarts[i] = (short)readShort();
        }

        currentBlock = 0;
        loadBlock();
    }

    private static InputStream openStream(String s)
    {
        // Resolved through String's class, so a name without a leading "/" is looked up relative
        // to the java/lang package path.
        return s.getClass().getResourceAsStream(s);
    }

    private static void loadBlock()
    {
        int nLen;
        // Entry count of the current file is the next file's first index minus this one's, or the
        // total minus it for the last file. For example, starts {0, 10} with 25 entries give 10
        // and 15.
        if(currentBlock == blockCountTotal - 1)
        {
            nLen = blockTableSize - blockStarts[currentBlock];
        } else
        {
            nLen = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
        }
        // There is one offset more than entries, so each entry's length is the next offset minus
        // its own.
        blockOffsets = new int[nLen + 1];
        for (int i = 0; i < nLen + 1; i++)
        {
            blockOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
        }
    }

    private static void closeStream()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception _ex) { }
            resourceStream = null;
        }
        // The position is reset even when no stream was open, so counting restarts at zero on the
        // next open.
        streamPosition = 0;
        System.gc();
    }

    // Positions the stream at the given entry and returns its payload length
    private static int      seekBlock(int blockIndex)
    {
        int i;
        // Picks the last file whose first entry index is at or below blockIndex. Files after the
        // first are opened as "<name>.<n>".
        for(i = blockCountTotal - 1; i >= 0 && blockStarts[i] > blockIndex; i--) { }
        if(currentBlock != i)
        {
            currentBlock = i;
            closeStream();
            // Reopening file 0 goes through openResource so its header and offset table are read
            // again. currentResource is cleared first to get past the same-name check.
            if(currentBlock == 0)
            {
                String s = currentResource;
                currentResource = null;
                openResource(s);
            } else
            {
                resourceStream = openStream((new StringBuffer()).append(currentResource).append(".").append(currentBlock).toString());
                loadBlock();
            }
        } else
        if(resourceStream == null)
        {
            if(currentBlock == 0)
            {
                String s1 = currentResource;
                currentResource = null;
                openResource(s1);
            } else
            {
                resourceStream = openStream((new StringBuffer()).append(currentResource).append(".").append(currentBlock).toString());
            }
        }
        int offset;
        int length;
        // Offsets count from the start of the file, header and tables included, which is the
        // origin streamPosition restarts from after a reopen.
        offset = blockOffsets[blockIndex -= blockStarts[currentBlock]];
        length = blockOffsets[blockIndex + 1] - blockOffsets[blockIndex];
        if(streamPosition != offset)
        {
            // Streams only move forward, so a backward seek reopens the file and skips the whole
            // offset from zero.
            if(streamPosition > offset)
            {
                closeStream();
                if(currentBlock == 0)
                {
                    resourceStream = openStream(currentResource);
                } else
                {
                    resourceStream = openStream((new StringBuffer()).append(currentResource).append(".").append(currentBlock).toString());
                }
            } else
            {
                offset -= streamPosition;
            }
            skipBytes(offset);
        }
        compressedFlag = false;
        if(length > 0)
        {
            // The first byte of a non-empty entry is a flag: 127 or more marks it compressed and
            // the excess stays in dataFlag (130 gives 3). The returned length excludes this byte.
            if((dataFlag = readByte() & 0xff) >= 127)
            {
                dataFlag -= 127;
                compressedFlag = true;
            }
            length--;
        }
        return length;
    }

    static byte[] readCompressedBlock(int index)
    {
        int blockLength = seekBlock(index);
        byte data[] = null;
        // Any exception while decoding leaves data null.
        if(compressedFlag)
        {
            try
            {
                InputStream stream = resourceStream;
                // 13-byte LZMA header: properties, dictionary size, output size
                byte header[] = new byte[13];
                byte packed[] = new byte[blockLength - 13];
                readBytes(stream, header, 0, 13);
                readBytes(stream, packed, 0, blockLength - 13);
                int props[] = new int[5];
                for(int i = 0; i < 5; i++)
                {
                    props[i] = header[i] & 0xff;
                }
                // Only the low 4 of the 8 size bytes are read, little-endian; header bytes 1..4 go
                // unused.
                int outSize = 0;
                for(int i = 0; i < 4; i++)
                {
                    outSize += (header[i + 5] & 0xff) << (i << 3);
                }
                int propByte;
                // The properties byte packs (pb * 5 + lp) * 9 + lc. For example, 93 gives pb 2, lp
                // 0, lc 3 and a model of 1846 + (768 << 3) = 7990 entries.
                int posBits = (propByte = props[0]) / 45;
                int rest;
                int literalPosBits = (rest = propByte % 45) / 9;
                int literalContextBits = rest % 9;
                int probCount = 1846 + (768 << literalContextBits + literalPosBits);
                outputBuffer = new byte[outSize];
                probabilities = new short[probCount];
                // The model's byte size is passed as probCount << 1, which is exactly what
                // decompressLzma checks against.
                decompressLzma(probCount << 1, literalContextBits, literalPosBits, posBits, packed, outSize);
                // The model and input are released before gc, while the decoded output is kept.
                probabilities = null;
                inputBuffer2 = null;
                System.gc();
                streamPosition += blockLength;
                data = outputBuffer;
                outputBuffer = null;
            }
            catch(Exception _ex) { }
        } else
        {
            readFully(data = new byte[blockLength], 0, data.length);
        }
        return data;
    }

    private static void skipBytes(int i)
    {
        if(i == 0)
        {
            return;
        }
        if(skipBuffer == null)
        {
            skipBuffer = new byte[256];
        }
        while(i > 256)
        {
            readFully(skipBuffer, 0, 256);
            i -= 256;
        }
        if(i > 0)
        {
            readFully(skipBuffer, 0, i);
        }
    }

    private static int readByte()
    {
        int j = 0;
        try
        {
            j = resourceStream.read();
        }
        catch(Exception _ex) { }
        // The byte is counted even when read fails (0) or hits end of stream (-1), so
        // streamPosition tracks bytes requested, not received.
        streamPosition++;
        return j;
    }

    private static int readShort()
    {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte buffer[], int pos, int size)
    {
        int offset = 0;
        try
        {
            for(int remaining = size; remaining > 0;)
            {
                int count = resourceStream.read(buffer, offset, remaining);
                remaining -= count;
                offset += count;
            }

        }
        catch(Exception _ex) { }
        // Likewise credits the full size, whatever was actually read.
        streamPosition += size;
        return size;
    }

    private static Object readObject(int index)
    {
        seekBlock(index);
        bytesRead = 0;
        Object obj;
        if(compressedFlag)
        {
            byte data[] = readCompressedBlock(index);
            obj = readValue(new ByteArrayInputStream(data));
        } else
        {
            obj = readValue(resourceStream);
            // readValue counts into bytesRead instead of moving streamPosition, so the count is
            // added here. For compressed entries, readCompressedBlock advances the position
            // itself.
            streamPosition += bytesRead;
        }
        return obj;
    }

    static String getString(int idx)
    {
        // An index past the cache or a decoding failure yields "".
        if(idx < chunkCache.length)
        {
            try
            {
                return new String(chunkCache[idx], "UTF-8");
            }
            catch(Exception _ex) { }
        }
        return "";
    }

    private static int      nextInputByte()
    {
        // Past the end of input the decoder is fed 255 bytes rather than failing.
        if(inputPosition == inputLength)
        {
            return 255;
        } else
        {
            return inputBuffer2[inputPosition++] & 0xff;
        }
    }

    private static int      decodeBit(int i)
    {
        // Probabilities are 11-bit (0..2048) chances of a 0. A 0 raises the entry by 1/32 of its
        // gap to 2048 and a 1 lowers it by 1/32, so 1024 becomes 1056 after a 0.
        long bound = (rangeValue >> 11) * (long)probabilities[i];
        if(rangeCode < bound)
        {
            rangeValue = bound;
            probabilities[i] += 2048 - probabilities[i] >> 5;
            // Whenever range drops below 2^24, one more input byte is shifted in to keep 32 bits
            // of precision.
            if(rangeValue < 0x1000000L)
            {
                rangeCode = rangeCode << 8 | (long)nextInputByte();
                rangeValue <<= 8;
            }
            return 0;
        } else
        {
            rangeValue -= bound;
            rangeCode -= bound;
            probabilities[i] -= probabilities[i] >> 5;
            if(rangeValue < 0x1000000L)
            {
                rangeCode = rangeCode << 8 | (long)nextInputByte();
                rangeValue <<= 8;
            }
            return 1;
        }
    }

    private static int      decodeDirectBits(int probBase, int count)
    {
        // Bit-tree decode, most significant bit first. The running symbol doubles as the tree
        // index, so starting at 1 and subtracting 1 << count yields 0..2^count-1. With count 3 the
        // symbol ends at 8..15 and 0..7 is returned.
        int symbol = 1;
        for(int i = count; i > 0; i--)
        {
            symbol = (symbol << 1) + decodeBit(probBase + symbol);
        }

        return symbol - (1 << count);
    }

    private static int      decodeLength(int probBase, int posState)
    {
        int i;
        // Two choice bits split lengths into 0–7 and 8–15, each with an 8-entry tree per posState,
        // and 16–271 with one 256-leaf tree.
        if(decodeBit(probBase) == 0)
        {
            i = decodeDirectBits(probBase + 2 + (posState << 3), 3);
        } else
        if(decodeBit(probBase + 1) == 0)
        {
            i = 8 + decodeDirectBits(probBase + 130 + (posState << 3), 3);
        } else
        {
            i = 16 + decodeDirectBits(probBase + 258, 8);
        }
        return i;
    }

    private static int      decodeReversedBits(int probBase, int count)
    {
        // Same tree walk, but bits are placed least significant first.
        int index = 1;
        int result = 0;
        for(int i = 0; i < count; i++)
        {
            int bit = decodeBit(probBase + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }

        return result;
    }

    // LZMA decoder writing into outputBuffer, using probabilities as the model
    private static void decompressLzma(int probBytes, int literalContextBits, int literalPosBits, int posBits, byte input[], int outSize)
    {
        int inputSize = input.length;
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        short probs[] = probabilities;
        int state = 0;
        int afterMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // A model smaller than these parameters need returns at once, leaving outputBuffer as
        // allocated.
        if(probBytes < probCount << 1)
        {
            return;
        }
        for(int i = 0; i < probCount; i++)
        {
            probs[i] = 1024;
        }

        inputBuffer2 = input;
        inputLength = inputSize;
        inputPosition = 0;
        rangeCode = 0L;
        rangeValue = 0xffffffffL;
        // The first five input bytes prime the 32-bit code value before any bit is decoded.
        for(int i = 0; i < 5; i++)
        {
            rangeCode = rangeCode << 8 | (long)nextInputByte();
        }

        // Decoding ends on the output size alone; no end marker is checked.
        while(outPos < outSize)
        {
            int posState = outPos & posMask;
            // Model layout for the indexes below: 0 match flag, 192/204/216/228 rep choices, 240
            // short-rep flag, 432 distance slots, 688 and 802 distance bits, 818 and 1332 length
            // coders, 1846 literals.
            if(decodeBit(0 + (state << 4) + posState) == 0)
            {
                // Literal context: the low literalPosBits of the position and the top
                // literalContextBits of the previous byte pick one 768-entry table. For example,
                // with 3 context bits, 0 position bits and previous byte 0xE5 this gives table 7,
                // base 1846 + 5376.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
                if(state < 4)
                {
                    state = 0;
                } else
                if(state < 10)
                {
                    state -= 3;
                } else
                {
                    state -= 6;
                }
                // Right after a match or rep, the literal is coded against the byte at distance
                // rep0. Once a decoded bit differs from that byte, the rest falls back to the
                // plain tree.
                if(afterMatch != 0)
                {
                    byte matchByte = outputBuffer[outPos - rep0];
                    int symbol = 1;
                    do
                    {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                        symbol = symbol << 1 | bit;
                        if(matchBit != bit)
                        {
                            for(; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) { }
                            break;
                        }
                    } while(symbol < 256);
                    prevByte = symbol & 0xff;
                    afterMatch = 0;
                } else
                {
                    int symbol = 1;
                    while((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) { }
                    prevByte = symbol & 0xff;
                }
                outputBuffer[outPos++] = (byte)prevByte;
                continue;
            }
            afterMatch = 1;
            int length;
            if(decodeBit(state + 192) == 1)
            {
                if(decodeBit(state + 204) == 0)
                {
                    if(decodeBit(240 + (state << 4) + posState) == 0)
                    {
                        // single byte repeated from the last distance
                        state = state < 7 ? 9 : 11;
                        prevByte = outputBuffer[outPos - rep0] & 0xff;
                        outputBuffer[outPos++] = (byte)prevByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(state + 216) == 0)
                    {
                        // Using rep1, rep2 or rep3 moves that distance to the front and shifts the
                        // ones before it down one place.
                        distance = rep1;
                    } else
                    {
                        if(decodeBit(state + 228) == 0)
                        {
                            distance = rep2;
                        } else
                        {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                length = decodeLength(818, posState);
                int posSlot;
                // The distance slot is chosen with the coded length capped at 3, so lengths 2, 3,
                // 4 and "5 or more" each get 64 probabilities.
                if((posSlot = decodeDirectBits(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4)
                {
                    // Slots 4 and up give a base and a count of extra bits. For example, slot 9
                    // has 3 extra bits and base (2|1)<<3 = 24, so distances 24..31.
                    int directBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << directBits;
                    if(posSlot < 14)
                    {
                        rep0 = base + decodeReversedBits(base + 688 - posSlot - 1, directBits);
                    } else
                    {
                        // Large slots take all but the last 4 extra bits straight from the range
                        // coder without a model, then 4 modelled bits at 802.
                        directBits -= 4;
                        long rangeValueLocal = rangeValue;
                        long rangeCodeLocal = rangeCode;
                        int reverse = 0;
                        for (; directBits > 0; directBits--)
                        {
                            rangeValueLocal >>= 1;
                            reverse <<= 1;
                            if (rangeCodeLocal >= rangeValueLocal)
                            {
                                rangeCodeLocal -= rangeValueLocal;
                                reverse |= 1;
                            }
                            if (rangeValueLocal < 0x1000000L)
                            {
                                rangeValueLocal <<= 8;
                                rangeCodeLocal = rangeCodeLocal << 8 | (long)nextInputByte();
                            }
                        }
                        rangeValue = rangeValueLocal;
                        rangeCode = rangeCodeLocal;
                        rep0 = base + (reverse << 4) + decodeReversedBits(802, 4);
                    }
                } else
                {
                    rep0 = posSlot;
                }
                // Distances are kept one above the decoded value, so outPos - rep0 indexes the
                // source byte directly.
                rep0++;
            }
            // Coded lengths 0..271 map to 2..273. The copy stops at outSize even if the length
            // runs further. A distance reaching before the start of the output throws, which
            // readCompressedBlock turns into a null result.
            length += 2;
            do
            {
                prevByte = outputBuffer[outPos - rep0] & 0xff;
                outputBuffer[outPos++] = (byte)prevByte;
            } while(--length > 0 && outPos < outSize);
        }
    }

    static final int getScreenWidth()
    {
        return canvasWidth;
    }

    static final int getScreenHeight()
    {
        return canvasHeight;
    }

    static final void runGc()
    {
        System.gc();
    }

    static final void setColor(int colorRgb)
    {
        graphics.setColor(colorRgb);
    }

    static final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    static final void drawLine(int startX, int startY, int endX, int endY)
    {
        graphics.drawLine(startX, startY, endX, endY);
    }

    static final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    private static void drawImage(Image img, int x, int y)
    {
        try
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4). Drawing failures are ignored.
            graphics.drawImage(img, x, y, 20);
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    private static void fillTriangle(int xPoint1, int yPoint1, int xPoint2, int yPoint2, int xPoint3, int yPoint3)
    {
        graphics.fillTriangle(xPoint1, yPoint1, xPoint2, yPoint2, xPoint3, yPoint3);
    }

    static final boolean platformRequest(String url)
    {
        try
        {
            return midlet.platformRequest(url);
        }
        catch(Exception exception)
        {
            (new StringBuffer()).append("PlatformRequest.Failed with url ").append(url).append(" with exception ").append(exception.getMessage());
        }
        // Any exception reports false.
        return false;
    }

    static void copyArray(Object src, Object dest)
    {
        // Always copies exactly 20 elements from index 0, so both arrays need at least that many
        // and compatible element types.
        System.arraycopy(src, 0, dest, 0, 20);
    }

    // Reads a typed value: low 3 bits give the kind, bit 3 a 16-bit count, high nibble the element size or depth
    private static Object readValue(InputStream inputStream)
    {
        // Any exception leaves the result null.
        Object value = null;
        try
        {
            int header;
            int subType = (header = readUnsignedByte(inputStream)) >> 4;
            int kind = header & 7;
            int count;
            if((header & 8) != 0)
            {
                count = readUnsignedShort(inputStream);
            } else
            {
                count = readUnsignedByte(inputStream);
            }
            switch(kind)
            {
            // Kind 0 is a byte array, 1 a short array and 2 an int array. subType picks the stored
            // width: 0 signed bytes, 1 signed 16-bit, anything higher 32-bit for ints. For
            // example, 0x1A means ints stored as shorts with a 16-bit count.
            case 0:
                byte bytes[] = new byte[count];
                for(int k = 0; k < count; k++)
                {
                    bytes[k] = (byte)readUnsignedByte(inputStream);
                }

                value = bytes;
                break;

            case 1:
                short shorts[] = new short[count];
                if(subType == 0)
                {
                    for(int k = 0; k < count; k++)
                    {
                        // Stored bytes are sign-extended, so 0xFF reads as -1.
                        shorts[k] = (byte)readUnsignedByte(inputStream);
                    }

                } else
                {
                    for(int k = 0; k < count; k++)
                    {
                        shorts[k] = (short)readUnsignedShort(inputStream);
                    }

                }
                value = shorts;
                break;

            case 2:
                int ints[] = new int[count];
                if(subType == 0)
                {
                    for(int k = 0; k < count; k++)
                    {
                        ints[k] = (byte)readUnsignedByte(inputStream);
                    }

                } else
                if(subType == 1)
                {
                    for(int k = 0; k < count; k++)
                    {
                        ints[k] = (short)readUnsignedShort(inputStream);
                    }

                } else
                {
                    for(int k = 0; k < count; k++)
                    {
                        ints[k] = readInt(inputStream);
                    }

                }
                value = ints;
                break;

            default:
                Object items[];
                // Kinds 3..7 are nested arrays. kind & 3 picks byte, short or int elements (3 is
                // also int). subType 2 makes a 2-D array and anything else 3-D, each element read
                // recursively.
                switch(kind & 3)
                {
                case 0:
                    if(subType == 2)
                    {
                        items = new byte[count][];
                    } else
                    {
                        items = new byte[count][][];
                    }
                    break;

                case 1:
                    if(subType == 2)
                    {
                        items = new short[count][];
                    } else
                    {
                        items = new short[count][][];
                    }
                    break;

                default:
                    if(subType == 2)
                    {
                        items = new int[count][];
                    } else
                    {
                        items = new int[count][][];
                    }
                    break;
                }
                for(int k = 0; k < count; k++)
                {
                    items[k] = readValue(inputStream);
                }

                value = items;
                break;
            }
        }
        catch(Exception _ex) { }
        return value;
    }

    private static int readUnsignedByte(InputStream inputstream)
        throws IOException
    {
        int i;
        // Only bytes actually read are counted; end of stream returns -1 uncounted.
        if((i = inputstream.read()) >= 0)
        {
            bytesRead++;
        }
        return i;
    }

    private static int readUnsignedShort(InputStream inputstream)
        throws IOException
    {
        return readUnsignedByte(inputstream) & 0xff | (readUnsignedByte(inputstream) & 0xff) << 8;
    }

    private static int readInt(InputStream inputStream)
        throws IOException
    {
        return readUnsignedByte(inputStream) & 0xff | (readUnsignedByte(inputStream) & 0xff) << 8 | (readUnsignedByte(inputStream) & 0xff) << 16 | (readUnsignedByte(inputStream) & 0xff) << 24;
    }
}
