/*
 * Shows every stored beacon from the SQL store in a RecyclerView and lets the user act on them. A
 * long press opens a popup menu whose actions edit a beacon's name, TX power or comment, delete
 * it, or ask ScanService to track it or take a snapshot. Selecting items starts a contextual
 * action mode for bulk removal. While the fragment is resumed, a BeaconReceiver forwards
 * scan-service results and Bluetooth or location changes to onReceive. onReceive updates or
 * dismisses the single shared dialog field used by both the tracking and the snapshot flows.
 */
package com.norvevan.beaconmanager.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.beaconmanager.tools.BeaconReceiver;
import com.norvevan.fileselector.DividerItemDecoration;
import com.norvevan.beaconmanager.tools.ScanService;
import com.norvevan.beaconmanager.tools.touch.SelectableAdapter;
import com.norvevan.orm.SQL;
import com.norvevan.universaladapters.annotations.Title;

import java.util.List;

/**
 * Acts as its own ActionMode.Callback for bulk deletion and as the BeaconReceiver listener, so
 * both the contextual bar and broadcast handling read this fragment's fields directly.
 */
@Title(text = "Known beacons")
public class KnownBeaconsFragment extends Fragment implements ActionMode.Callback, BeaconReceiver.BeaconReceiverListener {

    /**
     * Assigned in onAttach only when the host is an AppCompatActivity; otherwise it stays null.
     * onSelectionStarted needs it to start the support action mode.
     */
    private AppCompatActivity host;

    private RecyclerView recyclerView;
    /**
     * Written only when reloadBeacons has to create a new adapter. The action-mode callbacks read
     * it for the selection.
     */
    private BeaconAdapter adapter;

