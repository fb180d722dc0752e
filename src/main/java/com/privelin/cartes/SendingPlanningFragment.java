/*
 * Shows one card from the cards content provider and lets the user send it at once, by e-mail or
 * Facebook, or plan it for a chosen date and time. onCreateView fills the card view and prefills
 * e-mail and signature from the "appSettings" preferences. The "planifier" argument decides
 * whether the send layout or the planning layout is visible. Each button checks the form and opens
 * ContactChooserActivity, and onActivityResult builds a Card from the form, the chosen recipients
 * and mTs, then runs it through TaskManager. Each Task is created with this fragment as listener,
 * and notifyTaskCompleted reports the outcome, dismisses the progress dialog and pops the back
 * stack.
 */
package com.privelin.cartes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookManager;
import com.facebook.android.Util;
import com.privelin.cartes.DateDialogFragment.DateDialogFragmentListener;
import com.privelin.cartes.database.Cards;
import com.privelin.cartes.http.HttpGetRequest;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Card;
import com.privelin.cartes.utils.Constants;
import com.privelin.tools.imageManager.ImageManager;
import com.privelin.tools.imageManager.NotInCacheException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one card, chosen by the "parentId" argument, and sends it now or plans it. Recipients come
 * from ContactChooserActivity under request code REQUEST_SEND, and its result code picks the send
 * path.
 * Deprecation warnings are suppressed for startManagingCursor and ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class SendingPlanningFragment extends Fragment implements OnClickListener, TaskListener {

	/**
	 * Cursor on the displayed card row, handed to startManagingCursor so the activity manages it.
	 */
	private Cursor mCursor = null;
	/**
	 * Card id from the "parentId" argument, or null without arguments; it is the selection
	 * argument of the card queries in onCreateView and onActivityResult.
	 */
	private String mId = null;
	/**
	 * Progress dialog shown while a send task runs; notifyTaskCompleted dismisses it only if it is
	 * not null.
	 */
	ProgressDialog dialog;
	Dialog picker;
	/**
	 * Planned send time in epoch milliseconds, written by the time picker or by a REQUEST_DATE
	 * result and copied into Card.date; it stays 0 until one of them runs.
	 */
	long mTs;
	/**
	 * Set in onCreateView from the "planifier" argument before onResume reads it; it picks the
	 * visible layout, the statistics URL and the dimming rule in the e-mail watcher.
	 */
	Boolean isPlanning;
	/**
	 * Select-contacts button whose background alpha shows the form state: 100 is dimmed, 255 is
	 * fully opaque.
	 */
	TextView m_select_contact;
	/**
	 * The image manager.
	 */
	private ImageManager mImageManager = null;
	SharedPreferences appSettings;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_cardsend, container,false);
		// All three buttons go to onClick, which switches on the view id.
		root.findViewById(R.id.btn_envoyer_mail).setOnClickListener(this);
		root.findViewById(R.id.btn_envoyer_fb).setOnClickListener(this);
		root.findViewById(R.id.btn_select_contacts).setOnClickListener(this);
		mId = getArguments() != null ? getArguments().getString("parentId") : null;
		// Gets the card data.
		mCursor = getActivity().getApplicationContext().getContentResolver().query(Cards.CARDS_CONTENT_URI, Cards._FULL_PROJECTION, "id= ?", new String[] {mId}, null);
		// Handing the cursor to the activity ties its lifecycle to the activity's.
		getActivity().startManagingCursor(mCursor);
		// Card data
		if (mCursor.moveToFirst()) {
			TextView title = (TextView)root.findViewById(R.id.title);
			title.setText(mCursor.getString(mCursor.getColumnIndex("name")));
			ImageView image = (ImageView)root.findViewById(R.id.image);
			mImageManager = ImageManager.getInstance(getActivity().getApplicationContext());
			image.setScaleType(ScaleType.CENTER_INSIDE);
			try {
				// The image is only requested when url_img is set; a NotInCacheException is just
				// logged, so the view is still returned.
				final String url = mCursor.getString(mCursor.getColumnIndex("url_img"));
				if (url != null) {
					mImageManager.download(url, image);
				}
			}
			catch (NotInCacheException e) {
				e.printStackTrace();
			}
		}

		final LinearLayout env = (LinearLayout) root.findViewById(R.id.layout_envoyer);
		final LinearLayout plan = (LinearLayout) root.findViewById(R.id.layout_plannifier);
		// Without arguments the fragment falls back to immediate sending.
		isPlanning = (getArguments() != null ? getArguments().getBoolean("planifier") : false);
		if (isPlanning) {
			plan.setVisibility(View.VISIBLE);
			env.setVisibility(View.GONE);
		} else {
			env.setVisibility(View.VISIBLE);
			plan.setVisibility(View.GONE);
		}
		EditText date = (EditText)root.findViewById(R.id.et_date);

		// The date field opens the pickers instead of taking typed text; the picker opens on
		// ACTION_UP, and returning true consumes every touch event on the field.
		date.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.et_date && event.getAction() == MotionEvent.ACTION_UP) {
					openPlanification();
				}
				return true;
			}
		});

		// Covers focus arriving without a touch, for example through keyboard navigation.
		date.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					openPlanification();
				}
			}
		});
		m_select_contact = (TextView) root.findViewById(R.id.btn_select_contacts);
		EditText email = (EditText) root.findViewById(R.id.et_email);
		// Email and signature are prefilled from saved settings, or left empty.
		appSettings = getActivity().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		if (appSettings != null) {
			email.setText(appSettings.getString("email",""));
			TextView signature = (TextView)root.findViewById(R.id.et_signature);
			signature.setText(appSettings.getString("signature",""));
		}
		// Initial state: alpha 100 only when both title and e-mail are empty, so a prefilled
		// e-mail from settings starts the button at 255.
		if ("".equals(((TextView)root.findViewById(R.id.et_title)).getText().toString()) && "".equals(((TextView)root.findViewById(R.id.et_email)).getText().toString())) {
			m_select_contact.getBackground().setAlpha(100);
		} else {
			m_select_contact.getBackground().setAlpha(255);
		}
		// Re-evaluates the button alpha on each change of the e-mail text.
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s is the new e-mail text. With title and e-mail both empty, alpha goes to 100
				// only when planning with an empty date; otherwise it keeps its previous value.
				// Any non-empty title or e-mail sets 255.
				if ("".equals(((TextView)getView().findViewById(R.id.et_title)).getText().toString()) && "".equals(s.toString())) {
					if (isPlanning && "".equals(((TextView)getView().findViewById(R.id.et_date)).getText().toString())) {
						m_select_contact.getBackground().setAlpha(100);
					}
				} else {
					m_select_contact.getBackground().setAlpha(255);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return root;
	}
	/**
	 * Dialog boxes to choose the date and the time
	 */
	private void openPlanification() {
		// Today's date seeds the date dialog through the "Year", "Month" and "Day" arguments;
		// Month is the zero-based Calendar value.
		Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);
		c.set(cyear, cmonth, cday);
		Bundle b = new Bundle();
		b.putInt("Year", cyear);
		b.putInt("Month", cmonth);
		b.putInt("Day", cday);
		DateDialogFragment ddf = new DateDialogFragment();
		ddf.setArguments(b);
		// Two steps chained: the chosen date opens the time dialog with that Calendar, and the
		// time callback stores the result.
		ddf.setDateDialogFragmentListener(new DateDialogFragmentListener() {

			@Override
			public void dateDialogFragmentDateSet(final Calendar date) {
				// set time
				TimeDialogFragment tdf = TimeDialogFragment.newInstance(getActivity(),
						R.string.date, date);
				tdf.setDateDialogFragmentListener(new DateDialogFragmentListener() {

					@Override
					public void dateDialogFragmentDateSet(Calendar date) {
						EditText et = (EditText) getView().findViewById(R.id.et_date);
						// mTs holds the exact chosen instant; the text below is only for display.
						mTs = date.getTimeInMillis();
						// The month is shifted from zero-based and minutes get a leading zero; for
						// example day 5, MONTH 2, hour 9, minute 7 shows "5/3/<year> à 9h07".
						et.setText(date.get(Calendar.DAY_OF_MONTH)
								+ "/"
								+ (date.get(Calendar.MONTH) + 1)
								+ "/"
								+ date.get(Calendar.YEAR)
								+ " à "
								+ date.get(Calendar.HOUR_OF_DAY)
								+ "h"
								+ (date.get(Calendar.MINUTE) < 10 ? "0" + date.get(Calendar.MINUTE) : date
										.get(Calendar.MINUTE)));
					}
				});
				// use support v4 version
				tdf.show(getActivity().getSupportFragmentManager(),
						"date picker dialog fragment");
			}
		});
		// use support v4 version
		ddf.show(getActivity().getSupportFragmentManager(), "date picker dialog fragment");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		// Records a statistics hit for the current mode on each resume, including each return from
		// ContactChooserActivity.
		String url = null;
		if (isPlanning) {
			url = "http://api.cards.example/mobile/statistics/planning/";
		} else {
			url = "http://api.cards.example/mobile/statistics/sending/";
		}
		// notifyTaskCompleted ignores the "task_track" type, so nothing happens when this task
		// finishes.
		TaskManager.getInstance(getActivity().getApplicationContext())
		.execute(new Task(this,"task_track",url,null));
		super.onResume();
	}

	/**
	 * Listener to the send buttons
	 */
	@Override
	public void onClick(View v) {
		// Every button needs a non-empty title and a non-empty e-mail accepted by
		// BaseActivity.validateEmail; otherwise the same "required fields" toast is shown.
		if (!"".equals(((TextView)getView().findViewById(R.id.et_title)).getText().toString()) && !"".equals(((TextView)getView().findViewById(R.id.et_email)).getText().toString()) && BaseActivity.validateEmail(((TextView)getView().findViewById(R.id.et_email)).getText().toString())) {
			switch (v.getId()) {
			case R.id.btn_envoyer_mail:
				// Immediate e-mail path: the chooser is told this is not a planned send.
				Intent intent = new Intent(getActivity(),ContactChooserActivity.class);
				intent.putExtra("planifier", false);
				startActivityForResult(intent,Constants.REQUEST_SEND);
				break;
			case R.id.btn_envoyer_fb:
				mCursor.moveToFirst();
				// Friend ids are fetched asynchronously; the error callbacks are empty, so a
				// failed request shows nothing to the user.
				FacebookManager.getInstance().getFriendIds(getActivity(), new RequestListener() {

					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
					}

					@Override
					public void onIOException(IOException e, Object state) {
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
					}

					@Override
					public void onComplete(String response, Object state) {
						try {
							// The response must be a JSON object with a "data" array. A non-empty
							// array passes the whole response to the chooser as the "facebook"
							// extra, an empty one shows an alert, and a parse error shows a toast.
							JSONArray array = new JSONObject(response).getJSONArray("data");
							if (array.length() > 0) {
								Intent intent = new Intent(getActivity(),ContactChooserActivity.class);
								intent.putExtra("facebook",response);
								startActivityForResult(intent,Constants.REQUEST_SEND);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(R.string.d_sol_).setMessage(getActivity().getString(R.string.no_contact_fb)).setCancelable(true).setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.une_erreur_est_survenue_lors_de_la_r_cup_ration_de_vos_contacts_facebook_, Toast.LENGTH_LONG).show();
						}
					}
				});
				break;
			case R.id.btn_select_contacts:
				// A planned send also needs the date field filled. The field is only written by
				// the pickers or by the REQUEST_DATE result.
				if (!"".equals(((TextView)getView().findViewById(R.id.et_date)).getText().toString())) {
					// Planned path: the chooser receives planifier true, and the date must already
					// be filled.
					Intent intent1 = new Intent(getActivity(),ContactChooserActivity.class);
					intent1.putExtra("planifier", true);
					startActivityForResult(intent1,Constants.REQUEST_SEND);
				} else {
					Toast.makeText(getActivity(), R.string.veuillez_renseigner_tous_les_champs_obligatoires_, Toast.LENGTH_LONG).show();
				}
				break;
			}
		} else {
			Toast.makeText(getActivity(), R.string.veuillez_renseigner_tous_les_champs_obligatoires_, Toast.LENGTH_LONG).show();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// REQUEST_DATE returns a timestamp in the "date" extra. Every other request code is treated
		// as a contact-chooser result.
		if (reqCode == Constants.REQUEST_DATE) {
			// A cancelled date request, or one without extras, leaves mTs and the field unchanged.
			if (resultCode == Activity.RESULT_OK) {
				EditText date = (EditText)getView().findViewById(R.id.et_date);
				Bundle b= data.getExtras();
				if (b!=null) {
					mTs = b.getLong("date");
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(mTs);
					date.setText(cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH) + 1)+"/"+cal.get(Calendar.YEAR)+" à "+cal.get(Calendar.HOUR_OF_DAY)+"h"+(cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE)));
				}
			}
		} else {

			// Creates a temporary card
			Cursor c = getActivity().getApplicationContext().getContentResolver().query(Cards.CARDS_CONTENT_URI,
					Cards._FULL_PROJECTION, "id= ?", new String[] {mId}, null);
			// The card is built even for RESULT_CANCELED; only the task start below is skipped.
			Card card = new Card();
			// Assumes the card row for mId still exists.
			c.moveToFirst();
			card.id = c.getString(c.getColumnIndex("id"));
			card.key = c.getString(c.getColumnIndex("key"));
			c.close();

			// Sets the base parameters.
			SharedPreferences appSettings = getActivity().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
			if (appSettings != null) {
				// The sender name comes from the "name" setting, blank when unset.
				card.name = appSettings.getString("name", "");
			}
			card.title = ((EditText)getView().findViewById(R.id.et_title)).getText().toString();
			card.message = ((EditText)getView().findViewById(R.id.et_message)).getText().toString();
			card.signature = ((EditText)getView().findViewById(R.id.et_signature)).getText().toString();
			card.email = ((EditText)getView().findViewById(R.id.et_email)).getText().toString();
			// For immediate sends mTs is 0 unless the pickers ran earlier in this fragment.
			card.date = mTs;
			// Without extras, destinataires is left unset on the card.
			if (data != null && data.getExtras() != null) {
				card.destinataires = data.getExtras().getString("contacts");
			}

			// Only the three known result codes start a task and show a progress dialog; any other
			// non-cancelled code does nothing.
			if (resultCode != Activity.RESULT_CANCELED) {

				if (resultCode == Constants.RESULT_SEND_WITH_CONTACTS) {
					card.planifier = false;
					TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(
							this, "task_send_card", card, null));
					// Indeterminate dialog, dismissed in notifyTaskCompleted.
					dialog = ProgressDialog.show(getActivity(), "",
							getActivity().getString(R.string.envoi_de_votre_carte_), true);

				} else if (resultCode == Constants.RESULT_PLAN_WITH_CONTACTS) {
					// Same task type as the immediate send; the planifier flag is what tells the
					// two apart.
					card.planifier = true;
					TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(
							this, "task_send_card", card, null));
					dialog = ProgressDialog.show(getActivity(), "",
							getActivity().getString(R.string.envoi_de_votre_carte_), true);

				} else if (resultCode == Constants.RESULT_FACEBOOK_CONTACT_IDS) {
					card.planifier = false;
					// Recipients are ";"-separated ids, so "12;34" gives two entries. The
					// FacebookTask sends statistics hits, while "task_send_facebook" produces the
					// value that is later posted to each friend's wall.
					new FacebookTask().execute(card.destinataires.split(";"));
					TaskManager.getInstance(getActivity().getApplicationContext()).execute(new Task(
							this, "task_send_facebook", card, null));
					dialog = ProgressDialog.show(getActivity(), "",
							getActivity().getString(R.string.envoi_de_votre_carte_), true);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.privelin.cartes.task.TaskListener#notifyTaskCompleted(com.privelin.cartes.task.Task)
	 */
	@Override
	public void notifyTaskCompleted(Task task) {
		// The back stack is popped before the toast; the Card rides on task.arg1.
		if (task != null && "task_send_card".equals(task.type)) {
			getActivity().getSupportFragmentManager().popBackStack();
			Card c = (Card)task.arg1;
			// A planned card shows the saved message and checks the btn_envois entry in the
			// activity's drawer.
			if (c.planifier) {
				Toast.makeText(getActivity(), R.string.enregistrement_de_votre_carte, Toast.LENGTH_LONG).show();
				((BaseActivity)getActivity()).mDrawer.check(R.id.btn_envois);
			} else {
				Toast.makeText(getActivity(), R.string.votre_carte_a_bien_t_envoy_e_, Toast.LENGTH_LONG).show();
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		} else if (task != null && "task_send_facebook".equals(task.type)) {
			// The card is queried again by card.id to get its "url_mini" thumbnail for the wall
			// posts.
			Card card = (Card)task.arg1;
			Cursor c =  getActivity().getApplicationContext().getContentResolver().query(Cards.CARDS_CONTENT_URI,
					Cards._FULL_PROJECTION, "id= ?", new String[] {card.id}, null);
			c.moveToFirst();
			String[] facebook_ids = card.destinataires.split(";");

			// One wall post per recipient id, with task.result cast to String passed into the post
			// bundle together with the card title and message.
			for (String id : facebook_ids) {
				FacebookManager.getInstance().postToWallFriend(getActivity(), id, Util.getBundleForFacebook(getActivity().getApplicationContext(), card.title+" (cliquer pour voir l'animation)", "www.cards.example", card.message, "vous envoie une carte de voeux", (String)task.result,
						c.getString(c.getColumnIndex("url_mini"))));
			}
			c.close();
			if (dialog != null) {
				dialog.dismiss();
			}
			// Leaves this screen once all posts have been requested; the posts' outcome is not
			// awaited here.
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Task reporting each Facebook send to the statistics service
	 *
	 */
	class FacebookTask extends AsyncTask<String, Integer, Long> {
		/**
		 * One GET request per id. The parameters do not include the id, so the array only sets how
		 * many requests go out; an exception is logged per iteration, so one failure does not stop
		 * the rest.
		 */
		protected Long doInBackground(String... fb_ids) {
			int count = fb_ids.length;
			for (int i = 0; i < count; i++) {
				HttpGetRequest request = null;
				try{
					SharedPreferences sp = getActivity().getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE);
					request = new HttpGetRequest("http://api.cards.example/cgi/flux/mobile/statistics_socialapi.norevue.php");
					request.addParam("application_id", "");
					// Reports the installed versionName of this package.
					request.addParam("application_version", getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName);
					// Reads "user_id" from the "facebook_prefs" preferences, blank when unset.
					request.addParam("external_id", sp.getString("user_id", ""));
					request.addParam("external_application_id", "YOUR_EXTERNAL_APPLICATION_ID");
					request.sendRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The result is not used; onPostExecute does nothing.
			return null;
		}

		protected void onPostExecute(Long result) {

		}
	}

	/* (non-Javadoc)
	 * @see com.privelin.cartes.task.TaskListener#notifyTaskError(java.lang.String)
	 */
	@Override
	public void notifyTaskError(String error) {
	}

}
