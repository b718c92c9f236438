package de.talnetec.payment;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Configuration for generating the receipt using {@link ReceiptGenerator}.
 */
public final class ReceiptConfig {
  /**
   * Immutable once built. Values are stored exactly as given and are not range-checked, so a zero
   * or negative size reaches the receipt drawing unchanged. Create instances through Builder so
   * the optional values get their defaults.
   */
  private final int imageWidth;
  private final int textSize;
  private final int lineSpacing;
  private final int padding;
  private final int textColor;
  private final Typeface typeface;

  /**
   * @param imageWidth  width in pixels of the receipt image that will be generated
   * @param textSize    the size of the text, in pixels, that will be drawn into receipt's image
   * @param lineSpacing the space, in pixels, that will be put between the lines of the text
   * @param padding     the space, in pixels, that will be left from the top, right, bottom, and
   *                    left sides of the image.
   * @param textColor   the color of the text that will be drawn on the receipt
   * @param typeface    the typeface of the text that will be drawn on the receipt
   */
  public ReceiptConfig(int imageWidth, int textSize, int lineSpacing, int padding, int textColor,
                       Typeface typeface) {
    this.imageWidth = imageWidth;
    this.textSize = textSize;
    this.lineSpacing = lineSpacing;
    this.padding = padding;
    this.textColor = textColor;
    this.typeface = typeface;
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

  /**
   * Builder class which should be used to create {@link ReceiptConfig} objects.
   */
  public final static class Builder {
    /**
     * These defaults apply to any value whose setter is never called: black text, 10 px between
     * lines, 20 px on every side and the platform default typeface.
     */
    public static final int DEFAULT_COLOR = Color.BLACK;
    public static final int DEFAULT_LINE_SPACING = 10;
    public static final int DEFAULT_PADDING = 20;
    public static final Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    private int imageWidth;
    private int textSize;
    private int lineSpacing = DEFAULT_LINE_SPACING;
    private int padding = DEFAULT_PADDING;
    private int textColor = DEFAULT_COLOR;
    private Typeface typeface = DEFAULT_TYPEFACE;

    /**
     * @param imageWidth width in pixels of the receipt image that will be generated
     * @param textSize   the size of the text, in pixels, that will be drawn into receipt's image
     */
    public Builder(int imageWidth, int textSize) {
      // Width and text size have no defaults, so they are the only required arguments.
      this.imageWidth = imageWidth;
      this.textSize = textSize;
    }

    /**
     * Sets the the space, in pixels, that will be left from the top, right, bottom, and
     * left sides of the image.
     */
    public Builder setPadding(int padding) {
      // Each setter returns this, so calls can be chained before build().
      this.padding = padding;
      return this;
    }

    /**
     * Sets the text color by using an ARGB integer value.
     */
    public Builder setTextColor(int textColor) {
      this.textColor = textColor;
      return this;
    }

    /**
     * Sets the space which will be left between the lines of the text, in pixels.
     */
    public Builder setLineSpacing(int lineSpacing) {
      this.lineSpacing = lineSpacing;
      return this;
    }

    /**
     * Sets the typeface of the text.
     */
    public Builder setTypeface(Typeface typeface) {
      this.typeface = typeface;
      return this;
    }

    /**
     * Builds ReceiptConfig object with the specified parameters.
     */
    public ReceiptConfig build() {
      // Every call makes a new config from the builder's current values. Setters called afterwards
      // do not change configs that were already built.
      return new ReceiptConfig(imageWidth, textSize, lineSpacing, padding, textColor, typeface);
    }
  }
}
