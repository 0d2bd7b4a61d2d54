package io.anyline.plugin.document;

import android.graphics.PointF;

import at.bravalia.anyline.CombinedImageProvider;

import java.util.List;

/**
 * Receives the camera and drawing requests of a document plugin.
 */
public interface DocumentNotifierListener {

    void notifyCamera();

    /**
     * @param shape the document outline in view pixels
     */
    void notifyDrawDocumentFeedback(List<PointF> shape);

    void notifyTakeHighPictureResolution(CombinedImageProvider imageProvider);
}
