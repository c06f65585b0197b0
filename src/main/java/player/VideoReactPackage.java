/*
 * Registers native modules with React Native. Each call to createNativeModules builds a new list
 * holding an OpenVideoPlayerActivityModal and a DownloadManagerModule, each given the React
 * context.
 */
package player;

import com.selvalor.OpenVideoPlayerActivityModal;
import com.selvalor.downloader.DownloadManagerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList<>();
        modules.add(new OpenVideoPlayerActivityModal(reactContext));
        modules.add(new DownloadManagerModule(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        // An empty list, so this package adds no view managers.
        return Collections.emptyList();
    }
}
