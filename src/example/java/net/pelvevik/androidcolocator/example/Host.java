package net.pelvevik.androidcolocator.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.Callable;

import net.pelvevik.androidcolocator.service.CoLocatorService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import tv.fenvador.RNCCLocation.RNCCLocationModule;
import tv.fenvador.RNCCLocation.RNCCLocationPackage;

/**
 * The parts that the hosts play under Robolectric: Android and React Native.
 */
public final class Host {
    private static ServiceController<CoLocatorService> service;

    private Host() {
    }

    /**
     * Android: a granted location permission, a Bluetooth LE adapter that is on, the service ready
     * to be bound, and a resumed activity.
     */
    public static Activity android() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CoLocatorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoLocatorService.class), service.get().onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:C0:10:CA");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** React Native: a context resumed with the activity, and the module from the app's package. */
    public static RNCCLocationModule reactNative(final Activity activity) {
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onResume(activity);
        return (RNCCLocationModule) new RNCCLocationPackage().createNativeModules(context).get(0);
    }

    /** Android: starts the service that was asked for; its binding reaches the client on the main looper. */
    public static ServiceController<CoLocatorService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return service.withIntent(intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(final Callable<Boolean> condition) throws Exception {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.call(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
