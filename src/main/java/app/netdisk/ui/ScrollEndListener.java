/*
 * Starts loading the next page of the net-disk list when the user drags at the bottom of the
 * RecyclerView.
 */
package app.netdisk.ui;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollEndListener extends RecyclerView.OnScrollListener {
    public final NetDiskFileListAdapter host;

    public ScrollEndListener(NetDiskFileListAdapter host) {
        this.host = host;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int state) {
        // canScrollVertically(1) returns false only at the bottom edge, so any other position
        // returns early.
        if (view.canScrollVertically(1))
            return;

        // 已到底部且用户继续拖动时加载下一页
        if ((state == RecyclerView.SCROLL_STATE_DRAGGING)) {
            // The next page starts at the count already loaded: with 40 files shown, pageIndex
            // becomes 40.
            this.host.pageIndex = this.host.files.size();
            NetDiskFileListAdapter.loadNextPage(this.host);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }
}
