/*
 * Holds the options of the send command, filled by args4j from the @Option and @Argument fields,
 * with Lombok supplying accessors. isValid() checks them in a fixed order, logs the first problem
 * to the console marker and returns false. Send reads the getters only after isValid() returns
 * true.
 */
package mt.lucy.send;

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
public class SendArguments {

  private static final Logger log = LoggerFactory.getLogger(SendArguments.class);
  static final Marker console = MarkerFactory.getMarker("console");

  @Option(name = "--configurationAt", aliases = "-c",
      usage = "Path to the JMS configuration to use.")
  File configurationAt;

  @Option(name = "--factoryId", aliases = "-f",
      usage = "Spring bean id of the connection factory to use.")
  String connectionFactoryId = "connectionFactory";

  @Option(name = "--queue", aliases = "-q",
      usage = "Name od the queue.")
  String queue;

  @Option(name = "--queueId", aliases = "-qid",
      usage = "Spring bean id of the queue to use.")
  String queueId;

  @Option(name = "--topic", aliases = "-t",
      usage = "Name od the topic.")
  String topic;

  @Option(name = "--topicId", aliases = "-tid",
      usage = "Spring bean id of the topic to use.")
  String topicId;

  @Option(name = "--inputXml", aliases = "-x",
      usage = "Path to xml with messages to send.")
  File inputXml;

  @Option(name = "--limit", aliases = "-l",
      usage = "Max number of messages to send.")
  Long limit;

  @Argument
  List<String> arguments = new ArrayList<String>();

  /**
   * Checks run in order and stop at the first failure, so only one error is reported per run.
   */
  public boolean isValid() {
    if (configurationAt == null) {
      log.error(console, "Missing --configurationAt argument.");
      return false;
    }

    String configPath = configurationAt.getAbsolutePath();
    if (!configurationAt.exists()) {
      log.error(console, "Can't find configuration at '{}'", configPath);
      return false;
    }

    // An existing plain file is rejected; only a directory passes.
    if (configurationAt.isFile()) {
      log.error(console, "Configuration should point to the directory containing 'connection.xml' file.");
      return false;
    }

    // Zero destinations also passes this check; only two or more are rejected.
    int destCount = 0;
    destCount += queue != null ? 1 : 0;
    destCount += queueId != null ? 1 : 0;
    destCount += topic != null ? 1 : 0;
    destCount += topicId != null ? 1 : 0;
    if (destCount > 1) {
      log.error(console, "Can't specify --queue, --queueId, --topic or --topicId at the same time.");
      return false;
    }

    if (inputXml == null) {
      log.error(console, "Missing a --inputXml argument");
      return false;
    }

    if (!inputXml.exists()) {
      log.error(console, "File not found: '{}'", inputXml.getAbsolutePath());
      return false;
    }

    if (inputXml.isDirectory()) {
      log.error(console, "The input file is a directory.");
      return false;
    }

    if (!inputXml.canRead()) {
      log.error(console, "Can't read the input file: '{}'", inputXml.getAbsolutePath());
      return false;
    }

    // A single positional argument, the command word, is accepted. With "send foo" the size is 2,
    // and "send" is dropped from the message, giving "Unknown arguments: '[foo]'".
    if (arguments.size() > 1) {
      ArrayList<Object> filtered = Lists.newArrayList();
      for (String s : arguments) {
        if ("send".equalsIgnoreCase(s)) {
          continue;
        }

        filtered.add(s);
      }

      Object[] filteredArray = filtered.toArray();
      String filteredStr = Arrays.toString(filteredArray);
      log.error(console, "Unknown arguments: '{}'", filteredStr);
      return false;
    }

    // A missing limit is allowed, but 0 or a negative value is rejected.
    if (limit != null && limit <= 0) {
      log.error(console, "Limit must be positive non-zero value. Current value: '{}'", limit);
      return false;
    }

    return true;
  }
}
