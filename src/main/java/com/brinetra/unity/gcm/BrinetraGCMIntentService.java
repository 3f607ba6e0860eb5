/*
 * Handles intents from the wakeful receiver one at a time on the IntentService worker thread. GCM
 * messages are sorted by their "cmd" extra: "open" posts a notification and "alive" reports all
 * extras to a URL carried in the message. A tap on that notification sends the service its own
 * "PlayGame" intent, which launches the Unity activity. Every path ends by handing the intent back
 * to the receiver to release its wake lock.
 */
package com.brinetra.unity.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brinetra.unity.HttpUtils;
import com.brinetra.unity.LogUtils;
import com.brinetra.unity.BrinetraUnityActivity;
import com.brinetra.unity.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code BrinetraGCMReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class BrinetraGCMIntentService extends IntentService 
{
	NotificationCompat.Builder builder;
	/**
	 * Serves as both the notification id and the PendingIntent request code, so each new "open"
	 * message replaces the previous notification and its pending intent.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	
	private static final String TAG = BrinetraGCMIntentService.class.getSimpleName();
	private static final String KEY_CMD = "cmd";
	private static final String CMD_ALIVE = "alive";
	private static final String CMD_OPEN = "open"; 
	private static final String KEY_TITLE = "title";
	private static final String KEY_SUBTITLE = "subtitle";
	private static final String KEY_REPORT_URL = "reporturl";
	private static final String KEY_MSG_ID = "msgid";
	/**
	 * Action set on the intent the notification sends back to this service, which separates taps
	 * from GCM broadcasts.
	 */
	private static final String ACTION_PLAY = "PlayGame";
	
	public BrinetraGCMIntentService() {
		super("MoaibotGCMIntentService");
	}
	
	@Override
	public void onCreate()
	{
		// Logging is set up before any intent is handled.
		LogUtils.init(this.getApplicationContext());
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String action = intent.getAction();
		LogUtils.d(TAG, "Action: " + action);
		// Tap intents arrive through PendingIntent.getService rather than the receiver, so no wake
		// lock was taken for them and completeWakefulIntent has nothing to release.
		if(ACTION_PLAY.equals(action))
		{
			openApp(intent);
		} else {
			receiveGcmMsg(intent);
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		BrinetraGCMReceiver.completeWakefulIntent(intent);
	}

	private void receiveGcmMsg(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras.isEmpty())
		{
			LogUtils.d(TAG, "Receive GCM Message but Extra is empty");
		} else {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// Only MESSAGE_TYPE_MESSAGE is acted on; other types such as send errors or deleted
			// notices are just logged by type.
			String messageType = gcm.getMessageType(intent);
			LogUtils.d(TAG, "GCM Message Type: " + messageType);
			if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				// E.g. extras {cmd=open, title, subtitle} lead to a notification, while
				// {cmd=alive, msgid, reporturl} lead to a report post.
				String cmd = extras.getString(KEY_CMD);
				if(CMD_OPEN.equals(cmd))
				{
					onReceivePlay(getApplicationContext(), intent);
				} else if(CMD_ALIVE.equals(cmd))
				{
					onAlive(getApplicationContext(), intent);
				} else 
				{
					// Unknown command: log all the extras
					for(String key : extras.keySet())
					{
						// Each extra of an unrecognised command is logged to help diagnose the
						// message.
						String value = extras.getString(key);
						LogUtils.d(TAG, "Extras: %s, %s", key, value);
					}
					LogUtils.d(TAG, "Unknown Command: %s", cmd);
				}
			} 
		}
	}
	
	/**
	 * Posts every non-null extra, including cmd, msgid and reporturl themselves, as form fields
	 * with the device ID in an x-device-id header; e.g. {cmd=alive, msgid=7, reporturl=U} posts
	 * cmd, msgid and reporturl to U.
	 */
	private void onAlive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String message_id = bundle.getString(KEY_MSG_ID);
		String report_url = bundle.getString(KEY_REPORT_URL);
		List<Header> extraHeaders = new ArrayList<Header>();
		extraHeaders.add(new BasicHeader("x-device-id", SysUtils.getDeviceID(context)));
		List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
		Set<String> keySet = bundle.keySet();
		for(String ki : keySet)
		{
			Object vo = intent.getExtras().get(ki);
			if(vo != null)
			{
				// toString lets non-string extras be sent as well.
				rawParams.add(new BasicNameValuePair(ki, vo.toString()));
			}
		}
		try {
			HttpUtils.doRawPost(report_url, extraHeaders, rawParams);
		} catch (Exception e) {
			// A failed report is logged and never retried.
			LogUtils.e(TAG, "", e);
		}
		
	}
	
	private void onReceivePlay(Context context, Intent intent)
	{
		Bundle bundle =intent.getExtras();
		String title = bundle.getString(KEY_TITLE);
		String subTitle = bundle.getString(KEY_SUBTITLE);
		LogUtils.d(TAG, "GCM Message Title: " + title + ", SubTitle: " + subTitle);
		
		// Tapping sends this intent back to this service rather than opening the activity
		// directly; openApp then starts the activity.
		Intent playIntent = new Intent(context, BrinetraGCMIntentService.class);
		playIntent.putExtra(KEY_TITLE, title);
		playIntent.setAction(ACTION_PLAY);
		
		String packageName = getPackageName();
		// Looks up a drawable named "icon" at runtime; getIdentifier returns 0 if there is no such
		// resource.
		int iconId = getResources().getIdentifier("icon", "drawable", packageName);
		
		// FLAG_UPDATE_CURRENT puts the latest title into an existing pending intent with the same
		// request code.
		PendingIntent contentIntent = PendingIntent.getService(
				context, NOTIFICATION_ID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(iconId)
				.setContentTitle(title)
				.setContentIntent(contentIntent);
		
		if(!TextUtils.isEmpty(subTitle))
		{
			notificationBuilder.setContentText(subTitle);
		}
		
		// The notification stays in the shade after it is tapped.
		notificationBuilder.setAutoCancel(false);
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = notificationBuilder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private void openApp(Intent intent)
	{
		Intent dialogIntent = new Intent(getApplicationContext(), BrinetraUnityActivity.class);
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(dialogIntent);
		String title = intent.getStringExtra(KEY_TITLE);
		LogUtils.d(TAG, "Open App: " + title);
	}
	
}
