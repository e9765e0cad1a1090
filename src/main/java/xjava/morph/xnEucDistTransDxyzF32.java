/*
 * Builds squared distances that are 0 at false voxels and infinite elsewhere. It then runs
 * envelope along every x row, every y column and, for stacks, every z line, each pass reading the
 * results of the one before. Squared Euclidean distance splits into per-axis terms, so three
 * one-dimensional minimisations give the exact result, and square roots are taken only at the end.
 */
package xjava.morph;

/**
 * Exact Euclidean distance transform of a 2D or 3D mask with voxel spacing dx, dy, dz, computed
 * separably, one pass per axis, with the lower envelope of parabolas.
 */
public class xnEucDistTransDxyzF32 {

	/**
	 * Returns float[nz][nx*ny]: for each true voxel the distance, in the units of dx, dy, dz, to
	 * the nearest false voxel, 0 for false voxels. Voxels outside the volume do not count as false,
	 * so a volume without false voxels gives infinite distances.
	 */
	public static float[][] calcDist(int nx, int ny, int nz, double dx, double dy, double dz, boolean[][] in) {
		// squared distances, infinite until a false voxel is found along the axes done so far
		double[][] d = new double[nz][nx*ny];
		for (int k=0; k<nz; k++)
			for (int p=0; p<nx*ny; p++)
				d[k][p] = in[k][p] ? Double.POSITIVE_INFINITY : 0;

		// One buffer as long as the longest axis is reused for every line; envelope reads only its
		// first n entries.
		double[] f = new double[Math.max(nx, Math.max(ny, nz))];
		// x rows
		for (int k=0; k<nz; k++)
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) f[x] = d[k][x+y*nx];
				double[] r = envelope(f, nx, dx);
				for (int x=0; x<nx; x++) d[k][x+y*nx] = r[x];
			}
		// y columns
		for (int k=0; k<nz; k++)
			for (int x=0; x<nx; x++) {
				for (int y=0; y<ny; y++) f[y] = d[k][x+y*nx];
				double[] r = envelope(f, ny, dy);
				for (int y=0; y<ny; y++) d[k][x+y*nx] = r[y];
			}
		// z lines
		if (nz>1)
			for (int p=0; p<nx*ny; p++) {
				for (int k=0; k<nz; k++) f[k] = d[k][p];
				double[] r = envelope(f, nz, dz);
				for (int k=0; k<nz; k++) d[k][p] = r[k];
			}

		float[][] edt = new float[nz][nx*ny];
		for (int k=0; k<nz; k++)
			for (int p=0; p<nx*ny; p++)
				edt[k][p] = (float)Math.sqrt(d[k][p]);
		return edt;
	}


	/**
	 * One-dimensional pass: r[q] = min over p of (f[p] + ((q - p) * h)^2), for the first n
	 * entries. Entries with infinite f add no parabola.
	 */
	private static double[] envelope(double[] f, int n, double h) {
		double[] r = new double[n];
		int[] v = new int[n]; // positions of the parabolas in the lower envelope
		double[] z = new double[n+1]; // boundaries between them
		int k = -1;
		for (int q=0; q<n; q++) {
			if (Double.isInfinite(f[q])) continue;
			double s = Double.NEGATIVE_INFINITY;
			while (k>=0) {
				// Finds where the new parabola at q meets the top one at v[k], in index units:
				// with both f zero, h = 1, v[k] = 0 and q = 2, s = 4 / 4 = 1.
				s = ((f[q]+q*q*h*h)-(f[v[k]]+v[k]*v[k]*h*h))/(2*h*h*(q-v[k]));
				// If the two meet before the top parabola's own range begins, that parabola is
				// never the lowest and is dropped.
				if (s<=z[k]) k--;
				else break;
			}
			k++;
			v[k] = q;
			z[k] = k==0 ? Double.NEGATIVE_INFINITY : s;
			z[k+1] = Double.POSITIVE_INFINITY;
		}
		// A line with no finite entry stays infinite, and a later axis pass may still lower it.
		if (k<0) {
			for (int q=0; q<n; q++) r[q] = Double.POSITIVE_INFINITY;
			return r;
		}
		int j = 0;
		// j only moves forward because q increases, so each output picks the parabola whose range
		// holds q.
		for (int q=0; q<n; q++) {
			while (z[j+1]<q) j++;
			r[q] = f[v[j]]+(q-v[j])*(q-v[j])*h*h;
		}
		return r;
	}
}
