/*
 * Base activity that hosts one fragment container, a three-tab radio drawer, and back and profile
 * buttons. A tab change empties the back stack and installs that tab's root fragment, while other
 * screens are pushed through addFragmentToStack. currcheckedId and inAccountPart record the
 * installed tab and whether the account screen is open. Reselecting the current tab therefore
 * rebuilds it only after the account screen was shown. The drawer starts open and a toggle flips
 * it after three seconds; the title, the menu key and the toggle button also flip it, and a
 * registered OnDrawerClickListener receives the new state. Flurry sessions follow onStart and
 * onStop.
 */
package com.privelin.cartes;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.comscore.instrumentation.InstrumentedFragmentActivity;
import com.flurry.android.FlurryAgent;

public abstract class BaseActivity extends InstrumentedFragmentActivity implements View.OnClickListener {

	private RelativeLayout mContent;
	RadioGroup mDrawer;
	ToggleButton mDrawerToggle;
	Handler myHandler = new Handler();
	OnDrawerClickListener listener;
	/**
	 * Mirrors the toggle and starts true to match setChecked(true) in onCreate.
	 */
	boolean isDrawerOpened = true;
	/**
	 * Id of the tab whose fragment was last installed. 0 is not a resource id, so the first check
	 * in onCreate always builds the home tab.
	 */
	int currcheckedId = 0;
	/**
	 * Set by openProfileScreen and cleared by the back button.
	 */
	private boolean inAccountPart = false;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_base);

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();

		mContent = (RelativeLayout) findViewById(R.id.content_layout);
		mDrawer = (RadioGroup) findViewById(R.id.drawer_radio_group);
		mDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A click on the group itself sets -1, so the next tab reported by the
				// checked-change listener is rebuilt even if it matches the last one.
				currcheckedId = -1;
			}
		});
		mDrawer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every checked change resets the header to its root-screen state: back hidden,
				// profile shown.
				findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
				findViewById(R.id.btn_profile).setVisibility(View.VISIBLE);

				switch (checkedId) {
				case R.id.btn_accueil:
					// Rebuilds only on a tab change or when leaving the account screen. The back
					// stack is first emptied so the new fragment becomes the base.
					if (currcheckedId != checkedId || inAccountPart) {
						while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStackImmediate();
						}
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new HomeFragment())
								.commitAllowingStateLoss();
						currcheckedId = checkedId;
					}
					break;

				case R.id.btn_catalogue:
					CatalogFragment f = new CatalogFragment();
					Bundle args = new Bundle();
					// The catalog root is requested with a null parent.
					args.putString("parentId", null);
					f.setArguments(args);
					if (currcheckedId != checkedId || inAccountPart) {
						while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStackImmediate();
						}
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f)
								.commitAllowingStateLoss();
						currcheckedId = checkedId;
					}
					break;

				case R.id.btn_envois:
					if (currcheckedId != checkedId || inAccountPart) {
						while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStackImmediate();
						}
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SentFragment())
								.commitAllowingStateLoss();
						currcheckedId = checkedId;
					}
					break;

				// openProfileScreen's clearCheck arrives here with -1 and leaves the container
				// untouched.
				default:
					break;
				}
			}
		});
		// currcheckedId is still 0 here, so the home branch runs and records btn_accueil as the
		// current tab.
		mDrawer.check(R.id.btn_accueil);
		// mDrawerToggle is assigned below, before any tap can reach this listener.
		findViewById(R.id.img_title).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerToggle.toggle();
			}
		});
		mDrawerToggle = (ToggleButton) findViewById(R.id.handler_drawer);
		mDrawerToggle.setChecked(true);
		mDrawerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mDrawer.setVisibility(View.VISIBLE);
				} else {
					mDrawer.setVisibility(View.GONE);
				}

				// Stored before notifying, so a listener that reads isDrawerOpened sees the new
				// state.
				isDrawerOpened = isChecked;
				if (listener != null) {
					listener.onClick(isChecked);
				}
			}
		});

		findViewById(R.id.btn_accueil).setOnClickListener(this);
		findViewById(R.id.btn_catalogue).setOnClickListener(this);
		findViewById(R.id.btn_envois).setOnClickListener(this);
		findViewById(R.id.btn_profile).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// open the drawer for 3 seconds
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mDrawerToggle.toggle();
			}
		}, 3000);

	}

	/**
	 * Holds one listener only; a later call replaces it and null stops notifications.
	 */
	public void setOnDrawerClickListener(OnDrawerClickListener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			inAccountPart = false;
			findViewById(R.id.btn_profile).setVisibility(View.VISIBLE);
			getSupportFragmentManager().popBackStackImmediate();
			// After the profile screen the group has no checked button (-1), so the last tab is
			// checked again. Since inAccountPart is now false and the id matches, that check does
			// not rebuild the fragment.
			if (mDrawer.getCheckedRadioButtonId() != currcheckedId) {
				mDrawer.check(currcheckedId);
			}
			// With one entry left after this pop the button is hidden; with two or more it stays
			// visible.
			if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
				findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_profile:
			openProfileScreen();
			break;
		}

	}

	public void openProfileScreen() {
		// Clearing first sends the drawer listener down its default branch. inAccountPart then
		// lets a tap on the current tab rebuild it.
		mDrawer.clearCheck();
		addFragmentToStack(R.id.fragment_container, new AccountFragment());
		findViewById(R.id.btn_profile).setVisibility(View.INVISIBLE);
		inAccountPart = true;
	}

	void addFragmentToStack(int fragment, Fragment newFragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(fragment, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Each call adds one unnamed back-stack entry, which the back button pops one at a time.
		ft.addToBackStack(null);
		// commitAllowingStateLoss still commits after the activity saved its state, but such a
		// change can be lost on restore.
		ft.commitAllowingStateLoss();
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mDrawerToggle.toggle();
		}
		// The menu key toggles the drawer and is still passed to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	public static boolean validateEmail(String email) {
		if (email == null) {
			return false;
		}
		return email.matches(".+?@.+?\\..+?");
	}

	/**
	 * Deltas are fractions of the parent's size, so 1.0 moves by a full parent width. The slide
	 * lasts 500 ms and fillAfter keeps the end position.
	 */
	public static Animation createSlideAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		TranslateAnimation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromXDelta,
				Animation.RELATIVE_TO_PARENT, toXDelta, Animation.RELATIVE_TO_PARENT, fromYDelta,
				Animation.RELATIVE_TO_PARENT, toYDelta);
		slideAnimation.setDuration(500);
		slideAnimation.setFillAfter(true);
		return slideAnimation;
	}
	
	
}
