/*
 * Drives the SelectMusic screen under Robolectric against fake external storage: the pages chosen
 * by the flag extra, slot picking through ListFragment and AppState, the merge and its name
 * dialog, and the back key. Each test gets fresh files first.mp3 holding bytes 1,2,3 and
 * second.mp3 holding 4,5 in separate folders, so a correct merge reads 1,2,3,4,5.
 */
package com.zalbelia.mp3cutter.ringtonemaker.trimmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppState;
import unnamed.HomeFragment;
import unnamed.ListFragment;

@RunWith(RobolectricTestRunner.class)
public class SelectMusicTest {

    private File first;
    private File second;

    @Before
    public void setUp() throws IOException {
        // Runs each AsyncTask's background work inline on the calling thread, so a merge finishes
        // inside the click and only the main looper needs idling before its results show.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        first = file("Music/first.mp3", 1, 2, 3);
        second = file("Music/more/second.mp3", 4, 5);
    }

    @Test
    public void opensTheHomePageOrTheTwoListPages() {
        SelectMusic home = start(0);
        assertTrue(home.getSupportActionBar().isShowing());
        PagerAdapter pages = ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter();
        assertEquals(1, pages.getCount());
        assertEquals("HOME", pages.getPageTitle(0));
        // The first fragment is the first pager page; the page helper relies on the same index.
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);

