/*
 * Sends a device's location, account and group requests to one server address and returns the
 * server's reply as a string. Every request is a form carrying a "command" field:
 * postZippedLocation, putUserDataZip and the history fetches pack their values into one
 * comma-joined "pZ" field, and the other methods send one form field per value. Each call builds
 * its own client, sends the request and reads the body only on a 200 status, into a local
 * StringBuilder. It then hands that text to parseResponse with a type string, which returns most
 * bodies unchanged and turns three JSON reply shapes into labelled text. The calls share only the
 * static connectTimeout, the two number formats and the connectionTestActive flag that
 * testConnection toggles.
 */
package com.bribevia.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**The server connector used to communicate with server
 * */
public class ServerConnector {
    /**
     * Timeout in milliseconds, read when each request is built, so a change applies only to
     * requests started afterwards. The HttpClient methods use it only as the connection timeout.
     * putUserData also uses it for the read timeout, plus 3000.
     */
    public static int connectTimeout = 20000;
    /**
     * The format has at least three integer positions and six fraction digits; -122.4194 is
     * formatted as -122.419400, with a dot whatever the device's locale.
     */
    static DecimalFormat coordinateFormat = new DecimalFormat("##0.000000", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Always gives one fraction digit and at least one integer digit, with DecimalFormat's default
     * half-even rounding: 359.96 becomes "360.0", 0.04 becomes "0.0", and -5.25 becomes "-5.2".
     */
    static DecimalFormat bearingFormat = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * No longer written: each request reads its raw response into a local buffer of the same name,
     * null until a 200 reply, so calls on different threads never share one.
     */
    public static StringBuilder responseBuffer;
    /**
     * Within this class only testConnection writes it: false while a test request runs, true
     * otherwise. If two tests overlap, the first one to finish sets it back to true while the
     * other is still running.
     */
    public static boolean connectionTestActive = true;

    /**
     * Sends the extended location record under command "ZB01" and returns the reply body with
     * "groupExpanded:" and the given value appended. A non-200 status gives "No data back!". A 200
     * reply with no entity gives the fallback "No Data read from SQL!" text. Any exception inside
     * the try, from the network, gunzip or reading, gives "JSONArray Error".
     */
    public static String postZippedLocation(Boolean longDiffEncoded, String waypointsServer,
                                            String userNumberSt,double latitude, double longitude, double bearing, int accuracy,
                                            Long locationTime, String locationRoute, Long groupTime, int groupExpanded,
                                            String IMEI, String groupIMEI) {
        // Each call has its own responseBuffer, so calls running at the same time on different
        // threads do not overwrite each other's reply.
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        // Each call builds its own parameter set and DefaultHttpClient, so calls never share
        // connections or settings. Only the connection timeout is set here; no socket timeout is
        // set on these parameters.
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // longDiffEncoded is a Boolean object, so a null flag throws a NullPointerException when
        // it is unboxed below, outside the try block. A null String field is instead written as
        // the text "null" by concatenation.
        String pZStr = "";
        // pZ is a comma-joined positional record: flag, user number, latitude, longitude, bearing,
        // accuracy, time, route, groupTime, IMEI, groupIMEI. Nothing is escaped, so a comma inside
        // any string field shifts every field after it. groupExpanded is not sent; it is only
        // appended to the response.
        pZStr = pZStr + (longDiffEncoded ? "T" : "F") + ",";

        // With longDiffEncoded true, user "138", latitude 31.2304167, longitude 121.4737, bearing
        // 87.46, accuracy 15, times 1000 and 2000, route "r1", IMEI "A" and groupIMEI "B", the
        // finished record is "T,138,31.230417,121.473700,87.5,15,1000,r1,2000,A,B".
        pZStr = pZStr + userNumberSt + ",";
        // coordinateFormat keeps six decimals, so 31.2304167 is sent as 31.230417. bearingFormat
        // keeps one, so 87.46 becomes 87.5. Both use US symbols, so the decimal separator is
        // always a dot and never adds a field.
        pZStr = pZStr + coordinateFormat.format(latitude) + ",";
        pZStr = pZStr + coordinateFormat.format(longitude) + ",";
        pZStr = pZStr + bearingFormat.format(bearing) + ",";
        // Accuracy is written as a plain decimal integer, so 15 becomes "15" and a negative value
        // keeps its minus sign.
        pZStr = pZStr + Integer.toString(accuracy) + ",";
        // locationTime and groupTime are Long objects; a null value makes Long.toString throw a
        // NullPointerException before the try block, and the caller gets that exception.
        pZStr = pZStr + Long.toString(locationTime) + ",";
        pZStr = pZStr + locationRoute + ",";
        pZStr = pZStr + Long.toString(groupTime) + ",";
        pZStr = pZStr + IMEI + ",";
        // groupIMEI is the last field, so it carries no trailing comma. The server therefore sees
        // eleven comma-separated fields when no value contains a comma.
        pZStr = pZStr + groupIMEI;

        // UrlEncodedFormEntity percent-encodes the form, so the commas travel as %2C and the
        // server gets the record back once it decodes the form.
        nameValuePairs.add(new BasicNameValuePair("pZ", pZStr));
        nameValuePairs.add(new BasicNameValuePair("command", "ZB01"));

        try {
            // The form is encoded as UTF-8, so non-ASCII route names or IMEI text reach the server
            // as UTF-8 percent escapes.
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            // Only status 200 is read. Any other status, including other 2xx codes, leaves
            // responseBuffer null, and parseResponse turns that into "No data back!".
            int status = httpResponse.getStatusLine().getStatusCode();
            String responseString = "";
            if (status == HttpStatus.SC_OK) {
                // Every Content-Encoding header is checked, and the match is exact and
                // case-sensitive: "GZIP" or a list such as "gzip, deflate" does not set isGzip.
                // After the loop, header holds only the last value, and it is used only in the log
                // line.
                Header[] headers = httpResponse.getHeaders("Content-Encoding");
                boolean isGzip = false;
                String header = "";
                for (Header h : headers) {
                    header = h.getValue();
                    if (header.equals("gzip"))
                        isGzip = true;
                }
                // This diagnostic is written at error level on every 200 reply, not just on
                // failures.
                Log.e("ConnectServer", "\n\n---- response.getHeaders ------" + "status:" + status + "\n" + "; header=" + header +
                        "; isGzip=" + isGzip);
                // The buffer is created before the entity check. A 200 reply with no entity
                // therefore reaches parseResponse as an empty, non-null buffer rather than as
                // null.
                responseBuffer = new StringBuilder();

                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1;
                    if (isGzip) {
                        // In the gzip branch the body is read with the platform default charset,
                        // and readLine drops every line break while the lines are joined.
                        // GzipUtil.gunzipString receives that joined text, not the raw bytes.
                        r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                        String line = "";
                        while ((line = r1.readLine()) != null) {
                            responseString += line;
                        }
                        // The encoded text goes through the buffer, is decoded by
                        // GzipUtil.gunzipString, and the buffer is then replaced by a fresh one
                        // holding only the decoded string. This way the appended groupExpanded
                        // marker follows the decoded text, not the encoded one.
                        responseBuffer.append(responseString);
                        responseString = GzipUtil.gunzipString(responseBuffer.toString());
                        responseBuffer = new StringBuilder();
                        responseBuffer = responseBuffer.append(responseString);
                    } else {
                        // The plain branch decodes as UTF-8 and appends lines with no separator,
                        // so a body "a\nb" becomes "ab".
                        r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "utf-8"));

                        String line = null;
                        while ((line = r1.readLine()) != null) {
                            responseBuffer.append(line);
                        }
                    }

                    // The marker is appended directly after the body with no separator, and only
                    // when an entity exists. A body "[1,2]" with groupExpanded 1 returns
                    // "[1,2]groupExpanded:1", so callers must split on "groupExpanded:".
                    responseBuffer = responseBuffer.append("groupExpanded:" + groupExpanded);
                    // The reader is closed only on the normal path; an exception while reading
                    // goes straight to the catch.
                    r1.close();
                }


            }

