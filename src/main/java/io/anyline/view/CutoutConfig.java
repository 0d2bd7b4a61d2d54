package io.anyline.view;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Where the cutout sits in the view and how it is drawn. JSON keys: "alignment" (top, top_half,
 * center, bottom_half, bottom), "maxWidthPercent" of the view width, "ratio" (width / height),
 * "offsetX" and "offsetY" in dp, "cornerRadius" and "strokeWidth" in dp, "strokeColor",
 * "outerColor" (#RRGGBB) and "outerAlpha" (0 to 1).
 */
public class CutoutConfig {

    public enum Alignment {
        TOP, TOP_HALF, CENTER, BOTTOM_HALF, BOTTOM
    }

    private Alignment alignment = Alignment.CENTER;
    private double maxWidthPercent = 80;
    private double ratio = 1.5;
    private int offsetXInDp = 0;
    private int offsetYInDp = 0;
    private int cornerRadiusInDp = 4;
    private int strokeWidthInDp = 2;
    private String strokeColor = "#FFFFFF";
    private String outerColor = "#000000";
    private double outerAlpha = 0.3;

    public CutoutConfig() {
    }

    /**
     * A null JSON object keeps every default.
     */
    public CutoutConfig(Context context, JSONObject json) {
        if (json == null) {
            return;
        }
        alignment = Alignment.valueOf(json.optString("alignment", "center").toUpperCase(Locale.ROOT));
        maxWidthPercent = json.optDouble("maxWidthPercent", maxWidthPercent);
        ratio = json.optDouble("ratio", ratio);
        offsetXInDp = json.optInt("offsetX", offsetXInDp);
        offsetYInDp = json.optInt("offsetY", offsetYInDp);
        cornerRadiusInDp = json.optInt("cornerRadius", cornerRadiusInDp);
        strokeWidthInDp = json.optInt("strokeWidth", strokeWidthInDp);
        strokeColor = json.optString("strokeColor", strokeColor);
        outerColor = json.optString("outerColor", outerColor);
        outerAlpha = json.optDouble("outerAlpha", outerAlpha);
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public double getMaxWidthPercent() {
        return maxWidthPercent;
    }

    public double getRatio() {
        return ratio;
    }

    public int getOffsetXInDp() {
        return offsetXInDp;
    }

    public int getOffsetYInDp() {
        return offsetYInDp;
    }

    public int getCornerRadiusInDp() {
        return cornerRadiusInDp;
    }

    public int getStrokeWidthInDp() {
        return strokeWidthInDp;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public String getOuterColor() {
        return outerColor;
    }

    public double getOuterAlpha() {
        return outerAlpha;
    }
}
