// Stand-in for the Google Analytics tracker, which no registry serves. It has only the calls that
// MidiNotation makes: it keeps and prints the page views and sends nothing anywhere.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.Vector;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;

	private boolean dryRun;
	private String accountId;
	/** Page views tracked in this session, oldest first. */
	public Vector<String> pageViews = new Vector<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void setDryRun(boolean dr) {
		dryRun = dr;
	}

	public void startNewSession(String id, Context context) {
		accountId = id;
		pageViews.removeAllElements();
		System.out.println("analytics stand-in: session " + id + (dryRun ? " (dry run)" : ""));
	}

	public void trackPageView(String page) {
		pageViews.addElement(page);
		System.out.println("analytics stand-in: page view " + page);
	}

	public boolean dispatch() {
		// nothing is sent: the views stay here
		System.out.println("analytics stand-in: " + pageViews.size() + " page views kept for " + accountId);
		return false;
	}

	public void stopSession() {
		System.out.println("analytics stand-in: session stopped");
	}
}
