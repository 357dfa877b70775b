/*
 * Draws a track-up approach picture: the plane icon with a dashed track arrow pointing up, a north
 * pointer turned by the track and, once a course is set, the runway at the end of a dashed course
 * line, rotated into the same frame and marked with its numbers, its size and a windsock. The
 * setters store track, course, wind, runway name, identifier and size. Each recomputes derived
 * state (runway heading, windsock rotation) and calls invalidate only when the value changes, and
 * onDraw then rebuilds the whole picture from the fields. Every pixel size goes through scaled()
 * with the display density as its factor.
 */
package com.eldatia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class VisualAssist extends View {

	/**
	 * Display density multiplier, set before any bitmap or paint is sized.
	 */
	private double scale=1.0d;
	private int scaled(int px) {
		// Adds 0.5 before truncating, so positive sizes round to nearest: density 1.5 and px 5
		// give 7.5 + 0.5, which truncates to 8.
		return (int)(scale*(double)px + 0.5d);
	}
	private double scaled(double px) {
		// Keeps the fraction, for trig results in onDraw that are rounded later.
		return (double) (scale*px);
	}
	
	/**
	 * planeshape indexes EldaTiaActivity.PlaneShapes, planesize picks 30, 45 or 60 units in
	 * getPlanePix, and planetrans is the 0 to 255 alpha put on planePaint.
	 */
	private int planeshape=0;
	private int planetrans=170;
	private int planesize=2;
	private Bitmap planeBitmap;
	private Bitmap unsureBitmap;
	private Bitmap windsockBitmap;
	private Bitmap northBitmap;
	private Paint trackPaint;
	private Paint coursePaint;
	private Paint finalPaint;
	private Paint runwayPaint;
	private Paint textPaint;
	private Paint planePaint;
	/**
	 * Scratch path shared by every shape and label in onDraw and reset before each use.
	 */
	private Path temppath=new Path();
	private int alignment=0;
	private int length;
	private int width;
	private int winddir;
	private int course;
	private int track;
	private double distance;
	private int runwayheading;
	/**
	 * Angle last built into windmatrix, so computeWindsock skips the rebuild when it is unchanged.
	 */
	private int oldwindrotate=-1;
	private String runwayName="";
	private String ident="";
	/**
	 * Set when the identifier names one runway end, which makes onDraw start the runway at the
	 * course target instead of centring it there.
	 */
	private boolean endPoint=false;
	/**
	 * windmatrix holds only the windsock rotation, while tempmatrix is scratch that gets the
	 * per-frame translation.
	 */
	private Matrix windmatrix=new Matrix();
	private Matrix tempmatrix=new Matrix();
	private DashPathEffect dashPath;
	private DashPathEffect longDashPath;
	private boolean isGrass=true;
	/*
	Coordinate system is x right, y down.
	+x = 90 degrees.
	+y = 180.
	-x = 270
	-y = 0 (360)
	*/
	private void init(double scaledensity)
	{	
		scale=scaledensity;
		
		// Must follow the scale assignment, because getPlanePix sizes the icons through scaled().
		updateAirplane();
		windsockBitmap=Util.createScaledBitmap(windsockBitmap,getResources(),R.drawable.windsock,scaled(20),scaled(35),false);
		northBitmap=Util.createScaledBitmap(northBitmap,getResources(), R.drawable.north_pointer_finder,scaled(30),scaled(30),true);
		// Dashes and gaps of 5 units each; the long variant uses 10.
		dashPath=new DashPathEffect(new float[]{scaled(5),scaled(5)},1);
		longDashPath=new DashPathEffect(new float[]{scaled(10),scaled(10)},1);
		trackPaint=new Paint();
		trackPaint.setColor(Color.CYAN);
		trackPaint.setStrokeWidth(scaled(2));
		trackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		coursePaint=new Paint();
		coursePaint.setColor(Color.MAGENTA);
		coursePaint.setStrokeWidth(scaled(2));
		coursePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		finalPaint=new Paint();
		finalPaint.setColor(Color.GRAY);
		finalPaint.setStrokeWidth(scaled(2));
		finalPaint.setPathEffect(dashPath);
		finalPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(scaled(18));
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setShadowLayer(1,1,1,Color.BLACK);
		runwayPaint=new Paint();
		runwayPaint.setColor(Color.WHITE);
		runwayPaint.setStrokeWidth(scaled(3));
		runwayPaint.setStrokeMiter(scaled(1));
		runwayPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		planePaint=new Paint();
		planePaint.setAntiAlias(true);
		planePaint.setFilterBitmap(true);
		
		// Returning true consumes every touch, so views underneath receive none.
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// this eats all touches.
				return true;
			}
		});
	}
	
	private void computeWindsock()
	{
		// Wind direction relative to the track-up frame: wind 270 with track 90 turns the sock by
		// 180.
		int tempangle=winddir-track;
		if(tempangle!=oldwindrotate)
		{
			oldwindrotate=tempangle;
			windmatrix.reset();
			windmatrix.postRotate(tempangle);
		}
	}
	
	public void setPlaneIconParams(int shape,int size,int trans) {
        planetrans=trans;
        // The bitmaps are rebuilt only when size or shape change, but the alpha is applied on
        // every call.
        if(planesize!=size||planeshape!=shape) {
            planesize=size;
            planeshape=shape;
            updateAirplane();
        }
        planePaint.setAlpha(planetrans);
    }
	
	private void updateAirplane()
    {
        planeBitmap=Util.createScaledBitmap(planeBitmap,getResources(),EldaTiaActivity.PlaneShapes[planeshape].normal,getPlanePix(),getPlanePix(),true);
                
        
        unsureBitmap=Util.createScaledBitmap(unsureBitmap,getResources(),R.drawable.unsure,getPlanePix(),getPlanePix(),true);
    }

    private int getPlanePix() {
        switch(planesize) {
            case 0:
                return scaled(30);
            case 1:
                return scaled(45);
            default:
                return scaled(60);
        }
    }
	
	private void computeRunwayHeading()
	{
		// derive the runway heading from the identifier or the runway name
		// name is 09/27 etc.  heading is 090/270
		String badnames [] =ident.split("-");
		// Cleared first, so an earlier end-point identifier does not carry over.
		endPoint=false;
		// An identifier with a "-27" style suffix takes its heading from that suffix, and a
		// positive result marks it as a single runway end.
		if(badnames.length>1)
		{
			runwayheading=RunwayScoutFragment.getRunwayDir(badnames[1]);
			if(runwayheading>0)
			{
				// this is the end point
				endPoint=true;
			}
		}
		else
			runwayheading = RunwayScoutFragment.getRunwayDir(runwayName);
			
		// A nonzero alignment overrides the heading derived from the names.
		if(alignment>0)
			runwayheading=alignment;
		computeWindsock();
	}
	public void setTrack(int tr) {
		if(tr!=track)
		{
			track=tr;
			computeWindsock();
			invalidate();
		}
	}
	public void setWindDir(int dir)
	{
		if(dir!=winddir)
		{
			winddir=dir;
			computeWindsock();
			invalidate();
		}
	}
	public void setRunwayAlignment(int degrees)
	{
		if(degrees!=alignment)
		{
			alignment=degrees;
			computeRunwayHeading();
			invalidate();
		}
	}
	
	public void setCourse(int dir)
	{
		if(dir!=course)
		{
			course=dir;
			computeWindsock();
			invalidate();
		}
	}
	
	public void setDistance(double nmiles)
	{		
		// Truncates to tenths: 3.47 gives 34.7, then 34, then 3.4, so changes under 0.1 cause no
		// redraw.
		double s = (int)(nmiles*10.0d)/10.0d;
		if(s!=distance)
		{
			distance=s;
			invalidate();
		}
	}
	public void setRunwaySize(int l, int w)
	{
		if(l!=length||w!=width)
		{
			length=l;
			width=w;
			invalidate();
		}
	}
	public void setRunwayName(String name)
	{
		if(!runwayName.equals(name))
		{
			runwayName=name;
			computeRunwayHeading();
			invalidate();
		}
	}
	
	public void setIdentifier(String s) {
		if(!ident.equals(s)) {
			ident=s;
			computeRunwayHeading();
			invalidate();
		}
	}
	
	public void setIsGrass(boolean val) {
		if(isGrass!=val) {
			isGrass=val;
			invalidate();
		}
	}

	public VisualAssist(Context context,AttributeSet att) {
		super(context,att);
		
		DisplayMetrics dm=context.getResources().getDisplayMetrics();
		scale = dm.density;
		init(scale);
		
	}
	
	
	
	/**
	 * Rotates each point in place: input x is to the right of the direction of travel, input y
	 * lies along it, and the output is in screen coordinates with travel pointing at deg (0 up,
	 * clockwise). For example, (0,100) with deg 90 becomes (100,0). ptb must be at least as long
	 * as pt.
	 */
	public void rotateRunway(int pt[],int ptb[],int deg)
	{
		for(int i=0;i<pt.length;i++)
		{
			int tdeg;
			double tdist;
			// atan is undefined when ptb is zero, so the point lies at 90 degrees either side,
			// chosen by the sign of pt.
			if(ptb[i]==0)
			{
				if(pt[i]<0)
					tdeg=deg-90;
				else
					tdeg=deg+90;
			}
			else 
				tdeg=(int)(deg+Math.atan((double)pt[i]/(double)ptb[i])*180/Math.PI);
			tdist=(double)Math.sqrt((double)pt[i]*pt[i]+(double)ptb[i]*ptb[i]);
			pt[i]=(int)(tdist*Math.sin(Math.PI*(double)tdeg/180.0d));
			// atan only returns -90 to 90 degrees, so points with negative ptb come out with
			// flipped signs, which these branches undo.
			if(ptb[i]>=0)
			{
				ptb[i]=-(int)(tdist*Math.cos(Math.PI*(double)tdeg/180.0d));
			}
			else
			{
				ptb[i]=(int)(tdist*Math.cos(Math.PI*(double)tdeg/180.0d));
				pt[i]=-pt[i];
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int dx=0;
		int dy=0;
		int coursea=0;
		int courseb=0;
		if(course>0)
		{
			// Target point 150 units from the plane along course minus track: with course equal to
			// track, dx is 0 and dy is the full 150 units, straight up.
			dx=Math.round((float)Math.sin(Math.PI*(course-track)/180.0d)*(float)scaled(150.0d));
			dy=Math.round((float)Math.cos(Math.PI*(course-track)/180.0d)*(float)scaled(150.0d));
			coursea=Math.round((float)Math.sin(Math.PI*(course-track)/180.0d)*((float)(scaled(4)+getPlanePix()/2)));
			courseb=Math.round((float)Math.cos(Math.PI*(course-track)/180.0d)*((float)(scaled(4)+getPlanePix()/2)));
		}
		// Shifts the plane a third of the offset away from the target, so plane and runway
		// together sit near the view centre.
		int x=getWidth()/2-planeBitmap.getWidth()/2-dx/3;
		int y=getHeight()/2-planeBitmap.getHeight()/2+dy/3;
		
		
		
		int planetop=y+planeBitmap.getHeight();
		int planemid=y+planeBitmap.getHeight()/2;
		int xmid=x+planeBitmap.getWidth()/2;
		int arrowsize=scaled(8);
		// Tip of the track arrow, 80 units above the plane centre.
		int tracktop=planemid-scaled(80);
		if(course>0)
		{
			int runwaylength=scaled(250);
			int runwaywidth=scaled(50);
			// Names starting with "H" are drawn as a square of runway width, without final
			// approach lines or centreline.
			if(runwayName.startsWith("H")) runwaylength=runwaywidth;
			// x and y coordinates of the runway corners, centerline, final approach lines and windsock
			int rwx[]=new int [11];
			int rwy[]=new int [11];
			// An end point makes the runway begin at the target and run along its heading;
			// otherwise it is centred on the target.
			int runwaystart=endPoint?0:-runwaylength/2;
			int runwayend=runwaystart+runwaylength;
			
			rwx[0]=-runwaywidth/2;
			rwy[0]=runwaystart;
			rwx[1]=runwaywidth/2;
			rwy[1]=runwaystart;
			rwx[2]=runwaywidth/2;
			rwy[2]=runwayend;
			rwx[3]=-runwaywidth/2;
			rwy[3]=runwayend;
			rwx[4]=0;
			rwy[4]=runwaystart+scaled(30);
			rwx[5]=0;
			rwy[5]=runwayend-scaled(30);
			rwx[6]=0;
			rwy[6]=runwaystart;
			rwx[7]=0;
			rwy[7]=runwaystart-scaled(155);
			rwx[8]=0;
			rwy[8]=runwayend;
			rwx[9]=0;
			rwy[9]=runwayend+scaled(155);
			rwx[10]=-runwaywidth/2-scaled(25);
			rwy[10]=runwaystart+scaled(25);
			// Track 0 counts as unknown, so the runway turns by its own heading alone.
			if(track>0)
			{
				rotateRunway(rwx,rwy,runwayheading-track);
			}
			else
			{
				rotateRunway(rwx,rwy,runwayheading);
			}
			
			// Moves all points from runway-local offsets to the target point on screen.
			for(int i=0;i<11;i++)
			{
				rwx[i]+=xmid+dx;
				rwy[i]+=planemid-dy;
			}
			runwayPaint.setStyle(Paint.Style.FILL);
			if(isGrass)
				runwayPaint.setColor(0xFF005500);
			else
				runwayPaint.setColor(0xFF555555);
			
			if(!runwayName.startsWith("H")) {
				canvas.drawLine(rwx[6],rwy[6],rwx[7],rwy[7],finalPaint);
				canvas.drawLine(rwx[8],rwy[8],rwx[9],rwy[9],finalPaint);
			}
			
			temppath.reset();
			temppath.moveTo(rwx[0],rwy[0]);
			temppath.lineTo(rwx[1],rwy[1]);
			temppath.lineTo(rwx[2],rwy[2]);
			temppath.lineTo(rwx[3],rwy[3]);
			temppath.lineTo(rwx[0],rwy[0]);
			// Fills and then outlines the same path, leaving the paint on white stroke for the
			// centreline.
			canvas.drawPath(temppath, runwayPaint);
			runwayPaint.setStyle(Paint.Style.STROKE);
			runwayPaint.setColor(Color.WHITE);
			canvas.drawPath(temppath, runwayPaint);
			// The start edge (corners 0 to 1) carries the first runway number.
			temppath.reset();
			temppath.moveTo(rwx[0],rwy[0]);
			temppath.lineTo(rwx[1],rwy[1]);
			
			
			String rln[]=runwayName.split("/");
			String idn[]=ident.split("-");
			String wnm[];
			// With "09/27" and an identifier ending "-27", the order swaps to 27, 09, so the named
			// end's number sits at the start edge.
			if(rln.length>1) {
				if(idn.length>1&&rln[1].equals(idn[1]))
					wnm=new String[]{rln[1],rln[0]};
				else
					wnm=new String[]{rln[0],rln[1]};
			}
			else
				wnm=new String[]{rln[0]};
			
			
			if(!runwayName.startsWith("H")) {
				runwayPaint.setPathEffect(longDashPath);
				canvas.drawLine(rwx[4],rwy[4],rwx[5],rwy[5],runwayPaint);
				runwayPaint.setPathEffect(null);
			}
					
			
			// A shadow radius of 0 removes the shadow layer for the numbers; the shadow is
			// restored after them.
			textPaint.setShadowLayer(0,scaled(1),scaled(1),Color.BLACK);
			textPaint.setTextSize(scaled(20));
			textPaint.setFakeBoldText(true);
			// Drops one leading zero, so "09" is painted as "9".
			if(wnm[0].startsWith("0"))
				wnm[0]=wnm[0].substring(1);
			canvas.drawTextOnPath(wnm[0], temppath,0,scaled(-5), textPaint);
			if(wnm.length>1) {
				temppath.reset();
				temppath.moveTo(rwx[2],rwy[2]);
				temppath.lineTo(rwx[3],rwy[3]);
				if(wnm[1].startsWith("0"))
					wnm[1]=wnm[1].substring(1);
				canvas.drawTextOnPath(wnm[1], temppath,0,scaled(-5), textPaint);
			}
			
			
			
			textPaint.setShadowLayer(1,1,1,Color.BLACK);
			temppath.reset();
			temppath.moveTo(rwx[1],rwy[1]);
			temppath.lineTo(rwx[2],rwy[2]);
			textPaint.setTextSize(scaled(14));
			textPaint.setColor(0xffaaaaaa);
			// The same length×width text goes along both long sides.
			canvas.drawTextOnPath(Integer.toString(length)+"\u00d7"+Integer.toString(width), temppath, 0, scaled(18), textPaint);
			temppath.reset();
			temppath.moveTo(rwx[3],rwy[3]);
			temppath.lineTo(rwx[0],rwy[0]);
			canvas.drawTextOnPath(Integer.toString(length)+"\u00d7"+Integer.toString(width), temppath, 0, scaled(18), textPaint);
			
			// Restores the shared text paint for the track label and later frames.
			textPaint.setTextSize(scaled(18));
			textPaint.setColor(-1);
			textPaint.setFakeBoldText(false);
			if(winddir>0)
			{
				// Copies windmatrix so it keeps only the rotation, with the translation to point
				// 10 added per frame.
				tempmatrix.set(windmatrix);
				tempmatrix.postTranslate(rwx[10],rwy[10]);
				canvas.drawBitmap(windsockBitmap,tempmatrix,null);
			}
			coursePaint.setPathEffect(dashPath);
			// Course line from just outside the plane icon (4 units past half its size) out to the
			// target.
			canvas.drawLine(xmid+coursea,planemid-courseb,xmid+dx,planemid-dy,coursePaint);
			coursePaint.setPathEffect(null);
		}
		
		trackPaint.setPathEffect(dashPath);
		// Track line from just above the plane icon up to the arrow tip.
		canvas.drawLine(xmid,planemid-scaled(4)-getPlanePix()/2,xmid,tracktop,trackPaint);
		trackPaint.setPathEffect(null);
		// Two strokes from the tip form the arrowhead, each 8 units back and to one side.
		canvas.drawLines(new float[]{xmid-arrowsize,tracktop+arrowsize,xmid,tracktop,xmid,tracktop,xmid+arrowsize,tracktop+arrowsize},trackPaint);
		
		String trackString;
		if(track>0) {
			canvas.drawBitmap(planeBitmap,x,y,planePaint);
			// Zero-padded: track 5 reads "005°".
			trackString=String.format("%03d", track)+"\u00b0";
		} else {
			canvas.drawBitmap(unsureBitmap,x,y,planePaint);
			trackString="---\u00b0";
		}
		textPaint.setColor(0xff99ffff);
		canvas.drawText(trackString, xmid, planetop+scaled(23), textPaint);
		textPaint.setColor(-1);
		tempmatrix.reset();
		
		int nw=northBitmap.getWidth()/2;
		int nh=northBitmap.getHeight()/2;
		// Pointer centre sits 1.5 half-sizes from the corner: a 60 px bitmap gives nw 30 and
		// centre 45, turned by -track about its own middle.
		int center=(int)(1.5* Math.max(nw, nh));
		tempmatrix.postRotate(-track, nw, nh);
		tempmatrix.postTranslate(center-nw, center-nh);
		
		canvas.drawBitmap(northBitmap,tempmatrix,textPaint);
		
	}

}
