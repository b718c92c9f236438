package com.adyen.services.posregistration;

/**
 * A registration request made by an app, identified by its app id.
 */
public interface RegisterRequest {

    String getAppId();
}
