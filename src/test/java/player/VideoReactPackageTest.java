/*
 * Checks what VideoReactPackage registers with React Native and that its player module launches
 * VideoPlayer. The context wraps the Robolectric application with a null event emitter, so no JS
 * instance is active, and activities it starts are recorded on the application's shadow.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.selvalor.OpenVideoPlayerActivityModal;
import com.selvalor.VideoPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoReactPackageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = new ReactApplicationContext(app, null);

    @Test
    public void registersThePlayerAndDownloadModulesAndNoViews() {
        List<?> modules = new VideoReactPackage().createNativeModules(context);

        // Order matters: the second test takes the player module at index 0.
        assertEquals(2, modules.size());
        assertEquals("OpenVideoPlayerActivityModal", ((ReactContextBaseJavaModule) modules.get(0)).getName());
        assertEquals("DownloadManager", ((ReactContextBaseJavaModule) modules.get(1)).getName());
        assertTrue(new VideoReactPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void openStartsThePlayerWithTheData() {
        String data = "{\"videoUrl\":\"file:///v.mp4\",\"subtitle\":\"file:///v.vtt\"}";
        OpenVideoPlayerActivityModal module = (OpenVideoPlayerActivityModal) new VideoReactPackage().createNativeModules(context).get(0);

        // The JSON string must arrive unchanged as the "data" extra that VideoPlayer reads.
        module.open(data);

        // Read from the application's shadow because the module's context delegates to it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getStringExtra("data"));
    }
}
