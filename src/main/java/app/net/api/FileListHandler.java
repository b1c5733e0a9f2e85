/*
 * Parses a JSON file-list response into FileEntry objects and prepends one "path,fs_id" line per
 * entry to the result text before posting it.
 */
package app.net.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListHandler extends RequestHandler
{
	public ArrayList<FileEntry> files;
	
	public FileListHandler(AuthSession api)
	{
		super(api);
		// files is never cleared here, so each response adds to the entries from earlier ones.
		this.files = new ArrayList<>();
	}

	@Override
	public void onResult(String result)
	{
		try {
			JSONObject object = new JSONObject(result);
			int errno = object.getInt("errno");
			// With a nonzero errno, the raw result is posted unchanged.
			if (errno == 0) {
				JSONArray array = object.getJSONArray("list");
				for (int i=0; i<array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					FileEntry file = new FileEntry();
					// these fields are read but not stored
					item.getString("path");
					file.fsId = item.getLong("fs_id");
					item.getInt("size");
					item.getInt("isdir");
					item.getInt("local_ctime");
					item.getInt("local_mtime");
					files.add(file);
					// Each line goes in front of the text, so the last item comes first: items A
					// then B give "B,2\nA,1\n" followed by the raw JSON.
					result = item.getString("path") + "," + file.fsId + "\n" + result;
				}
			}
		} catch (JSONException e) {
			// After a JSONException partway through, the entries already added stay in files, and
			// the lines prepended so far stay in result.
			e.printStackTrace();
		}
		// super.onResult stores the rewritten result and posts callback.
		super.onResult(result);
	}
}
