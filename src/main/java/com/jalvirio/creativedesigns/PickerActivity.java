/*
 * Base for the single-list image pickers: each subclass names which list of the stored metadata to
 * show and which extra carries the pick back. On creation it parses the "meta_data" preference,
 * copies that list into a two-column grid, and routes a tap through onPicked. By default onPicked
 * finishes with the tapped URI. Subclasses can override it to do work first and call finishWith
 * later. The adapter is released when the screen is destroyed.
 */
package com.jalvirio.creativedesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.jalvirio.creativedesigns.adapters.TextureAdapter;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the images of one list of the stored metadata, in TextureActivity's layout; a tap
 * returns the image under the screen's result key, cancel and back return RESULT_CANCELED.
 */
public abstract class PickerActivity extends BaseActivity {
    /**
     * The shared ImageLoader singleton, kept for subclasses that load the picked image themselves.
     */
    protected ImageLoader imageLoader;
    private TextureAdapter adapter;

    /** The images of this screen's list. */
    protected abstract List<String> images(MetaDataCategory category);

    /** The extra that carries the picked image back. */
    protected abstract String resultKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texture);
        imageLoader = ImageLoader.getInstance();
        List<String> items = new ArrayList<>();
        try {
            // Parse errors are logged and leave items empty, so bad or missing stored JSON gives
            // an empty grid. images is called twice, so it has to return the same list both times.
            MetaDataCategory category = new Gson().fromJson(AppUtils.getPreference(this, "meta_data", ""), MetaDataCategory.class);
            if (category != null && images(category) != null) {
                items.addAll(images(category));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_texture);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new TextureAdapter(imageLoader);
        recyclerView.setAdapter(adapter);
        adapter.setTextures(items);
        adapter.setOnTextureClickListener(new TextureAdapter.TextureClickListener() {
            @Override
            public void onTextureClick(int position, View view) {
                // The URI is read from the tapped view's tag, which the adapter sets when binding,
                // not looked up by position.
                onPicked((String) view.getTag());
            }
        });
        findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed, so it sets the same RESULT_CANCELED.
                onBackPressed();
            }
        });
    }

    protected void onPicked(String path) {
        finishWith(path);
    }

    /**
     * Puts path under resultKey() and closes the screen. Subclasses call this once their own work
     * is done.
     */
    protected void finishWith(String path) {
        setResult(RESULT_OK, new Intent().putExtra(resultKey(), path));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter's list and click listener before the screen goes away.
        adapter.release();
        super.onDestroy();
    }
}
