/*
 * Shows a list dialog of the folder in currentPath, starting at external storage. Each showDialog
 * call rebuilds the rows: a ".." row for the parent (when there is one), then sub-folders, then
 * files that pass the hidden and extension filters. Tapping a folder makes it currentPath and
 * opens a new dialog there. Tapping a file hands it to the listener.
 */
package com.beltaria.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the storage folders and lists the files ending with the set extension;
 * picking a file hands it to the listener.
 */
public class FileChooser {
	private static final String PARENT_DIR = "..";

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private Activity activity;
	private boolean showHidden;
	private String extension = null;
	private FileSelectedListener fileListener;
	private File currentPath;

	/**
	 * showHidden: also list names starting with a dot.
	 */
	public FileChooser(Activity activity, boolean showHidden) {
		this.activity = activity;
		this.showHidden = showHidden;
		currentPath = Environment.getExternalStorageDirectory();
	}

	public void setExtension(String extension) {
		// Names are lower-cased before matching too, so ".PDF" matches "a.pdf".
		this.extension = (extension == null) ? null : extension.toLowerCase();
	}

	public FileChooser setFileListener(FileSelectedListener fileListener) {
		this.fileListener = fileListener;
		return this;
	}

	public void showDialog() {
		// Parallel lists: the dialog's clicked index picks the File at the same index.
		final List<String> names = new ArrayList<String>();
		final List<File> entries = new ArrayList<File>();
		File parent = currentPath.getParentFile();
		// The filesystem root has no parent, so it gets no ".." row.
		if (parent != null) {
			names.add(PARENT_DIR);
			entries.add(parent);
		}
		File[] files = currentPath.listFiles();
		// listFiles gives null for an unreadable folder; then only ".." is shown.
		if (files != null) {
			Arrays.sort(files);
			for (File dir : files) {
				if (dir.isDirectory() && (showHidden || !dir.getName().startsWith("."))) {
					names.add(dir.getName() + "/");
					entries.add(dir);
				}
			}
			// A second pass, so every file comes after all folders, each group in sorted order.
			for (File file : files) {
				if (file.isFile() && (showHidden || !file.getName().startsWith("."))
						&& (extension == null || file.getName().toLowerCase().endsWith(extension))) {
					names.add(file.getName());
					entries.add(file);
				}
			}
		}

		new AlertDialog.Builder(activity)
				.setTitle(currentPath.getPath())
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File chosen = entries.get(which);
						dialog.dismiss();
						if (chosen.isDirectory()) {
							// currentPath is kept, so a later showDialog reopens at this folder.
							currentPath = chosen;
							showDialog();
						} else if (fileListener != null) {
							fileListener.fileSelected(chosen);
						}
					}
				})
				.show();
	}
}
