package com.beltaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.beltaria.util.Utils;

/**
 * A TextView that shrinks its text from the default size until it fits the
 * available space.
 */
public class FontFitTextView extends TextView {

	Paint.FontMetricsInt fontMetricsInt;
	private Paint mTestPaint;
	private float mFontSize = 95f;
	float minSize = 12f; // dp
    private float mDefaultTextSize;

    public FontFitTextView(Context context) {
		super(context);
		initialize();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

    private void initialize() {
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
        mDefaultTextSize = getTextSize();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setTextScale(float scale)
    {
        // mFontSize is stored but never used when refitting, so the scale has no effect on the
        // chosen size.
        mFontSize = scale;
        refitTextWithHeight(this.getText().toString(), this.getWidth(), this.getHeight());
    }

    /**
     * The size is lowered in 1px steps, starting from the size read at construction, until the
     * text bounds fit inside the padded height and inside the width minus 30dp. It stops at
     * minSize converted to pixels. Nothing happens when the height is 0 or the text is empty. The
     * size is given by the caller, since a measure pass comes before the view has its size.
     */
    private void refitTextWithHeight(String text, int textViewWidth, int textViewHeight)
    {
        if (textViewHeight>0 && !text.isEmpty())
        {
            // Get the desired height of the text view
            int targetHeight = textViewHeight - this.getPaddingTop() - this.getPaddingBottom();
            int availableWidth = (int) (textViewWidth-this.getPaddingLeft()-this.getPaddingRight()
                    -Math.round(Utils.convertDpToPixel(30, this.getContext())));

            mTestPaint.set(this.getPaint());

            // Start from the default text size and shrink until the text fits
            float maxTextSize = mDefaultTextSize;

            mTestPaint.setTextSize(maxTextSize);


            // This local shadows the field. The field is in dp and is converted to pixels here, so
            // setMinFontSize expects a value in dp.
            float minSize = Utils.convertDpToPixel(this.minSize, this.getContext());
            while(maxTextSize> minSize)
            {
                Rect r = new Rect();
                mTestPaint.getTextBounds(text, 0, text.length(), r);
                // The checks are strict, so text whose bounds exactly equal the available height
                // or width still shrinks. If nothing fits, the loop ends at the first size not
                // above the minimum.
                if (r.height()<targetHeight && r.width()< availableWidth)
                    break;
                maxTextSize = maxTextSize-1f;
                mTestPaint.setTextSize(maxTextSize);
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }

    }

    public void setMinFontSize(float minSize)
    {
        this.minSize = minSize;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = this.getMeasuredHeight();
        refitTextWithHeight(this.getText().toString(), parentWidth, h);
        // The width is forced to the full parent spec size and the height is kept as measured.
        this.setMeasuredDimension(parentWidth, h);



    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        refitTextWithHeight(text.toString(), this.getWidth(), this.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            refitTextWithHeight(this.getText().toString(), w, h);
        }
    }
}
