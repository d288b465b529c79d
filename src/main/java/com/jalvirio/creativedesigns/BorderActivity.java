package com.jalvirio.creativedesigns;

import com.android.objects.MetaDataCategory;

import java.util.List;

/** Picks one of the stored frames and returns it as the "border_path" extra. */
public class BorderActivity extends PickerActivity {

    @Override
    protected List<String> images(MetaDataCategory category) {
        // This is null when the JSON has no "border" key, and the grid is then empty.
        return category.borderDatas;
    }

    @Override
    protected String resultKey() {
        return "border_path";
    }
}
