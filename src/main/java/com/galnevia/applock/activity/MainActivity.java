/*
 * Main screen with a toolbar and a two-page pager whose tabs are tied to it. Page 0 holds
 * AppLockFragment and page 1 holds AppListFragment. The toolbar menu, inflated from main_menu,
 * starts PasswordSettingsActivity or HideIconActivity. Any other item falls through to the default
 * handling.
 */
package com.galnevia.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.galnevia.applock.R;
import com.galnevia.applock.fragment.AppListFragment;
import com.galnevia.applock.fragment.AppLockFragment;

/**
 * Two pages: the locked apps and all apps. The toolbar menu opens the lock settings and the hide
 * icon screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when no fragment for that position is
                // already attached. It must therefore return a new instance, never a shared one.
                // Every position other than 0 becomes the all-apps page.
                return position == 0 ? new AppLockFragment() : new AppListFragment();
            }

            @Override
            public int getCount() {
                // This count must stay in step with getItem and getPageTitle, which both treat
                // position 0 as the locked page and any other position as the all-apps page.
                // Raising it without changing them would show a second all-apps page.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.locked_apps : R.string.all_apps);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true is what makes the inflated menu appear in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true. Ids not listed here, such as the home item, go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_lock_settings:
                startActivity(new Intent(this, PasswordSettingsActivity.class));
                return true;
            case R.id.action_hide_icon:
                startActivity(new Intent(this, HideIconActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
