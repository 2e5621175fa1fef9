package ibase.android.sunpharmashine.presentationController;

import org.json.JSONObject;

/**
 * One page of a deck, read from its record in the player data: "type" ("html", "video" or "ar"),
 * "pageKey", "fileId", "name", "fileName", "filePath" (under the app's data directory, starting
 * with "/"), "fileVersion" and "fileLanguage".
 */
public class ArPresenter {
    private final JSONObject page;

    public ArPresenter(JSONObject page) {
        this.page = page;
    }

    public String getFileId() {
        return page.optString("fileId");
    }

    public String getFileName() {
        return page.optString("fileName");
    }

    public String getFilePath() {
        return page.optString("filePath");
    }

    /** The deck's zip; the page opened from it is named after it. */
    public String getBasePath() {
        return getFilePath();
    }

    public String getFileVersion() {
        return page.optString("fileVersion");
    }

    public String getFileLanguage() {
        return page.optString("fileLanguage");
    }

    public String getVideoName() {
        return page.optString("name");
    }

    public String getVideoFileName() {
        return getFileName();
    }

    public String getVideoPath() {
        return getFilePath();
    }

    public String getModelPath() {
        return getFilePath();
    }
}
