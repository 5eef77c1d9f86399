/*
 * Lists every installed app that has a launcher entry, except this app's own package, with a
 * switch on each row that locks or unlocks it. A background task reads the installed applications,
 * builds a name-sorted JSON array of app name and package name, and swaps it into the jsonArray
 * field. The adapter reads that field for its item count, for binding rows and for switch events.
 * Pull-to-refresh reruns the task and cancels any earlier one. Turning a switch on stores the app,
 * its Base64 PNG icon and an unlocked status of 0 in SqlDatabase, but only when accessibility is
 * enabled; otherwise a dialog leads to the settings screen. Turning a switch off deletes both
 * records.
 */
package com.galnevia.applock.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.applock.R;
import com.galnevia.applock.activity.MainActivity;
import com.galnevia.applock.service.FloatingWindowService;
import com.galnevia.applock.storage.SqlDatabase;
import com.galnevia.applock.util.JsonArraySortingManager;
import com.galnevia.applock.util.PermissionUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListFragment extends Fragment{

	private CustomAdapter adapter;
	private RecyclerView recyclerView;
	private MainActivity activity;
	private View loadingView;
	/**
	 * Rows that the adapter reads. Each finished query replaces the whole array, and a row
	 * switch's tag is an index into it.
	 */
	private JSONArray jsonArray;
	private List<ApplicationInfo> packages;
	private PackageManager packageManager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ArrayList arrayList;
	/**
	 * Holds the latest query task so that a new query or onDestroy can cancel it.
	 */
	private AsyncTask queryAsyncTask;


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_app_list, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast requires the host to be MainActivity; any other host throws ClassCastException
		// here.
		activity = (MainActivity) getActivity();
		arrayList = new ArrayList();
		jsonArray = new JSONArray();
		packages = new ArrayList<ApplicationInfo>();
		packageManager = getContext().getPackageManager();
		loadingView = view.findViewById(R.id.loading_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A swipe starts a fresh query, and onPostExecute stops the spinner when the result
        // arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	queryData();
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // With no header view, adapter positions map one-to-one to jsonArray indices and the
        // header view type never occurs.
        View headerView = null;
        adapter = new CustomAdapter(headerView);
        recyclerView.setAdapter(adapter);        
        // Initial load. The list stays empty until the task posts its result.
        queryData();
	}

	  @Override
	    public void onResume() {
	        // Rebinding rereads each row's lock state from SqlDatabase, so locks changed elsewhere
	        // are shown when the fragment returns.
	        adapter.notifyDataSetChanged();
	        super.onResume();
	    }

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no result reaches
		// this fragment's views after it is destroyed.
		queryAsyncTask.cancel(true);
		super.onDestroy();
	}

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The adapter is null until onViewCreated runs, so the check avoids a crash when this is
        // called before the view exists.
        if (visible && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

	private void queryData(){
		// Cancelling the older task means only the newest task's onPostExecute updates the list.
		if(queryAsyncTask!=null){
			queryAsyncTask.cancel(true);
		}
		queryAsyncTask = new QueryResultTask();
		queryAsyncTask.execute();
	}

	private class QueryResultTask extends AsyncTask<Object, Void, JSONArray>
	{
		private String errorMessage = "";

		@Override
		protected void onPreExecute() {
			errorMessage = "";
			// During a swipe refresh the swipe spinner is the progress indicator, so the
			// full-screen loading view is hidden.
			if(mSwipeRefreshLayout.isRefreshing()){
				loadingView.setVisibility(View.GONE);
			}
		}

		@Override
		protected JSONArray doInBackground(Object... params) {
			JSONArray result = new JSONArray();
			PackageManager packageManager = activity.getPackageManager();
			
			
			List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			System.out.println("---packages==="+packages);
			for(ApplicationInfo packageInfo: packages) {
				// Apps without a launch intent are skipped, since they have no entry the user
				// could open.
				if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) == null) {
					continue;
				}
				try{
					// The lock app's own package is left out, so it cannot lock itself.
					if (packageInfo.packageName.equalsIgnoreCase("com.galnevia.applock")) {
						continue;
					}
					AppListFragment.this.packages.add(packageInfo);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("appName", packageInfo.loadLabel(packageManager));
					jsonObject.put("packageName", packageInfo.packageName);
					result.put(jsonObject);
				}catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			try{
				// If sorting throws, the unsorted array is kept rather than losing the list.
				result = JsonArraySortingManager.sortJsonArray(result, "appName");
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;

		}

		@Override
		protected void onCancelled(JSONArray result) {
			Log.d("onCancelled","");
		}

		@Override
		protected void onPostExecute(JSONArray result) {

			if(errorMessage.length()>0){
				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
			}else{
				// The swap happens on the UI thread, so binding always sees either the old array
				// or the new one whole.
				jsonArray = result;
				if(mSwipeRefreshLayout.isRefreshing()){
					mSwipeRefreshLayout.setRefreshing(false);
				}
				// When no apps are found, the loading view stays visible and no redraw is
				// requested.
				if(jsonArray.length()>0){
					adapter.notifyDataSetChanged();
					loadingView.setVisibility(View.GONE);
				}
			}
		}
	}

	public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	    
	    private static final int VIEW_TYPE_HEADER = 0;
	    private static final int VIEW_TYPE_ITEM = 1;	    
	    private View headerView;


	    public CustomAdapter(View headerView) {
	        this.headerView = headerView;

	        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager){}
	    }

	    public void setLoaded() {}

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
	        RecyclerView.ViewHolder holder = null;
	        if (viewType == VIEW_TYPE_HEADER) {
	            holder = new HeaderViewHolder(headerView);
	        } else {
	            View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_list_row, viewGroup, false);
	            holder = new ItemViewHolders(layoutView);
	        }
	        return holder;
	    }

	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	        if (viewHolder instanceof ItemViewHolders) {
	            try{
	            ItemViewHolders vh = (ItemViewHolders)viewHolder;
	            if (headerView != null) {
	                // With a header, adapter position 1 maps to jsonArray index 0.
	                position = position - 1;
	            }
	            // The listener is detached first, so setChecked for a recycled row does not fire
	            // onCheckedChanged and write to the database.
	            vh.lockSwitch.setOnCheckedChangeListener(null);
	            JSONObject jsonObject = (JSONObject)jsonArray.get(position);
	            vh.appName.setText(jsonObject.getString("appName"));

	            // Icons are loaded off the UI thread. The tag names the row's current app, so a late
	            // task for an app the recycled row showed before leaves the icon alone.
	            vh.appIcon.setTag(jsonObject.getString("packageName"));
	            new LoadApplicationImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject.getString("packageName"), vh.appIcon);
	            String	packageName = jsonObject.getString("packageName");
	            // The lock state comes from SqlDatabase on every bind, not from the JSON row.
	            vh.lockSwitch.setChecked(SqlDatabase.isPackageExist(activity, packageName));
	            // The tag holds the data index after the header offset, which lets
	            // onCheckedChanged find the same JSON row.
	            vh.lockSwitch.setTag(position);
	            // The listener is reattached only after the switch shows the stored state.
	            vh.lockSwitch.setOnCheckedChangeListener(this);
	            }catch (Exception e) {
					e.printStackTrace();
				}
	        }     
	    }

	    @Override
	    public int getItemCount() {
	        // For example, 12 apps give 12 rows, or 13 when a header is set.
	        return headerView == null ? jsonArray.length() : jsonArray.length() + 1;
	    }

	    
	    @Override
	    public int getItemViewType(int position) {
	        if (headerView != null) {
	            return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	        }
	        return VIEW_TYPE_ITEM;
	    }

	    @Override
        public void onClick(View view)
        {   
             
        }
	    
	    public class HeaderViewHolder extends RecyclerView.ViewHolder {

	        public HeaderViewHolder(View view) {
	            super(view);
	        }
	    }

	    public class ItemViewHolders extends RecyclerView.ViewHolder {

	        public ImageView appIcon;
	        public TextView appName;
	        public Switch lockSwitch;
	        private View itemView;

	        public ItemViewHolders(View itemView) {
	            super(itemView);
	            this.itemView = itemView;
	            appIcon = (ImageView) itemView.findViewById(R.id.app_icon); 
	            appName = (TextView) itemView.findViewById(R.id.app_name);  
	            lockSwitch = (Switch) itemView.findViewById(R.id.lock_switch);
	        }

	    }

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try{
				 int position = (Integer)buttonView.getTag();
	             JSONObject jsonObject = (JSONObject)jsonArray.get(position);
	             String packageName = jsonObject.getString("packageName");
	             String appName = jsonObject.getString("appName");
	             // A package that is gone throws NameNotFoundException here. The catch below then
	             // skips every database write for this toggle.
	             String appIcon = getImageFromDrawable(getContext().getPackageManager().getApplicationIcon(packageName));
	             System.out.println("--packN==="+packageName + "~~" + appName);
	             if(isChecked){
	            	 // Locking needs the accessibility service. Without it only the dialog is
	            	 // shown, nothing is saved and the switch goes back off without firing again.
	            	 if(!PermissionUtil.isAccessibilitySettingsOn(activity)) {
	            		 buttonView.setOnCheckedChangeListener(null);
	            		 buttonView.setChecked(false);
	            		 buttonView.setOnCheckedChangeListener(this);
	            		 permitPermissionDialog();
	            	 } else {
		            	 // The returned id lets the lock-list fragment add the new row without
		            	 // rerunning its whole query.
		            	 int appLockId = SqlDatabase.saveAppLockedList(getContext(), packageName, appName, appIcon);
                         // A fresh lock starts with unlocked status 0 for the package.
                         SqlDatabase.saveUnlockedStatus(getContext(), packageName, 0);
		            	 System.out.println("--packN=1=="+appLockId);
		            	 if(AppLockFragment.getInstance()!=null){
		            		 AppLockFragment.getInstance().addData(appLockId);
		            	 }
	            	 }
	             }else{
	            	 SqlDatabase.deleteAppLockedList(getContext(), packageName);
                     SqlDatabase.deleteUnlockedStatus(getContext(), packageName);
	            	 // An unlock makes the lock-list fragment rerun its whole query, so the
	            	 // removed app drops out of that list.
	            	 if(AppLockFragment.getInstance()!=null){
	            		 AppLockFragment.getInstance().queryData();
	            	 }

	             }
			}catch (Exception e) {
				e.printStackTrace();
			}

		}    
	}

	private class LoadApplicationImageTask extends AsyncTask<Object, Void, Drawable>
	{
		private String errorMessage = "";
		/**
		 * Keeps the execute arguments, the package name and the target ImageView. onPostExecute
		 * receives only the Drawable, so it reaches the view through this array.
		 */
		private Object[] prop = null;

		@Override
		protected void onPreExecute() {
			errorMessage = "";
		}

		@Override
		protected Drawable doInBackground(Object... prop) {
			Drawable drawable = null;
			this.prop = prop;
			try{
				// prop[0] is the package name and prop[1] is the ImageView, in the order bind
				// passes them.
				drawable = getContext().getPackageManager().getApplicationIcon((String)prop[0]);
			}catch (Exception e) {
				// A failed lookup leaves the icon unchanged, because onPostExecute skips the
				// update when a message is set.
				errorMessage = e.getMessage();
			}

			return drawable;
		}

		protected void onCancelled(Bitmap result) {
			Log.d("onCancelled","");
		}

		@Override
		protected void onPostExecute(Drawable result) {

			try{
				if(errorMessage.length()>0){
				}else{
					// The icon is applied only if the view's tag still names this package, so a
					// recycled row never shows another app's icon.
					if(result!=null && prop[0].equals(((ImageView)prop[1]).getTag())){
						((ImageView)prop[1]).setImageDrawable(result);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns PNG bytes as URL-safe Base64; an icon that is not a bitmap is drawn onto one of its
	 * intrinsic size first. Without NO_WRAP, Base64 inserts line breaks into long output.
	 */
	public String getImageFromDrawable(Drawable drawable){
		String imageBase64 = null;
		if(!(drawable instanceof BitmapDrawable)){
			// The bitmap matches the icon's intrinsic size; a 108 by 108 adaptive icon becomes a
			// 108 by 108 ARGB bitmap. A drawable with no intrinsic size reports -1, which
			// createBitmap rejects with an exception.
			Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawn);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			drawable = new BitmapDrawable(getResources(), drawn);
		}
		// After the conversion above, this check always holds.
		if(drawable instanceof BitmapDrawable){
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();	
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			byte[] byteArray = outputStream.toByteArray();
			imageBase64 = Base64.encodeToString(byteArray, Base64.URL_SAFE);

		}
		return imageBase64;
	}

	private void permitPermissionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
		builder.setTitle(activity.getString(R.string.app_name));
		builder.setMessage(activity.getString(R.string.you_need_to_permit_accessibility_for_app_lock));
		// The dialog cannot be dismissed without choosing a button.
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.permit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The floating window service is started right after the settings screen opens.
				startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				final Intent lockAppIntent = new Intent(activity, FloatingWindowService.class);
				activity.startService(lockAppIntent);
				// Take the floating window down again after a short while
				Handler handler = new Handler();
				// The delay is 7000 ms, so the window is removed and the service stopped seven
				// seconds after Permit is tapped; the same intent object stops it.
				handler.postDelayed(new Runnable() {
					public void run() {

						FloatingWindowService.removeView();
						activity.stopService(lockAppIntent);
					}
				}, 7000);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling leaves the switch off, with nothing saved.
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
