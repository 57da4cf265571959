// Stand-in for the transfer SDK's contact item: a contact sent as its vCard file.
package com.lenovo.content.item;

import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentProperties;
import com.lenovo.content.base.ContentType;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem extends ContentItem {
    private int contactId;

    public ContactItem(ContentProperties props) {
        super(ContentType.CONTACT, props);
        contactId = props.getInt(ContentProperties.ContactProps.KEY_CONTACT_ID, 0);
    }

    public ContactItem(JSONObject jo) throws JSONException {
        super(ContentType.CONTACT, jo);
    }

    @Override
    protected void readJSON(JSONObject jo) throws JSONException {
        super.readJSON(jo);
        contactId = jo.optInt(ContentProperties.ContactProps.KEY_CONTACT_ID);
    }

    @Override
    protected void writeJSON(JSONObject jo) throws JSONException {
        super.writeJSON(jo);
        jo.put(ContentProperties.ContactProps.KEY_CONTACT_ID, contactId);
    }

    public int getContactId() {
        return contactId;
    }
}
