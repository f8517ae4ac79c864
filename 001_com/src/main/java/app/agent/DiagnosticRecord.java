/*
 * Serializes a diagnostic record as a four-element JSON array whose positions are fixed: name,
 * code, detail, tag.
 */
package app.agent;

import org.json.JSONArray;

import model.JsonModel;

public class DiagnosticRecord extends JsonModel {

    public String name;
    public int code;
    public String detail;
    public String tag;

    @Override
    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        // Null strings are written as the text null, so each array keeps all four entries.
        jsonArray.put(NullSafe.orNullString(name));
        JsonLogHelper.putInt(code, jsonArray);
        jsonArray.put(NullSafe.orNullString(detail));
        jsonArray.put(NullSafe.orNullString(tag));
        return jsonArray;
    }
}
