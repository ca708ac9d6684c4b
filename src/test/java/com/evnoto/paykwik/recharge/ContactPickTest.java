/*
 * Checks that touching the contact icon in the prepaid number field opens the contacts picker, and
 * that the picked contact's number fills the field. PhoneBook answers the contacts authority's
 * queries, both the contact lookup and the phone-number query. It is registered before the screen
 * opens. A contact without a number must leave the field as it was and show a toast.
 */
package com.evnoto.paykwik.recharge;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evnoto.paykwik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The contact icon in the number field picks the number from the phone's contacts. */
public class ContactPickTest extends RechargeTest {

    /** The phone's contacts: 42 has a number, 43 has none. */
    public static class PhoneBook extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Phone rows are returned only for the exact selection "contact_id = 42"; any other
            // selection gives an empty cursor.
            if (uri.equals(Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.CONTACT_ID, "data1"});
                if (selection.equals(Phone.CONTACT_ID + " = 42")) {
                    // A number with country code, spaces, brackets and dashes; the test expects
                    // the field to end as 9876501234.
                    phones.addRow(new Object[]{"42", "+91 (98765) 012-34"});
                }
                return phones;
            }
            // Every other Uri is a contact lookup: one row with the Uri's last segment as id, and
            // a phone flag of "1" only for 42.
            MatrixCursor contact = new MatrixCursor(new String[]{Contacts._ID, Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{uri.getLastPathSegment(), uri.getLastPathSegment().equals("42") ? "1" : "0"});
            return contact;
        }
    }

    @Test
    public void pickNumberFromContacts() {
        // Registered before the screen opens so the app's queries reach PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(Contacts.CONTENT_URI.getAuthority());
        RechargeActivity recharge = openRecharge(signInPayer(), R.id.imageViewPrepaid);
        View form = tab(recharge, 0);
        EditText number = (EditText) form.findViewById(R.id.etMobile);

        chooseContact(recharge, number, "42");
        assertEquals("9876501234", number.getText().toString());

        // Contact 43 has no number: a toast, and the field keeps the earlier number.
        chooseContact(recharge, number, "43");
        assertEquals("Phone number not found.", toast());
        assertEquals("9876501234", number.getText().toString());
    }

    /** Touches the contact icon at the field's right edge and answers the picker with the contact. */
    private void chooseContact(RechargeActivity recharge, EditText number, String contactId) {
        // A single ACTION_DOWN at the field's right edge and mid height, where the contact icon
        // sits.
        number.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, number.getRight(), number.getHeight() / 2f, 0));
        ShadowActivity.IntentForResult picker = shadowOf(recharge).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Contacts.CONTENT_URI, picker.intent.getData());
        shadowOf(recharge).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, contactId)));
    }
}
