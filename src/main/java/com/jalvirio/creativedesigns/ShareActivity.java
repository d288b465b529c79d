/*
 * Shows one image file, given by path in the "image_path" extra, in a zoomable view, and offers a
 * floating menu to save it, share it to a chosen app or the system chooser, or hand it to a "set
 * as" chooser. onCreate reads the path and finishes at once if it is absent; otherwise setupViews
 * wires the menu and loads the file through Universal Image Loader, with a progress view shown
 * while loading. Every share path checks the network first and then starts an external activity
 * with REQUEST_CODE_EXTERNAL_APP, and onActivityResult tidies up when it returns. The caller gets
 * RESULT_OK for save or after any share option, or RESULT_CANCELED with the path when the user
 * discards. The optionChosen flag, set by the menu and read by onBackPressed, decides which of
 * these the back key produces.
 */
package com.jalvirio.creativedesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.fabmenu.OptionsFabLayout;
import com.android.progressview.ProgressView;
import com.jalvirio.creativedesigns.utils.AppConstants;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.CaptionFormatter;
import com.jalvirio.creativedesigns.utils.Logger;
import com.jalvirio.creativedesigns.analytics.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jalvirio.creativedesigns.dialogs.DialogManager;
import com.jalvirio.creativedesigns.imaging.ImageViewAttacher;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;

/**
 * getActivity, launchForResult, loadBannerAd and loadInterstitialAd are not defined here, so they
 * come from BaseActivity or its ancestors.
 */
public class ShareActivity extends BaseActivity {
    //region Global Variables
    private String logTag = this.getClass().getSimpleName();
    private String imagePath;
    private ImageView imageView;
    private ImageViewAttacher zoomAttacher;
    private OptionsFabLayout optionsFab;
    /**
     * Held so dismissAlertDialog can close an earlier save dialog before showSaveDialog builds a
     * new one.
     */
    private AlertDialog alertDialog;
    /**
     * Stays null if getInstance throws, in which case loadImage fails inside the try block in
     * setupViews and no image is shown.
     */
    ImageLoader imageLoader;
    /**
     * Created lazily on the first toggleProgress(true) and reused for later loads.
     */
    private ProgressView progressView;
    private DialogManager dialogHelper = new DialogManager();
    /**
     * Set to true by the share and "set as" menu items but not by cancel or save; once true, the
     * back key returns RESULT_OK instead of asking to save.
     */
    boolean optionChosen = false;
    //endregion

    //region Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Transparent window background and a full-size layout so the activity covers the screen
        // behind its own layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // All three checks are needed because a launch without extras, or with extras but no
        // "image_path" key, leaves nothing to show.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_path")) {
            this.imagePath = getIntent().getExtras().getString("image_path");

            Logger.debug(logTag, "image_path::" + this.imagePath);

            Analytics.trackScreen(this.getActivity(), "Share");

            this.initImageLoader();

            this.setupViews();

