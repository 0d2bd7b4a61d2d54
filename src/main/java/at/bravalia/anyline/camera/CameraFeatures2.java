/*
 * Turns Camera2 characteristics into JSON. getForAllCameras builds an object keyed by camera id,
 * with each value made by describe, which the camera controller also uses for its open camera.
 */
package at.bravalia.anyline.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes cameras through the Camera2 API.
 */
public final class CameraFeatures2 {

    /**
     * Only static helpers; no instances.
     */
    private CameraFeatures2() {
    }

    /**
     * @return one entry per camera id
     */
    public static JSONObject getForAllCameras(Context context) throws CameraAccessException {
        CameraManager manager = context.getSystemService(CameraManager.class);
        Map<String, Object> cameras = new LinkedHashMap<>();
        // Every camera id the manager lists is described, and the LinkedHashMap keeps the order of
        // insertion.
        for (String id : manager.getCameraIdList()) {
            cameras.put(id, describe(manager.getCameraCharacteristics(id)));
        }
        return new JSONObject(cameras);
    }

    static JSONObject describe(CameraCharacteristics characteristics) {
        Map<String, Object> features = new LinkedHashMap<>();
        // Four raw values: facing, sensor orientation, flash availability and hardware level.
        features.put("lensFacing", characteristics.get(CameraCharacteristics.LENS_FACING));
        features.put("sensorOrientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        features.put("flashAvailable", characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        features.put("hardwareLevel", characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        return new JSONObject(features);
    }
}
