/*
 * Immutable id-and-name pair for a card brand; equality and the hash both use id and name
 * together.
 */
package de.talnetec.payment;

class CardBrand {
    private final String id;
    private final String name;

    public CardBrand(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Both fields of this instance are dereferenced, so a null id or name throws
     * NullPointerException here and in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardBrand cardBrand = (CardBrand) o;

        if (!id.equals(cardBrand.id)) return false;
        return name.equals(cardBrand.name);

    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CardBrand{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
