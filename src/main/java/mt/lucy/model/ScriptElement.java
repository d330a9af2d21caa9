package mt.lucy.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/**
 * The <script> element of a template: either an inline script as the element's text or a src
 * file relative to the configuration directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class ScriptElement {

  @XmlAttribute
  String type;

  @XmlAttribute
  String mainMethod;

  @XmlAttribute
  String src;

  @XmlAttribute
  String charset;

  @XmlValue
  String script;

}
