/*
 * Splash screen that loads app data and then moves on to HomeActivity. Each resume starts the
 * events, selection and catalogue tasks. Completion of the catalogue task, or an error from any
 * task, sends a message after the remaining minimum launch time. SplashHandler then posts launcher
 * after 10000 ms for success or at once for an error, and goNext opens HomeActivity and finishes.
 * A launch from a notification also posts a statistics hit, and an interstitial ad is loaded.
 */
package com.privelin.cartes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.torretia.http.RestClient;
import com.comscore.instrumentation.InstrumentedActivity;
import com.flurry.android.FlurryAgent;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Constants;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.smartadserver.android.library.SASInterstitialView;

public class SplashActivity extends InstrumentedActivity implements TaskListener {
	Handler myHandler = new SplashHandler();
	long launchTime;
	private SASInterstitialView mInterstitialView;
	/**
	 * Milliseconds, compared with the elapsed wall-clock time. Example: 4 ms after launch the
	 * message waits 6 ms; after 50 ms the negative remainder is clamped to 0.
	 */
	private static final int MINIMUM_LAUNCH_TIME = 10;
	
	Runnable tracker = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	
	Runnable launcher = new Runnable() {
		@Override
		public void run() {
			goNext();
	    }
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// track app launches coming from a notification
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean fromNotification = extras.getBoolean("fromNotification", false);
			if (fromNotification == true) {
				// Sent once per creation when the intent's fromNotification extra is true. The
				// default handler ignores the response.
				RestClient client = new RestClient(SplashActivity.this, getContentResolver());
				client.setCustomBaseUrl("http://notify-stats.example");
				client.post("/cgi/statistique/statistique_ouverture_notification.php", new AsyncHttpResponseHandler());
			}
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_activity);
		// Baseline for the minimum-delay computation in the task callbacks.
		launchTime = System.currentTimeMillis();
		
		
		mInterstitialView = new SASInterstitialView(this);
		mInterstitialView.loadAd(Constants.INTER_SITE_ID, "YOUR_PAGE_ID", Constants.INTER_FORMAT_ID, true, "");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so coming back to the splash starts all three tasks again.
		TaskManager.getInstance(getApplicationContext()).execute(
			new Task(SplashActivity.this, "task_get_events", null, null),
			new Task(SplashActivity.this, "task_get_selection", null, null),
			new Task(SplashActivity.this, "task_get_catalogue", null, null));
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A launcher still queued, or a message about to queue one, would open HomeActivity
		// after the user left.
		myHandler.removeCallbacksAndMessages(null);
	}
	

	@Override
	public void notifyTaskCompleted(Task task) {
		// Only the catalogue task moves the app on. Completions of the events and selection tasks
		// are ignored.
		if(task != null && "task_get_catalogue".equals(task.type)){
			long nextTime = System.currentTimeMillis() - launchTime;
			nextTime = MINIMUM_LAUNCH_TIME-nextTime;
			nextTime = nextTime > 0 ? nextTime : 0;
			
			Message message = new Message();
			// arg1 0 marks success and 1 marks an error; SplashHandler picks the delay from it.
			message.arg1 = 0;
			
			myHandler.post(tracker);
			myHandler.sendMessageDelayed(message, nextTime);
		}
	}

	@Override
	public void notifyTaskError(String error) {
		long nextTime = System.currentTimeMillis() - launchTime;
		nextTime = MINIMUM_LAUNCH_TIME-nextTime;
		nextTime = nextTime > 0 ? nextTime : 0;
		
		Message message = new Message();
		message.arg1 = 1;
		
		myHandler.post(tracker);
		myHandler.sendMessageDelayed(message, nextTime);
	}
	
	class SplashHandler extends Handler {
		Intent intent;
		@Override
		public void handleMessage(Message msg) {
			long nextTime = 0;
			
			// Success therefore waits about ten seconds plus the minimum remainder, and an error
			// goes on immediately.
			if(msg.arg1 == 0){
				nextTime = 10000;
			} else {
				nextTime = 0l;
			}
			
			myHandler.postDelayed(launcher, nextTime);
		}
	}
	
	public void goNext(){
		// Drops any other queued launcher, for example one queued by an error after the success
		// one, so HomeActivity is started once.
		myHandler.removeCallbacks(launcher);
		Intent intent = new Intent(this, HomeActivity.class);
		// finish() removes the splash from the back stack after HomeActivity starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
}
