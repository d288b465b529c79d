/*
 * Shared set-up that every screen runs on creation: it initialises the process-wide ImageLoader
 * once, copies the bundled metadata JSON into preferences on first use, and creates the loading
 * overlay. Subclasses then use its helpers for ads, for the camera and storage permissions, and
 * for starting screens for a result. The ad helpers share one AdNetwork per screen.
 * showInterstitial shows the overlay while the ad is up and hides it in the ad's close callback.
 */
package com.jalvirio.creativedesigns;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.android.ads.AdNetwork;
import com.android.progressview.ProgressView;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.CompletionCallback;
import com.jalvirio.creativedesigns.utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The screens' common base: image loader set-up, the stored metadata, ads, permissions and
 * starting other screens for a result.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * hasPermissions checks this set and askPermissions requests it, so both always work on the
     * same three permissions.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected ProgressView loadingView;
    private AdNetwork adNetwork = new AdNetwork();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is a singleton shared by all screens, and this check keeps a later screen
        // from initialising it a second time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // An empty string means the metadata was never stored, so the asset is copied only then.
        // After that the stored copy is read as is.
        if (AppUtils.getPreference(this, "meta_data", "").length() == 0) {
            storeMetaData();
        }
        loadingView = new ProgressView(this);
    }

    /** Stores the metadata that the app ships in the "meta_data" preference. */
    private void storeMetaData() {
        try (InputStream in = getAssets().open("meta_data.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\\A" matches only the start of input, so next() returns the whole stream as one
            // token.
            String json = scanner.useDelimiter("\\A").next();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("meta_data", json).apply();
        } catch (Exception e) {
            // On failure the preference stays empty, so the copy is tried again the next time any
            // screen is created.
            Logger.error(e);
        }
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Exceptions from starting the screen are logged instead of thrown, and in that case the
     * caller gets no result.
     */
    public void launchForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void loadBannerAd() {
        adNetwork.loadBanner();
    }

    public void loadInterstitialAd() {
        adNetwork.loadInterstitial();
    }

    /**
     * True while no interstitial is loaded, meaning callers should carry on without an ad.
     */
    public boolean canSkipInterstitial() {
        return !adNetwork.isInterstitialReady();
    }

    /** Shows a ready interstitial and calls back true once it closes, or calls back false at once. */
    public void showInterstitial(final CompletionCallback callback) {
        // With no ad ready, the callback runs synchronously with false, so callers can be called
        // back before this method returns.
        if (canSkipInterstitial()) {
            callback.onComplete(false);
            return;
        }
        // The overlay covers the screen until the ad's close runnable hides it and reports true.
        loadingView.run();
        adNetwork.showInterstitial(new Runnable() {
            @Override
            public void run() {
                loadingView.hide();
                callback.onComplete(true);
            }
        });
    }

    /** Shows a ready interstitial for the callback key. */
    public void showInterstitialForKey(final String key) {
        showInterstitial(new CompletionCallback() {
            @Override
            public void onComplete(boolean completed) {
                // The outcome is only logged, and nothing waits on it.
                Logger.debug(getClass().getSimpleName(), "interstitial for " + key + " shown: " + completed);
            }
        });
    }

    public boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            // Returns false at the first permission not granted, so true needs all three.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermissions(int requestCode) {
        ActivityCompat.requestPermissions(this, PERMISSIONS, requestCode);
    }

    /**
     * False once finish() has been called, which lets late callbacks skip work on a closing
     * screen.
     */
    public boolean canFinish() {
        return !isFinishing();
    }
}
