// Stand-in for the reporting service that sends usage data to the vendor: not the real service.
// Nothing is sent anywhere: reporting is never required, and a report is only logged.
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
        return false;
    }

    public void reportCameraFeatures(JSONObject cameraFeatures) {
        Log.d(ReportingService.class.getSimpleName(), "not reported: " + cameraFeatures);
    }
}
