/*
 * Draws a text label offset from an anchor point on the image viewer and reports the screen
 * rectangles it covers. The anchor is either a fixed screen point or a latitude/longitude
 * converted through ImageViewer.locToXY on each use, so a geographic anchor follows map movement.
 * The text sits at a radial (degrees, 0 up, clockwise) and radius from the anchor, pushed out by
 * half its height or width depending on direction. Priority controls drawing (-1 hides the text)
 * and sort order via compareTo. overlap compares padded rectangles for collision detection.
 */
package com.eldatia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Label implements Comparable<Label> {
  private ImageViewer iv;
  private double lat, lon;
  private float radial, radius;
  /**
   * anchorRadius is half the side of the anchor marker's box.
   */
  private int anchorRadius = 0, priority = 0;
  private boolean drawAnchor = true, useShadow = false, useSquare = false, debug = false;
  @Nullable private Paint background = new Paint(), foreground = new Paint();
  @Nullable private PointF anchor = null;
  @NonNull private Rect anchorBounds = new Rect();
  @Nullable private String text = null;
  @NonNull private Rect textBounds = new Rect();

  public Label(ImageViewer iv, String text, float radial, float radius, int textColor) {
    this.iv = iv;
    anchorRadius = iv.S(4);

    setText(text);
    setRadial(radial);
    setRadius(radius);

    // background is a translucent black stroke drawn under each marker and glyph as an outline;
    // foreground fills with the label colour.
    background.setTypeface(Typeface.DEFAULT_BOLD);
    background.setTextSize(iv.S(16));
    background.setAntiAlias(true);
    background.setColor(0xAF000000);
    background.setStyle(Paint.Style.STROKE);
    background.setStrokeWidth(iv.S(4));

    foreground.setTypeface(Typeface.DEFAULT_BOLD);
    foreground.setTextSize(iv.S(16));
    foreground.setAntiAlias(true);
    foreground.setColor(textColor);
    foreground.setStyle(Paint.Style.FILL);
    foreground.setStrokeWidth(0);
  }

  public Label(ImageViewer iv, float radial, float radius) {
    this(iv, null, radial, radius, 0xFFFFFFFF);
  }

  public Label(ImageViewer iv, String text, float radial, float radius, int textColor, double Lat, double Lon) {
    this(iv, text, radial, radius, textColor);
    lat = Lat;
    lon = Lon;
  }

  public Label(ImageViewer iv, String text, float radial, float radius, int textColor, PointF xy) {
    this(iv, text, radial, radius, textColor);
    setAnchor(xy);
  }

  public void setAnchor(double Lat, double Lon) {
    // Clears any fixed screen point so getAnchor falls back to converting lat/lon.
    setAnchor(null);
    lat = Lat;
    lon = Lon;
  }

  public void setAnchor(@Nullable PointF xy) {
    if ((anchor = xy) != null) { // Set anchor and bounds rectangle when (re)setting anchor.
      calcAnchorBounds(true);
    }
  }

  @Nullable public PointF getAnchor() { return  (anchor == null) ? iv.locToXY(lat, lon) : anchor; }

  @Nullable public Rect getAnchorBounds() { // This method returns the 'invalidation' Rect for the anchor marker.
    Rect ret = null;
    if (getDrawAnchor()) {
      calcAnchorBounds(false);
      ret = anchorBounds;
    }
    return ret;
  }

  /**
   * Bounds are a square of side 2*anchorRadius centred on the anchor. They are refreshed only when
   * forced or for geographic anchors, whose screen position can change; a fixed anchor keeps the
   * bounds set in setAnchor. Example: anchorRadius 4 at (100.4, 50.6) gives (96, 47, 104, 55).
   */
  private void calcAnchorBounds(boolean force) { // Do a manual 'getter' to make sure we're grabbing the latest anchor.
    @Nullable PointF xy = getAnchor();
    boolean doUpdate = (force || (anchor == null));

    if ((xy != null) && doUpdate) {
      int left = Math.round(xy.x) - anchorRadius;
      int top = Math.round(xy.y) - anchorRadius;
      anchorBounds.set(left, top, (left + (2 * anchorRadius)), (top + (2 * anchorRadius)));
    }
  }

  public void setDrawAnchor(boolean Draw) { drawAnchor = Draw; }
  public boolean getDrawAnchor() { return drawAnchor; }

  /**
   * Enabling keeps a positive priority and lifts -1 to 0.
   */
  public void setDrawLabel(boolean Draw) { priority = Draw ? Math.max(priority, 0) : -1; } // priority = -1 means don't draw label at all.
  public boolean getDrawLabel() { return (priority >= 0); }

  public void setUseShadow(boolean State) { useShadow = State; }
  public void setUseSquare(boolean State) { useSquare = State; }

  public void setText(String label) { text = label; }
  public void setTextSize(int size) { background.setTextSize(size); foreground.setTextSize(size); }
  public void setRadial(float direction) { radial = GeoPoint.normalizeDirectionFloat(direction); } // Angle between anchor point and label position.
  public float getRadial() { return radial; }
  public void setRadius(float length) { radius = length; } // Distance from anchor point to label position.
  public void setColor(int color) { foreground.setColor(color); }
  public void setDebug(boolean State) { debug = State; }

  /**
   * Debug example: text "ABC", radial 45.4, radius 20 gives "ABC (045-20)".
   */
  public String getText() { return debug ? String.format("%s (%03d-%d)", text, Math.round(radial), Math.round(radius)) : text; }

  public void setPriority(int Priority) { priority = Priority; }
  public int getPriority() { return priority; }

  public boolean overlap(Label label, boolean redrawTextbox) { // Used to detect collisions between labels.
    // Each rectangle is padded by S(5) before testing text against text, our text against their
    // anchor, and our anchor against their text. Anchor against anchor is never a collision, and a
    // null rectangle (hidden label or anchor) never collides.
    @Nullable Rect textbox = getRectWithMargin(label.getTextBounds(redrawTextbox));
    @Nullable Rect anchor = getRectWithMargin(label.getAnchorBounds());
    @Nullable Rect ourTextbox = getRectWithMargin(getTextBounds(redrawTextbox));
    @Nullable Rect ourAnchor = getRectWithMargin(getAnchorBounds());

    return (((ourTextbox != null) && (textbox != null) && Rect.intersects(ourTextbox, textbox)) ||
            ((ourTextbox != null) && (anchor != null) && Rect.intersects(ourTextbox, anchor)) ||
            ((ourAnchor != null) && (textbox != null) && Rect.intersects(ourAnchor, textbox)));
  }

  private Rect getRectWithMargin(Rect r) {
    Rect ret = null;

    if (r != null) {
      int margin =  iv.S(5);
      ret = new Rect(r.left - margin, r.top - margin, r.right + margin, r.bottom + margin);
    }

    return ret;
  }

  public void calcTextBounds() { // Calculate Text position and size bounds.
    String text = getText();
    foreground.getTextBounds(text, 0, text.length(), textBounds);

    float radiusV = 0, radiusH = 0;

    // With radius 0 both stay 0, so the text is centred on the anchor.
    if (radius > 0) {
      radiusV += radius + (textBounds.height() / 2.0F);
    }

    if (radius > 0) {
      radiusH += radius + (textBounds.width() / 2.0F);
    }

    double baseRadius = Math.min(radiusV, radiusH);
    // Blends radiusV and radiusH by direction: the sine term works out to -cos(2θ) or cos(2θ)
    // depending on which radius is larger. So 0° and 180° use radiusV, 90° and 270° use radiusH,
    // and diagonals fall between. Example: radius 10 and text 40x12 give radiusV 16 and radiusH
    // 30; radial 0 yields 16, 45 yields 23, 90 yields 30.
    float elliptical = (float) (baseRadius + Math.abs(radiusH - radiusV) * (Math.sin(((radial * Math.PI) / 90) - Math.signum(radiusH - radiusV) * (Math.PI / 2)) + 1) / 2);

    @Nullable PointF xy = getAnchor();
    // The point at that distance, moving clockwise from up, is the text centre; the variable
    // bottom holds the top edge. Continuing the example with the anchor at (100,100) and radial 0:
    // left 80, top 78, giving (80,78,120,90).
    int left = Math.round(xy.x + (elliptical * (float) (Math.sin((radial * Math.PI) / 180))) - (textBounds.width() / 2.0F));
    int bottom = Math.round(xy.y - (elliptical * (float) (Math.cos((radial * Math.PI) / 180))) - (textBounds.height() / 2.0F) - 0);

    textBounds.set(left, bottom, (left + textBounds.width()), (bottom + textBounds.height()));
  }

  public Rect getTextBounds(boolean doUpdate) { // This method returns the 'invalidation' Rect for the label itself.
    Rect ret = null;
    if (getDrawLabel()) {
      // Passing false reuses bounds from an earlier pass, such as an overlap check.
      if (doUpdate) {
        calcTextBounds();
      }
      ret = textBounds;
    }

    return ret;
  }

  public void draw(Canvas canvas) { draw(canvas, true); }
  public void draw(Canvas canvas, boolean doTextBoundsUpdate) {
    @Nullable PointF xy = getAnchor();

    // Draw shadow...
    if (useShadow) {
      // Black shadow of radius S(3), offset S(2) right and down.
      foreground.setShadowLayer(useShadow ? iv.S(3) : 0, iv.S(2), iv.S(2), 0xFF000000);
    } else {
      foreground.clearShadowLayer();
    }

    // Debug draws a line from the anchor to the text centre and the text box in the outline paint,
    // and always draws both anchor and text.
    if (debug) { // Draw chalk
      calcTextBounds();
      canvas.drawLine(xy.x, xy.y, textBounds.left + (textBounds.width() / 2.0F), textBounds.top + (textBounds.height() / 2.0F), background);
      canvas.drawRect(textBounds, background);
    }

    if (debug || getDrawAnchor()) {
      calcAnchorBounds(false);

      // The dark outline goes beneath only when there is no shadow; the filled marker is always
      // drawn on top.
      if (!useShadow) {
        if (!useSquare) {
          canvas.drawCircle(xy.x, xy.y, (float) anchorRadius, background);
        } else {
          canvas.drawRect(anchorBounds, background);
        }
      }

      if (!useSquare) {
        canvas.drawCircle(xy.x, xy.y, (float) anchorRadius, foreground);
      } else {
        canvas.drawRect(anchorBounds, foreground);
      }
    }

    if (debug || getDrawLabel()) {
      String text = getText();

      // Debug already recomputed bounds above; otherwise callers may pass false to keep bounds
      // from the collision pass.
      if (!debug && doTextBoundsUpdate) {
        calcTextBounds();
      }

      // draw text
      if (!useShadow) {
        // The baseline is the box's bottom edge; the stroked outline is drawn first and the fill
        // on top.
        canvas.drawText(text, textBounds.left, textBounds.top + textBounds.height() - 0, background);
      }
      canvas.drawText(text, textBounds.left, textBounds.top + textBounds.height() - 0, foreground);
    }
  }

  @Override
  public int compareTo(Label l) {
    // Lower priority sorts first; equal priorities fall back to text order.
    int ret = (int) Long.signum(priority - l.getPriority());
    return (ret == 0) ? getText().compareTo(l.getText()) : ret;
  }
}
