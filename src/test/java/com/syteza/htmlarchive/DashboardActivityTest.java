package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/** Starts the launcher activity of the manifest and prints the entries the dashboard shows. */
	@Test
	public void launcherIsTheDashboardAndListsItsEntries() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own activities, so exactly one launcher means
		// exactly one launcher entry in its manifest.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
		assertEquals(DashboardActivity.class, launcher);

		try (ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup()) {
			RecyclerView list = controller.get().findViewById(R.id.dashboard_list);
			String[] titles = controller.get().getResources().getStringArray(R.array.dashboard_titles);
			// The adapter must hold one item per title; with three titles it must report three.
			assertEquals(titles.length, list.getAdapter().getItemCount());
			for (int i = 0; i < titles.length; i++) {
				System.out.println("dashboard entry " + (i + 1) + ": " + titles[i]);
			}
			TextView first = rowAt(list, 0).itemView.findViewById(R.id.dashboard_title);
			assertEquals(titles[0], first.getText().toString());
		}
	}

	@Test
	public void marketEntryOpensTheStoreAndFallsBackToTheWeb() {
		Application app = RuntimeEnvironment.getApplication();
		String sublink = app.getString(R.string.Market62538_sublink);
		try (ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup()) {
			DashboardActivity activity = controller.get();
			RecyclerView list = activity.findViewById(R.id.dashboard_list);
			// The market entry is taken to be the last row, so with N rows it sits at position N -
			// 1.
			int market = list.getAdapter().getItemCount() - 1;

			rowAt(list, market).itemView.performClick();
			// getNextStartedActivity removes the intent it returns, so the second click's intent
			// below is read on its own.
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(Uri.parse("market://" + sublink), store.getData());

			// no app takes market:// links: the web page of the store opens instead
			shadowOf(app).checkActivities(true);
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + sublink));
			// A made-up browser is registered for the http URL only, so only the web intent
			// resolves while the market intent does not.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser());
			rowAt(list, market).itemView.performClick();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(web.getData(), opened.getData());
		}
	}

	@Test
	public void webRowStartsItsScreen() {
		// The row is found by its class name in R.array.dashboard_classes, not by its title.
		Intent intent = openFromDashboard("com.syteza.twiy6.Html95132");
		assertEquals("com.syteza.twiy6.Html95132", intent.getComponent().getClassName());
		// The screen is built with the very intent the dashboard sent, so it sees the same
		// component and extras.
		try (ActivityController<com.syteza.twiy6.Html95132> screen = Robolectric.buildActivity(com.syteza.twiy6.Html95132.class, intent).setup()) {
			WebView webView = screen.get().findViewById(R.id.webView1);
			assertEquals("file:///android_asset/Html95132/index.html", shadowOf(webView).getLastLoadedUrl());
			assertEquals(screen.get().getString(R.string.Html95132_activity_title), screen.get().getSupportActionBar().getTitle());

			// Up shows and leads back to the dashboard, the parent every screen lists
			assertTrue((screen.get().getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
			// clickMenuItem returns true only when the screen handles android.R.id.home.
			assertTrue(shadowOf(screen.get()).clickMenuItem(android.R.id.home));
			Intent up = shadowOf(screen.get()).getNextStartedActivity();
			assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(screen.get().isFinishing());
		}
	}

	/** Clicks the dashboard row of the class and returns the intent the dashboard started. */
	static Intent openFromDashboard(String className) {
		try (ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup()) {
			DashboardActivity activity = controller.get();
			// The row index is the class's position in R.array.dashboard_classes, so this relies
			// on that array lining up with the adapter's rows.
			int row = Arrays.asList(activity.getResources().getStringArray(R.array.dashboard_classes)).indexOf(className);
			rowAt((RecyclerView) activity.findViewById(R.id.dashboard_list), row).itemView.performClick();
			// The intent is read before try-with-resources closes the controller and tears the
			// dashboard down.
			return shadowOf(activity).getNextStartedActivity();
		}
	}

	static RecyclerView.ViewHolder rowAt(RecyclerView list, int position) {
		// scrollToPosition only records the target; the measure and layout that follow make the
		// list lay out rows around it, so holders for off-screen positions exist.
		list.scrollToPosition(position);
		list.measure(0, 0);
		// Fixed 480 by 800 bounds give the list a size to lay rows into.
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		// A null holder means the position was not laid out, for example an index past the last
		// row.
		assertNotNull(holder);
		return holder;
	}

	private static ResolveInfo browser() {
		// A minimal ResolveInfo for the package manager shadow, with the app's own ApplicationInfo
		// so the entry carries one.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "Browser";
		info.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
		return info;
	}
}
