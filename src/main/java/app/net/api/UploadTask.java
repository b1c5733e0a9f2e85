package app.net.api;

import android.os.Bundle;

import app.cymevio.listing.UploadTaskImpl;

import com.baidu.api.BaiduException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler.onResult call posts callback. It runs once per server response and again for the
 * final message, not only when the upload succeeds.
 */
public class UploadTask implements Runnable
{
	public final UploadHandler handler;
	public final Runnable callback;
	public final String path;
	public final String localPath;

	public UploadTask(UploadHandler handler, Runnable callback, String path, String localPath)
	{
		this.handler = handler;
		this.callback = callback;
		this.path = path;
		this.localPath = localPath;
	}

	@Override
	public void run()
	{
		// set a callback
		handler.callback = this.callback;

		// step 1: precreate
		UploadHandler.PrecreateResult ret;
		// Precreate sends no query parameters; everything goes in reqBody.
		Bundle params = new Bundle();
		
		try {
			// generate block list
			handler.info.computeHashes(localPath, path);
			
			// computeHashes must run first, because the body reads path, size, both MD5s and
			// blockList from handler.info.
			String reqBody = handler.buildPrecreateParams();
			String result = handler.api.post(base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/file?method=precreate", params, reqBody);
			// pass the response on
			handler.onResult(result);
			// parse a result
			ret = handler.parsePrecreate(result);
		} catch (BaiduException e) {
			ret = UploadHandler.PrecreateResult.FAIL;
		} catch (IOException e) {
			ret = UploadHandler.PrecreateResult.FAIL;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			ret = UploadHandler.PrecreateResult.FAIL;
		}
		
		// skip step 2 and 3
		if (ret == UploadHandler.PrecreateResult.FILE_EXIST) {
			handler.onResult("上传文件成功，文件名：" + handler.info.remotePath);
			return;
		} else if (ret == UploadHandler.PrecreateResult.FAIL) {
			// FAIL returns without a message, though a precreate response that parsed as FAIL has
			// already been posted through onResult.
			return;
		}
		
		//step 2: upload
		boolean uploadRet = false;
		Bundle tmpParams = new Bundle();
		tmpParams.putString("type", "tmpfile");
		tmpParams.putString("path", this.path);
		// uploadId comes from parsePrecreate, which sets it only when return_type was 1.
		tmpParams.putString("uploadid", handler.info.uploadId);
		
		try {
			byte[] data = null;
			File file = new File(localPath);
			long fileLen = file.length();
			InputStream fis = new FileInputStream(file);
			long seek = 0;
			try {
				// One part per block of the block list, each at most 4194304 bytes: a 3000-byte file
				// sends part 0 of 3000 bytes; a 10 MB file sends parts 0 to 2. It stops at the first
				// part that fails.
				do {
					tmpParams.putInt("partseq", (int) (seek / UploadTaskImpl.BLOCK_SIZE));
			        long remaining = fileLen - seek;
			        if (remaining > 0) {
			            int blockLength;
			            if (remaining > UploadTaskImpl.BLOCK_SIZE) {
			                blockLength = UploadTaskImpl.BLOCK_SIZE;
			            } else {
			                blockLength = (int) remaining;
			            }
			            data = new byte[blockLength];
			            fis.read(data, 0, blockLength);
			        }
				
					// For an empty file, data stays null and is passed to upload as is.
					String result = handler.api.upload(base.util.HttpUtils.server("https://d.pcs.baidu.com") + "/rest/2.0/pcs/superfile2?method=upload", tmpParams, data);
					// pass the response on
					handler.onResult(result);
					// parse a result
					JSONObject object = new JSONObject(result);
					// A response without md5 throws JSONException, which counts as failure.
					String md5 = object.getString("md5");
					uploadRet = !md5.isEmpty();
					seek += UploadTaskImpl.BLOCK_SIZE;
				} while (uploadRet && seek < fileLen);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			uploadRet = false;
		} catch (JSONException e) {
			e.printStackTrace();
			uploadRet = false;
		}
		
		// skip step 3
		if (!uploadRet) {
			return;
		} else {
			//step 3: create file
			boolean createRet = false;
			
			try {
				String reqBody = handler.buildCreateParams();
				String result = handler.api.post(base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/file?method=create", new Bundle(), reqBody);
				// pass the response on
				handler.onResult(result);
				// parse a result
				JSONObject object = new JSONObject(result);
				int errno = object.getInt("errno");
				if (errno == 0) {
					String path = object.getString("path");
					// remotePath is replaced with the path the server returns, and the success
					// message shows it.
					handler.info.remotePath = path;
					createRet = true;
				}
			} catch (BaiduException e) {
				createRet = false;
			} catch (IOException e) {
				createRet = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (createRet) {
				handler.onResult("上传文件成功，文件名：" + handler.info.remotePath);
			}
		}
	}
}
