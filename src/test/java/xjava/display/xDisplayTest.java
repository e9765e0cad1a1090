/*
 * Writes a small volume with a two-voxel pore in every slice and runs xDijkstra.main with -d in
 * the same JVM. It then finds the two opened windows by title through WindowManager and checks the
 * sizes and voxel values of both stacks.
 */
package xjava.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ij.ImagePlus;
import ij.WindowManager;
import xjava.file.xImageVolIO;
import xjava.morph.xDijkstra;

/** Needs an X server (run under xvfb-run). */
public class xDisplayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void displayShowsOriginalAndMaskedVolume() throws Exception {
		int nx=4, ny=3, nz=5;
		int[][] d = new int[nz][nx*ny];
		for (int k=0; k<nz; k++) {
			java.util.Arrays.fill(d[k], 255);
			// Pores sit at (1,1) and (2,1), and the start (1,1,0) and the end (1,1,4) both lie in
			// the first of them.
			d[k][1+nx] = 0;
			d[k][2+nx] = 0;
		}
		File in = tmp.newFolder("in");
		xImageVolIO.writeVol(in.getPath(), "v", false, d, new int[] {nx, ny, nz}, new double[] {1, 1, 1});
		xDijkstra.main(new String[] {"-i", in.getPath(), "-ia", "1", "1", "0", "-ie", "1", "1", "4", "-d"});
		ImagePlus original = WindowManager.getImage("original image");
		ImagePlus masked = WindowManager.getImage("masked image");
		try {
			assertNotNull(original);
			assertNotNull(masked);
			assertEquals(nx, masked.getWidth());
			assertEquals(ny, masked.getHeight());
			assertEquals(nz, original.getStackSize());
			assertEquals(nz, masked.getStackSize());
			assertEquals(0, masked.getStack().getVoxel(0, 0, 2), 0);
			assertEquals(255, masked.getStack().getVoxel(1, 1, 2), 0); // path
			assertEquals(127, masked.getStack().getVoxel(2, 1, 2), 0); // pore off the path
		} finally {
			// The windows are closed in finally, so none outlives a failed assertion.
			if (original!=null) original.close();
			if (masked!=null) masked.close();
		}
	}
}
