/*
 * Draws a flight-style attitude indicator on a SurfaceView: a sky and ground split by a horizon
 * shifted by pitch and turned by roll, fixed pitch ticks with numbers, yellow wing and aircraft
 * marks, a bank arc with pointers, and a lateral slip bar. Callers feed values through
 * setPitchRoll, setLateralAcceleration or setLateralDegrees, and each of these calls postDraw,
 * which queues drawRunnable on the Handler given to setHandler. Until setHandler is called nothing
 * is drawn. draw then locks the canvas and either paints the instrument or, when no pitch/roll
 * update is newer than 1000 ms, a red X on black. The recenter and reset buttons move the sensor
 * values into or out of the offsets that are subtracted from them.
 */
package com.eldatia.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

public class PFD extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * -1 marks the size as not yet measured; a canvas never reports -1, so the first draw always
	 * computes the tick sizes.
	 */
	private int width=-1;
	private int height=-1;
	/**
	 * Raw values from the last setPitchRoll; recenter copies them into the offsets.
	 */
	private float sensorRotation=0;
	private float sensorPitch=0;
	private int pixelsPerDegree=0;
	/**
	 * Volatile because it is written by callers of the setters and read in draw, which runs on the
	 * drawHandler thread.
	 */
	private volatile long lastUpdate=0;
	private volatile float pitchOffset=0;
	private volatile float pitch=0;
	private volatile float rotationOffset=0;
	private volatile float rotation=0;;
	/**
	 * Clamped to ±10 when drawn; the slip bar shows only while lastLateralUpdate is under 1000 ms
	 * old.
	 */
	private volatile float lateralDegrees=0;;
	private volatile long lastLateralUpdate=0;
    private boolean nightMode=false;
    /**
     * When true the outer bank pointer turns with roll, otherwise the inner pointer and the slip
     * bar do.
     */
    private boolean groundPointer=true;
    Paint groundPaint;
	Paint skyPaint;
	Paint tickWhite;
	Paint tickBlack;
	Paint black;
	Paint red;
	Paint text;
	Paint white;
	Paint yellow;
    Paint shadowYellow;
	/**
	 * Set in draw from the smaller view side; they stay 0 until the first draw.
	 */
	private float smallTickWidth;
	private float mediumTickWidth;
	private float largeTickWidth;
	volatile Button recenter;
	volatile Button reset;
	Path pitchTicker;
	/**
	 * Shared by every drawing step, and each step resets it before it builds a new shape.
	 */
	Path scratchPath=new Path();

	Rect scratchRect=new Rect();
	RectF scratchRectF=new RectF();
	SurfaceHolder holder;
	
	public PFD(Context context) {
		super(context);
		init();
	}
	
	public PFD(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	public PFD(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,attrs, defStyleAttr);
		init();
	}

    public void setGroundPointer(boolean gp) {
        groundPointer=gp;
    }

    public boolean getGroundPointer() {
        return groundPointer;
    }

	/**
	 * Copies made with new Paint(other) keep the style, stroke and antialias of their source. The
	 * colours of groundPaint, skyPaint, red and the two yellows come only from setColors, so that
	 * call has to stay after the paints are created.
	 */
	private void init() {
		groundPaint = new Paint();
		groundPaint.setStyle(Style.FILL_AND_STROKE);
		skyPaint = new Paint(groundPaint);
		
		tickWhite = new Paint();
		tickWhite.setColor(Color.WHITE);
		tickWhite.setStyle(Style.STROKE);
		tickWhite.setTypeface(Typeface.DEFAULT);
		tickWhite.setAntiAlias(true);
		
		tickBlack = new Paint(tickWhite);
		tickBlack.setColor(0xff000000);
		tickBlack.setAntiAlias(true);
		
		black = new Paint();
		black.setColor(0xff000000);
		black.setStyle(Style.FILL_AND_STROKE);
		black.setStrokeWidth(4f);
		black.setAntiAlias(true);
		
		red = new Paint(black);
		red.setStrokeWidth(4f);
		
		text = new Paint(black);
		text.setStrokeWidth(1f);
		text.setTextSize((float)(15*EldaTiaActivity.sscale));
		
		white = new Paint(black);
		white.setColor(Color.WHITE);
		white.setStrokeWidth(2);
		white.setAntiAlias(true);
		
		yellow = new Paint(black);
		yellow.setStrokeWidth(2);

        shadowYellow = new Paint(black);
        shadowYellow.setStrokeWidth(2);

        // Registering the callback makes surfaceCreated and surfaceChanged queue a draw.
        holder = getHolder();
		holder.addCallback(this);

        setColors();
	}

    /**
     * Night mode darkens the ground, red and yellows, and the sky is the same in both modes. The
     * 0xBF alpha leaves shadowYellow about 75% opaque, so the black drawn under it shows through
     * as shading.
     */
    private void setColors() {
        if (!nightMode) {
            groundPaint.setColor(0xffA52A2A);
            skyPaint.setColor(0xff4169E1);
            red.setColor(0xffBF1010);
            yellow.setColor(0xffFFE700);
            shadowYellow.setColor(0xBFFFA700);
        } else {
            groundPaint.setColor(0xff521515);
            skyPaint.setColor(0xff4169E1);
            red.setColor(0xff6F0505);
            yellow.setColor(0xff7F7300);
            shadowYellow.setColor(0xBF7F5300);
        }
    }

    /**
     * Does not queue a redraw, so the new colours show at the next draw.
     */
    public void setNightMode(boolean nm) {
        nightMode=nm;
        setColors();
    }
	
	/**
	 * The displayed angle is the raw value minus its offset. For example, a sensor pitch of 7 with
	 * pitchOffset 2 shows 5 degrees.
	 */
	public void setPitchRoll(float pitch, float rotation) {
		sensorPitch=pitch;
		sensorRotation=rotation;
		this.pitch=sensorPitch-pitchOffset;
		this.rotation=sensorRotation-rotationOffset;
		lastUpdate=SystemClock.elapsedRealtime();
		postDraw();
	}

	public void setLateralDegrees(float degrees) {
		lastLateralUpdate=SystemClock.elapsedRealtime();
		lateralDegrees=degrees;
		postDraw();
	}

    // Converts lateral acceleration in G to indicator degrees (0.04 G maps to 4.5 degrees)
	public void setLateralAcceleration(float g) {
		// drawPitchTicker clamps at 10 degrees, so the bar stops moving beyond 10/4.5*0.04, which
		// is about 0.089 G.
		setLateralDegrees(g/0.04f*4.5f);
	}

	/**
	 * The wide black stroke goes down first and the narrow white one on top, giving a white line
	 * with a black edge.
	 */
	private void drawLine(Canvas canvas, float sx, float sy, float ex, float ey, Matrix matrix) {
		float[] ary=new float[4];
		ary[0] = sx;
		ary[1] = sy;
		ary[2] = ex;
		ary[3] = ey;
		matrix.mapPoints(ary);
		tickBlack.setStrokeWidth(4);
		canvas.drawLines(ary, tickBlack);
		tickWhite.setStrokeWidth(2);
		canvas.drawLines(ary, tickWhite);
	}

	/**
	 * Draws the tick at pt degrees above the centre, with negative values below. The matrix holds
	 * only roll, so ticks turn with bank but do not move with pitch. Only large ticks get numbers,
	 * and the exact float compare works because callers pass the same field.
	 */
	private void drawPitchTicks(Canvas canvas, Matrix matrix, float w, float pt) {
		int x=width;
		int y=height;
		// tick
		drawLine(canvas, (x-w)/2, y/2-pixelsPerDegree*pt, (x+w)/2, y/2-pixelsPerDegree*pt, matrix);
		// number
		if (w == largeTickWidth) {
			// The same unsigned number labels both +10 and -10.
			final String number=String.format("%d", Math.abs((int)pt));
            text.getTextBounds(number,0,number.length(),scratchRect);
            int numberh=scratchRect.bottom-scratchRect.top+1;
            text.setStyle(Style.FILL_AND_STROKE);
            text.setColor(Color.BLACK);
			scratchPath.reset();
			final float npad=40;
			// The baseline sits half the text height below the tick, so the digits are centred on
			// it. It is built level and then transformed, so the text turns with roll.
			scratchPath.moveTo((width-largeTickWidth)/2-npad, y/2-pixelsPerDegree*pt+numberh/2);
			scratchPath.lineTo((width-largeTickWidth)/2-npad+width, y/2-pixelsPerDegree*pt+numberh/2);
			scratchPath.transform(matrix);
			// Black fill-and-stroke first, then white fill on top, for outlined digits. An offset
			// of 0 starts the text 40 px left of the tick, and largeTickWidth+50 starts it 10 px
			// past the tick's right end.
			canvas.drawTextOnPath(number, scratchPath, 0, 0, text);
            canvas.drawTextOnPath(number, scratchPath, largeTickWidth+50, 0, text);
            text.setStyle(Style.FILL);
            text.setColor(Color.WHITE);
			canvas.drawTextOnPath(number, scratchPath, 0, 0, text);
            canvas.drawTextOnPath(number, scratchPath, largeTickWidth+50, 0, text);
		}
	}
	
	private void drawPitchTicker(Canvas canvas, Matrix matrix) {
		// Ticks every 2.5 degrees out to ±20: multiples of 10 are large, other multiples of 5 are
		// medium, and the rest are small.
		drawPitchTicks(canvas, matrix, smallTickWidth, 2.5f);
		drawPitchTicks(canvas, matrix, smallTickWidth, -2.5f);
		drawPitchTicks(canvas, matrix, mediumTickWidth, 5f);
		drawPitchTicks(canvas, matrix, mediumTickWidth, -5f);
		drawPitchTicks(canvas, matrix, smallTickWidth, 7.5f);
		drawPitchTicks(canvas, matrix, smallTickWidth, -7.5f);
		drawPitchTicks(canvas, matrix, largeTickWidth, 10f);
		drawPitchTicks(canvas, matrix, largeTickWidth, -10f);
		drawPitchTicks(canvas, matrix, smallTickWidth, 12.5f);
		drawPitchTicks(canvas, matrix, smallTickWidth, -12.5f);
		drawPitchTicks(canvas, matrix, mediumTickWidth, 15f);
		drawPitchTicks(canvas, matrix, mediumTickWidth, -15f);
		drawPitchTicks(canvas, matrix, smallTickWidth, 17.5f);
		drawPitchTicks(canvas, matrix, smallTickWidth, -17.5f);
		drawPitchTicks(canvas, matrix, largeTickWidth, 20f);
		drawPitchTicks(canvas, matrix, largeTickWidth, -20f);
		
		// wings
		black.setStrokeWidth(4);
		int x=width;
		int y=height;
		// Each wing runs 20% of the width in from its edge to a point at mid height and is not
		// transformed, so it stays level. The full shape is drawn in black and then shadowYellow,
		// and the upper half is then filled in opaque yellow for a shaded look.
		float xd=0.20f*x;
		int yd=y/2;
		int xc=x/2;
		scratchPath.reset();
		final float yWidth=4;
		final float yEdge=0.95f;
		scratchPath.moveTo(0, yd-yWidth);
		scratchPath.lineTo(xd*yEdge, yd-yWidth);
		scratchPath.lineTo(xd,        yd);
		scratchPath.lineTo(xd*yEdge, yd+yWidth);
		scratchPath.lineTo(0,        yd+yWidth);
		scratchPath.lineTo(0,        yd-yWidth);
		canvas.drawPath(scratchPath, black);
		canvas.drawPath(scratchPath, shadowYellow);
		scratchPath.reset();
		scratchPath.moveTo(0, yd-yWidth);
		scratchPath.lineTo(xd*yEdge, yd-yWidth);
		scratchPath.lineTo(xd, yd);
		scratchPath.lineTo(0, yd);
		scratchPath.lineTo(0, yd-yWidth);
		canvas.drawPath(scratchPath, yellow);
		scratchPath.reset();
		scratchPath.moveTo(x-xd*yEdge, yd-yWidth);
		scratchPath.lineTo(x, yd-yWidth);
		scratchPath.lineTo(x, yd+yWidth);
		scratchPath.lineTo(x-xd*yEdge, yd+yWidth);
		scratchPath.lineTo(x-xd,        yd);
		scratchPath.lineTo(x-xd*yEdge, yd-yWidth);
		canvas.drawPath(scratchPath, black);
		canvas.drawPath(scratchPath, shadowYellow);
		scratchPath.reset();
		scratchPath.moveTo(x-xd*yEdge, yd-yWidth);
		scratchPath.lineTo(x, yd-yWidth);
		scratchPath.lineTo(x,        yd);
		scratchPath.lineTo(x-xd,        yd);
		scratchPath.lineTo(x-xd*yEdge, yd-yWidth);
		canvas.drawPath(scratchPath, yellow);
		
		// plane icon
		scratchPath.reset();
		scratchPath.moveTo(xc, yd);
		scratchPath.lineTo(xc-largeTickWidth*1.0f/2.0f,yd+pixelsPerDegree*4);
		scratchPath.lineTo(xc-largeTickWidth*1.3f/2.0f,yd+pixelsPerDegree*4);
		scratchPath.lineTo(xc, yd);
		canvas.drawPath(scratchPath, black);
		canvas.drawPath(scratchPath, shadowYellow);
        scratchPath.reset();
        scratchPath.moveTo(xc, yd);
        scratchPath.lineTo(xc-largeTickWidth*1.17f/2.0f,yd+pixelsPerDegree*4);
        scratchPath.lineTo(xc-largeTickWidth*1.3f/2.0f,yd+pixelsPerDegree*4);
        scratchPath.lineTo(xc, yd);
        canvas.drawPath(scratchPath, yellow);
		scratchPath.reset();
		scratchPath.moveTo(xc,yd);
		scratchPath.lineTo(xc+largeTickWidth*1.3f/2.0f,yd+pixelsPerDegree*4);
		scratchPath.lineTo(xc+largeTickWidth*1.0f/2.0f,yd+pixelsPerDegree*4);
		scratchPath.lineTo(xc, yd);
		canvas.drawPath(scratchPath, black);
		canvas.drawPath(scratchPath, shadowYellow);
		scratchPath.reset();
		scratchPath.moveTo(xc,yd);
		scratchPath.lineTo(xc+largeTickWidth*1.3f/2.0f,yd+pixelsPerDegree*4);
        scratchPath.lineTo(xc+largeTickWidth*1.17f/2.0f,yd+pixelsPerDegree*4);
		scratchPath.lineTo(xc, yd);
		canvas.drawPath(scratchPath, yellow);
		
		// bank angle scale
		float radius=Math.min(width,height)*0.40f;
		float centerx=x/2;
		float centery=y*0.06f+radius;
		float[] ary = new float[2];
		ary[0]=centerx;
		ary[1]=centery;
		matrix.mapPoints(ary);
		scratchRectF.set(ary[0]-radius,ary[1]-radius, ary[0]+radius, ary[1]+radius);
		tickBlack.setStrokeWidth(8);
		tickBlack.setStrokeWidth(6);
		// Canvas angles grow clockwise from +x, so -150 to -30 covers ±60 degrees about straight
		// up, the same range as the ticks.
		canvas.drawArc(scratchRectF, -150.0f+rotation, 120.0f, false, tickBlack);
		Matrix m=new Matrix();
		float[] atick=new float[] {ary[0],ary[1]-radius,ary[0],ary[1]-radius-10};
		final float[] btick=new float[4];
		scratchPath.reset();
		final int[] angles=new int[]{-60,-45,-30,-20,-10,10,20,30,45,60};
		for (int i=0;i<angles.length;i++) {
			int a=angles[i];
			// -60, -30, 30 and 60 get ticks 3% of the height long, and the others 2%.
			if (a%30 == 0) {
				atick[3]=ary[1]-radius-y*0.03f;
			} else {
				atick[3]=ary[1]-radius-y*0.02f;
			}
			m.reset();
			// Each tick starts at the top of the circle and is turned by its angle plus roll about
			// the arc centre.
			m.preRotate(a+rotation, ary[0],ary[1]);
			m.mapPoints(btick,0,atick,0,2);
			scratchPath.moveTo(btick[0], btick[1]);
			scratchPath.lineTo(btick[2], btick[3]);
		}
		canvas.drawPath(scratchPath, tickBlack);
        canvas.drawPath(scratchPath, white);
		canvas.drawArc(scratchRectF, -150.0f+rotation, 120.0f, false, tickWhite);

		// Both pointers are triangles hb = 0.87*smallTickWidth tall and 2*hw = 0.70*smallTickWidth
		// wide. The upper one points down onto the arc from outside, and the lower one points up
		// from inside it.
		m.reset();
		m.postRotate(rotation, ary[0], ary[1]);
		final float h=smallTickWidth;
		final float hb=h*0.87f;
		final float hw=h*0.35f;
		scratchPath.reset();
		scratchPath.moveTo(ary[0], ary[1]-radius-2);
		scratchPath.lineTo(ary[0]-hw, ary[1]-radius-hb-2);
		scratchPath.lineTo(ary[0]+hw, ary[1]-radius-hb-2);
		scratchPath.lineTo(ary[0], ary[1]-radius-2);
        if (groundPointer)
            scratchPath.transform(m);
        canvas.drawPath(scratchPath, black);
        canvas.drawPath(scratchPath, white);
		scratchPath.reset();
		scratchPath.moveTo(ary[0], ary[1]-radius + 2);
		scratchPath.lineTo(ary[0]+hw, ary[1]-radius+hb + 2);
		scratchPath.lineTo(ary[0]-hw, ary[1]-radius+hb + 2);
		scratchPath.lineTo(ary[0], ary[1]-radius + 2);
        if (!groundPointer)
            scratchPath.transform(m);
        canvas.drawPath(scratchPath, black);
        canvas.drawPath(scratchPath, white);

        if ((SystemClock.elapsedRealtime()-lastLateralUpdate) < 1000) {
            final float a=hw/hb;
            final float gap=hb*0.2f;
            // a is hw/hb, about 0.40, and the top edge of the bar spans ±(hb+gap)*a. At 4.5
            // degrees lat equals a, so the bar shifts by exactly that half-width, and at the
            // 10-degree clamp it shifts by about 2.2 of them.
            final float lat=Math.max(Math.min(lateralDegrees,10),-10)/4.5f*a;
            final float offset=(hb+gap)*lat;
            // A trapezoid one gap below the lower pointer that widens downward by one gap.
            scratchPath.reset();
            scratchPath.moveTo(ary[0]-(hb+gap)*a+offset, ary[1]-radius+hb+2+gap);
            scratchPath.lineTo(ary[0]+(hb+gap)*a+offset, ary[1]-radius+hb+2+gap);
            scratchPath.lineTo(ary[0]+(hb+gap+gap)*a+offset, ary[1]-radius+hb+2+gap+gap);
            scratchPath.lineTo(ary[0]-(hb+gap+gap)*a+offset, ary[1]-radius+hb+2+gap+gap);
            scratchPath.lineTo(ary[0]-(hb+gap)*a+offset, ary[1]-radius+hb+2+gap);
            if (!groundPointer)
                scratchPath.transform(m);
            canvas.drawPath(scratchPath, black);
            canvas.drawPath(scratchPath, white);
        }
	}
	
	/**
	 * Removing pending runnables first folds several queued posts into this one frame. A null
	 * canvas means the surface is not ready, and the frame is skipped.
	 */
	private void draw() {
        if (drawHandler != null) {
            drawHandler.removeCallbacks(drawRunnable);
        }
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;
		if (canvas.getWidth() != this.width ||
			canvas.getHeight() != this.height) {
			this.width=getWidth();
			this.height=getHeight();
			// Integer division: a height of 600 gives 10 px per degree, so the view spans 60
			// degrees of pitch.
			this.pixelsPerDegree = this.height/60;
			this.smallTickWidth = Math.min(width,height)*0.06f;
			this.mediumTickWidth = Math.min(width,height)*0.14f;
			this.largeTickWidth = Math.min(width,height)*0.30f;
		}
		if (canvas != null) {
			// Pitch and roll older than 1000 ms are treated as lost and drawn as the X.
			if ((SystemClock.elapsedRealtime()-lastUpdate) < 1000) {
				doDraw(canvas);
			}
			else {
				doDrawX(canvas);
			}
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Fills the view black and crosses it corner to corner in red.
	 */
	private void doDrawX(Canvas canvas) {
		canvas.drawRect(0,0,width,height,black);
		scratchPath.reset();
		scratchPath.moveTo(0,0);
		scratchPath.lineTo(width,height);
		scratchPath.moveTo(width,0);
		scratchPath.lineTo(0,height);
		canvas.drawPath(scratchPath,red);
	}
	
	private void doDraw(Canvas canvas) {
		// The horizon runs from -width/2 to 1.5*width, so after any rotation its ends stay outside
		// the view. It moves down pitch*pixelsPerDegree and then turns about the centre; pitch 5
		// with 10 px per degree puts it 50 px below the centre before roll.
		float[] ary = new float[]{-width/2, height/2, width+width/2, height/2};
		Matrix matrix=new Matrix();
		matrix.preTranslate(0, pitch*pixelsPerDegree);
		matrix.postRotate(rotation, width/2, height/2);
		matrix.mapPoints(ary);
		float[] sky=null;
		float[] ground=null;
		// The first test that matches decides which view edge lies on the sky side, by where the
		// left end of the horizon lands. Each sky polygon joins two view corners to the horizon
		// ends, and the ground polygon takes the other two corners.
		if (ary[0] <= 0) {
			// left
			sky=new float[]{0,0,width,0};
			ground=new float[]{width,height,0,height};
		} else if (ary[1] <= 0) {
			// top
			sky=new float[]{width,0,width,height};
			ground=new float[]{0,height,0,0};
		} else if (ary[0] >= width) {
			// right
			sky=new float[]{width,height, 0,height};
			ground=new float[]{0,0,width,0};
		} else {
			// bottom
			sky=new float[]{0,height,0,0};
			ground=new float[]{width,0,width,height};
		}
		
		// sky
		scratchPath.reset();
		scratchPath.moveTo(sky[0], sky[1]);
		scratchPath.lineTo(sky[2], sky[3]);
		scratchPath.lineTo(ary[2], ary[3]);
		scratchPath.lineTo(ary[0], ary[1]);
		scratchPath.lineTo(sky[0], sky[1]);
		canvas.drawPath(scratchPath,skyPaint);
		// ground
		scratchPath.reset();
		scratchPath.moveTo(ary[0], ary[1]);
		scratchPath.lineTo(ary[2], ary[3]);
		scratchPath.lineTo(ground[0], ground[1]);
		scratchPath.lineTo(ground[2], ground[3]);
		scratchPath.lineTo(ary[0], ary[1]);
		canvas.drawPath(scratchPath, groundPaint);
		
		// horizon
		tickBlack.setStrokeWidth(4);
		tickWhite.setStrokeWidth(2);
		canvas.drawLines(ary, tickBlack);
		canvas.drawLines(ary, tickWhite);
		
		// From here on only roll applies, so ticks, bank scale and pointers ignore pitch.
		matrix.reset();
		matrix.postRotate(rotation, width/2, height/2);
		
		drawPitchTicker(canvas, matrix);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		postDraw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		postDraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Zeroing the displayed values and then storing the current raw readings as offsets makes the
	 * present attitude read level from the next setPitchRoll. The click handler also touches
	 * reset, so setResetView must have been called before the first click.
	 */
	public void setRecenterView(Button view) {
		recenter=view;
		recenter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pitch=rotation=pitchOffset=rotationOffset=0;
				pitchOffset=sensorPitch;
				rotationOffset=sensorRotation;
				reset.setVisibility(VISIBLE);
				recenter.setVisibility(INVISIBLE);
				postDraw();
			}
		});
	}

	/**
	 * Adding the offsets back restores the raw readings right away, and clearing them removes the
	 * correction from later updates.
	 */
	public void setResetView(Button view) {
		reset=view;
		reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pitch+=pitchOffset;
				rotation+=rotationOffset;
				pitchOffset=rotationOffset=0;
				reset.setVisibility(INVISIBLE);
				recenter.setVisibility(VISIBLE);
				postDraw();
			}
		});
	}

    /**
     * All drawing runs on this handler's thread; while it is null, postDraw does nothing.
     */
    volatile Handler drawHandler;

    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            draw();
        }
    };

    /**
     * Cancels any draw still queued on the old handler so it cannot run after the switch.
     */
    public void setHandler(Handler pfdDraw) {
        if (drawHandler != null)
            drawHandler.removeCallbacks(drawRunnable);
        drawHandler=pfdDraw;
    }

	public void postDraw() {
        if (drawHandler != null) {
            drawHandler.post(drawRunnable);
        }
	}

    /**
     * Consumes every touch so events stop at this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
