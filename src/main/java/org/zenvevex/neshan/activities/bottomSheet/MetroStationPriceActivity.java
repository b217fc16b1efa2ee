package org.zenvevex.neshan.activities.bottomSheet;

/**
 * A metro station's fare table; the same title-and-table screen as its timetable.
 */
public class MetroStationPriceActivity extends MetroStationTimingActivity {
}
