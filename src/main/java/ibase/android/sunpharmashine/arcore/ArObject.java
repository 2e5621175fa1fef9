/*
 * Immutable holder for one AR object entry: the constructor keeps the model file name, an id, a
 * JSON array and a source string, and the getters return them.
 */
package ibase.android.sunpharmashine.arcore;

import org.json.JSONArray;

public class ArObject {

    private String id,source,fileName;
    private JSONArray objectArray;

    /**
     * modelName is stored as fileName and returned by getFileName.
     */
    public ArObject(String modelName,String id, JSONArray objectArray,String pageKey,String type,String source){
        fileName=modelName;
        this.objectArray=objectArray;
        this.source=source;
        this.id=id;
    }

    public String getId()
    {
        return id;
    }

    public JSONArray getObjectArray()
    {
        return  objectArray;
    }
    public String getFileName()
    {
        return  fileName;
    }
    public String getSource()
    {
        return  source;
    }
}
