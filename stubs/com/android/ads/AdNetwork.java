/*
 * Stand-in for the ad network, which can't be had here: it never has an ad to show (no fill), so
 * every ad-gated action of the app goes on at once. Only a test's own call to setFill makes an
 * interstitial ready.
 */
package com.android.ads;

public class AdNetwork {
    private static boolean fill = false;
    private boolean interstitialReady = false;

    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    /** No banner is ever filled, so nothing is shown. */
    public void loadBanner() {
    }

    public void loadInterstitial() {
        interstitialReady = fill;
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Shows the ready interstitial; onClosed runs when it is closed. */
    public void showInterstitial(Runnable onClosed) {
        interstitialReady = false;
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