        pages = ((ViewPager) start(1).findViewById(R.id.viewpager)).getAdapter();
        assertEquals(2, pages.getCount());
        assertEquals("SONGS", pages.getPageTitle(0));
        assertEquals("TONES", pages.getPageTitle(1));
    }

    @Test
    public void picksSwapsAndClearsFiles() throws IOException {
        // Neither extra file may be listed: notes.txt fails the .mp3 test and .hidden is skipped
        // as a dot folder, which leaves two rows.
        file("Music/notes.txt", 6);
        file(".hidden/hidden.mp3", 7);
        SelectMusic activity = start(1);
        ListAdapter rows = page(activity).getListAdapter();
        assertEquals(2, rows.getCount());
        // listFiles gives no fixed order, so the names are compared as a set.
        assertEquals(new HashSet<Object>(Arrays.asList("first.mp3", "second.mp3")),
                new HashSet<Object>(Arrays.asList(rows.getItem(0), rows.getItem(1))));

        tap(activity, "first.mp3");
        // One tap fills only the first slot, so selected stays false until the second.
        assertFalse(AppState.selected);
        tap(activity, "second.mp3");
        assertTrue(AppState.selected);
        assertEquals(View.VISIBLE, AppState.selectionLayout.getVisibility());
        assertSlots("first.mp3", first, "second.mp3", second);

        activity.findViewById(R.id.swap_button).performClick();
        assertSlots("second.mp3", second, "first.mp3", first);

        // Clearing the first slot empties its name view, so the next tap refills it; the same file
        // then sits in both slots and still counts as selected.
        activity.findViewById(R.id.clear_first).performClick();
        assertFalse(AppState.selected);
        tap(activity, "first.mp3");
        assertTrue(AppState.selected);
        assertSlots("first.mp3", first, "first.mp3", first);
    }

    @Test
    public void mergesThePickedFilesAndNamesTheResult() throws IOException {
        SelectMusic activity = start(1);
        rename(merge(activity), "joined");
        // The output is the first slot's bytes followed by the second's: 1,2,3 then 4,5.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(merged("joined").toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getData());
        assertEquals(activity.getString(R.string.merged), ShadowToast.getTextOfLatestToast());
        // A successful rename empties both slots and hides the selection row.
        assertSlots("", "", "", "");
        assertEquals(View.GONE, AppState.selectionLayout.getVisibility());
    }

    @Test
    public void aCancelledMergeLeavesNothingInTheNext() throws IOException {
        SelectMusic activity = start(0);
        Dialog dialog = merge(activity);
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
        activity.findViewById(R.id.clear_first).performClick();
        activity.findViewById(R.id.clear_second).performClick();
        // Both slots are cleared first so the next two taps refill them in order; leftovers from
        // the cancelled run would change the merged bytes.
        rename(merge(activity), "again");
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(merged("again").toPath()));
    }

    @Test
    public void aFailedMergeAsksForNoName() {
        SelectMusic activity = start(1);
        // The delete succeeds only because the folder is still empty; with it gone the merge has
        // nowhere to write, so no name dialog may follow and the progress bar must end hidden.
        assertTrue(merged("joined").getParentFile().delete());
        startMerge(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, AppState.progressBar.getVisibility());
    }

    @Test
    public void aMergeLeftByTheBackKeyLetsTheNextOneRun() throws IOException {
        SelectMusic activity = start(1);
        startMerge(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // A fresh activity must be able to merge again, so the abandoned run must leave nothing
        // behind that blocks it.
        rename(merge(start(1)), "next");
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(merged("next").toPath()));
    }

    @Test
    public void theDialogRefusesAnEmptyOrTakenName() throws IOException {
        // A one-byte file already holds the name, and its length is checked at the end to prove it
        // was not overwritten.
        file("AudioFiles/mp3cutter/Merged/taken.mp3", 9);
        SelectMusic activity = start(1);
        Dialog dialog = merge(activity);
        rename(dialog, "");
        assertEquals(activity.getString(R.string.enternewfilename), ShadowToast.getTextOfLatestToast());
        rename(dialog, "taken");
        assertEquals("taken already exists", ShadowToast.getTextOfLatestToast());
        // Both refusals keep the dialog open so another name can be tried.
        assertTrue(dialog.isShowing());
        assertEquals(1, merged("taken").length());
    }

    @Test
    public void theMergeButtonRefusesWithoutTwoFiles() throws IOException {
        SelectMusic activity = start(1);
        View mergeButton = activity.findViewById(R.id.merge_button);
        tap(activity, "first.mp3");
        mergeButton.performClick();
        assertEquals(activity.getString(R.string.selectfiles), ShadowToast.getTextOfLatestToast());

        tap(activity, "second.mp3");
        // With both files gone one toast covers both; with one missing, the toast names that file.
        assertTrue(first.delete() && second.delete());
        mergeButton.performClick();
        assertEquals(activity.getString(R.string.bothfilesnotexist), ShadowToast.getTextOfLatestToast());

        file("Music/more/second.mp3", 4, 5);
        mergeButton.performClick();
        assertEquals("first.mp3: file does not exist", ShadowToast.getTextOfLatestToast());

        file("Music/first.mp3", 1, 2, 3);
        assertTrue(second.delete());
        mergeButton.performClick();
        assertEquals("second.mp3: file does not exist", ShadowToast.getTextOfLatestToast());
        // None of these refusals reached the name dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theBackKeyLeavesTheScreen() {
        SelectMusic activity = start(0);
        // The key is reported as handled and the activity finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    // Starts the manifest's launcher activity with the given "flag" extra.
    private SelectMusic start(int flag) {
        // Resolving the launch intent also proves the manifest makes SelectMusic the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SelectMusic.class.getName(), launch.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the list page has already scanned storage.
        return Robolectric.buildActivity(SelectMusic.class, launch.putExtra("flag", flag)).setup().get();
    }

    private static ListFragment page(SelectMusic activity) {
        return (ListFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static void tap(SelectMusic activity, String name) {
        ListFragment page = page(activity);
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            if (page.getListAdapter().getItem(i).equals(name)) {
                // Every row with that name is tapped in turn; the null view is never read by
                // ListFragment.
                page.getListView().performItemClick(null, i, i);
            }
        }
    }

    // Picks both files and taps merge.
    private static void startMerge(SelectMusic activity) {
        tap(activity, "first.mp3");
        tap(activity, "second.mp3");
        activity.findViewById(R.id.merge_button).performClick();
    }

    // Starts a merge and returns the name dialog.
    private static Dialog merge(SelectMusic activity) {
        startMerge(activity);
        // Idling delivers the merge result that the inline task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void rename(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.selectfilename_edittext)).setText(name);
        dialog.findViewById(R.id.rename_button).performClick();
    }

    /**
     * Object parameters let a File or an empty string be compared through toString.
     */
    private static void assertSlots(String firstName, Object firstPath, String secondName, Object secondPath) {
        assertEquals(firstName, AppState.firstNameText.getText().toString());
        assertEquals(firstPath.toString(), AppState.firstPath);
        assertEquals(secondName, AppState.secondNameText.getText().toString());
        assertEquals(secondPath.toString(), AppState.secondPath);
    }

    private static File merged(String name) {
        // Mirrors AppState.rootFolder plus the mp3cutter/Merged path made by BaseActivity.
        return new File(Environment.getExternalStorageDirectory(), "AudioFiles/mp3cutter/Merged/" + name + ".mp3");
    }

    /**
     * write(int) keeps only the low eight bits of each value; an existing file is overwritten,
     * which lets tests recreate a deleted one.
     */
    private static File file(String path, int... bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int b : bytes) {
                out.write(b);
            }
        }
        return file;
    }
}
