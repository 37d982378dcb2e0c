/*
 * Draws a dial that shows a water level as two animated cosine waves clipped to a circle, along
 * with a 24-hour progress ring, up to six 4-hour mission markers and a status text. While the view
 * is attached, a WaveRunnable advances both wave phases and rebuilds their paths every 16 ms.
 * onDraw then paints the waves, covers everything outside the circle with the ring color, and
 * draws the arc, the text and the markers. onMeasure must run before drawing, because it sets the
 * size, scale, center and radii that all geometry uses. Callers supply state through setTime and
 * setMissionTime, and both repaint with postInvalidate.
 */
package com.pritavo.ChangeWaterRemote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.pritavo.mainControllerDosing.R;
import styleable.CircleWaveViewStyleable;

public class CircleWaveViewRemote extends View {



    /**
     * initPaints applies these alphas after setting the colors, so they replace the alpha byte of
     * any styled or assigned front and back color.
     */
    private final int frontAlpha = 80;
    private final int backAlpha = 50;

    private final int colorDefault = 0x77673AB7;
    private final int colorFallback = 0x77673AB7;
    private final int activeColor = 0x663F51B5;
    private final int inactiveColor = 0x66FFFFFF;
    private final int defaultRingColor = 0xFF2196F3;

    private final int defaultTrackColor = 0xFFBDBDBD;
    private final int defaultProgress = 75;

    private Path wavePath = new Path();
    private Path backWavePath = new Path();
    private Paint frontPaint = new Paint();
    private Paint backPaint = new Paint();

    private int frontColor;
    private int backColor;
    private int ringColor;
    private int trackColor;
    /**
     * progress is the percentage of the view height filled with water, and WaveRunnable turns it
     * into waveTop on every frame.
     */
    private int progress,unusedCount = 0;
    private int waveTop;
    /**
     * The x distance between path vertices is pointSpacing times waveStep, so 150 * 0.5 = 75 px.
     */
    private int pointSpacing = 150;                        // 点的间距
    private int waveAmplitude = 10;                        // 波的振幅
    private float waveStep = 0.5f;                        // 点的步长
    /**
     * Integer division gives 150 / 2 = 75, so the vertex loop continues up to 75 px past the right
     * edge.
     */
    private float tailPadding = pointSpacing / 2;        // 尾部距离

    private float frontPhase = 0;                        // 前面的波的位移
    /**
     * Both phases grow by the same phaseStep on each frame, so the back wave always stays 4
     * radians ahead of the front one.
     */
    private float backPhase = frontPhase + 4;            // 后面的波的位移
    private float phaseStep = 0.05f;                    // 波的位移速度
    /**
     * Minutes since midnight, as set by setTime; 23:59 gives 1439.
     */
    private float minuteOfDay = 0;

    /**
     * onDraw reads these indices: 0 to 5 are the four-hour slots, 7 is a duration in seconds, 8 is
     * the active flag, 9 is the state and 10 is the day offset. The default all-zero array shows
     * the no-mission text.
     */
    private int[] missionSlots = new int[20];

    private int dialCenterX = 0;
    private int dialCenterY = 0;

    private WaveRunnable waveRunnable;

    private float innerRadius = 0;

    private float ringRadius = 0;


    private int viewWidth = 0;
    private int viewHeight = 0;
    private float scale = 0;

