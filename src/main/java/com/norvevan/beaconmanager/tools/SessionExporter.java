package com.norvevan.beaconmanager.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes sessions as CSV, one ScanEvent.formatLine row per event, and sends them by e-mail.
 */
public class SessionExporter {

    public static void exportSession(long sessionId, String delimiter, File file) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        try (Writer writer = new FileWriter(file)) {
            for (ScanEvent event : ScanEvent.findBySession(sessionId)) {
                writer.write(ScanEvent.formatLine(dateFormat, event, delimiter));
            }
        }
    }

    public static void exportSessions(List<ScanSession> sessions, String delimiter, File folder) throws IOException {
        for (ScanSession session : sessions) {
            exportSession(session.getId(), delimiter, new File(folder, getFileName(session)));
        }
    }

    public static void sendByEmail(Context context, List<ScanSession> sessions) {
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            for (ScanSession session : sessions) {
                File file = new File(context.getExternalCacheDir(), getFileName(session));
                exportSession(session.getId(), ";", file);
                uris.add(Uri.fromFile(file));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.export_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(intent);
    }

    private static String getFileName(ScanSession session) {
        return session.getId() + "_"
                + new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.US).format(session.startTime) + ".csv";
    }
}
