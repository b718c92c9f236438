/*
 * Parses and compares the API version strings of payment devices. The String constructor matches
 * the whole trimmed string against one regular expression and fills psp, integrator and the three
 * numeric levels; getApiVersion writes them back out in the same shape. isHigher orders versions
 * by their levels alone, while equals also compares psp and integrator. brandModel and terminalId
 * are plain values that no comparison uses.
 */
package com.adyen.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of a payment device's API, written "[psp[-integrator]-]v&lt;level1&gt;_&lt;level2&gt;p&lt;level3&gt;",
 * e.g. "adyen-v1_30p2" is psp "adyen", levels 1, 30 and 2. A string that does not match leaves
 * all levels 0 and isVersionValid false.
 */
public class ApplicationVersionPaymentDevice {

    /**
     * Group 1 takes everything before the first hyphen. Group 2 is greedy, so with more hyphens it
     * takes the rest up to the last hyphen before 'v'; for example, "a-b-c-v2_0p1" gives psp "a"
     * and integrator "b-c", and "v1_30p2" alone gives a null psp.
     */
    private static final Pattern VERSION = Pattern.compile("(?:([^-]*)(?:-(.*))?-)?v(\\d+)_(\\d+)p(\\d+)");

    private int versionLevel1;
    private int versionLevel2;
    private int versionLevel3;
    private String psp;
    private String integrator;
    private String brandModel;
    private String terminalId;
    private boolean valid;

    public ApplicationVersionPaymentDevice() {
    }

    public ApplicationVersionPaymentDevice(String apiVersion) {
        // A null input leaves the object invalid instead of throwing. matches() requires the whole
        // trimmed string to fit the pattern.
        Matcher m = apiVersion == null ? null : VERSION.matcher(apiVersion.trim());
        if (m != null && m.matches()) {
            psp = m.group(1);
            integrator = m.group(2);
            // A level too large for an int makes parseInt throw NumberFormatException out of the
            // constructor.
            versionLevel1 = Integer.parseInt(m.group(3));
            versionLevel2 = Integer.parseInt(m.group(4));
            versionLevel3 = Integer.parseInt(m.group(5));
            valid = true;
        }
    }

    /**
     * The version string in the format the constructor reads.
     */
    public String getApiVersion() {
        StringBuilder sb = new StringBuilder();
        // integrator is written only when psp is set, so an integrator without a psp, which only
        // the setters can create, is dropped from the string.
        if (psp != null) {
            sb.append(psp).append('-');
            if (integrator != null) {
                sb.append(integrator).append('-');
            }
        }
        return sb.append('v').append(versionLevel1).append('_').append(versionLevel2)
                .append('p').append(versionLevel3).toString();
    }

    public boolean isVersionValid() {
        return valid;
    }

    /**
     * Compares the levels only, level 1 first.
     */
    public boolean isHigher(ApplicationVersionPaymentDevice other) {
        // For example, 1_30p2 against 1_4p9: level 1 ties, and 30 > 4, so the result is true.
        // Equal levels give false in both directions.
        if (versionLevel1 != other.versionLevel1) {
            return versionLevel1 > other.versionLevel1;
        }
        if (versionLevel2 != other.versionLevel2) {
            return versionLevel2 > other.versionLevel2;
        }
        return versionLevel3 > other.versionLevel3;
    }

    /**
     * Equal when the levels, psp and integrator are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and gives false.
        if (!(obj instanceof ApplicationVersionPaymentDevice)) {
            return false;
        }
        ApplicationVersionPaymentDevice other = (ApplicationVersionPaymentDevice) obj;
        return versionLevel1 == other.versionLevel1 && versionLevel2 == other.versionLevel2
                && versionLevel3 == other.versionLevel3
                && (psp == null ? other.psp == null : psp.equals(other.psp))
                && (integrator == null ? other.integrator == null : integrator.equals(other.integrator));
    }

    @Override
    public int hashCode() {
        // Equal objects have equal levels, psp and integrator, so they format to the same string
        // and therefore hash the same.
        return getApiVersion().hashCode();
    }

    public int getVersionLevel1() {
        return versionLevel1;
    }

    public void setVersionLevel1(int versionLevel1) {
        this.versionLevel1 = versionLevel1;
    }

    public int getVersionLevel2() {
        return versionLevel2;
    }

    public void setVersionLevel2(int versionLevel2) {
        this.versionLevel2 = versionLevel2;
    }

    public int getVersionLevel3() {
        return versionLevel3;
    }

    public void setVersionLevel3(int versionLevel3) {
        this.versionLevel3 = versionLevel3;
    }

    public String getPsp() {
        return psp;
    }

    public void setPsp(String psp) {
        this.psp = psp;
    }

    public String getIntegrator() {
        return integrator;
    }

    public void setIntegrator(String integrator) {
        this.integrator = integrator;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
