/*
 * Lays out content as a tree of printables, each of which reports its size and draws itself onto a
 * Canvas at a given top-left corner. Columns stack children vertically with a fixed gap. Rows
 * place up to three children left-aligned, right-aligned or centered within a fixed width. Text
 * leaves measure their size from the paint. Parents work out positions from their children's
 * sizes, so drawing a parent needs only its own corner.
 */
package de.talnetec.payment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.LinkedList;

/* package */ final class Printables {

    public interface Printable {

        /**
         * left and top give the top-left corner, and implementations position their children
         * relative to it.
         */
        void draw(Canvas canvas, int left, int top);

        int getWidth();

        int getHeight();
    }

    public static final class Column implements Printable {

        /**
         * height is a running total updated in addChild rather than recomputed from the children.
         */
        private LinkedList<Printable> children = new LinkedList<Printable>();
        private final int width;
        private final int lineSpacing;
        private int height;

        public Column(int width, int lineSpacing) {
            this.width = width;
            this.lineSpacing = lineSpacing;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public void draw(Canvas canvas, int left, int top) {
            int childTop = top;

            for (Printable child : children) {
                child.draw(canvas, left, childTop);
                childTop += child.getHeight() + lineSpacing;
            }
        }

        /**
         * A gap is added only once some height exists, so 20 and 30 with spacing 5 give 55, and
         * draw places the second child at top + 25. A zero-height first child adds no gap. The
         * child's height is read at this point, so the child must be complete when it is added.
         */
        public void addChild(Printable printable) {
            children.add(printable);
            if (height > 0) {
                height += lineSpacing;
            }
            height += printable.getHeight();
        }
    }

    public static final class Row implements Printable {

        private final int width;
        private Printable leftChild;
        private Printable rightChild;
        private Printable centerChild;

        public Row(int width) {
            this.width = width;
        }

        /**
         * The tallest of the set children, or zero when none is set.
         */
        @Override
        public int getHeight() {
            int leftHeight = (leftChild != null) ? leftChild.getHeight() : 0;
            int rightHeight = (rightChild != null) ? rightChild.getHeight() : 0;
            int centerHeight = (centerChild != null) ? centerChild.getHeight() : 0;

            return Math.max(Math.max(leftHeight, rightHeight), centerHeight);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public void draw(Canvas canvas, int left, int top) {
            if (leftChild != null) {
                leftChild.draw(canvas, left, top);
            }
            if (rightChild != null) {
                // Right-aligned: the child's right edge meets the row's right edge.
                rightChild.draw(canvas, left + width - rightChild.getWidth(), top);
            }
            if (centerChild != null) {
                // Integer division centers the child in the row, so width 384 and child width 100
                // put it at left + 142.
                centerChild.draw(canvas, left + (width - centerChild.getWidth()) / 2, top);
            }
        }

        /**
         * Each slot holds one child, and calling again replaces it.
         */
        public void addLeftChild(Printable printable) {
            leftChild = printable;
        }

        public void addRightChild(Printable printable) {
            rightChild = printable;
        }

        public void addCenterChild(Printable printable) {
            centerChild = printable;
        }
    }

    public static class TextPrintable implements Printable {

        private final String text;
        private final Paint paint;

        public TextPrintable(String text, Paint paint) {
            this.text = text;
            this.paint = paint;
        }

        @Override
        public void draw(Canvas canvas, int left, int top) {
            // drawText takes the baseline as y, so subtracting the bounds top puts the top of the
            // glyphs at top.
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            int topWithOffset = top - bounds.top;
            canvas.drawText(text, left, topWithOffset, paint);
        }

        @Override
        public int getHeight() {
            // The bounds cover only the glyphs drawn, so the height depends on the text;
            // descenders, for example, make it taller.
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.height();
        }

        @Override
        public int getWidth() {
            // Advance width, truncated to an int.
            return (int)paint.measureText(text);
        }
    }

    /**
     * Measures as the text "X", so a blank line takes the height of a capital letter but draws
     * nothing.
     */
    public static class EmptyTextPrintable extends TextPrintable {

        public EmptyTextPrintable(Paint paint) {
            super("X", paint);
        }

        @Override
        public void draw(Canvas canvas, int left, int top) {
        }
    }
}
