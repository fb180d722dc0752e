/*
 * Shows the sent entries stored under Envois.ENVOIS_CONTENT_URI in a list fed by a CursorLoader,
 * and lets the user pick entries to delete. The toggle switches a modify mode that shows the save
 * bar and the row checkboxes. Checked rows put their id into mSelectedCards. A confirming result
 * from the popup runs a delete task followed by a refresh task. When the delete task completes,
 * each selected row is removed from the provider, modify mode is left, and the loader is restarted
 * so the list updates.
 */
package com.privelin.cartes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privelin.cartes.database.Envois;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Constants;

import java.util.ArrayList;

public class SentFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, TaskListener {

	private static final int LOADER_ENVOIS = 0;
	private LinearLayout mSaveBar;
	private ListView mListEnvois;
	private EnvoisAdapter mAdapter;
	private ProgressDialog dialog;
	private ToggleButton mToggle;
	/**
	 * Holds the "id" column values of the checked rows. It is the delete task's data and is read
	 * again in notifyTaskCompleted, which clears it after deleting.
	 */
	private final ArrayList<String> mSelectedCards = new ArrayList<String>();
	/**
	 * Read by EnvoisAdapter.getView to choose checkbox visibility, so changing it needs a list
	 * redraw to take effect.
	 */
	boolean isModifying = false;
	
