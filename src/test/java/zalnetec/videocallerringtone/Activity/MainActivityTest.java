package zalnetec.videocallerringtone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import zalnetec.videocallerringtone.Service.CallerScreenService;
import zalnetec.videocallerringtone.Service.HelloService;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensMainScreenAndStartsServices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.btn_contacts).isShown());
        SharedPreferences dim = activity.getSharedPreferences("dim", 0);
        assertTrue(dim.getInt("width", 0) > 0);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        assertEquals(HelloService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(CallerScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }
}
