/*
 * An abstract list activity that keeps a locally stored video feed in step with a background
 * service and shows the feed's rows. On create and resume, refreshFeed inserts or looks up a
 * channel row for the URL from getFeedUrl, decides whether that row is stale, and starts
 * YouTubeService while a one-shot receiver waits for the processed broadcast. Both receivers drive
 * the refresh menu indicator, and refreshPending holds a start request until the menu exists.
 * Loader 1 queries the current channel's videos and passes the cursor to swapCursor. Pausing
 * unregisters both receivers and stops the service.
 */
package com.obritra.mp3;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

import unnamed.AdHelper;
import unnamed.DateHelper;
import unnamed.MenuItemActions;
import unnamed.YouTubeUtils;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements
		LoaderManager.LoaderCallbacks {
	/** Cached value of the feedUrl. */
	private static String feedUrl;

	/**
	 * Stays -1 until refreshFeed reads a channel row, and the loader query uses whatever value is
	 * present when it is built.
	 */
	private long channelId = -1;

	/**
	 * Set when a start is asked for before the menu is inflated, so onCreateOptionsMenu can replay
	 * it.
	 */
	private boolean refreshPending;

	private MenuItem refreshMenuItem;
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;

	int position = AdapterView.INVALID_POSITION;

	public class YouTubeResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String localFeedUrl = intent.getStringExtra("URL");
			boolean isStarting = intent.getBooleanExtra("STARTING", false);

			// A starting action turns on the indicator without checking the URL.
			if (intent.getAction().equals(
					"com.obritra.mp3.intent.action.FEED_STARTING")) {
				startRefreshIndicator();
				return;
			}

			// Broadcasts for any other feed URL are ignored.
			if (localFeedUrl == null || !localFeedUrl.equals(feedUrl)) {
				return;
			}

			if (isStarting) {
				// Start showing loading progress
				startRefreshIndicator();
			} else {
				// Cancel loading progress
				stopRefreshIndicator();

				// Unregister the receiver since this is a one-time event
				unregisterResponseReceiver();

				// Update the last update time

				String lastUpdateStr = DateHelper.currentDate();
				// Writing the current date restores the timestamp that refreshFeed blanked, so a
				// non-forced refresh within the next five minutes is skipped.
				ContentResolver cr = getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put("last_update", lastUpdateStr);

				cr.update(YouTubeUtils.Channels.CONTENT_URI, cv, "_id=?",
						new String[] { channelId + "" });


			}
		}
	}

	/**
	 * Registered for the starting action and reacts only when the broadcast URL matches the
	 * current feed.
	 */
	public class YouTubeStartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String localFeedUrl = intent.getStringExtra("URL");

			if (localFeedUrl != null && localFeedUrl.equals(feedUrl)) {
				startRefreshIndicator();

			}
		}
	}

	private void registerStartReceiver() {
		// onCreate and onResume both call this, and the null check keeps the receiver from being
		// registered twice.
		if (startReceiver == null) {
			IntentFilter startFilter = new IntentFilter(
					"com.obritra.mp3.intent.action.FEED_STARTING");
			startFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, startFilter);
		}
	}

	protected abstract String getFeedUrl();

	public final void refreshFeed(boolean forced, boolean nextPage) {
		// If there is already a refresh request unanswered, ignore this request
		// If we do not have a feed URL, we cannot do anything
		if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
			return;
		}

		ContentResolver cr = getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("title", feedUrl);
		cv.put("link", feedUrl);

		// insert/get channel
		Uri channelUri = cr.insert(YouTubeUtils.Channels.CONTENT_URI, cv);

		// getting the existing last update time
		boolean shouldRefresh = false;

		String date = DateHelper.currentDate();
		long diff = -1;
		Cursor c = cr.query(channelUri, null, null, null, null);

		// If the query yields no row, channelId keeps its old value and shouldRefresh stays false,
		// so nothing is started.
		if (c != null && c.moveToFirst()) {
			channelId = (ContentUris.parseId(channelUri));

			if (!forced) {
				String lastUpdateStr = c.getString(c
						.getColumnIndexOrThrow("last_update"));

				// An empty value also means an earlier refresh was blanked and never completed, so
				// it is retried.
				if (lastUpdateStr == null || lastUpdateStr.equals("")) {
					shouldRefresh = true;
				} else {
					Date lastUpdate = DateHelper.parse(lastUpdateStr);

					if (lastUpdate != null) {
						Calendar calender = Calendar.getInstance();
						calender.setTime(lastUpdate);
						// Example: last update 10:00 becomes 10:05; at 10:07 compareTo is negative
						// and a refresh runs, at 10:03 it is positive and is skipped.
						calender.add(Calendar.MINUTE, 5);// add 5min to the
															// last update

						Date lastUpdatePlusHour = calender.getTime();
						Date currentTime = DateHelper.parse(date);

						// If either date fails to parse, diff stays -1 and the refresh goes ahead.
						if (lastUpdatePlusHour != null && currentTime != null) {
							diff = lastUpdatePlusHour.compareTo(currentTime);
						}
						if (diff < 0) {
							shouldRefresh = true;
						}
					} else {
						shouldRefresh = true;
					}
				}
			} else {
				shouldRefresh = true;
			}

			c.close();
		}

		if (shouldRefresh) {
			// Forced refreshes leave progress display to the broadcast receivers.
			if (!forced) {
				showRefreshProgress();
			}

			IntentFilter filter = new IntentFilter(
					"com.obritra.mp3.intent.action.FEED_PROCESSED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// While this field is non-null, the guard at the top of this method turns away further
			// refreshes until completion or pause.
			responseReceiver = new YouTubeResponseReceiver();
			registerReceiver(responseReceiver, filter);

			ContentValues cv2 = new ContentValues();
			// Blanking the timestamp marks the refresh as in flight, so if it is cut short the
			// next call sees an empty value and refreshes.
			cv2.put("last_update", "");
			cr.update(YouTubeUtils.Channels.CONTENT_URI, cv2, "_id=?",
					new String[] { channelId + "" });

			Intent startServiceIntent = new Intent(this, YouTubeService.class);
			startServiceIntent.putExtra("URL", feedUrl);
			startServiceIntent.putExtra("CHANNEL_ID", channelId);
			startServiceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			startServiceIntent.putExtra("NEXT_PAGE", nextPage);
			startService(startServiceIntent);

			return;
		}

		unregisterResponseReceiver();

	}

	protected abstract void onFeedStopped();

	protected abstract void showRefreshProgress();

	/**
	 * Safe to call repeatedly, because the null check skips unregistering an already removed
	 * receiver.
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	public final void forceRefresh() {
		refreshFeed(true, false);
	}

	protected final void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemActions.startRefresh(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * onFeedStopped runs even when no menu item exists yet, and any pending start is dropped.
	 */
	protected final void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemActions.stopRefresh(refreshMenuItem);
		}
		onFeedStopped();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the receiver and refresh calls, since both compare against it.
		feedUrl = getFeedUrl();

		registerStartReceiver();
		// Running the refresh first lets it set channelId before initLoader can build the query.
		refreshFeed(false, false);
		if (feedUrl != null && !feedUrl.equals("")) {
			// Create the loader
			getSupportLoaderManager().initLoader(1, null, this);
		}		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adSpace));
		

	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { "_id", "title", "video_id", "description",
				"pubdate", "thumb" };
		String channelIdStr = Long.toString(channelId);
		String where = "channel_id = ?";
		String[] whereArgs = new String[] { channelIdStr };

		// An optional cutoff date, stored per channel ID, narrows the query to videos updated on
		// or after it.
		SharedPreferences last_refresh_dates = getSharedPreferences(
				"com.obritra.mp3.YouTubeRefreshDates", MODE_PRIVATE);
		String last_refresh_date = null;
		if (last_refresh_dates != null) {
			last_refresh_date = last_refresh_dates.getString(channelIdStr, null);
		}
		if (last_refresh_date != null) {
			where += " AND last_update >= ?";
			whereArgs = new String[] { channelIdStr, last_refresh_date };
		}
		return new CursorLoader(this, YouTubeUtils.Videos.CONTENT_URI, projection, where,
				whereArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_activity, menu);
		// Get menu references and set visibility
		refreshMenuItem = menu.findItem(R.id.itemRefresh);

		// Replays a start that arrived before the menu existed.
		if (refreshPending) {
			startRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adSpace));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object mData) {
		Cursor localCursor = (Cursor) mData;
		switch (loader.getId()) {
		// Only loader 1 is created here, and other IDs are ignored.
		case 1:
			swapCursor(localCursor);
		}

	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Releases the adapter's reference to the old cursor.
		swapCursor(null);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			// A menu refresh is forced and bypasses the five-minute check.
			refreshFeed(true, false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Receivers registered in onCreate or onResume are removed here so none stay attached
		// while paused.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();
		stopRefreshIndicator();

		// Stopping the service abandons any fetch in progress, and because last_update was
		// blanked, the refresh from onResume starts it again.
		Intent cancelServiceIntent = new Intent(this, YouTubeService.class);
		stopService(cancelServiceIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		refreshFeed(false, false);
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();

	}


}
