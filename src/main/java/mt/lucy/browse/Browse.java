/*
 * Runs the browse command: it reads the parsed options, builds a JMS template from a child Spring
 * context, and writes each browsed queue message as an entry element in an indented XML file whose
 * root is content. run checks the arguments and hands off to browse. browse opens the writer chain
 * and passes it, with the limit, to the inner callback. The callback converts each message through
 * the injected converter and marshals it into that same stream. All collaborators arrive through
 * setters and must be set before run is called, and any failure ends up logged by run with its
 * root cause.
 */
package mt.lucy.browse;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import mt.lucy.ChildContextLoader;
import mt.lucy.CommandLineParser;
import mt.lucy.JmsTemplateFactory;
import mt.lucy.model.XmlMessage;

import org.slf4j.Marker;
import org.springframework.context.ApplicationContext;
import org.springframework.jms.core.BrowserCallback;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.converter.MessageConverter;

@Slf4j
public class Browse implements Runnable {
    @Setter
    ChildContextLoader childContextLoader;

    @Setter
    CommandLineParser commandLineParser;

    /**
     * Turns each browsed JMS message into an XmlMessage; the callback casts the result, so the
     * converter must return that type.
     */
    @Setter
    MessageConverter xmlConverter;

    /**
     * Shared by browse, which puts it into fragment mode, and by the callback, which marshals
     * every entry with it.
     */
    @Setter
    Marshaller marshaller;


    @Setter
    Marker console;


    @Override
    public void run() {
        String commandLine = commandLineParser.getCommandLine();

        // A bare 'browse' with no options only prints a hint and skips parsing and checking.
        if("browse".equalsIgnoreCase(commandLine)) {
            log.info(console, "Browse is used to browse message from JMS queues. Use 'lucy help browse' for details.");
            return;
        }

        try {
            BrowseArguments args = commandLineParser.parseCmdLineArguments(new BrowseArguments());
            // isValid logs its own reason, so an invalid argument set ends here with no further
            // message.
            if(args.isValid()) {
                browse(args);
            }
        }
        catch (Exception exp) {
            // The root cause message goes to the console for the user, while the full exception
            // chain goes to the ordinary log.
            Throwable rootCause = Throwables.getRootCause(exp);
            String rcMsg = rootCause.getMessage();
            log.error(console, "Error while browsing messages: '{}'", rcMsg, rootCause);
            log.error("Encountered exception: ", exp);
        }
    }

    void browse(BrowseArguments args) throws IOException, FactoryConfigurationError, XMLStreamException, PropertyException {
        File configurationAt = args.getConfigurationAt();
        ApplicationContext childContext = childContextLoader.initChildContext(configurationAt);
        JmsTemplateFactory jmsTemplateFactory = childContextLoader.newJmsTemplateFactory(
                childContext,
                args.getConnectionFactoryId(),
                args.getQueueId(),
                args.getQueue()
        );

        String messageSelector = args.getMessageSelector();

        // Without --limit, browsing runs until the queue enumeration is exhausted.
        long limit = args.getLimit() == null ? Long.MAX_VALUE : args.getLimit();

        File xmlOutput = args.getOutputXml();

        // Opening the writer creates or truncates the output file before the queue is browsed.
        FileWriter fileWriter = new FileWriter(xmlOutput, StandardCharsets.UTF_8);
        try {
            // Fragment mode stops the marshaller from writing its own document start for each
            // message, so all entries sit inside the single document opened below.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();
            XMLStreamWriter xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(fileWriter);
            IndentingXMLStreamWriter swriter = new IndentingXMLStreamWriter(xmlStreamWriter);

            try {
                swriter.writeStartDocument();
                swriter.writeStartElement("content");

                try {
                    JmsTemplate jmsTemplate = jmsTemplateFactory.getJmsTemplate();
                    BCallback bcallback = new BCallback(limit, swriter);
                    // browseSelected opens a QueueBrowser with the selector, where null selects
                    // every message, and returns the count the callback reports.
                    Long msgCount = jmsTemplate.browseSelected(messageSelector, bcallback);
                    log.info(console, "Browsed '{}' messages. All is well.", msgCount);
                }
                finally {
                    // Ending the content element and the document in finally closes the root
                    // element even when browsing throws.
                    swriter.writeEndElement();
                    swriter.writeEndDocument();
                }
            }
            finally {
                // Closing a StAX stream writer does not close its underlying output, so the
                // FileWriter is closed separately afterwards.
                if(swriter != null) {
                    swriter.close();
                }
            }
        }
        finally {
            if(fileWriter != null) {
                fileWriter.close();
            }
        }
    }

    /**
     * An inner class, so it uses the outer converter, marshaller and console marker directly.
     */
    @AllArgsConstructor
    class BCallback implements BrowserCallback<Long> {
        long limit;
        IndentingXMLStreamWriter swriter;

        @Override
        public Long doInJms(Session session, QueueBrowser browser) throws JMSException {
            try {
                long count = 0;
                Enumeration enumeration = browser.getEnumeration();

                // For example, with a limit of 3 and ten messages queued, the loop writes three
                // entries and returns 3.
                while(enumeration.hasMoreElements() && count < limit) {
                    // Counting happens before the type check, so skipped Object and Stream
                    // messages still count toward the limit and the returned total.
                    count++;
                    try {
                        Message message = (Message) enumeration.nextElement();
                        // The entry is opened before any early continue, so the finally below
                        // always has an element to close.
                        swriter.writeStartElement("entry");

                        //set type of the message
                        if (message instanceof TextMessage) {
                            // Object and Stream messages get only a warning and an empty entry, as
                            // the converter has no form for them.
                            swriter.writeAttribute("type", "1");
                        } else if (message instanceof BytesMessage) {
                            swriter.writeAttribute("type", "2");
                        } else if (message instanceof MapMessage) {
                            swriter.writeAttribute("type", "4");
                        } else if (message instanceof ObjectMessage) {
                            log.warn(console, "ObjectMessage type unknown.");
                            continue;
                        } else if (message instanceof StreamMessage) {
                            log.warn(console, "StreamMessage type unknown.");
                            continue;
                        }

                        // A message of none of the listed types arrives here with no type
                        // attribute and is still converted.
                        XmlMessage xmlMessage = (XmlMessage) xmlConverter.fromMessage(message);
                        xmlMessage.setFromQueue(true);
                        marshaller.marshal(xmlMessage, swriter);
                    }
                    finally {
                        swriter.writeEndElement();
                    }
                }

                return count;
            }
            catch (Exception exp) {
                // Checked XML and JAXB exceptions are wrapped so they can leave doInJms; run then
                // reports their root cause.
                throw new RuntimeException(exp);
            }
        }
    }
}
