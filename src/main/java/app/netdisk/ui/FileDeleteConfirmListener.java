/*
 * Yes-button handler for the local file delete dialog: it reads context, scanner type, folder path
 * and file name from the LocalFileItemMenu, looks up the scanner for that type in the registry and
 * asks it to remove the item.
 */
package app.netdisk.ui;

import android.content.Context;
import android.content.DialogInterface;

import app.media.ScannerBase;
import app.netdisk.ScanerRegistry;
import com.selmezo.core.ScanerType;

public class FileDeleteConfirmListener implements ConfirmDialog.DialogBooleanClickListener {
    public final LocalFileItemMenu fileMenu;

    public FileDeleteConfirmListener(LocalFileItemMenu menu) {
        this.fileMenu = menu;
    }

    @Override
    public boolean onClick(DialogInterface dialog, int which) {
        ScanerRegistry registry = ScanerRegistry.instance;
        LocalFileItemMenu menu = this.fileMenu;
        Context context = menu.context;
        ScanerType scanType = menu.scanType;
        String folderPath = menu.folderPath;
        String fileName = menu.fileName;

        // If no scanner is registered for the type, nothing is removed, but onClick still returns
        // true.
        ScannerBase scanner = registry.scanners.get(scanType);
        if (scanner != null) {
            scanner.removeItem(context, folderPath, fileName);
        }

        return true;
    }
}
