package com.renbevia.smartplus.presentation.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.SumPathEffect;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.renbevia.smartplus.R;

/**
 * DiamondLoader.
 *
 * A diamond-shaped loading indicator drawn on a Canvas.
 *
 * The loader can show a {@link NetworkIndicatorState} as the color of an inner area. The enum offers 4 predefined states.
 *
 * The loader uses a rotating {@link SweepGradient} of rainbow colors on the diamond path.
 */
public class DiamondLoader extends View {

    private static final String KEY_SUPER_STATE = "super_state";
    private static final String KEY_DRAW_SHADOW = "draw_shadow";
    private static final String KEY_DRAW_SHARP_CORNERS = "draw_sharp_corners";
    private static final String KEY_DRAW_INNER_INDICATOR = "draw_inner_indicator";
    private static final String KEY_IS_ANIMATING = "is_animating";

    private int mWidth;
    private int mHeight;
    private float mStrokeWidth;
    private float mCornerRadius;
    private float mInitialGradientAngle = 150;
    private Shader mShader;
    private Path mOuterPath;
    private Path mInnerPath;
    private Paint mOuterPathPaint;
    private Paint mInnerPaint;
    private Paint mOuterShadowPaint;
    private Paint mInnerShadowPaint;
    private RotationDirection mRotationDirection;
    private Handler mAnimationHandler;

    // user preferences
    private NetworkIndicatorState mNetworkIndicatorState;
    private boolean mAnimateView = false;
    private boolean mDrawInnerIndicator = false;
    private boolean mDrawShadow = false;
    private boolean mDrawSharpCorners = false;
    private boolean isAnimationRunning;
    private float mAnimationStepSize = 5;

    // default attributes
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;

    public DiamondLoader(Context context) {
        super(context);
        init(context, null);
    }

    public DiamondLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DiamondLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DiamondLoader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        if(attrs != null) {
            // Missing attributes fall back to 0 for dimensions and false for flags. The array is
            // recycled even if a read throws.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiamondLoader, 0, 0);
            try {
                mStrokeWidth = typedArray.getDimension(R.styleable.DiamondLoader_strokeWidth, 0.0f);
                mCornerRadius = typedArray.getDimension(R.styleable.DiamondLoader_cornerRadius, 0.0f);
                mAnimateView = typedArray.getBoolean(R.styleable.DiamondLoader_animate, false);
                mDrawInnerIndicator = typedArray.getBoolean(R.styleable.DiamondLoader_drawInnerIndicator, false);
                mDrawSharpCorners = typedArray.getBoolean(R.styleable.DiamondLoader_drawSharpCorners, false);
                mDrawShadow = typedArray.getBoolean(R.styleable.DiamondLoader_drawShadow, false);
            } finally {
                typedArray.recycle();
            }
        }

        // init defaults
        mRotationDirection = RotationDirection.CLOCKWISE;

        // init defaults: assume no proxy exists
        mNetworkIndicatorState = NetworkIndicatorState.NO_PROXY_EXISTS;

        // init shaders & paint objects
        int[] gradientArray = new int[]{
                Color.RED,
                Color.MAGENTA,
                Color.BLUE,
                Color.CYAN,
                Color.GREEN,
                Color.YELLOW,
                Color.RED};
        mShader = new SweepGradient(0, 0, gradientArray, null);

        float displayMetricsScaledStrokeWidth = calculateStrokeWidth();
        mOuterPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOuterPathPaint.setStyle(Paint.Style.STROKE);
        mOuterPathPaint.setShader(mShader);
        mOuterPathPaint.setStrokeWidth(displayMetricsScaledStrokeWidth);
        mOuterPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mOuterPathPaint.setStrokeCap(Paint.Cap.ROUND);

        if(mDrawSharpCorners) {
            // Summing two corner effects draws the path twice. With cornerRadius 10 the radii are
            // 11 and 6, and the tighter 6 keeps the tip pointed.
            CornerPathEffect cornerEffect = new CornerPathEffect(mCornerRadius*1.1f);
            CornerPathEffect cornerMoreEffect = new CornerPathEffect(mCornerRadius*0.6f);
            SumPathEffect sharpCornerEffect = new SumPathEffect(cornerEffect, cornerMoreEffect);
            mOuterPathPaint.setPathEffect(sharpCornerEffect);
        } else {
            CornerPathEffect cornerEffect = new CornerPathEffect(mCornerRadius);
            mOuterPathPaint.setPathEffect(cornerEffect);
        }

