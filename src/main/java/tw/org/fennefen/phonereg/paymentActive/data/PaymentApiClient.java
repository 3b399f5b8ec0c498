/*
 * Calls a set of JSON web-service endpoints under one fixed base URL and turns their replies into
 * record objects. Each instance method follows the same path: it clears the shared errorCode and
 * errorMessage fields, hashes its inputs with HexDigest.hashString into an authKey, gets a client
 * from createHttpClient, and sends the parameters. Payment sends them as a GET query string and
 * the other methods send a POST with a JSON body. It then parses a reply whose isSuccess field is
 * "Y" on success and whose resultList holds the data. Failures are reported in two ways: the three
 * single-record methods put them in the returned record, and the four array methods put them in
 * errorCode and errorMessage.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

import android.net.Uri;
import android.util.Log;

import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no connection state between calls; a new HttpClient is built inside every request method,
 * so only the two error fields carry over from one call to the next.
 */
public class PaymentApiClient {
    /**
     * Shared by every array-returning method and cleared at the start of each instance method, so
     * a caller must read these on the same instance right after the call and before starting
     * another one. Values seen here are "", Err02, Err03, Err06 and ErrUser.
     */
    public String errorCode;
    public String errorMessage;

    /**
     * Returns the same base URL for any argument, and each caller appends an endpoint path such as
     * /Authenticate. The argument must not be null, since equals is called on it; every caller
     * passes "".
     */
    private static String getServiceUrl(String version) {
        if (version.equals("")) {
        }
        return "https://payment.example/services/bank2.asmx";
    }

    /**
     * Builds a client that uses a thread-safe connection manager, a 30 second connect timeout,
     * HTTP/1.1 and UTF-8, with https routed through TlsSocketFactory. If any step throws, it
     * returns a default client built without these settings, and the exception is not reported.
     */
    public static HttpClient createHttpClient() {
        try {
            // Setup SSL Socket Factory
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before use or later calls on it throw KeyStoreException;
            // loading with null input creates an empty store.
            trustStore.load(null, null);

            SSLSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            // 30000 ms, that is 30 seconds, is applied only to setting up the connection; no
            // socket read timeout is set here.
            int t = 30000;
            HttpConnectionParams.setConnectionTimeout(params, t);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            // Maps each URL scheme to its socket factory and default port, so plain http goes to
            // 80 and https goes through sf on 443.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Reached when key store setup or the socket factory throws; callers cannot tell they
            // received this client instead of the configured one.
            return new DefaultHttpClient();
        }
    }

