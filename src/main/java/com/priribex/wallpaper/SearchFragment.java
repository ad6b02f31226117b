/*
 * A search screen offers a text field and a list of past queries, kept in preferences as a JSON
 * array that is newest first and shown in reverse. Searching with non-empty text opens a menu of
 * Wallpaper, Quotes (a submenu of languages), GIF and Memes. Picking an item builds a query with
 * the category appended, moves that query to the front of the stored history, and asks
 * ActivityMain to show results. Tapping a history row infers the tab from the category words in
 * its text. The clear icon on a row removes that entry from both the stored array and the shown
 * list.
 */
package com.priribex.wallpaper;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import common.ListProvider;
import app.utils.AppUtils;
import app.utils.PrefStore;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class SearchFragment extends ActivityBoundFragment implements View.OnClickListener {
    private EditText searchField;
    /**
     * Holds the entries in reverse of the stored order; adapter positions index into this list.
     */
    private ArrayList<String> history = new ArrayList<>();
    private ListViewCustom listView;

    /**
     * Rows are recycled, so the listeners are attached once at inflation and read the current
     * position from the tag set on each bind.
     */
    private ListProvider<String> adapter = new ListProvider<String>() {
        @Override
        public int getCount() {
            return history.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_2, parent, false);
                convertView.findViewById(R.id.imageView_Clear).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // This relies on the clear icon's direct parent being the row root,
                            // whose tag holds the position.
                            int pos = (int) ((ViewGroup) v.getParent()).getTag();
                            String jsonString = PrefStore.get(SearchFragment.this.getContext(), AppMain.searchTextCollection);
                            JSONArray newArray = new JSONArray(jsonString);
                            JSONArray remaining = new JSONArray();
                            // the list shows the stored entries in reverse order
                            int storedIndex = newArray.length() - 1 - pos;
                            // Every entry except the removed one is copied into the new array.
                            for (int i = 0; i < newArray.length(); i++) {
                                if (i != storedIndex) {
                                    remaining.put(newArray.getString(i));
                                }
                            }
                            PrefStore.put(SearchFragment.this.getContext(), AppMain.searchTextCollection, remaining.toString());
                            // The stored array and the shown list are both updated, so later
                            // positions still map correctly.
                            history.remove(pos);
                            listView.refresh();
                            AppUtils.hideKeyboard(v);
                        } catch (Exception e) { WallpaperHelper.logException(e); }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        ActivityMain activity = (ActivityMain) SearchFragment.this.getActivity();
                        if (activity == null) {
                            return;
                        }
                        String query = history.get(pos);
                        // The saved size preference is used only when the query contains the
                        // localized wallpaper word; any other query searches any size.
                        MainFragment.WallpaperSize size = MainFragment.WallpaperSize.AnySize;
                        if (query.contains(SearchFragment.this.getString(R.string.wallpaper))) {
                            size = MainFragment.WallpaperSize.fromOrdinal(PrefStore.get(SearchFragment.this.getContext(), AppMain.wallpaperSize).intValue());
                        }
                        // The words are checked in order: quotes, wallpaper, gif, memes. For
                        // example "cats gif" opens GIF, and a query with none of the words stays
                        // on WALLPAPER.
                        MainFragment.MainTab tab = MainFragment.MainTab.WALLPAPER;
                        if (query.contains(SearchFragment.this.getString(R.string.quotes))) {
                            tab = MainFragment.MainTab.QUOTES;
                        } else if (query.contains(SearchFragment.this.getString(R.string.wallpaper))) {
                            tab = MainFragment.MainTab.WALLPAPER;
                        } else if (query.contains(SearchFragment.this.getString(R.string.gif))) {
                            tab = MainFragment.MainTab.GIF;
                        } else if (query.contains(SearchFragment.this.getString(R.string.memes))) {
                            tab = MainFragment.MainTab.MEME;
                        }
                        activity.showImageList(tab, query, size, false, null);
                        AppUtils.hideKeyboard(v);
                    }
                });
            }
            ((TextView) convertView.findViewById(R.id.textView)).setText(history.get(position));
            // The tag is rewritten on each bind, so a reused row points to its current position.
            convertView.setTag(position);
            return convertView;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The fragment instance can outlive its view, so the list is cleared first to avoid
            // appending the entries twice.
            this.history.clear();
            String json = PrefStore.get(getContext(), AppMain.searchTextCollection);
            // If the stored value fails to parse, the exception is logged and the history stays
            // empty.
            JSONArray newArray = new JSONArray(json);
            for (int i = newArray.length() - 1; i >= 0; i--) {
                this.history.add(newArray.getString(i));
            }
        } catch (Exception e) { WallpaperHelper.logException(e); }
        
        this.searchField = view.findViewById(R.id.editText);
        this.searchField.setHint(R.string.enter_anything_you_like);
        this.searchField.requestFocus();
        this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action with a nonzero action id in the low byte starts a search;
                // returning false leaves the default editor handling in place.
                if ((actionId & 0xFF) != 0) {
                    // This reuses the search-button path, so the category menu is anchored to the
                    // search icon.
                    onClick(getView().findViewById(R.id.imageView_Search));
                    AppUtils.hideKeyboard(v);
                }
                return false;
            }
        });
        AppUtils.showKeyboard(this.searchField);
        
        view.findViewById(R.id.imageView_Clear).setOnClickListener(this);
        view.findViewById(R.id.imageView_Search).setOnClickListener(this);

        listView = view.findViewById(R.id.listViewCustom);
        listView.setProvider(adapter);

        WallpaperHelper.setHeader(this, getString(R.string.search_anything_you_like), false, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView_Clear) {
            this.searchField.setText("");
        } else if (v.getId() == R.id.imageView_Search) {
            // Input made only of whitespace is ignored.
            if (this.searchField.getText().toString().trim().length() == 0) {
                return;
            }
            AppUtils.hideKeyboard(v);
            
            PopupMenu popup = new PopupMenu(getContext(), v);
            Menu menu = popup.getMenu();
            // Each item's group id is its tab's ordinal, and the click handler uses it to pick the
            // tab.
            menu.add(MainFragment.MainTab.WALLPAPER.ordinal(), 0, 0, R.string.wallpaper);
            // The language items are added to this submenu under the QUOTES group with ids
            // counting up from 0.
            SubMenu quotesSubMenu = menu.addSubMenu(MainFragment.MainTab.QUOTES.ordinal(), 1, 1, R.string.quotes);
            menu.add(MainFragment.MainTab.GIF.ordinal(), 2, 2, R.string.gif);
            menu.add(MainFragment.MainTab.MEME.ordinal(), 3, 3, R.string.memes);
            
            Locale currentLocale = Locale.getDefault();
            Locale[] allLocales = Locale.getAvailableLocales();
            int languageCount = 0;
            for (int i = 0; i < allLocales.length; i++) {
                // Each available locale whose display country equals the default locale's is
                // listed; a country with two languages gives two entries.
                if (currentLocale.getDisplayCountry().equals(allLocales[i].getDisplayCountry())) {
                    quotesSubMenu.add(MainFragment.MainTab.QUOTES.ordinal(), languageCount, languageCount, allLocales[i].getDisplayLanguage());
                    languageCount++;
                }
            }
            
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Tapping the Quotes entry only opens its submenu, so only leaf items go on to
                    // run a search.
                    if (menuItem.hasSubMenu()) {
                        // ignore submenu clicks
                        return false;
                    }
                    
                    popup.dismiss();
                    
                    MainFragment.MainTab tab = MainFragment.MainTab.WALLPAPER;
                    String query = searchField.getText().toString().trim();
                    if (query.length() == 0) {
                        return false;
                    }
                    // Example: "cats" with the Wallpaper item becomes "cats Wallpaper", and with a
                    // language item under Quotes it becomes "cats Quotes English".
                    if (menuItem.getGroupId() == tab.ordinal()) {
                        query = query + " " + menuItem.getTitle();
                    } else if (menuItem.getGroupId() == MainFragment.MainTab.QUOTES.ordinal()) {
                        tab = MainFragment.MainTab.QUOTES;
                        query = String.format(Locale.US, "%s %s %s", query, getString(R.string.quotes), menuItem.getTitle());
                    } else if (menuItem.getGroupId() == MainFragment.MainTab.GIF.ordinal()) {
                        tab = MainFragment.MainTab.GIF;
                        query = query + " " + menuItem.getTitle();
                    } else if (menuItem.getGroupId() == MainFragment.MainTab.MEME.ordinal()) {
                        tab = MainFragment.MainTab.MEME;
                        query = query + " " + menuItem.getTitle();
                    }

                    MainFragment.WallpaperSize size = MainFragment.WallpaperSize.AnySize;
                    // The saved size is applied only for the item with group id 0 and item id 0;
                    // every other choice searches any size.
                    if (menuItem.getGroupId() == 0 && menuItem.getItemId() == 0) {
                        size = MainFragment.WallpaperSize.fromOrdinal(PrefStore.get(getContext(), AppMain.wallpaperSize).intValue());
                    }

                    ActivityMain activity = (ActivityMain) getActivity();
                    if (activity == null) {
                        return false;
                    }

                    try {
                        String oldList = PrefStore.get(getContext(), AppMain.searchTextCollection);
                        // The new query goes first and older copies of the same text are dropped,
                        // so storage stays newest first without duplicates: stored ["b","a"] plus
                        // "a" gives ["a","b"].
                        JSONArray array = new JSONArray(oldList);
                        JSONArray updated = new JSONArray();
                        updated.put(query);
                        for (int i = 0; i < array.length(); i++) {
                            if (!array.getString(i).equals(query)) {
                                updated.put(array.getString(i));
                            }
                        }
                        PrefStore.put(getContext(), AppMain.searchTextCollection, updated.toString());
                    } catch (Exception e) { WallpaperHelper.logException(e); }
                    
                    // This runs even if saving the history failed, since that failure is only
                    // logged.
                    activity.showImageList(tab, query, size, false, null);
                    return false;
                }
            });
            
            popup.show();
        }
    }

    @Override
    boolean consumeBackPress() {
        return false;
    }
}
