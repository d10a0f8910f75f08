/*
 * Shows stored scan sessions, newest first, in a list where tapping a row opens it and
 * long-pressing starts a multi-selection with a contextual action bar. The inner adapter tracks
 * selected row positions. It starts and finishes the fragment's action mode as the selection
 * becomes non-empty or empty, and supplies the selected sessions to the delete, export, comment
 * and email actions. Export takes two steps: the chosen sessions are kept in a field, the file
 * selector is started for a result, and onActivityResult writes them to the returned file or
 * directory. The kept sessions are saved as ids so they survive recreation while the selector is
 * open.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.FileSelectorActivity;
import com.norvevan.beaconmanager.beacons.newLogic.RecordingType;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.fileselector.DividerItemDecoration;
import com.norvevan.beaconmanager.tools.SessionExporter;
import com.norvevan.beaconmanager.tools.ThemeHelper;
import com.norvevan.orm.SQL;
import com.norvevan.universaladapters.annotations.Title;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List screen that also acts as the action mode callback, so the menu it inflates and the item
 * clicks it handles belong to the selection started by the adapter.
 */
@Title(text = "Sessions")
public class SessionsFragment extends Fragment implements ActionMode.Callback {

    /**
     * Host activity, set in onAttach only when it is an AppCompatActivity; startActionMode needs
     * it, so any other host leaves it null.
     */
    private AppCompatActivity activity;

    private SessionsAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Set by startActionMode and used by finishActionMode; the adapter keeps its own reference,
     * given through onCreateActionMode, for updating the title.
     */
    private ActionMode actionMode;
    private View rootView;
    /**
     * Sessions chosen for export, held from exportSessions until the file selector result arrives;
     * null means no export has been started in this fragment's life.
     */
    private List<ScanSession> selectedSessions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned before findRootViewById is used, since that helper searches
        // inside it.
        rootView = inflater.inflate(R.layout.fragment_sessions_list, container, false);

        recyclerView = (RecyclerView) findRootViewById(R.id.tracking_rv);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new SessionsAdapter();
        recyclerView.setAdapter(adapter);

        // Loads every session ordered by startTime DESC, so row position 0 is the most recent
        // recording; the same query is repeated in reloadSessions.
        adapter.setSessions(SQL.selectOrder(ScanSession.class, "startTime DESC"));

        // A fragment recreated while the file selector is open gets its export selection back.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SELECTED_SESSIONS")) {
            // Each saved id is looked up again, so the restored list holds fresh objects in the
            // same order as the ids were saved.
            selectedSessions = new ArrayList<>();
            for (long id : savedInstanceState.getLongArray("EXTRA_SELECTED_SESSIONS")) {
                selectedSessions.add(SQL.getByID(ScanSession.class, id));
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only an export in progress is saved; when selectedSessions is null no key is written and
        // onCreateView skips the restore.
        super.onSaveInstanceState(outState);
        if (selectedSessions != null) {
            // The ids are copied into a long array in list order, so that onCreateView can rebuild
            // the same list from the saved state.
            long[] ids = new long[selectedSessions.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = selectedSessions.get(i).getId();
            }
            outState.putLongArray("EXTRA_SELECTED_SESSIONS", ids);
        }
    }

