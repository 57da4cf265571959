/*
 * Wraps every cloud call the contact sync engine makes. Most methods fetch a SyncOAuthApi for the
 * current account through getApi and delegate to it. Any exception is caught and printed, and the
 * method returns a fallback: null, false or -1. Four methods instead post a JSON body to HOST_NAME
 * plus an endpoint name through sendCommonRequest. That body is built by formatting a template
 * with a timestamp or record id and an access token. getFullContacts takes its paging point from
 * StatusCache rather than from the caller.
 */
package cn.sybedor.android.service.backup.contact;

import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.backup.common.BaseBackupDataHandler;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncOAuthApi;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.utils.HttpUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

/**
 * handler of contact synchronization, this class communicates with cloud
 * server
 * 
 */
public class ContactSyncHandler extends BaseBackupDataHandler {

	private static final String HOST_NAME = "https://contactapi.example/contactsvr/";

	private static final String GET_CONTACTS_AT_TIME = "getContactsAtTime";

	private static final String GET_CONTACTS_COUNT_AT_TIME = "getContactsCountAtTime";

	private static final String GET_RECORD_DETAILS = "getRecordDetails";
	
	private static final String GET_UPDATED_CONTACTS_COUNT = "syncContactsCount";
	
	/**
	 * The target rid is inserted without quotes while the token is quoted, so revId must already
	 * be a valid JSON value such as a number.
	 */
	private static final String GET_RECORD_DETAILS_TEMPLATE = "{\"access_token\":\"%s\",\"target_rid\":%s}";

	/**
	 * The timestamp is unquoted and the limit is an int; for example, timestamp "0", token "t" and
	 * limit 50 give {"timestamp":0,"access_token":"t", "limit":50}.
	 */
	private static final String GET_CONTACTS_TEMPLATE = "{\"timestamp\":%s,\"access_token\":\"%s\", \"limit\":%d}";

	private static final String GET_CONTACTS_COUNT_TEMPLATE = "{\"timestamp\":%s,\"access_token\":\"%s\"}";

	private KscService mService;

	public ContactSyncHandler(KscService service) {
		mService = service;
	}
	
	/**
	 * Returns null when the account service has no OAuthApi for the current account. Callers then
	 * throw on their first api call, and their catch turns that into the fallback result.
	 */
	SyncOAuthApi getApi(){
		KscAccountService serv = 
			(KscAccountService) mService.getSubService("account");
		OAuthApi retApi = serv.getApi(serv.getCurrentAccount());
		return retApi == null ? null : new SyncOAuthApi(retApi);
	}

	/**
	 * obtain diff contacts sync data since strTimestamp
	 * 
	 * @param strTimestamp
	 *            base timestamp to sych
	 * @return cloud sync data
	 */
	public ContactList getUpdatedContacts(String strTimestamp,int nLimit) {
		ContactList list = null;
		try{
			SyncOAuthApi api = getApi();
			list = api.getUpdatedContact(strTimestamp,nLimit);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	

	public ContactList getDeletedContacts(String strTimestamp,int nLimit) {
		ContactList list = null;
		try{
			SyncOAuthApi api = getApi();
			list = api.getDeletedContacts(strTimestamp,nLimit);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The template expects the timestamp first, so strTimestamp is passed before strToken even
	 * though the parameters are declared the other way round.
	 */
	public HttpResponse getUpdatedContactsCount(String strToken,String strTimestamp) {
		return sendCommonRequest(HOST_NAME + GET_UPDATED_CONTACTS_COUNT,
				String.format(GET_CONTACTS_COUNT_TEMPLATE, strTimestamp,strToken).getBytes());
	}
	
	/**
	 * A result of -1 means the request failed, which keeps it apart from a genuine count of zero.
	 */
	public int getDeletedContactsCount(String strTimestamp) {
		try{
			SyncOAuthApi api = getApi();
			return api.getDeletedContactCount(strTimestamp);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public ContactList getFullContacts(int nLimit) {
		ContactList list = null;
		try{
			SyncOAuthApi api = getApi();
			// Which page is fetched depends on the paging timestamp stored in StatusCache, so
			// changing that value between calls moves through the cloud list.
			list = api.getUpdatedContact(StatusCache.getContactPagingTimestamp().toString(),nLimit);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public int getFullContactsCount(String strTimestamp) {
		try{
			SyncOAuthApi api = getApi();
			return api.getUpdatedContactCount(strTimestamp);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * UPLOAD CONTACT JSON DATA
	 * 
	 * @param rid
	 *            RECORD ID OF THE UPLOAD
	 * @param dataFile
	 *            SYNCHED JSON DATA
	 * @return CLOUD SYNCHED RESULT
	 */
	public ContactData uploadContacts(String rid, File dataFile) {
		// Stays null when the upload throws. ContactSyncEngine then passes that null into its
		// Convertor call inside its own try.
		ContactData data = null;
		try{
			SyncOAuthApi api = getApi();
			data = api.uploadContacts(rid, dataFile);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public boolean deleteFullContacts(String reserId) {
		boolean bOk = false;
		try{
			SyncOAuthApi api = getApi();
			bOk = api.deleteCloudContacts(reserId);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bOk;
	}
	
	public HttpResponse getContactsCountAtTime(String accessToken,
			String strTimestamp) {
		return sendCommonRequest(HOST_NAME + GET_CONTACTS_COUNT_AT_TIME,
				String.format(GET_CONTACTS_COUNT_TEMPLATE, strTimestamp,
						accessToken).getBytes());
	}

	/**
	 * strPaging fills the timestamp field, and the page size is always
	 * ContactSyncOperator.PAGE_LIMIT, so callers cannot choose the limit here.
	 */
	public HttpResponse getContactsAtTime(String accessToken, String strPaging) {
		return sendCommonRequest(HOST_NAME + GET_CONTACTS_AT_TIME,
				String.format(GET_CONTACTS_TEMPLATE, strPaging, accessToken,
						ContactSyncOperator.PAGE_LIMIT)
						.getBytes());
	}

	public String AddRecord(String strComment) {
		try{
			SyncOAuthApi api = getApi();
			return api.addRecord(strComment);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ArrayList<Record> getRecords(String strTimestamp, String strLimit) {
		try{
			SyncOAuthApi api = getApi();
			return api.getRecords(strTimestamp, strLimit);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean recoveryDeletedContanct(String rid, File ids) {
		try{
			SyncOAuthApi api = getApi();
			return api.recoveryDeletedContacts(rid, ids);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean recoveryToRecord(String rid, String strTargetRid) {
		try{
			SyncOAuthApi api = getApi();
			return api.recoveryToRecord(rid, strTargetRid);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public HttpResponse getRecordDeatils(String strToken, String revId) {
		return sendCommonRequest(HOST_NAME
				+ GET_RECORD_DETAILS, String.format(
				GET_RECORD_DETAILS_TEMPLATE, strToken,revId).getBytes());
	}
	
	/**
	 * Returns null if the post throws, so every HttpResponse-returning method here may hand back
	 * null and callers must check before reading the entity.
	 */
	private HttpResponse sendCommonRequest(String strUrl,byte []content){
		HttpResponse response = null;
		try {
			response = HttpUtil.postData(strUrl, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
