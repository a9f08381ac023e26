/*
 * Sends form or JSON requests to server endpoints and turns each JSON reply into a ServiceResult,
 * either over a direct HTTPS POST or relayed through the connection engine. Each endpoint method
 * builds a parameter map and hands it to requestService (form fields) or postBodyRequest (JSON
 * body). requestService's flag picks postForm over HTTPS, or ZangiWrapper.httpRequest, where a
 * ResponseHolder is parked in the shared pendingRequests map under a fresh id until
 * ResponseCallBack fills it or 20 seconds pass. Both HTTPS senders add a Basic Authorization
 * header from stored credentials and read the reply through exchange. Errors inside a request are
 * logged and give a null result.
 */
package com.zalrebex.zangi.core.audio;

import android.util.Base64;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.service.ResourceService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.RequestCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * http service client class
 */
public class HttpServiceClient implements ResourceService {

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = HttpServiceClient.class.getCanonicalName();

    /**
     * The wrapper delivers every engine reply to this callback, which is how the engine path of
     * requestService gets its answers; it is set when getInstance first builds the instance.
     */
    protected HttpServiceClient() {
        ZangiWrapper.setRequestCallBack(new ResponseCallBack());
    }

    /**
     * Volatile is needed for the double-checked locking in getInstance: without it another thread
     * could see the reference before the constructor has finished.
     */
    private static volatile HttpServiceClient instance = null;
    /**
     * Maps an engine request id to the holder its caller waits on. It is synchronized because the
     * calling thread puts and removes entries while the callback thread removes them concurrently;
     * an entry lives only while its caller waits.
     */
    static Map<String, ResponseHolder> pendingRequests = Collections.synchronizedMap(new HashMap<String, ResponseHolder>());
    /**
     * Source of engine request ids, so that each request gets its own id.
     */
    private static final AtomicLong requestIdCounter = new AtomicLong(System.currentTimeMillis());

    /**
     * Lazily creates the single instance. The volatile field is read once into localRef on the
     * fast path, and it is checked again under the class lock so two racing threads cannot both
     * construct one.
     */
    public static HttpServiceClient getInstance() {
        HttpServiceClient localRef = instance;
        if (localRef == null) {
            synchronized (HttpServiceClient.class) {
                localRef = instance;
                if (localRef == null) {
                    // Created and published under the class lock, so only one constructor call,
                    // and one callback registration, happens.
                    instance = localRef = new HttpServiceClient();
                }
            }
        }

        return localRef;
    }

    /**
     * Reads the stored username and password and sets a Basic Authorization header only when both
     * are non-empty; otherwise the request goes out with no such header. The encoded text is "wc"
     * followed by username, a colon and password, so username "u" and password "p" give "wcu:p"
     * before Base64 encoding.
     */
    private static void addAuthHeader(HttpsURLConnection conn) {
        String IDENTITY_USERNAME = AppServices.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String IDENTITY_PASSWORD = AppServices.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        if (!StringUtils.isEmptyString(IDENTITY_USERNAME) && !StringUtils.isEmptyString(IDENTITY_PASSWORD)) {
            try {
                String userCredintails = "wc" + IDENTITY_USERNAME + ":" + IDENTITY_PASSWORD;
                byte[] message = userCredintails.getBytes("UTF-8");
                // NO_WRAP keeps the Base64 text on one line; Android's default flags insert line
                // breaks, which cannot appear inside a header value.
                String basicAuth = "Basic " + Base64.encodeToString(message, Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime must support, so getBytes cannot actually
                // throw here.
                e.printStackTrace();
            }
        }
    }

    /**
     * post params as a url encoded form (using java.net api)
     *
     * @param url      target url
     * @param paramMap form parameters
     * @return response body
     * @throws IOException
     */
    protected synchronized byte[] postForm(String url, Map<String, String> paramMap) throws IOException {
        // 20 seconds applies to both connecting and reading; postBody sets no timeouts and so uses
        // the connection defaults.
        int timeout = 20000;

        // Builds key=value pairs each followed by '&', leaving a trailing '&'. Only values are
        // URL-encoded, keys go out raw; for example {"number": "+1 2"} becomes "number=%2B1+2&". A
        // null value makes URLEncoder throw, which requestService catches and logs as a null
        // result.
        StringBuffer postParam = new StringBuffer();
        for (Map.Entry<String, String> e : paramMap.entrySet())
            postParam.append(e.getKey()).append("=")
                    .append(URLEncoder.encode(e.getValue()))
                    .append("&");

        // Content-Length must be the byte count of the UTF-8 form, which exceeds the character
        // count when values hold non-ASCII text.
        byte[] postData = postParam.toString().getBytes("UTF-8");
        int postDataLength = postData.length;

        URL urlObj = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // Redirects are not followed, so the reply read by exchange is the one from this exact
        // URL.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        conn.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Added last among the headers; whether it appears depends only on stored credentials.
        addAuthHeader(conn);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // doOutput is what lets exchange open an output stream for the form body; doInput lets it
        // read the reply.
        conn.setDoOutput(true);


        // Both this method and postBody are synchronized on the singleton, so at most one HTTPS
        // request runs at a time and other callers block until it finishes or times out.
        return exchange(conn, postData);
    }

    /**
     * post body (using java.net api)
     *
     * @param url            target url
     * @param postParamsBody request body
     * @return response body
     * @throws IOException
     */
    protected synchronized byte[] postBody(String url, String postParamsBody) throws IOException {

        // Sent as raw UTF-8 bytes; unlike postForm no Content-Type header is set here.
        byte[] postData = postParamsBody.getBytes("UTF-8");
        int postDataLength = postData.length;

        URL urlObj = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
        // doOutput must be set before exchange calls getOutputStream, or the connection refuses to
        // give one.
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        conn.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        addAuthHeader(conn);
        conn.setUseCaches(false);


        // Same send-and-read step as postForm, so the same close-and-disconnect rules apply.
        return exchange(conn, postData);
    }

    /**
     * Sends the body and reads the whole response body; the streams and the connection are closed
     * either way.
     */
    private static byte[] exchange(HttpsURLConnection conn, byte[] postData) throws IOException {
        // Both streams start as null so the finally block closes only those that were actually
        // opened when an exception cuts the exchange short.
        DataOutputStream wr = null;
        InputStream is = null;
        try {
            // The full body is written before getInputStream is called, since asking for the reply
            // ends the request; getInputStream throws IOException for HTTP error statuses, and
            // that exception reaches the caller.
            wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postData);
            is = conn.getInputStream();


            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            // Reads 16 KiB at a time until read returns -1 at end of stream; the whole body is
            // collected in memory with no size limit.
            byte[] buff = new byte[16 * 1024];

            // read the whole response body
            int numReadBytes = 0;
            // read may return fewer bytes than the buffer holds, so only numReadBytes of each
            // chunk are copied.
            while ((numReadBytes = is.read(buff, 0, buff.length)) != -1) {
                bais.write(buff, 0, numReadBytes);
            }

            bais.flush();
            byte[] payload = bais.toByteArray();

            return payload;
        } finally {
            // Runs on success and on failure: writer closed, then reader, then disconnect releases
            // the connection.
            if (wr != null) wr.close();
            if (is != null) is.close();
            conn.disconnect();
        }
    }

