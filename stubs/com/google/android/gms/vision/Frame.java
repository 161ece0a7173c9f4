// Stand-in for Google Play services vision's Frame (play-services-vision is not served here):
// only the members RecibirNums calls. It holds the bitmap that a detector reads.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * Without setBitmap the bitmap stays null here; Play services' build throws
         * IllegalStateException.
         */
        public Frame build() {
            return frame;
        }
    }
}
