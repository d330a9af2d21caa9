/*
 * Holds the browse command's options as filled in by args4j and checks that they form a usable
 * request before Browse acts on them. isValid runs its checks in a fixed order, logs the first
 * failure to the console marker and returns false, so each run reports at most one problem. Lombok
 * generates the getters that Browse reads.
 */
package mt.lucy.browse;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

@Data
@Slf4j
public class BrowseArguments {
    static final Marker console = MarkerFactory.getMarker("console");

    @Option(name = "--configurationAt", aliases = "-c", usage = "Path to the JMS configuration to use.")
    File configurationAt;

    @Option(name = "--factoryId", aliases = "-f", usage = "Spring bean id of the connection factory to use.")
    String connectionFactoryId = "connectionFactory";

    @Option(name = "--queue", aliases = "-q", usage = "Name od the queue.")
    String queue;

    @Option(name = "--queueId", aliases = "-qid", usage = "Spring bean id of the queue to use.")
    String queueId;

    @Option(name = "--outputXml", aliases = "-x", usage = "Path to the output xml.")
    File outputXml;

    @Option(name = "--limit", aliases = "-l", usage = "Max number of messages to browse.")
    Long limit;

    @Option(name = "--selector", aliases = "-s", usage = "Message selector used to browse for messages.")
    String messageSelector;

    @Argument
    List<String> arguments = new ArrayList<>();

    public boolean isValid() {
        if(configurationAt == null) {
            log.error(console, "Missing --configurationAt argument.");
            return false;
        }

        String configPath = configurationAt.getAbsolutePath();
        if(!configurationAt.exists()) {
            log.error(console, "Can't find configuration at '{}'", configPath);
            return false;
        }

        // Only a directory passes, since the configuration is expected to be the directory holding
        // connection.xml.
        if(configurationAt.isFile()) {
            log.error(console, "Configuration should point to the directory containing 'connection.xml' file.");
            return false;
        }

        if(queue != null && queueId != null) {
            log.error(console, "Can't specify --queue and --queueId at the same time.");
            return false;
        }

        if(outputXml == null) {
            log.error(console, "Missing a --outputXml argument");
            return false;
        }

        if(outputXml.isDirectory()) {
            log.error(console, "The output xml is a directory.");
            return false;
        }

        // A missing output file passes this check; Browse creates it.
        if(outputXml.exists() && !outputXml.canWrite()) {
            log.error(console, "Can't write to the output xml: '{}'", outputXml.getAbsolutePath());
            return false;
        }

        // A single positional word passes unchecked; for example, 'browse foo' gives two words and
        // logs [foo], with the command word filtered out of the message.
        if(arguments.size() > 1) {
            ArrayList<Object> filtered = Lists.newArrayList();
            for(String s: arguments) {
                if("browse".equalsIgnoreCase(s)) continue;
                filtered.add(s);
            }

            Object[] filteredArray = filtered.toArray();
            String filteredStr = Arrays.toString(filteredArray);
            log.error(console, "Unknown arguments: '{}'", filteredStr);
            return false;
        }

        // Zero or a negative limit is rejected, while null passes and Browse treats it as
        // unlimited.
        if(limit != null && limit <= 0) {
            log.error(console, "Limit must be positive non-zero value. Current value: '{}'", limit);
            return false;
        }

        return true;
    }
}
