/*
 * Single-method callback that receives one result of type T.
 */
package app.utils;

public interface BooleanCallback<T> {
	public void onResult(T result);
}
