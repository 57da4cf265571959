/*
 * Parses JSON documents about contacts into a ContactData (added, removed and updated maps plus
 * failed-operation maps) and writes status values, paging timestamps and a begin time into the
 * static StatusCache. The public entry points that take a String, Reader or byte array install a
 * new reader and parse it with JsonUtils.parser, either inline or through a no-argument
 * counterpart. All of them except the two append methods first call close(), which drops the
 * previous results. After the parse, parseClientInfo checks the common status fields, and the map
 * is then handed to a section parser. Contacts flow through parseContacts, parseContact,
 * parseKindsData and parseSpecificData, which turn each kind list into column-keyed string maps
 * using the ContactConst alias and type tables. Parse failures are caught, printed and reported as
 * false, -1 or null.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.Context;
import android.util.Log;

import cn.sybedor.android.json.JsonReader;
import cn.sybedor.android.sdk.model.AbsKscData;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.contact.LocalDatabaseBuilder.ContactState;
import cn.sybedor.android.utils.JsonUtils;
import cn.sybedor.android.utils.ObtainabelHashMap;
import cn.sybedor.android.utils.ObtainabelList;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactJsonReaderHelper implements Closeable {

	Context mContext;
	/**
	 * Accumulates the parsed contacts. close() replaces it with a fresh instance, so results live
	 * only until the next resetting parse.
	 */
	ContactData mJsonContactData;
	/**
	 * The stream that JsonUtils.parser actually reads in every parse method.
	 */
	Reader mReader;
	/**
	 * Built over the same reader as mReader; it is only touched again by close().
	 */
	JsonReader mJsonReader;
	/**
	 * Marks the installed reader as owned by this helper. When it is false, close() leaves the
	 * reader objects alone and only resets the contact data.
	 */
	Boolean mReleaseMem = false;

	/**
	 * Starts with no reader. The entry points that take a String, Reader or byte array install one
	 * before parsing.
	 */
	public ContactJsonReaderHelper(Context con) {
		mReleaseMem = false;
		mContext = con;
		mReader = null;
		mJsonReader = null;
		mJsonContactData = new ContactData();
	}

	/**
	 * mReleaseMem keeps its field default of false here, so a plain close() will not close the
	 * JsonReader over this caller-supplied reader.
	 */
	public ContactJsonReaderHelper(Context con, Reader reader) {
		mContext = con;
		mReader = reader;
		mJsonReader = new JsonReader(reader);
		mJsonContactData = new ContactData();
	}

	/**
	 * The StringReader is created here, so the flag is set and close() releases it.
	 */
	public ContactJsonReaderHelper(Context con, String source) {
		mReleaseMem = true;
		mContext = con;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		mJsonContactData = new ContactData();
	}

	@Override
	public void close() throws IOException {

		// Release needs the owned flag and both reader objects. Clearing the flag afterwards makes
		// a second close() skip the reader part.
		if (mReleaseMem && (mReader != null) && (mJsonReader != null)) {
			mJsonReader.close();
			mJsonReader = null;
			mReader = null;
			mReleaseMem = false;
		}
		// Runs on every close. A ContactData obtained earlier through getContactData keeps its
		// contents, while the helper starts empty.
		mJsonContactData = new ContactData();
	}

	/**
	 * Returns the live instance, which the append methods keep filling and which close() or any
	 * resetting parse replaces.
	 */
	public ContactData getContactData() {
		return mJsonContactData;
	}

	/**
	 * parseSyncResult(String source)
	 * 
	 * @param source
	 *            parse contacts result from sync for JSON
	 * @return Boolean Result
	 */
	public Boolean parseSyncResult(String source) {
		// Setting the flag before close() makes it release whatever reader is installed, even one
		// that parseSyncResult(Reader) marked as not owned, and it discards the previous results.
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// close() cleared the flag when it released, so the flag is set again to mark the new
		// StringReader as owned.
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		return parseSyncResult();
	}

	/**
	 * appendSyncResult(String source)
	 * 
	 * @param source
	 *            append contacts result from sync for JSON
	 * @return Boolean Result
	 */

	public Boolean appendSyncResult(String source) {
		// Skips close(), so the "add", "delete" and "update" entries merge into the existing
		// ContactData. An entry with an already present server ID replaces the earlier one.
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		return parseSyncResult();
	}

	/**
	 * Takes the same path as appendSyncResult and also keeps earlier results.
	 */
	public Boolean appendDiffResult(String source) {
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		return parseSyncResult();
	}

	/**
	 * parseSyncResult(Reader source)
	 * 
	 * @param source
	 *            parse contacts result from sync for JSON
	 * @return Boolean Result
	 */
	public Boolean parseSyncResult(Reader source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The caller keeps ownership of source. With the flag false, a later plain close() only
		// resets the contact data.
		mReleaseMem = false;
		mReader = source;
		mJsonReader = new JsonReader(mReader);
		return parseSyncResult();
	}

	/**
	 * parseCloudFullContact
	 * 
	 * @param buf
	 *            the contact result from full cloud get for buf
	 * @return Boolean Result
	 */
	public Boolean parseCloudFullContact(byte[] buf) {

		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mReleaseMem = true;
		// The InputStreamReader has no charset argument, so the bytes are decoded with the
		// platform default charset.
		mReader = new InputStreamReader(new ByteArrayInputStream(buf));
		mJsonReader = new JsonReader(mReader);
		return parseCloudFullContact();
	}

	/**
	 * parseCloudFullContact
	 * 
	 * @return Boolean Result
	 */
	public Boolean parseCloudFullContact() {
		// A null parse result or a failed status check is thrown into the local catch and yields
		// false. Otherwise the result depends only on parsing the "contacts" list.
		Boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (data == null) {
				throw new Exception();
			}
			if (parseClientInfo(data) == false) {
				throw new Exception();
			}
			ret = parseCloudContacts(data);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * parseCloudDiffContact
	 * 
	 * @param buf
	 *            the contact result from diff cloud get for buf
	 * @return Boolean Result
	 */
	public Boolean parseCloudDiffContact(byte[] buf) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mReleaseMem = true;
		mReader = new InputStreamReader(new ByteArrayInputStream(buf));
		mJsonReader = new JsonReader(mReader);
		return parseCloudDiffContact();
	}

	/**
	 * parseCloudDiffContact
	 * 
	 * @return Boolean Result
	 */
	public Boolean parseCloudDiffContact() {
		// Follows the same steps as parseCloudFullContact, so diff contacts also land in the added
		// map with STATE_ADD.
		Boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (data == null) {
				throw new Exception();
			}
			if (parseClientInfo(data) == false) {
				throw new Exception();
			}
			ret = parseCloudContacts(data);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * parseCloudContacts
	 * 
	 * @param m
	 *            the contact result from cloud get for Map<?,?>
	 * @return Boolean Result
	 */
	public Boolean parseCloudContacts(Object m) {
		// Does no status check, so it can be called on a map that has already been parsed. A
		// missing or non-list "contacts" value yields false.
		Boolean ret = false;
		if (m == null)
			return false;
		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) m;
			

			if (data == null) {
				throw new Exception();
			}

			Object contacts = data.get("contacts");
			ret = parseContacts(contacts, mJsonContactData.getAddedContacts(), ContactState.STATE_ADD);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/************************************************************
	 * ********************KSC interfaces*************************
	 * **********************************************************
	 */

	/**
	 * parse json string, get the data
	 * 
	 * @return Boolean Result
	 */
	public Boolean parseSyncResult() {
		// The top-level map must pass parseClientInfo before parseResult reads its sections.
		// Example: a response with request_id and only an "add" list returns true and fills just
		// the added map.
		Boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (data == null) {
				throw new Exception();
			}
			if (parseClientInfo(data) == false) {
				throw new Exception();
			}
			ret = parseResult(data);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * get the describe of client
	 * 
	 * @param o
	 *            the client information JSONObject->Map
	 * @return Boolean Result
	 */
	private Boolean parseClientInfo(Object o) {
		// Writes into static StatusCache fields, which stay visible after the call. It returns
		// true only when request_id is present and the message is absent or "ok".
		Boolean ret = false;

		try {
			ObtainabelHashMap<?, ?> m = (ObtainabelHashMap<?, ?>) o;
			try {
				Object obj;

				// error_msg and error_code are optional: a missing error_msg clears the cached
				// message, and a missing or non-numeric error_code leaves the cached code unchanged.
				obj = m.get("error_msg");
				StatusCache.sMsg = obj == null ? null : obj.toString(); // error_msg
				obj = m.get("error_code");
				StatusCache.sCode = Integer.parseInt(obj.toString());// error_code
			} catch (Exception e) {
			}

			Object obj;

			// A missing request_id throws a NullPointerException here, which the outer catch turns
			// into false even when error_msg is absent. By this point sMsg has already been
			// updated, and sCode has been updated unless error_code was missing or non-numeric.
			obj = m.get("request_id");
			StatusCache.sIdent = obj.toString();
			// Success means the message is absent or equals "ok" in any case.
			if (StatusCache.sMsg == null || StatusCache.sMsg.equalsIgnoreCase("ok")) {
				ret = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * parse the result
	 * 
	 * @param m
	 *            the result information JSONObject->Map
	 * @return Boolean Result
	 */
	private Boolean parseResult(Object m) {
		// The return values of the three sections are ignored. Once all three calls have run, the
		// result is true, even if every section is missing.
		Boolean ret = false;
		if (m == null)
			return false;
		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) m;

			parseContacts(data.get("add"), mJsonContactData.getAddedContacts(), ContactState.STATE_ADD);
			parseContacts(data.get("delete"), mJsonContactData.getRemovedContacts(),
					ContactState.STATE_REMOVE);
			parseContacts(data.get("update"), mJsonContactData.getUpdatedContacts(),
					ContactState.STATE_UPDATE);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * parse Contacts information
	 * 
	 * @param objs
	 *            the contacts information JSONObject->Map
	 * @param persons
	 *            ,result buffer,parse contact map
	 * @return Boolean Result
	 */
	private Boolean parseContacts(Object objs, HashMap<String, PersonContact> persons, ContactState state) {
		// Returns true once the list has been walked, even if single contacts failed, because
		// those failures are only printed inside parseContact. A null or non-list argument yields
		// false.
		Boolean ret = false;
		if (objs == null) {
			return false;
		}
		try {

			ObtainabelList<?> contacts = (ObtainabelList<?>) objs;
			// parse each person contact
			Log.i("ContactJsonReaderHelper",Integer.valueOf(contacts.size()).toString());
			for (Object o : contacts) {
				parseContact(o, persons, state);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * parse Contact information
	 * 
	 * @param obj
	 *            ,add or delete or update JSONObject->Map
	 * @param persons
	 *            ,result buffer,parse contact map
	 * @return Boolean Result
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private Boolean parseContact(Object obj, HashMap<String, PersonContact> persons, ContactState state) {
		Boolean ret = false;
		if (obj == null) {
			return false;
		}
		try {

			ObtainabelHashMap contact = (ObtainabelHashMap) obj;

			Object objs;
			PersonContact person;
			// For removals, the deleted paging timestamp follows the smallest d_time seen.
			// Example: a stored value of 900 with a d_time of 700 becomes 700, while a d_time of
			// 1000 leaves it at 900.
			if (state == ContactState.STATE_REMOVE) {
				Long deltime = StatusCache.getDeletedPagingTimestamp();
				long sertime = AbsKscData.asNumber(contact.get("d_time"), 0).longValue();
				if (deltime > sertime) {
					StatusCache.setDeletedPagingTimestamp(sertime);
				}
			} else {
				// For adds and updates, the contact paging timestamp moves up to the largest
				// c_time. Example: 100 with a c_time of 150 becomes 150. A missing c_time throws,
				// so that contact is not stored at all.
				Long paingtime = StatusCache.getContactPagingTimestamp();
				long sertime = Long.parseLong(contact.get("c_time").toString());
				if (paingtime < sertime) {
					StatusCache.setContactPagingTimestamp(sertime);
				}
			}
			// build a map

			String serid = contact.get("ID").toString();
			person = new PersonContact();

			// The timestamps are updated before the ID is parsed. A contact with a missing or
			// non-numeric ID therefore still moves them but is never put into persons.
			Long ido = Long.parseLong(serid);
			person.setServerID(ido);
			// The state is stored as the ContactState ordinal, not as the enum.
			person.setState(state.ordinal());
			// Entries are keyed by the server ID string, so a repeated ID replaces the earlier
			// PersonContact.
			persons.put(serid, person);

			// parse contact kinds
			objs = contact.get("PHONE");// PHONE
			// Each kind key holds a list of entries. An absent key leaves that kind's list on the
			// person empty.
			if (objs != null)
				parseKindsData(objs, person.getPhones(), ContactConst.PhoneAlias2Column,
						ContactConst.PhoneName2Type, null);

			objs = contact.get("SIP_ADDRESS");// SIP_ADDRESS
			if (objs != null)
				parseKindsData(objs, person.getSipAddresses(), ContactConst.SipAddressAlias2Column,
						ContactConst.SipAddressName2Type, null);

			objs = contact.get("EMAIL");// EMAIL
			if (objs != null)
				parseKindsData(objs, person.getEmails(), ContactConst.EmailAlias2Column,
						ContactConst.EmailName2Type, null);

			objs = contact.get("IM");// IM
			// IM is the only kind that passes a protocol table, so PROTOCOL is translated only
			// here.
			if (objs != null)
				parseKindsData(objs, person.getIMs(), ContactConst.IMAlias2Column, ContactConst.IMName2Type,
						ContactConst.IMname2Protocol);

			objs = contact.get("NICKNAME");// NICKNAME
			if (objs != null)
				parseKindsData(objs, person.getNicknames(), ContactConst.NickAlias2Column,
						ContactConst.NickName2Type, null);

			objs = contact.get("ORGANIZATION");// ORGANIZATION
			if (objs != null)
				parseKindsData(objs, person.getOrganizations(), ContactConst.OrganizationAlias2Column,
						ContactConst.OrganizationName2Type, null);

			objs = contact.get("STRUCTURED_NAME");// STRUCTURED_NAME
			if (objs != null)
				parseKindsData(objs, person.getStructuredNames(), ContactConst.StructuredNameAlias2Column,
						ContactConst.PhoneName2Type, null);

			objs = contact.get("POSTAL_ADDRESS");// POSTAL_ADDRESS
			if (objs != null)
				parseKindsData(objs, person.getStructuredPostals(), ContactConst.StructuredPostalAlias2Column,
						ContactConst.StructuredPostalName2Type, null);

			objs = contact.get("IDENTITY");// IDENTITY
			if (objs != null)
				parseKindsData(objs, person.getPhones(), ContactConst.PhoneAlias2Column,
						ContactConst.PhoneName2Type, null);

			// PHOTO, GROUP_MEMBERSHIP and NOTE pass no type table. If their alias tables contain a
			// TYPE key, its value is copied unchanged.
			objs = contact.get("PHOTO");// PHOTO
			if (objs != null)
				parseKindsData(objs, person.getPhotos(), ContactConst.PhotoAlias2Column, null, null);

			objs = contact.get("GROUP_MEMBERSHIP");// GROUP_MEMBERSHIP
			if (objs != null)
				parseKindsData(objs, person.getGroupMemeberships(), ContactConst.GroupMemebershipAlias2Column,
						null, null);

			objs = contact.get("NOTE");// NOTE
			if (objs != null)
				parseKindsData(objs, person.getNotes(), ContactConst.NoteAlias2Column, null, null);

			objs = contact.get("CONTACT_EVENT");// CONTACT_EVENT
			if (objs != null)
				parseKindsData(objs, person.getEvents(), ContactConst.EventAlias2Column,
						ContactConst.EventName2Type, null);

			objs = contact.get("WEBSITE");// WEBSITE
			if (objs != null)
				parseKindsData(objs, person.getWebsites(), ContactConst.WebsiteAlias2Column,
						ContactConst.WebsiteName2Type, null);

			objs = contact.get("RELATION");// RELATION
			if (objs != null)
				parseKindsData(objs, person.getRelations(), ContactConst.RelationAlias2Column,
						ContactConst.RelationName2Type, null);

			ret = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * parseKindsData for the List kind data.
	 * 
	 * @param objs
	 *            the kinds information JSONObject->Map
	 * @param datas
	 *            ,result buffer,parse person's kind data
	 * @param map
	 *            ,server key alias to local database column name
	 * @return Boolean Result
	 */
	@SuppressWarnings("unused")
	private Boolean parseKindsData(Object objs, ArrayList<HashMap<String, String>> datas,
			HashMap<String, String> map, HashMap<String, Integer> name2type, HashMap<String, Integer> name2ptotocol) {
		// A non-list argument throws a ClassCastException and yields false with nothing added.
		// Failures inside one entry are handled in parseSpecificData and do not stop the loop.
		Boolean ret = false;

		try {
			if (objs == null) {
				return false;
			}
			ObtainabelList<?> ms = (ObtainabelList<?>) objs;
			for (Object o : ms) {
				parseSpecificData(o, datas, map, name2type,name2ptotocol);
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * parseSpecificData for the List kind specific data.
	 * 
	 * @param obj
	 *            the kinds information JSONObject->Map
	 * @param datas
	 *            ,result buffer,parse person's kind specific data
	 * @param map
	 *            ,server key alias to local database column name
	 * @return Boolean Result
	 */
	private Boolean parseSpecificData(Object obj, ArrayList<HashMap<String, String>> datas,
			HashMap<String, String> map, HashMap<String, Integer> name2type, HashMap<String, Integer> name2ptotocol) {
		Boolean ret = false;
		if (obj == null) {
			return false;
		}

		try {

			ObtainabelHashMap<?, ?> m = (ObtainabelHashMap<?, ?>) obj;
			if (m == null) {
				throw new NullPointerException();
			}
			HashMap<String, String> result = new HashMap<String, String>();

			// Iterates the alias table rather than the entry, so entry keys without an alias are
			// dropped and only present aliased keys are copied.
			for (String key : map.keySet()) {
				try {
					Object oo = m.get(key);
					if (oo != null) {
						String alter = map.get(key);
						// An unknown type or protocol name makes the table lookup return null, and
						// the toString call then throws. The inner catch drops only that column
						// and keeps the others.
						if (name2type != null && key.equals("TYPE")) {
							result.put(alter, name2type.get(oo.toString()).toString());
							continue;
						}
						if (name2ptotocol != null && key.equals("PROTOCOL")) {
							result.put(alter, name2ptotocol.get(oo.toString()).toString());
							continue;
						}
						result.put(alter, oo.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Added even when none of the aliased keys were present, so an entry can produce an
			// empty map.
			datas.add(result);
			ret = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	public Boolean parseBatchResult(String source) {
		
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		return parseBatchResult();
	}

	/**
	 * The begin time is reset to 0 only after the status check passes. A failed status therefore
	 * leaves the previous begin time in place.
	 */
	public Boolean parseBatchResult() {
		Boolean ret = false;
		try {

			ObtainabelHashMap<?, ?> m = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (m == null) {
				ret = false;
			} else if (parseClientInfo(m) == false) {
				ret = false;
			} else {
				StatusCache.setBeginTime(0L);
				ret = parseBatchResult(m);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sections are handled in the order add, delete, update. The first section whose error_msg is
	 * not "ok" stores its failed_ids and returns false at once, so later sections are not read. A
	 * section without error_msg throws, giving false, while keeping what earlier sections stored.
	 */
	public Boolean parseBatchResult(Object obj) {
		Boolean ret = false;
		if (obj == null) {
			return false;
		}

		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) obj;

			Object opt = map.get("add");
			if (opt != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> add = (HashMap<String, Object>) opt;
				Object m = add.get("error_msg");
				if (m.toString().equalsIgnoreCase("ok")) {
					opt = add.get("success_ids");
					parseBatchResultDetail(opt, mJsonContactData.getAddedContacts(), ContactState.STATE_ADD);
				} else {
					opt = add.get("failed_ids");
					parseBatchResultDetail(opt, mJsonContactData.getFailedAddedContacts(), ContactState.STATE_ADD);
					return false;
				}

			}
			opt = map.get("delete");
			if (opt != null) {
				@SuppressWarnings("unchecked")
				ObtainabelHashMap<String, Object> delete = (ObtainabelHashMap<String, Object>) opt;
				Object m = delete.get("error_msg");
				if (m.toString().equalsIgnoreCase("ok")) {
					opt = delete.get("success_ids");
					parseDeletedResultDetail(opt, mJsonContactData.getRemovedContacts());
				} else {
					Object tt = delete.get("failed_ids");
					parseDeletedResultDetail(tt, mJsonContactData.getFailedRemovedContacts());
					return false;
				}
			}
			opt = map.get("update");
			if (opt != null) {
				@SuppressWarnings("unchecked")
				ObtainabelHashMap<String, Object> update = (ObtainabelHashMap<String, Object>) opt;
				Object m = update.get("error_msg");
				if (m.toString().equalsIgnoreCase("ok")) {
					opt = update.get("success_ids");
					parseBatchResultDetail(opt, mJsonContactData.getUpdatedContacts(), ContactState.STATE_UPDATE);
				} else {
					opt = update.get("failed_ids");
					parseBatchResultDetail(opt, mJsonContactData.getFailedUpdatedContacts(), ContactState.STATE_UPDATE);
					return false;
				}
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	private Boolean parseBatchResultDetail(Object obj, HashMap<String, PersonContact> buf, ContactState state) {
		Boolean ret = false;
		if (obj == null) {
			return false;
		}
		try {

			List<?> m = (List<?>) obj;
			// Across the items, the contact timestamp rises to the largest c_time and the begin
			// time falls to the smallest, with 0 meaning unset. Example: a begin time of 0 and
			// c_time values 500, 300, 400 give 500, then 300, then 300, and a contact timestamp of
			// 200 becomes 500.
			Long paingtime = StatusCache.getContactTimestamp();
			Long begintime = StatusCache.getBeginTime();

			for (Object opt : m) {
				// A non-map item throws a ClassCastException outside the inner try, which ends the
				// whole list with false.
				HashMap<?, ?> item = (HashMap<?, ?>) opt;

				PersonContact person;
				person = new PersonContact();
				person.setState(state.ordinal());
				// A failure on one field is caught here, so the person is still stored with the
				// fields read before the failure.
				try {
					person.setServerID(Long.parseLong(item.get("ID").toString()));

					Long sertime = AbsKscData.asNumber(item.get("c_time"), 0).longValue();
					if (paingtime < sertime) {
						paingtime = sertime;
						StatusCache.setContactTimestamp(paingtime);
					}
					
					if (begintime == 0L) {
						begintime = sertime;
					} else {
						if (begintime > sertime) {
							begintime = sertime;
						}
					}
					
					StatusCache.setBeginTime(begintime);

					opt = item.get("local_id");
					if (opt != null) {
						person.setLocalID(Long.parseLong(opt.toString()));
					}

					opt = item.get("version");
					if (opt != null) {
						person.setVersion(Integer.parseInt(opt.toString()));
					}

					opt = item.get("data_code");
					if (opt != null) {
						person.setDataCode(opt.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// a failure here ends the whole batch with false
				buf.put(person.getLocalID().toString(), person);
			}
			return true;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return ret;
	}

	/**
	 * Mirrors parseBatchResultDetail, but it reads d_time instead of c_time and always marks
	 * persons as STATE_REMOVE.
	 */
	private Boolean parseDeletedResultDetail(Object obj, HashMap<String, PersonContact> buf) {
		Boolean ret = false;
		if (obj == null) {
			return false;
		}
		try {

			List<?> m = (List<?>) obj;
			Long paingtime = StatusCache.getContactTimestamp();
			Long begintime = StatusCache.getBeginTime();

			for (Object opt : m) {
				HashMap<?, ?> item = (HashMap<?, ?>) opt;

				PersonContact person;
				person = new PersonContact();
				person.setState(ContactState.STATE_REMOVE.ordinal());
				try {
					person.setServerID(Long.parseLong(item.get("ID").toString()));

					Long sertime = AbsKscData.asNumber(item.get("d_time"), 0).longValue();
					if (paingtime < sertime) {
						paingtime = sertime;
						StatusCache.setContactTimestamp(paingtime);
					}
					if (begintime == 0L) {
						begintime = sertime;
					} else {
						if (begintime > sertime) {
							begintime = sertime;
						}
					}
					StatusCache.setBeginTime(begintime);

					opt = item.get("local_id");
					if (opt != null) {
						person.setLocalID(Long.parseLong(opt.toString()));
					}

					opt = item.get("version");
					if (opt != null) {
						person.setVersion(Integer.parseInt(opt.toString()));
					}

					opt = item.get("data_code");
					if (opt != null) {
						person.setDataCode(opt.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// a failure here ends the whole batch with false
				buf.put(person.getLocalID().toString(), person);
			}
			return true;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return ret;
	}
	
	public boolean parseCloudDeletedContact(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		// The begin time is reset before parsing. The removal path in parseContact moves the
		// deleted paging timestamp instead.
		StatusCache.setBeginTime(0L);
		return parseCloudDeletedContact();
	}


	private Boolean parseCloudDeletedContact() {
		Boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);
			if (data == null) {
				return false;
			}
			if (parseClientInfo(data) == false) {
				return false;
			}
			ret = parseCloudDeletedContacts(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Has no status check and puts the "contacts" list into the removed map with STATE_REMOVE.
	 */
	public Boolean parseCloudDeletedContacts(Object m) {
		Boolean ret = false;
		if (m == null)
			return false;
		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) m;

			if (data == null) {
				throw new Exception();
			}

			Object contacts = data.get("contacts");
			ret = parseContacts(contacts, mJsonContactData.getRemovedContacts(), ContactState.STATE_REMOVE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public int parseCloudContactCount(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);

		// Stays -1 when the parse fails, the status check fails, or count is missing or
		// non-numeric. Example: a count of 42 returns 42.
		int ret = -1;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (data == null) {
				return -1;
			}
			if (parseClientInfo(data) == false) {
				return -1;
			}
			ret = Integer.parseInt(data.get("count").toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Boolean parseCloudClearedResult(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		StatusCache.setBeginTime(0L);
		return parseCloudClearedResult();
	}


	@SuppressWarnings("unchecked")
	private Boolean parseCloudClearedResult() {
		Boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);
			if (data == null) {
				return false;
			}
			if (parseClientInfo(data) == false) {
				return false;
			}
			ObtainabelList<ObtainabelHashMap<?, ?>> ids = (ObtainabelList<ObtainabelHashMap<?, ?>>) data.get("success_ids");
			Long paingtime = StatusCache.getContactPagingTimestamp();
			Long begintime = StatusCache.getBeginTime();
			for (ObtainabelHashMap<?,?> itemo : ids) {
				String serid = itemo.get("ID").toString();
				long sertime = AbsKscData.asNumber(itemo.get("d_time"), 0).longValue();
				// The contact paging timestamp rises to the largest d_time and the begin time
				// falls to the smallest. If a later item fails, earlier StatusCache writes and map
				// entries remain.
				if (paingtime < sertime) {
					paingtime = sertime;
					StatusCache.setContactPagingTimestamp(paingtime);
				}
				if (begintime == 0L) {
					begintime = sertime;
				} else {
					if (begintime > sertime) {
						begintime = sertime;
					}
				}
				StatusCache.setBeginTime(begintime);
				PersonContact pc = new PersonContact();
				mJsonContactData.getRemovedContacts().put(serid, pc);
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Records parseRecords(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		StatusCache.setBeginTime(0L);
		return parseRecords();
	}

	@SuppressWarnings("unchecked")
	private Records parseRecords() {
		Boolean.valueOf(false);
		Records records = null;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);
			if (data == null) {
				return null;
			}
			if (parseClientInfo(data) == false) {
				return null;
			}
			ObtainabelList<ObtainabelHashMap<?, ?>> ids = (ObtainabelList<ObtainabelHashMap<?, ?>>) data.get("records");
			// The records paging timestamp falls to the earliest begin_time. It is written once
			// after the loop, so an outer failure leaves it unchanged.
			Long paingtime = StatusCache.getRecordsPagingTimestamp();

			records = new Records();
			for (ObtainabelHashMap<?,?> itemo : ids) {
				Record item = new Record();
				
				try {
					// Fields are read in this order. The first missing or malformed one stops the
					// rest for that item, but a begin_time that was already read still lowers the
					// timestamp.
					item.mBegintime = AbsKscData.asNumber(itemo.get("begin_time").toString(), 0).longValue();
					if (paingtime > item.mBegintime) {
						paingtime = item.mBegintime;
					}
					item.mDevice = itemo.get("device").toString();
					item.mRID = itemo.get("rid").toString();
					item.mAdds = Integer.parseInt(itemo.get("add_count").toString());
					item.mDels = Integer.parseInt(itemo.get("del_count").toString());
					item.mUpdates = Integer.parseInt(itemo.get("update_count").toString());
					item.mTotal = Integer.parseInt(itemo.get("total_count").toString());
					item.mIMEI = itemo.get("imei").toString();
					item.mIMSI = itemo.get("imsi").toString();
					item.mDetails = itemo.get("details").toString();
					item.mPlatform = itemo.get("platform").toString();
					item.mTel = itemo.get("phone_num").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only items whose mTotal ended above zero are kept. An item that failed before
				// total_count keeps the mTotal that Record starts with.
				if (item.mTotal > 0) {
					records.appendRecordItem(item);
				}
				
			}
			StatusCache.setRecordsPagingTimestamp(paingtime);

		} catch (Exception e) {
			e.printStackTrace();
			records = null;
		}
		return records;
	}
	
	public Boolean parseRecoveryAtTimeResult(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		
		// Only the status is checked, and the result is true when parseClientInfo accepts the
		// response.
		Boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);
			if (data == null) {
				return false;
			}
			if (parseClientInfo(data) == false) {
				return false;
			}
			
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean parseRecoveryDeletedContacts(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);
		return parseRecoveryDeletedContacts();

	}
	
	/**
	 * Only the status is checked, just as in parseRecoveryAtTimeResult.
	 */
	private boolean parseRecoveryDeletedContacts() {
		boolean ret = false;

		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);
			if (data == null) {
				return false;
			}
			if (parseClientInfo(data) == false) {
				return false;
			}
			
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public String parseRecordRequest(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);

		// Stays null on any failure, including a missing rid.
		String rid = null;
		
		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (data == null) {
				throw new Exception();
			}
			if (parseClientInfo(data) == false) {
				throw new Exception();
			}
			rid = data.get("rid").toString(); // rid

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rid;
	}
	
	public ContactData parseRecordDeatils(String source) {
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mReleaseMem = true;
		mReader = new StringReader(source);
		mJsonReader = new JsonReader(mReader);

		return parseRecordDeatils();
	}

	/**
	 * Reads the "added", "deleted" and "updated" lists under "details" into the matching maps. A
	 * missing section is tolerated, but a missing "details" throws before any contact is stored
	 * and returns null. On success it returns the same instance as getContactData.
	 */
	private ContactData parseRecordDeatils() {
		try {

			ObtainabelHashMap<?, ?> data = (ObtainabelHashMap<?, ?>) JsonUtils.parser(mReader);

			if (data == null) {
				throw new Exception();
			}
			if (parseClientInfo(data) == false) {
				throw new Exception();
			}
			
			data = (ObtainabelHashMap<?, ?>) data.get("details");
			
			parseContacts(data.get("added"), mJsonContactData.getAddedContacts(), ContactState.STATE_ADD);
			parseContacts(data.get("deleted"), mJsonContactData.getRemovedContacts(), ContactState.STATE_REMOVE);
			parseContacts(data.get("updated"), mJsonContactData.getUpdatedContacts(),
					ContactState.STATE_UPDATE);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return mJsonContactData;
	}

}
