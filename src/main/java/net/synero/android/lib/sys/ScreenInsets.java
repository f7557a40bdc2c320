package net.synero.android.lib.sys;

/**
 * A top inset in pixels that the character select layout adds when enabled.
 */
public final class ScreenInsets
{
	public static boolean enabled = false;
	public static int top = 0;
}
