/*
 * Runs YouTubeActivity against a local HTTP server that serves a saved feed. ServiceHost delivers
 * the feed service and main-thread work, while the tests peek at the started-service queue without
 * taking from it. The tests cover the first refresh and listing, reopen refreshes that depend on
 * the stored date, the forced-refresh item, and removal of a video that leaves the feed.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.YouTubeUtils;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private ServiceHost host;
    private HttpHost web;
    private ActivityController<YouTubeActivity> controller;
    private YouTubeActivity activity;
    private byte[] feed;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory.
        feed = Files.readAllBytes(Paths.get("stubs/podcast-host/files/videos.xml"));
        // the stand-in host's feed, on the port that the app's resources name
        web = new HttpHost(8765).serve("/videos.xml", "application/atom+xml", feed);
        // Created before the activity, so the LocalBroadcastManager that the activity registers
        // with is the fresh one. Given no actions, it records no broadcasts.
        host = new ServiceHost();
        controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Closing frees port 8765 so the next test can serve on it again.
        web.close();
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private boolean refreshing() {
        // These tests take an action view on the refresh item to mean that a refresh is running.
        return Menus.item(activity, R.id.itemRefresh).getActionView() != null;
    }

    /** The next service the screen started, if it is the feed service. */
    private boolean feedServiceStarted() {
        // peek leaves the intent queued, so a later runUntil still delivers it.
        Intent next = shadowOf(host.app).peekNextStartedService();
        return next != null && next.getComponent().getClassName().equals(YouTubeService.class.getName());
    }

    private String lastUpdate() {
        try (Cursor channel = activity.getContentResolver().query(YouTubeUtils.Channels.CONTENT_URI, null, null, null, null)) {
            channel.moveToFirst();
            return channel.getString(channel.getColumnIndexOrThrow("last_update"));
        }
    }

    private void setLastUpdate(String date) {
        ContentValues values = new ContentValues();
        values.put("last_update", date);
        // There is no selection, so every channel row gets this date.
        activity.getContentResolver().update(YouTubeUtils.Channels.CONTENT_URI, values, null, null);
    }

    @Test
    public void theScreenRefreshesItsChannelAndListsTheVideos() {
        // Activity setup queued the start, but nothing has delivered it yet.
        assertEquals(true, feedServiceStarted());
        assertEquals(true, refreshing());
        host.runUntil(() -> rows() == 2);
        assertEquals(false, refreshing());
        assertNotNull(unnamed.DateHelper.parse(lastUpdate()));
    }

    @Test
    public void aReopenRefreshesOnlyAfterFiveMinutesOrWithoutADate() {
        host.runUntil(() -> !lastUpdate().isEmpty());
        // A reopen within five minutes of the stored date starts nothing.
        controller.pause().resume();
        assertEquals(false, feedServiceStarted());

        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // A date six minutes back is past the five-minute limit, so the next resume refreshes.
        setLastUpdate(format.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        controller.pause().resume();
        assertEquals(true, feedServiceStarted());
        host.runUntil(() -> !lastUpdate().isEmpty());

        // An empty date counts as never updated.
        setLastUpdate("");
        controller.pause().resume();
        assertEquals(true, feedServiceStarted());
    }

    @Test
    public void theRefreshItemForcesOneRefreshAndLeavingStopsIt() {
        host.runUntil(() -> !lastUpdate().isEmpty());
        activity.onOptionsItemSelected(Menus.item(activity, R.id.itemRefresh));
        assertEquals(true, feedServiceStarted());
        // Clearing the queue means the next check sees only starts made after this point.
        shadowOf(host.app).clearStartedServices();
        activity.onOptionsItemSelected(Menus.item(activity, R.id.itemRefresh));
        // A second tap while one refresh is pending starts nothing more.
        assertEquals(false, feedServiceStarted());  // one is pending

        controller.pause();
        // Pausing stops the feed service.
        Intent stopped = shadowOf(host.app).getNextStoppedService();
        assertEquals(YouTubeService.class.getName(), stopped.getComponent().getClassName());
        controller.resume();
        // After the stop, resuming starts the service again.
        assertEquals(true, feedServiceStarted());
    }

    @Test
    public void aVideoTheFeedLostIsListedNoMore() {
        host.runUntil(() -> rows() == 2 && !lastUpdate().isEmpty());
        // (?s) lets the non-greedy match run across lines up to the first closing entry tag, which
        // removes only the entry whose videoId begins with tone0001.
        String oneEntry = new String(feed).replaceAll("(?s)<entry>\\s*<yt:videoId>tone0001.*?</entry>", "");
        web.serve("/videos.xml", "application/atom+xml", oneEntry.getBytes());
        activity.forceRefresh();
        host.runUntil(() -> rows() == 1);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // View holders exist only after layout, which the looper idling in runUntil brings about.
        host.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("The second tone, filmed", ((android.widget.TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.titleText)).getText().toString());
        assertNull(list.findViewHolderForAdapterPosition(1));
    }
}
