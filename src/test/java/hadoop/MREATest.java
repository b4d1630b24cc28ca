/*
 * Tests MREA on input lines of group number, id and five values, and tests its ECombiner alone
 * with a mocked context. run writes the lines to a temporary file and runs MREA.main into a folder
 * chosen by the caller. This lets one test put a file in that folder first and then check that the
 * file is gone after the job. The end-to-end tests check the _SUCCESS marker and part-r-00000.
 */
package hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

public class MREATest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * The caller supplies the output folder, so a test can fill it beforehand.
	 */
	private File run(File out, String ... lines) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), Arrays.asList(lines));
		MREA.main(in.getPath(), out.getPath());
		return out;
	}
	
	@Test
	public void roundReplacesOutputFolderAndWritesEachGroupsPickFromTheBestSample() throws Exception {
		File out = tmp.newFolder();
		// This file must be gone after the run, which shows the job replaces the folder instead of
		// adding to it.
		File stale = new File(out, "stale");
		assertTrue(stale.createNewFile());
		// Sample b is above a only in its last value, and it is still the pick for group 0. The
		// solution line adds no output row.
		run(out, "0 a 1 2 3 4 5", "0 b 1 2 3 4 6", "1 d 5 5 5 5 5", "solution 9 9");
		assertFalse(stale.exists());
		assertTrue(new File(out, "_SUCCESS").exists());
		assertEquals(Arrays.asList("0\tb 1.0 2.0 3.0 4.0 6.0 ", "1\td 5.0 5.0 5.0 5.0 5.0 "),
				Files.readAllLines(new File(out, "part-r-00000").toPath()));
	}
	
	@Test
	public void gapInGroupNumbersFailsTheJob() throws Exception {
		// A gap between groups 0 and 2 must leave no _SUCCESS marker.
		File out = run(new File(tmp.getRoot(), "out"), "0 a 1 2 3 4 5", "2 d 5 5 5 5 5");
		assertFalse(new File(out, "_SUCCESS").exists());
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void combinerDropsCandidatesNeverAboveAnotherUnlessIdentical() throws Exception {
		Reducer<IntWritable, Text, IntWritable, Text>.Context context = mock(Reducer.Context.class);
		new MREA.ECombiner().reduce(new IntWritable(0), Arrays.asList(
				new Text("a 1 2 3 4 5 "), new Text("b 2 3 4 5 6 "),
				new Text("c 2 3 4 5 5 "), new Text("d 2 3 4 5 6 ")), context);
		ArgumentCaptor<Text> values = ArgumentCaptor.forClass(Text.class);
		// Samples a and c are never above b, so both are dropped. Sample d equals b and is kept
		// with it, so two writes remain under key 1, each prefixed with group 0.
		verify(context, times(2)).write(eq(new IntWritable(1)), values.capture());
		assertEquals("[0 b 2.0 3.0 4.0 5.0 6.0 , 0 d 2.0 3.0 4.0 5.0 6.0 ]",
				values.getAllValues().toString());
	}
}
