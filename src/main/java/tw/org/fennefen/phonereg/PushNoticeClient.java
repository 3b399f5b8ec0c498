/*
 * Calls a JSON push-notice web service: sendPushNotice posts a device registration with an item
 * list, and queryPushItems fetches a list of push items. Each public call first runs resetState,
 * resolves the endpoint through convertReportTime, sends the pairs through sendRequest with an
 * IntegrityKey header from HashUtils.md5WithSalt, and hands the trimmed reply to parseResult. The
 * outcome lives in instance fields, successFlag and message here plus errorCode, errorMessage and
 * lastText from PhoneRegService, so callers read them after one call and before the next.
 */
package tw.org.fennefen.phonereg;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.fennefen.phonereg.M21.beans.ContactRecord;

public class PushNoticeClient extends PhoneRegService {
	private final int timeoutMillis = 30000;
	private String postMethod = "POST";
	private String getMethod = "GET";
	private String putMethod = "PUT";
	/**
	 * Becomes "Y" only after a reply whose isSuccess is "Y"; resetState sets it back to "N".
	 */
	protected String successFlag = "N";
	protected String message = "";

	private enum Environment2 {
		TEST {
			@Override
			public String buildUrl(String t) {
				// The test base can be overridden with the pushnotice.url system property; the
				// relative path is appended as is, so the base must end with a slash.
				return System.getProperty("pushnotice.url", "http://203.0.113.10/PushService/") + t;
			}
		},
		RELEASE {
			@Override
			public String buildUrl(String t) {
				return "http://203.0.113.10/PushService/" + t;
			}
		};

		public abstract String buildUrl(String t);
	}

	/**
	 * Nothing in this class changes it, so convertReportTime always returns the TEST URL.
	 */
	private static boolean useTestEnv = true;

