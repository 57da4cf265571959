/*
 * Reconciles cloud contact data with the local contact maps held in ContactData, setting each
 * PersonContact's state to a ContactState ordinal and moving persons between the added, removed,
 * updated and synced maps, which are keyed by ID strings. The result converters copy states and
 * server IDs from a server reply onto matching local persons. calcRepeat and mergeContact pair
 * local and cloud persons by data code and server ID, and the conflict helpers draw pairs of
 * persons from candidate and solo lists. mergeCloudDeletedContact and updateServerID match persons
 * by server or local ID. The public methods change the maps and persons passed to them in place,
 * so the order of steps inside each method decides where a person ends up.
 */
package cn.sybedor.android.service.backup.contact;

import java.util.ArrayList;
import java.util.HashMap;

import cn.sybedor.android.service.backup.contact.LocalDatabaseBuilder.ContactState;
import cn.sybedor.android.service.backup.contact.PersonContact.KindsDataIndex;

public class Convertor {

	/**
	 * Applies one sync reply to the local change maps. The three successful categories move each
	 * local person found in the reply into the synced map, while the three failed ones look the
	 * persons up again in their own category and leave them there. A person already marked
	 * STATE_SYNCED keeps that state in every case (see convertCategoryData).
	 */
	public static ContactData convertSyncedResult2LocalDiff(
			ContactData syncedResult, ContactData local) {
		// The synced map is rebuilt from this reply only; without the clear, persons matched in an
		// earlier round would remain in it.
		local.getSyncedContacts().clear();

		convertCategoryData(syncedResult.getAddedContacts(),
				local.getAddedContacts(),
				local.getSyncedContacts(),
				ContactState.STATE_ADD);
		convertCategoryData(syncedResult.getRemovedContacts(),
				local.getRemovedContacts(),
				local.getSyncedContacts(),
				ContactState.STATE_REMOVE);
		convertCategoryData(syncedResult.getUpdatedContacts(),
				local.getUpdatedContacts(),
				local.getSyncedContacts(),
				ContactState.STATE_UPDATE);
		
		// Here the local map is both source and target, so a matched person is put back under the
		// same key and only its state and server ID can change.
		convertCategoryData(syncedResult.getFailedAddedContacts(),
				local.getAddedContacts(),
				local.getAddedContacts(),
				ContactState.STATE_ADD);
		convertCategoryData(syncedResult.getFailedRemovedContacts(),
				local.getRemovedContacts(),
				local.getRemovedContacts(),
				ContactState.STATE_REMOVE);
		convertCategoryData(syncedResult.getFailedUpdatedContacts(),
				local.getUpdatedContacts(),
				local.getUpdatedContacts(),
				ContactState.STATE_UPDATE);
			
		return local;
	}
	
	/**
	 * Same pass for a full local snapshot. Every category is searched in the whole contact map,
	 * successful adds are marked STATE_SYNCED rather than STATE_ADD, and failed entries are
	 * collected into the added, removed and updated maps instead of the synced one.
	 */
	public static ContactData convertSyncedResult2LocalFull(
			ContactData syncedResult, ContactData fullLocal) {
		convertCategoryData(syncedResult.getAddedContacts(), 
				fullLocal.getContacts(), 
				fullLocal.getSyncedContacts(),
				ContactState.STATE_SYNCED);
		convertCategoryData(syncedResult.getRemovedContacts(), 
				fullLocal.getContacts(), 
				fullLocal.getSyncedContacts(),
				ContactState.STATE_REMOVE);
		convertCategoryData(syncedResult.getUpdatedContacts(), 
				fullLocal.getContacts(), 
				fullLocal.getSyncedContacts(),
				ContactState.STATE_UPDATE);
		
		convertCategoryData(syncedResult.getFailedAddedContacts(), 
				fullLocal.getContacts(), 
				fullLocal.getAddedContacts(),
				ContactState.STATE_ADD);
		convertCategoryData(syncedResult.getFailedRemovedContacts(), 
				fullLocal.getContacts(), 
				fullLocal.getRemovedContacts(),
				ContactState.STATE_REMOVE);
		convertCategoryData(syncedResult.getFailedUpdatedContacts(), 
				fullLocal.getContacts(), 
				fullLocal.getUpdatedContacts(),
				ContactState.STATE_UPDATE);
		
		return fullLocal;
	}

