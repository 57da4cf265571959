/*
 * Moves contact records between the Android contacts provider and a local SQLite bookkeeping
 * database, and finds groups of contacts that share a value. Imports walk each category of a
 * ContactData: raw contacts are deleted or re-inserted through batched ContentProviderOperations,
 * and the local database is rewritten inside one transaction. Conflict detection groups contact
 * ids by equal phone, email or name values, either by querying the provider or by scanning
 * in-memory PersonContact maps. It then removes ids already claimed by a higher-priority group and
 * hands the groups to a ContactData as conflicted or solo persons. Static helpers read and write
 * photos and translate between contact ids and raw contact ids.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.backup.contact.LocalDatabaseBuilder.ContactState;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.MoreCloseables;

import java.util.ArrayList;
import java.util.HashMap;

public class UserContactDataProcessor {
	/**
	 * Log tag; it is also passed to MoreCloseables.closeQuietly by every method that closes a
	 * cursor.
	 */
	private static final String TAG = "ContactSync";
    static final String WHERE_TEMPLATE = "contact_id=%s and mimetype='%s'";

    Context mContext;
    DatabaseHelper mDatabaseHelper;
    /**
     * Queue of Data-table rows that insertComplete flushes with batchInsert; it is null until
     * something assigns it, and insertComplete treats null and empty the same.
     */
    ArrayList<ContentValues> mOperations;

    public UserContactDataProcessor(Context c, DatabaseHelper dbHelper) {
        mContext = c;
        mDatabaseHelper = dbHelper;
    }

    /**
     * Returns the new raw contact id from insertPersonBatch, or null if the batch failed.
     */
    public String insertPerson(PersonContact p) {
        ContentResolver cr = mContext.getContentResolver();
        return insertPersonBatch(p, cr);
    }

    /**
     * Builds one delete per raw contact id and applies them in chunks. Every id must parse as a
     * long, or parseLong throws before anything is deleted. An empty array yields an empty result
     * array, which counts as success.
     */
    public Boolean deletePersonsBatch(String[] ids) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (String id : ids) {
            Uri rawContactUri = ContentUris.withAppendedId(
                    RawContacts.CONTENT_URI, Long.parseLong(id));

            ContentProviderOperation op = ContentProviderOperation.newDelete(
                    rawContactUri).build();
            operations.add(op);
        }

        if (batchOperation(operations, mContext.getContentResolver(),
                ContactsContract.AUTHORITY) != null)
            return true;
        else
            return false;
    }

    /**
     * Deletes a single raw contact. Null, empty or non-digit ids are rejected and return false
     * without touching the provider, so callers can pass an unset raw id safely.
     */
    public Boolean deletePerson(String rawContactID) {
        Log.i(TAG, "delete person by raw id " + rawContactID);

        Boolean ret = false;
        if (TextUtils.isEmpty(rawContactID) == false
                && TextUtils.isDigitsOnly(rawContactID)) {
            ret = false;

            Uri rawContactUri = ContentUris.withAppendedId(
                    RawContacts.CONTENT_URI, Long.parseLong(rawContactID));

            ContentResolver cr = mContext.getContentResolver();
            int result = cr.delete(rawContactUri, null, null);
            if (result > 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Applies operations in chunks of at most 250 and copies each chunk's results into one array
     * at the operations' original positions. For example, 600 operations run as chunks of 250, 250
     * and 100. The last chunk ends at index 600 with count 100, so its results land at 500 through
     * 599. Any exception returns null, but chunks already applied stay applied.
     */
    public ContentProviderResult[] batchOperation(
            ArrayList<ContentProviderOperation> operations,
            ContentResolver cr, String authority) {
        try {
            final int CACHE_SIZE = 250;
            int count = 0;
            int index = 0;
            ContentProviderResult[] results = new ContentProviderResult[operations
                    .size()];

            ArrayList<ContentProviderOperation> cache = new ArrayList<ContentProviderOperation>();

            for (ContentProviderOperation operation : operations) {
                cache.add(operation);
                count++;
                index++;
                // The second test flushes the final partial chunk when the list length is not a
                // multiple of CACHE_SIZE.
                if (count == CACHE_SIZE || index == operations.size()) {
                    ContentProviderResult[] result = cr.applyBatch(authority,
                            cache);
                    cache.clear();
                    for (int i = 0; i < result.length; i++) {
                        // index - count is the position of the first operation in the chunk just
                        // applied.
                        results[index - count + i] = result[i];
                    }
                    count = 0;
                }
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bulk-inserts the values into the Data table in chunks of 100 and returns the total number of
     * rows the provider reports inserted. An empty list returns 0 and any exception returns -1,
     * with earlier chunks left inserted.
     */
    public int batchInsert(ArrayList<ContentValues> operations,
            ContentResolver cr) {
        try {
            final int CACHE_SIZE = 100;
            int count = 0;
            int index = 0;
            int resultCount = 0;

            ArrayList<ContentValues> cache = new ArrayList<ContentValues>();

            for (ContentValues operation : operations) {
                cache.add(operation);
                count++;
                index++;
                if (count == CACHE_SIZE || index == operations.size()) {
                    ContentValues[] valuesArray = cache
                            .toArray(new ContentValues[] {});

                    resultCount += cr.bulkInsert(Data.CONTENT_URI, valuesArray);

                    cache.clear();
                    count = 0;
                }
            }
            return resultCount;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Synchronized so that two threads cannot flush and clear the shared queue at the same time;
     * clearing afterwards keeps a second call from inserting the same rows again.
     */
    public synchronized void insertComplete() {
        if (mOperations == null || mOperations.size() == 0) {
            return;
        }

        batchInsert(mOperations, mContext.getContentResolver());
        mOperations.clear();
    }

    /**
     * Imports all four categories inside one local database transaction, in the order updated,
     * removed, synced, added. Each import call sits on the left of &&, so every category is
     * processed even after an earlier one fails. The transaction commits only if all four return
     * true; otherwise the local rows roll back. Changes already written to the contacts provider
     * are not part of this transaction and stay.
     */
    public Boolean importFullContacts(ContactData cd) {
        SQLiteDatabase db = null;
        Boolean ret = false;
        try {
            db = mDatabaseHelper.getWritableDatabase();
            db.beginTransaction();

            ret = importCategoryContacts(db, cd.getUpdatedContacts());
            ret = importCategoryContacts(db, cd.getRemovedContacts()) && ret;
            ret = importCategoryContacts(db, cd.getSyncedContacts()) && ret;
            ret = importCategoryContacts(db, cd.getAddedContacts()) && ret;

            if (ret) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Applies one category in two passes. The first pass changes the provider and drops each
     * contact's local row, and the second pass rewrites the local rows for every non-removed
     * contact. The second pass must come after the first, because an added or updated contact only
     * has its new raw contact id once insertPerson has run. Returns false if any step throws.
     */
    public Boolean importCategoryContacts(SQLiteDatabase db,
            HashMap<String, PersonContact> contacts) {
        Boolean ret = false;
        try {
            for (String index : contacts.keySet()) {
                PersonContact contact = contacts.get(index);

                // Called for every contact before its state is examined; the return value is not
                // used here.
                contact.calcContactCode();

                // Removal deletes the raw contact from the provider and drops the local row; a
                // failed provider delete is only logged, so the local row is still removed.
                if (contact.getState() == ContactState.STATE_REMOVE.ordinal()) {
                    if (deletePerson(contact.getRawContactID()) == false) {
                        Log.i(TAG, "delete person by raw id: failed"
                                + contact.getRawContactID());
                    }
                    // update local database
                    LocalDatabaseProcessor.deleteLocalDBItem(db,
                            contact.getContactID());
                } else if (contact.getState() == ContactState.STATE_ADD
                        .ordinal()) {
                    // Insert only; the local row is written in the second pass.
                    Log.i(TAG, "insert person");
                    insertPerson(contact);
                } else if (contact.getState() == ContactState.STATE_UPDATE
                        .ordinal()) {
                    // update local database
                    LocalDatabaseProcessor.deleteLocalDBItem(db,
                            contact.getContactID());

                    // An update is carried out as delete plus fresh insert, so the contact gets a
                    // new raw contact id, which insertPersonBatch stores back on the contact.
                    Log.i(TAG, "delete/insert person by raw id "
                            + contact.getRawContactID());
                    if (deletePerson(contact.getRawContactID()) == false) {
                        Log.i(TAG, "delete person by raw id : failed"
                                + contact.getRawContactID());
                    }

                    insertPerson(contact);
                } else if (contact.getState() == ContactState.STATE_SYNCED
                        .ordinal()) {
                    // just update our database
                    LocalDatabaseProcessor.deleteLocalDBItem(db,
                            contact.getContactID());
                }
            }

            // Flushes any queued Data rows before the second pass reads contact ids back from the
            // provider.
            insertComplete();

            for (String index : contacts.keySet()) {
                PersonContact contact = contacts.get(index);

                // Removed contacts have no provider record left and their local row was already
                // deleted in the first pass.
                if (contact.getState() == ContactState.STATE_REMOVE.ordinal()) {
                    continue;
                }

                // get contact id
                String contactID = getContactID(contact.getRawContactID());
                contact.setContactID(contactID);

                LocalDatabaseProcessor.insertLocalDB(db, contact,
                        contact.getContactID());
            }

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Collects the raw contact id of every Data row, so a raw contact with several rows appears
     * several times, and deletes them all in one batched call. It returns true on every path,
     * including a null cursor, a thrown exception or a failed batch.
     */
    public Boolean clearFullContacts() {
        Cursor c = null;
        Boolean ret = true;
        try {
            Uri dataUri = Data.CONTENT_URI;
            ContentResolver resolver = mContext.getContentResolver();
            c = resolver.query(dataUri,
                    new String[] { ContactsContract.Data.RAW_CONTACT_ID }, null,
                    null, null);
            if (c == null) {
                return ret;
            }

            ArrayList<String> rawcontacts = new ArrayList<String>();
            while (c.moveToNext()) {
                String raw_contact_id = c.getString(0);
                rawcontacts.add(raw_contact_id);
            }

            deletePersonsBatch(rawcontacts.toArray(new String[] {}));
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = true;
        } finally {
            MoreCloseables.closeQuietly(TAG, c);
        }
        return ret;
    }

    /**
     * Adds one Data insert per property map, each linked by back reference to the result at index
     * 0. That means the raw contact insert must already be the first operation in the list. Raw
     * contact id and contact id keys are dropped so the back reference decides ownership, and
     * empty values are skipped. A map with no remaining values produces no operation. A null list
     * adds nothing.
     */
    public void appendOperation(ArrayList<ContentProviderOperation> operations,
            ArrayList<HashMap<String, String>> properties, String mimetype) {
        if (properties == null)
            return;

        for (int i = 0; i < properties.size(); i++) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, 0);
            builder.withValue(Data.MIMETYPE, mimetype);

            Boolean emptyfield = true;
            HashMap<String, String> property = properties.get(i);
            for (String index : property.keySet()) {
                if (TextUtils.isEmpty(property.get(index)) == false
                        && index.equals(ContactsContract.Data.RAW_CONTACT_ID) == false
                        && index.equals(ContactsContract.Data.CONTACT_ID) == false) {
                    builder.withValue(index, property.get(index));
                    emptyfield = false;
                }
            }

            if (emptyfield == false) {
                operations.add(builder.build());
                continue;
            }
        }
    }

    /**
     * Builds a single batch, with the raw contact insert first and then its data rows kind by
     * kind, and applies it atomically. The batch goes through applyBatch directly rather than
     * batchOperation's 250-operation chunks, so every back reference stays within one call.
     */
    public String insertPersonBatch(PersonContact p, ContentResolver cr) {
        // generate the insert list
        ArrayList<ContentProviderOperation> operationsStruct = new ArrayList<ContentProviderOperation>();

        // Aggregation is disabled for the new raw contact, so the provider does not merge it into
        // an existing contact on its own.
        operationsStruct.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DISABLED).build());

        appendOperation(operationsStruct, p.getStructuredNames(),
                StructuredName.CONTENT_ITEM_TYPE);
        appendOperation(operationsStruct, p.getStructuredPostals(),
                StructuredPostal.CONTENT_ITEM_TYPE);

        appendOperation(operationsStruct, p.getEmails(),
                Email.CONTENT_ITEM_TYPE);
        appendOperation(operationsStruct, p.getEvents(), Event.CONTENT_ITEM_TYPE);
        appendOperation(operationsStruct, p.getIMs(), Im.CONTENT_ITEM_TYPE);
        appendOperation(operationsStruct, p.getNicknames(), Nickname.CONTENT_ITEM_TYPE);
        appendOperation(operationsStruct, p.getNotes(), Note.CONTENT_ITEM_TYPE);

        appendOperation(operationsStruct, p.getOrganizations(),
                Organization.CONTENT_ITEM_TYPE);

        appendOperation(operationsStruct, p.getPhones(), Phone.CONTENT_ITEM_TYPE);

        appendOperation(operationsStruct, p.getRelations(), Relation.CONTENT_ITEM_TYPE);

        ArrayList<HashMap<String, String>> sips = p.getSipAddresses();
        // SipAddress rows are added only on API level 9 or later, where that data kind exists.
        if(Build.VERSION.SDK_INT >=9)
            appendOperation(operationsStruct, sips, 
                    SipAddress.CONTENT_ITEM_TYPE);
        appendOperation(operationsStruct, p.getWebsites(), Website.CONTENT_ITEM_TYPE);

        String contactID = null;
        try {
            // Insert the raw contact with its data rows; the first result is
            // the new raw contact.
            ContentProviderResult[] result = cr.applyBatch(
                    ContactsContract.AUTHORITY, operationsStruct);

            // Result 0 belongs to the raw contact insert; its URI ends in the new raw contact id.
            Uri rawContactUri = result[0].uri;
            long rawContactId = ContentUris.parseId(rawContactUri);
            contactID = String.valueOf(rawContactId);
            // The raw id is recorded and the contact id is cleared, since the aggregate id is
            // unknown until it is read back with getContactID.
            p.setRawContactID(contactID);
            p.setContactID("");
        } catch (Exception e) {
            e.printStackTrace();
            contactID = null;
        }
        return contactID;
    }

    /**
     * Loads one contact's data rows by contact id and rebuilds a PersonContact through
     * ContactData.addValue. The row order is display name, then contact id. The last two
     * projection columns of ContactConst.ContactContentConst are read as mimetype and contact id.
     * Returns null if the id has no rows, the map has no entry under that id, or anything throws.
     */
    public PersonContact getPersonContact(String id) {
        Cursor cursor = null;
        PersonContact person = null;
        try {
            ContactData data = new ContactData(mContext);

            String whereStatement = ContactsContract.Data.CONTACT_ID + "=" + id;

            Uri CONTENT_URI = Data.CONTENT_URI;
            cursor = mContext.getContentResolver().query(CONTENT_URI,
                    ContactConst.ContactContentConst, whereStatement, null,
                    ContactsContract.Data.DISPLAY_NAME + ","
                            + ContactsContract.Data.CONTACT_ID);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String mimetype = cursor
                            .getString(ContactConst.ContactContentConst.length - 2);
                    String contactID = cursor
                            .getString(ContactConst.ContactContentConst.length - 1);
                    data.addValue(mimetype, cursor, contactID);
                }
            }
            HashMap<String, PersonContact> personList = data.getContacts();

            person = personList.get(id);
        } catch (Exception e) {
            e.printStackTrace();
            person = null;
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }
        return person;
    }

    /**
     * One group of contacts sharing a value. mValue is the shared value, mIDs maps contact id to
     * its PersonContact (null when built from a provider query), and mCount is the group size used
     * to decide whether the group is a conflict.
     */
    class SameContact {
        public Integer mCount = 0;

        public String mValue = null;

        public String mContactID = "";

        public HashMap<String, PersonContact> mIDs = new HashMap<String, PersonContact>();
    }

    /**
     * Finds duplicate groups straight from the provider by three queries: phone rows whose data2
     * equals 2, email rows and name rows, each grouped by data1. If any query fails, it returns
     * null instead of partial data. Contacts are then loaded and enriched through localDB in
     * shrinkConflictedData.
     */
    public ContactData getConflicteData(LocalDatabaseProcessor localDB) {
        ContactData cd = null;
        ArrayList<SameContact> p1 = getPersonIDsBySamedKindData(
                "data2=2 and mimetype=\"vnd.android.cursor.item/phone_v2\"",
                new String[] { "data1", "contact_id", "raw_contact_id" });
        ArrayList<SameContact> p2 = getPersonIDsBySamedKindData(
                "mimetype=\"vnd.android.cursor.item/email_v2\"", new String[] {
                        "data1", "contact_id", "raw_contact_id" });
        ArrayList<SameContact> ps = getPersonIDsBySamedKindData(
                "mimetype=\"vnd.android.cursor.item/name\"", new String[] {
                        "data1", "contact_id", "raw_contact_id" });
        if (p1 == null || p2 == null || ps == null)
            return null;

        cd = new ContactData();

        shrinkConflictedData(p1, p2, ps, cd, localDB);

        Convertor.getConflictedPerson(cd);

        return cd;
    }

    /**
     * Same grouping as the query-based overload, but over the PersonContact map already held in
     * contacts. Phones are matched only when data2 equals TYPE_MOBILE. The groups' PersonContact
     * objects are reused directly, and the conflicted and solo lists are written into the passed
     * object, which is also returned.
     */
    public ContactData getConflicteData(ContactData contacts) {
        Integer phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        ArrayList<SameContact> p1 = getPersonIDsBySamedKindData(
                PersonContact.KindsDataIndex.Phone, "data1", "data2",
                phoneType.toString(), contacts.getContacts());
        ArrayList<SameContact> p2 = getPersonIDsBySamedKindData(
                PersonContact.KindsDataIndex.Email, "data1", null, null,
                contacts.getContacts());
        ArrayList<SameContact> ps = getPersonIDsBySamedKindData(
                PersonContact.KindsDataIndex.StructuredName, "data1", null,
                null, contacts.getContacts());

        ContactData cd = contacts;

        shrinkConflictedData(p1, p2, ps, cd, null);

        Convertor.getConflictedPerson(cd);

        return cd;
    }

    /**
     * The merges give priority phone, then email, then name: an id already in a phone group is
     * removed from email and name groups, and one in an email group is removed from name groups.
     * Groups whose mCount is still above 1 become ConflictedPerson entries keyed "1", "2" and so
     * on in traversal order. Other groups send their ids to the solo list, and a group emptied by
     * the merges contributes nothing.
     */
    private void shrinkConflictedData(ArrayList<SameContact> p1,
            ArrayList<SameContact> p2, ArrayList<SameContact> ps, ContactData cd,
            LocalDatabaseProcessor localDB) {
        mergeSameContact(p1, ps);
        mergeSameContact(p2, ps);
        mergeSameContact(p1, p2);

        p1.addAll(p2);

        p1.addAll(ps);

        int setIndex = 0;
        for (SameContact sc : p1) {
            ConflictedPerson cp = null;
            if (sc.mCount > 1) {
                // An existing entry under the same key is reused, so candidates add to whatever cd
                // already holds there.
                cp = cd.getConflictedContacts().get(String.valueOf(++setIndex));
                if (cp == null) {
                    cp = new ConflictedPerson();
                    cd.getConflictedContacts().put(
                            Integer.toString(setIndex), cp);
                }
            }
            for (String contactID : sc.mIDs.keySet()) {
                PersonContact candidate = null;
                // With a local database, the candidate is re-read from the provider and given its
                // stored info. If no data code is stored, the code is recalculated from the
                // current data. When a photo exists, its SHA-1 is added as a photos entry. Ids the
                // provider no longer has are skipped.
                if (localDB != null) {
                    PersonContact temp = getPersonContact(contactID);
                    if (temp == null)
                        continue;

                    localDB.updatePersonInfo(temp, temp.getContactID());
                    if (TextUtils.isEmpty(temp.getDataCode())) {
                        // no stored data code: recalculate it from the
                        // current contact data.
                        String realWrongDataCode = temp.calcContactCode();
                        temp.setDataCode(realWrongDataCode);
                    }

                    byte[] photo = getPhoto(mContext,
                            Integer.parseInt(temp.getContactID()));
                    if (photo != null) {
                        String sha1 = Encode.SHA1Encode(photo);

                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("sha1", sha1);
                        temp.getPhotos().add(hashMap);
                    }

                    candidate = temp;

                } else
                    candidate = sc.mIDs.get(contactID);

                if (cp == null) {
                    cd.getSoloPersons().add(candidate);
                } else {
                    cp.mCandidates.add(candidate);
                }
            }
        }
    }

    /**
     * For each group in p1, removes its ids from every group in p2 and lowers that group's mCount
     * to match; p1 is never changed. For example, phone group {5,7} against name group {5,9}
     * leaves the name group {9} with mCount reduced by one, so it no longer counts as a conflict.
     */
    private void mergeSameContact(ArrayList<SameContact> p1,
            ArrayList<SameContact> p2) {
        if (p1 == null || p2 == null) {
            return;
        }

        for (SameContact dst : p1) {
            for (SameContact src : p2) {
                String[] keys = src.mIDs.keySet().toArray(new String[] {});
                for (int i = 0; i < keys.length; i++) {
                    if (dst.mIDs.containsKey(keys[i])) {
                        src.mIDs.remove(keys[i]);
                        src.mCount--;
                    }
                }
            }
        }
    }

    /**
     * Groups provider rows by the first projected column. Column 1 must be the contact id. mCount
     * counts every matching row, while mIDs keeps only contacts not marked ignored, and only
     * groups with at least two ids and a non-empty value are kept. Returns null if the query
     * returns null or anything throws.
     */
    ArrayList<SameContact> getPersonIDsBySamedKindData(String whereStatement,
            String[] dataKeys) {
        Cursor cursor = null;
        ArrayList<SameContact> ret = null;

        try {
            HashMap<String, SameContact> hash = new HashMap<String, SameContact>();

            Uri CONTENT_URI = Data.CONTENT_URI;

            String sortOrder = null;
            cursor = mContext.getContentResolver().query(CONTENT_URI,
                    dataKeys, whereStatement, null, sortOrder);
            if (cursor == null) {
                return ret;
            }
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(0);
                String contactID = cursor.getString(1);
                cursor.getString(2);

                SameContact sc = hash.get(phoneNumber);
                if (sc == null) {
                    sc = new SameContact();
                    sc.mCount = 1;
                    sc.mValue = phoneNumber;

                    sc.mContactID = contactID;

                    hash.put(phoneNumber, sc);
                } else {
                    sc.mCount++;
                }

                // skip contacts marked as ignored (any value other than 0)
                String ignore = LocalDatabaseProcessor.getLocalDBItemProp(
                        contactID, "ignore");
                if (!TextUtils.isEmpty(ignore)) {
                    if (!TextUtils.isDigitsOnly(ignore)
                            || Integer.parseInt(ignore) != 0) {
                        continue;
                    }
                }

                sc.mIDs.put(contactID, null);
            }

            ArrayList<SameContact> list = new ArrayList<SameContact>();
            for (String key : hash.keySet()) {
                SameContact value = hash.get(key);
                if (value.mIDs.size() <= 1 || TextUtils.isEmpty(value.mValue)) {
                } else {
                    list.add(value);
                }
            }

            // a contact id belongs to one group only; a group left with a
            // single id is folded into the later group
            for (int i = 0; i < list.size() - 1; i++) {
                SameContact dst = list.get(i);
                for (int j = i + 1; j < list.size(); j++) {
                    SameContact src = list.get(j);

                    for(String key : src.mIDs.keySet()){
                        if (dst.mIDs.containsKey(key)) {
                            dst.mIDs.remove(key);
                            dst.mCount--;
                        }
                    }

                    if (dst.mIDs.size() == 1) {
                        src.mIDs.putAll(dst.mIDs);
                        dst.mIDs.clear();
                    }
                }
            }

            ret = list;

        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }

        return ret;
    }

    /**
     * Builds the same groups from in-memory contacts. Each kind row whose targetKey value is
     * present is a candidate. When extraKey is given, extraValue must be non-null and equal the
     * row's extraKey value. mCount counts matching rows rather than distinct contacts, so one
     * contact listing the same value twice yields mCount 2 with a single id. Returns null if
     * anything throws, including a contact returning a null kind list.
     */
    ArrayList<SameContact> getPersonIDsBySamedKindData(
            PersonContact.KindsDataIndex kdIndex, String targetKey,
            String extraKey, String extraValue,
            HashMap<String, PersonContact> _PersonList) {
        ArrayList<SameContact> tempPhones = null;
        try {
            HashMap<String, SameContact> hash = new HashMap<String, SameContact>();

            // record data that has the same value
            for (String index : _PersonList.keySet()) {
                PersonContact contact = _PersonList.get(index);
                ArrayList<HashMap<String, String>> kinds = contact
                        .getKindData(kdIndex);
                if (kinds.size() == 0)
                    continue;

                for (HashMap<String, String> kind : kinds) {
                    Object targetValue = kind.get(targetKey);
                    if (targetValue == null)
                        continue;

                    if (extraKey != null) {
                        Object extraObj = kind.get(extraKey);
                        if (extraObj == null
                                || extraValue.equals(extraObj.toString()) == false)
                            continue;
                    }

                    SameContact sc = hash.get(targetValue.toString());
                    if (sc == null) {
                        sc = new SameContact();
                        sc.mValue = targetValue.toString();

                        hash.put(targetValue.toString(), sc);
                    }
                    sc.mCount++;

                    sc.mIDs.put(contact.getContactID(), contact);
                }
            }

            tempPhones = new ArrayList<SameContact>();
            for (String number : hash.keySet()) {
                SameContact sc = hash.get(number);
                if (sc.mCount > 1) {
                    tempPhones.add(sc);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            tempPhones = null;
        }

        return tempPhones;
    }

    /**
     * Looks up contacts whose structured name equals name, runs a second query for the phone
     * number, then reads the photo of that contact. The loop breaks right after the first photo
     * lookup, so a later name match is tried only when the inner block throws. Returns null if
     * either argument is empty, no name matches, or the contact has no photo.
     */
    public static byte[] getPhoto(Context context, String name, String phoneNumber) {
        byte[] data = null;
        Cursor userCursor = null;
        try {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phoneNumber)) {
                // select matched name
                ContentResolver resolver = context.getContentResolver();
                String whereStatement = ContactsContract.Data.DATA1 + "=? and "
                        + ContactsContract.Data.MIMETYPE + "=?";

                Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
                userCursor = resolver.query(CONTENT_URI, new String[] {
                        ContactsContract.Data.CONTACT_ID, }, whereStatement,
                        new String[] { name, StructuredName.CONTENT_ITEM_TYPE },
                        null);
                while (userCursor.moveToNext()) {

                    // contact id
                    Integer contactID = userCursor.getInt(0);
                    whereStatement = ContactsContract.Data.CONTACT_ID + "="
                            + contactID.toString() + " and "
                            + ContactsContract.Data.DATA1 + "=?";
                    Cursor userCursor2 = null;
                    try {
                        userCursor2 = resolver.query(CONTENT_URI,
                                new String[] { Data.CONTACT_ID }, whereStatement,
                                new String[] { phoneNumber }, null);
                        userCursor2.moveToFirst();
                        // photo
                        data = getPhoto(context, contactID);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        MoreCloseables.closeQuietly(TAG, userCursor2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(TAG, userCursor);
        }
        return data;
    }

    /**
     * Returns the blob of the first Photo data row of the contact, or null when there is none or
     * the query fails.
     */
    public static byte[] getPhoto(Context context, Integer id) {
        byte[] photoBuff = null;
        Cursor cursor = null;
        try {
            Uri CONTENT_URI = Data.CONTENT_URI;
            String whereStatement = ContactsContract.Data.CONTACT_ID + "="
                    + id.toString() + " and "
                    + ContactsContract.Data.MIMETYPE + "='"
                    + Photo.CONTENT_ITEM_TYPE + "'";

            cursor = context.getContentResolver().query(CONTENT_URI,
                    new String[] { Photo.PHOTO }, whereStatement, null, null);
            try {
                if (cursor.getCount() == 0)
                    return photoBuff;

                cursor.moveToFirst();
                photoBuff = cursor.getBlob(0);
            } catch (Exception e) {
                e.printStackTrace();
                photoBuff = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            photoBuff = null;
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }

        return photoBuff;
    }

    /**
     * Inserts a new Photo data row for the raw contact and marks it super-primary; it does not
     * look for or replace an existing photo row, and errors are only printed.
     */
    public static void updatePhoto(Context context, String rawContactId,
            byte[] content) {
        Cursor cursor = null;
        try {
            ContentValues contentValues = new ContentValues();
            Uri uri = ContactsContract.Data.CONTENT_URI;
            contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
            contentValues.put(Data.IS_SUPER_PRIMARY, 1);
            contentValues.put(Photo.PHOTO, content);
            contentValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

            context.getContentResolver().insert(uri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }
    }

    /**
     * Returns the aggregate contact id of the first Data row owned by the raw contact, or null
     * when it has no rows or the query throws.
     */
    String getContactID(String rawContactID) {
        Cursor cursor = null;

        String contactID = null;
        try {
            Uri dataUri = Data.CONTENT_URI;
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(dataUri,
                    new String[] { ContactsContract.Data.CONTACT_ID },
                    ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactID,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactID = cursor.getString(0);
            }

        } catch (Exception e) {
            return null;
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }

        return contactID;
    }

    /**
     * A contact can own several raw contacts; this returns the raw id of whichever Data row the
     * provider returns first, or null when there is none or the query fails.
     */
    public static String getRawContactID(Context context, String contactID) {
        Cursor cursor = null;

        String rawContactID = null;
        try {
            Uri dataUri = Data.CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(dataUri, new String[] { Data.RAW_CONTACT_ID },
                    Data.CONTACT_ID + "=" + contactID, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                rawContactID = cursor.getString(0);
            }

        } catch (Exception e) {
            return null;
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }

        return rawContactID;
    }

    /**
     * Counts rows of the Contacts table. On API level 11 and up, the query carries the
     * default-directory parameter and sort key from LocalDatabaseProcessor. Returns -1 when the
     * cursor is null or the query throws.
     */
    public int getLocalFullCount() {
        Cursor cursor = null;
        try {
            Uri dataUri;
            String sortOrder = null;
            ContentResolver resolver = mContext.getContentResolver();
            if (Build.VERSION.SDK_INT >= 11) {
                dataUri = Contacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(LocalDatabaseProcessor.DIRECTORY_PARAM_KEY,
                                String.valueOf(LocalDatabaseProcessor.DIRECTORY_DEFAULT))
                        .build();
                sortOrder = LocalDatabaseProcessor.SORT_KEY_PRIMARY;
            } else {
                dataUri = Contacts.CONTENT_URI.buildUpon().build();
            }
            cursor = resolver.query(dataUri, new String[] { Contacts._ID },
                    null, null, sortOrder);
            if (cursor != null)
                return cursor.getCount();
        } catch (Exception e) {
        } finally {
            MoreCloseables.closeQuietly(TAG, cursor);
        }
        return -1;
    }
}
