package com.norvevan.beaconmanager.activities.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.beaconmanager.activities.monitoring.EditBeaconActivity;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.tools.BeaconReceiver;
import com.norvevan.beaconmanager.tools.ScanMode;
import com.norvevan.beaconmanager.tools.ScanService;
import com.norvevan.universaladapters.annotations.Title;

/**
 * The launcher's nearby page: lists the beacons of global monitoring; tapping one saves it.
 */
@Title(textResID = R.string.nearby_beacons)
public class NearbyBeaconsFragment extends Fragment implements BeaconReceiver.BeaconReceiverListener,
        AdapterView.OnItemClickListener {
    private BeaconsOnMapFragment.BeaconListAdapter adapter = new BeaconsOnMapFragment.BeaconListAdapter();
    private BeaconReceiver receiver = new BeaconReceiver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_nearby_beacons, container, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter(ScanService.Contract.MONITOR_SNAPSHOT_GLOBAL));
        if (ScanService.getMode() == ScanMode.DISABLED) {
            ScanService.ScanIntents.startGlobalMonitoring(getActivity());
        }
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        adapter.events = ScanService.ScanIntents.getGlobalMonitorEvents(intent);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Beacon beacon = adapter.getEvent(position).getBeacon();
        ScanService.ScanIntents.startSingleMonitoring(getActivity(), beacon.mac);
        Intent intent = new Intent(getActivity(), EditBeaconActivity.class);
        intent.putExtra("EXTRA_BEACON", beacon);
        intent.putExtra("EXTRA_NEXT_STEP_CALIBRATE", true);
        // the launcher gets the result: a saved beacon makes this page anew
        getActivity().startActivityForResult(intent, MainActivity.REQUEST_SAVE_BEACON);
    }
}
