/*
 * Converts between ImageJ images and plain int arrays holding one row-major slice per z. nreadVol
 * opens a file or folder and turns palette images into colour. It then copies every slice into
 * int[nz][nx*ny] and returns that array with the size, spacing, origin and bit depth in one Object
 * array. writeIma and writeVol go the other way: they clamp ints to 0..255 through byteProcessor
 * before saving TIFF, and writeVol also stores the spacing that nreadVol reads back as dx, dy, dz.
 */
package xjava.file;

import java.io.File;
import java.util.ArrayList;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.measure.Calibration;
import ij.plugin.FolderOpener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

/**
 * Reads and writes 2D images and 3D image stacks through ImageJ, without a display.
 */
public class xImageVolIO {

	/**
	 * Reads one image file (a multi-page TIFF gives its slices) or a directory whose images,
	 * sorted by name, are the slices. With type 'i' the voxels come back as int[nz][nx*ny].
	 * Returns {nx, ny, nz, data, dx, dy, dz, xOrigin, yOrigin, zOrigin, bitDepth, channels}.
	 */
	public static Object[] nreadVol(String path, char type, boolean verbose) {
		// Only int voxels are produced, so any other type is refused before the path is touched.
		if (type!='i') throw new IllegalArgumentException("Unknown data type '"+type+"'");
		File f = new File(path);
		ImagePlus imp;
		if (f.isDirectory()) {
			// a directory holding one image (say a multi-page TIFF) gives that image
			ArrayList<String> images = new ArrayList<String>();
			// Hidden names and subdirectories are skipped, so they never decide between the
			// single-file case and the folder case.
			for (String name : f.list())
				if (!name.startsWith(".")&&new File(f, name).isFile()) images.add(name);
			if (images.size()==1) imp = IJ.openImage(new File(f, images.get(0)).getPath());
			else imp = FolderOpener.open(path);
		} else imp = IJ.openImage(path);
		if (imp==null) throw new IllegalArgumentException("Cannot read image(s) from '"+path+"'");
		// a palette image (GIF, indexed PNG) holds indices into its palette: take the palette's colours
		ImageProcessor lut = imp.getProcessor();
		if (imp.getBitDepth()==8&&!lut.isDefaultLut()&&!lut.isInvertedLut()) new ImageConverter(imp).convertToRGB();

		int nx = imp.getWidth();
		int ny = imp.getHeight();
		int nz = imp.getStackSize();
		ImageStack stack = imp.getStack();
		int[][] data = new int[nz][nx*ny];
		for (int k=0; k<nz; k++) {
			ImageProcessor ip = stack.getProcessor(k+1);
			// For colour pixels the mask drops the top byte, so 0xff003c1e becomes 0x003c1e with
			// red, green and blue in the low 24 bits; grey values come through getf, and the cast
			// cuts toward zero, so 2.7 gives 2 and -2.7 gives -2.
			if (ip instanceof ColorProcessor)
				for (int p=0; p<nx*ny; p++) data[k][p] = ip.get(p) & 0xffffff;
			else
				for (int p=0; p<nx*ny; p++) data[k][p] = (int)ip.getf(p);
		}
		Calibration cal = imp.getCalibration();
		int bitDepth = imp.getBitDepth();
		// Only 24-bit colour counts as three channels; every grey depth gives one.
		int channels = bitDepth==24 ? 3 : 1;
		if (verbose) System.out.println("read "+path+": "+nx+" x "+ny+" x "+nz+", "+bitDepth+" bit, spacing ("
			+cal.pixelWidth+", "+cal.pixelHeight+", "+cal.pixelDepth+")");
		return new Object[] {nx, ny, nz, data, cal.pixelWidth, cal.pixelHeight, cal.pixelDepth,
			cal.xOrigin, cal.yOrigin, cal.zOrigin, bitDepth, channels};
	}


	/**
	 * Writes one 8-bit grey TIFF.
	 */
	public static void writeIma(String file, int[] pixels, int nx, int ny) {
		new FileSaver(new ImagePlus(new File(file).getName(), byteProcessor(pixels, nx, ny))).saveAsTiff(file);
	}


	/**
	 * Writes the volume as one multi-page 8-bit TIFF dir/preamble.tif with spacing {dx, dy, dz}.
	 */
	public static void writeVol(String dir, String preamble, boolean verbose, int[][] data, int[] size, double[] spacing) {
		// Creates the folder and any missing parents before the save needs them.
		new File(dir).mkdirs();
		ImageStack stack = new ImageStack(size[0], size[1]);
		for (int k=0; k<size[2]; k++) stack.addSlice(byteProcessor(data[k], size[0], size[1]));
		ImagePlus imp = new ImagePlus(preamble, stack);
		Calibration cal = imp.getCalibration();
		cal.pixelWidth = spacing[0];
		cal.pixelHeight = spacing[1];
		cal.pixelDepth = spacing[2];
		String file = new File(dir, preamble+".tif").getPath();
		if (verbose) System.out.println("write "+file);
		new FileSaver(imp).saveAsTiff(file);
	}


	private static ByteProcessor byteProcessor(int[] pixels, int nx, int ny) {
		ByteProcessor bp = new ByteProcessor(nx, ny);
		// Clamps into the byte range: -5 is stored as 0, 300 as 255, and values in 0..255 are
		// kept.
		for (int p=0; p<nx*ny; p++) bp.set(p, Math.max(0, Math.min(255, pixels[p])));
		return bp;
	}
}
