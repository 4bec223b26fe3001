/*
 * Reads the serialized list of language options from the "Languages" extra and shows each in a
 * plain list row. Tapping a row sets RESULT_OK with that option's code under "Code" and finishes,
 * so the caller gets the choice back in onActivityResult.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lists the book's languages; picking one returns its code in the result extra "Code".
 */
public class LanguageList extends Activity {

    /** A language of the book: its code and the name the list shows. */
    public static class LanguageOption implements Serializable {
        private final String code;
        private final String name;

        public LanguageOption(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * The ArrayAdapter labels each row with toString, so rows show the name while the code
         * stays hidden.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        @SuppressWarnings("unchecked")
        final ArrayList<LanguageOption> languages =
                (ArrayList<LanguageOption>) getIntent().getSerializableExtra("Languages");

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, languages));
        // The position indexes the same list the adapter shows, so it picks the tapped option.
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("Code", languages.get(position).getCode()));
            finish();
        });
        setContentView(list);
    }
}
