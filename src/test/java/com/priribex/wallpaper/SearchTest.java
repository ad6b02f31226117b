/*
 * Robolectric tests cover the search screen. Typed text opens a PopupMenu of search kinds, the
 * chosen phrase is stored at the front of a JSON array in PrefStore under searchTextCollection,
 * and ImageListFragment loads a search URL built from that phrase. The history list shows the
 * stored phrases oldest first, deletes one per clear button, and reopens a phrase on a matching
 * tab, e.g. "dogs memes" on MEME. The helpers idle the main looper before reading fragments so
 * pending transactions have run.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityMain openSearch() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The search icon on the main screen opens the search screen through a fragment
        // transaction; idling lets it commit.
        activity.findViewById(R.id.imageView_Search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ImageListFragment imageList(ActivityMain activity) {
        // Idling first lets a transaction started by a menu choice or a history click commit
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (ImageListFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentImageList");
    }

    private static String loadedUrl(ImageListFragment fragment) {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static void choose(PopupMenu popup, MenuItem item) {
        // Robolectric does not dispatch PopupMenu clicks by itself, so the shadow's listener is
        // called directly.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    @Test
    public void typedTextSearchesTheChosenKindAndIsStoredFirst() {
        ActivityMain activity = openSearch();
        // On the search screen the help and settings icons are hidden; help shows again once the
        // image list is open.
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_Help).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_Settings).getVisibility());
        EditText field = activity.findViewById(R.id.editText);
        // Whitespace-only text opens no popup when the search icon is clicked.
        field.setText("   ");
        activity.findViewById(R.id.imageView_Search).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        field.setText("cats");
        // The keyboard's search action opens the same popup as the icon.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // There are four kinds, and the last is titled "memes".
        assertEquals(4, menu.size());
        assertEquals("memes", menu.getItem(3).getTitle().toString());
        // Item 0 adds " wallpaper" and searches at 4K: "cats" becomes "cats wallpaper" with the
        // header "cats wallpaper 4K".
        choose(popup, menu.getItem(0));
        ImageListFragment list = imageList(activity);
        assertEquals("[\"cats wallpaper\"]", PrefStore.get(app, AppMain.searchTextCollection));
        assertEquals("cats wallpaper 4K", ((TextView) activity.findViewById(R.id.textView_Header)).getText().toString());
        // Spaces in the query are percent-encoded as %20.
        assertTrue(loadedUrl(list).endsWith("q=cats%20wallpaper&tbs=isz:lt,islt:4k"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_Help).getVisibility());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        field = activity.findViewById(R.id.editText);
        field.setText("cats");
        activity.findViewById(R.id.imageView_Search).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 holds a language submenu; its first entry turns the text into "cats quotes "
        // followed by that entry's title.
        MenuItem language = popup.getMenu().getItem(1).getSubMenu().getItem(0);
        choose(popup, language);
        list = imageList(activity);
        String quotes = "cats quotes " + language.getTitle();
        // The newest phrase goes first in the stored array, ahead of the earlier "cats wallpaper".
        assertEquals("[\"" + quotes + "\",\"cats wallpaper\"]", PrefStore.get(app, AppMain.searchTextCollection));
        // The quotes search adds no size filter, so the URL ends with the encoded query.
        assertTrue(loadedUrl(list).endsWith("q=" + Uri.encode(quotes)));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        field = activity.findViewById(R.id.editText);
        field.setText("cats");
        // The clear icon empties the text field.
        activity.findViewById(R.id.imageView_Clear).performClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void historyListsOldestFirstReopensAndDeletes() throws Exception {
        // The stored array is newest first, so "sea wallpaper" is the oldest entry and the list
        // shows it at position 0.
        PrefStore.put(app, AppMain.searchTextCollection, "[\"dogs memes\",\"dogs gif\",\"sea wallpaper\"]");
        ActivityMain activity = openSearch();
        ListView history = activity.findViewById(R.id.listViewCustom);
        assertEquals(3, history.getAdapter().getCount());
        TextView first = (TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.textView);
        assertEquals("sea wallpaper", first.getText().toString());

        // Position 1 in the list is "dogs gif"; its clear button removes it from both the stored
        // array and the list.
        history.getAdapter().getView(1, null, history).findViewById(R.id.imageView_Clear).performClick();
        assertEquals("[\"dogs memes\",\"sea wallpaper\"]", PrefStore.get(app, AppMain.searchTextCollection));
        assertEquals(2, history.getAdapter().getCount());

        // Position 1 is now "dogs memes", which opens the image list on the MEME tab.
        history.getAdapter().getView(1, null, history).performClick();
        // wallpaperType is private, so it is read through reflection.
        java.lang.reflect.Field tab = ImageListFragment.class.getDeclaredField("wallpaperType");
        tab.setAccessible(true);
        assertEquals(MainFragment.MainTab.MEME, tab.get(imageList(activity)));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        history = activity.findViewById(R.id.listViewCustom);
        // Position 0, "sea wallpaper", reopens as a 4K wallpaper search.
        history.getAdapter().getView(0, null, history).performClick();
        ImageListFragment list = imageList(activity);
        assertEquals("sea wallpaper 4K", ((TextView) activity.findViewById(R.id.textView_Header)).getText().toString());
        assertTrue(loadedUrl(list).endsWith("q=sea%20wallpaper&tbs=isz:lt,islt:4k"));
    }
}
