/*
 * Plays a video full screen from the path in the "video-path" extra, with a media controller and a
 * spinner hidden once the player is prepared. Playback is paused in onPause and stopped in onStop.
 * comScore is told the user experience is active or inactive to match, and every resume sends a
 * video tracking task.
 */
package com.privelin.cartes;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.comscore.analytics.comScore;
import com.comscore.instrumentation.InstrumentedActivity;
import com.flurry.android.FlurryAgent;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;

public class VideoActivity extends InstrumentedActivity implements TaskListener {

	VideoView videoView;
	private String mPath = "";
	MediaPlayer mediaPlayer = null;

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			// mPath keeps its initial value when the intent has no extras.
			mPath = extras.getString("video-path");
		}
		setContentView(R.layout.video_activity);
		videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setVideoPath(mPath);
		videoView.setMediaController(new MediaController(this));
		videoView.requestFocus();
		// VideoView starts playback once the source is prepared when start comes first.
		videoView.start();

		comScore.onUxActive();

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The spinner stays visible until the player is prepared.
				findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
			}
		});

	}

	@Override
	protected void onResume() {
		// Restarts playback after the pause done in onPause.
		videoView.start();

		comScore.onUxActive();
		
		TaskManager.getInstance(getApplicationContext()).execute(
				new Task(VideoActivity.this, "task_track", "http://stats.example/mobile/statistics/video/", null));
		super.onResume();
	}

	@Override
	protected void onPause() {
		videoView.pause();
		
		comScore.onUxInactive();
		
		super.onPause();
	}

	@Override
	protected void onStop() {

		// Stops playback and releases the player when the screen is no longer visible.
		videoView.stopPlayback();
		comScore.onUxInactive();
		
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}

	@Override
	public void notifyTaskCompleted(Task task) {
	}

	@Override
	public void notifyTaskError(String error) {

	}

}
