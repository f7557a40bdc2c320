/*
 * Vector helpers over int arrays of 16.16 fixed-point components, built on FixedPoint's
 * truncate-toward-zero multiplySigned. Each method writes into a caller-supplied array, and each
 * output component depends only on inputs at the same index or on values computed beforehand, so
 * result may be one of the input arrays. length2, normalize3 and normalize2 share one plan: sum
 * the squares in a long, then treat tiny sums as zero, scale small vectors up by 32 and huge ones
 * down by 256 before FixedPoint.sqrt, and undo that scaling on the length.
 */
package net.synero.android.lib.sys;

public final class VectorMath 
{
	/**
	 * scale a vector by a scalar
	 */
	public static final void scale( int[] result, int[] a, int b )
	{
		// Only indices 0 to 2 are read or written; other entries of longer arrays are untouched.
		result[ 0 ] = FixedPoint.multiplySigned( a[ 0 ], b );
		result[ 1 ] = FixedPoint.multiplySigned( a[ 1 ], b );
		result[ 2 ] = FixedPoint.multiplySigned( a[2], b );
	}

	/**
	 * subtract two vectors
	 */
	public static final void subtract( int[] result, int[] a, int[] b )
	{
		result[ 0 ] = a[ 0 ] - b[ 0 ];
		result[ 1 ] = a[ 1 ] - b[ 1 ];
		result[ 2 ] = a[2] - b[2];
	}

	public static final int length2( int[] v )
	{
		// Only components 0 and 1 count, so this is a 2D length even for three-entry arrays.
		long squaredLength = FixedPoint.square( v[ 0 ] ) + FixedPoint.square( v[ 1 ] );
		//x * x + y * y;
		int len;
		// At 16 raw units or less the squared length, under 0.00025, is taken as zero.
		if ( squaredLength <= FixedPoint.nearZero )
		{
			len = 0;
		}
		else if ( squaredLength < FixedPoint.fixedThirtyTwo )
		{
			//small vectors are scaled up by 32 before the square root,
			//and the length is scaled back down afterwards
			int[] scaledUpVect = { 
					( v[0] < 0 ? - ( -v[0] << 5 ) : ( v[0] << 5 ) ), 
					( v[1] < 0 ? - ( -v[1] << 5 ) : ( v[1] << 5 ) )
			};

			// Scaling each component by 32 scales the sum by 1024; as the sum was under 32.0 it
			// stays below about 32768.0, the int limit, and the root keeps five more low bits
			// before >> 5. E.g. v = (0.1, 0): 6553 becomes 209696, its square is about 10.24, the
			// root about 3.2, and >> 5 gives about 6553 again.
			len = FixedPoint.sqrt( (int)( FixedPoint.square( scaledUpVect[ 0 ] ) + FixedPoint.square( scaledUpVect[ 1 ]) ) );
			len = len >> 5;
		}
		else if  ( squaredLength > FixedPoint.fixedMax )
		{
			// Above Integer.MAX_VALUE raw, about 32768.0, the sum cannot be cast for sqrt, so
			// magnitudes are shifted down by 8, dividing the sum by 65536, and the root is shifted
			// back up; the low 8 bits of each component are lost.
			int[] shavedVect = {
					v[0] < 0 ? - ( -v[0] >> 8 ) : ( v[0] >> 8 ),
					v[1] < 0 ? - ( -v[1] >> 8 ) : ( v[1] >> 8 )
			};
			len = FixedPoint.sqrt( (int) (FixedPoint.square( shavedVect[ 0 ] ) + FixedPoint.square( shavedVect[ 1 ] ) ) );
			len = len << 8;
		}
		else
		{
			len = FixedPoint.sqrt( (int)squaredLength );
		}
		return len;
	}

	public static final int dot( int[] a, int[] b )
	{
		// Each product truncates toward zero before the sum, which is not widened to long.
		return FixedPoint.multiplySigned( a[0], b[0] ) + FixedPoint.multiplySigned( a[1], b[1] ) + FixedPoint.multiplySigned( a[2], b[2] );
	}
	
	public static final void addScaled( int[] result, int[] a, int[] b, int s )
	{
		// result = a + b * s per component: a = (1, 0, 0), b = (0, 2, 0), s = 0.5 gives (1, 1, 0).
		result[0] = ( a[0] + FixedPoint.multiplySigned( b[0], s ) );
		result[1] = ( a[1] + FixedPoint.multiplySigned( b[1], s ) );
		result[2] =	( a[2] + FixedPoint.multiplySigned( b[2], s ) );
	}
		
	/**
	 * normalize a 3D vector into result and return its length
	 */
	public static final int normalize3( int[] result, int[] vector )
	{
		int len;
		long squaredLength = FixedPoint.square( vector[ 0 ] ) + FixedPoint.square( vector[ 1 ] ) + FixedPoint.square( vector[ 2 ] );
		//x * x + y * y + z * z;

		if ( squaredLength <= FixedPoint.nearZero )
		{
			// The near-zero case writes a zero vector and returns length 0.
			len = 0;
			result[ 2 ] = 0;
			result[ 1 ] = 0;
			result[ 0 ] = 0;
		} 
		else if ( squaredLength < FixedPoint.fixedThirtyTwo )
		{
			//small vectors are scaled up by 32 before the square root,
			//and the length is scaled back down afterwards
			int[] scaledUpVect = { 
					( vector[0] < 0 ? - ( -vector[0] << 5 ) : ( vector[0] << 5 ) ), 
					( vector[1] < 0 ? - ( -vector[1] << 5 ) : ( vector[1] << 5 ) ),
					( vector[2] < 0 ? - ( -vector[2] << 5 ) : ( vector[2] << 5 ) )
			};

			len = FixedPoint.sqrt( (int)( FixedPoint.square( scaledUpVect[ 0 ] ) + FixedPoint.square( scaledUpVect[ 1 ]) + FixedPoint.square( scaledUpVect[ 2 ]) ) );
			if( len == 0 )
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); } 

