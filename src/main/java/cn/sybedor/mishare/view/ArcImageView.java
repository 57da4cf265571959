package cn.sybedor.mishare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miui.transfer.R;

/**
 * A round image: the picture is cut to a circle over a fill, ringed by a stroke and a shadow.
 */
public class ArcImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();
	private int mStrokeWidth;
	private int mStrokeColor;
	private int mFillColor;
	private int mShadowWidth;
	private int mShadowColor;
	private int mImagePadding;

	public ArcImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcImageView);
		mStrokeWidth = a.getDimensionPixelSize(R.styleable.ArcImageView_strokeWidth, 0);
		mStrokeColor = a.getColor(R.styleable.ArcImageView_strokeColor, 0xFFFFFFFF);
		mFillColor = a.getColor(R.styleable.ArcImageView_fillColor, 0);
		mShadowWidth = a.getDimensionPixelSize(R.styleable.ArcImageView_shadowWidth, 0);
		mShadowColor = a.getColor(R.styleable.ArcImageView_shadowColor, 0x40000000);
		mImagePadding = a.getDimensionPixelSize(R.styleable.ArcImageView_imagePadding, 0);
		a.recycle();
	}

	public void setStrokeWidth(int px) {
		mStrokeWidth = px;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float outer = Math.min(cx, cy);
		float inner = outer - mShadowWidth - mStrokeWidth;
		mPaint.setStyle(Paint.Style.FILL);
		if (mShadowWidth > 0) {
			mPaint.setColor(mShadowColor);
			canvas.drawCircle(cx, cy, outer, mPaint);
		}
		if (mStrokeWidth > 0) {
			mPaint.setColor(mStrokeColor);
			canvas.drawCircle(cx, cy, outer - mShadowWidth, mPaint);
		}
		if (mFillColor != 0) {
			mPaint.setColor(mFillColor);
			canvas.drawCircle(cx, cy, inner, mPaint);
		}
		mClip.reset();
		mClip.addCircle(cx, cy, inner - mImagePadding, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
