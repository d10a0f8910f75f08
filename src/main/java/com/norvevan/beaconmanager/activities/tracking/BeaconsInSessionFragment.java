/*
 * Lists the beacons recorded in one scan session. The session id comes from the fragment
 * arguments, and the session is loaded through SQL.getByID. Its beacon list goes to a RecyclerView
 * adapter that shows type, name and MAC for each row and sends row clicks back to the fragment. A
 * missing argument bundle or an unknown session id stops creation with a RuntimeException.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.orm.SQL;
import com.norvevan.universaladapters.annotations.Title;

import java.util.List;

@Title(textResID = R.string.beacons)
public class BeaconsInSessionFragment extends Fragment {
    private RecyclerView beaconsRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        View view = inflater.inflate(R.layout.fragment_beacons_in_session, container, false);

        //init variables by arguments
        //find and get that arguments
        Bundle bundle = getArguments();
        if (bundle == null) throw new RuntimeException("Null bundle");

        // A missing id falls back to -1, and whatever the lookup returns is checked for null just
        // below.
        long currentSessionId = bundle.getLong("EXTRA_SCAN_SESSION_ID", -1);
        ScanSession session = SQL.getByID(ScanSession.class, currentSessionId);

        if (session == null)
            throw new RuntimeException("Scan session with id " + currentSessionId + " not found");

        List<Beacon> beacons = session.getBeacons();

        //init views
        beaconsRecyclerView = (RecyclerView) view.findViewById(R.id.beacons_rv);
        beaconsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        BeaconAdapter adapter = new BeaconAdapter(this, beacons);
        beaconsRecyclerView.setAdapter(adapter);

        //return view
        return view;
    }

    private void onBeaconClick(View view, Beacon beacon) {

    }

    /**
     * The adapter is static, so it holds no hidden reference to the fragment; the explicit
     * fragment field is used only to route row clicks. It extends the raw Adapter type, so
     * onBindViewHolder casts the holder.
     */
    private static class BeaconAdapter extends RecyclerView.Adapter {
        private BeaconsInSessionFragment fragment;
        private List<Beacon> beacons;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder is the only factory and always returns a
            // BeaconViewHolder.
            bindBeacon((BeaconViewHolder) holder, position);
        }

        public BeaconAdapter(BeaconsInSessionFragment fragment, List<Beacon> beacons) {
            this.fragment = fragment;
            this.beacons = beacons;
        }

        public BeaconViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_beacon, parent, false);
            return new BeaconViewHolder(view);
        }

        public void bindBeacon(BeaconViewHolder holder, int position) {
            final Beacon beacon = beacons.get(position);
            holder.bind(beacon);
            // A new listener is set on every bind, so a recycled row reports the beacon now at its
            // position, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onBeaconClick(v, beacon);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list is shown as zero rows instead of failing.
            return beacons == null ? 0 : beacons.size();
        }

        static class BeaconViewHolder extends RecyclerView.ViewHolder {
            View namePanel;
            TextView typeView;
            TextView nameView;
            TextView macView;

            public BeaconViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.customName);
                typeView = (TextView) itemView.findViewById(R.id.type);
                macView = (TextView) itemView.findViewById(R.id.mac);
                namePanel = itemView.findViewById(R.id.name_panel);
            }

            void bind(Beacon beacon) {
                // Maps the two known beacon types to their display labels.
                switch (beacon.getType()) {
                    case EDDYSTONE:
                        typeView.setText("Eddystone");
                        break;
                    case IBEACON:
                        typeView.setText("iBeacon");
                        break;
                }
                String name = beacon.getName();
                // A null name hides the name panel with INVISIBLE, which keeps its space so rows
                // stay the same height. VISIBLE is set back explicitly because rows are reused.
                if (name == null) {
                    namePanel.setVisibility(View.INVISIBLE);
                } else {
                    namePanel.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
                macView.setText(beacon.mac);
            }
        }
    }
}
