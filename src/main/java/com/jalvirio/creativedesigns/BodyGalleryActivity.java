package com.jalvirio.creativedesigns;

import android.graphics.Bitmap;
import android.view.View;

import com.android.objects.MetaDataCategory;
import com.jalvirio.creativedesigns.utils.Logger;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Picks one of the stored body parts; the editor uses it as a file, so the picked image is written
 * as a PNG into the app's files folder and that file's path is returned as "body_parts_path".
 */
public class BodyGalleryActivity extends PickerActivity {

    @Override
    protected List<String> images(MetaDataCategory category) {
        // This is null when the JSON has no "body_parts" key, and the grid is then empty.
        return category.bodyPartsDatas;
    }

    @Override
    protected String resultKey() {
        return "body_parts_path";
    }

    /**
     * The pick is not returned at once. The image is first loaded and saved, and the screen stays
     * open until the write succeeds. A failed load or write returns no result.
     */
    @Override
    protected void onPicked(String path) {
        imageLoader.loadImage(path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The millisecond name makes each pick a new file. Older files are not removed
                // here.
                File file = new File(getFilesDir(), "body_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 100 is ignored.
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    finishWith(file.getAbsolutePath());
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
    }
}
