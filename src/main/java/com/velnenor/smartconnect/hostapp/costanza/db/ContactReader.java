package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains different utility methods to read data from the contacts database.
 * The methods are all static so no state-keeping for this class is possible
 */
public class ContactReader {
    /**
     * Returns the displayname which is registered with the contact identified by
     * the passed uri.
     * @param contentResolver the content resolver, used to make the query
     * @param rawContactUri the uri of the contact whose name will be retrieved
     * @return the name
     */
    public static String readDisplayName(ContentResolver contentResolver, String rawContactUri) {
        String result = null;
        // The query asks only for DISPLAY_NAME, so that field is column 0.
        Uri uri = Uri.parse(rawContactUri);

        // Perform a query to get the display_name field.
        Cursor cursor = contentResolver.query(uri,
                new String[] {
                        ContactsContract.Contacts.DISPLAY_NAME
                }, null, null, null);

        try {
            // A null cursor or an empty result returns null. The cursor is closed in finally even
            // if reading throws.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fetches the photo for the contact identified by the passed uri
     * @param contentResolver the content resolver, used to make the query
     * @param rawContactUri the uri of the contact whose photo will be retrieved
     * @return the contact photo
     */
    public static Bitmap readContactPhoto(ContentResolver contentResolver, String rawContactUri) {
        Uri uri = Uri.parse(rawContactUri);
        // openContactPhotoInputStream returns null when the contact has no photo. decodeStream
        // returns null when the data cannot be decoded, so callers must handle a null bitmap.
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                contentResolver, uri);
        Bitmap photo;
        try {
            photo = BitmapFactory.decodeStream(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Nothing more to do once the stream has been read.
                }
            }
        }
        return photo;
    }
}
