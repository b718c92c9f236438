/*
 * Renders a receipt as an RGB_565 bitmap on a white background. Subclasses build the receipt
 * layout tree in buildReceiptPrintable, using the protected add helpers that append rows to a
 * Printables.Column. generateReceipt then sizes the bitmap to the tree's height plus padding and
 * draws the tree into it. generateReceipt passes the fixed English label map, while dates and
 * amounts follow the locale that is handed in.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Generates receipt images.
 */
abstract class AbstractReceiptGenerator implements ReceiptGenerator {
    /**
     * These are lookup keys into the label map, not printed text.
     */
    public static final String LABEL_PAYMENT_TYPE_SALE = "label_payment_type";
    public static final String LABEL_PAYMENT_TYPE_REFUND = "label_payment_refund";
    public static final String LABEL_PAYMENT_TYPE_SALE_PARTIAL = "label_payment_type_partial";
    public static final String LABEL_PAYMENT_TYPE_REFUND_PARTIAL = "label_payment_refund_partial";
    public static final String LABEL_PAYMENT_STATUS_CANCELED = "label_payment_canceled";
    public static final String LABEL_PAYMENT_STATUS_DECLINED = "label_payment_declined";
    public static final String LABEL_PAYMENT_EXTERNAL_ID = "label_payment_external_id";
    public static final String LABEL_PAYMENT_AUTH_CODE = "label_auth_code";
    public static final String LABEL_PAN = "label_pan";
    public static final String LABEL_PAN_SEQ = "label_pan_seq";
    public static final String LABEL_RECEIPT_ID = "label_receipt_id";
    public static final String LABEL_CVM_PIN = "label_cvm_pin";
    public static final String LABEL_CVM_SIGNATURE = "label_cvm_signature";
    public static final String LABEL_AID = "label_aid";
    public static final String LABEL_DEDICATED_FILE_NAME = "label_dedicated_filename";
    public static final String LABEL_PRICE_TOTAL = "label_total";

    /**
     * Filled once by the static block below and passed as the label map for every generated
     * receipt.
     */
    private static final Map<String, String> LABELS_EN = new HashMap<String, String>();

