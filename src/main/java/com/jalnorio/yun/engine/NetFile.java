/*
 * Client for the cloud storage HTTP API. Each public method asks JalnorioYunApi for a request,
 * runs it on a new HttpClient from getClient, and maps the status code to a result: parsed
 * NetFileItem entries, a string, or a RuntimeException carrying the code for any unexpected
 * status. execute buffers the body and then shuts the client down, so every call opens and closes
 * its own connection. The listing methods share addItem to turn JSON metadata into items, while
 * getDownResponse skips execute and hands back a live, unbuffered response.
 */
package com.jalnorio.yun.engine;

import android.content.Context;
import android.os.RecoverySystem;

import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.NetFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetFile {
	private JalnorioYunApi api;
	private Context context;
	public NetFile(JalnorioYunApi api,Context c){
		this.api = api;
		this.context = c;
	}
	public JalnorioYunApi getApi() {
		return api;
	}
	/**
	 * Builds a fresh client per request, with 20-second connect and socket-read timeouts (the
	 * values are in milliseconds).
	 */
	public HttpClient getClient() {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,20000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,20000);
		return httpclient;
	}
	private HttpResponse execute(HttpClient httpclient, HttpUriRequest request) throws Exception {
		try {
			HttpResponse response = httpclient.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null)
				response.setEntity(new BufferedHttpEntity(entity));
			return response;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	public boolean getToken() throws Exception{
		HttpClient httpclient = getClient();
		// On 200 the token field is stored in the shared api object; 401 returns false rather than
		// throwing.
		HttpResponse response = execute(httpclient, api.authorize());
		int code = response.getStatusLine().getStatusCode();	
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	String ret = EntityUtils.toString(response.getEntity());
	        JSONObject A = new JSONObject(ret); 
	        ret = A.getString("token");
	    	api.settoken(ret);
	    	break;
	    case HttpStatus.SC_UNAUTHORIZED:
	    	return false;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
		return true;
	}
	
	public void getFileList(List<NetFileItem> list,String path) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.metadata(path));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	String ret = EntityUtils.toString(response.getEntity());
	    	// The list is cleared only after a 200, so on an error the caller's old entries stay.
	    	list.clear();
	        JSONObject A = new JSONObject(ret); 
	        // A directory yields its contents, and any other path yields the single entry itself.
	        // addItem inserts directories at index 0, so contents d1, f1, d2 end up as d2, d1, f1.
	        if(A.getString("is_dir").equalsIgnoreCase("True")) {
	        	JSONArray files = A.getJSONArray("contents");
		        for(int i =0;i < files.length();i++) {
	        		A = files.getJSONObject(i);
	    	    	addItem(list,A,false);
	        	}		        
	        }	
	        else {
	        	addItem(list,A,false);
	        }
	    	break;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}
	public NetFileItem getBack() throws Exception{
		HttpClient httpclient = getClient();
		// Looks up a fixed backup path; returns null when the entry is not a file or the server
		// answers 401.
		HttpResponse response = execute(httpclient, api.metadata("backup/backup.vcf"));
		int code = response.getStatusLine().getStatusCode();
		NetFileItem item = null;
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	String ret = EntityUtils.toString(response.getEntity());
	        JSONObject A = new JSONObject(ret); 
	        // The item takes modified, path, rev and size from the reply, while deleted and isDir
	        // are fixed to false.
	        if(A.getString("nodetype").equalsIgnoreCase("file")) {
        		item = new NetFileItem();
        		item.deleted = false;   			
        		item.isDir = false;
        		item.modify =  A.getLong("modified");
        		item.path = A.getString("path");	
        		item.rev = A.getString("rev");   	    		    	
        		item.size = A.getLong("size");
	        }
	        break;
	    case HttpStatus.SC_UNAUTHORIZED:
	    	break;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	    return item;
	}
	public void getDirList(List<NetFileItem> list,String path) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.metadata(path));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	String ret = EntityUtils.toString(response.getEntity());
	    	list.clear();
	        JSONObject A = new JSONObject(ret); 
	        if(A.getString("is_dir").equalsIgnoreCase("True")) {
	        	JSONArray files = A.getJSONArray("contents");
		        for(int i =0;i < files.length();i++) {
	        		A = files.getJSONObject(i);
	        		String tmp = A.getString("nodetype");
	     			// Keeps live directories only. contains is case-sensitive, so a nodetype
	     			// passes only with upper-case DIR, while the deleted types are matched
	     			// ignoring case.
	     			if(tmp.equalsIgnoreCase("DELETEDFILE")||tmp.equalsIgnoreCase("DELETEDDIR") ||
	     					!tmp.contains("DIR")) {
	     				continue;
	     			}
	    			NetFileItem item = new NetFileItem();
	    			item.deleted = false;
	    			item.path = A.getString("path");	
	    			item.isDir = true;
	    	    	if(A.has("modified"))
	    	    		item.modify = A.getLong("modified");
	    	    	else
	        			item.modify = 0;
	    	    	// Without a size field the item keeps its default size.
	    	    	if(A.has("size"))
	        			item.size = A.getLong("size"); 
	    	    	item.rev = A.getString("rev");    	
	    	    	// Appended in server order, unlike getFileList, which moves directories to the
	    	    	// front.
	    	    	list.add(item);				
	        	}
	        }
	    	break;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}
	
	public void getDeletedFileList(List<NetFileItem> list,String path) throws Exception{
		HttpClient httpclient = getClient();
		// Uses the two-argument metadata request; addItem with deleted=true keeps directories and
		// deleted files and drops live files.
		HttpResponse response = execute(httpclient, api.metadata(path,true));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	String ret = EntityUtils.toString(response.getEntity());
	    	list.clear();
	        JSONObject A = new JSONObject(ret); 
	        if(A.getString("is_dir").equalsIgnoreCase("True")) {
	        	JSONArray files = A.getJSONArray("contents");
		        for(int i =0;i < files.length();i++) {
	        		A = files.getJSONObject(i);
	        		addItem(list,A,true);
	        	}  		        
	        } else{
	        	addItem(list,A,true);  	
	        }
	    	break;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}
	
	private void addItem(List<NetFileItem> list, JSONObject A,boolean deleted) throws Exception {
        NetFileItem item = new NetFileItem();

		String tmp = A.getString("nodetype");	
		// Deleted entries are recognised by nodetype; since DELETEDDIR also passes the DIR test
		// below, such an entry is both deleted and a directory.
		if(tmp.equalsIgnoreCase("DELETEDFILE")||tmp.equalsIgnoreCase("DELETEDDIR")) {
			item.deleted = true;
		}
		else {
			item.deleted = false;
		}
		item.path = A.getString("path");	    	
		// Any nodetype containing DIR, deleted or not, marks a directory.
		if(tmp.contains("DIR"))
			item.isDir = true;
		else 
			item.isDir = false;
    	// A missing modified field becomes 0, and a missing size leaves the item's default size.
    	if(A.has("modified"))
    		item.modify = A.getLong("modified");
    	else
			item.modify = 0;
    	if(A.has("size"))
			item.size = A.getLong("size"); 
    	item.rev = A.getString("rev"); 
    	if(deleted) {
    		// Equivalent to isDir || deleted: the deleted listing keeps every directory, live or
    		// deleted, plus deleted files.
    		if(item.isDir || (!item.isDir&&item.deleted))
    			list.add(item);
    	}
    	else {
    		// directories go to the front of the list
    		if(item.isDir)
    			list.add(0,item);
    		else 
    			list.add(item);
    	}
	}
	
	public NetFileItem createFolder(String path) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.create_folder(path));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	// Built from the requested path rather than the response body, with an empty rev and
	    	// modify 0.
	    	NetFileItem item = new NetFileItem();
	    	item.deleted = false;
	    	item.path = path;
	    	item.isDir = true;
	    	item.rev = "";
	    	item.modify = 0;
	    	return item;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}

	/**
	 * All names in dir go out in one request, so any non-200 status throws for the whole call.
	 */
	public void deleteFile(String dir,String[] name) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.delete(dir,name));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	// Reads out the buffered body; the other write calls return without touching it.
	    	response.getEntity().consumeContent();
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}
	public void deleteForever(String dir,String[] name) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.purge(dir,name));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}
	
	/**
	 * Renames by the item's path; the item itself is not updated with the new name.
	 */
	public void renameFile(NetFileItem file,String toname) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.rename(file.path,toname));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }
	}
	
	
	public void pasteFile(String srcdir,String[] srcname,String dstdir)throws Exception {
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.copy(srcdir,srcname,dstdir));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	public void moveFile(String srcdir,String[] srcname,String dstdir)throws Exception {
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.move(srcdir,srcname,dstdir));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	public Object[] upload(String dir,byte[] blockbuf,File blockinfofile,RecoverySystem.ProgressListener listener)throws Exception {
		return null;
	}	
	

	public String getUsrInfo() throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.userinfo());
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	        // The raw JSON body is returned unparsed.
	        return EntityUtils.toString(response.getEntity());
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	public void restore(String srcdir,String[] srcname)throws Exception {
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.restore(srcdir,srcname));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	public void restorewithrev(String srcdir,String rev)throws Exception {
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.restorewithrev(srcdir,rev));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }	
	}
	public ArrayList<NetFileItem> revisions(String path) throws Exception {
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.revisions(path));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:
	    	String ret = EntityUtils.toString(response.getEntity());
	        ArrayList<NetFileItem> arr = new ArrayList<NetFileItem>();
	        // The revisions reply is a JSON array, not an object with a contents field.
	        JSONArray files = new JSONArray(ret);           
	        for(int i =0;i < files.length();i++) {
	        	JSONObject A = files.getJSONObject(i);
	     	    String tmp = A.getString("nodetype");
	     		// Deleted revisions are dropped, and isDir here needs nodetype equal to dir
	     		// ignoring case, a stricter test than the contains check in addItem.
	     		if(tmp.equalsIgnoreCase("DELETEDFILE")||tmp.equalsIgnoreCase("DELETEDDIR"))    					
	     				continue;
	     		NetFileItem item = new NetFileItem();
	     		item.path = A.getString("path");		    	
	     		if(tmp.equalsIgnoreCase("dir"))
	     			item.isDir = true;
	     		else 
	     			item.isDir = false;
	     	    item.rev = A.getString("rev");  
	     	    if(A.has("modified"))
	        		item.modify = A.getLong("modified");
	        	else
	     			item.modify = 0;
	        	if(A.has("size"))
	     			item.size = A.getLong("size"); 		     	    	
	     	    arr.add(item);
	        }	
	        return arr;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	
	public String shares_create(String path,String[] name) throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.shares_create(path,name));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:	    	
	        return EntityUtils.toString(response.getEntity());
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }			
	}
	public String shares_info(String shareid)  throws Exception{
		HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.shares_info(shareid));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:	    	
	    	String ret = EntityUtils.toString(response.getEntity());
	        JSONObject A = new JSONObject(ret); 
	        // Only the uid field of the share info is returned.
	        return A.getString("uid");
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	
	public String shares_copy(String shareid,String path,String dst) throws Exception{
		HttpClient httpclient = getClient();
		String path_t = "/";		
		String[] file = new String[1]; 
		
		if(path.contains("/")) {	
			int index = path.lastIndexOf("/");
			path_t = path.substring(0,index);
			file[0]= path.substring(index+1);
		} else {			
			path_t = "/";
			file[0]= path;
		}
		HttpResponse response = execute(httpclient, api.shares_copy(shareid,path_t,file,dst));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:	    	
	    	String ret = EntityUtils.toString(response.getEntity());
	        return ret;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }			
	}
    public void shares_delete(String[] shareid)  throws Exception{
    	HttpClient httpclient = getClient();
		HttpResponse response = execute(httpclient, api.shares_delete(shareid));
		int code = response.getStatusLine().getStatusCode();
	    switch (code) {
	    case HttpStatus.SC_OK:	    	
			return;
	    default:
	    	throw new RuntimeException("服务器错误"+code);
	    }		
	}
	public HttpResponse getDownResponse(NetFileItem item)  throws Exception{
		// The local file sits under the app path, the first site's JGID and the login id, and
		// takes the remote file's name.
		String path = CrashApplication.path+"download/"+GloableParameters.login.site[0].JGID+
				"/"+GloableParameters.login.id+"/";
		File f = new File(item.path);
		path = path+f.getName();
		f = new File(path);
		long currentsize = 0;
		if(f.exists()&&f.isFile()) {
			currentsize = f.length();			
		} else {
			// With no finished file, the size of a partial copy with the .td suffix is used
			// instead; if neither exists, the offset stays 0.
			f = new File(f.getAbsolutePath()+".td");
			if(f.exists()&&f.isFile()) {
				currentsize = f.length();
			}
		}
		// A local copy as large as the remote file or larger is deleted and the download restarts
		// from 0. For an item.size of 100 and a 40-byte partial, 40 and 100 go to api.download.
		if(currentsize>=item.size) {
			f.delete();
			currentsize = 0;
		}
		HttpClient httpclient = getClient();
		// Runs the client directly instead of through execute, so the body is not buffered and the
		// connection stays open for the caller to read and release.
		HttpResponse response = httpclient.execute(api.download(item.path,currentsize,item.size));
		return response;
	}
}
