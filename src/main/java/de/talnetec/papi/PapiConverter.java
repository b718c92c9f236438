/*
 * Converts typed response bodies into objects, and objects into request bodies.
 */
package de.talnetec.papi;

import java.lang.reflect.Type;

public interface PapiConverter {
  Object fromInput(PapiTypedInput input, Type type) throws PapiConversionException;
  PapiTypedOutput toOutput(Object object);
}
