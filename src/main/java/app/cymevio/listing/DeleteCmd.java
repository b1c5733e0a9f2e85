package app.cymevio.listing;

import android.net.Uri;

import org.json.JSONObject;

public class DeleteCmd extends NetCmd {
    public String path = null;
    public DeleteCmd(final String accessToken, final String path) {
        super(accessToken, "delete");
        this.path = path;
    }

    @Override
    public String requestBody() {
        // filelist is a JSON array holding this single path, form-encoded.
        return String.format("async=0&filelist=%s&ondup=\"newcopy\"", Uri.encode("[" + JSONObject.quote(this.path) + "]"));
    }
}
