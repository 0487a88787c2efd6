/*
 * Tests the HTML screens by starting each one with the dashboard's intent and driving its WebView
 * through the shadow's recorded client, download listener and chrome client. The start helper
 * builds a screen with an optional page extra and optional saved state. The tests then check the
 * loaded URL, the restored history, the refresh menu and back presses. They also check which
 * intent each kind of link starts, and which toast appears once Robolectric is made to find no
 * activity for it.
 */
package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The HTML screens, each started as the dashboard starts it, driven through their own WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	/**
	 * The extra names a page path inside a screen's asset archive, and the app-link test shows
	 * screens also put it on the intents they start.
	 */
	private static final String PAGE = "com.syteza.twiy6.NAVIGATION_PAGE";

	/**
	 * The page extra is added only when non-null, and a non-null state reaches create() so the
	 * screen restores instead of loading fresh. The controller comes back resumed and visible so
	 * menu clicks and key events reach the activity.
	 */
	private static ActivityController<? extends Activity> start(String className, String page, Bundle state) throws Exception {
		Intent intent = DashboardActivityTest.openFromDashboard(className);
		if (page != null) {
			intent.putExtra(PAGE, page);
		}
		// Class.forName throws for an unknown name, and asSubclass throws if the class is not an
		// Activity, so a wrong name fails the test at once.
		Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).create(state).start().resume().visible();
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	/**
	 * True means the screen handled the URL itself by starting an activity or showing a toast.
	 * False means the WebView loads it in the page.
	 */
	private static boolean click(WebView webView, String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * Both the down and the up event are sent, so the screen sees a whole back press whichever
	 * event its key handling acts on.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void screenShowsItsPagesRestoresRefreshesAndGoesBack() throws Exception {
		String archive = "file:///android_asset/Html95167/";
		ActivityController<? extends Activity> screen = start("com.syteza.htmlarchive.Html95167", null, null);
		WebView webView = webView(screen.get());
		assertEquals(archive + "index.html", shadowOf(webView).getLastLoadedUrl());

		// The page extra is joined to the archive root, so "/page2.html" opens archive +
		// "page2.html".
		assertEquals(archive + "page2.html", shadowOf(webView(start("com.syteza.htmlarchive.Html95167", "/page2.html", null).get())).getLastLoadedUrl());
		// a copy that checks the page refuses a path leaving its archive and shows its first page
		assertEquals("file:///android_asset/Html94999/index.html",
				shadowOf(webView(start("com.syteza.htmlarchive.ArchiveActivity", "/../Html95167/index.html", null).get())).getLastLoadedUrl());

		// the pages the WebView records: its first page, then a link within the archive, which loads in the page
		shadowOf(webView).pushEntryToHistory(archive + "index.html");
		assertFalse(click(webView, archive + "page2.html"));
		shadowOf(webView).pushEntryToHistory(archive + "page2.html");
		// The state is saved only after the shadow holds two history entries, so the restored
		// screen's current URL is the last of them, page2.html.
		Bundle state = new Bundle();
		screen.saveInstanceState(state);
		assertEquals(archive + "page2.html", webView(start("com.syteza.htmlarchive.Html95167", null, state).get()).getUrl());
		// a screen opened at a page and then recreated keeps its pages instead of reloading that page
		assertEquals(archive + "page2.html", webView(start("com.syteza.htmlarchive.Html95167", "/index.html", state).get()).getUrl());

		// One refresh reloads the current page once rather than loading a URL again.
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// The first back moves from page2.html to index.html in the history and keeps the screen.
		// The second back finds no earlier page and finishes the screen.
		pressBack(screen.get());
		assertEquals(archive + "index.html", webView.getUrl());
		assertFalse(screen.get().isFinishing());
		pressBack(screen.get());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void appLinkOpensAnotherScreenAtItsPage() throws Exception {
		Activity activity = start("com.syteza.twiy6.Html95159", null, null).get();
		// The host of an andromo link names the target archive, which maps to
		// HtmlArchiveActivity31, and the link's path travels as the page extra.
		assertTrue(click(webView(activity), "andromo://Html95069/page2.html"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HtmlArchiveActivity31.class.getName(), next.getComponent().getClassName());
		assertEquals("/page2.html", next.getStringExtra(PAGE));
		Activity opened = Robolectric.buildActivity(HtmlArchiveActivity31.class, next).setup().get();
		assertEquals("file:///android_asset/Html95069/page2.html", shadowOf(webView(opened)).getLastLoadedUrl());

		// An unknown archive is still reported as handled, but nothing is started and the
		// failed_to_open_url toast quotes the link.
		assertTrue(click(webView(activity), "andromo://Html00000/page2.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://Html00000/page2.html"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherLinksOpenTheirAppsOrToast() throws Exception {
		Activity activity = start("com.syteza.twiy6.Html95132", null, null).get();
		WebView webView = webView(activity);
		// Each row holds a link, the action of the intent it should start, and the toast shown
		// when no app takes that intent.
		Object[][] links = {
				{"tel:5550100", Intent.ACTION_DIAL, R.string.dialer_not_available},
				{"sms:5550100", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
				{"smsto:5550100", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
				{"mailto:reader@archive.invalid", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
				{"geo:0,0?q=library", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
				{"market://details?id=com.syteza.twiy6", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
				{"vnd.youtube:abc123", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url}};
		for (Object[] link : links) {
			assertTrue(click(webView, (String) link[0]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[1], intent.getAction());
			assertEquals(Uri.parse((String) link[0]), intent.getData());
		}
		// a blank page after a special link repeats that link
		assertTrue(click(webView, "about:blank"));
		assertEquals(Uri.parse("vnd.youtube:abc123"), shadowOf(activity).getNextStartedActivity().getData());
		// an ordinary link loads in the page
		assertFalse(click(webView, "file:///android_asset/Html95132/index.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException, which is what makes each link fall back to its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Object[] link : links) {
			assertTrue(click(webView, (String) link[0]));
			assertEquals(activity.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void downloadIsOfferedByTypeElseOpenedAsUrl() throws Exception {
		Activity activity = start("com.syteza.twiy6.Html95038", null, null).get();
		String url = "file:///android_asset/Html95038/report.pdf";
		// The arguments are URL, user agent, an empty content disposition, MIME type and length.
		// With no resolution check, the typed ACTION_VIEW intent is started as it is.
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);
		Intent offered = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, offered.getAction());
		assertEquals(Uri.parse(url), offered.getData());
		assertEquals("application/pdf", offered.getType());

		// no app for the type: the URL is opened by whatever views it
		Application app = RuntimeEnvironment.getApplication();
		// The viewer accepts only the file scheme with no type. The typed intent therefore finds
		// no app and the plain URL intent resolves, which is why the opened intent has no type.
		shadowOf(app).checkActivities(true);
		ComponentName viewer = new ComponentName("com.example.viewer", "Viewer");
		IntentFilter files = new IntentFilter(Intent.ACTION_VIEW);
		files.addCategory(Intent.CATEGORY_DEFAULT);
		files.addDataScheme("file");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, files);
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse(url), opened.getData());
		assertNull(opened.getType());

		// no app for the type nor for the URL: a toast says so
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://archive.invalid/report.pdf", "agent", "", "application/pdf", 100);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationRequestIsDeniedWhileGeolocationIsOff() throws Exception {
		Activity activity = start("com.syteza.htmlarchive.Html95041", null, null).get();
		List<Object> answer = new ArrayList<>();
		// The callback records the origin and the allow flag. Exactly one answer with allow set to
		// false must come back, while the retain flag is left unchecked.
		shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
				(origin, allow, retain) -> { answer.add(origin); answer.add(allow); });
		assertEquals(2, answer.size());
		assertEquals(false, answer.get(1));
	}
}
