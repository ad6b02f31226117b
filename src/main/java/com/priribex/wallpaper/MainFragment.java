/*
 * Builds one tab label per MainTab, restores the saved tab, and fills ListViewCustom with one row
 * per WallpaperCategory through the anonymous ListProvider. A single onClick serves every
 * clickable view: tabs carry their MainTab as tag, the auto switch is recognised by its id, and
 * any other click is a category row tagged with its position. The tab's ordinal is written to
 * AppMain.lastPictureType on each selection and read back by index, and the switches keep
 * WallpaperHelper's entries and ServiceMain in step.
 */
package com.priribex.wallpaper;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import common.ListProvider;
import app.utils.AppUtils;
import app.utils.PrefStore;

import java.util.Locale;

/**
 * Root screen: a choice of tab and the categories. A tap on a category searches it in the chosen
 * tab and records the results under the category's name; its switch puts the category among
 * those that change the wallpaper automatically.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * The ordinals are saved (AppMain.lastPictureType) and are SearchFragment's menu groups.
     */
    public enum MainTab {
        WALLPAPER(R.string.wallpaper),
        QUOTES(R.string.quotes),
        GIF(R.string.gif),
        MEME(R.string.memes);

        /**
         * Shown as the tab's text and, outside the quotes tab, appended to the category name to
         * form the search query.
         */
        final int labelRes;

        MainTab(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /**
     * Only the ordinal is persisted, in AppMain.wallpaperSize, so reordering these constants
     * changes what a saved setting means.
     */
    public enum WallpaperSize {
        FourK("4K", "&tbs=isz:lt,islt:4k"),
        AnySize("Any size", "");

        final String label;
        final String searchParams;

        WallpaperSize(String label, String searchParams) {
            this.label = label;
            this.searchParams = searchParams;
        }

        /**
         * No range check: values()[ordinal] throws for anything outside 0..1.
         */
        static WallpaperSize fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    /**
     * The localized string of nameRes, not the constant's name, is what becomes the auto-change
     * entry and the query text.
     */
    public enum WallpaperCategory {
        Nature(R.string.category_nature),
        Animals(R.string.category_animals),
        Cars(R.string.category_cars),
        Space(R.string.category_space),
        Abstract(R.string.category_abstract),
        Flowers(R.string.category_flowers);

        final int nameRes;

        WallpaperCategory(int nameRes) {
            this.nameRes = nameRes;
        }
    }

    private MainTab tab;
    private LinearLayout tabs;
    private ListViewCustom listView;

    /**
     * One row per category in declaration order; click listeners are set only when a row is first
     * inflated, because recycled rows keep theirs.
     */
    private ListProvider<WallpaperCategory> adapter = new ListProvider<WallpaperCategory>() {
        @Override
        public int getCount() {
            return WallpaperCategory.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_category, parent, false);
                convertView.setOnClickListener(MainFragment.this);
                convertView.findViewById(R.id.switch_Auto).setOnClickListener(MainFragment.this);
            }
            // Every field is rebound on each call since convertView may be a recycled row that
            // showed another category; the switch reflects whether the stored entries contain this
            // name.
            String name = getString(WallpaperCategory.values()[position].nameRes);
            ((TextView) convertView.findViewById(R.id.textView)).setText(name);
            ((Switch) convertView.findViewById(R.id.switch_Auto)).setChecked(WallpaperHelper.loadEntries(getContext()).contains(name));
            // The switch is a direct child of the row, whose tag is the position shown.
            convertView.setTag(position);
            return convertView;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WallpaperHelper.setHeader(this, getString(R.string.app_name), true, true);

        tabs = view.findViewById(R.id.linearLayout_Tabs);
        for (MainTab t : MainTab.values()) {
            TextView tabView = new TextView(view.getContext());
            // Zero width with weight 1 splits the strip evenly among the four tabs; the 48 dp
            // height is converted to pixels.
            tabView.setLayoutParams(new LinearLayout.LayoutParams(0, AppUtils.dpToPx(48), 1));
            tabView.setGravity(Gravity.CENTER);
            tabView.setText(t.labelRes);
            tabView.setTextColor(getResources().getColorStateList(R.color.tab_text, null));
            tabView.setBackgroundResource(R.drawable.tab_background);
            // The tag is the constant itself, which onClick tests first and selectTab compares by
            // identity; each enum constant is a single instance, so == matches.
            tabView.setTag(t);
            tabView.setOnClickListener(this);
            tabs.addView(tabView);
        }
        listView = view.findViewById(R.id.listViewCustom);
        listView.setProvider(adapter);
        // Must follow the assignments of tabs and listView, which selectTab uses; indexing
        // values() throws if the stored int is outside 0..3.
        selectTab(MainTab.values()[PrefStore.getInt(getContext(), AppMain.lastPictureType)]);

        // The automatic change runs while any category is chosen for it.
        Context context = getContext();
        if (!WallpaperHelper.loadEntries(context).isEmpty() && !WallpaperHelper.isServiceRunning(context, ServiceMain.class)) {
            ServiceMain.start(context, true);
        }
    }

    private void selectTab(MainTab tab) {
        this.tab = tab;
        // Written on every selection, including the restore in onViewCreated, which writes back
        // the value it just read.
        PrefStore.put(getContext(), AppMain.lastPictureType, tab.ordinal());
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(tabs.getChildAt(i).getTag() == tab);
        }
        listView.refresh();
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // A detached fragment has no context for getString or the preference reads, so the click
        // is dropped.
        if (context == null) {
            return;
        }
        // The switch and its row share this listener, so the switch's id is checked before the
        // last branch, which would cast the tag to int.
        if (v.getTag() instanceof MainTab) {
            selectTab((MainTab) v.getTag());
        } else if (v.getId() == R.id.switch_Auto) {
            // The row holding the switch carries the position tag set in getView, e.g. tag 2 gives
            // Cars.
            WallpaperCategory category = WallpaperCategory.values()[(int) ((View) v.getParent()).getTag()];
            String entry = getString(category.nameRes);
            // isChecked already holds the new state. Turning on adds the entry and starts the
            // service; turning off stops it only when removeEntry reports no entries left.
            if (((Switch) v).isChecked()) {
                WallpaperHelper.addEntry(context, entry);
                ServiceMain.start(context, true);
            } else if (WallpaperHelper.removeEntry(context, entry) == 0) {
                ServiceMain.stop(context);
            }
        } else {
            ActivityMain activity = (ActivityMain) getActivity();
            WallpaperCategory category = WallpaperCategory.values()[(int) v.getTag()];
            // E.g. with the strings Nature and Quotes and a quoteLanguage of English, the quotes
            // tab queries Nature Quotes English; other tabs give the name followed by the tab
            // label.
            String name = getString(category.nameRes);
            // Built as SearchFragment builds its queries, so the list's header and size rules apply.
            String query = (tab == MainTab.QUOTES)
                    ? String.format(Locale.US, "%s %s %s", name, getString(R.string.quotes), PrefStore.get(context, AppMain.quoteLanguage))
                    : name + " " + getString(tab.labelRes);
            // Only the wallpaper tab uses the saved size choice; every other tab searches with
            // AnySize.
            WallpaperSize size = (tab == MainTab.WALLPAPER)
                    ? WallpaperSize.fromOrdinal(PrefStore.getInt(context, AppMain.wallpaperSize))
                    : WallpaperSize.AnySize;
            activity.showImageList(tab, query, size, true, category);
        }
    }
}
