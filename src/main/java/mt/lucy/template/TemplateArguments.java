/*
 * Holds the command-line options that args4j fills in through the annotated fields, and Lombok's
 * @Data gives them accessors. isValid then checks them in a fixed order and stops at the first
 * failure, logging it with the console marker and returning false. The configuration must be an
 * existing directory, and at most one destination option may be set. The template must be a
 * readable file. Script options are allowed only together with a readable script file and a valid
 * charset. At most one positional argument is accepted.
 */
package mt.lucy.template;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.charset.Charset;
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

/**
 * Command line arguments for sending messages from a template.
 *
 */
@Data
public class TemplateArguments {

    private static final Logger log = LoggerFactory.getLogger(TemplateArguments.class);
    /**
     * Marker attached to every error isValid logs, so logging configuration can route these
     * user-facing messages separately.
     */
    static final Marker console = MarkerFactory.getMarker("console");

    @Option(name = "--configurationAt", aliases = "-c", usage = "Path to the JMS configuration to use.")
    File configurationAt;

    @Option(name = "--factoryId", aliases = "-f", usage = "Spring bean id of the connection factory to use.")
    String connectionFactoryId = "connectionFactory";

    @Option(name = "--queue", aliases = "-q", usage = "Name od the queue.")
    String queue;

    @Option(name = "--queueId", aliases = "-qid", usage = "Spring bean id of the queue to use.")
    String queueId;

    @Option(name = "--topic", aliases = "-t", usage = "Name od the topic.")
    String topic;

    @Option(name = "--topicId", aliases = "-tid", usage = "Spring bean id of the topic to use.")
    String topicId;

    @Option(name = "--templateXml", aliases = "-x", usage = "Path to xml with message templates to send.")
    File template;

    @Option(name = "--random", aliases = "-r", usage = "Send messages in random order.")
    Boolean random;
    
    @Option(name = "--script", usage = "Path to script used to customise message.")
    File script;
    
    @Option(name = "--scriptCharset", usage = "Charset name of script. Default: UTF-8")
    String scriptCharset;
    
    @Option(name = "--scriptMainMethod", usage = "Name of script method used to customise message")
    String scriptMainMethod;

    @Argument
    List<String> arguments = new ArrayList<String>();


    /**
     * Returns true only when every check below passes. Having no destination at all is not
     * rejected, because only more than one destination counts as an error.
     */
    public boolean isValid() {

        if (configurationAt == null) {
            log.error(console, "Missing --configurationAt argument.");
            return false;
        }

        // Taken before the existence check so that the error message shows the full resolved path.
        String configPath = configurationAt.getAbsolutePath();

        if (!configurationAt.exists()) {
            log.error(console,  "Can't find configuration at '{}'", configPath);
            return false;
        }
        // A regular file is rejected, because the configuration must be the directory holding
        // 'connection.xml'.
        if (configurationAt.isFile()) {
            log.error(console, "Configuration should point to the directory containing 'connection.xml' file.");
            return false;
        }

        // Counts the destination options that are set. For example, --queue with --topicId gives 2
        // and fails, while none gives 0 and passes.
        int destCount = 0;
        destCount += queue != null ? 1 : 0;
        destCount += queueId != null ? 1 : 0;
        destCount += topic != null ? 1 : 0;
        destCount += topicId != null ? 1 : 0;

        if (destCount > 1) {
            log.error(console, "Can't specify --queue, --queueId, --topic or --topicId at the same time.");
            return false;
        }

        if (template == null) {
            log.error(console, "Missing a --template argument");
            return false;
        }

        if (!template.exists()) {
            log.error(console, "Template file not found: '{}'", template.getAbsolutePath());
            return false;
        }

        if (template.isDirectory()) {
            log.error(console, "The input template is a directory.");
            return false;
        }

        if (!template.canRead()) {
            log.error(console, "Can't read the input file: '{}'", template.getAbsolutePath());
            return false;
        }
        
        if (script == null) {
        	// if no script but charset or mainMethod defined; that's error case
        	if (null != this.scriptCharset){
        		log.error(console, "--scriptCharset provided without --script");
        		return false;
        	}
        	if (null != this.scriptMainMethod){
        		log.error(console, "--scriptMainMethod provided without --script");
        		return false;
        	}     	
        } else {
        	if (!script.exists()) {
                log.error(console, "Script file not found: '{}'", script.getAbsolutePath());
                return false;
            }

            if (script.isDirectory()) {
                log.error(console, "The input script is a directory.");
                return false;
            }

            if (!script.canRead()) {
                log.error(console, "Can't read the script file: '{}'", script.getAbsolutePath());
                return false;
            }
            
            if (this.scriptCharset != null){
            	try{
            		// Charset.forName throws for illegal or unsupported names, and any exception
            		// here becomes a false result. For example, "UTF-8" passes.
            		Charset.forName(this.scriptCharset);
            	} catch (Exception e){
            		log.error(console, "Unsupported scriptCharset: '{}'", this.scriptCharset);
                    return false;
            	}
            }
        }

        // At most one positional argument is accepted. When there are more, the error lists them
        // all except any "template", compared without case.
        if (arguments.size() > 1) {
            List<String> filtered = Lists.newArrayList();
            for (String s : arguments) {
                if ("template".equalsIgnoreCase(s)) continue;
                filtered.add(s);
            }
            // For example, [template, foo] has size 2 and logs '[foo]', while [a, b] logs '[a,
            // b]'. A single argument of any value passes.
            Object[] filteredArray = filtered.toArray();
            String filteredStr = Arrays.toString(filteredArray);
            log.error(console, "Unknown arguments: '{}'", filteredStr);
            return false;
        }

        // Reached only after all checks above have passed.
        return true;
    }
}
