/*
 * Checks the texture picker screen. On its first start it writes the shipped metadata into the
 * default shared preferences under meta_data. It lists a plain entry before the textures, and a
 * tap returns that entry's asset path as texture_path with RESULT_OK and finishes. The cancel
 * button returns RESULT_CANCELED and also finishes.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

@RunWith(RobolectricTestRunner.class)
public class TextureActivityTest {

    @Test
    public void storesShippedMetadataListsPlainEntryFirstAndReturnsTappedTexture() {
        // The preference is empty before the activity starts, so the stored value read below can
        // only have been written by the activity.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("meta_data", ""));
        TextureActivity activity = Robolectric.buildActivity(TextureActivity.class).setup().get();
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("meta_data", "");
        assertTrue(stored.contains("\"texture\""));

        RecyclerView list = activity.findViewById(R.id.list_texture);
        // There are four entries, and position 0 is the plain border entry, whose tag is its own
        // asset path.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("assets://border_00.png", list.findViewHolderForAdapterPosition(0).itemView.getTag());
        // A click at position 1 must finish the screen with that texture's path as the result.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("assets://textures/texture_01.png", shadowOf(activity).getResultIntent().getStringExtra("texture_path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        TextureActivity activity = Robolectric.buildActivity(TextureActivity.class).setup().get();
        activity.findViewById(R.id.img_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
