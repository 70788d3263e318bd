/*
 * Sends GET or POST requests through HttpURLConnection and returns the response as either a raw
 * stream or text. A string map becomes a key=value query, which is added to the URL for GET or
 * written as a UTF-8 body for POST. toConnection builds the connection with getHttpUrlConnection,
 * connects it and keeps it in the field con. getResponseString then stores the status in the field
 * code, reads the body only on 200, and disconnects. Both fields belong to the instance, so
 * getThisHttpURLConnection, closeConnection() and getResponseCode report the most recent request.
 * Failures are printed and come back as null.
 */
package com.pj.song.http;

import android.content.Context;

import com.pj.song.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class HttpUtil {
    Context context;
    int code;
    HttpURLConnection con = null;
    private static final String DOUBLE_CRLF = "\r\n\r\n";
    /**
     * Because this is null, a non-200 status gives the same null result as an I/O failure.
     */
    public static final String ERROR_NET_GETRESPONESTR = null;

    public HttpUtil(Context context) {
        super();
        this.context = context;
    }

    public HttpUtil() {

    }

    private HttpURLConnection toConnection(String url,
                                           HashMap<String, String> params, String connectionMethod) {
        // The new connection is kept in the shared field so that closeConnection() and
        // getThisHttpURLConnection can reach it after the call returns.
        con = getHttpUrlConnection(url, params, connectionMethod);
        if (con != null) {
            try {
                con.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return con;
    }

    public HttpURLConnection getHttpUrlConnection(String url,
                                                  HashMap<String, String> params, String connectionMethod) {
        LogUtils.e("url " + url);
        StringBuffer sb = new StringBuffer();
        if (params != null) {
            for (Iterator<String> paramsKey = params.keySet().iterator(); paramsKey
                    .hasNext(); ) {
                String key = paramsKey.next();
                // Every pair ends with "&", and the last one is cut off below, so {a=1, b=2}
                // becomes "a=1&b=2". Pairs follow HashMap iteration order.
                sb.append(key).append("=").append(params.get(key)).append("&");

            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            if (connectionMethod.equals("GET")) {
                if (url.substring(url.lastIndexOf("/") + 1).indexOf("?") != -1) {
                    url += "&" + sb.toString();
                } else {
                    url += "?" + sb.toString();
                }
            }
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoInput(true);
            con.setRequestMethod(connectionMethod);
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);

            // For POST the query goes into the request body instead of the URL, so this body must
            // be written before a response is requested.
            if (sb.length() > 0 && connectionMethod.equals("POST")) {
                con.setDoOutput(true);
                con.getOutputStream().write(sb.toString().getBytes("utf-8"));
            }
            return con;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public HttpURLConnection getThisHttpURLConnection() {
        return con;
    }

    /**
     * The connection is left open here, so the caller must close the stream and call
     * closeConnection() when done.
     */
    public InputStream getResponseInputStream(String url, HashMap<String, String> params, String connectionMethod) {
        InputStream stream = null;
        HttpURLConnection huc = toConnection(url, params, connectionMethod);
        if (huc != null) {
            try {
                stream = huc.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stream;
    }

    private void closeConnection(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    public void closeConnection() {
        if (con != null) {
            try {
                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getResponseCode() {
        return code;
    }

    private String getResponseString(String requestMethod, String url,
                                     HashMap<String, String> params) {

        HttpURLConnection con = toConnection(url, params, requestMethod);
        String result = null;

        if (con != null) {
            try {
                // The status is recorded before the body check, so getResponseCode still reports
                // it when the result is null.
                code = con.getResponseCode();

                LogUtils.e("getResponseStr: code " + code);

                result = ERROR_NET_GETRESPONESTR;
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    result = InputStreamUtil.InputStreamToString(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally happens after the body has been read into a string, so
                // the returned text does not depend on the connection.
                closeConnection(con);
            }
        }
        return result;
    }

    public String getResponseStringByGet(String url,
                                         HashMap<String, String> params) {
        String resp = getResponseString("GET", url, params);
        // Concatenating with "" turns a null response into the text "null" for logging only; the
        // returned value stays null.
        LogUtils.e(resp + "");
        return resp;
    }

    public String getResponseStringByPost(String url,
                                          HashMap<String, String> params) {
        String resp = getResponseString("POST", url, params);
        LogUtils.e(resp + "");
        return resp;
    }

}