            // The "Zip" type makes parseResponse return the text unchanged. It never applies its
            // own empty-result fallback here, which is why the check below exists.
            responseString = parseResponse(responseBuffer, "Zip");

            // This is reached only for a 200 reply with no entity: the empty buffer comes back as
            // "" and is replaced by the fallback message. A non-200 reply has already become "No
            // data back!".
            if ("".equals(responseString))
                responseString = "No Data read from SQL! 请检查输入是否正确！";
            return responseString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the catch path reaches this line, so every exception inside the try gives this
        // fixed text, whatever its cause.
        return "JSONArray Error";
    }

    /**
     * Asks for the groups of userName with command "getWebGroup" and returns the body unchanged,
     * with each line followed by "\n". Non-200 gives "No data back!", and an exception gives null.
     */
    public static String fetchWebGroups(String waypointsServer, String userName) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("userName", userName));
        nameValuePairs.add(new BasicNameValuePair("command", "getWebGroup"));


        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- getWebGroup ------" + "status:" + status);

            // The literal 200 is the same value as HttpStatus.SC_OK used by the other methods.
            if (status == 200) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // No charset is passed, so the body is decoded with the platform default
                    // charset, which is UTF-8 on Android.
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        // Each line gets a trailing "\n", so a one-line body "x" comes back as
                        // "x\n", unlike the history and location fetches that join lines without
                        // separators.
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }


            ret = parseResponse(responseBuffer, "getwebgroup");

            return ret;


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, when ret is still null, so callers must handle a null
        // result.
        return ret;
    }

    /**
     * Sends a single location as form fields through HttpURLConnection with command "putUserData",
     * writing them into the request body. Non-200 gives "No data back!". An IOException or a
     * malformed address gives null. Any other exception, for example from a null locationTime,
     * leaves the method after the finally block has run.
     */
    public static String putUserData(String waypointsServer, String userNumberSt, double latitude,
                                     double longitude, double bearing, int accuracy, Long locationTime, String locationRoute, String IMEI) {
        InputStream is = null;
        String result = null;
        StringBuilder responseBuffer = null;
        HttpURLConnection connection = null;
        try {
            // A malformed address throws MalformedURLException here; it is caught below, and the
            // method returns null.
            URL url = new URL(waypointsServer);

            //创建连接
            connection = (HttpURLConnection) url.openConnection();
            // Input and output are both enabled so the parameters can be written to the request
            // body and the reply read back. The read timeout is the connect timeout plus 3000:
            // with 20000 it is 23000 milliseconds.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(connectTimeout + 3000);
            //不使用缓存
            connection.setUseCaches(false);

            // Whatever method is set, the parameters go into the request body through
            // getOutputStream below, not into the URL.
            connection.setRequestMethod("GET");
            // encoding the transferred parameters
            String content = "phoneNumber=" + URLEncoder.encode(userNumberSt, "UTF-8")
                    + "&lat=" + URLEncoder.encode(Double.toString(latitude), "UTF-8")
                    + "&lng=" + URLEncoder.encode(Double.toString(longitude), "UTF-8")
                    + "&bear=" + URLEncoder.encode(Double.toString(bearing), "UTF-8")
                    + "&accy=" + URLEncoder.encode(Integer.toString(accuracy), "UTF-8")
                    + "&time=" + URLEncoder.encode(Long.toString(locationTime), "UTF-8")
                    + "&route=" + URLEncoder.encode(locationRoute, "UTF-8")
                    + "&IMEI=" + URLEncoder.encode(IMEI, "UTF-8")
                    + "&command=" + URLEncoder.encode("putUserData", "UTF-8");
            // writeBytes writes only the low byte of each char. That is enough here because
            // URLEncoder output contains only ASCII characters.
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.writeBytes(content);
            output.flush();
            output.close();

            // getResponseCode waits for the server's status line after the body has been sent and
            // closed.
            int responseCode = connection.getResponseCode();

            Log.i("ConnectServer", "---- PutUserData @ Url ------, HTTP status= " + responseCode);
            // Only 200 is read. Otherwise responseBuffer stays null and the result becomes "No
            // data back!".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                BufferedReader br = new BufferedReader(isr);

                String line = null;
                responseBuffer = new StringBuilder();

                // Lines are read as UTF-8, and each one is followed by "\n".
                while ((line = br.readLine()) != null) {
                    responseBuffer.append(line + "\n");
                }

            } else {
                is = null;
            }

            // "putuserdata" returns the body unchanged, including an empty one as "".
            result = parseResponse(responseBuffer, "putuserdata");

        } catch (MalformedURLException e) {
            // Both caught exception types only print a stack trace, so result stays null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on success and on every exception. It closes the response
            // stream if one was opened and always disconnects once a connection exists.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect(); // 关闭连接
            }
        }

        return result;
    }


    /**
     * Asks for the user's own track between startTime and endTime with command
     * "getUserHistoryZip". The body is returned unchanged, with lines joined without separators.
     * Non-200 gives "No data back!", an empty body gives the fallback text, and exceptions give
     * "JSONArray Error".
     */
    public static String fetchUserHistoryZip(String waypointsServer,
                                             String userNumberSt, Long startTime, Long endTime, String currentRoute) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The record is user, start, end and route: user "138", times 1000 and 2000, and route
        // "r1" give "138,1000,2000,r1". A null Long time throws a NullPointerException here,
        // before the try.
        String pZStr = "";

        pZStr = pZStr + userNumberSt + ",";
        pZStr = pZStr + Long.toString(startTime) + ",";
        pZStr = pZStr + Long.toString(endTime) + ",";
        pZStr = pZStr + currentRoute;

        nameValuePairs.add(new BasicNameValuePair("pZ", pZStr));
        nameValuePairs.add(new BasicNameValuePair("command", "getUserHistoryZip"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            // On a non-200 status the status is logged and responseBuffer stays null, so the
            // result is "No data back!".
            if (status == HttpStatus.SC_OK) {
                responseBuffer = new StringBuilder();
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // The body is decoded as UTF-8, and its lines are appended without separators,
                    // so "a\nb" arrives as "ab".
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "utf-8"));
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                    r1.close();
                }

            } else {
                Log.e("ConnectServer", "--- 2020-8-1, getUserHistoryZip status ------------: " + status);
            }

            ret = parseResponse(responseBuffer, "getUserHistoryZip");

            // An empty 200 body passes through parseResponse as "", so it is replaced here with
            // the fallback message.
            if ("".equals(ret))
                ret = "No Data read from SQL! 请检查输入是否正确！";
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only through the catch, so every exception in the try gives this text.
        return "JSONArray Error";
    }


    /**
     * Sends phoneNumber, passWord and command "deregisterUser", and returns the body unchanged
     * with a "\n" after each line. Non-200 gives "No data back!", and an exception gives null.
     */
    public static String deregisterUser(String waypointsServer,
                                        String userNumberSt, String userPassword) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("phoneNumber", userNumberSt));
        nameValuePairs.add(new BasicNameValuePair("passWord", userPassword));
        nameValuePairs.add(new BasicNameValuePair("command", "deregisterUser"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "---- deregisterUser -------" + "status:" + status);

            if (status == HttpStatus.SC_OK) {

                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }


            // "deregister" is one of the raw types, so the server text is returned as received and
            // logged at debug level on the next line.
            ret = parseResponse(responseBuffer, "deregister");

            Log.d("ConnectServer", "--- deregister ------------:\n" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks for another user's track with command "getFriendHistoryZip". The parameters take
     * currentRoute before the times, but the record is packed in the same order as
     * fetchUserHistoryZip: user, start, end, route.
     */
    public static String fetchFriendHistoryZip(String waypointsServer,
                                               String userNumberSt, String currentRoute, Long startTime, Long endTime) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String pZStr = "";
        // With user "139", times 1000 and 2000, and route "r1", pZ is "139,1000,2000,r1". A null
        // time throws a NullPointerException here, before the try.
        pZStr = pZStr + userNumberSt + ",";
        pZStr = pZStr + Long.toString(startTime) + ",";
        pZStr = pZStr + Long.toString(endTime) + ",";
        pZStr = pZStr + currentRoute;

        nameValuePairs.add(new BasicNameValuePair("pZ", pZStr));
        nameValuePairs.add(new BasicNameValuePair("command", "getFriendHistoryZip"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                responseBuffer = new StringBuilder();
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "utf-8"));
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                    r1.close();
                }

            } else {
                Log.e("ConnectServer", "--- 2020-9-5, getFriendHistoryZip status ------------: " + status);
            }

            ret = parseResponse(responseBuffer, "getFriendHistoryZip");

            // An empty 200 body arrives as "" and is replaced with the fallback message; a non-200
            // status has already become "No data back!".
            if ("".equals(ret)) ret = "No Data read from SQL! 请检查输入是否正确！";

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the try throws.
        return "JSONArray Error";
    }


    /**
     * Creates an account with command "addNewUser". The reply goes through parseResponse's
     * "register" branch, which expects a JSON object holding an "addNewUser" array and turns each
     * element into six labelled lines. A missing key or invalid JSON gives "JSONArray Error", an
     * empty array gives the fallback text, non-200 gives "No data back!", and an exception here
     * gives null.
     */
    public static String registerUser(String waypointsServer,
                                      String userNumberSt, String nickName, String userPassword,
                                      String deviceType, String IMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("phoneNumber", userNumberSt));
        // The nickname is sent under the key "nicheng", the same key parseResponse reads back from
        // the reply.
        nameValuePairs.add(new BasicNameValuePair("nicheng", nickName));
        nameValuePairs.add(new BasicNameValuePair("passWord", userPassword));
        nameValuePairs.add(new BasicNameValuePair("deviceType", deviceType));
        nameValuePairs.add(new BasicNameValuePair("IMEI", IMEI));
        //addNewUser or UpdateUser
        nameValuePairs.add(new BasicNameValuePair("command", "addNewUser"));


        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "--- register --------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }
            // The labelled text includes the passWord value the server echoes back, because the
            // "register" branch appends it.
            ret = parseResponse(responseBuffer, "register");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks the server to make newMaster the master of the group with command
     * "changeWebGroupMaster", sending the member numbers as one comma-joined string. The reply is
     * returned unchanged. An empty member list throws IndexOutOfBoundsException before the
     * request, and an exception during the request gives null.
     */
    public static String changeWebGroupMaster(String waypointsServer, String userName, String userGroupName,
                                              String newMaster, List<String> userGroupNumberSt, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        // The first element is read unconditionally, so the list must hold at least one number.
        // ["138","139","140"] becomes "138,139,140". Numbers that contain commas cannot be told
        // apart on the server side.
        String userGroupNumberStList = userGroupNumberSt.get(0);
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                userGroupNumberStList = userGroupNumberStList + ","+ userGroupNumberSt.get(i);
            }
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("userName", userName));
        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("masterName", newMaster));
        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt",userGroupNumberStList));
        // groupTime is a Long object, so a null value throws a NullPointerException here, before
        // the try.
        nameValuePairs.add(new BasicNameValuePair("groupTime", Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("groupIMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "changeWebGroupMaster"));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);


            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- changeWebGroupMaster ------" + "status:" + status);
            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }


            ret = parseResponse(responseBuffer, "changeWebGroupMaster");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Deletes the group with command "delWebGroup", sending userName, the group name, the
     * comma-joined member numbers, groupTime and groupIMEI. The reply is returned unchanged. An
     * empty member list or a null groupTime throws before the request; an exception during the
     * request gives null.
     */
    public static String deleteWebGroup(String waypointsServer, String userName,
                                        String userGroupName, List<String> userGroupNumberSt, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        // The same join as the other group calls: ["138"] stays "138", and an empty list throws
        // here.
        String userGroupNumberStList = userGroupNumberSt.get(0);
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                userGroupNumberStList = userGroupNumberStList + ","+ userGroupNumberSt.get(i);
            }
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userName", userName));
        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt",userGroupNumberStList));
        nameValuePairs.add(new BasicNameValuePair("groupTime", Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("groupIMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "delWebGroup"));


        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);


            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- delWebGroup ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }

            ret = parseResponse(responseBuffer, "delwebgroup");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Removes members from a group with command "delWebGroupMember". The group's current numbers
     * and the deleted names are sent as two separate comma-joined strings. Both lists must be
     * non-empty, but their lengths are not checked against each other. The reply is returned
     * unchanged, and an exception during the request gives null.
     */
    public static String delWebGroupMember(String waypointsServer,
                                           String userGroupName, List<String> userGroupNumberSt,
                                           List<String> userDeletedName, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        //get the number String list
        String userGroupNumberStList = userGroupNumberSt.get(0);
        // ["138","139"] gives "138,139"; the loop starts at 1 because element 0 already seeded the
        // string.
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                userGroupNumberStList = userGroupNumberStList + ","+ userGroupNumberSt.get(i);
            }
        //get the deleted name list
        String userDeletedNameList = userDeletedName.get(0);
        // The deleted names are joined the same way, so ["Ann","Bo"] becomes "Ann,Bo".
        if(userDeletedName.size()>1)
            for (int i = 1; i < userDeletedName.size(); i++) {
                userDeletedNameList = userDeletedNameList + ","+ userDeletedName.get(i);
            }

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt", userGroupNumberStList));
        nameValuePairs.add(new BasicNameValuePair("userDeletedNameSt",userDeletedNameList));
        nameValuePairs.add(new BasicNameValuePair("groupTime",Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("groupIMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "delWebGroupMember"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- delWebGroupMember ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }
            // "delwebgroupmember" is a raw type: the body comes back with a "\n" after each line.
            ret = parseResponse(responseBuffer, "delwebgroupmember");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * Sends checkedValue with command "hidingWebGroup", together with the group name, the
     * comma-joined member numbers, groupTime and groupIMEI. checkedValue is passed through as the
     * caller gives it. The reply is returned unchanged, and an exception during the request gives
     * null.
     */
    public static String hideWebGroup(String waypointsServer, String userName, String userGroupName,
                                      List<String> userGroupNumberSt, String checkedValue, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        String userGroupNumberStList = userGroupNumberSt.get(0);
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                userGroupNumberStList = userGroupNumberStList + ","+ userGroupNumberSt.get(i);
            }
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("userName", userName));
        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt",userGroupNumberStList));
        nameValuePairs.add(new BasicNameValuePair("checkedValue",checkedValue));
        nameValuePairs.add(new BasicNameValuePair("groupTime", Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("groupIMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "hidingWebGroup"));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);


            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- hidingWebGroup ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }

            // The parse type is the lower-case "hidingwebgroup", which differs from the command
            // sent; parseResponse matches types case-sensitively.
            ret = parseResponse(responseBuffer, "hidingwebgroup");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Adds members to a group with command "addWebGroupMember". The two row lists use different
     * layouts: master rows give the nickname at index 1 and the number at index 2, while added
     * rows give the number at index 0 and the nickname at index 2. Every row must have at least
     * three entries and both lists at least one row; otherwise an exception is thrown before the
     * request.
     */
    public static String addWebGroupMember(String waypointsServer, String userGroupName,
                                           List<String[]> userMasterGroup,
                                           List<String[]> userAddedGroup, Integer masterPos, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        //get the number String list
        String userGroupNumberStList = userMasterGroup.get(0)[2];
        // Master rows {x,"Ann","138"} and {x,"Bo","139"} give userNiceNameSt "Ann,Bo" and
        // userGroupNumberSt "138,139", in the same order so that the positions line up.
        String userNiceNameStList = userMasterGroup.get(0)[1];
        if(userMasterGroup.size()>1)
            for (int i = 1; i < userMasterGroup.size(); i++) {
                userNiceNameStList = userNiceNameStList + ","+ userMasterGroup.get(i)[1];
                userGroupNumberStList = userGroupNumberStList + ","+ userMasterGroup.get(i)[2];
            }
        // Added rows are read from other slots: {"150",x,"Cy"} contributes "150" to the numbers
        // and "Cy" to the nicknames.
        String userAddedNumberStList = userAddedGroup.get(0)[0];
        String userAddedNiceNameStList = userAddedGroup.get(0)[2];
        if(userAddedGroup.size()>1)
            for (int i = 1; i < userAddedGroup.size(); i++) {
                userAddedNumberStList = userAddedNumberStList + ","+ userAddedGroup.get(i)[0];
                userAddedNiceNameStList = userAddedNiceNameStList + ","+ userAddedGroup.get(i)[2];
            }

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt", userGroupNumberStList));
        nameValuePairs.add(new BasicNameValuePair("userNiceNameSt",userNiceNameStList));
        nameValuePairs.add(new BasicNameValuePair("userAddedNumberSt", userAddedNumberStList));
        nameValuePairs.add(new BasicNameValuePair("userAddedNiceNameSt",userAddedNiceNameStList));
        // masterPos is an Integer object, so a null value throws a NullPointerException here,
        // before the try.
        nameValuePairs.add(new BasicNameValuePair("masterPos",masterPos.toString()));
        nameValuePairs.add(new BasicNameValuePair("groupTime",Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("groupIMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "addWebGroupMember"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);


            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- addWebGroupMember ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }
            ret = parseResponse(responseBuffer, "addwebgroupmember");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Creates a group with command "addNewGroup", sending the name under "newGroupName", the
     * members and nicknames as two aligned comma-joined strings, groupTime, and groupIMEI under
     * the key "IMEI". Unlike the other group calls, an exception during the request gives
     * "JSONArray Error" instead of null.
     */
    public static String addNewGroup(String waypointsServer, String userGroupName, List<String> userGroupNumberSt,
                                     List<String> userGroupNiceName, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        // Both lists are read at index 0, so both must be non-empty.
        String userGroupNumberStList = userGroupNumberSt.get(0);
        String userGroupNiceNameList = userGroupNiceName.get(0);
        // The loop length comes from userGroupNumberSt alone. With 3 numbers and 2 nicknames,
        // get(2) throws IndexOutOfBoundsException before the request; extra nicknames beyond the
        // number count are ignored.
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                userGroupNumberStList = userGroupNumberStList + ","+ userGroupNumberSt.get(i);
                userGroupNiceNameList = userGroupNiceNameList + ","+ userGroupNiceName.get(i);
            }
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("newGroupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt", userGroupNumberStList));
        nameValuePairs.add(new BasicNameValuePair("userNiceNameSt", userGroupNiceNameList));
        nameValuePairs.add(new BasicNameValuePair("groupTime", Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("IMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "addNewGroup"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "---- addNewGroup ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }

            ret = parseResponse(responseBuffer, "addnewgroup");

            // An empty 200 body becomes the fallback message here; non-200 has already become "No
            // data back!".
            if ("".equals(ret))
                ret = "No Data read from SQL! 请检查输入是否正确！";

        } catch (Exception e) {
            e.printStackTrace();
            // Setting ret in the catch keeps the method from returning null or a value left over
            // from before the failure.
            ret = "JSONArray Error";
        }
        return ret;
    }

    /**
     * Asks for user details with command "getWebUser", sending every number wrapped in double
     * quotes and joined by commas. The reply is returned unchanged, with a "\n" after each line.
     * An empty list throws before the request, and an exception during the request gives null.
     */
    public static String getWebUser(String waypointsServer, ArrayList<String> userGroupNumberSt) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        // ["138","139"] becomes "138","139" with the quotes included in the value; the form
        // encoding then escapes the quotes and commas on the wire.
        String phoneNumberSt = "\"" + userGroupNumberSt.get(0) + "\"" ;
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                phoneNumberSt = phoneNumberSt + ",\""+ userGroupNumberSt.get(i) + "\"" ;
            }
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("phoneNumberSt", phoneNumberSt));
        nameValuePairs.add(new BasicNameValuePair("command", "getWebUser"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);

            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- GetWebUser ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }

            ret = parseResponse(responseBuffer, "getwebuser");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }



    /**
     * Turns a collected reply body into the string the callers return. A null buffer, which means
     * no 200 reply or no body was read, gives "No data back!". Listed raw types return the text
     * unchanged, even when it is empty. "getuserdata", "register" and "update" parse JSON into
     * labelled lines, and "test" copies the text. Any other type string falls through with an
     * empty buffer and gives the fallback message.
     */
    private static String parseResponse(StringBuilder responseBuffer, String type) {
        String result = null;

        if (responseBuffer != null) {
            try {
                String responseInfo = responseBuffer.toString();

                int size = responseInfo.length();
                // length() is never negative, so HttpConfig.bufferSize is never used here; the
                // capacity is just the body length.
                int bufferSize = (size >= 0) ? size : HttpConfig.bufferSize;

                // The StringBuffer only collects output for the formatting branches; the raw
                // branches return before it is used.
                StringBuffer buffer = new StringBuffer( bufferSize );

                // These response types are handed back unparsed
                if (type.equals("getFriendHistoryZip")) {
                    // The type names are compared exactly and case-sensitively, so "zip" or
                    // "Getwebgroup" would not match any raw branch and would end in the fallback
                    // message.
                    return responseInfo;
                }
                else if (type.equals("getUserHistoryZip")) {
                    return responseInfo;
                }
                else if (type.equals("ZB64")) {
                    return responseInfo;
                }
                else if (type.equals("Zip")) {
                    return responseInfo;
                }
                else if (type.equals("changeWebGroupMaster")) {
                    return responseInfo;
                }
                else if (type.equals("updateWebGroupName")) {
                    return responseInfo;
                }
                else if (type.equals("newGetUserGroupData")) {
                    return responseInfo;
                }
                else if (type.equals("hidingwebgroup")) {
                    return responseInfo;
                }
                else if (type.equals("delwebgroup")) {
                    return responseInfo;
                }
                else if (type.equals("getwebgroup")) {
                    return responseInfo;
                }
                else if (type.equals("addnewgroup")) {
                    return responseInfo;
                }
                else if (type.equals("addwebgroupmember")) {
                    return responseInfo;
                }
                else if (type.equals("delwebgroupmember")) {
                    return responseInfo;
                }
                else if (type.equals("getUserGroupData")) {
                    return responseInfo;
                }
                else if (type.equals("getwebuser")) {
                    return responseInfo;
                }
                else if (type.equals("putuserdata")) {
                    return responseInfo;
                }
                else if (type.equals("getuserpw")) {
                    return responseInfo;
                }
                else if (type.equals("getuserdata")) {
                    // Expects a JSON object with a "userdata" array. Each element must have table,
                    // lat, lng, bear, accy, times and route, or a JSONException ends in "JSONArray
                    // Error".
                    JSONObject responseJson = new JSONObject(responseInfo);
                    JSONArray jsonArray = responseJson.getJSONArray("userdata");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        buffer.append("Table: ");
                        buffer.append(jsonObject.getString("table"));
                        buffer.append("\n");
                        buffer.append("Lat : ");
                        // An element
                        // {"table":"t","lat":1.5,"lng":2.0,"bear":90,"accy":5,"times":7,"route":"r"}
                        // gives "Table: t\nLat : 1.5\nLng : 2.0\nBear: 90.0\nAccy: 5\nTimes:
                        // 7\nRoute: r\n", because getDouble turns 90 into 90.0.
                        buffer.append(jsonObject.getDouble("lat"));
                        buffer.append("\n");
                        buffer.append("Lng : ");
                        buffer.append(jsonObject.getDouble("lng"));
                        buffer.append("\n");
                        buffer.append("Bear: ");
                        buffer.append(jsonObject.getDouble("bear"));
                        buffer.append("\n");
                        buffer.append("Accy: ");
                        buffer.append(jsonObject.getInt("accy"));
                        buffer.append("\n");
                        buffer.append("Times: ");
                        buffer.append(jsonObject.getLong("times"));
                        buffer.append("\n");
                        buffer.append("Route: ");
                        buffer.append(jsonObject.getString("route"));
                        buffer.append("\n");
                    }
                }
                else if (type.equals("login")) {
                    return responseInfo;
                }
                else if (type.equals("deregister")) {
                    return responseInfo;
                }
                else if (type.equals("register")) {
                    // The body must be a JSON object whose "addNewUser" array holds objects with
                    // all six keys. An empty array produces "", which then becomes the fallback
                    // message below.
                    JSONObject responseJson = new JSONObject(responseInfo);
                    JSONArray jsonArray = responseJson.getJSONArray("addNewUser");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        buffer.append("电话: ");
                        buffer.append(jsonObject.getString("phoneNumber"));
                        buffer.append("\n");
                        buffer.append("昵称: ");
                        buffer.append(jsonObject.getString("nicheng"));
                        buffer.append("\n");
                        buffer.append("密码: ");
                        buffer.append(jsonObject.getString("passWord"));
                        buffer.append("\n");
                        buffer.append("型号: ");
                        buffer.append(jsonObject.getString("deviceType"));
                        buffer.append("\n");
                        buffer.append("IMEI: ");
                        buffer.append(jsonObject.getString("IMEI"));
                        buffer.append("\n");
                        buffer.append("结论: ");
                        // The key is read as spelled, "excuteresult", so the server must use
                        // exactly that name.
                        buffer.append(jsonObject.getString("excuteresult"));
                        buffer.append("\n");
                    }

                }
                else if (type.equals("update")) {
                    // It uses the same six-field layout as "register" but reads the array named
                    // "updateUser", the name updateUser's reply must carry.
                    JSONObject responseJson = new JSONObject(responseInfo);
                    JSONArray jsonArray = responseJson.getJSONArray("updateUser");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        buffer.append("电话: ");
                        buffer.append(jsonObject.getString("phoneNumber"));
                        buffer.append("\n");
                        buffer.append("昵称: ");
                        buffer.append(jsonObject.getString("nicheng"));
                        buffer.append("\n");
                        buffer.append("密码: ");
                        buffer.append(jsonObject.getString("passWord"));
                        buffer.append("\n");
                        buffer.append("型号: ");
                        buffer.append(jsonObject.getString("deviceType"));
                        buffer.append("\n");
                        buffer.append("IMEI: ");
                        buffer.append(jsonObject.getString("IMEI"));
                        buffer.append("\n");
                        buffer.append("结论: ");
                        buffer.append(jsonObject.getString("excuteresult"));
                        buffer.append("\n");
                    }
                }
                else if (type.equals("test")) {
                    // Only testConnection uses this type. It copies its own status message into
                    // the buffer, so that message comes back unchanged.
                    buffer.append(responseInfo);
                }
                // Only the formatting branches and unknown types reach this point, because every
                // raw branch has already returned.
                result = buffer.toString();

                // An empty formatted result gets this message. A raw branch with an empty body
                // returned "" earlier, which is why several callers apply the same message
                // themselves.
                if ("".equals(result))
                    result = "No Data read from SQL! 请检查输入是否正确！";


            } catch (Exception e) {
                // A JSONException or any other failure during formatting gives "JSONArray Error"
                // and discards any partly formatted text.
                e.printStackTrace();
                result = "JSONArray Error";
            }
        } else result = "No data back!";

        return result;
    }

    /**
     * Sends a compact location record with command "putDataZip". pZ holds user, latitude,
     * longitude, bearing, accuracy, time, route and IMEI, without the flag and group fields of
     * postZippedLocation. The reply is returned unchanged with a "\n" after each line, non-200
     * gives "No data back!", and an exception in the try gives null.
     */
    public static String putUserDataZip(String waypointsServer, String userNumberSt, double latitude,
                                        double longitude, double bearing, int accuracy, Long locationTime, String locationRoute, String IMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------

        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // User "138", latitude 31.2304167, longitude 121.4737, bearing 87.46, accuracy 15, time
        // 1000, route "r1" and IMEI "A" give "138,31.230417,121.473700,87.5,15,1000,r1,A". A null
        // locationTime throws a NullPointerException here, before the try.
        String pZStr = "";
        pZStr = pZStr + userNumberSt + ",";
        pZStr = pZStr + coordinateFormat.format(latitude) + ",";
        pZStr = pZStr + coordinateFormat.format(longitude) + ",";
        pZStr = pZStr + bearingFormat.format(bearing) + ",";
        pZStr = pZStr + Integer.toString(accuracy) + ",";
        pZStr = pZStr + Long.toString(locationTime) + ",";
        pZStr = pZStr + locationRoute + ",";
        pZStr = pZStr + IMEI;

        nameValuePairs.add(new BasicNameValuePair("pZ", pZStr));

        nameValuePairs.add(new BasicNameValuePair("command", "putDataZip"));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);

            int status = httpResponse.getStatusLine().getStatusCode();
            Log.i("ConnectServer", "---- PutUserDataZip ------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }

            // It shares the "putuserdata" raw type with putUserData, so both return the server
            // text as received.
            ret = parseResponse(responseBuffer, "putuserdata");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends phoneNumber and passWord with command "getUserInfo" and returns the body unchanged
     * under the "login" type, with each line followed by "\n". Non-200 gives "No data back!", and
     * an exception gives null.
     */
    public static String loginUser(String waypointsServer,
                                   String userNumberSt, String userPassword) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("phoneNumber", userNumberSt));
        nameValuePairs.add(new BasicNameValuePair("passWord", userPassword));
        nameValuePairs.add(new BasicNameValuePair("command", "getUserInfo"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "---- login -------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }
            ret = parseResponse(responseBuffer, "login");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends the same five account fields as registerUser but with command "updateUser". The reply
     * is parsed by the "update" branch, which reads the "updateUser" array into labelled lines.
     * Invalid JSON or a missing key gives "JSONArray Error", non-200 gives "No data back!", and an
     * exception here gives null.
     */
    public static String updateUser(String waypointsServer,
                                    String userNumberSt, String nickName, String userPassword,
                                    String deviceType, String IMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("phoneNumber", userNumberSt));
        nameValuePairs.add(new BasicNameValuePair("nicheng", nickName));
        nameValuePairs.add(new BasicNameValuePair("passWord", userPassword));
        nameValuePairs.add(new BasicNameValuePair("deviceType", deviceType));
        nameValuePairs.add(new BasicNameValuePair("IMEI", IMEI));
        //addNewUser or UpdateUser
        nameValuePairs.add(new BasicNameValuePair("command", "updateUser"));


        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "--- updateUser --------" + "status:" + status);


            if (status == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }
            // The result can contain the echoed passWord, because the "update" branch formats it
            // into the text.
            ret = parseResponse(responseBuffer, "update");

            // The parsed result contains the password, so it is not logged
            Log.d("ConnectServer", "--- updateUser ------------:\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Renames a group with command "updateWebGroupName". The old name goes under "groupName" and
     * the new one under "newgroupName", with the comma-joined member numbers, groupTime and
     * groupIMEI. An empty member list or a null groupTime throws before the request; an exception
     * during the request gives null.
     */
    public static String updateWebGroupName(String waypointsServer, String userName, String userGroupName,
                                            String newGroupName, List<String> userGroupNumberSt, Long groupTime, String groupIMEI) {
        String ret = null;
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        // Same join as the other group calls: ["138","139"] gives "138,139".
        String userGroupNumberStList = userGroupNumberSt.get(0);
        if(userGroupNumberSt.size()>1)
            for (int i = 1; i < userGroupNumberSt.size(); i++) {
                userGroupNumberStList = userGroupNumberStList + ","+ userGroupNumberSt.get(i);
            }

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userName", userName));
        nameValuePairs.add(new BasicNameValuePair("groupName", userGroupName));
        nameValuePairs.add(new BasicNameValuePair("newgroupName", newGroupName));
        nameValuePairs.add(new BasicNameValuePair("userGroupNumberSt",userGroupNumberStList));
        nameValuePairs.add(new BasicNameValuePair("groupTime", Long.toString(groupTime)));
        nameValuePairs.add(new BasicNameValuePair("groupIMEI",groupIMEI));
        nameValuePairs.add(new BasicNameValuePair("command", "updateWebGroupName"));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);


            // Only a 200 reply is logged here; other statuses are not logged and lead to "No data
            // back!".
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.d("ConnectServer", "---- updateWebGroupName -----" + "connected success!!!");


                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    responseBuffer = new StringBuilder();
                    String line = null;
                    while ((line = r1.readLine()) != null) {
                        responseBuffer = responseBuffer.append(line + "\n");
                    }
                    r1.close();
                }
            }
            // "updateWebGroupName" is a raw type, so the server's text is returned with a "\n"
            // after each line.
            ret = parseResponse(responseBuffer, "updateWebGroupName");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends name, id and command "test", then reports in a fixed message whether a 200 reply with
     * an entity arrived; the body itself is never read. A 200 reply returns the success text. A
     * non-200 status or an exception returns the failure text. A 200 reply without an entity
     * returns the "No Data read from SQL!" fallback.
     */
    public static String testConnection(String waypointsServer,
                                        String userName, String userNumberSt) {
        // The failure text is the default, so every exception path returns it unchanged.
        String ret = "联网测试失败，请检查网络连接。";
        // connectionTestActive stays false while the test request runs and goes back to true only
        // at the end. It is cleared only after the address is accepted, so an invalid address
        // throws before it and every later exception is caught, and the reset below is reached.
        StringBuilder responseBuffer = null;
        // region ---------------connect the server------------------------------------------------
        HttpPost httpRequest = new HttpPost(waypointsServer);
        connectionTestActive = false;

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("name", userName));
        nameValuePairs.add(new BasicNameValuePair("id", userNumberSt));
        nameValuePairs.add(new BasicNameValuePair("command", "test"));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("ConnectServer", "----- test -----" + "status:" + status);

            String responseString = "";

            // Success depends only on the status and on whether an entity exists, not on what the
            // server wrote.
            if (status == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                responseBuffer = new StringBuilder();
                if (httpEntity != null) {
                    BufferedReader r1 = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    // The reader is closed straight away without reading any content, so the reply
                    // body is discarded.
                    r1.close();
                    responseString = "联网测试成功，恭喜你！";
                }
            } else
                responseString = "联网测试失败，请检查网络连接。";

            // For a 200 reply with no entity, responseString is still "", so the "test" branch
            // produces "" and parseResponse turns it into the fallback message.
            responseBuffer = responseBuffer.append(responseString);
            // With the success text, the "test" branch copies it unchanged, so the caller gets
            // exactly that message.
            ret = parseResponse(responseBuffer, "test");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line runs after the try and catch, so the flag is restored whether the request
        // succeeded, failed or threw inside the try.
        connectionTestActive = true;
        return ret;
    }


}
