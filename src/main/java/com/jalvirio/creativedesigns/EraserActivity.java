/*
 * Runs a photo-eraser screen: it loads the image named by the "crop_path" extra, puts it in an
 * EraseView with a green-tinted copy below it, and returns the edited PNG path to the caller. Mode
 * buttons switch the erase view between modes 101, 102, 103 and 0 (zoom) and show the matching
 * slider panel. Sliders write offset, radius and threshold back to the erase view. Undo and redo
 * run from short threads. Applying saves the final bitmap off the UI thread and finishes with the
 * saved path. Several handlers read eraseView and overlayView, which exist only once the image has
 * loaded.
 */
package com.jalvirio.creativedesigns;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.multitouch.MultiTouchListener;
import com.android.progressview.ProgressView;
import com.jalvirio.creativedesigns.analytics.Analytics;
import com.jalvirio.creativedesigns.utils.AppConstants;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.Logger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jalvirio.creativedesigns.imaging.BitmapUtils;
import com.jalvirio.creativedesigns.imaging.EraseView;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen state is kept in fields shared by the anonymous listeners below. Those listeners are
 * wired to views in initViews, and setupEraseView replaces the erase views each time an image
 * loads.
 */
public class EraserActivity extends BaseActivity {

    // xml variables
    private RelativeLayout mainLayout;
    /**
     * Container around mainLayout. Its layout params are read and set again whenever the erase
     * views are rebuilt.
     */
    private FrameLayout parentLayout;

    /**
     * The first two sliders sit in thresholdLayout and the last two in offsetLayout. Every offset
     * slider maps to the view offset as progress minus 300, so the two offset sliders drive one
     * shared value.
     */
    private SeekBar offsetThresholdSeek, thresholdSeek, restoreOffsetSeek, restoreRadiusSeek;
    /**
     * undoButton and redoButton start disabled and are enabled only through the erase view's
     * undo/redo callbacks.
     */
    private LinearLayout thresholdLayout, offsetLayout, undoButton, redoButton, settingsButton;
    private ImageView closeThresholdButton, closeOffsetButton;
    private TextView undoText, redoText;

    // erase view variable
    private EraseView eraseView;
    /**
     * A second EraseView holding the green-tinted copy of the image. It sits below eraseView and
     * is shown only in mode 102.
     */
    private EraseView overlayView;

    /**
     * Created lazily by setProgressVisible and reused for both image loading and saving.
     */
    private ProgressView progressView;

    ImageLoader imageLoader;
    /**
     * imagePath is optional and only echoed back in the result; cropPath is the image actually
     * edited.
     */
    private String logTag = getClass().getSimpleName(), imagePath, cropPath;

    /**
     * Set on the background save thread just before saveErasedImage reads it, so each apply writes
     * a new file.
     */
    File outputFile;

