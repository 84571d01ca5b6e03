/*
 * Persists game state in two MIDP record stores, and also holds fixed lookup tables and a
 * per-instance random generator. loadGame must run before any save. It sets versionKey from the
 * app's version property and restores the 64-byte settings buffer and its 13 slot values when the
 * stored version matches. It then restores screen state, money and start time from the second
 * store. saveGame packs slotValues into saveBuffer, rewrites record 1 of both stores, and writes
 * screen state, money and startTime in the order restoreGame reads them back. The remaining static
 * helpers do 16.16 fixed-point arithmetic and measure elapsed time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameStore implements UnitTable
{
    /**
     * The 64 bytes stored after versionKey in the settings record. Byte 1 selects getSpeedFactor,
     * clearProgress zeroes bytes 5 to 11, and bytes 12 to 63 hold the 13 slot values, four bytes
     * each.
     */
    private static byte[] saveBuffer = {
        -1, (byte)20, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
        (byte)0, (byte)0, (byte)0, (byte)0
    };
    /**
     * Thirteen ints copied into saveBuffer by packStatistics and back out by unpackStatistics;
     * between saves this array is the working copy.
     */
    static int slotValues[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0
    };
    /**
     * Set by loadGame; writeRecord writes it ahead of saveBuffer, so it must be set before any
     * save, and its length decides how many prefix bytes loadGame reads back.
     */
    static byte versionKey[] = null;

    public static boolean soundOn = false;
    /**
     * Epoch milliseconds used by elapsedSeconds, persisted after money in the game record.
     */
    public static long startTime = 0L;
    /**
     * Starting balance, replaced by restoreGame when a saved game is loaded.
     */
    public static int money = 300;
    public static boolean moreGames = false;
    static long currentTime;
    /**
     * The 48-bit state of this instance's generator, and the only non-static field.
     */
    private long seed;
    public static final long rareSpecies[] = {
        313667234042880L, 314740942179841L, 315827518376706L, 316922701351427L, 318000721298692L, 319134558981381L, 320208317646598L
    };
    /**
     * Ten-entry parallel tables: one index picks matching entries in barCapX, barCapY, widthTable,
     * heightTable, barFillX, barFillY, barFilled and reservedFlags.
     */
    public static final int barCapX[] = {
        9, 74, 52, 61, 44, 74, 0, 10, 20, 70
    };
    public static final int barCapY[] = {
        115, 78, 123, 123, 104, 78, 115, 149, 147, 95
    };
    public static final int widthTable[] = {
        5, 4, 5, 4, 4, 4, 4, 5, 4, 6
    };
    public static final int heightTable[] = {
        20, 17, 12, 12, 11, 17, 20, 14, 17, 14
    };
    public static final int barFillX[] = {
        9, 29, 149, 149, 52, 29, 19, 0, 28, 71
    };
    public static final int barFillY[] = {
        115, 116, 114, 114, 104, 116, 115, 149, 147, 95
    };
    public static final byte barFilled[] = {
        1, 0, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static final byte reservedFlags[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Six-entry parallel tables indexed together: stepCounts, pitchOffsets, durationTable and
     * volumeTable.
     */
    public static final int stepCounts[] = {
        157, 0, 0, 0, 159, 20
    };
    public static final int pitchOffsets[] = {
        0, 78, 112, 92, 83, 135
    };
    public static final int durationTable[] = {
        9, 44, 44, 44, 7, 10
    };
    public static final int volumeTable[] = {
        83, 14, 3, 20, 70, 12
    };
    public static final int tabIconX[] = {
        41, 47, 53
    };
    public static final int tabIconY[] = {
        135, 135, 135
    };
    /**
     * Fifteen-entry parallel tables used with decorX, decorBottom and decorFromLeft; index 8 holds
     * -1 in the source, size and bottom tables, and index 3 also has a bottom of -1.
     */
    public static final int decorSrcX[] = {
        147, 146, 151, 83, 113, 136, 125, 127, -1, 56, 
        84, 103, 52, 56, 0
    };
    public static final int decorSrcY[] = {
        19, 0, 89, 43, 44, 54, 0, 126, -1, 0, 
        0, 0, 53, 18, 0
    };
    public static final int decorWidths[] = {
        8, 6, 8, 15, 23, 17, 20, 27, -1, 28, 
        19, 22, 30, 27, 56
    };
    public static final int decorHeights[] = {
        24, 18, 13, 34, 34, 24, 22, 38, -1, 18, 
        43, 40, 24, 35, 50
    };
    public static final int meterX[] = {
        72, 72, 72, 72, 72
    };
    public static final int meterY[] = {
        151, 145, 157, 133, 139
    };
    /**
     * Six-entry parallel animation tables; frameCounts is 11 and frameRates is 12 for every entry.
     */
    public static final int animationFrames[] = {
        49, 30, 38, 60, 61, 70
    };
    public static final int animationDelays[] = {
        151, 135, 151, 151, 139, 121
    };
    public static final int frameCounts[] = {
        11, 11, 11, 11, 11, 11
    };
    public static final int frameRates[] = {
        12, 12, 12, 12, 12, 12
    };
    /**
     * Twenty-one entries each, matching colorCodes, shadeCodes, shiftTable and the kerning tables
     * by index; scoreSlots and bonusSlots start all zero.
     */
    static final int defaultScores[] = {
        54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
        54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
        54
    };
    static final int scoreSlots[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0
    };
    static final int bonusSlots[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0
    };
    static final int colorCodes[] = {
        244, 244, 244, 244, 244, 244, 244, 228, 244, 228, 
        254, 228, 228, 254, 254, 244, 228, 228, 228, 244, 
        254
    };
    static final int shadeCodes[] = {
        10, 10, 10, 10, 10, 10, 10, 16, 10, 16, 
        16, 16, 16, 16, 16, 10, 16, 16, 16, 10, 
        16
    };
    static final int sizeClasses[] = {
        54, 54, 54
    };
    static final int offsetClasses[] = {
        143, 149, 155
    };
    static final byte glyphBits[][] = {
        new byte[0], new byte[] {
            5, 6, 4, 6, 5, 6, 6, 8, 5, 4, 
            9, 11, 6, 7, 7, 6, 6, 5, 5, 4, 
            6
        }, new byte[] {
            8, 10, 8, 9, 10, 10, 9, 14, 11, 9, 
            16, 18, 11, 12, 13, 11, 10, 10, 10, 7, 
            12
        }
    };
    /**
     * Each row is the running sum of the matching glyphBits row: row 1 starts 0, 5, 11 because its
     * first widths are 5 and 6. Row 0 is empty in both tables.
     */
    static final short glyphOffsets[][] = {
        new short[0], new short[] {
            0, 5, 11, 15, 21, 26, 32, 38, 46, 51, 
            55, 64, 75, 81, 88, 95, 101, 107, 112, 117, 
            121
        }, new short[] {
            0, 8, 18, 26, 35, 45, 55, 64, 78, 89, 
            98, 114, 132, 143, 155, 168, 179, 189, 199, 209, 
            216
        }
    };
    /**
     * Shares 21 indexes with advanceTable and baselineTable; index 19 is 0 in all three.
     */
    static final short kerningTable[] = {
        0, 16, 30, 45, 58, 75, 90, 104, 118, 135, 
        149, 163, 181, 194, 208, 225, 239, 161, 178, 0, 
        192
    };
    static final short advanceTable[] = {
        16, 14, 15, 13, 17, 15, 14, 14, 17, 14, 
        14, 18, 13, 14, 17, 14, 16, 17, 14, 0, 
        18
    };
    static final short baselineTable[] = {
        84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 
        84, 84, 84, 84, 84, 84, 84, 54, 54, 0, 
        54
    };
    /**
     * Four 27-entry parallel sound tables; index 25 is -1 in every one of them.
     */
    public static final int soundIds[] = {
        142, 135, 98, 82, 126, 91, 104, 83, 107, 143, 
        94, 115, 135, 94, 129, 126, 113, 83, 140, 137, 
        117, 124, 106, 118, 83, -1, 102
    };
    public static final int soundPriorities[] = {
        78, 114, 90, 114, 78, 115, 102, 102, 90, 114, 
        90, 102, 78, 102, 90, 102, 114, 90, 92, 102, 
        78, 114, 78, 90, 78, -1, 114
    };
    public static final int soundLengths[] = {
        9, 8, 9, 9, 9, 11, 11, 11, 11, 6, 
        4, 11, 7, 10, 11, 11, 11, 11, 11, 11, 
        9, 11, 11, 11, 23, -1, 11
    };
    public static final int soundGains[] = {
        12, 12, 12, 12, 12, 11, 10, 11, 12, 12, 
        12, 8, 12, 12, 12, 12, 12, 12, 10, 12, 
        12, 12, 12, 12, 12, -1, 12
    };
    public static final int useFrameHeights[] = {
        8, 12, 12, 7
    };
    public static final int menuColumns[] = {
        83, 83, 83, 83
    };
    public static final int useFrameY[] = {
        126, 134, 146, 158
    };
    public static final int useFrameX[] = {
        83, 88, 94, 100, 107, 115
    };
    public static final int messageTexts[] = {
        65536, 196610, 327684, 458758, 589832, 720906, 851980, 983054, 1114128, 1245202, 
        1376276, 1507350, 1638424, 1769498, 1900572, 2031646, 2162720, 2293794, 2424868, 2555942, 
        2687016, 2818090, 2949164, 3080238, 3211312, 3342386, 3473460, 3604534, 3735608, 3866682, 
        3997756, 4128830, 4259904, 4390978, 5701718, 4522052, 4653126, 4718662, 4784198, 4849734, 
        4915270, 4980806, 5046342, 5177422, 5308496, 5439570, 5570644, 10027160, 10092696, 10158232, 
        10289308, 10420382, 10551456, 10682530, 10813604
    };
    static final byte shiftTable[] = {
        6, 5, 5, 5, 5, 5, 5, 3, 5, 5, 
        4, 0, 4, 4, 4, 4, 5, 4, 5, 5, 
        4
    };
    public static final int useFrameWidths[] = {
        5, 6, 6, 7, 8, 12
    };
    public static final int decorX[] = {
        0, 130, 0, 0, 45, 33, 61, 74, 0, 30, 
        19, 24, 106, 107, 99
    };
    public static final int decorBottom[] = {
        105, 105, 65, -1, 96, 96, 96, 96, -1, 115, 
        115, 115, 115, 115, 115
    };
    public static final boolean decorFromLeft[] = {
        true, false, true, false, true, true, true, true, false, false, 
        false, false, true, true, true
    };
    /**
     * Eighteen grid positions: four columns per row at y 9, 28, 47 and 66, then two at y 85 in the
     * outer columns.
     */
    public static final int cellX[] = {
        16, 48, 81, 113, 16, 48, 81, 113, 16, 48, 
        81, 113, 16, 48, 81, 113, 16, 113
    };
    public static final int cellY[] = {
        9, 9, 9, 9, 28, 28, 28, 28, 47, 47, 
        47, 47, 66, 66, 66, 66, 85, 85
    };

    public static final int faceX[] = {
        136, 125, 125, 147, 136, 148
    };
    public static final int faceY[] = {
        34, 33, 22, 43, 22, 102
    };
    public static final int faceWidths[] = {
        11, 11, 11, 10, 11, 8
    };

    /**
     * Only the generator is per instance; everything else in the class is static.
     */
    public GameStore(long seed)
    {
        seedRandom(seed);
    }

    public static byte[] loadGame()
    {
        MIDlet midlet = GameMidlet.instance;
        // Only the presence of the property matters; its value is ignored.
        if (midlet.getAppProperty("More-Games") != null)
            moreGames = true;
        // Serves as the default return value and as the one-byte placeholder record for an empty
        // game store.
        byte buffer[] = {
            0
        };
        versionKey = ByteHasher.toBytes(midlet.getAppProperty("MIDlet-Version"));
        // Sized from versionKey so the read below takes the prefix that writeRecord wrote.
        byte storedVersion[] = new byte[versionKey.length];
        boolean versionMismatch = false;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("ObrFishTycoonDat", true);
            if (recordstore.getNumRecords() == 0)
            {
                // First run: stores versionKey plus the default saveBuffer as a new record.
                writeRecord(recordstore, false);
            } else
            {
                byte record[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                datainputstream.read(storedVersion);
                // Matching versions restore settings. Otherwise saveBuffer keeps its defaults and
                // the game record is not loaded either.
                if (ByteHasher.decode(storedVersion).equals(ByteHasher.decode(versionKey)))
                {
                    datainputstream.read(saveBuffer);
                    unpackStatistics();
                } else
                {
                    versionMismatch = true;
                }
            }
            recordstore.closeRecordStore();
            RecordStore recordstore1 = RecordStore.openRecordStore("ObrFishTycoonGame", true);
            // Creating record 1 here lets saveGame later call setRecord(1, ...), which needs that
            // record to exist.
            if (recordstore1.getNumRecords() == 0)
                recordstore1.addRecord(buffer, 0, buffer.length);
            else
            if (!versionMismatch)
            {
                // The caller receives these raw bytes as well as the restored state.
                buffer = recordstore1.getRecord(1);
                restoreGame(buffer);
            }
            recordstore1.closeRecordStore();
        }
        catch(Exception recordstoreexception) { }
        return buffer;
    }

    public static void saveGame()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("ObrFishTycoonDat", true);
            // Packing first puts the current slotValues into saveBuffer before writeRecord copies
            // it.
            packStatistics();
            writeRecord(recordstore, true);
            recordstore.closeRecordStore();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The write order of screen, money and startTime must match the read order in
            // restoreGame.
            GameMidlet.instance.canvas.screen.save(dataoutputstream);
            dataoutputstream.writeInt(money);
            dataoutputstream.writeLong(startTime);
            byte buf[] = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
            RecordStore recordstore1 = RecordStore.openRecordStore("ObrFishTycoonGame", true);
            recordstore1.setRecord(1, buf, 0, buf.length);
            recordstore1.closeRecordStore();
        }
        catch(Exception recordstoreexception) { }
    }

    /**
     * With flag false a new record is added to an empty store; with flag true record 1 is
     * overwritten. The record is the versionKey bytes followed by all 64 saveBuffer bytes.
     */
    private static void writeRecord(RecordStore recordstore, boolean flag)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.write(versionKey);
            dataoutputstream.write(saveBuffer);
            byte buf[] = bytearrayoutputstream.toByteArray();
            if (!flag)
            {
                recordstore.addRecord(buf, 0, buf.length);
            } else
            {
                recordstore.setRecord(1, buf, 0, buf.length);
            }
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception recordstoreexception) { }
    }

    public static int readSaveByte(int index)
    {
        // Returns the signed byte, so a stored 0xFF, as at index 0 initially, reads as -1.
        return saveBuffer[index];
    }

    public static void writeSaveByte(int value, int index)
    {
        // Keeps only the low eight bits, so 300 is stored as 44.
        saveBuffer[index] = (byte)value;
    }

    public static void restoreGame(byte[] buffer)
    {
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        try
        {
            // A null buffer leaves money and startTime unchanged.
            if (buffer != null)
            {
                bytearrayinputstream = new ByteArrayInputStream(buffer);
                datainputstream = new DataInputStream(bytearrayinputstream);
                GameMidlet.instance.canvas.screen.load(datainputstream);
                money = datainputstream.readInt();
                startTime = datainputstream.readLong();
            }
            if (bytearrayinputstream != null)
                bytearrayinputstream.close();
            if (datainputstream != null)
                datainputstream.close();
        }
        catch(Exception exception) { }
    }

    public static long elapsedSeconds()
    {
        currentTime = System.currentTimeMillis();
        // If the clock is behind startTime, startTime moves up so the result is zero rather than
        // negative.
        if (currentTime < startTime)
            startTime = currentTime;
        // Integer division truncates: a start of 1000 ms and a current time of 4500 ms give 3.
        return (currentTime - startTime) / 1000L;
    }

    // Stores each slot value as four little-endian bytes in the save buffer.
    private static void packStatistics()
    {
        // The offset grows by 3 while i grows by 1, so slot i starts at 12 + 4*i. Slot 0 fills
        // bytes 12 to 15, slot 1 fills 16 to 19, and slot 12 fills 60 to 63, the end of the
        // buffer. Negative values are skipped and leave the earlier bytes in place.
        int offset = 4;
        for (int i = 0; i < slotValues.length; i++)
        {
            int value = slotValues[i];
            if (value >= 0)
            {
                saveBuffer[8 + i + offset] = (byte)(value & 0xFF);
                saveBuffer[8 + i + 1 + offset] = (byte)(value >> 8 & 0xFF);
                saveBuffer[8 + i + 2 + offset] = (byte)(value >> 16 & 0xFF);
                saveBuffer[8 + i + 3 + offset] = (byte)(value >> 24 & 0xFF);
            }
            offset += 3;
        }
    }

    /**
     * Reverses packStatistics with the same 12 + 4*i layout. Masking each byte with 0xFF stops
     * sign extension, so bytes 0x2C, 0x01, 0, 0 give 300.
     */
    public static void unpackStatistics()
    {
        int offset = 4;
        for (int i = 0; i < slotValues.length; i++)
        {
            slotValues[i] = saveBuffer[8 + i + 0 + offset] & 0xFF | (saveBuffer[8 + i + 1 + offset] & 0xFF) << 8 | (saveBuffer[8 + i + 2 + offset] & 0xFF) << 16 | (saveBuffer[8 + i + 3 + offset] & 0xFF) << 24;
            offset += 3;
        }
    }

    public static int getSpeedFactor()
    {
        // Byte 1 starts as 20, which falls through to the default of 10; 21, 19 and 22 give 5, 15
        // and 10000.
        int val = readSaveByte(1);
        switch (val)
        {
        case 21:
            return 5;

        case 19:
            return 15;

        case 22:
            return 10000;
        }
        return 10;
    }

    public static void clearProgress()
    {
        // Zeroes bytes 5 to 11 of saveBuffer directly, but the cleared slotValues reach the buffer
        // only at the next packStatistics.
        for (int i = 0; i < 7; i++)
            writeSaveByte(0, 5 + i);

        for (int i = 0; i < slotValues.length; i++)
            slotValues[i] = 0;

    }

    // 16.16 fixed-point multiplication.
    public static int multiplyFixed(int a, int b)
    {
        // Widening to long keeps the full product before the shift: 1.0 times 1.0 is 65536 * 65536
        // >> 16 = 65536.
        return (int)((long)a * b >> 16);
    }

    // 16.16 fixed-point division.
    public static int divideFixed(int a, int b)
    {
        // Shifting left 32, dividing, then shifting right 16 keeps 16 fraction bits: 65536 /
        // 131072 gives (2^48 / 2^17) >> 16 = 32768, which is 0.5. A b of 0 throws
        // ArithmeticException.
        return (int)((((long)a << 32) / b) >> 16);
    }

    public void seedRandom(long val)
    {
        // The same scrambling java.util.Random applies to its seed, masked to 48 bits.
        seed = (val ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    // 48-bit linear congruential generator, same constants as java.util.Random.
    public int next(int bits)
    {
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        // The subtraction binds before the shift, so the result is the top bits of the 48-bit
        // state; next(31) lies in 0 to 2^31 - 1.
        return (int)(seed >>> 48 - bits);
    }

    public int nextInt(int bound)
    {
        // A power-of-two bound uses the high bits, which are better mixed than the low ones in
        // this generator: bound 8 returns next(31) >> 28, in 0 to 7. A bound of 0 also passes this
        // test and returns 0.
        if ((bound & -bound) == bound)
            return (int)((bound * (long)next(31)) >> 31);
        int bits;
        int val;
        do
        {
            bits = next(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

}
