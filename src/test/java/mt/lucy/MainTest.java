/*
 * Checks how Main dispatches on the first argument: usage, help pages, version, unknown words and
 * a bare command, each through the console output captured by Lucy.
 */
package mt.lucy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainTest {

	@Test
	public void noArgumentPrintsUsage() {
		assertTrue(Lucy.run().startsWith("Usage: lucy <command>"));
	}

	@Test
	public void helpPageIsChosenInAnyCase() {
		// The page name after help matches regardless of case.
		assertTrue(Lucy.run("help", "CLEAR").startsWith("# lucy clear"));
	}

	@Test
	public void versionPrintsOnlyTheVersionLines() {
		String console = Lucy.run("--version");
		assertTrue(console.startsWith("LucyJMS version: "));
		// split drops trailing empty strings, so this counts exactly four printed lines.
		assertEquals(4, console.split("\n").length);
	}

	@Test
	public void unknownWordPrintsUnknownArgumentText() {
		assertTrue(Lucy.run("bogus").startsWith("Unknown command or argument."));
	}

	@Test
	public void bareCommandPrintsItsHint() {
		assertEquals("Send is used to send messages. Use 'lucy help send' for details.\n", Lucy.run("send"));
	}
}
