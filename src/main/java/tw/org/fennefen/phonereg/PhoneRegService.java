/*
 * Wraps a set of SOAP services for outpatient registration, clinic schedules, visit progress, exam
 * and lab reports and health-news content, plus one JSON lookup over plain HTTP GET for medicine
 * search. Almost every method follows one pattern: clear the three public status fields, build a
 * ksoap2 request named after the operation in the tempuri namespace, add account values from a
 * ServiceUrl constant and the caller's parameters, post it with the matching SOAPAction, and walk
 * the reply tree into model records. Failures inside the call are caught and turned into an
 * errorCode plus an empty array, empty string, null or default object. A caller must therefore
 * read errorCode after each call and before starting the next one on the same instance. Each call
 * blocks on the network until the reply arrives or the transport gives up.
 */
package tw.org.fennefen.phonereg;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.org.fennefen.phonereg.model.AppendRegisterResult;
import tw.org.fennefen.phonereg.model.AuthResult;
import tw.org.fennefen.phonereg.model.ExtendedRecord;
import tw.org.fennefen.phonereg.model.ItemRecord;
import tw.org.fennefen.phonereg.model.NamePair;
import tw.org.fennefen.phonereg.model.OutPatient;
import tw.org.fennefen.phonereg.model.PhoneRecordA;
import tw.org.fennefen.phonereg.model.PhoneRecordB;
import tw.org.fennefen.phonereg.model.RecordFiveA;
import tw.org.fennefen.phonereg.model.RecordFiveB;
import tw.org.fennefen.phonereg.model.RecordFiveC;
import tw.org.fennefen.phonereg.model.RecordSixA;
import tw.org.fennefen.phonereg.model.ScheduleSlot;
import tw.org.fennefen.phonereg.model.SerializableRecord;
import tw.org.fennefen.phonereg.model.SingleValueRecord;
import tw.org.fennefen.phonereg.model.ThreeFieldRecordA;
import tw.org.fennefen.phonereg.model.TwoFieldRecordA;
import tw.org.fennefen.phonereg.model.TwoFieldRecordB;

/**
 * One instance carries the outcome of its most recent call in public fields rather than in return
 * values, so the status fields must be read right after each call, before another call on the same
 * instance clears them.
 */
public class PhoneRegService {
	/**
	 * Static, so every instance sees and shares the same value.
	 */
	public static String lastZone;
	
	/**
	 * Empty after a successful call. Err03 marks a socket timeout and Err02 any other failure
	 * (Err08 in searchRefilling). Some methods add their own codes: Err05 for unreadable JSON,
	 * Err06 for a missing news entry, Err09 for a refused cancellation, Err10 for a refused member
	 * update, ErrUser for a server-side refusal with a message, and N from getExamReportsForApp.
	 */
	public String errorCode;
	/**
	 * Usually "System Error", a newline and the exception text, or the server's own message when
	 * errorCode is ErrUser. Several failure paths set errorCode alone and leave this empty, so
	 * test errorCode, not this field, to detect failure.
	 */
	public String errorMessage;
	/**
	 * Cleared by nearly every call, and only getEmptyRoomList puts anything in it: the Notice
	 * value of the last row it reads.
	 */
	public String lastText;
		
	/**
	 * Each constant pairs one service endpoint with the account and password its requests send. A
	 * method picks the constant whose endpoint hosts its operation and normally reads the url and
	 * the credentials from that same constant, so an endpoint and its account values stay
	 * together.
	 */
	public enum ServiceUrl {
    	EX_DRUG { //藥物
            @Override
            public String getUrl() {
                return "http://www.hospital.example/Exchange/DrugSet.asmx";
            }
            @Override
            public String getAccount() {
                return "YOUR_ACCOUNT";
            }
            @Override
            public String getPassword() {
                return "YOUR_PASSWORD";
            }
        },
    	/**
    	 * Endpoint for patient lookup, division lists, appointment schedules, news, outpatient
    	 * lists, online registration, cancellation and the visit-status mark.
    	 */
    	O {
    		@Override
    		public String getUrl() {
    			return "http://www.hospital.example/RegService/PIT.asmx";
    		}
    		@Override
    		public String getAccount() {
    			return "YOUR_ACCOUNT";
    		}
    		@Override
    		public String getPassword() {
    			return "YOUR_PASSWORD";
			}
    	},
    	/**
    	 * Endpoint for room lists, doctor codes, current sequence numbers, a patient's visit
    	 * progress, room patient lists and member registration.
    	 */
    	M {
            @Override
            public String getUrl() {
                return "http://www.hospital.example/RegService/WS_MobileAPP.asmx";
            }
            @Override
            public String getAccount() {
                return "user";
            }
            @Override
            public String getPassword() {
                return "YOUR_USER_PASSWORD";
            }
        },
    	/**
    	 * searchRefilling, cancelRefillingRegister and appendRefill post to this endpoint.
    	 */
    	R { //補掛
            @Override
            public String getUrl() {
                return "http://www.hospital.example/RegService/RegRefill.asmx";
            }
            @Override
            public String getAccount() {
                return "user";
            }
            @Override
            public String getPassword() {
                return "YOUR_USER_PASSWORD";
            }
        },
    	/**
    	 * getHealthRoot, getHealthList, getHealthPic and getHealthPicList post here, and none of
    	 * them adds this constant's account values to its request.
    	 */
    	HN { //健康新知
            @Override
            public String getUrl() {
                return "http://www.hospital.example/app/wshealthnews.asmx";
            }
            @Override
            public String getAccount() {
                return "YOUR_ACCOUNT";
            }
            @Override
            public String getPassword() {
                return "YOUR_PASSWORD";
            }
        },
    	/**
    	 * Lab and exam report calls post here, sending chart number and time range; the App
    	 * variants add their own UserName and PassWord fields instead of this constant's account
    	 * values.
    	 */
    	EX { //檢查檢驗報告
            @Override
            public String getUrl() {
                return "http://www.hospital.example/Exchange/ExamReportService.asmx";
            }
            @Override
            public String getAccount() {
                return "YOUR_ACCOUNT";
            }
            @Override
            public String getPassword() {
                return "YOUR_PASSWORD";
            }
        },
    	ID { //傳染病通報
            @Override
            public String getUrl() {
                return "http://www.hospital.example/Exchange/InfectNotify.asmx";
            }
            @Override
            public String getAccount() {
                return "YOUR_ACCOUNT";
            }
            @Override
            public String getPassword() {
                return "YOUR_PASSWORD";
            }
        };

    	/**
    	 * Every constant must override all three methods, so a new constant that leaves one out
    	 * does not compile.
    	 */
    	public abstract String getUrl();
		public abstract String getAccount();
		public abstract String getPassword();
	}


