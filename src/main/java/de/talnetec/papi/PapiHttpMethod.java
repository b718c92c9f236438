/*
 * HTTP verbs a request candidate may use; the adapter sends their names.
 */
package de.talnetec.papi;

public enum PapiHttpMethod {
  GET, POST, PUT, DELETE
}
