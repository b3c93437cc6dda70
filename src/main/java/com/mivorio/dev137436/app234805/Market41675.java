/*
 * Opens the store page named by the string resource Market41675_sublink through
 * IntentHelper.openLink, given an app-scheme link and a web link. Amazon links are built from the
 * extracted app id, with a toast when it is empty; an alternative store gets its own link;
 * otherwise Google Play.
 */
package com.mivorio.dev137436.app234805;

import android.content.Context;
import android.widget.Toast;

public class Market41675 {
 
	public void runIntent(Context context)
	{
		String sublink;
		sublink = context.getApplicationContext().getResources().getString(R.string.Market41675_sublink);

		if (IntentHelper.isAmazonStore()) {
			String appId = IntentHelper.extractAmazonAppId(sublink);
			if (appId.length() > 0){
				IntentHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			}else{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			return;
		} else if (IntentHelper.isAlternativeStore()) {
			String storeLink = IntentHelper.getAlternativeStoreLink(context, sublink);
			if (storeLink != null && !storeLink.equals(""))
				IntentHelper.openLink(context, storeLink, storeLink);
			return;
		}

		String googleLink;
		String googleViewerLink = "market://" + sublink;
		
		if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			googleLink = "http://play.google.com/store/apps/" + sublink;
		else if (sublink.startsWith("dev?"))
			googleLink = "https://play.google.com/store/apps/" + sublink;
		else
			googleLink = "http://play.google.com/store/" + sublink;
		IntentHelper.openLink(context, googleViewerLink, googleLink);
	}

}
