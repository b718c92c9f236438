/*
 * Draws a card-payment receipt into a white bitmap. renderReceipt looks up card metadata for the
 * payment's brand id and hands both to Printer, which builds a tree of Printable nodes: one Column
 * stacks Rows, and each Row places text on the left, on the right, in the centre, or at both ends.
 * The Column's height plus padding above and below sets the bitmap height, and the tree then draws
 * itself from the top-left padding corner. Every text node a Printer creates shares that Printer's
 * single Paint, so all lines use one size, colour and typeface.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

class ImageReceiptRenderer {
    /**
     * Vertical gap in pixels between stacked Column children, passed through Config to the root
     * Column.
     */
    private static final int DEFAULT_LINE_SPACING = 10;
    /**
     * Margin in pixels on every side; the content width is the image width minus twice this value.
     */
    private static final int DEFAULT_PADDING = 20;
    private final SalePaymentData paymentData;
    private final CardTypeIdentifier cardTypeIdentifier;

    public ImageReceiptRenderer(SalePaymentData paymentData, CardTypeIdentifier cardTypeIdentifier) {
        this.paymentData = paymentData;
        this.cardTypeIdentifier = cardTypeIdentifier;
    }

    /**
     * Builds a fixed style (black monospace text) around the caller's width and text size, then
     * renders one receipt; each call makes a new Printer and a new bitmap.
     */
    public Bitmap renderReceipt(int imageWidth, int textSize) {
        Printer.Config config = new Printer.Config()
                .setImageWidth(imageWidth)
                .setTextSize(textSize)
                .setTextColor(Color.BLACK)
                .setLineSpacing(DEFAULT_LINE_SPACING)
                .setPadding(DEFAULT_PADDING)
                .setTypeface(Typeface.MONOSPACE);

        CardData cardData = paymentData.getCardData();
        // Stays null when card data or its brand id is missing; Printer then adds no brand row,
        // passes zero masked symbols for the PAN and uses the AID label.
        CardMetaData cardMetaData = null;
        if (cardData != null) {
            String cardBrandId = cardData.getCardBrandId();
            if (cardBrandId != null) {
                cardMetaData = cardTypeIdentifier.findMetaDataWithBrandId(cardBrandId);
            }
        }
        Printer receiptPrinter = new Printer(config);
        return receiptPrinter.print(paymentData, cardMetaData);
    }

    /**
     * Layout node that reports its size so a parent can place it, then draws with its top-left
     * corner at the given point.
     */
    private interface Printable {
        void draw(Canvas canvas, int x, int y);

        int getHeight();
        int getWidth();
    }

    /**
     * Single line of text whose height is its tight glyph bounds rather than the font's line
     * height, so a line with descenders is taller than one of capitals only.
     */
    public static class TextPrintable implements Printable {
        private final String text;
        private final Paint paint;

        public TextPrintable(String text, Paint paint) {
            this.text = text;
            this.paint = paint;
        }

        @Override
        public void draw(Canvas canvas, int x, int y) {
            // drawText expects the baseline, so subtracting the bounds top puts the top of the
            // glyphs at y.
            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            int textY = y - textBounds.top;
            canvas.drawText(text, x, textY, paint);
        }

        @Override
        public int getHeight() {
            Rect textBounds = new Rect();
            // Bounds are measured again on each call, not cached; Row and Column ask for heights
            // during both layout and drawing.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.height();
        }

        @Override
        public int getWidth() {
            // Advance width from measureText, truncated to int; Row uses it to right-align and
            // centre.
            return (int)paint.measureText(text);
        }
    }

    /**
     * Blank spacer line that takes the height of a capital X in the shared paint, so gaps match
     * the height of a text line while nothing is drawn.
     */
    private static class EmptyTextPrintable extends TextPrintable {
        private EmptyTextPrintable(Paint paint) {
            // use "X" as text to get height
            super("X", paint);
        }

        @Override
        public void draw(Canvas canvas, int x, int y) {
            // don't draw anything
        }
    }

    /**
     * Full-width line with three slots; each add method replaces whatever child the slot held, and
     * draw paints left, then right, then centre.
     */
    private static final class Row implements Printable {
        private final int width;
        private Printable leftChild;
        private Printable rightChild;
        private Printable centerChild;

        private Row(int width) {
            this.width = width;
        }

        @Override
        public int getHeight() {

            int leftChildHeight = 0;
            if (leftChild != null) {
                leftChildHeight = leftChild.getHeight();
            }
            int rightChildHeight = 0;
            if (rightChild != null) {
                rightChildHeight = rightChild.getHeight();
            }
            int centerChildHeight = 0;
            if (centerChild != null) {
                centerChildHeight = centerChild.getHeight();
            }
            // A Row's height is that of its tallest filled slot; a Row with no children has height
            // 0.
            int maxHeight = Math.max(leftChildHeight, rightChildHeight);
            return Math.max(maxHeight, centerChildHeight);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public void draw(Canvas canvas, int x, int y) {
            if (leftChild != null) {
                leftChild.draw(canvas, x, y);
            }
            if (rightChild != null) {
                // Right edge aligned: with x 20, width 344 and a child 60 wide, the child starts
                // at 20 + 344 - 60 = 304.
                rightChild.draw(canvas, width + x - rightChild.getWidth(), y);
            }
            if (centerChild != null) {
                // Centred: width 344, a child 100 wide and x 20 give (344 - 100) / 2 + 20 = 142;
                // integer division drops the half pixel when the difference is odd.
                centerChild.draw(canvas, (width - centerChild.getWidth()) / 2 + x, y);
            }
        }

        public void addLeftChild(Printable printable){
            leftChild = printable;
        }

        public void addRightChild(Printable printable){
            rightChild = printable;
        }

        public void addCenterChild(Printable printable){
            centerChild = printable;
        }
    }

    /**
     * Vertical stack that draws children in insertion order, top to bottom, and keeps a running
     * height so getHeight needs no pass over the children.
     */
    private static final class Column implements Printable {
        private final int width;
        private final int lineSpacing;
        private LinkedList<Printable> children = new LinkedList<Printable>();
        /**
         * Sum of child heights plus one lineSpacing between each neighbouring pair, kept up to
         * date by addChild.
         */
        private int height;

        private Column(int width, int lineSpacing) {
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
        public void draw(Canvas canvas, int x, int y) {
            int previousY = y;
            for (Printable child: children) {
                child.draw(canvas, x, previousY);
                // Steps down by each child's height plus the gap, matching how addChild summed
                // them.
                previousY += child.getHeight() + lineSpacing;
            }
        }

        public void addChild(Printable printable) {
            children.add(printable);
            // The gap goes only between children: three children of height 12 with spacing 10 give
            // 12 + 10 + 12 + 10 + 12 = 56.
            if (height > 0) {
                height += lineSpacing;
            }
            height += printable.getHeight();
        }
    }

    /**
     * Turns payment data into the layout tree and then into the final bitmap, holding the label
     * table and one configured Paint.
     */
    private static final class Printer {
        private static final String LABEL_PAYMENT_TYPE_SALE = "label_payment_type";
        private static final String LABEL_PAYMENT_STATUS_CANCELED = "label_payment_canceled";
        private static final String LABEL_PAYMENT_STATUS_DECLINED = "label_payment_declined";
        private static final String LABEL_PAN = "label_pan";
        private static final String LABEL_PAN_SEQ = "label_pan_seq";
        private static final String LABEL_CVM_PIN = "label_cvm_pin";
        private static final String LABEL_CVM_SIGNATURE = "label_cvm_signature";
        private static final String LABEL_RECEIPT_ID = "label_receipt_id";
        private static final String LABEL_PAYMENT_AUTH_CODE = "label_auth_code";
        private static final String LABEL_PAYMENT_EXTERNAL_ID = "label_payment_external_id";
        private static final String LABEL_AID = "label_aid";
        private static final String LABEL_DEDICATED_FILE_NAME = "label_dedicated_filename";
        private static final String LABEL_PRICE_TOTAL = "label_total";

        /**
         * Label keys mapped to English text, filled once by the static block; print uses this
         * table for every receipt, and printLocale affects only date and amount formatting.
         */
        private static final Map<String, String> LABELS_EN = new HashMap<String, String>();
        private Paint textPaint;
        private Config config;

        static {
            LABELS_EN.put(LABEL_PAYMENT_TYPE_SALE, "SALE");
            LABELS_EN.put(LABEL_PAYMENT_STATUS_CANCELED, "CANCELED");
            LABELS_EN.put(LABEL_PAYMENT_STATUS_DECLINED, "DECLINED");
            LABELS_EN.put(LABEL_PAYMENT_EXTERNAL_ID, "Ref");
            LABELS_EN.put(LABEL_PAYMENT_AUTH_CODE, "Auth Code");
            LABELS_EN.put(LABEL_PAN, "Card Number");
            LABELS_EN.put(LABEL_PAN_SEQ, "PAN SEQ");
            LABELS_EN.put(LABEL_RECEIPT_ID, "Receipt");
            LABELS_EN.put(LABEL_CVM_PIN, "PIN verified");
            LABELS_EN.put(LABEL_CVM_SIGNATURE, "Signature verified");
            LABELS_EN.put(LABEL_AID, "AID");
            LABELS_EN.put(LABEL_DEDICATED_FILE_NAME, "DF");
            LABELS_EN.put(LABEL_PRICE_TOTAL, "Total");
        }

        /**
         * Settings set through chained setters that each return this; unset ints stay 0, and the
         * typeface falls back to Typeface.DEFAULT.
         */
        private static final class Config {
            private int imageWidth;

            private int textSize;

            private int padding;

            private int textColor;

            private int lineSpacing;
            private Typeface typeface = Typeface.DEFAULT;

            public Config setImageWidth(int imageWidth) {
                this.imageWidth = imageWidth;
                return this;
            }

            public Config setTextSize(int textSize) {
                this.textSize = textSize;
                return this;
            }

            public Config setPadding(int padding) {
                this.padding = padding;
                return this;
            }

            public Config setTextColor(int textColor) {
                this.textColor = textColor;
                return this;
            }

            public Config setLineSpacing(int lineSpacing) {
                this.lineSpacing = lineSpacing;
                return this;
            }

            public Config setTypeface(Typeface typeface) {
                this.typeface = typeface;
                return this;
            }

            public int getImageWidth() {
                return imageWidth;
            }

            public int getTextSize() {
                return textSize;
            }

            public int getPadding() {
                return padding;
            }

            public int getTextColor() {
                return textColor;
            }

            public int getLineSpacing() {
                return lineSpacing;
            }

            public Typeface getTypeface() {
                return typeface;
            }
        }

        /**
         * Text style is copied into the Paint here, so later Config changes affect only the width,
         * padding and spacing that print reads.
         */
        private Printer(Config config) {
            this.config = config;
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(config.getTextColor());
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(config.getTextSize());
            textPaint.setTypeface(config.getTypeface());
        }

        private Bitmap print(SalePaymentData paymentData, CardMetaData cardMetaData) {
            int imageWidth = config.getImageWidth();
            int padding = config.getPadding();
            int lineSpacing = config.getLineSpacing();
            // For example, a 384-pixel image with padding 20 leaves 344 pixels for the content.
            int contentWidth  = imageWidth - padding * 2 ;

            // Date and amount formatting follow the device default locale, not any Config value.
            Locale printLocale = Locale.getDefault();

            Map<String, String> labels = LABELS_EN;
            Printable receipt = buildReceiptPrintable(
                    paymentData,
                    cardMetaData,
                    contentWidth,
                    lineSpacing,
                    labels,
                    printLocale);

            // padding above and below the content
            int imageHeight = receipt.getHeight() + padding * 2;

            // RGB_565 stores no alpha and uses two bytes per pixel, so the background below is
            // painted opaque.
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);

            // draw white background
            canvas.drawColor(Color.WHITE);

            // draw receipt with padding
            receipt.draw(canvas, padding, padding);
            return bitmap;
        }

        private Printable buildReceiptPrintable(
                SalePaymentData paymentData,
                CardMetaData cardMetaData,
                int contentWidth,
                int lineSpacing,
                Map<String, String> labels,
                Locale printLocale) {

            // Rows appear in the order they are added here; addEmptyRow always adds one, while the
            // text helpers add nothing when their text is null or empty.
            Column root = new Column(contentWidth, lineSpacing);
            addDate(root, paymentData.getUpdatedAt(), printLocale);
            addEmptyRow(root);

            String paymentType = labels.get(LABEL_PAYMENT_TYPE_SALE);
            addCenterAlignedRow(root, paymentType);

            final PaymentState paymentState = paymentData.getState();
            // A status line appears only for CANCELED or DECLINED; any other state shows just the
            // SALE line.
            if (paymentState == PaymentState.CANCELED) {
                addCenterAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_CANCELED));
            } else if (paymentState == PaymentState.DECLINED) {
                addCenterAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_DECLINED));
            }

            final CardData cardData = paymentData.getCardData();
            // Without card data, the receipt goes from the status lines straight to the blank line
            // and the Ref row.
            if (cardData != null) {
                addCardData(root, paymentData, cardData, cardMetaData, labels, printLocale);
            }
            addEmptyRow(root);

            String externalIdLabel = labels.get(LABEL_PAYMENT_EXTERNAL_ID);
            // Omitted when the external id is null or empty, since addJustifiedRow checks only its
            // right-hand text.
            addJustifiedRow(root, externalIdLabel, paymentData.getExternalId());

            return root;
        }

        private void addCardData(
                Column root,
                SalePaymentData paymentData,
                CardData cardData,
                CardMetaData cardMetaData,
                Map<String, String> labels,
                Locale printLocale) {

            // Card section order: CVM note, brand name, blank line, currency code, total, two
            // blank lines, entry mode, auth code or status, PAN, PAN sequence, AID.
            PaymentState paymentState = paymentData.getState();
            Cvm cvm = cardData.getCvm();
            addCvm(root, cvm, paymentState, labels);

            CardBrand cardBrand = null;
            if (cardMetaData != null) {
                cardBrand = cardMetaData.getBrand();
            }

            if (cardBrand != null) {
                addCenterAlignedRow(root, cardBrand.getName());
            }
            addEmptyRow(root);

            // The currency code sits above the total because formatPaymentAmount strips the
            // currency sign from the amount.
            addRightAlignedRow(root, paymentData.getCurrency().getCurrencyCode());

            BigDecimal amount = paymentData.getAmount();
            String formattedPrice = formatPaymentAmount(amount, printLocale);
            addJustifiedRow(root, labels.get(LABEL_PRICE_TOTAL), formattedPrice);

            addEmptyRow(root);
            addEmptyRow(root);

            // A null entry mode adds no row, while a value outside the three handled cases throws
            // in addPosEntryMode.
            if (cardData.getPosEntryMode() != null) {
                addPosEntryMode(root, cardData.getPosEntryMode());
            }
            addAuthCode(root, paymentData.getAuthCode(), paymentState, labels);
            addPan(root, cardData.getPanVisiblePart(), cardMetaData, labels);
            addJustifiedRow(root, labels.get(LABEL_PAN_SEQ), cardData.getPanSequence());
            addAid(root, cardData.getAid(), cardBrand, labels);
        }

        /**
         * Pads the visible PAN characters with masked symbols up to the brand's maximum PAN
         * length.
         */
        private void addPan(Column root, String visiblePan, CardMetaData cardMetaData, Map<String, String> labels) {
            if (visiblePan != null) {

                int maskedSymbolCount = 0;
                if (cardMetaData != null && cardMetaData.getMaxPanLength() > visiblePan.length()) {
                    // For example, a maximum length of 16 and a visible part "1234" give 12;
                    // without metadata, or when the visible part is already at least as long, the
                    // count stays 0.
                    maskedSymbolCount = cardMetaData.getMaxPanLength() - visiblePan.length();
                }

                String maskedPan = Utils.maskWithAsterisks(maskedSymbolCount, visiblePan);
                addJustifiedRow(root, labels.get(LABEL_PAN), maskedPan);
            }
        }

        private void addDate(Column root, Date date, Locale locale) {
            // SHORT style for both date and time, so the exact layout depends on the locale.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            String dateString = format.format(date);
            addCenterAlignedRow(root, dateString);
        }

        private void addCvm(Column root, Cvm cvm, PaymentState paymentState, Map<String, String> labels) {
            // A CVM note is shown only for APPROVED or DECLINED; PIN_AND_SIGNATURE shows as PIN
            // verified, and any other method adds nothing.
            if (paymentState == PaymentState.APPROVED || paymentState == PaymentState.DECLINED) {
                if (cvm == Cvm.PIN || cvm == Cvm.PIN_AND_SIGNATURE) {
                    addCenterAlignedRow(root, labels.get(LABEL_CVM_PIN));
                } else if (cvm == Cvm.SIGNATURE) {
                    addCenterAlignedRow(root, labels.get(LABEL_CVM_SIGNATURE));
                }
            }
        }

        private void addAuthCode(Column root, String authCode, PaymentState paymentState, Map<String, String> labels) {
            // Approved payments get the auth code row, canceled and declined ones repeat their
            // status left-aligned in its place, and other states add nothing.
            if (paymentState == PaymentState.APPROVED) {
                addJustifiedRow(root, labels.get(LABEL_PAYMENT_AUTH_CODE), Utils.nullToEmpty(authCode));
            } else if (paymentState == PaymentState.CANCELED) {
                addLeftAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_CANCELED));
            } else if (paymentState == PaymentState.DECLINED) {
                addLeftAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_DECLINED));
            }
        }

        private void addPosEntryMode(Column root, PosEntryMode posEntryMode) {
            switch (posEntryMode) {
                case MAGNETIC_READER:
                    addRightAlignedRow(root, "SWIPED");
                    break;
                case ICC:
                    addRightAlignedRow(root, "ICC");
                    break;
                case MANUAL:
                    addRightAlignedRow(root, "KEYED");
                    break;
                default:
                    // Any constant besides the three above ends here, and whatever Throwable
                    // throwIfUnknown returns is thrown.
                    throw posEntryMode.throwIfUnknown();
            }
        }

        private void addAid(Column root, String aid, CardBrand cardBrand, Map<String, String> labels) {
            final String labelString;
            // The match is case-sensitive on the brand id: an id containing "visa" gets the DF
            // label, and every other id, or a missing brand, gets AID.
            if (cardBrand != null && cardBrand.getId().contains("visa")) {
                labelString = labels.get(LABEL_DEDICATED_FILE_NAME);
            } else {
                labelString = labels.get(LABEL_AID);
            }
            addJustifiedRow(root, labelString, aid);
        }

        private void addEmptyRow(Column root) {
            root.addChild(new EmptyTextPrintable(textPaint));
        }

        private void addLeftAlignedRow(Column root, String text) {
            // Null or empty text adds no row, so the Column gains no gap for it either.
            if (!Utils.isNullOrEmpty(text)) {
                final Row horizontalRow = new Row(root.getWidth());
                horizontalRow.addLeftChild(new TextPrintable(text, textPaint));
                root.addChild(horizontalRow);
            }
        }

        private void addRightAlignedRow(Column root, String text) {
            if (!Utils.isNullOrEmpty(text)) {
                final Row horizontalRow = new Row(root.getWidth());
                horizontalRow.addRightChild(new TextPrintable(text, textPaint));
                root.addChild(horizontalRow);
            }
        }

        private void addCenterAlignedRow(Column root, String text) {
            if (!Utils.isNullOrEmpty(text)) {
                final Row horizontalRow = new Row(root.getWidth());
                horizontalRow.addCenterChild(new TextPrintable(text, textPaint));
                root.addChild(horizontalRow);
            }
        }

        private void addJustifiedRow(Column root, String leftText, String rightText) {
            // Only the right-hand value is checked, and the row is dropped when it is null or
            // empty; the left label is used as given.
            if (!Utils.isNullOrEmpty(rightText)) {
                final Row horizontalRow = new Row(root.getWidth());
                horizontalRow.addLeftChild(new TextPrintable(leftText, textPaint));
                horizontalRow.addRightChild(new TextPrintable(rightText, textPaint));
                root.addChild(horizontalRow);
            }
        }

        /**
         * Formats the amount with the locale's currency pattern after removing its currency sign.
         */
        private String formatPaymentAmount(final BigDecimal amount, final Locale locale) {
            final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            final String newPattern = formatter.toPattern().replace("¤","").trim().replace(Character.toString('\u00A0'), ""); // the space used is not regular (non-breaking space)
            // A DecimalFormat built from a pattern alone takes its separator symbols from the
            // default format locale.
            final DecimalFormat newFormatter = new DecimalFormat(newPattern);
            return newFormatter.format(amount);
        }
    }
}
