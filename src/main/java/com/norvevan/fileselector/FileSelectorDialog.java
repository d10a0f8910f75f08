/*
 * Shows a modal dialog for picking a file under external storage, with a horizontal breadcrumb of
 * the current path above a list of its contents. Taps in either list reach onFileClick. A
 * directory is opened through navigateTo, which rebuilds the breadcrumb from rootDir and reloads
 * the file list. A file is handed to the OnFileSelectedListener and the dialog closes. Navigation
 * starts in onResume, after onCreateDialog has created the adapters and path list that navigateTo
 * uses.
 */
package com.norvevan.fileselector;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.LinkedList;

public class FileSelectorDialog extends DialogFragment implements FileClickListener {
    private FileAdapter adapter;
    private PathAdapter pathAdapter;
    private RecyclerView pathRecycler;
    private File rootDir = Environment.getExternalStorageDirectory();
    private File currentDir;
    private OnFileSelectedListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new FileAdapter(this);
        pathAdapter = new PathAdapter(this);

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_file_selector_dialog, null, false);

        RecyclerView filesRecycler = (RecyclerView) root.findViewById(R.id.files_rv);
        filesRecycler.setAdapter(adapter);
        filesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        filesRecycler.addItemDecoration(new DividerItemDecoration(getActivity()));

        pathRecycler = (RecyclerView) root.findViewById(R.id.path_rv);
        pathRecycler.setAdapter(pathAdapter);
        pathRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pathRecycler.addItemDecoration(new ChevronItemDecoration(getActivity()));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.file_selector_title)
                .setView(root)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public FileSelectorDialog setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentDir is null on first show, so this opens rootDir; later resumes reload the same
        // directory and pick up changes.
        navigateTo(currentDir);
    }

    @Override
    public void onFileClick(File file) {
        if (file.isDirectory()) {
            navigateTo(file);
        } else {
            // The listener is optional; without one, picking a file only closes the dialog.
            if (listener != null) {
                listener.onFileSelected(file);
            }
            getDialog().dismiss();
        }
    }

    private void navigateTo(File directory) {
        if (directory == null) {
            navigateTo(rootDir);
        } else if (directory.isDirectory()) {
            currentDir = directory;

            LinkedList<File> pathParts = new LinkedList<>();
            // Builds the path from currentDir up to rootDir. For example, /sdcard/a/b with root
            // /sdcard adds b, then a at the front, and rootDir goes first, giving [/sdcard, a, b].
            for (File f = currentDir; !f.equals(rootDir); f = f.getParentFile()) {
                pathParts.addFirst(f);
            }
            pathParts.addFirst(rootDir);
            pathAdapter.setPath(pathParts);

            // listFiles may return null, which setFiles shows as an empty list.
            adapter.setFiles(directory.listFiles());
            pathRecycler.scrollToPosition(pathParts.size() - 1); // scroll to the last path part
        }
    }

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }
}
