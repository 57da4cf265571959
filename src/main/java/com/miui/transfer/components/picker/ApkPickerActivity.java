/*
 * Lets the user pick one installed, non-system app whose package file exists, and returns a file
 * Uri for that package as the activity result. onCreate puts a title bar with cancel and submit
 * buttons into the action bar, starts LoadApkTask, and attaches an AlphabetFastIndexer to the
 * list. LoadApkTask gives each app an uppercase initial taken from the pinyin of its label and
 * sorts the apps by that initial. It then hands the list to ApkPickerAdapter. A tap on a row calls
 * back into returnPickerResult, which sets RESULT_OK and finishes.
 */
package com.miui.transfer.components.picker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.transfer.R;
import com.miui.transfer.utils.Util;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import miui.util.HanziToPinyin;
import miui.v5.app.MiuiActionBar;
import miui.v5.app.MiuiActivity;
import miui.widget.AlphabetFastIndexer;

public class ApkPickerActivity extends MiuiActivity implements AbsListView.OnScrollListener{

    /**
     * Orders entries only by the char code of their initial py. Entries with the same initial
     * compare equal, and because Collections.sort is stable they keep the order the package
     * manager listed them in. '#' has a lower code than 'A' to 'Z', so apps filed under '#' come
     * first.
     */
    public final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppEntry object1,
                AppEntry object2) {
            return (object1.py == object2.py) ? 0 :
                (object1.py < object2.py) ? -1 : 1;
        }
    };

    private ListView mList;
    private ApkPickerAdapter mAdapter;
    private AlphabetFastIndexer mIndexer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // title bar layout: the app's copy of the miui framework one
        View view = LayoutInflater.from(this).inflate(R.layout.apk_picker_title, null);
        // The action bar may be null, and then the title view is never shown, but its buttons
        // still get listeners below.
        MiuiActionBar ab = getMiuiActionBar();
        if (ab != null) {
            ab.setCustomView(view, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        }
        // These views are looked up in the inflated title view rather than the content view, so
        // they can be found before setContentView runs.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(R.string.apk_picker_title);
        Button cancel = (Button) view.findViewById(android.R.id.button1);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel returns RESULT_CANCELED with no data intent.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button submit = (Button) view.findViewById(android.R.id.button2);
        submit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
        // pickMultiple returns false here, so submit is hidden and a pick happens only through a
        // row tap.
        if (!pickMultiple()) {
            submit.setVisibility(View.GONE);
        }

        // Starting the task before setContentView works because onPostExecute runs on the main
        // thread, which cannot happen until onCreate has returned and mList is set.
        LoadApkTask lat = new LoadApkTask();
        lat.execute();

        setContentView(R.layout.activity_apk_picker);
        mList = (ListView) findViewById(android.R.id.list);
        // The list's own fast scroll and scrollbar are turned off so that only the alphabet
        // indexer shows the position.
        mList.setFastScrollEnabled(false);
        mList.setFastScrollAlwaysVisible(false);
        mList.setVerticalScrollBarEnabled(false);
        mIndexer = (AlphabetFastIndexer) findViewById(R.id.fastindexer);
        mIndexer.setVerticalPosition(true);
        mIndexer.attatch(mList);
        mList.setOnScrollListener(mIndexer.decorateScrollListener(this));
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decides whether submit is shown. The adapter below is still built with its two-argument,
     * single-pick constructor.
     */
    public boolean pickMultiple() {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    /**
     * Builds and sorts the AppEntry list off the main thread, then installs the adapter on the
     * main thread.
     */
    private class LoadApkTask extends AsyncTask<Void, Void, List<AppEntry>> {
        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
            Iterator<ApplicationInfo> iterator = packages.iterator();
            List<AppEntry> apps = new ArrayList<AppEntry>();
            while(iterator.hasNext()) {
                ApplicationInfo info = iterator.next();
                File f = new File(info.sourceDir);
                // Keeps an app only when it lacks FLAG_SYSTEM and its sourceDir file is present,
                // because the result handed back is a file Uri for that path.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && f.exists()) {
                    // Stays '#' when the trimmed label is null or the pinyin lookup gives no
                    // tokens.
                    char initial = '#';
                    String labelString = Util.trim(getPackageManager().getApplicationLabel(info)
                            .toString());
                    if (labelString != null) {
                        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(labelString);
                        if (tokens != null && tokens.size() > 0) {
                            // Uses the first character of the first token's uppercased target. For
                            // example, a first token whose target is "weixin" gives 'W'.
                            initial = tokens.get(0).target.toUpperCase().charAt(0);
                        }
                    }
                    apps.add(new AppEntry(info, initial));
                }
            }
            Collections.sort(apps, ALPHA_COMPARATOR);
            return apps;
        }

        @Override
        protected void onPostExecute(List<AppEntry> result) {
            super.onPostExecute(result);
            // Single-pick adapter: a tap calls returnPickerResult on this activity.
            mAdapter = new ApkPickerAdapter(ApkPickerActivity.this, result);
            mList.setAdapter(mAdapter);
        }

    };

    /**
     * Wraps the Uri as the data of an empty intent.
     */
    public void returnPickerResult(Uri data) {
        Intent intent = new Intent();
        intent.setData(data);
        returnPickerResult(intent);
    }

    public void returnPickerResult(Intent intent) {
        // setFlags replaces any flags the intent already had with the read grant, so the caller
        // can open the returned Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, intent);
        finish();
    }
}
