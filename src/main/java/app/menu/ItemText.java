/*
 * Turns a string with inline "/#tag=value#/" markers into plain text plus a table of style spans,
 * then draws that text one character at a time within a given width. The constructor parses once
 * and measures the stripped text, so the width and height getters describe the text without
 * markers. drawText walks the characters and the span table in step: it changes colour or breaks
 * the line where a span's position is reached, and wraps when a character would pass the right
 * edge.
 */
package app.menu;

import app.core.TextScroller;
import app.graphics.Canvas2;
import app.render.ScrollWindow;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemText {
    /**
     * Rows are stored in the order the markers appear, so positions never decrease; drawText
     * relies on this to match them with a single forward index.
     */
    private int[][] styleSpans;
    private String text;
    /**
     * Measured from the stripped text as one line, ignoring "nl" breaks and wrapping.
     */
    private int textWidth;
    /**
     * Always one font line, however many lines drawText ends up using.
     */
    private int textHeight;
    /**
     * A tag's index here is the style code stored in a span's second slot: "c" is 0, "nl" is 1,
     * and so on up to "clr" at 6.
     */
    private static final String[] styleTags = new String[]{"c", "nl", "af", "ul", "bf", "if", "clr"};

    public ItemText(String source) {
        this.parseText(source);
        this.textWidth = Canvas2.stringWidth(this.text);
        this.textHeight = Canvas2.getFontHeight();
    }

    // Strips "/#tag=value#/" markers from the text and records each as {position, style, value}.
    private void parseText(String source) {
        // Markers are only ever removed, so the output can never be longer than the source and
        // this buffer never needs to grow.
        char[] buffer = new char[source.length()];
        // copyStart is the first source character not yet copied; length counts the characters
        // written into buffer so far.
        int copyStart = 0;
        int tagEnd = 0;
        int length = 0;
        Vector spans = new Vector();
        int searchFrom = 0;

        while(searchFrom < source.length()) {
            int tagStart;
            // With no further "/#", the rest of the source is copied unchanged.
            if ((tagStart = source.indexOf("/#", searchFrom)) < 0) {
                source.getChars(copyStart, source.length(), buffer, length);
                length += source.length() - copyStart;
                break;
            }

            // An opening "/#" with no closing "#/" stays in the output as ordinary text, together
            // with everything after it.
            if ((tagEnd = source.indexOf("#/", tagStart)) < 0) {
                source.getChars(copyStart, source.length(), buffer, length);
                length += source.length() - copyStart;
                break;
            }

            // The body between the markers, such as "c=0x10" from "/#c=0x10#/", is split into the
            // tag name and its value.
            String[] parts = ScrollWindow.split(source.substring(tagStart + 2, tagEnd).trim(), "=");
            int[] style = null;

            // An unknown tag, a missing value or a bad number throws. The error is logged and
            // style stays null, so no span is recorded, but the finally block still drops the
            // marker from the text.
            try {
                style = parseStyleTag(parts);
            } catch (Exception ex) {
                ex.printStackTrace();
                TextScroller.logError("ERROR:FormatString.parse() - string format is error!");
            } finally {
                // Copies the plain text between the previous marker and this one; nothing is
                // copied when two markers are adjacent.
                if (tagStart > copyStart) {
                    source.getChars(copyStart, tagStart, buffer, length);
                    length += tagStart - copyStart;
                }

                copyStart = tagEnd + 2;
            }

            if (style != null) {
                // The span's position is the output length at this point, which is the index of
                // the first character after the marker. Example: "ab/#nl#/cd" gives the text
                // "abcd" and the span {2, 1, 0}.
                style[0] = (short)length;
                spans.addElement(style);
            }

            // copyStart already points past the whole marker; the search resumes one character
            // into the closing "#/".
            searchFrom = tagEnd + 1;
        }

        this.text = new String(buffer, 0, length);
        // An input with no valid markers gives a zero-length span array, not null.
        this.styleSpans = new int[spans.size()][3];
        int spanIndex = 0;

        for(Enumeration elements = spans.elements(); elements.hasMoreElements(); ++spanIndex) {
            this.styleSpans[spanIndex] = (int[])elements.nextElement();
        }

    }

    /**
     * Builds {position, style code, value}; parseText fills in the position slot. Only "c" and
     * "af" read a value, either as decimal or as hex after a "0x" prefix, so "c=0x1F" and "c=31"
     * both store 31. Any other tag name falls through to the throw.
     */
    private static int[] parseStyleTag(String[] parts) throws Exception {
        int[] style = new int[3];

        for(int tag = 0; tag < styleTags.length; ++tag) {
            if (parts[0].equals(styleTags[tag])) {
                switch(tag) {
                    case 0:
                        style[1] = 0;
                        if (parts[1].startsWith("0x")) {
                            parts[1] = parts[1].substring(2);
                            style[2] = Integer.parseInt(parts[1], 16);
                        } else {
                            style[2] = Integer.parseInt(parts[1]);
                        }

                        return style;
                    case 1:
                        style[1] = 1;
                        return style;
                    case 2:
                        style[1] = 2;
                        if (parts[1].startsWith("0x")) {
                            parts[1] = parts[1].substring(2);
                            style[2] = Integer.parseInt(parts[1], 16);
                        } else {
                            style[2] = Integer.parseInt(parts[1]);
                        }

                        return style;
                    case 3:
                        style[1] = 3;
                        return style;
                    case 4:
                        style[1] = 4;
                        return style;
                    case 5:
                        style[1] = 5;
                        return style;
                    case 6:
                        style[1] = 6;
                        return style;
                }
            }
        }

        throw new Exception("format is error!");
    }

    /**
     * align 0 starts at x, 1 right-aligns and 2 centres the whole text in width; when the text is
     * wider than width, 1 and 2 also start at x. Example: x=10, width=100, textWidth=40 and align
     * 2 give drawX = 10 + 60 / 2 = 40.
     */
    public final void drawText(Canvas2 canvas, int x, int y, int width, int align) {
        if (this.text == null) {
            return;
        }

        // Every call that draws starts from this colour and sets it again at the end, so a colour
        // span does not carry over into later drawing on the canvas.
        canvas.setColor(16777215);
        int spanIndex = 0;
        int drawX = x;
        int drawY = y;
        switch(align) {
            case 0:
                drawX = x;
                break;
            case 1:
                if (this.textWidth > width) {
                    drawX = x;
                } else {
                    drawX = x + width - this.textWidth;
                }
                break;
            case 2:
                if (this.textWidth > width) {
                    drawX = x;
                } else {
                    drawX = x + (width - this.textWidth) / 2;
                }
        }

        int drawnWidth = 0;

        for(int charIndex = 0; charIndex < this.text.length(); ++charIndex) {
            // Spans are matched in position order, and several may fall on one character. Only
            // colour (0) and line break (1) change drawing here; the other styles are parsed but
            // have no effect. A marker at the very end has no character to attach to and is never
            // applied.
            while (this.styleSpans != null && spanIndex < this.styleSpans.length && charIndex == this.styleSpans[spanIndex][0]) {
                switch(this.styleSpans[spanIndex][1]) {
                    case 0:
                        canvas.setColor(this.styleSpans[spanIndex][2]);
                        break;
                    case 1:
                        // A line break moves down one font height plus one pixel and returns to x,
                        // whatever the alignment.
                        drawY += Canvas2.getFontHeight() + 1;
                        drawX = x;
                }

                ++spanIndex;
            }

            int advance = Canvas2.charWidth(this.text.charAt(charIndex));
            // A character that would cross the right edge starts the next line. drawnWidth is the
            // width already placed, so that line is aligned using only the width of the remaining
            // text.
            if (drawX + advance > x + width) {
                // Example with align 1, width 100 and textWidth 150: once 90 pixels are drawn, the
                // rest is 60 wide, so the new line starts at x + 100 - 150 + 90 = x + 40 and ends
                // at the right edge.
                switch(align) {
                    case 0:
                        drawX = x;
                        break;
                    case 1:
                        if (this.textWidth - drawnWidth > width) {
                            drawX = x;
                        } else {
                            drawX = x + width - this.textWidth + drawnWidth;
                        }
                        break;
                    case 2:
                        if (this.textWidth - drawnWidth > width) {
                            drawX = x;
                        } else {
                            drawX = x + (width - this.textWidth + drawnWidth) / 2;
                        }
                }

                // A wrap moves down exactly one font height, one pixel less than an "nl" break.
                drawY += Canvas2.getFontHeight();
            }

            canvas.drawChar(this.text.charAt(charIndex), drawX, drawY, 20);
            drawX += advance;
            // drawnWidth is not reset by "nl" breaks, so wrapped lines are aligned by everything
            // not yet drawn.
            drawnWidth += advance;
        }

        canvas.setColor(16777215);
    }

    public final int getWidth() {
        return this.textWidth;
    }

    public final int getHeight() {
        return this.textHeight;
    }
}
