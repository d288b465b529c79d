/*
 * Two-step chooser on one ListView: it first lists the shayari category names from the stored
 * metadata, then the texts of the tapped category. The category field marks the step. Null means
 * names are shown, set means texts are shown, and a tap on a text finishes with it.
 */
package com.jalvirio.creativedesigns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.jalvirio.creativedesigns.utils.AppUtils;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.util.ArrayList;

/**
 * Lists the shayari categories of the stored metadata; a tapped category lists its texts, and a
 * tapped text is returned as the "shayari_path" extra.
 */
public class ShayariTypeDialogActivity extends BaseActivity {
    private ListView listView;
    /**
     * Null while names are listed. The first tap sets it and nothing clears it, so every later tap
     * picks a text.
     */
    private MetaDataCategory.ShayariCategory category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shayari_type);
        final MetaDataCategory meta = new Gson().fromJson(AppUtils.getPreference(this, "meta_data", ""), MetaDataCategory.class);
        final ArrayList<String> names = new ArrayList<>();
        // Names are added in list order, so a tapped position indexes shayari_categoryDatas
        // directly.
        for (MetaDataCategory.ShayariCategory item : meta.shayari_categoryDatas) {
            names.add(item.name);
        }
        listView = (ListView) findViewById(R.id.list_shayari);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (category == null) {
                    category = meta.shayari_categoryDatas.get(position);
                    setTitle(category.name);
                    // The same listener stays on the list, and the now non-null category sends the
                    // next tap to the else branch.
                    listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, category.texts));
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("shayari_path", category.texts.get(position)));
                    finish();
                }
            }
        });
    }
}