    static {
        LABELS_EN.put(LABEL_PAYMENT_TYPE_SALE, "SALE");
        LABELS_EN.put(LABEL_PAYMENT_TYPE_REFUND, "REFUND");
        LABELS_EN.put(LABEL_PAYMENT_TYPE_SALE_PARTIAL, "sale");
        LABELS_EN.put(LABEL_PAYMENT_TYPE_REFUND_PARTIAL, "refund");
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


    @Override
    public Bitmap generateReceipt(int imageWidth, int textSize) {
        // Builds a config with the given width and text size; every other setting keeps the
        // builder's default.
        ReceiptConfig config = new ReceiptConfig.Builder(imageWidth, textSize).build();

        return generateReceipt(config);
    }

    @Override
    public Bitmap generateReceipt(ReceiptConfig config) {
        // Setup paddings and image width
        int imageWidth = config.getImageWidth();
        int padding = config.getPadding();

        // The device's default locale, not the label language, controls date and amount
        // formatting.
        Locale printLocale = Locale.getDefault();
        Printables.Printable receipt = buildReceiptPrintable(config, LABELS_EN, printLocale);

        // The height is the laid-out receipt height plus padding above and below: 600 px of
        // content with 16 px padding gives 632 px.
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, receipt.getHeight() + padding * 2,
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // RGB_565 has no alpha channel, so the whole bitmap is filled white before drawing.
        canvas.drawColor(Color.WHITE);

        // The padding is used as the offset on both axes.
        receipt.draw(canvas, padding, padding);
        return bitmap;
    }

    protected Paint generateTextPaint(ReceiptConfig config) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(config.getTextColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(config.getTextSize());
        paint.setTypeface(config.getTypeface());

        return paint;
    }

    protected void addCardData(Printables.Column root, SalePaymentData paymentData, CardData cardData, CardMetaData cardMetaData,
                               Map<String, String> labels, Locale printLocale, Paint textPaint) {
        PaymentState paymentState = paymentData.getState();

        // Rows are appended in a fixed order: entry mode, auth code or status, masked PAN, PAN
        // sequence, then AID.
        if (cardData.getPosEntryMode() != null) {
            addPosEntryMode(root, cardData.getPosEntryMode(), textPaint);
        }

        addAuthCode(root, paymentData.getAuthCode(), paymentState, labels, textPaint);

        addPan(root, cardData.getPanVisiblePart(), cardMetaData, labels, textPaint);

        addJustifiedRow(root, labels.get(LABEL_PAN_SEQ), cardData.getPanSequence(), textPaint);

        // Card metadata may be null; in that case no brand is passed and the row uses the plain
        // AID label.
        addAid(root, cardData.getAid(), cardMetaData != null ? cardMetaData.getBrand() : null, labels, textPaint);
    }

    protected void addPan(Printables.Column root, String visiblePan, CardMetaData cardMetaData, Map<String, String> labels, Paint textPaint) {
        // The masked count fills the gap up to the brand's maximum PAN length. A maximum of 16
        // with 4 visible digits gives 12 masked symbols for Utils.maskWithAsterisks. Without
        // metadata, or when the visible part is already that long, the count stays 0.
        if (visiblePan != null) {
            int maskedSymbolCount = 0;
            if (cardMetaData != null && cardMetaData.getMaxPanLength() > visiblePan.length()) {
                maskedSymbolCount = cardMetaData.getMaxPanLength() - visiblePan.length();
            }
            String maskedPanString = Utils.maskWithAsterisks(maskedSymbolCount, visiblePan);
            addJustifiedRow(root, labels.get(LABEL_PAN), maskedPanString, textPaint);
        }
    }


    protected String formatDate(Date date, Locale locale) {
        // Uses the short date and time style of the given locale, so the exact text varies by
        // locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        return dateFormat.format(date);
    }

    protected void addCvm(Printables.Column root, Cvm cvm, PaymentState state, Map<String, String> labels, Paint textPaint) {
        // Only approved or declined payments print a CVM line. PIN plus signature prints the PIN
        // label, and other CVM values add nothing.
        if (state == PaymentState.APPROVED || state == PaymentState.DECLINED) {
            if (cvm == Cvm.PIN || cvm == Cvm.PIN_AND_SIGNATURE) {
                addCenterAlignedRow(root, labels.get(LABEL_CVM_PIN), textPaint);
            } else if (cvm == Cvm.SIGNATURE) {
                addCenterAlignedRow(root, labels.get(LABEL_CVM_SIGNATURE), textPaint);
            }
        }
    }

    protected void addAuthCode(Printables.Column root, String authCode, PaymentState state, Map<String, String> labels, Paint textPaint) {
        // Approved payments show the auth code, and canceled or declined ones show a status label.
        // Any other state adds no row. addJustifiedRow skips empty text, so an approved payment
        // with a null auth code also prints no row.
        if (state == PaymentState.APPROVED) {
            addJustifiedRow(root, labels.get(LABEL_PAYMENT_AUTH_CODE), Utils.nullToEmpty(authCode), textPaint);
        } else if (state == PaymentState.CANCELED) {
            addLeftAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_CANCELED), textPaint);
        } else if (state == PaymentState.DECLINED) {
            addLeftAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_DECLINED), textPaint);
        }
    }

    protected void addPosEntryMode(Printables.Column root, PosEntryMode entryMode, Paint textPaint) {
        // Each known entry mode maps to a fixed right-aligned tag; any other value throws whatever
        // entryMode.throwIfUnknown() returns.
        switch (entryMode) {
            case MAGNETIC_READER:
                addRightAlignedRow(root, "SWIPED", textPaint);
                break;
            case ICC:
                addRightAlignedRow(root, "ICC", textPaint);
                break;
            case MANUAL:
                addRightAlignedRow(root, "KEYED", textPaint);
                break;
            default:
                throw entryMode.throwIfUnknown();
        }
    }

    protected void addAid(Printables.Column root, String aid, CardBrand cardBrand, Map<String, String> labels, Paint textPaint) {
        String labelString;
        // A brand id containing "visa" switches the label to the dedicated file name label. The
        // match is a case-sensitive substring test.
        if (cardBrand != null && cardBrand.getId().contains("visa")) {
            labelString = labels.get(LABEL_DEDICATED_FILE_NAME);
        } else {
            labelString = labels.get(LABEL_AID);
        }

        addJustifiedRow(root, labelString, aid, textPaint);
    }

    protected void addEmptyRow(Printables.Column root, Paint textPaint) {
        root.addChild(new Printables.EmptyTextPrintable(textPaint));
    }

    protected void addLeftAlignedRow(Printables.Column root, String text, Paint textPaint) {
        // Row helpers add nothing when the text is null or empty, so callers can pass optional
        // fields without checking them.
        if (!Utils.isNullOrEmpty(text)) {
            Printables.Row horizontalRow = new Printables.Row(root.getWidth());
            horizontalRow.addLeftChild(new Printables.TextPrintable(text, textPaint));
            root.addChild(horizontalRow);
        }
    }

    protected void addRightAlignedRow(Printables.Column root, String text, Paint textPaint) {
        if (!Utils.isNullOrEmpty(text)) {
            Printables.Row horizontalRow = new Printables.Row(root.getWidth());
            horizontalRow.addRightChild(new Printables.TextPrintable(text, textPaint));
            root.addChild(horizontalRow);
        }
    }

    protected void addCenterAlignedRow(Printables.Column root, String text, Paint textPaint) {
        if (!Utils.isNullOrEmpty(text)) {
            Printables.Row horizontalRow = new Printables.Row(root.getWidth());
            horizontalRow.addCenterChild(new Printables.TextPrintable(text, textPaint));
            root.addChild(horizontalRow);
        }
    }

    /**
     * Only the value decides whether the row appears. The label goes to the left edge and the
     * value to the right edge of a row as wide as the column.
     */
    protected void addJustifiedRow(Printables.Column root, String label, String text, Paint textPaint) {
        if (!Utils.isNullOrEmpty(text)) {
            Printables.Row horizontalRow = new Printables.Row(root.getWidth());
            horizontalRow.addLeftChild(new Printables.TextPrintable(label, textPaint));
            horizontalRow.addRightChild(new Printables.TextPrintable(text, textPaint));
            root.addChild(horizontalRow);
        }
    }

    protected String formatPaymentAmount(BigDecimal amount, Locale locale) {
        DecimalFormat moneyFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        String pattern = moneyFormat.toPattern();

        // Strip the currency symbol from the locale's currency pattern
        pattern = pattern.replace("\u00a4", "").trim();
        // Non breaking space. I.e. character ASCII code 160
        pattern = pattern.replace(Character.toString((char) 160), "");

        // Rebuilding the format from the stripped pattern keeps grouping and decimals without a
        // currency sign. The pattern ¤#,##0.00 becomes #,##0.00, so 1234.5 prints as 1,234.50,
        // with comma and dot standing for the grouping and decimal symbols.
        return new DecimalFormat(pattern).format(amount);
    }

    /**
     * Subclasses return the complete receipt layout; its getHeight() decides the bitmap height.
     */
    protected abstract Printables.Printable buildReceiptPrintable(ReceiptConfig config, Map<String, String> labels, Locale printLocale);
}
