/*
 * Builds, but does not send, Apache HttpClient request objects for a cloud storage service's REST
 * endpoints. Each method appends an endpoint path and query string to the base URL given to the
 * constructor. Most methods also attach the stored token as a "token" header. authorize uses the
 * UID and password hash instead of a token. queryblocks and blockuploads set a body but no token
 * header, and every other request carries whatever settoken last stored, which is null until then.
 */
package com.jalnorio.yun.engine;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;

public class JalnorioYunApi {
	/**
	 * Block size in bytes (512 KiB) that UploadTask uses to split, hash and upload files; a
	 * 1,200,000-byte file becomes blocks of 524288, 524288 and 151424 bytes.
	 */
	public static final int MAXBLOCKSIZE=524288;
	
	/**
	 * Session token copied into request headers; null until settoken is called.
	 */
	private String Token;
	private String APIURL;
	private String SiteCode;
	private String UID;
	private String Md5Passwd;
	
	/**
	 * Form-encodes a query value as UTF-8, so spaces become "+" and "/" becomes "%2F" ("a b/c"
	 * gives "a+b%2Fc"); if the charset were rejected, the raw string is returned unchanged.
	 */
	private String encode(String s)
	{
		String ret=s;
		try {
			ret=URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public JalnorioYunApi(String APIURL,String SiteCode,String UID,String Md5Passwd)
	{
		this.APIURL=APIURL;
		this.SiteCode=SiteCode;
		this.UID=UID;
		this.Md5Passwd=Md5Passwd;
	}
	/**
	 * Changes only the credentials that the next authorize() request is built from; the stored
	 * token is left as it is.
	 */
	public void updateInfo(String UID,String Md5Passwd)
	{
		this.UID=UID;
		this.Md5Passwd=Md5Passwd;
	}
	public void settoken(String Token)
	{
		this.Token=Token;
	}

	public HttpUriRequest userinfo()
	{
		HttpGet get = new HttpGet(APIURL+"/userinfo");
		get.setHeader("token",Token);
		return get;
	}
	/**
	 * The UID is encoded but the password hash is appended as given, and the log line records only
	 * the endpoint without its query.
	 */
	public HttpUriRequest authorize()
	{
		HttpGet get = new HttpGet(APIURL+"/authorize?uid="+encode(UID)+"&md5passwd="+Md5Passwd);
		Log.d("api",APIURL+"/authorize");
		return get;
	}
	public HttpUriRequest metadata(String path)
	{
		HttpGet get = new HttpGet(APIURL+"/metadata?path="+encode(path));
		get.setHeader("token",Token);
		return get;
	}
	public HttpUriRequest metadata(String path,boolean include_deleted)
	{
		HttpGet get = new HttpGet(APIURL+"/metadata?path="+encode(path)+"&include_deleted="+include_deleted);
		get.setHeader("token",Token);
		return get;
	}
	public String getToken()
	{
		return Token;
	}
	public HttpUriRequest create_folder(String path)
	{
		HttpPost post = new HttpPost(APIURL+"/fileops/create_folder?path="+encode(path));
		post.setHeader("token",Token);
		return post;  
	}
	/**
	 * The Range end is inclusive, so total_size - 1 is the last byte: offset 100 with total_size
	 * 1000 asks for "bytes=100-999".
	 */
	public HttpUriRequest download(String path,long offset, long total_size)
	{
		HttpGet get = new HttpGet(APIURL+"/download?path="+encode(path));
		get.setHeader("token",Token);  
		get.addHeader("Range","bytes="+offset+"-"+(total_size-1));
		return get;  
	}
	/**
	 * Several names in one directory are sent as a single parameter built by joinString and then
	 * encoded.
	 */
	public HttpUriRequest delete(String dirname,String[] basenames)
	{

		HttpPost post = new HttpPost(APIURL+"/fileops/delete?dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames)));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest move(String dirname,String[] basenames,String dst)
	{
		HttpPost post = new HttpPost(APIURL+"/fileops/move?dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames))+"&dst="+encode(dst));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest rename(String src,String dst)
	{
		HttpPost post = new HttpPost(APIURL+"/fileops/rename?src="+encode(src)+"&dst="+encode(dst));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest copy(String dirname,String[] basenames,String dst)
	{
		
		HttpPost post = new HttpPost(APIURL+"/fileops/copy?dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames))+"&dst="+encode(dst));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest chunked_upload_list()
	{
		HttpGet get = new HttpGet(APIURL+"/chunked_upload_list");
		get.setHeader("token",Token);
		return get;  
	}

	/**
	 * Android's Base64.DEFAULT output ends with a line break, and encode() carries it into the URL
	 * as "%0A" along with the 28 Base64 characters of a 20-byte SHA-1.
	 */
	public HttpUriRequest uploadwithhash(String path,byte[] hash)
	{
		HttpPost post = new HttpPost(APIURL+"/uploadwithhash?path="+encode(path)+"&hash="+encode(new String( Base64.encode(hash,Base64.DEFAULT))) );
		post.setHeader("token",Token);
		return post;  
	}
	/**
	 * The body is taken as given; UploadTask fills it with concatenated 20-byte block hashes.
	 */
	public HttpUriRequest queryblocks(byte[] data)
	{
		HttpPost post = new HttpPost(APIURL+"/queryblocks");
		post.setEntity(new ByteArrayEntity(data));
		return post;
	}
	/**
	 * Passing the stream's length lets the entity send a fixed Content-Length instead of chunked
	 * encoding.
	 */
	public HttpUriRequest blockuploads(BlockUploadStream stream)
	{
		HttpPost post = new HttpPost(APIURL+"/blockuploads");
		post.setEntity(new InputStreamEntity(stream, stream.length));
		return post;
	}
	/**
	 * size is the whole file length, and the body is UploadTask's list of 20-byte hash plus
	 * 16-byte block id pairs in file order.
	 */
	public HttpUriRequest uploadwithblocks(String path,long size,byte[] data)
	{
		HttpPost post = new HttpPost(APIURL+"/uploadwithblocks?path="+encode(path)+"&size="+size);
		post.setEntity(new ByteArrayEntity(data));
		post.setHeader("token",Token);
		return post;  
	}
	public HttpUriRequest restore(String dirname,String[] basenames)
	{
		HttpPost post = new HttpPost(APIURL+"/fileops/restore?dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames)));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest restorewithrev(String path,String rev)
	{
		HttpPost post = new HttpPost(APIURL+"/fileops/restorewithrev?path="+encode(path)+"&rev="+rev);
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest revisions(String path)
	{
		HttpGet get = new HttpGet(APIURL+"/revisions?path="+encode(path));
		get.setHeader("token",Token);
		return get;
	}
	public HttpUriRequest shares_list()
	{
		HttpGet get = new HttpGet(APIURL+"/shares/list");
		get.setHeader("token",Token);
		return get;
	}
	public HttpUriRequest shares_metadata(String shareId,String path)
	{
		String url1=APIURL+"/shares/metadata?shareid="+shareId+"&path="+encode(path);
		Log.e("tagg",url1);
		HttpGet get = new HttpGet(url1);
		get.setHeader("token",Token);
		return get;
	}
	/**
	 * Joins names with "/" ({"a","b"} gives "a/b", which callers then encode to "a%2Fb"); one
	 * element is returned alone, and an empty array throws ArrayIndexOutOfBoundsException at the
	 * first index.
	 */
	private String joinString(String basenames[])
	{
		String ret = basenames[0];
		for(int i=1;i<basenames.length;i++)
		{
			ret+='/'+basenames[i];
		}
		return ret;
	}
	public HttpUriRequest shares_create(String dirname,String basenames[])
	{
		HttpPost post = new HttpPost(APIURL+"/shares/create?dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames)));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest shares_info(String shareId)
	{
		HttpGet get = new HttpGet(APIURL+"/shares/info?shareid="+shareId);
		get.setHeader("token",Token);
		return get;
	}
	public HttpUriRequest shares_copy(String shareId,String dirname,String basenames[],String dst)
	{
		HttpPost post = new HttpPost(APIURL+"/shares/copy?shareid="+shareId+"&dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames))+"&dst="+encode(dst));
		post.setHeader("token",Token);
		return post;
	}
	/**
	 * Share ids are joined and encoded the same way as basenames, as one "shareids" value.
	 */
	public HttpUriRequest shares_delete(String [] shareIds)
	{
		HttpPost post = new HttpPost(APIURL+"/shares/delete?shareids="+encode(joinString(shareIds)));
		post.setHeader("token",Token);
		return post;
	}
	public HttpUriRequest purge(String dirname,String basenames[])
	{
		HttpPost post = new HttpPost(APIURL+"/fileops/purge?dirname="+encode(dirname)+"&basenames="+encode(joinString(basenames)));
		post.setHeader("token",Token);
		return post;
	}
}
