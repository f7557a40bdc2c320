package net.synero.android.lib.gfx;

import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.VectorMath;

/**
 * The Class Camera.
 */
public final class Camera {

	/** The camera frames. */
	public static int cameraFrames[][][];

	/** The frame values. */
	public static int frameValues[];

	/** The frame tags. */
	public static int frameTags[];

	/** The frame indices. */
	public static int frameIndices[];

	/** The initialized. */
	public static boolean initialized = false;

	/** The near clip. */
	public static int nearClip = FixedPoint.fixedOne;

	/** The view width. */
	public static int viewWidth;

	/** The view height. */
	public static int viewHeight;

	/** The half width. */
	public static int halfWidth;

	/** The view offset x. */
	public static int viewOffsetX;

	/** The view offset y. */
	public static int viewOffsetY;

	/** The half height. */
	public static int halfHeight;

	/** The local plane. */
	public static Plane localPlane;

	/** The world plane. */
	public static Plane worldPlane;

	/** The view matrix. */
	public static int viewMatrix[][] = new int[4][4];

	/** The combined matrix. */
	public static int combinedMatrix[][] = new int[4][4];

	/** The flat matrix. */
	public static int flatMatrix[] = new int[16];

	/** The temp matrix. */
	public static int tempMatrix[][] = new int[4][4];

	/** The current matrix. */
	private static int currentMatrix[][];

	/** The up vector. */
	private static int upVector[] = new int[3];

	/** The forward vector. */
	private static int forwardVector[] = new int[3];

	/** The rotation matrix. */
	private static int rotationMatrix[][] = new int[3][3];

	/** The tmp vector. */
	private static int tmpVector[] = new int[3];

	/** The tmp matrix1. */
	private static int tmpMatrix1[] = new int[16];

	/** The tmp faces. */
	private static int tmpFaces[] = new int[12];

	/** The tmp matrix2. */
	private static int tmpMatrix2[] = new int[16];

	/** The tmp vec4a. */
	private static int tmpVec4A[] = new int[4];

	/** The tmp vec4b. */
	private static int tmpVec4B[] = new int[4];

	/** The saved matrix a. */
	private static int savedMatrixA[][] = new int[4][4];

	/** The saved matrix b. */
	private static int savedMatrixB[][] = new int[4][4];

	/** The scratch vec1. */
	private static int scratchVec1[] = new int[3];

	/** The scratch vec2. */
	private static int scratchVec2[] = new int[3];

	/** The scratch vec3. */
	private static int scratchVec3[] = new int[3];

	/** The orthographic. */
	public static boolean orthographic = false;

	/** The clip distances. */
	private static int clipDistances[] = new int[3];

	/** The clip triangle. */
	private static int clipTriangle[][] = new int[3][3];

	/** The clip vertices. */
	private static int clipVertices[][] = new int[4][4];

	/** The clip temp uv. */
	private static int clipTempUv[] = new int[2];

	private static int edgeA[] = new int[3];

	private static int edgeB[] = new int[3];

	private static int scratchV[] = new int[3];

	private static int scratchW[] = new int[3];

	static {

		// The view starts as the full screen, and setViewport replaces these four values.
		viewWidth = (BaseScreen.screenWidth);

		viewHeight = (BaseScreen.screenHeight);

		// Odd sizes lose half a pixel: a width of 321 gives halfWidth 160.
		halfWidth = BaseScreen.screenWidth >> 1;
		halfHeight = BaseScreen.screenHeight >> 1;

		localPlane = new Plane();
		worldPlane = new Plane();

	}

