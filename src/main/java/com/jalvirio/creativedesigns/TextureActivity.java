/*
 * Shows a two-column grid of textures and returns the one the user picks. The list always starts
 * with the built-in plain colour asset, followed by any texture paths in the JSON stored under the
 * "meta_data" preference. Tapping an entry returns its path as "texture_path" with RESULT_OK,
 * while the cancel button and back key return RESULT_CANCELED.
 */
package com.jalvirio.creativedesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MetaDataCategory;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.Logger;
import com.jalvirio.creativedesigns.adapters.TextureAdapter;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TextureActivity extends BaseActivity {
    private TextureAdapter textureAdapter;
    private RecyclerView recyclerView;
    private String logTag = "TextureActivity";
    private ImageLoader imageLoader;
    private String metaJson;
    private Type metaType;
    private MetaDataCategory category;
    private ArrayList<String> textures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texture);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initImageLoader();
        // Both calls must come before the adapter is built: the adapter takes imageLoader, and
        // setTextures receives the list loadTextures filled.
        loadTextures();

        recyclerView = (RecyclerView) findViewById(R.id.list_texture);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        textureAdapter = new TextureAdapter(imageLoader);
        recyclerView.setAdapter(textureAdapter);
        textureAdapter.setTextures(textures);
        recyclerView.setHasFixedSize(true);

        textureAdapter.setOnTextureClickListener(new TextureAdapter.TextureClickListener() {
            @Override
            public void onTextureClick(int position, View view) {

                // The clicked view's tag is read as the texture path; an empty tag is ignored and
                // the screen stays open.
                String texture_path = (String) view.getTag();
                if (texture_path != null && texture_path.length() != 0) {
                    Logger.debug(logTag, "texture_path::" + texture_path);
                    Intent intent = new Intent();
                    intent.putExtra("texture_path", texture_path);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });
        // Cancel goes through onBackPressed so the button and the back key return the same result.
        findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadBannerAd();
            loadInterstitialAd();
        }

    }


    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    // The built-in plain color entry comes first, followed by textures from the stored metadata
    private void loadTextures() {

        textures.clear();
        textures.add("assets://border_00.png");
        // The stored JSON is parsed with Gson into MetaDataCategory; an empty preference or a
        // missing or empty textureDatas leaves just the built-in entry.
        metaJson = AppUtils.getPreference(getActivity(), "meta_data", "");
        if (metaJson != null && metaJson.length() > 0) {
            Logger.debug(logTag, "loadTexture response:" + metaJson);
            metaType = new TypeToken<MetaDataCategory>() {
            }.getType();
            Gson gson = new Gson();
            category = gson.fromJson(metaJson, metaType);
            if (category != null) {
                if (category.textureDatas != null && category.textureDatas.isEmpty() == false) {
                    Logger.debug(logTag, "textureArrayList:" + category.textureDatas.size());
                    textures.addAll(category.textureDatas);

                }
            }

        }
    }


    @Override
    public void onDestroy() {
        // References are cleared and the adapter detached inside a try, so super.onDestroy still
        // runs if a field is null.
        try {
            metaJson = null;
            metaType = null;
            category = null;
            textures.clear();
            textureAdapter.release();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
