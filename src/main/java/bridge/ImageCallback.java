/*
 * Passes a loaded bitmap to the Consumer it wraps; the static onImageLoaded takes the callback as
 * an argument rather than being called on it.
 */
package bridge;

import android.graphics.Bitmap;

import java.util.function.Consumer;

/** Hands a loaded image to its receiver. */
public final class ImageCallback {
    public final Consumer<Bitmap> receiver;

    public ImageCallback(Consumer<Bitmap> receiver) {
        this.receiver = receiver;
    }

    public static void onImageLoaded(ImageCallback callback, Bitmap bitmap) {
        callback.receiver.accept(bitmap);
    }
}
