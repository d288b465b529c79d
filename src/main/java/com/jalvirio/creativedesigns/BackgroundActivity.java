package com.jalvirio.creativedesigns;

import com.android.objects.MetaDataCategory;

import java.util.List;

/** Picks one of the stored backgrounds and returns it as the "background_path" extra. */
public class BackgroundActivity extends PickerActivity {

    @Override
    protected List<String> images(MetaDataCategory category) {
        // This is null when the JSON has no "background" key, and the grid is then empty.
        return category.backgroundDatas;
    }

    @Override
    protected String resultKey() {
        return "background_path";
    }
}
