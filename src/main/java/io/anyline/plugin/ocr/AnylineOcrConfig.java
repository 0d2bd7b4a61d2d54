package io.anyline.plugin.ocr;

/**
 * The settings of an OCR scan.
 */
public class AnylineOcrConfig {
}
