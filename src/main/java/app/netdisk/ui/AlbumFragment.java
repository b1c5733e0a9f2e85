/*
 * Shows the scanner's album folders in a grid whose column count follows the screen width, using
 * AlbumAdapter. Once data is ready, the adapter is registered as a listener with syncService and
 * the scanner, and onDestroyView takes it off both lists again. onDataChanged and onItemUpdated
 * forward refreshes to it.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmezo.R;
import com.selmezo.core.ScanerType;

public class AlbumFragment extends BaseSyncFragment {
    public AlbumAdapter albumAdapter = null;
    public RecyclerView albumList = null;

    public AlbumFragment(String fragTag) {
        super(fragTag);
    }

    @Override
    public ScanerType getScanerType() {
        return ScanerType.ALBUM;
    }

    @Override
    public void onDataReady() {
        albumList = (RecyclerView)getView().findViewById(R.id.album_list);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Roughly one column per 400 pixels, with at least one. A 1080-pixel screen gives 2
        // columns and thumbnails of 1080 / 2 - 10 = 530 pixels. A 300-pixel screen gives 0
        // columns, which is raised to 1.
        int columnCount = width / 400;
        columnCount = columnCount == 0 ? 1 : columnCount;
        int margin = 10;
        thumbSize = width / columnCount - margin;
        GridLayoutManager manager = new GridLayoutManager(requireActivity(), columnCount);
        albumList.setLayoutManager(manager);

        // The layout manager is already set, so the list is laid out even when no scanner exists
        // and no adapter is created.
        if(scanner == null) {
            return;
        }
        albumAdapter = new AlbumAdapter(requireActivity(), names, scanner.itemsByFolder, thumbSize);
        albumAdapter.syncService = syncService;
        // Every list the adapter joins here must be left again in onDestroyView().
        syncService.listeners.add(albumAdapter);
        scanner.removeListeners.add(albumAdapter);
        albumList.setAdapter(albumAdapter);
    }

    @Override
    public void onDataChanged() {
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemUpdated(int position) {
        albumAdapter.notifyItemRangeChanged(position, 1, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null adapter means onDataReady returned before registering anything, so there is
        // nothing to remove.
        if(albumAdapter != null) {
            if(scanner != null) {
                scanner.removeListeners.remove(albumAdapter);
            }
            syncService.listeners.remove(albumAdapter);
        }
    }
}
