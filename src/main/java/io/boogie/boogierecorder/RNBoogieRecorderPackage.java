/*
 * Gives React Native one native module, RNBoogieRecorderModule, built on the given context, and no
 * view managers.
 */
package io.boogie.boogierecorder;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands RNBoogieRecorderModule to React Native; the module has no views.
 */
public class RNBoogieRecorderPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new module is made on each call, so each React context gets its own recorder holding
        // that context.
        modules.add(new RNBoogieRecorderModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
