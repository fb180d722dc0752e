/*
 * Shows the cards under one parent as a grid with a rotating banner ad, and opens a detail screen
 * for a tapped card. On each resume it reads the parentId argument, recreates a CursorLoader that
 * queries card rows whose parent_id matches it, and queues a background task keyed by the same id.
 * The loader's cursor feeds GridAdapter, which fills each cell with an upper-cased name and a
 * thumbnail fetched through ImageManager. The spinner is shown on resume and hidden once the
 * loader delivers rows, and the loader is destroyed again on stop.
 */
package com.privelin.cartes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privelin.cartes.database.Cards;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Constants;
import com.privelin.tools.imageManager.ImageManager;
import com.privelin.tools.imageManager.NotInCacheException;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public class CardsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,TaskListener{
	
	/**
	 * Holds a cell's child views in the cell's tag, so a recycled cell skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
	    public TextView primary;
	    public ImageView image;
	  }
	
	private static final int LOADER_CARDS = 0;
	
	private String mParentId = null;

	private SASBannerView mBannerView;

	private ProgressBar mSpinner;
	
	/**
	 * Binds each cell by hand: the empty column and view arrays given to the base class leave its
	 * own binding nothing to map, while the base getView still inflates grid_item or reuses the
	 * recycled view.
	 */
	class GridAdapter extends SimpleCursorAdapter{
		ImageManager mImageManager;
		Context context;
		public GridAdapter(Context context, Cursor c) {
			super(context, R.layout.grid_item, c,new String[]{}, new int[]{}, 0);
			mImageManager = ImageManager.getInstance(context);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			Cursor c = getCursor();
			// Moves the shared cursor to this cell's row; the url_mini read below goes through the
			// adapter's cursor field and relies on this same position.
			c.moveToPosition(position);
			
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder==null){
				holder = new ViewHolder();
				holder.primary = (TextView)v.findViewById(R.id.primary);
				holder.image = (ImageView)v.findViewById(R.id.image);
				v.setTag(holder);
			}
			holder.primary.setTag(position);
			// The name column must hold a value here, since it is upper-cased without a null
			// check.
			holder.primary.setText(c.getString(c.getColumnIndex("name")).toUpperCase());
			holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// If download throws NotInCacheException the trace is printed and the cell is still
			// returned with its name and a transparent background.
			try {
	    		String url = mCursor.getString(mCursor.getColumnIndex("url_mini"));
	    		// Rows whose url_mini is null make no download call.
	    		if (url!=null){
					mImageManager.download(url, holder.image);
	    		}
				
			} catch (NotInCacheException e) {
				e.printStackTrace();
			}
			holder.image.setBackgroundColor(Color.TRANSPARENT);
			return v;
		}
		
	}
	
	GridView mGridView;
	private GridAdapter mAdapter;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the banner after the fragment is torn down; mBannerView is set in onCreateView,
		// which must have run first.
		mBannerView.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root =  inflater.inflate(R.layout.fragment_cards,container,false);
		
		mSpinner = (ProgressBar)root.findViewById(R.id.spinner);
		
		mGridView = (GridView)root.findViewById(R.id.list_cards);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the tapped row's id column and hands it to CardDetailFragment as its
				// parentId argument; the host activity must be a BaseActivity for the push onto
				// the back stack.
				Cursor c = mAdapter.getCursor();
				c.moveToPosition(position);
				String card_id = c.getString(c.getColumnIndex("id"));
				
				CardDetailFragment f = new CardDetailFragment();
				Bundle args = new Bundle();
				args.putString("parentId", card_id);
				f.setArguments(args);
				((BaseActivity)getActivity()).addFragmentToStack(R.id.fragment_container, f);
				
				
			}
        	
        });
        
        // Starts with no cursor; onLoadFinished supplies one.
        mAdapter = new GridAdapter(getActivity(),null);
        mGridView.setAdapter(mAdapter);
        
        mBannerView  = (SASBannerView)root.findViewById(R.id.ads);
	     
	     mBannerView.setRefreshInterval( 30 );  // or any other custom value

     	mBannerView.loadAd(76274,        // site ID
                                  "SMART_PAGE_ID", // page ID
                                  Constants.BANNER_FORMAT_ID, // format ID
                                  true,           // master or slave
                                  "",              // targeting; if none, just use an empty string--> ""
                                  new SASAdView.AdResponseHandler(){
        	 
        	 // Both ad callbacks post their visibility change to a Handler on the main looper, so
        	 // the banner is shown or hidden on the UI thread whichever thread delivers the
        	 // callback.
        	 @Override
 			public void adLoadingCompleted(SASAdElement sasAdElement) {
 			    // Code for ad loading completed
 				Handler mainHandler = new Handler(Looper.getMainLooper());
			         Runnable myRunnable = new Runnable() {
			             @Override
                        public void run() {
			            	 
			            	 mBannerView.setVisibility(View.VISIBLE);
			             }
			         };
			         mainHandler.post(myRunnable);
 			}

 			// A failed load sets the banner to GONE, so it takes no space in the layout.
 			@Override
 			public void adLoadingFailed(Exception exception) {
 			    // Code for ad loading failed
 				Handler mainHandler = new Handler(Looper.getMainLooper());
			         Runnable myRunnable = new Runnable() {
			             @Override
                        public void run() {
			            	 
			            	 mBannerView.setVisibility(View.GONE);
			             }
			         };
			         mainHandler.post(myRunnable);
 			}
        	 
         }
                                  );

        
		return root;
	}
	
	
	@Override
	public void onResume() {
		
		Bundle args = getArguments();
		mParentId = args!=null?args.getString("parentId"):null;
		
		// Destroying before initLoader forces a fresh loader: initLoader alone would reuse an
		// existing loader with this id and keep the query built from an earlier mParentId.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_CARDS);
        getActivity().getSupportLoaderManager().initLoader(LOADER_CARDS,null,this);
        // The task carries the parent id and reports back to this fragment through
        // notifyTaskCompleted.
        TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(CardsFragment.this, "task_get_cards", mParentId, null));
        mSpinner.setVisibility(View.VISIBLE);
		super.onResume();
		
	}
	
	
	@Override
	public void onStop() {
		// Dropping the loader here pairs with its recreation in onResume, so each return to the
		// screen queries again.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_CARDS);
		super.onStop();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		CursorLoader loader = null;
		// Only LOADER_CARDS produces a loader; any other id returns null.
		switch(id){
			case LOADER_CARDS:
	            // Matches rows on parent_id using mParentId as read in onResume just before
	            // initLoader.
	            loader = new CursorLoader(getActivity().getApplicationContext(),
	            						Cards.CARDS_CONTENT_URI, 
	            						Cards._FULL_PROJECTION, 
	            						"parent_id = ?", 
	            						new String[]{mParentId}, 
	            						null);
				break;
		}

		return loader;
    
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		mAdapter.swapCursor(data);
		mSpinner.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void notifyTaskCompleted(Task task) {
		if (isVisible()){
			if(task!= null && "task_get_cards".equals(task.type)){
				
			}
		}
	}

	@Override
	public void notifyTaskError(String error) {
		
	}
}
