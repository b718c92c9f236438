/*
 * Holder that Gson fills from the JSON string given to Talnetec.startPayment.
 */
package it.solvatia.plugins.talnetec;

public class InputDataModel {
    protected int amount;
    protected String description;
    protected String email;
    protected String username;
    protected String password;
}