    // seekbar listeners
    SeekBar.OnSeekBarChangeListener offsetThresholdListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Maps slider progress to a signed offset, e.g. progress 500 gives offset 200 and
            // progress 0 gives -300. setProgress from code also lands here whenever the value
            // changes.
            eraseView.setOffsetErase(progress - 300);
            eraseView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener restoreOffsetListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Writes the same offset as offsetThresholdListener, so manual, restore and auto modes
            // share one offset.
            eraseView.setOffsetErase(progress - 300);
            eraseView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener restoreRadiusListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Radius is progress plus 10, e.g. progress 20 gives radius 30; the manual and restore
            // handlers invert this with getRadiusErase() - 10.
            eraseView.setRadius(progress + 10);
            eraseView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener thresholdListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Threshold is applied only when a drag ends, not at each step. The setProgress call
            // in the auto handler therefore shows the current value without writing it back.
            eraseView.setThreshold(seekBar.getProgress() + 10);
        }
    };

    // onclick listeners
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing until an image has loaded and eraseView exists.
            if (eraseView != null) {
                try {
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... urls) {
                            return saveImage(urls);
                        }

                        protected String saveImage(String... urls) {
                            String erasedPath = null;
                            try {
                                // The name uses whole seconds, e.g. 12345678 ms gives
                                // "erased_12345.png" in the app's private files directory. Two
                                // applies within the same second reuse one name.
                                outputFile = new File(getFilesDir(), "erased_" + System.currentTimeMillis() / 1000 + ".png");
                                erasedPath = saveErasedImage();
                            } catch (Exception e) {
                                Logger.report(getActivity(), "erased_", e);
                            }
                            // Stays null when saving throws or saveErasedImage returns null.
                            // handleResult then only hides the progress view and the screen stays
                            // open.
                            return erasedPath;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            handleResult(result);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            setProgressVisible(true);
                        }

                        protected void handleResult(String result) {
                            super.onPostExecute(result);
                            setProgressVisible(false);
                            // Only a non-empty path finishes the activity.
                            if (result != null && result.length() != 0) {
                                finishWithResult(result);
                            }
                        }

                    }.execute();

                } catch (Exception e) {
                    Logger.report(getActivity(), "erased_", e);
                }
            }
        }
    };

    View.OnClickListener closeThresholdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the threshold panel only when the click came from its own close button.
            if (view == closeThresholdButton) {
                if (thresholdLayout.getVisibility() == View.VISIBLE) {
                    thresholdLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    View.OnClickListener closeOffsetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == closeOffsetButton) {
                if (offsetLayout.getVisibility() == View.VISIBLE) {
                    offsetLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Undo first closes any open slider panel so it cannot cover the dialog.
            if (thresholdLayout.getVisibility() == View.VISIBLE) {
                thresholdLayout.setVisibility(View.GONE);
            }
            if (offsetLayout.getVisibility() == View.VISIBLE) {
                offsetLayout.setVisibility(View.GONE);
            }
            if (eraseView != null) {

                // The indeterminate, non-cancelable dialog blocks input until the undo thread
                // dismisses it.
                ProgressDialog ringProgressDialog = ProgressDialog.show(AppUtils.toActivity(getActivity()), "", getString(R.string.btn_manual_undo) + "...", true);
                ringProgressDialog.setCancelable(false);

                // A fresh thread is started per click; UndoTask posts the actual undo back to the
                // UI thread.
                new Thread(new UndoTask(ringProgressDialog)).start();

            }
        }
    };

    View.OnClickListener redoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (thresholdLayout.getVisibility() == View.VISIBLE) {
                thresholdLayout.setVisibility(View.GONE);
            }
            if (offsetLayout.getVisibility() == View.VISIBLE) {
                offsetLayout.setVisibility(View.GONE);
            }
            if (eraseView != null) {
                ProgressDialog ringProgressDialog = ProgressDialog.show(AppUtils.toActivity(getActivity()), "", getString(R.string.btn_manual_redo) + "...", true);
                ringProgressDialog.setCancelable(false);

                new Thread(new RedoTask(ringProgressDialog)).start();
            }
        }
    };

    View.OnClickListener manualEraseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (offsetLayout.getVisibility() == View.GONE) {
                offsetLayout.setVisibility(View.VISIBLE);
            }
            if (thresholdLayout.getVisibility() == View.VISIBLE) {
                thresholdLayout.setVisibility(View.GONE);
            }
            if (eraseView != null) {
                // Sets the sliders from the view's current values using the inverse of the
                // listener mappings. Offset 200 gives progress 500 and radius 30 gives progress
                // 20, so the listeners write the same values back.
                restoreOffsetSeek.setProgress(eraseView.getOffsetErase() + 300);
                restoreRadiusSeek.setProgress(eraseView.getRadiusErase() - 10);
                // The tinted copy is hidden outside mode 102.
                if (overlayView.getVisibility() == View.VISIBLE) {
                    overlayView.setVisibility(View.GONE);
                }
                eraseView.setErasing(true);
                // Drops the touch listener that zoom mode installs on mainLayout.
                mainLayout.setOnTouchListener(null);
                // manual erase mode
                eraseView.setEraseMode(101);
                eraseView.invalidate();

            }
        }
    };

    View.OnClickListener autoEraseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (offsetLayout.getVisibility() == View.VISIBLE) {
                offsetLayout.setVisibility(View.GONE);
            }
            if (thresholdLayout.getVisibility() == View.GONE) {
                thresholdLayout.setVisibility(View.VISIBLE);
            }
            if (eraseView != null) {
                // Auto mode uses the same offset mapping plus threshold minus 10 for
                // thresholdSeek.
                offsetThresholdSeek.setProgress(eraseView.getOffsetErase() + 300);
                thresholdSeek.setProgress(eraseView.getThreshold() - 10);

                if (overlayView.getVisibility() == View.VISIBLE) {
                    overlayView.setVisibility(View.GONE);
                }

                eraseView.setErasing(true);
                mainLayout.setOnTouchListener(null);
                // auto erase mode
                eraseView.setEraseMode(103);
                eraseView.invalidate();
            }
        }
    };

    View.OnClickListener restoreEraseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (offsetLayout.getVisibility() == View.GONE) {
                offsetLayout.setVisibility(View.VISIBLE);
            }
            if (thresholdLayout.getVisibility() == View.VISIBLE) {
                thresholdLayout.setVisibility(View.GONE);
            }
            if (eraseView != null) {
                restoreOffsetSeek.setProgress(eraseView.getOffsetErase() + 300);
                restoreRadiusSeek.setProgress(eraseView.getRadiusErase() - 10);
                // Restore mode shows the tinted copy beneath the erase view.
                if (overlayView.getVisibility() == View.GONE) {
                    overlayView.setVisibility(View.VISIBLE);
                }
                eraseView.setErasing(true);
                mainLayout.setOnTouchListener(null);
                // restore mode
                eraseView.setEraseMode(102);
                eraseView.invalidate();

            }
        }
    };

    View.OnClickListener zoomEraseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (offsetLayout.getVisibility() == View.VISIBLE) {
                offsetLayout.setVisibility(View.GONE);
            }
            if (thresholdLayout.getVisibility() == View.VISIBLE) {
                thresholdLayout.setVisibility(View.GONE);
            }
            if (eraseView != null) {

                eraseView.setErasing(false);

                // A new MultiTouchListener is attached on every zoom click, and erasing is turned
                // off for this mode.
                MultiTouchListener touchListener = new MultiTouchListener(null);
                mainLayout.setOnTouchListener(touchListener);
                if (overlayView.getVisibility() == View.VISIBLE) {
                    overlayView.setVisibility(View.GONE);
                }
                // Passes mainLayout's current horizontal scale to the erase view.
                eraseView.setZoom(mainLayout.getScaleX());
                eraseView.setEraseMode(0);
                eraseView.invalidate();
            }
        }
    };

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (settingsButton != null && eraseView != null) {
                // Toggles the panel that belongs to the current mode and closes the other. In mode
                // 0 or any other value the button does nothing.
                if (eraseView.getEraseMode() == 101) {

                    if (offsetLayout.getVisibility() == View.VISIBLE) {
                        offsetLayout.setVisibility(View.GONE);
                    } else {
                        offsetLayout.setVisibility(View.VISIBLE);
                    }
                    if (thresholdLayout.getVisibility() == View.VISIBLE) {
                        thresholdLayout.setVisibility(View.GONE);
                    }

                } else if (eraseView.getEraseMode() == 102) {

                    if (offsetLayout.getVisibility() == View.VISIBLE) {
                        offsetLayout.setVisibility(View.GONE);
                    } else {
                        offsetLayout.setVisibility(View.VISIBLE);
                    }
                    if (thresholdLayout.getVisibility() == View.VISIBLE) {
                        thresholdLayout.setVisibility(View.GONE);
                    }

                } else if (eraseView.getEraseMode() == 103) {

                    if (thresholdLayout.getVisibility() == View.VISIBLE) {
                        thresholdLayout.setVisibility(View.GONE);
                    } else {
                        thresholdLayout.setVisibility(View.VISIBLE);
                    }
                    if (offsetLayout.getVisibility() == View.VISIBLE) {
                        offsetLayout.setVisibility(View.GONE);
                    }

                }

            }
        }
    };

    // activity override methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a "crop_path" extra the activity finishes at once, and no views, loader,
        // analytics or ads are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // read image source path from extras
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing "image_path" leaves imagePath null, which is then returned as-is in the
            // result.
            if (getIntent().getExtras().containsKey("image_path")) {
                imagePath = getIntent().getExtras().getString("image_path");
                Logger.debug(logTag, "image_path::" + imagePath);
            }
        }

        // read cropped image path from extras
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("crop_path")) {
            cropPath = getIntent().getExtras().getString("crop_path");
            Logger.debug(logTag, "crop_path::" + cropPath);

            Analytics.trackScreen(getActivity(), "Eraser");

            // init image loader
            initImageLoader();

            // init views
            initViews();

            // Ads load only when the network check passes.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadBannerAd();
                loadInterstitialAd();
            }

        } else {
            finish();
        }

    }

    // private methods
    private void initImageLoader() {
        try {
            // Universal Image Loader returns one shared instance; any failure is logged and leaves
            // imageLoader null.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void initViews() {

        // initialization
        mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        parentLayout = (FrameLayout) findViewById(R.id.main_rel_parent);

        // seekbar of threshold, hidden at start
        thresholdLayout = (LinearLayout) findViewById(R.id.lay_threshold_seek);
        thresholdLayout.setVisibility(View.GONE);
        closeThresholdButton = (ImageView) findViewById(R.id.img_close_threshold_seek);
        closeThresholdButton.setOnClickListener(closeThresholdClickListener);

        // seekbars of radius and offset, hidden at start
        offsetLayout = (LinearLayout) findViewById(R.id.lay_offset_seek);
        offsetLayout.setVisibility(View.GONE);
        closeOffsetButton = (ImageView) findViewById(R.id.img_close_offset_seek);
        closeOffsetButton.setOnClickListener(closeOffsetClickListener);
        restoreOffsetSeek = (SeekBar) findViewById(R.id.seek_bar_offset_restore);
        restoreOffsetSeek.setOnSeekBarChangeListener(restoreOffsetListener);
        restoreRadiusSeek = (SeekBar) findViewById(R.id.seek_bar_radius_restore);
        restoreRadiusSeek.setOnSeekBarChangeListener(restoreRadiusListener);
        offsetThresholdSeek = (SeekBar) findViewById(R.id.seek_bar_offset_threshold);
        offsetThresholdSeek.setOnSeekBarChangeListener(offsetThresholdListener);
        thresholdSeek = (SeekBar) findViewById(R.id.seek_bar_threshold);
        thresholdSeek.setOnSeekBarChangeListener(thresholdListener);

        // apply button
        ImageView doneButton = (ImageView) findViewById(R.id.img_applay);
        doneButton.setOnClickListener(applyClickListener);

        // click listeners for events
        LinearLayout mainManualErase = (LinearLayout) findViewById(R.id.lay_main_manual_erase);
        mainManualErase.setOnClickListener(manualEraseClickListener);
        LinearLayout mainAutoErase = (LinearLayout) findViewById(R.id.lay_main_auto_erase);
        mainAutoErase.setOnClickListener(autoEraseClickListener);
        LinearLayout mainRestoreEraser = (LinearLayout) findViewById(R.id.lay_main_restore_eraser);
        mainRestoreEraser.setOnClickListener(restoreEraseClickListener);
        LinearLayout mainZoomEraser = (LinearLayout) findViewById(R.id.lay_main_zoom_eraser);
        mainZoomEraser.setOnClickListener(zoomEraseClickListener);
        settingsButton = (LinearLayout) findViewById(R.id.lay_main_setting_eraser);
        settingsButton.setOnClickListener(settingClickListener);

        // undo redo views
        undoButton = (LinearLayout) findViewById(R.id.lay_main_undo_eraser);
        undoButton.setOnClickListener(undoClickListener);
        redoButton = (LinearLayout) findViewById(R.id.lay_main_redo_eraser);
        redoButton.setOnClickListener(redoClickListener);
        undoText = (TextView) findViewById(R.id.btn_undo_erase);
        redoText = (TextView) findViewById(R.id.btn_redo_erase);

        // initially disable undo and redo buttons
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        // show image after views setup
        try {

            // Web URLs go to the loader unchanged, and any other value gets a file scheme prefix.
            // A null cropPath throws here and is caught, so no image loads.
            if (cropPath.startsWith("https://") || cropPath.startsWith("http://")) {
                loadImage(cropPath);
            } else {
                String file_path = "file:///" + cropPath;
                loadImage(file_path);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Loads asynchronously without a target view; the decoded bitmap arrives in onLoadingComplete,
     * and failure or cancel only hides the progress view.
     */
    private void loadImage(String file_path) {
        Logger.debug(logTag, "file_path:" + file_path);

        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");
                // Hidden again by each of the three terminal callbacks.
                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");

                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {

                Logger.debug(logTag, "Image Loaded");
                setProgressVisible(false);

                // Setup is posted to mainLayout's queue so it runs on the UI thread. By then
                // mainLayout has normally been laid out, so its width and height give a real
                // scaling target rather than zero.
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        setupEraseView(bitmap);
                    }
                });

            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                setProgressVisible(false);
            }
        });

    }

    private void setProgressVisible(boolean show) {

        try {
            if (show) {
                // Built once and reused by later show and hide calls.
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.setVisible(true);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            // Any failure while showing or hiding is only logged and never reaches the caller.
            try {
                Logger.error(e);
            } catch (Exception e1) {
                Logger.error(e1);
            }
        }
    }

    private String saveErasedImage() {
        // Runs on the AsyncTask background thread.
        Bitmap erasedBitmap = eraseView.getFinalBitmap();
        // If the file cannot be written, no path is returned and the caller stays open.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            erasedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // This absolute path is both the cache key removed below and the value returned to the
        // caller.
        String file_path = outputFile.getAbsolutePath();

        // reindex image to imageloader
        try {
            AppUtils.scanFile(getActivity(), outputFile);
            Logger.debug(logTag, "crop_path:" + file_path);
            // Removes cached entries stored under this exact path, so a later load of the same
            // path decodes the new file.
            MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures in scanning or cache removal are only printed; the saved path is still
        // returned.
        return file_path;
    }

    // Override methods
    @Override
    public void onBackPressed() {
        // Marks the result as cancelled before the base class handles the back press.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // event handle methods
    private void setupEraseView(Bitmap bitmap) {

        // A null bitmap leaves the screen unchanged.
        if (bitmap != null) {

            try {
                // The image is scaled to the laid-out container size. A failure leaves the
                // previous views in place.
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, mainLayout.getWidth(), mainLayout.getHeight());
                if (scaledBitmap != null) {

                    // init the main erase view
                    eraseView = new EraseView(EraserActivity.this);
                    overlayView = new EraseView(EraserActivity.this);

                    eraseView.setImageBitmap(scaledBitmap);
                    overlayView.setImageBitmap(createOverlay(scaledBitmap));
                    eraseView.setErasing(false);
                    eraseView.setEraseMode(0);
                    eraseView.invalidate();

                    // init seekbar progress values
                    restoreOffsetSeek.setProgress(500);
                    restoreRadiusSeek.setProgress(20);

                    // remove old views
                    FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();
                    mainLayout.removeAllViews();
                    // Zoom mode works on mainLayout's scale, so a new image starts unscaled.
                    mainLayout.setScaleX(1);
                    mainLayout.setScaleY(1);

                    // add overlay and erase view
                    mainLayout.addView(overlayView);
                    mainLayout.addView(eraseView);
                    parentLayout.setLayoutParams(parentParams);

                    // set default mode to manual erase mode
                    overlayView.setEraseMode(101);
                    overlayView.setErasing(false);

                    eraseView.invalidate();

                    // Starts hidden, and only the restore handler shows it.
                    overlayView.setVisibility(View.GONE);

                    // update undo redo buttons state
                    eraseView.setUndoRedoListener(new EraseView.UndoRedoListener() {
                        @Override
                        public void onUndoStateChanged(boolean canUndo) {

                            if (!canUndo) {
                                setUndoRedoState(undoButton, undoText, R.drawable.ic_erase_undo, false);
                            } else {
                                setUndoRedoState(undoButton, undoText, R.drawable.ic_erase_undo_active, true);
                            }
                        }

                        @Override
                        public void onRedoStateChanged(boolean canRedo) {

                            if (!canRedo) {
                                setUndoRedoState(redoButton, redoText, R.drawable.ic_erase_redo, false);
                            } else {
                                setUndoRedoState(redoButton, redoText, R.drawable.ic_erase_redo_active, true);
                            }
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void setUndoRedoState(LinearLayout button, TextView textView, int imageResId, boolean enable){
        // Marshals the change to the UI thread; if already on it, the update runs immediately.
        runOnUiThread(new ButtonStateUpdater(button,textView,imageResId,enable));
    }

    public Bitmap createOverlay(Bitmap source) {
        // Copies the source at the same size and config, then tints the copy; the source is not
        // changed.
        Bitmap overlay = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(overlay);
        Paint paint = new Paint();

        paint.setColor(Color.GREEN);
        // Alpha 80 out of 255 gives a green wash of about 31% over the image.
        paint.setAlpha(80);
        canvas.drawBitmap(source, 0, 0, null);
        // drawPaint fills the whole canvas with the translucent green.
        canvas.drawPaint(paint);

        return overlay;
    }

    private void finishWithResult(String erasedPath) {
        // When the base class's canFinish check fails, the screen stays open and the fallback
        // image is loaded into new erase views instead of returning.
        if (!canFinish()) {
            loadImage(AppConstants.FALLBACK_IMAGE_PATH);
        } else {
            try {
                Intent intent = new Intent();
                // "image_path" echoes the incoming extra, and "erase_path" is the newly saved PNG.
                intent.putExtra("image_path", imagePath);
                intent.putExtra("erase_path", erasedPath);
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Runs on a plain thread so the dialog can stay up while the undo is posted to the UI thread.
     */
    private class UndoTask implements Runnable {

        ProgressDialog ringProgressDialog;

        UndoTask(ProgressDialog ringProgressDialog) {
            this.ringProgressDialog = ringProgressDialog;
        }

        @Override
        public void run() {
            try {
                // eraseView is touched only on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        eraseView.undo();
                    }
                });
                // Keeps the dialog up for a fixed second instead of waiting for the posted undo to
                // finish.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even if the sleep is interrupted, so the non-cancelable dialog always closes.
            ringProgressDialog.dismiss();
        }
    }

    /**
     * Same flow as UndoTask but calls redo.
     */
    private class RedoTask implements Runnable {

        ProgressDialog ringProgressDialog;

        RedoTask(ProgressDialog ringProgressDialog) {
            this.ringProgressDialog = ringProgressDialog;
        }

        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        eraseView.redo();
                    }
                });
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ringProgressDialog.dismiss();
        }
    }

    /**
     * Captures the values in final fields so the update can be posted to the UI thread.
     */
    private class ButtonStateUpdater implements Runnable{

        final  boolean enable;
        final TextView textView;
        final LinearLayout button;
        final int imageResId;

        ButtonStateUpdater(LinearLayout button,TextView textView, int imageResId, boolean enable){
            this.textView = textView;
            this.button = button;
            this.enable = enable;
            this.imageResId = imageResId;
        }

        @Override
        public void run() {
            // Puts the icon in the top slot and clears the other three with 0.
            textView.setCompoundDrawablesWithIntrinsicBounds(0,imageResId,0,0);
            button.setEnabled(enable);
        }
    }
}
