/*
 * Describes one receipt line: its position, format, name, abbreviation, value and mustPrint flag.
 * Identity rests on position alone, because equals, hashCode and compareTo all read only that int.
 * Lines therefore sort by position, and two lines at the same position count as the same line
 * whatever their text.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;
import org.adyen.mvesoap.annotations.SoapVersion;

public class ReceiptLine implements Comparable<ReceiptLine> {

	public ReceiptLine() {
		super();
	}

	private int position;

	/**
	 * ImageJPEG, ImagePNG and ImageSVG are each annotated as added in version 10 with ImageBMP as
	 * their beforeAdded value; Normal, Emphasis, SignatureArea and ImageBMP carry no such entry.
	 */
	@SoapEnumVersions(values = {@SoapEnumVersion(
	    addedInVersion = 10, beforeAdded = "ImageBMP", in = "ImageJPEG"),
	    @SoapEnumVersion(addedInVersion = 10, beforeAdded = "ImageBMP", in = "ImagePNG"),
	    @SoapEnumVersion(addedInVersion = 10, beforeAdded = "ImageBMP", in = "ImageSVG")})
	public enum Format {
		Normal,
		Emphasis,
		SignatureArea, ImageBMP, ImageJPEG, ImagePNG, ImageSVG;
	}

	private Format format;
	private String name;
	private String abbreviation;
	private String value;
	/**
	 * Annotated as added in version 5. As a primitive it is false until set.
	 */
	@SoapVersion(addedInVersion = 5)
	private boolean mustPrint;

	public int getPosition() {
		return this.position;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(final int position) {
		this.position = position;
	}

	/**
	 * @return the format
	 */
	public Format getFormat() {
		return this.format;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(final Format format) {
		this.format = format;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the abbreviation
	 */
	public String getAbbreviation() {
		return this.abbreviation;
	}

	/**
	 * @param abbreviation
	 *            the abbreviation to set
	 */
	public void setAbbreviation(final String abbreviation) {
		this.abbreviation = abbreviation;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(final String value) {
		this.value = value;
	}

	public boolean getMustPrint() {
		return mustPrint;
	}

	public void setMustPrint(final boolean mustPrint) {
		this.mustPrint = mustPrint;
	}

	public String debug() {

		final String s = "\tabbreviation: " + this.abbreviation + "\n";
		final String s1 = "\tposition    : " + this.position + "\n";
		final String s2 = "\tname        : " + this.name + "\n";
		final String s3 = "\tvalue       : " + this.value + "\n";
		final String s4 = "\tformat      : " + this.format + "\n";
		final String s5 = "\tmust print  : " + this.mustPrint + "\n";

		return "Receipt Line\n" + s + s1 + s2 + s3 + s4 + s5;
	}

	/**
	 * Using getClass rather than instanceof keeps a subclass instance from being equal to a
	 * ReceiptLine. Two lines at position 2 with different names are equal, so a HashSet keeps only
	 * the first one added.
	 */
	@Override
	public boolean equals(final Object obj) {
		final boolean retval;

		if (obj == this) {
			retval = true;
		} else if (obj == null || obj.getClass() != this.getClass()) {
			retval = false;
		} else {
			final ReceiptLine rl = (ReceiptLine) obj;
			final Integer p1 = this.getPosition();
			final Integer p2 = rl.getPosition();
			retval = p1.equals(p2);
		}

		return retval;
	}

	@Override
	public int hashCode() {
		return this.position;
	}

    /**
     * Orders ascending by position through Integer.compareTo: position 3 against 7 gives a
     * negative number, and equal positions give 0. A null argument throws NullPointerException
     * when getPosition is called on it.
     */
    @Override
    public int compareTo(ReceiptLine o) {
        final Integer p1 = this.getPosition();
        final Integer p2 = o.getPosition();
        return p1.compareTo(p2);
    }
}
