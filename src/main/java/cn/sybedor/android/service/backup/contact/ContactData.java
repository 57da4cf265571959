/*
 * Holds one sync pass's contacts, keyed by string id, in separate maps for all, added, removed,
 * updated, synced, failed and conflicted entries, plus a list of solo persons. addValue builds
 * PersonContact entries from contact-data cursor rows, one row at a time, and classify then moves
 * each entry out of the full map into the category its state ordinal names. parseBatchResult
 * builds a fresh instance from a server batch reply and records server timestamps in StatusCache
 * as it goes. The maps are created lazily by their getters and emptied by close. copyFrom shares
 * another instance's maps, clone makes deep copies, and parceling writes and reads the fields in
 * one fixed order.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.sdk.model.AbsKscData;
import cn.sybedor.android.sdk.model.IKscData;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.contact.LocalDatabaseBuilder.ContactState;
import cn.sybedor.android.utils.Base64;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * 联系人数据，以contact作为同步的单位。
 */
public class ContactData extends AbsKscData implements Parcelable,Closeable{


	/**
	 * Turns a decoded server reply map into a ContactData through parseBatchResult; the array keys
	 * are not used.
	 */
	public static final IKscData.Parser<ContactData> PARSER = new IKscData.Parser<ContactData>() {
		public ContactData parserMap(Map<String, Object> data,
				String... arrayKeys) throws DataFormatException {
			return ContactData.parseBatchResult(data);
		}
	};	
	
	/**
	 * Rebuilds an instance from a parcel through the Parcel constructor, which reads fields in the
	 * order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<ContactData> CREATOR = new Creator<ContactData>(){
		@Override
		public ContactData createFromParcel(Parcel source) {
			return new ContactData(source);
		}

		@Override
		public ContactData[] newArray(int size) {
			return new ContactData[size];
		}
	};
	
	public ContactData(){
		
	}
	
	/**
	 * The context is only stored here; no other shown method besides the photo helper reads it.
	 */
	public ContactData(Context context){
		mContext = context;
	}
	
	public ContactData(Parcel source)
	{
		readFromParcel(source);
	}
	
	/**
	 * Filled by addValue and emptied by classify, which moves each entry into one of the category
	 * maps below.
	 */
	HashMap<String, PersonContact> mFullContacts = null;
	HashMap<String, PersonContact> mAddedContacts = null;
	HashMap<String, PersonContact> mRemovedContacts = null;
	HashMap<String, PersonContact> mUpdatedContacts = null;
	HashMap<String, PersonContact> mSyncedContacts = null;
	HashMap<String, PersonContact> mFailedAddedContacts = null;
	HashMap<String, PersonContact> mFailedRemovedContacts = null;
	HashMap<String, PersonContact> mFailedUpdatedContacts = null;
	HashMap<String, ConflictedPerson> mConflictedContacts = null;
	
	/**
	 * Only cloned, parceled and dropped in this class; nothing here adds to it.
	 */
	ArrayList<PersonContact> mSoloPersons = null;
	
	Context mContext = null;
	
