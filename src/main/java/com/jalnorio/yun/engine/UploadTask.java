/*
 * Uploads one local file in content-addressed blocks, reporting each state change and progress
 * step through an optional callback. The file is cut into 512 KiB blocks, and each block is hashed
 * with SHA-1. The file hash is tried first, so the server can finish without any data being sent.
 * Otherwise the block hashes are queried, only unknown blocks are streamed, and the file is
 * committed from hash and block-id pairs. Transient failures are retried every five seconds.
 * stop() only sets a flag, which the loop checks between steps. run() holds a lock for the whole
 * upload, then records the outcome in shared upload collections and the local database.
 */
package com.jalnorio.yun.engine;

import android.content.Context;

import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.UploadFileDBUtil;
import com.jalnorio.jpushdemo.domain.LocalFileItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class UploadTask 
{
	/**
	 * Called from setState on every state change and progress step, on the thread running the
	 * upload.
	 */
	public interface UpdateCallBacK
	{
		public void update(UploadTask task);
	}
	
	public enum TaskState
	{
		STOPPING,
		STOPPED,
		WAITING,
		STARTTED,
		READFILEINFO,
		PREPAREUPLOADDING,
		UPLOADDING,
		DONE,
		ERROR,
	}
	/**
	 * Set by stop() and checked between steps and inside the stream callback; run() clears it at
	 * the end.
	 */
	private boolean stopping = false;
	private String remotepath;
	private File file;
	private JalnorioYunApi api;
	private HttpClient httpclient;
	private TaskState state;
	/**
	 * Kept across retries and runs once computed, so later passes skip rehashing; it stays null if
	 * hashing was stopped or failed.
	 */
	private byte[] filehash = null;
	private FileBlock[] fileblocks=null;
	private String httpmsg=null;
	/**
	 * Bytes hashed so far in the current hashing pass, reported with READFILEINFO.
	 */
	private long hashsize=0;
	/**
	 * Progress in bytes: the total of blocks the server already holds plus what the current block
	 * stream has sent.
	 */
	private long uploadsize = 0;
	private UpdateCallBacK callback=null;
	private RandomAccessFile fd=null;
	private Lock taskLock;
	
	/**
	 * The full string passed in, including anything after "#$%"; it is the key used in Upload.stop
	 * and Upload.uploading.
	 */
	private String path;
	private UploadFileDBUtil db;
	private LocalFileItem item;
	
	public UploadTask(LocalFileItem items,String Path,Context context)
	{
		db = UploadFileDBUtil.getIntence(context);
		this.path = Path;
		this.item = items;
		// Only the text before the first "#$%" names the local file; without the marker, the whole
		// string is used.
		int splittag = Path.indexOf("#$%");
		String path = Path;
		if(splittag!=-1)
		{
			path=Path.substring(0, Path.indexOf("#$%"));
		}
		
		file=new File(path);
		remotepath=items.diskPath;
		api=CrashApplication.util.getApi();
		state=TaskState.STOPPED;
		httpclient=CrashApplication.util.getClient();
		taskLock=new ReentrantLock();
	}
	/**
	 * Exceptions thrown by the callback are printed and swallowed, so a failing listener cannot
	 * end the upload.
	 */
	private void setState(TaskState state)
	{
		this.state=state;
		if(callback!=null)
		{
			try{
				callback.update(this);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
		}
	}
	public void setCallBack(UpdateCallBacK callback)
	{
		this.callback=callback;
	}
	public TaskState getState()
	{
		return state;
	}
	public long getHashSize()
	{
		return hashsize;
	}
	public long getUploadSize()
	{
		return this.uploadsize;
	}
	public File getFile()
	{
		return this.file;
	}
	public String getHttpMsg()
	{
		return this.httpmsg;
	}
	/**
	 * Runs the whole upload on the caller's thread and returns only when run() finishes.
	 */
	public void start()
	{
		if(this.state!=TaskState.DONE)
		{
			if(!stopping)
			{
				stopping=false;
				setState(TaskState.STARTTED);
				run();
			}
		}

	}
	/**
	 * Only raises the flag; the running upload returns 0 at its next check, or its block stream is
	 * aborted.
	 */
	public void stop()
	{
		if(this.state!=TaskState.DONE)
		{
			this.stopping=true;
			setState(TaskState.STOPPING);
		}
	}
	private void closeFile()
	{
		try {
			if(fd!=null)
			{
			fd.close();
			fd=null;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Returns 1 when the server has the file, 0 when stopped, and -1 on an error that is not
	 * retried. Every other exception leads to a new pass of the loop.
	 */
	private int upload()
	{
		try{
			while(true)
			{
				
				try {
					if(filehash==null)
					{
						if(fd==null)
						{
							fd = new RandomAccessFile(file, "r");							
						}
						fd.seek(0);
						byte[] filereadbuffer=new byte[JalnorioYunApi.MAXBLOCKSIZE];
						int readsize;
						int offset=0;
						// Rounds up: (1,200,000 + 524,287) / 524,288 = 3 blocks; an empty file
						// gives 0 blocks, and its file hash is SHA-1 of no input.
						fileblocks = new FileBlock[(int)((file.length()+JalnorioYunApi.MAXBLOCKSIZE-1)/JalnorioYunApi.MAXBLOCKSIZE)];
						MessageDigest filehashCaculater=MessageDigest.getInstance("SHA-1");
						hashsize=0;
						while(true) {
							readsize=fd.read(filereadbuffer);
							if(readsize==-1)
								break;
							// The digest is reused, so it is reset so that each block hash covers
							// only that block's bytes.
							filehashCaculater.reset();
							filehashCaculater.update(filereadbuffer,0,readsize);
							fileblocks[offset] = new FileBlock();
							fileblocks[offset].hash= filehashCaculater.digest();
							// offset counts blocks here, so block 2 starts at byte 1,048,576.
							fileblocks[offset].offset=offset*JalnorioYunApi.MAXBLOCKSIZE;
							fileblocks[offset].blocksize=readsize;
							fileblocks[offset].blocknum=offset;
							hashsize+=readsize;
							setState(TaskState.READFILEINFO);
							if(stopping)
							{
								return 0;
							}
							offset++;
						}
						// the file hash is the SHA-1 over all block hashes
						filehashCaculater.reset();
						for(FileBlock block: fileblocks) {
							filehashCaculater.update(block.hash);
							
						}
						filehash=filehashCaculater.digest();

						// The file is closed after hashing and reopened below only when blocks
						// must be streamed.
						closeFile();
					}
					if(stopping)
					{
						return 0;
					}
		
					// Sends only the file hash; a 200 means the server already has this content.
					HttpUriRequest uploadwithhash = api.uploadwithhash(remotepath, filehash);
					HttpResponse response = httpclient.execute(uploadwithhash);
					int httpcode=response.getStatusLine().getStatusCode();
					response.getEntity().consumeContent();
					if(httpcode==200)   
					{
						// 完成
						setState(TaskState.DONE);
						return 1;
					}else if(httpcode==404)
					{
						// 没有秒传
						if(stopping)
						{
							return 0;
						}
						setState(TaskState.PREPAREUPLOADDING);
						
						// Only blocks with no id and no nohash flag are queried.
						HttpUriRequest queryblocks_request= api.queryblocks(getQueryBlockData());
						response = httpclient.execute(queryblocks_request);
						httpcode=response.getStatusLine().getStatusCode();
						if(httpcode!=200)
						{
							httpmsg=httpcode+", "+"queryblocks error";
							setState(TaskState.ERROR);
							response.getEntity().consumeContent();
							return -1;
						}
						HttpEntity entity = response.getEntity();
						byte[] content = EntityUtils.toByteArray(entity);
						FileBlock[] server_blocks = reedBlock(content);
						
						Map<HashtableByteArray,FileBlock> resultmap = new HashMap<HashtableByteArray,FileBlock>();
						for(FileBlock block : server_blocks)
						{
	                          resultmap.put(new HashtableByteArray(block.hash), block);  
	                    }  
						
						//只有文件的blocksize与服务器返回的block大小一致才能告诉秒传blockid
						for (FileBlock block : fileblocks) {
								FileBlock blockp=resultmap.get(new HashtableByteArray(block.hash));
								if(blockp==null)
									continue;
								if(block.blocksize==blockp.blocksize)
									block.blockid=blockp.blockid;
						}

						if(stopping)
						{
							return 0;
						}
						if(fd==null)
						{
							fd = new RandomAccessFile(file, "r");
						}
						FileBlock[] need_upload_blocks = getNeedUploadBlocks(); 
						if(need_upload_blocks.length>0)
						{
							try
							{
								 // A cancel thrown from the callback ends up in the IOException
								 // catch just below, which reports ERROR and returns -1.
								 response = httpclient.execute(api.blockuploads(new BlockUploadStream(need_upload_blocks, fd,new BlockUploadStream.BlockUploadStreamCallBack()
								  {
		
										@Override
										public void update(BlockUploadStream stream, long offset) throws IOException 
										{
											// file.length() - stream.length counts the bytes
											// outside this request as already done; for a 3 MB
											// file streaming 1 MB, progress starts at 2 MB.
											uploadsize = file.length()+offset-stream.length;
											setState(TaskState.UPLOADDING);
											if(stopping)
											{
												throw new IOException("upload cancel");
											}
										}  
									  })));
							}catch(IOException e) 
							{
								closeFile();
								httpmsg=e.toString();
								setState(TaskState.ERROR);
								return -1;
							}
							closeFile();
							httpcode=response.getStatusLine().getStatusCode();
							if(httpcode!=200)
							{
								httpmsg="blockuploads error "+httpcode;
								setState(TaskState.ERROR);
								response.getEntity().consumeContent();
								return -1;
							}
							HttpEntity entity_blockuploads = response.getEntity();
							byte[] content_blockuploads = EntityUtils.toByteArray(entity_blockuploads);
							FileBlock[] blockuploadsret = reedBlock(content_blockuploads);
							// The reply is matched by position: the i-th record gives an id to the
							// i-th sent block only when its hash and size agree.
							for(int i=0;i<blockuploadsret.length && i<need_upload_blocks.length;i++)
							{
									if(Arrays.equals(blockuploadsret[i].hash,need_upload_blocks[i].hash) && blockuploadsret[i].blocksize == need_upload_blocks[i].blocksize)
										need_upload_blocks[i].blockid=blockuploadsret[i].blockid;
							}
						}
						if(stopping)
						{
							return 0;
						}
		
						// Recomputes the missing blocks and resets uploadsize. If any block is
						// still missing, the loop makes another pass instead of committing.
						need_upload_blocks =getNeedUploadBlocks();
						if(need_upload_blocks.length==0)
						{
							response=httpclient.execute(api.uploadwithblocks(remotepath, file.length(), getUploadBlockData()));

							httpcode=response.getStatusLine().getStatusCode();
							if(httpcode==200)
							{
								setState(TaskState.DONE);
								response.getEntity().consumeContent();
								return 1;
							}
							else if(httpcode==404)
							{
								// blocks returned here are dropped and uploaded again on the next pass
								HttpEntity entity_uploadwithblocks_content = response.getEntity();
								byte[] content_uploadwithblocks = EntityUtils.toByteArray(entity_uploadwithblocks_content);
								FileBlock[] uploadwithblocksret = reedBlock(content_uploadwithblocks);
								Map<HashtableByteArray,FileBlock> nouploadblocks = new HashMap<HashtableByteArray,FileBlock>(); 
								for(FileBlock fs : uploadwithblocksret)
								{
									// Returned blocks are keyed by block id, not hash, and matched
									// against the ids held locally.
									nouploadblocks.put(new HashtableByteArray(fs.blockid),fs);
								}
								for(FileBlock fs: fileblocks)
								{
									FileBlock fsp=nouploadblocks.get(new HashtableByteArray(fs.blockid));
									if(fsp!=null)
									{
										fs.blockid=null;
										// nohash keeps the block out of later hash queries, so it
										// can only get an id by being streamed again.
										fs.nohash=true;
									}
								}
							}
							else
							{
								httpmsg=""+httpcode;
								setState(TaskState.ERROR);
								response.getEntity().consumeContent();
								return -1;
							}
						}
					}
					else
					{
						httpmsg=""+httpcode;
						setState(TaskState.ERROR);
						response.getEntity().consumeContent();
						return -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(stopping)
					{
						return 0;
					}
					if(!file.canRead())
					{
						httpmsg=e.toString();
						setState(TaskState.ERROR);
						return -1;
					}
				
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
				}
			}
		}finally
		{
			closeFile();
		}
	}
	/**
	 * The lock makes a concurrent start() wait until the current run ends. Every outcome, even
	 * DONE, leaves the task STOPPED.
	 */
	public void run()
	{
		taskLock.lock();
		int  UploadStatu = upload();
		if(UploadStatu==0)
		{
			// A stopped task keeps its entry in Upload.uploading and leaves only Upload.stop.
			if(Upload.stop.contains(path))
			{
				Upload.stop.remove(path);
			}
			
		}
		else if(UploadStatu==1)
		{
			if(Upload.uploading.containsKey(path))
			{
				Upload.uploading.remove(path);
			}
			if(Upload.stop.contains(path))
			{
				Upload.stop.remove(path);
			}
			item.upload = true;
		}
		else if(UploadStatu==-1)
		{
			if(Upload.uploading.containsKey(path))
			{
				Upload.uploading.remove(path);
			}
			if(Upload.stop.contains(path))
			{
				Upload.stop.remove(path);
			}
		}
		// The database row is written after every run. The upload flag is stored as the string
		// "true" or "false" from item.upload, which is set only on success.
		db.updateFile(file.getAbsolutePath(), ""+item.upload, GloableParameters.login.id, GloableParameters.login.site[0].JGID, ""+file.lastModified(), item.diskPath, "");
		stopping=false;
		setState(TaskState.STOPPED);
		taskLock.unlock();
	}
	/**
	 * Builds the queryblocks body: 20 bytes per block that has no id and is not flagged nohash, in
	 * file order.
	 */
	byte[] getQueryBlockData() 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for(FileBlock block: fileblocks)
		{
			if(block.blockid==null && block.nohash==false)
			{
				try {
					os.write(block.hash);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return os.toByteArray();
	}
	/**
	 * Builds the uploadwithblocks body: 36 bytes per block (20-byte hash, 16-byte id), so 3 blocks
	 * give 108 bytes. It is only called once every block has an id.
	 */
	byte[] getUploadBlockData() 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for(FileBlock block: fileblocks)
		{
			try {
				os.write(block.hash);
				os.write(block.blockid);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return os.toByteArray();
	}
	/**
	 * Also resets uploadsize to the total size of blocks that already have ids, which is where
	 * streaming progress starts.
	 */
	FileBlock[] getNeedUploadBlocks()
	{
		uploadsize=0;
		ArrayList<FileBlock> alist= new ArrayList<FileBlock>();
		for(FileBlock block: fileblocks)
		{
			if(block.blockid==null)
			{
				alist.add(block);
			}
			else
			{
				uploadsize+=block.blocksize;
			}
		}
		return alist.toArray(new FileBlock[]{});
	}
	/**
	 * Parses 40-byte records of 20-byte hash, 16-byte id and 4-byte size; a trailing part shorter
	 * than 40 bytes is ignored, so 100 bytes give 2 blocks.
	 */
	FileBlock[] reedBlock(byte[] content)
	{
		int offset=0;
		ArrayList<FileBlock> alist= new ArrayList<FileBlock>();
		while(offset+40<=content.length)
		{
			FileBlock block=new FileBlock();
			block.hash=Arrays.copyOfRange(content, offset, offset+20);offset+=20;
			block.blockid=Arrays.copyOfRange(content, offset, offset+16);offset+=16;
			// ByteBuffer reads big-endian by default, so bytes 00 08 00 00 give 524288.
			block.blocksize=ByteBuffer.wrap(Arrays.copyOfRange(content, offset, offset+4)).getInt();offset+=4;
			alist.add(block);
		}
		return alist.toArray(new FileBlock[]{});
	}
}
