/*
 * Runs a non-persistent ActiveMQ broker named lucytest inside the test JVM as a JUnit rule, and
 * gives tests connection factories and a helper that drains a queue.
 */
package mt.lucy;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.rules.ExternalResource;
import org.springframework.jms.core.JmsTemplate;

/**
 * An ActiveMQ broker in the tests' JVM, reached through src/test/resources/jms/connection.xml.
 */
public class EmbeddedBroker extends ExternalResource {

	/**
	 * The -c argument for the tests: the directory holding connection.xml, relative to the working
	 * directory.
	 */
	public static final String CONFIGURATION = "src/test/resources/jms";

	BrokerService broker;

	@Override
	protected void before() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("lucytest");
		// Messages are held only in memory and vanish when the broker stops.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		broker.waitUntilStarted();
	}

	@Override
	protected void after() {
		try {
			broker.stop();
			broker.waitUntilStopped();
		} catch (Exception exp) {
			// after() cannot throw checked exceptions, so the failure is wrapped.
			throw new IllegalStateException(exp);
		}
	}

	public ActiveMQConnectionFactory connectionFactory() {
		// With create=false, connecting fails instead of starting a second embedded broker when
		// lucytest is not running.
		return new ActiveMQConnectionFactory("vm://lucytest?create=false");
	}

	/**
	 * Consumes every message of the queue.
	 */
	public List<Message> receiveAll(String queue) {
		JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory());
		// The 1 s timeout ends the loop: receive returns null once nothing arrives within that
		// time.
		jmsTemplate.setReceiveTimeout(1000);
		List<Message> messages = new ArrayList<>();
		for (Message message; (message = jmsTemplate.receive(queue)) != null;) {
			messages.add(message);
		}
		return messages;
	}
}
