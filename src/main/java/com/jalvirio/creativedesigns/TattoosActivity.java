package com.jalvirio.creativedesigns;

import com.android.objects.MetaDataCategory;

import java.util.List;

/** Picks one of the stored tattoos and returns it as the "tattoos_path" extra. */
public class TattoosActivity extends PickerActivity {

    @Override
    protected List<String> images(MetaDataCategory category) {
        // This is null when the JSON has no "tattoos" key, and the grid is then empty.
        return category.tattoosDatas;
    }

    @Override
    protected String resultKey() {
        return "tattoos_path";
    }
}