	private static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int i = 0;
		while ((i = is.read(buffer)) != -1) {
			bo.write(buffer, 0, i);
		}
		is.close();
		// toString decodes the bytes with the platform default charset.
		String result = bo.toString();
		bo.close();
		return result;
	}
	
	/**
	 * Returns the body for HTTP 200 and an empty string for any other status or failure; failures
	 * also set errorCode (Err03 for a timeout, Err02 otherwise) and errorMessage. An empty result
	 * then makes parseResult report Err02 with "Json Exception".
	 */
	private String sendRequest(String url, List<android.support.v4.util.Pair<String, String>> params, String method, boolean checkIntegrityKey){
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String result = "";
		try {
			URL requestUrl = new URL(url);
			String strOutput = "";
			
			// set url based on method
			if(method.equals(postMethod) || method.equals(putMethod)){ // POST, PUT
				strOutput = buildJsonBody(params);
			} else { // GET
				strOutput = buildQueryString(params);
				// GET carries the pairs in the URL, e.g. ("a","x y") and ("b","1") give
				// url?a=x+y&b=1; with no pairs the URL still ends in "?".
				requestUrl = new URL(url + "?" + strOutput);
			}
			HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
			urlConnection.setRequestMethod(method);	
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			urlConnection.setReadTimeout(timeoutMillis);
			urlConnection.setConnectTimeout(timeoutMillis);
			
			// The key hashes exactly the string that is sent, the JSON body for POST and PUT or
			// the query string for GET, with the boolean argument differing between the two.
			if(checkIntegrityKey){
				if(method.equals(postMethod) || method.equals(putMethod))urlConnection.setRequestProperty("IntegrityKey",HashUtils.md5WithSalt(strOutput,false));
				else urlConnection.setRequestProperty("IntegrityKey", HashUtils.md5WithSalt(strOutput,true));
			}
	
			// set post or put data (only sent together with the integrity key)
			if(checkIntegrityKey && (method.equals(postMethod) ||method.equals(putMethod))){						
				// This block runs only when checkIntegrityKey is set, so a POST or PUT without it
				// goes out with no body.
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true); 
				outputStream = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(strOutput);
				writer.flush();
				writer.close();
				outputStream.close();
			}
			
			// get result
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = urlConnection.getInputStream();
				result = readStream(inputStream);
			} else {
				 Log.i("Error Tag", "Error" + responseCode);
			}

		} catch (SocketTimeoutException e) {
			// Called when you do not receive results from Server in a specific
			// time period
			e.printStackTrace();
			errorCode = "Err03";
			errorMessage = e.toString();
		} catch (MalformedURLException e) {
			// Called if URL is not specified correctly
			e.printStackTrace();
			errorCode = "Err02";
			errorMessage = e.toString();
		} catch (IOException e) {
			// Called if an I/O error
			e.printStackTrace();
			errorCode = "Err02";
			errorMessage = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = "Err02";
			errorMessage = e.toString();
		} finally {
			closeQuietly(inputStream, outputStream);
		}
		return result;
	}
	
	private String buildQueryString(List<android.support.v4.util.Pair<String, String>> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (android.support.v4.util.Pair<String, String> pair : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}
		return result.toString();
	}
	
	/**
	 * Returns the resultList array only when parseData is true and isSuccess is "Y", otherwise
	 * null. Unparsable text gives Err02, isSuccess other than "Y" gives ErrUser with the server
	 * message, an empty resultList gives Err08 while successFlag stays "Y", and a missing key
	 * gives Err02.
	 */
	private JSONArray parseResult(String result, boolean parseData){
		JSONObject jsonObj = null;
		JSONArray resultArray = null;
		try {
			jsonObj = new JSONObject(result);
		} catch (JSONException e) {
			errorCode = "Err02";
			errorMessage = "Json Exception";
			e.printStackTrace();
			return null;
		}
		try {
			if (jsonObj.getString("isSuccess").equals("Y")){
				this.successFlag = "Y";
				this.message = jsonObj.getString("message").toString();
				
				if(parseData){
					// getString returns the array's JSON text, which is parsed again into a
					// JSONArray.
					JSONArray jsonarray = new JSONArray(jsonObj.getString("resultList"));
					resultArray = jsonarray;
					if(resultArray.length() == 0){
						errorCode = "Err08";
						errorMessage = jsonObj.getString("message").toString();
					}
				}
			}else {
				errorCode = "ErrUser";
				errorMessage = jsonObj.getString("message").toString();	
			}
		} catch (Exception e) {
			errorCode = "Err02";
			errorMessage = "Json Exception";					
		}
		return resultArray;	
	}
	
	/**
	 * Each stream is closed in its own try, so a failure closing the first still lets the second
	 * close.
	 */
	private static void closeQuietly(InputStream in, OutputStream out) {
		try {
			if(in != null)in.close();
		} catch (IOException e) {
            e.printStackTrace();
		}
		try {
			if(out != null) out.close();
		} catch (IOException e) {
            e.printStackTrace();
		}
	}
	
	/**
	 * Values that parse as JSON, such as an itemList holding "[...]", are embedded as arrays
	 * rather than quoted strings; other values go in as plain strings, and a pair whose put throws
	 * is left out of the body.
	 */
	private String buildJsonBody(List<android.support.v4.util.Pair<String, String>> params){
		JSONObject jsonResult = new JSONObject();
		for (android.support.v4.util.Pair<String, String> pair : params) {
			boolean isJson = isJson(pair.second);
			try {
				if (isJson) jsonResult.put(pair.first, new JSONArray(pair.second));
				else jsonResult.put(pair.first, pair.second);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonResult.toString();
	}
	
	private void resetState(){
		errorCode = "";
		errorMessage = "";
		lastText = "";
		
		this.successFlag = "N";
		this.message = "";
	}
	
	/**
	 * Builds the release URL, then replaces it with the test URL while useTestEnv is true.
	 */
	private String convertReportTime(String targetUrl)
	{
		String url = Environment2.RELEASE.buildUrl(targetUrl);		
		if(useTestEnv)url = Environment2.TEST.buildUrl(targetUrl);		
		return url;
	}
	
	/**
	 * True when the text parses as a JSON object or array, e.g. "[1,2]" gives true and "A" gives
	 * false.
	 */
	private boolean isJson(String text){

	    try {
	        new JSONObject(text);
	    } catch (JSONException ex) {
	        try {
	            new JSONArray(text);
	        } catch (JSONException ex1) {
	            return false;
	        }
	    }
	    return true;
	}

	public boolean sendPushNotice(String idNumber, String idType, String birthDay, String eqptType, String eqptToken, String itemList) {
		resetState();
		String subUrl = "api/ManPushNotice";
		String url = convertReportTime(subUrl);
		List<android.support.v4.util.Pair<String, String>> params = new ArrayList<android.support.v4.util.Pair<String, String>>();
		params.add(new android.support.v4.util.Pair<String, String>("idNumber", idNumber));
		params.add(new android.support.v4.util.Pair<String, String>("idType", idType));
		params.add(new android.support.v4.util.Pair<String, String>("birthday", birthDay));
		// eqptOS is always sent as "A".
		params.add(new android.support.v4.util.Pair<String, String>("eqptOS", "A"));
		params.add(new android.support.v4.util.Pair<String, String>("eqptToken", eqptToken));
		params.add(new android.support.v4.util.Pair<String, String>("itemList", itemList));

		Log.v(" params ", params.toString());
		String result = sendRequest(url, params, postMethod, true);
		result = result.trim();	       
		parseResult(result, false);
		if(successFlag.equals("Y"))return true;

		return false;
	}
	
	public List<ContactRecord> queryPushItems(String idNumber, String idType, String birthDay){
		resetState();
		String subUrl = "api/ManPushNotice";
		String url = convertReportTime(subUrl);		
		List<android.support.v4.util.Pair<String, String>> params = new ArrayList<android.support.v4.util.Pair<String, String>>();
		
		// The three identity pairs are sent only when all are non-null; otherwise the GET goes out
		// with no parameters.
		if(idNumber != null && idType != null && birthDay != null){
			params.add(new android.support.v4.util.Pair<String, String>("idNumber", idNumber));
			params.add(new android.support.v4.util.Pair<String, String>("idType", idType));
			params.add(new android.support.v4.util.Pair<String, String>("birthday", birthDay));
		}		
		Log.v(" params ", params.toString());
		String result = sendRequest(url, params, getMethod, true);
		result = result.trim();
		JSONArray resultArray = parseResult(result, true);
		if(resultArray != null && resultArray.length() > 0)
		{
			try {
				// The items sit inside the first resultList entry as itemList text, which replaces
				// resultArray when it parses.
				String temp = resultArray.get(0).toString();
				JSONObject jsonObj = new JSONObject(temp);
				JSONArray jsonarray = new JSONArray(jsonObj.getString("itemList"));
				resultArray = jsonarray;
			} catch (JSONException e) {
				errorCode = "Err02";
				errorMessage = "Json Exception";
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		List<ContactRecord> pushItems = null;
		// Each item maps itemCode, name and isPush to first, second and third of a ContactRecord,
		// and an item missing a key is skipped. With no items the method returns null rather than
		// an empty list.
		if (resultArray != null && resultArray.length() > 0) {
			pushItems = new ArrayList<ContactRecord>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					JSONObject obj = resultArray.getJSONObject(i);
					ContactRecord data = new ContactRecord();
					data.setFirst(obj.getString("itemCode"));
					data.setSecond(obj.getString("name"));
					data.setThird(obj.getString("isPush"));
					pushItems.add(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return pushItems;
	}
}
