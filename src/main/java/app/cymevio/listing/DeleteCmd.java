package app.cymevio.listing;

import android.net.Uri;

import org.json.JSONObject;

public class DeleteCmd extends NetCmd {
    public String path = null;
    public DeleteCmd(final String access_token, final String p) {
        super(access_token, "delete");
        this.path = p;
    }

    @Override
    public String requestBody() {
        // filelist is a JSON array holding this single path, form-encoded.
        return String.format("async=0&filelist=%s&ondup=\"newcopy\"", Uri.encode("[" + JSONObject.quote(this.path) + "]"));
    }
}
