/*
 * Lists the nearby receivers reported by ShareWrapper scans as tappable rows and starts a
 * connection to one of them. A connection starts either on a tap or automatically, when the
 * auto_pair_sender_key preference is on and a device's nickname matches the peer reported by the
 * tone listener. onViewCreated creates mServers and the views before it registers both listeners,
 * and onDestroy unregisters them. Scan results refresh mServers and remove rows that are no longer
 * present, then post messages so that mHandler adds new rows. enterConnectStatus sets mStatus to
 * 257, after which scan results are ignored, and strips every row except the chosen one.
 */
package com.miui.transfer.components.receivers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.network.base.AbstractClientListener;
import com.lenovo.network.base.Device;
import com.lenovo.network.base.IApClientToneListener;
import com.lenovo.network.base.INetworkStatusListener;
import com.lenovo.sharesdk.ShareWrapper;
import com.miui.transfer.R;
import com.miui.transfer.activity.ReceiveActivity;
import com.miui.transfer.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiverFragment extends Fragment {

    private boolean mReceiverSelected = false;
    private LinearLayout mReceivers;
    private ProgressBar mPbConnecting;
    private boolean mIsConnecting = false;

    public ReceiverFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receiver, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mReceivers = (LinearLayout) view.findViewById(R.id.receivers);
        mPbConnecting = (ProgressBar) view.findViewById(R.id.progress);
        // Created before the listeners are registered, so the first scan callback finds the map
        // and views ready.
        mServers = new HashMap<String, String>();
        sdk = ShareWrapper.getInstance();
        sdk.addNetworkStatusListener(mApClientListener);
        sdk.addClientToneListener(mToneListener);
        // ready status
        mStatus = 256;

            LayoutTransition transitioner = new LayoutTransition();
            // Rotates a target from 90 to 0 degrees about Y over the transition's APPEARING
            // duration. The end listener puts the rotation back to 0.
            mAppearAnimator = ObjectAnimator.ofFloat(null,
                    "rotationY",
                    new float[] { 90,  0 })
                    .setDuration(transitioner.getDuration(LayoutTransition.APPEARING));
            mAppearAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    View view = (View) ((ObjectAnimator) anim).getTarget();
                    view.setRotationY(0);
                }
            });

            mDisappearAnimator = ObjectAnimator.ofFloat(null,
                    "rotationX",
                    new float[] {  0, 90 })
                    .setDuration(transitioner.getDuration(LayoutTransition.DISAPPEARING));
            mDisappearAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    View view = (View) ((ObjectAnimator) anim).getTarget();
                    view.setRotationX(0);
                }
            });

            // Left, top, right and bottom run from 0 to 1, and the scale runs 1 to 0 to 1, over
            // the CHANGE_APPEARING duration. The end listener resets the scale to 1.
            PropertyValuesHolder pvhLeft =
                    PropertyValuesHolder.ofInt("left", 0, 1);
            PropertyValuesHolder pvhTop =
                    PropertyValuesHolder.ofInt("top", 0, 1);
            PropertyValuesHolder pvhRight =
                    PropertyValuesHolder.ofInt("right", 0, 1);
            PropertyValuesHolder pvhBottom =
                    PropertyValuesHolder.ofInt("bottom", 0, 1);
            PropertyValuesHolder pvhScaleX =
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0, 1f);
            PropertyValuesHolder pvhScaleY =
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0, 1f);
            mChangingAppearAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    pvhLeft, pvhTop, pvhRight, pvhBottom, pvhScaleX, pvhScaleY)
                    .setDuration(transitioner.getDuration(LayoutTransition.CHANGE_APPEARING));
            mChangingAppearAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    View view = (View) ((ObjectAnimator) anim).getTarget();
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                }
            });

            // The same animator object serves both change directions.
            mChangingDisappearAnimator = mChangingAppearAnimator;
        // Animates rows as scan results add or remove them.
        mReceivers.setLayoutTransition(transitioner);
    }

    @Override
    public void onDestroy() {
        // sdk is still null if the view was never created.
        if (sdk != null) {
            sdk.removeNetworkStatusListener(mApClientListener);
            sdk.removeClientToneListener(mToneListener);
        }
        super.onDestroy();
    }

    /**
     * 256 means ready and 257 means connecting. onScanResult skips every non-empty result while
     * this is 257.
     */
    private int mStatus;
    private ShareWrapper sdk;
    private Animator mAppearAnimator;
    private Animator mDisappearAnimator;
    private Animator mChangingAppearAnimator;
    private Animator mChangingDisappearAnimator;
    private final boolean isShowingReceivers = false;

    private void showReceivers(boolean isShow) {
    }

    private Map<String, String> mServers;
    /**
     * Name last reported by the tone listener. onScanResult compares it with each device's
     * nickname to decide on auto-connect.
     */
    private String mSoundPeer;
    /**
     * Only records the peer's name; no connection is made here.
     */
    IApClientToneListener mToneListener = new IApClientToneListener() {
        @Override
        public void onConnecting(String name) {
            Log.d("ReceiverFragment", "is connecting target name " + name + ", discovery by sound!");
            mSoundPeer = name;
        }
    };

    private final INetworkStatusListener mApClientListener = new AbstractClientListener() {

        private final int ssidCount = 0;

        @Override
        public void onClientStatusChanged(boolean status) {
            Log.d("ReceiverFragment", "onWifiConnected: " + status);
            if (status) {
                mIsConnecting = true;
            } else {
                // back to ready status
                mStatus = 256;
                if (!mIsConnecting) {
                }
            }
        }

        @Override
        public void onScanResult(List<Device> receivers) {
            Log.d("ReceiverFragment", "onScanResult: " + receivers);
            // An empty scan only posts message 1 and leaves the current rows and mServers as they
            // were.
            if (receivers.isEmpty()) {
                mHandler.sendMessage(mHandler.obtainMessage(1));
            } else if (!mIsConnecting && mStatus != 257) {
                // The map is rebuilt from this scan as id to nickname. A repeated id keeps the
                // last nickname.
                mServers.clear();
                for (Device device : receivers) {
                    mServers.put(device.getId(), device.getNickname());
                    // With the preference on, the first device whose nickname equals mSoundPeer is
                    // connected at once. The early return skips stale-row removal and the display
                    // messages, and enterConnectStatus removes the other rows instead.
                    if (mSoundPeer != null && mSoundPeer.equals(device.getNickname()) && !mIsConnecting) {
                        boolean auto = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("auto_pair_sender_key", false);
                        if (auto) {
                            sdk.connect(device.getId());
                            enterConnectStatus(device.getId());
                            return;
                        }
                    }
                }

                // Walks backwards so that removing a row does not shift the rows still to be
                // checked. Each row's tag is the device id set in displayReceivers.
                for (int i = mReceivers.getChildCount() - 1; i >= 0; i--) {
                    final View item = mReceivers.getChildAt(i);
                    if (!mServers.containsKey(item.getTag())) {
                        mReceivers.removeView(item);
                    }
                }

                // Both messages go to the same handler and are handled in the order they are sent,
                // so new rows are added before message 2 is handled.
                mHandler.sendMessage(mHandler.obtainMessage(3));
                mHandler.sendMessage(mHandler.obtainMessage(2));
            }
        }

        @Override
        public void onScanFailed() {
            Log.w("ReceiverFragment", "onScanFailed");
        }
    };

    /**
     * Adds a row only for ids that have no row yet. A row that already exists keeps its old text
     * even if the nickname changed.
     */
    private void displayReceivers() {
        for (final Map.Entry<String, String> entry : mServers.entrySet()) {
            View v = mReceivers.findViewWithTag(entry.getKey());
            if (v == null) {
                LinearLayout item = (LinearLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_receiver, null);
                TextView tv = (TextView) item.findViewById(R.id.item_name);
                tv.setText(entry.getValue());
                item.setTag(entry.getKey());

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mReceiverSelected becomes true on the first tap and stays true, so later
                        // taps do nothing.
                        if (!mReceiverSelected) {
                            // The tag holds the device id, which is passed to connect just as on
                            // the auto-connect path.
                            String ssid = (String) v.getTag();
                            Log.d("ReceiverFragment", "connect to " +  ssid + " with name: "
                                    + mServers.get(ssid));
                            sdk.connect(ssid);
                            mReceiverSelected = true;
                            enterConnectStatus(ssid);
                        }
                    }
                });

                // A view inflated with a null parent has no layout params, so new ones are made
                // here with 10dp side margins.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                lp.leftMargin = Util.dip2px(getActivity(), 10);
                lp.rightMargin = Util.dip2px(getActivity(), 10);
                mReceivers.addView(item, lp);

            }
        }
    }

    /**
     * Keeps only the row tagged with this id and shows the progress bar. The host activity must be
     * a ReceiveActivity or the cast throws.
     */
    private void enterConnectStatus(String ssid) {
        // connecting status
        mStatus = 257;
        for (int i = mReceivers.getChildCount() - 1; i >= 0; i--) {
            final View item = mReceivers.getChildAt(i);
            if (!ssid.equals(item.getTag())) {
                mReceivers.removeView(item);
            }
        }
        mPbConnecting.setVisibility(View.VISIBLE);
        ((ReceiveActivity) getActivity()).onConnectingToAp();
    }

    /**
     * Message 1 hides the receivers, 2 shows them and 3 adds rows for new ids. Any other value is
     * ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    showReceivers(false);
                    break;
                case 2:
                    showReceivers(true);
                    break;
                case 3:
                    displayReceivers();
                    break;
                default:
                    break;
            }
        }
    };
}
