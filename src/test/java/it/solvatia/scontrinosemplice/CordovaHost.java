package it.solvatia.scontrinosemplice;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


/**
 * The host's part under Robolectric: starts MainActivity and talks to Cordova's bridge as cordova.js does
 * (gap_init, exec, retrieveJsMessages), so plugin results come back encoded as JavaScript receives them.
 */
public class CordovaHost {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final CordovaBridge bridge;
    private final int secret;
    private int callbackId;

    public CordovaHost() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (CordovaWebView) ReflectionHelpers.getField(activity, "appView");
        bridge = (CordovaBridge) ReflectionHelpers.getField(webView.getEngine(), "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:0"));
    }

    /** cordova.exec(service, action, args): returns the callback id. */
    public String exec(String service, String action, String jsonArgs) throws Exception {
        String id = service + (++callbackId);
        pending.append(nullToEmpty(bridge.jsExec(secret, service, action, id, jsonArgs)));
        return id;
    }

    private final StringBuilder pending = new StringBuilder();

    /** The messages that reached JavaScript since the last call, as the bridge encodes them. */
    public String messages() throws Exception {
        ShadowLooper.idleMainLooper();
        pending.append(nullToEmpty(bridge.jsRetrieveJsMessages(secret, false)));
        String all = pending.toString();
        pending.setLength(0);
        return all;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
