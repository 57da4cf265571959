/*
 * Routes every content-provider request to sub-providers supplied by the packages that
 * `KscService.getRequireServices` reports. `onCreate` builds one `UriMatcher`. It reserves code 0
 * for the "call" path and gives each sub-provider a consecutive block of codes from 1 upward. Each
 * code is recorded with its owning sub-provider, and `onCreate` also gathers per-code
 * `SQLiteOpenHelper`s, `call` method names and batch codes. Query, insert, update, delete, bulk
 * insert and asset opening each match the URI, look up the owner, let it choose the real helper
 * from the registered one, and delegate. `applyBatch` splits the operation list into consecutive
 * runs that share a sub-provider and helper, and the runs write into one results array. `shutdown`
 * stops the sub-providers, then closes and drops the helpers and the call table.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import cn.sybedor.android.service.KscService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class KssProvider extends AbsContentProvider  {

    private static final String LOG_TAG = "KssProvider";
    /**
     * Reserved for the "call" path. Sub-provider codes start at 1 and `mMatchProviders` never gets
     * key 0, so a call URI passed to query, insert or the other data methods is rejected as
     * unknown.
     */
    private static final int BASE_MATCH = 0;
    private static Uri sContentUri = null;
    
    public static Uri getContentUri() {
        if (sContentUri == null) {
            String authority = getAuthority();
            sContentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority);
        }
        return sContentUri;
    }
    
    private static final String URI_PATH_CALL = "call";
    private static Uri sCallUri = null;
    /**
     * The root URI with "/call" appended; `onCreate` maps this path to `BASE_MATCH`.
     */
    public static Uri getCallUri() {
        if (sCallUri == null)
            sCallUri = Uri.withAppendedPath(getContentUri(), URI_PATH_CALL);
        return sCallUri;
    }
    
    protected UriMatcher mURIMatcher;
    /**
     * Match code to the sub-provider that registered it; filled only for codes 1 and up.
     */
    private SparseArray<AbsSubProvider<KssProvider>> mMatchProviders;
    /**
     * Codes that sub-providers list for batch use. Here only its size is checked, to decide
     * whether `applyBatch` runs its own grouping.
     */
    private SparseArray<AbsSubProvider<KssProvider>> mBatchProviders;
    /**
     * Helpers keyed by match code, filled by the sub-providers themselves. A code with no entry
     * yields null, which is still passed on to `getRealHelper`.
     */
    private SparseArray<SQLiteOpenHelper> mOpenHelpers;
    /**
     * Method name to sub-provider. A name claimed by two sub-providers goes to whichever registers
     * last.
     */
    private HashMap<String, AbsSubProvider<KssProvider>> mCallProviders;

    /**
     * Package names go through a `HashSet`, so a package reported twice is asked only once.
     * Iteration order is unspecified, so the order of sub-providers, and with it their match-code
     * blocks, can differ between runs. Packages returning null contribute nothing.
     */
    private AbsSubProvider<KssProvider>[] getRequiredSubProvider(String authority) {
        ArrayList<AbsSubProvider<KssProvider>> collection 
                = new ArrayList<AbsSubProvider<KssProvider>>();
        HashSet<String> servicePackages = new HashSet<String>(
                KscService.getRequireServices(getContext()));
        for (String pkgName : servicePackages) {
            Collection<AbsSubProvider<KssProvider>> result = 
                    KscService.getSubProvider(pkgName, this, authority);
            if (result != null) {
                collection.addAll(result);
            }
        }
        return collection.toArray(new AbsSubProvider[collection.size()]);
    }
    
    private AbsSubProvider<KssProvider>[] mProviders = null;
    /**
     * Fills the cache on first use and calls `onCreate` once on each new sub-provider. After
     * `shutdown` clears the cache, the next call gathers and creates them again.
     */
    private AbsSubProvider<KssProvider>[] getProviders(String authority) {
        if (mProviders == null) {
            mProviders = getRequiredSubProvider(authority);
            for (AbsSubProvider<KssProvider> provider : mProviders)
                provider.onCreate();
        }
        return mProviders;
    }
    @Override
    public boolean onCreate() {
        mMatchProviders = new SparseArray<AbsSubProvider<KssProvider>>();
        mBatchProviders = new SparseArray<AbsSubProvider<KssProvider>>();
        mOpenHelpers = new SparseArray<SQLiteOpenHelper>();
        mCallProviders = new HashMap<String, AbsSubProvider<KssProvider>>();

        String authority = getAuthority();
        AbsSubProvider<KssProvider>[] providers = getProviders(authority);

        if (mURIMatcher == null) {
            mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mURIMatcher.addURI(authority, URI_PATH_CALL, BASE_MATCH);
            int match = 1;
            // Codes are handed out in sequence. If the first sub-provider's `registerMatch`
            // returns 3, it owns codes 1 to 3 and the next one starts at 4. A count of 0 or less
            // records nothing and leaves the next start unchanged.
            for (AbsSubProvider<KssProvider> provider : providers) {
                int count = provider.registerMatch(mURIMatcher, match);
                if (count > 0) {
                    for (int i = match, end = i + count; i < end; i ++) {
                        mMatchProviders.put(i, provider);
                    }
                    match += count;
                }
            }
        }
        
        // Runs after numbering, so helpers and batch codes that sub-providers register can refer
        // to the codes they were just given.
        for (AbsSubProvider<KssProvider> provider : providers) {
            provider.registerSQLiteOpenHelper(mOpenHelpers);
            String[] callMatches = provider.getCallMathed();
            if (callMatches != null) {
                for (String match : callMatches) {
                    mCallProviders.put(match, provider);
                }
            }
            int[] batchMatches = provider.getMatchForApplyBatch();
            if (batchMatches != null) {
                for (int match : batchMatches) {
                    mBatchProviders.put(match, provider);
                }
            }
        }
        return true;
    }
    
    @Override
    public void shutdown() {
        // Sub-providers are shut down before their helpers are closed below. Each block checks for
        // null first, so a second call skips what is already cleared.
        if (mProviders != null) {
            for (AbsSubProvider<KssProvider> provider : mProviders) {
                provider.shutdown();
            }
            mProviders = null;
        }
        
        if (mOpenHelpers != null) {
            // Closes every registered helper. If a helper is registered under more than one code,
            // `close` is called on it once per code.
            for (int i = 0, size = mOpenHelpers.size(); i < size; i ++) {
                SQLiteOpenHelper helper = mOpenHelpers.valueAt(i);
                helper.close();
            }
            mOpenHelpers.clear();
            mOpenHelpers = null;
        }
        
        if (mCallProviders != null) {
            mCallProviders.clear();
            mCallProviders = null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Relies on the null checks in `shutdown`, so finalizing after an explicit shutdown does
        // no further work.
        shutdown();
        super.finalize();
    }

    @Override
    public String getType(Uri uri) {
        // A URI that matches nothing gives `UriMatcher.NO_MATCH` (-1). Like code 0, it has no
        // owner, so it ends in the exception below.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        if (provider == null)
            throw new IllegalArgumentException("Unknown URI: " + uri
                    + " from (" + getContext().getPackageName() + ":"
                    + LOG_TAG + ")");
        return provider.getType(uri, match);
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        if (provider == null)
            throw new IllegalArgumentException("Unknown URI: " + uri
                    + " from (" + getContext().getPackageName() + ":"
                    + LOG_TAG + ")");
        // The sub-provider may replace the registered helper, for example by choosing one per URI.
        // The choice is entirely its own.
        SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
        return provider.query(helper, match, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insertRow(Uri uri, ContentValues values) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        if (provider == null)
            throw new IllegalArgumentException("Unknown URI: " + uri
                    + " from (" + getContext().getPackageName() + ":"
                    + LOG_TAG + ")");
        SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
        return provider.insert(helper, match, uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        if (provider == null)
            throw new IllegalArgumentException("Unknown URI: " + uri
                    + " from (" + getContext().getPackageName() + ":"
                    + LOG_TAG + ")");
        SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
        return provider.update(helper, match, uri, values, selection, selectionArgs);
    }
    
    /**
     * Returns the helper registered for the code as it stands, without the per-URI choice that
     * `getRealHelper` makes.
     */
    public SQLiteOpenHelper getOpenHelper(int match) {
        return mOpenHelpers.get(match);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        if (provider == null)
            throw new IllegalArgumentException("Unknown URI: " + uri
            + " from (" + getContext().getPackageName() + ":"
            + LOG_TAG + ")");
        SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
        return provider.delete(helper, match, uri, selection, selectionArgs);
    }
    
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        // Unknown URIs raise `FileNotFoundException` here to fit this method's signature. No
        // helper is looked up for file access.
        if (provider == null)
            throw new FileNotFoundException("Unknown URI: " + uri
            + " from (" + getContext().getPackageName() + ":"
            + LOG_TAG + ")");
        return provider.openAssetFile(match, uri, mode);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
        if (provider == null)
            throw new IllegalArgumentException("Unknown URI: " + uri
            + " from (" + getContext().getPackageName() + ":"
            + LOG_TAG + ")");
        // A sub-provider that does not support bulk insert for this code gets the base-class
        // behaviour instead.
        if (!provider.isSupportBulkInsert(match)) {
            return super.bulkInsert(uri, values);
        }
        SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
        return provider.bulkInsert(helper, match, uri, values);
    }
    
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // With no batch codes declared, the base implementation handles the whole list.
        if (mBatchProviders.size() <= 0) {
            return super.applyBatch(operations);
        }
        final int operationsSize = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[operationsSize];
        final ArrayList<ContentProviderOperation> unbatchOpers = 
                new ArrayList<ContentProviderOperation>(operationsSize);
        AbsSubProvider<KssProvider> currentUnbatchProvider = null;
        SQLiteOpenHelper currentUnbatchHelper = null;
        int startOffset = 0;
        // Consecutive operations with the same sub-provider and helper form one run. For owners
        // A/h1, A/h1, B/h2, A/h1 the runs are [0,1] at offset 0, [2] at offset 2 and [3] at offset
        // 3. An unknown URI throws partway through, after any earlier runs have already been
        // applied.
        for (int i = 0; i < operationsSize; i ++) {
            ContentProviderOperation oper = operations.get(i);
            Uri uri = oper.getUri();
            final int match = mURIMatcher.match(uri);
            AbsSubProvider<KssProvider> provider = mMatchProviders.get(match);
            if (provider == null)
                throw new IllegalArgumentException("Unknown URI: " + uri
                        + " from (" + getContext().getPackageName() + ":"
                        + LOG_TAG + ")");
            SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);

            // Compared by reference, so two equal but distinct helper objects still start a new
            // run.
            if (currentUnbatchProvider != provider || currentUnbatchHelper != helper) {
                if (!unbatchOpers.isEmpty()) {
                    // Flush the operations gathered for the previous provider and helper
                    currentUnbatchProvider.applyBatch(currentUnbatchHelper, unbatchOpers,
                            results, startOffset);
                    // Keeps each run's results aligned with the positions of its operations in the
                    // original list.
                    startOffset += unbatchOpers.size();
                    unbatchOpers.clear();
                }
                currentUnbatchProvider = provider;
                currentUnbatchHelper = helper;
            }

            unbatchOpers.add(oper);
        }
        // The last run is never flushed inside the loop, because a flush happens only when the
        // owner changes.
        if (!unbatchOpers.isEmpty()) {
            // Flush the remaining operations
            currentUnbatchProvider.applyBatch(currentUnbatchHelper, unbatchOpers,
                    results, startOffset);
        }
        return results;
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Dispatch uses the method name alone; `arg` and `extras` are passed through untouched.
        AbsSubProvider<KssProvider> provider = mCallProviders.get(method);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown method: " + method);
        }
        return provider.call(method, arg, extras);
    }
    
    @Override
    protected boolean isCall(Uri uri) {
        // True only for the "call" path. Sub-provider codes are 1 or more and no match is -1, so
        // neither can be mistaken for a call.
        return mURIMatcher.match(uri) == BASE_MATCH;
    }
}
