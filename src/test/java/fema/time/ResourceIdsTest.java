/*
 * Reads each line of aapt's symbol file, fetches the field it names from the matching nested class
 * of R by reflection and compares the values as int or int[]; any mismatch fails with that line as
 * the message.
 */
package fema.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Every id that aapt packed (target/aapt/R.txt) is the one the given R holds for that name. */
public class ResourceIdsTest {
	@Test
	public void packedIdsAreTheGivenOnes() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
		for (String line : lines) {
			// The limit of 4 keeps an array's brace list, spaces included, whole in p[3];
			// Integer.decode reads the 0x hex ids.
			String[] p = line.split(" ", 4);
			Class<?> type = Class.forName("fema.time.R$" + p[1]);
			Object given = type.getField(p[2]).get(null);
			if (p[0].equals("int[]")) {
				String[] parts = p[3].replaceAll("[{} ]", "").split(",");
				int[] packed = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					packed[i] = Integer.decode(parts[i]);
				assertArrayEquals(line, (int[]) given, packed);
			} else {
				assertEquals(line, given, Integer.decode(p[3]));
			}
		}
	}
}
