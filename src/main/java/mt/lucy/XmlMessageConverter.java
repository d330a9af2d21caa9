/*
 * Converts messages between JMS form (bytes, text and map messages) and XML model objects, in both
 * directions, for Spring's JMS conversion. toMessage picks a builder by model type; each builder
 * creates a message from the session, copies the correlation ID, type and reply-to, then the typed
 * user properties, then the body. fromMessage picks a reader by JMS type; each reader copies the
 * header fields and user properties into a new model object, then encodes the body. Byte and text
 * bodies travel as Base64, and map entries and properties travel as name, type tag and string
 * value. Both directions must use the same type tags: Java class names, plus "[B" for byte arrays.
 */
package mt.lucy;

import com.google.common.base.Charsets;

import java.util.Enumeration;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.DatatypeConverter;

import mt.lucy.model.XmlBodyProperty;
import mt.lucy.model.XmlBytesMessage;
import mt.lucy.model.XmlHeaderProperty;
import mt.lucy.model.XmlMapMessage;
import mt.lucy.model.XmlMessage;
import mt.lucy.model.XmlTextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Keeps no state between conversions apart from the log marker, so one instance can serve both
 * directions.
 */
public class XmlMessageConverter implements MessageConverter {
	
	private static final Logger log = LoggerFactory.getLogger(XmlMessageConverter.class);
	/**
	 * Passed to every log call; it stays null until setConsole is called.
	 */
	Marker console;
	
