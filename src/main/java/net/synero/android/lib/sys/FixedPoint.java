/*
 * Converts between int/float and 16.16 fixed-point ints (16 integer bits, 16 fraction bits, so 1.0
 * is 65536) and does their arithmetic, with named constants for common values. multiply, divide
 * and square widen to long before shifting, and multiplySigned wraps multiply so products truncate
 * toward zero. sin and asin blend neighbouring entries of sineTable and arcTable, which stay null
 * until loadTables reads them from the math.bin resource, so loadTables must run before either.
 * Angles for both are in 256ths of a turn, and asin's scale factor arcScale is itself built by
 * parse during class initialization.
 */
package net.synero.android.lib.sys;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 16.16 fixed point math. All fixed point math should go through here.
 */
final public class FixedPoint
{
	

	/**
	 * Filled by loadTables; sin reads index and index + 1 with index up to 255, so the file must
	 * supply at least 257 entries.
	 */
	public static int[] sineTable = null;
	/**
	 * Entries 0 to 64 serve asin inputs below 0.75 and entries from 65 on serve 0.75 to 1.0; asin
	 * reads up to index 65 + 191 + 1, so at least 258 entries are needed.
	 */
	public static int[] arcTable = null;

	/**
	 * one, the masks and the float scale are computed once from fractionBits at class
	 * initialization. The fixedN constants assume 16, so changing
	 * fractionBits later leaves them all stale.
	 */
	public static int precisionBits = 16;
	public static int fractionBits = precisionBits;	
	/**
	 * With 16 fraction bits integerMask is 0xFFFF0000 and fractionMask is 0x0000FFFF; fractionMask
	 * yields the fractional part of a non-negative value.
	 */
	public static int integerMask = (0xFFFFffff << fractionBits);
	public static int fractionMask = (0xFFFFffff >>> (32-fractionBits));
	public static int one = (1<<fractionBits);
	public static float fixedToFloatScale = 1.0f / (1<<fractionBits);

