package zalnetec.videocallerringtone.utils;

import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

/**
 * The videos bundled with the app, in the order the video index counts them.
 */
public class MediaResources {
    public static final int[] videoIds = {R.raw.video1, R.raw.video2};
}
