/*
 * A ListView that takes its rows from a ListProvider. setProvider installs an inner adapter whose
 * item count and row views come straight from the provider. refresh tells the list to redraw after
 * the provider's data changes. setProvider must come before refresh, because refresh uses the
 * adapter that setProvider creates.
 */
package com.priribex.wallpaper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import common.ListProvider;

import java.util.ArrayList;
import java.util.List;

public class ListViewCustom extends ListView {
    private ProxyAdapter adapter;
    private ListProvider provider = null;

    public ListViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    public void setProvider(ListProvider provider) {
        this.provider = provider;
        // The backing list stays empty. It only satisfies ArrayAdapter's constructor, since
        // getCount and getView are overridden.
        adapter = new ProxyAdapter(getContext(), 0, new ArrayList<String>(1));
        setAdapter(adapter);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    // Delegates item count and views to the provider
    private class ProxyAdapter extends ArrayAdapter {

        ProxyAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getCount() {
            return provider.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return provider.getView(position, convertView, parent);
        }
    }
}
