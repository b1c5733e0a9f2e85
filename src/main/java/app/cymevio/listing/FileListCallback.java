/*
 * Receives a listing's path, entries and filter, or an error label and message.
 */
package app.cymevio.listing;

import com.selmezo.cymevio.FileInfo;

import java.util.ArrayList;

public interface FileListCallback
{
    void onSuccess(String path, ArrayList<FileInfo> infoList, int filter);
    void onError(String label, String msg);
}
