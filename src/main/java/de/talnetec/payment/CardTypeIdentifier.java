/*
 * Resolves CardMetaData from the leading digits of an IIN string, from an AID string, or from a
 * brand id. The constructor copies the given ranges and sorts them longest first, so each lookup,
 * which returns the first match in list order, picks the most specific range. Lookups return null
 * when nothing matches. Instances come from CardTypeCacheUpdater's downloaded or cached data, or
 * from the fixed tables of CardTypeDefaultIdentifier.
 */
package de.talnetec.payment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class CardTypeIdentifier {

    // longest AID prefixes first
    private static final Comparator<AidRange> AID_LENGTH_COMPARATOR =
            new Comparator<AidRange>() {
                @Override
                public int compare(AidRange left, AidRange right) {
                    // Both operands are string lengths, never negative, so the subtraction cannot
                    // overflow.
                    return right.getStart().length() - left.getStart().length();
                }
            };
    // longest IIN ranges first
    private static final Comparator<IinRange> IIN_LENGTH_COMPARATOR =
            new Comparator<IinRange>() {
                @Override
                public int compare(IinRange range1, IinRange range2) {
                    // Digit counts are small and non-negative, so the subtraction cannot overflow.
                    return range2.getRangeNumberLength() - range1.getRangeNumberLength();
                }
            };

    private List<IinRange> iinRanges;
    private List<AidRange> aidRanges;
    private Set<CardMetaData> cardMetaDatas;

    CardTypeIdentifier(Collection<IinRange> iinRanges, Collection<AidRange> aidRanges,
                       Collection<CardMetaData> cardMetaDatas) {

        // The copies leave the caller's collections untouched. Collections.sort is stable, so
        // ranges of equal length keep their given order, and that order decides overlaps.
        this.iinRanges = new ArrayList<>(iinRanges);
        Collections.sort(this.iinRanges, IIN_LENGTH_COMPARATOR);

        this.aidRanges = new ArrayList<>(aidRanges);
        Collections.sort(this.aidRanges, AID_LENGTH_COMPARATOR);

        // The HashSet drops entries that are equal under CardMetaData.equals, and its iteration
        // order is unspecified.
        this.cardMetaDatas = new HashSet<>(cardMetaDatas);
    }

    /**
     * Cuts the same iin to each range's digit count: "5105101234" becomes "510510" for 6-digit
     * ranges, then "510" and "51" for shorter ones. Inputs shorter than a range's digit count skip
     * that range. If any tested prefix is not an int, such as "4X", the whole lookup returns null
     * without trying the remaining ranges. iin must not be null.
     */
    public final CardMetaData getCardMetaDataFromIin(String iin) {
        try {
            for (IinRange range : iinRanges) {
                final int rangeNumberLength = range.getRangeNumberLength();
                if (iin.length() >= rangeNumberLength) {
                    final String testDigitString = iin.substring(0, range.getRangeNumberLength());
                    final int testDigit = Integer.parseInt(testDigitString);
                    if (testDigit >= range.getStart() && testDigit <= range.getEnd()) {
                        return range.getCardMetaData();
                    }
                }
            }
            return null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Matches the prefix case-insensitively in the English locale, longest prefix first; aid must
     * not be null.
     */
    public final CardMetaData getCardMetaDataFromAid(String aid) {
        for (AidRange range : aidRanges) {
            final String uppercaseRange = range.getStart().toUpperCase(Locale.ENGLISH);
            if (aid.toUpperCase(Locale.ENGLISH).startsWith(uppercaseRange)) {
                return range.getCardMetaData();
            }
        }
        return null;
    }

    /**
     * A linear scan of the set; if two entries shared a brand id, which one comes back depends on
     * hash order.
     */
    public final CardMetaData findMetaDataWithBrandId(String brandId) {
        for (CardMetaData cardMetaData : cardMetaDatas) {
            if (cardMetaData.getBrand().getId().equals(brandId)) {
                return cardMetaData;
            }
        }
        return null;
    }

    public static final class IinRange {
        private final CardMetaData cardMetaData;
        private final int start;
        private final int end;
        private final int rangeNumberLength;

        /**
         * Rejects a start or end whose decimal digit count differs from rangeNumberLength: 35 with
         * length 3 throws, while 352800 with length 6 passes. Lookups depend on this, since they
         * compare a prefix of exactly that many digits.
         */
        public IinRange(CardMetaData cardMetaData, int start, int end, int rangeNumberLength) {
            if (String.valueOf(end).length() != rangeNumberLength) {
                throw new IllegalArgumentException(
                        "Range number length is not equal to end range: end = " + end);
            }
            if (String.valueOf(start).length() != rangeNumberLength) {
                throw new IllegalArgumentException(
                        "Range number length is not equal to start range: start = " + start);
            }
            this.cardMetaData = cardMetaData;
            this.start = start;
            this.end = end;
            this.rangeNumberLength = rangeNumberLength;
        }

        public CardMetaData getCardMetaData() {
            return cardMetaData;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getRangeNumberLength() {
            return rangeNumberLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IinRange iinRange = (IinRange) o;

            if (end != iinRange.end) return false;
            if (rangeNumberLength != iinRange.rangeNumberLength) return false;
            if (start != iinRange.start) return false;
            // cardMetaData must be non-null, here and in hashCode.
            if (!cardMetaData.equals(iinRange.cardMetaData)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = cardMetaData.hashCode();
            result = 31 * result + start;
            result = 31 * result + end;
            result = 31 * result + rangeNumberLength;
            return result;
        }
    }

    public static final class AidRange {

        private final CardMetaData cardMetaData;
        private final String start;

        /**
         * start must not be null, since the comparator, getCardMetaDataFromAid, equals and
         * hashCode all dereference it.
         */
        public AidRange(CardMetaData cardMetaData, String start) {
            this.cardMetaData = cardMetaData;
            this.start = start;
        }

        public CardMetaData getCardMetaData() {
            return cardMetaData;
        }

        public String getStart() {
            return start;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AidRange aidRange = (AidRange) o;

            if (!cardMetaData.equals(aidRange.cardMetaData)) return false;
            if (!start.equals(aidRange.start)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = cardMetaData.hashCode();
            result = 31 * result + start.hashCode();
            return result;
        }
    }
}
