package mt.lucy.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/**
 * The type is the Java class name of the value, for example "java.lang.Integer".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class XmlHeaderProperty {

  @XmlAttribute
  String name;

  @XmlAttribute
  String type;

  @XmlValue
  String value;

}
