package app.netdisk.ui;

/**
 * Marker type with no members. FileItemMenu expects the implementation to be a FileListAdapter2.
 */
public interface FileListOwner {
}
