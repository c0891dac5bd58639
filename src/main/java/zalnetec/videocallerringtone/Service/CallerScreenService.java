/*
 * Registers a call-state listener when the service is created and removes it when the service is
 * destroyed. On each ringing state it reads the caller-id switch from CallSettings and, only when
 * the switch is on, starts OutgoingActivity with the ringing number. The switch is read on every
 * call, so turning caller id on or off needs no restart of the service.
 */
package zalnetec.videocallerringtone.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import zalnetec.videocallerringtone.Activity.OutgoingActivity;
import zalnetec.videocallerringtone.prefs.CallSettings;

/**
 * Listens to the phone's call state and opens the caller screen when a call rings while caller
 * id is on.
 */
public class CallerScreenService extends Service {
    private final PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING
                    && CallSettings.getInstance(CallerScreenService.this).isCallerIdEnabled()) {
                Intent intent = new Intent(CallerScreenService.this, OutgoingActivity.class);
                // A service has no task of its own, so an activity started from it needs a new
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("incomingnumber", incomingNumber);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and creation registers the
        // listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
