package net.belbefen.free.ui.vpn;

import android.app.Application;

import net.belbefen.free.util.AppOpenManager;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // registers itself for the activity callbacks and the process start
        new AppOpenManager(this);
    }
}
