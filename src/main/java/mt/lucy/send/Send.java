/*
 * Sends the messages found in an XML file to a JMS queue or topic, for the "send" command. run()
 * reads the command line, fills and validates SendArguments, and on success calls send(). send()
 * builds a Spring child context from the configuration directory, gets a JmsTemplateFactory for
 * the chosen destination, and then streams the XML with StAX. Each element whose local name is
 * listed in xmlMsgTypes is unmarshalled, converted into a JMS message and sent. Any exception is
 * caught in run() and reported on the console.
 */
package mt.lucy.send;

import com.google.common.base.Throwables;

import java.io.File;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import mt.lucy.ChildContextLoader;
import mt.lucy.CommandLineParser;
import mt.lucy.JmsTemplateFactory;
import mt.lucy.model.XmlMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.springframework.context.ApplicationContext;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.support.converter.MessageConverter;

public class Send implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(Send.class);

  /**
   * These fields are filled by the setters below and read by run() and send(), so they must be set
   * before run(); names in xmlMsgTypes are matched exactly, case included, by List.contains.
   */
  List<String> xmlMsgTypes;
  ChildContextLoader childContextLoader;
  Unmarshaller xmlUnmarshaller;
  MessageConverter xmlConverter;
  CommandLineParser commandLineParser;
  Marker console;

  @Override
  public void run() {
    String commandLine = commandLineParser.getCommandLine();

    // A bare "send" prints a hint instead of going on to parsing and validation.
    if ("send".equalsIgnoreCase(commandLine)) {
      log.info(console, "Send is used to send messages. Use 'lucy help send' for details.");
      return;
    }

    try {
      SendArguments args = commandLineParser.parseCmdLineArguments(new SendArguments());

      // isValid() has already logged its reason when it returns false, so nothing more is reported
      // here.
      if (args.isValid()) {
        send(args);
      }
    } catch (Exception exp) {
      // The console gets only the root cause's message, while the full chain goes to the normal
      // log.
      Throwable rootCause = Throwables.getRootCause(exp);
      String rcMsg = rootCause.getMessage();
      log.error(console, "Error while sending message. Error message: '{}'", rcMsg, rootCause);
      log.error("Encountered exception: ", exp);
    }
  }

  void send(SendArguments args)
      throws JmsException, XMLStreamException, JAXBException {
    File configurationAt = args.getConfigurationAt();
    ApplicationContext childContext = childContextLoader.initChildContext(configurationAt);

    // A queue wins over a topic; isValid() allows at most one of the four destination options.
    String destinationName = args.getQueue() != null ? args.getQueue() : args.getTopic();
    String destinationId = args.getQueueId() != null ? args.getQueueId() : args.getTopicId();
    // No --limit means Long.MAX_VALUE, so in practice every message in the file is sent.
    long limit = args.getLimit() != null ? args.getLimit() : Long.MAX_VALUE;

    // The last flag is true only when a topic name was given.
    JmsTemplateFactory jtFactory = childContextLoader.newJmsTemplateFactory(childContext,
        args.getConnectionFactoryId(), destinationId, destinationName, args.getTopic() != null);

    File xmlInput = args.getInputXml();
    log.debug(console, "Opening file: '{}'", xmlInput.getAbsolutePath());

    XMLInputFactory xif = XMLInputFactory.newFactory();
    // External entities are not resolved while reading the input file.
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    StreamSource xmlSource = new StreamSource(xmlInput);
    XMLStreamReader xsr = xif.createXMLStreamReader(xmlSource);

    try {
      long msgCount = 0;

      int tag = xsr.next();
      while (msgCount < limit && tag != XMLStreamConstants.END_DOCUMENT) {
        if ((tag = xsr.getEventType()) == XMLStreamConstants.START_ELEMENT) {
          String name = xsr.getLocalName();
          // Elements not listed in xmlMsgTypes are stepped over, so their children are still
          // scanned for message elements.
          if (!xmlMsgTypes.contains(name)) {
            tag = xsr.next();
            continue;
          }

          // unmarshalling leaves the reader on the event after the element, so no extra next()
          final Object unmarshaled = xmlUnmarshaller.unmarshal(xsr);
          // The cast expects each listed element to unmarshal to an XmlMessage; any other type
          // throws ClassCastException, which run() reports.
          XmlMessage xmlmsg = (XmlMessage) unmarshaled;
          final Integer jmsDeliveryMode = xmlmsg.getJmsDeliveryMode();
          final Integer jmsPriority = xmlmsg.getJmsPriority();
          final Long jmsExpiration = xmlmsg.getJmsExpiration();
          // Conversion is deferred until the template hands over a Session; the delivery mode,
          // priority and expiration taken from the XML element go with it.
          jtFactory.send(jmsDeliveryMode, jmsPriority, jmsExpiration, new MessageCreator() {
            @Override
            public Message createMessage(Session session) throws JMSException {
              return xmlConverter.toMessage(unmarshaled, session);
            }
          });
          log.trace(console, "Sent message: '{}'", unmarshaled);
          // Counted only after send() returns, so with --limit 3 the loop stops after the third
          // send even if more message elements follow.
          msgCount++;
        } else {
          tag = xsr.next();
        }
      }

      log.info(console, "'{}' message sent. All is well.", msgCount);
    } finally {
      // The finally block closes the reader even when a send or unmarshal fails.
      if (xsr != null) {
        xsr.close();
      }
    }
  }

  public void setXmlMsgTypes(List<String> xmlMsgTypes) {
    this.xmlMsgTypes = xmlMsgTypes;
  }

  public void setChildContextLoader(ChildContextLoader childContextLoader) {
    this.childContextLoader = childContextLoader;
  }

  public void setXmlUnmarshaller(Unmarshaller xmlUnmarshaller) {
    this.xmlUnmarshaller = xmlUnmarshaller;
  }

  public void setXmlConverter(MessageConverter xmlConverter) {
    this.xmlConverter = xmlConverter;
  }

  public void setCommandLineParser(CommandLineParser commandLineParser) {
    this.commandLineParser = commandLineParser;
  }

  public void setConsole(Marker console) {
    this.console = console;
  }
}