    /**
     * Set when the adapter reports that selection started; finished again when selection ends.
     */
    private ActionMode actionMode;
    private BeaconReceiver receiver;
    private boolean locationEnabled;
    /**
     * Both flags are rewritten each time isBluetoothEnabled or isLocationEnabled runs.
     * bluetoothEnabled is also flipped by Bluetooth state broadcasts, so each off transition is
     * acted on only once.
     */
    private boolean bluetoothEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_known_beacons, container, false);
        recyclerView = (RecyclerView)root.findViewById(R.id.beacons_rv);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Must come after the layout manager is set. The RecyclerView has no adapter yet, so this
        // first call creates the BeaconAdapter.
        reloadBeacons();

        // The receiver must exist before onResume() registers it. It is registered in onResume() and
        // unregistered in onPause(), so each registration is matched.
        receiver = new BeaconReceiver(this);

        return root;
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause() means no broadcast reaches onReceive while the
        // fragment is pausing.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // One filter covers both the scan-service result actions and the system Bluetooth and
        // location changes; onReceive tells them apart by action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanService.Contract.MONITOR_TRACK_SINGLE);
        filter.addAction(ScanService.Contract.MONITOR_SINGLE_SNAPSHOT);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            this.host = (AppCompatActivity) context;
        }
    }

    /**
     * Both onAttach overloads assign host the same way, so host is set whichever attach callback
     * the platform delivers.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AppCompatActivity) {
            this.host = (AppCompatActivity) activity;
        }
    }

    /**
     * Dispatches on the intent action. Scan results update the open dialog, and loss of Bluetooth
     * or location stops any scan and closes that dialog.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case ScanService.Contract.MONITOR_SINGLE_SNAPSHOT:
                if (dialog != null) {
                    // A missing extra yields -1. Only a positive session ID counts as success, so
                    // both 0 and -1 show the failure message.
                    long sessionID = intent.getLongExtra(ScanService.ScanIntents.KEY_EXTRA_SESSION_ID, -1);
                    if (sessionID > 0) {
                        dialog.setMessage("Snapshot successfully created");
                    } else {
                        dialog.setMessage("Unable to create snapshot");
                    }
                    // Found by the ID that makeSnapshot assigned to the progress bar it put in the
                    // dialog.
                    View progressBar = dialog.findViewById(R.id.progressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Once the snapshot is done, the dialog's button becomes an OK that closes it
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setText(getActivity().getString(R.string.ok));
                    // A listener set directly on the button replaces the dialog's own click
                    // handling, which includes the Cancel listener that stops scanning. This
                    // handler therefore must dismiss the dialog and clear the field itself.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });
                }
                break;
            case ScanService.Contract.MONITOR_TRACK_SINGLE:
                // Updates only while the tracking dialog is visible. The session is looked up by
                // the ID in the intent, and its event count is written into the eventsView created
                // by startTracking.
                if (dialog != null && dialog.isShowing()) {
                    long sessionID = intent.getLongExtra(ScanService.ScanIntents.KEY_EXTRA_SESSION_ID, -1);
                    ScanSession session = SQL.getByID(ScanSession.class, sessionID);
                    if (session != null) {
                        eventsView.setText(String.valueOf(session.countEvents()));
                    }
                }
                break;
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                // The broadcast is used only as a trigger; the current state is read back. This
                // call also refreshes the cached flags as a side effect.
                boolean enabled = isBluetoothAndLocationOn();
                if (!enabled) {
                    ScanService.ScanIntents.stopScanning(getActivity());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // If the extra is absent, ERROR is used; it matches no case and falls to default.
                final int btStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (btStatus) {
                    case BluetoothAdapter.STATE_OFF:
                    // TURNING_ON is grouped with the off states, so scanning stays stopped until
                    // STATE_ON arrives. The flag guard acts once per transition: with TURNING_OFF
                    // followed by OFF, only TURNING_OFF stops the scan.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (bluetoothEnabled){
                            bluetoothEnabled = false;
                            ScanService.ScanIntents.stopScanning(getActivity());
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        break;
                    // Records that Bluetooth is back but does not restart any scan.
                    case BluetoothAdapter.STATE_ON:
                        if (!bluetoothEnabled) {
                            bluetoothEnabled = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.known_beacons_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        // Only remove_selected is handled, and only with a non-empty selection. An empty or null
        // selection returns false and deletes nothing.
        switch (item.getItemId()) {
            case R.id.remove_selected:
                List<Beacon> selected = adapter.getSelectedItems();
                if (selected != null && selected.size() > 0) {
                    SQL.delete(Beacon.class, selected);
                    reloadBeacons();
                    handled = true;
                }
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the selection when the bar closes, by any route, keeps the adapter's selection
        // state in step with the action mode.
        adapter.clearSelection();
    }

    private void onItemClick(View v, final Beacon beacon) {
    }

    /**
     * Builds the long-press menu for one beacon. It always returns true and routes each chosen
     * item to onMenuAction with that beacon.
     */
    private boolean showPopupMenu(View anchor, final Beacon beacon) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.known_beacons_popup_menu, menu);
        // Both checks run here, so the cached flags are refreshed each time the menu opens.
        boolean btIsOn = isBluetoothEnabled();
        boolean locIsOn = isLocationEnabled();
        // Track and snapshot are disabled unless both Bluetooth and location are on; for example,
        // Bluetooth on with location off disables both items.
        if (!btIsOn || !locIsOn) {
            menu.findItem(R.id.start_track).setEnabled(false);
            menu.findItem(R.id.make_snapshot).setEnabled(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuAction(item.getItemId(), beacon);
            }
        });
        popupMenu.show();
        return true;
    }

    /**
     * Rereads all beacons from storage after any change. It reuses the existing BeaconAdapter by
     * replacing its items, and creates one only when the RecyclerView has none.
     */
    private void reloadBeacons(){
        List<Beacon> beacons = SQL.getAll(Beacon.class);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof BeaconAdapter) {
            ((BeaconAdapter) adapter).setItems(beacons);
        } else {
            this.adapter = new BeaconAdapter(beacons);
            recyclerView.setAdapter(this.adapter);
        }
    }

    private boolean isBluetoothAndLocationOn() {
        // The && short-circuits: with Bluetooth off, isLocationEnabled is not called and
        // locationEnabled keeps its previous value.
        return isBluetoothEnabled() && isLocationEnabled();
    }

    private boolean isBluetoothEnabled() {
        // The flag is reset first, so a missing BluetoothManager or adapter leaves it false.
        bluetoothEnabled = false;
        boolean isEnabled = false;
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                isEnabled = true;
                bluetoothEnabled = true;
            }
        }
        return isEnabled;
    }

    /**
     * From KitKat on, it reads LOCATION_MODE, and any mode other than OFF counts as enabled. A
     * missing setting counts as off. On older versions it reads the allowed-providers string, and
     * a null or empty string means off.
     */
    public boolean isLocationEnabled() {
        locationEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationEnabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationEnabled = false;
            }
        } else {
            String providers = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationEnabled = !TextUtils.isEmpty(providers);
        }
        return locationEnabled;
    }

    /**
     * Each editing action only opens a dialog and returns at once. The change is saved, and the
     * list reloaded, later in the dialog's positive-button callback.
     */
    private boolean onMenuAction(int menuItemId, final Beacon beacon) {
        boolean handled;
        switch (menuItemId) {
            case R.id.edit_name:
                final EditText input = new EditText(getActivity());
                input.setText(beacon.getName());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_beacon_name_title)
                        .setView(input)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString();
                                // An empty name is rejected. Leading and trailing spaces are kept,
                                // so " a" and "a" count as different names.
                                if (name.isEmpty()) {
                                    Toast.makeText(getActivity(), R.string.toast_empty_name, Toast.LENGTH_SHORT).show();
                                } else {
                                    Beacon existing = Beacon.findByName(input.getText().toString());
                                    // A name held by another beacon is refused, but the same
                                    // beacon may keep its own name. Renaming beacon 5 from "door"
                                    // to "door" finds beacon 5 itself, so the IDs match and the
                                    // name is saved.
                                    if (existing != null && existing.getId() != beacon.getId()) {
                                        Toast.makeText(getActivity(), R.string.toast_name_already_exist, Toast.LENGTH_SHORT).show();
                                    } else {
                                        beacon.setName(name);
                                        beacon.save();
                                        reloadBeacons();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                handled = true;
                break;
            case R.id.edit_location:
                handled = true;
                break;
            case R.id.edit_tx:
                final EditText txInput = new EditText(getActivity());
                txInput.setText(String.valueOf(beacon.getTxPower()));
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_tx_editor_title)
                        .setView(txInput)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String txStr = txInput.getText().toString();
                                if (txStr.isEmpty()) {
                                    Toast.makeText(getActivity(), R.string.toast_empty_tx, Toast.LENGTH_SHORT).show();
                                } else {
                                    // tx starts as the current power and is replaced only on a
                                    // successful parse. "-59" is saved as -59, while "abc" shows
                                    // the format toast and leaves the beacon unchanged.
                                    // reloadBeacons runs in both cases.
                                    int tx = beacon.getTxPower();
                                    boolean isCorrect = false;
                                    try {
                                        tx = Integer.parseInt(txStr);
                                        isCorrect = true;
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(getActivity(), R.string.toast_wrong_format, Toast.LENGTH_SHORT).show();
                                    }
                                    if (isCorrect) {
                                        beacon.setTxPower(tx);
                                        beacon.save();
                                    }
                                    reloadBeacons();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                handled = true;
                break;
            case R.id.edit_comment:
                final EditText commentInput = new EditText(getActivity());
                commentInput.setText(beacon.getComment());
                new AlertDialog.Builder(getActivity())
                        .setTitle("Type a comment")
                        .setView(commentInput)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any text is accepted, including an empty comment, which makes
                                // bindBeacon hide the comment field.
                                String comment = commentInput.getText().toString();
                                beacon.setComment(comment);
                                beacon.save();
                                reloadBeacons();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                handled = true;
                break;
            case R.id.remove:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_delete_beacon_title)
                        .setMessage(R.string.alert_delete_beacon_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes only after the user confirms with Yes; Cancel just
                                // closes the dialog.
                                beacon.delete();
                                reloadBeacons();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                handled = true;
                break;
            // These two items are reachable only when showPopupMenu found Bluetooth and location
            // on.
            case R.id.start_track:
                startTracking(beacon);
                handled = true;
                break;
            case R.id.make_snapshot:
                makeSnapshot(beacon);
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Holds whichever tracking or snapshot dialog was opened last, so onReceive can update or
     * dismiss it. Opening a new one overwrites the reference.
     */
    private AlertDialog dialog;
    /**
     * Set by startTracking and written by onReceive with the tracked session's event count.
     */
    private TextView eventsView;

    /**
     * Starts a one-off snapshot for the beacon's MAC, then shows a progress dialog. The result
     * arrives later as MONITOR_SINGLE_SNAPSHOT, which onReceive turns into a success or failure
     * message.
     */
    private void makeSnapshot(final Beacon beacon) {
        ScanService.ScanIntents.startSingleSnapshot(getActivity(), beacon.mac);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // The ID lets onReceive find this progress bar inside the dialog and hide it when the
        // result arrives.
        progressBar.setId(R.id.progressBar);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Making a snapshot")
                .setMessage("Please, wait or press Stop to cancel")
                .setView(progressBar)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the scan the snapshot started. The button's own dialog handling
                        // closes the dialog, but the dialog field keeps its reference.
                        ScanService.ScanIntents.stopScanning(getActivity());
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Starts tracking the beacon's MAC and shows a dialog whose events counter onReceive keeps
     * updating from the session store.
     */
    private void startTracking(Beacon beacon) {
        ScanService.ScanIntents.startSingleTracking(getActivity(), beacon.mac);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_single_tracking, null, false);
        eventsView = (TextView) view.findViewById(R.id.events);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tracking)
                .setMessage(R.string.tracking_process_msg)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScanService.ScanIntents.stopScanning(getActivity());
                        dialog.dismiss();
                        // The callback parameter named dialog hides the field, so the field is
                        // reached through the outer instance and cleared there.
                        KnownBeaconsFragment.this.dialog = null;
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Connects SelectableAdapter's hooks to the fragment. A click goes to onItemClick, a long
     * click opens the popup menu, and the start and end of a selection open and close the action
     * mode.
     */
    private class BeaconAdapter extends SelectableAdapter<Beacon, SelectableAdapter.SelectableViewHolder> {
        public BeaconAdapter(List<Beacon> items) {
            super(items);
        }

        @Override
        protected SelectableViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return createBeaconViewHolder(parent, viewType);
        }

        @Override
        protected void onBindItem(SelectableAdapter.SelectableViewHolder holder, int position) {
            bindBeacon((BeaconViewHolder) holder, position);
        }

        @Override
        protected void onItemClick(View v, int position) {
            KnownBeaconsFragment.this.onItemClick(v, items.get(position));
        }

        @Override
        protected void onItemLongClick(View v, int position) {
            KnownBeaconsFragment.this.showPopupMenu(v, items.get(position));
        }

        @Override
        protected void onSelectionStarted() {
            // Requires host to have been set in onAttach; the returned mode is kept so
            // onSelectionEnded can finish it.
            actionMode = host.startSupportActionMode(KnownBeaconsFragment.this);
        }

        @Override
        protected void onSelectionEnded() {
            // Checked for null because selection can end before any action mode was started.
            if (actionMode != null) {
                actionMode.finish();
            }
        }


        /**
         * Looks up the row's views once so binding does not search the layout again for each item.
         */
        class BeaconViewHolder extends SelectableViewHolder {
            TextView nameView;
            TextView macView;
            TextView typeView;
            View commentField;
            TextView commentView;

            public BeaconViewHolder(View itemView, long holdDelay, long highlightDelay) {
                super(itemView, holdDelay, highlightDelay);
                nameView = (TextView) itemView.findViewById(R.id.customName);
                macView = (TextView) itemView.findViewById(R.id.mac);
                typeView = (TextView) itemView.findViewById(R.id.type);
                commentField = itemView.findViewById(R.id.comment_field);
                commentView = (TextView) itemView.findViewById(R.id.comment);
            }
        }

        protected void bindBeacon(BeaconViewHolder holder, int position) {
            Beacon beacon = items.get(position);
            // Only EDDYSTONE and IBEACON set a label; any other type leaves typeView as it was.
            switch (beacon.getType()) {
                case EDDYSTONE:
                    holder.typeView.setText("Eddystone");
                    break;
                case IBEACON:
                    holder.typeView.setText("iBeacon");
                    break;
                default:
                    break;
            }
            String name = beacon.getName();
            holder.nameView.setText(name);
            holder.macView.setText(beacon.mac);
            String comment = beacon.getComment();
            // Expects a non-null comment. An empty one hides the whole comment row, and a
            // non-empty one shows the row with the text.
            if (comment.isEmpty()){
                holder.commentField.setVisibility(View.GONE);
            } else {
                holder.commentField.setVisibility(View.VISIBLE);
                holder.commentView.setText(comment);
            }
        }

        protected BeaconViewHolder createBeaconViewHolder(ViewGroup parent, int viewType) {
            // Passes 250 as the hold delay and 850 as the highlight delay to SelectableViewHolder.
            return new BeaconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_beacon, parent, false), 250, 850);
        }
    }
}
