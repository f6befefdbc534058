package com.elvalio.itelmobiledialer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Hosts the networking engine: creates the SIPProvider when the service starts and stops it with
 * the service. App code reaches the engine through provider.
 */
public class DialerService extends Service {

    /**
     * Set in onCreate and used by onDestroy, so it is null before the service is created.
     */
    public SIPProvider provider;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate rather than the constructor, since the provider reads preferences
        // through this service's Context.
        provider = new SIPProvider(this);
        provider.start();
    }

    @Override
    public void onDestroy() {
        provider.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses every bind; the service is only started.
        return null;
    }

    public String getUserName() {
        // Empty when unset; register() sends nothing while either credential is empty.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
    }

    public String getPassword() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
    }

    public void showMessage(String message) {
        // Posted to the main looper so engine threads can show a toast.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }
}
