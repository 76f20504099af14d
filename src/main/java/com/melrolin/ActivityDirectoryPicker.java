/*
 * Lets the user browse folders and return one as the download directory. Once the write-storage
 * permission is already granted, or its request has been answered, listFiles shows a folder: its
 * free space from StatFs, whether it is writable, and its subdirectories with the parent first as
 * a ".." row. Tapping a row calls listFiles again for that folder and replaces the adapter. The
 * confirm button is enabled only for writable folders and returns the chosen path in the "dir"
 * extra with RESULT_OK. The current path is saved across activity recreation.
 */
package com.melrolin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ActivityDirectoryPicker extends BaseActivity {

    private TextView currentPathTextView;
    private TextView writableTextView;
    private TextView spaceTextView;
    private ImageButton checkImage;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private final int PERMISSIONS_REQUEST_STORAGE = 248;
    private RecyclerView recyclerView;
    /**
     * Set on every listFiles call and written out in onSaveInstanceState.
     */
    private File currentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setSubtitle(R.string.directory_picker_subtitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerview);
        currentPathTextView = findViewById(R.id.textView8);
        writableTextView = findViewById(R.id.textView7);
        spaceTextView = findViewById(R.id.textView9);
        checkImage = findViewById(R.id.imageButton);

        try {
            // StatFs is created once, for the download directory, and later pointed at other
            // folders with restat. If creation fails, statFs stays null and the free space shows
            // as empty.
            statFs = new StatFs(App.getInstance().getDownloadDir().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        int hasWritePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, nothing is listed until the request result arrives.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
        } else if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            if (savedInstanceState != null) {
                // Reopens the folder that was shown when the state was saved.
                listFiles(new File(savedInstanceState.getString("currentpath")));
            } else {
                listFiles(App.getInstance().getDownloadDir());
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Both outcomes relist from the download directory rather than from any restored path.
        if (requestCode == PERMISSIONS_REQUEST_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listFiles(App.getInstance().getDownloadDir());
            } else {
                listFiles(App.getInstance().getDownloadDir());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPath != null) {
            outState.putString("currentpath", currentPath.toString());
        }
    }

    /**
     * Used by listFiles; null when construction in onCreate failed.
     */
    private StatFs statFs = null;

    private void listFiles(final File path) {

        this.currentPath = path;

        String freeSpace = null;
        if (statFs != null) {
            try {
                statFs.restat(path.toString());
                // Free bytes equal block size times available blocks. The long cast makes the
                // multiplication 64-bit, so 4096 × 1,000,000 = 4,096,000,000 does not overflow
                // int.
                long size = statFs.getBlockSize() * ((long) statFs.getAvailableBlocks());
                freeSpace = Formatter.formatShortFileSize(getApplicationContext(), size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The result of Misc.canWrite controls the warning text, whether the confirm button is
        // enabled, and whether a click listener is attached.
        boolean writable = Misc.canWrite(path);
        path.canWrite();
        DocumentFile.fromFile(path).canWrite();

        // The warning is visible only for folders that are not writable.
        writableTextView.setVisibility(writable?View.INVISIBLE:View.VISIBLE);

        currentPathTextView.setText(path.toString());

        checkImage.setEnabled(writable);
        // The free_space placeholder becomes an empty string when the size could not be read.
        spaceTextView.setText(Phrase.from(getString(R.string.directory_picker_free_space))
                .put("free_space", freeSpace != null ? freeSpace : "").format());

        // The confirm button gets a listener only when the path is writable; otherwise it is
        // disabled above, so an older listener cannot fire.
        if (writable) {
            checkImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent it = new Intent();
                    // Picking a folder named MelrolinDownloads returns its parent instead of the
                    // folder itself.
                    if (path.getName().equals(App.DOWNLOAD_SUBDIR)) {
                        it.putExtra("dir", path.getParent().toString());
                    } else {
                        it.putExtra("dir", path.toString());
                    }
                    setResult(RESULT_OK, it);
                    finish();
                }
            });
        }

        // Only directories are kept. File.listFiles returns null for an unreadable path or an I/O
        // error, and that case becomes an empty list below.
        File[] dirs = path.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        LinkedList<File> dirList;
        if (dirs != null) {
            dirList = new LinkedList<>(Arrays.asList(dirs));
        } else {
            dirList = new LinkedList<>();
        }

        for (File dir : dirList)
        {

        }

        // Putting the parent first places the ".." row on top. At the filesystem root
        // getParentFile is null, so no ".." row appears.
        if (path.getParentFile() != null) {
            dirList.addFirst(path.getParentFile());
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Each listing gets a new adapter that carries the new path, which the rows use to spot
        // the parent.
        recyclerView.setAdapter(new ListAdapter(dirList, path));
    }

    /**
     * Rows for one listing of folders. path is the folder being shown, and it is used to recognise
     * its parent entry.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder>{

        private final List<File> dirs;
        private final File path;

        public ListAdapter(List<File> dirs, File path) {
            super();
            this.dirs = dirs;
            this.path = path;
        }

        @Override
        public int getItemCount() {
            return dirs.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The entry equal to the shown folder's parent is labelled ".." with no icon; every
            // other row shows the folder's name and the icon.
            if (dirs.get(position).equals(path.getParentFile())) {
                holder.text.setText("..");
                holder.icon.setVisibility(View.INVISIBLE);
            } else {
                holder.text.setText(dirs.get(position).getName());
                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_directorypicker, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView text;
            public final ImageView icon;

            public ViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.imageView);
                text = v.findViewById(R.id.textView);
                // Only the text view takes clicks, not the whole row.
                text.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Clicking a row relists from that directory and rebuilds the adapter. A row whose
                // position is not known yet (NO_POSITION) is ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) listFiles(dirs.get(getAdapterPosition()));
            }

        }
    }

}
