package mt.lucy.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An entry of a map message's body. It has the name, type and value of a user property, and byte
 * arrays ("[B") as well.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlBodyProperty extends XmlHeaderProperty {
}
