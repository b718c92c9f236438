package org.adyen.mvesoap.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Enum constant {@code in} exists from SOAP version {@code addedInVersion}; older versions get
 * the constant named {@code beforeAdded} instead. Only used inside {@link SoapEnumVersions}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface SoapEnumVersion {

    int addedInVersion();

    String beforeAdded();

    String in();
}
