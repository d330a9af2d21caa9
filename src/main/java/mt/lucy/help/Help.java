/*
 * Prints help text for the tool. run joins the program arguments with spaces. "--version" prints
 * version details; any other line is lowercased and looked up in a map from command phrases to
 * classpath resources. The chosen resource is read as UTF-8 and written to the console. A phrase
 * that is not in the map falls back to an unknown-argument page, and an IOException while reading
 * is logged rather than thrown.
 */
package mt.lucy.help;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

public class Help implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(Help.class);

  String[] programArguments;
  Marker console;

  /**
   * Keys are lowercase phrases matched exactly, so extra spaces or words miss and fall back to the
   * unknown-argument page.
   */
  HashMap<String,String> command2Message = new HashMap<String,String>() {{
    put("", "/META-INF/help/Usage.help.txt");
    put("help", "/META-INF/help/Help.help.md");
    put("help browse", "/META-INF/help/Browse.help.md");
    put("help clear", "/META-INF/help/Clear.help.md");
    put("help send", "/META-INF/help/Send.help.md");
    put("help template", "/META-INF/help/Template.help.md");
  }};

  @Override public void run() {
    // Arguments ["HELP","Clear"] join to "HELP Clear", which resolves to the Clear help page; no
    // arguments join to "", which maps to usage.
    final String line = StringUtils.arrayToDelimitedString(programArguments, " ");
    if("--version".equals(line)) {
      printVersion();
      return;
    }
    try {
      final String messagePath = resolveEmbeddedMessage(line);
      displayEmbeddedMessage(messagePath);
    } catch (IOException exp) {
      final String cause = exp.getClass().getName();
      final String expmsg = exp.getMessage();
      log.error(console, "Unable to display help message. Cause: '{}', message: '{}'", cause, expmsg);
    }
  }

  String resolveEmbeddedMessage(String line) {
    final String lcLine = line.toLowerCase();
    final String msgPath = command2Message.get(lcLine);
    return msgPath != null ? msgPath : "/META-INF/help/UnknownArgument.help.txt";
  }

  void displayEmbeddedMessage(String path) throws IOException {
    final ClassPathResource cpr = new ClassPathResource(path);
    // A missing resource makes this throw, and run catches the IOException.
    final InputStream is = cpr.getInputStream();
    try {
      final String msg = IOUtils.toString(is, Charsets.UTF_8);
      log.info(console, msg);
    } finally {
      // Closing in finally releases the stream even when reading or logging fails.
      is.close();
    }
  }

  void printVersion() {
    // This comes from the jar manifest and is null when the class is not loaded from a packaged
    // jar.
    String version = getClass().getPackage().getImplementationVersion();
    log.info(console, "LucyJMS version: {}", version);
    log.info(console, "date: 2014.10.23.");
    log.info(console, "author: maintainer@lucyjms.example");
    log.info(console, "web: http://lucyjms.example");
  }

  public void setProgramArguments(String[] programArguments) {
    this.programArguments = programArguments;
  }

  public void setConsole(Marker console) {
    this.console = console;
  }

}
