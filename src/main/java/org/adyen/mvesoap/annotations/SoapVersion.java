package org.adyen.mvesoap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a SOAP model with the interface version in which it was added or removed.
 * A value of 0 means "not set".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SoapVersion {

    int addedInVersion() default 0;

    int removedInVersion() default 0;
}
