/*
 * Runs the send, browse and clear commands through Main, capturing the console, against one
 * embedded broker. Each test then checks the printed text and what is left on the queue. Each test
 * uses its own destination name, because the broker and its queues live for the whole class and
 * leftover messages from one test would otherwise reach another's assertions.
 */
package mt.lucy;

import static mt.lucy.EmbeddedBroker.CONFIGURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jms.core.JmsTemplate;

/**
 * send, browse and clear through the main class, against the embedded broker.
 */
public class CommandsTest {

	/**
	 * As a class rule, the broker starts before the first test and stops after the last, so queue
	 * contents survive between tests.
	 */
	@ClassRule
	public static EmbeddedBroker broker = new EmbeddedBroker();

	/**
	 * A fresh folder for each test, which holds the files that browse writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The path is relative to the working directory; the assertions below expect it to hold three
	 * messages: one text, one bytes and one map message.
	 */
	static final String MESSAGES = "example/messages.xml";

	@Test
	public void sendPutsEveryMessageWithItsHeadersOnTheQueue() throws Exception {
		// The whole console output is compared, so the count and its wording must match exactly.
		assertEquals("'3' message sent. All is well.\n", Lucy.run("send", "-c", CONFIGURATION, "-q", "sent", "-x", MESSAGES));

		// receiveAll consumes the messages, so the queue is empty once this returns.
		List<Message> messages = broker.receiveAll("sent");
		assertEquals(3, messages.size());
		// The checks go by message type rather than position, so they hold in whatever order the
		// messages come back.
		for (Message message : messages) {
			if (message instanceof TextMessage) {
				assertEquals("Hello, lucy!", ((TextMessage) message).getText());
				assertEquals("order-1", message.getJMSCorrelationID());
				assertEquals("order", message.getJMSType());
				assertEquals(7, message.getJMSPriority());
				assertEquals(new ActiveMQQueue("replies"), message.getJMSReplyTo());
				assertEquals(42, message.getIntProperty("amount"));
			} else if (message instanceof BytesMessage) {
				// A delivery mode from the file only takes effect because send turns on explicit
				// QoS whenever any QoS value is non-null.
				assertEquals(DeliveryMode.NON_PERSISTENT, message.getJMSDeliveryMode());
				assertEquals(5, ((BytesMessage) message).getBodyLength());
			} else {
				assertEquals(3, ((MapMessage) message).getInt("count"));
			}
		}
	}

	@Test
	public void browseWritesSelectedMessagesWithoutConsumingThem() throws Exception {
		Lucy.run("send", "-c", CONFIGURATION, "-q", "browsed", "-x", MESSAGES);
		File out = folder.newFile("out.xml");

		// -qid names a destination bean in connection.xml instead of a queue name, and the
		// selector keeps only the one message whose JMSType is 'order'.
		String console = Lucy.run("browse", "-c", CONFIGURATION, "-qid", "browsedQueue", "-x", out.getPath(), "-s", "JMSType = 'order'");

		assertEquals("Browsed '1' messages. All is well.\n", console);
		String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<entry type=\"1\">"));
		assertTrue(xml.contains("<text>SGVsbG8sIGx1Y3kh</text>"));
		assertFalse(xml.contains("<mapMessage>"));
		// All three messages are still there, which shows that browsing does not consume them.
		assertEquals(3, broker.receiveAll("browsed").size());
	}

	@Test
	public void browseWritesTheMessagesAroundAnObjectMessage() throws Exception {
		// An object message is queued ahead of the three. The count of 4 (1 + 3) shows browse
		// counts it and goes on past it.
		new JmsTemplate(broker.connectionFactory()).convertAndSend("mixed", new StringBuilder("object"));
		Lucy.run("send", "-c", CONFIGURATION, "-q", "mixed", "-x", MESSAGES);
		File out = folder.newFile("mixed.xml");

		assertTrue(Lucy.run("browse", "-c", CONFIGURATION, "-q", "mixed", "-x", out.getPath())
				.endsWith("Browsed '4' messages. All is well.\n"));
		String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The object message is written as an empty entry, and the map message after it still
		// appears.
		assertTrue(xml.contains("<entry></entry>") && xml.contains("<mapMessage>"));
	}

	@Test
	public void clearRemovesUpToTheLimitAndEndsOnAnEmptyQueue() {
		Lucy.run("send", "-c", CONFIGURATION, "-q", "cleared", "-x", MESSAGES);

		// The -l 2 limit removes two of the three messages. The next run removes the last one. The
		// third run finds the queue empty and prints 0, which depends on the receive timeout
		// ending the wait.
		assertEquals("Removed '2' messages from queue. All is well.\n", Lucy.run("clear", "-c", CONFIGURATION, "-q", "cleared", "-l", "2"));
		assertEquals("Removed '1' messages from queue. All is well.\n", Lucy.run("clear", "-c", CONFIGURATION, "-q", "cleared"));
		assertEquals("Removed '0' messages from queue. All is well.\n", Lucy.run("clear", "-c", CONFIGURATION, "-q", "cleared"));
	}

	@Test
	public void sendToTopicReachesItsSubscriber() throws Exception {
		// The subscriber must exist before sending, because a non-durable topic subscriber gets
		// only messages published after it subscribed.
		Connection connection = broker.connectionFactory().createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer subscriber = session.createConsumer(session.createTopic("news"));

			Lucy.run("send", "-c", CONFIGURATION, "-t", "news", "-x", MESSAGES);

			// Waits up to 5 s; a null result means nothing arrived and fails the test.
			assertNotNull(subscriber.receive(5000));
		} finally {
			// Closing in finally releases the connection even when the assertion fails.
			connection.close();
		}
	}

	@Test
	public void commandsRejectBadArguments() throws Exception {
		// src/test/java has no connection.xml, so the file error from loading the child context
		// ends the console output.
		assertTrue(Lucy.run("clear", "-c", "src/test/java", "-q", "q")
				.endsWith("connection.xml (No such file or directory)'\n"));
		assertEquals("Limit must be positive non-zero value. Current value: '0'\n",
				Lucy.run("browse", "-c", CONFIGURATION, "-q", "q", "-x", folder.newFile().getPath(), "-l", "0"));
		assertEquals("Can't specify --queue and --queueId at the same time.\n",
				Lucy.run("browse", "-c", CONFIGURATION, "-q", "q", "-qid", "browsedQueue", "-x", "out.xml"));
		// clear reports this option clash with a different text than browse gives just above.
		assertTrue(Lucy.run("clear", "-c", CONFIGURATION, "-q", "q", "-qid", "browsedQueue").contains("cannot be used with the option(s)"));
		assertTrue(Lucy.run("send", "-c", CONFIGURATION, "-q", "q", "-x", "missing.xml").startsWith("File not found: '"));
		// -c points at a file rather than a directory.
		assertEquals("Configuration should point to the directory containing 'connection.xml' file.\n",
				Lucy.run("send", "-c", MESSAGES, "-q", "q", "-x", MESSAGES));
	}
}
