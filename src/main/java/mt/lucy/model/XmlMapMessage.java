/*
 * JAXB binds a mapMessage element onto XmlMessage, gathering each repeated bodyProperty child into
 * a list. Lombok's equality includes the superclass fields. The list starts empty rather than
 * null.
 */
package mt.lucy.model;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@XmlRootElement(name = "mapMessage")
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter @Setter
public class XmlMapMessage extends XmlMessage {

  @XmlElement(name = "bodyProperty")
  List<XmlBodyProperty> bodyProperties = Lists.newArrayList();

}
