/*
 * Collects files from the arguments, expanding each folder into its entries in sorted order, and
 * opens them all as one DicomImagePlus. It then prints the title, every slice label, the slice
 * numbers ordered by component 2 of IMPPOSPAT, the slices grouped by SERNUM, and the spacing of
 * slice 1.
 */
import TordaLia.DicomImagePlus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** Opens the DICOM files or folders given as arguments as one DicomImagePlus and prints what it found. */
public class ListSlices {
	public static void main(String[] args) {
		List<File> files = new ArrayList<File>();
		for (String arg : args) {
			File f = new File(arg);
			// listFiles gives null for a plain file or a missing path, so those are added as they
			// are; a folder adds only its direct entries.
			File[] inside = f.listFiles();
			if (inside == null)
				files.add(f);
			else {
				Arrays.sort(inside);
				files.addAll(Arrays.asList(inside));
			}
		}
		DicomImagePlus dip = new DicomImagePlus(files.toArray(new File[0]));
		System.out.println("Title:" + dip.getTitle());
		int[] slices = new int[dip.getStackSize()];
		for (int i = 0; i < slices.length; i++) {
			slices[i] = i + 1;
			System.out.println("Slice " + slices[i] + ":" + dip.getStack().getSliceLabel(slices[i]));
		}
		System.out.println("Sorted by z: " + Arrays.toString(dip.sortNumricTagValue(dip.getInfoString(), slices, dip.IMPPOSPAT, 2)));
		Vector series = dip.getGroupedSeries(dip.getInfoString(), dip.SERNUM, slices);
		for (int i = 0; i < series.size(); i++) {
			int[] group = (int[]) series.get(i);
			System.out.println("Series " + dip.getStackSliceInfoTag(group[0], dip.SERNUM) + ": " + Arrays.toString(group));
		}
		System.out.println("Pixel spacing of slice 1 (x, y, z): " + Arrays.toString(dip.getPixelSpacing(1)));
	}
}
