/*
 * Holds and checks the options for the clear command, bound by args4j from annotated fields. The
 * parser fills the fields, and then isValid checks them in a fixed order. The first failed check
 * logs a console message and returns false, so at most one error is reported per run. Lombok's
 * @Data supplies the getters that Clear reads.
 */
package mt.lucy.clear;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

@Data
public class ClearArguments {

  private static final Logger log = LoggerFactory.getLogger(ClearArguments.class);
  /**
   * A console marker named "console", used so these errors are routed to the user's screen.
   */
  static final Marker console = MarkerFactory.getMarker("console");

  /**
   * Must name an existing directory, not a file, as isValid enforces.
   */
  @Option(name = "--configurationAt", aliases = "-c", required = true, usage = "Path to the JMS configuration to use.")
  File configurationAt;

  /**
   * If -f is not given, the bean id "connectionFactory" is used.
   */
  @Option(name = "--factoryId", aliases = "-f", usage = "Spring bean id of the connection factory to use.")
  String connectionFactoryId = "connectionFactory";

  @Option(name = "--limit", aliases = "-l", usage = "Max number of messages to browse.")
  Long limit;

  /**
   * Queue name and queue bean id exclude each other; args4j rejects both, and isValid checks
   * again.
   */
  @Option(name = "--queue", aliases = "-q", forbids = "--queueId", usage = "Name od the queue.")
  String queue;

  @Option(name = "--queueId", aliases = "-qid", forbids = "--queue", usage = "Spring bean id of the queue to use.")
  String queueId;

  @Option(name = "--selector", aliases = "-s", usage = "Message selector used to receive message.")
  String messageSelector;

  /**
   * Collects positional words, including the command word itself, so one entry is expected.
   */
  @Argument
  List<String> arguments = new ArrayList<>();

  public boolean isValid() {

    if(configurationAt == null) {
      log.error(console, "Missing --configurationAt argument.");
      return false;
    }
    final String configPath = configurationAt.getAbsolutePath();
    if(!configurationAt.exists()) {
      log.error(console, "Can't find configuration at '{}'", configPath);
      return false;
    }
    if(configurationAt.isFile()) {
      log.error(console, "Configuration should point to the directory containing 'connection.xml' file.");
      return false;
    }

    if(queue != null && queueId != null) {
      log.error(console, "Can't specify --queue and --queueId at the same time.");
      return false;
    }

    // More than one positional word means extras; "clear" is dropped from the report, so
    // ["clear","foo"] logs "[foo]".
    if(arguments.size() > 1) {
      final ArrayList<Object> filtered = Lists.newArrayList();
      for (String s : arguments) {
        if("clear".equalsIgnoreCase(s)) continue;
        filtered.add(s);
      }
      final Object[] filteredArray = filtered.toArray();
      String filteredStr = Arrays.toString(filteredArray);
      log.error(console, "Unknown arguments: '{}'", filteredStr);
      return false;
    }

    // Zero or a negative limit is rejected; a missing limit is allowed and means no cap.
    if(limit != null && !(limit > 0)) {
      log.error(console, "Limit must be positive non-zero value. Current value: '{}'", limit);
      return false;
    }

    return true;
  }
}