	/**
	 * Each fixedN below is N * 65536; e.g. fixedTwelve = 12 * 65536 = 786432.
	 */
	public static int fixedOne = 65536;
	public static int fixedTwo = 131072;
	public static int fixedThree = 196608;
	public static int fixedFour = 262144;
	public static int fixedFive = 327680;
	public static int fixedSix = 393216;
	public static int fixedSeven = 458752;
	public static int fixedEight = 524288;
	public static int fixedNine = 589824;
	public static int fixedTen = 655360;
	public static int fixedEleven = 720896;
	public static int fixedTwelve = 786432;
	public static int fixedThirteen = 851968;
	public static int fixedFourteen = 917504;
	public static int fixedFifteen = 983040;
	public static int fixedSixteen = 1048576;
	public static int fixedSeventeen = 1114112;
	public static int fixedEighteen = 1179648;
	public static int fixedNineteen = 1245184;
	public static int fixedTwenty = 1310720;
	public static int fixedTwentyOne = 1376256;
	public static int fixedTwentyTwo = 1441792;
	public static int fixedTwentyThree = 1507328;
	public static int fixedTwentyFour = 1572864;
	public static int fixedTwentyFive = 1638400;
	public static int fixedTwentySix = 1703936;
	public static int fixedTwentySeven = 1769472;
	public static int fixedTwentyEight = 1835008;
	public static int fixedTwentyNine = 1900544;
	public static int fixedThirty = 1966080;
	public static int fixedThirtyOne = 2031616;
	public static int fixedThirtyTwo = 2097152;
	public static int fixedThirtySix = 2359296;
	public static int fixedForty = 2621440;
	public static int fixedFortyTwo = 2752512;
	public static int fixedFortyEight = 3145728;
	public static int fixedFifty = 3276800;
	public static int fixedSixty = 3932160;
	public static int fixedSixtyThree = 4128768;
	public static int fixedSixtyFour = 4194304;
	public static int fixedSeventy = 4587520;
	public static int fixedSeventyFive = 4915200;
	public static int fixedNinetySix = 6291456;
	public static int fixedOneHundred = 6553600;
	public static int fixedOneTwentySeven = 8323072;
	public static int fixedOneTwentyEight = 8388608;
	public static int fixedOneSixty = 10485760;
	public static int fixedOneEightyOne = 11862016;
	public static int fixedOneNinetyTwo = 12582912;
	public static int fixedTwoHundred = 13107200;
	public static int fixedTwoTwentyFour = 14680064;
	public static int fixedTwoHundredFifty = 16384000;
	public static int fixedTwoHundredFiftyFive = 16711680;
	public static int fixedTwoHundredFiftySix = 16777216;
	public static int fixedFiveTwelve = 33554432;
	public static int fixedOneThousand = 65536000;
	public static int fixedOneThousandTwentyFour = 67108864;
	public static int fixedTwoThousandFortyEight = 134217728;
	public static int fixedFourThousandNinetySix = 268435456;
	public static int fixedEightThousandNinetyTwo = 536870912;
	public static int fixedSixteenThousandThreeSeventyTwo = 1073741824;
	/** largest representable value */
	public static int fixedMax = Integer.MAX_VALUE;
	/**
	 * Fractions are truncated, not rounded: fixedThird is 65536 / 3 = 21845.33 cut to 21845.
	 */
	public static int fixedHalf = 32768;
	public static int fixedThird = 21845;
	public static int fixedQuarter = 16384;
	public static int fixedFifth = 13107;
	public static int fixedSixth = 10922;
	public static int fixedSeventh = 9362;
	public static int fixedEighth = 8192;
	public static int fixedNinth = 7281;
	public static int fixedTenth = 6553;
	public static int fixedSixteenth = 4096;
	public static int fixedTwentieth = 3276;
	public static int fixedThreeSixtyFourth = 3072;
	public static int fixedThirtySecond = 2048;
	public static int fixedInverseFiftyTwo = 1260;
	public static int fixedSixtyFourth = 1024;
	public static int fixedOneOver128 = 512;
	public static int fixedOneOver256 = 256;
	public static int fixedOneOver512 = 128;
	public static int fixedOneOver1024 = 64;
	public static int fixedOneOver2048 = 32;
	public static int fixedOneOver4096 = 16;
	public static int fixedHundredth = 655;
	public static int fixedApproxThousandth = 66;
	public static int fixedThreeQuarters = 49152;
	public static int fixedOneAndQuarter = 81920;
	public static int fixedOneAndHalf = 98304;
	public static int fixedOneAndThreeQuarters = 114688;
	public static int fixedTwoAndHalf = 163840;
	public static int fixedThreeAndHalf = 229376;
	public static int fixedSqrtTwo = 92682;
	public static int fixedHalfSqrtTwo = 46341;
	public static int fixedPi = 205887;
	public static int fixedHalfPi = 102944;
	public static int fixedFortyPointSevenFour = 2670177;
	public static int fixedTwoPiOver256 = 1608;
	public static int fixedRatioSqrtTwoApprox = 92521;
	public static int fixedRatioSevenOneOne = 46603;
	/** a thirty-second of a second, added to a predicted time */
	public static int smallStep = 2048;
	/** help text scroll, pixels per frame at 30 fps on the 1232-high layout: 12.0 */
	public static int sliderScrollRate = 786432;
	/** credits scroll, pixels per frame at 30 fps on the 1232-high layout: 2.0 */
	public static int creditsScrollRate = 131072;
	/** width over height below which the credits scroll faster: 0.6 */
	public static int narrowAspectLimit = 39321;
	