            // Ads are requested only with a connection; onActivityResult reloads the banner later
            // without this check.
            if (AppUtils.isNetworkAvailable(this.getActivity())) {
                this.loadBannerAd();
                this.loadInterstitialAd();
            }
        } else {
            // Finishing without setResult leaves the default RESULT_CANCELED with no data for the
            // caller.
            this.finish();
        }
    }

    private void initImageLoader() {
        try {
            this.imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void setupViews() {
        this.imageView = (ImageView) this.findViewById(R.id.shareImageView);
        // The attacher is created before loadImage so it exists by the time showBitmap calls
        // update and resetDisplay on it.
        this.zoomAttacher = new ImageViewAttacher(this.imageView);
        this.zoomAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        this.optionsFab = (OptionsFabLayout) this.findViewById(R.id.fab_options);

        // Seven entries, all the same green resource.
        this.optionsFab.setMiniFabsColors(
                R.color.green_fab,
                R.color.green_fab,
                R.color.green_fab,
                R.color.green_fab,
                R.color.green_fab,
                R.color.green_fab,
                R.color.green_fab);

        //Set Listeners:
        this.optionsFab.setMainFabOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main button only closes an open menu here; it never opens one in this
                // listener.
                if (optionsFab.isOptionsMenuOpen()) {
                    optionsFab.closeOptionsMenu();
                }
            }
        });

        //Set Mini FABs menu listener:
        this.optionsFab.setMiniFabSelectedListener(new OptionsFabLayout.OnMiniFabSelectedListener() {
            @Override
            public void onMiniFabSelected(MenuItem fabItem) {
                // Each case closes the menu first if it is open, so the menu does not stay over
                // the screen after a choice.
                switch (fabItem.getItemId()) {
                    case R.id.img_cancel:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }
                        break;

                    // Save finishes with RESULT_OK directly and leaves optionChosen untouched,
                    // since the activity is closing anyway.
                    case R.id.img_save:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }

                        setResult(Activity.RESULT_OK);
                        finish();
                        break;

                    // optionChosen is set before the install check, so even when Instagram is
                    // missing and only a toast appears, a later back press returns RESULT_OK
                    // without the save dialog.
                    case R.id.lay_share_instagram:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }
                        optionChosen = true;

                        if (AppUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
                            shareInstagram(imagePath);
                        } else {
                            dialogHelper.showToast(getActivity(), getString(R.string.msg_install_application_first));
                        }
                        break;

                    case R.id.lay_share_facebook:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }
                        optionChosen = true;

                        if (AppUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
                            shareFacebook(imagePath);
                        } else {
                            dialogHelper.showToast(getActivity(), getString(R.string.msg_install_application_first));
                        }
                        break;

                    case R.id.lay_share_whatup:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }
                        optionChosen = true;

                        if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                            shareWhatsApp(imagePath);
                        } else {
                            dialogHelper.showToast(getActivity(), getString(R.string.msg_install_application_first));
                        }
                        break;

                    // No install check here, because shareImage goes through the system chooser
                    // rather than a fixed package.
                    case R.id.lay_share_other:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }
                        optionChosen = true;

                        shareImage(imagePath);
                        break;

                    case R.id.lay_set_image_as:
                        if (optionsFab.isOptionsMenuOpen()) {
                            optionsFab.closeOptionsMenu();
                        }
                        optionChosen = true;

                        setImageAs(imagePath);
                        break;
                }
            }
        });

        try {
            this.loadImage("file:///" + this.imagePath);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Example: open, then back at once, shows the dialog; open, tap Facebook, return, then back,
     * finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (optionChosen) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showSaveDialog();
        }
    }

    /**
     * Runs when an app started with launchForResult returns; the progress view and the helper's
     * dialog are cleared for any request code, and the result code and data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            toggleProgress(false);
            dialogHelper.dismissDialog();
        } catch (Exception e) {
            Logger.warn(e);
        }

        // REQUEST_CODE_EXTERNAL_APP is the only code used by the launches in this class, so in
        // practice every return reloads the banner.
        if (requestCode == AppConstants.REQUEST_CODE_EXTERNAL_APP) {
            this.loadBannerAd();
        }
    }
    //endregion

    //region Private Methods
    private void dismissAlertDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    /**
     * Public and also reached from onBackPressed; any failure while building or showing the dialog
     * is logged and leaves the activity open.
     */
    public void showSaveDialog() {
        try {
            this.dismissAlertDialog();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            dialogBuilder.setTitle(R.string.save_changes);
            dialogBuilder.setMessage(R.string.msg_image_save);
            // Cancelable, so back or a tap outside just closes the dialog and keeps the activity
            // open.
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch (Exception exp) {
                        Logger.error(exp);
                    }
                }
            });

            // Discard hands the path back in the result intent with RESULT_CANCELED, unlike the
            // finish in onCreate, which sends no data.
            dialogBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        Intent intent = new Intent();
                        intent.putExtra("image_path", imagePath);

                        setResult(Activity.RESULT_CANCELED, intent);

                        getActivity().finish();
                    } catch (Exception exp) {
                        Logger.error(exp);
                    }
                }
            });

            this.alertDialog = dialogBuilder.create();
            this.alertDialog.show();

            // The buttons are recolored after show() because AlertDialog creates its buttons only
            // when shown; before that getButton returns null.
            this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_theme_system));
            this.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Showing sets the color and runs the view on every call; hiding does nothing if it was never
     * shown.
     */
    private void toggleProgress(boolean show) {
        try {
            if (show) {
                if (this.progressView == null) {
                    this.progressView = new ProgressView(getActivity());
                }
                this.progressView.setColor(R.color.loader);
                this.progressView.run();
            } else {
                if (this.progressView != null) {
                    this.progressView.hide();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void loadImage(String url) {
        Logger.debug(this.logTag, "image_path:" + url);

        // Drop any cached copy so the current file is shown
        MemoryCacheUtils.removeFromCache(url, this.imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, this.imageLoader.getDiskCache());

        // No target view is given, so the bitmap arrives in onLoadingComplete and is placed by
        // showBitmap; progress is shown on start and hidden on each of the three end callbacks.
        this.imageLoader.loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingStarted");

                toggleProgress(true);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");

                toggleProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(logTag, "Image Loaded");

                toggleProgress(false);

                showBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingCancelled");

                toggleProgress(false);
            }
        });
    }

    /**
     * A null bitmap is ignored and the previous image, if any, stays; the attacher is refreshed
     * only after the new bitmap is in the view.
     */
    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            zoomAttacher.update();
            zoomAttacher.resetDisplay();
        }
    }
    //endregion

    //region Sharing Methods
    public void shareImage(String imagePath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            this.dialogHelper.showSettingsDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            this.shareToChooser(getActivity(), imagePath);
        }
    }

    public void shareWhatsApp(String imagePath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            this.dialogHelper.showSettingsDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            this.shareToPackage(getActivity(), imagePath, "com.whatsapp");
        }
    }

    public void shareInstagram(String imagePath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            this.dialogHelper.showSettingsDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            this.shareToPackage(getActivity(), imagePath, "com.instagram.android");
        }
    }

    /**
     * Unlike the others, the network check is inside a try, so if the check itself throws, the
     * error is logged and sharing still goes ahead.
     */
    public void shareFacebook(String imagePath) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                this.dialogHelper.showSettingsDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                return;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        this.shareToPackage(getActivity(), imagePath, "com.facebook.katana");
    }

    private void setImageAs(String imagePath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            this.dialogHelper.showSettingsDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            this.scanAndSetAs(imagePath);
        }
    }

    /**
     * Nothing happens when the path is not an existing regular file; the scan yields a Uri for the
     * file that is then used in the intent.
     */
    public void scanAndSetAs(String imagePath) {
        try {
            File imageFile = new File(imagePath);

            if (imageFile.isFile()) {

                // Null MIME types let the scanner infer the type; the completion callback runs on
                // the scanner's thread, so the intent is started through runOnUiThread.
                MediaScannerConnection.scanFile(getActivity(), new String[]{imageFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug(logTag, "picUri : " + uri);

                                    try {
                                        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                                        setAsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        setAsIntent.setDataAndType(uri, "image/*");
                                        setAsIntent.putExtra("mimeType", "image/*");
                                        // The ACTION_ATTACH_DATA chooser is tried first; if
                                        // starting it throws, the image is opened with ACTION_VIEW
                                        // instead, and a failure there is only logged.
                                        launchForResult(getActivity(), Intent.createChooser(setAsIntent, "Set as:"), AppConstants.REQUEST_CODE_EXTERNAL_APP);
                                    } catch (Exception ex) {
                                        Logger.warn(ex);

                                        try {
                                            Intent setAsIntent = new Intent();
                                            setAsIntent.setAction(Intent.ACTION_VIEW);
                                            setAsIntent.setDataAndType(uri, "image/*");
                                            launchForResult(getActivity(), setAsIntent, AppConstants.REQUEST_CODE_EXTERNAL_APP);
                                        } catch (Exception exp) {
                                            Logger.warn(exp);
                                        }
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Logger.warn(ex);
                            // This toast covers failures in posting the Runnable; failures of the
                            // intents inside it are only logged.
                            dialogHelper.showToast(getActivity(), getString(R.string.msg_fail_to_load_image));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.warn(e);
            dialogHelper.showToast(getActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * The clipboard copy and the share are in separate try blocks, so a clipboard failure still
     * lets the chooser open.
     */
    public void shareToChooser(Activity activity, String imagePath) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.message), CaptionFormatter.format(activity, activity.getString(R.string.default_share_text)));
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(), "Caption copied to clipboard.\nPlease use Long Press to paste it when you share.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.error(e);
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            // The formatted caption goes both into the clipboard above and into EXTRA_TEXT, so it
            // is available whether or not the target app reads the text extra.
            intent.putExtra(Intent.EXTRA_TEXT, CaptionFormatter.format(activity, activity.getString(R.string.default_share_text)));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            launchForResult(getActivity(), Intent.createChooser(intent, "Share image by..."), AppConstants.REQUEST_CODE_EXTERNAL_APP);
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    /**
     * A null package skips the clipboard copy, and the match against "com.whatsapp" ignores case.
     */
    public void shareToPackage(Activity activity, String imagePath, String appPackage) {
        try {
            // WhatsApp takes the caption from the intent text, so no clipboard copy is needed there
            if (appPackage != null && !appPackage.equalsIgnoreCase("com.whatsapp")) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.message), CaptionFormatter.format(activity, activity.getString(R.string.default_share_text)));
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "Caption copied to clipboard.\nPlease use Long Press to paste it when you share.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            intent.putExtra(Intent.EXTRA_TEXT, CaptionFormatter.format(activity, activity.getString(R.string.default_share_text)));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The target package is applied to the inner intent before it is wrapped in the
            // chooser, and the chooser is launched for result like the other shares.
            AppUtils.setTargetPackage(activity, intent, appPackage);
            launchForResult(getActivity(), Intent.createChooser(intent, "Share image by..."), AppConstants.REQUEST_CODE_EXTERNAL_APP);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    //endregion
}
