/*
 * Lists one level of a catalogue with a banner ad and lets the user step down the hierarchy. On
 * resume it reads the parentId argument, recreates a CursorLoader over catalogue rows whose
 * parent_id matches it, and queues a fetch task for that parent plus a tracking task.
 * CatalogueAdapter shows each row's upper-cased name, a card count and a framed thumbnail. A
 * tapped row opens another CatalogFragment when it has sub-categories, or a CardsFragment
 * otherwise, both with the row's id as parentId, so the same two classes serve every depth. The
 * spinner stays up until the fetch task reports completion.
 */
package com.privelin.cartes;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privelin.cartes.database.Catalogue;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Constants;
import com.privelin.tools.imageManager.ImageManager;
import com.privelin.tools.imageManager.NotInCacheException;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public class CatalogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,TaskListener {
	
	/**
	 * Caches the row's three child views in its tag for reuse by recycled rows.
	 */
	static class ViewHolder {
	    public TextView primary;
	    public TextView secondary;
	    public ImageView image;
	  }
	
	private static final int LOADER_CATALOG = 0;
	
	private String mParentId = null;

	private SASBannerView mBannerView;

	ListView mList;
	ProgressBar mSpinner = null;
	
	/**
	 * Binding is done by hand in getView, since the base class gets empty column and view
	 * mappings; the base getView still inflates catalogue_row or reuses the recycled row.
	 */
	class CatalogueAdapter extends SimpleCursorAdapter{
		ImageManager mImageManager;
		public CatalogueAdapter(Context context, Cursor c) {
			super(context, R.layout.catalogue_row, c,new String[]{}, new int[]{}, 0);
			mImageManager = ImageManager.getInstance(context);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			Cursor c = getCursor();
			c.moveToPosition(position);
			
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder==null){
				holder = new ViewHolder();
				holder.primary = (TextView)v.findViewById(R.id.primary);
				holder.secondary = (TextView)v.findViewById(R.id.secondary);
				holder.image = (ImageView)v.findViewById(R.id.image);
				v.setTag(holder);
			}
			holder.primary.setTag(position);
			// The name column must hold a value here, since it is upper-cased without a null
			// check.
			holder.primary.setText(c.getString(c.getColumnIndex("name")).toUpperCase());
			
			// Counts other than 1 use the formatted plural string, so 5 gives nb_card_available
			// filled with 5. Only 1 takes the single-card text.
			int nb_card = c.getInt(c.getColumnIndex("nb_res"));
			if (nb_card!=1){
				holder.secondary.setText(CatalogFragment.this.getActivity().getResources().getString(R.string.nb_card_available,nb_card));
			}else{
				holder.secondary.setText(CatalogFragment.this.getActivity().getResources().getText(R.string.one_card_available));
			}
				
			// FIT_XY stretches the thumbnail to fill the frame set as background below.
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			// A NotInCacheException from download is printed and the row is still returned with
			// its text and frame.
			try {
	    		String url = mCursor.getString(mCursor.getColumnIndex("url_mini"));
	    		
				if (url!=null){
					mImageManager.download(url, holder.image);
	    		}
			} catch (NotInCacheException e) {
				e.printStackTrace();
			}
			holder.image.setBackgroundResource(R.drawable.cadre);
			return v;
		}

	}
	
	private CatalogueAdapter mAdapter;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the banner; onCreateView must have set it first.
		mBannerView.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		
		View root =  inflater.inflate(R.layout.fragment_catalogue,container,false);
		
		mSpinner  = (ProgressBar)root.findViewById(R.id.spinner);
		
		mList = (ListView)root.findViewById(R.id.list_catalogue);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Cursor c = mAdapter.getCursor();
				// Positions the cursor on the tapped row before reading nb_cat and id.
				c.moveToPosition(position);
				int nb_cat = c.getInt(c.getColumnIndex("nb_cat"));
				
				// nb_cat decides the next screen: for example 3 sub-categories open a nested
				// CatalogFragment for this row's id, while 0 opens the cards grid for it. Both go
				// through BaseActivity, so the host must be one.
				if (nb_cat>0){
					CatalogFragment f = new CatalogFragment();
					Bundle args = new Bundle();
					args.putString("parentId", c.getString(c.getColumnIndex("id")));
					f.setArguments(args);
					((BaseActivity)getActivity()).addFragmentToStack(R.id.fragment_container, f);
					
					
				}else{
					
					CardsFragment f = new CardsFragment();
					Bundle args = new Bundle();
					args.putString("parentId", c.getString(c.getColumnIndex("id")));
					f.setArguments(args);
					((BaseActivity)getActivity()).addFragmentToStack(R.id.fragment_container, f);
				}
			}
			
		});
		
		// Starts empty; rows arrive in onLoadFinished.
		mAdapter = new CatalogueAdapter(getActivity(), null);
		mList.setAdapter(mAdapter);
		
		
		
		
		
		mBannerView  = (SASBannerView)root.findViewById(R.id.ads);
	     
	     mBannerView.setRefreshInterval( 30 );  // or any other custom value

     	mBannerView.loadAd(76274,        // site ID
                                  "SMART_PAGE_ID", // page ID
                                  Constants.BANNER_FORMAT_ID, // format ID
                                  true,           // master or slave
                                  "",              // targeting; if none, just use an empty string--> ""
                                  new SASAdView.AdResponseHandler(){
        	 
        	 // Visibility changes are posted to the main looper so the banner is only touched on
        	 // the UI thread, whichever thread runs the callback.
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
		
		// Destroying first makes initLoader build a new loader whose query uses the mParentId just
		// read; otherwise an existing loader would keep its earlier selection.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_CATALOG);
        getActivity().getSupportLoaderManager().initLoader(LOADER_CATALOG,null,this);
        // The spinner stays visible until notifyTaskCompleted sees the task_get_catalogue type.
        mSpinner.setVisibility(View.VISIBLE);
        TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(CatalogFragment.this, "task_get_catalogue", mParentId, null));
        // A separate task of type task_track is queued each time the screen resumes.
        TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(CatalogFragment.this,"task_track","http://app.example/mobile/statistics/catalog/",null));

        super.onStart();
		
	}
	
	
	@Override
	public void onStop() {
		// Pairs with the loader's recreation in onResume, so each return to the screen queries
		// again.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_CATALOG);
		super.onStop();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		CursorLoader loader = null;
		switch(id){
		case LOADER_CATALOG:
            // A null mParentId, as when the fragment has no arguments, is bound as an empty string
            // instead of null.
            loader = new CursorLoader(getActivity().getApplicationContext(),
            						Catalogue.CATALOGUE_CONTENT_URI, 
            						Catalogue._FULL_PROJECTION,  
            						"parent_id = ?", new String[]{mParentId==null?"":mParentId}, null);
			break;
		}

		return loader;
    
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only swaps rows in; hiding the spinner is left to the task callback. The loader keeps
		// ownership of the cursor, which swapCursor does not close.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void notifyTaskCompleted(Task task) {
		// Ignored while the fragment is not visible, so a completion arriving then leaves the
		// spinner as it is; other task types, such as task_track, are ignored too.
		if (isVisible()){
			if(task!= null && "task_get_catalogue".equals(task.type)){
				mSpinner.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void notifyTaskError(String error) {
		
	}
}
