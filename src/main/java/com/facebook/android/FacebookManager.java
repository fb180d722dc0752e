/*
 * Wraps one shared Facebook session to read user data and post to feeds from an Android activity.
 * Each public entry point records the calling activity, builds a fresh async runner over the same
 * session, and authorizes with the permissions it needs before reading or posting. Reads run as
 * blocking requests inside the authorize callback and hand the raw response to the caller's
 * listener. Posts go to a feed on a background thread when the session is valid; otherwise the
 * entry point authorizes and then calls itself again. Post results reach the two inner request
 * listeners, which dismiss any open progress or posting dialog and then show a success alert, or
 * an error toast through displayError, on the UI thread. The activity, params and dialogs are
 * instance fields shared by all these paths, so the most recent call decides which activity shows
 * the result.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook.DialogListener;
import com.privelin.cartes.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	
	/**
	 * Passed once to the session built in mFacebook, so every authorize and request for the life
	 * of the singleton uses this id.
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * Keys of the params Bundle given to share, postToWallFriend and
	 * connectAndFeedToFacebookWithDialog; the posting dialog reads the picture, name, caption and
	 * description keys for its preview and writes MESSAGE from the user's text before posting.
	 */
	public static final String MESSAGE = "message",
							   LINK_URL = "link", //URL clicked by users
						       LINK_NAME = "name", //name of the link
						       LINK_CAPTION = "caption", //caption of the link
						       LINK_DESCRIPTION = "description", //descriptive link text
						       MEDIA_URL = "source", //source of the media, say - video
						       PICTURE_URL = "picture"; //thumbnail image of the property
	
	/**
	 * Created only by postFeed and dismissed by either request listener or by displayError; null
	 * until the first dialog post.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created when authorization for connectAndFeedToFacebookWithDialog completes, and dismissed
	 * once a post result or an error arrives.
	 */
	private FeedPostingDialog mPostDialog;
	private final Facebook mFacebook = new Facebook(APP_ID);
	/**
	 * Rebuilt by every entry point around the same mFacebook session; postFeed relies on it having
	 * been set by connectAndFeedToFacebookWithDialog.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Last activity passed to any entry point; displayError and the success alerts run on it, so
	 * it must be set before any of them fire.
	 */
	private Activity mActivity;	
	/**
	 * Post fields for the dialog flow; the posting dialog renders them and adds MESSAGE before
	 * postFeed sends them.
	 */
	private Bundle mParams;
	
	static FacebookManager _instance;
	private FacebookManager() { }
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards, so the session
	 * and every field above are shared by all callers.
	 */
	public static FacebookManager getInstance() {
		if(_instance == null) {
		   _instance = new FacebookManager();
	    }
	    return _instance;
	}

	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}
	
	/**
	 * Network and URL failures are printed and not rethrown, so the caller gets no sign that
	 * logout failed.
	 */
	public void logout(final Context context) {
		try {
			mFacebook.logout(context);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public void getFriendIds(final Activity activity, final RequestListener listener) { //Initiate the authentication procedure
		mActivity = activity;
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        // Asks only for friend-list access; on success, onComplete runs two blocking requests one
        // after the other.
        mFacebook.authorize(mActivity, new String[] {"read_friendlists"}, new DialogListener() {
        	
			// Fetches 'me' first and stores its id in private preferences under user_id, then
			// fetches 'me/friends' for the listener; a failure in the first step is printed and
			// does not stop the second.
			public void onComplete(Bundle values) {
				try {
					JSONObject me = new JSONObject(mFacebook.request("me"));
					String id = me.getString("id");
					SharedPreferences sp = mActivity.getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE);
					Editor e = sp.edit();
					e.putString("user_id", id);
					e.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {					
					if (listener != null) {
						// The listener gets the raw "me/friends" response with a null state, or the
						// network error.
						listener.onComplete(mFacebook.request("me/friends"), null);
					}
				} catch (MalformedURLException e) {
					// A malformed URL is only printed, so the listener gets no callback in that
					// case.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) listener.onIOException(e, null);
				}
			}

			public void onFacebookError(FacebookError e) {
				e.printStackTrace();
				String message = e.getMessage();
				Log.e("Facebook", "Facebook Error: " + message);
				// Shows the generic error toast; the listener passed in is not called on an error
				// or on cancel.
				displayError();
			}

			public void onError(DialogError e) {
				e.printStackTrace();
				String message = e.getMessage();
				Log.e("Facebook", "Error: " + message);
				displayError();
			}

			public void onCancel() {
			}
		});
	}
	
	public void getUserDetail(final Activity activity, final String userID, final RequestListener listener) { //Initiate the authentication procedure
		mActivity = activity;
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        mFacebook.authorize(mActivity, new String[] {"read_friendlists"}, new DialogListener() {
        	
			public void onComplete(Bundle values) {
				try {					
					if (listener != null) {
						// A null userID reads the signed-in user's own profile, so null requests
						// 'me' while '1234' requests that id; unlike getFriendIds, an IOException
						// here is not passed to the listener.
						listener.onComplete(mFacebook.request(userID == null ? "me" : userID), null);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public void onFacebookError(FacebookError e) {
				e.printStackTrace();
				String message = e.getMessage();
				Log.e("Facebook", "Facebook Error: " + message);
				displayError();
			}

			public void onError(DialogError e) {
				e.printStackTrace();
				String message = e.getMessage();
				Log.e("Facebook", "Error: " + message);
				displayError();
			}

			public void onCancel() {
			}
		});
	}
	
	public void connectToFacebook(final Activity activity, final DialogListener dialogListener) { //Initiate the authentication procedure
		mActivity = activity;
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // The caller's listener receives every authorize outcome directly; nothing is fetched or
        // shown here.
        mFacebook.authorize(mActivity, new String[] {"publish_stream","read_friendlists"}, dialogListener);	
	}
	
	public void connectAndFeedToFacebookWithDialog(final Activity activity, final Bundle params) { //Initiate the authentication procedure
		mActivity = activity;
		mParams = params;
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // Once publishing is granted, the posting dialog opens, and its publish button later calls
        // postFeed with mParams.
        mFacebook.authorize(mActivity, new String[] {"publish_stream"}, new DialogListener() {
			public void onComplete(Bundle values) {			    
				mPostDialog = new FeedPostingDialog(mActivity);
				mPostDialog.show();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				e.printStackTrace();
				displayError();
			}

			@Override
			public void onError(DialogError e) {
				e.printStackTrace();
				displayError();
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	public void share(final Activity activity, final Bundle params) { //Initiate the authentication procedure
		mActivity = activity;
		mParams = params;
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		try {
			if (mFacebook.isSessionValid()) {
				// The session check blocks on the network, so it runs, with the post, off the main
				// thread. If it throws, the post is skipped and the error shown.
				new Thread() {
					public void run() {
						try {
							String check = mFacebook.request("me"); //dummy request to check if either session exists or not
							// The post is queued on the async runner whatever the check returned,
							// and its result goes to ShareRequestListener.
							mAsyncRunner.request("me/feed", params, "POST", new ShareRequestListener(), null);
							if (check != null && !check.equals("") && check.equals("false")) { //check to display error/event status message
							}
						} catch (Exception e) {
							e.printStackTrace();
							displayError();
						}
					}
				}.start();
			} else {
				// Without a valid session, authorization runs first, and its success calls share
				// again with the same arguments to post with the new session.
				mFacebook.authorize(mActivity, new String[] {"publish_stream","read_friendlists"}, new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						share(activity, params);
					}
					@Override
					public void onFacebookError(FacebookError e) {
						e.printStackTrace();
						displayError();
					}
					@Override
					public void onError(DialogError e) {
						e.printStackTrace();
						displayError();
					}
					@Override
					public void onCancel() {
					}
				});		
			}
		} catch (Exception e) {
			// Catches only failures thrown while starting the thread or the authorization; errors
			// inside the thread are handled in its own catch.
			e.printStackTrace();
			displayError();
		}
    }
	
	public void postToWallFriend(final Activity activity, final String userID, final Bundle params) { //Initiate the authentication procedure
		mActivity = activity;
		mParams = params;
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		try {
			if (mFacebook.isSessionValid()) {
				// A null userID posts to the signed-in user's own feed; otherwise the post goes to
				// that id's feed, so '1234' posts to '1234/feed'.
				final String id = userID == null ? "me" : userID;
				// The check blocks on the network, so it runs, with the post, off the main thread.
				new Thread() {
					public void run() {
						try {
							String check = mFacebook.request(id); //dummy request to check if either session exists or not
							mAsyncRunner.request(id + "/feed", params, "POST", new WallPostRequestListener(), null);
							// A null, empty or 'false' reply to the check is only logged, because
							// the post has already been queued.
							if (check == null || check.equals("") || check.equals("false")) { //check to display error/event status message
								Log.v("Error", "Blank response");
							}
						} catch (Exception e) {
							// Unlike share, failures on this thread are only printed, so no error
							// toast appears.
							e.printStackTrace();
						}
					}
				}.start();
			} else {
				mFacebook.authorize(mActivity, new String[] {"publish_stream","read_friendlists"}, new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						// Retries the whole call with the same target and fields once
						// authorization succeeds.
						postToWallFriend(activity, userID, params);
					}
					@Override
					public void onFacebookError(FacebookError e) {
						e.printStackTrace();
						String message = e.getMessage();
						Log.e("Facebook", "Facebook Error: " + message);
						displayError();
					}
					@Override
					public void onError(DialogError e) {
						e.printStackTrace();
						String message = e.getMessage();
						Log.e("Facebook", "Error: " + message );
						displayError();
					}
					@Override
					public void onCancel() {
					}
				});
			}
		} catch (Exception e) {
			// Failures thrown while starting the thread or the authorization are printed without
			// any toast.
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from the posting dialog's button on the UI thread; it shows progress, then posts
	 * mParams to the user's own feed, and the result goes to WallPostRequestListener. It needs
	 * mActivity, mParams and mAsyncRunner, all set by connectAndFeedToFacebookWithDialog.
	 */
	private void postFeed() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getString(R.string.facebook_publish_in_progress));
		mProgressDialog.show();
		mAsyncRunner.request("me/feed", mParams, "POST", new WallPostRequestListener(), null);
	}
	
	/**
	 * Handles a feed post result: a response with an id counts as success and brings up a titled
	 * alert, a JSON or API error shows the error toast, and parsed JSON without an id ends
	 * silently once the dialogs are closed.
	 */
	private class WallPostRequestListener implements RequestListener {
		public void onComplete(final String response, final Object state) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (mPostDialog != null && mPostDialog.isShowing()) {
				mPostDialog.dismiss();
			}
			try {
			    // process the response here: (executed in background thread)
				JSONObject json = Util.parseJson(response);
			    if (json.has("id")) {
			    	// The alert is built inside runOnUiThread because this callback runs on the
			    	// runner's background thread.
			    	mActivity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					        builder.setTitle(mActivity.getString(R.string.facebook_event_post_succeeded_title))
					        	   .setMessage(mActivity.getString(R.string.facebook_event_post_succeeded_msg))
						           .setCancelable(true)
						           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						        	   public void onClick(final DialogInterface dialog, final int id) {
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			    }
			} catch (JSONException e) {
				Log.w("Facebook", "JSON Error in response");
				displayError();
			} catch (FacebookError e) {
			    Log.w("Facebook", "Facebook Error: " + e.getMessage());
			    displayError();
			}
		}
		@Override
		public void onIOException(final IOException e,final  Object state) {
			e.printStackTrace();
			displayError();
		}
		@Override
		public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
			e.printStackTrace();
			displayError();
		}
		@Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {
			e.printStackTrace();
			displayError();
		}
		@Override
		public void onFacebookError(final FacebookError e, final Object state) {
			e.printStackTrace();
			displayError();
		}
	}
	
	/**
	 * Follows the same steps as WallPostRequestListener, but first logs the raw response and shows
	 * an untitled sharing-succeeded alert on success.
	 */
	private class ShareRequestListener implements RequestListener {
		public void onComplete(final String response, final Object state){
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (mPostDialog != null && mPostDialog.isShowing()) {
				mPostDialog.dismiss();
			}
			Log.d("Facebook", "Got response: " + response);
			try {
			    // process the response here: (executed in background thread)
				JSONObject json = Util.parseJson(response);
			    if (json.has("id")) {	
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					        builder.setMessage(mActivity.getString(R.string.facebook_event_sharing_succeeded))
						           .setCancelable(true)
						           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						        	   public void onClick(final DialogInterface dialog, final int id) {
						           }
					       });
					       AlertDialog alert = builder.create();
					       alert.show();
					     }
				     });
			    }
			} catch (JSONException e) {
			      Log.w("Facebook", "JSON Error in response");
			      displayError();
			} catch (FacebookError e) {
			      Log.w("Facebook", "Facebook Error: " + e.getMessage());
			      displayError();
			}
		}
		
		@Override
		public void onIOException(final IOException e,final Object state) {
			e.printStackTrace();
			displayError();
		}
		@Override
		public void onFileNotFoundException(final FileNotFoundException e,final Object state) {
			e.printStackTrace();
			displayError();
		}
		@Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {
			e.printStackTrace();
			displayError();
		}
		@Override
		public void onFacebookError(final FacebookError e,final Object state) {
			e.printStackTrace();
			displayError();
		}
	}
	
	/**
	 * Posts its work to the UI thread, so any thread may call it; it closes whichever dialog is
	 * open and shows a short toast, which needs mActivity to be set already.
	 */
	private void displayError() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mPostDialog != null && mPostDialog.isShowing()) {
					mPostDialog.dismiss();
				}
				Toast.makeText(mActivity, mActivity.getString(R.string.facebook_event_sharing_error),Toast.LENGTH_SHORT).show();
			}
		});
	    
	}
	
	/**
	 * Preview-and-confirm dialog for the dialog flow: it renders mParams as HTML and, on publish,
	 * copies the typed message into mParams before posting.
	 */
	private class FeedPostingDialog extends Dialog {
		
		public FeedPostingDialog(final Context context) {
			super(context);
		}

		@Override
	    protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The no-title feature has to be requested before setContentView, so this call must
			// stay ahead of it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.facebook_post_to_wall_dialog);
	        
			final TextView messageView = (TextView) findViewById(R.id.message);
			WebView description = (WebView) findViewById(R.id.description);
			
			// Values go into the HTML as they are; a missing key yields null, which string
			// concatenation turns into the text 'null' in the preview.
			final String s = "<div style=\"font-size:11px;\">" +
							 "<img src=\"" + mParams.getString(PICTURE_URL) + "\" width=\"90\" align=\"left\">" +
							 "<div style=\"color:#3B5998;font-weight:bold;\">" + mParams.getString(LINK_NAME) + "<br/></div>" + 
							 "<div style=\"color:grey\">" + mParams.getString(LINK_CAPTION) + "<br/>" + mParams.getString(LINK_DESCRIPTION) + "</div>";
			description.loadDataWithBaseURL("",s, "text/html", "utf-8", "");
			
	        Button publishButton = (Button) findViewById(R.id.publish);
	        publishButton.setOnClickListener(new View.OnClickListener() {	
	            public void onClick(final View v) {
	            	// Turning the button off first stops a second tap from sending the same post
	            	// twice.
	            	v.setClickable(false);
	            	
	                // Writes the typed text into the shared mParams, so it goes out as the post's
	                // message field.
	                mParams.putString(MESSAGE, String.valueOf(messageView.getText()));
	                
	                // do this in UI thread:
	                postFeed();
	            }
	        });
		}
	}
}
