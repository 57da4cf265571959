/*
 * Parses a server response map into a list of PersonContact objects. The constructor reads the
 * "contacts" list and passes each element to PersonContact.parser, dropping any that parse to
 * null. PARSER is the IKscData entry point, which reports a missing list as a DataFormatException.
 */
package cn.sybedor.android.service.backup.contact;

import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.model.AbsKscData;
import cn.sybedor.android.sdk.model.IKscData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class ContactList extends AbsKscData {
    
    /**
     * A NullPointerException from the constructor, for example when the map has no "contacts"
     * entry, is turned into a DataFormatException. Other exceptions, such as a failed cast, pass
     * through unchanged.
     */
    public static final IKscData.Parser<ContactList> PARSER = new IKscData.Parser<ContactList>() {
        @Override
        public ContactList parserMap(Map<String, Object> map, String... requiredKeys)
                throws DataFormatException,KscException {
            try {
                return new ContactList(map);
            } catch (NullPointerException e) {
                throw new DataFormatException("Some required param is null");
            }
        }
    };
    
    private final ArrayList<PersonContact> mData = 
                                          new ArrayList<PersonContact>();
    
    public ContactList(Map<String, Object> rawData) {
        // Assumes "contacts" is a List whose elements are Maps; a null value makes the loop throw
        // NullPointerException.
        List<?> childs = (List<?>)rawData.get("contacts");
        for (Object item : childs)
            parseContact(item);
    }
    
    @SuppressWarnings("unchecked")
    private void parseContact(Object contactObject) {
        PersonContact result = PersonContact.parser((Map<String, Object>)contactObject);
        if (null != result)
            mData.add(result);
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller affect this object.
     */
    public ArrayList<PersonContact> getPersons() {
        return mData;
    }
}
