package app.utils;

/**
 * Work handed to AppUtils.runDelayed, run on the main thread.
 */
public interface Callback {
	public void call();
}
