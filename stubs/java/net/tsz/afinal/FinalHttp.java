// Stand-in for afinal's FinalHttp: file download over HttpURLConnection on a worker thread, callbacks on the main looper.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class FinalHttp {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** 进度每秒最多报告一次，结束时再报告一次 */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		// Nothing is returned that could stop the download, unlike the library, whose download
		// gives back an HttpHandler for that.
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		new Thread() {
			public void run() {
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					for (Map.Entry<String, String> h : headers.entrySet())
						conn.setRequestProperty(h.getKey(), h.getValue());
					code = conn.getResponseCode();
					if (code >= 300)
						throw new Exception(conn.getResponseMessage());
					final long count = conn.getContentLength();
					File file = new File(target);
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					long current = 0, last = 0;
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						current += n;
						if (System.currentTimeMillis() - last >= 1000 || current == count) {
							last = System.currentTimeMillis();
							final long done = current;
							main.post(new Runnable() {
								public void run() {
									callBack.onLoading(count, done);
								}
							});
						}
					}
					out.close();
					in.close();
					final File result = file;
					main.post(new Runnable() {
						public void run() {
							callBack.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					final int errorNo = code;
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, errorNo, e.getMessage());
						}
					});
				}
			}
		}.start();
	}
}
