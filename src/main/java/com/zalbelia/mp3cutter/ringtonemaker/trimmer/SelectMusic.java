/*
 * Lets the user pick two audio files and joins them by copying the bytes of the first and then the
 * second into one new .mp3 file under the Merged folder. onCreate wires the shared AppState views
 * and listeners and fills a ViewPager with pages chosen by the "flag" intent extra. The swap and
 * merge handlers work on the first and second paths held in AppState. Pressing merge starts
 * MergeTask: onPreExecute sets AppState.merging, doInBackground copies the bytes, and
 * onPostExecute asks for a name, renames the temp file, adds it to MediaStore and returns its URI
 * as the activity result. Back and onPause cancel the task while merging is set.
 */
package com.zalbelia.mp3cutter.ringtonemaker.trimmer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import unnamed.AdManager;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.HomeFragment;
import unnamed.ListFragment;

/**
 * Selection state lives in static AppState fields rather than in the activity, so the listeners
 * and MergeTask read and write the same values.
 */
public class SelectMusic extends BaseActivity {

    /**
     * Built in onCreate from the fragment list that mode selects.
     */
    FragmentsAdapter pagerAdapter;
    /**
     * Kept so onKeyDown and onPause can cancel the running merge; it stays null until the first
     * merge starts.
     */
    AsyncTask mergeTask;
    /**
     * 0 shows the single home page and 1 shows two list pages; it is read from the "flag" extra
     * and defaults to 0.
     */
    int mode;
    /**
     * Replaced from the string-array resource on every getPageTitle call; the three empty strings
     * are only its starting value.
     */
    private static String[] pageTitles = new String[]{
            "", "", ""
    };

