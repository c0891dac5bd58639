/*
 * Queries phone rows sorted by display name and binds name and number to a two-line list. A tap
 * reads the number from the tapped row and hands it to SetPhotoActivity, with a flag marking that
 * it came from a contact.
 */
package zalnetec.videocallerringtone.Activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the phone's contacts by name and number. Tapping one opens SetPhotoActivity to set the
 * photo shown when that number calls.
 */
public class ContactsActivity extends ListActivity {
    /**
     * _ID is included because a cursor adapter needs an _id column. Indexes 1 and 2 are the name
     * and number, used both for binding and on tap.
     */
    private static final String[] COLUMNS = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor contacts = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, COLUMNS, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, contacts,
                new String[]{COLUMNS[1], COLUMNS[2]}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // A cursor adapter's item is its cursor moved to that position, so the number is read
        // right away, before anything moves it again.
        Cursor contact = (Cursor) getListAdapter().getItem(position);
        Intent intent = new Intent(this, SetPhotoActivity.class);
        intent.putExtra("fromContact", true);
        intent.putExtra("number", contact.getString(contact.getColumnIndexOrThrow(COLUMNS[2])));
        startActivity(intent);
    }
}
