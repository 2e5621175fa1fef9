/*
 * Converts an XML response string into an org.json JSONObject through the XmlToJson builder.
 */
package ibase.android.sunpharmashine;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import org.json.JSONObject;

public class JsonParser {

    public static JSONObject parseJson(String responseData) {

        XmlToJson.Builder xmlResponse = new XmlToJson.Builder(responseData);

        JSONObject responseObject = xmlResponse.build().toJson();

        return responseObject;//Return JSONObject
    }
}
