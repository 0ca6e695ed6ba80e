/*
 * Probes a remote URL with one HTTP GET and sorts it as absent, present or unreachable, and builds
 * base addresses on the local nginx port under one of two data roots.
 */
package com.jalnorio.ims.utils;

import android.text.TextUtils;

import com.jalnorio.WebServerManager;

import java.io.EOFException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteFileUtil {

    /**
     * Return codes of getFileState: NOTSFILE for a non-200 status, an empty body or most errors;
     * HASFILE for a positive length or an EOF; FAILURE only for a connect or socket timeout.
     */
    public static final int NOTSFILE = 0;
    public static final int HASFILE = 1;
    public static final int FAILURE = 2;

    public static int getFileState(String fileurl) {
        int length = 0;
        HttpResponse response = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet getCoursetype = new HttpGet(fileurl);
            // Both limits are 100 ms, so a slow host gives FAILURE through the timeout catches
            // instead of blocking the caller.
            getCoursetype.getParams().setParameter("http.connection.timeout",
                    100);
            getCoursetype.getParams().setParameter("http.socket.timeout", 100);
            response = httpclient.execute(getCoursetype);
            if (response.getStatusLine().getStatusCode() != 200) {
                return NOTSFILE;
            }
            // getContentLength returns -1 when the length is unknown, for example with chunked
            // transfer, so such replies fall into NOTSFILE just like a zero-length body.
            length = (int) response.getEntity().getContentLength();
            if (length <= 0) {
                return NOTSFILE;
            } else
                return HASFILE;
        } catch (SocketTimeoutException e) {
            return FAILURE;
        } catch (ConnectTimeoutException e) {
            return FAILURE;
        } catch (EOFException e) {
            // An EOF while reading counts as present, unlike other non-timeout exceptions.
            return HASFILE;
        } catch (Exception e) {
            return NOTSFILE;
        } finally {
            // Runs on every return path and releases the connections of the client made for this
            // call.
            httpclient.getConnectionManager().shutdown();
        }
    }
    /**
     * Only the exact string "local" selects jalnorioData. Null, empty or any other value selects
     * WHATYP2PDATA. Both point at the local nginx port.
     */
    public static String getWatsRoot(String torname){
    	String watsRoot = "";
    	if(!TextUtils.isEmpty(torname)&&torname.equals("local")){
    		watsRoot = "http://127.0.0.1:" +
                    WebServerManager.getNginxPort()+"/jalnorioData/wats/";
    	}else{
    		watsRoot = "http://127.0.0.1:" +
    	            WebServerManager.getNginxPort()+"/WHATYP2PDATA/wats/";
    	}
        return watsRoot;
    }
}
