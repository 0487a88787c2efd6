package com.syteza.htmlarchive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through {@link #setContentView()}, sets the layout's
 * toolbar as the action bar, shows Up when a parent class is reachable and goes back to it, and
 * tracks the screen through {@link Analytics}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Helper class for checking the parent activities hierarchy. */
	public static class ParentChecker {
		private Boolean reachable;

		public ParentChecker() {
		}

		/** Whether one of the activity's parent classes can be loaded; the answer is cached. */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			if (reachable == null) {
				reachable = findParentClass(activity) != null;
			}
			return reachable;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** The names of the activity classes to which this activity could return, in hierarchical order. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Override to provide a custom layout for your activity. */
	protected abstract void setContentView();

	/** Notifies the implementing class that a delayed ad load has completed. */
	public void onDelayedAdLoad() {
	}

	/** Called when the app bar colour swatch is ready; -1 means no colour. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.beginScreen(getActivityTitleForAnalytics());
		// with no ad service there is nothing to wait for: the delayed ad load is due at once
		onDelayedAdLoad();
	}

	@Override
	protected void onPause() {
		Analytics.endScreen();
		super.onPause();
	}

	/** The first parent class that loads, or null. */
	private static Class<?> findParentClass(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// try the next one
			}
		}
		return null;
	}
}
