package com.adyen.services.posregistersync;

/**
 * A configuration version already held, so the PSP sends only newer ones.
 */
public class ExistingGenericConfigItem {

    private String brandModel;

    private String version;

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