    /**
     * Returns a record in every case and never throws. status is "Y" when the server accepts, "N"
     * when it answers with isSuccess other than "Y", and "" when the request or the parsing fails.
     * On "Y", confirmId and amount are taken from the first resultList entry's eqptNo and
     * memberID.
     */
    public ConfirmRecord authenticate(String hospitalID,
                                      String nhCode,
                                      String mobile,
                                      String chartNo,
                                      String details,
                                      String os,
                                      String mode,
                                      String deviceNo,
                                      String lang,
                                      String flag) {
        // Concatenating with "" turns a null ID into the text "null" instead of throwing, and the
        // same text is used both in the hash and in the request body.
        hospitalID = "" + hospitalID;
        ConfirmRecord item = new ConfirmRecord();
        // Only cleared here; this method reports its outcome through the returned record's status
        // and message.
        errorCode = "";
        errorMessage = "";
        String url = PaymentApiClient.getServiceUrl("") + "/Authenticate";
        // The key is a hash of the inputs joined in this exact order with no separator. flag is
        // left out, so reordering or adding parameters here changes every key sent.
        String authKey = HexDigest.hashString(hospitalID + nhCode + mobile + chartNo + details + os + mode + deviceNo + lang);
        // The first five characters decide the client; the base URL starts with "https", so
        // createHttpClient is always used. A URL shorter than five characters would throw here,
        // outside the try.
        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        try {
            HttpPost post = new HttpPost(url);
            json.put("hospitalID", hospitalID);
            json.put("countryNo", nhCode);
            json.put("phoneNum", mobile);
            json.put("chartNo", chartNo);
            json.put("details", details);
            json.put("phoneOS", os);
            json.put("phoneModel", mode);
            json.put("phoneID", deviceNo);
            json.put("language", lang);
            json.put("flag", flag);
            json.put("authKey", authKey);

            // The JSON text becomes the body, and the content type header tells the service to
            // read it as JSON.
            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);
            HttpResponse response = client.execute(post);
            String jString = EntityUtils.toString(response.getEntity());

            JSONObject jObject = new JSONObject(jString);
            // getString throws if isSuccess is absent, and that sends control to the generic
            // handler, which sets status to "".
            if (jObject.getString("isSuccess").equals("Y")) {
                String temp = jObject.getString("resultList");
                // resultList is read as text and parsed again as an array. An empty array makes
                // getJSONObject(0) throw, so a "Y" reply with no rows ends with status "" and the
                // fixed error message.
                JSONArray jarray = new JSONArray(temp);
                JSONObject c = jarray.getJSONObject(0);
                item.status = "Y";
                item.confirmId = c.getString("eqptNo");
                item.amount = c.getString("memberID");
            } else {
                item.status = "N";
            }
            // Read after status is set, so a reply with isSuccess "Y" but no message field still
            // throws and ends with status "" instead of "Y".
            item.message = jObject.getString("message");

        } catch (ConnectTimeoutException ee) {
            item.status = "";
            item.message = "連線逾時\n請檢查網路設定或稍後再試";

        } catch (ClientProtocolException e1) {
            item.status = "";
            item.message = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";

        } catch (ParseException e2) {
            item.status = "";
            item.message = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";

        } catch (Exception e) {
            item.status = "";
            item.message = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";

        }
        return item;
    }

    /**
     * Network and parsing are split into two try blocks, so the caller can tell them apart by
     * amount: a transport failure returns amount "", while a parse failure puts the fixed error
     * text in amount. receiptNo is "" on every path.
     */
    public ReceiptRecord getBankByHospital(String hospitalID, String branchCode, String lang, String flag) {
        hospitalID = "" + hospitalID;
        ReceiptRecord bankInfo = new ReceiptRecord();
        errorCode = "";
        errorMessage = "";
        String url = PaymentApiClient.getServiceUrl("") + "/GetBankByHospital";
        // Hashes only hospitalID, branchCode and lang in that order; flag is sent but not hashed.
        String authKey = HexDigest.hashString(hospitalID + branchCode + lang);
        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        String jString;
        try {
            HttpPost post = new HttpPost(url);
            json.put("hospitalID", hospitalID);
            json.put("bankNo", branchCode);
            json.put("language", lang);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);
            HttpResponse response = client.execute(post);

            jString = EntityUtils.toString(response.getEntity());
        } catch (ConnectTimeoutException ee) {
            bankInfo.receiptNo = "";
            bankInfo.amount = "";
            return bankInfo;
        } catch (ClientProtocolException e1) {
            bankInfo.receiptNo = "";
            bankInfo.amount = "";
            return bankInfo;
        } catch (ParseException e2) {
            bankInfo.receiptNo = "";
            bankInfo.amount = "";
            return bankInfo;
        } catch (Exception e) {
            bankInfo.receiptNo = "";
            bankInfo.amount = "";
            return bankInfo;
        }

        // jString is assigned on every path that reaches this point, because each catch above
        // returns.
        try {
            JSONObject jObject = new JSONObject(jString);

            if (jObject.getString("isSuccess").equals("Y")) {
                String temp = jObject.getString("resultList");
                JSONArray jarray = new JSONArray(temp);
                JSONObject c = jarray.getJSONObject(0);
                // The first result's bankNo, bankNa and bankFee are stored in payDate, bankCode
                // and flag. When these are filled, the call succeeded, since receiptNo stays empty
                // either way.
                bankInfo.receiptNo = "";
                bankInfo.payDate = c.getString("bankNo");
                bankInfo.bankCode = c.getString("bankNa");
                bankInfo.flag = c.getString("bankFee");
            } else {
                bankInfo.receiptNo = "";
            }
            // The server message is stored in amount on both success and rejection; a missing
            // message field falls through to the catch below.
            bankInfo.amount = jObject.getString("message");
        } catch (Exception e) {
            bankInfo.receiptNo = "";
            bankInfo.amount = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
        }
        return bankInfo;
    }

    /**
     * Returns key "Y" or "N" from the server's verdict and value as its message. A transport
     * failure gives empty key and value, and a parse failure gives key "" with the fixed error
     * text.
     */
    public PairRecord completeAuthenticate(String hospitalID, String nhCode, String sn, String checksum, String lang, String flag) {
        hospitalID = "" + hospitalID;
        PairRecord item = new PairRecord();
        errorCode = "";
        errorMessage = "";
        String url = PaymentApiClient.getServiceUrl("") + "/CompleteAuthenticate";
        // Sends sn and nhCode as eqptNo and memberID, the same field names authenticate reads from
        // its response; flag is not hashed.
        String authKey = HexDigest.hashString(hospitalID + nhCode + sn + checksum + lang);
        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        String jString;
        try {
            HttpPost post = new HttpPost(url);
            json.put("hospitalID", hospitalID);
            json.put("memberID", nhCode);
            json.put("eqptNo", sn);
            json.put("certifyCode", checksum);
            json.put("language", lang);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);
            HttpResponse response = client.execute(post);
            jString = EntityUtils.toString(response.getEntity());
        } catch (ConnectTimeoutException ee) {
            item.key = "";
            item.value = "";
            return item;
        } catch (ClientProtocolException e1) {
            item.key = "";
            item.value = "";
            return item;
        } catch (ParseException e2) {
            item.key = "";
            item.value = "";
            return item;
        } catch (Exception e) {
            item.key = "";
            item.value = "";
            return item;
        }

        // Read first, so a reply with isSuccess but no message field still ends with key reset to
        // "".
        try {
            JSONObject j = new JSONObject(jString);
            if (j.getString("isSuccess").equals("Y")) {
                item.key = "Y";
            } else {
                item.key = "N";
            }
            item.value = j.getString("message");
        } catch (Exception e) {
            item.key = "";
            item.value = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
        }
        return item;
    }

    /**
     * Returns one LoginRecord per bank, with userId set from bankNo and password from bankName. An
     * empty array comes back on any failure, with the reason in errorCode and errorMessage.
     */
    public LoginRecord[] getBankList(String hospitalID, String lang, String flag) {
        errorCode = "";
        errorMessage = "";
        String url = PaymentApiClient.getServiceUrl("") + "/GetBankList";
        hospitalID = "" + hospitalID;
        // Starting from an empty array means every early return hands back a non-null result of
        // length zero.
        LoginRecord[] bankList = new LoginRecord[0];
        String authKey = HexDigest.hashString(hospitalID + lang);
        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }
        JSONObject json = new JSONObject();

        String jString;
        try {
            HttpPost post = new HttpPost(url);
            json.put("hospitalID", hospitalID);
            json.put("language", lang);
            json.put("authKey", authKey);
            json.put("flag", flag);
            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);

            HttpResponse response = client.execute(post);
            jString = EntityUtils.toString(response.getEntity());
        } catch (ConnectTimeoutException ee) {
            // Only the timeout case fills errorMessage; the Err02 branches below leave it as "".
            errorCode = "Err03";
            errorMessage = "System Error\n" + ee.toString();
            return bankList;
        } catch (ClientProtocolException e1) {
            // ClientProtocolException signals an HTTP protocol error; it is handled the same way
            // as any other non-timeout failure.
            errorCode = "Err02";
            return bankList;
        } catch (ParseException e2) {
            errorCode = "Err02";
            return bankList;
        } catch (Exception e) {
            errorCode = "Err02";
            return bankList;
        }

        try {
            // Removes every backslash, including ones inside ordinary values, then drops a quote
            // that sits just before { or just after }. This turns an object sent as escaped text
            // into a nested object. For example, "data":"{\"a\":\"1\"}" becomes "data":{"a":"1"}.
            String tmp = jString.replace("\\", "");
            tmp = tmp.replace("\"{", "{");
            tmp = tmp.replace("}\"", "}");
            JSONObject j = new JSONObject(tmp);

            if (j.getString("isSuccess").equals("Y")) {
                String temp = j.getString("resultList");
                JSONArray jarray = new JSONArray(temp);
                // The array is assigned before the loop. If entry i fails to parse, the returned
                // array keeps entries 0 to i-1, has null slots from i on, and errorCode is set to
                // Err02.
                bankList = new LoginRecord[jarray.length()];
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject c = jarray.getJSONObject(i);
                    LoginRecord mm = new LoginRecord();
                    mm.userId = c.getString("bankNo");
                    mm.password = c.getString("bankName");
                    bankList[i] = mm;
                }
            } else {
                // Err06 marks a reply the server itself rejected, and its message is passed
                // through unchanged.
                errorCode = "Err06";
                errorMessage = j.getString("message");
            }
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }
        return bankList;
    }

    /**
     * Looks up payment items by ID number, birthday, barcode, transaction number and status, with
     * the parameter names mapped onto the service's field names. It returns an empty array on
     * failure, with the error in errorCode and errorMessage.
     */
    public PayInfo[] getPayInfo(String hospitalID, String nhCode, String sn, String barcodeNo, String tradeCode, String status, String lang, String flag) {
        errorCode = "";
        errorMessage = "";
        hospitalID = "" + hospitalID;
        String url = PaymentApiClient.getServiceUrl("") + "/GetPayInfo2";
        // Hashes seven inputs in this order; flag is excluded, as in the other methods.
        String authKey = HexDigest.hashString(hospitalID + nhCode + sn + barcodeNo + tradeCode + status + lang);
        PayInfo[] payInfos = new PayInfo[0];

        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }
        JSONObject json = new JSONObject();
        String jString;
        try {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("idNum", nhCode);
            json.put("birthday", sn);
            json.put("barcodeNo", barcodeNo);
            json.put("transNo", tradeCode);
            json.put("payStatus", status);
            json.put("language", lang);
            json.put("authKey", authKey);
            json.put("flag", flag);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);
            HttpResponse response = client.execute(post);
            jString = EntityUtils.toString(response.getEntity());
        } catch (ConnectTimeoutException ee) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + ee.toString();
            return payInfos;
        } catch (ClientProtocolException e1) {
            errorCode = "Err02";
            return payInfos;
        } catch (ParseException e2) {
            errorCode = "Err02";
            return payInfos;
        } catch (Exception e) {
            errorCode = "Err02";
            return payInfos;
        }

        try {
            String tmp = jString.replace("\\", "");
            tmp = tmp.replace("\"{", "{");
            tmp = tmp.replace("}\"", "}");
            JSONObject j = new JSONObject(tmp);
            // optString returns "" instead of throwing when isSuccess is missing, so the log line
            // itself cannot cause the Err02 path.
            Log.d("GetPayInfo2 ", j.optString("isSuccess"));

            if (j.getString("isSuccess").equals("Y")) {
                String temp = j.getString("resultList");
                JSONArray jarray = new JSONArray(temp);
                // Every listed field must be present in each entry. getString throws on a missing
                // key, which leaves later slots null and sets Err02.
                payInfos = new PayInfo[jarray.length()];
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject c = jarray.getJSONObject(i);
                    PayInfo mm = new PayInfo();
                    mm.clinicNo = c.getString("clinicNo");
                    mm.opdDate = c.getString("opdDate");
                    mm.opdTimeName = c.getString("opdTimeName");
                    mm.deptName = c.getString("deptName");
                    mm.doctorName = c.getString("doctorName");
                    mm.amount = c.getString("amount");
                    mm.chartNo = c.getString("chartNo");
                    mm.patientName = c.getString("patientName");
                    mm.idNumber = c.getString("idNum");
                    mm.birthday = c.getString("birthday");
                    // lockYN and lockDecription are copied into abnormalFlag and the item's own
                    // errorMessage, which is separate from the client's errorMessage field.
                    mm.abnormalFlag = c.getString("lockYN");
                    mm.receiveMedicineNo = c.getString("receiveMedicineNo");
                    mm.feesDate = c.getString("feesDate");
                    mm.feeeDate = c.getString("feeeDate");
                    mm.errorMessage = c.getString("lockDecription");
                    mm.transNo = c.getString("transNo");
                    mm.transTime = c.getString("transTime");
                    payInfos[i] = mm;
                }
            } else {
                errorCode = "Err06";
                errorMessage = j.getString("message");
            }
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }
        return payInfos;
    }

    /**
     * Unlike the other methods, a server rejection comes back as a one-element array whose payNo
     * is "N", not through errorCode. An empty array means the request or the parsing failed. On
     * success, each element has payNo "Y".
     */
    public PaymentDetail[] payment(String hospitalID, String paySource, String payList, String extraQuery, String payTotal, String payMedia, String phone_No, String sn, String bankNo, String payNo, String language, String flag) {

        // Applied GET
        PaymentDetail[] payInfos = new PaymentDetail[0];
        errorCode = "";
        errorMessage = "";
        hospitalID = "" + hospitalID;
        String url = PaymentApiClient.getServiceUrl("") + "/Payment";

        // Eleven inputs are hashed in this order, and flag is again left out. extraQuery is both
        // hashed and sent under the name bankFee.
        String authKey = HexDigest.hashString(hospitalID + paySource + payList + extraQuery + payTotal + payMedia + phone_No + sn + bankNo + payNo + language);

        // Each value is percent-encoded so a character such as & or = inside a value cannot split
        // the query. For example, "A&B" is sent as "A%26B". A null value would produce null from
        // Uri.encode and appear as the text "null".
        url += "?hospitalID=" + Uri.encode(hospitalID)
                + "&paySource=" + Uri.encode(paySource)
                + "&payList=" + Uri.encode(payList)
                + "&bankFee=" + Uri.encode(extraQuery)
                + "&totalAmt=" + Uri.encode(payTotal)
                + "&PayMedia=" + Uri.encode(payMedia)
                + "&phoneNum=" + Uri.encode(phone_No)
                + "&idNum=" + Uri.encode(sn)
                + "&outBank=" + Uri.encode(bankNo)
                + "&outAccountNo=" + Uri.encode(payNo)
                + "&language=" + Uri.encode(language)
                + "&authKey=" + Uri.encode(authKey)
                + "&flag=" + Uri.encode(flag);

        // The appended query does not change the first five characters, so this still selects the
        // https client.
        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }
        // The GET is built outside the try, so a URL that HttpGet rejects throws to the caller
        // instead of being caught.
        HttpGet get = new HttpGet(url);
        try {
            String jString = "";
            HttpResponse response = client.execute(get);
            // If reading the body fails, jString stays "". The parse below then throws and the
            // outer handler sets errorCode to Err02, while errorMessage keeps any timeout text set
            // here.
            try {
                jString = EntityUtils.toString(response.getEntity());
            } catch (ConnectTimeoutException ee) {
                errorCode = "Err03";
                errorMessage = "System Error\n" + ee.toString();
            } catch (ParseException e2) {
                errorCode = "Err02";
            } catch (Exception e) {
                errorCode = "Err02";
            }

            // This reply is parsed as received, without the backslash and quote cleanup the POST
            // methods apply.
            JSONObject j = new JSONObject(jString);
            if (j.getString("isSuccess").equals("Y")) {
                String temp = j.getString("resultList");
                JSONArray jarray = new JSONArray(temp);
                // Every element gets the same top-level message in amount. Its own bankRc, bankMsg
                // and transNo go into payDate, bankCode and memo.
                payInfos = new PaymentDetail[jarray.length()];
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject cc = jarray.getJSONObject(i);
                    PaymentDetail mm = new PaymentDetail();
                    mm.payNo = "Y";
                    mm.amount = j.getString("message");
                    mm.payDate = cc.getString("bankRc");
                    mm.bankCode = cc.getString("bankMsg");
                    mm.memo = cc.getString("transNo");
                    payInfos[i] = mm;
                }
            } else {
                // A one-slot array carries the rejection: payNo "N" and amount set to the server
                // message, with the other fields left unset.
                payInfos = new PaymentDetail[1];
                PaymentDetail mm = new PaymentDetail();
                mm.payNo = "N";
                mm.amount = j.getString("message");
                payInfos[0] = mm;
            }
        } catch (ConnectTimeoutException ee) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + ee.toString();
        } catch (Exception e) {
            errorCode = "Err02";
        }
        return payInfos;
    }

    /**
     * Returns receipts for a clinic number and status, each with its own nested list of account
     * lines. Transport and parse failures give an empty array with Err03 or Err02. A server
     * rejection is marked ErrUser instead of Err06.
     */
    public ReceiptDetail[] getReceiptList(String hospitalID, String sn, String status, String lang, String flag) {
        errorCode = "";
        errorMessage = "";
        hospitalID = "" + hospitalID;
        String url = PaymentApiClient.getServiceUrl("") + "/GetReceiptList2";
        // Only hospitalID, sn, status and lang are hashed, in that order.
        String authKey = HexDigest.hashString(hospitalID + sn + status + lang);
        ReceiptDetail[] receipts = new ReceiptDetail[0];

        String scheme = url.trim().substring(0, 5);
        HttpClient client;
        if (scheme.equalsIgnoreCase("https")) {
            client = PaymentApiClient.createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }
        JSONObject json = new JSONObject();
        String jString;
        try {
            HttpPost post = new HttpPost(url);
            json.put("hospitalID", hospitalID);
            json.put("clinicNo", sn);
            json.put("payStatus", status);
            json.put("language", lang);
            json.put("authKey", authKey);
            json.put("flag", flag);

            // Post parameters
            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);
            HttpResponse response = client.execute(post);
            jString = EntityUtils.toString(response.getEntity());
        } catch (ConnectTimeoutException ee) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + ee.toString();
            return receipts;
        } catch (ClientProtocolException e1) {
            errorCode = "Err02";
            return receipts;
        } catch (ParseException e2) {
            errorCode = "Err02";
            return receipts;
        } catch (Exception e) {
            errorCode = "Err02";
            return receipts;
        }

        try {
            // Applies the same backslash and quote cleanup as getBankList, so nested objects sent
            // as escaped strings parse as objects.
            String tmp = jString.replace("\\", "");
            tmp = tmp.replace("\"{", "{");
            tmp = tmp.replace("}\"", "}");
            JSONObject j = new JSONObject(tmp);
            if (j.getString("isSuccess").equals("Y")) {
                String temp = j.getString("resultList");
                JSONArray jarray = new JSONArray(temp);
                receipts = new ReceiptDetail[jarray.length()];
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject cc = jarray.getJSONObject(i);

                    ReceiptDetail mm = new ReceiptDetail();
                    mm.opdDate = cc.getString("opdDate");
                    mm.opdTimeName = cc.getString("opdTimeName");
                    mm.deptName = cc.getString("deptName");
                    mm.doctorName = cc.getString("doctorName");

                    // AccountList is read as text and parsed again, so each receipt carries its
                    // own array of PaymentRecord, and an empty list gives a zero-length array.
                    String acc = cc.getString("AccountList");
                    JSONArray jarray2 = new JSONArray(acc);
                    PaymentRecord[] ar = new PaymentRecord[jarray2.length()];

                    // Category, NHIInsuranceAmt and SelfPayAmt are stored in accountNo, amount and
                    // payDate. A missing key stops the whole parse with Err02 and leaves this
                    // receipt's slot null.
                    for (int z = 0; z < jarray2.length(); z++) {
                        JSONObject cc2 = jarray2.getJSONObject(z);
                        PaymentRecord ac = new PaymentRecord();
                        ac.accountNo = cc2.getString("Category");
                        ac.amount = cc2.getString("NHIInsuranceAmt");
                        ac.payDate = cc2.getString("SelfPayAmt");
                        ar[z] = ac;
                    }
                    mm.accounts = ar;

                    mm.payAmt = cc.getString("payAmt");
                    mm.idNum = cc.getString("idNum");
                    mm.idNumHidden = cc.getString("idNum_hidden");
                    mm.chartNo = cc.getString("chartNo");
                    mm.patientName = cc.getString("patientName");
                    mm.insuranceInfo = cc.getString("insuranceInfo");
                    mm.patientClass = cc.getString("patientClass");
                    mm.clinicNo = cc.getString("clinicNo");
                    mm.receiptNo = cc.getString("receiptNo");

                    mm.birthday = cc.getString("birthday");
                    mm.sex = cc.getString("sex");
                    mm.transNo = cc.getString("transNo");
                    mm.transTime = cc.getString("transTime");
                    receipts[i] = mm;
                }
            } else {
                // ErrUser is the code this method uses for a server rejection, so callers checking
                // for Err06 will not match it here.
                errorCode = "ErrUser";
                errorMessage = j.getString("message");
            }
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }
        return receipts;
    }

}
