package app.netdisk.ui;

/**
 * Marker type with no members. NetDiskItemMenu expects the implementation to be a NetDiskFileListAdapter.
 */
public interface FileListOwner {
}
