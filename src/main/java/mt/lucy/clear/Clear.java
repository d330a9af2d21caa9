/*
 * Empties a JMS queue from the command line. run either prints a usage hint for a bare "clear" or
 * parses and validates ClearArguments before calling clear. clear builds a JmsTemplate from the
 * Spring context in the configured directory and keeps receiving messages until none arrive or the
 * limit is hit. The three collaborators are injected through setters and must be set before run.
 */
package mt.lucy.clear;

import com.google.common.base.Throwables;

import java.io.File;

import javax.jms.Message;

import mt.lucy.ChildContextLoader;
import mt.lucy.CommandLineParser;
import mt.lucy.JmsTemplateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.springframework.context.ApplicationContext;
import org.springframework.jms.core.JmsTemplate;

public class Clear implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(Clear.class);

  CommandLineParser commandLineParser;
  ChildContextLoader childContextLoader;
  Marker console;

  @Override public void run() {
    final String commandLine = commandLineParser.getCommandLine();
    if ("clear".equalsIgnoreCase(commandLine)) {
      log.info(console, "Clear is used to purge all messages from JMS queue. Use 'lucy help clear' for details.");
      return;
    }

    try {
      // Parsing fills a fresh ClearArguments; isValid logs its own reason to the console, so an
      // invalid result just ends the command quietly.
      final ClearArguments args = commandLineParser.parseCmdLineArguments(new ClearArguments());
      if(args.isValid()) {
        clear(args);
      }

    } catch(Exception exp) {
      // The console gets only the root cause's message, while the full exception chain goes to the
      // ordinary log.
      final Throwable rootCause = Throwables.getRootCause(exp);
      final String rcMsg = rootCause.getMessage();
      log.error(console, "Error while clearing queue. Error message: '{}'", rcMsg, rootCause);
      log.error("Encountered exception: ", exp);
    }
  }

  void clear(ClearArguments args) {
    final File contextPath = args.getConfigurationAt();
    ApplicationContext childContext = childContextLoader.initChildContext(contextPath);

    final JmsTemplateFactory jmsTemplateFactory =
    childContextLoader.newJmsTemplateFactory(childContext, args.getConnectionFactoryId(), args.getQueueId(), args.getQueue());
    final JmsTemplate jmsTemplate = jmsTemplateFactory.getJmsTemplate();

    // With no --limit the cap becomes Long.MAX_VALUE, so only an empty receive stops the loop.
    long limit = args.getLimit() != null ? args.getLimit() : Long.MAX_VALUE;
    long msgCount = 0;
    // consume messages until the queue is empty or the limit is reached
    for(; msgCount < limit; msgCount++) {
      final String ms = args.getMessageSelector();
      final Message message = jmsTemplate.receiveSelected(ms);
      // A null receive ends the loop before msgCount is incremented, so the count equals the
      // messages actually taken: five queued with limit 3 gives 3, two queued with no limit gives
      // 2.
      if (message == null) {
        break;
      }
    }

    log.info(console, "Removed '{}' messages from queue. All is well.", msgCount);
  }

  public void setCommandLineParser(CommandLineParser commandLineParser) {
    this.commandLineParser = commandLineParser;
  }

  public void setChildContextLoader(ChildContextLoader childContextLoader) {
    this.childContextLoader = childContextLoader;
  }

  public void setConsole(Marker console) {
    this.console = console;
  }
}
