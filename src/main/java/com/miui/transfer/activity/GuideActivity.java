/*
 * Runs a three-page guide, where mStep (0 to 2) selects the title and image from two matching
 * arrays. The shared click listener moves mStep back or forward and then calls showStepPage to
 * redraw. On the last page, Next opens ReceiveActivity and closes the guide. The summary on page 1
 * is a clickable span that opens a share chooser holding an invite text.
 */
package com.miui.transfer.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.transfer.R;

public class GuideActivity extends Activity {
    private Button mStepNextBtn;
    private Button mStepPreBtn;
    private ImageView mStepImage;
    private TextView mStepSummary;
    private TextView mStepTitle;
    /**
     * Stays between 0 and 2 and is used directly as an index into both STEP arrays.
     */
    private int mStep;
    /**
     * The entries must stay in step order, matching the array of images below.
     */
    private int[] STEP_TITLE_RES_ID = new int[]{R.string.guide_step1_title, R.string.guide_step2_title, R.string.guide_step3_title};
    private int[] STEP_IMAGE_RES_ID = new int[]{R.drawable.guide_step_1, R.drawable.guide_step_2, R.drawable.guide_step_3};
    SpannableString mSpanText;
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == GuideActivity.this.mStepPreBtn) {
                // Prev is visible only on page 1, so this decrement only goes from 1 to 0.
                GuideActivity.this.mStep--;
            } else if (v == GuideActivity.this.mStepNextBtn) {
                // On the last page Next leaves the guide instead of incrementing, which keeps
                // mStep inside the array bounds.
                if (GuideActivity.this.mStep == 2) {
                    Intent intent = new Intent(GuideActivity.this, ReceiveActivity.class);
                    GuideActivity.this.startActivity(intent);
                    GuideActivity.this.finish();
                    return;
                } else {
                    GuideActivity.this.mStep++;
                }
            }
            // Redraws the page after Prev, or after Next on pages 0 and 1.
            GuideActivity.this.showStepPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        this.mStep = 0;
        // The whole step-2 summary string becomes a single clickable span.
        this.mSpanText = new SpannableString(getString(R.string.guide_step2_summary));
        this.mSpanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                // String.format puts the store link into the placeholder of the share text.
                sendIntent.putExtra("android.intent.extra.TEXT", String.format(GuideActivity.this.getString(R.string.guide_share_text), new Object[]{"http://appstore.example/detail/10593"}));
                try {
                    // The chooser lets the user pick an app; if no activity can handle it, the
                    // exception is swallowed and the tap does nothing.
                    GuideActivity.this.startActivity(Intent.createChooser(sendIntent, GuideActivity.this.getString(R.string.share_chooser_title)));
                } catch (ActivityNotFoundException e) {
                }
            }
        }, 0, this.mSpanText.length(), 17);
        // initView must run before showStepPage, because showStepPage uses the views it looks up.
        initView();
        showStepPage();
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.guide_title);
    }

    private void initView() {
        this.mStepTitle = (TextView) findViewById(R.id.guide_title);
        this.mStepImage = (ImageView) findViewById(R.id.guide_image);
        this.mStepSummary = (TextView) findViewById(R.id.guide_summary);
        this.mStepNextBtn = (Button) findViewById(R.id.guide_next);
        this.mStepNextBtn.setOnClickListener(this.mClickListener);
        this.mStepPreBtn = (Button) findViewById(R.id.guide_prev);
        this.mStepPreBtn.setOnClickListener(this.mClickListener);
    }

    private void showStepPage() {
        switch (this.mStep) {
            case 0:
                this.mStepPreBtn.setVisibility(View.GONE);
                this.mStepSummary.setText(R.string.guide_step1_summary);
                this.mStepSummary.setVisibility(View.VISIBLE);
                // Clearing the movement method stops the link handling set on page 1 from staying
                // active after going back to page 0.
                this.mStepSummary.setFocusable(false);
                this.mStepSummary.setMovementMethod(null);
                break;
            case 1:
                this.mStepPreBtn.setVisibility(View.VISIBLE);
                this.mStepSummary.setText(this.mSpanText);
                this.mStepSummary.setVisibility(View.VISIBLE);
                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                this.mStepSummary.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case 2:
                this.mStepSummary.setVisibility(View.GONE);
                this.mStepPreBtn.setVisibility(View.GONE);
                // Next is relabelled as the start button; page 2 hides Prev, so this label is
                // never reset.
                this.mStepNextBtn.setText(R.string.guide_start);
                break;
            default:
                break;
        }
        // Runs for every page, after the case-specific visibility changes.
        this.mStepTitle.setText(this.STEP_TITLE_RES_ID[this.mStep]);
        this.mStepImage.setImageResource(this.STEP_IMAGE_RES_ID[this.mStep]);
    }
}
