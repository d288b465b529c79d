/*
 * Runs the main photo-editing screen: a base image loads into a movable foreground view, and the
 * user can change the background, border and canvas size and lay stickers, text and tattoos over
 * it before saving the composed frame. Most tools open a child screen through launchForResult with
 * a fixed request code, and onActivityResult branches on that code to load the returned path
 * through the shared ImageLoader. imagePath and cropPath hold the current base image, and
 * loadCurrentImage uses cropPath only when both are non-empty; otherwise a fallback image loads.
 * hasUnsavedChanges is raised by edits and cleared only after a successful save, and it decides
 * whether back asks to save. Saving draws canvasFrame on the UI thread from a background task,
 * writes it to a file and opens the share screen.
 */
package com.jalvirio.creativedesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.TouchCallback;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.jalvirio.creativedesigns.analytics.Analytics;
import com.jalvirio.creativedesigns.utils.AppConstants;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.CompletionCallback;
import com.jalvirio.creativedesigns.utils.FilePathResolver;
import com.jalvirio.creativedesigns.utils.Logger;
import com.jalvirio.creativedesigns.colorpicker.ColorPalette;
import com.jalvirio.creativedesigns.colorpicker.ColorSelectListener;
import com.jalvirio.creativedesigns.colordialog.ColorPickListener;
import com.jalvirio.creativedesigns.colordialog.ColorPickerBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jalvirio.creativedesigns.dialogs.DialogManager;
import com.jalvirio.creativedesigns.dialogs.OpacityDialog;
import com.jalvirio.creativedesigns.dialogs.OpacityDialogCallback;
import com.jalvirio.creativedesigns.sticker.StickerView;
import com.google.gson.Gson;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Keeps one editing session in fields: the image paths, the canvas views, the shared touch
 * listener, the sticker list and its selection, and a single currentDialog slot that the dialog
 * methods close before showing their own. Request codes pair each launch with its branch in
 * onActivityResult: 214 text, 216 share, 218 crop, 219 erase, 222 camera, 311 sticker, 312 border,
 * 313 background, 314 body parts, 316 tattoos and 333 gallery.
 */
public class MainActivity extends BaseActivity{

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Used here only for the toast that startCropWithCapture shows when the picture file is
     * missing.
     */
    private DialogManager messageHelper = new DialogManager();
    /**
     * Shared loader for the main, border, background and sticker images; assigned in
     * initImageLoader.
     */
    ImageLoader imageLoader;
    /**
     * Frame holding the whole composition: it is resized by setCanvasSize, carries the border as
     * its foreground drawable and is the view drawn into the saved bitmap.
     */
    private FrameLayout canvasFrame;
    /**
     * Parent of every StickerView; stickerViews mirrors its children, so a sticker is added to or
     * removed from both together.
     */
    private RelativeLayout stickerContainer;
    /**
     * Toggle buttons for the three gestures of touchListener; lockClickListener tells them apart
     * by comparing references.
     */
    private ImageView zoomLockButton,translateLockButton,rotateLockButton;
    /**
     * Last main bitmap passed to setMainBitmap, kept so onDestroy can recycle it.
     */
    private Bitmap loadedBitmap;
    /**
     * foregroundImage shows the movable main image; backgroundImage shows the chosen background
     * picture or solid color beneath it.
     */
    private ImageView foregroundImage,backgroundImage;
    /**
     * Null until the first main image loads, then reused for later images, so the lock states
     * carry over when the image changes.
     */
    private MultiTouchListener touchListener;
    /**
     * Created lazily by setLoading and reused by every later load.
     */
    private ProgressView progressView;
    /**
     * Camera output file, or the file resolved from a gallery pick; startCropWithCapture crops
     * whatever it points to.
     */
    private File imageFile;
    /**
     * The base image path and its edited (cropped or erased) version; crop, erase and
     * loadCurrentImage all need both to be non-empty before they use them.
     */
    private String cropPath,imagePath;
    /**
     * The one dialog tracked for dismissal; each dialog method calls dismissDialog and then stores
     * its own dialog here.
     */
    private AlertDialog currentDialog;
    /**
     * Original canvas size, read from the frame on the first canvas-size tap while still zero;
     * later ratios apply to these values, not to the resized frame.
     */
    private int canvasWidth,canvasHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getSupportActionBar returns null when the theme provides no action bar, hence the check.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Both extras are optional; if either is missing or empty, loadCurrentImage falls back to
        // the default image.
        if(getIntent() != null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("image_path")){
            imagePath = getIntent().getExtras().getString("image_path");
            Logger.debug(tag,"image_path::"+imagePath);
        }

        if(getIntent() != null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("crop_path")){
            cropPath = getIntent().getExtras().getString("crop_path");
            Logger.debug(tag,"crop_path::"+cropPath);
        }

        Analytics.trackScreen(getActivity(),"Dashboard");

        // The loader must be set before initViews, because initViews ends with loadCurrentImage,
        // which calls imageLoader.loadImage.
        initImageLoader();
        initViews();