	/**
	 * Checks bytes, then text, then map. Any other object throws UnsupportedOperationException
	 * naming its class, and a null object throws NullPointerException from getClass.
	 */
	@Override
	public Message toMessage(Object object, Session session) throws JMSException, MessageConversionException {
		if (object instanceof XmlBytesMessage) {
			return toBytesMessage((XmlBytesMessage) object, session);
		}
		
		if (object instanceof XmlTextMessage) {
			return toTextMessage((XmlTextMessage) object, session);
		}
		
		if (object instanceof XmlMapMessage) {
			return toMapMessage((XmlMapMessage) object, session);
		}
		
		String errorMsg = String.format("Unsupported conversion for type: '%s'.", object.getClass().getCanonicalName());
		
		throw new UnsupportedOperationException(errorMsg);
	}
	
	
	BytesMessage toBytesMessage(XmlBytesMessage from, Session session) throws JMSException {
		/*
		 * Creates the Message
		 */
		BytesMessage msg = session.createBytesMessage();
		
		// The session creates an empty message, so the header and user properties can be filled
		// before the body is written.
		populateHeader(session, msg, from);
		populateUserProperties(msg, from);
		
		String base64Bytes = from.getBase64Bytes();
		// Decodes the Base64 body, so "AQI=" becomes the two bytes 1 and 2.
		byte[] payload = DatatypeConverter.parseBase64Binary(base64Bytes);
		
		msg.writeBytes(payload);
		
		return msg;
	}
	
	
	TextMessage toTextMessage(XmlTextMessage from, Session session) throws JMSException {
		/*
		 * Creates the Message
		 */
		TextMessage msg = session.createTextMessage();
		
		populateHeader(session, msg, from);
		populateUserProperties(msg, from);
		
		/*
		 * Get the encoded string
		 */
		String text = from.getEncodedText();
		
		// With no encoded text, the message keeps its header and properties but has no body, and
		// the codec is not checked.
		if (text == null) {
			return msg;
		}
		
		String codec = from.getCodec();
		
		/*
		 * Base64
		 */
		if ("Base64".equalsIgnoreCase(codec)) {
			byte[] payload = DatatypeConverter.parseBase64Binary(text);
			String str = new String(payload, Charsets.UTF_8);
			msg.setText(str);
			return msg;
		}
		
		throw new UnsupportedOperationException("Unknown text codec: '" + codec + "'");
	}
	
	
	MapMessage toMapMessage(XmlMapMessage from, Session session) throws JMSException {
		/*
		 * Creates the Message
		 */
		MapMessage to = session.createMapMessage();
		
		populateHeader(session, to, from);
		populateUserProperties(to, from);
		
		List<XmlBodyProperty> bodyProperties = from.getBodyProperties();
		
		// The type tag of each entry picks the typed setter, and entries with an unknown tag are
		// skipped without notice. Numeric parsers throw NumberFormatException on bad text, which
		// ends the conversion. Boolean.parseBoolean gives false for anything but "true" in any
		// letter case.
		for (XmlBodyProperty bodyProp : bodyProperties) {
			
			String name = bodyProp.getName();
			String type = bodyProp.getType();
			String value = bodyProp.getValue();
			
			if ("java.lang.Boolean".equals(type)) {
				boolean b = Boolean.parseBoolean(value);
				to.setBoolean(name, b);
				continue;
			}
			
			if ("java.lang.Byte".equals(type)) {
				byte b = Byte.parseByte(value);
				to.setByte(name, b);
				continue;
			}
			
			if ("java.lang.Short".equals(type)) {
				short s = Short.parseShort(value);
				to.setShort(name, s);
				continue;
			}
			
			if ("java.lang.Integer".equals(type)) {
				int i = Integer.parseInt(value);
				to.setInt(name, i);
				continue;
			}
			
			if ("java.lang.Long".equals(type)) {
				long l = Long.parseLong(value);
				to.setLong(name, l);
				continue;
			}
			
			if ("java.lang.Float".equals(type)) {
				float f = Float.parseFloat(value);
				to.setFloat(name, f);
				continue;
			}
			
			if ("java.lang.Double".equals(type)) {
				double d = Double.parseDouble(value);
				to.setDouble(name, d);
				continue;
			}
			
			if ("java.lang.String".equals(type)) {
				to.setString(name, value);
				continue;
			}
			
			// "[B" is the JVM name of byte[], and the value holds Base64 text, as fromMapMessage
			// writes it.
			if ("[B".equals(type)) { // byte[]
				byte[] bytes = DatatypeConverter.parseBase64Binary(value);
				to.setBytes(name, bytes);
				continue;
			}
		}
		
		return to;
	}
	
	
	/**
	 * Copies only the correlation ID, type and reply-to; the model's delivery mode, priority,
	 * expiration and other header fields are not copied.
	 */
	void populateHeader(Session session, Message to, XmlMessage from) throws JMSException {
		
		String jmsCorrelationID = from.getJmsCorrelationID();
		String jmsReplyTo = from.getJmsReplyTo();
		Integer jmsReplyToDomain = from.getJmsReplyToDomain();
		String jmsType = from.getJmsType();
		
		to.setJMSCorrelationID(jmsCorrelationID);
		to.setJMSType(jmsType);
		
		/*
		 * Set the ReplyTo
		 */
		if (jmsReplyTo != null && jmsReplyToDomain != null) {
			// A domain of 1 makes a queue, and any other value makes a topic named by the reply-to
			// string. Reply-to is set only when both the name and the domain are present.
			to.setJMSReplyTo(jmsReplyToDomain.intValue() == 1 ? session.createQueue(jmsReplyTo) : session.createTopic(jmsReplyTo));
		}
	}
	
	
	void populateUserProperties(Message to, XmlMessage from) throws JMSException {
		// Uses the same tags as map bodies but has no byte array case. Entries with an unknown
		// type tag are skipped.
		List<XmlHeaderProperty> userProperties = from.getUserProperties();
		for (XmlHeaderProperty headerProp : userProperties) {
			
			String name = headerProp.getName();
			String type = headerProp.getType();
			String value = headerProp.getValue();
			
			if ("java.lang.Boolean".equals(type)) {
				boolean b = Boolean.parseBoolean(value);
				to.setBooleanProperty(name, b);
				continue;
			}
			
			if ("java.lang.Byte".equals(type)) {
				byte b = Byte.parseByte(value);
				to.setByteProperty(name, b);
				continue;
			}
			
			if ("java.lang.Short".equals(type)) {
				short s = Short.parseShort(value);
				to.setShortProperty(name, s);
				continue;
			}
			
			if ("java.lang.Integer".equals(type)) {
				int i = Integer.parseInt(value);
				to.setIntProperty(name, i);
				continue;
			}
			
			if ("java.lang.Long".equals(type)) {
				long l = Long.parseLong(value);
				to.setLongProperty(name, l);
				continue;
			}
			
			if ("java.lang.Float".equals(type)) {
				float f = Float.parseFloat(value);
				to.setFloatProperty(name, f);
				continue;
			}
			
			if ("java.lang.Double".equals(type)) {
				double d = Double.parseDouble(value);
				to.setDoubleProperty(name, d);
				continue;
			}
			
			if ("java.lang.String".equals(type)) {
				to.setStringProperty(name, value);
				continue;
			}
		}
	}
	