    public SelectMusic() {
        mode = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mergemusic_view);
        AdManager.init(this);
        try {
            // getIntExtra returns the default 0 when the extra is absent; the catch logs any
            // exception and leaves mode at the 0 set by the constructor.
            mode = getIntent().getIntExtra("flag", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActionBarCompat().getSupportActionBar().setElevation(0F);
        getActionBarCompat().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // File.mkdir creates only the last folder and returns false without throwing if it already
        // exists or its parent is missing; the result is ignored.
        new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/.T.m.p/").mkdir();
        // AppState fields are static and can keep values from an earlier instance, so merging is
        // cleared here before the back key or onPause can read it.
        AppState.merging = false;
        // Views are stored in AppState so the click listeners and MergeTask reach them through the
        // same static fields.
        AppState.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        AppState.mergeButton = (Button) findViewById(R.id.merge_button);
        AppState.swapButton = (Button) findViewById(R.id.swap_button);
        AppState.clearFirstView = (ImageView) findViewById(R.id.clear_first);
        AppState.clearSecondView = (ImageView) findViewById(R.id.clear_second);
        AppState.firstNameText = (TextView) findViewById(R.id.first_name_text);
        AppState.secondNameText = (TextView) findViewById(R.id.second_name_text);
        AppState.selectionLayout = (LinearLayout) findViewById(R.id.merge_selection_layout);
        // Each new activity starts with empty names and with the progress bar and selection row
        // hidden.
        AppState.firstNameText.setText("");
        AppState.secondNameText.setText("");
        AppState.progressBar.setVisibility(View.GONE);
        AppState.selectionLayout.setVisibility(View.GONE);
        AppState.swapButton.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
                // Swapping runs only when both names are shown. The name is the text after the
                // last '/', e.g. "/sdcard/a/song.mp3" gives "song.mp3"; a path with no '/' gives
                // lastIndexOf -1 and so the whole path.
                if (AppState.firstNameText.length() > 0 && AppState.secondNameText.length() > 0) {
                    String oldFirstPath = AppState.firstPath;
                    AppState.firstPath = AppState.secondPath;
                    AppState.secondPath = oldFirstPath;
                    AppState.firstNameText.setText(AppState.firstPath.substring(1 + AppState.firstPath.lastIndexOf('/'), AppState.firstPath.length()));
                    AppState.secondNameText.setText(AppState.secondPath.substring(1 + AppState.secondPath.lastIndexOf('/'), AppState.secondPath.length()));
                }
            }
        });
        AppState.clearFirstView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
                // Only the shown name and the selected flag are cleared; AppState.firstPath keeps
                // its value, and the merge button then refuses to start because selected is false.
                AppState.firstNameText.setText("");
                AppState.selected = false;
            }
        });
        AppState.clearSecondView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
                AppState.secondNameText.setText("");
                AppState.selected = false;
            }
        });
        AppState.mergeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @SuppressLint("NewApi")
            public final void onClick(View view) {
                // A merge needs the selected and mergeEnabled flags plus both names shown; if any
                // of these fails, the checks further down only choose which message to show.
                if (AppState.selected && AppState.mergeEnabled && AppState.firstNameText.getText().length() > 0 && AppState.secondNameText.length() > 0) {
                    File firstFile = new File(AppState.firstPath);
                    File secondFile = new File(AppState.secondPath);
                    if (firstFile.exists() && secondFile.exists()) {
                        // Both flags are cleared before the task starts, so a second tap cannot
                        // start another merge until the task ends and sets mergeEnabled again.
                        AppState.selected = false;
                        AppState.mergeEnabled = false;
                        Toast.makeText(SelectMusic.this, R.string.merging1, Toast.LENGTH_SHORT).show();
                        AppState.progressBar.setVisibility(View.VISIBLE);
                        mergeTask = (new MergeTask()).execute();
                        return;
                    }
                    // Reached only when at least one file is missing; each branch names which one.
                    if (!firstFile.exists() && !secondFile.exists()) {
                        Toast.makeText(SelectMusic.this, R.string.bothfilesnotexist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!firstFile.exists() && secondFile.exists()) {
                        Toast.makeText(SelectMusic.this, AppState.firstPath.substring(1 + AppState.firstPath.lastIndexOf('/'), AppState.firstPath.length()) + ": " + getString(R.string.not_exist), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (firstFile.exists() && !secondFile.exists()) {
                        Toast.makeText(SelectMusic.this, AppState.secondPath.substring(1 + AppState.secondPath.lastIndexOf('/'), AppState.secondPath.length()) + ": " + getString(R.string.not_exist), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // When both names are set but selected or mergeEnabled is false and no merge is
                // running, no message is shown.
                if (AppState.firstNameText.getText().length() == 0 || AppState.secondNameText.getText().length() == 0) {
                    Toast.makeText(SelectMusic.this, R.string.selectfiles, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppState.merging) {
                    Toast.makeText(SelectMusic.this, R.string.mergerunning, Toast.LENGTH_SHORT).show();
                }
            }
        });
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = new ArrayList<Fragment>();
        // Any mode other than 0 or 1 leaves the list empty, so the pager shows no pages.
        if (mode == 1) {
            fragments.add(ListFragment.create("4"));
            fragments.add(ListFragment.create("8"));
        } else if (mode == 0) {
            fragments.add(HomeFragment.create("Home"));
        }
        pagerAdapter = new FragmentsAdapter(supportFragmentManager, fragments);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps up to three pages on each side alive, so with at most two pages here no fragment
        // is torn down while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                return super.onKeyDown(keyCode, event);

            // The back key cancels a running merge before leaving and returns true, so the
            // superclass's onKeyDown does not handle the key as well.
            case KeyEvent.KEYCODE_BACK:
                if (AppState.merging) {
                    mergeTask.cancel(true);
                }
                super.onBackPressed();
                return true;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow is handled like back; the item still goes to the superclass
                // afterwards.
                onBackPressed();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        // Leaving the screen cancels the merge; cancel(true) interrupts the worker and makes
        // onCancelled run instead of onPostExecute.
        if (AppState.merging) {
            mergeTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Serves a fixed list of fragments built once in onCreate; each position maps directly to a
     * list index.
     */
    final class FragmentsAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public FragmentsAdapter(FragmentManager fragmentManager, List<Fragment> list) {
            super(fragmentManager);
            fragments = list;
        }

        public final int getCount() {
            return fragments.size();
        }

        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        public final CharSequence getPageTitle(int position) {
            // Titles are reloaded from resources on each call and stored in the shared static
            // array.
            pageTitles = SelectMusic.this.getResources().getStringArray(R.array.viewpager_mergemusic_textlist_array);
            // In list mode the titles are rotated so the second entry comes first
            if (mode == 1) {
                // For example [A, B, C] becomes [B, C, A], so position 0 shows B.
                pageTitles = (new String[]{pageTitles[1], pageTitles[2], pageTitles[0]});
            }
            // The modulo keeps the index inside the array, e.g. position 4 with three titles uses
            // index 1.
            String title = (pageTitles[position % pageTitles.length]).toUpperCase(Locale.getDefault());
            return title;
        }
    }

    /**
     * Raw AsyncTask whose result is an Object: Integer 0 for success or the params array for
     * failure.
     */
    final class MergeTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            try {
                // A Random with the same seed gives the same first number on each call, so the
                // name is the same for every merge; the minus sign of a negative value is removed,
                // e.g. -123 gives temp123.
                AppState.tempName = ("temp" + (new Random(5L)).nextInt()).replace("-", "");
                // Appends both selected files, one after the other, into a temporary file in the Merged folder
                InputStream inputStream;
                inputStream = new FileInputStream(AppState.firstPath);
                // Copies in 1 MiB chunks; read returns -1 at end of file and otherwise the count
                // to write, which can be smaller than the buffer.
                byte[] buffer = new byte[1048576];
                // The file is opened empty, so each merge starts afresh; the first file's bytes are
                // written first and the second file's bytes follow in the same stream.
                OutputStream outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + AppState.tempName + ".mp3"));
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    outputStream.flush();
                }
                inputStream.close();
                inputStream = new FileInputStream(AppState.secondPath);
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    outputStream.flush();
                }
                inputStream.close();
                outputStream.close();
                // Set only after both copies finish and the stream is closed; the rename dialog
                // reads it.
                AppState.mergedFilePath = Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + AppState.tempName + ".mp3";
                // Returns 0 on success and the argument array on failure; onPostExecute shows the
                // rename dialog only for 0.
                return 0;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return params;
            } catch (Exception e) {
                e.printStackTrace();
                return params;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground; the flags are reset for both outcomes
            // before the result is checked.
            AppState.merging = false;
            AppState.mergeEnabled = true;
            // Integer.valueOf(0).equals is false for the params array and for null, so only an
            // autoboxed 0 reaches the dialog.
            if (!Integer.valueOf(0).equals(result)) {
                AppState.progressBar.setVisibility(View.GONE);
                return;
            }
            final Dialog dialog = new Dialog(SelectMusic.this);
            try {
                // requestWindowFeature has to come before setContentView; any exception from the
                // window setup is logged and the dialog is still built.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.setContentView(R.layout.dialog_newfilename);
            final EditText selectFileName = (EditText) dialog.findViewById(R.id.selectfilename_edittext);
            Button renameButton = (Button) dialog.findViewById(R.id.rename_button);
            ((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new android.view.View.OnClickListener() {
                public final void onClick(View view) {
                    dialog.dismiss();
                }
            });


            renameButton.setOnClickListener(new android.view.View.OnClickListener() {
                public final void onClick(View view) {


                    // Checks run in order: a non-empty name, then no existing Merged/<name>.mp3,
                    // then a successful rename; e.g. entering "mix" targets Merged/mix.mp3.
                    if (selectFileName.getText().toString().length() > 0) {
                        if (!new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + selectFileName.getText().toString() + ".mp3").exists()) {
                            // renameTo returns false rather than throwing, e.g. when the temp file
                            // is gone; the dialog then stays open.
                            if (!new File(AppState.mergedFilePath).renameTo(new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + selectFileName.getText().toString() + ".mp3"))) {
                                Toast.makeText(SelectMusic.this, R.string.not_exist, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            intent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + selectFileName.getText().toString() + ".mp3")));
                            long size = new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + selectFileName.getText().toString() + ".mp3").length();
                            String artist = getString(R.string.appname);
                            // Columns for the MediaStore row: the file path, the typed name as
                            // title, its byte size, the MP3 MIME type and the app name as artist.
                            ContentValues values = new ContentValues();
                            values.put("_data", Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + selectFileName.getText().toString() + ".mp3");
                            values.put("title", selectFileName.getText().toString());
                            values.put("_size", size);
                            values.put("mime_type", "audio/mpeg");
                            values.put("artist", artist);
                            // The result data is the content URI returned by the MediaStore insert.
                            setResult(RESULT_OK, new Intent().setData(getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged/" + selectFileName.getText().toString() + ".mp3"), values)));
                            Toast.makeText(SelectMusic.this, R.string.merged, Toast.LENGTH_SHORT).show();
                            // The scan broadcast uses the intent built above for the renamed file.
                            sendBroadcast(intent);
                            Toast.makeText(getApplicationContext(), R.string.merged, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            // Every shared path and name is cleared after success so the next
                            // merge starts from an empty selection, and needsRefresh is set true.
                            AppState.firstNameText.setText("");
                            AppState.secondNameText.setText("");
                            AppState.extraName = "";
                            AppState.extraPath = "";
                            AppState.mergedFilePath = "";
                            AppState.tempName = "";
                            AppState.firstPath = "";
                            AppState.secondPath = "";
                            AppState.selectionLayout.setVisibility(View.GONE);
                            AppState.needsRefresh = true;
                            return;
                        }
                        // The name is taken; the temp file keeps its name and the dialog stays
                        // open for another try.
                        Toast.makeText(SelectMusic.this, selectFileName.getText().toString() + getString(R.string.alreadyexist), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With an empty name the dialog stays open.
                    Toast.makeText(SelectMusic.this, R.string.enternewfilename, Toast.LENGTH_SHORT).show();
                }

            });
            // The progress bar is hidden before the dialog appears.
            AppState.progressBar.setVisibility(View.GONE);
            try {
                // A failure to show the dialog is logged and ignored, and the merged file then
                // keeps its temp name.
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the worker starts; onKeyDown and onPause cancel the
            // task only while this flag is true.
            AppState.merging = true;
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            // A cancelled task skips onPostExecute, so the merge button is enabled again here.
            AppState.merging = false;
            AppState.mergeEnabled = true;
            // Hides the progress bar the merge button showed, as the failure path of onPostExecute
            // does.
            AppState.progressBar.setVisibility(View.GONE);
        }
    }
}
