/*
 * Fills two fields with the stored "account" and "admin" strings. Tapping the floating button
 * writes both back to the "Settings" preferences and closes the screen.
 */
package net.velvatec.lotus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

/**
 * Where the user enters the "account" and "admin" settings that PuffActivity and InfoActivity read.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        final EditText account = findViewById(R.id.account);
        final EditText admin = findViewById(R.id.admin);
        account.setText(settings.getString("account", ""));
        admin.setText(settings.getString("admin", ""));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are stored exactly as typed, empty text included, with no check on
                // the account.
                SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                editor.putString("account", account.getText().toString());
                editor.putString("admin", admin.getText().toString());
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so activities resumed after finish read the new values.
                editor.apply();
                finish();
            }
        });
    }
}
