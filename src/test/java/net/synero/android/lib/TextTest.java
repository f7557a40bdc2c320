/*
 * Checks BitmapFont measuring and the text layouts built on it, using the small display font from
 * its image set. measure adds glyph widths and puts charSpacing between characters. TextLayout
 * breaks rows at the width and at newlines. ScrollTextLayout shows its scrollbar only once its
 * text no longer fits.
 */
package net.synero.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.screen.ScrollTextLayout;
import net.synero.android.lib.screen.TextLayout;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.widget.Widget;

public class TextTest extends LibTest {
    private BitmapFont font;

    @Before
    public void loadFont() {
        font = new BitmapFont(new ImageSet("/display_small.is", false), "display-small");
    }

    @Test
    public void measuringAddsGlyphsSpacesAndSpacing() {
        // With a spacing of 2, "Ab" measures a + 2 + b. In "A b" the spacing falls on both sides
        // of the space.
        font.charSpacing = 2;
        int a = font.measure("A");
        int b = font.measure("b");
        assertTrue(a > 0 && b > 0);
        assertEquals(a + 2 + b, font.measure("Ab"));
        assertEquals(a + 2 + font.spaceWidth + 2 + b, font.measure("A b"));
        // the font has lower case, so text is drawn as written
        assertFalse(font.needsUpperCase);
        // accented letters of the five languages have glyphs
        assertTrue(font.measure("\u00e9\u00df\u00f1") > font.measure("  "));
    }

    @Test
    public void textWrapsAtTheWidthAndAtNewlines() {
        TextLayout layout = new TextLayout();
        layout.setText(font, "one two\nthree four");
        int wordWidth = font.measure("three ");
        // The width is one and a half times "three ", so "one two" fits on one row but "three
        // four" does not.
        layout.bounds.width = (short) (wordWidth + wordWidth / 2);
        layout.layoutItems();

        // Four words give four items, and the newline adds none.
        assertEquals(4, layout.items.size());
        int row0 = ((Widget) layout.items.elementAt(0)).bounds.y;
        int row1 = ((Widget) layout.items.elementAt(1)).bounds.y;
        int row2 = ((Widget) layout.items.elementAt(2)).bounds.y;
        int row3 = ((Widget) layout.items.elementAt(3)).bounds.y;
        // "one two" fits on a row, the newline starts "three", and "four" no longer fits beside it
        assertEquals(row0, row1);
        assertTrue(row2 > row1);
        assertTrue(row3 > row2);
        // The content height is the distance from the first row to the last, plus one font height.
        assertEquals(row3 - row0, layout.contentRect.height - font.getHeight());
    }

    @Test
    public void theScrollbarShowsOnceNewTextOverflowsTheView() {
        ScrollTextLayout view = new ScrollTextLayout();
        view.bounds.width = 200;
        // The view is three rows tall, so five lines overflow it, but one short word does not.
        view.bounds.height = (short) (font.getHeight() * 3);
        view.textLayout.setText(font, "short");
        view.layoutItems();
        assertFalse(view.scrollbar.visible);
        view.textLayout.setText(font, "one\ntwo\nthree\nfour\nfive");
        view.layoutItems();
        assertTrue(view.scrollbar.visible);
    }
}
