/*
 * Checked exception with no message; callers recognise it by its type only.
 */
package com.adyen.library.exceptions;

public class EagerConnectionMisuseException extends Exception {
}
