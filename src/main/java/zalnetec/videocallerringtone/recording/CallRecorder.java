/*
 * Records microphone audio as AMR narrow-band in a 3GPP file whose path is external storage, a
 * slash, then the given name. start must come before stop, and each start builds a new recorder.
 */
package zalnetec.videocallerringtone.recording;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;

/**
 * Records the call's audio into a file named relative to external storage.
 */
public class CallRecorder {
    private final String name;
    private MediaRecorder recorder;

    public CallRecorder(String name) {
        this.name = name;
    }

    public void start() throws IOException {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/" + name);
        // Source, format, encoder and output file must be set in this order before prepare, or
        // MediaRecorder rejects the setup.
        recorder.prepare();
        recorder.start();
    }

    public void stop() {
        recorder.stop();
        recorder.release();
    }
}
