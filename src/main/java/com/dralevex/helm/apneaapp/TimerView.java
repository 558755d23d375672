/*
 * Draws a circular progress dial: a light gray disc, a main-color wedge over a smaller darker
 * wedge, both swept clockwise from the bottom, and a white disc over the center, which together
 * leave two colored bands. update turns a fraction into the sweep angle and redraws on change.
 * setChangeColor flags a switch between the yellow and blue palettes that the next update applies,
 * and resetColors returns to yellow. onSizeChanged computes the radii and bounds that onDraw uses.
 */
package com.dralevex.helm.apneaapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A view that is used to visualize timer progress.
 *
 */
public class TimerView extends View {

    Paint paint;
    private boolean changeColor;

    int width;
    int height;

    int centerX, centerY, radius, timmerRadius, innerRadius;
    RectF oval, innerOval;

    //Gray circle
    int grayRadius;
    // Blue arc
    int blueRadius;
    RectF blueRect;
    // Dark blue arc
    int darkBlueRadius;
    RectF darkBlueRect;
    // The center white circle
    int whiteRadius;
    // The current angle of the arc
    float angle;

    int mainColor;
    int darkColor;

    public TimerView(Context context) {
        super(context);

        init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        angle = 0;

        // Colors start in the yellow palette, the same one resetColors restores.
        mainColor = getResources().getColor(R.color.mainYellow);
        darkColor = getResources().getColor(R.color.darkYellow);

        changeColor = false;
    }

    public void resetColors() {
        mainColor = getResources().getColor(R.color.mainYellow);
        darkColor = getResources().getColor(R.color.darkYellow);
    }

    /**
     * Updates the view
     * and redraws it if there is any progress (which means angle has changed)
     * @param persent
     */
    public void update(float persent) {
        // Example: 0.25 gives 90 degrees, a quarter of the dial.
        float newAngle = 360 * persent;

        // invalidate is requested only when the angle changes, so repeated equal values cause no
        // redraw.
        if(newAngle != angle) {
            angle = newAngle;
            invalidate();
        }

        if(changeColor) {
            // The palette toggles by checking the current main color: blue becomes yellow and
            // anything else becomes blue. Resetting angle to 0 makes the next update with any
            // nonzero fraction count as a change and redraw in the new colors.
            if(mainColor == getResources().getColor(R.color.mainBlue)) {
                mainColor = getResources().getColor(R.color.mainYellow);
                darkColor = getResources().getColor(R.color.darkYellow);
            } else {
                mainColor = getResources().getColor(R.color.mainBlue);
                darkColor = getResources().getColor(R.color.darkBlue);
            }
            changeColor = false;
            angle = 0;
        }
    }

    public void setChangeColor() {
        changeColor = true;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Save new width and height values
        Log.i("\nTimerView: ", "w: " + w + " h:" + h);
        width = w;
        height = h;
        getMeasuredHeight();

        // Calculate the centers and radii
        centerX = width/2;
        centerY = height/2;

        radius = width/2;

        innerRadius = radius - 50;
        timmerRadius = radius - 5;
        oval = new RectF(0, centerY-radius, width, (centerY + radius));
        innerOval = new RectF(centerX - innerRadius, centerY - innerRadius,
                centerX + innerRadius, centerY + innerRadius);

        // Radii are fractions of the shorter side. Landscape with height 800: 400 times 0.91,
        // 0.89, 0.72 and 0.69 gives 364, 356, 288 and 276. Otherwise, width 1000 gives 300, 283,
        // 233 and 216.
        if(width > height) {
            grayRadius = (int)((height/2)*0.91);
            blueRadius = (int)((height/2)*0.89);
            darkBlueRadius = (int)((height/2)*0.72);
            whiteRadius = (int)((height/2)*0.69);
        } else {
            grayRadius = (int)(width/3.333f);
            blueRadius = (int)(width/3.529f);
            darkBlueRadius = (int)(width/4.285f);
            whiteRadius = (int)(width/4.615f);
        }

        blueRect = new RectF(centerX - blueRadius, centerY - blueRadius,
                centerX + blueRadius, centerY + blueRadius);

        darkBlueRect = new RectF(centerX - darkBlueRadius, centerY - darkBlueRadius,
                centerX + darkBlueRadius, centerY + darkBlueRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
            // Draw gray circle
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(centerX, centerY, grayRadius, paint);
            // Draw blue arc
            paint.setColor(mainColor);
            // With useCenter true each arc is a filled wedge starting at 90 degrees, the bottom;
            // the darker wedge and then the white disc drawn on top leave a main-color band
            // between blueRadius and darkBlueRadius and a dark band down to whiteRadius.
            canvas.drawArc(blueRect, 90, angle, true, paint);
            // Draw dark blue arc
            paint.setColor(darkColor);
            canvas.drawArc(darkBlueRect, 90, angle, true, paint);
            // Draw white circle
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, whiteRadius, paint);
    }

}
