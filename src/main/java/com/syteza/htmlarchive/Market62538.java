/*
 * Builds a store link from the Market62538_sublink string resource and opens it in Amazon, Samsung
 * or Google Play, depending on which store IntentHelper reports. It passes both a store URI and a
 * web URL to IntentHelper.openStoreLink, then logs analytics events.
 */
package com.syteza.htmlarchive;

import android.content.Context;
import android.widget.Toast;

public class Market62538 {
	
	public void runIntent(Context context) {
		String urlSubscript = context.getApplicationContext().getResources().getString(R.string.Market62538_sublink);
		String market = "";
		
		if (IntentHelper.isAmazonStore()) {
			String appId = IntentHelper.getAmazonAppId(urlSubscript);
			// An empty Amazon id shows a toast and opens nothing.
			if (appId.length() > 0) {
				market = "amzn://apps/" + appId;
				String marketWebSite = "http://www.amazon.com/gp/mas/dl/" + appId;
				IntentHelper.openStoreLink(context, market, marketWebSite);
				Analytics.logEvent("Market", market, null);
				Analytics.trackEvent("Market", "Amazon", null);
				Analytics.flush();
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (IntentHelper.isSamsungStore()) {
			String appId = IntentHelper.getSamsungAppId(context, urlSubscript);
			// Unlike the Amazon branch, a null or empty Samsung id ends silently with no toast.
			if (appId != null && !appId.equals("")) {
				market = appId;
				String marketWebSite = appId;
				IntentHelper.openStoreLink(context, market, marketWebSite);
				Analytics.logEvent("Market", appId, null);
				Analytics.trackEvent("Market", "Samsung Apps", null);
				Analytics.flush();
			}
		}
		else { // Default behavior
			market = "market://" + urlSubscript;
			String marketWebSite = "";
			if (urlSubscript.startsWith("details?") || urlSubscript.startsWith("developer?"))
				marketWebSite = "http://play.google.com/store/apps/" + urlSubscript;
			else if (urlSubscript.startsWith("dev?"))
				marketWebSite = "https://play.google.com/store/apps/" + urlSubscript;
			else
				marketWebSite = "http://play.google.com/store/" + urlSubscript;
			
			IntentHelper.openStoreLink(context, market, marketWebSite);
			Analytics.logEvent("Market", market, null);
			Analytics.trackEvent("Market", "Google Play", null);
			Analytics.flush();
		}
		
		// The screen events are recorded on every branch, including those that opened nothing.
		Analytics.beginScreen("Market");
		Analytics.endScreen();
	}
}