        // Online features are set up only when connected at start. Later actions call
        // loadInterstitialAd again through showInterstitial.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadBannerAd();
            loadInterstitialAd();
        }
    }

    // Initialize the ImageLoader.

    private void initImageLoader() {
        // Only fetches the loader singleton; an exception is logged and leaves imageLoader null.
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Initialize View Elements or inflate

    private void initViews() {

        // The click listeners are field initializers, which Java runs at construction, so they
        // already exist when onCreate wires them to the buttons here.
        ImageView btnSave = (ImageView) findViewById(R.id.imagesave);
        btnSave.setOnClickListener(saveClickListener);

        LinearLayout btnMainCanvasSize = (LinearLayout)findViewById(R.id.lay_main_add_canvas_size);
        btnMainCanvasSize.setOnClickListener(canvasSizeClickListener);

        LinearLayout btnMainAddText = (LinearLayout)findViewById(R.id.lay_main_add_text);
        btnMainAddText.setOnClickListener(textClickListener);

        LinearLayout btnMainTatoos = (LinearLayout)findViewById(R.id.lay_main_tatoos);
        btnMainTatoos.setOnClickListener(tattoosClickListener);

        LinearLayout btnMainChangeImage = (LinearLayout)findViewById(R.id.lay_main_change_image);
        btnMainChangeImage.setOnClickListener(changeImageClickListener);

        LinearLayout btnMainSticker = (LinearLayout)findViewById(R.id.lay_main_sticker);
        btnMainSticker.setOnClickListener(stickerClickListener);

        LinearLayout btnMainOutline = (LinearLayout)findViewById(R.id.lay_main_outline);
        btnMainOutline.setOnClickListener(outlineClickListener);

        LinearLayout btnMainBackground = (LinearLayout)findViewById(R.id.lay_main_bg_background);
        btnMainBackground.setOnClickListener(backgroundClickListener);

        LinearLayout btnMainBgColor = (LinearLayout)findViewById(R.id.lay_main_bg_color);
        btnMainBgColor.setOnClickListener(bgColorClickListener);


        // The container and stickerViews are cleared together so that they start out in step.
        stickerContainer = (RelativeLayout)findViewById(R.id.mContentStickerView);
        stickerContainer.removeAllViews();
        stickerViews.clear();

        canvasFrame = (FrameLayout) findViewById(R.id.frameMainLayout);
        foregroundImage = (ImageView) findViewById(R.id.img_main_fg);
        backgroundImage = (ImageView) findViewById(R.id.img_main_bg);

        // All three lock buttons share lockClickListener, which compares the clicked view with
        // these fields.
        rotateLockButton = (ImageView) findViewById(R.id.img_rotate_lock);
        rotateLockButton.setOnClickListener(lockClickListener);

        zoomLockButton = (ImageView) findViewById(R.id.img_zoom_lock);
        zoomLockButton.setOnClickListener(lockClickListener);

        translateLockButton = (ImageView) findViewById(R.id.img_translate_lock);
        translateLockButton.setOnClickListener(lockClickListener);

        // Runs last because loading needs foregroundImage and the paths read in onCreate.
        loadCurrentImage();

    }

    private void loadCurrentImage() {

        // An empty imagePath also forces the fallback even when cropPath is set, because the check
        // requires both.
        if(cropPath ==null || cropPath.length()==0 ||
                imagePath==null || imagePath.length()==0){
            loadMainImage(AppConstants.FALLBACK_IMAGE_PATH);
        } else {

            Logger.debug(tag,"crop_path::"+cropPath);
            Logger.debug(tag,"image_path::"+imagePath);

            try {

                // Paths inside the app's own storage contain the package name; for these,
                // File.getAbsolutePath is used when the file is present.
                if(cropPath.contains(getPackageName())){
                    File file = new File(cropPath);
                    if(file.exists()){
                        loadMainImage("file:///" + file.getAbsolutePath());
                    } else {
                        loadMainImage("file:///" + cropPath);
                    }
                } else if (cropPath.startsWith("https://")
                        || cropPath.startsWith("http://")) {
                            // Remote URLs go to the loader as they are; it downloads them itself.
                            loadMainImage(cropPath);
                } else {
                    loadMainImage("file:///" + cropPath);
                }

            } catch (Exception e){
                e.printStackTrace();
            }

        }

    }


    /**
     * true creates the ProgressView on first use and runs it; false dismisses it only if one was
     * ever created, so a false call before any load does nothing. Any exception is logged rather
     * than thrown.
     */
    private void setLoading(boolean isLoading) {
        try {
            if(isLoading) {
                if(progressView==null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.run();
            } else {
                if(progressView!=null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Choose Canvas Size Dialog

    private void showCanvasSizeDialog() {
        // The work runs in the completion callback. When no ad was shown, a new one is loaded.
        showInterstitial(new CompletionCallback() {
            @Override
            public void onComplete(boolean completed) {
                if (!completed) {
                    loadInterstitialAd();
                }
                // The list is built inside the callback, so it appears only after the interstitial
                // step has finished, whether or not an ad was shown.
                try {
                    // Closes any earlier dialog so that only one is tracked in currentDialog.
                    dismissDialog();
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
                    dialogBuilder.setTitle(R.string.title_canvas_size);
                    dialogBuilder.setCancelable(true);
                    // Items come from the CanvasSize array, so each index tested below must match
                    // that array's order.
                    dialogBuilder.setItems(R.array.CanvasSize, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Odd indices 3 to 9 shrink the width and even indices 2 to 8 shrink
                            // the height, each by a fixed factor of the original size. For a 1080
                            // by 1500 canvas, index 9 gives width (int)(1080 * 0.5625) = 607 with
                            // height 1500, and index 8 gives height (int)(1500 * 0.5625) = 843
                            // with width 1080.
                            if(which == 9) {

                                int calculatedWidth = (int) (canvasWidth * 0.5625f);
                                Logger.debug(tag,"newLayout calculatedWidth:"+calculatedWidth);

                                setCanvasSize(calculatedWidth, canvasHeight);

                            } else if (which == 8) {

                                int calculatedHeight = (int) (canvasHeight * 0.5625f);
                                Logger.debug(tag,"newLayout calculatedHeight:"+calculatedHeight);

                                setCanvasSize(canvasWidth, calculatedHeight);

                            } else if(which == 7) {

                                // Index 7 on a 1080 wide canvas: (int)(1080 * 0.625) = 675.
                                int calculatedWidth = (int) (canvasWidth * 0.625f);
                                Logger.debug(tag,"newLayout calculatedWidth:"+calculatedWidth);

                                setCanvasSize(calculatedWidth, canvasHeight);

                            } else if (which == 6) {

                                // Index 6 on a 1500 high canvas: (int)(1500 * 0.625) = 937, the
                                // cast dropping the .5.
                                int calculatedHeight = (int) (canvasHeight * 0.625f);
                                Logger.debug(tag,"newLayout calculatedHeight:"+calculatedHeight);

                                setCanvasSize(canvasWidth, calculatedHeight);

                            } else if(which == 5) {

                                // Index 5: (int)(1080 * 0.8) = 864 wide.
                                int calculatedWidth = (int) (canvasWidth * 0.8f);
                                Logger.debug(tag,"newLayout calculatedWidth:"+calculatedWidth);

                                setCanvasSize(calculatedWidth, canvasHeight);

                            } else if (which == 4) {

                                // Index 4: (int)(1500 * 0.8) = 1200 high.
                                int calculatedHeight = (int) (canvasHeight * 0.8f);
                                Logger.debug(tag,"newLayout calculatedHeight:"+calculatedHeight);

                                setCanvasSize(canvasWidth, calculatedHeight);

                            } else if(which == 3) {

                                // Index 3: (int)(1080 * 0.75) = 810 wide.
                                int calculatedWidth = (int) (canvasWidth * 0.75f);
                                Logger.debug(tag,"newLayout calculatedWidth:"+calculatedWidth);

                                setCanvasSize(calculatedWidth, canvasHeight);

                            } else if (which == 2) {

                                // Index 2: (int)(1500 * 0.75) = 1125 high.
                                int calculatedHeight = (int) (canvasHeight * 0.75f);
                                Logger.debug(tag,"newLayout calculatedHeight:"+calculatedHeight);

                                setCanvasSize(canvasWidth, calculatedHeight);

                            }  else if (which == 1) {

                                // Index 1 makes a square whose side is the original width, so 1080
                                // by 1500 becomes 1080 by 1080.
                                setCanvasSize(canvasWidth, canvasWidth);

                            } else {
                                // Index 0, and any index above 9, restores the original size
                                // captured by canvasSizeClickListener.
                                setCanvasSize(canvasWidth, canvasHeight);
                            }

                        }
                    });
                    // Stored so the next dialog call can close it.
                    currentDialog = dialogBuilder.create();
                    currentDialog.show();

                } catch (Exception e) {
                    Logger.error(e);
                }

            }
        });

    }

    /**
     * Applies the size on the frame's message queue, so it runs after the dialog click returns.
     * One centered LayoutParams object is given to the frame and both image views, so all three
     * take the same width and height.
     */
    private void setCanvasSize(final int newLayoutWidth,
                               final int newLayoutHeight) {

        Logger.debug(tag,"newLayoutWidth:"+newLayoutWidth);
        Logger.debug(tag,"newLayoutHeight:"+newLayoutHeight);

        canvasFrame.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(newLayoutWidth,newLayoutHeight);
                newLayoutParams.gravity = Gravity.CENTER;
                canvasFrame.setLayoutParams(newLayoutParams);
                foregroundImage.setLayoutParams(newLayoutParams);
                backgroundImage.setLayoutParams(newLayoutParams);
            }
        });


    }


    // Open Border,Outline Activity Click Listener

    View.OnClickListener outlineClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Clears the sticker selection first; the chosen border comes back under 312 as
            // border_path.
            try {
                clearSelection();
                Intent intent = new Intent(getActivity(),BorderActivity.class);
                launchForResult(getActivity(),intent,312);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Load Border Image

    private void loadBorderImage(String file_path) {
        // Loads the border asynchronously. The spinner shows from the start of the load until any
        // end state, and only a completed load changes the canvas, through setForegroundBitmap.
        Logger.debug(tag,"file_path:"+file_path);
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(tag,"onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(tag,"onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(tag,"Image Loaded");
                setLoading(false);
                setForegroundBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(tag,"onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    /**
     * The border is set as the frame's foreground drawable, which a FrameLayout draws over all of
     * its children; a null bitmap leaves the current border in place.
     */
    private void setForegroundBitmap(Bitmap fgBitmap) {
        if(fgBitmap!=null) {
            try {
                // Set before the drawable is applied, so an exception below still leaves the flag
                // raised.
                hasUnsavedChanges = true;
                Drawable dw = new BitmapDrawable(getResources(),fgBitmap);
                canvasFrame.setForeground(dw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // Open Background,Background Activity Click Listener

    View.OnClickListener backgroundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The current paths are passed along only when non-empty, so the background screen
            // receives the same image; the choice returns under 313 as background_path.
            try {
                clearSelection();
                Intent intent = new Intent(getActivity(),BackgroundActivity.class);
                if(imagePath!=null && imagePath.length()!=0){
                    intent.putExtra("image_path",imagePath);
                }
                if(cropPath!=null && cropPath.length()!=0) {
                    intent.putExtra("crop_path",cropPath);
                }
                launchForResult(getActivity(),intent,313);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Load Background Image

    private void loadBackgroundImage(String file_path) {
        // Same listener pattern as loadBorderImage, but a completed bitmap goes to
        // backgroundImage.
        Logger.debug(tag,"file_path:"+file_path);
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(tag,"onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(tag,"onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(tag,"Image Loaded");
                setLoading(false);
                setBackgroundBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(tag,"onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    /**
     * Shared by picture backgrounds and by the solid colors from showBackgroundColorPicker; a
     * failure shows the load-failed toast, and a null bitmap is ignored.
     */
    private void setBackgroundBitmap(Bitmap loadedImage) {

        if(loadedImage!=null) {

            try {
                hasUnsavedChanges = true;
                backgroundImage.setImageBitmap(loadedImage);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),R.string.msg_fail_to_load_image,Toast.LENGTH_SHORT).show();
            }
        }
    }

    View.OnClickListener textClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The text result returns under 214 as a file path in text_path, which is decoded and
            // added as a sticker.
            try {
                clearSelection();
                Intent intent = new Intent(getActivity(),TextActivity.class);
                launchForResult(getActivity(),intent,214);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener tattoosClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tattoo choices return under 316 as tattoos_path and pass through the edit dialog
            // before they become stickers.
            try {
                clearSelection();
                Intent intent = new Intent(getActivity(),TattoosActivity.class);
                launchForResult(getActivity(),intent,316);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    View.OnClickListener stickerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike the other tool listeners, this one has no try block; the result under 311
            // loads sticker_path straight onto the canvas.
            clearSelection();
            Intent intent = new Intent(getActivity(),StickerActivity.class);
            launchForResult(getActivity(),intent,311);
        }

    };


    // Choose Image Dialog From Camera ,Gallery, Crop

    View.OnClickListener changeImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the selection before the picker dialog opens.
            try {
                clearSelection();
                showImagePicker();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    };


    /**
     * Builds the picker from a custom layout with four options. Crop and erase do nothing unless
     * both imagePath and cropPath are set; camera goes through the permission check in
     * launchCamera, and gallery goes through openBodyParts.
     */
    private void showImagePicker() {
        try {
            dismissDialog();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            dialogBuilder.setCancelable(true);
            View view = getLayoutInflater().inflate(R.layout.dialog_photo_picker,null);
            dialogBuilder.setView(view);

            LinearLayout btnCropImage = (LinearLayout) view.findViewById(R.id.lay_crop_image);
            btnCropImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each option closes the picker first, so the next screen or dialog starts
                    // with currentDialog cleared.
                    dismissDialog();
                    if(imagePath!=null && imagePath.length()!=0 && cropPath!=null && cropPath.length()!=0){
                       // Crop receives the current pair of paths and returns a new pair under 218.
                       startCrop(imagePath,cropPath);
                    }
                }
            });

            LinearLayout btnEraseImage = (LinearLayout) view.findViewById(R.id.lay_erase_image);
            btnEraseImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                    if(imagePath!=null && imagePath.length()!=0 && cropPath!=null && cropPath.length()!=0){
                        // Erase returns its result under 219 with erase_path in place of
                        // crop_path.
                        startErase(imagePath,cropPath);
                    }
                }
            });

            LinearLayout btnPickCamera = (LinearLayout) view.findViewById(R.id.lay_pick_camera);
            btnPickCamera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                    launchCamera();
                }
            });

            LinearLayout btnPickGallery = (LinearLayout) view.findViewById(R.id.lay_pick_gallery);
            btnPickGallery.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // The gallery option may open the body-parts screen instead; openBodyParts
                    // decides.
                    openBodyParts();
                }
            });

            currentDialog = dialogBuilder.create();
            currentDialog.show();

        } catch (Exception e) {
            Logger.warn(e);
        }
    }


    // Entrance For Picking Image By Camera

    public void launchCamera() {

        // Without permission a request is made, and onRequestPermissionsResult calls back here
        // once it is granted.
        if(!hasPermissions()) {
            askPermissions(AppConstants.REQUEST_CAMERA);
        } else {
            try {
                captureFromCamera();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }


    /**
     * The output file is created before launch and its URI passed as EXTRA_OUTPUT, so the camera
     * writes the full image there; the result under 222 then checks that file.
     */
    public void captureFromCamera() {
        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            imageFile = AppUtils.createImageFile();
            // From Android N, handing another app a file URI throws FileUriExposedException, so a
            // content URI from FileProvider is used; its authority, package name plus .provider,
            // must match the declared provider.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Logger.debug(tag,"SDK >= N 24");
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                Logger.debug(tag,"SDK: "+android.os.Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }

            // Request code 222 selects the camera branch in onActivityResult.
            startActivityForResult(intent, 222);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Lets any app that answers ACTION_GET_CONTENT for images pick one; the resulting URI arrives
     * under 333.
     */
    public void openGallery(){
        try {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(photoPickerIntent, 333);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Start Crop for the Image taken from Camera or Gallery

    public void startCropWithCapture(){
        // Crops whatever imageFile points to, whether it came from the camera or the gallery; a
        // null or missing file shows a toast instead.
        if(imageFile!=null && imageFile.exists()) {
            String file_path = imageFile.getAbsolutePath();
            Logger.debug(tag,"file_path::"+file_path);
            Intent intent = new Intent(getActivity(),CropActivity.class);
            intent.putExtra("image_path",file_path);
            // The crop is launched with image_path only, and the new crop and image paths come
            // back under 218.
            launchForResult(getActivity(),intent,218);
        }else {
            messageHelper.showToast(getActivity(),getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Starts the crop screen on an existing image pair instead of a fresh capture; it shares
     * request code 218 with startCropWithCapture.
     */
    public void startCrop(String image_path,String crop_path){
        Intent intent = new Intent(getActivity(),CropActivity.class);
        intent.putExtra("image_path",image_path);
        intent.putExtra("crop_path",crop_path);
        launchForResult(getActivity(),intent,218);
    }

    /**
     * Starts the eraser screen on the current pair; the result is read under 219.
     */
    public void startErase(String image_path,String crop_path){
        Intent intent = new Intent(getActivity(),EraserActivity.class);
        intent.putExtra("image_path",image_path);
        intent.putExtra("crop_path",crop_path);
        launchForResult(getActivity(),intent,219);
    }

    // Open Body Parts to Choose Body Image, otherwise the Gallery

    private void openBodyParts(){
        // Permission is checked here too; a later grant re-enters this method through
        // onRequestPermissionsResult.
        if(!hasPermissions()) {
            askPermissions(AppConstants.REQUEST_GALLERY);
        } else {
            // The body-parts screen is considered only with stored meta_data and a network
            // connection; otherwise the plain gallery opens.
            if(AppUtils.getPreference(getActivity(),"meta_data","").length()!=0
                    && AppUtils.isNetworkAvailable(getActivity())){

                String meta_data = AppUtils.getPreference(getActivity(),"meta_data","");
                Logger.debug(tag,"meta_data:"+meta_data);
                try {

                    // The raw JSON is first checked for a non-null body_parts key, then parsed
                    // with Gson into MetaDataCategory, whose list must also be non-empty.
                    // Malformed JSON lands in the catch, which logs it and opens neither screen.
                    JSONObject mainObject = new JSONObject(meta_data);
                    if(!mainObject.isNull("body_parts")){
                        Type type = new TypeToken<MetaDataCategory>(){}.getType();
                        MetaDataCategory category = new Gson().fromJson(meta_data,type);
                        if(category!=null && category.bodyPartsDatas!=null
                                && !category.bodyPartsDatas.isEmpty()) {
                            Intent intent = new Intent(getActivity(), BodyGalleryActivity.class);
                            // The body-parts choice returns under 314.
                            launchForResult(getActivity(), intent, 314);
                        } else {
                            openGallery();
                        }

                    } else {
                        openGallery();
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }

            } else {
                openGallery();
            }
        }
    }


    // Close Currently Available Dialog

    private void dismissDialog() {
        // Does nothing when no dialog is tracked; otherwise it dismisses a showing dialog, cancels
        // it and clears the field, so a later call does not act on it again. Exceptions are
        // logged.
        try {
            if (currentDialog != null) {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
                currentDialog.cancel();
                currentDialog = null;
            }
        } catch (Exception e) {
            Logger.warn(e);
        }
    }


    // Save Changes Dialog

    public void showSaveChangesDialog() {

        // Offers Save, which runs SaveImageTask on canvasFrame, and Discard, which finishes the
        // activity without saving; cancelling leaves the screen open with the changes still
        // marked.
        try {
            dismissDialog();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            dialogBuilder.setTitle(R.string.save_changes);
            dialogBuilder.setMessage(R.string.save_changes_msg);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.save));
                        // Saving from here keeps the activity open; it closes only when the share
                        // screen later returns RESULT_OK under 216.
                        new SaveImageTask().execute(canvasFrame);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });

            dialogBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.discard));
                        // Finishes without setting a result.
                        getActivity().finish();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });

            currentDialog = dialogBuilder.create();
            currentDialog.show();

            // AlertDialog creates its buttons only once it is shown, so getButton is called after
            // show and the colors are applied then.
            currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(),R.color.bg_theme_system));
            currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(),R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.error(e);
        }

    }

    // Delete Sticker Dialog
    public void showDeleteStickerDialog(final Activity activity) {

        // Not cancelable, so the user must choose delete or cancel. Delete acts on selectedSticker
        // at the moment of the tap, not on a view passed in.
        try {
            dismissDialog();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));
            alertDialogBuilder.setMessage(R.string.msg_delete_sticker_text_view);
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton(R.string.btn_del, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if(dialog!=null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(getActivity(),R.string.msg_deleted_successfully,Toast.LENGTH_SHORT).show();
                        // The view is removed from both stickerViews and the container to keep
                        // them in step, and the reference is dropped so later edits cannot reach
                        // the deleted sticker.
                        if (selectedSticker != null) {
                            stickerViews.remove(selectedSticker);
                            stickerContainer.removeView(selectedSticker);
                            selectedSticker = null;
                        }
                        clearSelection();
                    } catch (Exception e) {
                        Logger.warn(e);
                    }
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    if(dialog!=null)
                    {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.warn(e);
                        }

                    }

                }

            });

            currentDialog = alertDialogBuilder.create();
            currentDialog.show();

            currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity,R.color.bg_theme_system));
            currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity,R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.error(e);
        }
    }



    // background color Click Listener

    View.OnClickListener bgColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                clearSelection();
                // The color picker opens inside the callback, after the interstitial step, whether
                // or not an ad showed.
                showInterstitial(new CompletionCallback() {
                    @Override
                    public void onComplete(boolean completed) {
                        if(!completed) {
                            loadInterstitialAd();
                        }
                        showBackgroundColorPicker();
                    }
                });

            } catch (Exception e) {
                Logger.warn(e);
            }
        }
    };

    // canvas size Click Listener

    View.OnClickListener canvasSizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The size is read from the frame on the first tap and then kept; if the frame has not
            // been laid out yet, the getters return 0 and a later tap reads them again.
            if(canvasHeight ==0) {
                canvasHeight = canvasFrame.getHeight();
            }

            if(canvasWidth ==0) {
                canvasWidth = canvasFrame.getWidth();
            }

            Logger.debug(tag,"newLayout frm_main_lHeight:"+ canvasHeight);
            Logger.debug(tag,"newLayout frm_main_lWeight:"+ canvasWidth);

            clearSelection();
            // The dialog itself waits on the interstitial step inside showCanvasSizeDialog.
            showCanvasSizeDialog();
        }
    };


    /**
     * Shared starting color for both color pickers; OK in either picker overwrites it, so the next
     * picker opens at the last chosen color.
     */
    private int selectedColor = 0x80ffa86f;

    /**
     * Only the OK button applies a color; live changes reported to onColorSelected are ignored.
     * The chosen color is turned into a solid bitmap and set as the background through
     * setBackgroundBitmap, which also marks unsaved changes.
     */
    private void showBackgroundColorPicker() {
        try {
            ColorPickerBuilder.with(getActivity())
                    .setTitle(R.string.title_choose_color)
                    .initialColor(selectedColor)
                    .wheelType(ColorPalette.PaletteType.FLOWER)
                    .density(10)
                    .setOnColorSelectedListener(new ColorSelectListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new ColorPickListener() {
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            dialog.dismiss();
                            MainActivity.this.selectedColor = selectedColor;
                            Logger.debug("check", "in textcolor text" + MainActivity.this.selectedColor);
                            try {
                                // A failure here is printed and leaves the background unchanged,
                                // though selectedColor is already updated.
                                setBackgroundBitmap(AppUtils.createColorBitmap(selectedColor));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Save Image

    boolean hasUnsavedChanges = false;

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves at once without a dialog; the selection is cleared first so no sticker is in
            // edit mode when the frame is drawn.
            try {
                clearSelection();
                Analytics.trackEvent(getActivity(),"Google Play Store","Dashboard","Save");
                new SaveImageTask().execute(canvasFrame);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    };



    @Override
    public void onBackPressed() {

        // Any edit, including the first main image load, raises hasUnsavedChanges, so back asks to
        // save unless a save has succeeded since; otherwise it reports RESULT_CANCELED to the
        // caller.
        if (this.hasUnsavedChanges) {
            clearSelection();
            showSaveChangesDialog();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {

        try {
            // Only the last main bitmap is recycled here; background, border and sticker bitmaps
            // are left to their views.
            if(loadedBitmap!=null) {
                loadedBitmap.recycle();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    // Sticker and TextView

    private ArrayList<View> stickerViews = new ArrayList<>();
    /**
     * The sticker last selected. clearSelection only turns off its edit mode and keeps the
     * reference, so the delete dialog and the edit callback still target it.
     */
    private StickerView selectedSticker;

    /**
     * Creates a StickerView for the bitmap, wires its callbacks, adds it to the container and to
     * stickerViews, and selects it so it starts in edit mode. inTattoo and inSelectedColor are
     * stored on the view so that a later edit reopens the dialog with them. A null bitmap adds
     * nothing.
     */
    public void addStickerView(Bitmap bitmap , final boolean inTattoo,final int inSelectedColor) {
        if(bitmap!=null) {
            try {

                hasUnsavedChanges = true;
                final StickerView stickerViewContainer = new StickerView(this);
                stickerViewContainer.setInTattoo(inTattoo);
                stickerViewContainer.setInSelectedColor(inSelectedColor);
                stickerViewContainer.setBitmap(bitmap);
                stickerViewContainer.setOperationListener(new StickerView.StickerOperationListener() {
                    @Override
                    public void onDeleteClick() {
                        // The delete button opens the dialog only when some sticker is selected;
                        // the dialog then removes selectedSticker.
                        if (MainActivity.this.selectedSticker != null) {
                            showDeleteStickerDialog(getActivity());
                        }
                    }

                    @Override
                    public void onSelected(StickerView view) {
                        // Keeps at most one sticker in edit mode: the previous one is switched off
                        // before the new one is stored. Selecting alone counts as a change.
                        if (MainActivity.this.selectedSticker != null) {
                            MainActivity.this.selectedSticker.setInEdit(false);
                        }
                        MainActivity.this.selectedSticker = view;
                        hasUnsavedChanges = true;
                        MainActivity.this.selectedSticker.setInEdit(true);
                    }

                    @Override
                    public void onBringToFront(StickerView view) {
                        // Moves the view's entry to the end of stickerViews, and does nothing if
                        // it is already last. With [a, b, c] and view a, remove(0) returns a and
                        // add appends it, giving [b, c, a].
                        int position = MainActivity.this.stickerViews.indexOf(view);
                        if (position != MainActivity.this.stickerViews.size() - 1) {
                            MainActivity.this.stickerViews.add(MainActivity.this.stickerViews.remove(position));
                        }
                    }

                    @Override
                    public void onEdit(final StickerView view) {
                        // The edit dialog opens with the sticker's own bitmap and flags and with
                        // true as fromTouch; editCallback.onConfirm updates selectedSticker when
                        // its first flag is true.
                        int position = MainActivity.this.stickerViews.indexOf(view);
                        Logger.debug(tag, "position:" + position);
                        if (view.getBitmap() != null) {
                            Logger.debug(tag, "position:" + position);

                            showInterstitial(new CompletionCallback() {
                                @Override
                                public void onComplete(boolean completed) {
                                    // The dialog opens before any ad reload in the same callback.
                                    openEditDialog(true, view.getBitmap(),view.getInTattoo(),view.getInSelectedColor());
                                    if (!completed) {
                                        loadInterstitialAd();
                                    }
                                }
                            });

                        }
                    }
                });

                // Each sticker fills the container and draws its own bitmap position.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Each sticker is centered in the container.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The view is added before the list entry, so a new sticker is last both among the
                // children and in stickerViews.
                stickerContainer.addView(stickerViewContainer, layoutParams);
                stickerViews.add(stickerViewContainer);
                // Selecting the new sticker turns off edit mode on the one selected before.
                selectSticker(stickerViewContainer);

            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Same switch as onSelected, used for newly added stickers; any exception is logged.
     */
    private void selectSticker(StickerView stickerView) {
        try {
            if (selectedSticker != null) {
                selectedSticker.setInEdit(false);
            }
            selectedSticker = stickerView;
            stickerView.setInEdit(true);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Turns edit mode off without dropping selectedSticker; called before tool screens, dialogs,
     * saves and touches on the main image.
     */
    public void clearSelection() {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
    }

    /**
     * Loads the chosen image. When inTattoo is true it goes to the edit dialog first as a new item
     * with color 0; otherwise it becomes a sticker at once with color 0. A failed or cancelled
     * load only hides the spinner.
     */
    public void loadSticker(String sticker_url,boolean inTattoo){
        Logger.debug(tag,"sticker_path:"+sticker_url);
        imageLoader.loadImage(sticker_url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setLoading(false);
                if (loadedImage != null) {
                    Logger.debug(tag, " photoImg.getHeight():" + loadedImage.getHeight());
                    Logger.debug(tag, "photoImg.getWidth():" + loadedImage.getWidth());
                    if (inTattoo) {
                        openEditDialog(false, loadedImage,true,0);
                    } else {
                        addStickerView(loadedImage,false,0);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                setLoading(false);
            }
        });
    }

    /**
     * Receives the edit dialog's result: a true first flag updates the selected sticker's bitmap
     * and flags in place, while false adds a new sticker. An update with no selected sticker does
     * nothing.
     */
    OpacityDialogCallback editCallback = new OpacityDialogCallback() {

        @Override
        public void onConfirm(boolean updateExisting, Bitmap bitmap,boolean inTattoo,int inSelectedColor) {

            if(updateExisting) {
                if (selectedSticker != null) {
                    selectedSticker.updateBitmap(bitmap,inTattoo,inSelectedColor);
                }
            } else {
                addStickerView(bitmap,inTattoo,inSelectedColor);
            }

        }

        @Override
        public void onPickColor() {
            // The color chosen here reaches the open dialog through editDialog.setColor.
            showEditColorPicker();
        }
    };


    /**
     * The open edit dialog, kept so the color picker can send it the chosen color; replaced on
     * each openEditDialog call.
     */
    private OpacityDialog editDialog;

    /**
     * Works like the background picker, but the chosen color goes to editDialog through setColor
     * rather than onto the canvas; it still updates the shared selectedColor.
     */
    private void showEditColorPicker() {
        try {
            ColorPickerBuilder.with(getActivity())
                    .setTitle(R.string.title_choose_color)
                    .initialColor(selectedColor)
                    .wheelType(ColorPalette.PaletteType.FLOWER)
                    .density(10)
                    .setOnColorSelectedListener(new ColorSelectListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new ColorPickListener() {
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            dialog.dismiss();
                            MainActivity.this.selectedColor = selectedColor;
                            if (editDialog != null) {
                                editDialog.setColor(selectedColor);
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so it closes only through its own buttons. fromTouch is true for edits of an
     * existing sticker and false for a new tattoo.
     */
    public void openEditDialog(boolean fromTouch,Bitmap bitmap,boolean inTattoo,int inSelectedColor) {

        try {
            editDialog = new OpacityDialog(MainActivity.this, fromTouch,bitmap,inTattoo,inSelectedColor, editCallback);
            editDialog.setCancelable(false);
            editDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Locks Click Listeners

    TouchCallback touchCallback = new TouchCallback() {
        @Override
        public void onTouchEvent(View view, MotionEvent event) {
            // Only ACTION_DOWN counts, so each gesture marks changes and deselects the sticker
            // once rather than on every move event.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                hasUnsavedChanges = true;
                clearSelection();
            }
        }
    };


    /**
     * Each button toggles one gesture of touchListener and swaps its icon to match. For example,
     * with scaling on, a tap turns it off and shows ic_menu_zoom_lock_enable, and the next tap
     * turns it on again and shows ic_menu_zoom. The flag is raised and the selection cleared even
     * when touchListener is still null.
     */
    View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v == zoomLockButton) {

                try {

                    hasUnsavedChanges = true;

                    clearSelection();

                    if(touchListener!=null) {
                        if(touchListener.isScaleEnabled()) {
                            touchListener.setScaleEnabled(false);
                            zoomLockButton.setImageResource(R.drawable.ic_menu_zoom_lock_enable);
                        } else {
                            touchListener.setScaleEnabled(true);
                            zoomLockButton.setImageResource(R.drawable.ic_menu_zoom);
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
            } else if (v == rotateLockButton) {

                try {

                    hasUnsavedChanges = true;
                    
                    clearSelection();

                    if(touchListener!=null) {
                        // Rotation follows the same toggle as zoom, with its own pair of icons.
                        if(touchListener.isRotateEnabled()) {
                            touchListener.setRotateEnabled(false);
                            rotateLockButton.setImageResource(R.drawable.ic_menu_rotate_lock_enable);
                        } else {
                            touchListener.setRotateEnabled(true);
                            rotateLockButton.setImageResource(R.drawable.ic_menu_rotate_lock);
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }

            } else if (v == translateLockButton) {

                try {

                    hasUnsavedChanges = true;
                    
                    clearSelection();

                    if(touchListener!=null) {
                        // Movement follows the same toggle, with its own pair of icons.
                        if(touchListener.isTranslateEnabled()) {
                            touchListener.setTranslateEnabled(false);
                            translateLockButton.setImageResource(R.drawable.ic_menu_movement_lock_enable);
                        } else {
                            touchListener.setTranslateEnabled(true);
                            translateLockButton.setImageResource(R.drawable.ic_menu_movement_lock);
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }

            }

        }
    };

    // Load Main /Foreground Image

    private void loadMainImage(String main_path) {
        // Loads the base image. A completed load goes to setMainBitmap; failure or cancellation
        // leaves the previous image on screen and only hides the spinner.
        Logger.debug(tag, "image_path:" + main_path);
        imageLoader.loadImage(main_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

                Logger.debug(tag, "onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(tag, "onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(tag, "Image Loaded");
                setLoading(false);
                setMainBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(tag, "onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    /**
     * Replaces the shown image and attaches the shared touch listener, creating it on the first
     * image only; later loads set the same object again. A null bitmap changes nothing.
     */
    private void setMainBitmap(Bitmap mainBitmap){
        if(mainBitmap!=null) {
            hasUnsavedChanges = true;
            loadedBitmap = mainBitmap;
            foregroundImage.setImageBitmap(loadedBitmap);
            if (touchListener == null) {
                touchListener = new MultiTouchListener(touchCallback);
            }
            foregroundImage.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks hasPermissions again rather than grantResults; if permission is still missing,
        // nothing happens, so the request is not repeated in a loop.
        if(requestCode == AppConstants.REQUEST_GALLERY) {
            if(hasPermissions()) {
                openBodyParts();
            }
        } else if (requestCode == AppConstants.REQUEST_CAMERA) {
            if(hasPermissions()) {
                launchCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The spinner is hidden for every returning screen before the request code is examined.
        setLoading(false);

            // 216 is the share screen opened after a save: RESULT_OK closes this editor with
            // RESULT_OK. Any other result deletes the saved file named by image_path and removes
            // it from the loader's memory and disk caches, keyed by its absolute path.
            if (requestCode == 216) {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    try {
                        if (data != null && data.getExtras() != null&&data.getExtras().containsKey("image_path")) {
                            String image_path = data.getStringExtra("image_path");
                            if (image_path != null && image_path.length() != 0) {
                                File imageFile = new File(image_path);
                                AppUtils.removeImageFile(getActivity(),imageFile);
                                try {
                                    MemoryCacheUtils.removeFromCache(imageFile.getAbsolutePath(),imageLoader.getMemoryCache());
                                    DiskCacheUtils.removeFromCache(imageFile.getAbsolutePath(),imageLoader.getDiskCache());
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 214) {
                // The text image is decoded straight from the file rather than through the loader,
                // then added as a plain sticker with color 0.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
                    String output_path = data.getStringExtra("text_path");
                    if (output_path != null && output_path.length() != 0) {
                        try {
                            Bitmap photoImg = BitmapFactory.decodeFile(output_path);
                            if (photoImg != null) {
                                Logger.debug(tag, "decodeFile getHeight is " + photoImg.getHeight());
                                Logger.debug(tag, "decodeFile getHeight is " + photoImg.getWidth());
                                hasUnsavedChanges = true;
                                addStickerView(photoImg,false,0);
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }

                    }
                }
            } else if (requestCode == 222) {
                // If the camera did not write to imageFile, the data URI it returned is resolved
                // to a file path instead; either way, startCropWithCapture then checks the file.
                if (resultCode == RESULT_OK) {
                    if (imageFile == null || !imageFile.exists()) {
                        if (data != null && data.getData() != null) {
                            Uri fileUri = data.getData();
                            Logger.debug(tag, "fileUri Temp : " + fileUri.getPath());
                            String filenamePath = FilePathResolver.getPath(getActivity(), fileUri);
                            if (filenamePath != null && filenamePath.length() != 0) {
                                imageFile = new File(filenamePath);
                                Logger.debug(tag, "fileUri : " + imageFile.getAbsolutePath());
                            }
                        }
                    }
                    startCropWithCapture();
                }
            } else if (requestCode == 333) {
                if (resultCode == RESULT_OK) {
                    // Reset first, so a leftover camera file cannot be cropped in place of the
                    // pick.
                    imageFile = null;
                    if (data != null && data.getData() != null) {
                        Uri fileUri = data.getData();
                        Logger.debug(tag, "tmp_fileUri : " + fileUri.getPath());
                        String filenamePath = FilePathResolver.getPath(getActivity(), fileUri);
                        if (filenamePath != null && filenamePath.length() != 0) {
                            Logger.debug(tag, "selectedImagePath : " + filenamePath);
                            imageFile = new File(filenamePath);
                            Logger.debug(tag, "fileUri : " + imageFile.getAbsolutePath());
                        }
                    }
                    // The gallery result reuses the camera's crop path. When no path resolves,
                    // imageFile stays null and startCropWithCapture shows the missing-picture message.
                    startCropWithCapture();
                }
            } else if (requestCode == 218) {
                if (resultCode == RESULT_OK && data!=null && data.getExtras()!=null
                        && data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {

                    // Crop returns a new pair that replaces both paths before the reload.
                    cropPath = data.getStringExtra("crop_path");
                    imagePath = data.getStringExtra("image_path");
                    Logger.debug(tag,"crop_path::"+cropPath);
                    Logger.debug(tag,"image_path::"+imagePath);
                    loadCurrentImage();
                }
            } else if (requestCode == 219) {

                if (resultCode == RESULT_OK && data!=null && data.getExtras()!=null
                        && data.getExtras().containsKey("erase_path") && data.getExtras().containsKey("image_path")) {
                    // Erase returns erase_path, which takes the place of cropPath, so a later crop
                    // or erase starts from the erased image.
                    cropPath = data.getStringExtra("erase_path");
                    imagePath = data.getStringExtra("image_path");
                    Logger.debug(tag,"crop_path::"+cropPath);
                    Logger.debug(tag,"image_path::"+imagePath);
                    loadCurrentImage();
                }
            } else if(requestCode == 314) {
                if(resultCode == RESULT_OK && data!=null && data.getExtras()!=null) {
                    if(data.getExtras().containsKey("body_parts_path")) {
                        // A body-part image fills both paths, so loadCurrentImage's non-empty
                        // check passes and the image loads as it is; otherwise a crop and image
                        // pair is accepted.
                        imagePath = data.getStringExtra("body_parts_path");
                        cropPath = imagePath;
                        loadCurrentImage();
                    } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                    cropPath = data.getStringExtra("crop_path");
                    imagePath = data.getStringExtra("image_path");
                    loadCurrentImage();
                }
                }
            } else if(requestCode == 311){
                if(resultCode == RESULT_OK && data!=null && data.getExtras()!=null
                        && data.getExtras().containsKey("sticker_path")) {
                    String sticker_url = data.getStringExtra("sticker_path");
                    if (sticker_url != null && sticker_url.length() != 0) {
                        Logger.debug(tag,"sticker_path::"+sticker_url);
                        // false adds the sticker directly, without the edit dialog.
                        loadSticker(sticker_url,false);
                    }
                }
            } else if(requestCode==316){
                if(resultCode == RESULT_OK && data!=null && data.getExtras()!=null
                        && data.getExtras().containsKey("tattoos_path")) {
                    String sticker_url = data.getStringExtra("tattoos_path");
                    if (sticker_url != null && sticker_url.length() != 0) {
                        Logger.debug(tag,"tattoos_path::"+sticker_url);
                        // true routes the tattoo through the edit dialog before it is placed.
                        loadSticker(sticker_url,true);
                    }
                }
            } else if (requestCode==312){
                if (resultCode == RESULT_OK && data!=null && data.getExtras()!=null
                        && data.getExtras().containsKey("border_path")) {
                    String file_path = data.getStringExtra("border_path");
                    if (file_path != null && file_path.length() != 0) {
                        Logger.debug(tag,"border_path::"+file_path);
                        // The border replaces the frame's foreground drawable.
                        loadBorderImage(file_path);
                    }
                }
            } else if(requestCode==313){
                if (resultCode == RESULT_OK && data!=null && data.getExtras()!=null
                        && data.getExtras().containsKey("background_path")) {
                    String file_path = data.getStringExtra("background_path");
                    if (file_path != null && file_path.length() != 0) {
                        Logger.debug(tag,"background_path::"+file_path);
                        // The picture replaces backgroundImage's bitmap.
                        loadBackgroundImage(file_path);
                    }
                }
            }
    }

    /**
     * Saves in three steps: onPreExecute shows the spinner, doInBackground captures the frame and
     * writes it, and onPostExecute hides the spinner and opens sharing. It expects the canvas
     * frame as its single argument.
     */
    private class SaveImageTask extends AsyncTask<FrameLayout, Void, String> {
        /**
         * Quality and format are passed to AppUtils.saveBitmap unchanged.
         */
        private int quality = 100;
        private String format = "png";

        @Override
        protected String doInBackground(FrameLayout... frameLayouts) {

            return saveLayoutToFile(frameLayouts);
        }

        @Override
        protected void onPostExecute(String image_path) {
            onSaveFinished(image_path);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.setLoading(true);
        }


        /**
         * This runs on a worker thread; the view is drawn on the UI thread. Any exception is
         * reported, and null is returned.
         */
        protected String saveLayoutToFile(FrameLayout... frameLayouts) {
            String image_path = null;
            try {
                // The name ends in whole seconds since the epoch; a clock of 12345678 ms gives the
                // suffix 12345.
                String filename = "Romantic Pic Editor_" + (System.currentTimeMillis() / 1000L);
                // The frame is captured as drawn, including the foreground border, the images and
                // any stickers inside it. It is drawn on the UI thread, so no edit changes it meanwhile.
                FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        return AppUtils.getBitmapFromView(frameLayouts[0]);
                    }
                });
                // runOnUiThread runs the task at once on the UI thread or posts it there; get then
                // blocks this worker until the bitmap is ready and rethrows a capture failure as
                // ExecutionException, which the catch below reports.
                runOnUiThread(capture);
                Bitmap finalBitmap = capture.get();
                // A null capture skips the write and leaves image_path null.
                if(finalBitmap!=null) {
                    image_path = AppUtils.saveBitmap(getActivity(), finalBitmap, filename, this.quality, this.format);
                }
            } catch (Exception e) {
                Logger.report(getActivity(), "SaveFilesTask", e);
            }
            return image_path;
        }

        protected void onSaveFinished(String image_path) {
            super.onPostExecute(image_path);
            try {

                // The spinner is hidden before sharing opens.
                MainActivity.this.setLoading(false);

                // Sharing opens, and the changes count as saved, only when a path was returned.
                // A failed save shows no message here, only the log, and back still asks.
                if (image_path != null && image_path.length() != 0) {
                    // Cleared only here, so back stops asking to save only after a save that
                    // returned a path.
                    hasUnsavedChanges = false;
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("image_path", image_path);
                    // The share result comes back under 216.
                    launchForResult(getActivity(), intent, 216);
                }

            } catch (Exception e) {
                // Only an exception inside this method shows the failure toast.
                Toast.makeText(getActivity(),R.string.msg_failed_to_save_image,Toast.LENGTH_SHORT).show();
                Logger.error(e);
            }
        }
    }

}
