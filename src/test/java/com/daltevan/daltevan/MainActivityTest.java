/*
 * Drives MainActivity under Robolectric through its launch, its four bottom tabs, the shop web
 * page, the back button and the analytics calls made on resume and pause. Each test builds the
 * activity once from the controller field. The helpers do the shared work: shown finds the single
 * visible fragment, tap clicks a view and then runs what the click posted to the main looper, and
 * icon reads which drawable resource a tab's top icon came from. The nextStarted helper inherited
 * from AppTest checks which activity, if any, was started.
 */
package com.daltevan.daltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own controller
     * and calls setup() on it exactly once.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /**
     * Fails unless exactly one fragment held by the support FragmentManager is visible. This
     * checks that a tab switch hides the previous fragment instead of leaving two visible.
     */
    private Fragment shown(MainActivity activity) {
        List<Fragment> visible = new ArrayList<Fragment>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                visible.add(fragment);
            }
        }
        assertEquals(1, visible.size());
        return visible.get(0);
    }

    /**
     * Idling the main looper after the click runs any work the click posted to the main thread, so
     * the assertions that follow see the new tab.
     */
    private void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index 1 of getCompoundDrawablesRelative is the top drawable (the order is start, top, end,
     * bottom). The shadow reports the resource id that drawable was created from, so the tests
     * compare resource ids rather than Drawable objects.
     */
    private int icon(MainActivity activity, int radioId) {
        RadioButton button = activity.findViewById(radioId);
        return shadowOf(button.getCompoundDrawablesRelative()[1]).getCreatedFromResId();
    }

    @Test
    public void launcherFromManifestShowsHomeTab() throws Exception {
        // The launch intent comes from the app's manifest, so this checks that MainActivity is the
        // launcher activity and that the Application in use is DalteVanApplication. The test then
        // checks that ImageLoader's singleton is initialised once the activity is up.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(context instanceof DalteVanApplication);

        MainActivity activity = controller.newIntent(launch).setup().get();

        RadioButton home = activity.findViewById(R.id.radio_new);
        assertTrue(home.isChecked());
        assertEquals(context.getResources().getColor(R.color.tab_selected), home.getCurrentTextColor());
        assertTrue(shown(activity) instanceof HomeListFragment);
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void tabsShowTheirFragmentAndSwapIconsAndColours() {
        MainActivity activity = controller.setup().get();
        // The first fragment is kept so that the last step can prove that returning to the home
        // tab shows this same instance again.
        Fragment home = shown(activity);
        int selected = activity.getResources().getColor(R.color.tab_selected);

        tap(activity, R.id.radio_search);
        assertTrue(shown(activity) instanceof SearchListFragment);
        assertTrue(home.isHidden());
        assertEquals(R.drawable.find_click, icon(activity, R.id.radio_search));
        assertEquals(R.drawable.news, icon(activity, R.id.radio_new));
        assertEquals(selected, ((RadioButton) activity.findViewById(R.id.radio_search)).getCurrentTextColor());
        // An unselected tab's text must have this exact ARGB value, not the tab_selected colour.
        assertEquals(0x4b000000, ((RadioButton) activity.findViewById(R.id.radio_new)).getCurrentTextColor());

        tap(activity, R.id.radio_shop);
        assertTrue(shown(activity) instanceof ShopListFragment);
        assertEquals(R.drawable.shop_click, icon(activity, R.id.radio_shop));
        assertEquals(R.drawable.find, icon(activity, R.id.radio_search));

        tap(activity, R.id.radio_favorites);
        assertTrue(shown(activity) instanceof FavoritesListFragment);
        assertEquals(R.drawable.fav_click, icon(activity, R.id.radio_favorites));
        assertEquals(R.drawable.shop, icon(activity, R.id.radio_shop));

        tap(activity, R.id.radio_new);
        assertSame(home, shown(activity));
        assertEquals(R.drawable.news_cilck, icon(activity, R.id.radio_new));
        assertEquals(R.drawable.fav, icon(activity, R.id.radio_favorites));
        // There are exactly four fragments after each tab has been visited once and home
        // revisited, so going back to a tab adds no new fragment.
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void shopLoadsItsPageAndKeepsLinksInside() {
        MainActivity activity = controller.setup().get();
        tap(activity, R.id.radio_shop);

        WebView webView = activity.findViewById(R.id.shop_webview);
        ShadowWebView shop = shadowOf(webView);
        assertEquals("http://www.unboxing.example/shop/", shop.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The WebViewClient must return true for a link and load it in the same WebView. The null
        // from nextStarted shows that no other activity, such as a browser, was launched.
        assertTrue(shop.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.unboxing.example/shop/?c=phone"));
        assertEquals("http://www.unboxing.example/shop/?c=phone", shop.getLastLoadedUrl());
        assertNull(nextStarted());
    }

    @Test
    public void backGoesBackInShopThenAsksBeforeExiting() {
        MainActivity activity = controller.setup().get();
        tap(activity, R.id.radio_shop);
        ShadowWebView shop = shadowOf((WebView) activity.findViewById(R.id.shop_webview));

        // With history to go back to, the back press must step the WebView back once and show no
        // toast.
        shop.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shop.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // With no history left, the first press only shows the toast and leaves the activity
        // running.
        shop.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("再按一次退出拆盒程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        SecurityManager previous = System.getSecurityManager();
        // The second press reaches System.exit(0). This manager turns exit into a
        // SecurityException that carries the status, so the test JVM keeps running.
        // checkPermission is empty so that every other permission still passes, and the previous
        // manager is restored in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            // This line is reached only if onBackPressed returned without trying to exit.
            throw new AssertionError("a second press within 2 s exits");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // isFinishing is true even though the exit threw, so finish() was called before
        // System.exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensReportResumeAndPauseToAnalytics() {
        // setup() runs through onResume and pause() runs onPause. MobclickAgent here only logs
        // under its own tag, so the log lines stand for the analytics calls and show their order.
        controller.setup().pause();

        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("onResume MainActivity", "onPause MainActivity"), messages);
    }
}
