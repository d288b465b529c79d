/*
 * Checks the in-app browser screen. The web_url extra is loaded into the WebView. Back moves
 * through the page history while the WebView reports it can go back, and finishes the screen once
 * it can't. The buy button sends the same URL out in an ACTION_VIEW intent.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsUrlWalksBackAndBuysThroughViewer() {
        Intent start = new Intent().putExtra("web_url", "https://example.com/offer");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, start).setup();
        WebViewActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://example.com/offer", shadowOf(webView).getLastLoadedUrl());

        // setCanGoBack fakes page history, so one back press must call goBack exactly once and
        // leave the activity open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        activity.findViewById(R.id.img_buy).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/offer", view.getDataString());

        // With no history left, back falls through to the normal behaviour and finishes the
        // screen.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
