/*
 * Lists one folder at a time, keeping entries parallel to the shown names so a clicked position
 * maps back to its File. show() rebuilds both lists and sets dir; clicking a folder calls show()
 * again. The choose button takes dir, the folder on screen rather than a clicked row, and hands it
 * to ALWRenderer.FileDir and ALWRenderer.main.updateSetting before closing.
 */
package selmeno.wallpaper.pwalw;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse folders from startDir (the external storage root when empty) and choose
 * one as the photo folder. Names starting with "." show only with the extra showHidden, and only
 * folders with onlyDirs.
 */
public class DirPicker extends ListActivity {
	private File dir;
	private final ArrayList<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dirpicker);
		String startDir = getIntent().getStringExtra("startDir");
		// The intent must carry startDir: getStringExtra gives null when it is absent, and
		// length() then throws.
		show(startDir.length() == 0 ? Environment.getExternalStorageDirectory() : new File(startDir));
		findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ALWRenderer.FileDir = dir.getAbsolutePath();
				ALWRenderer.main.updateSetting("Folder", ALWRenderer.FileDir);
				finish();
			}
		});
	}

	private void show(File folder) {
		dir = folder;
		entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		// A folder with no parent, such as the filesystem root, gets no ".." row.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			// Files sort by path name character by character, so ".thumbnails" comes before
			// "Pictures", '.' being below capital letters.
			Arrays.sort(files);
			for (File file : files) {
				// Only the presence of these extras counts, not their values.
				if ((getIntent().hasExtra("showHidden") || !file.getName().startsWith("."))
						&& (!getIntent().hasExtra("onlyDirs") || file.isDirectory())) {
					entries.add(file);
					names.add(file.getName());
				}
			}
		}
		setTitle(folder.getAbsolutePath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Clicks on files do nothing; only folders open.
		if (entries.get(position).isDirectory()) {
			show(entries.get(position));
		}
	}
}
