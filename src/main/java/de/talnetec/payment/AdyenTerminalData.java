/*
 * Immutable value object describing one payment terminal by identifier, display name, terminal
 * software version and operating-system version, with equality and hashing over all four fields.
 */
package de.talnetec.payment;

@SuppressWarnings({"ClassWithoutLogger"})
class AdyenTerminalData {

    private final String id;
    private final String friendlyName;
    private final String terminalVersion;
    private final String osVersion;

    AdyenTerminalData(final String id,
                      final String friendlyName,
                      final String terminalVersion,
                      final String osVersion) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.terminalVersion = terminalVersion;
        this.osVersion = osVersion;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getTerminalVersion() {
        return terminalVersion;
    }

    public String getTerminalOsVersion() {
        return osVersion;
    }

    // Identifier and display name are compared directly and must be non-null on this object, or a
    // NullPointerException follows. Both version fields may be null, and two nulls count as equal.
    @Override
    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement", "OverlyComplexMethod"})
	public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AdyenTerminalData that = (AdyenTerminalData) o;

        if (!friendlyName.equals(that.friendlyName)) return false;
        if (!id.equals(that.id)) return false;
        if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null) {
            return false;
        }
        if (terminalVersion != null ? !terminalVersion.equals(that.terminalVersion) : that.terminalVersion != null) {
            return false;
        }

        return true;
    }

    // Combines the four fields with the usual multiply-by-31 scheme, with null versions
    // contributing 0, so equal objects always hash alike. A null id or display name throws a
    // NullPointerException here too.
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + friendlyName.hashCode();
        result = 31 * result + (terminalVersion != null ? terminalVersion.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        return result;
    }
}
