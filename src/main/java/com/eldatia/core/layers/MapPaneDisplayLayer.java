package com.eldatia.core.layers;

import com.eldatia.core.ImageViewer;

/** Layer that is fixed to ImageViewer components */
public abstract class MapPaneDisplayLayer extends DisplayLayer {
    /**
     * The same object as parent, typed as ImageViewer for the subclasses.
     */
    ImageViewer iv;

    public MapPaneDisplayLayer(ImageViewer parent, double zoomOffset) {
        super(parent, zoomOffset);
        iv = parent;
    }
}
