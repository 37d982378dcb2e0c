package com.pritavo.function;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class ServiceTwo extends Service {
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) manager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals(serviceName)) {
                return true;
            }
        }
        Log.d("simalaiservice","nosame: ");
        return false;
    }
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(0, new Notification.Builder(this).build());
    }
    Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                Log.d("simalaiservice"," Thread2");
                if (!isServiceRunning(ServiceTwo.this, "com.pritavo.function.ServiceOne")) {
                    Intent myIntent = new Intent(ServiceTwo.this, ServiceOne.class);
                    startService(myIntent);
                    Log.d("simalaiservice","Start MsfService");
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        worker.start();
        return START_REDELIVER_INTENT;
    }
}
