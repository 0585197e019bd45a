/*
 * Tests DicomImagePlus against five fixture files, which are opened into a shared instance
 * together with its info string. The tests cover opening all files or chosen ones, wrapping and
 * extending single images, and instances that share pixel arrays. They also cover tag lookups
 * through the search-index buffer, splitting tag values, and finding, sorting and grouping slices
 * by tag. Slice numbers start at 1; indices into FILES, or into the string from
 * analyseFilestoInfoPropertyString, start at 0.
 */
package TordaLia;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.io.Opener;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class DicomImagePlusTest {

	/**
	 * Every image built from the fixtures must have exactly this title, leading space included.
	 */
	static final String TITLE = " Patient's Name:Doe^John Acquisition Date:20260102";
	// slice1..4 are 4x4 16-bit: series 1,2,1,2, z 10.5,-3,2,7; small8bit is 6x6 8-bit, series 2, z -1, no Pixel Spacing
	static final File[] FILES = { file("slice1.dcm"), file("slice2.dcm"), file("slice3.dcm"), file("slice4.dcm"), file("small8bit.dcm") };
	/**
	 * All five 1-based slice numbers, used as the candidate list for searches, sorts and grouping.
	 */
	static final int[] ALL = { 1, 2, 3, 4, 5 };

	static File file(String name) {
		return new File("src/test/resources/" + name);
	}

	/**
	 * JUnit makes a new test object for each test, so every test rebuilds the stack and info
	 * string and is not affected by buffer changes made in another test.
	 */
	final DicomImagePlus dip = new DicomImagePlus(FILES);
	final String info = dip.getInfoString();

	@Test
	public void opensFilesAsOneStack() throws Exception {
		assertEquals(5, dip.getStackSize());
		assertEquals(TITLE, dip.getTitle());
		assertEquals("0\\0\\2", dip.getStackSliceInfoTag(3, dip.IMPPOSPAT));
		assertTrue(dip.getStackSliceInfo(2).contains(dip.DICOMFILEINFOTAG + FILES[1]));
		assertEquals(" Series Number:1 Image Position (Patient):0\\0\\10.5 Slice Thickness:2.5", dip.getStack().getSliceLabel(1));
		assertEquals(1, dip.getStack().getProcessor(1).get(0, 0));
		// the 6x6 8-bit file is converted and resized to the 4x4 16-bit stack
		assertTrue(dip.getStack().getProcessor(5) instanceof ShortProcessor);
		assertEquals(4, dip.getStack().getProcessor(5).getWidth());
		// The original 6x6 size is kept only as the suffix of the slice label.
		assertTrue(dip.getStack().getSliceLabel(5).endsWith("DicomImagePlus org Dim(w\\h):6\\6"));

		File junk = File.createTempFile("junk", ".dcm");
		junk.deleteOnExit();
		FileWriter w = new FileWriter(junk);
		w.write("not an image");
		w.close();
		// A file that can't be read as an image is skipped instead of failing the call, so the
		// third file becomes slice 2; if no file opens, the result is null.
		ImagePlus imp = new DicomImagePlus().openDicomFiles(new File[] { FILES[0], junk, FILES[2] });
		assertEquals(2, imp.getStackSize());
		assertEquals(TITLE, imp.getTitle());
		assertEquals("0\\0\\2", dip.getStackSliceInfoTag(dip.getInfoString(imp), 2, dip.IMPPOSPAT));
		assertNull(new DicomImagePlus().openDicomFiles(new File[] { junk }));
	}

	@Test
	public void opensChosenFilesInChosenOrder() {
		// The 0-based indices set the stack order: file 2 becomes slice 1 and file 0 becomes slice
		// 2.
		ImagePlus imp = dip.openDicomFiles(FILES, new int[] { 2, 0 });
		assertEquals(2, imp.getStackSize());
		assertEquals("0\\0\\2", dip.getStackSliceInfoTag(dip.getInfoString(imp), 1, dip.IMPPOSPAT));
		assertEquals("0\\0\\10.5", dip.getStackSliceInfoTag(dip.getInfoString(imp), 2, dip.IMPPOSPAT));
	}

	@Test
	public void analysesHeadersByFileIndex() {
		// The header string is indexed by file position, so index 2 reads slice3; the indices
		// found for SERNUM 1 are passed straight to openDicomFiles.
		String headers = dip.analyseFilestoInfoPropertyString(FILES);
		assertEquals("0\\0\\2", dip.getStackSliceInfoTag(headers, 2, dip.IMPPOSPAT));
		int[] series1 = dip.getSpecialSlices(headers, dip.SERNUM, "1", new int[] { 0, 1, 2, 3, 4 }, false);
		assertArrayEquals(new int[] { 0, 2 }, series1);
		ImagePlus imp = dip.openDicomFiles(FILES, series1);
		// slice3 is the second file chosen, so its value is read back as slice 2.
		assertEquals("0\\0\\2", dip.getStackSliceInfoTag(dip.getInfoString(imp), 2, dip.IMPPOSPAT));
	}

	@Test
	public void wrapsOneOpenedImage() {
		ImagePlus imp = new Opener().openImage(FILES[2].getPath());
		DicomImagePlus one = new DicomImagePlus().getDicomImagePlus(imp);
		assertEquals(1, one.getStackSize());
		// Wrapping one opened image keeps its pixel array as the same object.
		assertSame(imp.getProcessor().getPixels(), one.getStack().getPixels(1));
		assertEquals("0\\0\\2", one.getStackSliceInfoTag(1, one.IMPPOSPAT));
		assertEquals(TITLE, one.getTitle());
	}

	@Test
	public void addsImagesToStack() {
		DicomImagePlus base = dip.openFiles(new File[] { FILES[0] });
		ImagePlus imp = new Opener().openImage(FILES[2].getPath());
		// A DicomImagePlus base is extended in place and the same object is returned; the cast
		// below selects the ImagePlus overload, which returns a new instance on the same stack.
		DicomImagePlus same = dip.addImagetoStack(base, imp);
		assertSame(base, same);
		assertEquals(2, base.getStackSize());
		assertEquals("0\\0\\2", base.getStackSliceInfoTag(2, base.IMPPOSPAT));

		DicomImagePlus other = dip.addImagetoStack((ImagePlus) base, new Opener().openImage(FILES[3].getPath()));
		assertNotSame(base, other);
		assertSame(base.getStack(), other.getStack());
		assertEquals(3, other.getStackSize());
		assertEquals(TITLE, other.getTitle());
		assertEquals("0\\0\\7", other.getStackSliceInfoTag(3, other.IMPPOSPAT));
	}

	@Test
	public void makesImagesOnSharedPixels() {
		// The stack reference shares the stack object, title and info string.
		DicomImagePlus ref = DicomImagePlus.getDicomImagePlusbyStackRef(dip);
		assertSame(dip.getStack(), ref.getStack());
		assertEquals(TITLE, ref.getTitle());
		assertEquals(info, ref.getInfoString());

		// The requested order 3, 1 is kept, and each slice uses the parent's pixel array.
		DicomImagePlus sub = dip.getDicomImagePlusbySlicesRef(new int[] { 3, 1 });
		assertEquals(2, sub.getStackSize());
		assertSame(dip.getStack().getPixels(3), sub.getStack().getPixels(1));
		assertEquals("0\\0\\2", sub.getStackSliceInfoTag(1, sub.IMPPOSPAT));
		assertEquals("0\\0\\10.5", sub.getStackSliceInfoTag(2, sub.IMPPOSPAT));
		assertEquals(TITLE, sub.getTitle());
	}

	@Test
	public void readsTagsThroughBuffer() {
		// A lookup returns the trimmed text between the key and the end marker; a missing key or a
		// slice beyond the stack gives an empty string.
		assertEquals("2", dip.getTagformInfoString("A: 1\nB: 2\n", "B:", "\n"));
		assertEquals("", dip.getTagformInfoString("A: 1\n", "C:", "\n"));
		assertEquals("", dip.getStackSliceInfo(9));
		dip.clearSearchIndexBuffer();
		// With a size of 2 the buffer holds two entries after the first lookup, and a further
		// lookup on slice 4 leaves it at two.
		dip.setSearchIndexBufferSize(2);
		assertEquals("Doe^John", dip.getStackSliceInfoTag(info, 4, dip.PATNAM));
		assertEquals(2, dip.searchindexbuffer.size());
		assertEquals("1.0", dip.getStackSliceInfoTag(4, dip.SLITHI));
		assertEquals(2, dip.searchindexbuffer.size());
		dip.clearSearchIndexBuffer();
		assertEquals(0, dip.searchindexbuffer.size());
	}

	@Test
	public void splitsTagValues() {
		// Trailing spaces are removed and empty pieces between doubled separators are dropped, so
		// "0\\0\\10.5 " gives three values.
		assertEquals(Arrays.asList("0", "0", "10.5"), dip.parseString("0\\0\\10.5 ", "\\"));
		assertEquals(Arrays.asList("2.5"), dip.parseString("2.5", "\\"));
		assertEquals(Arrays.asList("a", "b"), dip.parseString("a\\\\b", "\\"));
		assertEquals(Arrays.asList("a", "b", "c"), dip.parseString("a b,c", new char[] { ' ', ',' }));
		// Pieces that parse as numbers come back as Double; other pieces stay strings.
		assertEquals(Arrays.asList(0.5, "x"), dip.getNumricTagParameter("0.5\\x"));
	}

	@Test
	public void findsSlicesByTag() {
		assertArrayEquals(new int[] { 1, 3 }, dip.getSpecialSlices(dip.SERNUM, "1", ALL, false));
		// Patterns accept * for any run of characters, ? for a single character and § for a digit:
		// "0\\0\\§§.§" matches only 10.5, and "12a" fails against "§§§". The last flag turns on
		// case-insensitive matching.
		assertArrayEquals(new int[] { 2, 4, 5 }, dip.getSpecialSlices(dip.MOD, "CT*", ALL, false));
		assertArrayEquals(ALL, dip.getSpecialSlices(dip.PATNAM, "Doe^J???", ALL, false));
		assertArrayEquals(ALL, dip.getSpecialSlices(dip.PATNAM, "doe^john", ALL, true));
		assertArrayEquals(new int[0], dip.getSpecialSlices(dip.PATNAM, "doe^john", ALL, false));
		assertArrayEquals(new int[] { 1 }, dip.getSpecialSlices(dip.IMPPOSPAT, "0\\0\\§§.§", ALL, false));
		assertTrue(dip.compareStringTagValue("12a", "§§§".toCharArray(), false) != 0);

		// This form splits both the value and the pattern on \\ and uses index 2; a stored 7
		// matches 7.0.
		assertArrayEquals(new int[] { 4 }, dip.getSpecialSlices(info, dip.IMPPOSPAT, "0\\0\\7.0", 2, "\\", ALL, false));
		assertArrayEquals(new int[] { 2 }, dip.getSpecialSlices(info, dip.IMATYP, "ORIGINAL\\PRIMARY\\LOCALIZER", 2, "\\", ALL, true));
		assertArrayEquals(new int[0], dip.getSpecialSlices(info, dip.IMATYP, "ORIGINAL\\PRIMARY\\LOCALIZER", 2, "\\", ALL, false));
	}

	@Test
	public void sortsSlicesByTag() {
		assertArrayEquals(new int[] { 1, 3, 2, 4, 5 }, dip.sortStringTagValue(new int[] { 1, 2, 3, 4, 5 }, dip.MOD));
		// The sort is ascending by component 2: -3 (slice 2), -1 (5), 2 (3), 7 (4), 10.5 (1).
		assertArrayEquals(new int[] { 2, 5, 3, 4, 1 }, dip.sortNumricTagValue(info, ALL, dip.IMPPOSPAT, 2));
		// descending over the first two positions only
		assertArrayEquals(new int[] { 1, 3, 2 }, dip.sortNumricTagValue(new int[] { 3, 1, 2 }, dip.IMPPOSPAT, 2, -1, 0, 2));
		// lexical fallback for parameters that are not numbers
		assertArrayEquals(new int[] { 1, 2 }, dip.sortNumricTagValue(info, new int[] { 2, 1 }, dip.IMATYP, 2));
		// Both input orders give 1, 2, so the lexical fallback orders slices by their IMATYP
		// value, not by their input position.
		assertArrayEquals(new int[] { 1, 2 }, dip.sortNumricTagValue(info, new int[] { 1, 2 }, dip.IMATYP, 2));
	}

	@Test
	public void groupsSlicesIntoSeries() {
		// Groups come in order of first appearance, and slices keep their input order within a
		// group.
		Vector series = dip.getGroupedSeries(info, dip.SERNUM, ALL);
		assertEquals(2, series.size());
		assertArrayEquals(new int[] { 1, 3 }, (int[]) series.get(0));
		assertArrayEquals(new int[] { 2, 4, 5 }, (int[]) series.get(1));

		// Passing the Vector regroups each group by IMATYP, so the SERNUM 2 group splits into 4, 5
		// and 2.
		Vector types = dip.getGroupedSeries(info, dip.IMATYP, series);
		assertEquals(3, types.size());
		assertArrayEquals(new int[] { 1, 3 }, (int[]) types.get(0));
		assertArrayEquals(new int[] { 4, 5 }, (int[]) types.get(1));
		assertArrayEquals(new int[] { 2 }, (int[]) types.get(2));

		// Slices that appear in neither array are left out, and the ones kept follow the order of
		// the first array.
		assertArrayEquals(new int[] { 1, 3, 5 }, dip.getComplementSeries(ALL, new int[] { 4, 2 }));
	}

	@Test
	public void readsPixelSpacing() {
		// Slice 5 has no Pixel Spacing, so all three values are 1.
		assertArrayEquals(new float[] { 0.75f, 0.5f, 2.5f }, dip.getPixelSpacing(1), 0f);
		assertArrayEquals(new float[] { 1f, 1f, 1f }, dip.getPixelSpacing(5), 0f);
	}

	@Test
	public void opensOneFileByPath() {
		// Opening by path takes the file name as the title, unlike the joined title built from
		// File[].
		DicomImagePlus one = new DicomImagePlus(FILES[0].getPath());
		assertEquals(4, one.getWidth());
		assertEquals("slice1.dcm", one.getTitle());
		assertTrue(one.getInfoString().contains("Patient's Name: Doe^John"));
	}
}
