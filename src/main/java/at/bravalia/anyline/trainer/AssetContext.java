package at.bravalia.anyline.trainer;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetContext extends TrainerContext {
    /**
     * Defaults to release, so the path built by AssetController always has a stage segment.
     */
    private String stage = "release";
    private String training = "";

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }
    public String getTraining() {
        return training;
    }

    public void setTraining(String training) {
        this.training = training;
    }

    /**
     * The inherited fields with stage and training added; AssetController hands this to
     * AssetService. A JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJSON(){
        JSONObject json = super.toJSONObject();
        try {
            json.put("stage", stage);
            json.put("training", training);
            json.put("testFolderStructure", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
