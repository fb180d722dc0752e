/*
 * Queues Task objects and runs them in batches on background AsyncTasks, where each known type
 * sends one HTTP request to a remote card service and most replies go to XMLParser. Callers obtain
 * the singleton through getInstance and call execute; processTaskPool moves every pending task
 * into one MainTask while fewer than four batches run. MainTask handles its tasks in order and
 * publishes each one so its listener's notifyTaskCompleted fires. When a batch ends it reports any
 * failure through notifyTaskError, leaves the running set and calls processTaskPool to start tasks
 * queued meanwhile.
 */
package com.privelin.cartes.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.privelin.cartes.database.Sent;
import com.privelin.cartes.http.HttpGetRequest;
import com.privelin.cartes.http.HttpPostRequest;
import com.privelin.cartes.parser.XMLParser;
import com.privelin.cartes.utils.Card;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class TaskManager {

    /**
     * Upper bound on MainTask batches held in asyncTaskPool at once; once it is reached, new tasks
     * stay in taskPool until a batch finishes.
     */
    private static final int MAX_ASYNCTASK_POOL_SIZE = 4;
	/**
	 * These values are matched against Task.type in MainTask.doInBackground; a type that matches
	 * none of its branches is skipped with no callback at all.
	 */
	public static final String TASK_GET_CATALOGUE = "task_get_catalogue";
	public static final String TASK_GET_SELECTION = "task_get_selection";
    public static final String TASK_GET_CARDS = "task_get_cards";
    public static final String TASK_SEND_CARD = "task_send_card";
    public static final String TASK_GET_EVENTS = "task_get_events";
    public static final String TASK_DELETE_ENVOIS = "task_delete_envois";
    public static final String TASK_GET_ENVOIS = "task_get_envois";
    public static final String TASK_TRACK = "task_track";
	
	public static final String TASK_SEND_FACEBOOK_CARD = "task_send_facebook";
    public static final String TASK_GET_FACEBOOK_REMAING = "task_get_facebook_remaing";
    /**
     * Type of the marker task published at the end of every batch.
     */
    public static final String TASK_DONE = "task_all_done";
    public static final String TASK_ERROR = "task_error";
	
    /**
     * Pending tasks in arrival order; LinkedHashSet keeps insertion order and, since Task has no
     * equals of its own, drops only a second add of the very same instance.
     */
    private final HashSet<Task> taskPool = new LinkedHashSet<Task>();
    /**
     * Batches currently running; an entry leaves only in onPostExecute, which is what frees a slot
     * for the next batch.
     */
    private final HashSet<AsyncTask<Task, Task, String>> asyncTaskPool = new HashSet<AsyncTask<Task,Task,String>>();
    /**
     * Set by getInstance and read from background threads by every branch for package info,
     * content queries and preferences.
     */
    private Context ctx;
    
    static TaskManager _instance;
    
    private TaskManager() {
    }
    
	/**
	 * Creates the single instance on first call; a non-null ctx replaces the stored one, while a
	 * null ctx keeps whatever was set before, and batches read ctx only when they run, so the
	 * latest context wins.
	 */
	public static TaskManager getInstance(Context ctx) {
		
		if(_instance == null)
			_instance = new TaskManager();
		
		if(ctx != null)
			_instance.ctx = ctx;
		
		return _instance;
	}
    
    /**
     * Queues the tasks and then tries to start a batch; calling it with none still retries the
     * start, which runs any tasks left waiting.
     */
    public void execute(Task... tasks) {
    	
    	if(tasks != null && tasks.length > 0) {
    		for(int i = 0;i < tasks.length;i++) {
    			taskPool.add(tasks[i]);
    		}
    	}
    	
    	processTaskPool();
    }
    
    /**
     * Takes everything pending and, if a slot is free, removes it all from the queue and runs it
     * as one MainTask. Example: with three batches running, execute(a, b) starts a fourth with [a,
     * b]; a later execute(c) finds four running and leaves c queued until some onPostExecute calls
     * back here and starts [c].
     */
    private void processTaskPool() {
    	
        // Copy first so the set can be emptied below without changing the array handed to the
        // batch.
        Task[] tasks = taskPool.toArray(new Task[] {});
        

        if(tasks != null && tasks.length > 0 && asyncTaskPool.size() < MAX_ASYNCTASK_POOL_SIZE) {
            
            for(int i = 0;i < tasks.length;i++) {
                taskPool.remove(tasks[i]);
            }
            
            // AsyncTask.execute returns the task itself, so the running batch is what gets
            // recorded.
            asyncTaskPool.add(new MainTask().execute(tasks));
        }
    }
    
    /**
     * Runs a batch of tasks one after another on a background thread; onProgressUpdate and
     * onPostExecute run on the UI thread, so listeners are called there.
     */
    class MainTask extends AsyncTask<Task, Task, String> {
    
    	/**
    	 * Ends up holding the batch's last task; onPostExecute reports the error to this task's
    	 * listener.
    	 */
    	Task mCurrentTask;
    	// The type of the last task that failed, handed to notifyTaskError once all have run.
    	String mError;
    	
        @Override
        protected String doInBackground(Task... task) {

        	// Each branch catches its own exceptions, records the type in mError and still
        	// publishes the task afterwards, so a failed task also gets notifyTaskCompleted and
        	// the rest of the batch goes on.
        	for(int i = 0; i < task.length; i++) {
        		
        		mCurrentTask = task[i];

    	        if(TASK_TRACK.equals(task[i].type)) {
    	        	try {
		            	
	        			// arg1 is the URL to request; the reply is not read.
	        			HttpGetRequest req = new HttpGetRequest((String)task[i].arg1);       	
	            		req.sendRequest();

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        	
    	        } else if(TASK_GET_SELECTION.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/selection.norevue.php");
	        			req.addParam("application_id", "");
	        			// Every request carries the app's versionName; if the package lookup
	        			// throws, the task fails just like a network error.
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			XMLParser parser = new XMLParser(ctx);
	            			// The parser reads the raw bytes of the reply, encoded with the
	            			// platform default charset.
	            			parser.parseSelectionXML(new ByteArrayInputStream(resp.getBytes()));
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        	
    	        } else if(TASK_GET_CATALOGUE.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/category_list.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	        			// arg1 is an optional category id: it is sent only when present, but
	        			// passed to the parser either way, null included.
	        			if(task[i].arg1 != null) {
	        				req.addParam("category_id", (String)task[i].arg1);
	        			}
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			XMLParser parser = new XMLParser(ctx);
	            			parser.parseCatalogueXML(new ByteArrayInputStream(resp.getBytes()), (String)task[i].arg1);
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        
    	        } else if(TASK_GET_CARDS.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/card_list.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	        			// Same optional category id handling as the catalogue branch.
	        			if(task[i].arg1 != null) {
	        				req.addParam("category_id", (String)task[i].arg1);
	        			}
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			XMLParser parser = new XMLParser(ctx);
	            			parser.parseCardsXML(new ByteArrayInputStream(resp.getBytes()), (String)task[i].arg1);
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	            
    	        } else if(TASK_SEND_CARD.equals(task[i].type)) {
    	        	try {
    	        		
    	        		// arg1 must be a Card; any other type throws ClassCastException, caught
    	        		// below as a failure.
    	        		Card card = (Card)task[i].arg1;
    	        		
		            	HttpPostRequest req = new HttpPostRequest("http://mobile-cards.example/cgi/cartepostale/ecarte_coord.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	        			req.addParam("f_id_ressource", card.id);
	        			req.addParam("f_cle_ressource", card.key);
	        			req.addParam("f_anime_ressource", "1");
	        			
	        			req.addParam("f_id_application_envoi", "994");
	        			req.addParam("f_carte_personnelle", "0");
	        			req.addParam("f_libelle_cartepostale", card.title);
	        			
	        			req.addParam("f_emetteur_nom", card.name);
	        			req.addParam("f_emetteur_email", card.email);
	        			req.addParam("f_description_cartepostale", card.message);
	        			req.addParam("f_signature_cartepostale", card.signature);
	        			
	        			// All recipients go in this one field, holding card.destinataires as it
	        			// is.
	        			req.addParam("f_liste_email", card.destinataires);
	        			
	        			// An unscheduled card is sent at once; a scheduled one instead sends its
	        			// date split into separate fields.
	        			if(!card.planifier) {
		        			req.addParam("f_envoi_immediat", "1");
	        			} else {
	        				
	        				Calendar cal = Calendar.getInstance();
	        				// card.date is taken as epoch milliseconds and read in the device's
	        				// default time zone.
	        				cal.setTimeInMillis(card.date);
	        				
		        			req.addParam("f_jour_cartepostale", ""+cal.get(Calendar.DAY_OF_MONTH));
			                // Calendar.MONTH counts from 0, so March (2) is sent as 3; HOUR_OF_DAY
			                // gives the 0 to 23 hour.
			                req.addParam("f_mois_cartepostale", ""+(cal.get(Calendar.MONTH)+1));
			                req.addParam("f_annee_cartepostale", ""+cal.get(Calendar.YEAR));
			                req.addParam("f_heure_cartepostale", ""+cal.get(Calendar.HOUR_OF_DAY));
			                req.addParam("f_minute_cartepostale", ""+cal.get(Calendar.MINUTE));
	        			}
	        			
			            req.addParam("f_notification", "1");
	        			req.addParam("f_envoyer", "1");
	        			req.addParam("action", "1");
	        			
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			// Only a scheduled card's reply is parsed, together with the sender's
	            			// email; for an immediate send the reply is dropped.
	            			if(card.planifier) {
		            			XMLParser parser = new XMLParser(ctx);
		            			parser.parseSentCardXML(new ByteArrayInputStream(resp.getBytes()), card.email);
	            			}

	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	            
    	        } else if(TASK_GET_EVENTS.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/event.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			XMLParser parser = new XMLParser(ctx);
	            			parser.parseEventsXML(new ByteArrayInputStream(resp.getBytes()));
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	            
    	        } else if(TASK_GET_ENVOIS.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/send_list.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	        			
	        			// No selection is given, so every locally stored sent card is listed and
	        			// sent to the server.
	        			Cursor c = ctx.getContentResolver().query(Sent.SENT_CONTENT_URI, Sent._FULL_PROJECTION, 
	        					null, null, null);

	        			int count = 0;
	        			if(c != null) {
	        				while(c.moveToNext()) {
	        					// Each row becomes an indexed triple: with two rows the request
	        					// carries data[0][0..2] then data[1][0..2], holding id, key and
	        					// email.
	        					req.addParam("data["+count+"][0]", c.getString(c.getColumnIndex("id")));
	        					req.addParam("data["+count+"][1]", c.getString(c.getColumnIndex("key")));
	        					req.addParam("data["+count+"][2]", c.getString(c.getColumnIndex("email")));
	        					count++;
	        				}
	        			}
	        			c.close();
	        			
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			XMLParser parser = new XMLParser(ctx);
	            			parser.parseQueuedCardsXML(new ByteArrayInputStream(resp.getBytes()));
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        	
    	        } else if(TASK_DELETE_ENVOIS.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/send_remove.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	        			
	        			@SuppressWarnings("unchecked")
						ArrayList<String> cards_id = (ArrayList<String>)task[i].arg1;
	        			int count = 0;
	        			for(String id : cards_id) {
	        				
		        			Cursor c = ctx.getContentResolver().query(Sent.SENT_CONTENT_URI, Sent._FULL_PROJECTION, 
		        					"id = ?", new String[]{id}, null);
		        			// Only an id found locally adds a triple, but count grows for every
		        			// id, so ids [x, y] with x missing send only data[1][0..2].
		        			if(c != null && c.moveToFirst()) {
		        				
	        					req.addParam("data["+count+"][0]", c.getString(c.getColumnIndex("id")));
	        					req.addParam("data["+count+"][1]", c.getString(c.getColumnIndex("key")));
	        					req.addParam("data["+count+"][2]", c.getString(c.getColumnIndex("email")));
		        			}
		        			c.close();
		        			// The local row is deleted before the request goes out, so it is gone
		        			// even if the server call then fails.
		        			ctx.getContentResolver().delete(Sent.SENT_CONTENT_URI, "id = ?", new String[]{id});
		        			count++;
	        			}
	        			
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			XMLParser parser = new XMLParser(ctx);
	            			// The reply goes through the same parser call as the sent-list branch.
	            			parser.parseQueuedCardsXML(new ByteArrayInputStream(resp.getBytes()));
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        } else if(TASK_SEND_FACEBOOK_CARD.equals(task[i].type)) {
    	        	
    	        	try {
		            	
	        			HttpPostRequest req = new HttpPostRequest("http://mobile-cards.example/cgi/flux/mobile/validation_socialapi.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);

		        		Card card = (Card)task[i].arg1;
		        		
	        			req.addParam("f_id_ressource", card.id);
	        			req.addParam("f_cle_ressource", card.key);
	        			req.addParam("f_anime_ressource", "1");
	        			req.addParam("f_id_application_envoi", "994");
	        			req.addParam("f_libelle_cartepostale", card.title);
	        			
	        			req.addParam("f_emetteur_nom", card.name);
	        			req.addParam("f_emetteur_email", card.email);
	        			req.addParam("f_description_cartepostale", card.message);
	        			req.addParam("f_signature_cartepostale", card.signature);
	        			
	        			int count = 0;
	        			// Here destinataires holds semicolon-separated ids: a;b becomes
	        			// friends_id[0]=a and friends_id[1]=b.
	        			String[] facebook_ids = card.destinataires.split(";");
	        			for(String id : facebook_ids) {
	        				req.addParam("friends_id["+count+"]", id);
	        				count++;
	        			}
	        			
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			
	            			// the card URL is returned between <u> and </u>
	            			String url = resp.substring(resp.indexOf("<u>")+3, resp.indexOf("</u>"));
	            			// The +3 skips the three characters of the <u> tag; the URL stored in
	            			// result is what the listener reads in notifyTaskCompleted.
	            			task[i].result = url;
	            			
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        	
    	        } else if(TASK_GET_FACEBOOK_REMAING.equals(task[i].type)) {
    	        	try {
		            	
	        			HttpGetRequest req = new HttpGetRequest("http://mobile-cards.example/cgi/flux/mobile/authorization_socialapi.norevue.php");
	        			req.addParam("application_id", "");
	        			req.addParam("application_version", 
	        					ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName);
	        			// The user id comes from the facebook_prefs preferences; when none is
	        			// saved, the default given to getString is sent.
	        			SharedPreferences sp = ctx.getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE);
	        			req.addParam("external_id", sp.getString("user_id", ""));
	            		String resp = req.sendRequest();
	            		
	            		if(resp != null && resp.length() > 0) {
	            			
	            			XMLParser parser = new XMLParser(ctx);
	            			parser.parseRemainingXML(new ByteArrayInputStream(resp.getBytes()));
	            		}

    	        	} catch (Exception e) {
    	        		e.printStackTrace();
    	        		mError = task[i].type;
    	        	}

    	            publishProgress(task[i]);
    	        }
	        }
        
        	// Its listener is null, so onProgressUpdate passes this marker to no one.
        	publishProgress(new Task(null, TaskManager.TASK_DONE, null, null));
            
            // A null result tells onPostExecute that the whole batch succeeded.
            return mError;
        }

        @Override
        protected void onProgressUpdate(Task... task) {

			// Each publishProgress call here passes exactly one task, so only the first slot is
			// read.
			if(task[0] != null) {
    			if(task[0].listener != null) {
    				task[0].listener.notifyTaskCompleted(task[0]);
    			}
			}
        }

        @Override
        protected void onPostExecute(String error) {
            
        	// Runs only when some task in the batch failed.
        	if(error != null && mCurrentTask != null) {
        		if(mCurrentTask.listener != null) {
        			mCurrentTask.listener.notifyTaskError(error);
        		}
        	}
        	
            // Removing this batch frees a slot before processTaskPool runs, so tasks queued while
            // four batches were running start now.
            asyncTaskPool.remove(this);
            processTaskPool();
        }
        
    }
    
}
