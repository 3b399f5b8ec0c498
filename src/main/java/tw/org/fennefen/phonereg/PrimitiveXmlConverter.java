/*
 * Registers itself with a ksoap2 envelope as the converter for the schema types int, long, string
 * and boolean, turning element text into boxed Java values when parsing and writing values back as
 * text, preceded by any attributes.
 */
package tw.org.fennefen.phonereg;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class PrimitiveXmlConverter implements XmlConverter {

		@Override
		public Object parse(XmlPullParser parser, String nspace, String type, PropertyInfo expected) throws IOException, XmlPullParserException {
			String text = parser.nextText();

			Object result;

			// Only the first letter of the type name decides: "string" keeps the text, "boolean"
			// goes through SoapEnvelope.stringToBoolean, "int" and "long" are parsed as numbers,
			// and any other letter throws.
			switch (type.charAt(0)) {
			case 's':
				result = text;
				break;
			case 'b':
				result = new Boolean(SoapEnvelope.stringToBoolean(text));
				break;
			case 'i':
				result = new Integer(Integer.parseInt(text));
				break;
			case 'l':
				result = new Long(Long.parseLong(text));
				break;
			default:
				throw new RuntimeException();
			}
			return result;
		}

		@Override
		public void write(XmlSerializer writer, Object obj) throws IOException {

			if(obj instanceof AttributeContainer) {
				AttributeContainer attrContainer = (AttributeContainer)obj;

				for(int i = 0; i < attrContainer.getAttributeCount(); i++) {
					AttributeInfo attr = new AttributeInfo();
					attrContainer.getAttributeInfo(i, attr);

					// Attributes are written before the text because XmlSerializer accepts
					// attributes only before an element's content.
					writer.attribute(attr.getNamespace(), attr.getName(),
							attr.getValue().toString());
				}
			}
			writer.text(obj.toString());
		}

		@Override
		public void apply(SoapSerializationEnvelope request) {
			request.addMapping(request.schemaNamespace,"int", PropertyInfo.INTEGER_CLASS, this);
			request.addMapping(request.schemaNamespace, "long",PropertyInfo.LONG_CLASS, this);
			request.addMapping(request.schemaNamespace, "string", PropertyInfo.STRING_CLASS, this);
			request.addMapping(request.schemaNamespace, "boolean", PropertyInfo.BOOLEAN_CLASS, this);		
		}
	}