	//將報告時間加 8 小時並轉為 yyyy/MM/dd HH:mm:ss
	private String convertReportTime(String reportTime) {
		// Reads fixed character positions, so the input must have the layout yyyy?MM?dd?HH?mm?ss
		// with single-character separators. Shorter or non-numeric text throws, and the report
		// callers catch that as Err02.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf(reportTime.substring(0, 4)));
		// Calendar months count from zero, so the two-digit month is reduced by one before it is
		// set.
		cal.set(Calendar.MONTH, Integer.valueOf(reportTime.substring(5, 7)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(reportTime.substring(8, 10)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(reportTime.substring(11, 13)));
		cal.set(Calendar.MINUTE, Integer.valueOf(reportTime.substring(14, 16)));
		cal.set(Calendar.SECOND, Integer.valueOf(reportTime.substring(17, 19)));
		// add, unlike set, carries over into the larger fields: hour 22 plus 8 becomes 06 of the
		// next day, and day, month and year roll with it across month and year ends.
		cal.add(Calendar.HOUR_OF_DAY, 8);

		// The pattern has no zone, so formatting uses the device's default zone, the same zone the
		// Calendar fields were set in; the current milliseconds left in cal do not show in the
		// output.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    return formatter.format(cal.getTime());
	}
	
	//查詢補掛記錄
	public ArrayList<RecordSixA> searchRefilling(String zone, String idNo, String birthDay){
		// Returned even on failure, so an empty list means either no records or an error;
		// errorCode tells the two apart.
		ArrayList<RecordSixA> list = new ArrayList<RecordSixA>();

		final SoapObject request = new SoapObject("http://tempuri.org/", "SearchRefilling");
		String url = ServiceUrl.R.getUrl();
		
        // Cleared first so that, after the call, the fields describe only this call's outcome and
        // never a result left over from an earlier one.
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		request.addProperty("Account", "user");
		request.addProperty("Password", "YOUR_USER_PASSWORD");
		
		// The query fields travel inside a nested SearchRefill element rather than as direct
		// properties of the request, so the server sees them grouped under that element name.
		final SoapObject paraRoot = new SoapObject("http://tempuri.org/", "SearchRefill");
		paraRoot.addProperty("Zone", zone);
		paraRoot.addProperty("IdNo", idNo);
		paraRoot.addProperty("BirthDay", birthDay);

		// These four fields always carry the fixed values shown, whatever the caller passes, so
		// only zone, idNo and birthDay vary between calls.
		paraRoot.addProperty("RefillNo", "0");
		paraRoot.addProperty("RefillDate", "2999-12-31");
		paraRoot.addProperty("VisitNo", 0);
		
		paraRoot.addProperty("ChartNom",0);
		
		request.addSoapObject(paraRoot);
		
		// This envelope does not set dotNet. It omits xsi:type attributes through implicitTypes,
		// skips id and root adornments, and ignores reply fields it cannot map instead of
		// throwing.
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.avoidExceptionForUnknownProperty = true;
        envelope.setAddAdornments(false);
        envelope.implicitTypes = true;
		
		envelope.setOutputSoapObject(request);
		
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
        
        try{
        	androidHttpTransport.call("http://tempuri.org/SearchRefilling", envelope);
        	final SoapObject response = (SoapObject) envelope.bodyIn;

        	// The rows sit two levels down: the second child of the first reply element holds the
        	// table, and the table's first child holds one element per row.
        	SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
        	SoapObject rowNode = (SoapObject)tableNode.getProperty(0);

        	// Each row must carry all six named fields. A missing one throws and ends in the
        	// generic catch, and the rows already added stay in the returned list.
        	for (int i=0; i<rowNode.getPropertyCount(); i++){

        		SoapObject iTable = (SoapObject)rowNode.getProperty(i);
        		
        		RecordSixA record = new RecordSixA();
        		
        		record.first = iTable.getProperty("VisitNo").toString();
        		record.second = iTable.getProperty("Drcode").toString();
        		record.third = iTable.getProperty("DrName").toString();
        		record.fourth = iTable.getProperty("RoomName").toString();
        		record.fifth = iTable.getProperty("VisitDate").toString();
        		record.sixth = iTable.getProperty("Cancel").toString();        		        		
        		
        		list.add(record);
        	}

        }catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			e.printStackTrace();
    		// This method alone reports a general failure as Err08 rather than Err02.
    		errorCode = "Err08";
    		errorMessage = "System Error" + "\n" + e.toString();
        }
        
        return list;
	}
	
	//健康新知目錄
	public RecordFiveA[] getHealthRoot(){
		// The request carries no parameters and no account values; the whole root list comes back
		// in one reply.
		final SoapObject request = new SoapObject("http://tempuri.org/", "GetHealthRoot");
		String url = ServiceUrl.HN.getUrl();
		
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 write the request in the style used for .NET services, and most
		// methods below configure their envelopes the same way.
		envelope.dotNet = true;
		
		envelope.setOutputSoapObject(request);
		
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);        
        
        try{
        	androidHttpTransport.call("http://tempuri.org/GetHealthRoot", envelope);
        	final SoapObject response = (SoapObject) envelope.bodyIn;
        	
        	SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
        	
        	// An empty table returns null, the same value a failure returns, so errorCode is the
        	// only way to tell "nothing listed" from "call failed".
        	if (tableNode.getPropertyCount() ==0) return null;
        	
        	SoapObject rowNode = (SoapObject)tableNode.getProperty(0);
        	
        	// Sized to the row count. Every row is kept, so count ends equal to that size and the
        	// copy below produces an array of the same length.
        	RecordFiveA[] rtnRecords = new RecordFiveA[rowNode.getPropertyCount()];
        	int count = 0;

        	for (int i=0; i<rowNode.getPropertyCount(); i++){
        		RecordFiveA iRecords = new RecordFiveA();
        		SoapObject iTable = (SoapObject)rowNode.getProperty(i);
        		iRecords.first = iTable.getProperty("HealthID").toString();
        		iRecords.second = iTable.getProperty("HealthPreID").toString();
        		iRecords.third = iTable.getProperty("HealthName").toString();
        		iRecords.fourth = iTable.getProperty("HealthDir").toString();
        		// HealthSort is read only here; getHealthList leaves fifth at its default.
        		iRecords.fifth = iTable.getProperty("HealthSort").toString();
        		
        		rtnRecords[count] = iRecords;
        		count++;
        	}
          
        	RecordFiveA[] returnResult = new RecordFiveA[count];
    		System.arraycopy(rtnRecords, 0, returnResult, 0, count);

        	return returnResult;
        }catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			e.printStackTrace();
    		errorCode = "Err02";
    		errorMessage = "System Error" + "\n" + e.toString();
        }
        
