/*
 * Contract for a custom SOAP value converter. apply receives the ksoap2 envelope, write emits a
 * value through an XmlSerializer, and parse reads one back from a pull parser given namespace,
 * type and property info.
 */
package tw.org.fennefen.phonereg;

import java.io.IOException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface XmlConverter {
	public void apply(SoapSerializationEnvelope request);

	public void write(XmlSerializer writer, Object value) throws IOException;

	public Object parse(XmlPullParser parser, String namespace,
						String type, PropertyInfo mode) throws IOException, XmlPullParserException;
}
