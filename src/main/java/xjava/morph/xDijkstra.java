/*
 * Measures how winding and how narrow the pore paths of a 2D or 3D image mask are, by running
 * Dijkstra searches over a graph whose vertices are pore voxels and whose edges join neighbouring
 * pore voxels, weighted by physical distance. main reads the options and the image, packs
 * coordinates into linear voxel indices and turns colour into grey, then hands everything to the
 * 19-argument shrtPthTrtCnst, which runs a point-to-point search and/or a face-to-face analysis
 * and paints a marked output image. Each search goes through createEdgeWeightedDigraph, then
 * facePoints and/or identifyPoints to turn voxel indices into vertex indices, then the graph-based
 * shortestPath. Voxels are addressed as x + y*nx + z*nx*ny, vertices by the ascending order of
 * pore voxels, and the g2v/graph2voxel array returned with the graph maps one to the other. Every
 * console line goes through the shared static stream ps.
 */
package xjava.morph;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

import edu.princeton.cs.algorithms.DijkstraSP;
import edu.princeton.cs.algorithms.DirectedEdge;
import edu.princeton.cs.algorithms.EdgeWeightedDigraph;

/**
 * Calculates shortest paths by using the Dijstra algorithm.
 * From a 2D or 3D image mask, this program searches for the
 * shortest path from a starting point to an ending point,
 * and / or for all shortest paths between two bounding faces (either edges 
 * in 2D or areas in 3D) of the mask. The faces are calculated within a grid
 * that can be adjusted such that the calculation time is remaining in reasonable limits.
 *
 * Usage: java xjava.morph.xDijkstra
 */
public class xDijkstra {

    /* auxiliary fields */
    public static PrintStream ps = System.out;