    /**
     * simple method making post request to url with
     * JSON payload in request and
     * JSON payload in response
     *
     * @param url         target url
     * @param requestJson request params as JSON string
     * @param typeref     JSON payload object to convert response to
     * @return response deserialized as appropriate object
     */
    protected <T> T postBodyRequest(String url, String requestJson, TypeReference<T> typeref) {

        // Stays null if anything below throws, so callers get null both for network errors and for
        // unparsable replies.
        T serviceResult = null;
        try {

            // variables for http request response
            byte[] bytes = null;

            // get response as JSON string
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON fields are skipped so extra server fields do not make parsing fail.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            // do HTTP request and read response body, provide trace info
            Logger.info(TAG, "!!!!!getResponse HTTP start URL=" + url);
            // Sends the JSON text as the POST body over HTTPS; there is no engine option on this
            // path.
            bytes = postBody(url, requestJson);
            // The reply bytes are decoded with the platform default charset only for this log
            // line; parsing uses the raw bytes.
            Logger.info(TAG, "!!!!!getResponse HTTP end =" + new String(bytes));

            // json response body payload to obj payload
            serviceResult = mapper.readValue(bytes, typeref);

        } catch (Exception e) {
            // Some exceptions have a null message, so a fixed text stands in for the log; the
            // error is logged once plainly and once with the stack trace.
            String reason = e.getMessage();
            if (reason == null) reason = "NullPointerException";
            Logger.error(TAG, reason);
            Logger.error(TAG, reason, e);
        }

        // Either the parsed object or null.
        return serviceResult;
    }

