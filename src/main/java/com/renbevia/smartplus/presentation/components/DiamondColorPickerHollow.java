/*
 * Paints a wide diamond outline with a colour sweep, then a smaller diamond ring whose sweep
 * colours wash out to white toward the centre. onMeasure records the parent's raw sizes in mWidth
 * and mHeight before clamping the measured size. onDraw centres the diamond on those sizes, with a
 * side equal to mWidth. Paints and the outer shader are created once in init, and each draw
 * repositions the shaders with fresh matrices. drawDiamond must create mShaderInner before it
 * calls getPath, because getPath sets that shader's matrix.
 */
package com.renbevia.smartplus.presentation.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class DiamondColorPickerHollow extends View {
    private Paint mPaintOuter;
    private Paint mPaintInner;
    private Shader mShaderOuter;
    private Shader mShaderInner;
    /**
     * The sweep gradients are turned by this many degrees about the diamond centre.
     */
    private float sweepGradientAngle = 90;
    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_WIDTH = 100;
    private int mWidth;
    private int mHeight;

    /**
     * Colours for the outer sweep and for the inner radial gradients. Blue opens and closes the
     * list, so the sweep has no seam where 360° meets 0°.
     */
    private int[] colors;

    public DiamondColorPickerHollow(Context context) {
        super(context);
        init();
    }

    public DiamondColorPickerHollow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiamondColorPickerHollow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DiamondColorPickerHollow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintOuter.setStyle(Paint.Style.STROKE);

        mPaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintInner.setStyle(Paint.Style.STROKE);

        colors = new int[]{Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED, Color.BLUE,};
        // The gradient is centred at the origin, and drawDiamond moves it to the view centre
        // through its local matrix.
        mShaderOuter = new SweepGradient(0, 0, colors, null);
        mPaintOuter.setShader(mShaderOuter);
        // mShaderInner is still unset here, so the inner paint has no shader until drawDiamond
        // creates one.
        mPaintInner.setShader(mShaderInner);

        // The corner radius is half the stroke width for the inner paint (37.5) and 1.5 times the
        // stroke width for the outer paint (142.5).
        mPaintInner.setStrokeWidth(75);
        mPaintInner.setStrokeJoin(Paint.Join.ROUND); // set the join to round you want
        mPaintInner.setPathEffect(new CornerPathEffect(75 * 0.5f)); // set the path effect when they join.
        mPaintInner.setStrokeCap(Paint.Cap.ROUND); // set the paint cap to round too

        mPaintOuter.setStrokeWidth(95);
        mPaintOuter.setStrokeJoin(Paint.Join.ROUND); // set the join to round you want
        mPaintOuter.setPathEffect(new CornerPathEffect(95 * 1.5f)); // set the path effect when they join.
        mPaintOuter.setStrokeCap(Paint.Cap.ROUND); // set the paint cap to round too


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // The raw spec sizes are kept before clamping, so drawing uses the size the parent offered
        // even when the measured size is cut to 100. Under UNSPECIFIED the spec size can be 0,
        // which draws a diamond of side 0.
        mWidth = widthSpecSize;
        mHeight = heightSpecSize;

        if (widthSpecMode == MeasureSpec.EXACTLY) { //确切大小
        } else if (widthSpecMode == MeasureSpec.AT_MOST) { //大小不定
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

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        drawDiamond(canvas, mWidth / 2, mHeight / 2, mWidth);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    

    public void drawDiamond(Canvas canvas, int centerX, int centerY, int sideLength) {
        int halfSideLength = sideLength / 2;
        Matrix matrix = new Matrix();
        // Rotation comes before translation, so the gradient turns about its own origin and is
        // then moved to the centre. In the reverse order it would swing around the canvas origin.
        matrix.postRotate(sweepGradientAngle);
        matrix.postTranslate(centerX, centerY);
        mShaderOuter.setLocalMatrix(matrix);
        Path path = new Path();
        path.moveTo(centerX, centerY + halfSideLength);
        path.lineTo(centerX - halfSideLength, centerY);
        path.lineTo(centerX, centerY - halfSideLength);
        path.lineTo(centerX + halfSideLength, centerY);
        path.lineTo(centerX, centerY + halfSideLength);
        path.close();



        canvas.drawPath(path, mPaintOuter);


        // 设置中心点和内外圆的半径
        int outerRadius = 250; // Outer radius
        int innerRadius = 0; // Inner radius, added to the outer radius for the bounds
        Path donutPath;
        // 计算出边界
        RectF boundingRect = new RectF(centerX - outerRadius - innerRadius, centerY - outerRadius - innerRadius, centerX + outerRadius + innerRadius, centerY + outerRadius + innerRadius);

        donutPath = new Path();

        // Each pass replaces mShaderInner and the inner paint's shader, so after the loop both
        // hold the gradient ending in the last colour. With outerRadius 250 the gradient is clear
        // out to 200 pixels, white from 202.5 to 227.5, and reaches that colour at 250.
        for (int i = 0; i < colors.length; i++) {
            mShaderInner = new RadialGradient(boundingRect.centerX(), boundingRect.centerY(),
                    0.5F * boundingRect.width(),
                    new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, colors[i]},
                    new float[]{0.80F, 0.81F, 0.91F, 1F},
                    Shader.TileMode.CLAMP);

            mPaintInner.setShader(mShaderInner);
        }


        Paint donutRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        donutRingPaint.setStyle(Paint.Style.STROKE);
        donutRingPaint.setStrokeWidth(60);
        donutRingPaint.setColor(Color.WHITE);
        donutRingPaint.setStrokeJoin(Paint.Join.ROUND); //类似于画笔的StrokeJoin
        donutRingPaint.setPathEffect(new CornerPathEffect(68f));//类似于画笔的StrokeJoin
        donutRingPaint.setStrokeCap(Paint.Cap.ROUND);
        donutRingPaint.setAntiAlias(true);

        // The inner diamond's side is 0.85 of the outer side. For side 400 its vertices sit 170
        // pixels from the centre, so its bounds are a 340-pixel square.
        Path diamondPath = getPath(centerX, centerY, ((float) sideLength * 0.85f)); // Adjust as needed


        RectF boundsRectF = new RectF();
        //此处得到的就是钻石的边界矩形
        diamondPath.computeBounds(boundsRectF, true);

        //创建一个从内浮向外浮的⚪
        int[] innerColors = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,Color.WHITE,Color.TRANSPARENT, Color.TRANSPARENT,Color.TRANSPARENT};
        // Eight colours with no positions are spaced evenly, so the gradient is solid white out to
        // 4/7 of the radius and clear from 5/7 onward. The radius is 0.6 × the bounds width, which
        // is 204 for a 340-wide diamond.
        RadialGradient innerGradient = new RadialGradient(boundsRectF.centerX(), boundsRectF.centerY(), 0.6f * boundsRectF.width(),
                innerColors, null, Shader.TileMode.CLAMP);

        // ADD sums the sweep and the white gradient channel by channel, so the middle saturates to
        // white while the edges keep the sweep colours.
        donutRingPaint.setShader(new ComposeShader(mShaderOuter, innerGradient, new PorterDuffXfermode(PorterDuff.Mode.ADD)));

        Path combinedPath = new Path();
        combinedPath.addPath(diamondPath);
        combinedPath.addPath(path);


        //设置显示区域
        // Intersects with the clip the parent gave: replacing it is refused from Android 9 on.
        canvas.clipRect(boundsRectF);

        // Both paths are stroked in one call, but only inside the inner diamond's bounding box.
        // For side 400 the outer vertices lie 200 pixels out against a 170-pixel box, so they are
        // cut off in this pass.
        canvas.drawPath(combinedPath, donutRingPaint);

        canvas.save();
        canvas.restore();
    }

    // Builds a diamond path around the given centre and aligns the inner shader with it
    private Path getPath(int centerX, int centerY, float sideLength) {
        float halfSideLength = sideLength / 2;
        Matrix matrix = new Matrix();
        matrix.postRotate(sweepGradientAngle);
        matrix.postTranslate(centerX, centerY);
        mShaderInner.setLocalMatrix(matrix);
        Path path = new Path();
        path.moveTo(centerX, centerY + halfSideLength);
        path.lineTo(centerX - halfSideLength, centerY);
        path.lineTo(centerX, centerY - halfSideLength);
        path.lineTo(centerX + halfSideLength, centerY);
        path.lineTo(centerX, centerY + halfSideLength);
        path.close();
        return path;
    }

    /**
     * Splits the RGB distance between two colours into four equal integer steps and returns five
     * opaque colours, so any alpha in the inputs is dropped. Integer division discards remainders:
     * red from 0 to 255 steps by 63 and ends at 252, not 255.
     */
    private int[] getGradientColors(int startColor, int endColor) {
        int redStart = Color.red(startColor);
        int greenStart = Color.green(startColor);
        int blueStart = Color.blue(startColor);

        int redEnd = Color.red(endColor);
        int greenEnd = Color.green(endColor);
        int blueEnd = Color.blue(endColor);

        int redStep = (redEnd - redStart) / 4;
        int greenStep = (greenEnd - greenStart) / 4;
        int blueStep = (blueEnd - blueStart) / 4;

        return new int[]{Color.rgb(redStart, greenStart, blueStart),
                Color.rgb(redStart + redStep, greenStart + greenStep, blueStart + blueStep),
                Color.rgb(redStart + redStep * 2, greenStart + greenStep * 2, blueStart + blueStep * 2),
                Color.rgb(redStart + redStep * 3, greenStart + greenStep * 3, blueStart + blueStep * 3),
                Color.rgb(redStart + redStep * 4, greenStart + greenStep * 4, blueStart + blueStep * 4)};
    }

}