	/**
	 * Each getter below creates its collection on first call, so calling one always allocates; to
	 * test a category without that side effect use the matching is...Empty method, which treats
	 * null and empty alike.
	 */
	public HashMap<String, PersonContact> getContacts()
	{
		if (mFullContacts == null) {
			mFullContacts = new HashMap<String, PersonContact>();
		}
		return mFullContacts;
	}
	public HashMap<String, PersonContact> getAddedContacts()
	{
		if (mAddedContacts == null) {
			mAddedContacts = new HashMap<String, PersonContact>();
		}
		return mAddedContacts;
	}
	public HashMap<String, PersonContact> getRemovedContacts()
	{
		if (mRemovedContacts == null) {
			mRemovedContacts = new HashMap<String, PersonContact>();
		}
		return mRemovedContacts;
	}
	public HashMap<String, PersonContact> getUpdatedContacts()
	{
		if (mUpdatedContacts == null) {
			mUpdatedContacts = new HashMap<String, PersonContact>();
		}
		return mUpdatedContacts;
	}
	public HashMap<String, PersonContact> getSyncedContacts()
	{
		if (mSyncedContacts == null) {
			mSyncedContacts = new HashMap<String, PersonContact>();
		}
		return mSyncedContacts;
	}
	public HashMap<String, PersonContact> getFailedAddedContacts()
	{
		if (mFailedAddedContacts == null) {
			mFailedAddedContacts = new HashMap<String, PersonContact>();
		}
		return mFailedAddedContacts;
	}
	public HashMap<String, PersonContact> getFailedRemovedContacts()
	{
		if (mFailedRemovedContacts == null) {
			mFailedRemovedContacts = new HashMap<String, PersonContact>();
		}
		return mFailedRemovedContacts;
	}	
	public HashMap<String, PersonContact> getFailedUpdatedContacts()
	{
		if (mFailedUpdatedContacts == null) {
			mFailedUpdatedContacts = new HashMap<String, PersonContact>();
		}
		return mFailedUpdatedContacts;
	}	
	public HashMap<String, ConflictedPerson> getConflictedContacts()
	{
		if (mConflictedContacts == null) {
			mConflictedContacts = new HashMap<String, ConflictedPerson>();
		}
		return mConflictedContacts;
	}
	
	public ArrayList<PersonContact> getSoloPersons()
	{
		if (mSoloPersons == null) {
			mSoloPersons = new ArrayList<PersonContact>();
		}
		return mSoloPersons;
	}
	
	/**
	 * Returns a boxed Boolean, true both when the map was never created and when it holds no
	 * entries.
	 */
	public Boolean isContactsEmpty()
	{
		if (mFullContacts == null) {
			return true;
		}
		return mFullContacts.isEmpty();
	}
	
	public Boolean isAddedContactsEmpty()
	{
		if (mAddedContacts == null) {
			return true;
		}
		return mAddedContacts.isEmpty();
	}
	public Boolean isRemovedContactsEmpty()
	{
		if (mRemovedContacts == null) {
			return true;
		}
		return mRemovedContacts.isEmpty();
	}
	public Boolean isUpdatedContactsEmpty()
	{
		if (mUpdatedContacts == null) {
			return true;
		}
		return mUpdatedContacts.isEmpty();
	}
	public Boolean isSyncedContactsEmpty()
	{
		if (mSyncedContacts == null) {
			return true;
		}
		return mSyncedContacts.isEmpty();
	}
	public Boolean isFailedAddedContactsEmpty()
	{
		if (mFailedAddedContacts == null) {
			return true;
		}
		return mFailedAddedContacts.isEmpty();
	}
	public Boolean isFailedRemovedContactsEmpty()
	{
		if (mFailedRemovedContacts == null) {
			return true;
		}
		return mFailedRemovedContacts.isEmpty();
	}	
	public Boolean isFailedUpdatedContactsEmpty()
	{
		if (mFailedUpdatedContacts == null) {
			return true;
		}
		return mFailedUpdatedContacts.isEmpty();
	}	
	public Boolean isConflictedContactsEmpty()
	{
		if (mConflictedContacts == null) {
			return true;
		}
		return mConflictedContacts.isEmpty();
	}
	
