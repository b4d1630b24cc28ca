/*
 * Tests MREA end to end on small input files and its ECombiner on its own. run writes the lines to
 * a fresh temporary file, runs MREA.main into an "out" folder under the rule's root, and returns
 * that folder so tests can check the _SUCCESS marker and part-r-00000. The combiner test calls
 * reduce with a mocked context and captures each write.
 */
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
	
	/**
	 * TemporaryFolder gives each test a new root, so "out" never exists before the job runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File run(String ... lines) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), Arrays.asList(lines));
		File out = new File(tmp.getRoot(), "out");
		MREA.main(in.getPath(), out.getPath());
		return out;
	}
	
	@Test
	public void roundWritesEachGroupsPickFromTheBestSample() throws Exception {
		// In group 0, sample 2 is above sample 1 in every value, so only sample 2 is expected. The
		// solution line adds no output row.
		File out = run("x 0 1 1 2 3 4 5", "x 0 2 2 3 4 5 6", "x 1 4 5 5 5 5 5", "solution 9 9");
		assertTrue(new File(out, "_SUCCESS").exists());
		assertEquals(Arrays.asList("0\t2 2.0 3.0 4.0 5.0 6.0 ", "1\t4 5.0 5.0 5.0 5.0 5.0 "),
				Files.readAllLines(new File(out, "part-r-00000").toPath()));
	}
	
	@Test
	public void gapInGroupNumbersFailsTheJob() throws Exception {
		// Groups 0 and 2 with no group 1 must leave no _SUCCESS marker.
		File out = run("x 0 1 1 2 3 4 5", "x 2 4 5 5 5 5 5");
		assertFalse(new File(out, "_SUCCESS").exists());
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void combinerDropsOnlyCandidatesStrictlyBelowAnotherInAllFive() throws Exception {
		Reducer<IntWritable, Text, IntWritable, Text>.Context context = mock(Reducer.Context.class);
		new MREA.ECombiner().reduce(new IntWritable(0), Arrays.asList(
				new Text("1 1 2 3 4 5 "), new Text("2 2 3 4 5 6 "),
				new Text("3 2 3 4 5 5 "), new Text("4 2 3 4 5 6 ")), context);
		ArgumentCaptor<Text> values = ArgumentCaptor.forClass(Text.class);
		// Sample 1 is below sample 2 in all five values and is dropped. Sample 3 ties sample 2 in
		// four values, and sample 4 equals sample 2. That leaves three writes under key 1, each
		// prefixed with group 0 and showing its values as doubles.
		verify(context, times(3)).write(eq(new IntWritable(1)), values.capture());
		assertEquals("[0 2 2.0 3.0 4.0 5.0 6.0 , 0 3 2.0 3.0 4.0 5.0 5.0 , 0 4 2.0 3.0 4.0 5.0 6.0 ]",
				values.getAllValues().toString());
	}
}
