/*
 * Builds the home screen from three parts: an ad banner, a horizontal gallery of cards whose
 * parent_id is "selection", and a list of events, all set up in onCreateView from content-provider
 * cursors. Tapping a card opens its detail, and tapping an event opens a catalog or a card list,
 * each pushed onto the activity's fragment stack. Banner visibility depends on two static flags,
 * which the ad callbacks, onPause, onResume and the drawer callback read or set. The gallery
 * cursor is shared by GalleryAdapter and both gallery listeners, so each one moves it to the
 * wanted row before reading a column.
 */
package com.privelin.cartes;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privelin.cartes.database.Cards;
import com.privelin.cartes.database.Events;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Constants;
import com.privelin.cartes.view.CustomGallery;
import com.privelin.tools.imageManager.ImageManager;
import com.privelin.tools.imageManager.NotInCacheException;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public class HomeFragment extends Fragment implements TaskListener, OnDrawerClickListener {
	
	/**
	 * Screen density in dpi, read in onCreateView and used only to decide whether the banner
	 * auto-hides.
	 */
	int dpiClassification;
	
	/**
	 * Static, so it is shared by all instances; once a denser screen sets it false, nothing shown
	 * sets it back to true. While it is true, the banner hides on pause and while the drawer is
	 * open.
	 */
	private static boolean autoHideAdsBanner = true;
	/**
	 * Holds the result of the last ad load; onResume and onClick show the banner again only when
	 * it is true, so after a failed load the banner stays gone.
	 */
	private static boolean adsBannerAvailable = true;
	
	private SASBannerView mBannerView;
	
	CustomGallery mGallery;
	TextView mName;
	ListView mListEvents;
	private EventsAdapter mEventAdapter;
	/**
	 * Its position is moved by every reader, so no code may assume it still points at the row it
	 * last used.
	 */
	Cursor mGalleryCursor;

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mBannerView.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_accueil, container, false);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Low, medium and high density keep auto-hiding; any other value, for example 320 dpi,
		// turns it off.
		dpiClassification = dm.densityDpi;
		
		if (dpiClassification != DisplayMetrics.DENSITY_LOW
				&& dpiClassification != DisplayMetrics.DENSITY_MEDIUM
				&& dpiClassification != DisplayMetrics.DENSITY_HIGH) {
			autoHideAdsBanner = false;
		}
		
		mBannerView = (SASBannerView) root.findViewById(R.id.ads); // Bannière de publicité Smart AdServer
		mBannerView.setRefreshInterval(30);
		// The callbacks post their visibility changes to the main looper because views may only be
		// changed on the UI thread; the flag itself is set directly.
		mBannerView.loadAd(76274, "YOUR_PAGE_ID", Constants.BANNER_FORMAT_ID, true, "", new SASAdView.AdResponseHandler() { 
	    	@Override
	    	public void adLoadingCompleted(SASAdElement sasAdElement) {
	    		// The ad has been loaded in the SASBannerView sucessfully, we set it Visible
	    		Handler mainHandler = new Handler(Looper.getMainLooper());
	    		Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
			    		mBannerView.setVisibility(View.VISIBLE);
					}
		    	};
		    	mainHandler.post(myRunnable);
	    		
	    		adsBannerAvailable = true;
	    	}

	    	@Override
	    	public void adLoadingFailed(Exception e) {
	    		// An error occured during banner load, we set it gone
	    		adsBannerAvailable = false;
	    		Handler mainHandler = new Handler(Looper.getMainLooper());
	    		Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
			    		mBannerView.setVisibility(View.GONE);
					}
		    	};
		    	mainHandler.post(myRunnable);
	    	}
		}); 

		((BaseActivity)getActivity()).setOnDrawerClickListener(this);
		
		// Gallerie
		mGalleryCursor = getActivity().getApplicationContext().getContentResolver().query(Cards.CARDS_CONTENT_URI, Cards._FULL_PROJECTION, "parent_id= ?", new String[] {"selection"}, null);
		// Ties the cursor to the activity's lifecycle, so the activity deactivates and requeries
		// it.
		getActivity().startManagingCursor(mGalleryCursor);
		// If the query returns null or no rows, the gallery gets no adapter or listeners and stays
		// empty.
		if (mGalleryCursor != null && mGalleryCursor.moveToFirst()) {
			mGallery = (CustomGallery) root.findViewById(R.id.gallery);
			mGallery.setAdapter(new GalleryAdapter(getActivity().getApplicationContext()));
			mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (view != null) {
						// The tag is the adapter position stored by GalleryAdapter.getView, and it
						// is used to pick the cursor row whose name is shown.
						int pos = (Integer) view.getTag();
						mGalleryCursor.moveToPosition(pos);
						mName.setText(mGalleryCursor.getString(mGalleryCursor.getColumnIndex("name")));
						mGallery.stickToBorder();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			// With two or more cards the second one starts selected; for example, 5 cards select
			// index 1, and a single card selects index 0.
			if (mGalleryCursor.getCount() >= 2) {
				mGallery.setSelection(1);
			} else {
				mGallery.setSelection(0);
			}
			
			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The clicked position is used directly as the cursor row, and that row's "id"
					// becomes the detail fragment's parentId.
					mGalleryCursor.moveToPosition(position);
		            String card_id = mGalleryCursor.getString(mGalleryCursor.getColumnIndex("id"));
		            CardDetailFragment f = new CardDetailFragment();
			        Bundle args = new Bundle();
			        args.putString("parentId", card_id);
			        f.setArguments(args);
					((BaseActivity)getActivity()).addFragmentToStack(R.id.fragment_container, f);
				}
			});
		}
		
		// The selection listener reads this field only when a selection arrives, so it is looked
		// up here after the listener is set.
		mName = (TextView) root.findViewById(R.id.card_name);

		// ListView des events
		mListEvents = (ListView) root.findViewById(R.id.list_events);
	    // The sort string also carries a LIMIT clause, which caps the list at the first ten events
	    // in _id order.
	    Cursor curs = getActivity().getApplicationContext().getContentResolver().query(Events.EVENTS_CONTENT_URI, Events._FULL_PROJECTION, null, null, "_id ASC LIMIT 0,10");
	    getActivity().startManagingCursor(curs);
	    mEventAdapter = new EventsAdapter(getActivity().getApplicationContext(), curs);
	    mListEvents.setAdapter(mEventAdapter);
	    mListEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Takes the adapter's current cursor, not the local one, so it reads the same rows
				// the list displays.
				Cursor c = mEventAdapter.getCursor();
				c.moveToPosition(position);

				int nb_cat = c.getInt(c.getColumnIndex("nb_subcat"));

				// Events with subcategories open a catalog, and the others open a card list; both
				// get the event's cat_id as parentId.
				if ( nb_cat > 0) {
					CatalogFragment f = new CatalogFragment();
				    Bundle args = new Bundle();
			        args.putString("parentId", c.getString(c.getColumnIndex("cat_id")));
			        f.setArguments(args);
					((BaseActivity)getActivity()).addFragmentToStack(R.id.fragment_container, f);
				} else {
					CardsFragment f = new CardsFragment();
				    Bundle args = new Bundle();
			        args.putString("parentId", c.getString(c.getColumnIndex("cat_id")));
			        f.setArguments(args);
					((BaseActivity)getActivity()).addFragmentToStack(R.id.fragment_container, f);
				}
			}
	    });
	    
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}
	
	@Override
	public void onPause() {
		// Hidden on pause and restored in onResume, but only when auto-hiding is on.
		if (autoHideAdsBanner && mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (mBannerView != null && autoHideAdsBanner) { 
			// Stays hidden while the drawer is open; otherwise it is shown only if the last ad
			// load succeeded.
			if (((BaseActivity)getActivity()).isDrawerOpened) {
				mBannerView.setVisibility(View.GONE);
			} else if(adsBannerAvailable) {
				mBannerView.setVisibility(View.VISIBLE);
			}
		}
		
		// Queues a tracking task on every resume, with this fragment as listener, but the
		// completion and error callbacks do nothing.
		TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(this, "task_track", "http://android-app.example/mobile/statistics/home/", null));
		super.onResume();
	}

	/**
	 * Binds rows by hand in getView; the empty from/to arrays leave SimpleCursorAdapter no columns
	 * to map itself.
	 */
	class EventsAdapter extends SimpleCursorAdapter {

		Context context;

		public EventsAdapter(Context context, Cursor c) {
			super(context, R.layout.event_row, c, new String[] {}, new int[] {}, 0);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses the recycled row when one is given and inflates a new one only when there is
			// none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.event_row, null);
			}

			Cursor c = getCursor();
			c.moveToPosition(position);
			TextView tt = (TextView)v.findViewById(R.id.primary);
			TextView bt = (TextView)v.findViewById(R.id.secondary);

			// The null checks let the row layout lack either text view without failing.
			if (tt != null) {
				tt.setText(c.getString(c.getColumnIndex("name")));
			}

			if (bt != null) {
				bt.setText(c.getString(c.getColumnIndex("date")));
			}

			return v;
		}
	}
	
	/*************************************************************************
	* 
	* Classe GalleryAdapter
	* 
	*************************************************************************/
	class GalleryAdapter extends SimpleCursorAdapter {
		private final Context context;
		ImageManager mImageManager;
		/**
		 * Wraps mGalleryCursor, so that field must be assigned before construction, as
		 * onCreateView does.
		 */
		public GalleryAdapter(Context context) {
			super(context, R.layout.gallery_item, mGalleryCursor, new String[] {}, new int[] {}, 0);
			mImageManager = ImageManager.getInstance(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inherited getView inflates or reuses gallery_item; the position tag is what
			// onItemSelected reads back.
			View v = super.getView(position, convertView, parent);
			ImageView iv = (ImageView) v.findViewById(R.id.image);
			v.setTag(position);
			
			if(mGalleryCursor.moveToPosition(position)) {
				try {
					String url = mGalleryCursor.getString(mGalleryCursor.getColumnIndex("url_mini"));
					if (url != null) {
						// A NotInCacheException from the image manager is only printed, which
						// leaves the image view as it was.
						mImageManager.download(url, iv);
					}
				} catch (NotInCacheException e) {
					e.printStackTrace();
				}
			}
			return v;
		}
	}

	@Override
	public void onClick(boolean isOpen) {
		// Acts only while the fragment is visible and auto-hiding is on; an open drawer hides the
		// banner, and a closed one shows it if an ad is available.
		if (isVisible() && mBannerView != null && autoHideAdsBanner) {
			if (isOpen) {
				mBannerView.setVisibility(View.GONE);
			} else if(adsBannerAvailable) {
				mBannerView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void notifyTaskCompleted(Task task) {}

	@Override
	public void notifyTaskError(String error) {}
}
