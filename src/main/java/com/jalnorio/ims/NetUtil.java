/*
 * Fetches the text of a URL in two requests. getHtmlCode opens one connection and reads only the
 * first line to choose between "utf-8" and "gb2312". getData then opens a second connection and
 * reads the whole body in that charset. getHtml_data catches every failure and returns an empty
 * string, while both getHtml_data_with_error variants pass exceptions to the caller. The
 * two-argument variant skips the first request and uses the given encoding.
 */
package com.jalnorio.ims;

import com.jalnorio.jpushdemo.util.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class NetUtil {

    private static final String TAG = "NetUtil";

    /**
     * 通过网页的URL地址读取首行,判断网页的编码
     *
     * @param Url 你访问的URL地址
     * @return 首行含有"utf"时返回"utf-8",否则返回"gb2312"
     * @throws IOException
     */
    public static String getHtmlCode(String Url) throws IOException {

        URL url = new URL(Url);
        URLConnection conn = url.openConnection();

        // Five-second connect and read limits apply to this probe request; a timeout surfaces as
        // an IOException from getInputStream or readLine.
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(5 * 1000);

        // No charset is given, so the platform default decodes the first line. Only the substring
        // "utf" matters: a declaration such as encoding="UTF-8" yields "utf-8".
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn
                .getInputStream()));

        String line;
        try {
            line = rd.readLine();
        } finally {
            rd.close();
        }
        String code;
        // A body with no lines gives a null line and falls back to "gb2312", as does any first
        // line without "utf".
        if (line != null && line.toLowerCase(Locale.US).contains("utf"))
            code = "utf-8";
        else
            code = "gb2312";
        return code;
    }

    public static String getHtml_data(String Url) {
        // The empty string is the failure result here; callers detect failure by its zero length.
        String html = "";
        try {
            MyLog.d("OPENTEST", System.currentTimeMillis() + " 开始联网获取--code--start");
            String code = getHtmlCode(Url);
            MyLog.d("OPENTEST", System.currentTimeMillis() + " 结束联网获取--code--end");
            html = getData(Url, code);
            MyLog.d("OPENTEST", System.currentTimeMillis() + " 结束联网获取--xml--end");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * 获取网页的xml文件
     */
    public static String getHtml_data_with_error(String Url) throws IOException {

        String code = getHtmlCode(Url);

        return getData(Url, code);
    }

    private static String getData(String Url, String code) throws IOException {
        URL url = new URL(Url);
        URLConnection conn = url.openConnection();
        // The full download gets eight-second limits, longer than the five seconds used by the
        // probe.
        conn.setConnectTimeout(8 * 1000);

        conn.setReadTimeout(8 * 1000);

        BufferedReader rd = new BufferedReader(new InputStreamReader(conn
                .getInputStream(), code));

        StringBuffer data = new StringBuffer();
        try {
            // readLine strips line terminators and nothing is added back, so a body "a\nb" comes
            // back as "ab".
            for (String line; (line = rd.readLine()) != null; ) {
                data.append(line);
            }
        } finally {
            rd.close();
        }
        return data.toString();
    }

    /**
     * 按指定编码获取网页的xml文件
     */
    public static String getHtml_data_with_error(String Url, String encode)
            throws Exception {

        String code = encode;

        return getData(Url, code);
    }

}
