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
		seed = -1;
	}

	public void spawn()
	{
		int i = store.next(16);
		int maxx = store.nextInt(2) == 0 ? -1 : 1;
		int maxy = store.nextInt(2) == 0 ? -1 : 1;

		if (!isAlive())
		{
			initBody(store.nextInt(104) << 16, (77 - store.nextInt(5)) << 16, 0xd8000, 0x90000, 1500 * maxx, 800 * maxy);
		}
		else
		{
			initBody(store.nextInt(104) << 16, store.nextInt(78) << 16, 0xd8000, 0x90000, (20000 + i) * maxx, (6380 + i) * maxy);
		}
	}

	public void setup(int _x, int _y, int _dirx, int _diry, int chassisType, int gunType, int crewSize, int MAXHP, int health, int state, int cellPacked, int reloadCounter,
			int packedParts, long serialNumber)
	{
		int i = -32768 + store.next(16);
		initBody(_x, _y, 0xd8000, 0x90000, (20000 + i) * _dirx, (6380 + i) * _diry);
		stats[1] = chassisType;
		stats[2] = gunType;
		stats[0] = crewSize;
		stats[6] = MAXHP;
		stats[7] = health;
		stats[5] = cellPacked;
		stats[3] = reloadCounter;
		stats[8] = packedParts;
		stats[4] = state;
		seed = serialNumber;
		elapsed = 0;
	}

	public void spawnAt(int minx, int miny, int maxx, int maxy, int serialNumber)
	{
		int x = store.nextInt(104) << 16;
		int y = (77 - store.nextInt(19)) << 16;
		int dirx = store.nextInt(2) == 0 ? -1 : 1;
		int diry = store.nextInt(2) == 0 ? -1 : 1;

		setup(x, y, dirx, diry, (minx + maxx) / 2, (miny + maxy) / 2, serialNumber, 100, 90, 3, 0, 0, 0, GameStore.elapsedSeconds());

		setParts(minx, miny, maxx, maxy);
	}

	public void save(DataOutputStream ds) throws Exception
	{
		for (int i = 0; i < 9; i++)
		{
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
		byte[] crewName = null;
		ByteHasher b = GameMidlet.instance.resources;

		if (stats[0] >= 20)
		{
			// the flag decides which of the two name parts comes first
			if (ByteHasher.reverseOrder)
			{
				crewName = b.concat(b.appendByte(b.loadPackText(51 + stats[1]), suffix), b.loadPackText(72 + stats[2]));
			}
			else
			{
				crewName = b.concat(b.appendByte(b.loadPackText(72 + stats[2]), suffix), b.loadPackText(51 + stats[1]));
			}
		}
		else
		{
			crewName = b.loadPackText(292);
		}

		return crewName;
	}

	public int getSize()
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

	public int getSpriteIndex()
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

	public int getImageIndex()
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

	public boolean isVeteran()
	{
		return stats[0] >= 20;
	}

	public boolean isAlive()
	{
		return stats[6] > 0 && seed >= 0;
	}

	public boolean canFire()
	{
		if (!isAlive())
		{
			return false;
		}

		return stats[3] > 0 && stats[4] == 0;
	}

	public boolean isMoving()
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

	public boolean isReady()
	{
		if (stats[3] < stats[0] && stats[4] == 0)
		{
			return true;
		}

		return false;
	}

	public byte getType()
	{
		byte tmp = 0;

		if (isVeteran() && isAlive())
		{
			tmp = GameStore.shiftTable[stats[1]];
		}

		return tmp;
	}

	public void setCell(int xx, int yy)
	{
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

	public short getPower()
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

	public int getArmor()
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
		stats[8] = p1 | p2 << 8 | p3 << 16 | p4 << 24;
	}
}