	/**
	 * Groups cursor rows by contact key: the first row for a key creates the PersonContact with
	 * its raw id, and later rows for the same key only append data. Rows with an unknown mime type
	 * still create the person but add nothing. Returns the key, or null when the mime type is
	 * empty, in which case no person is created.
	 */
	public String addValue(HashMap<String, PersonContact> persons, String mimeType, Cursor cur, String key)
	{
		String rawId;
		int nidx;
		if (TextUtils.isEmpty(mimeType))
		{
			Log.d(getClass().getSimpleName(),"mime is empty");
			return null;
		}
		
		// The raw id column is optional; when the projection lacks it, the person gets a null raw
		// id. Only the first row seen for a key sets it.
		nidx = cur.getColumnIndex("raw_contact_id");
		rawId = (nidx >= 0) ? cur.getString(nidx) : null;
		PersonContact person = persons.get(key);
		if (person == null) 
		{
			person = new PersonContact();
			person.setContactID(key);
			person.setRawContactID(rawId);
			persons.put(key, person);
		}

		if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) 
		{
			addEmailValue(cur, person.getEmails());
		} 
		else if (mimeType
				.equals(Event.CONTENT_ITEM_TYPE))
		{
			addEventValue(cur, person.getEvents());
		}		
		else if (mimeType
				.equals(Im.CONTENT_ITEM_TYPE))
		{
			addIMValue(cur, person.getIMs());
		} 		
		else if (mimeType
		.equals(Nickname.CONTENT_ITEM_TYPE))
		{
			addNicknameValue(cur, person.getNicknames());
		} 		
		else if (mimeType
		.equals(Note.CONTENT_ITEM_TYPE))
		{
			addNoteValue(cur, person.getNotes());
		} 		
		else if (mimeType
		.equals(Organization.CONTENT_ITEM_TYPE))
		{
			addOrganizationValue(cur, person.getOrganizations());
		} 		
		else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE))
		{
			addPhoneValue(cur, person.getPhones());
		}
		else if (mimeType.equals(Relation.CONTENT_ITEM_TYPE))
		{
			addRelationValue(cur, person.getRelations());
		}
		else if (mimeType.equals(SipAddress.CONTENT_ITEM_TYPE))
		{
			addSipAddressValue(cur, person.getSipAddresses());
		}			
		else if (mimeType
		.equals(StructuredName.CONTENT_ITEM_TYPE))
		{
			addStructuredNameValue(cur, person.getStructuredNames());
		} 		
		else if (mimeType
		.equals(StructuredPostal.CONTENT_ITEM_TYPE))
		{
			addStructuredPostalValue(cur, person.getStructuredPostals());
		} 		
		else if (mimeType.equals(Website.CONTENT_ITEM_TYPE))
		{
			addWebsiteValue(cur, person.getWebsites());
		}	
		// A matched mime type appends exactly one map to the person's list, so two phone rows for
		// one contact give two entries in getPhones.
		return key;
	}
	
	/**
	 * Same grouping, but always into the full map, which getContacts creates if needed.
	 */
	public void addValue(String mimeType, Cursor cur, String key)
	{
		addValue(getContacts(), mimeType, cur, key);
	}
	
	private void addEmailValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactEmailConst, list);
	}
	private void addEventValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactEventConst, list);
	}
	@SuppressWarnings("unused")
	private void addGroupMemebershipValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
	     addTypedValue(cursor, ContactConst.ContactGroupMemebership, list);
	}
	
	/**
	 * Unlike addTypedValue, this reads by fixed positions and skips column 4: key 4 takes column 5
	 * and key 5 takes column 6, so the cursor projection must put those columns there.
	 */
	private void addIMValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
	     HashMap<String, String> hm = new HashMap<String, String>();
	     hm.put(ContactConst.ContactIMConst[0], cursor.getString(0));
	     hm.put(ContactConst.ContactIMConst[1], cursor.getString(1));
	     hm.put(ContactConst.ContactIMConst[2], cursor.getString(2));
	     hm.put(ContactConst.ContactIMConst[3], cursor.getString(3));
	     hm.put(ContactConst.ContactIMConst[4], cursor.getString(5));
	     hm.put(ContactConst.ContactIMConst[5], cursor.getString(6));
	     list.add(hm);
	}
	private void addNicknameValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
	     addTypedValue(cursor, ContactConst.ContactNicknameConst, list);
	}
	
	private void addNoteValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
	     addTypedValue(cursor, ContactConst.ContactNoteConst, list);
	}
	
	private void addOrganizationValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactOrganizationConst, list);
	}
	private void addPhoneValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactPhoneConst, list);
	}
	@SuppressWarnings("unused")
	private void addPhotoValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		if((mContext == null) ||
			((SyncEnvironment.isWifi() && SyncEnvironment.isContactWifiOnly())
			|| !SyncEnvironment.isContactWifiOnly()))
		{
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put(ContactConst.ContactPhotoConst[0], cursor.getString(0));
			hm.put(ContactConst.ContactPhotoConst[1], cursor.getString(14));
			
			byte[]byteArray = cursor.getBlob(15);
			if((byteArray != null) && (byteArray.length > 0))
			{
				hm.put(ContactConst.ContactPhotoConst[2], Base64.encodeToString(byteArray, 2));
			}
			list.add(hm);
		}
	}
	private void addRelationValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactRelationConst, list);
	}
	private void addSipAddressValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactSipAddressConst, list);
	}
	
	private void addStructuredNameValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactStructuredNameConst, list);
	}
	
	private void addStructuredPostalValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactStructuredPostalConst, list);
	}
	
	private void addWebsiteValue(Cursor cursor, ArrayList<HashMap<String, String>> list)
	{
		addTypedValue(cursor, ContactConst.ContactWebsiteConst, list);
	}
	
	/**
	 * Key i of the array takes the string in cursor column i, so the cursor projection must list
	 * its columns in the same order as the array. For a three-name array, columns 0, 1 and 2 are
	 * read into one new map appended to the list. A null column stores a null value.
	 */
	private void addTypedValue(Cursor cursor, String[] cos, ArrayList<HashMap<String, String>> list)
	{
		HashMap<String, String> hm = new HashMap<String, String>();
		int index = 0;
		for (String key : cos)
		{
		     hm.put(key, cursor.getString(index));
		     index++;
		}
		list.add(hm);
	}
	
	/**
	 * Requires the full map to exist, since it is read directly and not through getContacts. Every
	 * entry is removed from the full map, so on return it is empty; entries whose state is not one
	 * of the four cases below are dropped without being filed anywhere.
	 */
	public void classify()
	{
		while (true)
		{
			//每次重新取迭代器，因为循环中会删除元素
			Iterator<String> iterator = mFullContacts.keySet().iterator();
			if (!iterator.hasNext()) {
				return;
			}
			String key = iterator.next();
			PersonContact person = mFullContacts.get(key);
			// The stored state is an ordinal of ContactState; a value outside that enum's range
			// throws ArrayIndexOutOfBoundsException.
			switch(ContactState.values()[person.getState()])
			{
			case STATE_ADD:
				getAddedContacts().put(key, person);
				break;
			case STATE_UPDATE:
				getUpdatedContacts().put(key, person);
				break;
			case STATE_REMOVE:
				getRemovedContacts().put(key, person);
				break;
			case STATE_SYNCED:
				getSyncedContacts().put(key, person);
				break;
			default:
				break;
			}
			// Removing through the map while iterating its key set would throw
			// ConcurrentModificationException on the next step, which is why a fresh iterator is
			// taken on each pass.
			mFullContacts.remove(key);
		}
	}
	
	private void clearCategory(HashMap<String, PersonContact> category)
	{
		if (category != null)
		{
			category.clear();
		}
	}
	
	/**
	 * Empties and nulls every category through close; the declared IOException is only printed,
	 * never passed on.
	 */
	public void clear()
	{
		try 
		{
			close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * After clearing this instance, takes the source's non-empty maps by reference, not by copy,
	 * so later changes through either object show in both, and closing one empties the shared maps
	 * for the other. Categories empty in the source stay null here. The solo list and context are
	 * not taken over.
	 */
	public void copyFrom(ContactData source)
	{
		if(this != source)
		{
			clear();
			if(!source.isAddedContactsEmpty())
			{
				mAddedContacts = source.getAddedContacts();
			}
			if(!source.isConflictedContactsEmpty())
			{
				mConflictedContacts = source.getConflictedContacts();
			}
			if(!source.isContactsEmpty())
			{
				mFullContacts = source.getContacts();
			}
			if(!source.isFailedAddedContactsEmpty())
			{
				mFailedAddedContacts = source.getFailedAddedContacts();
			}
			if(!source.isFailedRemovedContactsEmpty())
			{
				mFailedRemovedContacts = source.getFailedRemovedContacts();
			}
			if(!source.isRemovedContactsEmpty())
			{
				mRemovedContacts = source.getRemovedContacts();
			}
			if(!source.isSyncedContactsEmpty())
			{
				mSyncedContacts = source.getSyncedContacts();
			}
			if(!source.isUpdatedContactsEmpty())
			{
				mUpdatedContacts = source.getUpdatedContacts();
			}				
		}
		
	}
	
	/**
	 * Builds one comma-separated string with four semicolon-separated fields per conflict: left
	 * id, left data code, right id, right data code. Two conflicts give a string like
	 * 1;a;2;b,3;c;4;d, with the pairs in HashMap iteration order. Returns null when the conflict
	 * map was never created and an empty string when it exists but is empty.
	 */
	public String getConflictedHashCode()
	{
		if (mConflictedContacts != null)
		{
			StringBuilder sb = new StringBuilder();
			
			for (String key : mConflictedContacts.keySet())
			{
				// The length check keeps the comma off the first pair, so the string never starts
				// or ends with a separator.
				if (sb.toString().length() > 0) {
					sb.append(',');
				}
				ConflictedPerson person = mConflictedContacts.get(key);
				sb.append(person.mLeftPersonContact.getContactID()).
				   append(';').
				   append(person.mLeftPersonContact.getDataCode()).
				   append(';').
				   append(person.mRightPersonContact.getContactID()).
				   append(';').
				   append(person.mRightPersonContact.getDataCode());
			}
			return sb.toString();
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		clearCategory(mFullContacts);
		mFullContacts = null;
		clearCategory(mAddedContacts);
		mAddedContacts = null;
		clearCategory(mRemovedContacts);
		mRemovedContacts = null;
		clearCategory(mUpdatedContacts);
		mUpdatedContacts = null;
		clearCategory(mSyncedContacts);
		mSyncedContacts = null;
		clearCategory(mFailedAddedContacts);
		mFailedAddedContacts = null;
		clearCategory(mFailedRemovedContacts);
		mFailedRemovedContacts = null;
		clearCategory(mFailedUpdatedContacts);
		mFailedUpdatedContacts = null;

		if (mConflictedContacts != null) {
			mConflictedContacts.clear();
		}
		mConflictedContacts = null;
		mSoloPersons = null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeMap(getContacts());
		dest.writeMap(getAddedContacts());
		dest.writeMap(getUpdatedContacts());
		dest.writeMap(getRemovedContacts());
		dest.writeMap(getSyncedContacts());
		dest.writeMap(getFailedAddedContacts());
		dest.writeMap(getFailedRemovedContacts());
		dest.writeMap(getFailedUpdatedContacts());
		dest.writeMap(getConflictedContacts());
		dest.writeList(getSoloPersons());
	}

	/**
	 * Reads into the maps the getters create, in the same order writeToParcel used.
	 * PersonContact's class loader is used for every value, including conflict entries.
	 */
	private void readFromParcel(Parcel source) {
		ClassLoader loader = PersonContact.class.getClassLoader();

		source.readMap(getContacts(), loader);
		source.readMap(getAddedContacts(), loader);
		source.readMap(getUpdatedContacts(), loader);
		source.readMap(getRemovedContacts(), loader);
		source.readMap(getSyncedContacts(), loader);
		source.readMap(getFailedAddedContacts(), loader);
		source.readMap(getFailedRemovedContacts(), loader);
		source.readMap(getFailedUpdatedContacts(), loader);
		source.readMap(getConflictedContacts(), loader);		
		mSoloPersons = source.readArrayList(loader);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		ContactData contactData = new ContactData();

		PersonContact cloneObj;

        contactData.getContacts().putAll(cloneCache(mFullContacts));
        contactData.getAddedContacts().putAll(cloneCache(mAddedContacts));
        contactData.getRemovedContacts().putAll(cloneCache(mRemovedContacts));
        contactData.getUpdatedContacts().putAll(cloneCache(mUpdatedContacts));
        contactData. getSyncedContacts().putAll(cloneCache(mSyncedContacts));
        contactData.getFailedAddedContacts().putAll(cloneCache(mFailedAddedContacts));
        contactData.getFailedRemovedContacts().putAll(cloneCache(mFailedRemovedContacts));
        contactData.getFailedUpdatedContacts().putAll(cloneCache(mFailedUpdatedContacts));

		if (mConflictedContacts != null)
		{
			ConflictedPerson personObj;
			for (String key : mConflictedContacts.keySet())
			{
				personObj = mConflictedContacts.get(key);
				if (personObj == null) {
					contactData.getConflictedContacts().put(key, personObj);
				} else {
					contactData.getConflictedContacts().put(key, personObj.cloneConflictedPerson());
				}
			}
		}

		if (mSoloPersons != null)
		{
			for(PersonContact item : mSoloPersons)
			{
				cloneObj = item.clonePerson();
				contactData.getSoloPersons().add(cloneObj);
			}
		}

		return contactData;
	}

	/**
	 * Returns a new map with the same keys, each non-null value replaced by its clonePerson
	 * result.
	 */
	HashMap<String, PersonContact> cloneCache(HashMap<String, PersonContact> source) 
	{
		PersonContact cloneObj;
		HashMap<String, PersonContact> clone = new HashMap<String, PersonContact>();

		// A category that was never created copies as an empty one.
		if (source == null) {
			return (clone);
		}

		for (String key : source.keySet())
		{
			cloneObj = source.get(key);
			if (cloneObj == null) {
				clone.put(key, cloneObj);
			} else {
				clone.put(key, cloneObj.clonePerson());
			}
		}
		
		return clone;
	}

	/**
	 * Any exception from clone is printed and gives a null result, so callers must check for null.
	 */
	public ContactData cloneContact()
	{
		Object obj = null;
		try
		{
			obj = this.clone();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (obj != null) {
			return (ContactData)obj;
		}
		return null;
	}

	/**
	 * Counts only the full, added, removed, updated and synced maps; failed, conflicted and solo
	 * entries do not make the data non-empty. A category that was never created counts as empty.
	 */
	public boolean isEmpty()
	{
		boolean isempty = true;
		if(mFullContacts != null)
		{
			isempty = isempty & mFullContacts.isEmpty();
		}
		if(mAddedContacts != null)
		{
			isempty = isempty & mAddedContacts.isEmpty();
		}
		if(mRemovedContacts != null)
		{
			isempty = isempty & mRemovedContacts.isEmpty();
		}
		if(mUpdatedContacts != null)
		{
			isempty = isempty & mUpdatedContacts.isEmpty();
		}
		if(mSyncedContacts != null)
		{
			isempty = isempty & mSyncedContacts.isEmpty();
		}
		return isempty;
	}
	
	/**
	 * Sum of added, removed and updated sizes; with 3 added, 1 removed and no update map the
	 * result is 4. Synced, failed and conflicted entries are not counted.
	 */
	public int diff()
	{
		int diff = 0;
		if(mAddedContacts != null)
		{
			diff = diff + mAddedContacts.size();
		}
		if(mRemovedContacts != null)
		{
			diff = diff + mRemovedContacts.size();
		}
		if(mUpdatedContacts != null)
		{
			diff = diff + mUpdatedContacts.size();
		}
		return diff;
	}
	
	/**
	 * Reads up to three sections, add, delete and update, in that order, each a map with
	 * error_msg, success_ids and failed_ids. The first section whose error_msg is not ok (any
	 * letter case) has its failed ids parsed and then throws InvalidParameterException, so later
	 * sections are not read and no ContactData is returned; StatusCache updates made while parsing
	 * stay in place.
	 */
	private static ContactData parseBatchResult(Map<String, Object> data)
	{
		if (data == null)
		{
			throw new NullPointerException("");
		}
		
		Object value;
		
		ContactData contactData = new ContactData();

		value = data.get("add");
		if (value != null)
		{
			String errorStr;
			// The add section must be a HashMap instance, while the other two only need to be a
			// Map; anything else throws ClassCastException.
			Map<String, Object> item = (HashMap<String, Object>)value;
			
			// A missing error_msg throws NullPointerException here, and a missing success_ids list
			// makes the detail parser throw NullPointerException.
			errorStr = item.get("error_msg").toString();
			if (!errorStr.equalsIgnoreCase("ok"))
			{
				value = item.get("failed_ids");
				parseBatchResultDetail(value, contactData.getFailedAddedContacts(), ContactState.STATE_ADD);

				throw new InvalidParameterException("bad server id");
			}

			value = item.get("success_ids");
			parseBatchResultDetail(value, contactData.getAddedContacts(), ContactState.STATE_ADD);
		}
		value = data.get("delete");
		if (value != null)
		{
			String errorStr;
			Map<String, Object> item = (Map<String, Object>)value;
			
			errorStr = item.get("error_msg").toString();
			if (!errorStr.equalsIgnoreCase("ok"))
			{
				value = item.get("failed_ids");
				parseDeletedResultDetail(value, contactData.getFailedRemovedContacts());

				throw new InvalidParameterException("bad server id");
			}

			value = item.get("success_ids");
			parseDeletedResultDetail(value, contactData.getRemovedContacts());
		}
		value = data.get("update");
		if (value != null)
		{
			String errorStr;
			Map<String, Object> item = (Map<String, Object>)value;
			errorStr = item.get("error_msg").toString();
			if (!errorStr.equalsIgnoreCase("ok"))
			{
				value = item.get("failed_ids");
				parseBatchResultDetail(value, contactData.getFailedUpdatedContacts(), ContactState.STATE_UPDATE);

				throw new InvalidParameterException("bad server id");
			}

			value = item.get("success_ids");
			parseBatchResultDetail(value, contactData.getUpdatedContacts(), ContactState.STATE_UPDATE);
		}


		return contactData;
	}
	
	/*
	    "success_ids": [{
	        "ID": 44,
	        "local_id": 2,
	        "c_time": 1359349782,
	        "version": 0,
	        "data_code": "2_bd-ToNHUk"
	    }]
	*/
	private static Boolean parseBatchResultDetail(Object value,
			HashMap<String, PersonContact> contacts, ContactState cs) {
		// Each list entry becomes a PersonContact in the given state, stored under its server ID
		// as a string. The method returns true or throws; a missing list throws
		// NullPointerException, and a value that is not a list of maps throws ClassCastException.
		if (value == null)
		{
			throw new NullPointerException("");
		}
		Boolean ret = false;
		Long lvalue, timestamp;
		Map<String, Object> item;

		List<Map<String, Object>> data = (List<Map<String, Object>>) value;

		Object key;
		PersonContact item1;

		// Starts from the cached contact timestamp and the cached earliest time; 0 in the begin
		// time means none is recorded yet.
		timestamp = StatusCache.getContactTimestamp();
		Long beginTime = StatusCache.getBeginTime();

		for(int i=0; i<data.size(); i++)
		{
			item = data.get(i);

			item1 = new PersonContact();
			item1.setState(cs.ordinal());
			// A bad field is printed and ends parsing of that entry only, so fields read before it
			// are kept and the entry can still be stored.
			try
			{
				key = item.get("ID");
				if (key != null) {
					item1.setServerID(Long.parseLong(key.toString()));
				}
				
				//获取联系人的服务器上的C_time
				lvalue = asNumber(item.get("c_time"),0).longValue();
				// Keeps a running maximum: with 100 cached and c_time values 150 then 120, the
				// paging timestamp is written once, with 150. The comparison reads the contact
				// timestamp but writes only the paging timestamp.
				if(timestamp < lvalue)
				{
					//用于保存服务器上联系人写入的最大时间戳
					timestamp = lvalue;
					StatusCache.setContactPagingTimestamp(timestamp);
				}
				
				
				//记录最早的时间戳
				if (0 == beginTime)
				{
					beginTime = lvalue;
				}
				else
				{
					if(beginTime > lvalue){
						beginTime = lvalue;
					}
				}
				// Keeps a running minimum, written back after every entry: with nothing recorded
				// and c_time values 150 then 120, the begin time becomes 150 and then 120. An
				// entry with c_time 0 sets it to 0, which the next entry then treats as unset and
				// replaces.
				StatusCache.setBeginTime(beginTime);
				
				
				key = item.get("local_id");
				if (key != null) {
					item1.setLocalID(Long.parseLong(key.toString()));
				}
				key = item.get("version");
				if (key != null) {
					item1.setVersion(Integer.parseInt(key.toString()));
				}
				key = item.get("data_code");
				if (key != null) {
					item1.setDataCode(key.toString());
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Entries whose server ID is 0 are not stored, and a later entry with the same ID
			// replaces an earlier one.
			if (item1.getServerID() != 0) {
				contacts.put(item1.getServerID().toString(), item1);
			}

		}

		ret = true;
		return (ret);
	}
	
	/**
	 * Same steps as parseBatchResultDetail, but every entry is marked STATE_REMOVE and its time
	 * comes from d_time instead of c_time.
	 */
	private static Boolean parseDeletedResultDetail(Object value, HashMap<String, PersonContact> contacts)
	{
		if (value == null)
		{
			throw new NullPointerException("");
		}
		Boolean ret = false;
		Long lvalue, timestamp ;
		Map<String, Object> item;

		List<Map<String, Object>> data = (List<Map<String, Object>>) value;

		Object key;
		PersonContact item1;

		timestamp = StatusCache.getContactTimestamp();
		Long beginTime = StatusCache.getBeginTime();
		
		for(int i=0; i<data.size(); i++)
		{
			item = data.get(i);

			item1 = new PersonContact();
			item1.setState(ContactState.STATE_REMOVE.ordinal());
			try
			{
				key = item.get("ID");
				if (key != null) {
					item1.setServerID(Long.parseLong(key.toString()));
				}
				
				//获取联系人的服务器上的d_time
				lvalue = asNumber(item.get("d_time"),0).longValue();
				if(timestamp < lvalue)
				{
					//用于保存服务器上联系人删除的最大时间戳
					timestamp = lvalue;
					StatusCache.setContactPagingTimestamp(timestamp);
				}
				
				
				//记录最早的时间戳
				if (0 == beginTime)
				{
					beginTime = lvalue;
				}
				else
				{
					if(beginTime > lvalue){
						beginTime = lvalue;
					}
				}
				StatusCache.setBeginTime(beginTime);
				
				key = item.get("local_id");
				if (key != null) {
					item1.setLocalID(Long.parseLong(key.toString()));
				}
				key = item.get("version");
				if (key != null) {
					item1.setVersion(Integer.parseInt(key.toString()));
				}

				key = item.get("data_code");
				if (key != null) {
					item1.setDataCode(key.toString());
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Only entries with a non-zero server ID go into the map; a duplicate ID keeps the
			// last entry.
			if (item1.getServerID() != 0) {
				contacts.put(item1.getServerID().toString(), item1);
			}

		}

		ret = true;
		return (ret);
	}
}
