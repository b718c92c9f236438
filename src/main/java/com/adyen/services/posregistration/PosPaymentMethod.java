/*
 * Holds a point-of-sale payment method as a name plus an AID string. Equality and hashing both use
 * the two fields and accept nulls.
 */
package com.adyen.services.posregistration;

/**
 * Represent the pos payment method (AID, name)
 */
public class PosPaymentMethod {

    private String name;

    private String AID;

    public PosPaymentMethod() {}

    public PosPaymentMethod(String name, String AID) {
        this.name = name;
        this.AID = AID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual multiply-by-31 combination, and a null field adds 0; with both fields
        // null the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((AID == null) ? 0 : AID.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain PosPaymentMethod.
        if (getClass() != obj.getClass())
            return false;
        PosPaymentMethod other = (PosPaymentMethod) obj;
        if (AID == null) {
            if (other.AID != null)
                return false;
        } else if (!AID.equals(other.AID))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "PosPaymentMethod [name=" + name + ", AID=" + AID + "]";
    }

}
