// Stand-in for Google Play services vision's BarcodeDetector (play-services-vision is not served
// here, and needs Google's services app to detect anything): only the members RecibirNums calls.
// It decodes the QR code in a frame's bitmap with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector {
    private int formats;

    /** Returns the QR codes found in the frame; an empty array when there is none or no image. */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        // If setBarcodeFormats is never called, formats is 0 and nothing is ever found here, while
        // Play services reads 0 as all formats.
        if (bitmap == null || (formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // This gives at most one code, under key 0; Play services can report several codes in
            // one frame.
            found.put(0, new Barcode(new QRCodeReader().decode(image).getText()));
        } catch (ReaderException e) {
            // no readable QR code in the image
        }
        return found;
    }

    /** The ZXing reader holds no native resources, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {
        private final BarcodeDetector detector = new BarcodeDetector();

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            detector.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return detector;
        }
    }
}
