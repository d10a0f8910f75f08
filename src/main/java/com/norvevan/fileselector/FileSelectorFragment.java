/*
 * Embeds the same file browser as FileSelectorDialog in an ordinary fragment: a breadcrumb of the
 * path from external storage down to the current directory, above that directory's sorted
 * contents. Directory taps in either list navigate through navigateTo, and file taps go to the
 * optional listener while the fragment stays in place. onResume opens currentDir, or rootDir on
 * the first resume, once onCreateView has built the adapters.
 */
package com.norvevan.fileselector;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.LinkedList;

public class FileSelectorFragment extends Fragment implements FileClickListener {
    private FileAdapter adapter;
    private PathAdapter pathAdapter;
    private RecyclerView pathRecycler;
    private File rootDir = Environment.getExternalStorageDirectory();
    private File currentDir = null;
    private FileSelectorDialog.OnFileSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new FileAdapter(this);
        pathAdapter = new PathAdapter(this);

        // Inflated without attaching to container; the returned view is attached by the fragment
        // manager.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_file_selector_dialog, null, false);

        RecyclerView filesRecycler = (RecyclerView) root.findViewById(R.id.files_rv);
        filesRecycler.setAdapter(adapter);
        filesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        filesRecycler.addItemDecoration(new DividerItemDecoration(getActivity()));

        pathRecycler = (RecyclerView) root.findViewById(R.id.path_rv);
        pathRecycler.setAdapter(pathAdapter);
        pathRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pathRecycler.addItemDecoration(new ChevronItemDecoration(getActivity()));

        return root;
    }

    public FileSelectorFragment setOnFileSelectedListener(FileSelectorDialog.OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        navigateTo(currentDir);
    }

    @Override
    public void onFileClick(File file) {
        if (file.isDirectory()) {
            navigateTo(file);
        } else if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    private void navigateTo(File directory) {
        if (directory == null) {
            navigateTo(rootDir);
        } else if (directory.isDirectory()) {
            currentDir = directory;

            LinkedList<File> pathParts = new LinkedList<>();
            for (File f = currentDir; !f.equals(rootDir); f = f.getParentFile()) {
                pathParts.addFirst(f);
            }
            // The loop stops at rootDir without adding it, so rootDir is placed first here and the
            // breadcrumb starts at it.
            pathParts.addFirst(rootDir);
            pathAdapter.setPath(pathParts);

            adapter.setFiles(directory.listFiles());
            pathRecycler.scrollToPosition(pathParts.size() - 1); // scroll to the last path part
        }
    }
}
