/*
 * Describes a card product by brand and by credit or debit type, together with the allowed PAN
 * length range.
 */
package de.talnetec.payment;

class CardMetaData {
    private final CardBrand brand;
    private final CardType type;
    private final int minPanLength;
    private final int maxPanLength;

    public CardMetaData(CardBrand brand, CardType type, int minPanLength, int maxPanLength) {
        this.brand = brand;
        this.type = type;
        this.minPanLength = minPanLength;
        this.maxPanLength = maxPanLength;
    }

    public CardBrand getBrand() {
        return brand;
    }

    public CardType getType() {
        return type;
    }

    public int getMinPanLength() {
        return minPanLength;
    }

    public int getMaxPanLength() {
        return maxPanLength;
    }

    /**
     * Only brand and type take part in equality and the hash, so two instances with different PAN
     * length limits are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardMetaData that = (CardMetaData) o;

        if (!brand.equals(that.brand)) return false;
        return type == that.type;

    }

    @Override
    public int hashCode() {
        int result = brand.hashCode();
        // Throws NullPointerException for a null type, while equals compares type with == and
        // accepts null.
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CardMetaData{" +
                "brand=" + brand +
                ", type=" + type +
                ", minPanLength=" + minPanLength +
                ", maxPanLength=" + maxPanLength +
                '}';
    }
}
