/*
 * Wraps int volumes into ImageJ stacks and opens them in windows sized by one shared helper.
 * DispVol copies grey values into float slices and sets one display range for the whole volume.
 * DispRgbVol wraps packed colour slices instead. Both hand the finished ImagePlus to show, which
 * opens the window first and only then resizes its canvas, so the window exists before it is
 * sized.
 */
package xjava.display;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

/**
 * Shows images and image stacks in ImageJ windows. The program ends once its windows are closed.
 */
public class xDisplay {

	/**
	 * Shows a grey value volume data[z][x + y*nx] one slice at a time, grey values mapped to the
	 * data's own range, magnified by zoom unless the window would exceed maxWidth x maxHeight.
	 * The boolean and the last int are not used.
	 */
	public static void DispVol(int nx, int ny, int nz, int maxWidth, int maxHeight, int zoom, int[][] data, String title, boolean unused1, int unused2) {
		ImageStack stack = new ImageStack(nx, ny);
		// Both bounds start at the widest values so the first voxel sets them; they span all
		// slices, so every slice shares one grey mapping.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int k=0; k<nz; k++) {
			FloatProcessor fp = new FloatProcessor(nx, ny);
			for (int p=0; p<nx*ny; p++) {
				fp.setf(p, data[k][p]);
				min = Math.min(min, data[k][p]);
				max = Math.max(max, data[k][p]);
			}
			stack.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus(title, stack);
		imp.setDisplayRange(min, max);
		show(imp, nx, ny, maxWidth, maxHeight, zoom);
	}


	/**
	 * Shows packed RGB voxels rgb[z][x + y*nx] in colour, as DispVol does. The boolean is not used.
	 */
	public static void DispRgbVol(int nx, int ny, int maxWidth, int maxHeight, int zoom, int[][] rgb, String title, boolean unused) {
		ImageStack stack = new ImageStack(nx, ny);
		// Each slice gets its own copy, so the stack never shares the caller's arrays.
		for (int k=0; k<rgb.length; k++) stack.addSlice(new ColorProcessor(nx, ny, rgb[k].clone()));
		show(new ImagePlus(title, stack), nx, ny, maxWidth, maxHeight, zoom);
	}


	private static void show(ImagePlus imp, int nx, int ny, int maxWidth, int maxHeight, int zoom) {
		// Takes the smallest of zoom and the two fit factors: nx=100, ny=50, maxWidth=400,
		// maxHeight=100 and zoom=8 give min(8, 4, 2) = 2.
		double mag = Math.min(zoom, Math.min(maxWidth/(double)nx, maxHeight/(double)ny));
		imp.show();
		final ImageWindow win = imp.getWindow();
		if (win==null) return;
		// Without an ImageJ main window, closing only disposes the window; close() also ends the
		// slice thread of a stack, so the program can end.
		win.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				win.close();
			}
		});
		ImageCanvas ic = win.getCanvas();
		// The whole image becomes the visible region, the canvas takes the magnified size, and
		// pack then fits the window around it.
		ic.setSourceRect(new Rectangle(0, 0, nx, ny));
		ic.setMagnification(mag);
		ic.setSize((int)Math.round(nx*mag), (int)Math.round(ny*mag));
		win.pack();
	}
}
