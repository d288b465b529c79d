package com.jalvirio.creativedesigns.utils;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

public class AppConstants {
    /**
     * Distinct codes let activity results tell the four requests apart.
     */
    public static final int REQUEST_CAMERA = 401;
    public static final int REQUEST_GALLERY = 402;
    public static final int REQUEST_CODE_PERMISSION_SETTINGS = 403;
    public static final int REQUEST_CODE_EXTERNAL_APP = 404;
    public static final String KEY_CALLBACK_APPLY_TEXT = "apply_text";
    /** The editor's default image, a drawable pinned to this id in res/values/public.xml. */
    public static final String FALLBACK_IMAGE_PATH = "drawable://" + R.drawable.img_default;
}
