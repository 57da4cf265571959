/*
 * Static lookup tables that translate Android contact data rows between the provider's generic
 * column names and readable keys. Each data kind gets a column projection and an Alias2Column map
 * with its inverse Column2Alias. It also gets a Column2TypedValue map that tags each column with
 * one of the four type codes. Kinds with a TYPE column also get Name2Type and Type2Name maps
 * between constant names such as "TYPE_HOME" and the integer codes of the matching CommonDataKinds
 * class. All tables are filled once during class initialization and shared by every caller.
 */
package cn.sybedor.android.service.backup.contact;

import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import java.util.HashMap;

/**
 * The class has no methods; every member is a public static final array, string, int or map. Each
 * map is an anonymous HashMap subclass filled by an instance initializer block. final fixes only
 * the reference, so a put or remove from any caller changes that table for every other caller in
 * the process.
 */
public class ContactConst {
    public static final String SHA1 = "sha1";
    /**
     * Equals the alias key "PROTOCOL" that IMAlias2Column maps to DATA5 and IMColumn2Alias maps
     * back, so IMAlias2Column.get(PROTOCOL) yields DATA5. The IM maps write that key as a literal,
     * so a change to this string has to be made there as well or the lookup returns null.
     */
    public static final String PROTOCOL = "PROTOCOL";

    /**
     * The four codes are what the Column2TypedValue maps store per column, e.g.
     * PhoneColumn2TypedValue.get(DATA2) gives IntegerType (0) and
     * PhoneColumn2TypedValue.get(DATA1) gives StringType (1). The maps hold only the int, so any
     * new code needs a value not already taken by these four.
     */
    public static final int IntegerType = 0;
    public static final int StringType = 1;
    /**
     * BlobType is used by exactly one column in this class, DATA15 in PhotoColumn2TypedValue.
     */
    public static final int BlobType = 2;
    /**
     * LongType tags two columns: DATA1 in GroupMemebershipColumn2TypedValue and DATA14 in
     * PhotoColumn2TypedValue.
     */
    public static final int LongType = 3;
    
    /**
     * Projection over every generic data column, 18 entries. RAW_CONTACT_ID is at index 0, DATAn
     * is at index n (DATA1 at 1 through DATA15 at 15), MIMETYPE is at 16 and CONTACT_ID is at 17.
     * Because DATAn and its index coincide, inserting or reordering an entry shifts every later
     * index for any code that reads a cursor by position against this array. MIMETYPE is the
     * provider column that names a row's data kind and so decides which kind's tables apply.
     */
    public static final String[] ContactContentConst = {
            RawContactsEntity.RAW_CONTACT_ID,
            CommonDataKinds.Contactables.DATA1,
            CommonDataKinds.Contactables.DATA2,
            CommonDataKinds.Contactables.DATA3,
            CommonDataKinds.Contactables.DATA4,
            CommonDataKinds.Contactables.DATA5,
            CommonDataKinds.Contactables.DATA6,
            CommonDataKinds.Contactables.DATA7,
            CommonDataKinds.Contactables.DATA8,
            CommonDataKinds.Contactables.DATA9,
            CommonDataKinds.Contactables.DATA10,
            CommonDataKinds.Contactables.DATA11,
            CommonDataKinds.Contactables.DATA12,
            CommonDataKinds.Contactables.DATA13,
            CommonDataKinds.Contactables.DATA14,
            CommonDataKinds.Contactables.DATA15,
            CommonDataKinds.Contactables.MIMETYPE,
            RawContacts.CONTACT_ID,
    };
    
    /**
     * Sixteen upper-case kind names kept as plain strings. They are not the provider's MIME type
     * values found in the MIMETYPE column, and no map in this class is keyed by them. Several
     * differ from the prefixes of the tables here, e.g. POSTAL_ADDRESS against the
     * StructuredPostal tables and CONTACT_EVENT against the Event tables. A kind name therefore
     * cannot be turned into a table name by string building.
     */
    public static final String[] ContactKindsDataConst = {
        "PHONE",
        "SIP_ADDRESS",
        "EMAIL",
        "IM",
        "NICKNAME",
        "ORGANIZATION",
        "STRUCTURED_NAME",
        "POSTAL_ADDRESS",
        "IDENTITY",
        "PHOTO",
        "GROUP_MEMBERSHIP",
        "NOTE",
        "CONTACT_EVENT",
        "LUNAR_BIRTHDAY",
        "WEBSITE",
        "RELATION"
    };

    // Mark: Email
    
    public static final String TYPE = "TYPE";
    
    /**
     * Email projection: CONTACT_ID at index 0, then DATA1 to DATA3 at indexes 1 to 3. These are
     * exactly the columns the three Email column maps cover. Every per-kind projection follows the
     * same pattern: contact id first, then only the DATA columns that kind's maps know. Adding an
     * alias to a kind means adding its column to that kind's projection too, or the value is never
     * fetched.
     */
    public static final String[] ContactEmailConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Converts an exact, case-sensitive constant name into the Email type code, e.g. "TYPE_WORK"
     * gives Email.TYPE_WORK. A name that is not listed gives null from get. Assigning that result
     * to an int unboxes the null and throws NullPointerException, so text from outside has to be
     * checked for null first.
     */
    public static final HashMap<String, Integer> EmailName2Type =
        new HashMap<String, Integer>(){
        // Each anonymous HashMap subclass is serializable like HashMap itself and declares its own
        // ID. The number only fixes that one class's serialized form and carries no other meaning.
        private static final long serialVersionUID = 74948783031146081L;
        {
            // Under the provider's convention, TYPE_CUSTOM is the case where the LABEL column
            // (DATA3) carries the user's own type text. A custom email therefore needs both the
            // TYPE and LABEL values to survive a copy.
            put("TYPE_CUSTOM", Email.TYPE_CUSTOM);
            put("TYPE_HOME", Email.TYPE_HOME);
            put("TYPE_MOBILE", Email.TYPE_MOBILE);
            put("TYPE_OTHER", Email.TYPE_OTHER);
            put("TYPE_WORK", Email.TYPE_WORK);
        }
    };

