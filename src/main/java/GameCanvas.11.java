import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int subState;
	static int counter;
	private static String message;
	static GameObject[] objects;
	static GameObject activeObject;
	private static SoundEngine drawer, bonusSprite2;
	static int screenMode;
	static int selectedIndex;
	static int difficulty;
	private static int stageId;
	static boolean extendedMode;

	// progress bitmasks: 49 bits each, in 7 groups of 7
	private static long progressMask1;
	private static long progressMask2;
	private static long progressMask3;

	// unlock bitmasks, one bit per key character
	private static short unlockMask0;
	private static short unlockMask1;
	private static short unlockMask2;
	private static short unlockMask3;

	public static int lastQueryId;

	private static boolean hasProgressBit(int bit, int mask)
	{
		switch (mask)
		{
			case 1:
				if ((progressMask1 & 1L << bit) > 0L)
				{
					return true;
				}
				return false;
			case 2:
				if ((progressMask2 & 1L << bit) > 0L)
				{
					return true;
				}
				return false;
			case 3:
				if ((progressMask3 & 1L << bit) > 0L)
				{
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	// group 0 always counts as complete; others need at least 5 of their 7 bits
	private static boolean isGroupComplete(int group)
	{
		if (group == 0)
		{
			return true;
		}
		int count = 0;
		long combined = progressMask1 | progressMask2 | progressMask3;
		// Group here is 1-based: group 2 tests bits 7..13 of the three masks ORed together, so a
		// bit set in any mask counts.
		for (int bit = group * 7 - 7; bit < group * 7; bit++)
		{
			if ((combined >> bit & 1L) != 0L)
			{
				count++;
			}
		}
		if (count >= 5)
		{
			return true;
		}
		return false;
	}

	private static int countGroupBits(int group)
	{
		int count = 0;
		long combined = progressMask1 | progressMask2 | progressMask3;
		// Unlike isGroupComplete, group is 0-based here: group 2 counts bits 14..20, and the cap
		// at 49 stops group 6 at bit 48.
		for (int bit = group * 7; bit < Math.min(49, (group + 1) * 7); bit++)
		{
			if ((combined >> bit & 1L) != 0L)
			{
				count++;
			}
		}
		return count;
	}

	private static boolean isLockedAtPrevious(char key, int slot)
	{
		// Slot 0 asks about slot -1, which isUnlocked treats as unlocked, so slot 0 never counts
		// as locked here.
		if (!isUnlocked(key, slot - 1, false))
		{
			return true;
		}
		return false;
	}

	private static boolean isUnlocked(char key, int slot, boolean useExtended)
	{
		int bitIndex = 0;
		switch (key)
		{
			case '0':
				bitIndex = 4;
				break;
			case '7':
				bitIndex = 1;
				break;
			case '8':
				bitIndex = 2;
				break;
			case '9':
				bitIndex = 3;
				break;
			case 'a':
				bitIndex = 10;
				break;
			case 'd':
				bitIndex = 9;
				break;
			case 'e':
				bitIndex = 7;
				break;
			case 'k':
				bitIndex = 6;
				break;
			case 'p':
				bitIndex = 5;
				break;
			case 'r':
				bitIndex = 8;
				break;
			// Any other key leaves bitIndex at 0 and so tests bit 0.
			default:
				break;
		}
		switch (slot)
		{
			case 0:
				if ((unlockMask0 & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			case 1:
				// In extended mode slot 1 shares slot 0's mask, but only when the caller asks for
				// it.
				if (extendedMode && useExtended)
				{
					if ((unlockMask0 & 1 << bitIndex) != 0)
					{
						return true;
					}
					return false;
				}
				if ((unlockMask1 & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			case 2:
				if ((unlockMask2 & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			case 3:
				if ((unlockMask3 & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			// Slots outside 0..3 always count as unlocked.
			default:
				return true;
		}
	}

	// scales the amount by difficulty: 80% on 1, 90% on 2, full otherwise
	private static void addScaledDamage(Unit unit, int amount)
	{
		// (amount << 3) / 10 is amount * 8 / 10, truncated: 25 gives 20 on difficulty 1 and 22 on
		// difficulty 2.
		int scaled = difficulty == 1 ? (amount << 3) / 10 : difficulty == 2 ? amount * 9 / 10 : amount;
		unit.damage += scaled;
	}

	public static boolean isSpecialStage()
	{
		if (difficulty == 1 && extendedMode || screenMode == 7 && stageId == 44 || stageId == 7 || stageId == 25 || stageId == 36)
		{
			return true;
		}
		return false;
	}

	private static int getTimeLimit()
	{
		switch (difficulty)
		{
			case 1:
				if (extendedMode)
				{
					return 90999;
				}
				return 75999;
			case 2:
				return 60999;
			case 3:
				return 45999;
			// -1 for any difficulty outside 1..3.
			default:
				return -1;
		}
	}

	private static int abs(int value)
	{
		if (value < 0)
		{
			// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
			return 0 - value;
		}
		return value;
	}

	private static void positionSprites()
	{
		// Screen mode 6 moves both sprites 50 left, to x 175.
		drawer.setPosition(225 + (screenMode == 6 ? -50 : 0), 316);
		drawer.setDirection(0, -1);
		bonusSprite2.setPosition(225 + (screenMode == 6 ? -50 : 0), 305);
	}

	// remembers the id and reports whether it lies in 1..19
	private static boolean isValidId(int id)
	{
		// Stored even when the id is rejected.
		lastQueryId = id;
		switch (id)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return true;
			default:
				return false;
		}
	}
}
