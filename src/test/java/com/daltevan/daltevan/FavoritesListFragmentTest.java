/*
 * Checks the favourites tab of MainActivity. Records saved through ChaHeZi appear newest first
 * with HTML-decoded titles, and a tap opens the post by id. The list reloads both when the tab is
 * shown again and when the activity resumes.
 */
package com.daltevan.daltevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.daltevan.model.Favorite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FavoritesListFragmentTest extends AppTest {

    private static void save(String id) {
        Favorite favorite = new Favorite();
        favorite.setId(id);
        favorite.setTitle("title &amp; " + id); // titles carry HTML entities
        favorite.setThumbnail("http://www.unboxing.example/img/" + id + ".png");
        favorite.setUrl("http://www.unboxing.example/post/" + id);
        ChaHeZi.getInstance().saveAFavoritesRecord(favorite);
        try {
            Thread.sleep(1100); // created_at counts seconds
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String title(ListView list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, so any position can be read
        // whether or not it is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.result_row_title)).getText().toString();
    }

    @Test
    public void savedFavouritesNewestFirstReloadOnShowAndResume() {
        clearFavorites();
        save("104");
        // 104 is saved first, so 101 is newer and must be listed first.
        save("101");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.radio_favorites).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.favoritesListView);

        assertEquals(2, list.getCount());
        assertEquals("title & 101", title(list, 0));
        assertEquals("title & 104", title(list, 1));
        list.performItemClick(null, 1, 1);
        assertEquals("104", nextStarted().getStringExtra("id"));

        // Element 0 of the store's list is 101 here, so after the delete and the tab switch only
        // 104 remains.
        ChaHeZi.getInstance().deleteAFavoritesRecord(ChaHeZi.getInstance().getFavoritesList().get(0));
        activity.findViewById(R.id.radio_new).performClick();
        activity.findViewById(R.id.radio_favorites).performClick();
        assertEquals(1, list.getCount());
        assertEquals("title & 104", title(list, 0));

        controller.pause();
        // A save made while paused appears after resume reloads the list: 107 goes on top and the
        // count is back to 2.
        save("107");
        controller.resume();
        assertEquals("title & 107", title(list, 0));
        assertEquals(2, list.getCount());
    }
}
