package com.norvevan.beaconmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.tools.ThemeHelper;
import com.norvevan.fileselector.FileSelectorDialog;
import com.norvevan.fileselector.FileSelectorFragment;

import java.io.File;

/**
 * Shows a FileSelectorFragment. A picked file ends the activity with RESULT_OK and its path, or the
 * path of its folder when EXTRA_MULTI_EXPORT is set.
 */
public class FileSelectorActivity extends AppCompatActivity implements FileSelectorDialog.OnFileSelectedListener {

    public static final String EXTRA_SELECTED_PATH = "EXTRA_SELECTED_PATH";
    public static final String EXTRA_MULTI_EXPORT = "EXTRA_MULTI_EXPORT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selector);

        FileSelectorFragment fragment = (FileSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new FileSelectorFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        fragment.setOnFileSelectedListener(this);
    }

    @Override
    public void onFileSelected(File file) {
        File selected = getIntent().getBooleanExtra(EXTRA_MULTI_EXPORT, false) ? file.getParentFile() : file;
        Intent result = new Intent();
        result.putExtra(EXTRA_SELECTED_PATH, selected.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
