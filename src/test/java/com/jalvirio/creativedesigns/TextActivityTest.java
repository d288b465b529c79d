/*
 * Drives the text-editing screen under Robolectric with native graphics by clicking its controls
 * and checking the demo text view afterwards. A screen the activity starts is taken from the
 * shadow's queue of started intents and built from that intent. Its result is then handed back
 * through receiveResult, as the system would return it. Dialogs are fetched with
 * ShadowDialog.getLatestDialog, so each fetch must come after the click that opens that dialog.
 * Rendering checks draw the view, or decode a saved file, into a bitmap and count pixels of one
 * exact colour.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvirio.creativedesigns.colorpicker.ColorPalette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextActivityTest {

    /**
     * setup creates, starts and resumes a new TextActivity, so each test begins from the screen's
     * first state.
     */
    private TextActivity start() {
        return Robolectric.buildActivity(TextActivity.class).setup().get();
    }

    private TextView text(Activity activity) {
        return activity.findViewById(R.id.txt_demo_view);
    }

    /** Runs the started screen and hands its result back, as the system would. */
    private <T extends Activity> T startedScreen(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call for the
        // same click finds nothing. The class-name check fails at once if the click opened some
        // other screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent that was actually started, so it sees whatever
        // extras TextActivity put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void handBack(Activity from, Activity screen) {
        // Reads the result code and data that the screen has set on its own shadow. Call this only
        // after the screen's done or pick step, or the result handed back is not the one under
        // test.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void editTextUsesKeyboardWithoutCategoriesAndKeepsTextOnEmptyReturn() {
        // With an empty JSON object stored under meta_data before start, the edit-text click opens
        // the keyboard screen directly. Without that value, as in the next test, the same click
        // opens the category picker.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("meta_data", "{}").commit();
        TextActivity activity = start();
        activity.findViewById(R.id.lay_main_add_edit_text).performClick();
        CustomKeyboardActivity keyboard = startedScreen(activity, CustomKeyboardActivity.class);
        EditText field = keyboard.findViewById(R.id.edit_text);
        // The keyboard screen opens with the default text filled in.
        assertEquals("Your text here", field.getText().toString());
        field.setText("Forever yours");
        keyboard.findViewById(R.id.img_done).performClick();
        handBack(activity, keyboard);
        assertEquals("Forever yours", text(activity).getText().toString());

        // A second OK result whose shayari_path is empty must leave the earlier text as it was.
        shadowOf(activity).receiveResult(keyboard.getIntent(), Activity.RESULT_OK, new Intent().putExtra("shayari_path", ""));
        assertEquals("Forever yours", text(activity).getText().toString());
    }

    @Test
    public void editTextPicksCategoryThenText() {
        TextActivity activity = start();
        activity.findViewById(R.id.lay_main_add_edit_text).performClick();
        ShayariTypeDialogActivity picker = startedScreen(activity, ShayariTypeDialogActivity.class);
        ListView list = picker.findViewById(R.id.list_shayari);
        // Two clicks in order: position 1 first, then position 0. The sentence asserted below is
        // what that pair of picks puts on the text view.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        handBack(activity, picker);
        assertEquals("In your smile I see something more beautiful than the stars.", text(activity).getText().toString());
    }

    @Test
    public void fontFaceSetsTypefaceAndCloses() {
        TextActivity activity = start();
        Typeface before = text(activity).getTypeface();
        activity.findViewById(R.id.lay_main_font_face).performClick();
        // Idling lets the dialog's RecyclerView lay out; until it does,
        // findViewHolderForAdapterPosition returns null.
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.list_font_face);
        assertEquals(2, list.getAdapter().getItemCount());
        View item = list.findViewHolderForAdapterPosition(1).itemView;
        // Each font item carries its font file name as its tag, and the entry at position 1 is the
        // second of the two fonts.
        assertEquals("DejaVuSerif.ttf", item.getTag());
        item.performClick();
        // Only checks that a different Typeface object was set, not which font it holds.
        assertNotSame(before, text(activity).getTypeface());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colourWheelOkAppliesColourAndCancelChangesNothing() {
        TextActivity activity = start();
        activity.findViewById(R.id.lay_main_font_color).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel comes first: with no colour applied, the paint still has no shader.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(text(activity).getPaint().getShader());

        activity.findViewById(R.id.lay_main_font_color).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The palette has no width or height until the dialog has been laid out, and the touch
        // point below is worked out from them.
        TestSupport.idle();
        ColorPalette palette = findPalette(dialog.getWindow().getDecorView());
        // The touch point is the centre moved right by 48% of the width. For a palette 400 px wide
        // that gives x = 200 + 192 = 392, near the right edge on the centre line, which the
        // palette reads as pure red.
        float x = palette.getWidth() / 2f + palette.getWidth() * 0.48f;
        float y = palette.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP is enough to make the palette select the colour under it.
        palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(Color.RED, palette.getSelectedColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(text(activity).getPaint().getShader() instanceof LinearGradient);
        // The colour is applied as a LinearGradient shader, and drawing the view must produce at
        // least one exactly red pixel.
        assertTrue(countPixels(render(text(activity)), Color.RED) > 0);
    }

    @Test
    public void textureIsTiledAndPlainEntryAppliesColour() throws Exception {
        final TextActivity activity = start();
        activity.findViewById(R.id.lay_main_font_texture).performClick();
        // The intent is read but TextureActivity is never built; the test hands back a result of
        // its own making.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextureActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("texture_path", "assets://textures/texture_01.png"));
        // The texture loads off the main thread, so the test idles and polls until the paint's
        // shader becomes a BitmapShader.
        TestSupport.waitFor(() -> text(activity).getPaint().getShader() instanceof BitmapShader);

        // The plain entry, the first one in the texture list, replaces the bitmap shader with a
        // gradient without any wait, as the assertion right after it shows.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("texture_path", "assets://border_00.png"));
        assertTrue(text(activity).getPaint().getShader() instanceof LinearGradient);
    }

    @Test
    public void styleDialogAndSizeBar() {
        TextActivity activity = start();
        // Expected Typeface style for each list position in the style dialog.
        int[] styles = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC};
        // The loop walks from BOLD_ITALIC down to NORMAL, so every pick changes the style. A null
        // typeface counts as style 0, which is NORMAL.
        for (int which = 3; which >= 0; which--) {
            activity.findViewById(R.id.lay_main_font_style).performClick();
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(4, items.getCount());
            items.performItemClick(null, which, which);
            assertEquals(styles[which], text(activity).getTypeface() == null ? 0 : text(activity).getTypeface().getStyle());
        }
        SeekBar size = activity.findViewById(R.id.seek_bar_text_size);
        // The size bar starts at 30.
        assertEquals(30, size.getProgress());
        size.setProgress(50);
        // Progress is taken as sp: a value of 50 on a scaledDensity of 1.5 gives a text size of 75
        // px.
        assertEquals(50 * activity.getResources().getDisplayMetrics().scaledDensity, text(activity).getTextSize(), 0.01);
    }

    @Test
    public void doneWritesTextPngAndReturnsItsPath() {
        TextActivity activity = start();
        activity.findViewById(R.id.img_applay).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getStringExtra("text_path"));
        // The PNG is written straight into the app's files directory.
        assertEquals(activity.getFilesDir(), file.getParentFile());
        Bitmap png = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertNotNull(png);
        // More than 20 fully white pixels shows that the default text was drawn into the PNG, not
        // just an empty image.
        assertTrue(countPixels(png, Color.WHITE) > 20);
    }

    /**
     * Depth-first search that returns the first ColorPalette in child order, or null if the tree
     * has none.
     */
    private static ColorPalette findPalette(View view) {
        if (view instanceof ColorPalette) {
            return (ColorPalette) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ColorPalette found = findPalette(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The view must already be laid out, because a zero width or height makes createBitmap throw.
     */
    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /**
     * Compares full ARGB values, so antialiased edge pixels that are close to the colour are not
     * counted.
     */
    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
