/*
 * Holds one fixed integer resource id as a compile-time constant.
 */
package app.utils;

public final class ResourceIds
{
	public static final int cropViewLayoutRes = 2131492895;
}
