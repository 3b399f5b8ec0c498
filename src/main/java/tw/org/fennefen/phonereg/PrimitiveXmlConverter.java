package tw.org.fennefen.phonereg;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class PrimitiveXmlConverter implements XmlConverter {

		@Override
		public Object parse(XmlPullParser parser, String nspace, String type, org.b.a.i expected) throws IOException, XmlPullParserException {
			String text = parser.nextText();

			Object result;

			switch (type.charAt(0)) {
			case 's':
				result = text;
				break;
			case 'b':
				result = new Boolean(org.b.b_2.a(text));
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

			if(obj instanceof org.b.a.a_2) {
				org.b.a.a_2 attrContainer = (org.b.a.a_2)obj;

				for(int i = 0; i < attrContainer.a(); i++) {
					org.b.a.b_2 attr = new org.b.a.b_2();
					attrContainer.a(i, attr);

					writer.attribute(attr.c(), attr.b(),
							attr.e().toString());
				}
			}
			writer.text(obj.toString());
		}

		@Override
		public void apply(org.b.a.l request) {
			request.addMapping(request.schemaNamespace,"int", org.b.a.i.c, this);
			request.addMapping(request.schemaNamespace, "long",org.b.a.i.d, this);
			request.addMapping(request.schemaNamespace, "string", org.b.a.i.b, this);
			request.addMapping(request.schemaNamespace, "boolean", org.b.a.i.e, this);		
		}
	}
