/*
 * Sets the logging level first, then hands this activity to BrinetraGCMHelper, which checks Play
 * services and registers for GCM messages at launch.
 */
package com.brinetra.unity;

import android.app.Activity;
import android.os.Bundle;

import com.brinetra.unity.gcm.BrinetraGCMHelper;

/**
 * The game's launcher activity: sets the log level and starts GCM registration.
 */
public class BrinetraUnityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.init(this);
        BrinetraGCMHelper.init(this);
    }
}
