/*
 * Activity whose whole content is a SignatureMainLayout built with this activity as its context.
 */
package it.solvatia.plugins.talnetec;

import android.app.Activity;
import android.os.Bundle;

public class SignatureActivity extends Activity {

    public static final String ACTION_CONFIRM = "action_confirm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SignatureMainLayout(this));

    }

}
