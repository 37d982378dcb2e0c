package com.pritavo.function;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class ServiceOne extends Service{

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Notification notification = new Notification();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        ServiceOne.this.startForeground(300, notification);
    }
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) manager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        Log.d("simalaiservice","nosame: ");
        return false;
    }
    Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                Log.d("simalaiservice"," Thread1");
                if (!isServiceRunning(ServiceOne.this, "com.pritavo.function.ServiceTwo")) {
                    Intent myIntent = new Intent(ServiceOne.this, ServiceTwo.class);
                    startService(myIntent);
                    Log.d("simalaiservice","Start ServiceTwo");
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

        Log.d("simalaiservice","MsfService-onStartCommand: ");
        worker.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("simalaiservice","onDestroy: ");
    }

}
