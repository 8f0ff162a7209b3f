/*
 * Builds a small thumbnail drawable for an image or video file on a background thread and puts it
 * into an ImageView when done. doInBackground picks the decoder from the first part of the MIME
 * type and returns null when nothing can be shown. onPostExecute then leaves the view as it was.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ThumbnailLoadTask extends AsyncTask <FileItem, Void, Drawable> {

    /**
     * Weak references let the context and view be collected while the task runs, and both are
     * checked again before use.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ImageView> imageViewRef;
    ThumbnailLoadTask(Context context, ImageView view) {
        contextRef = new WeakReference<>(context);
        imageViewRef = new WeakReference<>(view);
    }

    @Override
    protected Drawable doInBackground(FileItem ... files) {
        // For "video/mp4" the tag is "video"; any other prefix reaches the default case.
        String mimeTag = files[0].getMimeType().split("/")[0];
        // Taken once: the context may be collected while the task runs, and then no drawable is made.
        Context context = contextRef.get();
        if (mimeTag != null) {
            switch (mimeTag) {
                case "image": {
                    Bitmap bitmap = BitmapFactory.decodeFile(files[0].getPath());
                    // An image that does not decode gives no drawable, so the file icon stays.
                    if (bitmap == null || context == null) return null;
                    // Scales and center-crops the decoded bitmap to 48 by 48 pixels.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 48, 48);
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
                case "video": {
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(files[0].getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    if (bitmap == null || context == null) return null;
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
                default: return null;
            }
        }
        else return null;
    }

    @Override
    protected void onPostExecute(Drawable image) {
        if (contextRef.get() != null && imageViewRef.get() != null) {
            if (image != null) {
                // Padding is removed so the thumbnail fills the view's bounds.
                imageViewRef.get().setPadding(0, 0, 0, 0);
                imageViewRef.get().setColorFilter(null); //clear the color filter before showing the thumbnail
                imageViewRef.get().setImageDrawable(image);
            }
        }
    }
}
