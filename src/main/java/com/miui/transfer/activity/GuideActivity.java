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

/**
 * Three-page guide. mStep indexes both resource arrays, so it must stay in 0..2 and the arrays
 * must keep the same length.
 */
public class GuideActivity extends Activity {
    private Button mStepNextBtn;
    private Button mStepPreBtn;
    private ImageView mStepImage;
    private TextView mStepSummary;
    private TextView mStepTitle;
    private int mStep;
    private int[] STEP_TITLE_RES_ID = new int[]{2131427437, 2131427438, 2131427439};
    private int[] STEP_IMAGE_RES_ID = new int[]{2130837537, 2130837539, 2130837538};
    SpannableString mSpanText;
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back is hidden on pages 0 and 2, so it can only be pressed on page 1 and mStep never
            // drops below 0.
            if (v == GuideActivity.this.mStepPreBtn) {
                GuideActivity.this.mStep--;
            } else if (v == GuideActivity.this.mStepNextBtn) {
                // Next on the last page leaves the guide for ReceiveActivity instead of advancing,
                // so mStep never exceeds 2.
                if (GuideActivity.this.mStep == 2) {
                    Intent intent = new Intent(GuideActivity.this, ReceiveActivity.class);
                    GuideActivity.this.startActivity(intent);
                    GuideActivity.this.finish();
                    return;
                } else {
                    GuideActivity.this.mStep++;
                }
            }
            GuideActivity.this.showStepPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903041);
        this.mStep = 0;
        this.mSpanText = new SpannableString(getString(2131427441));
        // The span covers the whole text, so a tap anywhere on page 1's summary opens a share
        // chooser.
        this.mSpanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", String.format(GuideActivity.this.getString(2131427446), new Object[]{"http://appstore.example/detail/10593"}));
                try {
                    // When no activity can handle the share, the tap does nothing.
                    GuideActivity.this.startActivity(Intent.createChooser(sendIntent, GuideActivity.this.getString(2131427344)));
                } catch (ActivityNotFoundException e) {
                }
            }
        }, 0, this.mSpanText.length(), 17);
        // Views must be bound before showStepPage uses them.
        initView();
        showStepPage();
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(2131427436);
    }

    private void initView() {
        this.mStepTitle = (TextView) findViewById(2131361805);
        this.mStepImage = (ImageView) findViewById(2131361807);
        this.mStepSummary = (TextView) findViewById(2131361808);
        this.mStepNextBtn = (Button) findViewById(2131361810);
        this.mStepNextBtn.setOnClickListener(this.mClickListener);
        this.mStepPreBtn = (Button) findViewById(2131361809);
        this.mStepPreBtn.setOnClickListener(this.mClickListener);
    }

    private void showStepPage() {
        switch (this.mStep) {
            case 0:
                this.mStepPreBtn.setVisibility(8);
                this.mStepSummary.setText(2131427440);
                this.mStepSummary.setVisibility(0);
                // Undoes page 1's link handling when going back, so the plain summary does not
                // react to taps.
                this.mStepSummary.setFocusable(false);
                this.mStepSummary.setMovementMethod(null);
                break;
            case 1:
                this.mStepPreBtn.setVisibility(0);
                this.mStepSummary.setText(this.mSpanText);
                this.mStepSummary.setVisibility(0);
                this.mStepSummary.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case 2:
                this.mStepSummary.setVisibility(8);
                this.mStepPreBtn.setVisibility(8);
                // This text is never reset, because page 2 can only be left forward.
                this.mStepNextBtn.setText(2131427444);
                break;
            default:
                break;
        }
        this.mStepTitle.setText(this.STEP_TITLE_RES_ID[this.mStep]);
        this.mStepImage.setImageResource(this.STEP_IMAGE_RES_ID[this.mStep]);
    }
}