	ProgressBar mSpinner = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_envois, container, false);
		mSpinner = ((ProgressBar)view.findViewById(R.id.spinner));
		mSaveBar = (LinearLayout)view.findViewById(R.id.save_layout);
		mListEnvois = (ListView)view.findViewById(R.id.list_envois);
		
		mToggle = ((ToggleButton)view.findViewById(R.id.toggle_modify));
	    mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	
	    	@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// With an empty list, modify mode cannot start: the toggle is pushed back off.
	        	// That call re-enters this listener with isChecked false and the button already
	        	// off, so it does not loop.
	        	if(!mListEnvois.getAdapter().isEmpty()){
		        	if(isChecked){
		        		mSaveBar.setVisibility(View.VISIBLE);
		        		mSaveBar.setEnabled(true);
		        		isModifying = true;
		        	}else{
		        		mSaveBar.setVisibility(View.GONE);
		        		isModifying = false;
		        	}
		        	
		        	// Invalidating makes the list call getView again, which re-applies checkbox
		        	// visibility from isModifying.
		        	mAdapter.notifyDataSetInvalidated();
	        	}
	        	else{
		        	mToggle.setChecked(false);
	        	}
	        }
	    });
	    
	    view.findViewById(R.id.btn_cancel).setOnClickListener(this);
	    
	    // Opens the same confirmation popup as btn_validate in onClick. Request code 1235 is what
	    // onActivityResult matches.
	    view.findViewById(R.id.btn_validate_nexus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent popupIntent = new Intent(getActivity(), CustomPopupActivity.class);
				popupIntent.putExtra("title", getResources().getText(R.string.confirm_delete));
	    		startActivityForResult(popupIntent, 1235);
			}
		});
	   
	    // The adapter starts without a cursor; onLoadFinished swaps in the loaded one.
	    mAdapter = new EnvoisAdapter(getActivity(), null);
		mListEnvois.setAdapter(mAdapter);
		
		// initLoader reuses a live loader with this id, or else calls onCreateLoader.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ENVOIS, null, this);

	    return view;
	}
	
	@Override
	public void onStart(){
		// onStop destroyed the loader, so it is started again on each return to the screen.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ENVOIS, null, this);
		mSpinner.setVisibility(View.VISIBLE);
		// The spinner shown here is hidden when task_get_envois completes in notifyTaskCompleted.
		TaskManager.getInstance(getActivity().getApplicationContext()).execute(
			new Task(SentFragment.this, "task_get_envois", null, null),
			new Task(SentFragment.this, "task_track", "http://stats.example/mobile/statistics/sent/", null));
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// Destroying the loader releases its cursor, and onLoaderReset then clears the adapter.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ENVOIS);
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_YES from the popup counts as confirmation. Any other result leaves the
		// selection as it is.
		if( requestCode == 1235 && resultCode == Constants.RESULT_YES){
			mSpinner.setVisibility(View.VISIBLE);
			TaskManager.getInstance(getActivity().getApplicationContext()).execute(
				new Task(SentFragment.this, "task_delete_envois", mSelectedCards, null),
				new Task(SentFragment.this, "task_get_envois", null, null));
			// Dismissed in notifyTaskCompleted when the delete task completes.
			dialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.suppression_de_ces_envois_), true);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		// Any id other than LOADER_ENVOIS yields a null loader.
		switch (id) {
			case LOADER_ENVOIS:
				// Queries every row with the full projection, no filter or sort order. getView
				// reads the name and id columns from this cursor.
				loader = new CursorLoader(getActivity().getApplicationContext(), Envois.ENVOIS_CONTENT_URI, Envois._FULL_PROJECTION, null, null, null);
				break;
		}
			
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				// swapCursor does not close the old cursor, which stays owned by the loader.
				mAdapter.swapCursor(cursor);
				mAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.swapCursor(null);
	}
	
	@Override
	public void notifyTaskCompleted(Task task) {
		// The delete results are applied only while the fragment is visible. The spinner check
		// below runs either way.
		if(isVisible() && task != null){
			if("task_delete_envois".equals(task.type)){
				for(String id: mSelectedCards){
					// Issues one provider delete per selected id; for example, a selection of "12"
					// and "40" makes two delete calls.
					getActivity().getContentResolver().delete(Envois.ENVOIS_CONTENT_URI, "id = ?", new String[] { id });
				}
				mSaveBar.setVisibility(View.GONE);
        		isModifying = false;
				mToggle.setChecked(false);
				mSelectedCards.clear();
					// A fresh query drops the deleted rows from the list.
					getActivity().getSupportLoaderManager().restartLoader(LOADER_ENVOIS, null, this);
				// This is the dialog opened in onActivityResult when the deletion was confirmed.
				dialog.dismiss();
			}
		}
		if(task != null && "task_get_envois".equals(task.type)){
			mSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyTaskError(String error) {
	}
	
    /**
     * Builds each row by hand in getView. The empty from/to arrays leave SimpleCursorAdapter
     * nothing to bind itself.
     */
    class EnvoisAdapter extends SimpleCursorAdapter {
    	Context context;
		public EnvoisAdapter(Context context, Cursor c) {
			super(context, R.layout.envoi_row, c, new String[] {}, new int []{}, 0);
			this.context = context;
		}
		 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
	    	
    		if (view == null) {
	    		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		view = vi.inflate(R.layout.envoi_row, null);
    		}
	    	
	        Cursor cursor = getCursor();
	        // The shared cursor must be moved to this row before any column is read.
	        cursor.moveToPosition(position);
	        
	        TextView tView = (TextView)view.findViewById(R.id.primary);
	        if (tView != null) {
	            tView.setText(cursor.getString(cursor.getColumnIndex("name")).toUpperCase());
	        }
	        
            CheckBox cBox = (CheckBox)view.findViewById(R.id.check);
            // The tag carries the row id to the listener, since a recycled view may now show a
            // different row.
            cBox.setTag(cursor.getString(cursor.getColumnIndex("id")));
            // A recycled checkbox shows this row's own state, set before the listener is attached.
            cBox.setOnCheckedChangeListener(null);
            cBox.setChecked(mSelectedCards.contains(cBox.getTag()));
	        cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String id = (String) buttonView.getTag();
					if(isChecked){
						// Only a real change of state reaches here, so a box checked by the user
						// was not already in the list.
						mSelectedCards.add(id);
					}
					else{
						// Removes the first matching id, the one added when the box was checked.
						mSelectedCards.remove(id);
					}
				}
			});
	        // Checkboxes are shown only in modify mode.
	        if(!isModifying)
	        	cBox.setVisibility(View.GONE);
	        else
	        	cBox.setVisibility(View.VISIBLE);

	        return view;
	    }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_validate:
				Intent popupIntent = new Intent(getActivity(), CustomPopupActivity.class);
				popupIntent.putExtra("title", getResources().getText(R.string.confirm_delete));
	    		startActivityForResult(popupIntent, 1235);
				break;
	
			case R.id.btn_cancel:
				// Cancelling keeps mSelectedCards, so those boxes appear checked again if modify
				// mode is re-entered.
				mSaveBar.setVisibility(View.GONE);
        		isModifying = false;
				mToggle.setChecked(false);
				mAdapter.notifyDataSetInvalidated();
				break;
		}
	}

}