	/**
	 * Tests bytes, then text, then map, so a message that implements more than one of these
	 * interfaces takes the first match.
	 */
	@Override
	public Object fromMessage(Message message) throws JMSException, MessageConversionException {
		
		/*
		 * BytesMessage
		 */
		if (message instanceof BytesMessage) {
			return fromBytesMessage((BytesMessage) message);
		}
		
		/*
		 * TextMessage
		 */
		if (message instanceof TextMessage) {
			return fromTextMessage((TextMessage) message);
		}
		
		if (message instanceof MapMessage) {
			return fromMapMessage((MapMessage) message);
		}
		
		/*
		 * Unsupported message type: log the event and throw an exception.
		 */
		String mtype = message.getClass().getName();
		// Logs the class name and then throws an UnsupportedOperationException with no message.
		log.error(console, "Encourted unsupported message type: '{}'", mtype);
		throw new UnsupportedOperationException();
	}
	
	
	XmlTextMessage fromTextMessage(TextMessage from) throws JMSException {
		
		XmlTextMessage to = new XmlTextMessage();
		populateXmlMessage(to, from);
		populateXmlProperties(to, from);
		
		/*
		 * Lets always encode the bytes
		 */
		to.setCodec("Base64");
		// The codec is set even when the text is null; in that case no encoded text is stored, and
		// toTextMessage later returns a message with no body.
		String text = from.getText();
		if (text != null) {
			// The text goes to UTF-8 bytes and then to Base64, so "hi" is stored as "aGk=", which
			// toTextMessage decodes back.
			byte[] payload = text.getBytes(Charsets.UTF_8);
			String base64Bytes = DatatypeConverter.printBase64Binary(payload);
			to.setEncodedText(base64Bytes);
		}
		return to;
	}
	
	
	XmlBytesMessage fromBytesMessage(BytesMessage from) throws JMSException {
		
		XmlBytesMessage to = new XmlBytesMessage();
		populateXmlMessage(to, from);
		populateXmlProperties(to, from);
		
		// Reads the whole body in one call into an array of the reported length.
		long bodyLength = from.getBodyLength();
		byte[] payload = new byte[(int) bodyLength];
		from.readBytes(payload);
		String base64Bytes = DatatypeConverter.printBase64Binary(payload);
		
		to.setBase64Bytes(base64Bytes);
		
		return to;
	}
	
	
	XmlMapMessage fromMapMessage(MapMessage from) throws JMSException {
		
		XmlMapMessage to = new XmlMapMessage();
		populateXmlMessage(to, from);
		populateXmlProperties(to, from);
		
		@SuppressWarnings("rawtypes")
		Enumeration names = from.getMapNames();
		
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = from.getObject(name);
			
			XmlBodyProperty bodyProp = new XmlBodyProperty();
			
			// A null value has no type to record, so the entry is left out and the new
			// XmlBodyProperty is dropped.
			if (value == null) {
				String jmsMessageID = from.getJMSMessageID();
				log.warn(console, "Message contains user property: '{}' with null value. This property is of unknown type. It will be ignored. JMSMessageID: '{}'",
						name, jmsMessageID);
				continue;
			}
			
			/*
			 * Byte array
			 */
			if (value instanceof byte[]) {
				// The array is swapped for its Base64 text so that toString below stores that
				// text; for example, bytes 1 and 2 become "AQI=".
				bodyProp.setType("[B");
				byte[] bvalue = (byte[]) value;
				value = DatatypeConverter.printBase64Binary(bvalue);
			}
			
			/*
			 * Scalar types
			 */
			else if (value instanceof Boolean) {
				bodyProp.setType("java.lang.Boolean");
			} else if (value instanceof Byte) {
				bodyProp.setType("java.lang.Byte");
			} else if (value instanceof Short) {
				bodyProp.setType("java.lang.Short");
			} else if (value instanceof Integer) {
				bodyProp.setType("java.lang.Integer");
			} else if (value instanceof Long) {
				bodyProp.setType("java.lang.Long");
			} else if (value instanceof Float) {
				bodyProp.setType("java.lang.Float");
			} else if (value instanceof Double) {
				bodyProp.setType("java.lang.Double");
			} else if (value instanceof String) {
				bodyProp.setType("java.lang.String");
			}
			
			// A value of a type not matched above is stored with no type tag, and toMapMessage
			// would skip it.
			bodyProp.setName(name);
			bodyProp.setValue(value == null ? "" : value.toString());
			to.getBodyProperties().add(bodyProp);
		}
		