    /**
     * long http request simple method that do request with given params
     * either thru http or rtmp based on rtmpForced
     * <p/>
     * in case of rtmp it can also fail hence we will ignore this request
     *
     * @param url        target url
     * @param paramMap   target parameters
     * @param typeref    response object
     * @param rtmpForced true to send the request through the rtmp engine instead of http
     * @return response payload as type object
     */
    protected <T> T requestService(String url, Map<String, String> paramMap, TypeReference<T> typeref, boolean rtmpForced) {

        // Null unless one of the branches parses a reply.
        T serviceResult = null;

        // process request based on rtmp or http
        if (!rtmpForced) {

            // HTTPS branch: form POST, then JSON parse of the body.
            try {

                // variables for http request response
                byte[] bytes = null;
                String content = null;

                // get response as JSON string
                ObjectMapper mapper = new ObjectMapper();
                // As in postBodyRequest, unknown fields are ignored on this branch.
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                // do HTTP request and read response body, provide trace info
                Logger.info(TAG, "!!!!!getResponse HTTP start URL=" + url);
                // Throws on network failure or HTTP error status; the catch below turns that into
                // a null result.
                bytes = postForm(url, paramMap);
                // Decoded with the platform default charset, only for logging and for the session
                // check below.
                content = new String(bytes);
                Logger.info(TAG, "!!!!!getResponse HTTP end =" + content);

                // log in again if the session was lost
                if (content.contains("User is not logged in")) {
                    String identity_username = AppServices.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    String identity_password = AppServices.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
                    // The version string is fixed here rather than taken from the running app.
                    register(identity_username, identity_password, "4.3.5");
                }
                // json response body payload to obj payload
                serviceResult = mapper.readValue(bytes, typeref);

            } catch (Exception e) {
                String reason = e.getMessage();
                if (reason == null) reason = "NullPointerException";
                Logger.error(TAG, reason);
                Logger.error(TAG, reason, e);
            }

        } else {

            // generate session to wait for response
            String reqId = String.valueOf(requestIdCounter.incrementAndGet());

            // Engine branch; the finally block removes the id whichever way this exits, including
            // the early returns.
            try {

                // skip the request if the RTMP engine is not connected
                if (!AppServices.getInstance().getConnectionManager().isConnected()) {
                    Logger.info(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return null;
                }

                // add wait param for http request
                ResponseHolder holder = new ResponseHolder();

                // convert request params to json payload
                ObjectMapper mapper = new ObjectMapper();
                // The same form parameters are sent as a JSON object instead, for example
                // {"number":"123"}.
                String data = mapper.writeValueAsString(paramMap);

                // add pending request response and send request so we can wait for result
                pendingRequests.put(reqId, holder);
                // The holder is stored before the request is sent, so a reply that comes back at
                // once still finds it in pendingRequests.
                Logger.info(TAG, "!!!!!getResponse RTMP start URL=" + url);
                // Sends asynchronously; the reply arrives later on the callback with the same
                // reqId.
                ZangiWrapper.httpRequest(reqId, url, data);

                // this will wait for completion or timeout
                synchronized (holder) {
                    // Waits only if no reply has landed yet: a reply that arrived between sending
                    // and this block already set body and notified with no one waiting. It is one
                    // timed wait of 20 seconds, and when it returns a still-null body is treated
                    // as no reply.
                    if (holder.body == null) holder.wait(20000L);
                }

                // Reached after a reply, after the timeout, or after the wait returned for any
                // other reason.
                Logger.info(TAG, "!!!!!getResponse RTMP end");
                // convert result to json object and create response out of it
                mapper = new ObjectMapper();
                // No reply in time gives null; the finally block then removes the id, so a late
                // reply finds no holder and is dropped.
                if (holder.body == null) {
                    return null;
                }

                // This mapper keeps Jackson's default, so unlike the HTTPS branch an unknown field
                // in the reply makes parsing throw and the result null.
                serviceResult = mapper.readValue(holder.body, typeref);

            } catch (Exception e) {
                // Same logging as the HTTPS branch; serviceResult stays null.
                String reason = e.getMessage();
                if (reason == null) reason = "NullPointerException";
                Logger.error(TAG, reason);
                Logger.error(TAG, reason, e);

            } finally {
                // remove pending request from queue so we kill this state
                pendingRequests.remove(reqId);
            }
        }

        // Parsed reply, or null after any failure on either branch.
        return serviceResult;
    }

    /**
     * Logs in with username and token over HTTPS only. requestService calls it itself when a reply
     * says the session was lost.
     */
    public ServiceResult<LoginResultItem> register(String username, String authToken, String version) {
        Map<String, String> param = new HashMap<>();
        param.put("password", authToken);
        param.put("version", version);
        param.put("username", username);
        param.put("android", "1");
        ServiceResult respObj;
        // Reseller mode uses its own endpoint and adds an empty reseller field; the other fields
        // are the same in both modes.
        if (AppConstants.RESELLER_MODE) {
            param.put("reseller", "");
            respObj = requestService("https://wcs.service.example/appServices/v2/register3", param, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        } else
            respObj = requestService("https://wcs.service.example/appServices/v2/register/wc", param, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        // Null when the request or parsing failed.
        return respObj;
    }

    /**
     * start and stop always return false; this service keeps no running state to manage.
     */
    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean stop() {
        // Only logs; there is nothing to shut down.
        Logger.info(TAG, "stop");
        return false;
    }

    // service action
    public ServiceResult<Boolean> blockContacts(List<String> contacts, String action, boolean httpTryCase) throws IOException {
        // The contact list is sent as one form field holding a JSON array, for example ["a","b"].
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("contacts", mapper.writeValueAsString(contacts));
        param.put("action", action);
        // httpTryCase is passed as the engine flag, so true sends through the engine.
        ServiceResult<Integer> respObj = requestService("https://wcs.service.example/appServices/v2/blockcontacts", param, new TypeReference<ServiceResult<Integer>>() {
        }, httpTryCase);

        ServiceResult<Boolean> res = null;
        // Converts the numeric body to a Boolean: 1 gives true, any other number false, a null
        // body leaves the result's body unset, and a null reply stays null.
        if (respObj != null) {
            res = new ServiceResult<Boolean>();
            res.setMessage(respObj.getMessage());
            res.setStatus(respObj.getStatus());
            if (respObj.getBody() != null) res.setBody(respObj.getBody() == 1);
        }
        return res;
    }

    /**
     * Sends the code in the reseller field; httpTryCase chooses the engine path when true.
     */
    public ServiceResult<String> addReseller(String resellerCode, boolean httpTryCase) throws IOException {

        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        param.put("reseller", resellerCode);

        ServiceResult<String> respObj = requestService("https://wcs.service.example/appServices/v2/addReseller", param, new TypeReference<ServiceResult<String>>() {
        }, httpTryCase);

        return respObj;
    }


    /**
     * The flag b is the engine flag of requestService.
     */
    public ServiceResult<Boolean> chargeCard(String hashcode, boolean b) throws IOException {

        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        param.put("card", hashcode);

        ServiceResult<Boolean> respObj = requestService("https://wcs.service.example/appServices/v2/chargingCard", param, new TypeReference<ServiceResult<Boolean>>() {
        }, b);

        return respObj;
    }

    /**
     * Same endpoint and fields as blockContacts, but the reply body is parsed as a list of strings
     * rather than a number.
     */
    public ServiceResult<List<String>> blockContactsList(List<String> contacts, String action, boolean httpTryCase) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("contacts", mapper.writeValueAsString(contacts));
        param.put("action", action);
        ServiceResult<List<String>> respObj = requestService("https://wcs.service.example/appServices/v2/blockcontacts", param, new TypeReference<ServiceResult<List<String>>>() {
        }, httpTryCase);
        return respObj;
    }

    /**
     * The iso code is appended to the URL path without encoding and the form body is empty.
     */
    public ServiceResult<RateRequestItem> getRatesByPhone(String iso, boolean rtmpForced) throws IOException {
        HashMap<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        ServiceResult<RateRequestItem> respObj = requestService("https://www.app.example/rates/getPrices_Phone/" + iso, param, new TypeReference<ServiceResult<RateRequestItem>>() {
        }, rtmpForced);
        return respObj;
    }

    /**
     * The iso argument is sent in the number field.
     */
    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String iso, boolean rtmpForced) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("number", iso);
        ServiceResult<CallBackCallOutPriceName> respObj = requestService("https://wcs.service.example/appServices/v2/getCallPrice", param, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, rtmpForced);
        return respObj;
    }

