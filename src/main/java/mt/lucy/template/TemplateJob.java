/*
 * Sends one JMS message built from an XmlMessage template, then sleeps so that each call lasts at
 * least durationInMs. call passes the template's delivery mode, priority and expiration to
 * jmsTemplateFactory.send, with this object as the MessageCreator. createMessage converts the
 * template with messageConverter and, when a script is present, runs the named script function on
 * the result. In debug mode it also stores the message in a thread-local, so that call can log its
 * class and JMS id afterwards.
 */
package mt.lucy.template;

import java.beans.ConstructorProperties;
import java.util.concurrent.Callable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.script.Invocable;
import javax.script.ScriptException;

import mt.lucy.JmsTemplateFactory;
import mt.lucy.model.XmlMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Sends a JMS message built from a template message.
 *
 */
public class TemplateJob implements Callable<Boolean>, MessageCreator {

    private static final Logger log = LoggerFactory.getLogger(TemplateJob.class);
    static Marker console = MarkerFactory.getMarker("console");

    JmsTemplateFactory jmsTemplateFactory;
    MessageConverter messageConverter;
    XmlMessage msg;
    Invocable invocable;
    String mainMethod;
    long durationInMs;
    /**
     * Set by createMessage only when debug logging is on, and read back by call. The two share a
     * value only when both run on the same thread.
     */
    final ThreadLocal<Message> sentMessage = new ThreadLocal<Message>();

    /**
     * Names the parameters for java.beans-style construction. invocable may be null, which turns
     * scripting off.
     */
    @ConstructorProperties({"jmsTemplateFactory", "messageConverter", "msg", "invocable", "mainMethod", "durationInMs"})
    public TemplateJob(JmsTemplateFactory jmsTemplateFactory, MessageConverter messageConverter, XmlMessage msg,
            Invocable invocable, String mainMethod, long durationInMs) {
        this.jmsTemplateFactory = jmsTemplateFactory;
        this.messageConverter = messageConverter;
        this.msg = msg;
        this.invocable = invocable;
        this.mainMethod = mainMethod;
        this.durationInMs = durationInMs;
    }

    @Override
    public Boolean call() throws Exception {

        // Taken before sending, so the send time counts against durationInMs.
        long iterationStartTime = System.currentTimeMillis();
        Integer jmsDeliveryMode = msg.getJmsDeliveryMode();
        Integer jmsPriority = msg.getJmsPriority();
        Long jmsExpiration = msg.getJmsExpiration();
        jmsTemplateFactory.send(jmsDeliveryMode, jmsPriority, jmsExpiration, this);

        if (log.isDebugEnabled()) {
            String tname = Thread.currentThread().getName();
            Message message = sentMessage.get();
            String msgType = message.getClass().getName();
            String jmsMessageID = message.getJMSMessageID();
            log.debug(console, "Worker: '{}' sent '{}' message with id: '{}'.", tname, msgType, jmsMessageID);
        }

        long iterationEndTime = System.currentTimeMillis();
        long iterationRunTime = iterationEndTime - iterationStartTime;
        // For example, with durationInMs 100 and a send taking 30 ms, the job sleeps 70 ms. A send
        // taking 120 ms gives -20 and no sleep, and a durationInMs of 0 never sleeps.
        long sleepTime = durationInMs - iterationRunTime;
        if (sleepTime > 0) {
            Thread.sleep(sleepTime);
        }

        // Returns true on success; any failure leaves this method as an exception instead.
        return true;
    }

    @Override
    public Message createMessage(Session session) throws JMSException {
        final Message jmsMessage = messageConverter.toMessage(msg, session);
        // The script receives the converted message and can change it before createMessage returns
        // it.
        if (invocable != null) {
            invokeUserFunction(invocable, mainMethod, jmsMessage);
        }
        if (log.isDebugEnabled()) {
            sentMessage.set(jmsMessage);
        }
        return jmsMessage;
    }

    /**
     * Calls the named script function with the message as its only argument. Both checked failures
     * are logged and rethrown as a RuntimeException, which aborts message creation.
     */
    void invokeUserFunction(Invocable invocable, String functionName, Message message) {

        try {
            invocable.invokeFunction(functionName, message);
        } catch (NoSuchMethodException e) {
            log.error(console, "Failed to invoke mainMethod '{}'", functionName);
            throw new RuntimeException(e);
        } catch (ScriptException e) {
            log.error(console, "Error '{}' running script. Error message is: '{}'", e.getClass().getName(), e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