	/**
	 * Load frames.
	 * 
	 * @param stringFile
	 *            the string file
	 * @param scale
	 *            the scale
	 * 
	 * @return the int
	 */
	public static int loadFrames(final String stringFile, final int scale) {
		// The stream holds one int frame count, then for each frame twelve ints as four rows of
		// three, then one int tag. Returns the count read from the stream, or 0 if it cannot be
		// read.
		int frameCount = 0;

		final InputStream is = Application.loader.openRawResource(stringFile);
		// A missing stream only prints a trace; the first readInt then throws, the catch logs it
		// and 0 is returned.
		if (is == null) {
			try {
				throw new Exception();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		final DataInputStream dis = new DataInputStream(is);

		try {

			frameCount = dis.readInt();

			// If reading fails partway, the arrays keep the full count and the later frames stay
			// zero. frameValues and frameIndices are allocated here but not filled.
			cameraFrames = new int[frameCount][4][3];

			frameTags = new int[frameCount];
			frameIndices = new int[frameCount];
			frameValues = new int[frameCount];
			int frame = 0;
			for (frame = 0; frame < frameCount; frame++) {

				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 3; j++) {
						cameraFrames[frame][i][j] =

								dis.readInt();

						// Only the fourth row is multiplied by scale.
						if (i == 3) {
							cameraFrames[frame][i][j] = FixedPoint.multiplySigned(
									cameraFrames[frame][i][j], scale);
						}
						if (i == 3 && j == 2) {
							cameraFrames[frame][i][j] += 0;
						}
					}
				}

				final int frameTag =

				dis.readInt();
				frameTags[frame] = frameTag;
			}
		} catch (final Exception e) {
			Log.e("Software3D",
					"\n\n*******************************************************\nError reading camera data: "
							+ stringFile
							+ " e:"
							+ e
							+ "\n*******************************************************\n\n");
		} finally {
			try {
				dis.close();
			} catch (final Exception e) {
			}
		}

		return frameCount;
	}

	/**
	 * World plane distance.
	 * 
	 * @param v
	 *            the v
	 * 
	 * @return the int
	 */
	public static int worldPlaneDistance(final int v[]) {
		return Camera.worldPlane.distance(v);
	}

	/**
	 * Clip triangle.
	 * 
	 * @param v1
	 *            the v1
	 * @param v2
	 *            the v2
	 * @param v3
	 *            the v3
	 * 
	 * @return the int
	 */
	private static int clipTriangle(final int v1[], final int v2[],
			final int v3[]) {
		// Counts the vertices nearer than nearClip to localPlane and writes projected points into
		// clipVertices. Returns how many entries are valid: 3 for a triangle, 4 for a quad, 0 when
		// nothing is in front. All results share static buffers, so calls must not overlap.
		int sides = 0;
		clipDistances[0] = localPlane.distance(v1);

		clipDistances[1] = localPlane.distance(v2);
		clipDistances[2] = localPlane.distance(v3);

		for (int i = 0; i < 3; i++) {
			if (clipDistances[i] < Camera.nearClip) {
				++sides;
			}
		}
		switch (sides) {
		case 0:
			projectPoint(clipVertices[0], v1);
			projectPoint(clipVertices[1], v2);

			projectPoint(clipVertices[2], v3);

			return 3;
		// One vertex is behind, so the two edges leaving it are cut. The quad is the cut toward j,
		// then j, k, and the cut toward k.
		case 1:
			for (int i = 0; i < 3; i++) {
				clipTriangle[0][i] = v1[i];

				clipTriangle[1][i] = v2[i];
				clipTriangle[2][i] = v3[i];
			}

			// With exactly one vertex behind, this loop always returns before it can fall into
			// case 2.
			for (int i = 0; i < 3; i++) {
				if (clipDistances[i] < Camera.nearClip) {
					final int j = (i + 1) % 3;
					final int k = (i + 2) % 3;

					VectorMath.subtract(edgeA, clipTriangle[j],
							clipTriangle[i]);
					VectorMath.subtract(edgeB, clipTriangle[k],
							clipTriangle[i]);

					// Edges are normalized so the fixedOne added below is one unit of length along
					// the edge.
					VectorMath.normalize3(edgeA, edgeA);
					VectorMath.normalize3(edgeB, edgeB);

					// scaledDistance gives the edge parameter where the plane is crossed; adding
					// fixedOne moves one unit past it, away from the vertex that is behind.
					VectorMath.addScaled(edgeA, clipTriangle[i],
							edgeA, localPlane.scaledDistance(clipTriangle[i], edgeA)
							+ FixedPoint.fixedOne);

					VectorMath.addScaled(edgeB, clipTriangle[i],
							edgeB, localPlane.scaledDistance(clipTriangle[i], edgeB)
							+ FixedPoint.fixedOne);

					projectPoint(clipVertices[0], edgeA);
					projectPoint(clipVertices[1], clipTriangle[j]);
					projectPoint(clipVertices[2], clipTriangle[k]);
					projectPoint(clipVertices[3], edgeB);

					return 4;
				}
			}
		// Two vertices are behind, so vertex i is the only one in front. j and k are pulled back
		// along their edges to one unit short of the plane.
		case 2:
			for (int i = 0; i < 3; i++) {
				clipTriangle[0][i] = v1[i];

				clipTriangle[1][i] = v2[i];
				clipTriangle[2][i] = v3[i];
			}
			for (int i = 0; i < 3; i++) {
				if (!(clipDistances[i] >= Camera.nearClip)) {
					continue;
				}
				final int j = (i + 1) % 3;
				final int k = (i + 2) % 3;

				VectorMath.subtract(edgeA, clipTriangle[j],
						clipTriangle[i]);
				VectorMath.subtract(edgeB, clipTriangle[k],
						clipTriangle[i]);

				VectorMath.normalize3(edgeA, edgeA);
				VectorMath.normalize3(edgeB, edgeB);

				VectorMath.addScaled(clipTriangle[j],
						clipTriangle[i], edgeA,
						localPlane.scaledDistance(clipTriangle[i], edgeA)
						- FixedPoint.fixedOne);

				VectorMath.addScaled(clipTriangle[k],
						clipTriangle[i], edgeB,
						localPlane.scaledDistance(clipTriangle[i], edgeB)
						- FixedPoint.fixedOne);

				projectPoint(clipVertices[0], clipTriangle[i]);
				projectPoint(clipVertices[1], clipTriangle[j]);
				projectPoint(clipVertices[2], clipTriangle[k]);

				return 3;
			}
			return 0;
		case 3:
			return 0;
		}
		return 0;
	}

