/*
 * Shows one card, looked up by its "parentId" argument in the Cards content provider, with its
 * name and image. It offers play, send, schedule and Facebook share actions. The cursor is queried
 * once in onCreateView and handed to the activity to manage, and each action moves it back to its
 * first row before reading columns. Send and schedule push SendingPlanningFragment through
 * BaseActivity.addFragmentToStack, so the host activity must be a BaseActivity. onResume queues a
 * tracking task whose callbacks do nothing.
 */
package com.privelin.cartes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FacebookManager;
import com.facebook.android.Util;
import com.privelin.cartes.database.Cards;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.tools.imageManager.ImageManager;
import com.privelin.tools.imageManager.NotInCacheException;

public class CardDetailFragment extends Fragment implements TaskListener, View.OnClickListener {

	private ImageManager mImageManager;
	private Cursor mCursor;
	private String mId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_card, container, false);

		// The card id arrives under "parentId", the same key this fragment passes on to
		// SendingPlanningFragment.
		mId = (getArguments() != null) ? getArguments().getString("parentId") : null;

		mCursor = getActivity().getApplicationContext().getContentResolver()
				.query(Cards.CARDS_CONTENT_URI, Cards._FULL_PROJECTION, "id= ?", new String[] { mId }, null);
		// A managed cursor is deactivated when the activity stops, requeried when it restarts and
		// closed when it is destroyed, so it is never closed here.
		getActivity().startManagingCursor(mCursor);

		// With no matching row the title and image keep their layout defaults, but the buttons are
		// still wired.
		if (mCursor.moveToFirst()) {
			TextView title = (TextView) root.findViewById(R.id.title);
			title.setText(mCursor.getString(mCursor.getColumnIndex("name")));
			ImageView image = (ImageView) root.findViewById(R.id.image);
			mImageManager = ImageManager.getInstance(getActivity().getApplicationContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try {
				String url = mCursor.getString(mCursor.getColumnIndex("url_img"));
				if (url != null) {
					mImageManager.download(url, image);
				}
			} catch (NotInCacheException e) {
				e.printStackTrace();

			}
		}

		root.findViewById(R.id.btn_play).setOnClickListener(this);
		root.findViewById(R.id.btn_recommander).setOnClickListener(this);
		root.findViewById(R.id.btn_envoyer).setOnClickListener(this);
		root.findViewById(R.id.btn_plannifier).setOnClickListener(this);

		// Below API level 8 the play button is removed from the layout.
		if (Build.VERSION.SDK_INT < 8) {
			root.findViewById(R.id.btn_play).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.btn_play).setOnClickListener(this);
		}

		return root;
	}

	@Override
	public void onResume() {
		// TRACKING CONFIG
		TaskManager.getInstance(getActivity().getApplicationContext()).execute(
				new Task(this, "task_track",
						"http://stats.example/mobile/statistics/card/", null));
		super.onResume();
	}

	@Override
	public void notifyTaskCompleted(Task task) {
	}

	@Override
	public void notifyTaskError(String error) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_play:
			// The row's url_video column is passed to VideoActivity under "video-path".
			if (mCursor != null && mCursor.moveToFirst()) {
				Intent intent = new Intent(getActivity(), VideoActivity.class);
				intent.putExtra("video-path", mCursor.getString(mCursor.getColumnIndex("url_video")));
				startActivity(intent);
			}
			break;
		// Send and schedule differ only in the "planifier" flag passed with the card id. Without
		// a card row, play, send, schedule and recommend do nothing.
		case R.id.btn_envoyer: {
			if (!mCursor.moveToFirst()) break;
			SendingPlanningFragment f = new SendingPlanningFragment();
			Bundle args = new Bundle();
			args.putString("parentId", mCursor.getString(mCursor.getColumnIndex("id")));
			args.putBoolean("planifier", false);
			f.setArguments(args);
			((BaseActivity) getActivity()).addFragmentToStack(R.id.fragment_container, f);
		}
			break;
		case R.id.btn_plannifier:
			if (!mCursor.moveToFirst()) break;
			SendingPlanningFragment f = new SendingPlanningFragment();
			Bundle args = new Bundle();
			args.putString("parentId", mCursor.getString(mCursor.getColumnIndex("id")));
			args.putBoolean("planifier", true);
			f.setArguments(args);
			((BaseActivity) getActivity()).addFragmentToStack(R.id.fragment_container, f);

			break;
		case R.id.btn_recommander:
			// The managed cursor is requeried, and so moved before its first row, when the
			// activity restarts.
			if (!mCursor.moveToFirst()) break;
			// The card name appears in two quoted labels, and the row's url_fiche and url_mini
			// columns are passed to the bundle builder.
			FacebookManager.getInstance().share(
					getActivity(),
					Util.getBundleForFacebook(
							getActivity().getApplicationContext(),
							"Envoyer la carte \"" + mCursor.getString(mCursor.getColumnIndex("name")) + "\"",
							"www.greetings.example",
							"Envoyez une carte virtuelle et faites plaisir à vos proches."
									+ "Choisissez une carte, rédigez votre message et envoyez ou planifiez son envoi automatique, c'est simple et gratuit!",
							"aime la carte \"" + mCursor.getString(mCursor.getColumnIndex("name")) + "\"",
							mCursor.getString(mCursor.getColumnIndex("url_fiche")),
							mCursor.getString(mCursor.getColumnIndex("url_mini"))));
		// The share case reaches this label without a break, and the default case only breaks.
		default:
			break;
		}
	}
}
