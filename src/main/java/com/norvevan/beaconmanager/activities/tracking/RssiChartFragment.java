/*
 * Charts the RSSI of each beacon in a scan session over time and lets the user choose which
 * beacons are plotted. onCreateView loads the session from the arguments and wraps each beacon in
 * a BeaconSeries with a palette colour. It draws every series and lists them as switch rows in a
 * RecyclerView inside a sliding-up panel. A switch only flips its series' enabled flag, and the
 * chart is rebuilt from the enabled series when the panel collapses. Each beacon's events are
 * thinned by filterCloseEvents before plotting, and x values are seconds since the session start,
 * which TimeAxisFormatter turns into hour, minute and second labels.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.orm.SQL;
import com.norvevan.universaladapters.annotations.Title;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments must carry EXTRA_SCAN_SESSION_ID, and the fragment listens to its own sliding panel to
 * know when to redraw.
 */
@Title(textResID = R.string.rssi_chart)
public class RssiChartFragment extends Fragment implements SlidingUpPanelLayout.PanelSlideListener {

    private LineChart chart;
    private ScanSession scanSession;
    private RecyclerView recyclerView;
    private SeriesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rssi_chart, container, false);

        chart = (LineChart) root.findViewById(R.id.chart);
        YAxis leftAxis = chart.getAxisLeft();
        // The left axis is fixed to -100 to 0 rather than fitted to the data, so the scale stays
        // the same across redraws.
        leftAxis.setAxisMaximum(0f);
        leftAxis.setAxisMinimum(-100f);
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new TimeAxisFormatter());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis carries labels, and the description text is turned off as well.
        rightAxis.setEnabled(false);
        Description description = new Description();
        description.setEnabled(false);
        chart.setDescription(description);

        SlidingUpPanelLayout panelLayout = (SlidingUpPanelLayout) root.findViewById(R.id.root_view);
        panelLayout.addPanelSlideListener(this);

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new RuntimeException("Null bundle");
        }
        // A missing ID reads as -1; the fragment throws when no session comes back rather than
        // drawing an empty chart.
        long scanSessionId = bundle.getLong("EXTRA_SCAN_SESSION_ID", -1);
        scanSession = SQL.getByID(ScanSession.class, scanSessionId);
        if (scanSession == null) {
            throw new RuntimeException("Scan session with id " + scanSessionId + " not found");
        }

        // Every series starts enabled, so the first draw shows all beacons.
        List<BeaconSeries> series = BeaconSeries.buildSeries(scanSession.getBeacons(), getActivity());

        updateChart(series, scanSession);

        // The adapter holds the same series objects passed to the chart, so switch changes are
        // seen later by getEnabledSeries.
        adapter = new SeriesAdapter(series);
        recyclerView = (RecyclerView) root.findViewById(R.id.beacons_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return root;
    }

    // Keeps only events followed by the next one more than 500 ms later, and the last event.
    private static List<ScanEvent> filterCloseEvents(List<ScanEvent> scanEvents) {
        // Null or empty input returns null, and a single event is returned unchanged. For example,
        // times 0, 300, 1000 and 1200 ms give gaps of 300, 700 and 200, so the events at 300 and
        // 1200 ms are kept.
        if (scanEvents == null || scanEvents.isEmpty()) {
            return null;
        }
        if (scanEvents.size() <= 1) {
            return scanEvents;
        }

        List<ScanEvent> filtered = new ArrayList<>(scanEvents.size());

        for (int i = 0; i < scanEvents.size() - 1; i++) {
            ScanEvent current = scanEvents.get(i);
            ScanEvent next = scanEvents.get(i + 1);

            long delta = next.scanTime - current.scanTime;

            // The test is strictly greater than 500, so a gap of exactly 500 ms drops the earlier
            // event.
            if (delta > 500) {
                filtered.add(current);
            }
        }
        // The last event has no successor to compare with, so it is always kept.
        filtered.add(scanEvents.get(scanEvents.size() - 1));

        return filtered;
    }

    private void updateChart(List<BeaconSeries> seriesList, ScanSession scanSession) {
        // A null list, which buildSeries returns when there are no beacons, leaves the chart
        // untouched.
        if (seriesList == null) return;
        List<ILineDataSet> dataSets = new ArrayList<>(seriesList.size());

        for (int i = 0; i < seriesList.size(); i++) {
            BeaconSeries beaconSeries = seriesList.get(i);
            Beacon beacon = beaconSeries.beacon;

            // Events are fetched again on every rebuild, including each time the panel collapses.
            List<ScanEvent> events = beacon.getEventsForSession(scanSession);

            // Beacons with no events in the session get no data set, though their switch still
            // appears in the list.
            if (events == null || events.size() <= 0) {
                continue;
            }

            List<Entry> entries = new ArrayList<>(events.size());

            events = filterCloseEvents(events);

            for (ScanEvent event : events) {
                // Converts the offset from the session start to seconds for the time axis; when
                // both times are integers the fraction is dropped, so 2750 ms plots at 2.
                float x = (event.scanTime - scanSession.startTime) / 1000;
                float y = event.rssi;
                entries.add(new Entry(x, y));
            }

            // Each data set is labelled with the beacon's MAC, drawn in its series colour and
            // shows a value label on each point.
            LineDataSet lineDataSet = new LineDataSet(entries, beacon.mac);
            lineDataSet.setCircleRadius(10.0f);
            lineDataSet.setCircleColor(beaconSeries.color);
            lineDataSet.setLineWidth(7f);
            lineDataSet.setValueTextSize(10f);
            lineDataSet.setDrawValues(true);

            lineDataSet.setColor(beaconSeries.color);

            dataSets.add(lineDataSet);
        }

        // An empty list still produces LineData, so disabling every series clears the plot.
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.invalidate();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        Log.d("Panel", "prevState: " + previousState + " newState: " + newState);
        // Only the collapsed state redraws, so switches toggled while the panel is open take
        // effect together once it closes.
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            updateChart(adapter.getEnabledSeries(), scanSession);
        }
    }

    private class TimeAxisFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float seconds, AxisBase axis) {
            // Splits the truncated seconds into hours, minutes mod 60 and seconds mod 60, leaving
            // out zero leading units: 3725 shows hours 1, minutes 2 and seconds 5; 125 shows only
            // minutes 2 and seconds 5; 42 shows only seconds.
            int s = ((int) seconds) % 60;
            int m = (((int) seconds) / 60) % 60;
            int h = (((int) seconds) / 3600);

            return h > 0 ? h + " ч " + m + " м " + s + " с" :
                    m > 0 ? m + " м " + s + " с" : s + " с";
        }
    }

    /**
     * Shows one switch row per series in the panel, reading and writing the same BeaconSeries
     * objects that the fragment charts.
     */
    static class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder> {

        private List<BeaconSeries> series;

        public SeriesAdapter(List<BeaconSeries> series) {
            this.series = series;
        }

        @Override
        public SeriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_beacon_filter_new, parent, false);
            return new SeriesViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SeriesViewHolder holder, int position) {
            holder.bind(series.get(position));
        }

        @Override
        public int getItemCount() {
            return series == null ? 0 : series.size();
        }

        @Override
        public void onViewRecycled(SeriesViewHolder holder) {
            super.onViewRecycled(holder);
            // Clearing the bound series means the setChecked call in the next bind sees null and
            // writes nothing into the old series.
            holder.clear();
        }

        /**
         * Builds a new list on each call, in adapter order, holding the same objects the switches
         * edit.
         */
        public List<BeaconSeries> getEnabledSeries() {
            ArrayList<BeaconSeries> enabledSeries = new ArrayList<>(series.size());
            for (BeaconSeries series : this.series) {
                if (series.enabled) {
                    enabledSeries.add(series);
                }
            }
            enabledSeries.trimToSize();
            return enabledSeries;
        }

        static class SeriesViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

            private ImageView colorView;
            private TextView macView;
            private Switch enabledSwitch;
            private BeaconSeries series;

            public SeriesViewHolder(View itemView) {
                super(itemView);
                colorView = (ImageView) itemView.findViewById(R.id.beacon_color);
                macView = (TextView) itemView.findViewById(R.id.beacon_mac);
                enabledSwitch = (Switch) itemView.findViewById(R.id.enabled);
                enabledSwitch.setOnCheckedChangeListener(this);
            }

            void bind(BeaconSeries series) {
                // The switch state comes from the series, so a reused row shows the new beacon's
                // setting.
                enabledSwitch.setChecked(series.enabled);
                this.series = series;
                colorView.setImageDrawable(new ColorDrawable(this.series.color));
                macView.setText(series.beacon.mac);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The null check skips callbacks that arrive before bind or after clear.
                if (series != null) {
                    series.enabled = isChecked;
                }
            }

            public void clear() {
                series = null;
            }
        }
    }

    /**
     * A beacon together with its chart colour and whether it is currently plotted; enabled starts
     * true.
     */
    private static class BeaconSeries {
        Beacon beacon;
        boolean enabled;
        int color;

        BeaconSeries(Beacon beacon, int color) {
            this.beacon = beacon;
            this.color = color;
            this.enabled = true;
        }

        public static List<BeaconSeries> buildSeries(List<Beacon> beacons, Context context) {
            if (beacons == null) {
                return null;
            }
            List<BeaconSeries> series = new ArrayList<>(beacons.size());
            // Colours cycle through the chart_colors palette: with five colours, the sixth beacon
            // (index 5) reuses the first.
            int[] colors = context.getResources().getIntArray(R.array.chart_colors);

            for (int i = 0; i < beacons.size(); i++) {
                Beacon beacon = beacons.get(i);
                series.add(new BeaconSeries(beacon, colors[i % colors.length]));
            }

            return series;
        }
    }

}
