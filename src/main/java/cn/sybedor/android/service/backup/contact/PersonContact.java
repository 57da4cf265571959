/*
 * Models one contact for backup and sync as fourteen per-kind lists of column-to-value maps, one
 * list per KindsDataIndex constant, next to scalar IDs, version, state and a data code. parser
 * builds a contact from a decoded server record, with parseKindsData and parseSpecificData turning
 * each kind's items into column maps. The Parcel constructor and writeToParcel carry a contact
 * between components in a fixed field order. calcContactCode condenses each kind into a
 * character-sum checksum and joins them in enum order. comparePerson, getMergeIndex, isMajorEqual
 * and mergeKindData compare those positions to pick the kinds that differ or to append server rows
 * into the local contact, treating the first major positions apart from the rest.
 */
package cn.sybedor.android.service.backup.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.sdk.model.AbsKscData;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.utils.Base64;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.LangUtils;

public class PersonContact extends AbsKscData implements Parcelable,
		Comparable<PersonContact> {

	/**
	 * Number of leading data-code positions (StructuredName, Phone and Email by enum order) that
	 * isMajorEqual and isMajorAbout compare and that mergeKindData leaves out of its per-position
	 * merge.
	 */
	static int major = 3;

	/**
	 * Each constant's ordinal is its position in the comma-separated code built by
	 * calcContactCode, so comparePerson and getMergeIndex turn a differing position i back into
	 * values()[i]; reordering or inserting constants would no longer line up with codes built in
	 * the old order.
	 */
	public enum KindsDataIndex {
		StructuredName, Phone, Email, Event, GroupMemebership, IM, Nickname, Note, Organization, Relation, SipAddress, StructuredPostal, Website, Photo;
		/**
		 * Column holding each kind's main value; every kind uses data1 except Photo, whose value
		 * sits in data15, the column getPhoto reads.
		 */
		private final static HashMap<KindsDataIndex, String> DATA_MAP = new HashMap<PersonContact.KindsDataIndex, String>();
		/**
		 * Column holding each kind's type; StructuredName, GroupMemebership, Note and Photo have
		 * no entry, so getTypeColumn returns null for them, and IM uses data5 instead of data2.
		 */
		private final static HashMap<KindsDataIndex, String> TYPE_MAP = new HashMap<PersonContact.KindsDataIndex, String>();
		static {
			DATA_MAP.put(StructuredName, "data1");
			DATA_MAP.put(Phone, "data1");
			DATA_MAP.put(Email, "data1");
			DATA_MAP.put(Event, "data1");
			DATA_MAP.put(GroupMemebership, "data1");
			DATA_MAP.put(IM, "data1");
			DATA_MAP.put(Nickname, "data1");
			DATA_MAP.put(Note, "data1");
			DATA_MAP.put(Organization, "data1");
			DATA_MAP.put(Relation, "data1");
			DATA_MAP.put(SipAddress, "data1");
			DATA_MAP.put(StructuredPostal, "data1");
			DATA_MAP.put(Website, "data1");
			DATA_MAP.put(Photo, "data15");
			
			TYPE_MAP.put(Phone, "data2");
			TYPE_MAP.put(Email, "data2");
			TYPE_MAP.put(Event, "data2");
			TYPE_MAP.put(IM, "data5");
			TYPE_MAP.put(Nickname, "data2");
			TYPE_MAP.put(Organization, "data2");
			TYPE_MAP.put(Relation, "data2");
			TYPE_MAP.put(SipAddress, "data2");
			TYPE_MAP.put(StructuredPostal, "data2");
			TYPE_MAP.put(Website, "data2");
		}
		public String getDataColumn() {
			return DATA_MAP.get(this);
		}

		public String getTypeColumn() {
			return TYPE_MAP.get(this);
		}
	}

	/**
	 * Per-kind rows, each a map from a column name such as data1 or data2 to its text; a list
	 * stays null until its getter, setter, setKindData or readFromParcel sets it, and calcCategory
	 * reports a null list as "0".
	 */
	ArrayList<HashMap<String, String>> mEmails = null;
	ArrayList<HashMap<String, String>> mEvents = null;
	ArrayList<HashMap<String, String>> mGroupMemeberships = null;
	ArrayList<HashMap<String, String>> mIMs = null;
	ArrayList<HashMap<String, String>> mNicknames = null;
	ArrayList<HashMap<String, String>> mNotes = null;
	ArrayList<HashMap<String, String>> mOrganizations = null;
	ArrayList<HashMap<String, String>> mPhones = null;
	ArrayList<HashMap<String, String>> mPhotos = null;
	ArrayList<HashMap<String, String>> mRelations = null;
	ArrayList<HashMap<String, String>> mSipAddresses = null;
	ArrayList<HashMap<String, String>> mStructuredNames = null;
	ArrayList<HashMap<String, String>> mStructuredPostals = null;
	ArrayList<HashMap<String, String>> mWebsites = null;

	/**
	 * Scalar sync fields; both constructors overwrite mLocalID with System.nanoTime, and mDataCode
	 * holds either the code from calcContactCode or the server's data_code.
	 */
	String mAction = "sync";
	Long mServerID = 0L;
	Long mLocalID = 0L;
	String mDataCode = "";
	int mVersion = 1;
	int mState = 0;
	String mData = "";
	String mExtension = "";
	String mContactID = "";
	String mRawContactID = "";
	boolean mIgnore = false;
	/**
	 * Creation and deletion times filled by parser; writeToParcel does not write them, so a
	 * contact rebuilt from a Parcel has both at 0.
	 */
	private long mCTime = 0;
	private long mDTime = 0;

	/**
	 * Lets Android rebuild contacts from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PersonContact> CREATOR = new Parcelable.Creator<PersonContact>() {

		@Override
		public PersonContact createFromParcel(Parcel source) {
			return new PersonContact(source);
		}

		@Override
		public PersonContact[] newArray(int size) {
			return new PersonContact[size];
		}

	};

	/**
	 * Seeds mLocalID with a time-based value; parser or setLocalID may replace it later.
	 */
	public PersonContact() {
		mLocalID = System.nanoTime();
	}
	
	/**
	 * readFromParcel then replaces the nanoTime ID with the parceled local ID.
	 */
	public PersonContact(Parcel src) {
		mLocalID = System.nanoTime();
		readFromParcel(src);
	}

	/**
	 * Like the other list getters below, this creates and keeps an empty list when none is set, so
	 * callers can append to the result and the change lands in this contact.
	 */
	public ArrayList<HashMap<String, String>> getEmails() {
		if (mEmails == null){
			mEmails = new ArrayList<HashMap<String, String>>();
		}
		return mEmails;
	}

	public ArrayList<HashMap<String, String>> getEvents() {
		if (mEvents == null){
			mEvents = new ArrayList<HashMap<String, String>>();
		}
		return mEvents;
	}

	public ArrayList<HashMap<String, String>> getGroupMemeberships() {
		if (mGroupMemeberships == null){
			mGroupMemeberships = new ArrayList<HashMap<String, String>>();
		}
		return mGroupMemeberships;
	}

	public ArrayList<HashMap<String, String>> getIMs() {
		if (mIMs == null){
			mIMs = new ArrayList<HashMap<String, String>>();
		}
		return mIMs;
	}

	public ArrayList<HashMap<String, String>> getNicknames() {
		if (mNicknames == null){
			mNicknames = new ArrayList<HashMap<String, String>>();
		}
		return mNicknames;
	}

	public ArrayList<HashMap<String, String>> getNotes() {
		if (mNotes == null){
			mNotes = new ArrayList<HashMap<String, String>>();
		}
		return mNotes;
	}

	public ArrayList<HashMap<String, String>> getOrganizations() {
		if (mOrganizations == null){
			mOrganizations = new ArrayList<HashMap<String, String>>();
		}
		return mOrganizations;
	}

	public ArrayList<HashMap<String, String>> getPhones() {
		if (mPhones == null){
			mPhones = new ArrayList<HashMap<String, String>>();
		}
		return mPhones;
	}

	public ArrayList<HashMap<String, String>> getPhotos() {
		if (mPhotos == null){
			mPhotos = new ArrayList<HashMap<String, String>>();
		}
		return mPhotos;
	}

	public ArrayList<HashMap<String, String>> getRelations() {
		if (mRelations == null){
			mRelations = new ArrayList<HashMap<String, String>>();
		}
		return mRelations;
	}

	public ArrayList<HashMap<String, String>> getSipAddresses() {
		if (mSipAddresses == null){
			mSipAddresses = new ArrayList<HashMap<String, String>>();
		}
		return mSipAddresses;
	}

	public ArrayList<HashMap<String, String>> getStructuredNames() {
		if (mStructuredNames == null){
			mStructuredNames = new ArrayList<HashMap<String, String>>();
		}
		return mStructuredNames;
	}

	public ArrayList<HashMap<String, String>> getStructuredPostals() {
		if (mStructuredPostals == null){
			mStructuredPostals = new ArrayList<HashMap<String, String>>();
		}
		return mStructuredPostals;
	}

	public ArrayList<HashMap<String, String>> getWebsites() {
		if (mWebsites == null){
			mWebsites = new ArrayList<HashMap<String, String>>();
		}
		return mWebsites;
	}

	/**
	 * Each kind's value getter lists the non-empty data1 values of its rows, and its data getter
	 * returns the first row whose data1 equals the given text; a null list gives an empty list or
	 * null, and neither getter creates the list.
	 */
	public ArrayList<String> getEmailValues() {
		return getKindDataValues(mEmails, "data1");
	}

	public HashMap<String, String> getEmailData(String value) {
		return getKindData(mEmails, "data1", value);
	}

	public ArrayList<String> getEventValues() {
		return getKindDataValues(mEvents, "data1");
	}

	public HashMap<String, String> getEventData(String value) {
		return getKindData(mEvents, "data1", value);
	}

	public ArrayList<String> getGroupMemebershipValues() {
		return getKindDataValues(mGroupMemeberships, "data1");
	}

	public HashMap<String, String> getGroupMemebershipData(String value) {
		return getKindData(mGroupMemeberships, "data1", value);
	}

	public ArrayList<String> getIMValues() {
		return getKindDataValues(mIMs, "data1");
	}

	public HashMap<String, String> getIMData(String value) {
		return getKindData(mIMs, "data1", value);
	}

	public ArrayList<String> getNicknameValues() {
		return getKindDataValues(mNicknames, "data1");
	}

	public HashMap<String, String> getNicknameData(String value) {
		return getKindData(mNicknames, "data1", value);
	}

	public ArrayList<String> getNoteValues() {
		return getKindDataValues(mNotes, "data1");
	}

	public HashMap<String, String> getNoteData(String value) {
		return getKindData(mNotes, "data1", value);
	}

	public ArrayList<String> getOrganizationValues() {
		return getKindDataValues(mOrganizations, "data1");
	}

	public HashMap<String, String> getOrganizationsData(String value) {
		return getKindData(mOrganizations, "data1", value);
	}

	public ArrayList<String> getPhoneValues() {
		return getKindDataValues(mPhones, "data1");
	}

	public HashMap<String, String> getPhonesData(String value) {
		return getKindData(mPhones, "data1", value);
	}

	/**
	 * Photos are left out of these lookups: the value list is always empty and getPhotoData always
	 * returns null, whatever mPhotos holds.
	 */
	public ArrayList<String> getPhotoValues() {
		return new ArrayList<String>();
	}

	public HashMap<String, String> getPhotoData(String value) {
		return null;
	}

	public ArrayList<String> getRelationValues() {
		return getKindDataValues(mRelations, "data1");
	}

	public HashMap<String, String> getRelationData(String value) {
		return getKindData(mRelations, "data1", value);
	}

	public ArrayList<String> getSipAddressValues() {
		return getKindDataValues(mSipAddresses, "data1");
	}

	public HashMap<String, String> getSipAddressData(String value) {
		return getKindData(mSipAddresses, "data1", value);
	}

	public ArrayList<String> getStructuredNameValues() {
		return getKindDataValues(mStructuredNames, "data1");
	}

	public HashMap<String, String> getStructuredNameData(String value) {
		return getKindData(mStructuredNames, "data1", value);
	}

	public ArrayList<String> getStructuredPostalValues() {
		return getKindDataValues(mStructuredPostals, "data1");
	}

	public HashMap<String, String> getStructuredPostalData(String value) {
		return getKindData(mStructuredPostals, "data1", value);
	}

	public ArrayList<String> getWebsiteValues() {
		return getKindDataValues(mWebsites, "data1");
	}

	public HashMap<String, String> getWebsiteData(String value) {
		return getKindData(mWebsites, "data1", value);
	}

	/**
	 * Collects item.get(uniqueKey) for each row in list order, skipping null and empty strings; a
	 * null list yields an empty result rather than null.
	 */
	ArrayList<String> getKindDataValues(
			ArrayList<HashMap<String, String>> data, String uniqueKey) {
		ArrayList<String> values = new ArrayList<String>();
		if (data != null) {
			if (data.size() > 1) {
				Log.i("", "");
			}
			for (HashMap<String, String> item : data) {
				String uniqueValue = item.get(uniqueKey);
				if (!TextUtils.isEmpty(uniqueValue)) {
					values.add(uniqueValue);
				}
			}
		}
		return values;
	}

	public void setServerID(Long iD) {
		mServerID = iD;
	}

	public void setLocalID(Long iD) {
		mLocalID = iD;
	}

	public void setDataCode(String dataCode) {
		mDataCode = dataCode;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public void setState(int state) {
		mState = state;
	}

	public void setData(String data) {
		mData = data;
	}

	public void setContactID(String id) {
		mContactID = id;
	}

	public void setRawContactID(String id) {
		mRawContactID = id;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public void setIgnore(boolean ignore) {
		this.mIgnore = ignore;
	}

	public boolean isIgnore() {
		return mIgnore;
	}

	public Long getServerID() {
		return mServerID;
	}

	public Long getLocalID() {
		return mLocalID;
	}

	public String getDataCode() {
		return mDataCode;
	}

	public int getVersion() {
		return mVersion;
	}

	public int getState() {
		return mState;
	}

	public String getContactID() {
		return mContactID;
	}

	public String getRawContactID() {
		return mRawContactID;
	}

	public String getData() {
		return mData;
	}

	public String getExtension() {
		return mExtension;
	}

	/**
	 * These setters replace the list reference itself, so the caller's list object becomes this
	 * contact's list; clone uses them to install its copies.
	 */
	public void setEmails(ArrayList<HashMap<String, String>> emails) {
		this.mEmails = emails;
	}

	public void setEvents(ArrayList<HashMap<String, String>> events) {
		this.mEvents = events;
	}

	public void setGroupMemeberships(
			ArrayList<HashMap<String, String>> groupMemeberships) {
		this.mGroupMemeberships = groupMemeberships;
	}

	public void setIMs(ArrayList<HashMap<String, String>> iMs) {
		this.mIMs = iMs;
	}

	public void setNicknames(ArrayList<HashMap<String, String>> nicknames) {
		this.mNicknames = nicknames;
	}

	public void setNotes(ArrayList<HashMap<String, String>> notes) {
		this.mNotes = notes;
	}

	public void setOrganizations(
			ArrayList<HashMap<String, String>> organizations) {
		this.mOrganizations = organizations;
	}

	public void setPhones(ArrayList<HashMap<String, String>> phones) {
		this.mPhones = phones;
	}

	public void setPhotos(ArrayList<HashMap<String, String>> photos) {
		this.mPhotos = photos;
	}

	public void setRelations(ArrayList<HashMap<String, String>> relations) {
		this.mRelations = relations;
	}

	public void setSipAddresses(ArrayList<HashMap<String, String>> sipAddresses) {
		this.mSipAddresses = sipAddresses;
	}

	public void setStructuredNames(
			ArrayList<HashMap<String, String>> structuredNames) {
		this.mStructuredNames = structuredNames;
	}

	public void setStructuredPostals(
			ArrayList<HashMap<String, String>> structuredPostals) {
		this.mStructuredPostals = structuredPostals;
	}

	public void setWebsites(ArrayList<HashMap<String, String>> websites) {
		this.mWebsites = websites;
	}

	/**
	 * Dispatches to the per-kind data getter, which finds the first row whose data1 equals
	 * unikKey; Photo always yields null through getPhotoData.
	 */
	public HashMap<String, String> getKindData(KindsDataIndex kindIndex,
			String unikKey) {
		HashMap<String, String> value = null;
		switch (kindIndex) {
		case StructuredName:
			value = getStructuredNameData(unikKey);
			break;
		case Phone:
			value = getPhonesData(unikKey);
			break;
		case Email:
			value = getEmailData(unikKey);
			break;
		case Event:
			value = getEventData(unikKey);
			break;
		case GroupMemebership:
			value = getGroupMemebershipData(unikKey);
			break;
		case IM:
			value = getIMData(unikKey);
			break;
		case Nickname:
			value = getNicknameData(unikKey);
			break;
		case Note:
			value = getNoteData(unikKey);
			break;
		case Organization:
			value = getOrganizationsData(unikKey);
			break;
		case Relation:
			value = getRelationData(unikKey);
			break;
		case SipAddress:
			value = getSipAddressData(unikKey);
			break;
		case StructuredPostal:
			value = getStructuredPostalData(unikKey);
			break;
		case Website:
			value = getWebsiteData(unikKey);
			break;
		case Photo:
			value = getPhotoData(unikKey);
			break;
		}
		return value;
	}

	/**
	 * Returns the live list for the kind, creating it when null, so the result is never null and
	 * mergeKindData can append to it to change this contact directly.
	 */
	public ArrayList<HashMap<String, String>> getKindData(KindsDataIndex kindIndex) {
		ArrayList<HashMap<String, String>> value = null;
		switch (kindIndex) {
		case StructuredName:
			value = getStructuredNames();
			break;
		case Phone:
			value = getPhones();
			break;
		case Email:
			value = getEmails();
			break;
		case Event:
			value = getEvents();
			break;
		case GroupMemebership:
			value = getGroupMemeberships();
			break;
		case IM:
			value = getIMs();
			break;
		case Nickname:
			value = getNicknames();
			break;
		case Note:
			value = getNotes();
			break;
		case Organization:
			value = getOrganizations();
			break;
		case Relation:
			value = getRelations();
			break;
		case SipAddress:
			value = getSipAddresses();
			break;
		case StructuredPostal:
			value = getStructuredPostals();
			break;
		case Website:
			value = getWebsites();
			break;
		case Photo:
			value = getPhotos();
			break;
		}
		return value;
	}

	/**
	 * Unlike the other two list dispatchers, this has no Photo case, so Photo returns null instead
	 * of a list; compareTo relies on the StructuredName case.
	 */
	public ArrayList<String> getKindDataValues(KindsDataIndex kindIndex) {
		ArrayList<String> values = null;
		switch (kindIndex) {
		case StructuredName:
			values = getStructuredNameValues();
			break;
		case Phone:
			values = getPhoneValues();
			break;
		case Email:
			values = getEmailValues();
			break;
		case Event:
			values = getEventValues();
			break;
		case GroupMemebership:
			values = getGroupMemebershipValues();
			break;
		case IM:
			values = getIMValues();
			break;
		case Nickname:
			values = getNicknameValues();
			break;
		case Note:
			values = getNoteValues();
			break;
		case Organization:
			values = getOrganizationValues();
			break;
		case Relation:
			values = getRelationValues();
			break;
		case SipAddress:
			values = getSipAddressValues();
			break;
		case StructuredPostal:
			values = getStructuredPostalValues();
			break;
		case Website:
			values = getWebsiteValues();
			break;
		}
		return values;
	}

	/**
	 * Returns the row's data1 text for each kind except Photo, which has no case and returns null.
	 */
	public String getKindDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		String value = null;
		switch (kindIndex) {
		case StructuredName:
			value = getStructuredNameDisplayValue(data, kindIndex);
			break;
		case Phone:
			value = getPhoneDisplayValue(data, kindIndex);
			break;
		case Email:
			value = getEmailDisplayValue(data, kindIndex);
			break;
		case Event:
			value = getEventDisplayValue(data, kindIndex);
			break;
		case GroupMemebership:
			value = getGroupMemebershipDisplayValue(data, kindIndex);
			break;
		case IM:
			value = getIMDisplayValue(data, kindIndex);
			break;
		case Nickname:
			value = getNicknameDisplayValue(data, kindIndex);
			break;
		case Note:
			value = getNoteDisplayValue(data, kindIndex);
			break;
		case Organization:
			value = getOrganizationDisplayValue(data, kindIndex);
			break;
		case Relation:
			value = getRelationDisplayValue(data, kindIndex);
			break;
		case SipAddress:
			value = getSipAddressDisplayValue(data, kindIndex);
			break;
		case StructuredPostal:
			value = getStructuredPostalDisplayValue(data, kindIndex);
			break;
		case Website:
			value = getWebsiteDisplayValue(data, kindIndex);
			break;
		}
		return value;
	}

	public String getEmailDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getEventDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getGroupMemebershipDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getIMDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getNicknameDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getNoteDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getOrganizationDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getPhoneDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getRelationDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getSipAddressDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getStructuredNameDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getStructuredPostalDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	public String getWebsiteDisplayValue(Map<String, String> data,
			KindsDataIndex kindIndex) {
		return getKindDataDisplayValue(kindIndex, data, "data1");
	}

	/**
	 * Returns the row's type text: data2 for most kinds, data5 for IM, and null for
	 * StructuredName, GroupMemebership, Note and Photo, the same kinds TYPE_MAP leaves out.
	 */
	public String getKindDataType(Map<String, String> data,
			KindsDataIndex kindIndex) {
		String value = null;
		switch (kindIndex) {
		case StructuredName:
			value = getStructuredNameDisplayType(data, kindIndex);
			break;
		case Phone:
			value = getPhoneDisplayType(data, kindIndex);
			break;
		case Email:
			value = getEmailDisplayType(data, kindIndex);
			break;
		case Event:
			value = getEventDisplayType(data, kindIndex);
			break;
		case GroupMemebership:
			value = getGroupMemebershipDisplayType(data, kindIndex);
			break;
		case IM:
			value = getIMDisplayType(data, kindIndex);
			break;
		case Nickname:
			value = getNicknameDisplayType(data, kindIndex);
			break;
		case Note:
			value = getNoteDisplayType(data, kindIndex);
			break;
		case Organization:
			value = getOrganizationDisplayType(data, kindIndex);
			break;
		case Relation:
			value = getRelationDisplayType(data, kindIndex);
			break;
		case SipAddress:
			value = getSipAddressDisplayType(data, kindIndex);
			break;
		case StructuredPostal:
			value = getStructuredPostalDisplayType(data, kindIndex);
			break;
		case Website:
			value = getWebsiteDisplayType(data, kindIndex);
			break;
		}
		return value;
	}

	public String getEmailDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getEventDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getGroupMemebershipDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return null;
	}

	public String getIMDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data5");
	}

	public String getNicknameDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getNoteDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return null;
	}

	public String getOrganizationDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getPhoneDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getRelationDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getSipAddressDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getStructuredNameDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return null;
	}

	public String getStructuredPostalDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	public String getWebsiteDisplayType(Map<String, String> data,
			KindsDataIndex kindsDataIndex) {
		return getKindDataDisplayValue(kindsDataIndex, data, "data2");
	}

	/**
	 * kindIndex does not affect the result; a null map, an empty map, a missing key or a key
	 * mapped to null all give null.
	 */
	String getKindDataDisplayValue(KindsDataIndex kindIndex,
			Map<String, String> data, String key) {
		if (data != null && data.size() > 0 && data.containsKey(key)) {
			return data.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Appends rather than replaces: the fields are added to the existing or newly created list, so
	 * parser can feed two sources into one kind, as it does for Phone; fields must not be null,
	 * because addAll on null throws NullPointerException.
	 */
	public void setKindData(KindsDataIndex kindIndex,
			ArrayList<HashMap<String, String>> fields) {
		switch (kindIndex) {
		case StructuredName:
			getStructuredNames().addAll(fields);
			break;
		case Phone:
			getPhones().addAll(fields);
			break;
		case Email:
			getEmails().addAll(fields);
			break;
		case Event:
			getEvents().addAll(fields);
			break;
		case GroupMemebership:
			getGroupMemeberships().addAll(fields);
			break;
		case IM:
			getIMs().addAll(fields);
			break;
		case Nickname:
			getNicknames().addAll(fields);
			break;
		case Note:
			getNotes().addAll(fields);
			break;
		case Organization:
			getOrganizations().addAll(fields);
			break;
		case Relation:
			getRelations().addAll(fields);
			break;
		case SipAddress:
			getSipAddresses().addAll(fields);
			break;
		case StructuredPostal:
			getStructuredPostals().addAll(fields);
			break;
		case Website:
			getWebsites().addAll(fields);
			break;
		case Photo:
			getPhotos().addAll(fields);
			break;
		}
	}

	/**
	 * Decodes the data15 column of the first photo row with the project's Base64 helper; with no
	 * photo rows the result is null.
	 */
	public byte[] getPhoto() {
		byte[] result = null;
		if (mPhotos != null && mPhotos.size() != 0) {
			String photo = mPhotos.get(0).get("data15");
			result = Base64.decode(photo, 0);
		}
		return result;
	}

	// Builds a comma separated checksum per kind, in KindsDataIndex order.
	public String calcContactCode() {
		String code_struct_name = "";
		String code_phones = "";
		String code_emails = "";
		String code_events = "";
		String code_group_membership = "";
		String code_ims = "";
		String code_nicknames = "";
		String code_notes = "";
		String code_organizations = "";
		String code_relations = "";
		String code_siphs = "";
		String code_posta_address = "";
		String code_website = "";
		String code_photo = "";
		// StructuredName, GroupMemebership, Note and Photo pass an empty exclusion, so every
		// column after the first counts; the other kinds pass data2, so a change only in data2
		// leaves their code the same.
		code_struct_name += calcCategory(mStructuredNames,
				ContactConst.ContactStructuredNameConst, "");
		code_phones += calcCategory(mPhones, ContactConst.ContactPhoneConst,
				"data2");
		code_emails += calcCategory(mEmails, ContactConst.ContactEmailConst,
				"data2");
		code_events += calcCategory(mEvents, ContactConst.ContactEventConst,
				"data2");
		code_group_membership += calcCategory(mGroupMemeberships,
				ContactConst.ContactGroupMemebership, "");
		code_ims += calcCategory(mIMs, ContactConst.ContactIMConst,
				"data2");
		code_nicknames += calcCategory(mNicknames,
				ContactConst.ContactNicknameConst, "data2");
		code_notes += calcCategory(mNotes, ContactConst.ContactNoteConst, "");
		code_organizations += calcCategory(mOrganizations,
				ContactConst.ContactOrganizationConst, "data2");
		code_relations += calcCategory(mRelations,
				ContactConst.ContactRelationConst, "data2");
		code_siphs += calcCategory(mSipAddresses,
				ContactConst.ContactSipAddressConst, "data2");
		code_posta_address += calcCategory(mStructuredPostals,
				ContactConst.ContactStructuredPostalConst, "data2");
		code_website += calcCategory(mWebsites,
				ContactConst.ContactWebsiteConst, "data2");
		code_photo += calcCategory(mPhotos, ContactConst.ContactPhotoConst, "");
		// Joins the fourteen codes in KindsDataIndex order and stores the result in mDataCode; for
		// example, a name summing to 412, one phone summing to 99 and no other rows give
		// 412,99,0,0,0,0,0,0,0,0,0,0,0,0.
		mDataCode = code_struct_name + "," + code_phones + "," + code_emails
				+ "," + code_events + "," + code_group_membership + ","
				+ code_ims + "," + code_nicknames + "," + code_notes + ","
				+ code_organizations + "," + code_relations + "," + code_siphs
				+ "," + code_posta_address + "," + code_website + ","
				+ code_photo;
		return mDataCode;
	}
	
	/**
	 * Lists the kinds that differ between a local and a server contact, or returns null after an
	 * in-place merge. Either contact null gives an empty array. When the codes differ but the
	 * major positions match, server rows are merged into local, and null returns if mergeKindData
	 * reports a change. Otherwise every position where the local code is not "0" and differs is
	 * listed, plus each position from the shorter code's length through Photo. When the codes are
	 * identical, every non-"0" position is listed.
	 */
	public static KindsDataIndex[] comparePerson(
			PersonContact local, PersonContact server) {
		KindsDataIndex[] result;
		if (local == null || server == null) {
			result = new KindsDataIndex[0];
			return result;
		}
		ArrayList<Integer> indexs = new ArrayList<Integer>();
		if (!local.getDataCode().equals(server.getDataCode())) {
			if(isMajorEqual(local, server)){
				return mergeKindData(local, server)?null:new KindsDataIndex[0];
			}
			// For example, local 300,99,0,... against server 300,150,200,... of equal length lists
			// only Phone: the major check fails at Phone, and Email is skipped because the local
			// code is "0".
			String[] codesLocal = local.getDataCode().split(",");
			String[] codesServer = server.getDataCode().split(",");
			int localcodecount = codesLocal.length;
			int servercodecount = codesServer.length;
			int size = localcodecount > servercodecount ? servercodecount
					: localcodecount;
			for (int i = 0; i < size; i++) {
				if (!codesLocal[i].equals("0")) {
					if (!codesLocal[i].equals(codesServer[i])) {
						indexs.add(i);
					}
				}
			}
			// A shorter code on either side marks every position past its end as changed, up to
			// the last enum constant.
			if (localcodecount < servercodecount) {
				for (int i = localcodecount; i < KindsDataIndex.values().length; i++) {
					indexs.add(i);
				}
			} else if (localcodecount > servercodecount) {
				for (int i = servercodecount; i < KindsDataIndex.values().length; i++) {
					indexs.add(i);
				}
			}
			// Returning here skips the photo check below, so a differing sha1 alone adds nothing
			// when the codes disagree only at positions where the local code is "0".
			if (indexs.size() == 0) {
				result = new KindsDataIndex[0];
				return result;
			}
		} else {
			// Identical codes list every kind whose local code is not "0", meaning every kind with
			// at least one row that has non-empty text in its summed columns.
			String[] codes = local.getDataCode().split(",");
			for (int i = 0; i < codes.length; i++) {
				if (!codes[i].equals("0")) {
					indexs.add(i);
				}
			}
		}
		// Photo is added when the first local photo row has a non-empty sha1 that differs from the
		// server's, including when the server has no photo; getPhotos leaves an empty list on both
		// contacts as a side effect.
		String localSha1 = "";
		String serverSha1 = "";
		if (local.getPhotos().size() > 0) {
			HashMap<String, String> mapPhoto = local.getPhotos().get(0);
			localSha1 = mapPhoto.get("sha1");
		}
		if (server.getPhotos().size() > 0) {
			HashMap<String, String> mapPhoto = server.getPhotos().get(0);
			serverSha1 = mapPhoto.get("sha1");
		}
		if (!TextUtils.isEmpty(localSha1) && !LangUtils.equals(localSha1, serverSha1)) {
			indexs.add(KindsDataIndex.Photo.ordinal());
		}
		result = new KindsDataIndex[indexs.size()];
		for (int i = 0; i < indexs.size(); i++) {
			result[i] = KindsDataIndex.values()[indexs.get(i)];
		}
		return result;
	}

	/**
	 * Works like the differing-code path of comparePerson but without the major check, the local
	 * "0" skip or the photo check: every position where the codes differ is listed, plus all
	 * positions past the shorter code. Both contacts and their data codes must be non-null, and
	 * identical codes give an empty array.
	 */
	public static KindsDataIndex[] getMergeIndex(PersonContact local,
			PersonContact server) {
		KindsDataIndex[] result;
		ArrayList<Integer> indexs = new ArrayList<Integer>();
		String[] codesLocal = local.getDataCode().split(",");
		String[] codesServer = server.getDataCode().split(",");
		int localcodecount = codesLocal.length;
		int servercodecount = codesServer.length;
		int size = localcodecount > servercodecount ? servercodecount
				: localcodecount;
		for (int i = 0; i < size; i++) {
			if (!codesLocal[i].equals(codesServer[i])) {
				indexs.add(i);
			}
		}
		if (localcodecount < servercodecount) {
			for (int i = localcodecount; i < KindsDataIndex.values().length; i++) {
				indexs.add(i);
			}
		} else if (localcodecount > servercodecount) {
			for (int i = servercodecount; i < KindsDataIndex.values().length; i++) {
				indexs.add(i);
			}
		}
		if (indexs.size() != 0) {
			result = new KindsDataIndex[indexs.size()];
			for (int i = 0; i < indexs.size(); i++) {
				result[i] = KindsDataIndex.values()[indexs.get(i)];
			}
		} else {
			result = new KindsDataIndex[0];
		}
		return result;
	}

	/**
	 * True as soon as any one of the first major positions matches, for example equal name codes
	 * with different phone and email codes. Empty codes are computed and stored first; each code
	 * needs at least major entries or the loop indexes past the array.
	 */
	public static Boolean isMajorAbout(PersonContact p1,
			PersonContact p2) {
		Boolean result = false;
		if (TextUtils.isEmpty(p1.getDataCode())) {
			p1.setDataCode(p1.calcContactCode());
		}
		if (TextUtils.isEmpty(p2.getDataCode())) {
			p2.setDataCode(p2.calcContactCode());
		}
		String[] codesA1 = p1.getDataCode().split(",");
		String[] codesA2 = p2.getDataCode().split(",");
		for (int i = 0; i < major; i++) {
			if (codesA1[i].equals(codesA2[i])) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * True only when all of the first major positions match; comparePerson uses this to merge
	 * instead of listing kinds. Like isMajorAbout, it fills in empty codes through calcContactCode
	 * first.
	 */
	public static Boolean isMajorEqual(PersonContact p1,
			PersonContact p2) {
		Boolean result = true;
		if (TextUtils.isEmpty(p1.getDataCode())) {
			p1.setDataCode(p1.calcContactCode());
		}
		if (TextUtils.isEmpty(p2.getDataCode())) {
			p2.setDataCode(p2.calcContactCode());
		}
		String[] codesA1 = p1.getDataCode().split(",");
		String[] codesA2 = p2.getDataCode().split(",");
		for (int i = 0; i < major; i++) {
			if (!codesA1[i].equals(codesA2[i])) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true when the codes are identical or when at least one kind was copied, and false
	 * only when codes differ yet no position from major on differs and the lengths match.
	 */
	public static Boolean mergeKindData(PersonContact local,
			PersonContact server) {
		Boolean result = false;
		if (!local.getDataCode().equals(server.getDataCode())) {
			String[] codesLocal = local.getDataCode().split(",");
			String[] codesServer = server.getDataCode().split(",");
			int localcodecount = codesLocal.length;
			int servercodecount = codesServer.length;
			int size = localcodecount > servercodecount ? servercodecount
					: localcodecount;
			// Starting at major leaves name, phone and email rows untouched here; each differing
			// later kind gets the server rows appended after the local rows.
			for (int i = major; i < size; i++) {
				if (!codesLocal[i].equals(codesServer[i])) {
					local.getKindData(KindsDataIndex.values()[i]).addAll(
							server.getKindData(KindsDataIndex.values()[i]));
					result = true;
				}
			}
			// With codes of different lengths every kind past the shorter one is touched: a
			// shorter local code pulls server rows into local, while a shorter server code appends
			// the local rows to the server contact's lists.
			if (localcodecount < servercodecount) {
				for (int i = localcodecount; i < KindsDataIndex.values().length; i++) {
					local.getKindData(KindsDataIndex.values()[i]).addAll(
							server.getKindData(KindsDataIndex.values()[i]));
					result = true;
				}
			} else if (localcodecount > servercodecount) {
				for (int i = servercodecount; i < KindsDataIndex.values().length; i++) {
					ArrayList<HashMap<String, String>> localData = local
							.getKindData(KindsDataIndex.values()[i]);
					ArrayList<HashMap<String, String>> serverData = server
							.getKindData(KindsDataIndex.values()[i]);
					serverData.addAll(localData);
					result = true;
				}
			}
		}else{
			result = true;
		}
		return result;
	}

	// Sums the characters of every column except column[0] and the excluded one.
	public String calcCategory(ArrayList<HashMap<String, String>> datas,
			String[] column, String exc) {
		// A null list returns "0", and an empty list also ends as "0", so the two give the same
		// code.
		if (datas != null) {
			Long code = 0L;
			for (HashMap<String, String> data : datas) {
				for (int i = 1; i < column.length; i++) {
					String col = column[i];
					if (!col.equals(exc)) {
						Object obj = data.get(col);
						if (obj != null) {
							// Each character adds its UTF-16 code unit, so "12" adds 49 + 50 = 99;
							// the sum ignores order, and "21" gives the same 99.
							char[] array = obj.toString().toCharArray();
							for (char c : array) {
								code += c;
							}
						}
					}
				}
			}
			return code.toString();
		}
		return "0";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the scalars and then the fourteen lists in a fixed order that readFromParcel reads
	 * back in the same order; a new field has to go into both methods at the same position.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAction);
		dest.writeLong(mServerID);
		dest.writeLong(mLocalID);
		dest.writeString(mContactID);
		dest.writeString(mRawContactID);
		dest.writeString(mDataCode);
		dest.writeInt(mVersion);
		dest.writeInt(mState);
		dest.writeString(mData);
		dest.writeString(mExtension);
		// The boolean travels as one byte, 1 or 0, and is read back as true for any positive byte.
		dest.writeByte((byte)(mIgnore?1:0));
		
		dest.writeList(mEmails);

		dest.writeList(mEvents);

		dest.writeList(mGroupMemeberships);

		dest.writeList(mIMs);

		dest.writeList(mNicknames);

		dest.writeList(mNotes);

		dest.writeList(mOrganizations);

		dest.writeList(mPhones);

		dest.writeList(mPhotos);

		dest.writeList(mRelations);

		dest.writeList(mSipAddresses);

		dest.writeList(mStructuredNames);

		dest.writeList(mStructuredPostals);

		dest.writeList(mWebsites);
	}

	@SuppressWarnings("rawtypes")
	private void readFromParcel(Parcel src) {
		mAction = src.readString();
		mServerID = src.readLong();
		mLocalID = src.readLong();
		mContactID = src.readString();
		mRawContactID = src.readString();
		mDataCode = src.readString();
		mVersion = src.readInt();
		mState = src.readInt();
		mData = src.readString();
		mExtension = src.readString();
		mIgnore = src.readByte() > 0?true:false;
		
		// This one loader resolves the element classes for every list; the elements written are
		// HashMaps of Strings.
		ClassLoader loader = ArrayList.class.getClassLoader();
		
		mEmails = src.readArrayList(loader);

		mEvents = src.readArrayList(loader);

		mGroupMemeberships = src.readArrayList(loader);

		mIMs = src.readArrayList(loader);

		mNicknames = src.readArrayList(loader);

		mNotes =  src.readArrayList(loader);

		mOrganizations =  src.readArrayList(loader);

		mPhones =  src.readArrayList(loader);

		mPhotos =  src.readArrayList(loader);

		mRelations =  src.readArrayList(loader);

		mSipAddresses = src.readArrayList(loader);

		mStructuredNames =  src.readArrayList(loader);

		mStructuredPostals = src.readArrayList(loader);

		mWebsites =  src.readArrayList(loader);
	}

	/**
	 * Deep-copies only the fourteen kind lists. The copy is a fresh contact with a new nanoTime
	 * local ID and every scalar field at its default, and each row is a new HashMap holding the
	 * same String values, so editing the copy's maps leaves the source unchanged.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		PersonContact dc = new PersonContact();
		dc.setEmails(cloneCategory(mEmails));
		dc.setEvents(cloneCategory(mEvents));
		dc.setGroupMemeberships(cloneCategory(mGroupMemeberships));
		dc.setIMs(cloneCategory(mIMs));
		dc.setNicknames(cloneCategory(mNicknames));
		dc.setNotes(cloneCategory(mNotes));
		dc.setOrganizations(cloneCategory(mOrganizations));
		dc.setPhones(cloneCategory(mPhones));
		dc.setPhotos(cloneCategory(mPhotos));
		dc.setRelations(cloneCategory(mRelations));
		dc.setSipAddresses(cloneCategory(mSipAddresses));
		dc.setStructuredNames(cloneCategory(mStructuredNames));
		dc.setStructuredPostals(cloneCategory(mStructuredPostals));
		dc.setWebsites(cloneCategory(mWebsites));
		return dc;
	}

	/**
	 * A null list stays null in the copy rather than becoming an empty list.
	 */
	ArrayList<HashMap<String, String>> cloneCategory(
			ArrayList<HashMap<String, String>> data) {
		ArrayList<HashMap<String, String>> temp_data = null;
		if (data == null) {
			temp_data = null;
		} else {
			temp_data = new ArrayList<HashMap<String, String>>();
			for (HashMap<String, String> map : data) {
				HashMap<String, String> m = new HashMap<String, String>();
				for (String key : map.keySet()) {
					String value = map.get(key);
					m.put(key, value);
				}
				temp_data.add(m);
			}
		}
		return temp_data;
	}

	/**
	 * Returns null and prints the stack trace if cloning throws, so callers need to handle a null
	 * result.
	 */
	public PersonContact clonePerson() {
		PersonContact obj = null;
		try {
			obj = (PersonContact) this.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Linear search returning the first row whose col value, as text, equals MapPK; the row map
	 * itself is returned, so edits to it change this contact, and MapPK must be non-null once a
	 * row has the column.
	 */
	HashMap<String, String> getKindData(
			ArrayList<HashMap<String, String>> data, String col, String MapPK) {
		if (data != null) {
			for (HashMap<String, String> map : data) {
				Object obj = map.get(col);
				if (obj != null && MapPK.equals(obj.toString())) {
					return map;
				}
			}
		}
		return null;
	}

	/**
	 * Higher state sorts first. Within the same state, contacts are ordered by their first
	 * non-empty StructuredName data1 using a Chinese-locale Collator. A nameless contact returns
	 * -1 against a named one and 0 against another nameless one, and a named contact returns 1
	 * against a nameless one.
	 */
	@Override
	public int compareTo(PersonContact another) {
		int order = -1;
		if (this.getState() != another.getState()) {
			if (this.getState() > another.getState()) {
				order = -1;
			} else {
				order = 1;
			}
		} else {
			List<String> fdn = this
					.getKindDataValues(KindsDataIndex.StructuredName);
			String ts = "";
			if (fdn != null && fdn.size() != 0) {
				ts = (fdn.get(0) == null) ? "" : fdn.get(0);
			}
			if (TextUtils.isEmpty(ts)) {
				List<String> ftdn = another
						.getKindDataValues(KindsDataIndex.StructuredName);
				order = (ftdn != null && ftdn.size() != 0 && !TextUtils
						.isEmpty(ftdn.get(0))) ? -1 : 0;
			} else {
				List<String> ftd = another
						.getKindDataValues(KindsDataIndex.StructuredName);
				String sts = "";
				if (ftd != null && ftd.size() != 0) {
					sts = (ftd.get(0) == null) ? "" : ftd.get(0);
				}
				if (TextUtils.isEmpty(sts)) {
					order = 1;
				} else {
					// A Collator for Locale.CHINESE orders two non-empty names, and a new instance
					// is fetched on each comparison.
					order = Collator.getInstance(Locale.CHINESE).compare(ts,
							sts);
				}
			}
		}
		return order;
	}

	/**
	 * Builds a contact from one decoded server record: scalar fields come from the ID, c_time,
	 * d_time, local_id, version and data_code keys, and each known uppercase key adds its rows to
	 * one kind through setKindData. A kind value that is present must be a List, because any other
	 * value yields null, which setKindData cannot accept.
	 */
	public static PersonContact parser(Map<String, Object> data) {
		PersonContact temptPerson = new PersonContact();
		Object value = null;
		temptPerson.mServerID = asNumber(data.get("ID"),
				temptPerson.mServerID).longValue();
		temptPerson.mCTime = asNumber(data.get("c_time"), temptPerson.mCTime).longValue();
		temptPerson.mDTime = asNumber(data.get("d_time"), 0).longValue();
		// Raises the cached contact paging timestamp to the newest positive c_time seen and lowers
		// the deleted paging timestamp to the oldest positive d_time below it; for example, c_time
		// 1500 over a cached 1200 stores 1500, and d_time 800 under a cached 1000 stores 800.
		if (temptPerson.mCTime>0 && StatusCache.getContactPagingTimestamp()<temptPerson.mCTime) {
			StatusCache.setContactPagingTimestamp(temptPerson.mCTime);
		}
		if (temptPerson.mDTime>0 && StatusCache.getDeletedPagingTimestamp()>temptPerson.mDTime) {
			StatusCache.setDeletedPagingTimestamp(temptPerson.mDTime);
		}
		temptPerson.mLocalID = asNumber(data.get("local_id"),
				temptPerson.mLocalID).longValue();
		temptPerson.mVersion = asNumber(data.get("version"),
				temptPerson.mVersion).intValue();
		temptPerson.mDataCode = asString(data, "data_code");
		value = data.get("PHONE");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Phone, parseKindsData(
					value, ContactConst.PhoneAlias2Column,
					ContactConst.PhoneName2Type, null));
		}
		value = data.get("SIP_ADDRESS");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.SipAddress,
					parseKindsData(value,
							ContactConst.SipAddressAlias2Column,
							ContactConst.SipAddressName2Type, null));
		}
		value = data.get("EMAIL");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Email, parseKindsData(value,
					ContactConst.EmailAlias2Column, ContactConst.EmailName2Type,
					null));
		}
		value = data.get("IM");
		if (value != null) {
			// IM is the only kind parsed with a protocol table, so its PROTOCOL alias is stored as
			// a number string.
			temptPerson.setKindData(KindsDataIndex.IM,
					parseKindsData(value, ContactConst.IMAlias2Column,
							ContactConst.IMName2Type, ContactConst.IMname2Protocol));
		}
		value = data.get("NICKNAME");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Nickname,
					parseKindsData(value, ContactConst.NickAlias2Column,
							ContactConst.NickName2Type, null));
		}
		value = data.get("ORGANIZATION");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Organization,
					parseKindsData(value, ContactConst.OrganizationAlias2Column,
							ContactConst.OrganizationName2Type, null));
		}
		value = data.get("STRUCTURED_NAME");
		if (value != null) {
			temptPerson.setKindData(
					KindsDataIndex.StructuredName,
					parseKindsData(value,
							ContactConst.StructuredNameAlias2Column,
							ContactConst.PhoneName2Type, null));
		}
		value = data.get("POSTAL_ADDRESS");
		if (value != null) {
			temptPerson
			.setKindData(
					KindsDataIndex.StructuredPostal,
					parseKindsData(
							value,
							ContactConst.StructuredPostalAlias2Column,
							ContactConst.StructuredPostalName2Type,
							null));
		}
		// IDENTITY rows are parsed with the phone column and type tables and appended to the same
		// Phone list as the PHONE rows.
		value = data.get("IDENTITY");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Phone, parseKindsData(value,
					ContactConst.PhoneAlias2Column, ContactConst.PhoneName2Type,
					null));
		}
		// Photo, group membership and note rows are parsed without type or protocol tables, so
		// every alias present is copied as text.
		value = data.get("PHOTO");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Photo, parseKindsData(value,
					ContactConst.PhotoAlias2Column, null, null));
		}
		value = data.get("GROUP_MEMBERSHIP");
		if (value != null) {
			temptPerson.setKindData(
					KindsDataIndex.GroupMemebership,
					parseKindsData(value,
							ContactConst.GroupMemebershipAlias2Column, null,
							null));
		}
		value = data.get("NOTE");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Note, parseKindsData(value,
					ContactConst.NoteAlias2Column, null, null));
		}
		value = data.get("CONTACT_EVENT");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Event, parseKindsData(value,
					ContactConst.EventAlias2Column,
					ContactConst.EventName2Type, null));
		}
		value = data.get("WEBSITE");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Website,
					parseKindsData(value, ContactConst.WebsiteAlias2Column,
							ContactConst.WebsiteName2Type, null));
		}
		value = data.get("RELATION");
		if (value != null) {
			temptPerson.setKindData(KindsDataIndex.Relation, parseKindsData(
					value, ContactConst.RelationAlias2Column,
					ContactConst.RelationName2Type, null));
		}
		return temptPerson;
	}

	/**
	 * Turns a List into one map per element through parseSpecificData, keeping the order; any
	 * other value gives null, and an element that is not a Map or fails to parse is added as a
	 * null entry.
	 */
	private static ArrayList<HashMap<String, String>> parseKindsData(
			Object value, HashMap<String, String> alias2Column,
			HashMap<String, Integer> name2Type,
			HashMap<String, Integer> name2Protocol) {
		ArrayList<HashMap<String, String>> kinds_data = null;
		if (value != null && value instanceof List<?>) {
			List<?> list = (List<?>) value;
			kinds_data = new ArrayList<HashMap<String, String>>();
			for (Object data : list) {
				HashMap<String, String> ser_data = parseSpecificData(data,
						alias2Column, name2Type, name2Protocol);
				kinds_data.add(ser_data);
			}
		}
		return kinds_data;
	}

	/**
	 * Only aliases listed in alias2Column are read, and each is stored under its mapped column.
	 * With a type table, the TYPE alias is replaced by its number, and with a protocol table,
	 * PROTOCOL is replaced the same way; a name missing from the table stores null under the
	 * column. Other aliases keep content.toString(). For example, with a table mapping a type name
	 * to 2, TYPE becomes "2" in its column.
	 */
	private static HashMap<String, String> parseSpecificData(Object value,
			HashMap<String, String> alias2Column,
			HashMap<String, Integer> name2Type,
			HashMap<String, Integer> name2Protocol) {
		HashMap<String, String> local_data = null;
		if (value != null && value instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			try {
				local_data = new HashMap<String, String>();
				for (String alias : alias2Column.keySet()) {
					Object content = map.get(alias);
					if (content != null) {
						String column = alias2Column.get(alias);
						String data_value = null;
						if (name2Type != null && TextUtils.equals(alias, "TYPE")) {
							Integer typenumber = name2Type.get(content
									.toString());
							data_value = typenumber == null ? null : typenumber
									.toString();
						} else if (name2Protocol != null
								&& alias.equals("PROTOCOL")) {
							Integer protocolNum = name2Protocol
									.get(content.toString());
							data_value = protocolNum == null ? null : protocolNum
									.toString();
						} else {
							data_value = content.toString();
						}
						local_data.put(column, data_value);
					}
				}
				return local_data;
			} catch (Exception e) {
				// Any exception while copying discards the partial map, so the element comes back
				// as null.
				local_data = null;
			}
		}
		return local_data;
	}
}
