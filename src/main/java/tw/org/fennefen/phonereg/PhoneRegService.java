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
import org.b.a.j;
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

public class PhoneRegService {
	public static String lastZone;
	
	public String errorCode;
	public String errorMessage;
	public String lastText;
		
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

    	public abstract String getUrl();
		public abstract String getAccount();
		public abstract String getPassword();
	}


	//將報告時間加 8 小時並轉為 yyyy/MM/dd HH:mm:ss
	private String convertReportTime(String reportTime) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf(reportTime.substring(0, 4)));
		cal.set(Calendar.MONTH, Integer.valueOf(reportTime.substring(5, 7)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(reportTime.substring(8, 10)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(reportTime.substring(11, 13)));
		cal.set(Calendar.MINUTE, Integer.valueOf(reportTime.substring(14, 16)));
		cal.set(Calendar.SECOND, Integer.valueOf(reportTime.substring(17, 19)));
		cal.add(Calendar.HOUR_OF_DAY, 8);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    return formatter.format(cal.getTime());
	}
	
	//查詢補掛記錄
	public ArrayList<RecordSixA> searchRefilling(String zone, String idNo, String birthDay){
		ArrayList<RecordSixA> list = new ArrayList<RecordSixA>();

		final j request = new j("http://tempuri.org/", "SearchRefilling");
		String url = ServiceUrl.R.getUrl();
		
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		request.c("Account", "user");
		request.c("Password", "YOUR_USER_PASSWORD");
		
		final j paraRoot = new j("http://tempuri.org/", "SearchRefill");
		paraRoot.c("Zone", zone);
		paraRoot.c("IdNo", idNo);
		paraRoot.c("BirthDay", birthDay);

		paraRoot.c("RefillNo", "0");
		paraRoot.c("RefillDate", "2999-12-31");
		paraRoot.c("VisitNo", 0);
		
		paraRoot.c("ChartNom",0);
		
		request.a(paraRoot);
		
		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.m = true;
        envelope.a(false);
        envelope.o = true;
		
		envelope.a(request);
		
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
        
        try{
        	androidHttpTransport.a("http://tempuri.org/SearchRefilling", envelope);
        	final j response = (j) envelope.a;

        	j tableNode = (j)((j)response.a_(0)).a_(1);
        	j rowNode = (j)tableNode.a_(0);

        	for (int i=0; i<rowNode.b(); i++){

        		j iTable = (j)rowNode.a_(i);
        		
        		RecordSixA record = new RecordSixA();
        		
        		record.first = iTable.c("VisitNo").toString();
        		record.second = iTable.c("Drcode").toString();
        		record.third = iTable.c("DrName").toString();
        		record.fourth = iTable.c("RoomName").toString();
        		record.fifth = iTable.c("VisitDate").toString();
        		record.sixth = iTable.c("Cancel").toString();        		        		
        		
        		list.add(record);
        	}

        }catch (SocketTimeoutException e){
        	errorCode = "Err03";
        	errorMessage = "System Error" + "\n" + e.toString();
		}catch (Exception e){
			e.printStackTrace();
    		errorCode = "Err08";
    		errorMessage = "System Error" + "\n" + e.toString();
        }
        
        return list;
	}
	
	//健康新知目錄
	public RecordFiveA[] getHealthRoot(){
		final j request = new j("http://tempuri.org/", "GetHealthRoot");
		String url = ServiceUrl.HN.getUrl();
		
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.p = true;
		
		envelope.a(request);
		
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);        
        
        try{
        	androidHttpTransport.a("http://tempuri.org/GetHealthRoot", envelope);
        	final j response = (j) envelope.a;
        	
        	j tableNode = (j)((j)response.a_(0)).a_(1);
        	
        	if (tableNode.b() ==0) return null;
        	
        	j rowNode = (j)tableNode.a_(0);
        	
        	RecordFiveA[] rtnRecords = new RecordFiveA[rowNode.b()];
        	int count = 0;

        	for (int i=0; i<rowNode.b(); i++){
        		RecordFiveA iRecords = new RecordFiveA();
        		j iTable = (j)rowNode.a_(i);
        		iRecords.first = iTable.c("HealthID").toString();
        		iRecords.second = iTable.c("HealthPreID").toString();
        		iRecords.third = iTable.c("HealthName").toString();
        		iRecords.fourth = iTable.c("HealthDir").toString();
        		iRecords.fifth = iTable.c("HealthSort").toString();
        		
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
		final j request = new j("http://tempuri.org/", "GetHealthList");
		String url = ServiceUrl.HN.getUrl();
		
        errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.p = true;
		
		request.c("HealthID", healthID);
		envelope.a(request);
		
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);        
        
        try{
        	androidHttpTransport.a("http://tempuri.org/GetHealthList", envelope);
        	final j response = (j) envelope.a;
        	
        	j tableNode = (j)((j)response.a_(0)).a_(1);
        	
        	if (tableNode.b() ==0) return null;
        	
        	j rowNode = (j)tableNode.a_(0);
        	
        	RecordFiveA[] rtnRecords = new RecordFiveA[rowNode.b()];
        	int count = 0;

        	for (int i=0; i<rowNode.b(); i++){
        		RecordFiveA iRecords = new RecordFiveA();
        		j iTable = (j)rowNode.a_(i);
        		iRecords.first = iTable.c("HealthID").toString();
        		iRecords.second = iTable.c("HealthPreID").toString();
        		iRecords.third = iTable.c("HealthName").toString();
        		iRecords.fourth = iTable.c("HealthDir").toString();
        		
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
	    int result = 99;
	    boolean validUser = false;
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";

	    final j request = new j("http://tempuri.org/", "GetPatientInfoByIdNo");
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;
	    request.c("Account",ServiceUrl.O.getAccount());
	    request.c("Password",ServiceUrl.O.getPassword());
	    request.c("IdNo",idNo);
	    
	    soapEnvelope.a(request);
	    org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
	    
	    try{
	        androidHttpTransport.a("http://tempuri.org/GetPatientInfoByIdNo", soapEnvelope);
	        j response = (j) soapEnvelope.a;
	        
	        j tableNode = (j)((j)response.a_(0)).a_(1);
	        
	        if (tableNode.b() == 0) return new AuthResult("","",1,"");
	        
          j rowNode = (j)tableNode.a_(0);

          for (int i=0; i<rowNode.b(); i++){
	          j iTable = (j)rowNode.a_(i);

            birthDay = iTable.c("BirthDay").toString();

            chartNo = iTable.c("ChartNo").toString();
            ptName = iTable.c("PtName").toString();
              
            String checkString = iTable.c("Password").toString();
              
            if (verifyMode == 1){
              if (birthDay.length() > 10) birthDay = RegUtils.stripNonDigits(birthDay.substring(0, 10));
              validUser = birthDay.equals(RegUtils.stripNonDigits(verifyText));
            }else if (verifyMode == 2){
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
	    
	    AuthResult authResult = new AuthResult(chartNo, ptName, result, birthDay);
	    return authResult;
	}
	
	//取得醫療院所的主分科
	public PhoneRecordA[] getMajorDivisions(String Zone, String RegType){
	    String url = ServiceUrl.O.getUrl();
	    PhoneRecordA[] records = new PhoneRecordA[0];
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    final j request = new j("http://tempuri.org/", "GetMajorDiv");
	    
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;
	    
	    request.c("Account", ServiceUrl.O.getAccount());
	    request.c("Password", ServiceUrl.O.getPassword());
	    request.c("Zone", Zone);
	    request.c("RegType", RegType);
	    
	    soapEnvelope.a(request);
	    org.b.b.b_2 transport = new org.b.b.b_2(url);        
	    
	    try{
	        transport.a("http://tempuri.org/GetMajorDiv", soapEnvelope);
	        
	        j response = (j) soapEnvelope.a;
	        j tableNode = (j)((j)((j)response.a_(0)).a_(1)).a_(0);
	        
	        records = new PhoneRecordA[tableNode.b()];
	        
          for(int i = 0; i < tableNode.b(); i++) {
	          //分科清單
	          j iTable = (j)tableNode.a_(i);
            PhoneRecordA iTemp = new PhoneRecordA();
            iTemp.key = iTable.c("DivNo").toString();
            iTemp.value = iTable.c("DivCode").toString();
            iTemp.note = iTable.c("DivName").toString();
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
	    
	    j request = new j("http://tempuri.org/", "GetSubDiv");
	    
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;
	    
	    request.c("Account", ServiceUrl.O.getAccount());
	    request.c("Password", ServiceUrl.O.getPassword());
	    request.c("Zone", zone);
	    request.c("DivNo", divNo);
	    
	    soapEnvelope.a(request);
	    org.b.b.b_2 transport = new org.b.b.b_2(url);
	    
	    try{
	        transport.a("http://tempuri.org/GetSubDiv", soapEnvelope);
	        
	        j response = (j) soapEnvelope.a;
	        j tableNode = (j)((j)((j)response.a_(0)).a_(1)).a_(0);
	        
            if (tableNode.b()>1) {
                records = new PhoneRecordB[tableNode.b()];
                for(int i = 0; i < tableNode.b(); i++) {
                    j iTable = (j)tableNode.a_(i);
                    PhoneRecordB iTemp = new PhoneRecordB();
                    iTemp.key = iTable.c("DivNo").toString();
                    iTemp.value = iTable.c("DivCode").toString();
                    iTemp.note = iTable.c("DivName").toString();
                    records[i] = iTemp;
                }
            }else{ //只有一筆次分科
                records = new PhoneRecordB[1];
                j iTable = (j)tableNode.a_(0);
	          PhoneRecordB iTemp = new PhoneRecordB();
	          iTemp.key = iTable.c("DivNo").toString();
	          iTemp.value = iTable.c("DivCode").toString();
	          iTemp.note = iTable.c("DivName").toString();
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
	    String url = ServiceUrl.M.getUrl();
	    TwoFieldRecordB[] records = new TwoFieldRecordB[0];
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    j request = new j("http://tempuri.org/", "GetOpdRoomSetByZone");
	    
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;
	    
	    request.c("Account", ServiceUrl.M.getAccount());
	    request.c("Password", ServiceUrl.M.getPassword());
	    request.c("Zone", zone);
	    soapEnvelope.a(request);
	    org.b.b.b_2 transport = new org.b.b.b_2(url);
	    
	    try{
	        transport.a("http://tempuri.org/GetOpdRoomSetByZone", soapEnvelope);
	        
	        j response = (j) soapEnvelope.a;
	        j tableNode = (j)((j)response.a_(0)).a_(1);
	        
	        if (tableNode.b() == 0) return records;
	        
	        tableNode = (j)tableNode.a_(0);
	        
          int count = 0;
          TwoFieldRecordB[] rtnRecords = new TwoFieldRecordB[tableNode.b()];
          
          for(int i = 0; i < tableNode.b(); i++) {
	          j iTable = (j)tableNode.a_(i);
            
            if ("anyType{}".equals(iTable.c("Name").toString())) continue;
            
            TwoFieldRecordB iTemp = new TwoFieldRecordB();
            iTemp.first = iTable.c("No").toString();
            iTemp.second = iTable.c("Name").toString();
            rtnRecords[count] = iTemp;
            count++;
	      }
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
        
        String action_name = "GetHealthPic";
        j request = new j("http://tempuri.org/", action_name);

        org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;

        request.c("HealthDir", healthID);
        request.c("PicName", healthName);

        envelope.a(request);

        org.b.b.b_2 transport = new org.b.b.b_2(url);

        try {
            transport.a("http://tempuri.org/" + action_name, envelope);
            j request_clone = (j) envelope.a;
            String responseText = request_clone.toString();
            String tmp = responseText.substring(responseText.indexOf("=") + 1, responseText.indexOf(";"));

            if (tmp.length() == 0) return rtnFilename;

            rtnFilename = tmp;
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error" + "\n" + e.toString();
        } catch (Exception e) {
            errorCode = "Err02";
        }

        return rtnFilename;
    }

    //依分科取得看診日班別清單
    public ScheduleSlot[] getAppScheduleByDiv(String zone, String startDate, String endDate, String divNo){
        ScheduleSlot[] records = new ScheduleSlot[0];
        j subNumRoot;
        int i;
        String url = ServiceUrl.O.getUrl();
            
        errorCode = "";
        errorMessage = "";
        lastText = "";
            
        final j request = new j("http://tempuri.org/", "GetAppSchedule");
            
        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;
            
        request.c("Account",ServiceUrl.O.getAccount());
        request.c("Password",ServiceUrl.O.getPassword());
        request.c("Zone",zone);
        request.c("StartDate",startDate);
        request.c("EndDate",endDate);
        request.c("DivNo",Integer.valueOf(divNo));

        envelope.a(request);
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
            
        try{
            androidHttpTransport.a("http://tempuri.org/GetAppSchedule", envelope);
            final j response = (j) envelope.a;
            final j resultNode = (j)((j)response.a_(0)).a_(1);
                
            if (resultNode.b() == 0) return records;
            
            final j tableNode = (j)resultNode.a_(0);
                
            records = new ScheduleSlot[tableNode.b()];
            for (i=0; i<tableNode.b(); i++){
                ScheduleSlot rs = new ScheduleSlot();
                subNumRoot = (j)tableNode.a_(i);
                rs.opdDate = subNumRoot.c("VisitDate").toString();
                rs.opdTimeId = subNumRoot.c("VisitSction").toString();

                rs.divNo = divNo;
                rs.doctorId = subNumRoot.c("NewDrNo").toString();
                rs.doctorCName = subNumRoot.c("NewDrName").toString();
                rs.ptCount = subNumRoot.b("PtCount","");

                rs.status = subNumRoot.c("NewVisitMark").toString();

                rs.overRegTime = subNumRoot.c("IsOverRegTime").toString();
                rs.registerFlag = ("true".equalsIgnoreCase(rs.overRegTime))?"N":"Y";
                
                if (subNumRoot.c("NewVisitMark").toString().equalsIgnoreCase("1")){
                    rs.subDoctorId = subNumRoot.c("NewDrNo").toString();
                    rs.substituteDrName = subNumRoot.c("NewDrName").toString();
                }else{
                    rs.subDoctorId = "";
                    rs.substituteDrName = "";
                }
                
                rs.roomCode = subNumRoot.c("RoomCode").toString().trim();
                rs.roomId = subNumRoot.c("RoomNo").toString();
                rs.roomCName = subNumRoot.c("RoomName").toString();
                
                rs.memo = "";
                rs.availableFlag = (subNumRoot.c("NewVisitMark").toString().equalsIgnoreCase("4"))?"N":"Y";
                
                String s = subNumRoot.c("IsPrivate").toString();
                if ("true".equals(s)) rs.appointmentClinic = true;
                
                rs.fullFlag = "N";
                if (subNumRoot.c("AbleCnt").toString().equalsIgnoreCase("0")) {
                    rs.fullFlag = "Y";
                }
                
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
        
        final j request = new j("http://tempuri.org/", "GetAppSchedule");
        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;
        
        request.c("Account",ServiceUrl.O.getAccount());
        request.c("Password",ServiceUrl.O.getPassword());
        request.c("Zone",zone);
        request.c("StartDate",startDate);
        request.c("EndDate",endDate);
        request.c("DivNo",Integer.valueOf(divNo));

        envelope.a(request);
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
        try{
            androidHttpTransport.a("http://tempuri.org/GetAppSchedule", envelope);
            final j response = (j) envelope.a;
            final j resultNode = (j)((j)response.a_(0)).a_(1);
            
            if (resultNode.b() == 0) return records;
            
            final j tableNode = (j)resultNode.a_(0);
            
            records = new SingleValueRecord[tableNode.b()];
            String[] dates = new String[records.length];
            for (int i=0; i<tableNode.b(); i++){
                dates[i] = ((j)tableNode.a_(i)).c("VisitDate").toString();
            }
            Arrays.sort(dates);
            
            //去除重複的日期
            int count = 0;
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
        
        final j request = new j("http://tempuri.org/", "GetVisitScheduleDtByDrNo");
        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;
        
        request.c("Account",ServiceUrl.O.getAccount());
        request.c("Password",ServiceUrl.O.getPassword());
        request.c("Zone",zone);
        request.c("DrNo",Integer.valueOf(drNo));

        envelope.a(request);
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
        try{
            androidHttpTransport.a("http://tempuri.org/GetVisitScheduleDtByDrNo", envelope);
            final j response = (j) envelope.a;
            final j resultNode = (j)((j)response.a_(0)).a_(1);
            
            if (resultNode.b() == 0) return records;
            
            final j tableNode = (j)resultNode.a_(0);
            
            records = new ScheduleSlot[tableNode.b()];
            for (int i=0; i<tableNode.b(); i++){
                ScheduleSlot rs = new ScheduleSlot();
                j subNumRoot = (j)tableNode.a_(i);
                rs.roomId = subNumRoot.c("RoomNo").toString();
                rs.divNo = subNumRoot.c("DivNo").toString();
                rs.doctorId = drNo;
                
                if ("true".equals(subNumRoot.c("IsPrivate").toString())) rs.appointmentClinic = true;
                
                rs.opdTimeId = subNumRoot.c("VisitSction").toString();
                rs.opdDate = subNumRoot.c("VisitDate").toString();
                rs.status = subNumRoot.c("NewVisitMark").toString();
                
                if (subNumRoot.c("NewVisitMark").toString().equalsIgnoreCase("1")){
                    rs.subDoctorId = subNumRoot.c("NewDrNo").toString();
                    rs.substituteDrName = subNumRoot.c("NewDrName").toString();
                }else{
                    rs.subDoctorId = "";
                    rs.substituteDrName = "";
                }
                
                rs.roomCode = subNumRoot.c("RoomCode").toString().trim();
                rs.roomCName = subNumRoot.c("RoomName").toString();
                rs.divName = subNumRoot.c("DivName").toString();
                rs.doctorCName = subNumRoot.c("DrName").toString();
                
                rs.fullFlag = "N";
                if (subNumRoot.c("AbleCnt").toString().equalsIgnoreCase("0")) {
                    rs.fullFlag = "Y";
                }
                rs.availableFlag = (subNumRoot.c("NewVisitMark").toString().equalsIgnoreCase("4"))?"N":"Y";
                rs.memo = "";
                rs.stopFlag = "N";
                rs.registerFlag = ("true".equalsIgnoreCase(subNumRoot.c("IsOverRegTime").toString()))?"N":"Y";
                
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
		RecordFiveC[] records = getEmptyMedicineList(zone, newsID, "");
		if (records.length == 0) {
			if (errorCode.equals("")) errorCode = "Err06";
			return new RecordFiveC();
		}
		return records[0];
	}
  
	//最新消息清單; newsID 空白時為全部
	public RecordFiveC[] getEmptyMedicineList(String zone, String newsID, String drugType){
		RecordFiveC[] records = new RecordFiveC[0];
		String url = ServiceUrl.O.getUrl();

		errorCode = "";
		errorMessage = "";
		lastText = "";

		final j request = new j("http://tempuri.org/", "GetNewsList");
		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.p = true;

		request.c("Account", ServiceUrl.O.getAccount());
		request.c("Password", ServiceUrl.O.getPassword());
		request.c("Zone", zone);
		request.c("NewsID", newsID);

		envelope.a(request);
		final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
		try{
			androidHttpTransport.a("http://tempuri.org/GetNewsList", envelope);
			j tableNode = (j)((j)((j) envelope.a).a_(0)).a_(1);
			if (tableNode.b() == 0) return records;

			tableNode = (j)tableNode.a_(0);
			records = new RecordFiveC[tableNode.b()];
			for (int i = 0; i < tableNode.b(); i++){
				j iRow = (j)tableNode.a_(i);
				RecordFiveC rs = new RecordFiveC();
				rs.first = iRow.c("NewsID").toString();
				rs.second = iRow.c("Title").toString();
				rs.third = iRow.b("Content", "");
				rs.fourth = iRow.c("NewsDate").toString();
				rs.fifth = iRow.b("URL", "");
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
		List<ItemRecord> records = null;
		
		final j request = new j("http://tempuri.org/", "GetWPEdu");
		String url = ServiceUrl.O.getUrl();
		
		errorCode = "";
        errorMessage = "";
        lastText = "";
		
		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.p = true;
		
		request.c("Account", ServiceUrl.O.getAccount());
		request.c("Password", ServiceUrl.O.getPassword());
        
		envelope.a(request);
		final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
		
		try{
			androidHttpTransport.a("http://tempuri.org/GetWPEdu", envelope);
	
			final j response = (j) envelope.a;
			j tableNode = (j)((j)response.a_(0)).a_(1);
			if (tableNode.b()==0) return null;
			
			j rowNode = (j)tableNode.a_(0);
			records = new ArrayList<ItemRecord>();
			
			for (int i=0; i<rowNode.b(); i++){
	            ItemRecord rs = new ItemRecord();
	            j iTable = (j)rowNode.a_(i);
	            rs.title = iTable.c("Title").toString();
	            rs.date = iTable.c("Date").toString();
	            rs.link = iTable.c("URL").toString();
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
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        
        TwoFieldRecordB[] records = new TwoFieldRecordB[13];
        TwoFieldRecordB rs = new TwoFieldRecordB();
        rs.first = sd.format(c.getTime());
        c.add(Calendar.DATE, 7);
        rs.second = sd.format(c.getTime());
        records[0] = rs;
        
        for (int i=1; i<records.length; i++) {        
            rs = new TwoFieldRecordB();
        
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
	    String url = ServiceUrl.M.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	    
	    final j request = new j("http://tempuri.org/", "WSGetDrCode");
	    
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;

	    request.c("Account", ServiceUrl.M.getAccount());
	    request.c("Password", ServiceUrl.M.getPassword());
	    request.c("EmpNo", empNo);

	    soapEnvelope.a(request);
	    org.b.b.b_2 transport = new org.b.b.b_2(url);
	    try{
	        transport.a("http://tempuri.org/WSGetDrCode", soapEnvelope);

	        String responseText = ((j) soapEnvelope.a).toString();
	        return responseText.substring(responseText.indexOf("=") + 1, responseText.indexOf(";"));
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
	
	//查詢藥品
	public RecordFiveB[] searchMedicine(String keyWord){
	    String encodedKeyWord;
	    try {
	        encodedKeyWord = URLEncoder.encode(String.valueOf(keyWord), "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        encodedKeyWord = String.valueOf(keyWord);
	    }
	    String url = "http://med.cgh.org.tw/unit/branch/Pharmacy/pharm/identify-app.asp?keyword="+encodedKeyWord;
	    RecordFiveB[] records = new RecordFiveB[0];

	    errorCode = "";
	    errorMessage = "";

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
	        JasonUrl = EntityUtils.toString(response.getEntity());
	    }catch (ParseException e) {
	        errorCode = "Err02";
	        return records;
	    }catch (Exception e) {
	        errorCode = "Err02";
	        return records;
	    }

	    JasonUrl = JasonUrl.trim();
	    try {
	        JSONObject jObject = new JSONObject(JasonUrl);
	        String isSuccess = jObject.getString("isSuccess");
	        if (isSuccess.equals("Y")) {
	            String resultList = jObject.getString("resultList");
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
	        errorCode = "Err05";
	        errorMessage = "Jason Exception" + "\n" + JasonUrl;
	    }   

	    return records;
	}

	
	//檢驗報告查詢, 回傳內容為Text格式
	public String getLabReportText(String chartNo, String startDate, String endDate){
	    final j request = new j("http://tempuri.org/", "GetLabReportTextToWebService");
	    String url = ServiceUrl.EX.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	        
	    final org.b.a.l envelope = new org.b.a.l(110);
	    envelope.p = true;

	    request.c("ChartNo", chartNo);
	    request.c("StartTime", startDate);
	    request.c("EndTime", endDate);
	    
	    envelope.a(request);
	    final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
	    
	    String responseText;
	    String readText="";
	    boolean temp;

	    try {
	        androidHttpTransport.a( "http://tempuri.org/GetLabReportTextToWebService" , envelope);

	        j request_clone = (j) envelope.a;

	        responseText = request_clone.toString();        
	        readText = responseText.substring(responseText.indexOf("=")+1,responseText.indexOf(";"));

	        temp = readText.equalsIgnoreCase("");
	    }catch (SocketTimeoutException e) {
	        errorCode = "Err03";
	        errorMessage = "System Error" + "\n" + e.toString();
	        return "";
	    }catch (Exception e) {
	        errorCode = "Err02";
	        return "";
	    }   
	    
	    if(temp || readText==null) return "";
	    return readText;
	}
	
	//檢驗報告查詢 App版, 回傳內容為Text格式
	public String getLabReportTextForApp(String chartNo, String startDate, String endDate){
	    final j request = new j("http://tempuri.org/", "GetLabReportTextToAppService");
	    String url = ServiceUrl.EX.getUrl();
	    
	    errorCode = "";
	    errorMessage = "";
	    lastText = "";
	        
	    final org.b.a.l envelope = new org.b.a.l(110);
	    envelope.p = true;

	    request.c("ChartNo", chartNo);
	    request.c("StartTime", startDate);
	    request.c("EndTime", endDate);
	    request.d("UserName", "App");
	    request.d("PassWord", "YOUR_APP_PASSWORD");

	    envelope.a(request);
	    final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
	    
	    String responseText;
	    String readText="";
	    boolean temp;

	    try {
	        androidHttpTransport.a("http://tempuri.org/GetLabReportTextToAppService", envelope);

	        j request_clone = (j) envelope.a;

	        responseText = request_clone.toString();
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
	    
	    final j request = new j("http://tempuri.org/", "GetViewStatusMark");
	    
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;

	    request.c("Account", ServiceUrl.O.getAccount());
	    request.c("Password", ServiceUrl.O.getPassword());
	    request.c("VisitZone", zone);
	    request.c("VisitDate", visitDate);
	    request.c("VisitSection", section);
	    request.c("RoomNo", roomNo);

	    soapEnvelope.a(request);
	    org.b.b.b_2 transport = new org.b.b.b_2(url);
	    try{
	        transport.a("http://tempuri.org/GetViewStatusMark", soapEnvelope);

	        j request_clone = (j) soapEnvelope.a;
	        return request_clone.c("GetViewStatusMarkResult").toString();    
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
	    
	    j request = new j("http://tempuri.org/", "GetNowSeqNo");
	    
	    org.b.a.l soapEnvelope = new org.b.a.l(110);
	    soapEnvelope.p = true;
	    
	    request.c("Account", ServiceUrl.M.getAccount());
	    request.c("Password", ServiceUrl.M.getPassword());
	    request.c("VisitDate1", date1);
	    request.c("VisitDate2", date2);
	    request.c("RoomNo", roomNo);
	    request.c("VisitSction", visitSection);
	    
	    soapEnvelope.a(request);
	    org.b.b.b_2 transport = new org.b.b.b_2(url);
	    try{
			transport.a("http://tempuri.org/GetNowSeqNo", soapEnvelope);
			j response = (j) soapEnvelope.a;
			records = new ExtendedRecord[1];
			ExtendedRecord rs = new ExtendedRecord();
			
			rs.fourth = response.c("GetNowSeqNoResult").toString();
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
		
		final j request = new j("http://tempuri.org/", "GetOutPatientList");
		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.p = true;
	  
		request.c("Account", ServiceUrl.O.getAccount());
		request.c("Password", ServiceUrl.O.getPassword());
		request.c("ChartNo", chartNo);
		request.c("Zone", zone);
		request.c("ToDay", today);
	    
	    envelope.a(request);
	    final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
	    
		try{
			androidHttpTransport.a("http://tempuri.org/GetOutPatientList", envelope);
			final j response = (j) envelope.a;
			j tableNode = (j)((j)response.a_(0)).a_(1);
			
			if (tableNode.b() == 0) return records;
			
			tableNode = (j)tableNode.a_(0);
			
			int count = 0;
			OutPatient[] tmpRecords = new OutPatient[tableNode.b()];
			
			for (int i = 0; i < tableNode.b(); i++){
			    OutPatient rs = new OutPatient();
			    j iRow = (j)tableNode.a_(i);
			    
			    //濾除VisitStatus=D之資料
			    rs.visitStatus = iRow.c("VisitStatus").toString();
			    if (rs.visitStatus.equalsIgnoreCase("D")) continue;
			    
			    rs.hospital = iRow.c("VisitZone").toString();
			    rs.deptCode = iRow.c("DivNo").toString();
			    rs.divName = iRow.c("DivName").toString();
			    rs.opdDate = iRow.c("VisitDate").toString();
			    rs.opdTimeId = iRow.c("VisitSction").toString();
			    rs.roomName = iRow.c("RoomName").toString();
			    rs.roomCode = iRow.c("RoomCode").toString().trim();
			    rs.roomId = iRow.c("RoomNo").toString();
			    rs.doctorId = iRow.c("DrNo").toString();
			    rs.doctorName = iRow.c("DrName").toString();
			    rs.regNumber = iRow.c("SeqNo").toString();
			    rs.memo = "";
			    rs.calledNumber = "";
			    rs.roomLocation = "";
			    rs.accountNo = "";
			    // 尚未看診(VisitStatus=0)者才可取消
			    rs.canCancel = rs.visitStatus.equals("0") ? "Y" : "N";
				
			    rs.chartNo = iRow.c("ChartNo").toString();
			    
			    rs.regCode = iRow.c("VisitNo").toString();
			    
			    tmpRecords[count] = rs;
	            count++;
			}
			records = new OutPatient[count];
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

        final j request = new j("http://tempuri.org/", "GetPatientOpdProgress");
        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;

        request.c("Account", ServiceUrl.M.getAccount());
        request.c("Password", ServiceUrl.M.getPassword());
        request.c("Zone", zone);
        request.c("IdNo", idNo);
        request.c("BirthDay", birthDay);
        request.c("PtPassword", ptPassword);

        envelope.a(request);
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
        try{
            androidHttpTransport.a("http://tempuri.org/GetPatientOpdProgress", envelope);
            j tableNode = (j)((j)((j) envelope.a).a_(0)).a_(1);
            if (tableNode.b() == 0) return records;

            tableNode = (j)tableNode.a_(0);
            records = new ExtendedRecord[tableNode.b()];
            for (int i = 0; i < tableNode.b(); i++){
                j iRow = (j)tableNode.a_(i);
                ExtendedRecord rs = new ExtendedRecord();
                rs.note = iRow.c("DivName").toString();
                rs.sixth = iRow.c("NoonName").toString();
                rs.seventh = iRow.c("RoomName").toString();
                rs.fifth = iRow.c("DrName").toString();
                rs.eighth = iRow.c("SeqNo").toString();
                rs.fourth = iRow.b("NowSeqNo", "");
                rs.ninth = iRow.c("WaitCount").toString();
                lastText = iRow.c("Notice").toString();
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
        
        final j request = new j("http://tempuri.org/", "GetPatientList");
        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;
        
        request.c("Account", ServiceUrl.M.getAccount());
        request.c("Password", ServiceUrl.M.getPassword());
        request.c("VisitType", "O");
        request.c("Zone", zone);
        request.c("VisitDate", visitDate);
        request.c("VisitSection", visitSection);
        request.c("RoomNo", roomNo);
        request.c("DrCode", drCode);
        
        envelope.a(request);
        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
        
        try{
            androidHttpTransport.a("http://tempuri.org/GetPatientList", envelope);
            final j response = (j) envelope.a;
            j tableNode = (j)((j)response.a_(0)).a_(1);
            
            if (tableNode.b() == 0) return records;
            
            tableNode = (j)tableNode.a_(0);
            
            int count = 0;
            ThreeFieldRecordA[] tmpRecords = new ThreeFieldRecordA[tableNode.b()];
            
            for (int i = 0; i < tableNode.b(); i++){
                ThreeFieldRecordA rs = new ThreeFieldRecordA();
                j iRow = (j)tableNode.a_(i);
                rs.first = iRow.c("SeqNo").toString();
                rs.second = iRow.c("PtName").toString();
                rs.third = iRow.c("VisitStatus").toString();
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
        NamePair iTemp = new NamePair();
        
        final String url = ServiceUrl.O.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
        
        final j request = new j("http://tempuri.org/", "CancelRegister");
        
        org.b.a.l soapEnvelope = new org.b.a.l(110);
        soapEnvelope.p = true;
        
        request.c("Account", ServiceUrl.O.getAccount());
        request.c("Password", ServiceUrl.O.getPassword());
        request.c("Zone", zone);
        request.c("VisitNo", visitNo);
        
        soapEnvelope.a(request);
        org.b.b.b_2 androidHttpTransport  = new org.b.b.b_2(url);
        
        try{
            androidHttpTransport.a("http://tempuri.org/CancelRegister",soapEnvelope);
            
            String cancelResult = ((j)soapEnvelope.a).c("CancelRegisterResult").toString();
            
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

        final j request = new j("http://tempuri.org/", "CancelRefillingRegister");
        
        org.b.a.l soapEnvelope = new org.b.a.l(110);
        soapEnvelope.o = true;
        
        request.c("Account","user");
        request.c("Password","YOUR_USER_PASSWORD");
        request.c("VisitNo", visitNo);
        request.c("VisitDate", visitDate);
        
        soapEnvelope.a(request);

        org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);    
        
        try{
            androidHttpTransport.a("http://tempuri.org/CancelRefillingRegister", soapEnvelope);
            
            return ((j)soapEnvelope.a).c("CancelRefillingRegisterResult").toString();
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
        
        int cnt = 0;
        
        String url = ServiceUrl.O.getUrl();
        
        errorCode = "";
        errorMessage="";
        lastText = "";
        
        j request = new j("http://tempuri.org/", "AppendRegister");
        
        org.b.a.l soapEnvelope = new org.b.a.l(110);
        soapEnvelope.m = true;
        soapEnvelope.a(false);
        soapEnvelope.o = true;
        
        j paraRoot = new j("http://tempuri.org/", "RegInfoDSS");
        paraRoot.c("ChartNo", Integer.valueOf(chartNo));
        paraRoot.c("DrNo", Integer.valueOf(drNo));
        paraRoot.c("VisitDate", visitDate);
        paraRoot.c("VisitSction", visitSection);
	    paraRoot.c("DivNo", Integer.valueOf(divNo));
        paraRoot.c("RoomNo", Integer.valueOf(roomNo.trim()));
        paraRoot.c("Zone", zone);
        paraRoot.c("Company", company);
        
        request.a(paraRoot);
        
        soapEnvelope.a(request);
        
        org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);
        
        try{
            androidHttpTransport.a("http://tempuri.org/AppendRegister", soapEnvelope);
            
            j response = (j) soapEnvelope.a;
            j subNumRoot = (j)response.a_(0);
            
            iTemp.regNumber = subNumRoot.c("SeqNo").toString();
            iTemp.roomCode = subNumRoot.c("RoomCode").toString().trim();
            iTemp.regCode = subNumRoot.c("VisitNo").toString();
            iTemp.reserved = "無";            
            iTemp.status = "無";
            
            try {
                cnt = Integer.valueOf(subNumRoot.c("VisitNo").toString());
            }
            catch (Exception e){
                e.printStackTrace();
            }
            if (cnt<=0){
                errorCode = "ErrUser";
                errorMessage = subNumRoot.c("ErrorMessage").toString();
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
        j request = new j("http://tempuri.org/", action_name);
            
        org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;
        
        request.c("HealthDir", healthID);
        request.c("PicName", "");
        
        envelope.a(request);
        
        org.b.b.b_2 androidHttpTransport  = new org.b.b.b_2(url);
            
        try{
            androidHttpTransport.a("http://tempuri.org/"+ action_name, envelope);

            j request_clone = (j) envelope.a;
            String responseText = request_clone.toString();
            String tmp = responseText.substring(responseText.indexOf("=")+1,responseText.indexOf(";"));

            if (tmp.length()==0) return new String[0];
            
            String[] result = new String[tmp.split(",").length];
           
            int count = 0;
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

        j subNumRoot;
        SerializableRecord rs;
        int i;

        String url = ServiceUrl.EX.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final j request = new j("http://tempuri.org/", "GetExamReportListToWebService");

        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;

        request.c("ChartNo", chartNo);
        request.c("StartTime", startTime);
        request.c("EndTime", endTime);

        envelope.a(request);

        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);

        SerializableRecord[] records = new SerializableRecord[0];
        try{
            androidHttpTransport.a("http://tempuri.org/GetExamReportListToWebService", envelope);
            
            j response = (j) envelope.a;
            j tableNode = (j)((j)response.a_(0)).a_(1);
            
            if (tableNode.b() == 0) return records;
            
            tableNode = (j)tableNode.a_(0);

            int count = 0;
            SerializableRecord[] tmpRecords = new SerializableRecord[tableNode.b()];
            for (i=0; i<tableNode.b(); i++){
                rs = new SerializableRecord();
                subNumRoot = (j)tableNode.a_(i);

                rs.first = subNumRoot.c("TypeName").toString();
                rs.second = convertReportTime(subNumRoot.c("ReportTime").toString());
                rs.third = subNumRoot.c("ReportText").toString();
                rs.fourth = convertReportTime(subNumRoot.c("ExamTime").toString());
                rs.fifth = subNumRoot.c("PlanDesc").toString();
                rs.sixth = subNumRoot.c("ExamUserName").toString();
                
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

        j subNumRoot;
        SerializableRecord rs;
        int i;

        String url = ServiceUrl.EX.getUrl();

        errorCode = "";
        errorMessage = "";
        lastText = "";

        final j request = new j("http://tempuri.org/", "GetExamReportListToAppService");

        final org.b.a.l envelope = new org.b.a.l(110);
        envelope.p = true;

        request.c("ChartNo", chartNo);
        request.c("StartTime", startTime);
        request.c("EndTime", endTime);
        request.d("UserName", "App");
        request.d("PassWord", "YOUR_APP_PASSWORD");
        
        envelope.a(request);

        final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);

        SerializableRecord[] records = new SerializableRecord[0];
        try{
            androidHttpTransport.a("http://tempuri.org/GetExamReportListToAppService", envelope);
            
            j response = (j) envelope.a;
            j tableNode = (j)((j)response.a_(0)).a_(1);
            
            if (tableNode.b() == 0) return records;
            
            tableNode = (j)tableNode.a_(0);

            int count = 0;
            SerializableRecord[] tmpRecords = new SerializableRecord[tableNode.b()];
            
            for(i=0; i<tableNode.b(); i++){
                rs = new SerializableRecord();
                subNumRoot = (j)tableNode.a_(i);
                
                //檢查是否有病歷號
                if ("N".equals(subNumRoot.d("ChartNo"))) {
                	errorCode = "N";
                	return records;
                }
                
                rs.first = subNumRoot.c("TypeName").toString();
                rs.second = convertReportTime(subNumRoot.c("ReportTime").toString());
                rs.third = subNumRoot.c("ReportText").toString();
                rs.fourth = convertReportTime(subNumRoot.c("ExamTime").toString());
                rs.fifth = subNumRoot.c("PlanDesc").toString();
                rs.sixth = subNumRoot.c("ExamUserName").toString();
                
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
        String result = "0";
        String number1 = telArea;
        
        if (number1.equalsIgnoreCase("")) number1 = "0";
        
        String url = ServiceUrl.M.getUrl();
        
        errorCode = "";
        errorMessage = "";
        lastText = "";
			
        final j request = new j("http://tempuri.org/", "RegisterdrPtInfo");
        
        org.b.a.l soapEnvelope = new org.b.a.l(110);
        soapEnvelope.m = true;
        soapEnvelope.a(false);
        soapEnvelope.o = true;
        final j paraRoot = new j("http://tempuri.org/", "PtInfoNEW");
        paraRoot.c("Zone",zone);
        paraRoot.c("IdNo",idNo);
        paraRoot.c("PtName",ptName);
        paraRoot.c("Sex",sex);
        paraRoot.c("BirthDay",birthDay);
        // Sent as the digits typed, so leading zeros stay and no input throws before the call.
        paraRoot.c("TelArea",number1);
        paraRoot.c("Tel1",tel1);
        paraRoot.c("Tel2",tel2.equals("") ? "0" : tel2);
        paraRoot.c("AdrArea",adrArea);
        paraRoot.c("AdrDesc",adrDesc);
        
        request.a(paraRoot);
        
        soapEnvelope.a(request);
		
        org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);    
		
        try{
	        androidHttpTransport.a("http://tempuri.org/RegisterdrPtInfo",soapEnvelope);
	        
	        result = ((j)soapEnvelope.a).c("RegisterdrPtInfoResult").toString();
	        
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

        final j request = new j("http://tempuri.org/", "RefillingAppendRegister");
        
        request.c("Account","user");
        request.c("Password","YOUR_USER_PASSWORD");
        
        org.b.a.l soapEnvelope = new org.b.a.l(110);
        soapEnvelope.o = true;
        final j paraRoot = new j("http://tempuri.org/", "RegInfoRefill");
        paraRoot.c("Zone", zone);
        paraRoot.c("IdNo", idNo);
        paraRoot.c("BirthDay", birthDay);
        paraRoot.c("RefillNo", refillNo);
        paraRoot.c("RefillDate", noteDay);
        paraRoot.c("VisitNo", 0);
        
        request.a(paraRoot);
        soapEnvelope.a(request);

        org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);    
        
        try{
            
            androidHttpTransport.a("http://tempuri.org/RefillingAppendRegister", soapEnvelope);
            
            result = ((j)soapEnvelope.a).c("RefillingAppendRegisterResult").toString();            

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
