package dev.ivo.aigateway.ui;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/** QR codes for the device-code screen. */
public final class QrGenerator {

    private QrGenerator() {
    }

    /** {@code text} as a square QR code of {@code size} pixels. */
    public static Bitmap render(String text, int size) throws WriterException {
        return new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size);
    }
}
