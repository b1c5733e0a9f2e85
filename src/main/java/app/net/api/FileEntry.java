/*
 * Holds one listed file's fs_id as FileListHandler reads it.
 */
package app.net.api;

public class FileEntry
{
	public long fsId;
}
