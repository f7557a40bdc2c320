/*
 * Declares AppUtils as a final class with no fields or methods.
 */
package net.synero.android;

public final class AppUtils {
}
