/*
 * Wraps a RootBeer instance built from the given context and returns its rooted-device answer
 * unchanged.
 */
package app.library;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

/**
 * Tells whether the device is rooted.
 */
public class RootChecker {
	private final RootBeer rootBeer;

	public RootChecker(Context context) {
		rootBeer = new RootBeer(context);
	}

	public boolean isRooted() {
		return rootBeer.isRooted();
	}
}
