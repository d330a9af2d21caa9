package mt.lucy;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts lucy: creates the program's context from lucy.xml and runs the command that the first
 * argument names, in any case. Anything else runs help.
 */
public class Main {
	
	static final List<String> COMMANDS = Arrays.asList("help", "browse", "clear", "send", "template");
	
	public static void main(String[] args) {
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
			context.getBeanFactory().registerSingleton("programArguments", args);
			context.load("classpath:lucy.xml");
			context.refresh();
			String first = args.length > 0 ? args[0].toLowerCase() : "help";
			String command = COMMANDS.contains(first) ? first : "help";
			context.getBean(command, Runnable.class).run();
		}
	}
}
