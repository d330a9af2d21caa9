package mt.lucy;

import java.io.File;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Loads the user's JMS configuration, 'connection.xml' in the configuration directory, as a child
 * of the program's own context, and builds JmsTemplateFactory instances from its beans.
 */
public class ChildContextLoader implements ApplicationContextAware {

	ApplicationContext applicationContext;
	long receiveTimeout;
	
	public ApplicationContext initChildContext(File configurationAt) {
		File connectionXml = new File(configurationAt, "connection.xml");
		String location = connectionXml.toURI().toString();
		return new FileSystemXmlApplicationContext(new String[] {location}, applicationContext);
	}
	
	public JmsTemplateFactory newJmsTemplateFactory(ApplicationContext childContext, String connectionFactoryId,
			String destinationId, String destinationName) {
		return newJmsTemplateFactory(childContext, connectionFactoryId, destinationId, destinationName, false);
	}
	
	/**
	 * The destination bean is taken by its id when one is given, else the destination name is
	 * used; pubSubDomain tells that the name is a topic's.
	 */
	public JmsTemplateFactory newJmsTemplateFactory(ApplicationContext childContext, String connectionFactoryId,
			String destinationId, String destinationName, boolean pubSubDomain) {
		ConnectionFactory connectionFactory = childContext.getBean(connectionFactoryId, ConnectionFactory.class);
		Destination destination = destinationId != null
				? childContext.getBean(destinationId, Destination.class)
				: null;
		return new JmsTemplateFactory(connectionFactory, destination, destinationName, pubSubDomain, receiveTimeout);
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}
}
