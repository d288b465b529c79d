/*
 * Lets the user compose a piece of text, style it and export it as a PNG file. Text entry and
 * texture choice run in other screens started for a result (request codes 319 and 317), and
 * onActivityResult applies what they return to textView. The font, colour and style dialogs each
 * open after an interstitial attempt, whether or not the ad was shown. Styling works on shared
 * state: textView's paint holds one shader at a time, either a texture or a colour gradient, and
 * applyGradient reads the current textSize and textColor. The done button renders textContainer
 * into a new file in the app's files directory and returns its path as "text_path" with RESULT_OK.
 */
package com.jalvirio.creativedesigns;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.jalvirio.creativedesigns.analytics.Analytics;
import com.jalvirio.creativedesigns.utils.AppConstants;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.CompletionCallback;
import com.jalvirio.creativedesigns.utils.Logger;
import com.jalvirio.creativedesigns.adapters.FontAdapter;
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
import com.google.gson.Gson;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class TextActivity extends BaseActivity {

    /**
     * The whole container, with its children, is what saveTextImage captures into the PNG.
     */
    private FrameLayout textContainer;

    private TextView textView;
    /**
     * Size in SP units as passed to TextView.setTextSize; it is replaced by the seek bar's
     * progress and also sets the gradient bounds in applyGradient.
     */
    private int textSize = 30;
    /**
     * Starting colour for the colour picker and the fill used by applyGradient; it changes only
     * when the colour dialog's OK button is pressed.
     */
    private int textColor = Color.WHITE;
    ImageLoader imageLoader;

    private Dialog fontDialog;
    private AlertDialog styleDialog;
    private String tag = getClass().getSimpleName();
    /**
     * Assigned by the done handler just before saveTextImage runs, with a new millisecond-prefixed
     * name each time, so earlier exports are never overwritten.
     */
    File outputFile;
    private ProgressView progressView;
    /**
     * File names from the assets "Fonts" folder, filled once in onCreate and handed to each new
     * font dialog.
     */
    private ArrayList<String> fontNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Analytics.trackScreen(getActivity(), "TextView");
        initImageLoader();
        findViewById(R.id.img_applay).setOnClickListener(doneClickListener);
        textContainer = (FrameLayout) findViewById(R.id.frm_txt_view_layout);
        textView = (TextView) findViewById(R.id.txt_demo_view);


        findViewById(R.id.lay_main_add_edit_text).setOnClickListener(editTextClickListener);
        findViewById(R.id.lay_main_font_face).setOnClickListener(fontFaceClickListener);

        findViewById(R.id.lay_main_font_color).setOnClickListener(colorClickListener);
        findViewById(R.id.lay_main_font_texture).setOnClickListener(textureClickListener);

        findViewById(R.id.lay_main_font_style).setOnClickListener(styleClickListener);

        // AssetManager.list returns names relative to the folder, which is why the font click adds
        // the "Fonts/" prefix back. On IOException the list stays empty and the font grid shows
        // nothing.
        try {
            fontNames.clear();
            String assets[] = getAssets().list("Fonts");
            Collections.addAll(fontNames, assets);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final SeekBar seekBarTextSize = (SeekBar) findViewById(R.id.seek_bar_text_size);
        seekBarTextSize.setOnSeekBarChangeListener(seekBarListener);

        // Ads are requested only when a network is available.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadBannerAd();
            loadInterstitialAd();
        }


    }


    /**
     * Keeps the ImageLoader singleton used for texture downloads and for cache eviction in
     * saveTextImage; if getInstance throws, the field stays null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * One ProgressView is created on first show and reused; hiding before any show does nothing,
     * and any error is only logged.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.hide();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Switching on the id lets one listener serve several bars, though only the size bar
            // is handled. Progress maps straight to SP size, so progress 40 gives 40sp and 0 gives
            // size 0. The shader is not rebuilt here, so a gradient keeps the bounds of the size
            // in effect when it was applied.
            switch (seekBar.getId()) {
                case R.id.seek_bar_text_size:
                    textSize = progress;
                    textView.setTextSize(textSize);

                    break;
            }
        }
    };


    View.OnClickListener editTextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {

                // The picker screen is chosen only when the stored metadata parses and has a
                // non-empty shayari category list; every other case, including a parse error,
                // opens the custom keyboard instead.
                if (AppUtils.getPreference(getActivity(), "meta_data", "").length() != 0) {

                    String response = AppUtils.getPreference(getActivity(), "meta_data", "");
                    Logger.debug(tag, "meta_data:" + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Whatever the branch, the current text goes out as "editor_text_arg" with
                        // request code 319, so onActivityResult handles both target screens the
                        // same way.
                        if (jsonObject.isNull("shayari_category") == false) {
                            Type metaType = new TypeToken<MetaDataCategory>() {
                            }.getType();
                            Gson gson = new Gson();
                            MetaDataCategory metaDataCategory = gson.fromJson(response, metaType);
                            if (metaDataCategory != null && metaDataCategory.shayari_categoryDatas != null && !metaDataCategory.shayari_categoryDatas.isEmpty()) {
                                Intent intent = new Intent(getActivity(), ShayariTypeDialogActivity.class);
                                intent.putExtra("editor_text_arg", textView.getText().toString());
                                launchForResult(getActivity(), intent, 319);
                            } else {
                                Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                                intent.putExtra("editor_text_arg", textView.getText().toString());
                                launchForResult(getActivity(), intent, 319);
                            }

                        } else {
                            Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                            intent.putExtra("editor_text_arg", textView.getText().toString());
                            launchForResult(getActivity(), intent, 319);
                        }
                    } catch (Exception e) {
                        Logger.error(e);


                        Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                        intent.putExtra("editor_text_arg", textView.getText().toString());
                        launchForResult(getActivity(), intent, 319);
                    }

                } else {
                    Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                    intent.putExtra("editor_text_arg", textView.getText().toString());
                    launchForResult(getActivity(), intent, 319);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener textureClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            try {
                // Its result comes back under request code 317 and is handled in onActivityResult.
                Intent intent = new Intent(getActivity(), TextureActivity.class);
                launchForResult(getActivity(), intent, 317);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    View.OnClickListener colorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            try {

                // When the ad was not completed, a fresh interstitial is requested for the next
                // attempt; the colour dialog opens either way.
                showInterstitial(new CompletionCallback() {
                    @Override
                    public void onComplete(boolean completed) {
                        if (!completed) {
                            loadInterstitialAd();
                        }

                        showColorDialog();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    View.OnClickListener styleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // Same pattern as the colour button: reload the ad when it was not completed, then
                // open the style list regardless.
                showInterstitial(new CompletionCallback() {
                    @Override
                    public void onComplete(boolean completed) {
                        if (!completed) {
                            loadInterstitialAd();
                        }
                        showStyleDialog();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    View.OnClickListener fontFaceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            try {
                // Same pattern again: a failed or skipped ad triggers a reload and the font dialog
                // still opens.
                showInterstitial(new CompletionCallback() {
                    @Override
                    public void onComplete(boolean completed) {
                        if (!completed) {
                            loadInterstitialAd();
                        }
                        showFontDialog();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {


            // canSkipInterstitial decides whether this click saves anything; when an ad is
            // requested through showInterstitialForKey, the click writes no file and the screen
            // stays open.
            boolean isInterstialRequested = false;
            if (!canSkipInterstitial()) {
                isInterstialRequested = true;
                showInterstitialForKey(AppConstants.KEY_CALLBACK_APPLY_TEXT);
            }

            if (!isInterstialRequested) {
                try {

                    // The file goes in internal storage, named with the current millisecond count
                    // plus "Text_1.png".
                    outputFile = new File(getFilesDir(), System.currentTimeMillis() + "Text_1.png");

                    Intent intent = new Intent();
                    // outputFile must be assigned before saveTextImage runs, because that method
                    // writes to it and reads its path. Without a path the screen stays open.
                    intent.putExtra("text_path", saveTextImage());
                    if (intent.getStringExtra("text_path") != null) {
                        setResult(RESULT_OK, intent);
                        finish();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        }
    };

    /**
     * A null or empty path is ignored. The built-in entry is matched case-insensitively. Any other
     * path is loaded asynchronously with the progress view shown; success turns the bitmap into
     * the text shader, while failure or cancellation only hides the progress and keeps the
     * previous fill.
     */
    private void loadImage(String file_path) {

        Logger.debug(tag, "file_path:" + file_path);
        if (file_path != null && file_path.length() != 0) {
            Logger.debug(tag, "image_path:" + file_path);
            // The built-in first texture means a plain color fill instead of an image
            if (file_path.equalsIgnoreCase("assets://border_00.png")) {
                try {
                    applyGradient(textColor);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                imageLoader.loadImage(file_path, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                        Logger.debug(tag, "onLoadingStarted");
                        showProgress(true);
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                        Logger.debug(tag, "onLoadingFailed");
                        showProgress(false);
                    }

                    @Override
                    public void onLoadingComplete(String file_path, View arg1, Bitmap bitmap) {

                        Logger.debug(tag, "Image Loaded");
                        showProgress(false);
                        applyBitmapShader(bitmap);


                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {
                        Logger.debug(tag, "onLoadingCancelled");
                        showProgress(false);
                    }
                });

            }
        }
    }

    /**
     * REPEAT on both axes tiles the image under the glyphs, so a small texture still covers large
     * text. Setting it replaces any gradient on the paint, since the paint holds one shader. A
     * null bitmap leaves the fill unchanged.
     */
    private void applyBitmapShader(Bitmap bitmap) {

        if (bitmap != null) {
            try {

                Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                textView.getPaint().setShader(shader);
                textView.invalidate();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both colour stops are the same, so the shader fills the glyphs with one uniform colour. The
     * vertical bounds follow textSize: at 30 the gradient runs from y 45 to y 60, and CLAMP
     * extends that same colour beyond both ends. Setting it replaces any texture shader.
     */
    public void applyGradient(int textColor) {
        try {

            Shader shader;
            shader = new LinearGradient(0, (float) (1.5 * textSize), 0, 2 * textSize, new int[]{textColor, textColor}, new float[]{0, 1.000f}, Shader.TileMode.CLAMP);
            textView.getPaint().setShader(shader);
            textView.getPaint().setStrokeWidth(5f);
            textView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This runs for every result before the request code is checked, so the indicators are
        // cleared even when a sub-screen was cancelled.
        try {
            showProgress(false);
            loadingView.hide();
        } catch (Exception e) {
            Logger.error(e);
        }

        // For 319 the "shayari_path" extra carries the text itself, which is set directly on
        // textView; a missing or empty value leaves the current text unchanged.
        if (requestCode == 319) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getExtras() != null) {
                        if (data.getExtras().containsKey("shayari_path")) {
                            String shayari_path = data.getStringExtra("shayari_path");
                            if (shayari_path != null && shayari_path.length() != 0) {

                                try {

                                    textView.setText(shayari_path);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                            }
                        }
                    }
                }
            }

        } else if (requestCode == 317) {

            // For 317 the returned path goes to loadImage, which tells the built-in plain colour
            // entry apart from downloadable textures.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getExtras() != null) {
                        if (data.getExtras().containsKey("texture_path")) {
                            String texture_path = data.getStringExtra("texture_path");

                            if (texture_path != null && texture_path.length() != 0) {

                                Logger.debug(tag, "texture_path::" + texture_path);
                                loadImage(texture_path);

                            }


                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The caller gets RESULT_CANCELED and no "text_path" extra.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void showFontDialog() {
        // Any earlier font dialog is closed and dropped first, so only one is ever open.
        if (fontDialog != null) {
            fontDialog.dismiss();
            fontDialog = null;
        }
        try {
            fontDialog = new Dialog(getActivity());

            Window window = fontDialog.getWindow();
            // Android requires window features to be requested before setContentView, so this call
            // must stay ahead of it.
            fontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (window != null) {
                fontDialog.setContentView(R.layout.dialog_font_face);

                window.setBackgroundDrawableResource(android.R.color.transparent);
                // A transparent, full-screen dialog that a touch outside does not close; picking a
                // font dismisses it below.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                fontDialog.setCanceledOnTouchOutside(false);
                RecyclerView recyclerView = (RecyclerView) window.findViewById(R.id.list_font_face);
                // Fonts are shown in a four-column grid.
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                FontAdapter fontAdapter = new FontAdapter(getActivity());
                recyclerView.setAdapter(fontAdapter);

                fontAdapter.setOnFontClickListener(new FontAdapter.FontClickListener() {
                    @Override
                    public void onFontClick(int position, View view) {
                        // The clicked view's tag is read as the font file name, and an empty tag
                        // is ignored. If the font fails to load from assets, the error is logged
                        // and the dialog stays open.
                        String font_name = (String) view.getTag();
                        if (font_name != null && font_name.length() != 0) {

                            try {
                                Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/" + font_name);
                                textView.setTypeface(face);
                                if (fontDialog != null) {
                                    fontDialog.dismiss();
                                    fontDialog = null;

                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                });
                // The listener is attached before the font list is handed over.
                fontAdapter.setFonts(fontNames);

                fontDialog.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showColorDialog() {
        try {

            // The picker starts at the current textColor. onColorSelected is empty, so moving
            // around the wheel previews nothing, and only the positive button commits. Cancel
            // leaves textColor as it was.
            ColorPickerBuilder
                    .with(getActivity())
                    .setTitle(R.string.title_choose_color)
                    .initialColor(textColor)
                    .wheelType(ColorPalette.PaletteType.FLOWER)
                    .density(10)
                    .setOnColorSelectedListener(new ColorSelectListener() {
                        @Override
                        public void onColorSelected(int color) {

                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new ColorPickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            dialog.dismiss();
                            // The field is stored before the gradient is applied, because it also
                            // seeds the next picker and loadImage's plain colour path.
                            textColor = selectedColor;
                            Logger.debug("check", "in textcolor text" + textColor);

                            try {
                                applyGradient(textColor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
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
     * The dialog is dismissed only if it is showing, then cancelled and dropped so the next
     * showStyleDialog builds a fresh one.
     */
    private void dismissStyleDialog() {

        try {
            if (styleDialog != null) {
                if (styleDialog.isShowing()) {
                    styleDialog.dismiss();
                }
                styleDialog.cancel();
                styleDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }


    }

    private void showStyleDialog() {
        try {


            // Closes any previous style list so two are never stacked.
            dismissStyleDialog();


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));

            dialogBuilder.setTitle(R.string.title_font_style);
            dialogBuilder.setCancelable(true);
            // The index follows the order of R.array.FontStyle: 1 is bold, 2 italic, 3 bold
            // italic, and 0 or any other index is normal. Styles are applied on top of the current
            // typeface, so a chosen font family is kept.
            dialogBuilder.setItems(R.array.FontStyle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 3) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                        textView.invalidate();
                    } else if (which == 2) {
                        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                        textView.invalidate();
                    } else if (which == 1) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        textView.invalidate();
                    } else {
                        // Builds a NORMAL-style variant of the current face instead of passing a
                        // style flag alongside it.
                        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
                        textView.invalidate();
                    }
                }
            });
            styleDialog = dialogBuilder.create();
            styleDialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    // Renders the text container into the output PNG file and returns its path
    private String saveTextImage() {

        // The container is laid out at its measured size so the drawing cache bitmap matches those
        // bounds.
        textContainer.setDrawingCacheEnabled(true);
        textContainer.
                layout(0, 0,
                        textContainer.getMeasuredWidth(),
                        textContainer.getMeasuredHeight());

        Bitmap bitmap = textContainer.getDrawingCache(true);
        // Quality 100 has no effect for PNG, which is lossless. If the file cannot be written,
        // the error is logged and no path is returned.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }

        // The same absolute path is used for the media scan, the cache eviction and the returned
        // value.
        String text_path = outputFile.getAbsolutePath();

        try {
            AppUtils.scanFile(getActivity(), outputFile);
            Logger.debug(tag, "text_path:" + text_path);
            // Any cached copy under this path is evicted from both ImageLoader caches so a later
            // load reads the new file. Errors in this block are only logged, and the path is still
            // returned.
            MemoryCacheUtils.removeFromCache(text_path, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(text_path, imageLoader.getDiskCache());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return outputFile.getAbsolutePath();


    }
}
