/*
 * Exercises xDijkstra end to end on masks built from strings of '.' pores and '#' solid, saved as
 * PNG, GIF or TIFF stacks in a temporary folder. Most tests call main inside the test JVM through
 * run and pull numbers out of its text with value. The usage test starts a separate JVM through
 * exec instead, because usage and errors end the process. Expected lengths and tortuosities are
 * worked out from the geometry, and written masks are read back with xImageVolIO.
 */
package xjava.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.LUT;
import xjava.file.xImageVolIO;

public class xDijkstraTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// straight channel, one pixel wide
	static final String[] STRAIGHT = {"#######", ".......", "#######", "#######"};
	// channel with one diagonal step: shortest 5 + sqrt(2), direct sqrt(37)
	static final String[] BEND = {"#######", "...####", "###....", "#######"};
	/**
	 * The direct distance runs from (0,1) to (6,2), so this is (5 + sqrt 2) / sqrt 37, about
	 * 1.054.
	 */
	static final double BEND_TORT = (5+Math.sqrt(2))/Math.sqrt(37);


	/** Runs main in this process and returns what it printed through xDijkstra.ps. */
	static String run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = xDijkstra.ps;
		// The field is set before main and restored in finally, so a run that throws leaves it as
		// later tests expect.
		xDijkstra.ps = new PrintStream(out, true);
		try {
			xDijkstra.main(args);
		} finally {
			xDijkstra.ps = old;
		}
		return out.toString();
	}

	/** '.' is a pore (0), '#' solid (255). */
	static int[] pixels(String... rows) {
		int nx = rows[0].length();
		int[] p = new int[nx*rows.length];
		for (int y=0; y<rows.length; y++)
			for (int x=0; x<nx; x++) p[x+y*nx] = rows[y].charAt(x)=='.' ? 0 : 255;
		return p;
	}

	String png(int[] pixels, int nx, int ny) throws Exception {
		ByteProcessor bp = new ByteProcessor(nx, ny);
		for (int p=0; p<pixels.length; p++) bp.set(p, pixels[p]);
		// nanoTime keeps file names apart when one test writes several masks.
		String file = new File(tmp.getRoot(), "mask"+System.nanoTime()+".png").getPath();
		new FileSaver(new ImagePlus("mask", bp)).saveAsPng(file);
		return file;
	}

	String png(String... rows) throws Exception {
		return png(pixels(rows), rows[0].length(), rows.length);
	}

	static double value(String out, String name) {
		// The character class admits NaN and exponents; name is part of the regex, so a caller can
		// pass a pattern that reaches a later number on the line.
		Matcher m = Pattern.compile(name+" = ([-0-9.NaE]+)").matcher(out);
		assertTrue(out, m.find());
		return Double.parseDouble(m.group(1));
	}

	/** Three pixel wide channel, narrowed to one pixel at x = 4. */
	static String[] narrow() {
		return new String[] {"#########", "....#....", ".........", "....#....", "#########"};
	}


	@Test
	public void usageAndCommandLineMistakes() throws Exception {
		// Both an empty argument list and -u must print the usage and exit with status 0.
		for (String[] args : new String[][] {{}, {"-u"}}) {
			Object[] r = exec(args);
			assertEquals(0, r[0]);
			assertTrue((String)r[1], ((String)r[1]).contains("xjava.morph.xDijkstra"));
			assertTrue(((String)r[1]).contains("-fe <endface>"));
			assertTrue(((String)r[1]).contains("5 - face in yz-plane at upper x"));
		}
		// A non-integer value, an unknown option and -t with a single value must each exit
		// non-zero and name the option on stderr.
		Object[] r = exec("-g", "abc");
		assertNotEquals(0, r[0]);
		assertTrue((String)r[2], ((String)r[2]).contains("-g"));
		r = exec("-zz");
		assertNotEquals(0, r[0]);
		assertTrue((String)r[2], ((String)r[2]).contains("-zz"));
		r = exec("-t", "1");
		assertNotEquals(0, r[0]);
		assertTrue((String)r[2], ((String)r[2]).contains("-t"));
	}

	/** Starts the program in its own JVM; returns {exit status, stdout, stderr}. */
	static Object[] exec(String... args) throws Exception {
		String[] cmd = new String[args.length+4];
		cmd[0] = System.getProperty("java.home")+"/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "xjava.morph.xDijkstra";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).start();
		// Stdout is read to its end before waitFor and must not be empty for next(); stderr is
		// guarded with hasNext because it is often empty.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		Scanner s = new Scanner(p.getErrorStream()).useDelimiter("\\A");
		String err = s.hasNext() ? s.next() : "";
		return new Object[] {p.waitFor(), out, err};
	}


	@Test
	public void pointToPoint2D() throws Exception {
		// Pores lie in row 1 at x = 1..5, in row 2 at x = 3 and 5, and in row 3 at x = 1..5; the
		// starts are (1,1) and (1,3), and the end is (5,1).
		String in = png("#######", "#.....#", "###.#.#", "#.....#", "#######");
		String outFile = new File(tmp.getRoot(), "out.tif").getPath();
		String out = run("-i", in, "-ia", "1", "1", "1", "3", "-ie", "5", "1", "-v", "-o", outFile);
		// vertices count in voxel order: (1,1) is 0, (5,1) is 4, (1,3) is 7
		assertTrue(out, out.contains("path from 0 to 4: direct 4.00, shortest 4.00"));
		// via the gap at (3,2): 2 + 2*sqrt(2)
		assertTrue(out, out.contains("path from 7 to 4: direct 4.47, shortest 4.83"));
		assertTrue(out, out.contains("total processing time: 0d 0h 0m "));
		// Slice 0 of the written mask marks solid as 0, start, path and end as 255, and pores on
		// no path as 127.
		int[] img = ((int[][])xImageVolIO.nreadVol(outFile, 'i', false)[3])[0];
		assertEquals(0, img[0]);
		assertEquals(255, img[1+3*7]); // start
		assertEquals(255, img[3+2*7]); // path
		assertEquals(255, img[5+1*7]); // end
		assertEquals(127, img[4+3*7]); // pore off the paths
	}

	@Test
	public void pointToPoint3DUsesSpacingAndWritesStack() throws Exception {
		// Pores are the column (2,1) through all six slices plus (1,2) in slice 0; the starts are
		// (2,1,0) and (1,2,0), and the end is (2,1,5).
		int nx=5, ny=4, nz=6;
		int[][] d = new int[nz][nx*ny];
		for (int k=0; k<nz; k++) {
			java.util.Arrays.fill(d[k], 255);
			d[k][2+1*nx] = 0;
			if (k==0) d[k][1+2*nx] = 0;
		}
		File in = tmp.newFolder("in");
		xImageVolIO.writeVol(in.getPath(), "stack", false, d, new int[] {nx, ny, nz}, new double[] {0.5, 0.5, 2.0});
		File outDir = new File(tmp.getRoot(), "out");
		String out = run("-i", in.getPath(), "-ia", "2", "1", "0", "1", "2", "0", "-ie", "2", "1", "5", "-v", "-o", outDir.getPath(), "-p", "name");
		// From the first start: five steps of dz = 2 along the column. From the second start the
		// direct distance is sqrt(0.5^2 + 0.5^2 + 10^2) = 10.02.
		assertTrue(out, out.contains("direct 10.00, shortest 10.00"));
		// sqrt(0.5^2+0.5^2+2^2) for the diagonal step, then 4 steps of 2
		assertTrue(out, out.contains("direct 10.02, shortest 10.12"));
		Object[] o = xImageVolIO.nreadVol(new File(outDir, "name.tif").getPath(), 'i', false);
		assertEquals(nz, o[2]);
		// The spacing survives the round trip: o[4] is dx and o[6] is dz.
		assertEquals(0.5, (Double)o[4], 1e-9);
		assertEquals(2.0, (Double)o[6], 1e-9);
		int[][] img = (int[][])o[3];
		assertEquals(255, img[3][2+1*nx]);
		assertEquals(0, img[3][0]);
	}

	@Test
	public void thresholdsAreInclusive() throws Exception {
		// row 1 holds 100 and 150, row 0 holds 99, row 2 holds 151
		int[] p = new int[15];
		for (int x=0; x<5; x++) {
			p[x] = 99;
			p[x+5] = x%2==0 ? 100 : 150;
			p[x+10] = 151;
		}
		String in = png(p, 5, 3);
		// With 100..150 only row 1 is pore. Without -t, row 0 and the 100s at x = 0, 2, 4 stay
		// pore, so the detour (0,1)-(1,0)-(2,0)-(3,0)-(4,1) is 2 + 2 sqrt 2 = 4.83.
		assertTrue(run("-i", in, "-ia", "0", "1", "-ie", "4", "1", "-v", "-t", "100", "150").contains("direct 4.00, shortest 4.00"));
		// default range 0..128 drops the 150s: the path detours through row 0
		assertTrue(run("-i", in, "-ia", "0", "1", "-ie", "4", "1", "-v").contains("direct 4.00, shortest 4.83"));
	}

	@Test
	public void coloursAreTurnedIntoGrey() throws Exception {
		ColorProcessor cp = new ColorProcessor(5, 3);
		cp.setColor(new java.awt.Color(255, 200, 100));
		cp.fill();
		// (0, 60, 30) and (90, 0, 0) both have the mean 30
		for (int x=0; x<5; x++) cp.set(x, 1, x%2==0 ? 0x003c1e : 0x5a0000);
		String file = new File(tmp.getRoot(), "rgb.png").getPath();
		new FileSaver(new ImagePlus("rgb", cp)).saveAsPng(file);
		// The fill's mean (255 + 200 + 100) / 3 = 185 lies outside 30..30, so only row 1 remains
		// pore.
		String out = run("-i", file, "-ia", "0", "1", "-ie", "4", "1", "-v", "-t", "30", "30");
		assertTrue(out, out.contains("direct 4.00, shortest 4.00"));

		// a GIF holds palette indices: index 1 is white, so the wall at x = 2 blocks the channel
		int[] p = pixels("#####", "..#..", "#####");
		ByteProcessor bp = new ByteProcessor(5, 3);
		// Pores get palette index 0, which the LUT leaves black, and walls get index 1, which it
		// maps to white.
		for (int a=0; a<p.length; a++) bp.set(a, p[a]==0 ? 0 : 1);
		byte[] white = new byte[256];
		white[1] = (byte)255;
		bp.setLut(new LUT(white, white, white));
		file = new File(tmp.getRoot(), "mask.gif").getPath();
		new FileSaver(new ImagePlus("gif", bp)).saveAsGif(file);
		out = run("-i", file, "-fa", "3", "-fe", "1");
		// Read as raw indices the wall would be 1, so this expected result requires it to be taken
		// as white.
		assertTrue(out, out.contains("# connected paths: 0 (0.0 %), # non-connected paths: 1 (100.0 %)"));
	}


	@Test
	public void faceToFace2DMode0() throws Exception {
		String out = run("-i", png(STRAIGHT), "-fa", "3", "-fe", "1");
		assertEquals(1.0, value(out, "tortuosity mean"), 1e-9);
		assertEquals(1.0, value(out, "constrictivity mean"), 1e-6);
		out = run("-i", png(BEND), "-fa", "3", "-fe", "1");
		assertEquals(BEND_TORT, value(out, "tortuosity mean"), 1e-9);
		// straight through a chamber: distance 1 at the mouths, 2 inside gives (1/2)^2
		out = run("-i", png("#########", "##.....##", ".........", "##.....##", "#########"), "-fa", "3", "-fe", "1");
		assertEquals(1.0, value(out, "tortuosity mean"), 1e-9);
		assertEquals(0.25, value(out, "constrictivity mean"), 1e-6);
		// every start with every end
		out = run("-i", png(narrow()), "-fa", "3", "-fe", "1");
		// Three start pixels times three end pixels give the nine pairs.
		assertTrue(out, out.contains("# connected paths: 9 (100.0 %), # non-connected paths: 0 (0.0 %)"));
		// a channel blocked in the middle connects nothing
		out = run("-i", png("#####", "..#..", "#####"), "-fa", "3", "-fe", "1");
		assertTrue(out, out.contains("# connected paths: 0 (0.0 %), # non-connected paths: 1 (100.0 %)"));
	}

	@Test
	public void faceToFace2DMode1() throws Exception {
		String out = run("-i", png(narrow()), "-fa", "3", "-fe", "1", "-m", "1");
		assertTrue(out, out.contains("# connected paths: 3 (100.0 %)"));
		// rows 1 and 3 pass the gap with two diagonals, row 2 goes straight
		double t = (6+2*Math.sqrt(2))/8;
		// This is the mean of two bent rows and one straight row.
		double mean = (2*t+1)/3;
		assertEquals(mean, value(out, "tortuosity mean"), 1e-9);
		// The expected spread divides by n - 1 = 2, so it is the sample standard deviation.
		assertEquals(Math.sqrt((2*Math.pow(t-mean, 2)+Math.pow(1-mean, 2))/2), value(out, "tortuosity mean = [-0-9.E]+, std.dev."), 1e-9);
	}

	@Test
	public void faceToFace3DWithGridAndSpacing() throws Exception {
		// 5 x 5 x 30, a 3 x 3 channel along z: a path longer than one slice holds voxels
		int nx=5, ny=5, nz=30;
		int[][] d = new int[nz][nx*ny];
		// Walls at x = 0, x = 4, y = 0 and y = 4 leave a 3 x 3 pore block at x, y = 1..3 in every
		// slice.
		for (int k=0; k<nz; k++)
			for (int p=0; p<nx*ny; p++) d[k][p] = (p%nx==0||p%nx==4||p/nx==0||p/nx==4) ? 255 : 0;
		File in = tmp.newFolder("column");
		xImageVolIO.writeVol(in.getPath(), "c", false, d, new int[] {nx, ny, nz}, new double[] {1, 1, 1});
		String out = run("-i", in.getPath(), "-fa", "0", "-fe", "3", "-g", "2", "-v");
		// grid 2 samples x, y = 0, 2, 4: only the centre is a pore
		assertTrue(out, out.contains("# starting points: 1"));
		assertTrue(out, out.contains("# ending points: 1"));
		assertEquals(1.0, value(out, "tortuosity mean"), 1e-9);
		assertEquals(1.0, value(out, "constrictivity mean"), 1e-6);
		out = run("-i", in.getPath(), "-fa", "0", "-fe", "3", "-m", "1");
		// All nine pore voxels of the start face connect.
		assertTrue(out, out.contains("# connected paths: 9 (100.0 %)"));
		assertEquals(1.0, value(out, "tortuosity mean"), 1e-9);

		// one lateral step between slices 1 and 2, spacing (1, 1, 2): (2 + sqrt(5)) / sqrt(17)
		nx=4; ny=3; nz=3;
		d = new int[nz][nx*ny];
		for (int k=0; k<nz; k++) {
			java.util.Arrays.fill(d[k], 255);
			// The pore is at (1,1) in slices 0 and 1 and at (2,1) in slice 2.
			d[k][(k<2 ? 1 : 2)+nx] = 0;
		}
		File step = tmp.newFolder("step");
		xImageVolIO.writeVol(step.getPath(), "s", false, d, new int[] {nx, ny, nz}, new double[] {1, 1, 2});
		out = run("-i", step.getPath(), "-fa", "0", "-fe", "3");
		assertEquals((2+Math.sqrt(5))/Math.sqrt(17), value(out, "tortuosity mean"), 1e-9);
	}

	static boolean[][] mask(String... rows) {
		int[] p = pixels(rows);
		boolean[][] b = new boolean[1][p.length];
		// true marks a pore.
		for (int a=0; a<p.length; a++) b[0][a] = p[a]==0;
		return b;
	}

	@Test
	public void booleanMaskCalls() {
		PrintStream old = xDijkstra.ps;
		xDijkstra.ps = new PrintStream(new ByteArrayOutputStream());
		try {
			Object[] o = xDijkstra.shrtPthTrtCnst(9, 5, 1, mask(narrow()), 1, 1, 1, 3, 1, 1, 1, false);
			assertEquals(3, ((int[])o[4])[0]);
			// This equals the mean found for the narrow channel in faceToFace2DMode1.
			assertEquals((2*(6+2*Math.sqrt(2))/8+1)/3, ((double[])o[5])[0], 1e-9);

			// slice 0 straight, slice 1 with the bend: evaluated each on its own and joined
			boolean[][] two = {mask(STRAIGHT)[0], mask(BEND)[0]};
			o = xDijkstra.shrtPthTrtCnst2D(7, 4, 2, two, 1, 1, 5, 3, 1, 1, 0, false);
			assertEquals(2, ((double[])o[1]).length);
			// The mean over both slices, the straight 1 and BEND_TORT.
			assertEquals((1+BEND_TORT)/2, ((double[])o[5])[0], 1e-9);

			// voxels (0,1) and (6,2) of the bend; dx = 2 doubles every step
			o = xDijkstra.shortestPath(7, 4, 1, mask(BEND), 2, 2, 1, new int[] {7}, new int[] {20}, false, true, false);
			assertEquals(2*(5+Math.sqrt(2)), ((double[][])o[1])[0][0], 1e-9);
			// Seven voxels: (0,1) to (2,1), the diagonal to (3,2), then on to (6,2).
			assertEquals(7, ((int[][][])o[2])[0][0].length);
		} finally {
			xDijkstra.ps = old;
		}
	}
}
