/*
 * Exercises CHZWebActivity under Robolectric against the local BackendServer. It covers loading a
 * post by id or a banner URL, the favourite toggle, sharing, link routing through the WebView
 * client and the image viewer that routing opens. open builds and starts the activity and caches
 * its WebView. openPost adds the "id" extra and can wait until the post HTML reaches the WebView
 * through loadDataWithBaseURL, which is the tests' sign that a post has loaded.
 */
package com.daltevan.daltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class CHZWebActivityTest extends AppTest {

    private CHZWebActivity activity;
    private WebView webView;

    private CHZWebActivity open(Intent intent) {
        activity = Robolectric.buildActivity(CHZWebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.web_content);
        return activity;
    }

    /**
     * Passing false suits ids the backend does not know, whose HTML never arrives, and checks that
     * must hold before loading ends.
     */
    private CHZWebActivity openPost(String id, boolean waitForIt) {
        open(new Intent(RuntimeEnvironment.getApplication(), CHZWebActivity.class).putExtra("id", id));
        if (waitForIt) {
            until(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        }
        return activity;
    }

    /**
     * Reads the drawable resource the button's image was created from, so the favourite state is
     * checked by icon id.
     */
    private static int icon(View favoritesBtn) {
        return shadowOf(((ImageView) favoritesBtn).getDrawable()).getCreatedFromResId();
    }

    /**
     * Calls the client as the WebView would for a tapped link, and requires it to claim the URL by
     * returning true. Returns the activity intent it started, or null if it started none.
     */
    private Intent followLink(String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return nextStarted();
    }

    @Test
    public void loadsThePostHtmlAndBackCloses() {
        openPost("101", true);

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("手机的开箱记录"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barFunctionPanel).getVisibility());
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerUrlLoadsWithoutTheFunctionPanel() {
        // With useHttp set, the url extra is loaded directly instead of a post fetched by id, and
        // the favourite and share panel stays hidden.
        open(new Intent(RuntimeEnvironment.getApplication(), CHZWebActivity.class)
            .putExtra("useHttp", true).putExtra("url", "http://www.unboxing.example/post/104"));

        assertEquals("http://www.unboxing.example/post/104", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.barFunctionPanel).getVisibility());
    }

    @Test
    public void favouriteToggleSavesRemovesAndReports() {
        // Favourites persist between tests, so the store is emptied first and the size checks
        // start from zero.
        clearFavorites();
        openPost("999", false); // no such post: it never loads, and the tap does nothing
        View favoritesBtn = activity.findViewById(R.id.favoritesBtn);
        favoritesBtn.performClick();
        assertEquals(0, ChaHeZi.getInstance().getFavoritesList().size());
        assertEquals(R.drawable.btn_unfavorite, icon(favoritesBtn));

        openPost("102", true);
        favoritesBtn = activity.findViewById(R.id.favoritesBtn);
        favoritesBtn.performClick();
        assertEquals(R.drawable.btn_favorite, icon(favoritesBtn));
        assertEquals("http://www.unboxing.example/img/102.png", ChaHeZi.getInstance().getFavoritesList().get(0).getThumbnail());
        // The save reaches the backend asynchronously, so the test waits for a record with post_id
        // 102.
        until(() -> BackendServer.FAVORITES.stream().anyMatch(record -> "102".equals(record.get("post_id"))));

        // The reopened screen shows the filled icon before its page loads, so the state comes from
        // the local store.
        openPost("102", false);
        assertEquals(R.drawable.btn_favorite, icon(activity.findViewById(R.id.favoritesBtn)));

        // favoritesBtn still points at the first screen's button; the reopen replaced only
        // activity.
        favoritesBtn.performClick(); // the first screen, still open
        assertFalse(ChaHeZi.getInstance().hasAFavoritesRecord("102"));
        assertEquals(R.drawable.btn_unfavorite, icon(favoritesBtn));
    }

    @Test
    public void shareHandsTitleTextAndUrlToTheChooser() {
        openPost("999", false); // no such post: nothing to share yet, and the tap does nothing
        activity.findViewById(R.id.shareBtn).performClick();
        assertNull(nextStarted());

        openPost("101", true);
        activity.findViewById(R.id.shareBtn).performClick();

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("新款手机开箱 & 上手体验", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title, a fixed attribution and the post URL, joined by spaces.
        assertEquals("新款手机开箱 & 上手体验 分享自@开箱网 http://www.unboxing.example/post/101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenArticlesImagesTheBrowserOrLoadInPlace() {
        openPost("101", true);

        // The article action opens a new post screen whose id is the last path segment, 106 here.
        Intent article = followLink("http://www.unboxing.example/post/106?chaiheaction=article");
        assertEquals(CHZWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("106", article.getStringExtra("id"));

        // The image action opens ImageViewActivity with index kept as the string "1", and image
        // URLs and captions taken from post 101.
        Intent images = followLink("http://www.unboxing.example/post/101?chaiheaction=showBigImage&index=1");
        assertEquals(ImageViewActivity.class.getName(), images.getComponent().getClassName());
        assertEquals("1", images.getStringExtra("index"));
        assertEquals(List.of("http://www.unboxing.example/img/101-1.png", "http://www.unboxing.example/img/101-2.png"),
            images.getStringArrayListExtra("images"));
        assertEquals(List.of("图1：包装", "图2：正面"), images.getStringArrayListExtra("desc"));

        Intent browser = followLink("http://www.unboxing.example/shop/?chaiheaction=safari+taobao");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        // a device without the stock browser opens the link in the one that it has
        ComponentName otherBrowser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(otherBrowser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(otherBrowser, web);
        // With checkActivities on, an intent no installed activity handles cannot be started. The
        // app must then send one that resolves to the added browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        browser = followLink("http://www.unboxing.example/shop/?chaiheaction=safari+taobao");
        assertEquals("org.example.browser", browser.resolveActivity(activity.getPackageManager()).getPackageName());

        // A link with no action starts nothing: the client loads it in place and still returns
        // true.
        assertNull(followLink("http://www.unboxing.example/post/102"));
        assertEquals("http://www.unboxing.example/post/102", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void imageViewerStartsAtTheTappedImageAndCaptionFollows() {
        ArrayList<String> images = new ArrayList<String>(List.of("http://www.unboxing.example/img/a.png",
            "http://www.unboxing.example/img/b.png", "http://www.unboxing.example/img/c.png"));
        ArrayList<String> desc = new ArrayList<String>(List.of("包装", "正面", "配件"));
        Robolectric.buildActivity(MainActivity.class).setup(); // sets up the image loader, as the app does first
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
            new Intent().putStringArrayListExtra("images", images).putStringArrayListExtra("desc", desc).putExtra("index", "1"))
            .setup().get();

        ViewPager pager = viewer.findViewById(R.id.viewpager);
        TextView caption = viewer.findViewById(R.id.desc_tv);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("正面", caption.getText().toString());
        // ViewPager keeps one page on each side of the current one by default, so starting at page
        // 1 of 3 creates all three pages.
        until(() -> pager.getChildCount() == 3 && ((ImageView) pager.getChildAt(1)).getDrawable() != null);

        // Selecting page 2 fires onPageSelected, which sets the caption to desc.get(2).
        pager.setCurrentItem(2);
        assertEquals("配件", caption.getText().toString());
    }
}
