package com.jalvirio.creativedesigns;

import com.android.objects.MetaDataCategory;

import java.util.List;

/** Picks one of the stored stickers and returns it as the "sticker_path" extra. */
public class StickerActivity extends PickerActivity {

    @Override
    protected List<String> images(MetaDataCategory category) {
        // This is null when the JSON has no "stickers" key, and the grid is then empty.
        return category.stickersDatas;
    }

    @Override
    protected String resultKey() {
        return "sticker_path";
    }
}
