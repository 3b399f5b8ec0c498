/*
 * Asks the ID service for one disease report, keyed by chart number and infection number, and
 * parses the XML text in the GetNotifyContextXmlMessageResult property into a NotifyContext.
 * onResponse pulls parser events one at a time. Simple tags fill string fields, and the disease
 * and symptom tags may repeat, with each one appended to a list. The vaccination-history and
 * travel-history start tags open a new Vaccination or Travel, their child tags fill it, and the
 * matching end tag appends it. Both value classes are Parcelable, writing and reading their three
 * strings in one fixed order.
 */
package tw.org.fennefen.phonereg.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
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

public class GetNotifyContextXmlMessage extends SoapRequestBase
{
	private ServiceUrl service = ServiceUrl.ID;
	/**
	 * Null until a reply carries the result text; then created and filled in place.
	 */
	private NotifyContext result;
	public GetNotifyContextXmlMessage(Context _context,Handler _handler,String _chartNo, String _infectNo)
	{
		super(_context,"GetNotifyContextXmlMessage",_handler);
		//(chartNo, password, infectNo)
		//合成參數，第一表示參數字串，第二表示參數值
		soapRequest.addProperty("chartNo",_chartNo);
		soapRequest.addProperty("password","SERVICE_PASSWORD");
		soapRequest.addProperty("infectNo",_infectNo);
	}
	public void sendRequest()
	{
		super.startRequest(service.getUrl());
	}
	@Override
	protected void onResponse(SoapObject soapSub) 
	{
		// These hold the entry being built. Vaccine and travel child tags are expected inside
		// their container element, because only the container's start tag creates the object they
		// write into.
		Vaccination vaccination = null;
		Travel travel = null;
		
		String rawdata = soapSub.getPropertyAsString("GetNotifyContextXmlMessageResult");	
		// Each reply replaces any earlier result with a fresh object, so entries from separate
		// calls never mix.
		result = rawdata == null ? null : new NotifyContext();
		XmlPullParser parser = Xml.newPullParser();
		try {
			// With a null encoding the parser works out the charset itself. That charset has to
			// agree with the default charset that getBytes uses to encode the text.
			ByteArrayInputStream bis = new ByteArrayInputStream(rawdata.getBytes());
			parser.setInput(bis, null);

			int evtType = parser.getEventType();
			while(evtType != XmlPullParser.END_DOCUMENT)
			{
				// getName gives a name only on start and end tags. For text and other events it
				// returns null, every equals test below fails, and the event is skipped.
				String tag = parser.getName();
				switch(evtType)
				{
				case XmlPullParser.START_TAG:
					
					// nextText returns the element's text and leaves the parser on that element's
					// end tag, and the loop's next() then steps past it. As a result, the end tags
					// of text elements never reach the END_TAG case.
					if ("病歷號".equals(tag))
						result.chartNo = parser.nextText();
					else if ("姓名".equals(tag))
						result.name = parser.nextText();
					else if ("通報狀態".equals(tag))
						result.notifyStatus = parser.nextText();
					else if ("婚姻狀況".equals(tag))
						result.marriageStatus = parser.nextText();
					else if ("職業類別".equals(tag))
						result.occupation = parser.nextText();
					else if ("職業場所".equals(tag))
						result.workplace = parser.nextText();
					else if ("連絡電話".equals(tag))
						result.phone = parser.nextText();
					else if ("行動電話".equals(tag))
						result.mobile = parser.nextText();
					else if ("居住地址".equals(tag))
						result.address = parser.nextText();
					else if ("患者國籍".equals(tag))
						result.nationality = parser.nextText();
					else if ("疾病名稱".equals(tag))
						result.diseases.add(parser.nextText());
					else if ("發病日期".equals(tag))
						result.onsetDate = parser.nextText();
					else if ("通報日期".equals(tag))
						result.reportDate = parser.nextText();
					else if ("診斷日期".equals(tag))
						result.diagnosisDate = parser.nextText();
					else if ("症狀".equals(tag))
						result.symptoms.add(parser.nextText());
					else if ("其他症狀".equals(tag))
						result.otherSymptoms = parser.nextText();
					else if ("通報院區".equals(tag))
						result.reportWard = parser.nextText();
					else if ("檢體採檢".equals(tag))
						result.physicalExam = parser.nextText();
					else if ("接觸動物史".equals(tag))
						result.animalContact = parser.nextText();
					else if ("疫苗接種史".equals(tag))
						vaccination = new Vaccination();
					else if ("疫苗名稱".equals(tag))
					{
						vaccination.vaccineName = parser.nextText();
					}
					else if ("最後接種日期".equals(tag))
					{
						vaccination.lastDate = parser.nextText();
					}
					else if ("總劑量".equals(tag))
					{
						vaccination.totalDose = parser.nextText();
					}
					else if ("旅遊史".equals(tag))
						travel = new Travel();
					else if ("國家".equals(tag))
						travel.country = parser.nextText();
					else if ("開始日期".equals(tag))
						travel.startDate = parser.nextText();
					else if ("結束日期".equals(tag))
						travel.endDate = parser.nextText();
					break;
				case XmlPullParser.END_TAG:
					
					
					 // An entry is appended when its container closes. A container with no child
					 // tags therefore still adds an entry whose three fields are null.
					 if ("疫苗接種史".equals(tag))
					 {
						 result.vaccinations.add(vaccination);
					 }
					 else if ("旅遊史".equals(tag))
						 result.travels.add(travel);
					break;
					
				}
				
				evtType = parser.next();
				
			}
		} catch (XmlPullParserException e) {
			// On a parse error the trace is printed and the loop ends, leaving result with
			// whatever fields and entries were filled before that point.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the live object, not a copy, or null when no reply came. Null fields and empty lists
	 * mean the tags were absent or parsing stopped early.
	 */
	public NotifyContext getResult()
	{
		return result;
	}
	
	/**
	 * This is an inner, non-static class. onResponse writes its private fields directly, and the
	 * list getters return the live lists rather than copies.
	 */
	public class NotifyContext
	{
		private String chartNo,name,notifyStatus,marriageStatus,occupation,workplace,phone,mobile,address,nationality;
		private String onsetDate,reportDate,diagnosisDate,reportWard,otherSymptoms,physicalExam,animalContact;
		/**
		 * The lists start empty rather than null, so callers can iterate them even when no
		 * matching tags arrived.
		 */
		private ArrayList<String> diseases = new ArrayList<String>();
		private ArrayList<String> symptoms = new ArrayList<String>();
		private ArrayList<Vaccination> vaccinations = new ArrayList<GetNotifyContextXmlMessage.Vaccination>();
	    private ArrayList<Travel> travels = new ArrayList<GetNotifyContextXmlMessage.Travel>();
	    public String getChartNo(){return chartNo;}
	    public String getName(){return name;}
	    public String getNotifyStatus(){return notifyStatus;}
	    public String getWorkplace(){return workplace;}
	    public String getPhone(){return phone;}
	    public String getMobile(){return mobile;}
	    public String getAddress(){return address;}
	    public String getOccupation(){return occupation;}
	    public String getMarriageStatus(){return marriageStatus;}
	    public String getNationality(){return nationality;}
	    public String getOnsetDate(){return onsetDate;}
	    public String getReportDate(){return reportDate;}
	    public String getDiagnosisDate(){return diagnosisDate;}
	    public String getOtherSymptoms(){return otherSymptoms;}
	    public String getReportWard(){return reportWard;}
	    public String getPhysicalExam(){return physicalExam;}
	    public String getAnimalContact(){return animalContact;}
	    public ArrayList<String> getDiseases(){return diseases;}
	    public ArrayList<String> getSymptoms(){return symptoms;}
	    
	    public ArrayList<Vaccination> getVaccinations()
	    {
	    	return vaccinations;
	    }
	    public ArrayList<Travel> getTravels()
	    {
	    	return travels;
	    }
	}
	/**
	 * Static, so CREATOR can build instances without an outer request object. Its fields are set
	 * only by the parser and by createFromParcel.
	 */
	public static class Vaccination implements Parcelable
	{
		private String vaccineName;//疫苗名稱
		private String lastDate;//最後接種日期
		private String totalDose;//總劑量
		public Vaccination()
		{
			
		}
		
		
		public String getVaccineName()
		{
			return vaccineName;
		}
		public String getLastDate()
		{
			return lastDate;
		}
		public String getTotalDose()
		{
			return totalDose;
		}


		/**
		 * Returns 0 because the parcel carries no file descriptors.
		 */
		public int describeContents() {
			
			return 0;
		}


		/**
		 * Writes name, last date and total dose in this order, and createFromParcel reads them
		 * back in the same order. A null string comes back as null.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(vaccineName);
			dest.writeString(lastDate);
			dest.writeString(totalDose);		
		}

		public static final Parcelable.Creator<Vaccination> CREATOR
	      = new Parcelable.Creator<Vaccination>() 
		  {
	          public Vaccination createFromParcel(Parcel in) 
	          {
	              Vaccination v = new Vaccination();
	              v.vaccineName = in.readString();
	              v.lastDate = in.readString();
	              v.totalDose = in.readString();
	              return v;
	          }

	          public Vaccination[] newArray(int size) 
	          {
	              return new Vaccination[size];
	          }
	      };
	}
	/**
	 * Same structure and parcel order as Vaccination, holding one travel-history entry: country,
	 * then start date and end date.
	 */
	public static class Travel implements Parcelable
	{
		private String country;//國家
		private String startDate;//開始日期
		private String endDate;//結束日期
		public Travel()
		{
			
		}
		
		
		public String getCountry()
		{
			return country;
		}
		public String getStartDate()
		{
			return startDate;
		}
		public String getEndDate()
		{
			return endDate;
		}

		public int describeContents() {
			return 0;
		}


		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(country);
			dest.writeString(startDate);
			dest.writeString(endDate);
		}

		public static final Parcelable.Creator<Travel> CREATOR
	      = new Parcelable.Creator<Travel>() 
		  {
	          public Travel createFromParcel(Parcel in) 
	          {
	              Travel v = new Travel();
	              v.country = in.readString();
	              v.startDate = in.readString();
	              v.endDate = in.readString();
	              return v;
	          }

	          public Travel[] newArray(int size) 
	          {
	              return new Travel[size];
	          }
	      };

	}
	
}
