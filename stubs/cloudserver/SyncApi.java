/*
 * Stand-in replacement for the phone-data sync APIs (contactsvr/...) that
 * cn.sybedor.android.service.backup.common.SyncOAuthApi calls, part of the stand-in CloudServer.
 * It keeps each user's devices (sources) with their SMS and call logs, contacts with their change
 * and delete times, and sync records with the contacts they left, in the server's db.json, and
 * answers every query from what was uploaded. Times are in ns (ms * 10^6); every stored time is
 * unique, so the clients' paging cursors never skip an entry.
 */
package cloudserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SyncApi {
    static final String PREFIX = "contactsvr/";
    /** Call-log number types by their int value (ContactsContract Phone.TYPE_*). */
    static final String[] PHONE_TYPES = {"TYPE_CUSTOM", "TYPE_HOME", "TYPE_MOBILE", "TYPE_WORK", "TYPE_FAX_WORK",
        "TYPE_FAX_HOME", "TYPE_PAGER", "TYPE_OTHER", "TYPE_CALLBACK", "TYPE_CAR", "TYPE_COMPANY_MAIN", "TYPE_ISDN",
        "TYPE_MAIN", "TYPE_OTHER_FAX", "TYPE_RADIO", "TYPE_TELEX", "TYPE_TTY_TDD", "TYPE_WORK_MOBILE",
        "TYPE_WORK_PAGER", "TYPE_ASSISTANT", "TYPE_MMS"};
    static final String[] DEVICE = {"phone_num", "platform", "device", "imei", "imsi", "details"};

    private final CloudServer.Req mReq;
    private final JSONObject mUser;

    SyncApi(JSONObject db, CloudServer.Req r) throws JSONException {
        mReq = r;
        JSONObject sync = db.optJSONObject("sync");
        if (sync == null) db.put("sync", sync = new JSONObject());
        String id = String.valueOf(r.user.getLong("user_id"));
        JSONObject u = sync.optJSONObject(id);
        if (u == null) {
            sync.put(id, u = new JSONObject().put("sources", new JSONArray()).put("contacts", new JSONObject())
                    .put("records", new JSONArray()).put("clock", 0L).put("next_id", 0L));
        }
        mUser = u;
    }

    JSONObject call(String name) throws Exception {
        JSONObject out = new JSONObject().put("msg", "ok");
        switch (name) {
        case "addSource": return out.put("sid", source().getString("sid"));
        case "getSource": return out.put("sources", mUser.getJSONArray("sources"));
        case "batchAddCallLogs": return out.put("maxId", addCalllogs());
        case "getIncomingCallLogs": return out.put("calllogs", calllogs("INCOMING"));
        case "getOutgoingCallLogs": return out.put("calllogs", calllogs("OUTGOING"));
        case "getMissedCallLogs": return out.put("calllogs", calllogs("MISSED"));
        case "getCallLogTotalCount": return out.put("count", sid().getJSONArray("calllogs").length());
        case "batchAddSms": return out.put("maxId", addSms());
        case "getThreads": return out.put("threads", threads());
        case "getSmses": return out.put("smses", page(thread(mReq.get("tid")).getJSONArray("smses"), "create_date"));
        case "getSmsTotalCount": return out.put("count", smsCount(sid()));
        case "syncContacts": return out.put("contacts", updated());
        case "syncContactsCount": return out.put("count", updated().length());
        case "getDeletedContacts": return out.put("contacts", deleted());
        case "getDeletedContactsCount": return out.put("count", deleted().length());
        case "multiContactsOperation": return contactsOperation(out);
        case "deleteAllContacts": return deleteAll(out);
        case "addRecord": return out.put("rid", addRecord());
        case "getRecords": return out.put("records", strip(page(mUser.getJSONArray("records"), "begin_time"), "contacts"));
        case "recoveryToRecord": return recoveryToRecord(out);
        case "recoveryDeletedContacts": return recoveryDeleted(out);
        default: throw new CloudServer.Fail(240404, "no api " + PREFIX + name);
        }
    }

    // ---------------------------------------------------------------- times and helpers

    /** A new unique time, now or after the last one. */
    private long now() throws JSONException {
        long t = Math.max(System.currentTimeMillis() * 1000000L, mUser.getLong("clock") + 1);
        mUser.put("clock", t);
        return t;
    }

    /** The unique ns time of a time in ms: its ms stay, the sub-ms part tells equal times apart. */
    private long ns(long ms) throws JSONException {
        long seq = mUser.getLong("next_id") + 1;
        mUser.put("next_id", seq);
        return ms * 1000000L + seq % 1000000L;
    }

    private long nextId() throws JSONException {
        long id = mUser.getLong("next_id") + 1;
        mUser.put("next_id", id);
        return id;
    }

    private JSONObject upload() throws Exception {
        if (mReq.upload == null) throw new CloudServer.Fail(240001, "missing parameter file");
        return new JSONObject(new String(Files.readAllBytes(mReq.upload.toPath()), StandardCharsets.UTF_8));
    }

    private long cursor() throws CloudServer.Fail {
        return Long.parseLong(mReq.opt("timestamp", String.valueOf(Long.MAX_VALUE)));
    }

    private int limit() {
        return Integer.parseInt(mReq.opt("limit", "50"));
    }

    /** The entries older than the cursor, newest first, at most limit of them. */
    private JSONArray page(JSONArray all, String key) throws Exception {
        long before = cursor();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong(key) < before) list.add(all.getJSONObject(i));
        }
        list.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
        return new JSONArray(list.subList(0, Math.min(limit(), list.size())));
    }

    // ---------------------------------------------------------------- devices, SMS, call logs

    /** The device of the request's fields: the same device keeps its sid. */
    private JSONObject source() throws Exception {
        JSONObject device = new JSONObject();
        for (String k : DEVICE) device.put(k, mReq.opt(k, ""));
        JSONArray sources = mUser.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject s = sources.getJSONObject(i);
            boolean same = true;
            for (String k : DEVICE) same &= s.getString(k).equals(device.getString(k));
            if (same) return s;
        }
        device.put("sid", String.valueOf(nextId())).put("calllogs", new JSONArray()).put("threads", new JSONArray());
        sources.put(device);
        return device;
    }

    private JSONObject sid() throws Exception {
        String sid = mReq.get("sid");
        JSONArray sources = mUser.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            if (sources.getJSONObject(i).getString("sid").equals(sid)) return sources.getJSONObject(i);
        }
        throw new CloudServer.Fail(240404, "no source " + sid);
    }

    private static boolean has(JSONArray list, JSONObject item, String... keys) throws JSONException {
        outer:
        for (int i = 0; i < list.length(); i++) {
            for (String k : keys) {
                if (!list.getJSONObject(i).opt(k).toString().equals(item.opt(k).toString())) continue outer;
            }
            return true;
        }
        return false;
    }

    private int addCalllogs() throws Exception {
        JSONArray stored = sid().getJSONArray("calllogs");
        JSONArray in = upload().getJSONArray("calllogs");
        for (int i = 0; i < in.length(); i++) {
            JSONObject c = in.getJSONObject(i);
            int type = c.optInt("numbertype", 0);
            JSONObject log = new JSONObject().put("calltype", c.getString("calltype")).put("name", c.optString("name"))
                    .put("number", c.optString("number")).put("duration", c.optInt("duration"))
                    .put("numbertype", PHONE_TYPES[type >= 0 && type < PHONE_TYPES.length ? type : 0])
                    .put("date_ms", c.getLong("calldate"));
            if (!has(stored, log, "calltype", "number", "date_ms")) stored.put(log.put("calldate", ns(c.getLong("calldate"))));
        }
        return stored.length();
    }

    private JSONArray calllogs(String type) throws Exception {
        JSONArray all = sid().getJSONArray("calllogs"), typed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).getString("calltype"))) typed.put(all.getJSONObject(i));
        }
        return page(typed, "calldate");
    }

    private int addSms() throws Exception {
        JSONObject source = sid();
        JSONArray threads = source.getJSONArray("threads");
        JSONArray in = upload().getJSONArray("threads");
        for (int i = 0; i < in.length(); i++) {
            JSONObject t = in.getJSONObject(i);
            JSONObject thread = null;
            for (int j = 0; j < threads.length(); j++) {
                if (threads.getJSONObject(j).getString("number").equals(t.optString("number"))) thread = threads.getJSONObject(j);
            }
            if (thread == null) {
                thread = new JSONObject().put("tid", String.valueOf(nextId())).put("number", t.optString("number"))
                        .put("smses", new JSONArray()).put("sms_date", 0L);
                threads.put(thread);
            }
            thread.put("name", t.optString("name"));
            JSONArray smses = thread.getJSONArray("smses"), add = t.optJSONArray("smses");
            for (int j = 0; add != null && j < add.length(); j++) {
                JSONObject s = add.getJSONObject(j);
                JSONObject sms = new JSONObject().put("body", s.optString("body")).put("sms_type", s.optString("sms_type"))
                        .put("date_ms", s.getLong("send_date"));
                if (has(smses, sms, "body", "sms_type", "date_ms")) continue;
                long date = ns(s.getLong("send_date"));
                smses.put(sms.put("send_date", date).put("create_date", date));
                if (date > thread.getLong("sms_date")) {
                    thread.put("sms_date", date).put("snippet", sms.getString("body"));
                }
            }
            thread.put("message_count", smses.length());
        }
        return smsCount(source);
    }

    private static int smsCount(JSONObject source) throws JSONException {
        int count = 0;
        JSONArray threads = source.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) count += threads.getJSONObject(i).getJSONArray("smses").length();
        return count;
    }

    private JSONArray threads() throws Exception {
        return strip(page(sid().getJSONArray("threads"), "sms_date"), "smses");
    }

    /** Copies of the entries without their key. */
    private static JSONArray strip(JSONArray page, String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject t = new JSONObject(page.getJSONObject(i).toString());
            t.remove(key);
            out.put(t);
        }
        return out;
    }

    private JSONObject thread(String tid) throws Exception {
        JSONArray threads = sid().getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("tid").equals(tid)) return threads.getJSONObject(i);
        }
        throw new CloudServer.Fail(240404, "no thread " + tid);
    }

    // ---------------------------------------------------------------- contacts and records

    private JSONObject contacts() throws JSONException {
        return mUser.getJSONObject("contacts");
    }

    /** Live contacts changed after the cursor (0: all), oldest change first. */
    private JSONArray updated() throws Exception {
        long after = Long.parseLong(mReq.opt("timestamp", "0"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Iterator<String> it = contacts().keys(); it.hasNext();) {
            JSONObject c = contacts().getJSONObject(it.next());
            if (c.getLong("d_time") == 0 && c.getLong("c_time") > after) list.add(c);
        }
        list.sort((a, b) -> Long.compare(a.optLong("c_time"), b.optLong("c_time")));
        return new JSONArray(list.subList(0, Math.min(Integer.parseInt(mReq.opt("limit", "2147483647")), list.size())));
    }

    private JSONArray deleted() throws Exception {
        JSONArray gone = new JSONArray();
        for (Iterator<String> it = contacts().keys(); it.hasNext();) {
            JSONObject c = contacts().getJSONObject(it.next());
            if (c.getLong("d_time") != 0) gone.put(c);
        }
        return page(gone, "d_time");
    }

    /** Sets the contact's sections from the upload's "data", a JSON text of them. */
    private JSONObject write(JSONObject c, JSONObject in) throws JSONException {
        JSONObject data = new JSONObject(in.optString("data", "{}"));
        for (Iterator<String> it = c.keys(); it.hasNext();) {
            String k = it.next();
            if (k.equals(k.toUpperCase()) && !k.equals("ID")) it.remove();
        }
        for (Iterator<String> it = data.keys(); it.hasNext();) {
            String k = it.next();
            c.put(k, data.get(k));
        }
        return c.put("local_id", in.opt("local_id")).put("data_code", in.optString("data_code"))
                .put("extension", in.optString("extension")).put("c_time", now()).put("d_time", 0L);
    }

    private static JSONObject ids(JSONObject c, String time) throws JSONException {
        return new JSONObject().put("ID", c.get("ID")).put("local_id", c.opt("local_id")).put(time, c.get(time))
                .put("version", c.get("version")).put("data_code", c.optString("data_code"));
    }

    private JSONObject contactsOperation(JSONObject out) throws Exception {
        JSONObject file = upload();
        JSONObject ops = file.getJSONObject("contacts").getJSONObject("operations");
        int[] counts = new int[3];
        JSONArray add = ops.optJSONArray("add"), update = ops.optJSONArray("update"), delete = ops.optJSONArray("delete");
        if (add != null) {
            JSONArray done = new JSONArray();
            for (int i = 0; i < add.length(); i++) {
                JSONObject in = add.getJSONObject(i);
                long id = nextId();
                JSONObject c = write(new JSONObject().put("ID", id).put("version", in.optInt("version", 1)), in);
                contacts().put(String.valueOf(id), c);
                done.put(ids(c, "c_time"));
            }
            counts[0] = add.length();
            out.put("add", new JSONObject().put("error_msg", "ok").put("success_ids", done).put("failed_ids", new JSONArray()));
        }
        if (update != null) {
            JSONArray done = new JSONArray(), failed = new JSONArray();
            for (int i = 0; i < update.length(); i++) {
                JSONObject in = update.getJSONObject(i);
                JSONObject c = contacts().optJSONObject(in.optString("ID"));
                if (c == null) {
                    failed.put(new JSONObject().put("ID", in.opt("ID")).put("local_id", in.opt("local_id")));
                    continue;
                }
                write(c.put("version", c.getInt("version") + 1), in);
                done.put(ids(c, "c_time"));
            }
            counts[2] = done.length();
            out.put("update", new JSONObject().put("error_msg", failed.length() == 0 ? "ok" : "not_exist")
                    .put("success_ids", done).put("failed_ids", failed));
        }
        if (delete != null) {
            JSONArray done = new JSONArray();
            for (int i = 0; i < delete.length(); i++) {
                JSONObject c = contacts().optJSONObject(delete.get(i).toString());
                if (c != null && c.getLong("d_time") == 0) done.put(ids(c.put("d_time", now()), "d_time"));
            }
            counts[1] = done.length();
            out.put("delete", new JSONObject().put("error_msg", "ok").put("success_ids", done));
        }
        snapshot(file.optString("rid"), counts);
        return out;
    }

    private JSONObject deleteAll(JSONObject out) throws Exception {
        int n = 0;
        for (Iterator<String> it = contacts().keys(); it.hasNext();) {
            JSONObject c = contacts().getJSONObject(it.next());
            if (c.getLong("d_time") == 0) {
                c.put("d_time", now());
                n++;
            }
        }
        snapshot(mReq.get("rid"), new int[] {0, n, 0});
        return out;
    }

    private String addRecord() throws Exception {
        JSONObject record = new JSONObject().put("rid", String.valueOf(nextId())).put("begin_time", now())
                .put("add_count", 0).put("del_count", 0).put("update_count", 0).put("total_count", 0)
                .put("contacts", new JSONObject());
        for (String k : DEVICE) record.put(k, mReq.opt(k, ""));
        mUser.getJSONArray("records").put(record);
        return record.getString("rid");
    }

    private JSONObject record(String rid) throws Exception {
        JSONArray records = mUser.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("rid").equals(rid)) return records.getJSONObject(i);
        }
        throw new CloudServer.Fail(240404, "no record " + rid);
    }

    /** Counts the operation into the record and keeps the contacts as they are after it. */
    private void snapshot(String rid, int[] counts) throws Exception {
        JSONObject record = record(rid), kept = new JSONObject();
        for (Iterator<String> it = contacts().keys(); it.hasNext();) {
            String id = it.next();
            if (contacts().getJSONObject(id).getLong("d_time") == 0) kept.put(id, new JSONObject(contacts().getJSONObject(id).toString()));
        }
        record.put("add_count", record.getInt("add_count") + counts[0])
                .put("del_count", record.getInt("del_count") + counts[1])
                .put("update_count", record.getInt("update_count") + counts[2])
                .put("total_count", kept.length()).put("contacts", kept);
    }

    /** Brings the contacts back to those a record kept: others are deleted, changed ones restored. */
    private JSONObject recoveryToRecord(JSONObject out) throws Exception {
        JSONObject kept = record(mReq.get("target_rid")).getJSONObject("contacts");
        int[] counts = new int[3];
        for (Iterator<String> it = contacts().keys(); it.hasNext();) {
            String id = it.next();
            JSONObject c = contacts().getJSONObject(id);
            if (c.getLong("d_time") == 0 && !kept.has(id)) {
                c.put("d_time", now());
                counts[1]++;
            }
        }
        for (Iterator<String> it = kept.keys(); it.hasNext();) {
            String id = it.next();
            JSONObject was = kept.getJSONObject(id), c = contacts().optJSONObject(id);
            // each change raises the version: the same live version is the kept contact
            if (c == null || c.getLong("d_time") != 0 || c.getInt("version") != was.getInt("version")) {
                JSONObject back = new JSONObject(was.toString()).put("c_time", now()).put("d_time", 0L)
                        .put("version", (c == null ? was : c).getInt("version") + 1);
                contacts().put(id, back);
                counts[c == null || c.getLong("d_time") != 0 ? 0 : 2]++;
            }
        }
        snapshot(mReq.get("rid"), counts);
        return out;
    }

    private JSONObject recoveryDeleted(JSONObject out) throws Exception {
        JSONArray ids = upload().getJSONArray("contact_ids");
        int n = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = contacts().optJSONObject(ids.get(i).toString());
            if (c != null && c.getLong("d_time") != 0) {
                c.put("d_time", 0L).put("c_time", now()).put("version", c.getInt("version") + 1);
                n++;
            }
        }
        snapshot(mReq.get("rid"), new int[] {n, 0, 0});
        return out;
    }
}
