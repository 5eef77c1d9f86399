/*
 * Settings screen with one switch bound to the FAKE_MESSAGE preference. onCreate sets the switch
 * from the stored flag and then registers the activity as its listener, so each later toggle
 * writes the new state back through SharedPreferencesStorage. The toolbar's up arrow and the back
 * key both leave through onBackPressed, which finishes with a fade.
 */
package com.galnevia.applock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;

/**
 * One switch for FAKE_MESSAGE: when on, LockAppService shows FakeMessageActivity instead of the
 * lock screen.
 */
public class FakeMessageSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_message_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView toolbarTitleTv = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTv.setText(getString(R.string.fake_message));

        Switch fakeMessageSwitch = (Switch) findViewById(R.id.switch_fake_message);
        // The stored state is applied before the listener is attached, so restoring it does not
        // cause a write. An unset flag reads as false, leaving the switch off.
        fakeMessageSwitch.setChecked(SharedPreferencesStorage.getBooleanValue(this, "FAKE_MESSAGE"));
        fakeMessageSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The value is written with apply(). The new state is visible to readers in this process
        // at once, before it reaches disk.
        SharedPreferencesStorage.setBooleanValue(this, "FAKE_MESSAGE", isChecked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is sent through onBackPressed so that both ways out use the same fade
        // transition.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        // This must come after finish(), where it replaces the default exit animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
