/*
 * Six public string fields marked Serializable, so an instance can be written whole through Java
 * serialization, for example as a Bundle extra.
 */
package tw.org.fennefen.phonereg.model;

import java.io.Serializable;

public class SerializableRecord implements Serializable {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
    public String sixth;
}
