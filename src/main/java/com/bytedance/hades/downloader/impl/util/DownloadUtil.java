package com.bytedance.hades.downloader.impl.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.hades.downloader.api.data.DownloadErrorCode;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLException;

import okhttp3.internal.http2.StreamResetException;

public class DownloadUtil {

    /**
     * Returns "" on any failure. For example, labelRes is 0 when the label is a literal string,
     * and getString(0) then throws.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static int parseIOException(IOException exception) {
        int errorCode;
        // Subclasses must be tested before their superclasses. ConnectException,
        // NoRouteToHostException and PortUnreachableException extend SocketException, and
        // SocketTimeoutException extends InterruptedIOException. Reordering would change the
        // codes.
        if (exception instanceof ConnectException) {
            //failed to connect to xxxxx (port 80): sendto failed: ECONNREFUSED (Connection refused)
            //failed to connect to xxxx (port 80): connect failed: ECONNREFUSED (Connection refused)
            //failed to connect to xxxx (port 80): connect failed: EACCES (Permission denied)
            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof UnknownHostException) {
            //Unable to resolve host "xxxx": No address associated with hostname
            //Unable to resolve host "xxxx": No address associated with hostname"

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_HOST;

        } else if (exception instanceof NoRouteToHostException) {
            //No route to host

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof UnknownServiceException) {
            //Cleartext HTTP traffic to xxx not permitted
            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof PortUnreachableException) {
            //ICMP Port Unreachable

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof SocketTimeoutException) {
            //failed to connect to xxxx (port 80): connect failed: ETIMEDOUT (Connection timed out)
            errorCode = DownloadErrorCode.ERROR_CONNECT_TIME_OUT;

        } else if (exception instanceof SocketException) {
            //sendto failed: EPIPE (Broken pipe),sendto failed: ENETUNREACH (Network is unreachable)
            //sendto failed: ECONNABORTED (Software caused connection abort)
            //sendto failed: EADDRNOTAVAIL (Cannot assign requested address)
            //recvfrom failed: ECONNRESET (Connection reset by peer)

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof HttpRetryException) {
            //xxxxx HTTP 503, xxxxx HTTP 302

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof ProtocolException) {
            //Too many follow-up requests: 21
            //Unexpected status line: xxxxx

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof MalformedURLException) {
            //Protocol not found: ttp://www.googleapis.com/urlshortener/v1/url
            //Protocol not found: //www.googleapis.com/urlshortener/v1/url

            errorCode = DownloadErrorCode.ERROR_URL_INVALID;

        } else if (exception instanceof FileNotFoundException) {

            // A distinct code for FileNotFoundException, kept apart from the generic ERROR_UNKNOWN_NETWORK.
            errorCode = DownloadErrorCode.ERROR_HTTP_404;

        } else if (exception instanceof InterruptedIOException) {
            //unexpected end of stream,timeout

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof UnsupportedEncodingException) {

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof EOFException) {
            //received 0 after 1556 ms
            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof StreamResetException) {
            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;

        } else if (exception instanceof SSLException) {
            //Extension specified at wrong version. Got: 2, expected one of: 3 4,

            errorCode = DownloadErrorCode.ERROR_UNKNOWN_HTTP;

        } else {
            // Every unlisted type ends here, and so does a null argument, since instanceof is
            // false for null.
            errorCode = DownloadErrorCode.ERROR_UNKNOWN_NETWORK;
        }

        return errorCode;
    }
}
