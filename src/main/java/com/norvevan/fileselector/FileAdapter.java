/*
 * Lists a directory's files, directories first, and loads small thumbnails for image files in the
 * background. setFiles sorts the array and refreshes the list. Each holder binds a name and then
 * either shows a folder icon or starts a ThumbnailTask. That task shows a generic file icon,
 * decodes and scales the image off the UI thread, and swaps it in unless it was cancelled. Clicks
 * go to the FileClickListener given at construction, and recycled holders cancel their pending
 * task.
 */
package com.norvevan.fileselector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private List<File> files;
    private FileClickListener listener;
    /**
     * Pixel edge of the square thumbnail, set in onCreateViewHolder and read by ThumbnailTask when
     * it scales a decoded image.
     */
    private Integer thumbnailSize;

    public FileAdapter(FileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (!parent.isInEditMode()) {
            // Converts 30 dp to pixels for the current display, e.g. 60 px at density 2; the
            // layout editor preview gets a fixed 120.
            thumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, parent.getContext().getResources().getDisplayMetrics());
        } else {
            thumbnailSize = 120;
        }
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public void onViewRecycled(FileViewHolder holder) {
        // Cancelling here keeps a task started for an earlier file from setting its bitmap on a
        // view that will be reused.
        if (holder.thumbnailTask != null) {
            holder.thumbnailTask.cancel(true);
            holder.thumbnailTask = null;
        }
        super.onViewRecycled(holder);
    }

    public void setFiles(File[] files) {
        if (files == null) {
            this.files = null;
        } else {
            // Arrays.asList is backed by the given array, so sorting the list also reorders the
            // caller's array.
            List<File> list = Arrays.asList(files);
            Collections.sort(list, new FileComparator());
            this.files = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null array from setFiles, as listFiles returns for an unreadable directory, shows an
        // empty list.
        return files == null ? 0 : files.size();
    }


    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView iconView;
        private ThumbnailTask thumbnailTask;

        FileViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            iconView = (ImageView) itemView.findViewById(R.id.file_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            File file = files.get(getAdapterPosition());
            listener.onFileClick(file);
        }

        void bind(int position) {
            File file = files.get(position);
            nameView.setText(file.getName());
            if (file.isDirectory()) {
                iconView.setImageResource(R.drawable.ic_folder_black_36dp);
            } else {
                if (thumbnailTask != null) {
                    thumbnailTask.cancel(true);
                }
                thumbnailTask = new ThumbnailTask();
                // SERIAL_EXECUTOR runs the thumbnail tasks one at a time, in the order they were
                // started.
                thumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, file);
            }
        }

        private class ThumbnailTask extends AsyncTask<File, Void, Bitmap> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before decoding, so the generic file icon replaces any
                // image left from the holder's earlier file.
                iconView.setImageResource(R.drawable.ic_insert_drive_file_black_36dp);
            }

            @Override
            protected Bitmap doInBackground(File... params) {
                return decodeThumbnail(params);
            }

            @Override
            protected void onCancelled(Bitmap bitmap) {
                // A cancelled task's bitmap never reaches the view, so it is recycled here to free
                // its pixels.
                recycleBitmap(bitmap);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showThumbnail(bitmap);
            }

            @SuppressWarnings("ConstantConditions")
            protected Bitmap decodeThumbnail(File... files) {
                Bitmap bitmap = null;
                if (files != null && files.length != 0) {
                    File file = files[0];
                    if (file != null && file.exists() && file.isFile()) {
                        // Only exact matches of the cases below get a thumbnail; other files keep
                        // the generic icon.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                        switch (extension) {
                            case "jpg":
                            case "png":
                            case "bmp":
                                // Checking for cancellation first skips a full-size decode for a
                                // holder that has already moved on.
                                if (!isCancelled()) {
                                    Bitmap original = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    if (original != null) {
                                        bitmap = ImageUtils.fitBitmap(original, thumbnailSize, thumbnailSize);
                                        // fitBitmap returns its input when it already has the
                                        // target size, so the original is recycled only when a new
                                        // bitmap was made.
                                        if (bitmap != original) {
                                            original.recycle();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                return bitmap;
            }

            protected void recycleBitmap(Bitmap bitmap) {
                super.onCancelled(bitmap);
                if (bitmap != null) {
                    try {
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            protected void showThumbnail(Bitmap bitmap) {
                // Called only for a task that was not cancelled; a null result, from a non-image
                // or an undecodable file, leaves the generic icon.
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
