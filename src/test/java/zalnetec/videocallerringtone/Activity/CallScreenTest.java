/*
 * Robolectric tests that drive the preview, the call-state service and the caller screen, then
 * read back views, shadows, toasts and started intents. Each test writes CallSettings through the
 * application context, which uses the same preferences file the activities read, and then builds
 * the activity so it sees those values. The ring helper opens the caller screen for a number
 * against a fake contacts table. The callState helper pushes call states through the shadow
 * telephony manager to the registered listeners.
 */
package zalnetec.videocallerringtone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import zalnetec.videocallerringtone.Service.CallerScreenService;
import zalnetec.videocallerringtone.TableProvider;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

/**
 * Native graphics mode gives decoded and drawn bitmaps real sizes, which the photo-width checks
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final CallSettings settings = CallSettings.getInstance(app);
    /**
     * Raw-resource URI prefix. Appending a resource id gives the URI expected for a bundled video,
     * for example video1 for index 0.
     */
    final String bundledVideo = "android.resource://" + app.getPackageName() + "/";

    /**
     * Registers a contacts table under the contacts authority with display_name and _id columns. A
     * row is added only when values are passed, so passing none leaves the number matching no
     * contact.
     */
    private OutgoingActivity ring(String number, Object... contactRow) {
        TableProvider contacts = TableProvider.register(ContactsContract.AUTHORITY, "display_name", "_id");
        if (contactRow.length > 0) {
            contacts.row(contactRow);
        }
        // The number goes in as the incomingnumber extra, the same key CallerScreenService uses
        // when it starts this screen.
        return Robolectric.buildActivity(OutgoingActivity.class, new Intent().putExtra("incomingnumber", number)).setup().get();
    }

    private static String text(OutgoingActivity activity, int id) {
        // Reads a TextView's text from overlayView, where the contact name and number are looked
        // up.
        return ((TextView) activity.overlayView.findViewById(id)).getText().toString();
    }

    private static int photoWidth(ImageView view) {
        // Width of the bitmap behind the image view, used to tell the 20, 30 and 160 pixel photos
        // apart.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static void release(SeekBar seekBar, int progress) {
        // Sets the progress and then calls the stop-tracking hook, as lifting a finger would.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private void callState(int state) {
        // Every pushed state carries the same number, so the ringing intent can be checked for it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "+1 555 0100");
    }

    @Test
    public void previewPlaysChosenVideoWithCallerPhotoAndCloses() {
        // With untouched settings, the defaults select bundled video 1 and a picture 160 pixels
        // wide.
        PreviewActivity bundled = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertEquals(bundledVideo + R.raw.video1, shadowOf((VideoView) bundled.findViewById(R.id.videoView)).getVideoURIString());
        assertEquals(160, photoWidth((ImageView) bundled.findViewById(R.id.img_caller_photo)));
        // Closing the preview starts MainActivity.
        bundled.findViewById(R.id.img_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A gallery choice: the preview plays the stored path and shows the stored 20-pixel photo.
        settings.setDefaultVideo(false);
        settings.setVideoPath("/sdcard/Movies/clip.mp4");
        settings.setPhoto(ContactPhotoLoader.fromBitmap(SetPhotoActivityTest.solid(20, 20, Color.RED)));
        PreviewActivity chosen = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertEquals("/sdcard/Movies/clip.mp4", shadowOf((VideoView) chosen.findViewById(R.id.videoView)).getVideoPath());
        assertEquals(20, photoWidth((ImageView) chosen.findViewById(R.id.img_caller_photo)));
    }

    @Test
    public void ringingCallOpensCallerScreenOnlyWithCallerIdOn() {
        // Creating the service registers its listener, and the start command keeps it running.
        Robolectric.buildService(CallerScreenService.class).create().startCommand(0, 1);
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Caller id defaults to off, so ringing starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        settings.setCallerIdEnabled(true);
        // Passing through idle makes the next ringing state a new call for the listener.
        callState(TelephonyManager.CALL_STATE_IDLE);
        callState(TelephonyManager.CALL_STATE_RINGING);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(OutgoingActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("+1 555 0100", screen.getStringExtra("incomingnumber"));
        // The screen is started from a service, so the intent must carry the new-task flag.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void callerScreenShowsContactAndTheirOwnPhoto() throws Exception {
        // A 30-pixel photo saved in the app's folder for this number wins over the 20-pixel photo
        // stored for all callers, as the width check at the end shows.
        SetPhotoActivityTest.writePng(new File(Environment.getExternalStorageDirectory(), "Video Caller Ringtone/photo_15550100.png"),
                SetPhotoActivityTest.solid(30, 30, Color.BLUE));
        settings.setPhoto(ContactPhotoLoader.fromBitmap(SetPhotoActivityTest.solid(20, 20, Color.RED)));
        // One contact row with name Ada and _id 1, so the name shown comes from the contacts
        // table.
        OutgoingActivity activity = ring("+1 555 0100", "Ada", 1);
        assertEquals("Ada", text(activity, R.id.txt_contact_name));
        assertEquals("+1 555 0100", text(activity, R.id.txt_contact_number));
        assertEquals(30, photoWidth(activity.photoView));
    }

    @Test
    public void callerScreenFallsBackToUnknownStoredPhotoThenVideo() {
        settings.setPhoto(ContactPhotoLoader.fromBitmap(SetPhotoActivityTest.solid(20, 20, Color.RED)));
        // With no contact row the name falls back to Unknown, and the stored photo is shown.
        OutgoingActivity withPhoto = ring("555 0199");
        assertEquals("Unknown", text(withPhoto, R.id.txt_contact_name));
        assertEquals(20, photoWidth(withPhoto.photoView));

        // With no stored photo, the screen shows the 160-pixel default and plays the bundled video
        // at index 1, which is video2.
        settings.setPhoto(null);
        settings.setVideoIndex(1);
        OutgoingActivity withVideo = ring("555 0199");
        assertEquals(160, photoWidth(withVideo.photoView));
        assertEquals(bundledVideo + R.raw.video2, shadowOf(withVideo.videoView).getVideoURIString());
    }

    @Test
    public void callerScreenOpensWhenAppFolderCannotBeListed() throws Exception {
        Environment.getExternalStorageDirectory().mkdirs();
        // A plain file with the app folder's name makes listing that folder fail, yet the screen
        // must still open and show Unknown.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Video Caller Ringtone").createNewFile());
        assertEquals("Unknown", text(ring("555 0199"), R.id.txt_contact_name));
    }

    @Test
    public void destroyedCallerScreenStopsListeningAndTakesOverlayDown() {
        ActivityController<OutgoingActivity> controller = Robolectric.buildActivity(OutgoingActivity.class).setup();
        callState(TelephonyManager.CALL_STATE_RINGING);
        // After destroy, an idle state must no longer finish the screen, and the overlay must be
        // detached from its window.
        controller.pause().stop().destroy();
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Runs main-looper work posted within 50 ms before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(controller.get().isFinishing());
        assertNull(controller.get().overlayView.getWindowToken());
    }

    @Test
    public void slideAcceptsRejectsOrSnapsBack() {
        OutgoingActivity activity = ring("555 0199");
        SeekBar accept = activity.overlayView.findViewById(R.id.seekbar_accept_call);
        SeekBar reject = activity.overlayView.findViewById(R.id.seekbar_reject_call);
        // Releasing accept at 50 snaps back to 10, and releasing reject at 40 snaps back to 90.
        // Accept at 95 swaps the slider for the in-call buttons, and reject at 5 finishes the
        // screen.
        release(accept, 50);
        assertEquals(10, accept.getProgress());
        release(reject, 40);
        assertEquals(90, reject.getProgress());
        release(accept, 95);
        assertEquals(View.VISIBLE, activity.acceptButtons.getVisibility());
        assertEquals(View.GONE, activity.overlayView.findViewById(R.id.slidetoanswercall).getVisibility());
        assertFalse(activity.isFinishing());
        release(reject, 5);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void muteAndSpeakerToggle() {
        OutgoingActivity activity = ring("555 0199");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Mute toggles the microphone, and speaker toggles the speakerphone with a toast. Ending
        // the call, here while muted, sets the audio mode back to normal.
        activity.muteButton.performClick();
        assertTrue(audio.isMicrophoneMute());
        activity.muteButton.performClick();
        assertFalse(audio.isMicrophoneMute());
        activity.speakerButton.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("Speaker is on.", ShadowToast.getTextOfLatestToast());
        activity.speakerButton.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        activity.muteButton.performClick();
        activity.endCall();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void recordStartsStopsAndEndingCallStopsIt() {
        OutgoingActivity activity = ring("+1 555 0100", "Ada", 1);
        // The recording is named under the app's Recording folder after the contact. The saved
        // toast shows the full path: external storage, a slash, then that name, the same rule
        // CallRecorder uses.
        activity.recordButton.performClick();
        assertEquals("Recording start.", ShadowToast.getTextOfLatestToast());
        String path = Environment.getExternalStorageDirectory() + "/" + activity.recordingName;
        assertTrue(activity.recordingName.startsWith("Video Caller Ringtone/Recording/Ada_"));
        activity.recordButton.performClick();
        assertEquals("Recording saved to : " + path, ShadowToast.getTextOfLatestToast());

        // Ending the call while recording stops the recording, toasts where it was saved and
        // finishes the screen.
        activity.recordButton.performClick();
        activity.overlayView.findViewById(R.id.btn_call_end).performClick();
        assertFalse(activity.recording);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recording saved to : "));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialpadCloseAndCallEndingFinishTheScreen() {
        OutgoingActivity dialpad = ring("555 0199");
        // The dialpad button opens the dialer and finishes the screen.
        dialpad.overlayView.findViewById(R.id.btn_dialpad).performClick();
        assertTrue(dialpad.isFinishing());
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        OutgoingActivity close = ring("555 0199");
        close.overlayView.findViewById(R.id.img_close).performClick();
        assertTrue(close.isFinishing());

        OutgoingActivity idle = ring("555 0199");
        // Idle with no ringing before it leaves the screen open, while idle after ringing finishes
        // it.
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(idle.isFinishing());
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(idle.isFinishing());
    }
}
