/*
 * Background WorkManager job. If the VPN service is running, it finds the V2RayVpnService process,
 * kills it and broadcasts a connectionState event carrying the saved disconnect_arg. It then posts
 * a high-importance notification that reopens Starter. The title and text come from SavedConfig
 * language strings, which the constructor reads after building a SavedConfig.
 */
package net.belbefen.free.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.plus.vpn.free.R;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.service.V2RayVpnService;

import java.util.Iterator;

import net.belbefen.free.ui.vpn.Starter;

public class MyWorker extends Worker {

	private String title;
	private String text;

	public MyWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
		new SavedConfig(getApplicationContext());
		title = SavedConfig.getLang("text-21");
		text = SavedConfig.getLang("text-22");
	}

	@Override
	public ListenableWorker.Result doWork() {
		ActivityManager.RunningServiceInfo v2RayService = null;
		if (VpnStatusChecker.isVpnServiceRunning(getApplicationContext())) {
			// Integer.MAX_VALUE asks for every running service, so no limit can cut off the match.
			Iterator<ActivityManager.RunningServiceInfo> it = ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
			while (it.hasNext()) {
				ActivityManager.RunningServiceInfo serviceInfo = it.next();
				if (V2RayVpnService.class.getName().equals(serviceInfo.service.getClassName())) {
					v2RayService = serviceInfo;
					break;
				}
			}
			if (v2RayService != null) {
				// After the process is killed, the broadcast tells listeners the connection ended
				// and passes disconnect_arg, which is 0 when it was never stored.
				android.os.Process.killProcess(v2RayService.pid);
				Context appContext = getApplicationContext();
				int disconnectArg = appContext.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("disconnect_arg", 0);
				Intent stateIntent = new Intent("connectionState");
				stateIntent.putExtra("type", -150);
				stateIntent.putExtra("disconnect_arg", disconnectArg);
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(stateIntent);
			}
			V2RayServiceManager.INSTANCE.isRunnig(getApplicationContext());
		}
		Context context = getApplicationContext();
		// NEW_TASK with CLEAR_TASK opens Starter in a cleared task, and the extras carry
		// notf=open.
		Intent notificationIntent = new Intent(context, Starter.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("notf", "open");
		notificationIntent.putExtras(bundle);
		// Android S and later require a mutability flag, so MUTABLE is used there; older versions
		// use ONE_SHOT.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT, bundle);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "22223");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(this.title).setContentText(this.text);
		builder.setAutoCancel(true);
		builder.setSound(soundUri);
		builder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on; creating a channel with an existing id changes
		// nothing, so creating it on every run is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel("22223", "1111", NotificationManager.IMPORTANCE_HIGH));
		// The fixed id 0 makes each run replace the previous notification instead of adding a new
		// one.
		notificationManager.notify(0, builder.build());
		return ListenableWorker.Result.success();
	}
}
