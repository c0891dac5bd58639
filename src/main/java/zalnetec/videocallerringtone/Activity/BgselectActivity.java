/*
 * Builds a list with one entry per bundled video, then a gallery entry, then a caller-photo entry,
 * and acts on the tapped position. Bundled and gallery choices are written to CallSettings before
 * PreviewActivity opens, so the preview reads the new choice. A gallery pick comes back through
 * onActivityResult, which resolves the returned content URI to a file path.
 */
package zalnetec.videocallerringtone.Activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.MediaResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses what the caller screen shows: one of the bundled videos, a video from the gallery, or
 * (last entry) a caller photo for all callers. A chosen video opens the preview.
 */
public class BgselectActivity extends ListActivity {
    /**
     * Request code that tells the gallery's result apart from any other result arriving in
     * onActivityResult.
     */
    static final int REQUEST_GALLERY_VIDEO = 1;
    CallSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = CallSettings.getInstance(this);
        List<String> entries = new ArrayList<>();
        // Entries are numbered from 1 for display while positions stay 0-based. With two bundled
        // videos, positions 0 and 1 are the videos, 2 is the gallery and 3 is the photo.
        for (int i = 0; i < MediaResources.videoIds.length; i++) {
            entries.add("Video " + (i + 1));
        }
        entries.add("Video from gallery");
        entries.add("Caller photo for all callers");
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int videoCount = MediaResources.videoIds.length;
        // Positions are compared with the bundled count, so the order of entries in onCreate and
        // these branches must change together.
        if (position < videoCount) {
            settings.setDefaultVideo(true);
            settings.setVideoIndex(position);
            startActivity(new Intent(this, PreviewActivity.class));
        } else if (position == videoCount) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_VIDEO);
        } else {
            startActivity(new Intent(this, SetPhotoActivity.class).putExtra("isfromMainMenu", true));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an empty result leaves the settings untouched.
        if (requestCode != REQUEST_GALLERY_VIDEO || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Reads the picked video's file-system path from its DATA column. Only when a row comes
        // back are the path and the non-default flag saved and the preview opened.
        Cursor cursor = managedQuery(data.getData(), new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            settings.setVideoPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
            settings.setDefaultVideo(false);
            startActivity(new Intent(this, PreviewActivity.class));
        }
    }
}
