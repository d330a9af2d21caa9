package mt.lucy;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.springframework.util.StringUtils;

/**
 * Gives the commands the program arguments, as one line or parsed into an arguments bean.
 */
public class CommandLineParser {

	String[] programArguments;
	
	/**
	 * The program arguments joined by single spaces.
	 */
	public String getCommandLine() {
		return StringUtils.arrayToDelimitedString(programArguments, " ");
	}
	
	/**
	 * Fills the args4j annotated bean from the program arguments and returns it. A parse error is
	 * thrown to the command.
	 */
	public <T> T parseCmdLineArguments(T arguments) throws CmdLineException {
		CmdLineParser parser = new CmdLineParser(arguments);
		parser.parseArgument(programArguments);
		return arguments;
	}
	
	public void setProgramArguments(String[] programArguments) {
		this.programArguments = programArguments;
	}
}