	/**
	 * For each local person, scans serverdata for an entry with the same server ID, or failing
	 * that the same local ID, in which case the person takes that entry's server ID. On a match
	 * the state becomes the given one unless it is already STATE_SYNCED, and the person is put
	 * into localcontainer under its own key. Example: a local person with server ID 0 and local ID
	 * 77, checked against a reply entry with local ID 77 and server ID 9, takes server ID 9. The
	 * cost is local size times reply size.
	 */
	private static void convertCategoryData(HashMap<String, PersonContact> serverdata,
			HashMap<String, PersonContact> localmap,
			HashMap<String, PersonContact> localcontainer, ContactState state) {
		if (serverdata.isEmpty())
			return;
		try {
			for (String rawid : localmap.keySet()) {
				PersonContact person = localmap.get(rawid);
				PersonContact sper = null;
				for (String id : serverdata.keySet()) {
					sper = serverdata.get(id);
					if (sper.getServerID().equals(person.getServerID())) {
						if (person.getState() != ContactState.STATE_SYNCED.ordinal())
							person.setState(state.ordinal());
						break;
					}
					if (sper.getLocalID().equals(person.getLocalID())) {
						person.setServerID(sper.getServerID());
						if (person.getState() != ContactState.STATE_SYNCED.ordinal())
							person.setState(state.ordinal());
						break;
					}

					// Cleared so that a scan with no match leaves sper null and the person is not
					// moved.
					sper = null;
				}

				if (sper != null) {
					localcontainer.put(rawid, person);
				}

			}
		} catch (Exception e) {
			// Any exception, for example from a null ID, ends the whole category scan; persons
			// moved before it stay moved.
			e.printStackTrace();
		}
	}
		
	/**
	 * Looks up the reply entry whose key is the person's local ID as a string and copies its
	 * server ID, version and kind data onto the local person. Every local person is put into lcat
	 * whether or not a reply entry was found.
	 */
	private static void convertCategoryData2(HashMap<String, PersonContact> scat,
			HashMap<String, PersonContact> lmap,
			HashMap<String, PersonContact> lcat, ContactState state) {
		for (String rawid : lmap.keySet()) {
			PersonContact person = lmap.get(rawid);
			String localid = person.getLocalID().toString();
			PersonContact sp = scat.get(localid);
			copyPerson(person, sp);
			
			lcat.put(rawid, person);
		}			
	}

	/**
	 * Does nothing when sp is null. Otherwise it assigns sp's server ID, version and each
	 * kind-data list to person, while person's contact, raw contact and local IDs stay as they
	 * were.
	 */
	private static void copyPerson(PersonContact person, PersonContact sp) {
		if (sp != null) {
			person.setServerID(sp.getServerID());			
			person.setVersion(sp.getVersion());
			
			
			person.setEmails(sp.getEmails());
			person.setEvents(sp.getEvents());
			person.setGroupMemeberships(sp.getGroupMemeberships());
			person.setIMs(sp.getIMs());
			person.setNicknames(sp.getNicknames());
			person.setNotes(sp.getNotes());
			person.setOrganizations(sp.getOrganizations());
			person.setPhones(sp.getPhones());
			person.setPhotos(sp.getPhotos());
			person.setRelations(sp.getRelations());
			person.setSipAddresses(sp.getSipAddresses());
			person.setStructuredNames(sp.getStructuredNames());
			person.setStructuredPostals(sp.getStructuredPostals());
			person.setWebsites(sp.getWebsites());
		}
	}
	
