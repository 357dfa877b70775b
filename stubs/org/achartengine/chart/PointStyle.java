// Stand-in for AChartEngine's PointStyle (the library is not served by any registry here).
// Only the style the app sets is offered.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
