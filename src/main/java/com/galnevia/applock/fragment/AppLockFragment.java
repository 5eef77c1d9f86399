/*
 * Shows the apps stored in the locked list and lets the user unlock them. A background task reads
 * the list from SqlDatabase, sorts it by appName and places it in the jsonArray field, which the
 * adapter reads at bind time. Pull-to-refresh and unlocking both go back through queryData, while
 * addData puts one app in directly and sorts again. Each row's switch shows whether its package is
 * stored as locked, and turning it off asks for confirmation before deleting the records.
 */
package com.galnevia.applock.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galnevia.applock.R;
import com.galnevia.applock.activity.MainActivity;
import com.galnevia.applock.storage.SqlDatabase;
import com.galnevia.applock.util.JsonArraySortingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLockFragment extends Fragment {

    private PackageManager packageManager;
    private MainActivity activity;
    private List<ApplicationInfo> packages;

    /**
     * Shared by the adapter and both loaders and replaced as a whole, never edited in place; each
     * element carries appName, appIcon as URL-safe Base64 text, and packageName.
     */
    private JSONArray jsonArray;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private CustomAdapter adapter;
    private View loadingView,emptyView;
    /**
     * The load in flight, kept so a newer query or onDestroy can cancel it before it writes
     * jsonArray.
     */
    private AsyncTask queryAsyncTask;
    /**
     * Set on every onCreateView, so getInstance returns the fragment created most recently, or
     * null before any view exists.
     */
    private static AppLockFragment appLockFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_app_lock, container, false);
        appLockFragment = this;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be a MainActivity, or it throws
        // ClassCastException here.
        this.activity = (MainActivity)getActivity();
        // Starting from an empty array lets getItemCount return 0 until the first query finishes.
        jsonArray = new JSONArray();
        packages = new ArrayList<ApplicationInfo>();
        packageManager = getContext().getPackageManager();
        loadingView = view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.empty_view);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // A pull reruns the whole query, and onPostExecute later turns the spinner off.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryData();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        // With a null header, getItemViewType always returns VIEW_TYPE_ITEM and adapter positions
        // equal jsonArray indices.
        adapter = new CustomAdapter(null);
        recyclerView.setAdapter(adapter);
        queryData();


    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so a late result cannot touch views after
        // destruction.
        queryAsyncTask.cancel(true);
        super.onDestroy();
    }

    public static AppLockFragment getInstance(){
        System.out.println("--reload=====");
        return appLockFragment;
    }

    /**
     * Cancelling the earlier task means only the newest query's result is assigned to jsonArray.
     */
    public void queryData(){
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryResultTask();
        queryAsyncTask.execute();
    }
    /**
     * Reads one row by id, builds a new array with that row first and the old rows after it, then
     * sorts by appName. If sorting throws, the new row stays at index 0. The view update is posted
     * with runOnUiThread, so this method may be called from a background thread.
     */
    public void addData(int appLockId) {
        try {
            JSONObject jsonObject =  SqlDatabase.querySingleAppById(getContext(),appLockId);
            JSONArray tempJsonArray = new JSONArray();
            tempJsonArray.put(jsonObject);
            for(int i =0;i<jsonArray.length();i++){
                tempJsonArray.put(jsonArray.get(i));
            }
            // The array is swapped before the UI notify, so the adapter binds against the enlarged
            // list.
            jsonArray = tempJsonArray;
            try {
                jsonArray = JsonArraySortingManager.sortJsonArray(jsonArray,"appName");
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (jsonArray.length() > 0) {
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Binds rows from the outer jsonArray at bind time. An optional header at position 0 shifts
     * every item by one. The adapter itself is the change listener on every row's switch.
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,Switch.OnCheckedChangeListener {


        private View headerView;
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;

        public CustomAdapter(View headerView) {
            this.headerView = headerView;
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager){

            }
        }



        public void setLoaded() {


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // The header type is produced only when headerView is non-null, so a null header is
            // never wrapped here.
            if (viewType == VIEW_TYPE_HEADER)
                holder = new HeaderViewHolder(headerView);
            else {
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_row, parent, false);
                holder = new ItemViewHolders(layoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof ItemViewHolders) {
                try {
                    // With a header, adapter position 3 maps to jsonArray index 2.
                    if (headerView != null)
                        position = position - 1;

                    ((ItemViewHolders) holder).lockSwitch.setOnCheckedChangeListener(null);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                    ((ItemViewHolders) holder).appName.setText(jsonObject.getString("appName"));
                    // The icon is stored as URL-safe Base64 text, decoded to raw bytes and handed
                    // to Glide to load as a bitmap.
                    byte[] imageByteArray = Base64.decode(jsonObject.getString("appIcon"), Base64.URL_SAFE);
                    Glide.with(activity).load(imageByteArray).asBitmap().into(((ItemViewHolders) holder).appIcon);
                    // The switch state comes from whether this package is in the locked list. The
                    // listener was detached before binding and is reattached only after
                    // setChecked, so restoring state on a recycled row never opens the unlock
                    // dialog.
                    final String packageName = jsonObject.getString("packageName");
                    ((ItemViewHolders) holder).lockSwitch.setChecked(SqlDatabase.isPackageExist(activity,packageName));
                    ((ItemViewHolders) holder).lockSwitch.setTag(position);
                    ((ItemViewHolders) holder).lockSwitch.setOnCheckedChangeListener(CustomAdapter.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }



        @Override
        public int getItemCount() {
            // For example, 5 apps plus a header give 6 items.
            return headerView == null ? jsonArray.length() : jsonArray.length() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return headerView != null && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        }

        @Override
        public void onClick(View v) {


        }

        /**
         * Only turning a switch off does anything; turning one on is ignored. The dialog cannot be
         * dismissed by back or an outside touch, so the user must choose OK or Cancel.
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

            try {
                // The tag holds the jsonArray index already adjusted for the header during
                // binding.
                int position = (int) buttonView.getTag();
                JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                final String packageName = jsonObject.getString("packageName");

                if(!isChecked){

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.are_you_sure_want_to_unlock_this_app));

                    builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Turning the switch back on calls this method again with isChecked
                            // true, which does nothing, so no second dialog appears.
                            buttonView.setChecked(true);
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The positive button's real handler is attached after show()
                    Button alertPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Replacing the button's own click listener stops the dialog from closing by
                    // itself, so this handler closes it after deleting.
                    alertPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both the locked entry and the unlocked status for the package are
                            // removed, then the list is reloaded so the row disappears.
                            SqlDatabase.deleteAppLockedList(getContext(),packageName);
                            SqlDatabase.deleteUnlockedStatus(getContext(),packageName);
                            queryData();
                            dialog.cancel();
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Holds the icon, name and switch views found once per inflated row, so binding skips the
         * lookups.
         */
        public class ItemViewHolders extends RecyclerView.ViewHolder {
            private View itemView;
            public ImageView appIcon;
            public TextView appName;
            public Switch lockSwitch;

            public ItemViewHolders(View itemView) {
                super(itemView);
                this.itemView = itemView;
                appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
                appName = (TextView) itemView.findViewById(R.id.app_name);
                lockSwitch = (Switch)itemView.findViewById(R.id.lock_switch);
            }
        }
    }
    /**
     * Loads the locked list on a background thread, sorted by appName. onPostExecute, on the UI
     * thread, swaps the result into jsonArray and switches between the list and the empty view.
     */
    private class QueryResultTask extends AsyncTask<Object, Void, JSONArray> {
        private String  errorMessage = "";

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            // When a pull already shows the refresh spinner, the full-screen loading view is
            // hidden so only one indicator appears.
            if(mSwipeRefreshLayout.isRefreshing()){
                loadingView.setVisibility(View.GONE);
            }


        }

        @Override
        protected JSONArray doInBackground(Object... params) {
            JSONArray result = new JSONArray();
            result = SqlDatabase.queryAppLockedList(activity);
            try {
                // If sorting throws, the rows keep the order the database returned.
                result = JsonArraySortingManager.sortJsonArray(result,"appName");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onCancelled(JSONObject result) {
            Log.d("onCancelled", "");
        }

        @Override
        protected void onPostExecute(JSONArray result) {

            // A non-empty errorMessage shows a toast and leaves jsonArray and the views as they
            // were.
            if (errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            } else {

                jsonArray = result;

                if(mSwipeRefreshLayout.isRefreshing()){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // Both branches refresh the adapter. An empty result shows emptyView instead of
                // rows, and rows hide it again.
                if (jsonArray.length() > 0) {
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }



            }

        }
    }
}
