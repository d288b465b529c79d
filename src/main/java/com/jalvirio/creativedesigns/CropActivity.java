/*
 * Loads the image to crop from a file path and lets CropView choose a rectangle. On apply it cuts
 * that region from the full-resolution bitmap, writes it as a PNG in the app's files folder, and
 * returns the new path together with the original one. A missing path or an undecodable file
 * closes the screen at once with no result set.
 */
package com.jalvirio.creativedesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.jalvirio.creativedesigns.imaging.CropView;
import com.jalvirio.creativedesigns.utils.Logger;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the image file given as "image_path": apply writes the region under the crop rectangle,
 * at the image's own resolution, as crop_<seconds>.png and returns it as "crop_path".
 */
public class CropActivity extends BaseActivity {
    private String imagePath;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        imagePath = getIntent().getStringExtra("image_path");
        // decodeFile returns null for an unreadable or non-image file, which the next check treats
        // like a missing extra.
        bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            finish();
            return;
        }
        cropView = (CropView) findViewById(R.id.crop_view);
        cropView.setBitmap(bitmap);
        findViewById(R.id.img_applay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCrop();
            }
        });
    }

    private void applyCrop() {
        Rect rect = cropView.getCropRect();
        // Dividing the milliseconds by 1000 keeps only whole seconds in the name.
        File file = new File(getFilesDir(), "crop_" + System.currentTimeMillis() / 1000 + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getCropRect is already in bitmap pixels and clipped to the bitmap, so the crop keeps
            // the source resolution rather than the on-screen size.
            Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.error(e);
            // After a write failure the screen stays open with no result set, so apply can be
            // pressed again.
            return;
        }
        // The original path goes back next to the crop's path.
        setResult(RESULT_OK, new Intent().putExtra("crop_path", file.getAbsolutePath()).putExtra("image_path", imagePath));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
