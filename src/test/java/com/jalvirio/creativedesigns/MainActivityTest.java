/*
 * Drives the editor screen under Robolectric, starting it from the launcher intent either bare or
 * with a photo path, then working each menu action and checking both the intent it fires and what
 * changes in its views. Screens that the editor starts for a result are popped from the shadow
 * activity's queue, built from that very intent, clicked, and their result fed back, so flows
 * chain editor, picker and editor again. The `activity` and `photo` fields are shared by every
 * helper; `start` must run first in each test, and calling it again replaces the activity. Dialog
 * helpers act on the latest dialog shown, so they must follow the click that opened it.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvirio.creativedesigns.dialogs.OpacityDialog;
import com.jalvirio.creativedesigns.sticker.StickerView;
import com.jalvirio.creativedesigns.utils.AppConstants;
import com.jalvirio.creativedesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.io.OutputStream;

/**
 * Native graphics mode makes Robolectric decode and draw real bitmaps, which the width and pixel
 * assertions below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Replaced on each `start`; the earlier activity is not torn down, and helpers only ever reach
     * the newest one.
     */
    private MainActivity activity;
    /**
     * Set only by `start(true)`, so after `start(false)` it keeps whatever an earlier call in the
     * same test left there.
     */
    private File photo;

    /** Starts the editor as the launcher does, or with a photo, and waits for its image. */
    private void start(boolean withPhoto) throws Exception {
        // The launch intent opens the editor as from the home screen; the photo extras are added
        // to this same intent.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (withPhoto) {
            // A 50×40 photo, whose width 50 can be told apart from the 120-pixel default image in
            // `startShowsDefaultImageOrTheGivenPhoto`.
            photo = TestSupport.pngFile(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png", 50, 40, Color.GREEN);
            // The same path goes in as both extras, which is why the crop and erase tests later
            // expect the photo path in each of them.
            intent.putExtra("image_path", photo.getAbsolutePath()).putExtra("crop_path", photo.getAbsolutePath());
        }
        // `setup()` runs the activity through create, start, resume and visible, so its views are
        // attached and measured before the asserts.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The foreground bitmap may not be set yet when `setup` returns, so this waits for it
        // before any test reads it.
        TestSupport.waitFor(() -> foreground() != null);
    }

    private Bitmap foreground() {
        ImageView view = activity.findViewById(R.id.img_main_fg);
        // Returns null while no drawable is set, so wait predicates can poll it early; any
        // drawable present must be a `BitmapDrawable` or the cast throws.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Idling after the click lets the handlers and dialogs it posts run before the caller asserts
     * anything.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    private void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Acts on the latest dialog, which must be a support `AlertDialog`; `button` is one of the
     * `DialogInterface.BUTTON_*` constants.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * Pops the next intent the editor started for a result, so each call consumes one entry, and a
     * second call for the same launch sees the next one instead; it throws if the queue is empty.
     */
    private ShadowActivity.IntentForResult started(Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Runs the screen that the editor started, lets it act, and hands its result back. */
    private Activity run(Class<? extends Activity> screen, int requestCode) {
        // Building the screen from the editor's own intent passes along the extras and request the
        // editor chose.
        return Robolectric.buildActivity(screen, started(screen, requestCode).intent).setup().get();
    }

    private void handBack(Activity screen) {
        // Handing back the screen's start intent lets the shadow match it to the request code the
        // editor used, then delivers the screen's result code and data to `onActivityResult`.
        shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idle();
    }

    /**
     * Taps row 0 of the picker's `list_texture` list, then waits, since the picker may finish only
     * after its own work, before feeding the result back.
     */
    private Activity pickFirst(Class<? extends Activity> screen, int requestCode) throws Exception {
        final Activity picker = run(screen, requestCode);
        ((RecyclerView) picker.findViewById(R.id.list_texture)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.waitFor(picker::isFinishing);
        handBack(picker);
        return picker;
    }

    private ViewGroup stickers() {
        // The container whose children are the stickers added so far; tests count them and cast
        // each to `StickerView`.
        return activity.findViewById(R.id.mContentStickerView);
    }

    private void touch(View view, int action, float x, float y) {
        // Down and event time are the same instant; coordinates are in the view's own pixels and
        // the event goes straight to the view, not through its parent.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the sticker's handle at a corner of its fitted bitmap (0 top-left delete, 1 top-right edit). */
    private void tapHandle(StickerView sticker, int corner, int size) {
        // Assumes the sticker bitmap is fitted into a `size`-square centred in the view: for a
        // 300×300 view and size 96, corner 1 is tapped at (198, 102) and corner 0 at (102, 102).
        float x = sticker.getWidth() / 2f + (corner == 1 ? size / 2f : -size / 2f);
        float y = sticker.getHeight() / 2f - size / 2f;
        // A down and an up at the same point make a tap rather than a drag.
        touch(sticker, MotionEvent.ACTION_DOWN, x, y);
        touch(sticker, MotionEvent.ACTION_UP, x, y);
        TestSupport.idle();
    }

    private void grantPermissions() {
        // Granting through the shadow application makes the editor's permission checks pass, so
        // the camera and gallery choices skip the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Dialog imagePicker() {
        // The change-image button opens the dialog that holds the camera, gallery, crop and erase
        // choices.
        click(R.id.lay_main_change_image);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsDefaultImageOrTheGivenPhoto() throws Exception {
        // A bare start shows the 120-pixel default image; the second start builds a fresh activity
        // that shows the 50-pixel photo.
        start(false);
        assertEquals(120, foreground().getWidth());
        start(true);
        assertEquals(50, foreground().getWidth());
    }

    @Test
    public void canvasSizeSetsRatioOfFirstFrameSize() throws Exception {
        start(false);
        View frame = activity.findViewById(R.id.frameMainLayout);
        int width = frame.getWidth();
        int height = frame.getHeight();
        assertTrue(width > 0 && height > width);
        // Rows are list position, expected width, expected height. For a 320×480 frame: position 1
        // gives 320×320, position 9 gives 180×480 (0.5625 of the width), position 4 gives 320×384
        // (0.8 of the height).
        int[][] expected = {{1, width, width}, {9, (int) (width * 0.5625f), height}, {4, width, (int) (height * 0.8f)}};
        for (int[] item : expected) {
            click(R.id.lay_main_add_canvas_size);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item[0], item[0]);
            TestSupport.idle();
            assertEquals(item[1], frame.getLayoutParams().width);
            assertEquals(item[2], frame.getLayoutParams().height);
        }
    }

    @Test
    public void textResultAddsSticker() throws Exception {
        start(false);
        click(R.id.lay_main_add_text);
        // The text screen is expected to be started for result with request code 214.
        Activity text = run(TextActivity.class, 214);
        text.findViewById(R.id.img_applay).performClick();
        handBack(text);
        assertEquals(1, stickers().getChildCount());
        Bitmap written = BitmapFactory.decodeFile(shadowOf(text).getResultIntent().getStringExtra("text_path"));
        assertEquals(written.getWidth(), ((StickerView) stickers().getChildAt(0)).getBitmap().getWidth());
    }

    @Test
    public void tattooGoesThroughOpacityDialogAndEditUpdatesSameSticker() throws Exception {
        start(false);
        click(R.id.lay_main_tatoos);
        pickFirst(TattoosActivity.class, 316);
        // After the tattoo result the editor opens an opacity dialog, possibly not at once, so the
        // test waits for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OpacityDialog);
        OpacityDialog dialog = (OpacityDialog) ShadowDialog.getLatestDialog();
        View line = dialog.findViewById(R.id.picker);
        // Giving the colour line a 150×40 box places the tap at (5, 5) inside it; that tap picks
        // the colour the sticker must end up with.
        line.layout(0, 0, 150, 40);
        touch(line, MotionEvent.ACTION_DOWN, 5, 5);
        touch(line, MotionEvent.ACTION_UP, 5, 5);
        clickIn(dialog, R.id.txt_btn_ok);
        assertEquals(1, stickers().getChildCount());
        StickerView sticker = (StickerView) stickers().getChildAt(0);
        assertTrue(sticker.getInTattoo());
        // The sticker keeps the tattoo flag and the colour picked on the line.
        assertEquals(Color.parseColor("#801b46b1"), sticker.getInSelectedColor());

        // Corner 1 is the edit handle: it must open a second opacity dialog for the same sticker,
        // not reuse the first.
        tapHandle(sticker, 1, 96);
        OpacityDialog edit = (OpacityDialog) ShadowDialog.getLatestDialog();
        assertTrue(edit != dialog && edit.isShowing());
        // The colour-picker button opens an alert; its positive button accepts, and OK in the
        // opacity dialog then changes this sticker's colour in place without adding another.
        clickIn(edit, R.id.img_color_picker);
        press(DialogInterface.BUTTON_POSITIVE);
        clickIn(edit, R.id.txt_btn_ok);
        assertEquals(1, stickers().getChildCount());
        assertEquals(0x80ffa86f, sticker.getInSelectedColor());
    }

    @Test
    public void stickerAddedAndDeleteAsksFirst() throws Exception {
        start(false);
        click(R.id.lay_main_sticker);
        pickFirst(StickerActivity.class, 311);
        TestSupport.waitFor(() -> stickers().getChildCount() == 1);
        StickerView sticker = (StickerView) stickers().getChildAt(0);
        // Corner 0 is the delete handle; it asks first, so the negative answer leaves the sticker
        // and only the positive one removes it.
        tapHandle(sticker, 0, 96);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stickers().getChildCount());
        tapHandle(sticker, 0, 96);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stickers().getChildCount());
    }

    @Test
    public void cameraAsksPermissionsThenCapturesIntoProviderFile() throws Exception {
        // The first camera tap has no permissions yet, so the editor asks for them instead of
        // starting the capture.
        start(false);
        clickIn(imagePicker(), R.id.lay_pick_camera);
        assertEquals(AppConstants.REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; popping it here means
        // the next pop returns the capture intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        grantPermissions();
        // Called directly with empty arrays after granting; the capture that follows comes from
        // the permissions now granted.
        activity.onRequestPermissionsResult(AppConstants.REQUEST_CAMERA, new String[0], new int[0]);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's file provider, not be a plain file Uri.
        assertEquals("hd.fashion.romancepictures.romanticpictures.lovequotes.provider", output.getAuthority());
        // Writes a 30×20 PNG through the provider Uri as a camera app would; the capture result
        // carries no data because the picture is already in that file.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // After capture the editor starts the crop screen (request 218) on the captured file, and
        // width 30 proves it is that file.
        String path = started(CropActivity.class, 218).intent.getStringExtra("image_path");
        assertEquals(30, BitmapFactory.decodeFile(path).getWidth());

        // Permissions are now granted, so the second tap goes straight to capture.
        clickIn(imagePicker(), R.id.lay_pick_camera);
        capture = shadowOf(activity).getNextStartedActivityForResult();
        // Deleting every file in the capture folder before the result arrives leaves the editor
        // with no picture, so it shows the toast instead of starting the crop screen.
        for (File file : new File(path).getParentFile().listFiles()) {
            file.delete();
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("The picture is not on the memory card.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryOpensBodyPartsOrSystemPickerThenCrop() throws Exception {
        start(false);
        grantPermissions();
        clickIn(imagePicker(), R.id.lay_pick_gallery);
        // With no `meta_data` preference set, the gallery choice opens the body-part gallery
        // (request 314).
        started(BodyGalleryActivity.class, 314);

        // `commit` writes at once, so the next click already sees `meta_data` and the editor turns
        // to the system picker.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("meta_data", "{}").commit();
        clickIn(imagePicker(), R.id.lay_pick_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File picked = TestSupport.pngFile(activity.getCacheDir(), "picked.png", 20, 20, Color.BLUE);
        // The picked image comes back as a file Uri, and its path is handed unchanged to the crop
        // screen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getAbsolutePath(), started(CropActivity.class, 218).intent.getStringExtra("image_path"));
    }

    @Test
    public void cropAndEraseOpenOnlyForAPhoto() throws Exception {
        start(false);
        // With the default image neither crop nor erase starts anything; the single null check
        // covers both clicks, since nothing was queued.
        clickIn(imagePicker(), R.id.lay_crop_image);
        clickIn(imagePicker(), R.id.lay_erase_image);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        start(true);
        clickIn(imagePicker(), R.id.lay_crop_image);
        // The crop screen gets the photo through `crop_path`; the eraser (request 219) gets it
        // through both extras.
        assertEquals(photo.getAbsolutePath(), started(CropActivity.class, 218).intent.getStringExtra("crop_path"));
        clickIn(imagePicker(), R.id.lay_erase_image);
        Intent erase = started(EraserActivity.class, 219).intent;
        assertEquals(photo.getAbsolutePath(), erase.getStringExtra("image_path"));
        assertEquals(photo.getAbsolutePath(), erase.getStringExtra("crop_path"));
    }

    @Test
    public void cropEraseAndBodyPartResultsShowNewImage() throws Exception {
        start(true);
        clickIn(imagePicker(), R.id.lay_crop_image);
        Activity crop = run(CropActivity.class, 218);
        crop.findViewById(R.id.img_applay).performClick();
        handBack(crop);
        // The crop screen's rectangle, applied unchanged to the 50×40 photo, must give a
        // 40-pixel-wide foreground.
        TestSupport.waitFor(() -> foreground().getWidth() == 40);

        clickIn(imagePicker(), R.id.lay_erase_image);
        final Activity eraser = run(EraserActivity.class, 219);
        // The eraser is applied only after its `main_rel` holds two children; the foreground then
        // becomes 320 pixels wide.
        TestSupport.waitFor(() -> ((ViewGroup) eraser.findViewById(R.id.main_rel)).getChildCount() == 2);
        eraser.findViewById(R.id.img_applay).performClick();
        TestSupport.waitFor(eraser::isFinishing);
        handBack(eraser);
        TestSupport.waitFor(() -> foreground().getWidth() == 320);

        // Granted first so the gallery choice opens the body-part gallery instead of asking for
        // permission; its first item is 120 pixels wide.
        grantPermissions();
        clickIn(imagePicker(), R.id.lay_pick_gallery);
        pickFirst(BodyGalleryActivity.class, 314);
        TestSupport.waitFor(() -> foreground().getWidth() == 120);
    }

    @Test
    public void borderBackgroundAndBackgroundColour() throws Exception {
        start(true);
        click(R.id.lay_main_outline);
        pickFirst(BorderActivity.class, 312);
        // A chosen border shows as the frame's foreground drawable.
        TestSupport.waitFor(() -> activity.findViewById(R.id.frameMainLayout).getForeground() != null);

        click(R.id.lay_main_bg_background);
        // Peeking leaves the intent queued for `pickFirst`; the background picker is given the
        // photo as `crop_path`.
        assertEquals(photo.getAbsolutePath(), shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra("crop_path"));
        pickFirst(BackgroundActivity.class, 313);
        final ImageView background = activity.findViewById(R.id.img_main_bg);
        TestSupport.waitFor(() -> background.getDrawable() != null);
        assertEquals(120, background.getDrawable().getIntrinsicWidth());

        click(R.id.lay_main_bg_color);
        press(DialogInterface.BUTTON_POSITIVE);
        // After the colour dialog's positive button the background holds a colour bitmap whose
        // first pixel matches one made by `createColorBitmap` for that colour.
        assertEquals(AppUtils.createColorBitmap(0x80ffa86f).getPixel(0, 0), ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void locksSwitchGesturesAndIcons() throws Exception {
        start(false);
        // Rows are button id, icon when the lock is on, and icon when it is off; two clicks turn
        // each lock on then off, so every gesture below starts unlocked.
        int[][] locks = {{R.id.img_zoom_lock, R.drawable.ic_menu_zoom_lock_enable, R.drawable.ic_menu_zoom},
                {R.id.img_rotate_lock, R.drawable.ic_menu_rotate_lock_enable, R.drawable.ic_menu_rotate_lock},
                {R.id.img_translate_lock, R.drawable.ic_menu_movement_lock_enable, R.drawable.ic_menu_movement_lock}};
        for (int[] lock : locks) {
            ImageView button = activity.findViewById(lock[0]);
            click(lock[0]);
            assertEquals(lock[1], shadowOf(button.getDrawable()).getCreatedFromResId());
            click(lock[0]);
            assertEquals(lock[2], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        View image = activity.findViewById(R.id.img_main_fg);
        // A 30-pixel drag to the right must move the image right.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 130, 100);
        assertTrue(image.getTranslationX() > 0);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The second finger goes down at (100+50, 100), a 50-pixel span along x; the pointer index
        // goes in the action's index bits.
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 100, 100, 150, 100));
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, ids, 100, 100, 100, 200));
        // Moving the second finger to (100, 200) makes the span 100 along y: scale 100 / 50 = 2,
        // and rotation from 0° to 90°.
        assertEquals(2f, image.getScaleX(), 0.01f);
        assertEquals(90f, image.getRotation(), 0.01f);

        // With the move lock on, a 50-pixel drag must leave the translation where it was.
        click(R.id.img_translate_lock);
        float x = image.getTranslationX();
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 150, 100);
        assertEquals(x, image.getTranslationX(), 0.01f);
    }

    /**
     * Builds one event carrying two pointers; `ids` must hold pointer ids 0 and 1, and the
     * trailing arguments set meta state, buttons, precision 1, device, edge flags, source and
     * flags.
     */
    private static MotionEvent twoFingers(long time, int action, MotionEvent.PointerProperties[] ids, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
        first.x = x0;
        first.y = y0;
        MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
        second.x = x1;
        second.y = y1;
        return MotionEvent.obtain(time, time, action, 2, ids, new MotionEvent.PointerCoords[]{first, second}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private Intent saveAndOpenShare() throws Exception {
        // Saving finishes after the click returns, so this waits until an activity is queued,
        // peeking so the pop below still sees it, then expects the share screen (request 216).
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return started(ShareActivity.class, 216).intent;
    }

    @Test
    public void saveWritesFrameAndShareResultFinishesOrDeletes() throws Exception {
        start(false);
        click(R.id.lay_main_bg_background);
        pickFirst(BackgroundActivity.class, 313);
        click(R.id.lay_main_sticker);
        pickFirst(StickerActivity.class, 311);
        TestSupport.waitFor(() -> stickers().getChildCount() == 1);
        click(R.id.imagesave);
        Intent share = saveAndOpenShare();
        File saved = new File(share.getStringExtra("image_path"));
        Bitmap png = BitmapFactory.decodeFile(saved.getAbsolutePath());
        View frame = activity.findViewById(R.id.frameMainLayout);
        // The saved PNG is as wide as the frame, and three sample points (left edge middle, top
        // centre, centre) must hold fixed colours from the chosen background and sticker.
        assertEquals(frame.getWidth(), png.getWidth());
        assertEquals(Color.rgb(0xF8, 0xBB, 0xD0), png.getPixel(1, png.getHeight() / 2));
        assertEquals(Color.rgb(0x90, 0xA4, 0xAE), png.getPixel(png.getWidth() / 2, 10));
        assertEquals(Color.rgb(0xF4, 0x43, 0x36), png.getPixel(png.getWidth() / 2, png.getHeight() / 2));

        // A cancelled share that names the file makes the editor delete it and stay open; an OK
        // share makes it finish with `RESULT_OK`.
        shadowOf(activity).receiveResult(share, Activity.RESULT_CANCELED, new Intent().putExtra("image_path", saved.getAbsolutePath()));
        assertFalse(saved.exists());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksToSaveOrDiscardOnlyWithChanges() throws Exception {
        start(false);
        activity.onBackPressed();
        // The positive answer saves and opens the share screen; a second back after that save
        // finishes with `RESULT_CANCELED` without asking again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(saveAndOpenShare());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        start(false);
        activity.onBackPressed();
        // The negative answer discards and finishes.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // A plain file in place of the pictures folder that the save above made: saving fails, and
        // back must still ask.
        start(false);
        // Deleting the folder's files first lets `delete` remove the now empty folder before a
        // plain file is made under its name.
        File folder = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), "Romantic Pic Editor");
        for (File saved : folder.listFiles()) {
            saved.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the progress dialog shown while saving to close; the save failed, so back must
        // show a dialog again and leave the editor open.
        TestSupport.waitFor(() -> !progress.isShowing());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
