/*
 * Describes one remote file: listing fields set by the constructor, plus thumbnail URLs, a
 * download link with its time and hash, and owner fields filled in later. It is Serializable so it
 * can travel as an Intent extra, which is how the image viewer receives it. Media checks come in
 * two kinds: isPicture, isAudio and isVideo compare category with the TYPE constants, while the
 * isEncrypt variants judge the file name through FileUtils.
 */
package com.selmezo.cymevio;

import app.media.FileUtils;

import java.io.Serializable;

public class FileInfo implements Serializable
{
	/**
	 * Fixed so that objects serialized before a field change still deserialize; changing it makes
	 * earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = -2097346754723548445L;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_PICTURE = 3;

	public int category;
	public int isdir;
	public int server_ctime;
	public int local_mtime;
	public String md5;
	public long size;
	public int server_mtime;
	public int local_ctime;
	public String server_filename;
	public String path;
	public String fs_id;
	
	/**
	 * Zero means no token time, and getDateToken returns an empty string for it.
	 */
	public long token_time = 0;
	public String url1;
	public String url2;
	public String url3;
	public String dlink;
	public long dlink_time;

	public String dlink_md5;

	public int owner_id;
	public int owner_type;
	public int oper_id;
	public String real_category;
	public int wpfile;
	public int pl;
	public int tkbind_id;
	public int server_atime;
	public int share;
	public int unlist;

	public FileInfo(int category, int isdir, int server_ctime, int local_mtime, String md5,
						 long size, int server_mtime, int local_ctime, String server_filename,
						 String path, String fs_id)
	{
		this.category = category;
		this.isdir = isdir;
		this.server_ctime = server_ctime;
		this.local_mtime = local_mtime;
		this.md5 = md5;
		this.size = size;
		this.server_mtime = server_mtime;
		this.local_ctime = local_ctime;
		this.server_filename = server_filename;
		this.path = path;
		this.fs_id = fs_id;
	}

	public void addThumbs(String url1, String url2, String url3)
	{
		this.url1 = url1;
		this.url2 = url2;
		this.url3 = url3;
	}
	
	public String getDateToken()
	{
		if (token_time == 0)
			return "";
		return FileUtils.formatDate(token_time);
	}

	public boolean isSndFile()
	{
		// The suffix test is case-sensitive: photo.jpg.snd matches, photo.SND does not.
		return server_filename.endsWith(".snd");
	}

	public boolean isPicture()
	{
		return category == TYPE_PICTURE;
	}
	
	public boolean isEncryptPicture()
	{
		return FileUtils.isEncryptedType(this.server_filename, "image");
	}

	public boolean isAudio()
	{
		return category == TYPE_AUDIO;
	}
	
	public boolean isEncryptAudio()
	{
		return FileUtils.isEncryptedType(this.server_filename, "audio");
	}
	
	public boolean isVideo()
	{
		return category == TYPE_VIDEO;
	}
	
	public boolean isEncryptVideo()
	{
		return FileUtils.isEncryptedType(this.server_filename, "video");
	}
	
	/**
	 * Lists only the constructor fields; thumbnails, link and owner data are left out.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("{");
		buf.append("category=").append(category).append(", ");
		buf.append("isdir=").append(isdir).append(", ");
		buf.append("server_ctime=").append(server_ctime).append(", ");
		buf.append("local_mtime=").append(local_mtime).append(", ");
		buf.append("md5='").append(md5).append('\'').append(", ");
		buf.append("size=").append(size).append(", ");
		buf.append("server_mtime=").append(server_mtime).append(", ");
		buf.append("local_ctime=").append(local_ctime).append(", ");
		buf.append("server_filename='").append(server_filename).append('\'').append(", ");
		buf.append("path='").append(path).append('\'').append(", ");
		buf.append("fs_id=").append(fs_id);
		buf.append('}');
		return buf.toString();
	}
}
