/*
 * Lets the user pick recipients in one of two modes and returns them to the caller as an activity
 * result. Without a facebook extra it lists device contacts that have an email address, and each
 * tap toggles that address in a semicolon-separated list kept in the filter field. With the extra
 * it parses the JSON friend list, sorts it by name, and on each tap rebuilds strings of the
 * checked friends' ids and names. doClick checks the choice, sets a result code that depends on
 * the mode and on the planifier extra, and finishes. In friend mode a quota task runs on start and
 * its completion shows the remaining count in a dialog.
 */
package com.privelin.cartes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Constants;
import com.privelin.cartes.utils.JSONCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChooserActivity extends ListActivity implements TaskListener {
    private static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
    private SimpleCursorAdapter adapter = null;
    private EditText  filterText;
    private ListView lv = null;
    /**
     * JSON text of the friend list; when null the activity works in email mode, and each mode
     * branch below tests it.
     */
    String facebook_list_json;
    JSONCursor m_facebookCursor;
    /**
     * Set from the planifier extra; it picks the button label and, in email mode, the result code.
     */
    Boolean planifier = false;
	/**
	 * Semicolon-joined ids and names of the checked friends, rebuilt from scratch on each tap.
	 */
	String m_facebook_ids = "";
	String m_facebook_names = "";
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Ends the analytics session opened in onStart.
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactchooser);
        
        Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		planifier = extras.getBoolean("planifier");
    		facebook_list_json =  extras.getString("facebook");
        }
    	
    	if (planifier){
    		((Button)findViewById(R.id.btn_validate)).setText(R.string.valider_et_planifier);
    	}
    	
    	lv = getListView();
    	lv.setTextFilterEnabled(true);
    	String[] projection = new String[] { ContactsContract.RawContacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY };
        String[] cols =  { ContactsContract.Contacts.DISPLAY_NAME };
        int[] views =  { android.R.id.text1 };
        
    	filterText = (EditText)findViewById(R.id.et_filter);
        
    	if (facebook_list_json==null){
    		
    		// Queries email rows with a non-empty address, sorted by display name; the null
    		// projection keeps every column, including the address read on tap.
    		Cursor c = managedQuery(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.DATA + " != ''", null, ContactsContract.Contacts.DISPLAY_NAME);
	        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, c, cols, views);
    		
    	}else{
    		// The filter field is hidden but keeps its layout space; its text still holds the
    		// chosen names that doClick checks.
    		filterText.setVisibility(View.INVISIBLE);
	    	try {
				JSONObject root = new JSONObject(facebook_list_json);
				
				
				// Friends are keyed by name, so two with the same name leave only the later one;
				// the TreeMap then orders names by case-sensitive String order. For example Zoe,
				// anna, Anna becomes Anna, Zoe, anna.
				HashMap<String,Object> mContactByName = new HashMap<String,Object>();
		
				JSONArray array = root.getJSONArray("data");
				for (int i = 0; i< array.length();i++){
					JSONObject obj = (JSONObject)array.get(i);
					mContactByName.put(obj.getString("name"), obj);
				}
				// On trie
				Map<String,Object> sortedMap = new TreeMap<String,Object>(mContactByName);
				Set<String> keys = sortedMap.keySet();
				
				JSONArray sortedArray = new JSONArray();
				for (String key : keys){
					sortedArray.put(sortedMap.get(key));
				}
				
				JSONObject sortedRoot = new JSONObject();
				sortedRoot.put("data", sortedArray);
				
	    		// Exposes the sorted array as a cursor with _id, name and id columns for the list
	    		// adapter.
	    		m_facebookCursor = new JSONCursor(sortedRoot.getJSONArray("data"), new String[]{ContactsContract.RawContacts._ID,"name","id"});
	    		startManagingCursor(m_facebookCursor);
	    		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, m_facebookCursor, new String[]{"name"}, views);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
             
        setListAdapter(adapter);
        // Multiple choice makes the list keep a checked state per position, which the friend
        // branch reads back.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				if (facebook_list_json==null){
					if (adapter.hasStableIds()){
					
						// The field text is split on ';' and empty pieces are dropped, then the
						// tapped address is removed if present or appended. Example: with
						// 'a@x;b@y;', tapping b@y gives 'a@x;' and tapping c@z gives
						// 'a@x;b@y;c@z;'; each kept address ends with ';'.
						String[] emailsArry =  filterText.getText().toString().split(";");
						List<String> al = Arrays.asList(emailsArry);
						
						Cursor c = adapter.getCursor();
					    c.moveToPosition(position);
					    String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					    
					    final ArrayList<String> list = new ArrayList<String>();
			
					    for (String s : al){
					    	if(!"".equals(s)){
					    		list.add(s);
					    	}
					    }
					    
					    // remove drops only the first match, so an address typed twice by hand
					    // keeps its other copy.
					    if (list.contains(email)){
					    	list.remove(email);
					    }else{
					    	list.add(email);
					    }
					    
					    String emails = "";
					    for (String s : list ){
					    	emails += s+";";
					    }
					   
					    filterText.setText(emails);
					}
				}else{
					
					m_facebook_ids = "";
					m_facebook_names = "";
					// The sparse array can hold false entries for positions checked then cleared,
					// hence the valueAt test. Example: checked positions 0 and 2 give ids
					// 'id0;id2', with separators only between entries.
					SparseBooleanArray items = lv.getCheckedItemPositions();
					
					
					for (int i=0; i<items.size();i++){
						if (items.valueAt(i)){
							Cursor c = adapter.getCursor();
							c.moveToPosition(items.keyAt(i));
							
							if(!"".equals(m_facebook_ids)){
								m_facebook_ids += ";";
							}
							
							if(!"".equals(m_facebook_names)){
								m_facebook_names += ";";
							}
							
							m_facebook_ids += c.getString(c.getColumnIndex("id"));
							m_facebook_names += c.getString(c.getColumnIndex("name"));
						}
					}
					
					filterText.setText(m_facebook_names);
					
				}
				
				
			}
        	
        });
    
    }
    
    @Override
    protected void onStart() {
    	// Opens the analytics session that onStop ends.
    	FlurryAgent.onStartSession(this);
    	
    	if (facebook_list_json!=null){
    		// Only friend mode asks for the remaining quota; the result is shown from
    		// notifyTaskCompleted.
    		TaskManager.getInstance(getApplicationContext()).execute(new Task(ContactChooserActivity.this,"task_get_facebook_remaing",null,null));
    	}
    	
		
    	
    	super.onStart();
	}
    
    public  void doClick(View view) {
    	// An empty field means nothing was chosen, and only a toast is shown.
    	if(!"".equals(filterText.getText().toString())){
    		// The button stays disabled while the result is built and is enabled again only when
    		// an address fails validation.
    		view.setEnabled(false);
    		Intent i;
    		
    		String emails = filterText.getText().toString();
    		
    		if (facebook_list_json==null){
	    		// Every piece between separators must pass BaseActivity.validateEmail; the first
	    		// one that fails is named in a toast and the activity stays open.
	    		String[] emailsArry =  emails.split(";");
				List<String> al = Arrays.asList(emailsArry);
				
				for (String email : al){
					if (!BaseActivity.validateEmail(email)){
						Toast.makeText(this, "L'email "+email+" est invalide.",Toast.LENGTH_SHORT).show();
						view.setEnabled(true);
						return;
					}
				}
    		
	    		i = new Intent();
	    		i.putExtra("contacts",  emails);
	    		// planifier picks which of the two result codes carries the addresses.
	    		if (!planifier){
	    			setResult(Constants.RESULT_SEND_WITH_CONTACTS, i);
	    		}else{
	    			setResult(Constants.RESULT_PLAN_WITH_CONTACTS, i);
	    		}
    		}else{
    			i = new Intent();
	    		// Friend mode returns the ids, not the names shown in the field.
	    		i.putExtra("contacts", m_facebook_ids);
	    		setResult(Constants.RESULT_FACEBOOK_CONTACT_IDS, i);
    		}
	    	finish();
    	}else{
    		Toast.makeText(getApplicationContext(), R.string.selectionner_au_moins_une_destinataire_, Toast.LENGTH_SHORT).show();
    	}
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    

	@Override
	public void notifyTaskCompleted(Task task) {
		if(task!= null && "task_get_facebook_remaing".equals(task.type)){
    		// Reads facebook_remaining from the appSettings preferences, 0 when absent, and shows
    		// it in a cancelable dialog whose Ok button only closes it.
    		SharedPreferences sp = getSharedPreferences("appSettings", MODE_PRIVATE);
    		
    		
    		
    		
    		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		    builder.setTitle(getResources().getText(R.string.alerte_quota)).setMessage(this.getString(R.string.quota_msg,sp.getInt("facebook_remaining", 0))).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		    
    		    	public void onClick(DialogInterface dialog, int id) {
    		            
    		        	
    		        }
    		    });
    		    AlertDialog alert = builder.create();
    		    
    		
		    alert.show();
    	}
	}

	@Override
	public void notifyTaskError(String error) {
		
	}
}