	/**
	 * Keys here are local IDs: the cloud's added, removed and updated maps are looked up by each
	 * local person's local ID, and all local added, removed and updated persons end up in the
	 * synced map.
	 */
	public static ContactData convertFullResult2Local(
			ContactData fullCloud, ContactData fullLocal) {
		convertCategoryData2(fullCloud.getAddedContacts(), 
				fullLocal.getAddedContacts(), 
				fullLocal.getSyncedContacts(),
				ContactState.STATE_ADD);
		convertCategoryData2(fullCloud.getRemovedContacts(), 
				fullLocal.getRemovedContacts(), 
				fullLocal.getSyncedContacts(),
				ContactState.STATE_REMOVE);		
		convertCategoryData2(fullCloud.getUpdatedContacts(), 
				fullLocal.getUpdatedContacts(), 
				fullLocal.getSyncedContacts(),
				ContactState.STATE_UPDATE);			
		
		return fullLocal;
	}

	/**
	 * Marks every cloud person in the added and updated maps STATE_ADD; the removed map is left
	 * alone.
	 */
	public static void overrideLocalContacts(ContactData fullCloud) {
		for (String key : fullCloud.getAddedContacts().keySet()) {
			PersonContact person = fullCloud.getAddedContacts().get(key);
			person.setState(ContactState.STATE_ADD.ordinal());
		}
		
		for (String key : fullCloud.getUpdatedContacts().keySet()) {
			PersonContact person = fullCloud.getUpdatedContacts().get(key);
			person.setState(ContactState.STATE_ADD.ordinal());
		}
	}
	
	/**
	 * Marks every person in the full local contact map STATE_ADD.
	 */
	public static void overrideCloudContacts(ContactData fullLocal) {
		for (String key : fullLocal.getContacts().keySet()) {
			PersonContact person = fullLocal.getContacts().get(key);
			person.setState(ContactState.STATE_ADD.ordinal());
		}
	}

	/**
	 * Compares each local category (added, updated, synced) with the cloud's added map and then
	 * its updated map. The cloud's removed map receives local persons whose data code matches a
	 * cloud person with a different server ID.
	 */
	public static void calcRepeat(ContactData fullCloud, ContactData fullLocal) {
		calcRepeatCategory(fullLocal.getAddedContacts(), fullCloud.getAddedContacts(), fullCloud.getRemovedContacts());
		calcRepeatCategory(fullLocal.getUpdatedContacts(), fullCloud.getAddedContacts(), fullCloud.getRemovedContacts());
		calcRepeatCategory(fullLocal.getSyncedContacts(), fullCloud.getAddedContacts(), fullCloud.getRemovedContacts());
		calcRepeatCategory(fullLocal.getAddedContacts(), fullCloud.getUpdatedContacts(), fullCloud.getRemovedContacts());
		calcRepeatCategory(fullLocal.getUpdatedContacts(), fullCloud.getUpdatedContacts(), fullCloud.getRemovedContacts());
		calcRepeatCategory(fullLocal.getSyncedContacts(), fullCloud.getUpdatedContacts(), fullCloud.getRemovedContacts());
	}

	// Compares server IDs by value, not by object identity
	private static boolean sameServerID(PersonContact a, PersonContact b) {
		// Two null IDs count as equal; a null ID against a non-null one counts as different.
		return a.getServerID() == null ? b.getServerID() == null
				: a.getServerID().equals(b.getServerID());
	}
	
