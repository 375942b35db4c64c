/*
 * Custom view that draws a touch pad and turns touches on it into app notifications and position
 * values. initJoystickView must run first: it sets the kind (1 right pad, 0 left pad, 2 small
 * static head control), the app, the paint and the control point. onTouchEvent moves the rocker
 * point, sends named events through the app's observers and asks for a redraw. onDraw then picks a
 * bitmap for the current state and draws it around the rocker, and callers read positions through
 * the getters.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;

public class JoystickOnTouch extends View {

    // Joystick graphic control point vertex
    private Point mCtrlPoint;

    // Guide ring radius
    private int mRudderRadius = 50; // will be calculate with the installed android device
    // Joystick radius
    private int mRudderRadius2 = 40;

    private Paint mPaint;
    private Point mRockerPosition;
    private float scale;

    private BuddyApp app;
    /**
     * True from the first move of a gesture until up or cancel; it selects the blue bitmaps and
     * keeps the movement start event from being sent again.
     */
    private boolean flagClicked = false;
    /**
     * pXmax and pYmax hold the view size read at touch time; pXpre and pYpre hold the point
     * captured at the start of a gesture and are reset to 0 on release.
     */
    private float pXmax, pYmax, pXpre, pYpre;
    private int x, y, x1, y1;
    private int isdroite = 0; // 1: droit, 0:gauche , 2: head statique

    private Bitmap bitmap;
    private Bitmap bitmap1; // bouton +/-

    boolean flagInit = false; // to init the view the first time
    /**
     * -2000 marks that the mode-1 vertical offset has not been worked out yet; once set, later
     * idle mode-1 draws reuse it.
     */
    private int fixedY = -2000;

    public JoystickOnTouch(Context context) {
        super(context);
    }

    public JoystickOnTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JoystickOnTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initJoystickView(float scale, Context context, int id) {
        this.scale = scale;
        this.isdroite = id;
        flagInit = true;
        app = (BuddyApp) context;
        // Pad radius is one eighth of the shorter screen side: on a 1080 by 1920 screen this is
        // 1080 / 4 / 2 = 135, a 270-pixel bitmap. The static control keeps its 40-pixel radius, an
        // 80-pixel bitmap.
        mRudderRadius = (int) (Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels) / 4f / 2f);

        // 1: droit
        // 2: head statique
        if (id != 2)
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fixe_padright);
        if (id == 2)
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.control_icon);//head statique

        // getWidth and getHeight may still be 0 before layout; flagInit, set above, makes the
        // first onDraw place the control point again from the real size.
        if (id == 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 2 * mRudderRadius, 2 * mRudderRadius, false);
            mCtrlPoint = new Point(mRudderRadius, this.getHeight());
        } else if (id == 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 2 * mRudderRadius, 2 * mRudderRadius, false);
            mCtrlPoint = new Point(mRudderRadius, this.getHeight());
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap, 2 * mRudderRadius2, 2 * mRudderRadius2, false);

            // todo mettre au mileu de l'écran
            mCtrlPoint = new Point(this.getWidth() / 2, -mRudderRadius2 - this.getHeight() / 2);
        }

        // Set up the paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true); // Antialiasing
        // The position of the control point
        mRockerPosition = new Point(mCtrlPoint);
        pXpre = 0;
        pYpre = 0;
        invalidate();

    }

    private int dip2px(float dpValue) {
        // Rounds half up: with scale 1.5, 3 dp gives 4.5 + 0.5 = 5 pixels.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // While the app reports visible, the view is made fully transparent and nothing is
            // drawn.
            if (app.isVisible()) {
                this.setAlpha(0);

            } else {
                if (isdroite != 2) {
                    // The bitmap is decoded and scaled again on every draw, so it follows press
                    // state, mode and the tablet setting without extra bookkeeping.
                    bitmap = getBitmap();
                    bitmap = Bitmap.createScaledBitmap(bitmap, 2 * mRudderRadius, 2 * mRudderRadius, false);
                } else {
                    bitmap = getBitmapStatique();
                    bitmap = Bitmap.createScaledBitmap(bitmap, 2 * mRudderRadius2, 2 * mRudderRadius2, false);
                    this.setAlpha((float) 0.25);
                }


                // Right pad at two thirds of the width and left pad at half, both 250 pixels above
                // the bottom; the static control sits at the center. For a 900 by 1200 view the
                // right pad sits at (600, 950).
                if (flagInit) {
                    if (isdroite == 1)
                        mCtrlPoint = new Point(this.getWidth() - this.getWidth() / 3, this.getHeight() - 250);
                    else if (isdroite == 0)
                        mCtrlPoint = new Point(this.getWidth() - this.getWidth() / 2, this.getHeight() - 250);
                    else
                        mCtrlPoint = new Point(this.getWidth() / 2, this.getHeight() / 2);

                    mRockerPosition = new Point(mCtrlPoint);
                    flagInit = false;
                }
                if (isdroite != 2) {
                    x = mRockerPosition.x - mRudderRadius;
                    y = mRockerPosition.y - mRudderRadius;
                    if (flagClicked == false) {

                        // In mode 1 and when not pressed, a pad is pushed down by part of the
                        // screen height: 31 percent below 700 pixels (600 gives 186), and 18
                        // percent strictly between 701 and 900. Heights of 700, 701 or 900 and
                        // above get no shift. The result is kept in fixedY, so later idle draws
                        // ignore the rocker's y.
                        if (app.getMode() == 1) {
                            int height = getContext().getResources().getDisplayMetrics().heightPixels;

                            if (height < 700) {
                                if (fixedY == -2000) {
                                    y = y + (int) (height * 0.31);
                                    fixedY = y;
                                } else
                                    y = fixedY;
                            } else if (701 < height && height < 900) {
                                if (fixedY == -2000) {
                                    y = y + (int) (height * 0.18);
                                    fixedY = y;
                                } else
                                    y = fixedY;
                            }
                        }
                    }
                } else {
                    x = mRockerPosition.x - mRudderRadius2;
                    y = mRockerPosition.y - mRudderRadius2;
                }

                canvas.drawBitmap(bitmap, x, y, mPaint);
            }
        }

        super.onDraw(canvas);
    }


    private Bitmap getBitmapStatique() {
        bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.control_icon);
        return bitmap;
    }

    private Bitmap getBitmapStatique1() {
        bitmap1 = BitmapFactory.decodeResource(this.getResources(), R.mipmap.plus);
        return bitmap1;
    }

    private Bitmap getBitmap() {

        // Alpha follows the tablet joystick setting, then a press forces full opacity.
        if (!app.isTabletJoysticksEnable())
            this.setAlpha(0);


        if (app.isTabletJoysticksEnable())
            this.setAlpha(1);

        if (flagClicked) {
            this.setAlpha(1);
            // Blue bitmaps while pressed; for the right pad, mode 1 picks the mobile asset and any
            // other mode the fixed one.
            if (isdroite == 1) {
                if (app.getMode() == 1)
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.mobile_padright_blue); // droite mobile
                else
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fixe_padright_blue); // head

            } else if (isdroite == 0)
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fixe_padleft_blue);

        } else {
            if (isdroite == 1) {
                if (app.getMode() == 1)
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.mobile_padright);
                else
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fixe_padright); //head
            } else if (isdroite == 0)
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fixe_padleft);
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (app.isTabletJoysticksEnable()) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    app.notifyObservers("startTouch");
                    pYmax = this.getHeight();
                    pXmax = this.getWidth();
                    mRockerPosition.set((int) event.getX(), (int) event.getY());

                    // si j'appuie sur le joystick STATIQUE un une altre fois
                    if (isdroite == 2) {
                        // For the static control the offset is measured from the view center with
                        // y pointing up: in a 200 by 200 view, a touch at (150, 50) gives (50,
                        // 50).
                        pXpre = mRockerPosition.x - pXmax / 2f;
                        pYpre = -mRockerPosition.y + pYmax / 2f;

                        app.notifyObservers("headStatique");
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are tracked only while the app is not visible. On the first move, the
                    // touch minus the radius goes into pXpre and pYpre and one movement start
                    // event is sent; later moves only update the rocker.
                    if (!app.isVisible()) {
                        pYmax = this.getHeight();
                        pXmax = this.getWidth();
                        mRockerPosition.set((int) event.getX(), (int) event.getY());
                        if (flagClicked == false) {
                            pXpre = mRockerPosition.x - mRudderRadius;
                            pYpre = mRockerPosition.y - mRudderRadius;
                            if (isdroite == 1)
                                app.notifyObservers("deplacementmobile");
                            else if (isdroite == 0)
                                app.notifyObservers("deplacementhead");
                            flagClicked = true;

                        }
                    }

                    break;
                // A parent that takes the gesture over sends a cancel: the pad is let go as on up.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    app.notifyObservers("stopTouch");
                    if (!app.isTabletJoysticksEnable())
                        this.setAlpha(0);
                    // Makes the next draw return the pad to its resting point.
                    flagInit = true;
                    pXpre = 0;
                    pYpre = 0;
                    flagClicked = false;

                    if (isdroite == 1)
                        app.notifyObservers("deplacementmobileUP");
                    else if (isdroite == 0)
                        app.notifyObservers("deplacementheadUP");
                    else {
                        app.notifyObservers("headStatiqueUP");
                    }

                    break;
            }
        }

        if (!app.isVisible())
            invalidate();

        // Returns true even when joysticks are disabled and nothing was done, so the view keeps
        // receiving the rest of each gesture.
        return true;
    }


    public float getpX() {
        return (float) x;
    }

    public float getpY() {
        return (float) y;
    }


    public float getpXpre() {
        return pXpre;
    }

    public float getpYpre() {
        return pYpre;
    }

    public float getpXmax() {
        return pXmax;
    }

    public float getpYmax() {
        return pYmax;
    }

}