    /**
     * The phone argument is sent in the country field, while the country argument becomes the last
     * URL path segment.
     */
    public ServiceResult<CountryPriceItem> getPricesByCountry(String phone, String country, boolean rtmpForced) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("country", phone);

        ServiceResult<CountryPriceItem> respObj = requestService("https://www.app.example/rates/getPrices_PhoneCountry/" + country, param, new TypeReference<ServiceResult<CountryPriceItem>>() {
        }, rtmpForced);

        return respObj;
    }

    /**
     * Sends all four values as form fields; the stId and fbId names are what the server reads.
     */
    public ServiceResult<Boolean> shareSticker(String username, String action, String stickerId, String facebookId, boolean rtmpForced) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("username", username);
        param.put("action", action);
        param.put("stId", stickerId);
        param.put("fbId", facebookId);

        ServiceResult<Boolean> respObj = requestService("https://wcs.service.example/appServices/fb/stshare", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);
        return respObj;
    }

    /**
     * Both friends and user are serialized to JSON text fields; this endpoint sits on a different
     * host from the others.
     */
    public ServiceResult<Boolean> shareWithFriends(List<ListItem> friends, ListItem user, String promotionId, boolean rtmpForced) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("friends", mapper.writeValueAsString(friends));
        param.put("user", mapper.writeValueAsString(user));

        param.put("promotionId", promotionId);
        ServiceResult<Boolean> respObj = requestService("https://service.example/appServices/fb/share", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);
        return respObj;
    }

    /**
     * The username is sent in the number field.
     */
    public ServiceResult<Boolean> isUserRegistered(String username, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();
        param.put("number", username);
        ServiceResult<Boolean> respObj = requestService("https://wcs.service.example/appServices/v2/isuserregistered", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);
        return respObj;
    }

    /**
     * The coutryCode argument is sent as username and number as countryCode; both reseller
     * branches send the same fields to the same endpoint.
     */
    public ServiceResult<String> checkNumber(String coutryCode, String number, boolean rtmpForced) {


        Map<String, String> param = new HashMap<>();
        param.put("countryCode", number);
        ServiceResult<String> respObj;
        if (AppConstants.RESELLER_MODE) {
            param.put("username", coutryCode);
            respObj = requestService("https://wcs.service.example/appServices/v2/checknumber/wc", param, new TypeReference<ServiceResult<String>>() {
            }, rtmpForced);
        } else {
            param.put("username", coutryCode);
            respObj = requestService("https://wcs.service.example/appServices/v2/checknumber/wc", param, new TypeReference<ServiceResult<String>>() {
            }, rtmpForced);
        }
        return respObj;
    }

    /**
     * The numbers go as a JSON array and list as the JSON text of 1; if serialization fails those
     * fields are missing but the request is still sent.
     */
    public ServiceResult<List<String>> checkNumbers(List<String> numbers, boolean rtmpForced) {


        Map<String, String> param = new HashMap<>();

        int list = 1;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String numbersString = mapper.writeValueAsString(numbers);
            param.put("contacts", numbersString);
            param.put("list", mapper.writeValueAsString(list));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        ServiceResult<List<String>> respObj = requestService("https://wcs.service.example/appServices/v2/checkNumbers/wc", param, new TypeReference<ServiceResult<List<String>>>() {
        }, rtmpForced);
        return respObj;
    }


    /**
     * An empty pin sends no password field; a null pin throws NullPointerException here before any
     * request. deviceId is sent as verifycode, and both branches use the same endpoint.
     */
    public ServiceResult<String> setVerify(String username, String pin, String deviceId, boolean rtmp) {
        Map<String, String> param = new HashMap<>();

        param.put("username", username);
        if (pin.length() != 0) param.put("password", pin);
        ServiceResult<String> respObj;
        param.put("verifycode", deviceId);
        if (AppConstants.RESELLER_MODE)
            respObj = requestService("https://wcs.service.example/appServices/v2/setverify/wc", param, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        else
            respObj = requestService("https://wcs.service.example/appServices/v2/setverify/wc", param, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        return respObj;
    }

    /**
     * Same fields and rules as setVerify, sent to the call verification endpoint.
     */
    public ServiceResult<String> setVerifyCall(String username, String pin, String deviceId, boolean rtmp) {
        Map<String, String> param = new HashMap<>();

        param.put("username", username);
        if (pin.length() != 0) param.put("password", pin);
        ServiceResult<String> respObj;
        param.put("verifycode", deviceId);
        if (AppConstants.RESELLER_MODE)
            respObj = requestService("https://wcs.service.example/appServices/v2/setverifycall", param, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        else
            respObj = requestService("https://wcs.service.example/appServices/v2/setverifycall", param, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        return respObj;
    }

    /**
     * No parameters; the reply body is a list of integers.
     */
    public ServiceResult<List<Integer>> getMyStickers(boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();
        ServiceResult<List<Integer>> array = requestService("https://wcs.service.example/appServices/v2/getmystickers", param, new TypeReference<ServiceResult<List<Integer>>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * deviceId is sent in the tab field along with language, country and os.
     */
    public ServiceResult<StickersServiceResultItem> getPackagesByCountryVirus(String deviceId, String os, String language, String iso3, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();

        param.put("language", language);
        param.put("country", iso3);
        param.put("tab", deviceId);
        param.put("os", os);

        ServiceResult<StickersServiceResultItem> array = requestService("https://wcs.service.example/appServices/v2/packagebycountryvirus", param, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, rtmpForced);
        return array;

    }

    /**
     * Same endpoint as getPackagesByCountryVirus but without the tab field.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByCountryOs(String language, String iso3, String os, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();

        param.put("language", language);
        param.put("country", iso3);
        param.put("os", os);

        ServiceResult<StickersServiceResultItem> array = requestService("https://wcs.service.example/appServices/v2/packagebycountryvirus", param, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * No parameters; the reply body is a list of strings.
     */
    public ServiceResult<List<String>> getStickersCountries(boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();
        ServiceResult<List<String>> array = requestService("https://wcs.service.example/appServices/v2/getStickersCountry", param, new TypeReference<ServiceResult<List<String>>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * Sends package id, language and os; the os argument comes last in the signature.
     */
    public ServiceResult<StickerListItem> getStickerPackage(String stickerPackageId, String language, boolean rtmpForced, String os) {
        Map<String, String> param = new HashMap<>();

        param.put("stickerPackageId", stickerPackageId);
        param.put("language", language);
        param.put("os", os);
        ServiceResult<StickerListItem> array = requestService("https://wcs.service.example/appServices/v2/getpackage", param, new TypeReference<ServiceResult<StickerListItem>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * Asks the server to buy the package with the user's balance; the body says whether it was
     * paid.
     */
    public ServiceResult<Boolean> buyStickerPackage(String stickerPackageId, boolean rtmpForced) {
        // The engine flag picks the path; a null result means no reply, not a refused purchase.
        Map<String, String> param = new HashMap<>();

        param.put("stickerPackageId", stickerPackageId);
        ServiceResult<Boolean> array = requestService("https://wcs.service.example/appServices/v2/buypackage", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * The orderId argument is sent in the bucketId field.
     */
    public ServiceResult<Boolean> getAndroidPayments(String orderId, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();

        param.put("bucketId", orderId);
        ServiceResult<Boolean> array = requestService("https://wcs.service.example/appServices/v2/androidpayments", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * Sends recipient and text as form fields; the reply body is a string.
     */
    public ServiceResult<String> sendSms(String to, String message, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();

        param.put("to", to);
        param.put("message", message);
        ServiceResult<String> response = requestService("https://wcs.service.example/appServices/v2/sendsms", param, new TypeReference<ServiceResult<String>>() {
        }, rtmpForced);
        return response;
    }

    // USER PROFILE
    public ServiceResult<Boolean> editProfile(String firstName, String lastName, String imageUrl, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();

        // No name (none set) or no image (none set, or deleted) is sent as no field: postForm can't send a null.
        if (firstName != null) param.put("fName", firstName);
        if (lastName != null) param.put("lName", lastName);
        if (imageUrl != null) param.put("img", imageUrl);

        // Only the fields set above are sent, so the server sees a missing field rather than an
        // empty one.
        ServiceResult<Boolean> array = requestService("https://wcs.service.example/appServices/v2/profileEdit", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);

        return array;
    }

    /**
     * Asks for the profile of the given username; the reply body parses into UserProfileObject.
     */
    public ServiceResult<UserProfileObject> getProfile(String username, boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();

        param.put("username", username);
        ServiceResult<UserProfileObject> array = requestService("https://wcs.service.example/appServices/v2/profileGet", param, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * No parameters; the reply body is a Boolean.
     */
    public ServiceResult<Boolean> rateUser(boolean rtmpForced) {
        Map<String, String> param = new HashMap<>();
        ServiceResult<Boolean> array = requestService("https://wcs.service.example/appServices/v2/rateuser", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmpForced);
        return array;
    }

    /**
     * No parameters; the reply body is a string.
     */
    public ServiceResult<String> getUserMining(boolean rtmp) {
        Map<String, String> param = new HashMap<>();
        ServiceResult<String> array = requestService("https://wcs.service.example/appServices/v2/getUserMining", param, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
        return array;
    }

    /**
     * rest service roaming number api methods
     */
    public ServiceResult<String> deleteRoamingNumber(String isoCode, boolean rtmp) {
        // The isoCode argument is sent in the country field.
        Map<String, String> param = new HashMap<>();
        param.put("country", isoCode);
        ServiceResult<String> array = requestService("https://wcs.service.example/appServices/v2/deleteroamingnumberiso", param, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
        return array;
    }

    /**
     * The whole roaming-number object goes as one JSON text field; serialization failure throws
     * IOException to the caller.
     */
    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber zangiRoamingNumber, boolean rtmp) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("roamingNumber", mapper.writeValueAsString(zangiRoamingNumber));
        ServiceResult<String> array = requestService("https://wcs.service.example/appServices/v2/editroamingnumberiso", param, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
        return array;
    }

    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean rtmp) throws IOException {

        Map<String, String> param = new HashMap<>();
        // No parameters; the reply body is read into a Set of roaming numbers.
        ServiceResult<Set<ZangiRoamingNumber>> array = requestService("https://wcs.service.example/appServices/v2/getroaminglistiso", param, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, rtmp);


        return array;
    }

    /**
     * The iso argument is sent in the country field.
     */
    public ServiceResult<String> setRoamingActive(String iso, boolean rtmp) throws IOException {
        Map<String, String> param = new HashMap<>();
        param.put("country", iso);
        ServiceResult<String> array = requestService("https://wcs.service.example/appServices/v2/setroamingactiveiso", param, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
        return array;
    }

    /**
     * rest service contacts api methods
     */
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {
        // Uses the JSON-body path, so it always goes over HTTPS with no engine option;
        // serialization errors throw to the caller.
        ObjectMapper mapper = new ObjectMapper();
        String data = mapper.writeValueAsString(contacts);
        ServiceResult<ZangiContactsSet> array = postBodyRequest("https://wcs.service.example/appServices/v2/importcontacts", data, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        });
        return array;
    }

    /**
     * Same JSON-body path as importContacts, with a list of contacts in the reply.
     */
    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String data = mapper.writeValueAsString(contacts);
        ServiceResult<List<ZangiContact>> array = postBodyRequest("https://wcs.service.example/appServices/v2/addcontacts", data, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
        return array;
    }

    /**
     * Contact ids go as a JSON array in one form field, on either path.
     */
    public ServiceResult<Boolean> deleteContacts(Collection<Long> contacts, boolean rtmp) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("contacts", mapper.writeValueAsString(contacts));
        ServiceResult<Boolean> array = requestService("https://wcs.service.example/appServices/v2/deletecontacts", param, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
        return array;
    }

    /**
     * Same JSON-body path as importContacts, with a list of contacts in the reply.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String data = mapper.writeValueAsString(contacts);
        ServiceResult<List<ZangiContact>> array = postBodyRequest("https://wcs.service.example/appServices/v2/updatecontacts", data, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
        return array;
    }

    /**
     * The last sync time is sent as its decimal text under the key from AppConstants.
     */
    public ServiceResult<ZangiContactsSet> diffContacts(long lastSysDate, boolean rtmpForced) throws IOException {

        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put(AppConstants.LAST_SYNC_TIME, String.valueOf(lastSysDate));

        ServiceResult<ZangiContactsSet> respObj = requestService("https://wcs.service.example/appServices/v2/diffcontacts2", param, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, rtmpForced);
        return respObj;
    }

    /**
     * The contact goes as one JSON text field.
     */
    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean rtmpForced) throws IOException {
        Map<String, String> param = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        param.put("contact", mapper.writeValueAsString(contact));
        ServiceResult<String> response = requestService("https://wcs.service.example/appServices/v2/addtofavorite2", param, new TypeReference<ServiceResult<String>>() {
        }, rtmpForced);
        return response;
    }

    /**
     * rest user balance api methods
     */
    public ServiceResult<ZangiUserBalance> getUserBalance(boolean rtmpForced) {
        // The rtmpForced argument is not used: false is passed, so this always goes over HTTPS.
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<ZangiUserBalance> response = requestService("https://wcs.service.example/appServices/v2/getuserbalance", params, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
        return response;
    }

    /**
     * rest get verify api methods
     */
    public ServiceResult<String> getVerify(String countryCode, String language, boolean rtmp) {
        // The map holds request fields despite its name; countryCode is sent as username, and the
        // endpoint depends on reseller mode.
        Map<String, String> response = new HashMap<String, String>();
        response.put("username", countryCode);
        response.put("language", language);
        response.put("android", "1");
        ServiceResult<String> serviceResult;
        if (AppConstants.RESELLER_MODE) {
            serviceResult = requestService("https://wcs.service.example/appServices/v2/getverify2", response, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        } else {
            serviceResult = requestService("https://wcs.service.example/appServices/v2/getverify/wc", response, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        }
        return serviceResult;
    }

    /**
     * The flag rtmpForced chooses the engine; the audio value is passed through as given.
     */
    public ServiceResult<String> getVerifyAudio(String countryCode, String language, String audio, boolean rtmpForced) {
        // Same as getVerify plus the audio field.
        Map<String, String> response = new HashMap<String, String>();
        response.put("username", countryCode);
        response.put("language", language);
        response.put("audio", audio);
        response.put("android", "1");
        ServiceResult<String> serviceResult;
        if (AppConstants.RESELLER_MODE) {
            serviceResult = requestService("https://wcs.service.example/appServices/v2/getverify2", response, new TypeReference<ServiceResult<String>>() {
            }, rtmpForced);
        } else {
            serviceResult = requestService("https://wcs.service.example/appServices/v2/getverify/wc", response, new TypeReference<ServiceResult<String>>() {
            }, rtmpForced);
        }
        return serviceResult;
    }

    /**
     * rest callback verification api methods
     */
    public ServiceResult<String> requestCallback(String phoneNumber, boolean rtmp) throws IOException {
        // The phone number is sent in the callee field.
        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("callee", phoneNumber);
        ServiceResult<String> response = requestService("https://wcs.service.example/appServices/v2/callback", requestParam, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
        return response;
    }

    /**
     * The reply body is a map of string keys to string values.
     */
    public ServiceResult<Map<String, String>> getSettings(String version, boolean rtmpForced) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", version);
        ServiceResult<Map<String, String>> versionsResp = requestService("https://wcs.service.example/appServices/v2/settings", params, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, rtmpForced);
        return versionsResp;
    }

    /**
     * No parameters; the reply body is a string map.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean rtmpForced) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<Map<String, String>> locationResp = requestService("https://wcs.service.example/appServices/v2/location2", params, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, rtmpForced);
        return locationResp;
    }

    /**
     * Sends textId and language; the reply body is a string map.
     */
    public ServiceResult<Map<String, String>> getText(String textId, String language, boolean rtmpForced) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("textId", textId);
        params.put("language", language);
        ServiceResult<Map<String, String>> textResp = requestService("https://wcs.service.example/appServices/v2/text", params, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, rtmpForced);
        return textResp;
    }

    /**
     * Sends qrcode, username and password as form fields on the chosen path.
     */
    public ServiceResult<String> qrLogin(String qrcode, String username, String password, boolean rtmpForced) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qrcode", qrcode);
        params.put("username", username);
        params.put("password", password);
        ServiceResult<String> qrResp = requestService("https://wcs.service.example/appServices/v2/qr", params, new TypeReference<ServiceResult<String>>() {
        }, rtmpForced);
        return qrResp;
    }

    /**
     * Always over HTTPS; android is sent as "true" here, where other calls send "1".
     */
    public ServiceResult<String> registerPushNotification(String deviceId, String version, String osVersion) throws IOException {
        Logger.info(TAG, "registerPushNotification");
        Map<String, String> regParams = new HashMap<String, String>();
        regParams.put("deviceID", deviceId);
        regParams.put("android", "true");
        regParams.put("version", version);
        regParams.put("osVersion", osVersion);
        ServiceResult<String> regResp = requestService("https://wcs.service.example/appServices/v2/registerpushnotification", regParams, new TypeReference<ServiceResult<String>>() {
        }, false);
        return regResp;
    }

    /**
     * Same fields as registerPushNotification minus the versions, with the path chosen by the
     * caller.
     */
    public ServiceResult<String> unregisterPushNotification(String deviceId, boolean rtmpForced) {
        Logger.info(TAG, "unRegisterPushNotification");
        Map<String, String> unRegParams = new HashMap<String, String>();
        unRegParams.put("deviceID", deviceId);
        unRegParams.put("android", "true");
        ServiceResult<String> unRegResp = requestService("https://wcs.service.example/appServices/v2/unregistrpushnotification", unRegParams, new TypeReference<ServiceResult<String>>() {
        }, rtmpForced);
        return unRegResp;
    }

    /**
     * The Boolean becomes "1" or "0" in the join field, and the request always goes through the
     * engine.
     */
    public ServiceResult<Boolean> setUserSettings(boolean ringtone) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("join", ringtone ? "1" : "0");
        ServiceResult<Boolean> userSettingsResp = requestService("https://wcs.service.example/appServices/v2/setusersettings", params, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return userSettingsResp;
    }

    /**
     * amount and currency are sent only when both are non-null; the request always goes through
     * the engine.
     */
    public ServiceResult<Boolean> submitAndroidPurchase(String packageName, String productID, String purchaseToken, String price, String priceCurrencyCode) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("packageName", packageName);
        params.put("productId", productID);
        params.put("token", purchaseToken);
        if (price != null && priceCurrencyCode != null) {
            params.put("amount", price);
            params.put("currency", priceCurrencyCode);
        }
        ServiceResult<Boolean> purchasesResp = requestService("https://wcs.service.example/appServices/v2/androidPurchases", params, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return purchasesResp;
    }

    /**
     * No parameters; always over HTTPS.
     */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<Boolean> purchasesResp = requestService("https://wcs.service.example/appServices/v2/checkPurchasesLimit", params, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
        return purchasesResp;
    }

    /**
     * No parameters; always over HTTPS, the key comes back as the string body.
     */
    public ServiceResult<String> getStripeKey() {
        Logger.info(TAG, "getStripeKey");
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<String> stripeResp = requestService("https://wcs.service.example/appServices/v2/stripeKey", params, new TypeReference<ServiceResult<String>>() {
        }, false);
        return stripeResp;
    }

    /**
     * The long amount is sent as its decimal text, for example 500 as "500"; always over HTTPS.
     */
    public ServiceResult<String> makeStripePayment(String token, long amount) {
        Logger.info(TAG, "makeStripePayment");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("amount", String.valueOf(amount));
        ServiceResult<String> paymentResp = requestService("https://wcs.service.example/appServices/v2/stripePayment", params, new TypeReference<ServiceResult<String>>() {
        }, false);
        return paymentResp;
    }

    /**
     * The username is sent in the user field; always over HTTPS.
     */
    public ServiceResult<String> deleteAccount(String username) {
        Logger.info(TAG, "deleteAccount");
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", username);
        ServiceResult<String> paymentResp = requestService("https://wcs.service.example/appServices/v2/deleteUser", params, new TypeReference<ServiceResult<String>>() {
        }, false);
        return paymentResp;
    }

    /**
     * One engine request's reply slot, shared by the waiting caller and the callback thread, which
     * both lock on the holder.
     */
    static class ResponseHolder {

        /**
         * Null means no reply yet; the callback sets it under the holder's lock, and the waiter
         * reads it after leaving its own synchronized block on the same holder.
         */
        public String body = null;

    }

    /**
     * Receives engine replies and hands each to the caller waiting on its request id.
     */
    static class ResponseCallBack implements RequestCallBack {
        @Override
        public void onResponse(String requestId, String respBody) {
            // remove rather than get, so a second reply with the same id, or one that comes after
            // the caller gave up, finds no holder and is dropped.
            ResponseHolder holder = pendingRequests.remove(requestId);
            if (holder != null) {
                synchronized (holder) {
                    // The body is set before notifyAll and under the same lock the waiter uses, so
                    // the woken caller sees the reply.
                    holder.body = respBody;
                    holder.notifyAll();
                }
            }

        }
    }

}
