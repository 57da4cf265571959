/*
 * Constants for the transfer database: the database and table names, the column names, and the
 * integer codes stored in those columns for direction, file kind, state, priority and network
 * type. It extends BaseColumns, so implementers also get its row id column names. SequenceManager
 * and TransportParamsHelper implement it so they can use these names unqualified.
 */
package cn.sybedor.android.provider.transport;

import android.provider.BaseColumns;

public interface ITransportDatabaseDef extends BaseColumns {
    public static final String CONTENT_NAME = "trans";
    
    
    //From local(file) to remote(sybedor), upload file to sybedor
    public static final int TYPE_UPLOAD = 0;
    
    //From remote(sybedor) to local(file), download file from sybedor
    public static final int TYPE_DOWNLOAD = 1;
    
    
    /**
     * Codes for the FILE_TYPE column. An upload whose source path is a directory is stored as
     * FOLDER, and every other row is stored as FILE.
     */
    public static final int FILE_TYPE_FILE = 0;
    public static final int FILE_TYPE_FOLDER = 1;
    
    public static final String DATABASE = "sybedor_trans.db";
    public static final String TABLE_NAME = "sybedor_trans";
    public static final String ACCOUNT = "account";
    public static final String FROM = "_from";

    public static final String TO = "_to";
    public static final String CONTENT_PATH = "to_path";
    public static final String TYPE = "type";
    public static final String NET_TYPE = "net_type";
    
    /**
     * Codes for the STATE column. New rows always start as STATE_WAITING. DEST_STATE holds the
     * same codes, and callers in other processes may set it only to waiting, paused or deleted.
     */
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_DELETED = 5;
    public static final String STATE = "state";
    public static final String DEST_STATE = "dest_state";
    
    /**
     * The three non-zero priorities double as multipliers in SequenceManager, so each one owns its
     * own block of ORDER values. PRIORITY_IMMEDIATELY is given order 0 instead of a value from a
     * block.
     */
    public static final int PRIORITY_IMMEDIATELY = 0;   //put at the front of the queue
    public static final int PRIORITY_HIGH = 10;
    public static final int PRIORITY_NORMAL = 20;
    public static final int PRIORITY_LOW = 30;
    public static final String PRIORITY = "priority";
    
    public static final String TOTAL_SIZE = "total_size";
    public static final String CUR_SIZE = "cur_size";
    public static final String SHA1 = "sha1";
    
    /**
     * ORDER holds the sequence value from SequenceManager.next. EXE_COUNT is 1 on insert.
     */
    public static final String ORDER = "_order";
    public static final String SPEED = "speed";
    public static final String ERROR = "error";
    public static final String EXE_COUNT = "exe_count";
    
    public static final String PREPARED = "_prepared";
    
    public static final String FINISH_TIME = "finish_time";
    public static final String FILE_ID = "file_id";
    
    /**
     * A new row gets NET_TYPE_WIFI when the caller supplies no net type.
     */
    public static final int NET_TYPE_ALL = 0;
    public static final int NET_TYPE_WIFI = 10;

    /**
     * Filled on insert from TransItem.getDepth of the from and to paths.
     */
    public static final String DEPTH_FROM = "depth_from";
    public static final String DEPTH_TO = "depth_to";
    //depth ranges from 0 to 511 (2^9 - 1)
    public static final int MAX_DEPTH = 511;


    public static final int DB_VERSION = 4;
    
    
    
    public static final String EXTRAS = "extras";
    
    public static final String P_ID = "p_id";
    public static final String R_ID = "r_id";
    
    
    public static final String FILE_TYPE = "file_type";
}
