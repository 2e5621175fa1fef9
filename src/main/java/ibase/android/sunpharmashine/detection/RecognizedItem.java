package ibase.android.sunpharmashine.detection;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecognizedItem implements Serializable {

    /**
     * The name is the only stored state, and MultiBoxTracker counts items by it.
     */
    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Not stored; only the name is kept.
    public void setLabel(String label) {
    }

    // Not stored; only the name is kept.
    public void setConfidence(float confidence) {
    }
}
