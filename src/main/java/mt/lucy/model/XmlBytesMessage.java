/*
 * JAXB binds a bytesMessage element onto XmlMessage, adding a payload string read from the bytes
 * child. Lombok's equality and toString include the superclass fields.
 */
package mt.lucy.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@XmlRootElement(name = "bytesMessage")
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter @Setter
public class XmlBytesMessage extends XmlMessage {

  @XmlElement(name = "bytes")
  String base64Bytes;

}