    /**
     * Entry point: parses options with xArgs, loads the mask volume, packs the given coordinates
     * into voxel indices, reduces colour to grey, runs shrtPthTrtCnst and then optionally displays
     * and writes the marked image.
     */
    public static void main(String[] argv) {

        /* initialization */
        long startTime = -System.currentTimeMillis();
        String inDir = null;
        String outDir = null;
        String preamble = "x";
        int[] startPoints = null;
        int[] endPoints = null;
        int startFace = -1;
        int endFace = -1;
        // A grid of 1 samples every boundary voxel; larger values thin the face samples along each
        // in-face direction.
        int gridSize = 1;
        int lowThres = 0;
        // Pore grey values are those in [lowThres, highThres], both bounds inclusive in every
        // later test.
        int highThres = 128;
        int mode = 0;
        boolean display = false;
        boolean verbose = false;

		if (argv.length == 0) {
            argv = new String[] {"-u"};
		}

        /* read arguments */
        Object[] args = xArgs.getArgs(argv, "xjava.morph.xDijkstra",
            "Calculates shortest paths by using the Dijstra algorithm.  From a 2D or 3D image mask, this program searches for the shortest "
			+"path from a starting point to an ending point, and / or for all shortest paths between two "
			+"bounding faces (either edges in 2D or areas in 3D) of the mask.  "
			+"The faces are calculated within a grid that can be adjusted such that the calculation time is remaining in reasonable limits.",
            new xArgs()
			.put("-i  < file>",'s',"Image directory containing mask images.  (Default: '"+inDir+"')")
			.put("-o  < file>",'s',"Directory for output.  (Default: '"+outDir+"')")
			.put("-p  <preamble>",'s',"Preamble for new image(s).  (Default: "+preamble+")")
            .put("-ia <start1 [start2 [start3]]>",'i',"Starting point(s), xyz-indices (x + y * mx + z * mx * my).  (Default: '"+startPoints+"')",0)
            .put("-ie <end1 [end2 [end3]]>",'i',"Ending point(s), xyz-indices (x + y * mx + z * mx * my).  (Default: '"+endPoints+"')",0)
            .put("-fa <startface>",'i',"Starting face (2D: edge ID 0-3, 3D: face ID 0-5).  \n(Default: '"+startFace+"')")
            .put("-fe <endface>",'i',"Ending face (2D: edge ID 0-3, 3D: face ID 0-5).  (Default: '"+endFace+"')\n"+
				"code for 2D starting or ending edges:\n"+
                "0 - edge in x-direction at upper y\n"+
                "1 - edge in y-direction at upper x\n"+
                "2 - edge in x-direction at lower y\n"+
                "3 - edge in y-direction at lower x\n"+
                "\n"+
				"code for 3D starting or ending faces:\n"+
				"0 - face in xy-plane at lower z\n"+
				"1 - face in xz-plane at upper y\n"+
				"2 - face in yz-plane at lower x\n"+
				"3 - face in xy-plane at upper z\n"+
				"4 - face in xz-plane at lower y\n"+
				"5 - face in yz-plane at upper x\n"+
                ".\n"+
				".\n"+
				"Code for 2D starting or starting edges surfaces:\n"+
				".\n"+
				".        y\n"+
				".\n"+
				".        ^\n"+
				".        |\n"+
				".        |        0\n"+
				".        |       ---\n"+
				".        |    3 |   | 1\n"+
				".        |       ---\n"+
				".        |        2\n"+
				".        |\n"+
				".         -------------->  x\n"+
				".\n"+
				".\n"+
				"Code for 3D starting or starting edge surfaces:\n"+
				".\n"+
				".     ----------------                z ^\n"+
				".    |\\               |\\                |\n"+
				".    | \\              | \\               |\n"+
				".    |  \\             |  \\      x <-----\n"+
				".    |   \\-           |   \\              \\\n"+
				".    |   |\\3\\         |    \\              \\\n"+
				".    |    5 ----------------             y v\n"+
				".    |    \\|1|       -|     |\n"+
				".    |     |-       |4|\\    |\n"+
				".     -----|---------- 2    |\n"+
				".     \\    |         \\0\\|   |\n"+
				".      \\   |           -\\   |\n"+
				".       \\  |             \\  |\n"+
				".        \\ |              \\ |\n"+
				".         \\|               \\|\n"+
				".           ----------------\n"+
				".\n"+
				".\n"+
				".        z\n"+
				".\n"+
				".        ^\n"+
				".        |\n"+
				".        |\n"+
				".        |         -------\n"+
				".        |       /|  3   /|\n"+
				".        |       -----2-  |\n"+
				".        |      |4|     |1|\n"+
				".        |      |  -5---|-\n"+
				".        |      |/   0  |/\n"+
				".        |       -------\n"+
				".        |\n"+
				".        |\n"+
				".         --------------------> y\n"+
				".       /\n"+
				".      /\n"+
				".     /\n"+
				".    x\n"+
				".\n")
			.put("-g <gridsiz>",'i',"Grid distance of pixels of voxels that should be considered for evaluation.  (Default: '"+gridSize+"')")
            .put("-t  <lthres hthres>",'i',"Lower and upper threshold for pores.  (Default: "+lowThres+", "+highThres+")",2)
            .put("-m <mode>",'i',"Operation mode when connecting faces for tortuosity calculations (0 = all connections from starting to ending face, 1 = from all starting points, take direct edges only).  (Default: '"+mode+"')")
			.put("-d",'b',"Display images?  (Default: '"+display+"')")
            .put("-v",'b',"Verbose?  (Default: '"+verbose+"')"));
        // getArgs returns one slot per option in the order the options were put, so idx must
        // advance once per option even when a slot is null; reordering either list shifts every
        // value.
        int idx = 0;
        if(args[idx++]!=null) inDir = ((String)args[idx-1]).replace('\\','/');
        if(args[idx++]!=null) outDir = ((String)args[idx-1]).replace('\\','/');
        if(args[idx++]!=null) preamble = (String)args[idx-1];
        if(args[idx++]!=null) startPoints = (int[])args[idx-1];
        if(args[idx++]!=null) endPoints = (int[])args[idx-1];
        if(args[idx++]!=null) startFace = (Integer)args[idx-1];
        if(args[idx++]!=null) endFace = (Integer)args[idx-1];
        if(args[idx++]!=null) gridSize = (Integer)args[idx-1];
        // The -t option was declared with two values, so its slot holds an int array of the lower
        // and upper bound.
        if(args[idx++]!=null) { int[] thres = (int[])args[idx-1]; lowThres=thres[0]; highThres=thres[1]; }
        if(args[idx++]!=null) mode = (Integer)args[idx-1];
        // Flags only record presence; each one flips its default, which is false for both.
        if(args[idx++]!=null) display=!display;
        if(args[idx++]!=null) verbose=!verbose;

		/* print call */
        String cmdLine = "java xjava.morph.xDijkstra";
        for(int a=0;a<argv.length;a++) cmdLine+=" "+argv[a];
        if(verbose) ps.println("Call: "+cmdLine);
        if(verbose) ps.println("Start at "+Calendar.getInstance().getTime());

        /* read grey level image */
		if(verbose) ps.println("read volume");
		// nreadVol returns the sizes at 0 to 2 and the slices at 3, each slice a flat nx*ny array;
		// where the remaining values sit depends on the array length, as the branch below shows.
		Object[] o1 = xImageVolIO.nreadVol(inDir,'i',false);
		int nx=(Integer)o1[0];
		int ny=(Integer)o1[1];
		int nz=(Integer)o1[2];
		int[][] image=(int[][])o1[3];
		double dx = 1.0;
		double dy = dx;
		double dz = dx;
		int bitDepth;
		int channels;
		// A result longer than nine entries also carries voxel spacings at 4 to 6 and keeps bit
		// depth and channels at 10 and 11; a shorter one keeps unit spacing and has them at 7 and
		// 8.
		if (o1.length>9) {
			dx=(Double)o1[4];
			dy=(Double)o1[5];
			dz=(Double)o1[6];
			bitDepth=(Integer)o1[10];
			channels=(Integer)o1[11];
		} else {
			bitDepth=(Integer)o1[7];
			channels=(Integer)o1[8];
		}
		if(verbose) ps.println("mxyz: ("+nx+", "+ny+", "+nz+")");

		if (display) {
			// Single-channel data goes to the grey volume viewer, anything else to the RGB viewer.
			if (channels==1)
				xDisplay.DispVol(nx,ny,nz,1024,1024,2,image,"original image",true,2);
			else
				xDisplay.DispRgbVol(nx,ny,1024,1024,2,image,"original image",true);
		}

		// Coordinates come as a flat list of x y pairs in 2D or x y z triples in 3D and are packed
		// into linear voxel indices; for nx = 100 the 2D pair 3, 4 becomes 3 + 4*100 = 403.
		if (startPoints!=null) {
			/* transform to linear indices */
			if(verbose) {
				ps.print("start position: ");
				for(int a=0;a<startPoints.length;a++) if(a<startPoints.length-1) ps.print(startPoints[a]+", "); else ps.print(startPoints[a]);
				ps.println();
			}
			if (nz == 1) {
				// Rounding up leaves room for an incomplete last group: five values give three
				// entries, and a lone trailing value is copied as it stands.
				int[] l = new int[(int)Math.ceil(startPoints.length / 2.0)];
				for (int a=0,b=0;a<startPoints.length;a+=2,b++) {
					if (startPoints.length>a+1) 	l[b] = startPoints[a]+startPoints[a+1]*nx;
					else if (startPoints.length>a) 	l[b] = startPoints[a];
				}
				startPoints = l;
			} else {
				// In 3D a trailing group of two values is read as x y in slice 0 and a single
				// value is kept unchanged; with nx = ny = 10 the triple 1, 2, 3 becomes 1 + 20 +
				// 300 = 321.
				int[] l = new int[(int)Math.ceil(startPoints.length / 3.0)];
				for (int a=0,b=0;a<startPoints.length;a+=3,b++) {
				if (startPoints.length>a+2) 	l[b] = startPoints[a]+startPoints[a+1]*nx+startPoints[a+2]*nx*ny;
				else if (startPoints.length>a+1) l[b] = startPoints[a]+startPoints[a+1]*nx;
				else if (startPoints.length>a) 	l[b] = startPoints[a];
				}
				startPoints = l;
			}
		}
		// End points get the same packing as the start points, so both lists share one index
		// layout.
		if (endPoints!=null) {
			/* transform to linear indices */
			if (verbose) {
				ps.print("end position: ");
				for(int a=0;a<endPoints.length;a++) if(a<endPoints.length-1) ps.print(endPoints[a]+", "); else ps.print(endPoints[a]);
				ps.println();
			}
			
			if (nz == 1) {
				int endPositionLinear[] = new int[(int)Math.ceil(endPoints.length / 2.0)];
				for (int a=0,b=0;a<endPoints.length;a+=2,b++) {
					if (endPoints.length>a+1) 		endPositionLinear[b] = endPoints[a]+endPoints[a+1]*nx;
					else if (endPoints.length>a) 	endPositionLinear[b] = endPoints[a];
				}
				endPoints = endPositionLinear;
			} else {
				int endPositionLinear[] = new int[(int)Math.ceil(endPoints.length / 3.0)];
				for (int a=0,b=0;a<endPoints.length;a+=3,b++) {
					if (endPoints.length>a+2)		endPositionLinear[b] = endPoints[a]+nx*endPoints[a+1]+nx*ny*endPoints[a+2];
					else if (endPoints.length>a+1)	endPositionLinear[b] = endPoints[a]+nx*endPoints[a+1];
					else if (endPoints.length>a) 	endPositionLinear[b] = endPoints[a];
				}
				endPoints = endPositionLinear;
			}
		}

		/* convert to gray level if necessary */
		if (verbose) ps.println("convert to gray level if necessary");
		// Three-channel pixels are packed RGB ints; Color unpacks them and the plain mean of the
		// three channels becomes the grey value, so 30, 60, 90 gives 60, and the thresholds then
		// apply to that mean.
		if (channels==3) {
			int[][] g = new int[image.length][image[0].length];
			for (int k=0;k<image.length;k++) for (int p=0;p<image[k].length;p++) {
				Color c = new Color(image[k][p]);
				g[k][p] = (c.getRed()+c.getGreen()+c.getBlue())/3;
			}
			image = g;
		}

		// Passing false as saveFacePaths means start or end points that do not lie on a pore voxel
		// are dropped rather than kept as -1 placeholders.
		Object[] o = xDijkstra.shrtPthTrtCnst(nx,ny,nz,image,dx,dy,dz,startPoints,endPoints,startFace,endFace,gridSize,lowThres,highThres,mode,outDir,false,display,verbose);
		
		double[][] directDist = (double[][])o[0]; // voxel-to-voxel euclidean distances from starting to ending points
		double[][] shortestDist = (double[][])o[1]; // shortest distances from starting to ending points
		int[][][] shortestPaths = (int[][][])o[2]; // voxels belonging to the shortest paths
		double[] tortFDirect = (double[])o[3]; // voxel-to-voxel euclidean distances from starting to ending faces
		double[] tortFShortest = (double[])o[4]; // shortest distances from starting to ending faces
		// Per face path, the smallest and the largest distance-map value met along it.
		double[] diaFMin = (double[])o[5];
		double[] diaFMax = (double[])o[6];
		// Both counters stay -1 when no face analysis ran.
		int tortConn = ((int[])o[7])[0]; // number of connected paths
		int tortNonConn = ((int[])o[7])[1]; // number of non-connected paths
		double tortMean = ((double[])o[8])[0]; // mean tortuosity	
		double tortSD = ((double[])o[8])[1]; // standard deviation of tortuosity
		double constrMean = ((double[])o[8])[2]; // mean constrictivity
		double constrSD = ((double[])o[8])[3]; // standard deviation of constrictivity
		int[][] outImage = (int[][])o[9]; // masked image
		int[][] facePaths = (int[][])o[10]; // voxels of the determined paths

		// display
		if (display) xDisplay.DispVol(nx,ny,nz,1024,1024,2,outImage,"masked image",true,2);

		// write (stack of) images
		if (outDir!=null) {
			// A single slice is written as one image taken from slice 0; several slices go out as
			// a volume with the preamble and the spacings.
			if (nz == 1) {
				if (verbose) ps.println("write image to "+outDir);
	        	xImageVolIO.writeIma(outDir,
	        		outImage[0], nx, ny);
			} else {
				if (verbose) ps.println("write volume to "+outDir);
	        	xImageVolIO.writeVol(outDir, preamble, false,
	                outImage, new int[] {nx, ny, nz}, new double[] {dx, dy, dz});
			}
		}

		// startTime was stored negated, so adding the current time yields the elapsed
		// milliseconds.
		if (verbose) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()+startTime));
	}
					

	/**
	 * Runs the point-to-point search when both point lists are given and the face-to-face analysis
	 * when both face IDs are non-negative, then builds the marked image when it is to be displayed
	 * or written. The returned array has 11 slots, which stay null, NaN or -1 for an analysis that
	 * did not run. Point and face paths share the facePaths slot, so when both run the face paths
	 * replace the point paths.
	 */
	public static Object[] shrtPthTrtCnst(int nx, int ny, int nz, int[][] in, 
        double dx, double dy, double dz, int[] startPosition, int[] endPosition, int startFace, int endFace, int grid, 
		int low, int high, int mode, String outDir, boolean saveFacePaths, boolean disp, boolean verbose) {

		int[][] g = in;
		double[][] tortDist = null;
		double[][] tortDistMin = null;
		int[][][] tortPaths = null;
		double[] tortFDist = null;
		double[] tortFDistMin = null;
		double[] DiaFMin = null;
		double[] DiaFMax = null;
		int tortConn = -1;
		int tortNonConn = -1;
		// NaN marks statistics not computed; Float.NaN widens to a double NaN.
		double tortMean = Float.NaN;
		double tortSD = Float.NaN;
		double constrMean = Float.NaN;
		double constrSD = Float.NaN;
		int[][] facePaths = null;
		
		// grid = 1 -> grid distance of 1 pixel or voxel
		// in: grey value mask, pores between low and high threshold

		if (startPosition!=null&&endPosition!=null) {
			// The saveFacePaths argument lands in the allConnections parameter. With false, any given
			// point outside the pore mask is dropped rather than kept as -1. Paths are always
			// requested here.
			Object[] o0 = shortestPath(nx,ny,nz,g,dx,dy,dz,startPosition,endPosition,low,high,saveFacePaths,true,verbose);
			tortDist = (double[][])o0[0];
			tortDistMin = (double[][])o0[1];
			tortPaths = (int[][][])o0[2]; // voxels belonging to the shortest paths
			// Paths arrive as a start-by-end grid, possibly smaller than the given lists once
			// unmatched points were dropped; they are flattened row by row and trimmed to the real
			// count b, and entries for unreachable pairs stay null.
			if(tortPaths!=null) {
				int[][] na = new int[startPosition.length*endPosition.length][];
				int b = 0;
				for (int a=0; a<tortPaths.length; a++)  
					for (int c=0; c<tortPaths[a].length; c++, b++) 
						na[b] = tortPaths[a][c];
				int[][] na2 = new int[b][];
				for (int a=0; a<b; a++) na2[a] = na[a];
				facePaths = na2;
			}
		}
		// Face IDs select boundaries as facePoints encodes them; -1 for either one skips this
		// analysis.
		if (startFace>=0&&endFace>=0) {
			Object[] o1 = shrtPthTrtCnst(nx,ny,nz,g,dx,dy,dz,startFace,endFace,grid,low,high,mode,verbose);
			tortFDist = (double[])o1[0]; // voxel-to-voxel euclidean distances from starting to ending faces
			tortFDistMin = (double[])o1[1]; // shortest distances from starting to ending faces
			DiaFMin = (double[])o1[2];
			DiaFMax = (double[])o1[3];
			tortConn = ((int[])o1[4])[0];
			tortNonConn = ((int[])o1[4])[1];
			tortMean = ((double[])o1[5])[0];
			tortSD = ((double[])o1[5])[1];
			constrMean = ((double[])o1[5])[2];
			constrSD = ((double[])o1[5])[3];
			facePaths = (int[][])o1[6];
		}

		// prepare output image
		int[][] outImage = null;
		// Pore voxels get 127, voxels outside the thresholds stay 0, and start points, end points
		// and path voxels are then overwritten with 255, in that order.
		if (disp||outDir!=null) {
			outImage = new int[nz][nx*ny];
			for (int k=0; k<nz; k++) {
				for (int a=0; a<nx*ny; a++) {
					if (low<=g[k][a]&&g[k][a]<=high) outImage[k][a] = 127;
				}
			}
			// These are still the caller's voxel indices, since the point search replaced only its
			// own parameter copies with vertex indices; dividing by nx*ny gives the slice and the
			// remainder the position in it. A given point that lies outside the pore mask is still
			// marked.
			if (startPosition!=null) for (int k=0; k<startPosition.length; k++) {
				outImage[startPosition[k]/(nx*ny)][startPosition[k]%(nx*ny)] = 255;
			}
			if (endPosition!=null) for (int k=0; k<endPosition.length; k++) {
				outImage[endPosition[k]/(nx*ny)][endPosition[k]%(nx*ny)] = 255;
			}
			// Null entries, left by pairs without a path, are skipped.
			if (facePaths!=null) for (int k=0; k<facePaths.length; k++){
				if (facePaths[k]!=null)
				for (int a=0; a<facePaths[k].length; a++) {
					outImage[facePaths[k][a]/(nx*ny)][facePaths[k][a]%(nx*ny)]=255;
				}
			}
		}
		// Slot layout: 0 and 1 direct and shortest point distances, 2 point paths, 3 to 6 face
		// direct and shortest distances and distance-map minima and maxima, 7 connected and
		// non-connected counts, 8 means and deviations, 9 output image, 10 paths.
		return new Object[] {tortDist, tortDistMin, tortPaths, tortFDist, tortFDistMin, DiaFMin, DiaFMax, new int[] {tortConn, tortNonConn},
														 new double[] {tortMean, tortSD, constrMean, constrSD}, outImage, facePaths};
	}
	
	
	/**
	 * Face-to-face analysis on a grey-value mask: builds the pore graph once, samples both
	 * boundaries with facePoints, maps the samples to vertices, computes the distance map of the
	 * thresholded mask and runs Dijkstra from each start sample. Each pair yields a direct
	 * distance, a shortest graph distance and the smallest and largest distance-map value on its
	 * path, reduced to means and sample deviations of shortest/direct and of (min/max) squared.
	 * Mode 0 pairs every start with every end; mode 1 pairs each start with one end chosen by
	 * index.
	 */
	public static Object[] shrtPthTrtCnst(int nx, int ny, int nz, int[][] in, 
        double dx, double dy, double dz, int startFace, int endFace, int grid, 
		int low, int high, int mode, boolean verbose) {

		// in: grey value mask, pores between low and high threshold
		// mode = 0: all connections from starting to ending face
		// mode = 1: each starting point is connected to the nearest valid ending point with the same index
		
		Object[] o = createEdgeWeightedDigraph(nx,ny,nz,in,dx,dy,dz,low,high,verbose);
		EdgeWeightedDigraph g = (EdgeWeightedDigraph)o[0]; 
		int[] g2v = (int[])o[1]; // graph voxel positions
		
		// Mode 1 keeps unmatched samples as -1 so that start i and end i stay the i-th samples of
		// their faces; mode 0 drops them.
		int[] startPosition = facePoints(nx,ny,nz,in,startFace,grid,low,high,mode>0);
		// A -1 from facePoints never equals a voxel index in g2v, so it stays -1 here as well.
		startPosition = identifyPoints(startPosition, g2v, mode>0);

		if (verbose) ps.println("# starting points: " + startPosition.length);
		
		int[] endPosition = facePoints(nx,ny,nz,in,endFace,grid,low,high,mode>0);
		endPosition = identifyPoints(endPosition, g2v, mode>0);
		
		if (verbose) ps.println("# ending points: " + endPosition.length);
	
		// convert grey value image to boolean
		boolean[][] in_bool = new boolean[in.length][in[0].length];
		// The threshold test matches the one used to build the graph, so the distance map and the
		// vertex set describe the same pore space.
		for (int k=0;k<nz;k++) {
			for (int a=0;a<nx*ny;a++)
				if (low<=in[k][a]&&in[k][a]<=high)
					in_bool[k][a]=true;
				else in_bool[k][a]=false;
		}
			
		// euclidean distance transformation (minimum and maximum along the paths give the constrictivity)
		float[][] edt = xnEucDistTransDxyzF32.calcDist(nx,ny,nz,dx,dy,dz,in_bool);
	
		// direct and shortest distances, distance transform minima and maxima and paths
    	double[] dist1x = new double[startPosition.length*endPosition.length];
    	// Every start-end pair gets a slot, NaN until filled, which covers mode 0 and is more than
    	// mode 1 uses.
    	double[] dist2x = new double[startPosition.length*endPosition.length];
    	for (int a=0; a<dist1x.length; a++) dist1x[a] = Double.NaN;
    	for (int a=0; a<dist2x.length; a++) dist2x[a] = Double.NaN;
    	double[] min1x = new double[startPosition.length*endPosition.length];
    	double[] max1x = new double[startPosition.length*endPosition.length];
    	for (int a=0; a<min1x.length; a++) min1x[a] = Double.NaN;
    	for (int a=0; a<max1x.length; a++) max1x[a] = Double.NaN;
    	int[][] path = new int[startPosition.length*endPosition.length][];
    	
		// determine the distances of paths between starting and ending points
    	int b = 0;
    	// b counts the filled pair slots across all starts; results are appended in start order.
    	for (int a=0; a<startPosition.length; a++) {
			if (startPosition[a]>=0) {
				// Mode 0 runs one search from this start to the whole end list.
				if (mode==0)
					o = shortestPath(nx,ny,nz,g,dx,dy,dz,new int[] {startPosition[a]},endPosition,g2v,true,false);
				else if (mode==1) { 
					// Mode 1 first tries the end sample with the same index and, while it is -1,
					// searches outward, trying the lower index before the upper one at each step;
					// with ends -1, -1, 7, -1 and a = 1 it tries index 0, then 2, and takes 7.
					int endFacePosition = endPosition[a];
					int c = a;
					int d = a;
					// The loop stops at the first valid end or once both directions are exhausted;
					// any mode other than 0 or 1 runs no search.
					while (endFacePosition<0&&(d>0||c<endPosition.length-1)) {
						if (d>0) {
							d--;
							endFacePosition = endPosition[d];
						}
						if (endFacePosition<0&&c<endPosition.length-1) {
							c++;
							endFacePosition = endPosition[c];
						}
					}
					// If the whole end face has no valid sample, this start contributes no slot at
					// all, not even a non-connected one.
					if (endFacePosition>=0) { 
						o = shortestPath(nx,ny,nz,g,dx,dy,dz,new int[] {startPosition[a]},new int[] {endFacePosition},g2v,true,false);
					} else o = null;
				} else o = null;
				if (o!=null) {
					double[][] distDirect = (double[][])o[0];
					double[][] distShort = (double[][])o[1];
					int[][][] pathsShort = (int[][][])o[2];
					// The result grid has one row here, so c walks the ends; b advances for every
					// pair, reachable or not.
					for (int k=0; k<distDirect.length; k++) {
						for (int c=0; c<distDirect[k].length;b++,c++) {
							dist1x[b] = distDirect[k][c];
							dist2x[b] = distShort[k][c];
							// Only pairs with a path get distance-map extremes; for the rest min
							// and max stay NaN.
							if (pathsShort!=null&&pathsShort[k][c]!=null) {
								// Starting from the float extremes lets the first path voxel set
								// both values.
								min1x[b] = Float.MAX_VALUE;
								max1x[b] = -Float.MAX_VALUE;
								for (int d=0; d<pathsShort[k][c].length; d++) {
									// Path entries are voxel indices: the quotient picks the slice
									// row of edt and the remainder the position within it.
									int r = pathsShort[k][c][d] / (nx*ny);
									int col = pathsShort[k][c][d] % (nx*ny);
									min1x[b] = edt[r][col]<min1x[b]?edt[r][col]:min1x[b];
									max1x[b] = edt[r][col]>max1x[b]?edt[r][col]:max1x[b];
								}
								path[b] = pathsShort[k][c];
							}
						}
					}
				}
			}
		}
		
		// The pair arrays are cut down to the b slots actually filled.
		double[] distDirect = new double[b];
		double[] distShort = new double[b];
		double[] distMin = new double[b];
		double[] distMax = new double[b];
		int[][] paths = new int[b][];
		for (int a=0; a<distDirect.length; a++) {
			distDirect[a] = Double.NaN; 
			distShort[a] = Double.NaN; 
			distMin[a] = Double.NaN; 
			distMax[a] = Double.NaN; 
		}
		for (int a=0; a<b; a++) {
			distDirect[a] = dist1x[a]; 
			distShort[a] = dist2x[a]; 
			distMin[a] = min1x[a]; 
			distMax[a] = max1x[a]; 
			paths[a] = path[a]; 
		}
		
		// tortuosity
		if (verbose) 
			ps.println("number of distances: " + b); 
		int conn = 0;
		int nConn = 0;
		double tortMean = 0;
		double constrMean = 0;
		for (int a=0; a<distDirect.length; a++) {
			// A NaN shortest distance marks an unreachable pair and counts as non-connected.
			if (!Double.isNaN(distShort[a])) {
				conn ++;
				// Tortuosity of a pair is shortest over direct distance: direct 10 and shortest 12
				// give 1.2.
				tortMean += (distShort[a] / distDirect[a]);
				// Constrictivity of a pair is the squared ratio of the smallest to the largest
				// distance-map value on its path: 2 and 4 give 0.25.
				constrMean += Math.pow(distMin[a]/distMax[a], 2);
			} 
			else
				nConn ++;
		}
		// With no connected pair both means become 0/0, that is NaN.
		tortMean /= conn;
		constrMean /= conn;
		double tortSD = 0;
		double constrSD = 0;
		// A second pass gathers squared deviations from the means for the sample deviation, which
		// divides by conn - 1.
		for (int a=0; a<distDirect.length; a++) {
			if (!Double.isNaN(distShort[a])) {
				tortSD += Math.pow(distShort[a] / distDirect[a] - tortMean, 2);
				constrSD += Math.pow(Math.pow(distMin[a]/distMax[a],2) - constrMean, 2);
			}
		}
		// Deviations are reported only for more than two connected pairs; otherwise they are NaN.
		if (conn>2) {
			tortSD /= (conn - 1);
			tortSD = Math.sqrt(tortSD);
			constrSD /= (conn - 1);
			constrSD = Math.sqrt(constrSD);
		} else {
			tortSD = Double.NaN;
			constrSD = Double.NaN;
		}
		
		// Printed whether or not verbose is set; 3 connected out of 4 pairs shows 75 % and 25 %,
		// and with no pairs at all both shares are NaN.
		ps.println("# connected paths: "+conn+" ("+(conn*100/(double)(conn+nConn))+" %), # non-connected paths: "+nConn+" ("+(nConn*100/(double)(conn+nConn))+" %)");
		ps.println("tortuosity mean = " + tortMean + ", std.dev. = " + tortSD); 
		ps.println("constrictivity mean = " + constrMean + ", std.dev. = " + constrSD); 

		// The per-pair arrays keep unreachable pairs, marked by NaN, next to reachable ones.
		return new Object[] {distDirect, distShort, distMin, distMax, new int[] {conn, nConn}, new double[] {tortMean, tortSD, constrMean, constrSD}, paths};
	}

	
	/**
	 * Same face-to-face analysis as the grey-value overload, but the mask is already boolean: true
	 * voxels are pores, no thresholds apply and the mask feeds the distance transform directly.
	 */
	public static Object[] shrtPthTrtCnst(int nx, int ny, int nz, boolean[][] in, 
        double dx, double dy, double dz, 
		int startFace, int endFace, int grid, int mode, boolean verbose) {

		// mode = 0: all connections from starting to ending face
		// mode = 1: each starting point is connected to the nearest valid ending point with the same index
		
		Object[] o = createEdgeWeightedDigraph(nx,ny,nz,in,dx,dy,dz,verbose);
		EdgeWeightedDigraph g = (EdgeWeightedDigraph)o[0]; 
		int[] g2v = (int[])o[1]; // graph voxel positions
		
		// Same sampling and -1 handling as the grey-value overload.
		int[] startPosition = facePoints(nx,ny,nz,in,startFace,grid,mode>0);
		startPosition = identifyPoints(startPosition, g2v, mode>0);

		if (verbose) ps.println("# starting points: " + startPosition.length);
		
		int[] endPosition = facePoints(nx,ny,nz,in,endFace,grid,mode>0);
		endPosition = identifyPoints(endPosition, g2v, mode>0);
		
		if (verbose) ps.println("# ending points: " + endPosition.length);
		
		// euclidean distance transformation (minimum and maximum along the paths give the constrictivity)
		float[][] edt = xnEucDistTransDxyzF32.calcDist(nx,ny,nz,dx,dy,dz,in);
	
		// direct and shortest distances, distance transform minima and maxima and paths
    	double[] dist1x = new double[startPosition.length*endPosition.length];
    	double[] dist2x = new double[startPosition.length*endPosition.length];
    	for (int a=0; a<dist1x.length; a++) dist1x[a] = Double.NaN;
    	for (int a=0; a<dist2x.length; a++) dist2x[a] = Double.NaN;
    	double[] min1x = new double[startPosition.length*endPosition.length];
    	double[] max1x = new double[startPosition.length*endPosition.length];
    	for (int a=0; a<min1x.length; a++) min1x[a] = Double.NaN;
    	for (int a=0; a<max1x.length; a++) max1x[a] = Double.NaN;
    	int[][] path = new int[startPosition.length*endPosition.length][];
    	
		// determine the distances of paths between starting and ending points
    	int b = 0;
    	// From here the pairing, collection and statistics follow the grey-value overload step for
    	// step.
    	for (int a=0; a<startPosition.length; a++) {
			if (startPosition[a]>=0) {
				if (mode==0)
					o = shortestPath(nx,ny,nz,g,dx,dy,dz,new int[] {startPosition[a]},endPosition,g2v,true,false);
				else if (mode==1) { 
					// Nearest valid end by index, lower side first, exactly as in the grey-value
					// overload.
					int endFacePosition = endPosition[a];
					int c = a;
					int d = a;
					while (endFacePosition<0&&(d>0||c<endPosition.length-1)) {
						if (d>0) {
							d--;
							endFacePosition = endPosition[d];
						}
						if (endFacePosition<0&&c<endPosition.length-1) {
							c++;
							endFacePosition = endPosition[c];
						}
					}
					if (endFacePosition>=0) { 
						o = shortestPath(nx,ny,nz,g,dx,dy,dz,new int[] {startPosition[a]},new int[] {endFacePosition},g2v,true,false);
					} else o = null;
				} else o = null;
				if (o!=null) {
					double[][] distDirect = (double[][])o[0];
					double[][] distShort = (double[][])o[1];
					int[][][] pathsShort = (int[][][])o[2];
					for (int k=0; k<distDirect.length; k++) {
						for (int c=0; c<distDirect[k].length;b++,c++) {
							dist1x[b] = distDirect[k][c];
							dist2x[b] = distShort[k][c];
							// Extremes of the distance map are gathered only for pairs that have a
							// path.
							if (pathsShort!=null&&pathsShort[k][c]!=null) {
								min1x[b] = Float.MAX_VALUE;
								max1x[b] = -Float.MAX_VALUE;
								for (int d=0; d<pathsShort[k][c].length; d++) {
									int r = pathsShort[k][c][d] / (nx*ny);
									int col = pathsShort[k][c][d] % (nx*ny);
									min1x[b] = edt[r][col]<min1x[b]?edt[r][col]:min1x[b];
									max1x[b] = edt[r][col]>max1x[b]?edt[r][col]:max1x[b];
								}
								path[b] = pathsShort[k][c];
							}
						}
					}
				}
			}
		}
		
		// Trimmed to the b filled slots before the statistics.
		double[] distDirect = new double[b];
		double[] distShort = new double[b];
		double[] distMin = new double[b];
		double[] distMax = new double[b];
		int[][] paths = new int[b][];
		for (int a=0; a<distDirect.length; a++) {
			distDirect[a] = Double.NaN; 
			distShort[a] = Double.NaN; 
			distMin[a] = Double.NaN; 
			distMax[a] = Double.NaN; 
		}
		for (int a=0; a<b; a++) {
			distDirect[a] = dist1x[a]; 
			distShort[a] = dist2x[a]; 
			distMin[a] = min1x[a]; 
			distMax[a] = max1x[a]; 
			paths[a] = path[a]; 
		}
		
		// tortuosity
		if (verbose) 
			ps.println("number of distances: " + b); 
		int conn = 0;
		int nConn = 0;
		double tortMean = 0;
		double constrMean = 0;
		for (int a=0; a<distDirect.length; a++) {
			if (!Double.isNaN(distShort[a])) {
				conn ++;
				tortMean += (distShort[a] / distDirect[a]);
				constrMean += Math.pow(distMin[a]/distMax[a], 2);
			} 
			else
				nConn ++;
		}
		// Zero connected pairs leave both means NaN.
		tortMean /= conn;
		constrMean /= conn;
		double tortSD = 0;
		double constrSD = 0;
		for (int a=0; a<distDirect.length; a++) {
			if (!Double.isNaN(distShort[a])) {
				tortSD += Math.pow(distShort[a] / distDirect[a] - tortMean, 2);
				constrSD += Math.pow(Math.pow(distMin[a]/distMax[a],2) - constrMean, 2);
			}
		}
		if (conn>2) {
			tortSD /= (conn - 1);
			tortSD = Math.sqrt(tortSD);
			constrSD /= (conn - 1);
			constrSD = Math.sqrt(constrSD);
		} else {
			tortSD = Double.NaN;
			constrSD = Double.NaN;
		}
		
		// This summary also prints regardless of verbose.
		ps.println("# connected paths: "+conn+" ("+(conn*100/(double)(conn+nConn))+" %), # non-connected paths: "+nConn+" ("+(nConn*100/(double)(conn+nConn))+" %)");
		ps.println("tortuosity mean = " + tortMean + ", std.dev. = " + tortSD); 
		ps.println("constrictivity mean = " + constrMean + ", std.dev. = " + constrSD); 

		return new Object[] {distDirect, distShort, distMin, distMax, new int[] {conn, nConn}, new double[] {tortMean, tortSD, constrMean, constrSD}, paths};
	}

	
	// evaluates each slice separately and combines the results
	public static Object[] shrtPthTrtCnst2D(int nx, int ny, int nz, boolean[][] in, 
        double dx, double dy, double dz, 
		int startFace, int endFace, int grid, int mode, boolean verbose) {
		
		// Null until the first slice returns results, then grown by appending each later slice.
		double[] distDirect = null;
		double[] distShort = null;
		double[] distMin = null;
		double[] distMax = null;
		int[][] paths = null;
		
		// Each slice is analysed as its own 2D image with nz = 1 and unit z spacing, so face IDs
		// refer to its edges and no path crosses slices; each call also prints its own summary.
		for (int z=0;z<nz;z++) {
			Object[] o = shrtPthTrtCnst(nx,ny,1,new boolean[][] {in[z]},dx,dy,1,startFace,endFace,grid,mode,verbose);
		
			double[] distDirect1 = (double[])o[0];
			double[] distShort1 = (double[])o[1];
			double[] distMin1 = (double[])o[2];
			double[] distMax1 = (double[])o[3];
			int[][] paths1 = (int[][])o[6];
		
			// The called method returns non-null arrays, possibly empty, so every slice passes
			// this check.
			if (distDirect1!=null&&distShort1!=null&&distMin1!=null&&distMax1!=null&&paths1!=null) {
				if (distDirect==null&&distShort==null&&distMin==null&&distMax==null) {
					distDirect = distDirect1;
					distShort = distShort1;
					distMin = distMin1;
					distMax = distMax1;
					paths = paths1;
				} else {
					// Appending keeps the old entries first and this slice's after them, so the
					// entries of one slice stay contiguous.
					double[] na1 = new double[distDirect.length+distDirect1.length];
					double[] na2 = new double[distShort.length+distShort1.length];
					double[] na3 = new double[distMin.length+distMin1.length];
					double[] na4 = new double[distMax.length+distMax1.length];
					int[][] na = new int[paths.length+paths1.length][];
					for (int a=0; a<distDirect.length; a++)
						na1[a] = distDirect[a];
					for (int a=0; a<distShort.length; a++)
						na2[a] = distShort[a];
					for (int a=0; a<distMin.length; a++)
						na3[a] = distMin[a];
					for (int a=0; a<distMax.length; a++)
						na4[a] = distMax[a];
					for (int a=0; a<paths.length; a++)
						na[a] = paths[a];
					for (int a=0; a<distDirect1.length; a++)
						na1[a+distDirect.length] = distDirect1[a];
					for (int a=0; a<distShort1.length; a++)
						na2[a+distShort.length] = distShort1[a];
					for (int a=0; a<distMin1.length; a++)
						na3[a+distMin.length] = distMin1[a];
					for (int a=0; a<distMax1.length; a++)
						na4[a+distMax.length] = distMax1[a];
					for (int a=0; a<paths1.length; a++)
						na[a+paths.length] = paths1[a];
					distDirect = na1;
					distShort = na2;
					distMin = na3;
					distMax = na4;
					paths = na;
				}
			}
		}
		
		
		// tortuosity
		int conn = 0;
		int nConn = 0;
		double tortMean = 0;
		double constrMean = 0;
		
		// Statistics are pooled over the pairs of all slices, not averaged per slice.
		for (int a=0; a<distDirect.length; a++) {
			if (!Double.isNaN(distShort[a])) {
				conn ++;
				tortMean += (distShort[a] / distDirect[a]);
				constrMean += Math.pow(distMin[a]/distMax[a], 2);
			} 
			else
				nConn ++;
		}
		tortMean /= conn;
		constrMean /= conn;
		double tortSD = 0;
		double constrSD = 0;
		for (int a=0; a<distDirect.length; a++) {
			if (!Double.isNaN(distShort[a])) {
				tortSD += Math.pow(distShort[a] / distDirect[a] - tortMean, 2);
				constrSD += Math.pow(Math.pow(distMin[a]/distMax[a],2) - constrMean, 2);
			}
		}
		if (conn>2) {
			tortSD /= (conn - 1);
			tortSD = Math.sqrt(tortSD);
			constrSD /= (conn - 1);
			constrSD = Math.sqrt(constrSD);
		} else {
			tortSD = Double.NaN;
			constrSD = Double.NaN;
		}
		
		ps.println("# connected paths: "+conn+" ("+(conn*100/(double)(conn+nConn))+" %), # non-connected paths: "+nConn+" ("+(nConn*100/(double)(conn+nConn))+" %)");
		ps.println("tortuosity mean = " + tortMean + ", std.dev. = " + tortSD); 
		ps.println("constrictivity mean = " + constrMean + ", std.dev. = " + constrSD); 

		return new Object[] {distDirect, distShort, distMin, distMax, new int[] {conn, nConn}, new double[] {tortMean, tortSD, constrMean, constrSD}, paths};
	}

	
	/**
	 * Builds the pore graph and maps the voxel-index points to vertices before the search. With
	 * allConnections, unmatched points stay -1 instead of being removed.
	 */
	public static Object[] shortestPath(int nx, int ny, int nz, 
		int[][] g, double dx, double dy, double dz, 
		int[] startPosition, int[] endPosition, int low, int high, boolean allConnections, boolean savePaths, boolean verbose) {

		Object[] o = createEdgeWeightedDigraph(nx,ny,nz,g,dx,dy,dz,low,high,verbose);
		EdgeWeightedDigraph ewdigraph = (EdgeWeightedDigraph)o[0]; 
		int[] graph2voxel = (int[])o[1]; // graph voxel positions

		startPosition = identifyPoints(startPosition, graph2voxel, allConnections);
		endPosition = identifyPoints(endPosition, graph2voxel, allConnections);

		// The graph is rebuilt from the mask on every call, so its cost repeats with each call.
		return shortestPath(nx,ny,nz,ewdigraph,dx,dy,dz,startPosition,endPosition,graph2voxel,savePaths,verbose);
	}
	
	
	/**
	 * Boolean-mask counterpart of the overload above: true voxels become vertices, the point lists
	 * are mapped to vertex indices, and allConnections decides whether unmatched points stay -1 or
	 * are dropped.
	 */
	public static Object[] shortestPath(int nx, int ny, int nz, 
		boolean[][] g, double dx, double dy, double dz, 
		int[] startPosition, int[] endPosition, boolean allConnections, boolean savePaths, boolean verbose) {
		
		Object[] o = createEdgeWeightedDigraph(nx,ny,nz,g,dx,dy,dz,verbose);
		EdgeWeightedDigraph ewdigraph = (EdgeWeightedDigraph)o[0]; 
		int[] graph2voxel = (int[])o[1]; // graph voxel positions

		startPosition = identifyPoints(startPosition, graph2voxel, allConnections);
		endPosition = identifyPoints(endPosition, graph2voxel, allConnections);

		return shortestPath(nx,ny,nz,ewdigraph,dx,dy,dz,startPosition,endPosition,graph2voxel,savePaths,verbose);
	}
	

	/**
	 * Turns the thresholded mask into a directed graph: vertex i stands for the i-th pore voxel in
	 * ascending linear index, and each pore voxel gets an edge to every in-bounds pore neighbour
	 * of its 8-neighbourhood in 2D or 26-neighbourhood in 3D, weighted by the physical length of
	 * that step. Returns the graph and the vertex-to-voxel array.
	 */
	public static Object[] createEdgeWeightedDigraph(int nx, int ny, int nz, 
        int[][] in, double dx, double dy, double dz, int low, int high, boolean verbose) {

		// in: grey value mask, pores between low and high threshold become vertices

		if(verbose) ps.println("create graph from pixel or voxel mask");
		
		// The first pass collects pore voxel indices into a buffer sized for the whole image; the
		// copy below trims it to gIdx entries.
		int gIdx = 0;
		int[] g = new int[nx*ny*nz];
		for (int k=0;k<nz;k++) {
			for (int p=0;p<nx*ny;p++)
				if (low<=in[k][p]&&in[k][p]<=high)
					g[gIdx++] = p+k*nx*ny;
		}
		int[] na = g;
		g = null;
		g = new int[gIdx];
		for (int a=0; a<gIdx; a++)
			g[a] = na[a];
		
		na = null;
		
		if(verbose) ps.println("number of vertices: "+g.length);

		// voxel to vertex lookup (-1 = no vertex)
		int[] gg = new int[nx*ny*nz];
		// Reverse lookup from voxel index to vertex, -1 for non-pore voxels; it lets a neighbour's
		// vertex be found by adding a linear offset to the voxel index.
		for (int a=0; a<gg.length; a++) gg[a] = -1;
		for (int a=0; a<g.length; a++) gg[g[a]] = a;

		int nVertices = g.length;
		// Each adjacency is found from both of its ends, so it becomes two directed edges of equal
		// weight.
		EdgeWeightedDigraph ewdigraph = new EdgeWeightedDigraph(nVertices);
		
		if (nz==1) { // 2D
			
			// The 2D call asks for 8 neighbours and uses the 2D linear offsets from slot 3.
			Object[] oo = createNeighbours(nx,ny,1,8,dx,dy,1);
			int[] nnx = (int[])oo[0];
			int[] nny = (int[])oo[1];
			int[] nnlin = (int[])oo[3];
			double[] nndist = (double[])oo[5];
				
			int count = 0;
			for (int a=0; a<g.length; a++) {
				// With one slice the voxel index is x + y*nx, so modulo and division recover x and
				// y.
				int xPos = g[a]%nx;
				int yPos = (g[a]/nx);
				
				// Coordinates are checked before the lookup because a linear offset alone wraps
				// across rows: from x = nx-1 the +1 offset would land on x = 0 of the next row.
				for (int b=0; b<nnlin.length; b++)    {
					if (0<=xPos+nnx[b] && xPos+nnx[b]<nx&&0<=yPos+nny[b] && yPos+nny[b]<ny&&
						gg[g[a]+nnlin[b]]>=0) { 
						// The weight is the step length in physical units: with dx = dy = 1 a side
						// step costs 1 and a diagonal sqrt(2).
						DirectedEdge de = new DirectedEdge(a, gg[g[a]+nnlin[b]], nndist[b]);
						ewdigraph.addEdge(de);  
						count++;
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		
		} else { // 3D
			
			// 3D uses all 26 neighbours and the 3D offsets from slot 4, which include nx*ny per
			// slice step.
			Object[] oo = createNeighbours(nx,ny,1,26,dx,dy,dz);
			int[] nnx = (int[])oo[0];
			int[] nny = (int[])oo[1];
			int[] nnz = (int[])oo[2];
			int[] nnlin = (int[])oo[4];
			double[] nndist = (double[])oo[5];
				
			int count = 0;
			for (int a=0; a<g.length; a++) {
				// For nx = ny = 10 the index 321 splits into x = 1, y = 21 / 10 = 2 and z = 3.
				int xPos = g[a]%nx;
				int yPos = (g[a]%(nx*ny))/nx;
				int zPos = g[a]/(nx*ny);
				
				for (int b=0; b<nnlin.length; b++)    {
					// All three coordinates are bounds-checked, which also keeps the offset index
					// inside the image before gg is read.
					if (0<=xPos+nnx[b] && xPos+nnx[b]<nx&&0<=yPos+nny[b] && yPos+nny[b]<ny
						&&0<=zPos+nnz[b] && zPos+nnz[b]<nz&&gg[g[a]+nnlin[b]]>=0) { 
						DirectedEdge de = new DirectedEdge(a, gg[g[a]+nnlin[b]], nndist[b]);
						ewdigraph.addEdge(de);  
						count++;
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		
		}
		
		// Callers read slot 1 as g2v or graph2voxel.
		return new Object[] {ewdigraph, g};
	}
	

	/**
	 * Same construction as the grey-value overload, with true mask entries as pores.
	 */
	public static Object[] createEdgeWeightedDigraph(int nx, int ny, int nz, 
        boolean[][] in, double dx, double dy, double dz, boolean verbose) {

		// in: boolean mask, true voxels become vertices

		if(verbose) ps.println("create graph from pixel or voxel mask");
		
		int gIdx = 0;

		int[] g = new int[nx*ny*nz];
		for (int k=0;k<nz;k++) {
			for (int p=0;p<nx*ny;p++)
				if (in[k][p]) g[gIdx++] = p+k*nx*ny;
		}
		int[] na = g;
		g = null;
		g = new int[gIdx];
		for (int a=0; a<gIdx; a++)
			g[a] = na[a];
		
		na = null;
		
		if(verbose) ps.println("number of vertices: "+g.length);


		// voxel to vertex lookup (-1 = no vertex)
		int[] gg = new int[nx*ny*nz];
		for (int a=0; a<gg.length; a++) gg[a] = -1;

		for (int a=0; a<g.length; a++) {
			gg[g[a]] = a;
		}

		int nVertices = g.length;
		EdgeWeightedDigraph ewdigraph = new EdgeWeightedDigraph(nVertices);
		
		if (nz==1) { // 2D
			
			Object[] oo = createNeighbours(nx,ny,1,8,dx,dy,1);
			int[] nnx = (int[])oo[0];
			int[] nny = (int[])oo[1];
			int[] nnlin = (int[])oo[3];
			double[] nndist = (double[])oo[5];
				
			int count = 0;
			for (int a=0; a<g.length; a++) {
				int xPos = g[a]%nx;
				int yPos = (g[a]/nx);
				
				for (int b=0; b<nnlin.length; b++)    {
					if (0<=xPos+nnx[b] && xPos+nnx[b]<nx&&0<=yPos+nny[b] && yPos+nny[b]<ny&&
						gg[g[a]+nnlin[b]]>=0) { 
						DirectedEdge de = new DirectedEdge(a, gg[g[a]+nnlin[b]], nndist[b]);
						ewdigraph.addEdge(de);  
						count++;
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		
		} else { // 3D
			
			Object[] oo = createNeighbours(nx,ny,1,26,dx,dy,dz);
			int[] nnx = (int[])oo[0];
			int[] nny = (int[])oo[1];
			int[] nnz = (int[])oo[2];
			int[] nnlin = (int[])oo[4];
			double[] nndist = (double[])oo[5];
				
			int count = 0;
			for (int a=0; a<g.length; a++) {
				int xPos = g[a]%nx;
				int yPos = (g[a]%(nx*ny))/nx;
				int zPos = g[a]/(nx*ny);
				
				for (int b=0; b<nnlin.length; b++)    {
					if (0<=xPos+nnx[b] && xPos+nnx[b]<nx&&0<=yPos+nny[b] && yPos+nny[b]<ny
						&&0<=zPos+nnz[b] && zPos+nnz[b]<nz&&gg[g[a]+nnlin[b]]>=0) { 
						DirectedEdge de = new DirectedEdge(a, gg[g[a]+nnlin[b]], nndist[b]);
						ewdigraph.addEdge(de);  
						count++;
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		
		}
		
		return new Object[] {ewdigraph, g};
	}

	
	/**
	 * Runs the searches on an existing graph with starts and ends given as vertex indices; a start
	 * of -1 leaves its row NaN and its paths null. Returns start-by-end grids of direct distances,
	 * shortest graph distances and, when savePaths is set, path voxel lists, otherwise null in
	 * slot 2.
	 */
	public static Object[] shortestPath(int nx, int ny, int nz, 
		EdgeWeightedDigraph g, double dx, double dy, double dz, 
		int[] startPosition, int[] endPosition, int[] graph2voxel, boolean savePaths, boolean verbose) {

		// direct and shortest distances
		double[][] distDirect = new double[startPosition.length][endPosition.length];
		double[][] distShort = new double[startPosition.length][endPosition.length];
		
		// Every pair starts as NaN, so skipped starts and unreachable ends read as no connection.
		for (int a=0; a<startPosition.length; a++) {
			for (int b=0; b<endPosition.length; b++) { 
				distDirect[a][b] = Double.NaN;
				distShort[a][b] = Double.NaN;
			}
		}

		int[][][] paths = null;
		if (savePaths) paths = new int[startPosition.length][endPosition.length][];

		for (int a=0; a<startPosition.length; a++) {
			if (startPosition[a]>=0) {
				// One single-source search from this start answers every end at once.
				DijkstraSP sp = new DijkstraSP(g, startPosition[a]);
				for (int b=0; b<endPosition.length; b++) {
					// voxel coordinates of starting and ending vertex
					int xF = graph2voxel[startPosition[a]]%nx;			
					// End entries are used directly as vertex indices and translated back to voxel
					// coordinates through graph2voxel, like the start.
					int yF = (graph2voxel[startPosition[a]]%(nx*ny))/nx;			
					int zF = graph2voxel[startPosition[a]]/(nx*ny);
					int xT = graph2voxel[endPosition[b]]%nx;			
					int yT = (graph2voxel[endPosition[b]]%(nx*ny))/nx;			
					int zT = graph2voxel[endPosition[b]]/(nx*ny);
					// Straight-line distance scaled by the spacings: from 0, 0, 0 to 3, 4, 0 with
					// unit spacing it is 5.
					distDirect[a][b] = Math.sqrt(Math.pow((xF-xT)*dx, 2)+Math.pow((yF-yT)*dy, 2)+Math.pow((zF-zT)*dz, 2));
					if(sp.hasPathTo(endPosition[b])) { 
						// distTo is the sum of edge weights, so it is in the same physical units
						// as the direct distance.
						distShort[a][b] = sp.distTo(endPosition[b]);
						if (verbose) ps.printf("path from %d to %d: direct %.2f, shortest %.2f\n", startPosition[a], endPosition[b], distDirect[a][b], distShort[a][b]);
					} else {
						distShort[a][b] = Double.NaN;
						if (verbose) ps.printf("path from %d to %d: direct %.2f, no path\n", startPosition[a], endPosition[b], distDirect[a][b]);
					}
					if (savePaths) {
						// A path cannot visit more voxels than the image holds, so this buffer is
						// large enough; it is trimmed after filling.
						paths[a][b] = new int[nx*ny*nz];
					
						// pathTo yields the edges from the start to this end in order, or null
						// when the end is unreachable.
						Iterable<DirectedEdge> iterable = sp.pathTo(endPosition[b]);
						if (iterable!=null) {
							int c = 0;
							// Each edge contributes its tail voxel, which covers every vertex but
							// the last, and the end voxel is appended after the loop; edges 0 to 1
							// and 1 to 2 give the voxels of vertices 0, 1 and 2. When start and
							// end coincide the path holds only that voxel.
							for (DirectedEdge e:iterable) paths[a][b][c++] = graph2voxel[e.from()];
							paths[a][b][c++] = graph2voxel[endPosition[b]];

							int[] na = new int[c];
							for (int d=0;d<c; d++)
								na[d] = paths[a][b][d];
							paths[a][b] = na;
						} else paths[a][b] = null;
					}
				}
			}
		}
		
		return new Object[] {distDirect, distShort, paths};
	}

	
	/**
	 * Maps voxel indices to vertex indices by scanning graph2voxel for each point, in time
	 * proportional to vertices times points. With points 5, 9 and graph2voxel 2, 5, 7 the result
	 * is 1, -1; without allConnections the -1 is dropped, leaving 1. Voxel indices in graph2voxel
	 * are distinct, so a point matches at most one vertex, and repeated points get the same
	 * vertex.
	 */
	public static int[] identifyPoints(int[] points, int[] graph2voxel, boolean allConnections) {
		int[] vertices = new int[points.length];
		// set non-matching values to -1 if all connections need to be present
		for (int a=0;a<vertices.length; a++) vertices[a]=-1;

		for (int a=0; a<graph2voxel.length; a++) 
			for (int b=0; b<vertices.length; b++)   
				if (graph2voxel[a]==points[b]) 
					vertices[b] = a;
		
		if (allConnections) return vertices;
		else {
			int b = 0;
			for (int a=0; a<vertices.length; a++)	if (vertices[a]>=0) b++;		
			int[] na = new int[b];
			b = 0;
			for (int a=0; a<vertices.length; a++)	if (vertices[a]>=0) na[b++] = vertices[a];
			return na;
		}
	}
	
	// allConnections = true: points outside the mask are kept as -1 to preserve their positions
	public static int[] facePoints(int nx, int ny, int nz, int[][] in, int face, int grid, int low, int high, boolean allConnections) {
		// Collects voxel indices of pore voxels on one boundary, taking every grid-th row and
		// column of that face; nx = 10 with grid = 3 samples x = 0, 3, 6, 9. With allConnections the
		// sample count is fixed and misses are -1; without it only hits are returned. An unknown
		// face ID returns an empty array.
		int f = 0;
		// The buffer is sized for a full edge or face; the grid stride leaves it partly filled,
		// and f tracks how far.
		int[] na = null;
		// 2D edges by code: 0 is row y = 0, 1 is column x = nx-1, 2 is row y = ny-1, 3 is column x
		// = 0.
		if (nz==1) { // 2D
			switch(face) {
				case 0 :
					na = new int[nx];
					if (!allConnections) { 
						for (int a=0; a<nx; a+=grid)
							if (low<=in[0][a]&&in[0][a]<=high) na[f++] = a;
					} else {
						for (int a=0; a<nx; a+=grid) {
							if (low<=in[0][a]&&in[0][a]<=high) na[f] = a;
							else na[f] = -1;
							f++;
						}
					}
					break;
				case 1 :
					na = new int[ny];
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid) {
							// Rows step by nx, so the last column of row a sits at (nx-1) + a*nx.
							int f2 = (nx-1)+a*nx;
							if (low<=in[0][f2]&&in[0][f2]<=high) na[f++] = f2;
						}
					} else {
						for (int a=0; a<ny; a+=grid) {
							int f2 = (nx-1)+a*nx;
							if (low<=in[0][f2]&&in[0][f2]<=high) na[f] = f2;
							else na[f] = -1;
							f++;
						} 
					}
					break;
				case 2 :
					na = new int[nx];
					if (!allConnections) { 
						for (int a=0; a<nx; a+=grid) {
							int f2 = a+(ny-1)*nx;
							if (low<=in[0][f2]&&in[0][f2]<=high) na[f++] = f2;
						}
					} else {
						for (int a=0; a<nx; a+=grid) {
							int f2 = a+(ny-1)*nx;
							if (low<=in[0][f2]&&in[0][f2]<=high) na[f] = f2;
							else na[f] = -1;
							f++;
						}
					}
					break;
				case 3 :
					na = new int[ny];
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid) {
							int f2 = a*nx;
							if (low<=in[0][f2]&&in[0][f2]<=high) na[f++] = f2;
						}
					} else {
						for (int a=0; a<ny; a+=grid) {
							int f2 = a*nx;
							if (low<=in[0][f2]&&in[0][f2]<=high) na[f] = f2;
							else na[f] = -1;
							f++;
						}
					}
					break;
			}
		} else { // 3D
			switch(face) {
				// Faces 0 and 3 index their slice directly; the other 3D faces add c*nx*ny so each
				// result is a volume index.
				case 0 :
					na = new int[nx*ny]; // x-y plane, z = 0
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+a*nx;
								if (low<=in[0][f2]&&in[0][f2]<=high) na[f++] = f2;
							}
					} else {
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+a*nx;
								if (low<=in[0][f2]&&in[0][f2]<=high) na[f] = f2;
								else na[f] = -1;
								f++;
							} 
					}
					break;
				case 1 :
					na = new int[nx*nz]; // x-z plane, y = max
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								// On the y = ny-1 face c walks slices and b walks x, giving b +
								// (ny-1)*nx inside slice c.
								int f2 = b+(ny-1)*nx;
								if (low<=in[c][f2]&&in[c][f2]<=high) na[f++] = f2+c*nx*ny;
							} 
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+(ny-1)*nx;
								if (low<=in[c][f2]&&in[c][f2]<=high) na[f] = f2+c*nx*ny;
								else na[f] = -1;
								f++;
							}
						}
					}
					break;
				case 2 :
					na = new int[ny*nz]; // y-z dimension, x = 0
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = b*nx;
								if (low<=in[c][f2]&&in[c][f2]<=high) na[f++] = f2+c*nx*ny;
							}
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = b*nx;
								if (low<=in[c][f2]&&in[c][f2]<=high) na[f] = f2+c*nx*ny;
								else na[f] = -1;
								f++;
							}
						} 
					}
					break;
				case 3 :
					na = new int[nx*ny]; // x-y plane, z = max
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int e = nz-1;
								int f2 = b+a*nx;
								if (low<=in[e][f2]&&in[e][f2]<=high) na[f++] = f2+e*nx*ny;
							}
					} else {
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int e = nz-1;
								int f2 = b+a*nx;
								if (low<=in[e][f2]&&in[e][f2]<=high) na[f] = f2+e*nx*ny;
								else na[f] = -1;
								f++;
							}
					}
					break;
				case 4 :
					na = new int[nx*nz]; // x-z dimension, y = 0
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								// Face 4 lies in row y = 0, so the position inside the slice is x
								// itself.
								if (low<=in[c][b]&&in[c][b]<=high) na[f++] = b+c*nx*ny;
							} 
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								if (low<=in[c][b]&&in[c][b]<=high) na[f] = b+c*nx*ny;
								else na[f] = -1;
								f++;
							} 
						}
					}
					break;
				case 5 :
					na = new int[ny*nz]; // y-z dimension, x = max
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = (nx-1)+b*nx;
								if (low<=in[c][f2]&&in[c][f2]<=high) na[f++] = f2+c*nx*ny;
							}
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = (nx-1)+b*nx;
								if (low<=in[c][f2]&&in[c][f2]<=high) na[f] = f2+c*nx*ny;
								else na[f] = -1;
								f++;
							} 

						}
					}
					break;
			}
		}
		
		// Copies out the f filled entries: with allConnections that is the sample count, otherwise
		// only the pore hits.
		int[] na2 = new int[f]; 
		for (int a=0; a<f; a++) na2[a]=na[a];
		
		return na2;
	}
	
	
	// allConnections = true: points outside the mask are kept as -1 to preserve their positions
	public static int[] facePoints(int nx, int ny, int nz, boolean[][] in, int face, int grid, boolean allConnections) {
		// Same sampling as the grey-value overload, with a true mask entry as the pore test.
		int f = 0;
		int[] na = null;
		if (nz==1) { // 2D
			switch(face) {
				case 0 :
					na = new int[nx];
					if (!allConnections) { 
						for (int a=0; a<nx; a+=grid)
							if (in[0][a]) na[f++] = a;
					} else {
						for (int a=0; a<nx; a+=grid) {
							if (in[0][a]) na[f] = a;
							else na[f] = -1;
							f++;
						}
					}
					break;
				case 1 :
					na = new int[ny];
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid) {
							int f2 = (nx-1)+a*nx;
							if (in[0][f2]) na[f++] = f2;
						}
					} else {
						for (int a=0; a<ny; a+=grid) {
							int f2 = (nx-1)+a*nx;
							if (in[0][f2]) na[f] = f2;
							else na[f] = -1;
							f++;
						} 
					}
					break;
				case 2 :
					na = new int[nx];
					if (!allConnections) { 
						for (int a=0; a<nx; a+=grid) {
							int f2 = a+(ny-1)*nx;
							if (in[0][f2]) na[f++] = f2;
						}
					} else {
						for (int a=0; a<nx; a+=grid) {
							int f2 = a+(ny-1)*nx;
							if (in[0][f2]) na[f] = f2;
							else na[f] = -1;
							f++;
						}
					}
					break;
				case 3 :
					na = new int[ny];
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid) {
							int f2 = a*nx;
							if (in[0][f2]) na[f++] = f2;
						}
					} else {
						for (int a=0; a<ny; a+=grid) {
							int f2 = a*nx;
							if (in[0][f2]) na[f] = f2;
							else na[f] = -1;
							f++;
						}
					}
					break;
			}
		} else { // 3D
			switch(face) {
				case 0 :
					na = new int[nx*ny]; // x-y plane, z = 0
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+a*nx;
								if (in[0][f2]) na[f++] = f2;
							}
					} else {
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+a*nx;
								if (in[0][f2]) na[f] = f2;
								else na[f] = -1;
								f++;
							} 
					}
					break;
				case 1 :
					na = new int[nx*nz]; // x-z plane, y = max
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+(ny-1)*nx;
								if (in[c][f2]) na[f++] = f2+c*nx*ny;
							} 
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								int f2 = b+(ny-1)*nx;
								if (in[c][f2]) na[f] = f2+c*nx*ny;
								else na[f] = -1;
								f++;
							}
						}
					}
					break;
				case 2 :
					na = new int[ny*nz]; // y-z dimension, x = 0
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = b*nx;
								if (in[c][f2]) na[f++] = f2+c*nx*ny;
							}
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = b*nx;
								if (in[c][f2]) na[f] = f2+c*nx*ny;
								else na[f] = -1;
								f++;
							}
						} 
					}
					break;
				case 3 :
					na = new int[nx*ny]; // x-y plane, z = max
					if (!allConnections) { 
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int e = nz-1;
								int f2 = b+a*nx;
								if (in[e][f2]) na[f++] = f2+e*nx*ny;
							}
					} else {
						for (int a=0; a<ny; a+=grid)
							for (int b=0; b<nx; b+=grid) {
								int e = nz-1;
								int f2 = b+a*nx;
								if (in[e][f2]) na[f] = f2+e*nx*ny;
								else na[f] = -1;
								f++;
							}
					}
					break;
				case 4 :
					na = new int[nx*nz]; // x-z dimension, y = 0
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								if (in[c][b]) na[f++] = b+c*nx*ny;
							} 
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<nx; b+=grid) {
								if (in[c][b]) na[f] = b+c*nx*ny;
								else na[f] = -1;
								f++;
							} 
						}
					}
					break;
				case 5 :
					na = new int[ny*nz]; // y-z dimension, x = max
					if (!allConnections) { 
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = (nx-1)+b*nx;
								if (in[c][f2]) na[f++] = f2+c*nx*ny;
							}
						}
					} else {
						for (int c=0; c<nz; c+=grid) {
							for (int b=0; b<ny; b+=grid) {
								int f2 = (nx-1)+b*nx;
								if (in[c][f2]) na[f] = f2+c*nx*ny;
								else na[f] = -1;
								f++;
							} 

						}
					}
					break;
			}
		}
		
		int[] na2 = new int[f]; 
		for (int a=0; a<f; a++) na2[a]=na[a];
		
		return na2;
	}
	
	
    /**
     * Builds neighbourhood offsets for a count of 4 or 8 in 2D or 6, 18 or 26 in 3D: per offset
     * the x, y and z steps, the linear index change and the physical step length. Slots 0 to 5
     * hold nnx, nny, nnz, 2D linear offsets, 3D linear offsets and lengths, and the family not
     * built stays null. A count of 1 returns null and any other count throws
     * IllegalArgumentException.
     */
    private static Object[] createNeighbours(int nx, int ny, int nz, int nNeighbours, double dx, double dy, double dz) {
        int[] nnx = null;
        int[] nny = null;
        int[] nnz = null;
        int[] nnc2d = null;
        int[] nnc3d = null;
        double[] nndist = null;
        
        if (nNeighbours==1) return null;
        if (nNeighbours==4||nNeighbours==8) {
        	if (nNeighbours!=1&&nNeighbours!=4&&nNeighbours!=8) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+nNeighbours);
	        nnx = new int[nNeighbours];
	        nny = new int[nNeighbours];
	        nnc2d = new int[nNeighbours];
	        nndist = new double[nNeighbours];
	        int c = 0;
    	    // Offsets are enumerated with y outer and x inner; for 8 neighbours the order is
    	    // (-1,-1), (0,-1), (1,-1), (-1,0), (1,0), (-1,1), (0,1), (1,1), and the centre is
    	    // always skipped.
    	    for (int y=-1; y<=1; y++)
        		for (int x=-1; x<=1; x++) {
        			// A sum of 1 keeps the four side steps; a count of 8 also keeps the four
        			// diagonals with sum 2.
        			if (Math.abs(x)+Math.abs(y)==1||(Math.abs(x)+Math.abs(y)==2&&nNeighbours==8)) {
        				nnx[c] = x;
        				nny[c] = y;
        				// Step lengths use the spacings, so with dx = 1 and dy = 2 a diagonal is
        				// sqrt(5); the linear offset built below is x + y*nx, so x = 1, y = -1
        				// with nx = 100 gives -99.
        				nndist[c++] = Math.sqrt(x*x*dx*dx+y*y*dy*dy);
            	}
			}
			// linear grid position differences
			for (int a=0; a<nnc2d.length; a++)
				nnc2d[a] = nnx[a] + nny[a]*nx;
    	} else if (nNeighbours==1||nNeighbours==6||nNeighbours==18||nNeighbours==26) {
	        nnx = new int[nNeighbours];
	        nny = new int[nNeighbours];
	        nnz = new int[nNeighbours];
	        nnc3d = new int[nNeighbours];
	        nndist = new double[nNeighbours];
	        int c=0;
            if (nNeighbours==1) return null;
    	    for (int z=-1; z<=1; z++)
    	        for (int y=-1; y<=1; y++)
            		for (int x=-1; x<=1; x++) {
            			// Absolute sum 1 selects the 6 face neighbours, 2 the 12 edge neighbours
            			// and 3 the 8 corners; a count of 18 keeps the first two groups and 26 all
            			// three, filling exactly the allocated length.
            			if ((Math.abs(x)+Math.abs(y)+Math.abs(z)==1||(Math.abs(x)+Math.abs(y)+Math.abs(z)==2&&nNeighbours>=12)||(Math.abs(x)+Math.abs(y)+Math.abs(z)==3&&nNeighbours>=26))) {
        					nnx[c] = x;
        					nny[c] = y;
	        				nnz[c] = z;
        					nndist[c++] = Math.sqrt(x*x*dx*dx+y*y*dy*dy+z*z*dz*dz);
                	}
				}
			// linear grid position differences
			for (int a=0; a<nnc3d.length; a++)
				nnc3d[a] = nnx[a] + nny[a]*nx + nnz[a]*nx*ny;
    	} else {
	        throw new IllegalArgumentException("Wrong value for 'neighbours' = "+nNeighbours);
        }
        return new Object[] {nnx, nny, nnz, nnc2d, nnc3d, nndist};
    }



}
