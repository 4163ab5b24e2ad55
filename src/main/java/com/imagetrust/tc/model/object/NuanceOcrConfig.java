package com.imagetrust.tc.model.object;

/**
 * The OCR settings handed to the engine with each recognition.
 */
public class NuanceOcrConfig {
}
