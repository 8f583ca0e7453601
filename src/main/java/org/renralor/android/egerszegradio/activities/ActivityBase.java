/*
 * Base activity for the app's screens: it ties each instance to an exit broadcast and offers
 * shared navigation between the radio and info screens. A receiver registered in onCreate and
 * removed in onDestroy finishes the activity whenever BROADCAST_EXIT is sent. The menu key opens a
 * dialog whose choices go to onStreamClick or onInfoClick. Each of these starts its target with
 * CLEAR_TOP, sets RESULT_CLOSE and finishes the current screen.
 */
package org.renralor.android.egerszegradio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.renralor.android.egerszegradio.R;

public class ActivityBase extends Activity {

	/**
	 * Result code set just before this screen finishes because the user moved to another screen.
	 */
	public static final int RESULT_CLOSE = 2;
	public static final int ACTIVITY_DEFAULT = 1;

	public static final String BROADCAST_EXIT = "org.renralor.android.egerszegradio.EXIT";

	/**
	 * onInfoClick compares the clicked view's id with this. Left at 0, it matches no resource id,
	 * so every click navigates.
	 */
	protected int currentViewId = 0;

	private BroadcastReceiver exitBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver stays registered for the whole lifetime, so an exit broadcast also finishes
		// instances lower in the back stack, not only the visible one.
		registerReceiver(exitBroadcastReceiver, new IntentFilter(BROADCAST_EXIT));
	}

	public void onStreamClick(View v) {
		Intent intent = new Intent(this, RadioActivity.class);
		// If RadioActivity is already in the task, the activities above it are removed instead of
		// a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		setResult(RESULT_CLOSE);
		finish();
		// Zero animations after finish make this switch happen without a transition.
		overridePendingTransition(0, 0);
	}

	public void onInfoClick(View v) {
		// A null view always navigates. Otherwise tapping the view of the screen already shown
		// does nothing.
		if (v == null || currentViewId != v.getId()) {
			Intent intent = new Intent(this, InformaciokActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(RESULT_CLOSE);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The super call still runs, so the menu key is not consumed here.
			showMenu(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The dialog reports only a position, so items must be the same array used to build the
	 * labels; ids other than the two menu strings are ignored.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {

		private int [] items;

		public DialogListener(int [] items) {
			this.items = items;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (items[which]) {
			case R.string.menu_stream:
				// findViewById returns null when the current layout lacks that view; onInfoClick
				// treats null as "always navigate".
				onStreamClick(findViewById(R.id.rl_radio));
				break;
			case R.string.menu_info:
				onInfoClick(findViewById(R.id.rl_info));
				break;
			}
		}

	}

	/**
	 * With isFromMusic true, items is {menu_stream, menu_info}, so position 1 opens info. With
	 * false, the only position 0 opens info.
	 */
	protected void showMenu(boolean isFromMusic) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		int [] items;
		if (isFromMusic) {
			items = new int [] {R.string.menu_stream, R.string.menu_info};
		} else {
			items = new int[] {R.string.menu_info};
		}
		String [] t = new String [items.length];
		for (int i = 0; i < items.length; i++) {
			t[i] = getString(items[i]);
		}
		b.setItems(t, new DialogListener(items));
		AlertDialog d = b.create();
		d.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver is not registered; that failure is only
		// logged.
		try {
			unregisterReceiver(exitBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onRenralorClick(View v) {
		try {
			// If no app can handle the view intent, the exception is swallowed and nothing
			// happens.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example")));
		} catch (Exception e) {
		}
	}

	/**
	 * Finishes only this screen. Subclasses may redirect this elsewhere.
	 */
	public void onCloseClick(View v) {
		finish();
	}
}
