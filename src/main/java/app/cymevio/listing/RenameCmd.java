package app.cymevio.listing;

import android.net.Uri;

import org.json.JSONObject;

public class RenameCmd extends NetCmd {
    public String oldPath;
    public String newName;
    public RenameCmd(final String accessToken, final String oldPath, final String newName) {
        super(accessToken, "rename");
        this.oldPath = oldPath;
        this.newName = newName;
    }
    @Override
    public String requestBody() {
        // One-entry filelist pairing oldPath with newName, as JSON strings, form-encoded. The rename
        // operation itself comes from the URL.
        return String.format("async=0&filelist=%s&ondup=\"newcopy\"", Uri.encode(String.format("[{\"path\":%s,\"newname\":%s}]", JSONObject.quote(oldPath), JSONObject.quote(newName))));
    }
}
