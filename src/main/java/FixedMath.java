/**
 * Fixed point math routines with 12 fractional bits.
 */
public abstract class FixedMath {

	/** Fix.point stuff: # of fractional bits */
	private static int fracBits = 12;
	/** Value for 1 in fixed point. */
	private static int one = (1 << fracBits);
	/** Mask for the fractional bits. */
	private static int fracMask = (1 << fracBits) - 1;
	/** Pi in fixed point (Math.PI * 2.0 ^ 12). */
	private static int piFixed = 12868;

	/** Coefficients for approximations */
	private static int[] coeffs = new int[] { one, 11134, 30266, 82270, 223636 };

	/** Constant Pi in fixed point. */
	public static int pi;

	static {
		pi = piFixed;
	}

	/**
	 * Return integer (rounded) value of fixed point number.
	 *
	 * @param value
	 *            a fixed point number.
	 * @return integer part of value.
	 */
	public static int toInt(int value) {
		// Adds 0.5 before the shift truncates, e.g. 1.5 (6144) becomes 8192 and then 2.
		value = roundTo(value, 0);
		return value >> fracBits;
	}

	/**
	 * Convert integer to fixed point.
	 *
	 * @param x
	 *            an integer.
	 * @return x in fixed point form.
	 */
	public static int fromInt(int x) {
		return x << fracBits;
	}

	/**
	 * Find the maximum of 2 values.
	 *
	 * @param a
	 *            value 1.
	 * @param b
	 *            value 2.
	 * @return maximum of value 1 and value 2
	 */
	public static int max(int a, int b) {
		return a >= b ? a : b;
	}

	/**
	 * Rounding helper for fixed point numbers.
	 *
	 * @param val
	 *            a fixed point number.
	 * @param dec
	 *            decimal places.
	 * @return val with half a unit of the given decimal place added away
	 *         from zero.
	 */
	public static int roundTo(int val, int dec) {
		int x = 10;
		for (int i = 0; i < dec; i++) {
			x *= 10;
		}
		// 5 / 10^(dec+1) is half a unit of the last kept place: dec 0 gives 0.5 (2048), dec 1
		// gives 0.05 (204).
		int y = div(fromInt(5), fromInt(x));
		if (val < 0) {
			y = -y;
		}
		return val + y;
	}

	/**
	 * Multiply routine for fixed point numbers.
	 *
	 * @param value1
	 *            A fixed point number.
	 * @param value2
	 *            Another fixed point number.
	 * @return value1 * value2.
	 */
	public static int mul(int value1, int value2) {
		boolean neg = false;
		int F = fracBits;
		int bMask = fracMask;

		// Check the simple cases
		if ((value1 & bMask) == 0) {
			// Shift value1 and go for it
			return (value1 >> F) * value2;
		}
		if ((value2 & bMask) == 0) {
			// Shift value2 and go for it
			return value1 * (value2 >> F);
		}

		// Check sign and convert to non-negative values
		if ((value1 < 0 && value2 > 0) || (value1 > 0 && value2 < 0)) {
			neg = true;
		}
		if (value1 < 0) {
			value1 = -value1;
		}
		if (value2 < 0) {
			value2 = -value2;
		}

		// Right-shift value1 and value2
		// until 32 (31 + sign) - F -bit overflow is avoided
		for (; max(value1, value2) >= 1 << 31 - F; F--) {
			// Halving both operands k times divides the product by 4^k; lowering F by k and the
			// final shift by k make up for it, at the cost of k low bits.
			value1 >>= 1;
			value2 >>= 1;
			bMask >>= 1;
		}
		// Integer and fraction parts are multiplied separately so no partial product needs more
		// than 32 bits, e.g. 1.5 * 2.5 gives 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
		int result = (((value1 >> F) * (value2 >> F) << F)
		+ ((value1 & bMask) * (value2 & bMask) >> F)
		+ ((value1 & ~bMask) * (value2 & bMask) >> F)
		+ ((value1 & bMask) * (value2 & ~bMask) >> F)) << (fracBits - F);
		// A negative magnitude means the sum wrapped past the int range.
		if (result < 0) {
			throw new ArithmeticException("Overflow");
		}
		return neg ? -result : result;
	}

	/**
	 * Division method for fixed point numbers.
	 *
	 * @param value1 the dividend fixed point num.
	 * @param value2 the divisor fixed point num.
	 *
	 * @return value1 / value2.
	 */
	public static int div(int value1, int value2) {

		boolean neg = false;
		int F = fracBits;

		if (value2 == one) {
			return value1;
		}

		// A zero divisor also takes this branch and throws ArithmeticException from integer
		// division.
		if ((value2 & fracMask) == 0) {
			return value1 / (value2 >> F);
		}

		// Check sign and convert to non-negative values
		if ((value1 < 0 && value2 > 0) || (value1 > 0 && value2 < 0)) {
			neg = true;
		}
		if (value1 < 0) {
			value1 = -value1;
		}
		if (value2 < 0) {
			value2 = -value2;
		}

		// Right-shift value1 and value2 until (31 - F)-bit
		// overflow is avoided
		while (max(value1, value2) >= 1 << 31 - F) {
			value1 >>= 1;
			value2 >>= 1;
			F--;
		}
		// Shifting the dividend left by F keeps F fraction bits in the quotient; the loop above
		// keeps that shift inside 31 bits.
		int result = (value1 << F) / value2 << (fracBits - F);
		return neg ? -result : result;
	}

