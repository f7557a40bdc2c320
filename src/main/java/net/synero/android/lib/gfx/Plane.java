package net.synero.android.lib.gfx;

import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.VectorMath;

/**
 * The Class Plane.
 */
public final class Plane {

	/** The normal. */
	public int normal[], offset;

	/**
	 * Distance.
	 * 
	 * @param v
	 *            the v
	 * 
	 * @return the int
	 */
	public final int distance(final int v[]) {
		// Signed distance, positive on the normal side. It is a true length only for a unit
		// normal.
		return VectorMath.dot(normal, v) - offset;
	}

	/**
	 * Scaled distance.
	 * 
	 * @param p1
	 *            the p1
	 * @param p2
	 *            the p2
	 * 
	 * @return the int
	 */
	public final int scaledDistance(final int p1[], final int p2[]) {
		// Returns t such that p1 + t·p2 lies on the plane; a p2 nearly parallel to the plane gives
		// 0 instead.
		final int dot = VectorMath.dot(normal, p2);
		if ((dot < 0 ? -dot : dot) < FixedPoint.fixedApproxThousandth) {
			return 0;
		}
		return FixedPoint.divide(-(VectorMath.dot(normal, p1) - offset), dot);
	}

}