	/**
	 * For each local person, every cloud person with the same data code is handled. With different
	 * server IDs, the cloud person is marked STATE_ADD, and the local one is marked STATE_REMOVE
	 * and put into dustbin under its local key. With equal server IDs, the cloud entry is dropped.
	 * Either way the local entry leaves local. The inner loop does not stop at a match, so one
	 * local person can act on several cloud entries. Example: local "12" with code c and server ID
	 * 0, against cloud "x" with code c and server ID 9, puts "12" into dustbin as STATE_REMOVE.
	 */
	private static void calcRepeatCategory(HashMap<String, PersonContact> local,
			HashMap<String, PersonContact> cloud, HashMap<String, PersonContact> dustbin) {
		if (local == null || cloud == null) {
			return;
		}
		
		// Keys are copied to arrays because entries are removed inside the loops; removing from a
		// HashMap while iterating its key set would throw ConcurrentModificationException.
		String[] k1s = local.keySet().toArray(new String[0]);
		for (String k1 : k1s) {
			PersonContact lp = local.get(k1);
			
			String[] k2s = cloud.keySet().toArray(new String[0]);
			for (String k2 : k2s) {
				PersonContact cp = cloud.get(k2);
				if (lp.getDataCode().equals(cp.getDataCode())) {
					if (!sameServerID(lp, cp)) {
						cp.setState(ContactState.STATE_ADD.ordinal());
						lp.setState(ContactState.STATE_REMOVE.ordinal());
						dustbin.put(k1, lp);						
					} else {
						cloud.remove(k2);
					}
					
					local.remove(k1);
				}
			}
		}
	}

	/**
	 * Runs mergeCategory for each pairing of local added or updated persons with cloud added or
	 * updated ones; pairs removed in one call are not seen by the later calls.
	 */
	public static void mergeContact(ContactData fullCloud, ContactData fullLocal) {
		mergeCategory(fullLocal.getAddedContacts(), fullCloud.getAddedContacts(), fullLocal, fullCloud);
		mergeCategory(fullLocal.getUpdatedContacts(), fullCloud.getAddedContacts(), fullLocal, fullCloud);
		mergeCategory(fullLocal.getAddedContacts(), fullCloud.getUpdatedContacts(), fullLocal, fullCloud);
		mergeCategory(fullLocal.getUpdatedContacts(), fullCloud.getUpdatedContacts(),fullLocal,fullCloud);
	}
	
	/**
	 * Works in two passes. The first pairs persons with equal data codes: with equal server IDs
	 * both are dropped, otherwise the cloud person takes the local IDs, is marked STATE_SYNCED and
	 * moves to fullCloud's updated map. The second pairs the remaining persons by server ID alone
	 * and either splits or merges them. When cloud is fullCloud's updated map itself, the remove
	 * followed by put leaves the person in that map, where later local persons can still reach it.
	 */
	private static void mergeCategory(
			HashMap<String, PersonContact> local,
			HashMap<String, PersonContact> cloud, 
			ContactData fullLocal, ContactData fullCloud){		
		String[] localrawId = local.keySet().toArray(new String[0]);
		for(String lid : localrawId){
			PersonContact lp = local.get(lid);
			if (lp == null) continue;
			String[] cloudrawId = cloud.keySet().toArray(new String[0]);
			
			for(String cid : cloudrawId){
				PersonContact cp = cloud.get(cid);
				if (cp == null) continue;
				if (sameServerID(lp, cp) &&
						lp.getDataCode().equals(cp.getDataCode())) {
					local.remove(lid);
					cloud.remove(cid);
					break;
					} else if (lp.getDataCode().equals(cp.getDataCode())) {
						// give the cloud contact the local IDs
						cp.setState(ContactState.STATE_SYNCED.ordinal());
						cp.setContactID(lp.getContactID());
						cp.setRawContactID(lp.getRawContactID());
						cp.setLocalID(lp.getLocalID());
						
						cloud.remove(cid);
						fullCloud.getUpdatedContacts().put(cid, cp);
						
						local.remove(lid);
						break;
					}
				}
			}
		
		// Second pass over the persons the first pass left, comparing server IDs only. Neither
		// branch below leaves the inner loop, so lp is compared with every remaining cloud entry.
		localrawId = local.keySet().toArray(new String[0]);
		for(String lid : localrawId){
			PersonContact lp = local.get(lid);
			if (lp == null) continue;
			String[] cloudrawId = cloud.keySet().toArray(new String[0]);
			for(String cid : cloudrawId){
				PersonContact cp = cloud.get(cid);
				if (cp == null) continue;
				if (sameServerID(lp, cp)) {				
					KindsDataIndex[] indexs = PersonContact.getMergeIndex(lp, cp);
					Boolean b = PersonContact.isMajorAbout(lp, cp);
					// The pair is split instead of merged when isMajorEqual holds, isMajorAbout is
					// false, getMergeIndex finds no kinds, or the first kind it finds is not
					// StructuredName.
					if (PersonContact.isMajorEqual(lp, cp) || !b || indexs.length <= 0 || indexs[0] != KindsDataIndex.StructuredName) {
						// The local copy gives up the cloud record's server ID, gets a new local
						// ID from the clock in milliseconds, and moves to fullLocal's added map.
						lp.setServerID(0l);
						lp.setLocalID(System.currentTimeMillis());
						lp.setState(ContactState.STATE_SYNCED.ordinal());
						
						local.remove(lid);
						fullLocal.getAddedContacts().put(lid, lp);
						
						// The device contact ID passes to the cloud person, which is marked
						// STATE_UPDATE; the local copy keeps "0" as its contact ID.
						cp.setContactID(lp.getContactID());
						lp.setContactID("0");
						cp.setState(ContactState.STATE_UPDATE.ordinal());
						
						cloud.remove(cid);
						fullCloud.getUpdatedContacts().put(cid, cp);
						continue;
					}

					// modify cloud
					PersonContact.mergeKindData(lp, cp);
					String datacode = lp.calcContactCode();
					lp.setDataCode(datacode);
					lp.setServerID(cp.getServerID());
					local.remove(lid);
					lp.setState(ContactState.STATE_SYNCED.ordinal());
					fullLocal.getUpdatedContacts().put(lid, lp);
					
					cp.setContactID(lp.getContactID());
					cp.setRawContactID(lp.getRawContactID());
					cp.setDataCode(datacode);
					cp.setLocalID(lp.getLocalID());
					cp.setState(ContactState.STATE_UPDATE.ordinal());
					
					cloud.remove(cid);
					fullCloud.getUpdatedContacts().put(cid, cp);
				}
			}
		}
	}

