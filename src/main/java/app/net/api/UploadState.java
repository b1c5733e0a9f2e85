/*
 * Hashes a local file for upload by reading it in blocks of UploadTaskImpl.BLOCK_SIZE bytes. It
 * records an MD5 hex string for each block and an MD5 of the whole content. It also records one
 * MD5 over the first 256 KB or less of each block, taken in order.
 */
package app.net.api;

import app.cymevio.listing.UploadTaskImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class UploadState
{
	/**
	 * Set from computeHashes' remotePath argument, not from the local file path.
	 */
	public String path = "";
	public Vector<String> blockList;
	public long size = 0;
	public String contentMd5;
	public String sliceMd5;
	/**
	 * Empty until parsePrecreate stores the server's uploadid.
	 */
	public String uploadId = "";
	public String remotePath = "";
	
	/**
	 * path is set first, but size, blockList and the hashes are assigned only after every read
	 * succeeds, so an exception leaves them as they were.
	 */
	public void computeHashes(String filePath, String remotePath)
			throws IOException, NoSuchAlgorithmException
	{
		this.path = remotePath; 
		
		Vector<String> newBlockList = new Vector<String>();
		File file = new File(filePath);
		// The length is read once, and size later takes this value even if reading stopped early
		// because read returned nothing.
		long fileLen = file.length();
		InputStream fis = new FileInputStream(file);
		byte[] data = new byte[UploadTaskImpl.BLOCK_SIZE];
		
		// generate hashes for each block
		MessageDigest mdBlock = MessageDigest.getInstance("MD5");
		MessageDigest mdContent = MessageDigest.getInstance("MD5");
		MessageDigest mdSlice = MessageDigest.getInstance("MD5");
		// The file is closed after the loop, also when a read throws.
		try {
		long remaining = fileLen;
		// An empty file skips the loop: blockList stays empty, and both remaining hashes are the
		// MD5 of no bytes.
		while (remaining > 0) {
			int blockLength = UploadTaskImpl.BLOCK_SIZE;
			if (remaining <= blockLength) {
				// For a BLOCK_SIZE of 4194304, a 10000000-byte file gives blocks of 4194304,
				// 4194304 and 1611392 bytes.
				blockLength = (int) remaining;
			}
			// read may return fewer bytes than asked for; that count is what gets hashed and
			// subtracted, so the next block starts where this one ended.
			blockLength = fis.read(data, 0, blockLength);
			if (blockLength <= 0) {
				break;
			}
			
			// compute slice md5
			int sliceLength = 256 * 1024; // 256KB
			if (blockLength <= sliceLength) {
				sliceLength = blockLength;
			}
			mdSlice.update(data, 0, sliceLength);
			
			// compute each block md5
			mdBlock.update(data, 0, blockLength);
			mdContent.update(data, 0, blockLength);
			// digest() resets mdBlock, so each block's hash covers only that block.
			byte[] blockDigest = mdBlock.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : blockDigest) {
				// A byte prints as two unsigned hex digits, so -1 becomes "ff" and each digest
				// gives 32 characters.
				sb.append(String.format("%02x", b));
			}
			newBlockList.add(sb.toString());
			remaining -= blockLength;
		}
		} finally {
			fis.close();
		}
		
		// compute whole file md5
		byte[] contentDigest = mdContent.digest();
		StringBuilder sb = new StringBuilder();
		for (byte b : contentDigest) {
			sb.append(String.format("%02x", b));
		}
		String newContentMd5 = sb.toString();
		
		// compute slice md5
		byte[] sliceDigest = mdSlice.digest();
		sb = new StringBuilder();
		for (byte b : sliceDigest) {
			sb.append(String.format("%02x", b));
		}
		String newSliceMd5 = sb.toString();
	
		
		// copy result
		this.size = fileLen;
		this.blockList = newBlockList;
		this.contentMd5 = newContentMd5;
		this.sliceMd5 = newSliceMd5;
	}
}
