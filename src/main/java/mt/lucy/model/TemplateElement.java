/*
 * JAXB binds a template element to this bean through its fields, one child element per field. The
 * fields are boxed, so absent elements stay null. Lombok generates the accessors.
 */
package mt.lucy.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class TemplateElement {

  @XmlElement
  Integer rerun;

  @XmlElement
  Integer workerCount;

  @XmlElement
  Long messageSendDuration;

  @XmlElement
  Long messageSendDeviation;

  @XmlElement
  Boolean randomMessageOrder;

  @XmlElement
  ScriptElement script;

}
