/*
 * Draws one filled circle as a View, using the same measuring rules: each side is capped at 100
 * pixels unless the parent fixes it exactly, and padding is subtracted before the size is kept in
 * mWidth and mHeight. onDraw picks a radius as a plain fraction of mWidth from the density and the
 * tablet flag. It then paints at a fixed point, which is shifted on screens that are not tablets.
 */
package com.renbevia.smartplus.presentation.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renbevia.smartplus.R;

public class CircleI extends View {

    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_WIDTH = 100;
    private Paint paint;
    private int mHeight;
    private int mWidth;
    public CircleI(Context context) {
        super(context);
        init();
    }

    public CircleI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The stroke settings set here have no effect, because onDraw switches the paint to fill; only
     * the colour is used.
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
            // An AT_MOST offer of 300 becomes 100, an offer of 60 stays 60, and UNSPECIFIED always
            // takes 100.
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

        // mWidth keeps the size left after padding: 100 minus 20 pixels of padding is 80, and the
        // radius scales from that value.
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
        
        // On screens that are not tablets, the centre moves from the default to x = 100 + 120 =
        // 220 and y = 100 + 170 = 270.
        int offset = 120;
        // The factors have no extra scaling. Density 2 gives half of mWidth, which is 50 for width
        // 100, and density 3 gives 0.6. Outside that range a tablet gets 0.65 and any other screen
        // gets 0.6.
        if (density > 1.5 && density <=2){
            ballR = mWidth *0.5f;
        } else if (density>2 && density <=3){
            ballR = mWidth *0.6f;
        } else if (getResources().getBoolean(R.bool.isTablet)){
            ballR = mWidth *0.65f;
        } else {
            ballR = mWidth *0.6f;
        }
        paint.setStyle(Paint.Style.FILL);
        if (getResources().getBoolean(R.bool.isTablet)){
            canvas.drawCircle(DEFAULT_WIDTH, DEFAULT_HEIGHT, ballR, paint);
        } else {
            canvas.drawCircle(DEFAULT_WIDTH + offset, DEFAULT_HEIGHT + 170, ballR, paint);
        }
    }

}
