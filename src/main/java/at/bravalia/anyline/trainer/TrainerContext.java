/*
 * Holds the API key and project id sent to the backend, filled from defaults, setters or a JSON
 * object, and turns them back into JSON for requests.
 */
package at.bravalia.anyline.trainer;

import at.bravalia.anyline.util.VersionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainerContext {
    private String apiKey = "unknown";
    private String projectId = "unknown";
    private String anylineVersion = VersionUtil.getAnylineVersion();
    public TrainerContext(){
    }
    /**
     * Only apiKey and projectID are read; a missing key keeps the value "unknown", and
     * anylineVersion always comes from VersionUtil.
     */
    public TrainerContext(org.json.JSONObject json) throws JSONException {
        if(json.has("apiKey"))
            apiKey = json.getString("apiKey");
        if(json.has("projectID"))
            projectId = json.getString("projectID");
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // A JSONException is printed and the partly filled object is still returned.
        try {
            json.put("apiKey", apiKey);
            json.put("projectID", projectId);
            json.put("anylineVersion", anylineVersion);
            json.put("testFolderStructure",true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
