/*
 * React Native module exposing CoLocator to JavaScript: start reads url and key from an options
 * map, initialises CoLocator with the current activity's application, and keeps the shared
 * instance that the other two methods use. start must run before requestBtPermissionIfRequired or
 * stop, since both dereference that stored instance.
 */
package tv.fenvador.RNCCLocation;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import net.pelvevik.androidcolocator.CoLocator;

public class RNCCLocationModule extends ReactContextBaseJavaModule {

    // CONSTANTS ------------------------------------------------------------------------------------

    private static final String TAG = "RNCCLocation";

    private final ReactApplicationContext reactContext;

    private String url;
    private String key;
    private CoLocator sharedInstance;

    public RNCCLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through this name.
        return "RNCCLocation";
    }

    @ReactMethod
    public void start(ReadableMap options) {
        url = options.getString("url");
        key = options.getString("key");

        // getCurrentActivity returns null when no activity is attached, so start relies on a
        // visible activity.
        Activity activity = getCurrentActivity();

        CoLocator.init(activity.getApplication(), url, key);
        sharedInstance = CoLocator.instance();
    }

    @ReactMethod
    public void requestBtPermissionIfRequired() {
        Activity activity = getCurrentActivity();
        sharedInstance.requestBtPermissionIfRequired(activity);
    }

    @ReactMethod
    public void stop() {
        sharedInstance.destroy();
    }
}
