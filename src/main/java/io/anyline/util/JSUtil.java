/*
 * JSUtil turns cutout, mask and feedback settings and view rectangles into JSON and wraps them as
 * the text of one script statement for the page. The public methods choose the page function and
 * its arguments. Private helpers build the JSON objects, dividing pixel values by the display
 * density, and call joins the arguments into the final statement text.
 */
package io.anyline.util;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import at.bravalia.anyline.camera.VisualFeedbackConfig;

import io.anyline.view.CutoutConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the script calls that the scan view's page runs. Each is a call of one global function
 * of the page with JSON arguments; positions and sizes are in CSS pixels (view pixels divided by
 * the display density).
 */
public final class JSUtil {

    private JSUtil() {
    }

    public static String setupMask(CutoutConfig cutoutConfig) {
        return call("setupMask", mask(cutoutConfig));
    }

    /**
     * Passing a null rectOnView or feedbackConfig sends JSON null in that field instead of leaving
     * the key out.
     */
    public static String setupConfig(Context context, String id, CutoutConfig cutoutConfig,
                                     VisualFeedbackConfig feedbackConfig, Rect rectOnView) {
        return call("setupConfig", cutout(context, id, cutoutConfig, feedbackConfig, rectOnView));
    }

    /**
     * All cutouts show at once.
     */
    public static String setupParallelConfig(Context context, ArrayList<String> ids, ArrayList<CutoutConfig> cutoutConfigs,
                                             ArrayList<VisualFeedbackConfig> feedbackConfigs, ArrayList<Rect> rectsOnView) {
        return call("setupParallelConfig", cutouts(context, ids, cutoutConfigs, feedbackConfigs, rectsOnView));
    }

    /**
     * One cutout shows at a time, the first one first.
     */
    public static String setupSerialConfig(Context context, ArrayList<String> ids, ArrayList<CutoutConfig> cutoutConfigs,
                                           ArrayList<VisualFeedbackConfig> feedbackConfigs, ArrayList<Rect> rectsOnView) {
        return call("setupSerialConfig", cutouts(context, ids, cutoutConfigs, feedbackConfigs, rectsOnView));
    }

    /**
     * @param show whether the cutout of this id is shown (active)
     */
    public static String updateCutout(String id, boolean show) {
        return call("updateCutout", id, show);
    }

    public static String setupDelayTime(double seconds, String id) {
        return call("setupDelayTime", seconds, id);
    }

    /**
     * Each RectF is converted with its left, top and computed width and height. An empty list
     * gives the call with an empty array.
     */
    public static String updateFeedback(ArrayList<RectF> rectsOnView, Context context, String id) {
        float density = density(context);
        JSONArray rects = new JSONArray();
        for (RectF rect : rectsOnView) {
            rects.put(box(rect.left, rect.top, rect.width(), rect.height(), density));
        }
        return call("updateFeedback", id, rects);
    }

    public static String updateFeedbackShape(List<PointF> pointsOnView, Context context, String id) {
        float density = density(context);
        JSONArray points = new JSONArray();
        for (PointF point : pointsOnView) {
            JSONArray xy = new JSONArray();
            // The cast selects put(Object), which boxes the float and declares no checked
            // exception, unlike the numeric overload.
            xy.put((Object) (point.x / density));
            xy.put((Object) (point.y / density));
            points.put(xy);
        }
        return call("updateFeedbackShape", id, points);
    }

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * With density 2.0, a box at left 300, top 100 with size 400 by 200 view pixels becomes 150,
     * 50, 200 and 100 CSS pixels. LinkedHashMap keeps the keys in insertion order as they are
     * copied into the JSONObject.
     */
    private static JSONObject box(float left, float top, float width, float height, float density) {
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("left", left / density);
        box.put("top", top / density);
        box.put("width", width / density);
        box.put("height", height / density);
        return new JSONObject(box);
    }

    private static JSONObject mask(CutoutConfig config) {
        Map<String, Object> mask = new LinkedHashMap<>();
        mask.put("cornerRadius", config.getCornerRadiusInDp());
        mask.put("strokeWidth", config.getStrokeWidthInDp());
        mask.put("strokeColor", config.getStrokeColor());
        mask.put("outerColor", config.getOuterColor());
        mask.put("outerAlpha", config.getOuterAlpha());
        return new JSONObject(mask);
    }

    private static JSONObject feedback(VisualFeedbackConfig config) {
        Map<String, Object> feedback = new LinkedHashMap<>();
        // The style is sent as the enum constant's name in lower case.
        feedback.put("style", config.getFeedbackStyle().name().toLowerCase());
        feedback.put("strokeColor", config.getStrokeColor());
        feedback.put("fillColor", config.getFillColor());
        feedback.put("strokeWidth", config.getStrokeWidthInDp());
        feedback.put("cornerRadius", config.getCornerRadiusInDp());
        return new JSONObject(feedback);
    }

    /**
     * The density is read only when there is a rect to scale. A null cutoutConfig is not handled
     * here, because mask calls its getters directly.
     */
    private static JSONObject cutout(Context context, String id, CutoutConfig cutoutConfig,
                                     VisualFeedbackConfig feedbackConfig, Rect rect) {
        Map<String, Object> cutout = new LinkedHashMap<>();
        cutout.put("id", id);
        cutout.put("rect", rect == null ? JSONObject.NULL
                : box(rect.left, rect.top, rect.width(), rect.height(), density(context)));
        cutout.put("mask", mask(cutoutConfig));
        cutout.put("feedback", feedbackConfig == null ? JSONObject.NULL : feedback(feedbackConfig));
        return new JSONObject(cutout);
    }

    /**
     * The four lists are read in parallel by index, up to the size of ids. Each of the other lists
     * must hold at least that many entries or get throws IndexOutOfBoundsException, and any extra
     * entries are ignored.
     */
    private static JSONArray cutouts(Context context, ArrayList<String> ids, ArrayList<CutoutConfig> cutoutConfigs,
                                     ArrayList<VisualFeedbackConfig> feedbackConfigs, ArrayList<Rect> rects) {
        JSONArray cutouts = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            cutouts.put(cutout(context, ids.get(i), cutoutConfigs.get(i), feedbackConfigs.get(i), rects.get(i)));
        }
        return cutouts;
    }

    /**
     * JSON quotes and escapes strings, writes numbers and booleans bare, and nests JSON objects
     * and arrays. Stripping the outer brackets leaves a comma-separated argument list:
     * call("updateCutout", "a", true) gives the array text ["a",true] and so
     * updateCutout("a",true);. With no arguments the text "[]" becomes f();.
     */
    private static String call(String function, Object... args) {
        JSONArray list = new JSONArray();
        for (Object arg : args) {
            list.put(arg);
        }
        String json = list.toString();
        return function + "(" + json.substring(1, json.length() - 1) + ");";
    }
}
