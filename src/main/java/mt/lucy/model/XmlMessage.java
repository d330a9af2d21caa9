package mt.lucy.model;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Header fields and user properties shared by the text, bytes and map messages. All fields are
 * wrapper types, so an element absent from an input file stays null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode
@ToString
@Getter @Setter
public abstract class XmlMessage {

  @XmlElement
  String jmsCorrelationID;

  @XmlElement
  Integer jmsDeliveryMode;

  @XmlElement
  String jmsDestination;

  @XmlElement
  Long jmsExpiration;

  @XmlElement
  String jmsMessageID;

  @XmlElement
  Integer jmsPriority;

  @XmlElement
  Boolean jmsRedelivered;

  @XmlElement
  String jmsReplyTo;

  @XmlElement
  Integer jmsReplyToDomain;

  @XmlElement
  Long jmsTimestamp;

  @XmlElement
  String jmsType;

  @XmlElement
  Boolean fromQueue;

  /**
   * Each property is a repeated <userProperty> element with no wrapper. The list starts empty.
   */
  @XmlElement(name = "userProperty")
  List<XmlHeaderProperty> userProperties = Lists.newArrayList();

}