			// The scaled components times the inverse of the scaled length give the direction, so
			// the factor 32 cancels there and only the returned length is shifted back.
			int inverseLength = FixedPoint.divide(FixedPoint.fixedOne, len);
			result[0] = FixedPoint.multiplySigned( scaledUpVect[ 0 ], inverseLength );
			result[1] = FixedPoint.multiplySigned( scaledUpVect[ 1 ], inverseLength );
			result[2] = FixedPoint.multiplySigned( scaledUpVect[ 2 ], inverseLength );			
			len = len >> 5;
		}
		else if ( squaredLength > FixedPoint.fixedMax )
		{
			int[] shavedVect = {
					vector[0] < 0 ? - ( -vector[0] >> 8 ) : ( vector[0] >> 8 ),
					vector[1] < 0 ? - ( -vector[1] >> 8 ) : ( vector[1] >> 8 ),
					vector[2] < 0 ? - ( -vector[2] >> 8 ) : ( vector[2] >> 8 )
			};
			len = FixedPoint.sqrt( (int) (FixedPoint.square( shavedVect[ 0 ] ) + FixedPoint.square( shavedVect[ 1 ] ) + FixedPoint.square( shavedVect[ 2 ] )  ) );
			if( len == 0 )
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); } 

			// Shrunk components times the inverse of the shrunk length give the direction; only
			// the length is shifted back up by 8.
			int inverseLength = FixedPoint.divide(FixedPoint.fixedOne, len);
			result[0] = FixedPoint.multiplySigned( shavedVect[ 0 ], inverseLength );
			result[1] = FixedPoint.multiplySigned( shavedVect[ 1 ], inverseLength );
			result[2] = FixedPoint.multiplySigned( shavedVect[ 2 ], inverseLength );			
			len = len << 8;
		}
		else
		{
			len = FixedPoint.sqrt( (int)squaredLength );
			if( len == 0 )
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); } 

			// For (6.0, 8.0, 0): squared sum 100.0, len about 10.0, inverseLength 6553 (0.1),
			// giving about (0.6, 0.8, 0) and returning about 10.0.
			int inverseLength = FixedPoint.divide(FixedPoint.fixedOne, len);
			result[0] = FixedPoint.multiplySigned( vector[ 0 ], inverseLength );
			result[1] = FixedPoint.multiplySigned( vector[ 1 ], inverseLength );
			result[2] = FixedPoint.multiplySigned( vector[ 2 ], inverseLength );			
		}
		return len;
	}
	
	/**
	 * normalize a 2D vector into result and return its length
	 */
	public static final int normalize2( int[] result, int[] vector )
	{
		int len;
		// Same four branches as normalize3 over components 0 and 1; result[2] is never written.
		long squaredLength = FixedPoint.square( vector[ 0 ] ) + FixedPoint.square( vector[ 1 ] );
		//x * x + y * y;

		if ( squaredLength <= FixedPoint.nearZero )
		{
			len = 0;
			result[ 1 ] = 0;
			result[ 0 ] = 0;
		} 
		else if ( squaredLength < FixedPoint.fixedThirtyTwo )
		{
			//small vectors are scaled up by 32 before the square root,
			//and the length is scaled back down afterwards
			int[] scaledUpVect = { 
					( vector[0] < 0 ? - ( -vector[0] << 5 ) : ( vector[0] << 5 ) ), 
					( vector[1] < 0 ? - ( -vector[1] << 5 ) : ( vector[1] << 5 ) )
			};

			len = FixedPoint.sqrt( (int)( FixedPoint.square( scaledUpVect[ 0 ] ) + FixedPoint.square( scaledUpVect[ 1 ]) ) );
			if( len == 0 )
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); } 
			
			int inverseLength = FixedPoint.divide(FixedPoint.fixedOne, len);
			result[ 0 ] = FixedPoint.multiplySigned( scaledUpVect[ 0 ], inverseLength );
			result[ 1 ] = FixedPoint.multiplySigned( scaledUpVect[ 1 ], inverseLength );
			// Returns the true length; the unit vector above was already computed from the scaled
			// values.
			len = len >> 5;
		}
		else if  ( squaredLength > FixedPoint.fixedMax )
		{
			int[] shavedVect = {
					vector[0] < 0 ? - ( -vector[0] >> 8 ) : ( vector[0] >> 8 ),
					vector[1] < 0 ? - ( -vector[1] >> 8 ) : ( vector[1] >> 8 )
			};
			len = FixedPoint.sqrt( (int) (FixedPoint.square( shavedVect[ 0 ] ) + FixedPoint.square( shavedVect[ 1 ] ) ) );
			if( len == 0 )
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); } 
			
			int inverseLength = FixedPoint.divide(FixedPoint.fixedOne, len);
			result[ 0 ] = FixedPoint.multiplySigned( shavedVect[ 0 ], inverseLength );
			result[ 1 ] = FixedPoint.multiplySigned( shavedVect[ 1 ], inverseLength );
			// The shrunk length is shifted back up by 8 to return the length of the input vector.
			len = len << 8;
		}
		else
		{
			len = FixedPoint.sqrt( (int)squaredLength );
			if( len == 0 )
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); } 
			
			int inverseLength = FixedPoint.divide(FixedPoint.fixedOne, len);
			result[ 0 ] = FixedPoint.multiplySigned( vector[ 0 ], inverseLength );
			result[ 1 ] = FixedPoint.multiplySigned( vector[ 1 ], inverseLength );
		}
		return len;
	}	
}
