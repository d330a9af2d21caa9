package mt.lucy;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import lombok.AllArgsConstructor;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Makes JmsTemplates on one connection factory and destination. Each call gets a template of its
 * own, so workers sending at the same time never share one.
 */
@AllArgsConstructor
public class JmsTemplateFactory {

	ConnectionFactory connectionFactory;
	Destination destination;
	String destinationName;
	boolean pubSubDomain;
	long receiveTimeout;
	
	public JmsTemplate getJmsTemplate() {
		JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
		jmsTemplate.setPubSubDomain(pubSubDomain);
		if (destination != null) {
			jmsTemplate.setDefaultDestination(destination);
		} else {
			jmsTemplate.setDefaultDestinationName(destinationName);
		}
		// A receive otherwise waits for ever, and 'clear' must see an empty queue.
		jmsTemplate.setReceiveTimeout(receiveTimeout);
		return jmsTemplate;
	}
	
	/**
	 * Sends with explicit QoS for the values that are not null. The expiration is the JMS
	 * expiration time in ms since the epoch, 0 for never, and becomes the time to live.
	 */
	public void send(Integer deliveryMode, Integer priority, Long expiration, MessageCreator messageCreator) {
		JmsTemplate jmsTemplate = getJmsTemplate();
		jmsTemplate.setExplicitQosEnabled(deliveryMode != null || priority != null || expiration != null);
		if (deliveryMode != null) {
			jmsTemplate.setDeliveryMode(deliveryMode);
		}
		if (priority != null) {
			jmsTemplate.setPriority(priority);
		}
		if (expiration != null && expiration != 0) {
			// An expiration already past still expires: the shortest time to live is 1 ms.
			jmsTemplate.setTimeToLive(Math.max(1, expiration - System.currentTimeMillis()));
		}
		jmsTemplate.send(messageCreator);
	}
}
