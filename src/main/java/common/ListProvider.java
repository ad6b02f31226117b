package common;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the rows of a ListViewCustom.
 */
public interface ListProvider<T> {
	int getCount();

	View getView(int position, View convertView, ViewGroup parent);
}