	//useful constants
	public static float pi = 3.14159265f;
	/**
	 * Raw units, not a fixed value: 16 / 65536, about 0.00024. VectorMath compares squared lengths
	 * against it.
	 */
	public static int nearZero = 16;
	public static int rawTen = 10;
	public static int fixedSeventeenPointEight = 1165084;
	/**
	 * Static fields initialize in textual order and these copies refer to earlier fields by simple
	 * name, so they must stay below the fields they copy.
	 */
	public static int fixedTwentyOneCopy = fixedTwentyOne;
	public static int fixedThirtyTwoCopy = fixedThirtyTwo;
	public static int fixedThirtyFivePointFiveSix = 2330169;
	public static int fixedFortyTwoThirds = 2796202;
	public static int fixedFiftyThreeThirds = 3495253;
	public static int fixedSixtyFourCopy = fixedSixtyFour;
	public static int fixedNinetySixCopy = fixedNinetySix;
	public static int fixedOneTwentyEightCopy = fixedOneTwentyEight;
	public static int fixedOneSixtyCopy = fixedOneSixty;
	public static int fixedOneNinetyTwoCopy = fixedOneNinetyTwo;
	public static int fixedTwoTwentyFourCopy = fixedTwoTwentyFour;
	/** 256.0 minus ten raw units */
	public static int fixedTwoFiftySixMinusTen = fixedTwoHundredFiftySix - rawTen;
	public static int fixedTwoHundredFiftySixCopy = fixedTwoHundredFiftySix;

	/**
	 * parse gathers the digits 8533333 with dec ending at 100000, and divide(8533333, 100000) =
	 * (8533333 << 16) / 100000 = 5592405, about 85.3333; 0.75 times this is 64, so asin inputs 0
	 * to 0.75 map onto arcTable entries 0 to 64.
	 */
	private static final int arcScale = FixedPoint.parse( "85.33333" );

	
	public final static float sign( final float x)
	{
		// Both comparisons are false for 0 and for NaN, so either returns 0.
		return x < 0 ? -1 : x > 0 ? 1 : 0;
	}
	

	final static public float clampFloat(final float value, final float min, final float max)
	{
		// A NaN value fails both comparisons and comes back unchanged.
		if (value < min)
			return min;
		else if (value > max)
			return max;
		return value;
	}
	
	final static public int clamp(final int value, final int min, final int max)
	{
		if (value < min)
			return min;
		else if (value > max)
			return max;
		return value;
	}
	
	final static public int abs(final int a)
	{
		// Integer.MIN_VALUE has no positive counterpart, so negating it gives it back unchanged.
		return a < 0 ? -a : a;
	}
	
	final static public int fromFloat(final float number) 
	{
		int fixed;
		// Works on the magnitude so both parts truncate toward zero: -1.25 gives 1 << 16 | (0.25 *
		// 65536 = 16384) = 81920, then -81920. The integer part must stay below 32768 or the shift
		// overflows.
		if ( number < 0 )
		{
			fixed = -((int)-number << fractionBits | (int)((-number - (int)-number) * one));
		}
		else 
		{
			fixed = ((int)number << fractionBits | (int)((number - (int)number) * one));
		}
		return fixed;
	}
	
	/**
	 * multiply two fixed point values.
	 */
	final static public int multiply(final int a, final int b)
	{
		// The long product has 32 fraction bits and the shift restores 16. The arithmetic shift
		// floors, so multiply(-1, 1) is -1, and the int cast drops high bits for results beyond
		// about 32768.0.
		return (int)(((long) a * (long) b) >> fractionBits);
	}

	/**
	 * signum
	 */
	final static public int signum(final int number) 
	{
		return number < 0 ? -1 : number > 0 ? 1 : 0;
	}

	final static public int multiplySigned(final int a, final int b)
	{
		// When exactly one input is negative (sign bit set in the XOR), the magnitudes are
		// multiplied and the result negated, so it truncates toward zero: multiplySigned(-1, 1) =
		// -multiply(1, 1) = 0.
		return ((a^b) & 0x80000000) != 0 ? -multiply(-a, b) : multiply(a, b);
	}
	
	/**
	 * Interpolate any 2 fixed point values; weight is clamped to 0..1.
	 * @param weight - weight 0 => a, weight 1 => b
	 */
	final static public int lerp(final int weight, final int a, final int b) 
	{
		// weight 0.25 (16384), a = 0, b = 4.0 (262144) gives 0 + multiplySigned(262144, 16384) =
		// 65536, i.e. 1.0.
		return a + multiplySigned(b-a,clamp(weight, 0, fixedOne));
	}

