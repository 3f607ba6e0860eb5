/*
 * Sends GET and POST requests through Apache HttpClient. Each request builds its own client with
 * connect and socket timeouts and asks for gzip or deflate bodies. When a Context is given, the
 * request also appends the app's version code, version name and debug flag to the query. The
 * getInputStream, postInputStream, postFile and postString paths give back the decompressed body
 * only on status 200 and give null for any other status or error, while doRawGet and doRawPost
 * give back the whole response and let exceptions through. entityToString turns a response entity
 * into a UTF-8 string, and timing and status go to LogUtils, which prints them only at debug
 * level.
 */
package com.brinetra.unity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    private static final String TAG = HttpUtils.class.getSimpleName();
    public static final String DEFAULT_ENCODE = "UTF-8";
    /**
     * In milliseconds, used as both the connection timeout and the socket read timeout by every
     * request built in this class.
     */
    public static final int DEFAULT_TIMEOUT = 10000;
    private static final String HTTP_ACCEPT_ENCODING = "Accept-Encoding";
    /**
     * Its connection manager is what shutdown() closes; the request methods below each build their
     * own DefaultHttpClient rather than using this one.
     */
    private static DefaultHttpClient client = new DefaultHttpClient();

    public interface OnDownloadListener {
        void onDownload(int arg1, long arg2, long arg3);
    }

    public static InputStream getInputStream(String url) {
        return HttpUtils.getInputStream(url, null);
    }

    /**
     * Gives the decompressed body of a 200 GET, following redirects. It gives null when the status
     * differs, when the entity is null or when any exception occurs, which is logged with its
     * stack trace. The caller must close the returned stream.
     */
    public static InputStream getInputStream(String url, Context context) {
        InputStream is = null;
        try {
            HttpEntity httpEntity = HttpUtils.doGet(url, true, DEFAULT_TIMEOUT, context);
            if(httpEntity != null) {
                is = HttpUtils.getContent(httpEntity);
            }
        } catch(Exception e) {
            LogUtils.e(TAG, LogUtils.getStackTrace(e));
        }
        return is;
    }

    /**
     * Hands back the entity only for status 200; any other status is logged and gives null. The
     * finally block logs status and elapsed time even when doRawGet throws, and in that case
     * status is still -1.
     */
    private static HttpEntity doGet(String url, boolean allowRedirect, int timeout, Context context) throws IllegalStateException, IOException {
        long s = System.currentTimeMillis();
        int status = -1;
        try {
            HttpResponse httpResponse = HttpUtils.doRawGet(url, allowRedirect, timeout, context);
            status = httpResponse.getStatusLine().getStatusCode();
            if(status != 200) {
                LogUtils.d(TAG, url + ", Status is not OK: " + status);
                return null;
            }
            return httpResponse.getEntity();
        } finally {
            long e = System.currentTimeMillis();
            LogUtils.d(TAG, "Get: " + status + ", " + (e - s) + "ms, URL: " + url);
        }
    }

    /**
     * Redirects are not followed and no version parameters are added because the context is null.
     * The response comes back whatever its status, and the caller must consume its entity.
     */
    public static HttpResponse doRawGet(String url) throws IllegalStateException, IOException {
        return HttpUtils.doRawGet(url, false, DEFAULT_TIMEOUT, null);
    }

    /**
     * A fresh client is built on each call, so the given timeout applies to this request alone.
     * The redirect flag is set on the request's own params.
     */
    private static HttpResponse doRawGet(String url, boolean allowRedirect, int timeout, Context context) throws IllegalStateException, IOException {
        long s = System.currentTimeMillis();
        int status = -1;
        try {
            url = HttpUtils.appendVersion(context, url);
            HttpGet httpRequest = new HttpGet(url);
            // Only these two encodings are asked for, and they are the ones getContent and
            // entityToString decode.
            httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
            httpRequest.getParams().setBooleanParameter("http.protocol.handle-redirects", allowRedirect);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            return httpclient.execute(httpRequest);
        } finally {
            long e = System.currentTimeMillis();
            LogUtils.d(TAG, "RawGet: " + status + ", " + (e - s) + "ms, URL: " + url);
        }
    }

    private static String appendVersion(Context context, String url) {
        if(context != null) {
            int currVersionCode = SysUtils.getVersionCode(context);
            String currVersionName = SysUtils.getVersionName(context);
            boolean currDebugFlag = SysUtils.isDebuggable(context);
            if(url.contains("?")) {
                url = url + "&";
            } else {
                url = url + "?";
            }

            url = url + "v=" + currVersionCode;
            url = url + "&" + "vn=" + currVersionName;
            url = url + (currDebugFlag ? "&d=t" : "");
        }
        return url;
    }

    /**
     * Reads the whole reply as a UTF-8 string. It gives null on a non-200 status, a failed request
     * or a read error, and the response stream is closed in every case.
     */
    public static String postString(String url, InputStream s, long length, Context context) {
        String rtn = null;

        InputStream responseStream = null;
            try {
                responseStream = HttpUtils.postInputStream(url, s, length, context);
                if(responseStream != null) {
                    rtn = IOUtils.toString(responseStream, "UTF-8");
                }
            } catch(IOException e) {
                IOUtils.closeQuietly(responseStream);
            }
            finally {
                IOUtils.closeQuietly(responseStream);
            }
            return rtn;
    }

    /**
     * Follows redirects and gives the decompressed body of a 200 reply; exceptions are printed
     * rather than thrown, and every failure gives null.
     */
    public static InputStream postInputStream(String url, InputStream s, long length, Context context) {
        InputStream rtn = null;
        HttpEntity e;
        try {
            e = HttpUtils.doPost(url, s, length, true, DEFAULT_TIMEOUT, context);
            if(e != null) {
                rtn = HttpUtils.getContent(e);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return rtn;
    }

    /**
     * The file is streamed as the request body, with its length as the content length. The file
     * stream is closed in finally, after doPost has returned and the request has been sent. The
     * returned stream reads the reply and must be closed by the caller.
     */
    public static InputStream postFile(String url, File file, Context context) {
        InputStream rtn = null;

        FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                HttpEntity e = HttpUtils.doPost(url, fin, file.length(), true, DEFAULT_TIMEOUT, context);
                if(e != null) {
                    rtn = HttpUtils.getContent(e);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                IOUtils.closeQuietly(fin);
            }
            return rtn;
    }

    /**
     * Catches every exception, prints it and returns null, so callers get null both for a non-200
     * status and for a network failure. A null stream sends a POST with no body.
     */
    private static HttpEntity doPost(String url, InputStream s, long length, boolean allowRedirect, int timeout, Context context) {
        long ts = System.currentTimeMillis();
        int status = -1;
        try {
            url = HttpUtils.appendVersion(context, url);
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
            httpRequest.getParams().setBooleanParameter("http.protocol.handle-redirects", allowRedirect);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            if(s != null) {
                // length becomes the entity's content length.
                httpRequest.setEntity(new InputStreamEntity(s, length));
            }
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            status = httpResponse.getStatusLine().getStatusCode();
            if(status != 200) {
                return null;
            }
            return httpResponse.getEntity();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            long e = System.currentTimeMillis();
            LogUtils.d(TAG, status + ", " + (e - ts) + "ms, URL: " + url);
        }

        return null;
    }

    /**
     * Affects only the shared client's connection manager; the clients built per request are not
     * touched.
     */
    public static void shutdown() {
        HttpUtils.client.getConnectionManager().shutdown();
    }


    /**
     * Form-encodes params as UTF-8 and posts them without following redirects or adding version
     * parameters. A null or empty list sends no body, and at debug level each name and value is
     * logged first.
     */
    public static HttpResponse doRawPost(String url, List<NameValuePair> params) throws Exception {
        HttpEntity httpEntity = null;
        if(params != null && !params.isEmpty()) {
            if(LogUtils.isDebug()) {
                Iterator<NameValuePair> paramIterator = params.iterator();
                while(paramIterator.hasNext()) {
                    NameValuePair param = paramIterator.next();
                    LogUtils.d(TAG, "[Param] " + param.getName() + ": " + param.getValue());
                }
            }

            httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
        }

        return HttpUtils.doRawPost(url, null, httpEntity, false, DEFAULT_TIMEOUT, null);
    }

    /**
     * Same as the two-argument form, plus caller headers, each of which replaces any header of the
     * same name.
     */
    public static HttpResponse doRawPost(String url, List<Header> headers, List<NameValuePair> params) throws Exception {
        HttpEntity httpEntity = null;
        if(params != null && !params.isEmpty()) {
            if(LogUtils.isDebug()) {
                Iterator<NameValuePair> paramIterator = params.iterator();
                while(paramIterator.hasNext()) {
                    NameValuePair param = paramIterator.next();
                    LogUtils.d(TAG, "[Param] " + param.getName() + ": " + param.getValue());
                }
            }

            httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
        }

        return HttpUtils.doRawPost(url, headers, httpEntity, false, DEFAULT_TIMEOUT, null);
    }

    public static HttpResponse doRawPost(String url, InputStream s, int length) throws Exception {
        return HttpUtils.doRawPost(url, null, s, length);
    }

    /**
     * A null stream sends no body; the int length sets the entity's content length.
     */
    public static HttpResponse doRawPost(String url, List<Header> headers, InputStream s, int length) throws Exception {
        HttpEntity httpEntity = null;
        if(s != null) {
            httpEntity = new InputStreamEntity(s, length);
        }

        return HttpUtils.doRawPost(url, headers, httpEntity, false, DEFAULT_TIMEOUT, null);
    }

    /**
     * Caller headers are set after Accept-Encoding, so a caller header of that name overrides it.
     * The response is returned whatever its status, and exceptions propagate after the finally
     * block logs the elapsed time.
     */
    private static HttpResponse doRawPost(String url, List<Header> headers, HttpEntity entity, boolean allowRedirect, int timeout, Context context) throws Exception {
        long s = System.currentTimeMillis();
        int status = -1;
        try {
            url = HttpUtils.appendVersion(context, url);
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
            if(headers != null && !headers.isEmpty()) {
                Iterator<Header> headerIterator = headers.iterator();
                while(headerIterator.hasNext()) {
                    Header header = headerIterator.next();
                    httpRequest.setHeader(header);
                }
            }

            httpRequest.getParams().setBooleanParameter("http.protocol.handle-redirects", allowRedirect);
            if(entity != null) {
                httpRequest.setEntity(entity);
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            return httpclient.execute(httpRequest);
        } finally {
            long e = System.currentTimeMillis();
            LogUtils.d(TAG, "RawPost" + status + ", " + (e - s) + "ms, URL: " + url);
        }
    }

    /**
     * A null entity gives null. Gzip and deflate bodies are decompressed; others are decoded by
     * EntityUtils.
     */
    public static String entityToString(HttpEntity entity) throws IOException {
        if(entity == null) {
            return null;
        } else {
            LogUtils.d(TAG, "Api Response Header: %1$s,%2$s", entity.getContentEncoding(), entity.getContentType());
            String respString;
            // Besides a gzip Content-Encoding, a Content-Type of application/zip is also read as
            // gzip here.
            if(isGzipEntity(entity) || isDeflateEntity(entity)) {
                // Gzip is tested first, so an encoding that names both gzip and deflate is read as
                // gzip.
                InputStream decompressedIs = isGzipEntity(entity) ? new GZIPInputStream(entity.getContent()) : new InflaterInputStream(entity.getContent());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole decompressed body is buffered in memory, and both streams are closed
                // even if the copy throws.
                try {
                    IOUtils.copy(decompressedIs, bos);
                } finally {
                    IOUtils.closeQuietly(bos);
                    IOUtils.closeQuietly(decompressedIs);
                }
                respString = new String(bos.toByteArray(), "UTF-8");
            } else {
                respString = EntityUtils.toString(entity, "UTF-8");
            }

            if(LogUtils.isDebug()) {
                // Logcat truncates long lines, so the body is logged in 4000-character chunks
                for(int i = 0; respString.length() > i * 4000; ++i) {
                    // For a 9000-character body, i runs 0, 1 and 2 and logs characters 0-4000,
                    // 4000-8000 and 8000-9000. The loop stops once i*4000 reaches the length, so
                    // an empty body logs nothing.
                    LogUtils.d(TAG, "EntityToString: " + respString.substring(i * 4000, Math.min(respString.length(), (i + 1) * 4000)));
                }
            }

            return respString;
        }
    }

    private static boolean isGzipEntity(HttpEntity entity) {
        // && binds tighter than ||, so the check is a gzip encoding OR a non-null Content-Type
        // equal to application/zip.
        return isGzipEncoded(entity) || entity.getContentType() != null && "application/zip".equals(entity.getContentType().getValue());
    }

    private static boolean isGzipEncoded(HttpEntity entity) {
        // contains also matches a list value such as "gzip, deflate".
        return entity.getContentEncoding() != null && entity.getContentEncoding().getValue().contains("gzip");
    }

    private static boolean isDeflateEntity(HttpEntity entity) {
        return entity.getContentEncoding() != null && entity.getContentEncoding().getValue().contains("deflate");
    }

    /**
     * The body as sent, decompressed when its Content-Encoding is gzip or deflate, the two that
     * the requests accept.
     */
    private static InputStream getContent(HttpEntity entity) throws IOException {
        // Gzip is checked before deflate, so an encoding that lists both is read as gzip.
        if(isGzipEncoded(entity)) {
            return new GZIPInputStream(entity.getContent());
        } else if(isDeflateEntity(entity)) {
            return new InflaterInputStream(entity.getContent());
        }
        return entity.getContent();
    }
}
