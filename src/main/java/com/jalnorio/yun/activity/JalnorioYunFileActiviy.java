/*
 * Shows one network-drive file and either opens it or downloads it first. The local path is built
 * from the logged-in user and the file name. A download runs on a new thread that streams the
 * reply into a ".td" file and renames it when complete. Progress, completion and failure come back
 * to the main thread as handler messages 1, 2 and 3. The button text follows isDone, which is
 * rechecked after every finished or failed attempt.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.NetFileItem;
import com.jalnorio.yun.engine.YunUitls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xlzx.utils.IntentUtil;

/**
 * 网盘文件详情：下载（未完成的部分存为 .td，可续传）到本地后打开
 */
public class JalnorioYunFileActiviy extends Activity implements View.OnClickListener {

	private NetFileItem item;
	private File file;
	private Button btn;
	private ProgressBar progress;
	private Handler handler;
	private boolean downloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yun_file);
		item = getIntent().getExtras().getParcelable("item");
		// 与 NetFile.getDownResponse 计算续传位置所用的路径一致
		file = new File(CrashApplication.path + "download/" + GloableParameters.login.site[0].JGID
				+ "/" + GloableParameters.login.id + "/" + new File(item.path).getName());
		handler = new MyHandler(this);
		YunUitls.setImageBackground((ImageView) findViewById(R.id.image), item.path);
		((TextView) findViewById(R.id.name)).setText(file.getName());
		((TextView) findViewById(R.id.info)).setText(YunUitls.getSize(item.size) + "   "
				+ YunUitls.getDate(item.modify));
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setMax(100);
		btn = (Button) findViewById(R.id.download);
		btn.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		updateButton();
	}

	/**
	 * A file counts as complete only if it is a regular file whose length equals the listed size.
	 * A partial file under the final name does not count.
	 */
	private boolean isDone() {
		return file.isFile() && file.length() == item.size;
	}

	private void updateButton() {
		btn.setText(isDone() ? "打开" : "下载");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (isDone()) {
			IntentUtil.startIntent(file, this);
		} else if (!downloading) {
			downloading = true;
			btn.setText("下载中...");
			new Thread() {
				public void run() {
					download();
				}
			}.start();
		}
	}

	private void download() {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			HttpResponse response = CrashApplication.util.getDownResponse(item);
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new RuntimeException("服务器错误" + code);
			}
			File td = new File(file.getAbsolutePath() + ".td");
			td.getParentFile().mkdirs();
			// The stream appends only when the server answered 206. A plain 200 reply rewrites the
			// .td file from the start.
			fos = new FileOutputStream(td, code == HttpStatus.SC_PARTIAL_CONTENT);
			is = response.getEntity().getContent();
			// The length is read after the stream is opened. A 200 open has already truncated the
			// file, so counting starts at 0; on 206 it starts at the bytes kept from the earlier
			// attempt.
			long done = td.length();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				done += len;
				// Progress is a percent of the listed size: 250 of 1000 bytes gives 25. Math.max
				// keeps a listed size of zero from dividing by zero.
				handler.obtainMessage(1, (int) (done * 100 / Math.max(item.size, 1)), 0).sendToTarget();
			}
			fos.close();
			is.close();
			// Only a body that was read to its end gets the final name, which is what isDone
			// checks.
			td.renameTo(file);
			handler.sendEmptyMessage(2);
		} catch (Exception e) {
			// Any failure, including a bad status code, reaches the main thread as message 3 with
			// the exception text.
			handler.obtainMessage(3, e.getMessage()).sendToTarget();
		} finally {
			// Closes the streams that an exception left open by skipping the normal close above.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ignored) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The weak reference lets a finished activity be garbage-collected. Once it is gone, later
	 * messages from the download thread are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<JalnorioYunFileActiviy> mActivity;

		MyHandler(JalnorioYunFileActiviy activity) {
			mActivity = new WeakReference<JalnorioYunFileActiviy>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			JalnorioYunFileActiviy service = mActivity.get();
			if (service == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				service.progress.setProgress(msg.arg1);
				break;
			case 2:
				service.downloading = false;
				service.updateButton();
				Toast.makeText(service, "下载完成", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				service.downloading = false;
				service.updateButton();
				Toast.makeText(service, "下载失败\n" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
