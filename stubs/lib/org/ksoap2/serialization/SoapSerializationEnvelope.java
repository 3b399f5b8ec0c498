package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for the SOAP client library that no registry serves: the SOAP 1.1 envelope. It holds
 * the outgoing body object, writes it as soap:Envelope/soap:Body, and reads a reply's first body
 * element back into a tree of {@link SoapObject} (field bodyIn). Replies are accepted with or without
 * namespaces, whatever the flags say.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The parsed reply: the first element inside soap:Body, as a SoapObject tree. */
    public Object bodyIn;
    /** Flags the callers set; kept, but replies are read the same way whatever they are. */
    public boolean avoidExceptionForUnknownProperty;
    public boolean implicitTypes;
    public boolean dotNet;

    public String schemaNamespace = "http://www.w3.org/2001/XMLSchema";

    private final int version;
    private boolean adornments = true;
    private Object request;
    private final List<Object[]> mappings = new ArrayList<Object[]>();

    public SoapSerializationEnvelope(int version) {
        // Kept but never read: the request is always written and read as SOAP 1.1, where the
        // library switches to the SOAP 1.2 envelope for its 1.2 version.
        this.version = version;
    }

    /** Whether the request would carry type adornments; the written request never does. */
    public void setAddAdornments(boolean adornments) {
        this.adornments = adornments;
    }

    /** Sets the object sent as the body's element. */
    public void setOutputSoapObject(Object request) {
        this.request = request;
    }

    /** Records which converter handles a schema type; kept only. */
    public void addMapping(String namespace, String type, Class clazz, Object converter) {
        mappings.add(new Object[] {namespace, type, clazz, converter});
    }

    /** Writes the whole request document. */
    public void write(XmlSerializer writer) throws IOException {
        writer.startDocument("utf-8", null);
        // The library's envelope uses the prefix v, declares the i, d and c schema prefixes and
        // writes an empty Header before the Body; this request has only the soap prefix and no
        // Header.
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        if (request instanceof SoapObject) {
            SoapObject body = (SoapObject) request;
            writer.setPrefix("", body.getNamespace());
            writeElement(writer, body.getNamespace(), body.getName(), body);
        } else if (request != null) {
            writer.text(String.valueOf(request));
        }
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.endDocument();
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value)
            throws IOException {
        writer.startTag(namespace, name);
        if (value instanceof SoapObject) {
            SoapObject node = (SoapObject) value;
            for (int k = 0; k < node.getPropertyCount(); k++) {
                writeElement(writer, namespace, node.getPropertyName(k), node.getProperty(k));
            }
        } else if (value != null) {
            writer.text(String.valueOf(value));
        }
        writer.endTag(namespace, name);
    }

    /**
     * Reads a reply document: a soap:Fault becomes an IOException, otherwise field bodyIn gets the
     * first element inside the body (null when the body is empty).
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        int event = parser.getEventType();
        while (!(event == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no soap:Body in the reply", parser, null);
            }
            event = parser.next();
        }
        event = parser.next();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unfinished soap:Body", parser, null);
            }
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG) {
            return;
        }
        boolean fault = "Fault".equals(parser.getName());
        Object body = readElement(parser, true);
        if (fault) {
            SoapObject node = (SoapObject) body;
            // A plain IOException carrying faultcode and faultstring in its message, where the
            // library throws its SoapFault, an IOException subclass with those parts as fields.
            throw new IOException("SOAP fault " + node.getPropertySafelyAsString("faultcode", "") + ": " + node.getPropertySafelyAsString("faultstring", ""));
        }
        bodyIn = body;
    }

    /**
     * Reads the element the parser stands on, up to its end tag. An element without child
     * elements but with text (whitespace too) reads as its text; any other element as a SoapObject.
     */
    private static Object readElement(XmlPullParser parser, boolean asObject)
            throws IOException, XmlPullParserException {
        SoapObject node = new SoapObject(parser.getNamespace(), parser.getName());
        for (int k = 0; k < parser.getAttributeCount(); k++) {
            node.addAttribute(parser.getAttributeNamespace(k), parser.getAttributeName(k),
                    parser.getAttributeValue(k));
        }
        StringBuilder text = new StringBuilder();
        boolean children = false;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String childName = parser.getName();
                node.addProperty(childName, readElement(parser, false));
                children = true;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unfinished element " + node.getName(), parser, null);
            }
        }
        if (!asObject && !children && text.length() > 0) {
            // Text-only elements come back as a java.lang.String here; the library gives a
            // SoapPrimitive, so code that casts a reply value to SoapPrimitive would fail against
            // this reader.
            return text.toString();
        }
        return node;
    }
}
