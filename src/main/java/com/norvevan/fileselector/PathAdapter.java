/*
 * Shows the breadcrumb of directories from the root to the current one, each by name. A tap on a
 * part is reported to the FileClickListener so the host can navigate back to it. setPath replaces
 * the whole list and redraws it.
 */
package com.norvevan.fileselector;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {
    private List<File> pathParts;
    private FileClickListener listener;

    public PathAdapter(FileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PathViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_path, parent, false));
    }

    @Override
    public void onBindViewHolder(PathViewHolder holder, int position) {
        File file = pathParts.get(position);
        holder.nameView.setText(file.getName());
    }

    public void setPath(List<File> pathParts) {
        // Keeps the caller's list as given; both hosts build a new LinkedList on each navigation.
        this.pathParts = pathParts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pathParts == null ? 0 : pathParts.size();
    }


    class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;

        PathViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            File file = pathParts.get(getAdapterPosition());
            listener.onFileClick(file);
        }
    }
}
