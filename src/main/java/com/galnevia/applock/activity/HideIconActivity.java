/*
 * Lets the user hide the app's launcher icon by switching a launcher alias component off and on
 * through PackageManager. The switch's starting state is read from that component's current
 * enabled setting, and each change writes the new setting straight back. Turning hiding on also
 * asks for PROCESS_OUTGOING_CALLS if it has not been granted yet.
 */
package com.galnevia.applock.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galnevia.applock.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The hide icon screen. Its option list holds drawable resource ids as autoboxed Integers in a
 * raw list.
 */
public class HideIconActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Launcher alias whose enabled state decides whether the icon appears in the launcher. Its
     * package and class names must match the declared alias exactly, or the PackageManager calls
     * fail.
     */
    private static final ComponentName LAUNCHER_NAME = new ComponentName("com.galnevia.applock", "com.galnevia.applock.Launcher");
    private HideIconActivity activity;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loadingView;
    private JSONArray jsonArray;
    private ArrayList optionArrayList;
    private int imgWidth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_icon);
        this.activity = this;
        this.jsonArray = new JSONArray();
        this.optionArrayList = new ArrayList();
        this.optionArrayList.add(R.drawable.ic_logo);
        this.optionArrayList.add(R.drawable.ic_calculator);
        this.optionArrayList.add(R.drawable.ic_calculator);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView toolbarTitleTv = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTv.setText(getString(R.string.hide_icon));

        Switch hideIconSwitch = (Switch) findViewById(R.id.switch_hide_icon);
        // The switch is checked only when the alias is explicitly disabled. Any other state,
        // including the default, shows as not hidden. The listener is attached after setChecked,
        // so restoring the state doesn't fire onCheckedChanged or prompt for the permission.
        hideIconSwitch.setChecked(getPackageManager().getComponentEnabledSetting(LAUNCHER_NAME) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        hideIconSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Hiding disables the launcher alias; the dial code then reopens the app, which needs
     * PROCESS_OUTGOING_CALLS.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // DONT_KILL_APP keeps the app's process running while the component state changes, so this
        // screen stays open after the toggle.
        getPackageManager().setComponentEnabledSetting(LAUNCHER_NAME, isChecked ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The permission is only requested when hiding and not already granted. Showing the icon
        // again never prompts.
        if (isChecked && ActivityCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button. Every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
