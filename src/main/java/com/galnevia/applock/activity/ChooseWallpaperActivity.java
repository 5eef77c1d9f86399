/*
 * Shows the bundled lock-screen wallpapers in a two-column grid and lets the user pick one,
 * storing the picked row's position under SELECTED_WALLPAPER in shared preferences. onCreate fills
 * a fixed list of drawable ids, sets up the toolbar, the grid and the adapter, then calls
 * queryData, which on the UI thread refreshes the adapter and swaps the loading view for the grid.
 * Pull-to-refresh runs queryData again after a short delay. The inner adapter binds each id to a
 * row sized from half the screen width and shows the choose button only on the row whose position
 * matches the stored selection. A tap rewrites that value and rebinds every row.
 */
package com.galnevia.applock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.util.DisplayManager;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChooseWallpaperActivity extends AppCompatActivity {
    /**
     * Self reference so the anonymous runnables and the adapter's holders can reach the activity
     * as a context and call runOnUiThread.
     */
    private ChooseWallpaperActivity activity;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomAdapter adapter;
    private View loadingView;
    private JSONArray jsonArray;
    /**
     * Raw list of drawable resource ids stored as boxed Integers. The order matters, because a
     * row's index in this list is the number saved as the selected wallpaper, so reordering or
     * inserting items changes which wallpaper an old saved value points to.
     */
    private ArrayList imageArrayList;
    /**
     * Half the screen width in pixels, so two rows side by side fill the grid. onBindViewHolder
     * makes each image this wide and twice as tall.
     */
    private int imgWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_wallpaper);
        this.activity = this;
        this.loadingView = findViewById(R.id.loading_view);
        this.jsonArray = new JSONArray();
        this.imageArrayList = new ArrayList();
        this.imageArrayList.add(R.drawable.lock_screen);
        this.imageArrayList.add(R.drawable.lock_screen_1);
        this.imageArrayList.add(R.drawable.lock_screen_2);
        this.imageArrayList.add(R.drawable.lock_screen_3);
        this.imageArrayList.add(R.drawable.lock_screen_4);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // hide original title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText(this.getString(R.string.choose_wallpaper));

        // For example, a screen 1080 px wide gives 540, so every wallpaper preview is drawn 540 px
        // wide and 1080 px tall.
        this.imgWidth = DisplayManager.getScreenWidthInPX(this.activity) / 2;
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // Built only after recyclerView is assigned and given its layout manager, because the
        // adapter's constructor reads recyclerView.getLayoutManager(). A null header means grid
        // positions are the same as list indices.
        this.adapter = new CustomAdapter(null);
        this.recyclerView.setAdapter(this.adapter);

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiper);
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // On a pull, the spinner stays on, a Handler posts a 500 ms delay, and then a worker
        // thread switches the spinner on again through the UI thread and calls queryData.
        // queryData itself posts its work back to the UI thread, so no view is touched off the
        // main thread.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ChooseWallpaperActivity.this.swipeRefreshLayout.setRefreshing(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread thread  = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChooseWallpaperActivity.this.swipeRefreshLayout.setRefreshing(true);
                                    }
                                });
                                queryData();
                            }
                        });
                        thread.start();
                    }
                }, 500);
            }
        });

        this.queryData();
    }

    /**
     * Runs entirely on the UI thread. The loading view is hidden during a pull-to-refresh and
     * shown otherwise. It is then hidden again, and the spinner stopped, only when the image list
     * is not empty. With the five ids added in onCreate the grid always ends up visible, but an
     * empty list would leave the loading view or the spinner running.
     */
    private void queryData() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ChooseWallpaperActivity.this.swipeRefreshLayout != null && ChooseWallpaperActivity.this.swipeRefreshLayout.isRefreshing()) {
                    ChooseWallpaperActivity.this.loadingView.setVisibility(View.GONE);
                } else {
                    ChooseWallpaperActivity.this.loadingView.setVisibility(View.VISIBLE);
                }
                if (!ChooseWallpaperActivity.this.imageArrayList.isEmpty()) {
                    ChooseWallpaperActivity.this.adapter.notifyDataSetChanged();
                    ChooseWallpaperActivity.this.recyclerView.setVisibility(View.VISIBLE);
                    ChooseWallpaperActivity.this.loadingView.setVisibility(View.GONE);
                    if (ChooseWallpaperActivity.this.swipeRefreshLayout.isRefreshing()) ChooseWallpaperActivity.this.swipeRefreshLayout.setRefreshing(false);

                }
            }
        });
    }

    /**
     * Only the toolbar's up arrow is handled here. It closes the screen and returns true, while
     * any other item returns false without reaching the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isBack = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.killActivity();
                isBack = true;
                break;
        }
        return isBack;
    }

    @Override
    public void onBackPressed() {
        this.killActivity();
    }

    /**
     * Closes this screen with a fade instead of the default slide. Both the back button and the up
     * arrow come through here.
     */
    private void killActivity() {
        ChooseWallpaperActivity.this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Grid adapter with an optional header view at position 0. When a header is set, item rows are
     * shifted down by one and the count grows by one.
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_HEADER = 0;
        private View headerView;

        public class ItemViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
            private View itemView;
            public ImageView imgWallpaper;
            public FloatingActionButton btnChoose;

            public ItemViewHolders(View itemView) {
                super(itemView);
                this.itemView = itemView;
                itemView.setOnClickListener(this);
                this.imgWallpaper = (ImageView) itemView.findViewById(R.id.img_wallpaper);
                this.btnChoose = (FloatingActionButton) itemView.findViewById(R.id.btn_choose);
            }

            @Override
            public void onClick(View v) {
                // Saves the tapped row's adapter position as the selection. With no header this
                // equals the list index that onBindViewHolder compares against.
                // notifyDataSetChanged then rebinds every row, so the button moves from the old
                // row to the new one.
                SharedPreferencesStorage.setIntValue(ChooseWallpaperActivity.this.activity, "SELECTED_WALLPAPER",this.getAdapterPosition());
                ChooseWallpaperActivity.this.adapter.notifyDataSetChanged();
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View header) {
                super(header);
            }
        }

        public CustomAdapter(View headerView) {
            this.headerView = headerView;
            if (ChooseWallpaperActivity.this.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {

            } else {
            }

        }

        public void setLoaded() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // The header type is only returned when headerView is non-null, so a HeaderViewHolder
            // is never built around a null view.
            if (viewType == VIEW_TYPE_HEADER) {
                vh = new HeaderViewHolder(this.headerView);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_wallpaper_list_row, parent, false);
                vh = new ItemViewHolders(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolders) {
                try {
                    if (this.headerView != null) {
                        // Turns the adapter position back into a list index when a header is
                        // present. For example, grid position 1 becomes index 0.
                        position = position -1;
                    }

                    ((ItemViewHolders)holder).imgWallpaper.getLayoutParams().height = ChooseWallpaperActivity.this.imgWidth*2;
                    ((ItemViewHolders)holder).imgWallpaper.getLayoutParams().width = ChooseWallpaperActivity.this.imgWidth;
                    ((ItemViewHolders)holder).imgWallpaper.setImageResource((int)ChooseWallpaperActivity.this.imageArrayList.get(position));

                    // A row shows the choose button only when the stored selection equals its list
                    // index. For example, after tapping the third tile the value is 2, and only
                    // the tile bound to index 2 keeps its button visible.
                    int selectedId = SharedPreferencesStorage.getIntValue(ChooseWallpaperActivity.this.activity, "SELECTED_WALLPAPER");
                    if (selectedId == position) {
                        ((ItemViewHolders)holder).btnChoose.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolders)holder).btnChoose.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any failure while binding, such as a bad index or cast, is only printed, and
                    // the row keeps whatever it showed before.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Five images give five rows, or six when a header is present.
            return (this.headerView == null ? ChooseWallpaperActivity.this.imageArrayList.size(): ChooseWallpaperActivity.this.imageArrayList.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            return (this.headerView != null && position == 0) ?  VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        }

        @Override
        public void onClick(View v) {}
    }
}
