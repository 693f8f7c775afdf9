/*
 * Shows a framed vertical list of labelled choices over a backdrop and moves a cursor through it
 * from key input. Each entry pairs a label with an int value. addItem and clearItems re-measure
 * the list and refresh selectedValue, which then holds the value under the cursor, or -1 when the
 * list is empty. The caller sets originX and originY, calls handleInput each frame to move the
 * cursor or learn whether the list was confirmed or cancelled, and calls paintMenu to draw it.
 */
package app.menu;

import app.core.KeyState;
import app.graphics.Canvas2;
import app.render.SpriteRenderer;

import java.util.Enumeration;
import java.util.Vector;

public final class ListMenu extends SpriteRenderer {
    /**
     * Top-left corner of the content area; the backdrop extends 4 pixels beyond it on every side.
     */
    public int originX;
    public int originY;
    private int contentWidth;
    private int contentHeight;
    private int padding = 0;
    /**
     * A negative value means no outline is drawn around the content area.
     */
    private int frameColor = -1;
    private int itemColor = 16777215;
    private int itemOffset = 0;
    private int cursorColor = 16711680;
    private int cursorTextColor = 16777215;
    /**
     * Alpha passed to fillAlphaRect for the backdrop; a negative value draws a plain fillRect
     * instead.
     */
    private int frameAlpha = 160;
    /**
     * Starts at 0 and wraps at both ends in handleInput.
     */
    private int cursorIndex;
    public int selectedValue;
    /**
     * Each element is an Object[] of {label String, int[] holding the value}.
     */
    private Vector items = new Vector();

    public final void paintMenu(Canvas2 canvas) {
        if (this.items.size() <= 0) {
            return;
        }

        canvas.setColor(0);
        if (this.frameAlpha >= 0) {
            canvas.fillAlphaRect(this.originX - 4, this.originY - 4, this.contentWidth + 8, this.contentHeight + 8, this.frameAlpha);
        } else {
            canvas.fillRect(this.originX - 4, this.originY - 4, this.contentWidth + 8, this.contentHeight + 8);
        }

        if (this.frameColor >= 0) {
            canvas.setColor(this.frameColor);
            canvas.drawRect(this.originX, this.originY, this.contentWidth, this.contentHeight);
        }

        int row = 0;
        Enumeration elements = this.items.elements();

        while(elements.hasMoreElements()) {
            String label = (String)((Object[])elements.nextElement())[0];
            if (row == this.cursorIndex) {
                canvas.setColor(0);
                // Rows are one font height tall, starting at originY + row * font height; the
                // cursor box is 1 pixel larger than its row on every side.
                canvas.fillRect(this.originX - 1, this.originY + row * Canvas2.getFontHeight() - 1, this.contentWidth + 2, Canvas2.getFontHeight() + 2);
                canvas.setColor(this.cursorColor);
                canvas.drawRect(this.originX - 1, this.originY + row * Canvas2.getFontHeight() - 1, this.contentWidth + 2, Canvas2.getFontHeight() + 2);
                canvas.setColor(this.cursorTextColor);
            } else {
                canvas.setColor(this.itemColor);
            }

            // The x passed is the horizontal middle of the content area, which measureItems sizes
            // to the widest label.
            canvas.drawString(label, this.originX + this.contentWidth / 2, this.originY + row * Canvas2.getFontHeight(), 17);
            ++row;
        }

    }

    /**
     * Returns 0 for an empty list, 1 for the combinedMask keys, 2 for the secondaryMask keys, and
     * -1 otherwise, including after a cursor move. Keys 1 and 2 step the cursor back and forward
     * with wrap-around: with 3 items, stepping back from 0 lands on 2.
     */
    public final byte handleInput() {
        if (this.items.size() <= 0) {
            return 0;
        } else if (KeyState.isKeyDown(1)) {
            KeyState.clearState();
            --this.cursorIndex;
            if (this.cursorIndex < 0) {
                this.cursorIndex = this.items.size() - 1;
            }

            this.updateSelection();
            return -1;
        } else if (KeyState.isKeyDown(2)) {
            KeyState.clearState();
            ++this.cursorIndex;
            if (this.cursorIndex >= this.items.size()) {
                this.cursorIndex = 0;
            }

            this.updateSelection();
            return -1;
        } else if (KeyState.isKeyDown(KeyState.combinedMask)) {
            KeyState.clearState();
            return 1;
        } else if (KeyState.isKeyDown(KeyState.secondaryMask)) {
            KeyState.clearState();
            return 2;
        } else {
            return -1;
        }
    }

    private void updateSelection() {
        if (this.items != null && this.items.size() != 0) {
            // addItem only appends and never moves the cursor, so this keeps reading the same
            // entry as items are added.
            this.selectedValue = ((int[])((Object[])this.items.elementAt(this.cursorIndex))[1])[0];
        } else {
            this.selectedValue = -1;
        }

    }

    public final void addItem(String label, int value) {
        Object[] entry = new Object[]{label, new int[]{value}};
        this.items.addElement(entry);
        // Every add re-measures all labels, so width and height always cover the full list.
        this.measureItems();
        this.updateSelection();
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.measureItems();
        // The cursor is reset before updateSelection so it never points into the emptied list;
        // selectedValue becomes -1.
        this.cursorIndex = 0;
        this.updateSelection();
    }

    /**
     * contentHeight grows by one font height per item in the loop's update clause, so 3 items with
     * a 12-pixel font give 36. contentWidth is the widest label's stringWidth, or 0 when the list
     * is empty.
     */
    private void measureItems() {
        this.contentWidth = 0;
        this.contentHeight = 0;

        for(Enumeration elements = this.items.elements(); elements.hasMoreElements(); this.contentHeight += Canvas2.getFontHeight()) {
            String label = (String)((Object[])elements.nextElement())[0];
            if (this.contentWidth < Canvas2.stringWidth(label)) {
                this.contentWidth = Canvas2.stringWidth(label);
            }
        }

    }
}