	/**
	 * Tries to fill every conflicted entry with a left person, a right person and the
	 * KindsDataIndex array comparePerson returns for them, drawing from the entry's candidates and
	 * the shared solo list. Entries that end without all three are removed. Solos used up by an
	 * earlier entry are gone for later ones.
	 */
	public static void getConflictedPerson(ContactData contactData){
		ArrayList<PersonContact> solos = contactData.getSoloPersons();
		String[] keys = contactData.getConflictedContacts()
				.keySet().toArray(new String[0]);
		for (String key : keys) {
			ConflictedPerson clp = contactData
					.getConflictedContacts().get(key);
			
			getConflictedPerson(clp, solos);
			if (clp.mLeftPersonContact == null
					|| clp.mRightPersonContact == null
					|| clp.mConflictedColumn == null) {
				contactData.getConflictedContacts().remove(
						key);
				continue;
			}
		}
	}

	/**
	 * Takes a left person from the front of the candidates, or from the solos once no candidates
	 * remain, and asks getConflictedIndex for a right one. A left person that finds no match is
	 * dropped and the next is taken, and a left person already set on entry is tried first.
	 * Returns true at the first pair and false once both lists are empty. Example: with candidates
	 * A and B and no solos, A is tried against B; if comparePerson gives nothing, A is dropped, B
	 * is tried against an empty list, and false is returned.
	 */
	public static Boolean getConflictedPerson(ConflictedPerson arg, ArrayList<PersonContact> solos) {
		while (true) {
			if (arg.mCandidates.size() > 0) {
				if (arg.mLeftPersonContact == null) {
					PersonContact p = arg.mCandidates.get(0);
					arg.mCandidates.remove(0);
					arg.mLeftPersonContact = p;
				}
				if (getConflictedIndex(arg, solos)) {
					return true;
				}
				arg.mLeftPersonContact = null;

			} else if (solos.size() > 0) {
				if (arg.mLeftPersonContact == null) {
					PersonContact p = solos.get(0);
					arg.mLeftPersonContact = p;
					solos.remove(0);
				}
				if (getConflictedIndex(arg, solos)) {
					return true;
				}
				arg.mLeftPersonContact = null;

			} else {
				break;
			}
		}

		return false;
	}

