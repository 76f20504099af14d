package com.melrolin.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import com.melrolin.App;

import java.io.File;
import java.io.IOException;

/**
 * Android backup of the subscriptions: the gzipped OPML file App.BACKUPMANAGER_FILENAME (written by
 * Backup.createFileForBackupManagerAndNotify) is backed up, and imported again after a restore.
 */
public class TheBackupAgent extends BackupAgentHelper {

	/**
	 * Held while the backup file is written or read.
	 */
	public static final Object sLOCK = new Object();

	private static final String FILES_BACKUP_KEY = "subscriptions";

	@Override
	public void onCreate() {
		addHelper(FILES_BACKUP_KEY, new FileBackupHelper(this, App.BACKUPMANAGER_FILENAME));
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		synchronized (sLOCK) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		synchronized (sLOCK) {
			super.onRestore(data, appVersionCode, newState);
			File file = new File(getFilesDir(), App.BACKUPMANAGER_FILENAME);
			if (file.isFile()) {
				try {
					new Backup(this).importOPMLFile(file, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
