package app.cymevio.listing;

import android.net.Uri;

import org.json.JSONObject;

public class RenameCmd extends NetCmd {
    public String oldPath;
    public String newName;
    public RenameCmd(final String access_token, final String _oldPath, final String _newName) {
        super(access_token, "rename");
        this.oldPath = _oldPath;
        this.newName = _newName;
    }
    @Override
    public String requestBody() {
        // One-entry filelist pairing oldPath with newName, as JSON strings, form-encoded. The rename
        // operation itself comes from the URL.
        return String.format("async=0&filelist=%s&ondup=\"newcopy\"", Uri.encode(String.format("[{\"path\":%s,\"newname\":%s}]", JSONObject.quote(oldPath), JSONObject.quote(newName))));
    }
}
