/*
 * Exercises the home feed in MainActivity: the first page, paging on scroll, pull-to-refresh,
 * recovery after network failures and the once-a-day banner header. It also covers the about
 * screen opened from the navigation bar. launch sets the last banner date, and start waits for the
 * first five posts. posts counts without header and footer views, while id and tap use list
 * positions, which include any header.
 */
package com.daltevan.daltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.demievil.library.RefreshLayout;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeListFragmentTest extends AppTest {

    private MainActivity activity;
    private ListView list;

    /** Starts the app; a banner is due only when the last one was shown a day ago. */
    private HomeListFragment launch(boolean bannerDue) {
        // 0 makes the last banner look long past, so one is due; Long.MAX_VALUE puts it in the
        // future, so none is.
        ChaHeZi.getInstance().setLastAdDate(bannerDue ? 0L : Long.MAX_VALUE);
        return start();
    }

    private HomeListFragment start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(android.R.id.list);
        until(() -> posts() >= 5);
        return (HomeListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    private int posts() {
        // The adapter counts the header and footer views as well. With a banner header and the
        // footer, an adapter count of 7 means 5 posts.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private String id(int position) throws Exception {
        return ((JSONObject) list.getItemAtPosition(position)).getString("id");
    }

    private Intent tap(int position) {
        list.performItemClick(null, position, 0);
        return nextStarted();
    }

    @Test
    public void firstPageShowsDecodedTitleDayCategoryAndThumbnail() throws Exception {
        launch(false);

        assertEquals(5, posts());
        View row = list.getChildAt(0);
        assertEquals("新款手机开箱 & 上手体验", ((TextView) row.findViewById(R.id.home_title)).getText().toString());
        // The row shows only the day part of the post date.
        assertEquals("2015-06-12", ((TextView) row.findViewById(R.id.home_date)).getText().toString());
        assertEquals("手机", ((TextView) row.findViewById(R.id.home_category)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.home_img);
        until(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void tappingAPostOpensItsArticle() {
        launch(false);

        Intent article = tap(2);
        assertEquals(CHZWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("103", article.getStringExtra("id"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageOnce() throws Exception {
        HomeListFragment home = launch(false);
        View footer = activity.findViewById(R.id.load_progress_bar);

        list.setSelection(list.getAdapter().getCount() - 2); // the last post: the footer after it is not selectable
        // Reaching the end loads a second page of five. Once it arrives the spinner hides and the
        // "more" text shows again.
        until(() -> posts() == 10);
        assertEquals("106", id(5));
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_more).getVisibility());

        // onLoad fetches the next page without scrolling. That page holds two posts, so the total
        // becomes 12 and the last id is 112.
        home.onLoad();
        assertEquals(View.VISIBLE, footer.getVisibility());
        until(() -> posts() == 12);
        assertEquals("112", id(11));
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        HomeListFragment home = launch(false);
        home.onLoad();
        until(() -> posts() == 10);

        // Refresh replaces the list with the first page instead of appending to it, so ten posts
        // drop back to five.
        home.onRefresh();
        until(() -> posts() == 5);
        assertEquals("101", id(0));
    }

    @Test
    public void failedLoadAndRefreshStopTheirSpinnersAndTheNextPageStillFollows() throws Exception {
        HomeListFragment home = launch(false);
        RefreshLayout swipe = (RefreshLayout) list.getParent();
        View spinner = activity.findViewById(R.id.load_progress_bar);
        // homeHttpClient is private, so reflection reaches it to set zero retries and a proxy.
        Field field = HomeListFragment.class.getDeclaredField("homeHttpClient");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(home);
        client.setMaxRetriesAndTimeout(0, 0); // each failure at once

        // While the socket is open it never accepts, so the request hangs and the spinner shows;
        // closing it makes the request fail, which must hide the spinner.
        try (ServerSocket silent = new ServerSocket(0)) { // the network hangs, then goes down
            client.setProxy("127.0.0.1", silent.getLocalPort());
            list.setSelection(list.getAdapter().getCount() - 2);
            until(() -> spinner.getVisibility() == View.VISIBLE);
        }
        until(() -> spinner.getVisibility() == View.GONE);
        swipe.setRefreshing(true);
        // The refresh fails through the closed port as well and must stop the swipe spinner.
        home.onRefresh();
        until(() -> !swipe.isRefreshing());

        // With the proxy removed, the list scrolls away from the end and back, so the end comes
        // into view again and triggers the next page.
        client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        list.setSelection(0);
        until(() -> list.getLastVisiblePosition() < list.getAdapter().getCount() - 1);
        list.setSelection(list.getAdapter().getCount() - 2);
        until(() -> posts() == 10);
        assertEquals("106", id(5));
    }

    @Test
    public void dailyBannerOpensItsUrlAndPostsUnderItStillOpen() throws Exception {
        launch(true);
        // The banner arrives by its own request, so the test waits for the header.
        until(() -> list.getHeaderViewsCount() == 1);

        Intent banner = tap(0);
        assertTrue(banner.getBooleanExtra("useHttp", false));
        assertEquals("http://www.unboxing.example/post/104", banner.getStringExtra("url"));
        // The header takes position 0, so the first post, 101, moves to position 1.
        assertEquals("101", tap(1).getStringExtra("id"));

        // shown once a day: the next start within the day shows none
        start();
        assertEquals(0, list.getHeaderViewsCount());
    }

    @Test
    public void bannerShowsOnlyWhenOkAndNotEnded() throws Exception {
        HomeListFragment home = launch(false);

        // A "none" status shows nothing, and an "ok" banner whose end time has passed is skipped
        // as well.
        home.showBannerAd(new JSONObject().put("status", "none"));
        home.showBannerAd(new JSONObject().put("status", "ok").put("end", "2000-01-01 00:00:00")
            .put("image", "http://www.app-backend.example/img/banner.png").put("url", "http://www.unboxing.example/"));
        assertEquals(0, list.getHeaderViewsCount());
        // With no header, position 0 is still the first post.
        assertEquals("101", tap(0).getStringExtra("id"));
    }

    @Test
    public void aboutShowsVersionAndOpensFeedback() {
        launch(false);
        activity.findViewById(R.id.home_navigation_bar_other).performClick();
        Intent about = nextStarted();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutActivity.findViewById(R.id.about_version)).getText().toString().contains("1.0.0"));
        aboutActivity.findViewById(R.id.feedback_btn).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
        aboutActivity.findViewById(R.id.backButton).performClick();
        assertTrue(aboutActivity.isFinishing());
    }
}
