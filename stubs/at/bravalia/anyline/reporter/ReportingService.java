// Stand-in for the reporting service that sends usage data to the vendor: not the real service.
// Nothing is sent anywhere: camera-feature reporting is always asked for, and a report is only
// logged on this device.
package at.bravalia.anyline.reporter;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class ReportingService {

    private static ReportingService instance;

    private ReportingService() {
    }

    public static synchronized ReportingService getInstance(Context context) {
        if (instance == null) {
            instance = new ReportingService();
        }
        return instance;
    }

    public boolean isCameraFeatureReportingRequired() {
        return true;
    }

    public void reportCameraFeatures(JSONObject cameraFeatures) {
        Log.i(ReportingService.class.getSimpleName(), "camera features, not sent: " + cameraFeatures);
    }
}