    /**
     * Holds the same five pairs as EmailName2Type in reverse, so
     * EmailType2Name.get(EmailName2Type.get("TYPE_HOME")) gives back "TYPE_HOME". A code outside
     * the five gives null. The two maps have to be edited together or that round trip breaks for
     * the new entry.
     */
    public static final HashMap<Integer, String> EmailType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = -5889973914360442717L;
        {
            put(Email.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Email.TYPE_HOME, "TYPE_HOME");
            put(Email.TYPE_MOBILE, "TYPE_MOBILE");
            put(Email.TYPE_OTHER, "TYPE_OTHER");
            put(Email.TYPE_WORK, "TYPE_WORK");
        }
    };

    /**
     * The TYPE entry uses the shared TYPE constant, while EmailColumn2Alias writes the literal
     * "TYPE". Both are the same string, which keeps alias to column to alias round trips intact,
     * e.g. "LABEL" goes to DATA3 and back to "LABEL". The same holds in every kind that has a TYPE
     * alias.
     */
    public static final HashMap<String, String> EmailAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -8065690491350429014L;
        {
            put("ADDRESS", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    /**
     * Keyed by the generic column names the provider returns, so a column read through
     * ContactEmailConst can be renamed to its alias. CONTACT_ID has no entry and maps to null, so
     * the contact id has to be handled apart from these alias lookups.
     */
    public static final HashMap<String, String> EmailColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 2818807100713934348L;
        {
            put(CommonDataKinds.Contactables.DATA1, "ADDRESS");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };
    
    /**
     * ADDRESS and LABEL are text, while TYPE holds one of the integer codes from EmailName2Type.
     * That is why DATA2 is tagged IntegerType and DATA1 and DATA3 StringType.
     */
    public static final HashMap<String, Integer> EmailColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 4465008098837071838L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };
    

    // Mark: Contact Event
    
    public static final String[] ContactEventConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Four Event type names, e.g. "TYPE_BIRTHDAY" gives Event.TYPE_BIRTHDAY. That code is the
     * value kept under the TYPE alias, which EventAlias2Column places in DATA2.
     */
    public static final HashMap<String, Integer> EventName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 5351165660750032372L;
        {
            put("TYPE_CUSTOM", Event.TYPE_CUSTOM);
            put("TYPE_ANNIVERSARY", Event.TYPE_ANNIVERSARY);
            put("TYPE_BIRTHDAY", Event.TYPE_BIRTHDAY);
            put("TYPE_OTHER", Event.TYPE_OTHER);
        }
    };

    /**
     * Reverse of EventName2Type, with the same four pairs keyed by Event type code. A code not
     * listed gives null.
     */
    public static final HashMap<Integer, String> EventType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = -464068003283332270L;
        {
            put(Event.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Event.TYPE_ANNIVERSARY, "TYPE_ANNIVERSARY");
            put(Event.TYPE_BIRTHDAY, "TYPE_BIRTHDAY");
            put(Event.TYPE_OTHER, "TYPE_OTHER");
        }
    };

    /**
     * START_DATE names DATA1, which EventColumn2TypedValue tags StringType. The date is therefore
     * carried as the text the provider stores; no map here parses it into a date type.
     */
    public static final HashMap<String, String> EventAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 3107819638289844061L;
        {
            put("START_DATE", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    public static final HashMap<String, String> EventColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 5598309715207569986L;
        {
            put(CommonDataKinds.Contactables.DATA1, "START_DATE");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };
    
    /**
     * Only DATA2 is numeric for events. The date and the custom label stay text.
     */
    public static final HashMap<String, Integer> EventColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -4118648121308932222L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };
    

    // Mark: Group Memebership
    
    public static final String[] ContactGroupMemebership = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
    };
    

    /**
     * Group membership has a single alias, GROUP_ROW_ID on DATA1, and no TYPE or LABEL key. That
     * is why this kind has no Name2Type or Type2Name pair and its projection lists only CONTACT_ID
     * and DATA1.
     */
    public static final HashMap<String, String> GroupMemebershipAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 5544125123803377712L;
        {
            put("GROUP_ROW_ID", CommonDataKinds.Contactables.DATA1);
        }
    };

    public static final HashMap<String, String> GroupMemebershipColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -7538664384795532120L;
        {
            put(CommonDataKinds.Contactables.DATA1, "GROUP_ROW_ID");
        }
    };
    
    /**
     * DATA1 is tagged LongType because it holds the row id of a group, which the provider keeps as
     * a long. Reading it as an int could truncate large ids.
     */
    public static final HashMap<String, Integer> GroupMemebershipColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -921110540505815431L;
        {
            put(CommonDataKinds.Contactables.DATA1, LongType);
        }
    };
    

    // Mark: Contact IM
    
    public static final String[] ContactIMConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
        CommonDataKinds.Contactables.DATA5,
        CommonDataKinds.Contactables.DATA6,
    };
    

    /**
     * Ten protocol names, PROTOCOL_AIM through PROTOCOL_YAHOO, converted to Im protocol codes.
     * PROTOCOL_CUSTOM goes with the CUSTOM_PROTOCOL alias (DATA6), which under the provider's
     * convention holds the free-text protocol name. This mirrors how LABEL pairs with TYPE_CUSTOM.
     * An unknown name gives null.
     */
    public static final HashMap<String, Integer> IMname2Protocol =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -112063934394547765L;
        {
            put("PROTOCOL_AIM", Im.PROTOCOL_AIM);
            put("PROTOCOL_CUSTOM", Im.PROTOCOL_CUSTOM);
            put("PROTOCOL_GOOGLE_TALK", Im.PROTOCOL_GOOGLE_TALK);
            put("PROTOCOL_ICQ", Im.PROTOCOL_ICQ);
            put("PROTOCOL_JABBER", Im.PROTOCOL_JABBER);
            put("PROTOCOL_MSN", Im.PROTOCOL_MSN);
            put("PROTOCOL_NETMEETING", Im.PROTOCOL_NETMEETING);
            put("PROTOCOL_QQ", Im.PROTOCOL_QQ);
            put("PROTOCOL_SKYPE", Im.PROTOCOL_SKYPE);
            put("PROTOCOL_YAHOO", Im.PROTOCOL_YAHOO);
        }
    };
    
    /**
     * Reverse of IMname2Protocol, with the same ten pairs keyed by Im protocol code. A protocol
     * code not listed gives null.
     */
    public static final HashMap<Integer, String> IMProtocol2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 3983345880167241200L;
        {
            put( Im.PROTOCOL_AIM, "PROTOCOL_AIM");
            put( Im.PROTOCOL_CUSTOM, "PROTOCOL_CUSTOM");
            put( Im.PROTOCOL_GOOGLE_TALK, "PROTOCOL_GOOGLE_TALK");
            put( Im.PROTOCOL_ICQ, "PROTOCOL_ICQ");
            put( Im.PROTOCOL_JABBER, "PROTOCOL_JABBER");
            put( Im.PROTOCOL_MSN, "PROTOCOL_MSN");
            put( Im.PROTOCOL_NETMEETING, "PROTOCOL_NETMEETING");
            put( Im.PROTOCOL_QQ, "PROTOCOL_QQ");
            put( Im.PROTOCOL_SKYPE, "PROTOCOL_SKYPE");
            put( Im.PROTOCOL_YAHOO, "PROTOCOL_YAHOO");
        }
    };
    

    /**
     * IM rows carry two independent code schemes: TYPE in DATA2 and protocol in DATA5. This map
     * and IMType2Name cover only TYPE, so a protocol name such as "PROTOCOL_QQ" has no entry here
     * and must go through IMname2Protocol instead.
     */
    public static final HashMap<String, Integer> IMName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 1L;
        {
            put("TYPE_CUSTOM", Im.TYPE_CUSTOM);
            put("TYPE_HOME", Im.TYPE_HOME);
            put("TYPE_OTHER", Im.TYPE_OTHER);
            put("TYPE_WORK", Im.TYPE_WORK);
        }
    };

    /**
     * Reverse of IMName2Type for the four IM type codes. Protocol codes are not keys here, so
     * passing one may return a wrong name or null.
     */
    public static final HashMap<Integer, String> IMType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 1L;
        {
            put(Im.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Im.TYPE_HOME, "TYPE_HOME");
            put(Im.TYPE_OTHER, "TYPE_OTHER");
            put(Im.TYPE_WORK, "TYPE_WORK");
        }
    };

    /**
     * Five aliases; DATA4 is skipped, matching ContactIMConst, which also leaves DATA4 out. The
     * "PROTOCOL" key here is the same string as the PROTOCOL constant.
     */
    public static final HashMap<String, String> IMAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 1546632254932592622L;
        {
            put("DATA", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
            put("PROTOCOL", CommonDataKinds.Contactables.DATA5);
            put("CUSTOM_PROTOCOL", CommonDataKinds.Contactables.DATA6);
        }
    };

    /**
     * Inverse of IMAlias2Column over the same five columns. DATA4 and any other column not listed
     * give null.
     */
    public static final HashMap<String, String> IMColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 3180639558632037385L;
        {
            put(CommonDataKinds.Contactables.DATA1, "DATA");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
            put(CommonDataKinds.Contactables.DATA5, "PROTOCOL");
            put(CommonDataKinds.Contactables.DATA6, "CUSTOM_PROTOCOL");
        }
    };
    
    /**
     * DATA5 (PROTOCOL) is tagged StringType, while DATA2 (TYPE) is IntegerType. The protocol value
     * therefore travels as text, although IMname2Protocol and IMProtocol2Name work with Integer
     * codes. Any conversion between the two forms happens where a value is read or written, not in
     * these tables.
     */
    public static final HashMap<String, Integer> IMColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 6239619823117569879L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
            put(CommonDataKinds.Contactables.DATA5, StringType);
            put(CommonDataKinds.Contactables.DATA6, StringType);
        }
    };

    
    // Mark: Contact NickName
    
    public static final String[] ContactNicknameConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Seven names, including both TYPE_MAIDEN_NAME and TYPE_MAINDEN_NAME. In the Android constants
     * both hold the same value, so either spelling converts to one code.
     */
    public static final HashMap<String, Integer> NickName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -5927808621463650999L;
        {
            put("TYPE_CUSTOM", Nickname.TYPE_CUSTOM);
            put("TYPE_DEFAULT", Nickname.TYPE_DEFAULT);
            put("TYPE_INITIALS", Nickname.TYPE_INITIALS);
            put("TYPE_MAIDEN_NAME", Nickname.TYPE_MAIDEN_NAME);
            put("TYPE_MAINDEN_NAME", Nickname.TYPE_MAINDEN_NAME);
            put("TYPE_OTHER_NAME", Nickname.TYPE_OTHER_NAME);
            put("TYPE_SHORT_NAME", Nickname.TYPE_SHORT_NAME);
        }
    };

    /**
     * Six pairs only, with TYPE_MAIDEN_NAME as the single name for the shared maiden-name code. A
     * value converted from "TYPE_MAINDEN_NAME" therefore comes back as "TYPE_MAIDEN_NAME", so a
     * round trip does not keep the original spelling.
     */
    public static final HashMap<Integer, String> NickType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 4120845593621462653L;
        {
            put(Nickname.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Nickname.TYPE_DEFAULT, "TYPE_DEFAULT");
            put(Nickname.TYPE_INITIALS, "TYPE_INITIALS");
            put(Nickname.TYPE_MAIDEN_NAME, "TYPE_MAIDEN_NAME");
            put(Nickname.TYPE_OTHER_NAME, "TYPE_OTHER_NAME");
            put(Nickname.TYPE_SHORT_NAME, "TYPE_SHORT_NAME");
        }
    };

    /**
     * RelationAlias2Column also maps the alias "NAME" to DATA1, and TYPE and LABEL recur in most
     * kinds. Alias keys are unique only within one kind, so the row's kind has to pick the maps
     * before any alias lookup.
     */
    public static final HashMap<String, String> NickAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -8238661806195998352L;
        {
            put("NAME", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    public static final HashMap<String, String> NickColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 2361296955617553602L;
        {
            put(CommonDataKinds.Contactables.DATA1, "NAME");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };

    /**
     * DATA2 is IntegerType here as in most kinds, holding a Nickname type code, while the name and
     * label are text.
     */
    public static final HashMap<String, Integer> NickColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 4698042848608861256L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };
    

    // Mark: Note kinds
    
    public static final String[] ContactNoteConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
    };
    

    /**
     * A note has one alias, NOTE on DATA1, and no type codes, so its only typed column is the text
     * in DATA1.
     */
    public static final HashMap<String, String> NoteAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 5113809889235970248L;
        {
            put("NOTE", CommonDataKinds.Contactables.DATA1);
        }
    };

    public static final HashMap<String, String> NoteColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 1978769172440801504L;
        {
            put(CommonDataKinds.Contactables.DATA1, "NOTE");
        }
    };
    
    public static final HashMap<String, Integer> NoteColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 4154739326038099131L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
        }
    };

    
    // Mark: Organization Kind
    
    public static final String[] ContactOrganizationConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
        CommonDataKinds.Contactables.DATA4,
        CommonDataKinds.Contactables.DATA5,
        CommonDataKinds.Contactables.DATA6,
        CommonDataKinds.Contactables.DATA7,
        CommonDataKinds.Contactables.DATA8,
        CommonDataKinds.Contactables.DATA9,
        CommonDataKinds.Contactables.DATA10,
    };
    

    /**
     * Only three organization types exist here. A name valid for other kinds, such as "TYPE_HOME",
     * gives null from this map.
     */
    public static final HashMap<String, Integer> OrganizationName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -9043105177058581681L;
        {
            put("TYPE_CUSTOM", Organization.TYPE_CUSTOM);
            put("TYPE_OTHER", Organization.TYPE_OTHER);
            put("TYPE_WORK", Organization.TYPE_WORK);
        }
    };

    /**
     * Reverse of OrganizationName2Type with the same three pairs, keyed by Organization type code.
     */
    public static final HashMap<Integer, String> OrganizationType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 5074055555932494044L;
        {
            put(Organization.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Organization.TYPE_OTHER, "TYPE_OTHER");
            put(Organization.TYPE_WORK, "TYPE_WORK");
        }
    };

    /**
     * Ten aliases over DATA1 to DATA10 with no gap, matching ContactOrganizationConst entry for
     * entry. Only TYPE (DATA2) is an integer code; the rest, PHONETIC_NAME_STYLE in DATA10
     * included, are typed as text.
     */
    public static final HashMap<String, String> OrganizationAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 9163103851721363230L;
        {
            put("COMPANY", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
            put("TITLE", CommonDataKinds.Contactables.DATA4);
            put("DEPARTMENT", CommonDataKinds.Contactables.DATA5);
            put("JOB_DESCRIPTION", CommonDataKinds.Contactables.DATA6);
            put("SYMBOL", CommonDataKinds.Contactables.DATA7);
            put("PHONETIC_NAME", CommonDataKinds.Contactables.DATA8);
            put("OFFICE_LOCATION", CommonDataKinds.Contactables.DATA9);
            put("PHONETIC_NAME_STYLE", CommonDataKinds.Contactables.DATA10);
        }
    };

    /**
     * Inverse of OrganizationAlias2Column over the same ten columns. DATA11 and later columns give
     * null.
     */
    public static final HashMap<String, String> OrganizationColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 4700228397053694416L;
        {
            put(CommonDataKinds.Contactables.DATA1, "COMPANY");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
            put(CommonDataKinds.Contactables.DATA4, "TITLE");
            put(CommonDataKinds.Contactables.DATA5, "DEPARTMENT");
            put(CommonDataKinds.Contactables.DATA6, "JOB_DESCRIPTION");
            put(CommonDataKinds.Contactables.DATA7, "SYMBOL");
            put(CommonDataKinds.Contactables.DATA8, "PHONETIC_NAME");
            put(CommonDataKinds.Contactables.DATA9, "OFFICE_LOCATION");
            put(CommonDataKinds.Contactables.DATA10, "PHONETIC_NAME_STYLE");
        }
    };

    /**
     * Every column is StringType except DATA2. Here DATA10 is text, even though its alias names a
     * style setting.
     */
    public static final HashMap<String, Integer> OrganizationColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 311680630339772607L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
            put(CommonDataKinds.Contactables.DATA4, StringType);
            put(CommonDataKinds.Contactables.DATA5, StringType);
            put(CommonDataKinds.Contactables.DATA6, StringType);
            put(CommonDataKinds.Contactables.DATA7, StringType);
            put(CommonDataKinds.Contactables.DATA8, StringType);
            put(CommonDataKinds.Contactables.DATA9, StringType);
            put(CommonDataKinds.Contactables.DATA10, StringType);
        }
    };
    

    // Mark: Phone kind
    
    public static final String[] ContactPhoneConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Twenty-one Phone type names, from TYPE_CUSTOM to TYPE_WORK_PAGER, each mapped to its Phone
     * constant. A spelling not listed, such as "TYPE_FAX", gives null.
     */
    public static final HashMap<String, Integer> PhoneName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 1922391564507279155L;
        {
            put("TYPE_CUSTOM", Phone.TYPE_CUSTOM);
            put("TYPE_ASSISTANT", Phone.TYPE_ASSISTANT);
            put("TYPE_CALLBACK", Phone.TYPE_CALLBACK);
            put("TYPE_CAR", Phone.TYPE_CAR);
            put("TYPE_COMPANY_MAIN", Phone.TYPE_COMPANY_MAIN);
            put("TYPE_FAX_HOME", Phone.TYPE_FAX_HOME);
            put("TYPE_FAX_WORK", Phone.TYPE_FAX_WORK);
            put("TYPE_HOME", Phone.TYPE_HOME);
            put("TYPE_ISDN", Phone.TYPE_ISDN);
            put("TYPE_MAIN", Phone.TYPE_MAIN);
            put("TYPE_MMS", Phone.TYPE_MMS);
            put("TYPE_MOBILE", Phone.TYPE_MOBILE);
            put("TYPE_OTHER", Phone.TYPE_OTHER);
            put("TYPE_OTHER_FAX", Phone.TYPE_OTHER_FAX);
            put("TYPE_PAGER", Phone.TYPE_PAGER);
            put("TYPE_RADIO", Phone.TYPE_RADIO);
            put("TYPE_TELEX", Phone.TYPE_TELEX);
            put("TYPE_TTY_TDD", Phone.TYPE_TTY_TDD);
            put("TYPE_WORK", Phone.TYPE_WORK);
            put("TYPE_WORK_MOBILE", Phone.TYPE_WORK_MOBILE);
            put("TYPE_WORK_PAGER", Phone.TYPE_WORK_PAGER);
        }
    };

    /**
     * Reverse of PhoneName2Type with the same 21 pairs, e.g. Phone.TYPE_MOBILE gives
     * "TYPE_MOBILE". Adding a type to one map without the other breaks the round trip for that
     * type.
     */
    public static final HashMap<Integer, String> PhoneType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = -6330000784926859113L;
        {
            put(Phone.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Phone.TYPE_ASSISTANT, "TYPE_ASSISTANT");
            put(Phone.TYPE_CALLBACK, "TYPE_CALLBACK");
            put(Phone.TYPE_CAR, "TYPE_CAR");
            put(Phone.TYPE_COMPANY_MAIN, "TYPE_COMPANY_MAIN");
            put(Phone.TYPE_FAX_HOME, "TYPE_FAX_HOME");
            put(Phone.TYPE_FAX_WORK, "TYPE_FAX_WORK");
            put(Phone.TYPE_HOME, "TYPE_HOME");
            put(Phone.TYPE_ISDN, "TYPE_ISDN");
            put(Phone.TYPE_MAIN, "TYPE_MAIN");
            put(Phone.TYPE_MMS, "TYPE_MMS");
            put(Phone.TYPE_MOBILE, "TYPE_MOBILE");
            put(Phone.TYPE_OTHER, "TYPE_OTHER");
            put(Phone.TYPE_OTHER_FAX, "TYPE_OTHER_FAX");
            put(Phone.TYPE_PAGER, "TYPE_PAGER");
            put(Phone.TYPE_RADIO, "TYPE_RADIO");
            put(Phone.TYPE_TELEX, "TYPE_TELEX");
            put(Phone.TYPE_TTY_TDD, "TYPE_TTY_TDD");
            put(Phone.TYPE_WORK, "TYPE_WORK");
            put(Phone.TYPE_WORK_MOBILE, "TYPE_WORK_MOBILE");
            put(Phone.TYPE_WORK_PAGER, "TYPE_WORK_PAGER");
        }
    };

    /**
     * NUMBER names DATA1, which PhoneColumn2TypedValue tags StringType. That keeps a leading '+',
     * spaces, dashes and leading zeros that a numeric type would lose.
     */
    public static final HashMap<String, String> PhoneAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 7976417627799816079L;
        {
            put("NUMBER", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    /**
     * Inverse of PhoneAlias2Column over DATA1 to DATA3.
     */
    public static final HashMap<String, String> PhoneColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -207078202907394958L;
        {
            put(CommonDataKinds.Contactables.DATA1, "NUMBER");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };

    public static final HashMap<String, Integer> PhoneColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 9109201050820247561L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };
    

    // Mark: Photo kind
    
    public static final String[] ContactPhotoConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA14,
        CommonDataKinds.Contactables.DATA15,
    };
    

    /**
     * Photo rows use only DATA14 and DATA15, matching ContactPhotoConst. Lower DATA columns have
     * no alias and are not fetched for this kind.
     */
    public static final HashMap<String, String> PhotoAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 3036368039278794044L;
        {
            put("PHOTO_FILE_ID", CommonDataKinds.Contactables.DATA14);
            put("PHOTO", CommonDataKinds.Contactables.DATA15);
        }
    };

    /**
     * Reverse of PhotoAlias2Column. Any column other than DATA14 or DATA15 gives null.
     */
    public static final HashMap<String, String> PhotoColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 3740408038128914844L;
        {
            put(CommonDataKinds.Contactables.DATA14, "PHOTO_FILE_ID");
            put(CommonDataKinds.Contactables.DATA15, "PHOTO");
        }
    };

    /**
     * DATA14 holds a photo file id as LongType, and DATA15 holds the raw image bytes as BlobType.
     * DATA15 is the one binary column in this class, so any code that switches on these tags needs
     * a byte-array path for it.
     */
    public static final HashMap<String, Integer> PhotoColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 6978728746994147605L;
        {
            put(CommonDataKinds.Contactables.DATA14, LongType);
            put(CommonDataKinds.Contactables.DATA15, BlobType);
        }
    };
    

    // Mark: Contact Relation
    
    public static final String[] ContactRelationConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Fifteen Relation type names mapped to their Relation constants, e.g. "TYPE_SPOUSE" gives
     * Relation.TYPE_SPOUSE.
     */
    public static final HashMap<String, Integer> RelationName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 116985704357277193L;
        {
            put("TYPE_CUSTOM", Relation.TYPE_CUSTOM);
            put("TYPE_ASSISTANT", Relation.TYPE_ASSISTANT);
            put("TYPE_BROTHER", Relation.TYPE_BROTHER);
            put("TYPE_CHILD", Relation.TYPE_CHILD);
            put("TYPE_DOMESTIC_PARTNER", Relation.TYPE_DOMESTIC_PARTNER);
            put("TYPE_FATHER", Relation.TYPE_FATHER);
            put("TYPE_FRIEND", Relation.TYPE_FRIEND);
            put("TYPE_MANAGER", Relation.TYPE_MANAGER);
            put("TYPE_MOTHER", Relation.TYPE_MOTHER);
            put("TYPE_PARENT", Relation.TYPE_PARENT);
            put("TYPE_PARTNER", Relation.TYPE_PARTNER);
            put("TYPE_REFERRED_BY", Relation.TYPE_REFERRED_BY);
            put("TYPE_RELATIVE", Relation.TYPE_RELATIVE);
            put("TYPE_SISTER", Relation.TYPE_SISTER);
            put("TYPE_SPOUSE", Relation.TYPE_SPOUSE);
        }
    };

    /**
     * Reverse of RelationName2Type with the same fifteen pairs. A code not listed gives null.
     */
    public static final HashMap<Integer, String> RelationType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 3603430535726600510L;
        {
            put(Relation.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Relation.TYPE_ASSISTANT, "TYPE_ASSISTANT");
            put(Relation.TYPE_BROTHER, "TYPE_BROTHER");
            put(Relation.TYPE_CHILD, "TYPE_CHILD");
            put(Relation.TYPE_DOMESTIC_PARTNER, "TYPE_DOMESTIC_PARTNER");
            put(Relation.TYPE_FATHER, "TYPE_FATHER");
            put(Relation.TYPE_FRIEND, "TYPE_FRIEND");
            put(Relation.TYPE_MANAGER, "TYPE_MANAGER");
            put(Relation.TYPE_MOTHER, "TYPE_MOTHER");
            put(Relation.TYPE_PARENT, "TYPE_PARENT");
            put(Relation.TYPE_PARTNER, "TYPE_PARTNER");
            put(Relation.TYPE_REFERRED_BY, "TYPE_REFERRED_BY");
            put(Relation.TYPE_RELATIVE, "TYPE_RELATIVE");
            put(Relation.TYPE_SISTER, "TYPE_SISTER");
            put(Relation.TYPE_SPOUSE, "TYPE_SPOUSE");
        }
    };

    /**
     * NAME on DATA1 is the related person's name as text. The same alias key exists for nicknames,
     * so these maps apply only to relation rows.
     */
    public static final HashMap<String, String> RelationAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -6200810928923532158L;
        {
            put("NAME", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    public static final HashMap<String, String> RelationColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 1359806497363583561L;
        {
            put(CommonDataKinds.Contactables.DATA1, "NAME");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };

    /**
     * As with the other typed kinds, only DATA2 carries an integer code. The name and label are
     * text.
     */
    public static final HashMap<String, Integer> RelationColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -5033976332216957962L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };
    

    // Mark: sipAddress Kind
    
    public static final String[] ContactSipAddressConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Four SIP address types, the same four names as for postal addresses but converted through
     * the SipAddress constants.
     */
    public static final HashMap<String, Integer> SipAddressName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 793833297839778900L;
        {
            put("TYPE_CUSTOM", SipAddress.TYPE_CUSTOM);
            put("TYPE_HOME", SipAddress.TYPE_HOME);
            put("TYPE_OTHER", SipAddress.TYPE_OTHER);
            put("TYPE_WORK", SipAddress.TYPE_WORK);
        }
    };

    /**
     * Reverse of SipAddressName2Type with the same four pairs.
     */
    public static final HashMap<Integer, String> SipAddressType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 2519540074903974479L;
        {
            put(SipAddress.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(SipAddress.TYPE_HOME, "TYPE_HOME");
            put(SipAddress.TYPE_OTHER, "TYPE_OTHER");
            put(SipAddress.TYPE_WORK, "TYPE_WORK");
        }
    };

    /**
     * SIP_ADDRESS names DATA1, the address itself as text. TYPE and LABEL follow the common DATA2
     * and DATA3 layout.
     */
    public static final HashMap<String, String> SipAddressAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 8017644531378986296L;
        {
            put("SIP_ADDRESS", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    public static final HashMap<String, String> SipAddressColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -561776244743619589L;
        {
            put(CommonDataKinds.Contactables.DATA1, "SIP_ADDRESS");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };
    
    /**
     * DATA2 is IntegerType for the SIP type code, and DATA1 and DATA3 are text.
     */
    public static final HashMap<String, Integer> SipAddressColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 8229618291791508518L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };

    
    // Mark: StructuredName Kind
    
    public static final String[] ContactStructuredNameConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
        CommonDataKinds.Contactables.DATA4,
        CommonDataKinds.Contactables.DATA5,
        CommonDataKinds.Contactables.DATA6,
        CommonDataKinds.Contactables.DATA7,
        CommonDataKinds.Contactables.DATA8,
        CommonDataKinds.Contactables.DATA9,
    };
    

    /**
     * Nine aliases over DATA1 to DATA9, with no TYPE or LABEL. DATA2 here is GIVEN_NAME, not a
     * type code, and this kind has no Name2Type pair.
     */
    public static final HashMap<String, String> StructuredNameAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -655015138031154134L;
        {
            put("DISPLAY_NAME", CommonDataKinds.Contactables.DATA1);
            put("GIVEN_NAME", CommonDataKinds.Contactables.DATA2);
            put("FAMILY_NAME", CommonDataKinds.Contactables.DATA3);
            put("PREFIX", CommonDataKinds.Contactables.DATA4);
            put("MIDDLE_NAME", CommonDataKinds.Contactables.DATA5);
            put("SUFFIX", CommonDataKinds.Contactables.DATA6);
            put("PHONETIC_GIVEN_NAME", CommonDataKinds.Contactables.DATA7);
            put("PHONETIC_MIDDLE_NAME", CommonDataKinds.Contactables.DATA8);
            put("PHONETIC_FAMILY_NAME", CommonDataKinds.Contactables.DATA9);
        }
    };
    

    /**
     * Inverse of StructuredNameAlias2Column. DATA10 and later columns give null because
     * ContactStructuredNameConst stops at DATA9.
     */
    public static final HashMap<String, String> StructuredNameColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -5539531539236030487L;
        {
            put(CommonDataKinds.Contactables.DATA1, "DISPLAY_NAME");
            put(CommonDataKinds.Contactables.DATA2, "GIVEN_NAME");
            put(CommonDataKinds.Contactables.DATA3, "FAMILY_NAME");
            put(CommonDataKinds.Contactables.DATA4, "PREFIX");
            put(CommonDataKinds.Contactables.DATA5, "MIDDLE_NAME");
            put(CommonDataKinds.Contactables.DATA6, "SUFFIX");
            put(CommonDataKinds.Contactables.DATA7, "PHONETIC_GIVEN_NAME");
            put(CommonDataKinds.Contactables.DATA8, "PHONETIC_MIDDLE_NAME");
            put(CommonDataKinds.Contactables.DATA9, "PHONETIC_FAMILY_NAME");
        }
    };

    /**
     * All nine columns are StringType, so DATA2 is text here but an integer code in most other
     * kinds. The tag for a column depends on the kind, so it must be looked up in that kind's map
     * and never inferred from the column name alone.
     */
    public static final HashMap<String, Integer> StructuredNameColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = 7051354440107815878L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, StringType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
            put(CommonDataKinds.Contactables.DATA4, StringType);
            put(CommonDataKinds.Contactables.DATA5, StringType);
            put(CommonDataKinds.Contactables.DATA6, StringType);
            put(CommonDataKinds.Contactables.DATA7, StringType);
            put(CommonDataKinds.Contactables.DATA8, StringType);
            put(CommonDataKinds.Contactables.DATA9, StringType);
        }
    };
    

    // Mark: StructuredPostal Kind
    
    public static final String[] ContactStructuredPostalConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
        CommonDataKinds.Contactables.DATA4,
        CommonDataKinds.Contactables.DATA5,
        CommonDataKinds.Contactables.DATA6,
        CommonDataKinds.Contactables.DATA7,
        CommonDataKinds.Contactables.DATA8,
        CommonDataKinds.Contactables.DATA9,
        CommonDataKinds.Contactables.DATA10,
    };
    

    /**
     * Four postal address types converted through the StructuredPostal constants.
     */
    public static final HashMap<String, Integer> StructuredPostalName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -2927115565282034196L;
        {
            put("TYPE_CUSTOM", StructuredPostal.TYPE_CUSTOM);
            put("TYPE_HOME", StructuredPostal.TYPE_HOME);
            put("TYPE_OTHER", StructuredPostal.TYPE_OTHER);
            put("TYPE_WORK", StructuredPostal.TYPE_WORK);
        }
    };

    /**
     * Reverse of StructuredPostalName2Type with the same four pairs.
     */
    public static final HashMap<Integer, String> StructuredPostalType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 769054164517981312L;
        {
            put(StructuredPostal.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(StructuredPostal.TYPE_HOME, "TYPE_HOME");
            put(StructuredPostal.TYPE_OTHER, "TYPE_OTHER");
            put(StructuredPostal.TYPE_WORK, "TYPE_WORK");
        }
    };

    /**
     * Ten aliases: FORMATTED_ADDRESS in DATA1, TYPE and LABEL in DATA2 and DATA3, then the parts
     * STREET through COUNTRY in DATA4 to DATA10. Both the whole address and its parts are kept,
     * since each sits in its own column.
     */
    public static final HashMap<String, String> StructuredPostalAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 5022668987680659671L;
        {
            put("FORMATTED_ADDRESS", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
            put("STREET", CommonDataKinds.Contactables.DATA4);
            put("POBOX", CommonDataKinds.Contactables.DATA5);
            put("NEIGHBORHOOD", CommonDataKinds.Contactables.DATA6);
            put("CITY", CommonDataKinds.Contactables.DATA7);
            put("REGION", CommonDataKinds.Contactables.DATA8);
            put("POSTCODE", CommonDataKinds.Contactables.DATA9);
            put("COUNTRY", CommonDataKinds.Contactables.DATA10);
        }
    };

    /**
     * Inverse of StructuredPostalAlias2Column over the same ten columns.
     */
    public static final HashMap<String, String> StructuredPostalColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 3856931217922203743L;
        {
            put(CommonDataKinds.Contactables.DATA1, "FORMATTED_ADDRESS");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
            put(CommonDataKinds.Contactables.DATA4, "STREET");
            put(CommonDataKinds.Contactables.DATA5, "POBOX");
            put(CommonDataKinds.Contactables.DATA6, "NEIGHBORHOOD");
            put(CommonDataKinds.Contactables.DATA7, "CITY");
            put(CommonDataKinds.Contactables.DATA8, "REGION");
            put(CommonDataKinds.Contactables.DATA9, "POSTCODE");
            put(CommonDataKinds.Contactables.DATA10, "COUNTRY");
        }
    };
    

    /**
     * Only DATA2 is IntegerType. POSTCODE (DATA9) is text, so postcodes with letters or leading
     * zeros pass unchanged.
     */
    public static final HashMap<String, Integer> StructuredPostalColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -7851731651587923362L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
            put(CommonDataKinds.Contactables.DATA4, StringType);
            put(CommonDataKinds.Contactables.DATA5, StringType);
            put(CommonDataKinds.Contactables.DATA6, StringType);
            put(CommonDataKinds.Contactables.DATA7, StringType);
            put(CommonDataKinds.Contactables.DATA8, StringType);
            put(CommonDataKinds.Contactables.DATA9, StringType);
            put(CommonDataKinds.Contactables.DATA10, StringType);
        }
    };
    

    // ========= Website =========
    
    public static final String[] ContactWebsiteConst = {
        RawContactsEntity.CONTACT_ID,
        CommonDataKinds.Contactables.DATA1,
        CommonDataKinds.Contactables.DATA2,
        CommonDataKinds.Contactables.DATA3,
    };
    

    /**
     * Eight Website type names. TYPE_HOME and TYPE_HOMEPAGE are separate entries, each mapped to
     * its own Website constant.
     */
    public static final HashMap<String, Integer> WebsiteName2Type =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -1009362043723247529L;
        {
            put("TYPE_CUSTOM", Website.TYPE_CUSTOM);
            put("TYPE_BLOG", Website.TYPE_BLOG);
            put("TYPE_FTP", Website.TYPE_FTP);
            put("TYPE_HOME", Website.TYPE_HOME);
            put("TYPE_HOMEPAGE", Website.TYPE_HOMEPAGE);
            put("TYPE_OTHER", Website.TYPE_OTHER);
            put("TYPE_PROFILE", Website.TYPE_PROFILE);
            put("TYPE_WORK", Website.TYPE_WORK);
        }
    };

    /**
     * Reverse of WebsiteName2Type with the same eight pairs. A code not listed gives null.
     */
    public static final HashMap<Integer, String> WebsiteType2Name =
        new HashMap<Integer, String>(){
        private static final long serialVersionUID = 1956151230336113779L;
        {
            put(Website.TYPE_CUSTOM, "TYPE_CUSTOM");
            put(Website.TYPE_BLOG, "TYPE_BLOG");
            put(Website.TYPE_FTP, "TYPE_FTP");
            put(Website.TYPE_HOME, "TYPE_HOME");
            put(Website.TYPE_HOMEPAGE, "TYPE_HOMEPAGE");
            put(Website.TYPE_OTHER, "TYPE_OTHER");
            put(Website.TYPE_PROFILE, "TYPE_PROFILE");
            put(Website.TYPE_WORK, "TYPE_WORK");
        }
    };

    /**
     * URL names DATA1 as text. TYPE and LABEL take DATA2 and DATA3 as in the other typed kinds.
     */
    public static final HashMap<String, String> WebsiteAlias2Column =
        new HashMap<String, String>(){
        private static final long serialVersionUID = -1312019491257286516L;
        {
            put("URL", CommonDataKinds.Contactables.DATA1);
            put(TYPE, CommonDataKinds.Contactables.DATA2);
            put("LABEL", CommonDataKinds.Contactables.DATA3);
        }
    };

    public static final HashMap<String, String> WebsiteColumn2Alias =
        new HashMap<String, String>(){
        private static final long serialVersionUID = 3691186327866620036L;
        {
            put(CommonDataKinds.Contactables.DATA1, "URL");
            put(CommonDataKinds.Contactables.DATA2, "TYPE");
            put(CommonDataKinds.Contactables.DATA3, "LABEL");
        }
    };

    /**
     * The last typed table follows the common layout: DATA2 is IntegerType and DATA1 and DATA3 are
     * StringType.
     */
    public static final HashMap<String, Integer> WebsiteColumn2TypedValue =
        new HashMap<String, Integer>(){
        private static final long serialVersionUID = -6790110024471310841L;
        {
            put(CommonDataKinds.Contactables.DATA1, StringType);
            put(CommonDataKinds.Contactables.DATA2, IntegerType);
            put(CommonDataKinds.Contactables.DATA3, StringType);
        }
    };
    
}
