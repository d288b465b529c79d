package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The app's metadata, stored as JSON in the "meta_data" preference: the image lists of the picker
 * screens and the shayari categories.
 */
public class MetaDataCategory {

    /**
     * Gson fills each field from the JSON key named here, and a key missing from the JSON leaves
     * its list null.
     */
    @SerializedName("texture")
    public ArrayList<String> textureDatas;

    @SerializedName("body_parts")
    public ArrayList<String> bodyPartsDatas;

    @SerializedName("border")
    public ArrayList<String> borderDatas;

    @SerializedName("background")
    public ArrayList<String> backgroundDatas;

    @SerializedName("tattoos")
    public ArrayList<String> tattoosDatas;

    @SerializedName("stickers")
    public ArrayList<String> stickersDatas;

    @SerializedName("shayari_category")
    public ArrayList<ShayariCategory> shayari_categoryDatas;

    /**
     * One category: its display name and the texts listed under it.
     */
    public static class ShayariCategory {
        @SerializedName("name")
        public String name;

        @SerializedName("texts")
        public ArrayList<String> texts;
    }
}
