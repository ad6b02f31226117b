/*
 * Fixed string resource ids, which AppUtils passes to getString for the chooser title and the
 * email subject prefix.
 */
package app.utils;

public final class StringResources
{
	public static final int chooserTitleRes = 2131689742;
	public static final int appNameRes = 2131689767;
}
