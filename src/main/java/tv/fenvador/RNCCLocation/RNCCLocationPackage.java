/*
 * Gives React Native one native module, built on the context passed in, and no JavaScript modules
 * or view managers.
 */
package tv.fenvador.RNCCLocation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNCCLocationModule with a React Native app: add it to the app's packages.
 */
public class RNCCLocationPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // Each call makes a new module, so each module holds the context of the call that asked
        // for it.
        return Collections.<NativeModule>singletonList(new RNCCLocationModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