	final static public int divide(final int numerator, final int denominator) 
	{
		// The numerator is widened before the shift so no high bits are lost; a zero denominator
		// throws ArithmeticException from the long division, and quotients beyond int range are
		// cut by the cast.
		return (int) (((long) numerator << fractionBits) / (long) denominator);
	}

	final static public boolean isNearZero(final int value) 
	{
		return (value > -nearZero && value < nearZero);
	}

	/**
	 * Square this sucker...
	 * 
	 * @param a	value to square. 
	 * @return a*a
	 */
	final static public long square( final long a )
	{
		// Takes and returns a long so callers can add several squares without int overflow; the
		// 16.16 result may exceed int range, which VectorMath checks before casting.
		return ( ( a * a ) >> fractionBits ); 
	}
	
	final static public int fromInt(final int i)
	{
		// Only -32768 to 32767 fit in the 16 integer bits.
		return i < 0 ? -(-i << fractionBits) : (i << fractionBits);
	}
	
	//get the integer portion of our fixed point number
	final static public int toInt(final int fixed)
	{
		// Truncates toward zero: -1.5 (-98304) gives -(98304 >> 16) = -1, where a plain shift
		// would floor to -2.
		return fixed < 0 ? -(-fixed >> fractionBits) : (fixed >> fractionBits);
	}
	