	/**
	 * Sets the viewport.
	 * 
	 * @param x
	 *            the x
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public static void setViewport(final int x, final int width,
			final int height) {
		// x is converted to fixed point because projectPoint adds the offset to fixed-point screen
		// coordinates. The vertical offset is always zero.
		viewWidth = width;
		viewHeight = height;
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		viewOffsetX = FixedPoint.fromInt(x);
		viewOffsetY = FixedPoint.fromInt(0);
	}

	/**
	 * Draw clipped triangle.
	 * 
	 * @param g
	 *            the g
	 * @param x1
	 *            the x1
	 * @param y1
	 *            the y1
	 * @param x2
	 *            the x2
	 * @param y2
	 *            the y2
	 * @param x3
	 *            the x3
	 * @param y3
	 *            the y3
	 */
	private static void drawClippedTriangle(final Graphics g, final int x1,
			final int y1, final int x2, final int y2, final int x3, final int y3) {

		// Draw only when at least one vertex lies in the viewport, which starts at viewOffsetX.
		final int left = FixedPoint.toInt(viewOffsetX);
		if (x1 >= left && x1 < left + viewWidth && y1 >= 0 && y1 < viewHeight
				|| x2 >= left && x2 < left + viewWidth && y2 >= 0 && y2 < viewHeight
				|| x3 >= left && x3 < left + viewWidth && y3 >= 0 && y3 < viewHeight) {
			GfxUtil.drawClipped(g, x1, y1, x2, y2, x3, y3);
		}
	}

