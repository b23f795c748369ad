/*
 * Draws one filled circle as a View. onMeasure caps each side at 100 pixels unless the parent
 * gives an exact size, removes padding and stores the result in mWidth and mHeight. onDraw reads
 * mWidth to choose a radius from the screen density and the tablet flag, then paints the circle at
 * fixed canvas coordinates. Until a measure pass has run, mWidth is 0, so the radius is 0.
 */
package com.renbevia.smartplus.presentation.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renbevia.smartplus.R;

public class Circle extends View {

    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_WIDTH = 100;
    private Paint paint;
    private int mHeight;
    private int mWidth;
    public Circle(Context context) {
        super(context);
        init();
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Circle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The stroke style and width set here do not show, because onDraw switches the paint to fill
     * before drawing; only the colour carries over.
     */
    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#ff6601"));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);


        if (widthSpecMode == MeasureSpec.EXACTLY) { //确切大小
        } else if (widthSpecMode == MeasureSpec.AT_MOST) { //大小不定
            // AT_MOST caps the size at 100: an offer of 300 becomes 100, while an offer of 60
            // stays 60. UNSPECIFIED always takes 100.
            widthSpecSize = Math.min(DEFAULT_WIDTH, widthSpecSize);
        } else { //未指定
            widthSpecSize = DEFAULT_WIDTH;
        }
        if (heightSpecMode == MeasureSpec.EXACTLY) { //确切大小
        } else if (heightSpecMode == MeasureSpec.AT_MOST) { //大小不定
            heightSpecSize = Math.min(DEFAULT_HEIGHT, heightSpecSize);
        } else { //未指定
            heightSpecSize = DEFAULT_HEIGHT;
        }



        int paddingVertical = getPaddingTop() + getPaddingBottom();
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();

        // Padding comes off the measured size itself, so 100 with 10 pixels of padding on each
        // side measures 80, and the radius is computed from that 80.
        widthSpecSize -= paddingHorizontal;
        heightSpecSize -= paddingVertical;

        mWidth = widthSpecSize;
        mHeight = heightSpecSize;

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;
        float ballR = 0f;
        
        // The radius is a share of mWidth times 1.4. Density 2 gives 0.7 × width, which is 70 for
        // width 100, and density 3 gives 0.672 × width. Outside the 1.5–3 range a tablet gets 0.84
        // and any other screen gets 0.658.
        if (density > 1.5 && density <=2){
            ballR = (float) (mWidth *0.5f*1.4);
        } else if (density>2 && density <=3){
            ballR = (float) (mWidth *0.48f * 1.4);
        } else if (getResources().getBoolean(R.bool.isTablet)){
            ballR = (float) (mWidth *0.6f * 1.4);
        } else {
            ballR = (float) (mWidth *0.47f * 1.4);
        }
        paint.setStyle(Paint.Style.FILL);
        // The centre is fixed in canvas coordinates and does not follow the measured size or the
        // padding.
        if (getResources().getBoolean(R.bool.isTablet)) {
            canvas.drawCircle(DEFAULT_WIDTH, DEFAULT_HEIGHT, ballR, paint);
        } else {
            canvas.drawCircle(DEFAULT_WIDTH, 480, ballR, paint);
        }
    }

}
