/*
 * Shows and edits a profile (name, email, signature) stored in the private "appSettings"
 * preferences, and switches a Facebook session on or off. onCreateView fills the three fields from
 * the preferences and wires both buttons. The save button writes all three values back only when
 * the email passes BaseActivity.validateEmail. After each save and on each resume, the save label
 * shows one string when all three fields are empty and another otherwise. onResume also queues a
 * tracking task whose completion and error callbacks do nothing.
 */
package com.privelin.cartes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookManager;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;

public class AccountFragment extends Fragment implements TaskListener {

	EditText et_name;

	EditText et_email;

	EditText et_signature;

	Button mSaveBtn;

	/**
	 * Opened in onCreateView and reused by the save listener, so a save click relies on
	 * onCreateView having run first.
	 */
	SharedPreferences appSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_account, container, false);

		et_name = (EditText) root.findViewById(R.id.et_name);
		et_email = (EditText) root.findViewById(R.id.et_email);
		et_signature = (EditText) root.findViewById(R.id.et_signature);

		appSettings = getActivity().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		if (appSettings != null) {
			// Missing keys fall back to "", so on first run the fields start empty.
			et_name.setText(appSettings.getString("name", ""));
			et_email.setText(appSettings.getString("email", ""));
			et_signature.setText(appSettings.getString("signature", ""));
		}

		mSaveBtn = (Button) root.findViewById(R.id.btn_save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (BaseActivity.validateEmail(et_email.getText().toString())) {
					SharedPreferences.Editor e = appSettings.edit();
					e.putString("name", et_name.getText().toString());
					e.putString("email", et_email.getText().toString());
					e.putString("signature", et_signature.getText().toString());
					// commit writes synchronously, so the values are stored before the label and
					// toast update.
					e.commit();

					// An all-empty save, as after clearing every field, falls back to the first
					// label; any non-empty field selects the second.
					if ("".equals(et_name.getText().toString()) && "".equals(et_email.getText().toString())
							&& "".equals(et_signature.getText().toString())) {
						mSaveBtn.setText(getActivity().getResources().getText(R.string.enregistrer));
					} else {
						mSaveBtn.setText(getActivity().getResources().getText(R.string.modifier));
					}

					Toast.makeText(getActivity(), "Vos informations ont bien été enregistrées", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), "Adresse e-mail non valide.", Toast.LENGTH_SHORT).show();
				}

			}
		});

		Button fb = (Button) root.findViewById(R.id.btn_connect_fb);
		fb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A valid session means this tap logs out; otherwise it opens the connect dialog.
				if (FacebookManager.getInstance().isSessionValid()) {
					FacebookManager.getInstance().logout(getActivity());
					// Looked up again through getView() because the listener runs later, against
					// the view currently attached to the fragment.
					Button fb = (Button) getView().findViewById(R.id.btn_connect_fb);
					fb.setBackgroundResource(R.drawable.bouton_facebook_croix);
					fb.setText(R.string.facebook);
					((TextView)getView().findViewById(R.id.tv_connect_fb)).setText(R.string.facebook_disconnected);
				} else {
					FacebookManager.getInstance().connectToFacebook(getActivity(), new Facebook.DialogListener() {

						@Override
						public void onComplete(Bundle values) {
							Button fb = (Button) getView().findViewById(R.id.btn_connect_fb);
							// onComplete is re-checked against the session, so a completion
							// without a valid session still shows the disconnected state.
							if (FacebookManager.getInstance().isSessionValid()) {
								fb.setBackgroundResource(R.drawable.bouton_facebook_valide);
								fb.setText(R.string.facebook);
								((TextView)getView().findViewById(R.id.tv_connect_fb)).setText(R.string.facebook_connected);
							} else {
								fb.setBackgroundResource(R.drawable.bouton_facebook_croix);
								fb.setText(R.string.facebook);
								((TextView)getView().findViewById(R.id.tv_connect_fb)).setText(R.string.facebook_disconnected);
							}
						}

						// Errors are only printed, and cancelling leaves the button unchanged.
						@Override
						public void onFacebookError(FacebookError e) {
							e.printStackTrace();
						}

						@Override
						public void onError(DialogError e) {
							e.printStackTrace();
						}

						@Override
						public void onCancel() {

						}
					});
				}

			}
		});

		return root;
	}

	@Override
	public void onResume() {
		// TRACKING CONFIG
		TaskManager.getInstance(getActivity().getApplicationContext()).execute(
				new Task(this, "task_track",
						"http://stats.example/mobile/statistics/account/", null));
		// Reads the fields, not the preferences, so the label follows text typed since the last
		// save. For example, unsaved text in any one field selects the second label.
		if ("".equals(et_name.getText().toString()) && "".equals(et_email.getText().toString())
				&& "".equals(et_signature.getText().toString())) {
			mSaveBtn.setText(getActivity().getResources().getText(R.string.enregistrer));
		} else {
			mSaveBtn.setText(getActivity().getResources().getText(R.string.modifier));
		}
		super.onResume();
	}

	/**
	 * Tracking results are ignored, so a failed tracking call changes nothing on screen.
	 */
	@Override
	public void notifyTaskCompleted(Task task) {
	}

	@Override
	public void notifyTaskError(String error) {
	}
}
