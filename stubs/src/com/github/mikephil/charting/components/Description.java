// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.Description), not served:
// the chart's description label; the app only switches it off, and it carries no text here.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
