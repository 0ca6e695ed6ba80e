/*
 * Opens a file in another app with a view intent whose type comes from the file's extension.
 */
package org.xlzx.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 按扩展名的 MIME 类型用系统中的应用打开文件。
 */
public class IntentUtil {

	public static void startIntent(File file, Context context) {
		String name = file.getName();
		// With no dot, lastIndexOf returns -1, so the whole name is used as the extension.
		// "Report.PDF" gives "pdf".
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a context that is not an activity start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
		context.startActivity(intent);
	}
}
