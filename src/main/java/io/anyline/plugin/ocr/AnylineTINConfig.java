package io.anyline.plugin.ocr;

/**
 * OCR of tyre identification numbers: dark characters on a dark surface.
 */
public class AnylineTINConfig extends AnylineOcrConfig {
}
