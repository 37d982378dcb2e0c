package com.pritavo.function;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class AutoTextView extends TextSwitcher implements  ViewSwitcher.ViewFactory
{
    private Context context;
    private FlipAnimation inAnimation;
    private FlipAnimation outAnimation;
    private FlipAnimation inReverseAnimation;
    private FlipAnimation outReverseAnimation;
    public AutoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initAnimations();
    }
    private FlipAnimation createAnimation(float start, float end,
                                          boolean turnIn, boolean turnUp)
    {
        FlipAnimation flipAnimation = new FlipAnimation(start, end,
                turnIn, turnUp);
        flipAnimation.setDuration(300);
        flipAnimation.setFillAfter(false);
        flipAnimation.setInterpolator(new AccelerateInterpolator());
        return flipAnimation;
    }
    private void initAnimations()
    {
        this.setFactory(this);
        inAnimation = createAnimation(-90, 0, true, true);
        outAnimation = createAnimation(0, 90, false, true);
        inReverseAnimation = createAnimation(90, 0, true, false);
        outReverseAnimation = createAnimation(0, -90, false, false);
        this.setInAnimation(inAnimation);
        this.setOutAnimation(outAnimation);
    }
    public void useReverseAnimations()
    {
        if (this.getInAnimation() != inReverseAnimation)
        {
            this.setInAnimation(inReverseAnimation);
        }
        if (this.getOutAnimation() != outReverseAnimation)
        {
            this.setOutAnimation(outReverseAnimation);
        }
    }
    public View makeView()
    {
        TextView textView = new TextView(this.context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(15);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextColor(Color.BLACK);
        textView.setSingleLine(true);
        return textView;
    }
    class FlipAnimation extends Animation {
        private float pivotX;

        private Camera camera;
        private final float fromDegrees;
        private final float toDegrees;
        private final boolean reverseHalf;
        private float pivotY;
        private final boolean positiveDirection;
        public FlipAnimation(float fromDegrees, float toDegrees,
                             boolean reverseHalf, boolean positiveDirection) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            this.reverseHalf = reverseHalf;
            this.positiveDirection = positiveDirection;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees
                    + ((toDegrees - fromDegrees) * interpolatedTime);
            final float centerX = pivotX;
            final float centerY = pivotY;
            final Camera camera = this.camera;
            final int direction = positiveDirection ? 1 : -1;
            final Matrix matrix = t.getMatrix();
            camera.save();
            if (reverseHalf) {
                camera.translate(0.0f, direction * pivotY
                        * (interpolatedTime - 1.0f), 0.0f);
            } else {
                camera.translate(0.0f, direction * pivotY * interpolatedTime,
                        0.0f);
            }
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            pivotY = AutoTextView.this.getHeight()/2;
            pivotX = AutoTextView.this.getWidth()/2;

        }
    }
}
