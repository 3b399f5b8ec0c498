/*
 * Part of the stand-in for the hospital's SOAP services that the app calls: one SOAP request as
 * StandInServer hands it to a handler, and the helpers that build the reply.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One SOAP 1.1 call to the stand-in server: the method (local name of the body's first element)
 * and its parameters (children by local name; a child holding elements is a nested
 * Map&lt;String, Object&gt;, e.g. RegInfoDSS; text children are Strings; a repeated name is a List).
 * The reply helpers build the XResponse element that the handler returns.
 */
public final class SoapCall {
    public static final String NS = "http://tempuri.org/";

    public final String host;
    public final String path;
    /** The .asmx file name of the path, e.g. "PIT.asmx". */
    public final String asmx;
    public final String action;
    public final String method;
    public final Map<String, Object> params;

    private SoapCall(String host, String path, String action, String method, Map<String, Object> params) {
        this.host = host;
        this.path = path;
        this.asmx = path.substring(path.lastIndexOf('/') + 1);
        this.action = action;
        this.method = method;
        this.params = params;
    }

    static SoapCall parse(String host, String path, String action, byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element bodyEl = firstChild(doc.getDocumentElement(), "Body");
        Element call = bodyEl == null ? null : firstChild(bodyEl, null);
        if (call == null) {
            throw new IllegalArgumentException("no soap:Body element in the request");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) read(call, true);
        return new SoapCall(host, path, action, local(call), params);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(local(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst("^.*:", "");
    }

    @SuppressWarnings("unchecked")
    private static Object read(Element el, boolean asMap) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        boolean children = false;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children = true;
                String name = local(n);
                Object v = read((Element) n, false);
                Object old = map.get(name);
                if (old == null) {
                    map.put(name, v);
                } else if (old instanceof List) {
                    ((List<Object>) old).add(v);
                } else {
                    List<Object> list = new ArrayList<Object>();
                    list.add(old);
                    list.add(v);
                    map.put(name, list);
                }
            }
        }
        return children || asMap ? map : el.getTextContent();
    }

    // ------------------------------------------------------------------ parameters

    /** A top-level parameter's text; "" when absent or not text. */
    public String p(String name) {
        Object v = params.get(name);
        return v instanceof String ? ((String) v).trim() : "";
    }

    /** A nested parameter object (e.g. "RegInfoDSS"); empty when absent. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> obj(String name) {
        Object v = params.get(name);
        return v instanceof Map ? (Map<String, Object>) v : Collections.<String, Object>emptyMap();
    }

    /** A field of a nested parameter object; "" when absent. */
    public String p(String obj, String field) {
        Object v = obj(obj).get(field);
        return v instanceof String ? ((String) v).trim() : "";
    }

    // ------------------------------------------------------------------ replies

    /**
     * A .NET DataSet reply: XResponse/XResult holding xs:schema then diffgr:diffgram/NewDataSet
     * with one Table per row. Rows are Maps or JsonObjects; every column is written in every row
     * ("" when the row lacks it). No columns given: the union of the rows' keys. No rows: an
     * empty diffgram.
     */
    public String dataSet(Iterable<?> rows, String... columns) {
        Map<String, Iterable<?>> tables = new LinkedHashMap<String, Iterable<?>>();
        tables.put("Table", rows);
        return result(raw(dataSetXml(tables, columns)));
    }

    /** The inside of a DataSet result (schema + diffgram) for one or more tables. */
    public static String dataSetXml(Map<String, Iterable<?>> tables, String... columns) {
        StringBuilder schema = new StringBuilder();
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, Iterable<?>> t : tables.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Object row : t.getValue()) {
                list.add(asMap(row));
            }
            Set<String> cols = new LinkedHashSet<String>();
            Collections.addAll(cols, columns);
            if (cols.isEmpty()) {
                for (Map<String, Object> row : list) {
                    cols.addAll(row.keySet());
                }
            }
            schema.append("<xs:element name=\"").append(t.getKey()).append("\"><xs:complexType><xs:sequence>");
            for (String c : cols) {
                // Every column is declared xs:string in this stub, whatever the row values are; a
                // .NET DataSet schema declares each column with the XML Schema type of its
                // DataColumn's data type, such as xs:int for an Int32 column.
                schema.append("<xs:element name=\"").append(c).append("\" type=\"xs:string\" minOccurs=\"0\"/>");
            }
            schema.append("</xs:sequence></xs:complexType></xs:element>");
            int i = 0;
            for (Map<String, Object> row : list) {
                i++;
                data.append('<').append(t.getKey()).append(" diffgr:id=\"").append(t.getKey()).append(i)
                        .append("\" msdata:rowOrder=\"").append(i - 1).append("\">");
                // A column that a row lacks is written here as an empty element, so its value
                // reads back as an empty string. A .NET DataSet leaves out the element of any
                // column whose value is DBNull, so the same value reads back as null.
                for (String c : cols) {
                    data.append('<').append(c).append('>').append(esc(StandInServer.str(row.get(c))))
                            .append("</").append(c).append('>');
                }
                data.append("</").append(t.getKey()).append('>');
            }
        }
        String diffNs = " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"";
        return "<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">"
                + "<xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" msdata:UseCurrentLocale=\"true\">"
                + "<xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">" + schema
                + "</xs:choice></xs:complexType></xs:element></xs:schema>"
                + (data.length() == 0 ? "<diffgr:diffgram" + diffNs + "/>"
                        : "<diffgr:diffgram" + diffNs + "><NewDataSet xmlns=\"\">" + data
                                + "</NewDataSet></diffgr:diffgram>");
    }

    /** A scalar reply: XResponse/XResult holding the text. */
    public String scalar(Object text) {
        return result(StandInServer.str(text));
    }

    /** A reply whose XResult holds one element per entry (nested Maps/JsonObjects nest). */
    public String fields(Map<String, ?> fields) {
        return result(raw(elements(fields)));
    }

    /**
     * A reply with any children of XResponse, e.g. XResult plus out parameters. Values: text,
     * Map/JsonObject (nested elements), List (repeated element), or raw(xml).
     */
    public String reply(Map<String, ?> children) {
        return "<" + method + "Response xmlns=\"" + NS + "\">" + elements(children) + "</" + method + "Response>";
    }

    private String result(Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(method + "Result", value);
        return reply(m);
    }

    /** Marks already-built XML so the helpers put it in as it is. */
    public static Object raw(String xml) {
        return new Raw(xml);
    }

    private static final class Raw {
        final String xml;

        Raw(String xml) {
            this.xml = xml;
        }
    }

    private static String elements(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : m.entrySet()) {
            element(sb, e.getKey(), e.getValue());
        }
        return sb.toString();
    }

    private static void element(StringBuilder sb, String name, Object v) {
        if (v instanceof List) {
            for (Object item : (List<?>) v) {
                element(sb, name, item);
            }
            return;
        }
        sb.append('<').append(name).append('>');
        if (v instanceof Raw) {
            sb.append(((Raw) v).xml);
        } else if (v instanceof Map || v instanceof JsonObject) {
            sb.append(elements(asMap(v)));
        } else {
            sb.append(esc(StandInServer.str(v)));
        }
        sb.append("</").append(name).append('>');
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object row) {
        if (row instanceof JsonObject) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) row).entrySet()) {
                m.put(e.getKey(), e.getValue());
            }
            return m;
        }
        return (Map<String, Object>) row;
    }

    static String fault(Exception e) {
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                + "</faultstring></soap:Fault>";
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    /** XML-escapes text. */
    public static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                        break; // not allowed in XML 1.0
                    }
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