	public static final void loadTables() 
	{
		// math.bin holds big-endian values as DataInputStream reads them: a short count and that
		// many ints for sineTable, then two shorts for the coarse and fine arc counts and their
		// sum of ints for arcTable.
		InputStream is = Application.loader.openRawResource("/math.bin");

		// create an error
		if (is == null) 
		{
			try 
			{
				throw new Exception();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

		try 
		{
			// sine table
			short count = dis.readShort();
			sineTable = new int[count];
			for (int i = 0; i < count; i++) 
			{
				sineTable[i] = dis.readInt();
			}

			// arc table
			short coarseArcCount = dis.readShort();
			short fineArcCount = dis.readShort();

			arcTable = new int[coarseArcCount + fineArcCount];
			for (int i = 0; i < coarseArcCount + fineArcCount; i++) 
			{
				arcTable[i] = dis.readInt();
			}

		} catch ( IOException e ) 
		{
			// On a read error the tables keep whatever was allocated and read so far; the error is
			// only logged.
			Log.e("FixedPoint", "\n\n*******************************************************\n" +
					"Error reading math.bin!" +
					"\n*******************************************************\n\n");
		} finally
		{
			try
			{
				// Closing dis also closes the wrapped resource stream; a failure to close is
				// ignored.
				dis.close();
			} catch (IOException e)
			{
			}
		}
	}

	/**
	 * arc sine; the result is in 256ths of a turn.
	 */
	final static public int asin( int value)
	{
		// asin is odd, so it works on the magnitude and negates the result at the end.
		boolean isNegative = false;
		if (value < 0)
		{
			isNegative = true;
			value = -value;
		}

		int startingIndex = 0;
		int index;
		if ( value < fixedThreeQuarters )
		{
			// 0.5 (32768) gives multiply(32768, 5592405) = 2796202, i.e. index 42.667, so entries
			// 42 and 43 are blended with remainder 43690.
			index = multiply( value, arcScale );
		}
		else
		{
			// values from 0.75 up use the finer second part of the table
			index = ( value - fixedThreeQuarters ) * 768;
			// Each 1/768 above 0.75 is one table step, so 0.75 to 1.0 spans 192 entries from index
			// 65; multiplying by the plain int 768 keeps the 16.16 form.
			startingIndex = 65;
		}

		int valueFixed;
		// Only the fine range reaches 192.0, at input 1.0 or above; the result is then a quarter
		// turn, 64, with no table read.
		if ( index >= fixedOneNinetyTwo )
		{
			valueFixed = fixedSixtyFour; // quarter turn
		}
		else
		{
			int intIndex = toInt(index); //integer portion
			int remainder = index & FixedPoint.fractionMask; //decimal portion
			// Linear interpolation: entry * (1 - f) + next * f, with f the fractional part of
			// index.
			int a = multiplySigned( arcTable[startingIndex + intIndex], fixedOne - remainder );
			valueFixed = multiplySigned( arcTable[startingIndex + intIndex + 1], remainder ) + a;
		}

		if (isNegative)
		{
			return( - valueFixed );
		}
		return valueFixed;
	}
	
	final static public int sin( final int angle)
	{
		// A negative angle only prints a stack trace; the shift, & 255 and fractionMask below
		// still place it in the table as its floor modulo 256 plus its fraction.
		if (angle < 0)
			try 
			{
				throw new Exception();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		
		// The integer part wraps over 256 steps per turn; angle 300.5 reads entries 44 and 45
		// blended half and half.
		int index = angle >> fractionBits & 255;
		int remainder = angle & FixedPoint.fractionMask;
		int a = sineTable[index];
		int b = sineTable[index + 1];

		return multiplySigned( a, fixedOne-remainder ) + multiplySigned( b, remainder );
	}
	
	final static public int sqrt(final int value)
	{
		int x = value;
		int p = 0;
		// q is the trial increment, starting at the value or at 1.0 if larger, and halves each
		// pass until 0.
		int q = x > fixedOne ? x : FixedPoint.fixedOne;
		do
		{
			// Raising p by q grows p squared by q * (2p + q); rescaled to 16.16, the step is taken
			// only if this fits in what remains of x. For sqrt(4.0 = 262144): q = 4.0 would need
			// 16.0 and is rejected, q = 2.0 needs exactly 4.0 and is taken, leaving x = 0 and p =
			// 2.0.
			long r = (long) q * ((p << 1) + q) >> fractionBits;

			// r is never negative, so a negative value never passes this test and the result is 0.
			if (r <= x) 
			{
				x = (int)(x - r);
				p += q;
			}
			q >>= 1;
		}
		while (q != 0);
		return p;
	}
	
	//parses a float style string into a fixed point value
	final static public int parse(String fNumber) 
	{
		// dec stays 0 until the point, then is 1 and gains a factor of 10 per later digit, ending
		// as 10 to the number of fraction digits.
		int dec = 0;
		long ret = 0;
		boolean negate = false;
		
		int len = fNumber.length();
		for (int i = 0; i < len; i++) 
		{
			char c = fNumber.charAt(i);
			int number = 0;
			
			switch (c) 
			{
			case '-':
				// A misplaced or repeated minus sign is logged but still sets negate, so the whole
				// value is negated.
				if (negate != false || ret != 0)
					Log.e("FixedPoint","\n\n*******************************************************\n" +
							"FixedPoint.stringToFP() - " + fNumber + " BAD NUMBER FORMAT: " +
							"found 2+ minus signs or minus sign not at start of number" +
							"\n*******************************************************\n\n");
				negate = true;
				break;
				
			case '.':
				if (dec != 0)
					Log.e("FixedPoint","\n\n*******************************************************\n" +
							"FixedPoint.stringToFP() - " + fNumber + " BAD NUMBER FORMAT: " +
							"found 2+ decimal points" +
							"\n*******************************************************\n\n");
				dec = 1;
				break;
				
			default:
				// Characters other than digits, '-' and '.' are skipped.
				if ((c >= '0') && (c <= '9')) 
				{
					dec *= 10;
					number = c-'0';
					ret = ret * 10 + number;
				}
				break;
			}
		}
		
		if( negate)
			ret = -ret;
		
		// ret holds all digits as one integer, so "-2.5" gives ret -25 and dec 10, and divide(-25,
		// 10) = -163840 = -2.5. The digits together must fit in an int, and dec overflows beyond
		// nine fraction digits.
		return( dec>1 ? divide( (int)ret, dec) : fromInt((int)ret) );
	}
};
