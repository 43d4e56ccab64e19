/*
 * Checks the search tab's category list, the ways it starts a search, and SearchResultActivity's
 * result list, article opening and back button. searchTab builds MainActivity, switches to the
 * search tab and waits until the category list shows nine rows, counting headers and items
 * together. keywords checks that a started intent targets SearchResultActivity and returns its
 * keywords extra. The tests then inspect the adapter, or click rows and type text and read the
 * intent that was started.
 */
package com.daltevan.daltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    /**
     * Set by searchTab and read by each test after it.
     */
    private ListView categories;

    private MainActivity searchTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.radio_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast relies on the search fragment being second in the manager's list, after the
        // home fragment created at setup.
        categories = ((SearchListFragment) activity.getSupportFragmentManager().getFragments().get(1)).getListView();
        // The rows appear after the tab switch returns, so the test waits until all nine are
        // there.
        until(() -> categories.getCount() == 9);
        return activity;
    }

    private static String keywords(Intent intent) {
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("keywords");
    }

    @Test
    public void categoriesListHeadersWithTheirItems() {
        searchTab();
        CustomAdapter adapter = (CustomAdapter) categories.getAdapter();

        // View type 1 marks a header and 0 an item. Row 0 is the header 数码, row 1 an item under
        // it, and row 4 the next header, 影音.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals("数码", adapter.getItem(0));
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals("手机", adapter.getItem(1));
        assertEquals(1, adapter.getItemViewType(4));
        assertEquals("影音", adapter.getItem(4));
        // Headers and items use different layouts: a header's text is in textSeparator and an
        // item's in text.
        View header = adapter.getView(4, null, categories);
        assertEquals("影音", ((TextView) header.findViewById(R.id.textSeparator)).getText().toString());
        View item = adapter.getView(5, null, categories);
        assertEquals("耳机", ((TextView) item.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void tappingAnItemSearchesItAndAHeaderDoesNothing() {
        searchTab();

        // The arguments are view, position and id. Position 0 is a header and must start nothing.
        // Position 2 is the item 相机, whose text becomes the keywords.
        categories.performItemClick(null, 0, 0);
        assertNull(nextStarted());
        categories.performItemClick(null, 2, 2);
        assertEquals("相机", keywords(nextStarted()));
    }

    @Test
    public void enterOrTheSearchKeySearchesTheTypedWordsUnlessEmpty() {
        EditText box = searchTab().findViewById(R.id.search_textview);

        // Enter on an empty box starts no search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(nextStarted());

        box.setText("降噪");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("降噪", keywords(nextStarted()));

        box.setText("蓝牙");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key: no key event
        assertEquals("蓝牙", keywords(nextStarted()));
    }

    @Test
    public void resultsListThePostsFoundAndOpenThem() {
        // The keywords extra is also shown as the title text. The results appear after setup, so
        // the test waits for three rows.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
            new Intent().putExtra("keywords", "耳机")).setup().get();
        ListView list = results.findViewById(R.id.searchResultList);

        assertEquals("耳机", ((TextView) results.findViewById(R.id.navigation_title)).getText().toString());
        until(() -> list.getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("无线降噪耳机开箱", ((TextView) row.findViewById(R.id.result_row_title)).getText().toString());

        // Clicking row 2 passes that post's id, "112", as a string extra to CHZWebActivity.
        list.performItemClick(null, 2, 2);
        Intent article = nextStarted();
        assertEquals(CHZWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("112", article.getStringExtra("id"));

        // The back button finishes the results screen.
        results.findViewById(R.id.backButton).performClick();
        assertTrue(results.isFinishing());
    }
}
