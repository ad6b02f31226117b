/*
 * Callbacks for a download's failure, byte progress and cancellation, each tagged with its URL.
 */
package app.utils;

public interface DownloadListener {
	public void onError(String url, Exception ex);

	public void onProgress(String url, int writtenBytes, int totalBytes);

	public void onCancelled(String url);
}
