/*
 * Checks calcDist against distances worked out by hand for unequal spacing in 2D and 3D. It also
 * checks that the volume border never acts as a false voxel.
 */
package xjava.morph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xnEucDistTransDxyzF32Test {

	@Test
	public void distancesWithUnequalSpacing2D() {
		// 4 x 3, false at (0,0) and (3,2), dx = 1, dy = 2
		boolean[][] in = new boolean[1][12];
		java.util.Arrays.fill(in[0], true);
		in[0][0] = false;
		in[0][3+2*4] = false;
		float[][] d = xnEucDistTransDxyzF32.calcDist(4, 3, 1, 1, 2, 1, in);
		assertEquals(0, d[0][0], 0);
		assertEquals(3, d[0][3], 1e-6);            // (3,0): 3 along x beats 2 rows of 2
		assertEquals(2, d[0][1+2*4], 1e-6);        // (1,2): 2 along x to (3,2)
		assertEquals(Math.sqrt(5), d[0][2+4], 1e-6); // (2,1): (1, 2) to (3,2)
		// 3 along x to (3,2) beats the 4 of two rows of 2 up to (0,0).
		assertEquals(3, d[0][2*4], 1e-6);          // (0,2)

		// the border is no false voxel
		boolean[][] line = {{false, true, true, true, true}};
		// The far end gets 4, from x = 0, rather than 1 from outside the line.
		assertEquals(4, xnEucDistTransDxyzF32.calcDist(5, 1, 1, 1, 1, 1, line)[0][4], 1e-6);
	}

	@Test
	public void distancesWithUnequalSpacing3D() {
		// 2 x 2 x 3, false at (0,0,0), dx = 1, dy = 2, dz = 3
		boolean[][] in = new boolean[3][4];
		for (boolean[] s : in) java.util.Arrays.fill(s, true);
		in[0][0] = false;
		float[][] d = xnEucDistTransDxyzF32.calcDist(2, 2, 3, 1, 2, 3, in);
		assertEquals(1, d[0][1], 1e-6);
		// (0,1,1) lies one row of 2 and one slice of 3 from (0,0,0).
		assertEquals(Math.sqrt(4+9), d[1][2], 1e-6);
		assertEquals(Math.sqrt(1+4+36), d[2][3], 1e-6);
	}
}
