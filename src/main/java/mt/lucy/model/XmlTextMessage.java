/*
 * Maps a <textMessage> XML element onto the shared JMS header fields and user properties, plus a
 * text body that may be stored encoded.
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

@XmlRootElement(name = "textMessage")
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter @Setter
public class XmlTextMessage extends XmlMessage {

  /**
   * How the <text> element is encoded; only "Base64" is understood.
   */
  @XmlElement
  String codec;

  /**
   * The text exactly as written in the file; the codec field tells whether it must still be
   * decoded before use.
   */
  @XmlElement(name = "text")
  String encodedText;

}
