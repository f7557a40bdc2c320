/*
 * Callbacks for a widget group's change or press, naming the container.
 */
package net.synero.android.lib.ui.widget;

import net.synero.android.lib.screen.Container;

public interface WidgetListener {
   void onChanged(Container container, boolean animate);

   boolean onPress(Container container, WidgetGroup group);
}
