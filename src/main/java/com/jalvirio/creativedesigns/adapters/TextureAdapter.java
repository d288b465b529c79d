/*
 * Recycler adapter for image grids: each row's ImageView is filled by the shared ImageLoader from
 * the URI at that position. The row view carries the URI as its tag, so click handlers read the
 * picked image straight from the view. The list is copied when set, one optional listener receives
 * taps, and release empties both.
 */
package com.jalvirio.creativedesigns.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.util.ArrayList;
import java.util.List;

/** Shows image URIs through the ImageLoader; each item view's tag is its URI. */
public class TextureAdapter extends RecyclerView.Adapter<TextureAdapter.TextureHolder> {

    public interface TextureClickListener {
        void onTextureClick(int position, View view);
    }

    private final ImageLoader imageLoader;
    private final List<String> textures = new ArrayList<>();
    private TextureClickListener listener;

    public TextureAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setTextures(List<String> textures) {
        this.textures.clear();
        // Copying keeps the adapter apart from the caller's list. An empty list gives an empty
        // grid.
        this.textures.addAll(textures);
        notifyDataSetChanged();
    }

    public void setOnTextureClickListener(TextureClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called from PickerActivity.onDestroy. No change is notified, so views already bound keep
     * their images.
     */
    public void release() {
        textures.clear();
        listener = null;
    }

    @Override
    public TextureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextureHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_texture, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextureHolder holder, int position) {
        String texture = textures.get(position);
        holder.itemView.setTag(texture);
        // The shared loader fetches the image and fills this ImageView when it arrives.
        imageLoader.displayImage(texture, holder.imageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is the one at tap time, and the view passed on carries the URI
                    // tag.
                    listener.onTextureClick(holder.getAdapterPosition(), view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return textures.size();
    }

    static class TextureHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        TextureHolder(View itemView) {
            super(itemView);
            // The item layout must contain an ImageView with id img_texture.
            imageView = (ImageView) itemView.findViewById(R.id.img_texture);
        }
    }
}