	/**
	 * Draw triangles.
	 * 
	 * @param g
	 *            the g
	 * @param origpoints
	 *            the origpoints
	 * @param indices
	 *            the indices
	 */
	public static void drawTriangles(final Graphics g,
			final int origpoints[][], final short[] indices) {

		// indices are read in groups of three, so their length must be a multiple of three, and
		// origpoints must not be empty.
		int vA;
		int vB;
		int vC;

		for (int i = 0; i < indices.length; i += 3) {

			// An index past the end prints a trace and is then clamped to the last point. A
			// negative index is clamped to 0 without a trace.
			if (indices[0 + i] >= origpoints.length) {
				try {
					throw new Exception();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (indices[1 + i] >= origpoints.length) {
				try {
					throw new Exception();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (indices[2 + i] >= origpoints.length) {
				try {
					throw new Exception();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			vA = indices[0 + i] < 0 ? 0
					: indices[0 + i] > origpoints.length - 1 ? origpoints.length
							- 1
							: indices[0 + i];
					vB = indices[1 + i] < 0 ? 0
							: indices[1 + i] > origpoints.length - 1 ? origpoints.length
									- 1
									: indices[1 + i];
							vC = indices[2 + i] < 0 ? 0
									: indices[2 + i] > origpoints.length - 1 ? origpoints.length
											- 1
											: indices[2 + i];

									final int numPoints = Camera.clipTriangle(origpoints[vA], origpoints[vB],
											origpoints[vC]);

									// clipVertices hold fixed-point values; toInt turns them into
									// pixels.
									if (numPoints >= 3) {
										drawClippedTriangle(g, FixedPoint
												.toInt(clipVertices[0][0]), FixedPoint
												.toInt(clipVertices[0][1]), FixedPoint
												.toInt(clipVertices[1][0]), FixedPoint
												.toInt(clipVertices[1][1]), FixedPoint
												.toInt(clipVertices[2][0]), FixedPoint
												.toInt(clipVertices[2][1]));
										// A quad is drawn as a second triangle made of vertex 3
										// with vertices 0 and 2.
										if (numPoints == 4) {
											drawClippedTriangle(g, FixedPoint
													.toInt(clipVertices[3][0]),
													FixedPoint
													.toInt(clipVertices[3][1]),
													FixedPoint
													.toInt(clipVertices[0][0]),
													FixedPoint
													.toInt(clipVertices[0][1]),
													FixedPoint
													.toInt(clipVertices[2][0]),
													FixedPoint
													.toInt(clipVertices[2][1]));
										}
									}
		}
	}

	/**
	 * Sets the transform.
	 * 
	 * @param m
	 *            the new transform
	 */
	public static void setTransform(final int m[][]) {
		// A null m means no model transform: combined is the view matrix alone, and localPlane
		// takes the world plane, sharing its normal array. A non-null m leaves localPlane
		// unchanged.
		if (m == null) {
			int i = 0;
			int j = 0;
			for (i = 0; i < 4; i++) {
				for (j = 0; j < 4; j++) {
					Camera.combinedMatrix[i][j] = Camera.viewMatrix[i][j];
				}
			}
			localPlane.normal = Camera.worldPlane.normal;
			localPlane.offset = Camera.worldPlane.offset;

		} else {
			// combined = m × view, in the row-vector order that projectPoint uses.
			multiplyMatrices(Camera.combinedMatrix, m, Camera.viewMatrix);
		}

		// projectPoint reads this row-major copy, so it must be refreshed whenever combinedMatrix
		// changes.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				Camera.flatMatrix[(i * 4) + j] = Camera.combinedMatrix[i][j];
			}
		}
		currentMatrix = m;
	}

	/**
	 * Sets the rotation y.
	 * 
	 * @param m
	 *            the m
	 * @param angle
	 *            the angle
	 */
	public final static void setRotationY(final int m[][], int angle) {
		// A full turn is fixedTwoFiftySix and fixedSixtyFour is a quarter turn, so sin(angle +
		// quarter) is the cosine. A negative angle is wrapped upward: minus 64 becomes 192 in the
		// same units. Only the four XZ entries are written, and the rest of m is left as it was.
		while (angle < 0) {
			angle += FixedPoint.fixedTwoHundredFiftySix;
		}
		m[0][0] = FixedPoint.sin(FixedPoint.fixedSixtyFour + angle);
		m[0][2] = -FixedPoint.sin(angle);
		m[2][0] = -m[0][2];
		m[2][2] = m[0][0];
	}

	/**
	 * Sets the projection.
	 * 
	 * @param m
	 *            the m
	 * @param nearClip
	 *            the near clip
	 * @param farClip
	 *            the far clip
	 * @param fov
	 *            the fov
	 * @param aspect
	 *            the aspect
	 */
	public static void setProjection(final int m[][], final int nearClip,
			final int farClip, final int fov, final int aspect) {

		int yScale;
		int xScale;
		int zScale;
		final int cameraFOV;
		int _sin;
		int _COS;

		// This branch takes x from cos/sin of half the fov, multiplies y by aspect and uses a
		// negative zScale. w still comes from z through m[2][3].
		if (orthographic) {
			_sin = FixedPoint.sin(FixedPoint.multiplySigned(fov, FixedPoint.fixedHalf));
			_COS = FixedPoint.sin(FixedPoint.multiplySigned(fov, FixedPoint.fixedHalf)
					+ FixedPoint.fixedSixtyFour);
			xScale = FixedPoint.divide(_sin, _COS);
			xScale = FixedPoint.divide(FixedPoint.fixedOne, xScale);
			yScale = FixedPoint.multiplySigned(aspect, xScale);
			zScale = FixedPoint.divide(farClip, nearClip - farClip);

		} else {
			// yScale is the cotangent of half the fov, and xScale divides it by aspect. farClip
			// must differ from nearClip and fov must be nonzero, or a divide is by zero.
			cameraFOV = FixedPoint.multiply(fov, FixedPoint.fixedHalf);

			_sin = FixedPoint.sin(cameraFOV);
			_COS = FixedPoint.sin(cameraFOV + FixedPoint.fixedSixtyFour);
			yScale = FixedPoint.divide(_COS, _sin);
			xScale = FixedPoint.divide(yScale, aspect);

			// With m[2][3] = fixedOne, w equals view z, and depth (z·zScale − zScale·near)/z is 0
			// at near and 1 at far. For example, near 1 and far 101 give zScale 1.01.
			zScale = FixedPoint.divide(farClip, farClip - nearClip);
		}

		m[0][0] = xScale;
		m[0][1] = 0;
		m[0][2] = 0;
		m[0][3] = 0;

		m[1][0] = 0;
		m[1][1] = yScale;
		m[1][2] = 0;
		m[1][3] = 0;

		m[2][0] = 0;
		m[2][1] = 0;
		m[2][2] = zScale;
		m[2][3] = FixedPoint.fixedOne;

		m[3][0] = 0;
		m[3][1] = 0;
		m[3][2] = -FixedPoint.multiplySigned(zScale, nearClip);

		m[3][3] = 0;
	}

	/**
	 * Sets the translation.
	 * 
	 * @param m
	 *            the m
	 * @param offset
	 *            the offset
	 */
	public final static void setTranslation(final int m[][],
			final int offset[]) {
		// Row-vector convention: the offset goes in row 3, which projectPoint adds as m[12..14].
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				m[i][j] = i == j ? FixedPoint.fixedOne : 0;

			}
		}
		m[3][0] = offset[0];
		m[3][1] = offset[1];
		m[3][2] = offset[2];
	}

	/**
	 * Sets the axes.
	 * 
	 * @param m
	 *            the m
	 * @param origin
	 *            the origin
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param z
	 *            the z
	 */
	public static void setAxes(final int m[][], final int origin[],
			final int x[], final int y[], final int z[]) {
		// Axes go in columns and row 3 holds −dot(axis, origin), so origin maps to zero.
		m[0][0] = x[0];
		m[1][0] = x[1];
		m[2][0] = x[2];

		m[0][1] = y[0];
		m[1][1] = y[1];
		m[2][1] = y[2];

		m[0][2] = z[0];
		m[1][2] = z[1];
		m[2][2] = z[2];
		m[3][0] = -VectorMath.dot(x, origin);
		m[3][1] = -VectorMath.dot(y, origin);
		m[3][2] = -VectorMath.dot(z, origin);
		m[0][3] = 0;
		m[1][3] = 0;
		m[2][3] = 0;
		m[3][3] = FixedPoint.fixedOne;
	}

	/**
	 * Sets the camera view.
	 * 
	 * @param m
	 *            the m
	 * @param rotationMatrix
	 *            the rotation matrix
	 * @param cameraUp
	 *            the camera up
	 */
	public static void setCameraView(final int m[][], final int rotationMatrix[][], final int cameraUp[]) {
		// view = m × rotationMatrix; this parameter hides the static field of the same name.
		multiplyMatrices(Camera.viewMatrix, m, rotationMatrix);
		// Forward is the third column of m.
		Camera.forwardVector[0] = m[0][2];
		Camera.forwardVector[1] = m[1][2];
		Camera.forwardVector[2] = m[2][2];
		Camera.upVector[0] = cameraUp[0];
		Camera.upVector[1] = cameraUp[1];
		Camera.upVector[2] = cameraUp[2];
		// worldPlane shares the forwardVector array, so the next call rewrites this normal in
		// place, and so does localPlane after setTransform(null). The offset places cameraUp on
		// the plane.
		Camera.worldPlane.normal = Camera.forwardVector;
		Camera.worldPlane.offset = VectorMath.dot(Camera.upVector, Camera.worldPlane.normal);

		// Resets combinedMatrix and flatMatrix to the new view, so a model transform must be set
		// again afterwards.
		setTransform(null);
	}

	/**
	 * Multiply matrices.
	 * 
	 * @param result
	 *            the result
	 * @param m1
	 *            the m1
	 * @param m2
	 *            the m2
	 */
	private static void multiplyMatrices(final int result[][],
			final int m1[][], final int m2[][]) {
		// result must be a different array from m1 and m2, because each row is written while its
		// inputs are still being read.
		for (int i = 0; i < 4; i++) {
			result[i][0] = FixedPoint.multiplySigned(m1[i][0], m2[0][0])
					+ FixedPoint.multiplySigned(m1[i][1], m2[1][0])
					+ FixedPoint.multiplySigned(m1[i][2], m2[2][0])
					+ FixedPoint.multiplySigned(m1[i][3], m2[3][0]);
			result[i][1] = FixedPoint.multiplySigned(m1[i][0], m2[0][1])
					+ FixedPoint.multiplySigned(m1[i][1], m2[1][1])
					+ FixedPoint.multiplySigned(m1[i][2], m2[2][1])
					+ FixedPoint.multiplySigned(m1[i][3], m2[3][1]);
			result[i][2] = FixedPoint.multiplySigned(m1[i][0], m2[0][2])
					+ FixedPoint.multiplySigned(m1[i][1], m2[1][2])
					+ FixedPoint.multiplySigned(m1[i][2], m2[2][2])
					+ FixedPoint.multiplySigned(m1[i][3], m2[3][2]);
			result[i][3] = FixedPoint.multiplySigned(m1[i][0], m2[0][3])
					+ FixedPoint.multiplySigned(m1[i][1], m2[1][3])
					+ FixedPoint.multiplySigned(m1[i][2], m2[2][3])
					+ FixedPoint.multiplySigned(m1[i][3], m2[3][3]);
		}
	}

	/**
	 * Project point.
	 * 
	 * @param v
	 *            the v
	 * @param p
	 *            the p
	 * 
	 * @return true, if successful
	 */
	public static boolean projectPoint(final int v[], final int p[]) {
		// p is a row vector multiplied by the combined matrix. v receives screen x and y in fixed
		// point, then depth z/w and 1/w. w must be nonzero.
		final int m[] = flatMatrix;
		v[0] = FixedPoint.multiplySigned(p[0], m[0]) + FixedPoint.multiplySigned(p[1], m[4]) + FixedPoint.multiplySigned(p[2], m[8]) + m[12];
		v[1] = FixedPoint.multiplySigned(p[0], m[1]) + FixedPoint.multiplySigned(p[1], m[5]) + FixedPoint.multiplySigned(p[2], m[9]) + m[13];
		v[2] = FixedPoint.multiplySigned(p[0], m[2]) + FixedPoint.multiplySigned(p[1], m[6]) + FixedPoint.multiplySigned(p[2], m[10]) + m[14];
		v[3] = FixedPoint.multiplySigned(p[0], m[3]) + FixedPoint.multiplySigned(p[1], m[7]) + FixedPoint.multiplySigned(p[2], m[11]) + m[15];
		final int inverseW = FixedPoint.divide(FixedPoint.fixedOne, v[3]);
		// Negated x/w plus one runs from 0 to 2 as x/w goes from 1 to −1, and multiplying by
		// halfWidth gives pixels. With a width of 320, x/w = −1 lands at 320 and +1 lands at 0.
		v[0] = FixedPoint.multiplySigned(v[0], -inverseW) + FixedPoint.fixedOne;
		v[0] = ((v[0] * halfWidth) + viewOffsetX);
		v[1] = FixedPoint.multiplySigned(v[1], -inverseW) + FixedPoint.fixedOne;
		v[1] = ((v[1] * halfHeight) + viewOffsetY);

		v[2] = FixedPoint.multiplySigned(v[2], inverseW);
		v[3] = inverseW;

		// True when the point's depth is not negative.
		return v[2] >= 0;
	}

}