        if(mDrawInnerIndicator) {
            // init inner region paint
            mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mInnerPaint.setStyle(Paint.Style.FILL);
            mInnerPaint.setColor(mNetworkIndicatorState.color);
        }

        // init shadows
        if(mDrawShadow) {
            initOuterShadow();
            initInnerShadow();
        }

        // init view animation
        mAnimationHandler = new Handler(Looper.getMainLooper());
        // The Handler must exist before this call, or startAnimation() would return early.
        if(mAnimateView) {
            startAnimation();
        }
    }

    /**
     * Initializes the paint for the shadow around the outer shape drawn as the loader.
     */
    private void initOuterShadow() {
        float shadowRadius = 12f;
        float dx = 0f;
        float dy = 7f;
        int shadowColor = Color.BLACK;

        // OUTER blurs only outside the stroke edge. The shadow layer shifts the result 7 px down.
        BlurMaskFilter shadowFilter = new BlurMaskFilter(12f, BlurMaskFilter.Blur.OUTER);

        mOuterShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOuterShadowPaint.setStyle(Paint.Style.STROKE);
        mOuterShadowPaint.setStrokeWidth(calculateStrokeWidth());
        mOuterShadowPaint.setStrokeJoin(Paint.Join.ROUND);

        if(mDrawSharpCorners) {
            CornerPathEffect cornerEffect = new CornerPathEffect(mCornerRadius*1.1f);
            CornerPathEffect cornerMoreEffect = new CornerPathEffect(mCornerRadius*0.6f);
            SumPathEffect sharpCornerEffect = new SumPathEffect(cornerEffect, cornerMoreEffect);
            mOuterShadowPaint.setPathEffect(sharpCornerEffect);
        } else {
            CornerPathEffect cornerEffect = new CornerPathEffect(mCornerRadius);
            mOuterShadowPaint.setPathEffect(cornerEffect);
        }

        mOuterShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        mOuterShadowPaint.setMaskFilter(shadowFilter);
        mOuterShadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        mOuterShadowPaint.setColor(shadowColor);
        // The outer shadow is strong (200 of 255), while the inner one is faint (50).
        mOuterShadowPaint.setAlpha(200);
    }

    /**
     * Initializes the paint for the shadow inside the outer path of the view.
     */
    private void initInnerShadow() {
        float shadowRadius = 12f;
        float dx = 0f;
        float dy = 7f;
        int shadowColor = Color.BLACK;

        // INNER keeps the blur inside the stroke, which shades the inner area's border.
        BlurMaskFilter shadowFilter = new BlurMaskFilter(12f, BlurMaskFilter.Blur.INNER);

        mInnerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerShadowPaint.setStyle(Paint.Style.STROKE);
        mInnerShadowPaint.setStrokeWidth(calculateStrokeWidth());
        mInnerShadowPaint.setStrokeJoin(Paint.Join.ROUND);

        if(mDrawSharpCorners) {
            CornerPathEffect cornerEffect = new CornerPathEffect(mCornerRadius*1.1f);
            CornerPathEffect cornerMoreEffect = new CornerPathEffect(mCornerRadius*0.6f);
            SumPathEffect sharpCornerEffect = new SumPathEffect(cornerEffect, cornerMoreEffect);
            mInnerShadowPaint.setPathEffect(sharpCornerEffect);
        } else {
            CornerPathEffect cornerEffect = new CornerPathEffect(mCornerRadius);
            mInnerShadowPaint.setPathEffect(cornerEffect);
        }

        mInnerShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        mInnerShadowPaint.setMaskFilter(shadowFilter);
        mInnerShadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        mInnerShadowPaint.setColor(shadowColor);
        mInnerShadowPaint.setAlpha(50);
    }

    /**
     * The strokeWidth in pixels: getDimension has already converted the attribute for the display
     * metrics, so it is not scaled again.
     *
     * @return the strokeWidth in pixels for the display metrics
     */
    private float calculateStrokeWidth() {
        return mStrokeWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int desiredWidth = DEFAULT_WIDTH;

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredHeight = DEFAULT_HEIGHT;

        int width;
        int height;

        // EXACTLY takes the parent's size, AT_MOST caps the 100 px default at the given limit, and
        // UNSPECIFIED uses the default.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSpecSize);
        } else {
            width = desiredWidth;
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSpecSize);
        } else {
            height = desiredHeight;
        }

        int chartWidth =  width - (getPaddingLeft() + getPaddingRight());
        int chartHeight = height - (getPaddingTop() + getPaddingBottom());

        mWidth = chartWidth;
        mHeight = chartHeight;

        // The view takes the size it was given; mWidth and mHeight hold the drawing area inside the
        // padding.
        setMeasuredDimension(width, height);

        // the paths depend on the measured size, so they are built here, centred inside the padding
        mOuterPath = getPath(getPaddingLeft() + chartWidth/2, getPaddingTop() + chartHeight/2, chartWidth);
        mInnerPath = getPath(getPaddingLeft() + chartWidth/2, getPaddingTop() + chartHeight/2, chartWidth*0.95f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // sweep gradient with a sequence of colors
        Matrix gradientMatrix = getMatrix();
        gradientMatrix.postRotate(mInitialGradientAngle);
        gradientMatrix.postTranslate(getPaddingLeft() + mWidth/2, getPaddingTop() + mHeight/2);

        mShader.setLocalMatrix(gradientMatrix);

        // draw inner indicator if set true
        if(mDrawInnerIndicator) {
            canvas.drawPath(mInnerPath, mInnerPaint);
        }

        // draw shadow on path if enabled
        if(mDrawShadow) {
            canvas.drawPath(mOuterPath, mOuterShadowPaint);
            // The inner shadow is only drawn over a filled inner area.
            if(mDrawInnerIndicator) {
                canvas.drawPath(mOuterPath, mInnerShadowPaint);
            }
        }
        canvas.drawPath(mOuterPath, mOuterPathPaint);

        // view specific properties
        setClipToOutline(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean isDirty() {
        invalidate();
        return super.isDirty();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == View.VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // remove handler and runnable once view is detached from window
        if(mAnimationHandler != null) {
            mAnimationHandler.removeCallbacks(mAnimationRunnable);
        }
        // The handler and runnable stay, so startAnimation() runs the loop again once the view is
        // attached anew.
        isAnimationRunning = false;
    }

    /**
     * Sets the animation speed as the rotation angle added per frame.
     */
    public void setAnimationSpeed(float speed) {
        // Degrees added per 16 ms frame. A negative value turns against the set direction, and 0
        // keeps the loop running without motion.
        mAnimationStepSize = speed;
    }

    /**
     * Sets the rotation direction of the gradient inside the view.
     */
    public void setRotationDirection(RotationDirection direction) {
        mRotationDirection = direction;
    }

    /**
     * Reverses the rotation direction.
     */
    public void reverseRotationDirection() {
        // This reads mRotationDirection, as does the runnable, so setRotationDirection() must
        // never receive null.
        if(mRotationDirection.equals(RotationDirection.CLOCKWISE)) {
            mRotationDirection = RotationDirection.COUNTER_CLOCKWISE;
        } else {
            mRotationDirection = RotationDirection.CLOCKWISE;
        }
    }

    /**
     * Starts view animation using Handler and Runnable.
     */
    public void startAnimation() {
        // This check prevents a second runnable loop, which would double the rotation speed.
        if(isAnimationRunning) return;
        if(mAnimationHandler == null) return;

        mAnimationHandler.post(mAnimationRunnable);
        isAnimationRunning = true;
    }

    /**
     * Stops view animation using Handler and Runnable.
     */
    public void stopAnimation() {
        if(!isAnimationRunning) return;
        if(mAnimationHandler == null) return;

        isAnimationRunning = false;
        mAnimationHandler.removeCallbacksAndMessages(null);
        // the frame the runnable re-posted through the View, which a quick restart would run as a
        // second loop
        removeCallbacks(mAnimationRunnable);
    }

    /**
     * Runnable for handling animations. Rotates the gradient by the step size every 16 ms.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // A run already queued when stopAnimation() clears the flag does nothing and does not
            // re-post, so the loop stops.
            if(isAnimationRunning) {

                if(mRotationDirection.equals(RotationDirection.CLOCKWISE)) {
                    mInitialGradientAngle = mInitialGradientAngle + mAnimationStepSize;
                } else if(mRotationDirection == RotationDirection.COUNTER_CLOCKWISE) {
                    mInitialGradientAngle = mInitialGradientAngle - mAnimationStepSize;
                }

                invalidate();
                // This re-posts through the View, not mAnimationHandler, so stopAnimation() removes
                // the pending frame from both.
                postDelayed(this, 16);
            }
        }
    };

    /**
     * Defines the points to draw the path for a diamond shape.
     *
     * @param x x co-ordinate of the view center
     * @param y y co-ordinate of the view center
     * @param size the diagonal length of the diamond before scaling
     * @return a path having the points drawn and joined, forming a diamond shape
     */
    private Path getPath(int x, int y, float size) {

        // Example: size 100 gives halfDiagnol 42.5, so the diamond spans 85 px and leaves room for
        // the stroke and rounded joins. The inner path, built with 95, gets a half diagonal of
        // 40.375.
        float squareSize = 0.85f; // size should not be exactly maximum. adjust it to 85%
        float halfDiagnol = (squareSize * size)/2;
        Path shape = new Path();

        // bottom: starting point for arc of outline
        shape.moveTo(x, y+halfDiagnol);
        // left
        shape.lineTo(x-halfDiagnol, y);
        // top
        shape.lineTo(x, y-halfDiagnol);
        // right
        shape.lineTo(x+halfDiagnol, y);
        // draw an entire outline
        shape.lineTo(x, y+halfDiagnol);
        shape.close();

        return shape;
    }

    /**
     * Enables an inner shape to show the network indicator.
     *
     * This method also initializes the mInnerPaint variable if needed, which uses mNetworkIndicatorState to set the color of the path.
     *
     * @param drawInnerIndicator indicates whether to draw the inner indicator or not
     */
    public void drawInnerIndicator(boolean drawInnerIndicator) {
        mDrawInnerIndicator = drawInnerIndicator;
        // This creates the paint lazily and keeps an existing one, so turning the indicator off
        // and on again keeps its current color.
        if(drawInnerIndicator && mInnerPaint == null) {
            mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mInnerPaint.setStyle(Paint.Style.FILL);
            mInnerPaint.setColor(mNetworkIndicatorState.color);
        }
        invalidate();
    }

    /**
     * Sets whether the outer diamond path is drawn with sharper corners.
     *
     * @param drawSharpCorners indicates whether to draw the path with sharp corners or not
     */
    public void drawSharpCorners(boolean drawSharpCorners) {
        mDrawSharpCorners = drawSharpCorners;
        mOuterPathPaint.setPathEffect(drawSharpCorners
                ? new SumPathEffect(new CornerPathEffect(mCornerRadius*1.1f), new CornerPathEffect(mCornerRadius*0.6f))
                : new CornerPathEffect(mCornerRadius));
        // the shadow paints take the corner style when they are built
        if(mOuterShadowPaint != null) {
            initOuterShadow();
            initInnerShadow();
        }
        invalidate();
    }

    /**
     * Draws a shadow with both inner and outer indicator.
     *
     * We use two paints to achieve this,
     * mOuterShadowPaint is for drawing the shadow around the outer path of the gradient loader.
     * mInnerShadowPaint is for drawing the shadow around the inner shape of the loader.
     *
     * @param drawShadow indicates whether to draw a shadow or not. true means draw shadow.
     */
    public void drawShadow(boolean drawShadow) {
        mDrawShadow = drawShadow;
        // Both shadow paints are rebuilt together whenever either is missing.
        if(drawShadow && (mOuterShadowPaint == null || mInnerShadowPaint == null)) {
            initOuterShadow();
            initInnerShadow();
        }
        invalidate();
    }

    /**
     * Sets the state of the Network indicator.
     *
     * @param networkState enum with predefined state values
     */
    public void setNetworkIndicatorState(NetworkIndicatorState networkState) {
        // A null state is ignored.
        if(networkState == null) return;

        // The state is stored only while the inner indicator is on. Otherwise the call is dropped,
        // and a later drawInnerIndicator(true) shows the previous color.
        if(mDrawInnerIndicator) {
            mNetworkIndicatorState = networkState;
            mInnerPaint.setColor(mNetworkIndicatorState.color);
            invalidate();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        bundle.putBoolean(KEY_DRAW_SHADOW, mDrawShadow);
        bundle.putBoolean(KEY_DRAW_SHARP_CORNERS, mDrawSharpCorners);
        bundle.putBoolean(KEY_DRAW_INNER_INDICATOR, mDrawInnerIndicator);
        // Only the flags are saved. Stroke, colors, direction and angle come back from attributes
        // and defaults.
        bundle.putBoolean(KEY_IS_ANIMATING, isAnimationRunning);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Through the setters, so the paints a restored flag draws with exist and the
            // animation loop runs.
            drawShadow(bundle.getBoolean(KEY_DRAW_SHADOW));
            drawSharpCorners(bundle.getBoolean(KEY_DRAW_SHARP_CORNERS));
            drawInnerIndicator(bundle.getBoolean(KEY_DRAW_INNER_INDICATOR));
            if (bundle.getBoolean(KEY_IS_ANIMATING)) startAnimation(); else stopAnimation();
            state = bundle.getParcelable(KEY_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    public enum RotationDirection {
        CLOCKWISE, COUNTER_CLOCKWISE
    }
}