	/**
	 * Absolute value method for fixed point numbers.
	 *
	 * @param value1
	 *            a fixed point number.
	 * @return abs(value1).
	 */
	public static int abs(int value1) {

		if (value1 < 0) {
			return -value1;
		}
		return value1;
	}

	/**
	 * Takes an unsigned value, handles precision internally.
	 *
	 * @param value1
	 *            a fixed point number.
	 * @param maxIterations
	 *            maximum number of iterations to run.
	 *
	 * @return unsigned square root of value1 with max accuracy achieved in
	 *         maxIterations.
	 */
	public static int sqrtIter(int value1, int maxIterations) {
		if (value1 < 0) {
			throw new ArithmeticException("Bad Input");
		}
		if (value1 == 0) {
			return 0;
		}
		int sqrtPrev = (value1 + one) >> 1;
		for (int i = 0; i < maxIterations; i++) {
			// Newton step averaging the guess with value1 / guess; for 4.0 (16384) the guess goes
			// 2.5 (10240), then about 2.05 (8396).
			int sqrtNew = (sqrtPrev + FixedMath.div(value1, sqrtPrev)) >> 1;
			sqrtPrev = sqrtNew;
		}
		if (sqrtPrev < 0) {
			throw new ArithmeticException("Overflow");
		}
		return sqrtPrev;
	}

	/**
	 * Takes an unsigned value, handles precision internally.
	 *
	 * @param value1
	 *            a fixed point number
	 * @return unsigned square root of value1 with max accuracy achieved in 16
	 *         iterations.
	 *
	 * @see #sqrtIter(int, int)
	 */
	public static int sqrt(int value1) {
		return sqrtIter(value1, 16);
	}

	/**
	 * Arc sine approximation: pi/2 - sqrt(1 - x) * p(x) for |x|,
	 * negated for negative input.
	 *
	 * @param value1
	 *            a fixed point number in [-1, 1].
	 * @return the angle in radians.
	 */
	public static int asin(int value1) {
		// Check input
		if (FixedMath.abs(value1) > one) {
			throw new ArithmeticException("Bad Input");
		}

		boolean neg = (value1 < 0);
		if (value1 < 0) {
			value1 = -value1;
		}

		int result = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.mul(35, value1) - 146,
				value1) + 347, value1) - 877, value1) + 6434;
		// The range check above keeps one - value1 non-negative, so sqrt does not throw.
		result = pi / 2 - FixedMath.mul(FixedMath.sqrt(one - value1), result);

		return neg ? -result : result;
	}

	/**
	 * Arc tangent approximation for radians.
	 *
	 * @param value1
	 *            a fixed point number.
	 * @return arc tangent of value1.
	 */
	public static int atan(int value1) {
		// x * x overflows for a large x, so above 1 atan(x) is taken as pi/2 - atan(1 / x), and
		// below -1 as -pi/2 - atan(1 / x).
		if (abs(value1) > one) {
			return (value1 > 0 ? pi : -pi) / 2 - atan(div(one, value1));
		}
		// In exact arithmetic x / sqrt(1 + x*x) has magnitude below 1, the range asin accepts.
		return asin(FixedMath.div(value1, sqrt(one + FixedMath.mul(value1,
				value1))));
	}

	/**
	 * Method for calculating angle formed by two vectors.
	 *
	 * @param p1
	 *            the cross product of the 2 vectors.
	 * @param p2
	 *            the dot product of the 2 vectors.
	 *
	 * @return angle formed by two vectors in radians.
	 */
	public static int atan2(int p1, int p2) {
		int atg = 0;

		if (p2 > 0) {
			atg = atan(div(p1, p2));
		}
		else if (p2 < 0) {
			atg = (p1 >= 0 ? 1 : -1) * (pi - atan(abs(div(p1, p2))));
		}
		else {
			if (p2 == 0 && p1 == 0) {
				throw new ArithmeticException("Bad Input");
			}
			else {
				// On the vertical axis the angle is pi/2 or -pi/2 by the sign of p1.
				atg = (p1 >= 0 ? pi : -pi) / 2;
			}
		}
		return atg;
	}

	/**
	 * Converts fixed point radians to Degrees (58675 / 1024 is about 180 / pi).
	 *
	 * @param a
	 *            rad an angle in radians.
	 *
	 * @return degree equivalent of the specified angle.
	 */
	public static int toDegrees(int a) {

		// The multiplier has no fraction bits, so this is a * 58675 >> 10; pi (12868) gives
		// 737333, about 180.0, and inputs above about 36599 overflow int.
		return FixedMath.mul(a, FixedMath.fromInt(58675)) >> 10;
	}
}