	/**
	 * Scans the candidates and then the solos for the first person for whom comparePerson returns
	 * a non-empty array. That person is removed from its list and the array is stored in
	 * mConflictedColumn. mRightPersonContact is overwritten on every try.
	 */
	private static Boolean getConflictedIndex(ConflictedPerson arg, ArrayList<PersonContact> solos){
		for (int i = 0; i < arg.mCandidates.size(); i++) {
			arg.mRightPersonContact = arg.mCandidates.get(i);
			KindsDataIndex[] kcd = PersonContact.comparePerson(
					arg.mLeftPersonContact,
					arg.mRightPersonContact);
			if (kcd != null && kcd.length > 0) {
				arg.mCandidates.remove(i);
				arg.mConflictedColumn = kcd;
				return true;
			}
		}

		for (int i = 0; i < solos.size(); i++) {
			arg.mRightPersonContact = solos.get(i);
			KindsDataIndex[] kcd = PersonContact.comparePerson(
					arg.mLeftPersonContact,
					arg.mRightPersonContact);
			if (kcd != null && kcd.length > 0) {
				solos.remove(i);
				arg.mConflictedColumn = kcd;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Applies cloud deletions: any local added, updated or synced person whose server ID, as a
	 * string, is a key of the cloud's removed map is marked STATE_REMOVE and moved to the local
	 * removed map. Example: a local person with server ID 42 matches the cloud key "42".
	 */
	public static ContactData mergeCloudDeletedContact(
			ContactData localContact, ContactData cloudDeltaredContact) {
		mergeCloudDeletedcategoryContact(localContact.getAddedContacts(), localContact.getRemovedContacts(), cloudDeltaredContact.getRemovedContacts());
		mergeCloudDeletedcategoryContact(localContact.getUpdatedContacts(), localContact.getRemovedContacts(), cloudDeltaredContact.getRemovedContacts());
		mergeCloudDeletedcategoryContact(localContact.getSyncedContacts(), localContact.getRemovedContacts(), cloudDeltaredContact.getRemovedContacts());
			
		return localContact;
	}
	
	private static void mergeCloudDeletedcategoryContact(
			HashMap<String, PersonContact> local,
			HashMap<String, PersonContact> ld,
			HashMap<String, PersonContact> deleted) {
		String[] keys = local.keySet().toArray(new String[0]);
		for (String key : keys) {
			PersonContact person = local.get(key);
			String sid = person.getServerID().toString();
			PersonContact del = deleted.get(sid);
			if (del != null) {
				person.setState(ContactState.STATE_REMOVE.ordinal());
				ld.put(key, person);
				local.remove(key);
				// The cloud entry is removed once it has been applied, so a second local person
				// with the same server ID stays where it is.
				deleted.remove(sid);
			}
		}
	}
	
	/**
	 * Fills in IDs from map, whose keys are ID strings. A person is first looked up by server ID
	 * and, if found, takes the source's local and contact IDs. Otherwise it is looked up by local
	 * ID and takes the source's server and contact IDs. Persons found under neither key are
	 * unchanged.
	 */
	public static void updateServerID(HashMap<String, PersonContact> data,
			HashMap<String, PersonContact> map) {
		for (String key : data.keySet()) {
			PersonContact person = data.get(key);
			PersonContact source = map.get(person.getServerID().toString());
			if (source != null) {
				person.setLocalID(source.getLocalID());
				person.setContactID(source.getContactID());
			} else {
				source = map.get(person.getLocalID().toString());
				if (source != null) {
					person.setServerID(source.getServerID());
					person.setContactID(source.getContactID());
				}
			}
		}
	}
}
