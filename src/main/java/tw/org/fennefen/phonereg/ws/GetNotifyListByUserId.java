/*
 * Requests the list of disease reports filed under an ID number from the ID service and parses the
 * XML text in GetNotifyListByNotifyUserIdResult into NotifyListItem objects. parseNotifyList
 * collects the five field tags into locals and emits one item each time a report element closes,
 * so items keep document order.
 */
package tw.org.fennefen.phonereg.ws;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tw.org.fennefen.phonereg.PhoneRegService.ServiceUrl;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class GetNotifyListByUserId extends SoapRequestBase
{
	private ServiceUrl service = ServiceUrl.ID;
	private ArrayList<NotifyListItem> notifyList;
	public GetNotifyListByUserId(Context _context, String _idno, Handler _handler)
	{
		super(_context, "GetNotifyListByNotifyUserId",_handler);
		//(idNo, password)
    	soapRequest.addProperty("idNo", _idno);
    	soapRequest.addProperty("password", "SERVICE_PASSWORD");
	}
	/**
	 * Reads the parser through to the end of the document. A field tag repeated inside one report
	 * overwrites the earlier value, and field tags after the last report's end tag are dropped.
	 */
	private ArrayList<NotifyListItem> parseNotifyList(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		ArrayList<NotifyListItem> result = new ArrayList<GetNotifyListByUserId.NotifyListItem>();
		// These are reset after each item, so an item lacking a tag gets null for it.
		String chartNo = null, name = null, notifyTime = null, status = null, notifyNo = null;
		int evtType = parser.getEventType();
		while(evtType != XmlPullParser.END_DOCUMENT)
		{
			String tag = parser.getName();
			switch(evtType)
			{
			case XmlPullParser.START_TAG:
				if ("病歷號".equals(tag))
					chartNo = parser.nextText();
				else if ("姓名".equals(tag))
					name = parser.nextText();
				else if ("通報時間".equals(tag))
					notifyTime = parser.nextText();
				else if ("狀態".equals(tag))
					status = parser.nextText();
				else if ("通報編號".equals(tag))
					notifyNo = parser.nextText();
				break;
			// Only the report element's end tag is handled here, since nextText has already
			// consumed the end tags of the field elements.
			case XmlPullParser.END_TAG:
				 if ("傳染病通報".equals(tag))
				 {
					 result.add(new NotifyListItem(chartNo, name, notifyTime, status, notifyNo));
					 chartNo = name = notifyTime = status = notifyNo = null;
				 }
				break;
			}
			
			evtType = parser.next();
		}
		return result;
	}
	public void sendRequest()
	{
		super.startRequest(service.getUrl());
	}
	@Override
	protected void onResponse(SoapObject soapSub) 
	{
		String rawdata = soapSub.getPropertyAsString("GetNotifyListByNotifyUserIdResult");
		XmlPullParser parser = Xml.newPullParser();
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(rawdata.getBytes());
			parser.setInput(bis, null);
			// notifyList is assigned only after a full parse. If parsing fails it keeps its
			// earlier value, which is null if no list was ever parsed.
			notifyList = parseNotifyList(parser);
			
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public ArrayList<NotifyListItem> getNotifyList()
	{
		
		return notifyList;
	}
	
	/**
	 * Holds one report. Its fields are package-private and set once, in the constructor.
	 */
	public class NotifyListItem
	{
		public NotifyListItem(String _chartNo, String _name, String _notifyTime, String _status, String _notifyNo)
		{
			chartNo = _chartNo;
			name = _name;
			notifyTime = _notifyTime;
			status = _status;
			notifyNo = _notifyNo;
		}
		String chartNo, // 病歷號
		name, //姓名
		notifyTime, //通報時間
		status, //狀態
		notifyNo; //通報編號
		
		public String getChartNo(){return chartNo;}
		public String getName(){return name;}
		public String getNotifyTime(){return notifyTime;}
		public String getStatus(){return status;}
		public String getNotifyNo(){return notifyNo;}
	}
}
