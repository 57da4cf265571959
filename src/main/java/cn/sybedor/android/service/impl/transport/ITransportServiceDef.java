/*
 * Shared names for transport intents: extra keys carried on events, actions that reload the
 * prepare, execute and immediate task lists, state and progress events, storage warnings and
 * action suffixes. The thread classes get these, along with the database and service definitions
 * this interface extends, by implementing it.
 */
package cn.sybedor.android.service.impl.transport;

import cn.sybedor.android.provider.transport.ITransportDatabaseDef;
import cn.sybedor.android.service.impl.IServiceDef;

public interface ITransportServiceDef extends ITransportDatabaseDef, IServiceDef {
    
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_CUR_SIZE = "extra_cur_size";
    public static final String EXTRA_TOTAL_SIZE = "extra_total_size";
    public static final String EXTRA_URI = "extra_uri";
    public static final String EXTRA_STATE = "extra_state";
    public static final String EXTRA_EXTRAS = "extra_extras";
    public static final String EXTRA_CHILDS = "extra_childs";
    public static final String EXTRA_ORDER = "extra_order";
    public static final String EXTRA_DEST_STATE = "extra_dest_state";
    
    public static final String EVENT_UPDATE_PROCESS = "ITransportService.UPDATE_PROCESS";

    /**
     * Same string as ACTION_UPDATE_TASK_STATE, so a receiver registered under either name gets the
     * same intents.
     */
    public static final String EVENT_UPDATE_STATE = "ITransportService.UPDATE_STATE";
    public static final String ACTION_UPDATE_TASK_STATE = "ITransportService.UPDATE_STATE";
    
    public static final String ACTION_RELOAD_EXECUTE_TASK = "ITransportService.RELOAD_EXECUTE";
    
    public static final String ACTION_RELOAD_IMMEDIATE_TASK = "ITransportService.RELOAD_IMMEDIATE";
    
    public static final String ACTION_RELOAD_PREPARE_TASK = "ITransportService.RELOAD_PREPARE";
    
    public static final String ACTION_TRANS_STATE_CHANGED = "ITransportService.TRANS_STATE_CHANGED";
    
    public static final String EVENT_STORAGE_LOSE = "ITransportService.STORAGE_LOSE";
    
    public static final String EVENT_STORAGE_FULL = "ITransportService.STORAGE_FULL";

    /**
     * These two are bare suffixes, unlike the full action strings above.
     */
    public static final String ACTION_SUFFIX_STATE_CHANGED = "TRANS_STATE_CHANGED";
    
    public static final String ACTION_SUFFIX_TRANS_PROCESS = "TRANS_PROCESS";
    

}
