/*
 * Previews a sticker bitmap tinted with a chosen colour. Every colour change goes through
 * setColor, which stores the colour and redraws the preview. Changes can come from the reset icon,
 * the LineColorPicker strip, or an outside caller. Views are bound in onCreate, so setColor called
 * before the dialog is shown stores the colour but fails to draw; onCreate later applies that
 * stored colour. OK passes the stored values to onConfirm and then closes the dialog. Cancel
 * closes it without calling the callback.
 */
package com.jalvirio.creativedesigns.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirio.creativedesigns.utils.AppUtils;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

/**
 * Shows a sticker tinted by a chosen colour and hands the final choice back to the callback;
 * updateExisting and inTattoo are only passed through unchanged.
 */
public class OpacityDialog extends Dialog {

	private boolean inTattoo = false;
	private boolean updateExisting = false;
	private Bitmap bitmap;
	/**
	 * The tint colour passed to AppUtils.tintBitmap; the picker stores its colour here.
	 */
	private int color = 0;
	private ImageView stickerView;
	private OpacityDialogCallback callback;
	
	private View.OnClickListener resetColorListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Stores 0 as the colour, the same as the field's default, and redraws with it.
			setColor(0);
		}
	};
	
	/**
	 * The picker icon does not change the colour itself; it defers to the callback's onPickColor.
	 */
	private View.OnClickListener pickerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			callback.onPickColor();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Closes without calling the callback, so a colour picked here is discarded.
			dismiss();
		}
	};
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
                // The bitmap passed on is the original one given to the constructor, never the
                // tinted preview. If onConfirm throws, dismiss is skipped and the dialog stays
                // open.
                callback.onConfirm(updateExisting, bitmap, inTattoo, color);
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	};

	public OpacityDialog(Context context, boolean updateExisting, Bitmap bitmap,
			boolean inTattoo, int color, OpacityDialogCallback callback) {
		super(context);
		this.updateExisting = updateExisting;
		this.bitmap = bitmap;
		this.inTattoo = inTattoo;
		this.color = color;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_tattoo_opacity);
		
		try {
            stickerView = (ImageView)  findViewById(R.id.img_sticker);

            ImageView removeColor = (ImageView) findViewById(R.id.img_color_remove);
            removeColor.setOnClickListener(resetColorListener);
            
            ImageView colorPicker = (ImageView) findViewById(R.id.img_color_picker);
            colorPicker.setOnClickListener(pickerListener);
            
            TextView btnOk = (TextView) findViewById(R.id.txt_btn_ok);
            btnOk.setOnClickListener(okListener);
            
            TextView btnCancel = (TextView) findViewById(R.id.txt_btn_cancel);
            btnCancel.setOnClickListener(cancelListener);
            
    		// Applies the constructor's colour now that stickerView exists.
    		setColor(color);
            
            LineColorPicker picker = (LineColorPicker) findViewById(R.id.picker);

    		// Fifteen preset colours, each with alpha 0x80, so every tint is about half
    		// transparent.
    		int[] rgbColors = { 
    	            Color.parseColor("#801b46b1"), 
    	            Color.parseColor("#805c3382"), 
    	            Color.parseColor("#80841958"), 
    	            Color.parseColor("#80a91edf"), 
    	            Color.parseColor("#80ff00ff"), 
    	            Color.parseColor("#80ffa86f"), 
    	            Color.parseColor("#80efc373"), 
    	            Color.parseColor("#80e59c17"), 
    	            Color.parseColor("#80422910"), 
    	            Color.parseColor("#80ffff7f"), 
    	            Color.parseColor("#80ff8432"), 
    	            Color.parseColor("#80ff0000"), 
    	            Color.parseColor("#80800080"), 
    	            Color.parseColor("#80d69494"), 
    	            Color.parseColor("#80831225"), 
            };
            
            picker.setColors(rgbColors);
            // The listener is attached only after this call, so any change this makes does not
            // reach setColor.
            picker.setSelectedColor(0);
            picker.setOnColorChangedListener(new OnColorChangedListener() {
				
				@Override
				public void onColorChanged(int color) {
					setColor(color);
				}
			});
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Sets the field before drawing, so the colour is kept even when stickerView is still null and
	 * drawing throws.
	 */
	public void setColor(int color) {
		try{
			this.color = color;
			stickerView.setImageBitmap(null);
			// Always tints the untouched original bitmap, so repeated changes never stack on one
			// another.
			stickerView.setImageBitmap(AppUtils.tintBitmap(
                    bitmap, color));
		}catch (Exception e) {
            e.printStackTrace();
        }
	}
}
