/*
 * Draws text with an outline: when the stroke width is non-zero, onDraw first runs TextView's
 * drawing with the paint in STROKE style and the stroke color, then restores the fill color and
 * lets TextView draw again on top. Colors, width and font path start from the StrokeFontInfo that
 * StrokeFontUtil returns. Layout or text-appearance attributes then override them, and the font is
 * applied through StrokeFontUtil.
 */
package com.tencent.pandora.srp.ui.component.fontview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tencent.pandora.srp.R;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

/**
 * 描边的字体 textview<br>
 */
public class StrokedFontTextView extends TextView{
	private int defaultStrokeColor = 0xFF000000; // 默认黑色
	private float defaultStrokeWidth = 0.0f; // 默认为0
	private int defaultTextColor = 0xFFFFFFFF; // 默认白色
	private String mFontPath;

	/**
	 * Cached from getPaint() on the first stroked draw; the reflection setters use it without a
	 * null check, which holds because only onDraw calls them, after this cache step.
	 */
	private TextPaint mTextPaint;
	private int mStrokeColor;
	private float mStrokeWidth;
	private int mTextColor;

	public StrokedFontTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public StrokedFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public StrokedFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Order matters: the info defaults must be loaded before the attributes are read, because they
	 * are the fallbacks passed to getColor and getDimension, and the font is set last so a layout
	 * fontPath wins.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		initTypeArrayByStrokeFontInfo(context);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PSRStrokedFontTextView,defStyle, 0);
		initTypeArrayByAtrributes(a);
		// 设置字体
		StrokeFontUtil.setFont(this, mFontPath);
	}
	/**
	 * 用默认文件，初始值
	 * @param context
	 */
	private void initTypeArrayByStrokeFontInfo(Context context){
		// 用默认文件，初始值
		StrokeFontInfo strokeFontInfo = StrokeFontUtil.getInfo(context);
		if(strokeFontInfo != null){
			defaultStrokeColor = strokeFontInfo.getStrokeColor();
			defaultStrokeWidth = strokeFontInfo.getStrokeWidth();
			defaultTextColor = strokeFontInfo.getStrokeTextColor();
			mFontPath = strokeFontInfo.getFontPath();
		}
	}
	/**
	 * 用布局文件，优先
	 * @param a
	 */
	private void initTypeArrayByAtrributes(TypedArray a){
		// 用布局文件，优先
		mStrokeColor = a.getColor(R.styleable.PSRStrokedFontTextView_strokeColor, defaultStrokeColor);
		// getDimension converts the layout value to pixels, e.g. 2dp at a density of 3 gives 6.0;
		// a width of 0 turns stroking off in setTextColor, setTextAppearance and onDraw.
		mStrokeWidth = a.getDimension(R.styleable.PSRStrokedFontTextView_strokeWidth, defaultStrokeWidth);
		mTextColor = a.getColor(R.styleable.PSRStrokedFontTextView_strokeTextColor, defaultTextColor);

		String fontPath_t = a.getString(R.styleable.PSRStrokedFontTextView_fontPath);
		if (!TextUtils.isEmpty(fontPath_t)) {
			mFontPath = fontPath_t;
		}
		a.recycle();
	}
	/**
	 * 设置文字颜色，描边宽度不为0时起效
	 */
	@Override
	public void setTextColor(int color) {
		// While stroking, the color is only stored for the fill pass in onDraw and TextView's own
		// color is left alone. Before init runs, mStrokeWidth is still 0, so earlier calls go
		// straight to TextView.
		if( mStrokeWidth != 0){
			mTextColor = color;
			invalidate();
		}else{
			super.setTextColor(color);
		}
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		if(mStrokeWidth != 0){
			TypedArray a = context.obtainStyledAttributes(resid, R.styleable.PSRStrokedFontTextView);
			initTypeArrayByAtrributes(a);
			invalidate();
			StrokeFontUtil.setFont(this, mFontPath);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStrokeWidth != 0) {
			if (null == mTextPaint) {
				mTextPaint = this.getPaint();
			}
			final CharSequence txt = super.getText();
			if (!TextUtils.isEmpty(txt)) {
				int curTextColor = getCurrentTextColor();
				setTextColorUserReflection(mStrokeColor);
				mTextPaint.setStrokeWidth(mStrokeWidth);
				mTextPaint.setStyle(Paint.Style.STROKE);
				super.onDraw(canvas);
				// -1 is the int value of opaque white, 0xFFFFFFFF, which is also defaultTextColor;
				// such a value is replaced by the color saved before the stroke pass and stays
				// replaced, since the field itself is overwritten.
				if(mTextColor == -1){
					mTextColor = curTextColor;
				}
				setTextColorUserReflection(mTextColor);
				mTextPaint.setStrokeWidth(0);
				mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (!TextUtils.isEmpty(super.getHint())) {
				int curHintTextColor = getCurrentHintTextColor();
				setHintTextColorUserReflection(mStrokeColor);
				mTextPaint.setStrokeWidth(mStrokeWidth);
				mTextPaint.setStyle(Paint.Style.STROKE);
				super.onDraw(canvas);
				setHintTextColorUserReflection(curHintTextColor);
				mTextPaint.setStrokeWidth(0);
				mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
		}
		// Runs in every case: it is the only draw when stroking is off, and the fill pass drawn
		// over the outline when it is on.
		super.onDraw(canvas);
	}
	/**
	 * 通过反射设置 mCurTextColor
	 * @param color
	 */
	private void setTextColorUserReflection(int color){
		try {
			// TextView draws with its private current color, not only the paint's color, so that
			// field is set too; if reflection fails the error is logged and only the paint color
			// changes.
			Field tc = TextView.class.getDeclaredField("mCurTextColor");
			tc.setAccessible(true);
			tc.set(this, color);
			tc.setAccessible(false);
		} catch (NoSuchFieldException e) {
			LogUtil.e("ContentValues", "NoSuchFieldException:"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.e("ContentValues", "IllegalArgumentException:"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.e("ContentValues", "IllegalAccessException:"+e.toString());
		}
		mTextPaint.setColor(color);
	}
	/**
	 * 通过反射设置 mCurHintTextColor
	 * @param color
	 */
	private void setHintTextColorUserReflection(int color){
		try {
			Field tc = TextView.class.getDeclaredField("mCurHintTextColor");
			tc.setAccessible(true);
			tc.set(this, color);
			tc.setAccessible(false);
		} catch (NoSuchFieldException e) {
			LogUtil.e("ContentValues", "NoSuchFieldException:"+e.toString());
		} catch (IllegalArgumentException e) {
			LogUtil.e("ContentValues", "IllegalArgumentException:"+e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.e("ContentValues", "IllegalAccessException:"+e.toString());
		}
		mTextPaint.setColor(color);
	}
}
