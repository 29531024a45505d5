/*
 * Stands in for the polling SDK (com.cvent.pollingsdk), the maker's own library that no package
 * registry serves. Only what the app calls is here. Without the polling server there are no
 * questions to show: the screen names the survey that was launched.
 */
package com.cvent.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cvent.pollingsdk.PollingSDK;

/**
 * Shows the survey launched last through {@link PollingSDK#launch}.
 */
public class PollingSDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Survey " + PollingSDK.getSurveyId() + "\ncontext " + PollingSDK.getSurveyContext()
                + "\n" + PollingSDK.getMetadata());
        setContentView(text);
    }
}
