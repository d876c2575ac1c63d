/*
 * Keeps the server url and key in shared preferences, then starts CoLocatorService and binds to
 * it, holding the bound service once the connection arrives. init creates the one static instance
 * and destroy clears it. requestBtPermissionIfRequired asks the user once and passes the answer to
 * the service if it is bound by then.
 */
package net.pelvevik.androidcolocator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import net.pelvevik.androidcolocator.service.CoLocatorService;
import net.pelvevik.androidcolocator.service.ServiceBinder;

/**
 * The library's front: stores the server's url and key, starts CoLocatorService and binds to it.
 */
public final class CoLocator {
    /**
     * BluetoothMessageSink reads the url and key from a preferences file of the same name.
     */
    private static final String SHARED_PREFS_NAME = "CoLo.prefs";
    private static final String BT_PERMISSION = "colocator_bt_permission";

    private static CoLocator instance;

    private final Application application;
    private final Intent serviceIntent;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected, so every use
     * has to check it.
     */
    private CoLocatorService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast requires the service's binder to be a ServiceBinder.
            service = ((ServiceBinder) binder).service;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            service = null;
        }
    };

    private CoLocator(final Application application) {
        this.application = application;
        serviceIntent = new Intent(application, CoLocatorService.class);
    }

    public static void init(final Application application, final String url, final String key) {
        // apply writes to disk in the background, but reads through the same SharedPreferences in
        // this process see the values at once.
        prefs(application).edit()
                .putString("colocator_url", url)
                .putString("colocator_key", key)
                .apply();

        instance = new CoLocator(application);
        // The service is started as well as bound, so it keeps running after unbinding until
        // destroy stops it.
        application.startService(instance.serviceIntent);
        application.bindService(instance.serviceIntent, instance.connection, Context.BIND_AUTO_CREATE);
    }

    public static CoLocator instance() {
        return instance;
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks the user once whether the app may use Bluetooth, and applies the answer.
     */
    public void requestBtPermissionIfRequired(final Activity activity) {
        // Any stored answer, allow or deny, stops the question from being asked again.
        if (prefs(application).contains(BT_PERMISSION)) {
            return;
        }

        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                boolean allowed = which == DialogInterface.BUTTON_POSITIVE;
                // The answer is stored as the string "true" or "false".
                prefs(application).edit().putString(BT_PERMISSION, String.valueOf(allowed)).apply();
                // If the answer comes before binding completes, only the stored answer is kept.
                if (service != null) {
                    service.setBluetoothEnabled(allowed);
                }
            }
        };

        new AlertDialog.Builder(activity)
                .setMessage("May this app use Bluetooth to find the devices near you?")
                .setPositiveButton("Allow", answer)
                .setNegativeButton("Deny", answer)
                .show();
    }

    public void destroy() {
        // Unbinds before stopping; a service that is both started and bound ends only when both
        // are undone.
        application.unbindService(connection);
        application.stopService(serviceIntent);
        instance = null;
    }
}
