/*
 * Reads the device's contacts through the ContactsContract provider. One path lists visible
 * contacts that have a phone number, sorted by display name. It flags each contact whose first
 * letter differs from the previous one, so a list can show letter headers, and either returns the
 * whole list or pushes each item to an Rx subscriber. Another path loads one contact's phone
 * numbers with their type labels, keeps only digits and crops a leading 7 or 8.
 */
package ru.galvarix.data.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;

import rx.Subscriber;

public class ContactUtil {

    public static List<TypedPhone> getPhonesList(Context context, AlphabeticContact alphabeticContact) {
        List<TypedPhone> phones = new ArrayList<>();
        final ContentResolver contentResolver = context.getContentResolver();
        final Resources resources = context.getResources();
        // Phones are matched by CONTACT_ID passed as a bound argument, so one query returns every
        // number of the given contact.
        final Cursor phonesCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(alphabeticContact.getId())},
                null);

        try {
            final int indexNumber = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int indexType = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            while (phonesCursor.moveToNext()) {
                // Non-digits are stripped before cropping. For example, "+7 (900) 000-00-00"
                // becomes "79000000000", and cropPhone then gives "9000000000".
                String phone = phonesCursor.getString(indexNumber).replaceAll("[\\D]", "");
                // getTypeLabel turns the numeric phone type into a localized label. The empty
                // string is the label it uses for a custom type.
                String type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        resources,
                        phonesCursor.getInt(indexType),
                        "").toString();
                phones.add(new TypedPhone(cropPhone(phone), type));
            }
        } finally {
            phonesCursor.close();
        }
        return phones;
    }

    /**
     * Static synchronized, so concurrent calls of this method run one at a time.
     */
    public static synchronized List<AlphabeticContact> getContacts(Context context) {
        List<AlphabeticContact> list = new ArrayList<>();

        final ContentResolver contentResolver = context.getContentResolver();
        // Only contacts in a visible group that have at least one phone number are returned.
        final String insideSelection = "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND (" +
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0 ))";

        final String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        final String sort = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

        final Cursor cursor = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                insideSelection,
                null,
                sort);

        try {
            // Starts at 0, which no first letter can equal because empty names use a space, so the
            // first contact always gets the header flag.
            char lastCapital = 0;
            final int setNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            final int setIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);

            while (cursor.moveToNext()) {
                final String name = processDisplayName(cursor.getString(setNameIndex));
                final int id = cursor.getInt(setIdIndex);
                final char firstLetter = name.length() == 0 ? ' ' : name.charAt(0);

                // The third argument marks the start of a letter group. For sorted names "Anna",
                // "Alex", "Boris" it is true, false, true. Case counts, so 'a' and 'A' are treated
                // as different letters.
                AlphabeticContact alphabeticContact = new AlphabeticContact(
                        name,
                        id,
                        firstLetter != lastCapital,
                        firstLetter);

                list.add(alphabeticContact);
                lastCapital = firstLetter;
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Streaming variant with the same query and header logic. Each contact is sent to the
     * subscriber as soon as it is read, then onCompleted is called. Any exception in the loop goes
     * to onError, and the cursor is closed in every case.
     */
    public static void getContacts(Context context, Subscriber<? super AlphabeticContact> subscriber) {

        final ContentResolver contentResolver = context.getContentResolver();
        final String insideSelection = "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND (" +
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0 ))";
        final String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
        final String sort = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
        final Cursor cursor = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                insideSelection,
                null,
                sort);
        char lastCapital = 0;
        String name;
        int id;
        char firstLetter;
        AlphabeticContact alphabeticContact;

        try {
            final int setNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            final int setIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);

            while (cursor.moveToNext()) {
                name = processDisplayName(cursor.getString(setNameIndex));
                id = cursor.getInt(setIdIndex);
                firstLetter = name.length() == 0 ? ' ' : name.charAt(0);

                alphabeticContact = new AlphabeticContact(
                        name,
                        id,
                        firstLetter != lastCapital,
                        firstLetter
                );

                lastCapital = firstLetter;

                if (subscriber != null) {
                    subscriber.onNext(alphabeticContact);
                }
            }

            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        } finally {
            cursor.close();
        }

    }

    /**
     * Null names become empty and other names are trimmed, so charAt(0) in the callers is only
     * reached on a non-empty string.
     */
    private static String processDisplayName(String displayName) {
        return displayName == null ? "" : displayName.trim();
    }

    private static String cropPhone(String phone) {

        String formatedPhone = phone;
        // Only numbers longer than 8 digits are changed, and then a leading 8 or 7 is dropped. For
        // example, "89000000000" becomes "9000000000", while "7123" stays as it is.
        if (phone.length() > 8) {
            if ((phone.length() > 8 && phone.startsWith("8")) || phone.startsWith("7")) {
                formatedPhone = phone.substring(1);
            } else if ((phone.startsWith("+7"))) {
                formatedPhone = phone.substring(2);
            }
        }

        return formatedPhone;
    }

}
