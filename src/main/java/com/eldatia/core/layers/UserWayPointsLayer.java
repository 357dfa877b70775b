/*
 * Shows the user's waypoints that fall inside the visible area as labels, each pointing away from
 * the centre of the group and placed to avoid overlaps. viewportChanged builds a new label list
 * while holding the waypoint store's read lock, then swaps it into visibleLabels inside
 * layerDataWrite. draw only paints that list under layerDataRead, so the placement work stays out
 * of drawing.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.eldatia.core.Boundary;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.FlightPlan;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Label;
import com.eldatia.core.UserWayPoints;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class UserWayPointsLayer extends MapPaneDisplayLayer {
	final public static int COLOR=0xFFFF8800;
	private final float labelRadius=EldaTiaActivity.S(10);
	private LinkedList<Label> visibleLabels=new LinkedList<Label>();
	private int textSize=EldaTiaActivity.S(24);

	public UserWayPointsLayer(ImageViewer iv, double scale) {
		super(iv, scale);
	}

	/**
	 * Labels built by the next viewportChanged use the new size; labels already built keep theirs.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		projection.postDraw();
	}

	public void draw(final Canvas canvas, double scale) {
		if (!layerDataRead(
				new Runnable() {
					public void run() {
						for (Label item:visibleLabels) {
							item.draw(canvas);
						}
					}
				}
				)) {
			// redraw request
			projection.postDraw();
		}
	}


	public void viewportChanged() {
		// iv may not be set yet
		if (iv==null) return;

		final LinkedList<Label> tempLabels=new LinkedList<Label>();

		layerDataRead(UserWayPoints.points.lock.readLock(),
				new Runnable() {
					public void run() {
						Boundary bbox = iv.getLatLonBoundary();
						FlightPlan flightplan = iv.getFlightPlan();

						RectF rect=null;

						Iterator<Map.Entry<String,UserWayPoints.UserWayPoint>> it = UserWayPoints.points.getIterator();;
						while (it!=null && it.hasNext()) {
							Map.Entry<String,UserWayPoints.UserWayPoint> pair = it.next();
							UserWayPoints.UserWayPoint wp = pair.getValue();
							if (!bbox.containsPoint(wp.lat, wp.lon)) continue;
							// With a flight plan of two or more non-label entries, waypoints whose
							// name appears in the plan get no label here.
							if (flightplan!=null && flightplan.getNonLabelCount()>=2) {
								if (flightplan.countIcao(wp.name)>0) continue;
							}

							Label l = new Label(iv, wp.name, 0, labelRadius,
									UserWayPointsLayer.COLOR, wp.lat, wp.lon);
							l.setTextSize(textSize);
							tempLabels.add(l);

							PointF pt = l.getAnchor();

							// bounding box of all visible waypoint anchors
							if (rect==null) {
								rect=new RectF(pt.x, pt.y, pt.x, pt.y);
							} else {
								rect.union(pt.x, pt.y);
							}
						}

						if (rect!=null) {

							// center of the visible waypoints
							PointF planePt = new PointF(rect.left+rect.width()/2,rect.top+rect.height()/2);

							for (int i=0; i<tempLabels.size(); i++) {
								Label l = tempLabels.get(i);
								PointF pt = l.getAnchor();
								// atan2(dx, -dy) gives a bearing clockwise from screen up: an
								// anchor straight above the centre gives 0 degrees, and one
								// directly to the right gives 90.
								float atan = (float)Math.atan2(pt.x-planePt.x, planePt.y-pt.y);
								atan = GeoPoint.normalizeDirectionFloat((float)(atan*180.0/Math.PI));
								// rotate the label in 15 degree steps until it no longer overlaps another one
								int rings=0;
								// Up to 24 tries at 0, 15, ..., 345 degrees past the first radial,
								// checked only against labels whose draw flag is set. If every try
								// overlaps, the label stays hidden at the last radial.
								do {
									l.setDrawLabel(true);
									l.setRadial((rings*15.0f)+atan);
									l.calcTextBounds();	
									for (int j=0; j<tempLabels.size() && l.getDrawLabel(); j++) 
										if (i!=j) {
											Label lj =  tempLabels.get(j);
											l.setDrawLabel(lj.getDrawLabel() && l.overlap(lj, false) ? false : true);
										}
									rings++;
								} while ((rings*15.0)<360.0 && !l.getDrawLabel());
							}
						}
					}});
		
		layerDataWrite(new Runnable() {
			public void run() {
				visibleLabels=tempLabels;
			}
		});
	}

}
