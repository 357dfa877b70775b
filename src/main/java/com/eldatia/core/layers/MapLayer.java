/*
 * When toggled on, outlines each finished map tile and writes the chart name, scale and tile
 * coordinates inside it; when off, mapTileComplete returns at once.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.eldatia.core.ImageViewer;

public class MapLayer extends AbstractMapLayer {
    private boolean showMapTileInfo = false;   // Useful for debugging.

    public MapLayer(ImageViewer parent, double zoomOffset) {
        super(parent, zoomOffset);
    }

    public void toggleShowMapTileInfo() {
        showMapTileInfo = !showMapTileInfo;
    }

    /**
     * A fresh Paint is made per tile; the text sits 2 pixels right of and 30 below the tile's
     * top-left corner.
     */
    @Override
    public void mapTileComplete(Canvas c, Rect destRect, int tileX, int tileY) {
        // This is just debugging info.
        if (!showMapTileInfo) return;

        Paint p = new Paint();
        p.setColor(0xff000000);
        p.setStyle(Paint.Style.STROKE);
        c.drawRect(destRect, p);
        p.setTextSize(24);
        p.setColor(0xffe00000);

        c.drawText(String.format("%s %d (%d,%d)", chart.name, chart.scale, tileX, tileY),
                destRect.left + 2, destRect.top + 30, p);
    }
}
