/*
 * Receives the GCM broadcast and hands it, retargeted to the intent service, to
 * startWakefulService, which holds a wake lock until the service releases it.
 */
package com.brinetra.unity.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition. The {@code IntentService} calls
 * {@code BrinetraGCMReceiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class BrinetraGCMReceiver extends WakefulBroadcastReceiver 
{

	/**
	 * setComponent rewrites the incoming intent so it explicitly names the service in this
	 * package; the same intent must reach completeWakefulIntent for the lock to be freed.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Explicitly specify that BrinetraGCMIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				BrinetraGCMIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports the ordered broadcast as handled successfully.
		setResultCode(Activity.RESULT_OK);
	}

}
