/*
 * Immutable holder of card details taken from a backend payment: visible PAN part, PAN sequence,
 * entry mode, brand id, CVM, AID and IIN. Any of these may be null.
 */
package de.talnetec.payment;

class CardData {
    /**
     * BackendUpdateTransaction fills this from the "account" value after passing it through
     * Utils.leaveDigitsOnly.
     */
    private final String panVisiblePart;
    private final String panSequence;
    private final PosEntryMode posEntryMode;
    private final String cardBrandId;
    /**
     * When parsed from the backend method string, this is only PIN, SIGNATURE or null.
     */
    private final Cvm cvm;
    private final String aid;
    private final String iin;

    public CardData(
            String panVisiblePart,
            String panSequence,
            PosEntryMode posEntryMode,
            String cardBrandId,
            Cvm cvm,
            String aid,
            String iin
    ) {
        this.panVisiblePart = panVisiblePart;
        this.panSequence = panSequence;
        this.posEntryMode = posEntryMode;
        this.cardBrandId = cardBrandId;
        this.cvm = cvm;
        this.aid = aid;
        this.iin = iin;
    }

    public String getPanVisiblePart() {
        return panVisiblePart;
    }

    public String getPanSequence() {
        return panSequence;
    }

    public PosEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getCardBrandId() {
        return cardBrandId;
    }

    public Cvm getCvm() {
        return cvm;
    }

    public String getAid() {
        return aid;
    }

    public String getIin() {
        return iin;
    }
}
