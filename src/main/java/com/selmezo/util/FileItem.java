/*
 * Abstract record of one stored media file. Public fields hold its id, name, path, size, duration
 * and kind, plus selection and encryption flags, and the constructor fills them once. Its methods
 * turn the path into a URI or delete the file through FileUtils, and map the kind to a Chinese
 * display label.
 */
package com.selmezo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.media.FileUtils;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;

import java.io.File;
import java.io.IOException;

/**
 * Base entry for a stored file: its metadata plus list selection and encryption state. The base class
 * uses path as-is for URIs and returns no thumbnail.
 */
public abstract class FileItem {
	public enum Type {
		PICTURE, VIDEO, AUDIO, DOC, UNKNOWN,
	}

	public int fileId;
	public String name;
	public String path;
	public long size;
	/**
	 * Length of the media as the caller gives it; this class never reads it.
	 */
	public int duration;
	public Type type;

	/**
	 * List selection flag: false until a caller sets it, since the constructor leaves it alone.
	 */
	public boolean checked = false;
	public boolean encrypted = false;

	public FileItem(int id, String name, String path, long modified, long size, int duration, Type type, boolean encrypted) {
		this.fileId = id;
		this.name = name;
		this.path = path;
		this.size = size;
		this.duration = duration;
		this.type = type;
		this.encrypted = encrypted;
	}

	public Uri getUri(Context context) {
		return FileUtils.getUriForFile(context, this.path);
	}

	/**
	 * Prints the trace and returns false when FileUtils.delete throws IOException; returns true
	 * otherwise.
	 */
	public boolean deleteFile(Context context) {
		try {
			FileUtils.delete(context, new File(this.path));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The key goes unused here, so the base class returns the same URI as getUri.
	 */
	public Uri getDecryptedUri(KeyItem keyItem, Context context) throws MyException {
		return FileUtils.getUriForFile(context, this.path);
	}

	public Bitmap getThumbnail(Context context, int w, int h) {
		return null;
	}

	public String getTypeName() {
		// UNKNOWN and the default branch return the same label.
		switch (this.type) {
			case PICTURE:
				return "图片";
			case VIDEO:
				return "视频";
			case AUDIO:
				return "音频";
			case DOC:
				return "文档";
			case UNKNOWN:
				return "其它";
			default:
				return "其它";
		}
	}
}
