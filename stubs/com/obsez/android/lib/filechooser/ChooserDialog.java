/*
 * Small replacement for the file chooser library, which no registry here serves: a dialog that
 * lists a folder (the start file's, or external storage when there is none), enters a folder when
 * it is tapped and hands a tapped file to the chosen listener.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private File folder;
    private Result listener;
    private AlertDialog dialog;

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        if (startFile == null) {
            folder = Environment.getExternalStorageDirectory();
        } else {
            File file = new File(startFile);
            folder = file.isDirectory() ? file : file.getParentFile();
        }
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        this.listener = listener;
        return this;
    }

    public ChooserDialog build() {
        File[] listed = folder.listFiles();
        final File[] files = listed == null ? new File[0] : listed;
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Only the folder's own entries are listed; unlike the library's dialog, there is no
            // ".." entry leading to the parent folder.
            names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(folder.getPath())
                .setItems(names, (d, which) -> {
                    File file = files[which];
                    if (file.isDirectory()) {
                        folder = file;
                        build().show();
                    } else {
                        listener.onChoosePath(file.getAbsolutePath(), file);
                    }
                })
                .create();
        return this;
    }

    public void show() {
        dialog.show();
    }
}
