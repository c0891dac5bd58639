package zalnetec.videocallerringtone.Service;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener: MainActivity asks the user to enable this package as one.
 */
public class HelloService extends NotificationListenerService {
}
