/*
 * Rotates a view through one full swing per animation cycle: from the middle angle to the left
 * angle, across to the right angle, and back to the middle. The pivot is given as type/value pairs
 * and turned into pixels in initialize, so initialize must run before applyTransformation.
 */
package com.example.myapplication;

import android.view.animation.Animation;
import android.view.animation.Transformation;

//摆动动画：中间 -> 左 -> 右 -> 中间
public class SwingAnimation extends Animation {

    private final float mMiddleDegrees;
    private final float mLeftDegrees;
    private final float mRightDegrees;
    private final int mPivotXType;
    private final float mPivotXValue;
    private final int mPivotYType;
    private final float mPivotYValue;
    private float mPivotX;
    private float mPivotY;

    public SwingAnimation(float middleDegrees, float leftDegrees, float rightDegrees,
                          int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        mMiddleDegrees = middleDegrees;
        mLeftDegrees = leftDegrees;
        mRightDegrees = rightDegrees;
        mPivotXType = pivotXType;
        mPivotXValue = pivotXValue;
        mPivotYType = pivotYType;
        mPivotYValue = pivotYValue;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize returns an ABSOLUTE value unchanged and turns a relative value into a
        // fraction of the view or parent size.
        mPivotX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
        mPivotY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
    }

    //一个周期：前1/4到左边，中间1/2到右边，最后1/4回到中间，角速度不变
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees;
        if (interpolatedTime < 0.25f) {
            degrees = mMiddleDegrees + (mLeftDegrees - mMiddleDegrees) * interpolatedTime * 4;
        } else if (interpolatedTime < 0.75f) {
            // Half the cycle covers left to right, hence the factor 2; with middle -50, left 10
            // and right -110 at time 0.5 this gives 10 + (-120)(0.25)(2) = -50.
            degrees = mLeftDegrees + (mRightDegrees - mLeftDegrees) * (interpolatedTime - 0.25f) * 2;
        } else {
            degrees = mRightDegrees + (mMiddleDegrees - mRightDegrees) * (interpolatedTime - 0.75f) * 4;
        }
        float scale = getScaleFactor();
        t.getMatrix().setRotate(degrees, mPivotX * scale, mPivotY * scale);
    }
}
