package com.privelin.cartes;

/**
 * The main screen opened by the splash and by event notifications: the drawer, the tabs and the
 * fragments that BaseActivity sets up.
 */
public class HomeActivity extends BaseActivity {
}
