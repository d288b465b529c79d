/*
 * Edits a piece of text: the field starts with the text passed in, done returns whatever was
 * typed, and back returns RESULT_CANCELED with no text.
 */
package com.jalvirio.creativedesigns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

/**
 * The text editor: an edit field holding the "editor_text_arg" extra; done returns the typed text
 * as the "shayari_path" extra.
 */
public class CustomKeyboardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_keyboard);
        final EditText editText = (EditText) findViewById(R.id.edit_text);
        // A missing extra gives null, which leaves the field empty.
        editText.setText(getIntent().getStringExtra("editor_text_arg"));
        findViewById(R.id.img_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes back under the same "shayari_path" key that the category chooser
                // uses, so callers read both results the same way.
                setResult(RESULT_OK, new Intent().putExtra("shayari_path", editText.getText().toString()));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
