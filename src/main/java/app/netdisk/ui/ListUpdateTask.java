package app.netdisk.ui;

import java.util.ArrayList;

/**
 * Applies a loaded page to the browser: path label, overlay, lock, list contents and paging
 * counters.
 */
public class ListUpdateTask
  implements Runnable
{
  public final NetDiskFileListAdapter fileList;
  public final ArrayList items;
  public final String newPath;
  public final int loadMoreFlag;
  
  public ListUpdateTask(NetDiskFileListAdapter fileList, String newPath, ArrayList items, int loadMoreFlag)
  {
    this.fileList = fileList;
    this.newPath = newPath;
    this.items = items;
    this.loadMoreFlag = loadMoreFlag;
  }
  
  @Override
  public void run()
  {
    this.fileList.currentPath = this.newPath;
    this.fileList.pathView.setText(this.fileList.currentPath);
    this.fileList.loadingOverlay.dismissWait();
    this.fileList.loadingMore = Boolean.FALSE;
    // When freshListing is set, the list is replaced and the flag cleared. Otherwise a non-empty page
    // is appended, and only the new range is notified.
    if (this.fileList.freshListing)
    {
      this.fileList.files = this.items;
      this.fileList.freshListing = false;
      this.fileList.notifyDataSetChanged();
    }
    else if (!this.items.isEmpty())
    {
      int oldSize = this.fileList.files.size();
      this.fileList.files.addAll(this.items);
      this.fileList.notifyItemRangeInserted(oldSize, this.fileList.files.size() - oldSize);
    }
    // The next offset follows the list size; for example, 40 items give offset 40.
    this.fileList.nextOffset = this.fileList.files.size();
    if (this.items.isEmpty()) {
      this.fileList.lastPageReached = true;
    }
    if (this.loadMoreFlag > 0)
    {
      int size = this.fileList.files.size();
      // too few new items arrived, fetch the next page right away
      if (size - this.fileList.pageIndex < this.fileList.pageSize / 2) {
        NetDiskFileListAdapter.loadNextPage(this.fileList);
        // Returning here leaves pageIndex unchanged, so the next check still counts from the same
        // start.
        return;
      }
    }
    this.fileList.pageIndex = this.fileList.files.size();
  }
}
