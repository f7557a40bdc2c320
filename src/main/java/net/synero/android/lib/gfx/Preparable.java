/*
 * Declares prepare(), which implementing types define for their setup work.
 */
package net.synero.android.lib.gfx;

public interface Preparable {
	public void prepare();
}
