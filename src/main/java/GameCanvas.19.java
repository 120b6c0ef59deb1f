import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    static int frameCount;

    static int selectedIndex;

    private static String statusText2;

    private static GameObject[] cardEntities;

    static int blockIndex;

    private static int animTimer;

    private static int cacheState;

    private static int animTick;

    private static int currentLevel;

    public static final char[] alphabet;

    static String[][] stringTable;

    static final char[][] glyphTable;

    public static Graphics graphics = null;

    private static InputStream resourceStream;
    private static boolean compressedFlag;
    private static int bytesRead = 0;
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] strings;
    private static RecordStore recordStore;

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int remaining = length;
        int position = offset;
        int bytes;

        try
        {
            while (remaining > 0)
            {
                bytes = stream.read(buffer, position, remaining);
                remaining -= bytes;
                position += bytes;
            }
        }
        catch (Exception exception)
        {
        }

        bytesRead += length;

        return length;
    }

    // Layout: string count, then the end offset of each string, then the packed string bytes.
    private static int readStringTable(InputStream stream)
    {
        try
        {
            stringCount = readInt(stream);
            stringOffsets = new int[stringCount + 1];

            // Slot 0 stays 0 so string i always spans stringOffsets[i] to stringOffsets[i + 1].
            for (int i = 1; i < stringCount + 1; i++)
            {
                stringOffsets[i] = readInt(stream);
            }

            stringData = new byte[stringOffsets[stringCount]];

            readFully(stream, stringData, 0, stringData.length);
        }
        catch (Exception exception)
        {
        }

        // The count int plus one end offset per string makes stringCount + 1 four-byte ints before
        // the data, so 3 strings with 20 data bytes return 16 + 20 = 36.
        return (stringCount + 1 << 2) + stringData.length;
    }

    private static void loadStringSet(String name, int offset)
    {
        // Drops the previous set before loading, so stringCount never describes old data.
        clearStrings();
        openResource(name);
        seekBlock(offset);

        // Compressed blocks are inflated into memory first and parsed from there.
        if (compressedFlag)
        {
            byte[] data = readCompressedBlock(offset);
            InputStream stream = new ByteArrayInputStream(data);
            readStringTable(stream);
        }
        else
        {
            readStringTable(resourceStream);
        }

        closeStream();
        cacheStrings();
    }

    static String getString2(int index)
    {
        // Once cacheStrings has run, lookups come only from the decoded array.
        if (strings != null)
        {
            return strings[index];
        }

        try
        {
            int length;

            // An empty entry comes back as null, not as an empty string.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0)
            {
                return null;
            }

            return new String(stringData, stringOffsets[index], length, encoding);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    private static void cacheStrings()
    {
        // Every string is decoded while strings is still null, so getString2 reads the raw offsets
        // and bytes; only after that are the raw buffers dropped.
        String[] table = new String[stringCount];

        for (int i = 0; i < stringCount; i++)
        {
            table[i] = getString2(i);
        }

        strings = table;
        stringOffsets = null;
        stringData = null;
        System.gc();
    }

    private static void clearStrings()
    {
        if (strings != null)
        {
            for (int i = 0; i < stringCount; i++)
            {
                strings[i] = null;
            }

            strings = null;
        }

        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }

        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException exception)
        {
        }

        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name)
    {
        byte[] data = null;

        try
        {
            openStore(name);

            // Only record ID 1 is used; an empty store yields null.
            if (recordStore.getNumRecords() > 0)
            {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException exception)
        {
            data = null;
        }

        closeStore();

        return data;
    }

    static void saveRecord(String name, byte[] data)
    {
        try
        {
            openStore(name);

            // Overwrites record 1 when it exists, otherwise adds it as the first record.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException exception)
        {
        }

        // The store is closed even when opening or writing failed.
        closeStore();
    }

}
