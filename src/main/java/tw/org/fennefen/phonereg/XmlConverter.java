package tw.org.fennefen.phonereg;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Converts values to XML with write and reads them back with parse.
 */
public interface XmlConverter {
	public void apply(org.b.a.l request);

	public void write(XmlSerializer writer, Object value) throws IOException;

	public Object parse(XmlPullParser parser, String namespace,
						String type, org.b.a.i mode) throws IOException, XmlPullParserException;
}