    private int density5dp;
    public CircleWaveViewRemote(Context context, AttributeSet attrs) {
        // The software layer is set only on this constructor path, so a direct call to the
        // three-argument constructor draws without it.
        this(context, attrs, R.attr.waveViewStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    public CircleWaveViewRemote(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attributes are read by index into CircleWaveViewStyleable.ATTRS: 0 is the front
        // color, 1 the ring, 2 the back, 3 the track and 4 the progress.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, CircleWaveViewStyleable.ATTRS, defStyleAttr, 0);
        density5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        frontColor = a.getColor(0, colorFallback);
        backColor = a.getColor(2, colorFallback);
        ringColor = a.getColor(1, defaultRingColor);
        trackColor = a.getColor(3, defaultTrackColor);
        progress = a.getInt(4, defaultProgress);

        // setProgress caps values above 100, and negative values pass through unchanged.
        setProgress(progress);
        initPaints();
    }

    private void updateWavePaths() {
        wavePath.reset();
        backWavePath.reset();

        // Each rebuild advances both phases, so the scroll speed depends on the 16 ms rebuild rate
        // set in WaveRunnable.
        getWaveOffset();
        // Each path starts and ends at the bottom of the circle (viewHeight / 2 + ringRadius), so
        // filling it paints the whole region below the wave crest.
        wavePath.moveTo(0, viewHeight / 2 + ringRadius);
        float index = 0;
        while (index * pointSpacing <= getRight() + tailPadding) {
            // y = waveTop + 10 * cos(phase + index), and one period covers 2π index units, which
            // is about 942 px.
            wavePath.lineTo(index * pointSpacing, (float) (Math.cos(frontPhase + index) * waveAmplitude) + waveTop);
            index += waveStep;
        }
        wavePath.lineTo(getRight(), (float) (viewHeight / 2 + ringRadius));

        backWavePath.moveTo(0, viewHeight / 2 + ringRadius);
        index = 0;
        while (index * pointSpacing <= getRight() + tailPadding) {
            backWavePath.lineTo(index * pointSpacing, (float) (Math.cos(backPhase + index) * waveAmplitude) + waveTop);
            index += waveStep;
        }
        backWavePath.lineTo(getRight(), (float) (viewHeight / 2 + ringRadius));

    }


    /**
     * setMissionTime calls this again after it changes the colors.
     */
    private void initPaints() {
        frontPaint.setColor(frontColor);
        frontPaint.setAlpha(frontAlpha);
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setAntiAlias(true);

        backPaint.setColor(backColor);
        backPaint.setAlpha(backAlpha);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
    }

    private void getWaveOffset() {
        if (backPhase > Float.MAX_VALUE) {
            backPhase = 0;
        } else {
            backPhase = backPhase + phaseStep;
        }

        if (frontPhase > Float.MAX_VALUE) {
            frontPhase = 0;
        } else {
            frontPhase = frontPhase + phaseStep;
        }
    }

    public void postRedraw() {
        postInvalidate();
    }

    /**
     * For example, 13:30 gives 810 minutes.
     */
    public void setTime(int h, int m) {
        this.minuteOfDay = h * 60 + m;
        postRedraw();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new runnable is created on each attach, and onDetachedFromWindow removes the latest
        // one.
        waveRunnable = new WaveRunnable();
        post(waveRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(waveRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画后面的波
        canvas.drawPath(backWavePath, backPaint);
        // 画前面的波
        canvas.drawPath(wavePath, frontPaint);
        // crop circle
        Paint paintCircle = new Paint();
        paintCircle.setColor(ringColor);
        paintCircle.setAntiAlias(true);
        canvas.save();
        Path path = new Path();
        path.reset();
        // An even-odd fill of the oval plus a full-view rectangle paints only the area outside the
        // oval, which hides the waves outside the dial. With a width of 1080, the oval runs from
        // (180,45) to (900,765), a 720 px circle centered at (540,405).
        path.setFillType(Path.FillType.EVEN_ODD);
        paintCircle.setStyle(Paint.Style.FILL);
        // 画环
        RectF circleRect = new RectF();
        circleRect.set((viewWidth - innerRadius) / 2, (viewHeight - innerRadius) / 2, viewWidth / 2 + ringRadius, viewHeight / 2 + ringRadius);
        path.addOval(circleRect, Path.Direction.CCW);
        circleRect.set(0, 0, viewWidth, viewHeight);
        path.addRoundRect(circleRect, 0, 0, Path.Direction.CW);


        canvas.drawPath(path, paintCircle);
        canvas.restore();


        // ring

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setTypeface(Typeface.SANS_SERIF);


        RectF rect = new RectF(dialCenterX - ringRadius, dialCenterY - ringRadius, dialCenterX + ringRadius, dialCenterY + ringRadius);
        paint1.setStyle(Paint.Style.FILL);
        // 画扫过的圆弧
        paint1.setStrokeWidth(scale * 4);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(0xFF72D572);
        // The sweep is minuteOfDay * 360 / 1440 degrees, measured clockwise from −90 (the top). At
        // 6:00 (360 minutes) it sweeps 90 degrees, and the white arc covers the remaining 270.
        canvas.drawArc(rect, -90, minuteOfDay * 360 / 1440, false, paint1);
        // 画没扫过的圆弧
        paint1.setStrokeWidth(scale * 4);
        paint1.setColor(0xFFFFFFFF);
        canvas.drawArc(rect, -90 + minuteOfDay * 360 / 1440, 360 - minuteOfDay * 360 / 1440, false, paint1);
        // 画点
        paint1.setStyle(Paint.Style.FILL);
        paint1.setColor(0xFF72D572);
        Math.sin(minuteOfDay * 360 / 1440 * Math.PI / 180);
        Math.cos(minuteOfDay * 360 / 1440 * Math.PI / 180);
        paint1.setColor(0xFFFFFFFF);
        // 画显示的时间
        paint1.setTextSize(scale * 25);
        Paint.FontMetricsInt fm = paint1.getFontMetricsInt();
        // Subtracting fm.top + fm.bottom centers the glyphs vertically on the dial center, not on
        // the baseline.
        float textCenterY = (rect.bottom + rect.top - fm.bottom - fm.top) / 2;
        paint1.setTextAlign(Paint.Align.CENTER);
        String txt = " ";
        float yT = textCenterY;
        // Index 9 set to 1 or 2 shows a fixed status string; any other value falls through to the
        // schedule text.
        if (missionSlots[9] == 1) {
            txt = getResources().getString(R.string.changing_water);
            rect.centerX();
        } else if (missionSlots[9] == 2) {
            txt = "加水中";
            rect.centerX();
        } else {


            boolean setTomo = false;

            // With a day offset of zero, the first slot valued 1 whose hour is still ahead today
            // wins. For example, at 9:30 (570 minutes) with slots 1 and 3 set, 04:00 (240) has
            // passed and 12:00 (720) is shown as today.
            if (missionSlots[10] == 0) {
                for (int i = 0; i < 6; i++) {

                    if (missionSlots[i] == 1) {
                        if ((i * 4) * 60 > minuteOfDay) {
                            txt = getResources().getString(R.string.todayat) + " " + ((i * 4) < 10 ? "0" + (i * 4) : "" + (i * 4)) + ":00";


                            setTomo = true;
                            break;
                        }
                    }
                }

                // When no later slot is found today, the first slot valued 1 or 3 is shown as
                // tomorrow.
                if (!setTomo) {
                    for (int i = 0; i < 6; i++) {
                        if (missionSlots[i] == 1 || missionSlots[i] == 3) {
                            txt = getResources().getString(R.string.tomorrow) + " " + ((i * 4) < 10 ? "0" + (i * 4) : ("" + (i * 4))) + ":00";
                            setTomo = true;
                            break;
                        }
                    }
                }
            } else {

                // With a nonzero offset, the first slot valued 1 is shown, prefixed by the offset
                // count and the daylater string.
                for (int i = 0; i < 6; i++) {

                    if (missionSlots[i] == 1) {
                        txt = missionSlots[10] + getResources().getString(R.string.daylater) + " ";
                        txt += "" + ((i * 4) < 10 ? "0" + (i * 4) : ("" + (i * 4))) + ":00";
                        setTomo = true;
                        break;
                    }
                }

            }

            // The schedule line is drawn here, and the duration line from index 7 is then drawn 40
            // * scale lower by the shared drawText below.
            if (setTomo) {
                canvas.drawText(txt, rect.centerX(), yT, paint1);
                txt = getResources().getString(R.string.changefor) + " " + missionSlots[7] + "s";
                rect.centerX();
                yT += 40 * scale;
            } else {
                txt = getResources().getString(R.string.nomission);
                rect.centerX();
            }
        }
        canvas.drawText(txt, rect.centerX(), yT, paint1);

        // A marker is drawn for each nonzero slot, placed by its hour on the 24-hour dial.
        for (int i = 0; i < 6; i++) {
            if (missionSlots[i] != 0) {
                float nowF = minuteOfDay / 60f;

                // A slot valued 3 whose hour has already passed is drawn in amber; every other
                // marker is faint white.
                if (nowF >= (i * 4) && missionSlots[i] == 3) {
                    paint1.setColor(0x99FFCC33);
                } else {
                    paint1.setColor(0x22EEEEEE);//白色
                }

                // deg works out to i * 60, so slot 1 (04:00) sits at 60 degrees. Using sin for x
                // and negated cos for y puts 0 degrees at the top and runs clockwise, the same as
                // the arc.
                int deg = i * 60 * 4 * 360 / (60 * 24);
                float xm = (float) Math.sin(deg * Math.PI / 180) * (ringRadius - (scale * 3));
                float ym = (float) Math.cos(deg * Math.PI / 180) * (ringRadius - (scale * 3));
                ym = -ym;


                // A 50 by 30 pill, scaled, is centered on a point 3 * scale inside the ring.
                RectF posRect = new RectF(dialCenterX + xm - 25 * scale, dialCenterY + ym - 15 * scale, dialCenterX + xm + 25 * scale, dialCenterY + ym + 15 * scale);
                paint1.setShadowLayer(0.5f * scale, 1f * scale, 2 * scale, 0x44666666);

                canvas.drawRoundRect(posRect, 10 * scale, 10 * scale, paint1);

                // The shadow is cleared so the label text draws without it; the next marker sets
                // it again.
                paint1.setShadowLayer(0, 0, 0, 0xFF666666);
                paint1.setTextSize(scale * 14);

                paint1.setColor(0xB2FFFFFF);//深色背景固定数字颜色
                String str = "";
                if ((i * 4) < 10) {
                    str += "0";
                }
                str += "" + (i * 4);

                paint1.measureText(str + ":00");

                Paint.FontMetricsInt fm0 = paint1.getFontMetricsInt();
                float textCenterY0 = (posRect.bottom + posRect.top - fm0.bottom - fm0.top) / 2;
                paint1.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(str + ":00", posRect.centerX(), textCenterY0, paint1);
            }
        }


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);//测量出的宽度

        // This is integer division, so a width of 1080 gives a scale of 3, and widths from 720 to
        // 1079 give 2.
        scale = viewWidth / 360;
        // The height is two thirds of the width plus 30 * scale; a width of 1080 gives 810.
        viewHeight = (int) ((viewWidth * 2.0f / 3) + (scale * 30));
        setMeasuredDimension(viewWidth, viewHeight);
        dialCenterX = viewWidth / 2;
        dialCenterY = viewHeight / 2;

        Log.d("CircleWaveView", "width: " + viewWidth);
        // innerRadius is used as the mask circle's diameter and ringRadius as the ring's radius,
        // so both describe the same circle.
        innerRadius = viewWidth * 2 / 3;

        ringRadius = viewWidth / 3;


    }


    private class WaveRunnable implements Runnable {


        @Override
        public void run() {
            // The runnable runs on the UI thread through post. With a height of 810 and progress
            // at 75, waveTop becomes 202.
            synchronized (CircleWaveViewRemote.this) {
                waveTop = (int) (viewHeight * (1 - progress / 100f));

                updateWavePaths();
                invalidate();

                // It reschedules itself every 16 ms until onDetachedFromWindow removes it.
                postDelayed(this, 16);
            }
        }
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only progress is restored, so the time and mission data must be set again.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setProgress(savedState.progress);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.progress = this.progress;
        return savedState;
    }

    private static class SavedState extends BaseSavedState {

        int progress;

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the same order that writeToParcel writes them.
            this.progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.progress);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    public void setMissionTime(int[] missionSlots) {
        // The caller's array is kept by reference, and it must have at least 11 entries for
        // onDraw.
        this.missionSlots = missionSlots;

        // A value of 1 at index 8 selects the active color at a 75% level; any other value selects
        // the inactive color at 55%. Either way the styled front and back colors are overwritten.
        int indaing = missionSlots[8];

        if (indaing == 1){

            frontColor = activeColor;
            backColor = activeColor;
            progress = 75;

        }else{

            frontColor = inactiveColor;
            backColor = inactiveColor;
            progress = 55;

        }

        initPaints();
        postRedraw();
    }

    /**
     * Only the upper bound is capped, and nothing is redrawn here; the next WaveRunnable frame
     * picks up the new level.
     */
    public void setProgress(int progressTmp) {
        if (progressTmp > 100) {
            progressTmp = 100;
        }
       progress = progressTmp;
    }


}
