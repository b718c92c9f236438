/*
 * Built-in card tables, used when CardTypeCacheUpdater gets no usable data from the server or the
 * cache file. Eleven CardMetaData constants are shared by the IIN ranges, the AID prefixes and the
 * metadata collection. The static generators pass all three lists to the CardTypeIdentifier
 * constructor, which copies and sorts them.
 */
package de.talnetec.payment;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class CardTypeDefaultIdentifier extends CardTypeIdentifier {

    /**
     * The third and fourth arguments are the minimum and maximum PAN length, in the positions
     * CardTypeCacheUpdater fills from pan_length_min and pan_length_max; this entry sets both to
     * 0.
     */
    private static final CardMetaData CARD_GIRO =
            new CardMetaData(new CardBrand("girocard", "girocard"), CardType.DEBIT, 0, 0);
    /**
     * Appears only among the AID prefixes, so an IIN lookup never returns it.
     */
    private static final CardMetaData CARD_VISA_ELECTRON = new CardMetaData(
            new CardBrand("visa_electron", "Visa Electron"),
            CardType.DEBIT, 16, 19);
    private static final CardMetaData CARD_VISA_VPAY = new CardMetaData(
            new CardBrand("visa_vpay", "V PAY"),
            CardType.DEBIT, 16, 19);
    private static final CardMetaData CARD_VISA =
            new CardMetaData(new CardBrand("visa_visa", "Visa"),
                    CardType.CREDIT, 16, 19);
    private static final CardMetaData CARD_MASTER_MAESTRO = new CardMetaData(
            new CardBrand("mastercard_maestro", "Maestro"), CardType.DEBIT, 12, 19);
    private static final CardMetaData CARD_MASTER_DEBIT = new CardMetaData(
            new CardBrand("mastercard_debit", "Debit MasterCard"),
            CardType.DEBIT, 16, 16);
    private static final CardMetaData CARD_MASTER = new CardMetaData(
            new CardBrand("mastercard_mastercard", "MasterCard"),
            CardType.CREDIT, 16, 16);
    private static final CardMetaData CARD_JCB =
            new CardMetaData(new CardBrand("jcb", "JCB"), CardType.CREDIT, 16, 16);
    private static final CardMetaData CARD_DISCOVER =
            new CardMetaData(new CardBrand("discover", "Discover"), CardType.CREDIT, 16, 16);
    private static final CardMetaData CARD_DINERS =
            new CardMetaData(new CardBrand("diners", "Diners"), CardType.CREDIT, 14, 14);
    private static final CardMetaData CARD_AMEX =
            new CardMetaData(new CardBrand("american_express", "American Express"),
                    CardType.CREDIT, 15, 15);

    /**
     * The generators are static because they run inside the super(...) call, before the instance
     * exists; class initialisation has already set the constants they read.
     */
    public CardTypeDefaultIdentifier() {
        super(generateIinRanges(), generateAidRanges(), generateCardMetaDataCollection());
    }

    private static Collection<CardTypeIdentifier.IinRange> generateIinRanges() {
        // Written order matters only among ranges of equal digit count, because the base class
        // sorts longest first with a stable sort. So "510510..." matches the 6-digit CARD_MASTER
        // entry, "4821..." hits the 3-digit 482 before the 1-digit 4, and "5012..." falls through
        // to the 2-digit 50 range. Each start and end must have exactly the digit count given
        // last, or IinRange throws when this class is constructed.
        final List<IinRange> iinRanges = Arrays.asList(
                new IinRange(CARD_GIRO, 672, 672, 3),
                new IinRange(CARD_VISA_VPAY, 482, 482, 3),
                new IinRange(CARD_VISA, 4, 4, 1),
                new IinRange(CARD_MASTER_MAESTRO, 50, 50, 2),
                new IinRange(CARD_MASTER_MAESTRO, 56, 69, 2),
                new IinRange(CARD_MASTER_DEBIT, 557498, 557547, 6),
                new IinRange(CARD_MASTER_DEBIT, 557347, 557496, 6),
                new IinRange(CARD_MASTER_DEBIT, 537210, 537609, 6),
                new IinRange(CARD_MASTER_DEBIT, 535420, 535819, 6),
                new IinRange(CARD_MASTER_DEBIT, 535110, 535309, 6),
                new IinRange(CARD_MASTER_DEBIT, 517000, 517049, 6),
                new IinRange(CARD_MASTER_DEBIT, 516730, 516979, 6),
                new IinRange(CARD_MASTER, 51, 55, 2),
                new IinRange(CARD_MASTER, 510510, 510510, 6),
                new IinRange(CARD_JCB, 352800, 358999, 6),
                new IinRange(CARD_DISCOVER, 650000, 659999, 6),
                new IinRange(CARD_DISCOVER, 644000, 649999, 6),
                new IinRange(CARD_DISCOVER, 601186, 601199, 6),
                new IinRange(CARD_DISCOVER, 601177, 601179, 6),
                new IinRange(CARD_DISCOVER, 601174, 601174, 6),
                new IinRange(CARD_DISCOVER, 601120, 601149, 6),
                new IinRange(CARD_DISCOVER, 601100, 601109, 6),
                new IinRange(CARD_DINERS, 300, 305, 3),
                new IinRange(CARD_DINERS, 385, 385, 3),
                new IinRange(CARD_DINERS, 36, 36, 2),
                new IinRange(CARD_AMEX, 370000, 379999, 6),
                new IinRange(CARD_AMEX, 340000, 349999, 6)
        );
        return iinRanges;
    }

    private static Collection<CardTypeIdentifier.AidRange> generateAidRanges() {
        // Also reordered longest prefix first, so "A0000000032010..." resolves to
        // CARD_VISA_ELECTRON before the 10-character "A000000003" prefix can claim it for
        // CARD_VISA.
        final List<AidRange> aidRanges = Arrays.asList(
                new AidRange(CARD_GIRO, "A0000003591010028001"),
                new AidRange(CARD_GIRO, "A000000359"),
                new AidRange(CARD_VISA_ELECTRON, "A0000000032010"),
                new AidRange(CARD_VISA_VPAY, "A0000000032020"),
                new AidRange(CARD_VISA_VPAY, "A0000000031020"),
                new AidRange(CARD_VISA, "A0000000031010"),
                new AidRange(CARD_VISA, "A0000000038010"),
                new AidRange(CARD_VISA, "A000000003"),
                new AidRange(CARD_MASTER_MAESTRO, "A0000000043060"),
                new AidRange(CARD_MASTER_MAESTRO, "A0000000050002"),
                new AidRange(CARD_MASTER, "A0000000049999"),
                new AidRange(CARD_MASTER, "A0000000046000"),
                new AidRange(CARD_MASTER, "A0000000050001"),
                new AidRange(CARD_MASTER, "A000000004"),
                new AidRange(CARD_JCB, "A0000000651010"),
                new AidRange(CARD_JCB, "A000000065"),
                new AidRange(CARD_AMEX, "A00000002501"),
                new AidRange(CARD_AMEX, "A000000025")
        );
        return aidRanges;
    }

    private static Collection<CardMetaData> generateCardMetaDataCollection() {
        // Lists every constant, so findMetaDataWithBrandId can resolve each built-in brand id,
        // including the one reached only by AID.
        final List<CardMetaData> cardMetaDataList = Arrays.asList(
                CARD_AMEX, CARD_DINERS, CARD_DISCOVER, CARD_GIRO,
                CARD_JCB, CARD_VISA, CARD_VISA_VPAY, CARD_VISA_ELECTRON,
                CARD_MASTER, CARD_MASTER_DEBIT, CARD_MASTER_MAESTRO
        );
        return cardMetaDataList;
    }

}
