package at.bravalia.anyline.camera;

import org.json.JSONObject;

import java.util.Locale;

/**
 * How what a plugin finds is drawn over the preview. JSON keys: "style" (rect or contour),
 * "strokeColor" and "fillColor" (#RRGGBB or #AARRGGBB), "strokeWidth" and "cornerRadius" in dp.
 */
public class VisualFeedbackConfig {

    public enum FeedbackStyle {
        RECT, CONTOUR
    }

    private FeedbackStyle feedbackStyle = FeedbackStyle.RECT;
    private String strokeColor = "#0099FF";
    private String fillColor = "#330099FF";
    private int strokeWidthInDp = 2;
    private int cornerRadiusInDp = 2;

    public VisualFeedbackConfig() {
    }

    /**
     * @param cornerRadiusInDp the default corner radius, the cutout's
     */
    public VisualFeedbackConfig(JSONObject json, int cornerRadiusInDp) {
        feedbackStyle = FeedbackStyle.valueOf(json.optString("style", "rect").toUpperCase(Locale.ROOT));
        strokeColor = json.optString("strokeColor", strokeColor);
        fillColor = json.optString("fillColor", fillColor);
        strokeWidthInDp = json.optInt("strokeWidth", strokeWidthInDp);
        this.cornerRadiusInDp = json.optInt("cornerRadius", cornerRadiusInDp);
    }

    public FeedbackStyle getFeedbackStyle() {
        return feedbackStyle;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getStrokeWidthInDp() {
        return strokeWidthInDp;
    }

    public int getCornerRadiusInDp() {
        return cornerRadiusInDp;
    }
}
