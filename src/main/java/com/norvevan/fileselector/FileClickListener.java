/*
 * Callback both adapters use to report a tapped file or directory to their host.
 */
package com.norvevan.fileselector;

import java.io.File;

public interface FileClickListener {
    void onFileClick(File file);
}
