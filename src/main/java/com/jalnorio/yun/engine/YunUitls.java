/*
 * Helpers for a file-listing UI: they pick an icon for an ImageView from a file name's extension,
 * turn byte counts and second-based timestamps into display text, and produce a hex MD5 digest of
 * a string. The static helpers need no instance. getInfo and MD5 are instance methods; the object
 * holds a Handler given to the constructor, and these two methods only combine or compute values.
 */
package com.jalnorio.yun.engine;

import android.os.Handler;
import android.widget.ImageView;

import com.jalnorio.jpushdemo.R;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class YunUitls {
	protected static final String TAG = "YunPanUitls";
	public YunUitls(Handler handler){
		this.h=handler;
	}
	
	Handler h;	
	
	/**
	 * The suffix is whatever follows the last dot and is compared without regard to case. A name
	 * with no dot gives lastIndexOf -1, so the whole name is tested, and a trailing dot gives an
	 * empty suffix. Any suffix not listed falls through to the ft_know drawable.
	 */
	public static void setImageBackground(ImageView iv,String filename) {
		String suffixName=filename.substring(filename.lastIndexOf(".")+1, filename.length());		
		int res;
		if(suffixName.equalsIgnoreCase("apk")){
			res=R.drawable.ft_apk;			
		}else if(suffixName.equalsIgnoreCase("html")){
			res=R.drawable.ft_html;
		}else if(suffixName.equalsIgnoreCase("ico")){
			res=R.drawable.ft_ico;
		}else if(suffixName.equalsIgnoreCase("gif")){
			res=R.drawable.ft_gif;
		}else if(suffixName.equalsIgnoreCase("jpg")){
			res=R.drawable.ft_jpg;
		}else if(suffixName.equalsIgnoreCase("png")){
			res=R.drawable.ft_png;
		}else if(suffixName.equalsIgnoreCase("bmp")){
			res=R.drawable.ft_bmp;
		}else if(suffixName.equalsIgnoreCase("zip")){
			res=R.drawable.ft_zip;
		}else if(suffixName.equalsIgnoreCase("mp3")){
			res=R.drawable.ft_mp3;
		}else if(suffixName.equalsIgnoreCase("m4a")){
			res=R.drawable.ft_m4a;
		}else if(suffixName.equalsIgnoreCase("mp4")){
			res=R.drawable.ft_mp4;
		}else if(suffixName.equalsIgnoreCase("rmvb")){
			res=R.drawable.ft_rmvb;
		}else if(suffixName.equalsIgnoreCase("swf")){
			res=R.drawable.ft_swf;
		}else if(suffixName.equalsIgnoreCase("flac")){
			res=R.drawable.ft_flac;
		}else if(suffixName.equalsIgnoreCase("flv")){
			res=R.drawable.ft_flv;
		}else if(suffixName.equalsIgnoreCase("avi")){
			res=R.drawable.ft_avi;
		}else if(suffixName.equalsIgnoreCase("java")){
			res=R.drawable.ft_java;
		}else if(suffixName.equalsIgnoreCase("log")){
			res=R.drawable.ft_log;
		}else if(suffixName.equalsIgnoreCase("iso")){
			res=R.drawable.ft_iso;
		}else if(suffixName.equalsIgnoreCase("txt")){
			res=R.drawable.ft_txt;
		}else if(suffixName.equalsIgnoreCase("pdf")){
			res=R.drawable.ft_pdf;
		}else if(suffixName.equalsIgnoreCase("ppt")){
			res=R.drawable.ft_ppt;
		}else if(suffixName.equalsIgnoreCase("pptx")){
			res=R.drawable.ft_pptx;
		}else if(suffixName.equalsIgnoreCase("pdf")){
			res=R.drawable.ft_pdf;
		}else if(suffixName.equalsIgnoreCase("doc")){
			res=R.drawable.ft_doc;
		}else if(suffixName.equalsIgnoreCase("docx")){
			res=R.drawable.ft_docx;
		}else if(suffixName.equalsIgnoreCase("xls")){
			res=R.drawable.ft_xls;
		}else if(suffixName.equalsIgnoreCase("xlsx")){
			res=R.drawable.ft_xlsx;
		}else if(suffixName.equalsIgnoreCase("epub")){
			res=R.drawable.ft_epub;
		}else {
			res=R.drawable.ft_know;
		}
		iv.setImageResource(res);
	}

	/**
	 * Under 100 bytes the raw count is shown. Below 102400 bytes (100 KB) the count is divided by
	 * 1024; otherwise it is divided by 1048576, and by 1024 again once that reaches 1024. For
	 * example, 5000 gives 4.88, shown as 4.9KB, and 150000 gives 0.143, shown as 0.1MB.
	 */
	public static String getSize(long size){
		// The 0 before the point keeps a leading zero, so values under 1 print as 0.1 rather than
		// .1, always with one decimal place.
		DecimalFormat df = new DecimalFormat("######0.0");
		String totalSize = "";
		if (size < 100) {
			totalSize = size + "B";
		} else if (size < 102400) {
			totalSize = df.format(size/1024f) + "KB";
		} else {
			float fSize = size / 1048576f;
			if (fSize < 1024) {
				totalSize = df.format(fSize) + "MB";
			} else {
				totalSize = df.format(fSize/1024f) + "GB";
			}
		}
		return totalSize;
	}
	
	/**
	 * The argument is in seconds and is scaled to milliseconds. The text uses the device's default
	 * time zone and puts three spaces between date and time.
	 */
	public static String getDate(long date){
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd   HH:mm", Locale.CHINA);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(date*1000);
		return formatter.format(calendar.getTime());
	}
	
	/**
	 * Joins the formatted size and date with three spaces, e.g. 5000 bytes gives "4.9KB   "
	 * followed by the date.
	 */
	public String getInfo(long size,long date){
		return getSize(size)+"   "+getDate(date);
	}

	/**
	 * Returns 32 lowercase hex characters, or an empty string if no MD5 digest can be obtained.
	 */
	public String MD5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		char[] charArray=s.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		// Each char is narrowed to its low 8 bits, so the hash equals that of the string's bytes
		// only for characters up to 0xFF.
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];
		byte[] md5Bytes = digest.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking with 0xff turns the signed byte into 0..255, and the zero pad keeps every
			// byte at two hex digits, e.g. 10 becomes 0a.
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();

	}
	
}
