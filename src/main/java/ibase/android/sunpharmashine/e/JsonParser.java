package ibase.android.sunpharmashine.e;

import org.json.JSONObject;

public class JsonParser {

    /**
     * Returns the JSONObject that the nested calls build from responseData.
     */
    public static JSONObject parseJson(String responseData) {

        f.a.a.b_2.b_3 xmlResponse = new f.a.a.b_2.b_3(responseData);

        JSONObject responseObject = xmlResponse.a().a();

        return responseObject;//Return JSONObject
    }
}