		return to;
	}
	
	
	void populateXmlMessage(XmlMessage to, Message from) throws JMSException {
		/*
		 * Header is the same for all message types
		 */
		String jmsCorrelationID = from.getJMSCorrelationID();
		int jmsDeliveryMode = from.getJMSDeliveryMode();
		Destination jmsDestination = from.getJMSDestination();
		long jmsExpiration = from.getJMSExpiration();
		String jmsMessageID = from.getJMSMessageID();
		int jmsPriority = from.getJMSPriority();
		boolean jmsRedelivered = from.getJMSRedelivered();
		Destination jmsReplyTo = from.getJMSReplyTo();
		long jmsTimestamp = from.getJMSTimestamp();
		String jmsType = from.getJMSType();
		
		/*
		 * Convert
		 */
		String jmsDestinationStr = jmsDestination == null ? null : jmsDestination.toString();
		String jmsReplyToStr = jmsReplyTo == null ? null : jmsReplyTo.toString();
		
		to.setJmsCorrelationID(jmsCorrelationID);
		to.setJmsDeliveryMode(jmsDeliveryMode);
		to.setJmsDestination(jmsDestinationStr);
		to.setJmsExpiration(jmsExpiration);
		to.setJmsMessageID(jmsMessageID);
		to.setJmsPriority(jmsPriority);
		to.setJmsRedelivered(jmsRedelivered);
		to.setJmsReplyTo(jmsReplyToStr);
		to.setJmsTimestamp(jmsTimestamp);
		to.setJmsType(jmsType);
	}
	
	
	void populateXmlProperties(XmlMessage to, Message from) throws JMSException {
		
		/*
		 * Scalars
		 */
		@SuppressWarnings("rawtypes")
		Enumeration names = from.getPropertyNames();
		
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = from.getObjectProperty(name);
			
			XmlHeaderProperty hp = new XmlHeaderProperty();
			
			hp.setName(name);
			// The value is set before the null check, but null-valued properties are skipped below
			// and never added to the list.
			hp.setValue(value == null ? "" : value.toString());
			
			if (value == null) {
				String jmsMessageID = from.getJMSMessageID();
				log.warn(console, "Message contains user property: '{}' with null value. This property is of unknown type. It will be ignored. JMSMessageID: '{}'",
						name, jmsMessageID);
				continue;
			}
			
			// JMS limits property values to these eight wrapper and String types, so each listed
			// case gets the tag that populateUserProperties matches.
			if (value instanceof Boolean)
				hp.setType("java.lang.Boolean");
			else if (value instanceof Byte)
				hp.setType("java.lang.Byte");
			else if (value instanceof Short)
				hp.setType("java.lang.Short");
			else if (value instanceof Integer)
				hp.setType("java.lang.Integer");
			else if (value instanceof Long)
				hp.setType("java.lang.Long");
			else if (value instanceof Float)
				hp.setType("java.lang.Float");
			else if (value instanceof Double)
				hp.setType("java.lang.Double");
			else if (value instanceof String)
				hp.setType("java.lang.String");
			
			to.getUserProperties().add(hp);
		}
		
	}
	
	
	/**
	 * Sets the marker used by every later log call.
	 */
	public void setConsole(Marker console) {
		this.console = console;
	}
}
