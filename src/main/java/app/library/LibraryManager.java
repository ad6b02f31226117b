package app.library;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

/**
 * Tells whether the device is rooted.
 */
public class LibraryManager {
	private final RootBeer rootBeer;

	public LibraryManager(Context context) {
		rootBeer = new RootBeer(context);
	}

	public boolean isReady() {
		return rootBeer.isRooted();
	}
}
