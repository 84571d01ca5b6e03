/*
 * Holds one creature's state as nine integer stats plus a seed and an elapsed time, and derives
 * its placement, sprite lookups and name from them. Stat 0 is age, with thresholds 6 and 20
 * choosing among three sets of sprite and size values. Stats 6 and 7 are clamped to 0..100; slot 5
 * is written both by setup and by setCell, and slot 8 packs four bytes. The creature counts as
 * alive only while stat 6 is positive and seed is non-negative. Position and velocity are not
 * saved, so load calls spawn to place the body again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Tank extends BaseUnit
{

	public long	elapsed;

	public long	seed			= -1;

	public int[]	stats			= new int[9];


	public Tank(GameStore store)
	{
		super(store);
		setup(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
		// setup stored 0 in seed, so it is reset to -1 to mark the new object as not alive.
		seed = -1;
	}

	public void spawn()
	{
		int i = store.next(16);
		int dirX = store.nextInt(2) == 0 ? -1 : 1;
		int dirY = store.nextInt(2) == 0 ? -1 : 1;

		if (!isAlive())
		{
			// Positions are fixed point with 16 fraction bits. A dead creature sits at row 77
			// minus a small random amount with a slow fixed speed; a live one gets a random row
			// and a faster speed jittered by i.
			initBody(store.nextInt(104) << 16, (77 - store.nextInt(5)) << 16, 0xd8000, 0x90000, 1500 * dirX, 800 * dirY);
		}
		else
		{
			initBody(store.nextInt(104) << 16, store.nextInt(78) << 16, 0xd8000, 0x90000, (20000 + i) * dirX, (6380 + i) * dirY);
		}
	}

	public void setup(int x, int y, int dirX, int dirY, int body, int pattern, int age, int health, int food, int condition, int partner, int dueWeek,
			int parents, long lastUpdate)
	{
		int i = -32768 + store.next(16);
		initBody(x, y, 0xd8000, 0x90000, (20000 + i) * dirX, (6380 + i) * dirY);
		stats[1] = body;
		stats[2] = pattern;
		stats[0] = age;
		stats[6] = health;
		stats[7] = food;
		stats[5] = partner;
		stats[3] = dueWeek;
		stats[8] = parents;
		stats[4] = condition;
		seed = lastUpdate;
		elapsed = 0;
	}

	public void spawnAt(int body1, int pattern1, int body2, int pattern2, int age)
	{
		int x = store.nextInt(104) << 16;
		int y = (77 - store.nextInt(19)) << 16;
		int dirx = store.nextInt(2) == 0 ? -1 : 1;
		int diry = store.nextInt(2) == 0 ? -1 : 1;

		// Body and pattern are the integer means of the parents, e.g. 2 and 5 give 3. Health
		// starts at 100, food at 90 and condition at 3.
		setup(x, y, dirx, diry, (body1 + body2) / 2, (pattern1 + pattern2) / 2, age, 100, 90, 3, 0, 0, 0, GameStore.elapsedSeconds());

		setParts(body1, pattern1, body2, pattern2);
	}

	public void save(DataOutputStream ds) throws Exception
	{
		for (int i = 0; i < 9; i++)
		{
			// Write order must match load: nine stats, then elapsed, then seed.
			ds.writeInt(stats[i]);
		}
		ds.writeLong(elapsed);
		ds.writeLong(seed);
	}

	public void load(DataInputStream ds) throws Exception
	{
		for (int i = 0; i < 9; i++)
		{
			stats[i] = ds.readInt();
		}
		elapsed = ds.readLong();
		seed = ds.readLong();

		spawn();
	}

	public byte[] getDescription(byte suffix)
	{
		byte[] name = null;
		ByteHasher b = GameMidlet.instance.resources;

		if (stats[0] >= 20)
		{
			// the flag decides which of the two name parts comes first
			if (ByteHasher.reverseOrder)
			{
				// Adult names join the texts at 51 plus body and 72 plus pattern, with the suffix
				// byte added after the first part.
				name = b.concat(b.appendByte(b.loadPackText(51 + stats[1]), suffix), b.loadPackText(72 + stats[2]));
			}
			else
			{
				name = b.concat(b.appendByte(b.loadPackText(72 + stats[2]), suffix), b.loadPackText(51 + stats[1]));
			}
		}
		else
		{
			// Creatures under age 20 share a single fixed text.
			name = b.loadPackText(292);
		}

		return name;
	}

	public int getWidth()
	{
		int value = 10;

		if (stats[0] < 6)
		{
			value = 10;
		}
		else if (stats[0] < 20)
		{
			if (isAlive())
			{
				value = 15;
			}
			else
			{
				value = 15;
			}
		}
		else
		{
			value = 27;
		}

		return value;
	}

	public int getHeight()
	{
		int specialIndex = 3;

		if (stats[0] < 6)
		{
			specialIndex = 3;
		}
		else if (stats[0] < 20)
		{
			if (isAlive())
			{
				specialIndex = GameStore.glyphBits[1][stats[1]];
			}
			else
			{
				specialIndex = 5;
			}
		}
		else
		{
			if (isAlive())
			{
				specialIndex = 18;
			}
			else
			{
				specialIndex = GameStore.shadeCodes[stats[1]];
			}
		}

		return specialIndex;
	}

	public int getSpriteHeight()
	{
		int specialIndex = 3;

		if (stats[0] < 6)
		{
			specialIndex = 3;
		}
		else if (stats[0] < 20)
		{
			if (isAlive())
			{
				specialIndex = GameStore.glyphBits[1][stats[1]];
			}
			else
			{
				specialIndex = 5;
			}
		}
		else
		{
			if (isAlive())
			{
				specialIndex = GameStore.glyphBits[2][stats[1]];
			}
			else
			{
				specialIndex = GameStore.shadeCodes[stats[1]];
			}
		}

		return specialIndex;
	}

	public int getStat(int param)
	{
		return stats[param];
	}

	public void setStat(int param, int value)
	{

		stats[param] = value;

		switch (param)
		{
		case 6:
		case 7:
			// Health and food are clamped, e.g. 130 becomes 100 and -5 becomes 0; other stats are
			// stored unchecked.
			if (stats[param] < 0)
			{
				stats[param] = 0;
			}
			if (stats[param] > 100)
			{
				stats[param] = 100;
			}
			break;
		}
	}

	public boolean isAdult()
	{
		return stats[0] >= 20;
	}

	public boolean isAlive()
	{
		return stats[6] > 0 && seed >= 0;
	}

	public boolean isPregnant()
	{
		if (!isAlive())
		{
			return false;
		}

		// Needs a due week set and condition 0; conditions 1 and 2 count as sick instead.
		return stats[3] > 0 && stats[4] == 0;
	}

	public boolean isSick()
	{
		if (!isAlive())
		{
			return false;
		}

		if (stats[4] == 1 || stats[4] == 2)
		{
			return true;
		}

		return false;
	}

	public boolean isDue()
	{
		// True once age passes the stored due week, e.g. due 30 at age 31; alive is not checked
		// here.
		if (stats[3] < stats[0] && stats[4] == 0)
		{
			return true;
		}

		return false;
	}

	public byte getYOffset()
	{
		byte tmp = 0;

		if (isAdult() && isAlive())
		{
			tmp = GameStore.shiftTable[stats[1]];
		}

		return tmp;
	}

	public void setCell(int xx, int yy)
	{
		// Both coordinates are clamped to 0..20 before packing, e.g. (3, 7) becomes 3 | 7<<16 =
		// 458755, which getCellX and getCellY read back as 3 and 7.
		if (xx < 0)
		{
			xx = 0;
		}
		if (xx >= 21)
		{
			xx = 20;
		}

		if (yy < 0)
		{
			yy = 0;
		}
		if (yy >= 21)
		{
			yy = 20;
		}

		// first coordinate in the low half, second in the high half
		stats[5] = xx | yy << 16;
	}

	public int getCellX()
	{
		return stats[5] & 0xFF;
	}

	public int getCellY()
	{
		return stats[5] >> 16 & 0xFF;
	}

	public short getSpriteY()
	{
		short p;
		if (stats[0] >= 20)
		{
			if (isAlive())
			{
				p = GameStore.glyphOffsets[2][stats[1]];
			}
			else
			{
				p = (short) GameStore.colorCodes[stats[1]];
			}
		}
		else if (stats[0] >= 6)
		{
			if (isAlive())
			{
				p = GameStore.glyphOffsets[1][stats[1]];
			}
			else
			{
				p = 138;
			}
		}
		else
		{
			if (isAlive())
			{
				p = 127;
			}
			else
			{
				p = 130;
			}
		}

		return p;
	}

	public int getSpriteX()
	{
		int a;

		if (stats[0] >= 20)
		{
			if (isAlive())
			{
				a = GameStore.scoreSlots[stats[1]];
			}
			else
			{
				a = GameStore.bonusSlots[stats[1]];
			}
		}
		else if (stats[0] >= 6)
		{
			if (isAlive())
			{
				a = GameStore.defaultScores[stats[1]];
			}
			else
			{
				a = 55;
			}
		}
		else
		{
			if (isAlive())
			{
				a = 58;
			}
			else
			{
				a = 58;
			}
		}

		return a;
	}

	public int getPart(int partIndex)
	{
		return stats[8] >> partIndex & 0xff;
	}

	// four parts packed one byte each
	public void setParts(int p1, int p2, int p3, int p4)
	{
		// Each value should fit in 8 bits, since a larger one spills into the next byte.
		stats[8] = p1 | p2 << 8 | p3 << 16 | p4 << 24;
	}
}
