/*
 * Performs blocking HTTP GET requests and wraps each outcome in a CMSResponse holding a status
 * code and a text. A static helper runs any prepared request and keeps the trimmed body only on
 * status 200. The instance methods use the URL, plus an optional value sent in an "Authentication"
 * header, given to the constructor; they either read the body as text or stream it into a file.
 * Downloads send a Range header built from the start index, the size and the bytes the target file
 * already holds, then append what arrives to that file. Every path shuts down the client's
 * connection manager in a finally block, so each call works with a fresh client.
 */
package com.ralvalio.background;

import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.KLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class OnekHttpClient {
    private static final String tag = "OnekHttpClient";
    /**
     * A 100 KiB read buffer for downloads; each chunk read is written and flushed before the next
     * read.
     */
    private static final int BUFFER_SIZE = 100 * 1024;
    private String mUrl;

    private String mFilePath;
    private long mDownloadStartIndex = 0;
    private long mDownloadSize = 0;

    /**
     * Reset at the start of each downloadFile call, so it counts only the bytes received in that
     * call and not bytes already in the file.
     */
    private long mBytesDownloaded = 0;

    private String mAuthentication = "";

    public OnekHttpClient(String url, String authentication) {
        mUrl = url;
        mAuthentication = authentication;
    }

    public OnekHttpClient(String url, String filePath, long downloadStartIndex, long downloadSize) {
        mUrl = url;
        mFilePath = filePath;
        mDownloadStartIndex = downloadStartIndex;
        mDownloadSize = downloadSize;
    }

    public OnekHttpClient(String url, String filePath, String authentication) {
        mUrl = url;
        mFilePath = filePath;
        mAuthentication = authentication;
    }

    /**
     * Runs a caller-built request with a new client. The status stays -1 only when an exception
     * occurs before the status line is read, and the text stays empty unless the status is 200 and
     * an entity exists.
     */
    public static CMSResponse executeRequest(HttpUriRequest request) {
        HttpClient httpClient = new DefaultHttpClient();

        HttpEntity entity;
        int statusCode = -1;
        String strResponse = "";
        try {
            HttpResponse response = httpClient.execute(request);
            entity = response.getEntity();
            statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (entity != null) {
                    strResponse = EntityUtils.toString(entity).trim();
                }
            }
            else {
                KLog.i(tag, "Execute request failed. Status code: " + statusCode);
            }
        } catch (Exception e) {
            KLog.e(tag, "e::", e);
        } finally {
            shutdownClient(httpClient);
        }

        return new CMSResponse(statusCode, strResponse);
    }

    public static CMSResponse getTextFromServer(String url, String authentication) {
        OnekHttpClient oneKHttpClient = new OnekHttpClient(url, authentication);
        return oneKHttpClient.getTextFromServer();
    }

    /**
     * Reads the whole body line by line and ends each line with "\n", so a body "a\r\nb" comes
     * back as "a\nb\n". A non-200 status gives the text "server error"; an exception gives status
     * -1 and the exception message, which may be null.
     */
    public CMSResponse getTextFromServer() {
        HttpResponse httpResponse = null;
        HttpClient httpClient = null;
        BufferedReader in = null;
        CMSResponse cmsResponse = null;
        try {
            if (mUrl.startsWith("https")) {
                httpClient = KDefaultHttpClient.createHttpsClient();
            }
            else {
                httpClient = new KDefaultHttpClient();
            }

            HttpGet request = new HttpGet(mUrl);
            if (!CommonUtil.isEmpty(mAuthentication)) {
                request.setHeader("Authentication", mAuthentication);
            }
            httpResponse = httpClient.execute(request);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return new CMSResponse(statusCode, "server error");
            }

            in = new BufferedReader(new InputStreamReader(
                    httpResponse.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            cmsResponse = new CMSResponse(statusCode, sb.toString());
        } catch (Exception e) {
            KLog.i(tag, "e:: " + e + ", URL: " + mUrl);
            return new CMSResponse(-1, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    KLog.d(tag, KLog.getStackTrace(e));
                }
            }
            shutdownClient(httpClient);
        }
        return cmsResponse;
    }

    /**
     * Appends the requested byte range to mFilePath and, on success, returns 200 with the count of
     * bytes written in this call as its text. Both 200 and 206 are accepted, so if a server
     * ignores Range and sends the whole body, the whole body is appended.
     */
    public CMSResponse downloadFile() {
        boolean downloadFinished = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        HttpClient httpClient = null;

        mBytesDownloaded = 0;
        long startingPoint = mDownloadStartIndex;

        try {
            if (mUrl.startsWith("https")) {
                httpClient = KDefaultHttpClient.createHttpsClient();
            }
            else {
                httpClient = new KDefaultHttpClient();
            }

            HttpGet request = new HttpGet(mUrl);
            if (!CommonUtil.isEmpty(mAuthentication)) {
                request.setHeader("Authentication", mAuthentication);
            }

            File target = new File(mFilePath);
            // A download from byte 0 deletes the target and writes the file anew; a segment from a
            // later index resumes after the bytes the target already holds.
            if (startingPoint == 0) {
                target.delete();
            }
            else {
                // Example: start index 1000 with 300 bytes already in the file gives a request
                // starting at byte 1300.
                startingPoint = target.length() + mDownloadStartIndex;
            }

            if (mDownloadSize == 0) {
                // A size of 0 makes the range open-ended, asking for everything from startingPoint
                // to the end of the resource.
                request.addHeader("Range", "bytes=" + startingPoint + "-");
            }
            else {
                // The end depends only on the index and the size, so index 1000 and size 500
                // always end at byte 1499, even when the start has moved to 1300.
                long endingPoint = mDownloadStartIndex + mDownloadSize - 1;
                request.addHeader("Range", "bytes=" + startingPoint + "-" + endingPoint);
            }

            HttpResponse response = httpClient.execute(request);
            int statusCode =  response.getStatusLine().getStatusCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                return new CMSResponse(statusCode, "server error");
            }
            bis = new BufferedInputStream(response.getEntity().getContent());

            byte[] buff = new byte[BUFFER_SIZE];
            int readBytes = 0;
            // Append mode keeps the bytes already in the file so a resumed segment continues after
            // them; the delete above makes a download from zero start with an empty file.
            fos = new FileOutputStream(mFilePath, true);
            bos = new BufferedOutputStream(fos);

            while(true) {
                readBytes = bis.read(buff);
                if (readBytes == -1) {
                    break;
                }
                else if (readBytes == 0) {
                    // A zero-byte read waits 10 ms before reading again instead of looping at
                    // once.
                    CommonUtil.sleep(10);
                }
                else {
                    bos.write(buff, 0, readBytes);
                    bos.flush();
                    mBytesDownloaded += readBytes;
                }
            }
            bos.flush();
            // Reached only when the read loop ends at end of stream; any exception returns from
            // the catch block first.
            downloadFinished = true;
        } catch(Exception e) {
            KLog.i(tag, "e:: " + e + ", url: " + mUrl);
            return new CMSResponse(-1, e.getMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    KLog.d(tag, KLog.getStackTrace(e));
                }
            }
            // The buffered stream is closed before the file stream it wraps, so any buffered bytes
            // reach the file first.
            close(bos);
            close(fos);
            shutdownClient(httpClient);
        }

        return downloadFinished ? new CMSResponse(HttpURLConnection.HTTP_OK, String.valueOf(mBytesDownloaded)) : new CMSResponse(-1, "server error");
    }

    private static void shutdownClient(HttpClient httpClient) {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                KLog.d(tag, KLog.getStackTrace(e));
            }
        }
    }

    /**
     * Holds a status code and a text: the body on success, a byte count after a download, or an
     * error message, with status -1 when an exception occurred.
     */
    public static class CMSResponse {
        public int httpStatusCode = HttpURLConnection.HTTP_OK;
        public String response;

        public CMSResponse(int httpStatusCode, String response) {
            this.httpStatusCode = httpStatusCode;
            this.response = response;
        }

        @Override
        public String toString() {
            return "Status code: " + httpStatusCode + ", msg: " + response;
        }
    }
}
