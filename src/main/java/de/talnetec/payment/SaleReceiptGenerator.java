/*
 * Lays out a sale receipt as one column of text rows, in the row order given on the class.
 * buildReceiptPrintable does all the work: it draws every row with one paint built from the
 * config, looks up label strings in the labels map by key, and formats the date and amount in the
 * print locale. The CVM and card-data rows come from helpers in AbstractReceiptGenerator.
 */
package de.talnetec.payment;

import android.graphics.Paint;

import java.util.Locale;
import java.util.Map;

/**
 * Receipt of a sale payment. Row order: date, blank, SALE, optional status, card block, blank, Ref
 * line. The card block starts with CVM line, brand, blank, currency code, total and two blanks.
 */
class SaleReceiptGenerator extends AbstractReceiptGenerator {
    private final SalePaymentData paymentData;
    private final CardMetaData cardMetaData;

    /**
     * cardMetaData may be null; the receipt then has no brand name and no PAN padding.
     */
    SaleReceiptGenerator(SalePaymentData paymentData, CardMetaData cardMetaData) {
        this.paymentData = paymentData;
        this.cardMetaData = cardMetaData;
    }

    @Override
    protected Printables.Printable buildReceiptPrintable(ReceiptConfig config, Map<String, String> labels, Locale printLocale) {
        Paint textPaint = generateTextPaint(config);
        // Padding is taken off both sides: an image 384 wide with padding 10 leaves 364 for the
        // rows.
        int contentWidth = config.getImageWidth() - config.getPadding() * 2;
        Printables.Column root = new Printables.Column(contentWidth, config.getLineSpacing());

        addCenterAlignedRow(root, formatDate(paymentData.getUpdatedAt(), printLocale), textPaint);
        addEmptyRow(root, textPaint);
        addCenterAlignedRow(root, labels.get(LABEL_PAYMENT_TYPE_SALE), textPaint);

        PaymentState paymentState = paymentData.getState();
        // Only canceled and declined payments get a status row; any other state prints none.
        if (paymentState == PaymentState.CANCELED) {
            addCenterAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_CANCELED), textPaint);
        } else if (paymentState == PaymentState.DECLINED) {
            addCenterAlignedRow(root, labels.get(LABEL_PAYMENT_STATUS_DECLINED), textPaint);
        }

        CardData cardData = paymentData.getCardData();
        // Without card data the receipt shrinks to date, blank, SALE, optional status, blank and
        // the Ref line.
        if (cardData != null) {
            addCvm(root, cardData.getCvm(), paymentState, labels, textPaint);
            // Both checks are needed because the metadata and its brand may each be null; in
            // either case the brand row is skipped.
            if (cardMetaData != null && cardMetaData.getBrand() != null) {
                addCenterAlignedRow(root, cardMetaData.getBrand().getName(), textPaint);
            }
            addEmptyRow(root, textPaint);

            addRightAlignedRow(root, paymentData.getCurrency().getCurrencyCode(), textPaint);
            addJustifiedRow(root, labels.get(LABEL_PRICE_TOTAL),
                    formatPaymentAmount(paymentData.getAmount(), printLocale), textPaint);
            addEmptyRow(root, textPaint);
            addEmptyRow(root, textPaint);

            addCardData(root, paymentData, cardData, cardMetaData, labels, printLocale, textPaint);
        }
        addEmptyRow(root, textPaint);

        addJustifiedRow(root, labels.get(LABEL_PAYMENT_EXTERNAL_ID), paymentData.getExternalId(), textPaint);

        return root;
    }
}
