/*
 * Serializes contacts to JSON for upload. writeData turns one PersonContact into a JSON string of
 * its detail categories. writeContact embeds that string as the "data" field of a per-contact
 * record. writeFullContacts and writeDiffContacts wrap those records in an envelope of rid,
 * timestamp and add/delete/update operation arrays. The JsonWriter comes either from the base
 * helper's writer, which close releases, or from a caller-supplied Writer, which close leaves
 * alone.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.Context;

import cn.sybedor.android.json.JsonWriter;
import cn.sybedor.android.service.backup.common.JsonWriterHelper;
import cn.sybedor.android.service.backup.common.StatusCache;

import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactJsonWriterHelper extends JsonWriterHelper implements Closeable {
    /**
     * True only when this helper owns the writers; close sets it to false, so a second close does
     * nothing.
     */
    Boolean mReleaseMem = true;
    Context mContext;
    
    /**
     * Wraps the inherited mWriter, so close will close both the JsonWriter and that writer.
     */
    public ContactJsonWriterHelper(Context context) {
        super(context);
        mJsonWriter = new JsonWriter(mWriter);
        mContext = context;
    }
    /**
     * The caller keeps ownership of writer; with mReleaseMem false, close never closes it.
     */
    public ContactJsonWriterHelper(Context context, Writer writer) {
        mWriter = writer;
        mJsonWriter = new JsonWriter(writer);
        mContext = context;
        mReleaseMem = false;
    }
    
    @Override
    public void close() throws IOException {
        if(mReleaseMem) {
            mReleaseMem = false;
            mJsonWriter.close();
            mWriter.close();
        }
    }
    
    public JsonWriter getWriter() {
        return mJsonWriter;
    }
    
    /**
     * Writes tagstr followed by an array with one object per row. An empty params list writes
     * nothing at all, not even the key. Rows are written in HashMap key order, so field order
     * within an object is not fixed. Without Column2Alias, each row becomes an empty object.
     */
    private static void writeObjectDetail(JsonWriter jw,String tagstr,
            ArrayList<HashMap<String,String>> params,
            HashMap<String, String> Column2Alias,
            HashMap<Integer, String> type2str,
            HashMap<Integer, String> protocol2str) {
    	if(params.isEmpty()) return ;
    	try {
    			jw.name(tagstr) ;
    			jw.beginArray();
    			for(int i=0;i<params.size();i++) {
	    			HashMap<String,String> value = params.get(i);
	    			jw.beginObject() ;
	    			Object[] keyObject = value.keySet().toArray();
	    			for(int j=0;j<keyObject.length;j++) {
	    				String key=keyObject[j].toString();
	                    // The contact_id column is never written.
	                    if(key.equals("contact_id")) continue;
	    				Object detail = value.get(key);
	    				if(detail==null) continue;
	    				if((Column2Alias!=null)) {
	    					// A column with no alias is skipped.
	    					if(Column2Alias.get(key)==null) continue;
	    					key = Column2Alias.get(key).toString();
	                        // The match is made on the alias, not the raw column. For example, a
	                        // column aliased to TYPE with raw value "2" is written as
	                        // type2str.get(2). A value that is not an integer throws
	                        // NumberFormatException, which ends the whole category in the catch
	                        // block below.
	                        if (type2str!=null && key.equals("TYPE")) {
	                            detail = type2str.get(Integer.parseInt(detail.toString()));
	                        } else if (protocol2str!=null && key.equals("PROTOCOL")) {
	                            detail = protocol2str.get(Integer.parseInt(detail.toString()));
	                        }
	    					jw.name(key).value(detail);
	    				}
	    			}
	    			jw.endObject() ;
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		} finally {
    			try {
                    // Runs even after an exception, so the category's array is always closed.
                    jw.endArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
    		}
    }
    
    /**
     * Like writeObjectDetail, but without the contact_id skip or TYPE/PROTOCOL translation. A
     * missing alias throws inside the try and is only printed.
     */
    private static void writePhotoDetail(JsonWriter jw,String tagstr,
    		ArrayList<HashMap<String,String>> params,
    		HashMap<String, String> Column2Alias) {
        if(params.isEmpty()) return ;    	
    	try {
                jw.name(tagstr) ;
                jw.beginArray();
                for(int i=0;i<params.size();i++) {
	                HashMap<String,String> value = params.get(i);
	                jw.beginObject() ;
	                Object[] keyObject = value.keySet().toArray();
	                for(int j=0;j<keyObject.length-1;j++) {
		                String key=keyObject[j].toString();
		                Object detail = value.get(key);
		                if(detail==null) continue;
		                if((Column2Alias!=null)) {
		                    key = Column2Alias.get(key).toString();
			                jw.name(key).value(detail);
		                }
	                }
	                jw.endObject() ;
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
            	try {
                    jw.endArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
    	    }  
    }
    
    /**
     * Builds a standalone JSON object in memory with one key per non-empty detail category,
     * written in the fixed order below. The result is a string, and writeContact embeds it as a
     * string value. IOExceptions from the writer propagate after both writers are closed.
     */
    public static String writeData(PersonContact contact) throws IOException {
        JsonWriter jw = null;
        CharArrayWriter writer = null;
        try {
            writer = new CharArrayWriter();
            jw=new JsonWriter(writer);
            jw.beginObject() ;
            
            writeObjectDetail(jw, "EMAIL", contact.getEmails(),
            		ContactConst.EmailColumn2Alias, ContactConst.EmailType2Name, null);
            
            writeObjectDetail(jw, "CONTACT_EVENT", contact.getEvents(),
            		ContactConst.EventColumn2Alias, ContactConst.EventType2Name, null);
            
            writeObjectDetail(jw, "GROUP_MEMBERSHIP", contact.getGroupMemeberships(),
            		ContactConst.GroupMemebershipColumn2Alias, null, null);
            
            writeObjectDetail(jw, "IM", contact.getIMs(),
            		ContactConst.IMColumn2Alias, ContactConst.IMType2Name, ContactConst.IMProtocol2Name);
             
            writeObjectDetail(jw, "NICKNAME", contact.getNicknames(),
            		ContactConst.NickColumn2Alias, ContactConst.NickType2Name, null);
            
            writeObjectDetail(jw, "NOTE", contact.getNotes(),
            		ContactConst.NoteColumn2Alias, null, null);
            
            writeObjectDetail(jw, "ORGANIZATION", contact.getOrganizations(),
            		ContactConst.OrganizationColumn2Alias, ContactConst.OrganizationType2Name, null);
            
            writeObjectDetail(jw, "PHONE", contact.getPhones(),
            		ContactConst.PhoneColumn2Alias, ContactConst.PhoneType2Name, null);
            
            writeObjectDetail(jw, "RELATION", contact.getRelations(),
            		ContactConst.RelationColumn2Alias, ContactConst.RelationType2Name, null);
            
            writeObjectDetail(jw, "SIP_ADDRESS", contact.getSipAddresses(),
            		ContactConst.SipAddressColumn2Alias, ContactConst.SipAddressType2Name, null);
            
            writeObjectDetail(jw, "STRUCTURED_NAME", contact.getStructuredNames(),
            		ContactConst.StructuredNameColumn2Alias, null, null);
            
            writeObjectDetail(jw, "POSTAL_ADDRESS", contact.getStructuredPostals(),
            		ContactConst.StructuredPostalColumn2Alias, ContactConst.StructuredPostalType2Name, null);
            
            writeObjectDetail(jw, "WEBSITE", contact.getWebsites(),
            		ContactConst.WebsiteColumn2Alias, ContactConst.WebsiteType2Name, null);
        	
            // The root object closes even when every category was empty, giving "{}".
            jw.endObject();
            final String content = writer.toString();
            return content;
        } finally {
            try {
                if(jw!=null) jw.close();
                if(writer!=null) writer.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Leaves the "contacts" object open after the timestamp; callers add "operations" and must
     * close both objects themselves.
     */
    private void writeHeader(JsonWriter jw, String rid) throws IOException {
        jw.name("rid").value(rid);
        jw.name("contacts");
        jw.beginObject();
        jw.name("timestamp").value(StatusCache.getContactTimestamp());
    }
    
    /**
     * Each record has the server ID, local ID, data code, version, the writeData JSON string and
     * the extension. rawid and action play no part in the output.
     */
    private void writeContact(JsonWriter jw, String rawid,
            String action, PersonContact per) throws IOException {
        jw.beginObject();  
        jw.name("ID").value(per.getServerID());
        jw.name("local_id").value(per.getLocalID());
        jw.name("data_code").value(per.getDataCode()); 
        jw.name("version").value(per.getVersion());
        jw.name("data").value(writeData(per));
     jw.name("extension").value(per.getExtension());
        jw.endObject();
	}
    
    /**
     * A deleted contact is written only as its server ID, as a bare element of the delete array.
     */
    private void writeDeletedContact(JsonWriter jw, String rawid,
            String action, PersonContact per) throws IOException {
        jw.value(per.getServerID());
    }
    
    /**
     * Output is {rid, contacts:{timestamp, operations:{add:[...]}}}; the three endObject calls
     * close operations, contacts and the root. When mJsonFile is set, the writers are closed and
     * null is returned, otherwise the in-memory writer. Errors are printed and thrown on as
     * a RuntimeException.
     */
    public Writer writeFullContacts(ContactData data, String rid) {
        try {
            mJsonWriter.beginObject();
            writeHeader(mJsonWriter, rid);
            mJsonWriter.name("operations");
            mJsonWriter.beginObject();
            mJsonWriter.name("add");
            mJsonWriter.beginArray();
            HashMap<String, PersonContact> persons = data.getContacts();
            // The add order follows the contacts HashMap's key order.
            for(String rawid : persons.keySet()) {
                writeContact(mJsonWriter, rawid, "add",persons.get(rawid));
            }
            mJsonWriter.endArray();
            mJsonWriter.endObject();
            mJsonWriter.endObject();
            mJsonWriter.endObject();
            if (mJsonFile != null) {
                mWriter.flush();
                mWriter.close();
                mWriter = null;
                mJsonWriter.close();
                mJsonWriter = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return mWriter;
    }
    
    /**
     * Writes the same envelope as writeFullContacts, but add, delete and update appear only when
     * their map is non-empty. With no changes, "operations" is an empty object. Once mJsonFile is
     * set, the writers are closed and nulled, so null is returned. Any error is printed and
     * rethrown as a RuntimeException.
     */
    public Writer writeDiffContacts(ContactData data, String rid) {
    	try {
            mJsonWriter.beginObject();
            writeHeader(mJsonWriter, rid);
            mJsonWriter.name("operations");
            mJsonWriter.beginObject();
            
            HashMap<String, PersonContact> persons = data.getAddedContacts();
            if(!persons.keySet().isEmpty()) {
                mJsonWriter.name("add");
                mJsonWriter.beginArray();
                for(String rawid : persons.keySet()) {
                    writeContact(mJsonWriter, rawid, "add",persons.get(rawid));
                } 
                mJsonWriter.endArray();
            } //end add

            persons = data.getRemovedContacts();
            if (!persons.keySet().isEmpty()) {
                mJsonWriter.name("delete");
                mJsonWriter.beginArray();
                for(String rawid : persons.keySet()) {
                    writeDeletedContact(mJsonWriter, rawid, "delete",persons.get(rawid));
                }
                mJsonWriter.endArray();
            } //end delete

            persons = data.getUpdatedContacts();
            if (!persons.keySet().isEmpty()) {
                mJsonWriter.name("update");
                mJsonWriter.beginArray();
                for(String rawid : persons.keySet()) {
                    writeContact(mJsonWriter, rawid, "update",persons.get(rawid));
                }
                mJsonWriter.endArray();
            } //end update
            
            // Closes operations, contacts and the root object that beginObject and writeHeader
            // opened.
            mJsonWriter.endObject();
            mJsonWriter.endObject();
            mJsonWriter.endObject();
            if (mJsonFile != null) {
                mWriter.flush();
                mWriter.close();
                mWriter = null;
                mJsonWriter.close();
                mJsonWriter = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return mWriter;
    }
}
