/*
 * Lists every .mp3 under external storage and turns a row tap into a slot choice in AppState.
 * onResume rescans the whole tree each time the page shows, and a tapped row's position indexes
 * straight into files, so the adapter's names and that list must stay in the same order.
 */
package unnamed;

import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A page listing the MP3 files on external storage; a tap puts a file into the first empty slot.
 */
public class ListFragment extends android.support.v4.app.ListFragment {

    private final List<File> files = new ArrayList<File>();

    public static ListFragment create(String key) {
        return new ListFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops a second resume from doubling every row.
        files.clear();
        findMp3Files(Environment.getExternalStorageDirectory());
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    // Hidden entries, such as the temporary folder .T.m.p, are left out.
    private void findMp3Files(File folder) {
        File[] children = folder.listFiles();
        // listFiles gives null for an unreadable folder, which is skipped instead of failing the
        // scan.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                findMp3Files(child);
            } else if (child.getName().endsWith(".mp3")) {
                files.add(child);
            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        File file = files.get(position);
        // The first slot counts as empty only while its name view has no text; otherwise the
        // second slot is overwritten, so a third tap replaces the second file and keeps the first.
        if (AppState.firstNameText.length() == 0) {
            AppState.firstPath = file.getPath();
            AppState.firstNameText.setText(file.getName());
        } else {
            AppState.secondPath = file.getPath();
            AppState.secondNameText.setText(file.getName());
        }
        AppState.selectionLayout.setVisibility(View.VISIBLE);
        AppState.selected = AppState.firstNameText.length() > 0 && AppState.secondNameText.length() > 0;
    }
}
