/*
 * Stand-in for the device's camera and ML Kit decoder (not the app's code): under Robolectric no
 * camera frame comes, so this hands StockBarcodeScannerActivity's analyzer callback the code a
 * user would hold in front of the camera, as BarcodeAnalyzer does once ML Kit decodes a frame.
 */
package com.solbevan.stub

import com.solbevan.mobile.StockBarcodeScannerActivity

object ScannerStandIn {
    /** The scanner "sees" [code]: it finishes with it as its result. */
    fun scan(scanner: StockBarcodeScannerActivity, code: String) = scanner.onBarcodeDetected(code)
}