        return null;
	}

	//健康新知子目錄
	public RecordFiveA[] getHealthList(String healthID){
		final SoapObject request = new SoapObject("http://tempuri.org/", "GetHealthList");
		String url = ServiceUrl.HN.getUrl();
		
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		
		// The only request field, and no account values are sent with it.
		request.addProperty("HealthID", healthID);
		envelope.setOutputSoapObject(request);
		
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);        
        
        try{
        	androidHttpTransport.call("http://tempuri.org/GetHealthList", envelope);
        	final SoapObject response = (SoapObject) envelope.bodyIn;
        	
        	SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
        	
        	// Null on an empty table as well as on failure, the same contract as getHealthRoot.
        	if (tableNode.getPropertyCount() ==0) return null;
        	
        	SoapObject rowNode = (SoapObject)tableNode.getProperty(0);
        	
        	RecordFiveA[] rtnRecords = new RecordFiveA[rowNode.getPropertyCount()];
        	int count = 0;

        	for (int i=0; i<rowNode.getPropertyCount(); i++){
        		RecordFiveA iRecords = new RecordFiveA();
        		SoapObject iTable = (SoapObject)rowNode.getProperty(i);
        		iRecords.first = iTable.getProperty("HealthID").toString();
        		iRecords.second = iTable.getProperty("HealthPreID").toString();
        		iRecords.third = iTable.getProperty("HealthName").toString();
        		iRecords.fourth = iTable.getProperty("HealthDir").toString();
        		
        		rtnRecords[count] = iRecords;
        		count++;
        	}
          
        	RecordFiveA[] returnResult = new RecordFiveA[count];
    		System.arraycopy(rtnRecords, 0, returnResult, 0, count);

        	return returnResult;
        }catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			e.printStackTrace();
    		errorCode = "Err02";
    		errorMessage = "System Error" + "\n" + e.toString();
        }
        
        return null;
	}
	
	
	//查詢病人的資料; verifyMode 1 比對生日, 2 比對密碼
	public AuthResult getPatientInfoByIdNo(String idNo, String verifyText, int verifyMode){
	    String url = ServiceUrl.O.getUrl();
	    String chartNo = "";
	    String ptName = "";
	    String birthDay = "";
	    // 99 survives only if the call or the parsing fails. Otherwise it becomes 1 when no rows
	    // exist, 0 when a row verifies, or 98 when rows exist but none verifies.
	    int result = 99;
	    boolean validUser = false;
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";

	    final SoapObject request = new SoapObject("http://tempuri.org/", "GetPatientInfoByIdNo");
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;
	    // Only the ID goes to the server. Checking the birthday or password happens here on the
	    // device, against every row returned for that ID.
	    request.addProperty("Account",ServiceUrl.O.getAccount());
	    request.addProperty("Password",ServiceUrl.O.getPassword());
	    request.addProperty("IdNo",idNo);
	    
	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
	    
	    try{
	        androidHttpTransport.call("http://tempuri.org/GetPatientInfoByIdNo", soapEnvelope);
	        SoapObject response = (SoapObject) soapEnvelope.bodyIn;
	        
	        SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
	        
	        // No rows for this ID: result 1 with empty chart number, name and birthday.
	        if (tableNode.getPropertyCount() == 0) return new AuthResult("","",1,"");
	        
          SoapObject rowNode = (SoapObject)tableNode.getProperty(0);

          // Examines rows in order and stops at the first that verifies. chartNo, ptName and
          // birthDay are overwritten on each pass, so with no match they hold the last row's
          // values and are still returned alongside result 98.
          for (int i=0; i<rowNode.getPropertyCount(); i++){
	          SoapObject iTable = (SoapObject)rowNode.getProperty(i);

            birthDay = iTable.getProperty("BirthDay").toString();

            chartNo = iTable.getProperty("ChartNo").toString();
            ptName = iTable.getProperty("PtName").toString();
              
            String checkString = iTable.getProperty("Password").toString();
              
            if (verifyMode == 1){
              // Only a server value longer than ten characters is cut to its first ten and passed
              // through RegUtils.stripNonDigits; a value of ten or fewer characters is compared as
              // received against the stripped verifyText.
              if (birthDay.length() > 10) birthDay = RegUtils.stripNonDigits(birthDay.substring(0, 10));
              validUser = birthDay.equals(RegUtils.stripNonDigits(verifyText));
            }else if (verifyMode == 2){
              // An exact, case-sensitive match against the Password field. A verifyMode other than
              // 1 or 2 never sets validUser, so it always ends in 98.
              validUser = verifyText.equals(checkString);
            }

            //找到符合的資料即停止
            if (validUser) break;
	        }
	        
          result = (validUser)?0:98;

	    }catch (SocketTimeoutException e){
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e){
	        e.printStackTrace();
	        errorCode = "Err02";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }
	    
	    // The argument order is chart number, name, result code, birthday. After an exception, the
	    // result code stays 99, and the other fields hold whatever rows were read before it.
	    AuthResult authResult = new AuthResult(chartNo, ptName, result, birthDay);
	    return authResult;
	}
	
	//取得醫療院所的主分科
	public PhoneRecordA[] getMajorDivisions(String Zone, String RegType){
	    String url = ServiceUrl.O.getUrl();
	    // Remains the empty array unless the call and all parsing succeed, so callers never
	    // receive null.
	    PhoneRecordA[] records = new PhoneRecordA[0];
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    final SoapObject request = new SoapObject("http://tempuri.org/", "GetMajorDiv");
	    
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;
	    
	    request.addProperty("Account", ServiceUrl.O.getAccount());
	    request.addProperty("Password", ServiceUrl.O.getPassword());
	    request.addProperty("Zone", Zone);
	    request.addProperty("RegType", RegType);
	    
	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE transport = new HttpTransportSE(url);        
	    
	    try{
	        transport.call("http://tempuri.org/GetMajorDiv", soapEnvelope);
	        
	        SoapObject response = (SoapObject) soapEnvelope.bodyIn;
	        // Here the cast chain goes one level further than in the list calls above and lands
	        // directly on the row list.
	        SoapObject tableNode = (SoapObject)((SoapObject)((SoapObject)response.getProperty(0)).getProperty(1)).getProperty(0);
	        
	        // There is no empty check. If the table's first child is missing, the cast chain
	        // throws before this line, and the method returns the empty array with Err02.
	        records = new PhoneRecordA[tableNode.getPropertyCount()];
	        
          for(int i = 0; i < tableNode.getPropertyCount(); i++) {
	          //分科清單
	          SoapObject iTable = (SoapObject)tableNode.getProperty(i);
            PhoneRecordA iTemp = new PhoneRecordA();
            // DivNo goes to key, DivCode to value and DivName to note, the same mapping
            // getSubDivisions uses.
            iTemp.key = iTable.getProperty("DivNo").toString();
            iTemp.value = iTable.getProperty("DivCode").toString();
            iTemp.note = iTable.getProperty("DivName").toString();
            records[i] = iTemp;
	        }
	        
	    }catch (SocketTimeoutException e){
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e){
	        e.printStackTrace();
	        errorCode = "Err02";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }
	    return records;
	}
	
	//取得醫療院所的次分科
	public PhoneRecordB[] getSubDivisions(String zone, String divNo){
	    String url = ServiceUrl.O.getUrl();
	    PhoneRecordB[] records = new PhoneRecordB[0];
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    SoapObject request = new SoapObject("http://tempuri.org/", "GetSubDiv");
	    
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;
	    
	    request.addProperty("Account", ServiceUrl.O.getAccount());
	    request.addProperty("Password", ServiceUrl.O.getPassword());
	    request.addProperty("Zone", zone);
	    request.addProperty("DivNo", divNo);
	    
	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE transport = new HttpTransportSE(url);
	    
	    try{
	        transport.call("http://tempuri.org/GetSubDiv", soapEnvelope);
	        
	        SoapObject response = (SoapObject) soapEnvelope.bodyIn;
	        SoapObject tableNode = (SoapObject)((SoapObject)((SoapObject)response.getProperty(0)).getProperty(1)).getProperty(0);
	        
            // More than one row is read in a loop; otherwise the else branch reads only the first
            // row into a one-element array.
            if (tableNode.getPropertyCount()>1) {
                records = new PhoneRecordB[tableNode.getPropertyCount()];
                for(int i = 0; i < tableNode.getPropertyCount(); i++) {
                    SoapObject iTable = (SoapObject)tableNode.getProperty(i);
                    PhoneRecordB iTemp = new PhoneRecordB();
                    iTemp.key = iTable.getProperty("DivNo").toString();
                    iTemp.value = iTable.getProperty("DivCode").toString();
                    iTemp.note = iTable.getProperty("DivName").toString();
                    records[i] = iTemp;
                }
            }else{ //只有一筆次分科
                records = new PhoneRecordB[1];
                SoapObject iTable = (SoapObject)tableNode.getProperty(0);
	          PhoneRecordB iTemp = new PhoneRecordB();
	          iTemp.key = iTable.getProperty("DivNo").toString();
	          iTemp.value = iTable.getProperty("DivCode").toString();
	          iTemp.note = iTable.getProperty("DivName").toString();
	          records[0] = iTemp;
	      }
	        
	    }catch (SocketTimeoutException e){
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e){
	        e.printStackTrace();
	        errorCode = "Err02";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }
	    return records;
	}
	
	//依院區取得診間清單
	public TwoFieldRecordB[] getOpdRoomsByZone(String zone){
	    // Uses the M endpoint and its account values, unlike the division calls above.
	    String url = ServiceUrl.M.getUrl();
	    TwoFieldRecordB[] records = new TwoFieldRecordB[0];
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    SoapObject request = new SoapObject("http://tempuri.org/", "GetOpdRoomSetByZone");
	    
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;
	    
	    request.addProperty("Account", ServiceUrl.M.getAccount());
	    request.addProperty("Password", ServiceUrl.M.getPassword());
	    request.addProperty("Zone", zone);
	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE transport = new HttpTransportSE(url);
	    
	    try{
	        transport.call("http://tempuri.org/GetOpdRoomSetByZone", soapEnvelope);
	        
	        SoapObject response = (SoapObject) soapEnvelope.bodyIn;
	        SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
	        
	        // An empty table gives the empty array with no error code, so "no rooms" is not a
	        // failure.
	        if (tableNode.getPropertyCount() == 0) return records;
	        
	        tableNode = (SoapObject)tableNode.getProperty(0);
	        
          int count = 0;
          TwoFieldRecordB[] rtnRecords = new TwoFieldRecordB[tableNode.getPropertyCount()];
          
          for(int i = 0; i < tableNode.getPropertyCount(); i++) {
	          SoapObject iTable = (SoapObject)tableNode.getProperty(i);
            
            // ksoap2 prints an empty element as the text anyType{}, so rooms whose Name is blank
            // are skipped. The skipped slots are why the array is copied down to count afterwards.
            if ("anyType{}".equals(iTable.getProperty("Name").toString())) continue;
            
            TwoFieldRecordB iTemp = new TwoFieldRecordB();
            iTemp.first = iTable.getProperty("No").toString();
            iTemp.second = iTable.getProperty("Name").toString();
            rtnRecords[count] = iTemp;
            count++;
	      }
	      // Example: five rows, two with blank names, give count 3 and a three-element result in
	      // the original row order.
	      records = new TwoFieldRecordB[count];
		    System.arraycopy(rtnRecords, 0, records, 0, count);
	        
	    }catch (SocketTimeoutException e){
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e){
	        e.printStackTrace();
	        errorCode = "Err02";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }
	    return records;
	}

    public String getHealthPic(String healthID, String healthName) {

        String url = ServiceUrl.HN.getUrl();
        
        errorCode="";
        errorMessage="";
        lastText="";
        
        String rtnFilename = "";
        
        // The operation name is reused for both the request element and the SOAPAction, keeping
        // the two in step if the name changes.
        String action_name = "GetHealthPic";
        SoapObject request = new SoapObject("http://tempuri.org/", action_name);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        // healthID is sent as HealthDir and healthName as PicName.
        request.addProperty("HealthDir", healthID);
        request.addProperty("PicName", healthName);

        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(url);

        try {
            transport.call("http://tempuri.org/" + action_name, envelope);
            SoapObject request_clone = (SoapObject) envelope.bodyIn;
            // ksoap2 prints a reply as Name{field=value; }, so the text between the first '=' and
            // the first ';' is the first field's value; for example R{X=pic1.jpg; } gives
            // pic1.jpg. Without a ';', substring throws and the method returns "" with Err02.
            String responseText = request_clone.toString();
            String tmp = responseText.substring(responseText.indexOf("=") + 1, responseText.indexOf(";"));

            // An empty value returns "" with errorCode still empty, which separates success with
            // nothing from a failure.
            if (tmp.length() == 0) return rtnFilename;

            rtnFilename = tmp;
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        } catch (Exception e) {
            // Sets only the code; errorMessage stays empty on this path.
            errorCode = "Err02";
        }

        return rtnFilename;
    }

    //依分科取得看診日班別清單
    public ScheduleSlot[] getAppScheduleByDiv(String zone, String startDate, String endDate, String divNo){
        ScheduleSlot[] records = new ScheduleSlot[0];
        SoapObject subNumRoot;
        int i;
        String url = ServiceUrl.O.getUrl();
            
        errorCode = "";
        errorMessage = "";
        lastText = "";
            
        final SoapObject request = new SoapObject("http://tempuri.org/", "GetAppSchedule");
            
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
            
        request.addProperty("Account",ServiceUrl.O.getAccount());
        request.addProperty("Password",ServiceUrl.O.getPassword());
        request.addProperty("Zone",zone);
        request.addProperty("StartDate",startDate);
        request.addProperty("EndDate",endDate);
        // Integer.valueOf runs before the try, so a non-numeric divNo throws NumberFormatException
        // to the caller instead of setting errorCode.
        request.addProperty("DivNo",Integer.valueOf(divNo));

        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            
        try{
            androidHttpTransport.call("http://tempuri.org/GetAppSchedule", envelope);
            final SoapObject response = (SoapObject) envelope.bodyIn;
            final SoapObject resultNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
                
            // No table rows gives the empty array with no error.
            if (resultNode.getPropertyCount() == 0) return records;
            
            final SoapObject tableNode = (SoapObject)resultNode.getProperty(0);
                
            records = new ScheduleSlot[tableNode.getPropertyCount()];
            for (i=0; i<tableNode.getPropertyCount(); i++){
                ScheduleSlot rs = new ScheduleSlot();
                subNumRoot = (SoapObject)tableNode.getProperty(i);
                rs.opdDate = subNumRoot.getProperty("VisitDate").toString();
                // The key must match the reply's field name exactly as written, or getProperty
                // fails and the whole call ends in Err02.
                rs.opdTimeId = subNumRoot.getProperty("VisitSction").toString();

                // divNo comes from the argument, not from the row, so every slot in the result
                // carries the division that was asked for.
                rs.divNo = divNo;
                rs.doctorId = subNumRoot.getProperty("NewDrNo").toString();
                rs.doctorCName = subNumRoot.getProperty("NewDrName").toString();
                // PtCount may be absent from a row; getPropertySafelyAsString then yields ""
                // instead of throwing.
                rs.ptCount = subNumRoot.getPropertySafelyAsString("PtCount","");

                rs.status = subNumRoot.getProperty("NewVisitMark").toString();

                rs.overRegTime = subNumRoot.getProperty("IsOverRegTime").toString();
                // registerFlag inverts IsOverRegTime: "true" in any letter case gives N, and any
                // other text gives Y.
                rs.registerFlag = ("true".equalsIgnoreCase(rs.overRegTime))?"N":"Y";
                
                // With mark 1, the substitute fields copy NewDrNo and NewDrName, the same values
                // already placed in doctorId and doctorCName; any other mark blanks them.
                if (subNumRoot.getProperty("NewVisitMark").toString().equalsIgnoreCase("1")){
                    rs.subDoctorId = subNumRoot.getProperty("NewDrNo").toString();
                    rs.substituteDrName = subNumRoot.getProperty("NewDrName").toString();
                }else{
                    rs.subDoctorId = "";
                    rs.substituteDrName = "";
                }
                
                rs.roomCode = subNumRoot.getProperty("RoomCode").toString().trim();
                rs.roomId = subNumRoot.getProperty("RoomNo").toString();
                rs.roomCName = subNumRoot.getProperty("RoomName").toString();
                
                rs.memo = "";
                // Only mark 4 makes availableFlag N. The raw mark is also kept in status for
                // callers that need the other values.
                rs.availableFlag = (subNumRoot.getProperty("NewVisitMark").toString().equalsIgnoreCase("4"))?"N":"Y";
                
                String s = subNumRoot.getProperty("IsPrivate").toString();
                // A case-sensitive check that only ever sets true; any other text leaves
                // appointmentClinic at the record's default.
                if ("true".equals(s)) rs.appointmentClinic = true;
                
                rs.fullFlag = "N";
                // Only the exact text "0" marks the slot full, so "00" or a blank count leaves
                // fullFlag at N.
                if (subNumRoot.getProperty("AbleCnt").toString().equalsIgnoreCase("0")) {
                    rs.fullFlag = "Y";
                }
                
                // stopFlag and memo are always N and empty here, whatever the reply holds.
                rs.stopFlag = "N";
                
                records[i] = rs;
            }
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }
	
	//取得有排班的看診日期(已排序、不重複)
    public SingleValueRecord[] getAppScheduleDates(String zone, String startDate, String endDate, String divNo){
        SingleValueRecord[] records = new SingleValueRecord[0];
        
        String url = ServiceUrl.O.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
        
        // Same GetAppSchedule operation and parameters as getAppScheduleByDiv, but only each row's
        // VisitDate is kept.
        final SoapObject request = new SoapObject("http://tempuri.org/", "GetAppSchedule");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        
        request.addProperty("Account",ServiceUrl.O.getAccount());
        request.addProperty("Password",ServiceUrl.O.getPassword());
        request.addProperty("Zone",zone);
        request.addProperty("StartDate",startDate);
        request.addProperty("EndDate",endDate);
        // As in getAppScheduleByDiv, a non-numeric divNo throws to the caller before the try.
        request.addProperty("DivNo",Integer.valueOf(divNo));

        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
        try{
            androidHttpTransport.call("http://tempuri.org/GetAppSchedule", envelope);
            final SoapObject response = (SoapObject) envelope.bodyIn;
            final SoapObject resultNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
            
            if (resultNode.getPropertyCount() == 0) return records;
            
            final SoapObject tableNode = (SoapObject)resultNode.getProperty(0);
            
            // This first array only sizes dates; records is replaced after de-duplication.
            records = new SingleValueRecord[tableNode.getPropertyCount()];
            String[] dates = new String[records.length];
            for (int i=0; i<tableNode.getPropertyCount(); i++){
                dates[i] = ((SoapObject)tableNode.getProperty(i)).getProperty("VisitDate").toString();
            }
            // Strings sort character by character, which matches date order only while every value
            // shares one fixed-width layout.
            Arrays.sort(dates);
            
            //去除重複的日期
            int count = 0;
            // After sorting, equal values are adjacent, so a value is kept only when it differs
            // from its predecessor, compacting in place. Example: B, A, B sorts to A, B, B, and
            // the loop leaves count 2 with A, B at the front.
            for (int i=0; i<dates.length; i++){
                if (i <= 0 || !dates[i].equals(dates[i - 1])){
                    dates[count] = dates[i];
                    count++;
                }
            }
            String[] uniqueDates = new String[count];
            System.arraycopy(dates, 0, uniqueDates, 0, count);
            
            records = new SingleValueRecord[count];
            for (int i=0; i<uniqueDates.length; i++){
                SingleValueRecord rs = new SingleValueRecord();
                rs.value = uniqueDates[i];
                records[i] = rs;
            }
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }

    //依醫師取得看診日班別清單
    public ScheduleSlot[] getVisitScheduleByDrNo(String zone, String drNo){
        ScheduleSlot[] records = new ScheduleSlot[0];
        String url = ServiceUrl.O.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
        
        final SoapObject request = new SoapObject("http://tempuri.org/", "GetVisitScheduleDtByDrNo");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        
        request.addProperty("Account",ServiceUrl.O.getAccount());
        request.addProperty("Password",ServiceUrl.O.getPassword());
        request.addProperty("Zone",zone);
        // A non-numeric drNo throws NumberFormatException to the caller before the try, so
        // errorCode is not set for it.
        request.addProperty("DrNo",Integer.valueOf(drNo));

        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
        try{
            androidHttpTransport.call("http://tempuri.org/GetVisitScheduleDtByDrNo", envelope);
            final SoapObject response = (SoapObject) envelope.bodyIn;
            final SoapObject resultNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
            
            if (resultNode.getPropertyCount() == 0) return records;
            
            final SoapObject tableNode = (SoapObject)resultNode.getProperty(0);
            
            records = new ScheduleSlot[tableNode.getPropertyCount()];
            for (int i=0; i<tableNode.getPropertyCount(); i++){
                ScheduleSlot rs = new ScheduleSlot();
                SoapObject subNumRoot = (SoapObject)tableNode.getProperty(i);
                rs.roomId = subNumRoot.getProperty("RoomNo").toString();
                rs.divNo = subNumRoot.getProperty("DivNo").toString();
                // doctorId echoes the argument. With mark 1, the substitute fields take NewDrNo
                // and NewDrName, while doctorCName always comes from DrName.
                rs.doctorId = drNo;
                
                // A case-sensitive check that only sets true, as in getAppScheduleByDiv.
                if ("true".equals(subNumRoot.getProperty("IsPrivate").toString())) rs.appointmentClinic = true;
                
                rs.opdTimeId = subNumRoot.getProperty("VisitSction").toString();
                rs.opdDate = subNumRoot.getProperty("VisitDate").toString();
                rs.status = subNumRoot.getProperty("NewVisitMark").toString();
                
                if (subNumRoot.getProperty("NewVisitMark").toString().equalsIgnoreCase("1")){
                    rs.subDoctorId = subNumRoot.getProperty("NewDrNo").toString();
                    rs.substituteDrName = subNumRoot.getProperty("NewDrName").toString();
                }else{
                    rs.subDoctorId = "";
                    rs.substituteDrName = "";
                }
                
                rs.roomCode = subNumRoot.getProperty("RoomCode").toString().trim();
                rs.roomCName = subNumRoot.getProperty("RoomName").toString();
                rs.divName = subNumRoot.getProperty("DivName").toString();
                rs.doctorCName = subNumRoot.getProperty("DrName").toString();
                
                rs.fullFlag = "N";
                if (subNumRoot.getProperty("AbleCnt").toString().equalsIgnoreCase("0")) {
                    rs.fullFlag = "Y";
                }
                rs.availableFlag = (subNumRoot.getProperty("NewVisitMark").toString().equalsIgnoreCase("4"))?"N":"Y";
                rs.memo = "";
                rs.stopFlag = "N";
                // The same inversion of IsOverRegTime as in getAppScheduleByDiv, but the raw value
                // is not kept in overRegTime.
                rs.registerFlag = ("true".equalsIgnoreCase(subNumRoot.getProperty("IsOverRegTime").toString()))?"N":"Y";
                
                records[i] = rs;
            }
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }
	
	//單則最新消息: 以消息編號查詢消息清單
	public RecordFiveC getEmptyRegInfo(String zone, String idNo, String newsID, String RegInfo){
		// The delegate clears errorCode on entry and sets it on failure, so the check below sees
		// only this lookup's outcome.
		RecordFiveC[] records = getEmptyMedicineList(zone, newsID, "");
		if (records.length == 0) {
			// Err06 is set only when the lookup ran without error and still found nothing; a
			// transport error keeps its own code. Either way a blank record is returned, never
			// null.
			if (errorCode.equals("")) errorCode = "Err06";
			return new RecordFiveC();
		}
		// When several rows match, only the first is returned.
		return records[0];
	}
  
	//最新消息清單; newsID 空白時為全部
	public RecordFiveC[] getEmptyMedicineList(String zone, String newsID, String drugType){
		RecordFiveC[] records = new RecordFiveC[0];
		String url = ServiceUrl.O.getUrl();

		errorCode = "";
		errorMessage = "";
		lastText = "";

		final SoapObject request = new SoapObject("http://tempuri.org/", "GetNewsList");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		request.addProperty("Account", ServiceUrl.O.getAccount());
		request.addProperty("Password", ServiceUrl.O.getPassword());
		request.addProperty("Zone", zone);
		request.addProperty("NewsID", newsID);

		envelope.setOutputSoapObject(request);
		final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
		try{
			androidHttpTransport.call("http://tempuri.org/GetNewsList", envelope);
			// Walks the same result, table and row nesting as the other list calls, in one chained
			// expression.
			SoapObject tableNode = (SoapObject)((SoapObject)((SoapObject) envelope.bodyIn).getProperty(0)).getProperty(1);
			if (tableNode.getPropertyCount() == 0) return records;

			tableNode = (SoapObject)tableNode.getProperty(0);
			records = new RecordFiveC[tableNode.getPropertyCount()];
			for (int i = 0; i < tableNode.getPropertyCount(); i++){
				SoapObject iRow = (SoapObject)tableNode.getProperty(i);
				RecordFiveC rs = new RecordFiveC();
				rs.first = iRow.getProperty("NewsID").toString();
				rs.second = iRow.getProperty("Title").toString();
				// Content and URL may be missing from a row and then default to ""; NewsID, Title
				// and NewsDate are required, and a missing one ends in Err02.
				rs.third = iRow.getPropertySafelyAsString("Content", "");
				rs.fourth = iRow.getProperty("NewsDate").toString();
				rs.fifth = iRow.getPropertySafelyAsString("URL", "");
				records[i] = rs;
			}
		}catch (SocketTimeoutException e){
			errorCode = "Err03";
			errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			e.printStackTrace();
			errorCode = "Err02";
			errorMessage = "System Error" + "\n" + e.toString();
		}
		return records;
	}
	
	//健康新知主目錄圖檔
	public List<ItemRecord> getWpEducation(){
		// Stays null unless a non-empty table arrives, so callers must handle null both for an
		// empty result and for a failure before the rows.
		List<ItemRecord> records = null;
		
		final SoapObject request = new SoapObject("http://tempuri.org/", "GetWPEdu");
		String url = ServiceUrl.O.getUrl();
		
		errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		
		request.addProperty("Account", ServiceUrl.O.getAccount());
		request.addProperty("Password", ServiceUrl.O.getPassword());
        
		envelope.setOutputSoapObject(request);
		final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
		
		try{
			androidHttpTransport.call("http://tempuri.org/GetWPEdu", envelope);
	
			final SoapObject response = (SoapObject) envelope.bodyIn;
			SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
			// An empty table returns null with no error code, unlike most list calls, which return
			// an empty array.
			if (tableNode.getPropertyCount()==0) return null;
			
			SoapObject rowNode = (SoapObject)tableNode.getProperty(0);
			records = new ArrayList<ItemRecord>();
			
			for (int i=0; i<rowNode.getPropertyCount(); i++){
	            ItemRecord rs = new ItemRecord();
	            SoapObject iTable = (SoapObject)rowNode.getProperty(i);
	            rs.title = iTable.getProperty("Title").toString();
	            rs.date = iTable.getProperty("Date").toString();
	            rs.link = iTable.getProperty("URL").toString();
	        	records.add(rs);
			}
		}catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
    		errorCode = "Err02";
    		errorMessage = "System Error" + "\n" + e.toString();
        }
		
		return records;
	}

	//產生 13 個一週的日期區間,自今天起
	public TwoFieldRecordB[] getDateRanges(){
	    // Purely local with no network call, yet it clears the status fields like the service
	    // calls so that stale errors do not carry over.
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        
        // Holds 13 ranges. With today as day 0, the first spans days 0 to 7, eight calendar days;
        // each later one starts the day after the previous end and spans seven, giving 8 to 14, 15
        // to 21, and so on up to 85 to 91.
        TwoFieldRecordB[] records = new TwoFieldRecordB[13];
        TwoFieldRecordB rs = new TwoFieldRecordB();
        rs.first = sd.format(c.getTime());
        // c is changed in place, so after each range it holds that range's end day, and the loop
        // continues from there.
        c.add(Calendar.DATE, 7);
        rs.second = sd.format(c.getTime());
        records[0] = rs;
        
        for (int i=1; i<records.length; i++) {        
            rs = new TwoFieldRecordB();
        
            // One day past the previous end starts the next range, so ranges never overlap and
            // leave no gaps.
            c.add(Calendar.DATE, 1);
            rs.first = sd.format(c.getTime());
            c.add(Calendar.DATE, 6);
            rs.second = sd.format(c.getTime());
        
            records[i] = rs;
        }
        return records; 
	}

	//依員工編號取得醫師代碼
	public String getDrCode(String empNo){
	    // Uses the M endpoint and its account values.
	    String url = ServiceUrl.M.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    final SoapObject request = new SoapObject("http://tempuri.org/", "WSGetDrCode");
	    
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;

	    request.addProperty("Account", ServiceUrl.M.getAccount());
	    request.addProperty("Password", ServiceUrl.M.getPassword());
	    request.addProperty("EmpNo", empNo);

	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE transport = new HttpTransportSE(url);
	    try{
	        transport.call("http://tempuri.org/WSGetDrCode", soapEnvelope);

	        // Reads the first reply field by the Name{field=value; } text form; a reply without
	        // ';' throws and ends in Err02.
	        String responseText = ((SoapObject) soapEnvelope.bodyIn).toString();
	        return responseText.substring(responseText.indexOf("=") + 1, responseText.indexOf(";"));
	    }catch (SocketTimeoutException e) {
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e) {
	        e.printStackTrace();
	        errorCode = "Err02";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }
	    // "" on any failure; a successful call can also yield "" when the server's value is empty,
	    // so check errorCode.
	    return "";
	}
	
	//查詢藥品
	public RecordFiveB[] searchMedicine(String keyWord){
	    String encodedKeyWord;
	    try {
	        // String.valueOf turns a null keyword into the text "null" rather than throwing.
	        // URLEncoder form-encodes it, so spaces become + and non-ASCII characters become %XX
	        // bytes of their UTF-8 form.
	        encodedKeyWord = URLEncoder.encode(String.valueOf(keyWord), "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        encodedKeyWord = String.valueOf(keyWord);
	    }
	    // The only call here that uses HTTP GET and JSON instead of SOAP; the encoded keyword is
	    // the whole query string.
	    String url = "http://med.cgh.org.tw/unit/branch/Pharmacy/pharm/identify-app.asp?keyword="+encodedKeyWord;
	    RecordFiveB[] records = new RecordFiveB[0];

	    errorCode = "";
	    errorMessage = "";

	    // Every call builds a new client and a new request.
	    HttpClient httpClient = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(url);
	    HttpResponse response;

	    try {
	        response = httpClient.execute(httpGet);
	    }catch (ConnectTimeoutException e){
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	        return records;
	    }catch (ClientProtocolException e) {
	        errorCode = "Err02";
	        return records;
	    }catch(Exception e){
	        errorCode = "Err02";
	        return records;
	    }

	    String JasonUrl;
	    try{
	        // Reading the body is a separate step with its own failure path, which also returns
	        // the empty array with Err02.
	        JasonUrl = EntityUtils.toString(response.getEntity());
	    }catch (ParseException e) {
	        errorCode = "Err02";
	        return records;
	    }catch (Exception e) {
	        errorCode = "Err02";
	        return records;
	    }

	    // Trimmed so that surrounding whitespace or line breaks do not make the JSON parse fail.
	    JasonUrl = JasonUrl.trim();
	    try {
	        JSONObject jObject = new JSONObject(JasonUrl);
	        String isSuccess = jObject.getString("isSuccess");
	        // isSuccess must be exactly Y. Any other value is treated as a refusal, and the
	        // reply's message field becomes errorMessage under ErrUser.
	        if (isSuccess.equals("Y")) {
	            String resultList = jObject.getString("resultList");
	            // resultList is read as text and then parsed as a second JSON document, an array
	            // with one object per medicine.
	            JSONArray jArray = new JSONArray(resultList);
	            records = new RecordFiveB[jArray.length()];
	            
	            for (int i = 0; i < jArray.length(); i++) {
	                JSONObject tempObject = jArray.getJSONObject(i);
	                RecordFiveB rs = new RecordFiveB();
	                rs.first = tempObject.getString("medicineID");
	                rs.second = tempObject.getString("productName");
	                rs.third = tempObject.getString("scientificName");
	                rs.fourth = tempObject.getString("medicineName");
	                rs.fifth = tempObject.getString("contentUrl");
	                records[i] = rs;
	            }
	        }else{
	            errorCode ="ErrUser";
	            errorMessage = jObject.getString("message").toString();
	        }
	    }catch (Exception e) {   
	        // Any JSON error, such as a missing key in one row or a body that is not JSON, sets
	        // Err05 and puts the raw body text in errorMessage.
	        errorCode = "Err05";
	        errorMessage = "Jason Exception" + "\n" + JasonUrl;
	    }   

	    return records;
	}

	
	//檢驗報告查詢, 回傳內容為Text格式
	public String getLabReportText(String chartNo, String startDate, String endDate){
	    // Sends only chart number and time range, and no account values, to the report endpoint.
	    final SoapObject request = new SoapObject("http://tempuri.org/", "GetLabReportTextToWebService");
	    String url = ServiceUrl.EX.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	        
	    final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.dotNet = true;

	    request.addProperty("ChartNo", chartNo);
	    request.addProperty("StartTime", startDate);
	    request.addProperty("EndTime", endDate);
	    
	    envelope.setOutputSoapObject(request);
	    final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
	    
	    String responseText;
	    String readText="";
	    boolean temp;

	    try {
	        androidHttpTransport.call( "http://tempuri.org/GetLabReportTextToWebService" , envelope);

	        SoapObject request_clone = (SoapObject) envelope.bodyIn;

	        responseText = request_clone.toString();        
	        // Takes the first reply field from the Name{field=value; } text form; a reply without
	        // ';' throws and ends in Err02.
	        readText = responseText.substring(responseText.indexOf("=")+1,responseText.indexOf(";"));

	        temp = readText.equalsIgnoreCase("");
	    }catch (SocketTimeoutException e) {
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	        return "";
	    }catch (Exception e) {
	        // Sets only the code; errorMessage stays empty on this path.
	        errorCode = "Err02";
	        return "";
	    }   
	    
	    // An empty report returns "" with errorCode empty, which distinguishes "no report text"
	    // from a failure.
	    if(temp || readText==null) return "";
	    return readText;
	}
	
	//檢驗報告查詢 App版, 回傳內容為Text格式
	public String getLabReportTextForApp(String chartNo, String startDate, String endDate){
	    final SoapObject request = new SoapObject("http://tempuri.org/", "GetLabReportTextToAppService");
	    String url = ServiceUrl.EX.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	        
	    final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.dotNet = true;

	    request.addProperty("ChartNo", chartNo);
	    request.addProperty("StartTime", startDate);
	    request.addProperty("EndTime", endDate);
	    // Extra fields for the App variant go through addPropertyIfValue; with the non-null values
	    // written here, both are always sent.
	    request.addPropertyIfValue("UserName", "App");
	    request.addPropertyIfValue("PassWord", "YOUR_APP_PASSWORD");

	    envelope.setOutputSoapObject(request);
	    final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
	    
	    String responseText;
	    String readText="";
	    boolean temp;

	    try {
	        androidHttpTransport.call("http://tempuri.org/GetLabReportTextToAppService", envelope);

	        SoapObject request_clone = (SoapObject) envelope.bodyIn;

	        responseText = request_clone.toString();
	        // A reply whose whole text is exactly N is passed back before the substring parse, so
	        // callers must treat N as a distinct answer, not as report text.
	        if ("N".equals(responseText)){
		        return responseText;
		    }
	        readText = responseText.substring(responseText.indexOf("=") + 1, responseText.indexOf(";"));

	        temp = readText.equalsIgnoreCase("");
	    }catch (SocketTimeoutException e) {
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	        return "";
	    }catch (Exception e) {
	        errorCode = "Err02";
	        return "";
	    }  
	    
	    if (temp || readText == null) return "";
	    return readText;
	}
	
	//就醫進度查詢
	public String getViewStatusMark(String zone, String visitDate, String section, String roomNo){
	    String url = ServiceUrl.O.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    final SoapObject request = new SoapObject("http://tempuri.org/", "GetViewStatusMark");
	    
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;

	    request.addProperty("Account", ServiceUrl.O.getAccount());
	    request.addProperty("Password", ServiceUrl.O.getPassword());
	    // This operation uses VisitZone and VisitSection as field names where other calls use Zone
	    // and VisitSction.
	    request.addProperty("VisitZone", zone);
	    request.addProperty("VisitDate", visitDate);
	    request.addProperty("VisitSection", section);
	    request.addProperty("RoomNo", roomNo);

	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE transport = new HttpTransportSE(url);
	    try{
	        transport.call("http://tempuri.org/GetViewStatusMark", soapEnvelope);

	        SoapObject request_clone = (SoapObject) soapEnvelope.bodyIn;
	        // Reads the result by its property name instead of the substring parse, so a ';'
	        // inside the value does not cut it short.
	        return request_clone.getProperty("GetViewStatusMarkResult").toString();    
	    }catch (SocketTimeoutException e) {
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e) {
	        e.printStackTrace();
	        errorCode = "Err02";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }
	    return "";
	}
	
	//取得醫療院所的掛號序號
	public ExtendedRecord[] getNowSeqNo(String date1, String date2, String roomNo, String visitSection){
	    String url = ServiceUrl.M.getUrl();
	    ExtendedRecord[] records = new ExtendedRecord[0];
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    SoapObject request = new SoapObject("http://tempuri.org/", "GetNowSeqNo");
	    
	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    soapEnvelope.dotNet = true;
	    
	    request.addProperty("Account", ServiceUrl.M.getAccount());
	    request.addProperty("Password", ServiceUrl.M.getPassword());
	    request.addProperty("VisitDate1", date1);
	    request.addProperty("VisitDate2", date2);
	    request.addProperty("RoomNo", roomNo);
	    // The key must match the server's field name exactly as written.
	    request.addProperty("VisitSction", visitSection);
	    
	    soapEnvelope.setOutputSoapObject(request);
	    HttpTransportSE transport = new HttpTransportSE(url);
	    try{
			transport.call("http://tempuri.org/GetNowSeqNo", soapEnvelope);
			SoapObject response = (SoapObject) soapEnvelope.bodyIn;
			// Always a single record: fourth holds the service result, and sixth and seventh echo
			// the section and room passed in; the other slots keep their defaults.
			records = new ExtendedRecord[1];
			ExtendedRecord rs = new ExtendedRecord();
			
			rs.fourth = response.getProperty("GetNowSeqNoResult").toString();
			rs.sixth = visitSection;
			rs.seventh = roomNo;
			records[0]=rs;
	    }catch (SocketTimeoutException e){
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	    }catch (Exception e){
			e.printStackTrace();
	        errorCode = "Err02";
	    	errorMessage = "System Error" + "\n" + e.toString();
	    }   
	    return records;
	}

	//取得門診的掛號單紀錄
	public OutPatient[] getOutPatientList(String chartNo, String zone, String today){
        String url = ServiceUrl.O.getUrl();
		
		OutPatient[] records = new OutPatient[0];
		
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final SoapObject request = new SoapObject("http://tempuri.org/", "GetOutPatientList");
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
	  
		request.addProperty("Account", ServiceUrl.O.getAccount());
		request.addProperty("Password", ServiceUrl.O.getPassword());
		request.addProperty("ChartNo", chartNo);
		request.addProperty("Zone", zone);
		request.addProperty("ToDay", today);
	    
	    envelope.setOutputSoapObject(request);
	    final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
	    
		try{
			androidHttpTransport.call("http://tempuri.org/GetOutPatientList", envelope);
			final SoapObject response = (SoapObject) envelope.bodyIn;
			SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
			
			if (tableNode.getPropertyCount() == 0) return records;
			
			tableNode = (SoapObject)tableNode.getProperty(0);
			
			int count = 0;
			OutPatient[] tmpRecords = new OutPatient[tableNode.getPropertyCount()];
			
			for (int i = 0; i < tableNode.getPropertyCount(); i++){
			    OutPatient rs = new OutPatient();
			    SoapObject iRow = (SoapObject)tableNode.getProperty(i);
			    
			    //濾除VisitStatus=D之資料
			    rs.visitStatus = iRow.getProperty("VisitStatus").toString();
			    // Case-insensitive, so a lowercase d is dropped too. Skipped rows leave gaps in
			    // tmpRecords, which the copy down to count removes.
			    if (rs.visitStatus.equalsIgnoreCase("D")) continue;
			    
			    rs.hospital = iRow.getProperty("VisitZone").toString();
			    rs.deptCode = iRow.getProperty("DivNo").toString();
			    rs.divName = iRow.getProperty("DivName").toString();
			    rs.opdDate = iRow.getProperty("VisitDate").toString();
			    rs.opdTimeId = iRow.getProperty("VisitSction").toString();
			    rs.roomName = iRow.getProperty("RoomName").toString();
			    rs.roomCode = iRow.getProperty("RoomCode").toString().trim();
			    rs.roomId = iRow.getProperty("RoomNo").toString();
			    rs.doctorId = iRow.getProperty("DrNo").toString();
			    rs.doctorName = iRow.getProperty("DrName").toString();
			    rs.regNumber = iRow.getProperty("SeqNo").toString();
			    // These four fields have no source in the reply and are always blank.
			    rs.memo = "";
			    rs.calledNumber = "";
			    rs.roomLocation = "";
			    rs.accountNo = "";
			    // 尚未看診(VisitStatus=0)者才可取消
			    rs.canCancel = rs.visitStatus.equals("0") ? "Y" : "N";
				
			    rs.chartNo = iRow.getProperty("ChartNo").toString();
			    
			    // VisitNo is kept as regCode, separate from SeqNo in regNumber.
			    rs.regCode = iRow.getProperty("VisitNo").toString();
			    
			    tmpRecords[count] = rs;
	            count++;
			}
			records = new OutPatient[count];
			// Example: four rows, one with status D, give count 3 and a three-element result in
			// reply order.
			System.arraycopy(tmpRecords, 0, records, 0, count);
				
		}catch (SocketTimeoutException e) {
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e) {
			e.printStackTrace();
    		errorCode = "Err02";
    		errorMessage = "System Error" + "\n" + e.toString();
		}
		return records;
	}
    
    //就診者今日的看診進度(科別、時段、診間、醫師、看診號、目前號、等候人數)
    public ExtendedRecord[] getEmptyRoomList(final String zone, final String idNo, final String birthDay, final String ptPassword){
        ExtendedRecord[] records = new ExtendedRecord[0];
        String url = ServiceUrl.M.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final SoapObject request = new SoapObject("http://tempuri.org/", "GetPatientOpdProgress");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("Account", ServiceUrl.M.getAccount());
        request.addProperty("Password", ServiceUrl.M.getPassword());
        request.addProperty("Zone", zone);
        request.addProperty("IdNo", idNo);
        request.addProperty("BirthDay", birthDay);
        // Both BirthDay and PtPassword are always sent, as given, alongside the ID.
        request.addProperty("PtPassword", ptPassword);

        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
        try{
            androidHttpTransport.call("http://tempuri.org/GetPatientOpdProgress", envelope);
            SoapObject tableNode = (SoapObject)((SoapObject)((SoapObject) envelope.bodyIn).getProperty(0)).getProperty(1);
            if (tableNode.getPropertyCount() == 0) return records;

            tableNode = (SoapObject)tableNode.getProperty(0);
            records = new ExtendedRecord[tableNode.getPropertyCount()];
            for (int i = 0; i < tableNode.getPropertyCount(); i++){
                SoapObject iRow = (SoapObject)tableNode.getProperty(i);
                ExtendedRecord rs = new ExtendedRecord();
                // DivName goes to note, NoonName to sixth, RoomName to seventh, DrName to fifth,
                // SeqNo to eighth, NowSeqNo to fourth and WaitCount to ninth, so callers must read
                // the slots by this mapping.
                rs.note = iRow.getProperty("DivName").toString();
                rs.sixth = iRow.getProperty("NoonName").toString();
                rs.seventh = iRow.getProperty("RoomName").toString();
                rs.fifth = iRow.getProperty("DrName").toString();
                rs.eighth = iRow.getProperty("SeqNo").toString();
                // NowSeqNo may be absent from a row and then becomes "" instead of failing the
                // call.
                rs.fourth = iRow.getPropertySafelyAsString("NowSeqNo", "");
                rs.ninth = iRow.getProperty("WaitCount").toString();
                // Overwritten on every row, so lastText ends with the last row's Notice; with no
                // rows it stays empty.
                lastText = iRow.getProperty("Notice").toString();
                records[i] = rs;
            }
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }

    //取得診間的病人清單
    public ThreeFieldRecordA[] getPatientList(String zone, String visitDate, String visitSection, String roomNo, String drCode){
        ThreeFieldRecordA[] records = new ThreeFieldRecordA[0];
        String url = ServiceUrl.M.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
        
        final SoapObject request = new SoapObject("http://tempuri.org/", "GetPatientList");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        
        request.addProperty("Account", ServiceUrl.M.getAccount());
        request.addProperty("Password", ServiceUrl.M.getPassword());
        // VisitType is always sent as O, so only that visit type is listed.
        request.addProperty("VisitType", "O");
        request.addProperty("Zone", zone);
        request.addProperty("VisitDate", visitDate);
        request.addProperty("VisitSection", visitSection);
        request.addProperty("RoomNo", roomNo);
        request.addProperty("DrCode", drCode);
        
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
        
        try{
            androidHttpTransport.call("http://tempuri.org/GetPatientList", envelope);
            final SoapObject response = (SoapObject) envelope.bodyIn;
            SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
            
            if (tableNode.getPropertyCount() == 0) return records;
            
            tableNode = (SoapObject)tableNode.getProperty(0);
            
            int count = 0;
            // No row is filtered, so count always reaches the row count and the copy keeps every
            // row.
            ThreeFieldRecordA[] tmpRecords = new ThreeFieldRecordA[tableNode.getPropertyCount()];
            
            for (int i = 0; i < tableNode.getPropertyCount(); i++){
                ThreeFieldRecordA rs = new ThreeFieldRecordA();
                SoapObject iRow = (SoapObject)tableNode.getProperty(i);
                rs.first = iRow.getProperty("SeqNo").toString();
                rs.second = iRow.getProperty("PtName").toString();
                rs.third = iRow.getProperty("VisitStatus").toString();
                tmpRecords[count] = rs;
                count++;
            }
            records = new ThreeFieldRecordA[count];
            System.arraycopy(tmpRecords, 0, records, 0, count);
            
        }catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }
    
    //取消掛號
    public NamePair cancelRegister(final String zone, final String visitNo){
        // Returned in every case. On a transport failure its fields stay as NamePair sets them,
        // and only errorCode reports the outcome.
        NamePair iTemp = new NamePair();
        
        final String url = ServiceUrl.O.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
        
        final SoapObject request = new SoapObject("http://tempuri.org/", "CancelRegister");
        
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        
        request.addProperty("Account", ServiceUrl.O.getAccount());
        request.addProperty("Password", ServiceUrl.O.getPassword());
        request.addProperty("Zone", zone);
        request.addProperty("VisitNo", visitNo);
        
        soapEnvelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport  = new HttpTransportSE(url);
        
        try{
            androidHttpTransport.call("http://tempuri.org/CancelRegister",soapEnvelope);
            
            String cancelResult = ((SoapObject)soapEnvelope.bodyIn).getProperty("CancelRegisterResult").toString();
            
            // Only the text true, in any letter case, counts as success; any other result sets key
            // N, clears value and sets Err09.
            if (cancelResult.equalsIgnoreCase("true")){
                iTemp.key = "Y"; //取消掛號成功
                
            }else{
                iTemp.key = "N"; //取消掛號失敗
                iTemp.value = "";
                errorCode = "Err09";
            }
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
        return iTemp;
    }

    //取消補掛
    public String cancelRefillingRegister(String visitNo, String visitDate){
        String url = ServiceUrl.R.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final SoapObject request = new SoapObject("http://tempuri.org/", "CancelRefillingRegister");
        
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Only implicitTypes is set on this envelope, without dotNet or the adornment and
        // unknown-property settings used elsewhere.
        soapEnvelope.implicitTypes = true;
        
        request.addProperty("Account","user");
        request.addProperty("Password","YOUR_USER_PASSWORD");
        request.addProperty("VisitNo", visitNo);
        request.addProperty("VisitDate", visitDate);
        
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(url);    
        
        try{
            androidHttpTransport.call("http://tempuri.org/CancelRefillingRegister", soapEnvelope);
            
            // The result text is returned unchanged, so callers interpret it; "" comes back on any
            // failure.
            return ((SoapObject)soapEnvelope.bodyIn).getProperty("CancelRefillingRegisterResult").toString();
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
                         
        return "";
    }
    
    //網路掛號
    public AppendRegisterResult appendRegister(String chartNo, String drNo, String visitDate,
                                               
                                               String visitSection, String divNo, String roomNo,String zone,String company){
        final AppendRegisterResult iTemp = new AppendRegisterResult();
        
        // Stays 0 unless the returned VisitNo parses as an integer.
        int cnt = 0;
        
        String url = ServiceUrl.O.getUrl();
        
        errorCode = "";
        errorMessage="";
        lastText = "";
        
        SoapObject request = new SoapObject("http://tempuri.org/", "AppendRegister");
        
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.avoidExceptionForUnknownProperty = true;
        soapEnvelope.setAddAdornments(false);
        soapEnvelope.implicitTypes = true;
        
        // The fields travel inside a nested RegInfoDSS element rather than as direct properties of
        // the request.
        SoapObject paraRoot = new SoapObject("http://tempuri.org/", "RegInfoDSS");
        // The numeric fields are converted before the try, so a non-numeric chartNo, drNo, divNo
        // or roomNo throws NumberFormatException to the caller. roomNo is trimmed first, so
        // surrounding spaces are tolerated.
        paraRoot.addProperty("ChartNo", Integer.valueOf(chartNo));
        paraRoot.addProperty("DrNo", Integer.valueOf(drNo));
        paraRoot.addProperty("VisitDate", visitDate);
        paraRoot.addProperty("VisitSction", visitSection);
	    paraRoot.addProperty("DivNo", Integer.valueOf(divNo));
        paraRoot.addProperty("RoomNo", Integer.valueOf(roomNo.trim()));
        paraRoot.addProperty("Zone", zone);
        paraRoot.addProperty("Company", company);
        
        request.addSoapObject(paraRoot);
        
        soapEnvelope.setOutputSoapObject(request);
        
        HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
        
        try{
            androidHttpTransport.call("http://tempuri.org/AppendRegister", soapEnvelope);
            
            SoapObject response = (SoapObject) soapEnvelope.bodyIn;
            // The registration outcome is the first child of the reply body, and SeqNo, RoomCode
            // and VisitNo are read from it.
            SoapObject subNumRoot = (SoapObject)response.getProperty(0);
            
            iTemp.regNumber = subNumRoot.getProperty("SeqNo").toString();
            iTemp.roomCode = subNumRoot.getProperty("RoomCode").toString().trim();
            iTemp.regCode = subNumRoot.getProperty("VisitNo").toString();
            // reserved and status are always set to the same fixed text, whatever the reply says.
            iTemp.reserved = "無";            
            iTemp.status = "無";
            
            // A non-numeric VisitNo is caught here and leaves cnt at 0, so it counts as a refusal
            // below rather than as Err02.
            try {
                cnt = Integer.valueOf(subNumRoot.getProperty("VisitNo").toString());
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // A VisitNo of zero or less, or one that did not parse, means the server refused:
            // errorCode becomes ErrUser and ErrorMessage is passed on, while the returned record
            // keeps the fields read above. VisitNo "0" gives ErrUser; "1523" succeeds. If
            // ErrorMessage is missing, the lookup throws and the code becomes Err02.
            if (cnt<=0){
                errorCode = "ErrUser";
                errorMessage = subNumRoot.getProperty("ErrorMessage").toString();
            }       
        }catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
        return iTemp;
    }

    //圖檔清單
    public String[] getHealthPicList(String healthID){

        String url = ServiceUrl.HN.getUrl();
        
        errorCode="";
        errorMessage="";
        lastText="";
        
        String action_name = "GetHealthPicList";
        SoapObject request = new SoapObject("http://tempuri.org/", action_name);
            
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        
        request.addProperty("HealthDir", healthID);
        // PicName is always sent empty for the list call.
        request.addProperty("PicName", "");
        
        envelope.setOutputSoapObject(request);
        
        HttpTransportSE androidHttpTransport  = new HttpTransportSE(url);
            
        try{
            androidHttpTransport.call("http://tempuri.org/"+ action_name, envelope);

            SoapObject request_clone = (SoapObject) envelope.bodyIn;
            String responseText = request_clone.toString();
            // Reads the first reply field from the Name{field=value; } text form; a reply without
            // ';' throws and ends in Err02.
            String tmp = responseText.substring(responseText.indexOf("=")+1,responseText.indexOf(";"));

            // An empty value gives an empty array with no error code.
            if (tmp.length()==0) return new String[0];
            
            // String.split drops trailing empty strings, so "a.jpg,b.jpg," gives two names, while
            // a middle gap as in "a.jpg,,b.jpg" stays as an empty name.
            String[] result = new String[tmp.split(",").length];
           
            int count = 0;
            // split runs again on every pass, and count always ends equal to the piece count, so
            // the final copy keeps every name.
            for (int i=0; i<tmp.split(",").length; i++){
                result[count] = tmp.split(",")[i];
                count++;
            }
            
            String[] returnResult = new String[count];
            System.arraycopy(result, 0, returnResult, 0, count);
            return returnResult;
            
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			errorCode = "Err02";
        }

        return new String[0];
    }

    //查詢報告
    public SerializableRecord[] getExamReports(String chartNo, String startTime, String endTime){

        SoapObject subNumRoot;
        SerializableRecord rs;
        int i;

        String url = ServiceUrl.EX.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final SoapObject request = new SoapObject("http://tempuri.org/", "GetExamReportListToWebService");

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("ChartNo", chartNo);
        request.addProperty("StartTime", startTime);
        request.addProperty("EndTime", endTime);

        envelope.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

        SerializableRecord[] records = new SerializableRecord[0];
        try{
            androidHttpTransport.call("http://tempuri.org/GetExamReportListToWebService", envelope);
            
            SoapObject response = (SoapObject) envelope.bodyIn;
            SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
            
            if (tableNode.getPropertyCount() == 0) return records;
            
            tableNode = (SoapObject)tableNode.getProperty(0);

            int count = 0;
            SerializableRecord[] tmpRecords = new SerializableRecord[tableNode.getPropertyCount()];
            for (i=0; i<tableNode.getPropertyCount(); i++){
                rs = new SerializableRecord();
                subNumRoot = (SoapObject)tableNode.getProperty(i);

                rs.first = subNumRoot.getProperty("TypeName").toString();
                // Both times go through convertReportTime and are shifted by eight hours. One
                // malformed time throws, and because records is assigned only after the loop, the
                // method then returns the empty array with Err02.
                rs.second = convertReportTime(subNumRoot.getProperty("ReportTime").toString());
                rs.third = subNumRoot.getProperty("ReportText").toString();
                rs.fourth = convertReportTime(subNumRoot.getProperty("ExamTime").toString());
                rs.fifth = subNumRoot.getProperty("PlanDesc").toString();
                rs.sixth = subNumRoot.getProperty("ExamUserName").toString();
                
                tmpRecords[count] = rs;
                count++;
            }
            records = new SerializableRecord[count];
            System.arraycopy(tmpRecords, 0, records, 0, count);

        }catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			e.printStackTrace();
        	errorCode = "Err02";
			errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }

    //查詢報告 App版
    public SerializableRecord[] getExamReportsForApp(String chartNo, String startTime, String endTime){

        SoapObject subNumRoot;
        SerializableRecord rs;
        int i;

        String url = ServiceUrl.EX.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final SoapObject request = new SoapObject("http://tempuri.org/", "GetExamReportListToAppService");

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("ChartNo", chartNo);
        request.addProperty("StartTime", startTime);
        request.addProperty("EndTime", endTime);
        // Sent through addPropertyIfValue with non-null values, so both fields are always
        // included.
        request.addPropertyIfValue("UserName", "App");
        request.addPropertyIfValue("PassWord", "YOUR_APP_PASSWORD");
        
        envelope.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

        SerializableRecord[] records = new SerializableRecord[0];
        try{
            androidHttpTransport.call("http://tempuri.org/GetExamReportListToAppService", envelope);
            
            SoapObject response = (SoapObject) envelope.bodyIn;
            SoapObject tableNode = (SoapObject)((SoapObject)response.getProperty(0)).getProperty(1);
            
            if (tableNode.getPropertyCount() == 0) return records;
            
            tableNode = (SoapObject)tableNode.getProperty(0);

            int count = 0;
            SerializableRecord[] tmpRecords = new SerializableRecord[tableNode.getPropertyCount()];
            
            for(i=0; i<tableNode.getPropertyCount(); i++){
                rs = new SerializableRecord();
                subNumRoot = (SoapObject)tableNode.getProperty(i);
                
                //檢查是否有病歷號
                if ("N".equals(subNumRoot.getPropertyAsString("ChartNo"))) {
                	// As soon as any row has ChartNo exactly N, the method returns the empty array
                	// with errorCode N, dropping the rows already read.
                	errorCode = "N";
                	return records;
                }
                
                rs.first = subNumRoot.getProperty("TypeName").toString();
                // The same eight-hour shift and the same all-or-nothing result as in
                // getExamReports.
                rs.second = convertReportTime(subNumRoot.getProperty("ReportTime").toString());
                rs.third = subNumRoot.getProperty("ReportText").toString();
                rs.fourth = convertReportTime(subNumRoot.getProperty("ExamTime").toString());
                rs.fifth = subNumRoot.getProperty("PlanDesc").toString();
                rs.sixth = subNumRoot.getProperty("ExamUserName").toString();
                
                tmpRecords[count] = rs;
                count++;
            }
            records = new SerializableRecord[count];
            System.arraycopy(tmpRecords, 0, records, 0, count);

        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
			e.printStackTrace();
        	errorCode = "Err02";
			errorMessage = "System Error" + "\n" + e.toString();
        }
        return records;
    }

    //變更通訊資料/新建立會員資料
    public String registerPtInfo(String zone, String idNo, String ptName, String sex, String birthDay,
                                 String telArea, String tel1, String tel2, String adrArea, String adrDesc){
        // "0" is also the failure marker: it is returned unchanged when the call fails, and a
        // server result of "0" is flagged Err10.
        String result = "0";
        String areaCode = telArea;
        
        // telArea must not be null, because equalsIgnoreCase runs on it before the try; an empty
        // area code is sent as "0".
        if (areaCode.equalsIgnoreCase("")) areaCode = "0";
        
        String url = ServiceUrl.M.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
			
        final SoapObject request = new SoapObject("http://tempuri.org/", "RegisterdrPtInfo");
        
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.avoidExceptionForUnknownProperty = true;
        soapEnvelope.setAddAdornments(false);
        soapEnvelope.implicitTypes = true;
        // The member fields travel inside a nested PtInfoNEW element.
        final SoapObject paraRoot = new SoapObject("http://tempuri.org/", "PtInfoNEW");
        paraRoot.addProperty("Zone",zone);
        paraRoot.addProperty("IdNo",idNo);
        paraRoot.addProperty("PtName",ptName);
        paraRoot.addProperty("Sex",sex);
        paraRoot.addProperty("BirthDay",birthDay);
        // Sent as the digits typed, so leading zeros stay and no input throws before the call.
        paraRoot.addProperty("TelArea",areaCode);
        paraRoot.addProperty("Tel1",tel1);
        // tel2 must not be null either, and an empty second number is sent as "0".
        paraRoot.addProperty("Tel2",tel2.equals("") ? "0" : tel2);
        paraRoot.addProperty("AdrArea",adrArea);
        paraRoot.addProperty("AdrDesc",adrDesc);
        
        request.addSoapObject(paraRoot);
        
        soapEnvelope.setOutputSoapObject(request);
		
        HttpTransportSE androidHttpTransport = new HttpTransportSE(url);    
		
        try{
	        androidHttpTransport.call("http://tempuri.org/RegisterdrPtInfo",soapEnvelope);
	        
	        result = ((SoapObject)soapEnvelope.bodyIn).getProperty("RegisterdrPtInfoResult").toString();
	        
	        // A server result of "0" sets Err10, but the "0" itself is still returned.
	        if (result.equalsIgnoreCase("0")){
	            errorCode = "Err10";
	        }
	        
        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }

        return result;
    }
	
    //補掛
    public String appendRefill(String zone, String idNo, String birthDay, String refillNo, String noteDay){

        String result = "";
        String url = ServiceUrl.R.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final SoapObject request = new SoapObject("http://tempuri.org/", "RefillingAppendRegister");
        
        request.addProperty("Account","user");
        request.addProperty("Password","YOUR_USER_PASSWORD");
        
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.implicitTypes = true;
        // The refill fields travel inside a nested RegInfoRefill element, and VisitNo is always
        // sent as 0.
        final SoapObject paraRoot = new SoapObject("http://tempuri.org/", "RegInfoRefill");
        paraRoot.addProperty("Zone", zone);
        paraRoot.addProperty("IdNo", idNo);
        paraRoot.addProperty("BirthDay", birthDay);
        paraRoot.addProperty("RefillNo", refillNo);
        // noteDay is sent under the name RefillDate.
        paraRoot.addProperty("RefillDate", noteDay);
        paraRoot.addProperty("VisitNo", 0);
        
        request.addSoapObject(paraRoot);
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(url);    
        
        try{
            
            androidHttpTransport.call("http://tempuri.org/RefillingAppendRegister", soapEnvelope);
            
            // Any server answer, whatever its text, leaves errorCode empty; only transport or
            // parsing failures set it, and those return "".
            result = ((SoapObject)soapEnvelope.bodyIn).getProperty("RefillingAppendRegisterResult").toString();            

        }catch (SocketTimeoutException e){
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        }catch (Exception e){
        	e.printStackTrace();
            errorCode = "Err02";
        	errorMessage = "System Error" + "\n" + e.toString();
        }
                         
        return result;
    }
}
