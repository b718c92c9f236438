/*
 * Groups receipt lines into header, content and footer lists and renders them as text for
 * debugging. The setters store the given list references, so later changes to a caller's list show
 * up here.
 */
package com.adyen.services.posregister;

import java.util.List;

public class Receipt {

	public Receipt() {
		super();
	}

	private List<ReceiptLine> header;
	private List<ReceiptLine> content;
	private List<ReceiptLine> footer;

	/**
	 * @return the header
	 */
	public List<ReceiptLine> getHeader() {
		return header;
	}

	/**
	 * @param header
	 *            the header to set
	 */
	public void setHeader(final List<ReceiptLine> header) {
		this.header = header;
	}

	/**
	 * @return the content
	 */
	public List<ReceiptLine> getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(final List<ReceiptLine> content) {
		this.content = content;
	}

	/**
	 * @return the footer
	 */
	public List<ReceiptLine> getFooter() {
		return footer;
	}

	/**
	 * @param footer
	 *            the footer to set
	 */
	public void setFooter(final List<ReceiptLine> footer) {
		this.footer = footer;
	}

	/**
	 * Each section prints its heading, then each line's ReceiptLine.debug text in list order, not
	 * sorted by position. A null list prints a "no ... available" notice instead, while an empty
	 * list prints only the heading.
	 */
	public String debug() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\nReceipt\n");
		sb.append("header\n");
		if (this.header != null) {
			for (final ReceiptLine rl : this.header) {
				sb.append(rl.debug());
			}
		} else {
			sb.append("no header available\n");
		}
		sb.append("content\n");
		if (this.content != null) {
			for (final ReceiptLine rl : this.content) {
				sb.append(rl.debug());
			}
		} else {
			sb.append("no content available\n");
		}
		sb.append("footer\n");
		if (this.footer != null) {
			for (final ReceiptLine rl : this.footer) {
				sb.append(rl.debug());
			}
		} else {
			sb.append("no footer available\n");
		}
		return sb.toString();
	}
}
