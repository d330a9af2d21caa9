package mt.lucy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the program's main class as 'lucy' does and returns what it printed on the console.
 */
public class Lucy {

	public static synchronized String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		String console = bytes.toString(StandardCharsets.UTF_8);
		return console;
	}
}
