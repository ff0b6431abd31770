/*
 * Fills in the YouTubeActivityBase hooks for a single channel's list: its layout, feed address,
 * analytics names and window and toolbar options.
 */
package com.obritra.mp3;

/**
 * The video list of one channel, whose feed R.string.youtube_feed_url names.
 */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_activity);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    /** The refresh is over: the list loads the feed's videos anew. */
    @Override
    protected void onFeedStopped() {
        // Restarting loader 1 runs a fresh query instead of reusing the previous result.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void showRefreshProgress() {
        // Uses the base class's refresh indicator whenever the base asks for progress.
        startRefreshIndicator();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.youtube_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so the base class leaves the window colors alone.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
