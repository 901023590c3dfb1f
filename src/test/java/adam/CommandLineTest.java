/*
 * Runs the simulator in a separate JVM from a temporary folder, as a user would, and checks the
 * printed value and the cycle-limit message in the output file.
 */
package adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line start, as a user runs it from a folder holding the programs. */
public class CommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsTheFilesToTheCycleAndWritesTheOutputFile() throws Exception {
		File dir = tmp.getRoot();
		// Copied from the project's working directory, because the child process runs with the
		// temporary folder as its working directory.
		Files.copy(new File("defaultException.asm").toPath(), new File(dir, "defaultException.asm").toPath());
		FileWriter w = new FileWriter(new File(dir, "prog.asm"));
		// 40 plus 2 is 42, which printq at code address 2 shows as 0x2AL.
		w.write("main:\n movecl 40, q1\n addc q1, 2, q2\n printq q2\n halt 0, 0\n");
		w.close();

		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", new File("target/classes").getAbsolutePath(), "adam.Adam",
				"-commandline", "-runto", "100", "-o", "out.txt", "prog.asm").directory(dir).start();
		// Fails instead of hanging if the child has not exited within a minute.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
		assertTrue(out, out.contains("prog.asm@0x2: 0x2AL"));
		assertTrue(out, out.contains("Terminating execution at 100 cycles"));
	}
}
