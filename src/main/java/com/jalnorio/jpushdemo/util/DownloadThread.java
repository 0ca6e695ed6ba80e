/*
 * Downloads one URL into a given File on its own thread. run creates the parent directory and
 * calls down_file, and it sends 13 to the optional Handler only when the download finishes or is
 * skipped without error. down_file rejects responses without a positive Content-Length and skips
 * files that already have that length. Otherwise it rewrites the file while holding an exclusive
 * FileLock.
 */
package com.jalnorio.jpushdemo.util;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class DownloadThread extends Thread
{
	private String url;
	private Handler handler;
	private File file;
	private int fileSize;
	public DownloadThread(String url,Handler handler,File file)
	{
		this.url = url;
		this.file = file;
		this.handler = handler;
	}
	
	public void run()
	{
		try
		{
			String tmp = file.getAbsolutePath();
			// The parent path is everything before the last /, e.g. /sdcard/a/b.zip gives
			// /sdcard/a.
			tmp = tmp.substring(0,tmp.lastIndexOf("/"));
			File f = new File(tmp);
			if(!f.exists() || !f.isDirectory())
				f.mkdirs();//不存在则创建 directory
			down_file(url);
			if (handler != null)
			    handler.sendEmptyMessage(13);
		} catch (Exception e)
		{
			// Failures are only logged, so the Handler gets no message.
			Log.e("tag",this.getName() + ", " + e.toString());
		}
	}
	 public  void  down_file(String url) throws  Exception {
	   
	    URL  myURL  =  new  URL(url);
	    URLConnection conn  = myURL.openConnection(); 
	    conn.setConnectTimeout( 20000 );
	    conn.connect();
	    InputStream  is  =  conn.getInputStream();
	    this .fileSize  =  conn.getContentLength();//根据响应获取文件大小
	    // A server that omits Content-Length reports -1 and makes the download fail here.
	    if  ( this .fileSize  <= 0 ) {
	    	is.close();
	    	throw  new  RuntimeException( "无法获知文件大小 " );
	    }
	    if  (is  ==   null ) 
	    {
	    	throw  new  RuntimeException( "下载通道建立失败" );
	    }
	    
	    // Example: an existing 5000-byte file with Content-Length 5000 is kept and no bytes are
	    // read; a 4999-byte file is deleted and fetched again.
	    if(file.exists() )//文件已经存在且大小一致则退出下载
	    {
	    	if(file.length()==this.fileSize){
		    	is.close();
		    	return ;
	    	}
	    	else{
                file.delete();
            }
	    }
        //创建一个文件
	    FileOutputStream fos  =   new  FileOutputStream(file);
	    FileChannel  fcout = fos.getChannel();
	    FileLock flout = null;
	    try {
	    while ( true ) {
	    	// 尝试获取文件独占锁，失败则稍后重试
	        flout  =  fcout.tryLock();
	        if (flout  !=   null )  break ;
	        System.out.println( "有其他线程正在操纵该文件，当前线程休眠1000毫秒" );
	        this .sleep( 100 );
	    }
	    byte [] buf  =   new   byte [ 1024 ];
	  
	    
	
	    // Copies 1 KB at a time until read reports end of stream.
	    while ( true ) {
	         int  numread  =  is.read(buf);
	         if  (numread == - 1 
	        	 
	             )  {
	             break ;
	         }
	     
	        fos.write(buf,  0 , numread);
	        
	    }
	    
	    } finally {
	     //  释放锁，流
	    if (flout != null)
	        flout.release();  
	    fcout.close();
	    fos.close();
	   
	    is.close();
	    }
	}
}