    private View findRootViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Shown in place of export and email when App.isExtended is false.
     */
    private void showVersionLimitation() {
        Toast.makeText(getActivity(), R.string.standard_version_limitation_msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("OLOLO", "on activity result");
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one exportSessions passes to startActivityForResult, so only file
        // selector results are handled; canceled results fall through and change nothing.
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The selector returns one path, which is a target file for a single
                        // session or a folder for several.
                        String result = data.getStringExtra(FileSelectorActivity.EXTRA_SELECTED_PATH);
                        if (result == null) {
                            throw new RuntimeException("path is NULL");
                        }
                        File path = new File(result);

                        // selectedSessions is set in exportSessions before the selector starts,
                        // and kept through recreation. A result arriving without that call reaches
                        // this throw.
                        if (selectedSessions == null) {
                            throw new RuntimeException("Nothing selected");
                        }

                        // A single session with a non-directory path is written to that file; one
                        // session with a directory path goes to the folder branch below, together
                        // with multi exports.
                        if (selectedSessions.size() == 1 && !path.isDirectory()) {
                            try {
                                ScanSession session = selectedSessions.get(0);
                                SessionExporter.exportSession(session.getId(), ";", path);
                                Toast.makeText(getActivity(), R.string.export_success, Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.export_error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (path.isDirectory()) {
                                try {
                                    // Several sessions (or one with a folder chosen) are written
                                    // into the directory; for example 3 selected sessions with a
                                    // folder path take this branch, while 3 sessions with a plain
                                    // file path reach the throw below.
                                    SessionExporter.exportSessions(selectedSessions, ";", path);
                                    Toast.makeText(getActivity(), R.string.export_success, Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.export_error, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                throw new RuntimeException("got a file");
                            }
                        }

                        // selectedSessions is not cleared after export, so it is saved again on
                        // the next onSaveInstanceState.
                        break;
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast and kept only when it supports the support action bar; the Activity
        // overload below stores the same value.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AppCompatActivity) {
            this.activity = (AppCompatActivity) activity;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.d("ACTION", "onCreateActionMode");

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sessions_list_action_menu, menu);
        // The adapter receives the mode and its menu so it can retitle the bar and show or hide
        // the comment item as the selection changes.
        adapter.setActionMode(mode, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that nothing in the menu was changed here; menu
        // visibility is handled by the adapter instead.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remove_selected:
                //show confirm dialog
                new AlertDialog.Builder(ThemeHelper.getDialogTheme(getActivity()))
                        .setTitle(R.string.alert_removing_title)
                        .setMessage(R.string.alert_removing_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The selection is read when Yes is pressed, not when the dialog
                                // opens, and the deletion is done in a single SQL.delete call.
                                List<ScanSession> sessions = adapter.getSelectedSessions();
                                SQL.delete(ScanSession.class, sessions);
                                // Reloading replaces the list and clears the selected positions,
                                // which would otherwise refer to rows of the old list.
                                reloadSessions();
                                // Finishing the mode triggers onDestroyActionMode, which clears
                                // the selection and detaches the mode from the adapter.
                                finishActionMode();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            case R.id.export_seelcted:
                // Export is only available when App.isExtended is true; otherwise only a toast is
                // shown and the action mode stays open.
                if(App.isExtended()) {
                    List<ScanSession> sessions = adapter.getSelectedSessions();
                    exportSessions(sessions);
                } else {
                    showVersionLimitation();
                }
                return true;
            case R.id.edit_comment:
                // The adapter shows this item only while exactly one row is selected, so get(0) is
                // the single chosen session.
                final ScanSession session = adapter.getSelectedSessions().get(0);

                final EditText editText = new EditText(getActivity());
                editText.setText(session.getComment());

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_type_comment)
                        .setView(editText)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String text = editText.getText().toString();
                                session.setComment(text);
                                // The comment is written on the session object from the current
                                // list and saved through its own save method.
                                session.save();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            case R.id.send_by_email:
                if (App.isExtended()) {
                    List<ScanSession> sessions = adapter.getSelectedSessions();
                    // Email sending is gated the same way as export and works directly on the
                    // selected sessions without the file selector.
                    SessionExporter.sendByEmail(getContext(), sessions);
                } else {
                    showVersionLimitation();
                }
                return true;
            default:
                return false;
        }
    }

    private void reloadSessions() {
        // The adapter is normally created in onCreateView, so the else branch is the usual path;
        // either way the list is re-queried with the same ordering.
        if (adapter == null) {
            adapter = new SessionsAdapter();
            recyclerView.setAdapter(adapter);
            adapter.setSessions(SQL.selectOrder(ScanSession.class, "startTime DESC"));
        } else {
            adapter.setSessions(SQL.selectOrder(ScanSession.class, "startTime DESC"));
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the bar closes, from Back, the close button or finishActionMode, so the
        // row highlights and the adapter's mode reference are always reset together.
        adapter.clearSelection();
        adapter.setActionMode(null, null);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void startActionMode() {
        // Called by the adapter when the first row becomes selected; it relies on the activity
        // field set in onAttach.
        actionMode = activity.startSupportActionMode(this);
    }

    private void exportSessions(List<ScanSession> sessions) {
        // A null list is ignored and no selector is started; an empty list still starts the
        // selector.
        if (sessions != null) {
            // Stored before the selector opens so onActivityResult can find it, and saved across
            // recreation by onSaveInstanceState.
            selectedSessions = sessions;

            Intent intent = new Intent(getActivity(), FileSelectorActivity.class);

            //multiple export if more than one session
            if (sessions.size() > 1) {
                // With one session the flag is left out, so the selector may return a file; with
                // two or more onActivityResult only accepts a directory.
                intent.putExtra(FileSelectorActivity.EXTRA_MULTI_EXPORT, true);
            }

            startActivityForResult(intent, 2);
        }
    }


    /**
     * Selection is kept by row position in selectedPositions, not by session, so any change to the
     * list must clear it, as setSessions does.
     */
    class SessionsAdapter extends RecyclerView.Adapter {

        private List<ScanSession> sessions;
        private ActionMode actionMode;
        private Menu menu;


        /**
         * Holds only selected positions as keys mapped to true; its size is the selection count
         * used to start or finish the action mode.
         */
        private SparseBooleanArray selectedPositions = new SparseBooleanArray();

        /**
         * Formats startTime as year.month.day hours:minutes:seconds in the device's default
         * locale.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Resets the highlight so a reused view does not keep the color of its previous row
            // before it is bound again.
            recycleHolder((SessionViewHolder) holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSession((SessionViewHolder) holder, position);
        }

        public SessionViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scan_session, parent, false);

            return new SessionViewHolder(v);
        }

        void setActionMode(final ActionMode actionMode, Menu menu) {
            this.menu = menu;
            this.actionMode = actionMode;
        }

        void updateActionModeTitle() {
            if (menu != null) {
                MenuItem commentMenuItem = menu.findItem(R.id.edit_comment);
                // Editing a comment only works on one session, so the item is shown for exactly
                // one selected row and hidden for zero or several.
                if (selectedPositions.size() == 1) {
                    commentMenuItem.setVisible(true);
                } else {
                    commentMenuItem.setVisible(false);
                }
            }

            if (actionMode != null) {

                if (selectedPositions.size() > 0) {
                    // The title is the localized label followed by the count, for example the
                    // label, a space, and 3 when three rows are selected.
                    String selected = SessionsFragment.this.getString(R.string.selected_count);
                    actionMode.setTitle(selected + " " + selectedPositions.size());
                } else {
                    actionMode.setTitle("");
                }
            }
        }

        public void bindSession(final SessionViewHolder holder, int position) {
            // The session is captured for the click listener, which opens it when no selection is
            // active.
            final ScanSession session = sessions.get(position);
            // A row bound again after scrolling shows whether its position is still selected.
            holder.setSelected(selectedPositions.get(position));

            // while something is selected a click toggles the selection, otherwise it opens the session
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The live adapter position is read at click time rather than the position
                    // given to bindSession, which can be stale after items change without a
                    // rebind.
                    int pos = holder.getAdapterPosition();

                    // Once any row is selected, a plain tap adds or removes rows instead of
                    // opening them.
                    if (selectedPositions.size() > 0) {

                        if (!selectedPositions.get(pos)) {
                            holder.setSelected(true);

                            selectedPositions.put(pos, true);
                            if (selectedPositions.size() == 1) {
                                startActionMode();
                            }
                        } else {
                            holder.setSelected(false);

                            selectedPositions.delete(pos);
                            // Removing the last selected row closes the action bar, which in turn
                            // clears the selection through onDestroyActionMode.
                            if (selectedPositions.size() < 1) {
                                finishActionMode();
                            }
                        }

                        updateActionModeTitle();
                    } else {
                        openSession(v, session);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles the row in any state, so it is the way to start a
                    // selection from an empty one.
                    int pos = holder.getAdapterPosition();

                    if (!selectedPositions.get(pos)) {
                        holder.setSelected(true);

                        selectedPositions.put(pos, true);
                        if (selectedPositions.size() == 1) {
                            // The first selected row opens the action bar; later long presses only
                            // change the count.
                            startActionMode();
                        }
                    } else {
                        holder.setSelected(false);

                        selectedPositions.delete(pos);
                        if (selectedPositions.size() < 1) {
                            finishActionMode();
                        }
                    }
                    updateActionModeTitle();

                    // Returning true consumes the long press so the plain click listener does not
                    // also run.
                    return true;
                }
            });

            // The geo icon appears only for snapshot recordings that have geo events; tracking
            // sessions never show it.
            if (session.hasGeoEvents() && (session.recordingType == RecordingType.GROUP_SNAPSHOT
                    || session.recordingType == RecordingType.SINGLE_SNAPSHOT)) {
                holder.geoIconView.setVisibility(View.VISIBLE);
            } else {
                holder.geoIconView.setVisibility(View.GONE);
            }

            // Blank and null comments hide the view, so rows without a comment take no extra
            // space.
            if (session.comment != null && !session.comment.isEmpty()) {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.commentView.setText(session.comment);
            } else {
                holder.commentView.setVisibility(View.GONE);
            }

            holder.dateView.setText(dateFormat.format(session.startTime));

            int typeStringId;

            switch (session.recordingType) {
                case GROUP_SNAPSHOT:
                    typeStringId = R.string.type_group_shapshot;
                    break;
                case GROUP_TRACKING:
                    typeStringId = R.string.type_group_tracking;
                    break;
                case SINGLE_SNAPSHOT:
                    typeStringId = R.string.type_single_snapshot;
                    break;
                case SINGLE_TRACKING:
                    typeStringId = R.string.type_single_tracking;
                    break;
                default:
                    typeStringId = 0;
            }

            holder.typeView.setText(typeStringId);

            int eventsCount = session.countEvents();
            holder.eventsView.setText(String.valueOf(eventsCount));

            int beaconsCount = session.countBeacons();
            holder.beaconsCountView.setText(String.valueOf(beaconsCount));

            // startTime and endTime are in milliseconds; the difference is cut to whole seconds
            // and negative values, where end precedes start, become zero.
            long duration = session.endTime - session.startTime;

            duration = duration / 1000;

            if (duration < 0) {
                duration = 0;
            }

            // Example: 3,725,400 ms gives 3725 s, so seconds = 5, minutes = 2, hours = 1 and the
            // text is 01:02:05; hours are not wrapped, so 90000 s shows 25:00:00.
            int seconds = (int) (duration % 60);
            int minutes = (int) ((duration / 60) % 60);
            int hours = (int) (duration / 3600);

            String durationString = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
            holder.durationView.setText(durationString);
        }

        public void recycleHolder(SessionViewHolder holder) {
            super.onViewRecycled(holder);
            holder.setSelected(false);
        }


        /**
         * Replacing the list always drops the selection, because positions in the old list no
         * longer match the new one.
         */
        void setSessions(List<ScanSession> sessions) {
            this.sessions = sessions;
            selectedPositions.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Before setSessions has run the list is null, and the count is zero.
            return sessions != null ? sessions.size() : 0;
        }

        public List<ScanSession> getSelectedSessions() {
            List<ScanSession> sessions = new ArrayList<>(selectedPositions.size());

            // SparseBooleanArray keeps keys in ascending order, so the result follows list order;
            // selecting rows 4 then 1 returns the session at row 1 first.
            for (int i = 0; i < selectedPositions.size(); i++) {
                int key = selectedPositions.keyAt(i);

                // Positions beyond the current list are skipped, so the returned list can be
                // shorter than the selection count.
                if (key < this.sessions.size()) {
                    ScanSession session = this.sessions.get(key);
                    if (session != null) {
                        sessions.add(session);
                    }
                }
            }

            return sessions;
        }

        /**
         * Used when the action mode ends; rebinding every row removes the highlights.
         */
        public void clearSelection() {
            selectedPositions.clear();
            notifyDataSetChanged();
        }

        class SessionViewHolder extends RecyclerView.ViewHolder {
            private TextView dateView;
            private TextView commentView;
            private TextView typeView;
            private TextView eventsView;
            private TextView beaconsCountView;
            private TextView durationView;
            private ImageView geoIconView;


            public SessionViewHolder(View itemView) {
                super(itemView);

                dateView = (TextView) itemView.findViewById(R.id.date);
                commentView = (TextView) itemView.findViewById(R.id.comment);
                typeView = (TextView) itemView.findViewById(R.id.type);
                beaconsCountView = (TextView) itemView.findViewById(R.id.beacons_count);
                eventsView = (TextView) itemView.findViewById(R.id.events);
                durationView = (TextView) itemView.findViewById(R.id.duration);
                geoIconView = (ImageView) itemView.findViewById(R.id.has_geo_icon);
            }

            /**
             * Selection is shown only by the row background, cyan when selected and transparent
             * otherwise.
             */
            void setSelected(boolean selected) {
                if (selected) {
                    itemView.setBackgroundResource(R.color.cyan);
                } else {
                    itemView.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
    }



    private void openSession(View v, ScanSession session) {
        Intent intent = new Intent(getActivity(), SessionViewerActivity.class);

        // The viewer receives only the session id under EXTRA_SCAN_SESSION_ID, not the session
        // object.
        intent.putExtra("EXTRA_SCAN_SESSION_ID", session.getId());

        startActivity(intent);
    }
}
