/*
 * Runs MainActivity under Robolectric with every media source reported as 3000 ms long and
 * external storage mounted. Each job is driven through the grid rows: a click on a row's view,
 * then idling the main looper so posted and delayed work runs. The tests depend on three asset
 * songs in a fixed order. They also depend on the set-as dialog's item order. Items 0, 1 and 3 are
 * ringtone, notification and alarm; 2 picks a contact; 4 plays on loop; 5 cancels. Copies are
 * expected under EDMRingtones/<option>/ on external storage. Failed copies are forced by putting a
 * plain file where that folder should be.
 */
package com.ixletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.internal.settings.AdInternalSettings;
import com.freetones.edm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Every job runs from MainActivity, started under Robolectric, through the rows it shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * idle(SONG_MS+200) runs past the end of any song, so completion fires.
     */
    private static final int SONG_MS=3000;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The device's part: the media player's durations and a mounted sdcard.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_MS,0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume.
        activity=Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever start-up posted to the main looper before a test begins.
        idle(0);
    }

    private void idle(long millis) {
        // Advances the paused looper's clock, running every task due within that span; progress
        // updates and song completion happen only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        // getChildAt counts visible children, which equal adapter positions only while the grid is
        // unscrolled, as with these three rows.
        return ((GridView)activity.findViewById(R.id.gridView)).getChildAt(position);
    }

    private void tapName(int position) {
        row(position).findViewById(R.id.textView_song_name).performClick();
        idle(0);
    }

    private TextView timeLabel(int position) {
        return (TextView)row(position).findViewById(R.id.textView_current_time);
    }

    private AlertDialog openSetAs(int position) {
        row(position).findViewById(R.id.imageView_set_as).performClick();
        idle(0);
        // Returns null when no alert dialog was shown, which the unmounted-storage job relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(AlertDialog dialog,int item) {
        // Clicks the list item at that index, as a tap on the dialog's list would.
        shadowOf(dialog).clickOnItem(item);
        idle(0);
    }

    private File copied(String option,String fileName) {
        return new File(Environment.getExternalStorageDirectory(),"EDMRingtones/"+option+"/"+fileName);
    }

    /** A file where the option's folder should be, so that copying into it fails. */
    private File blockFolder(String option) throws Exception {
        // copied(option,"") is the option's folder itself; getAbsoluteFile keeps getParentFile
        // from being null.
        File blocker=copied(option,"").getAbsoluteFile();
        blocker.getParentFile().mkdirs();
        // Fails if the path already existed, so the blocker is known to be a regular file.
        assertTrue(blocker.createNewFile());
        return blocker;
    }

    /**
     * A single contact row, id 7 and lookup key "lookup7", from which the expected update URI is
     * built.
     */
    private RoboCursor contactCursor() {
        RoboCursor cursor=new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID,ContactsContract.Contacts.LOOKUP_KEY));
        cursor.setResults(new Object[][]{{7L,"lookup7"}});
        return cursor;
    }

    // Job 1
    @Test
    public void startListsTheAssetSongsAndRegistersAdTestDevices() {
        GridView grid=(GridView)activity.findViewById(R.id.gridView);
        // Three rows, one per mp3 in the test assets.
        assertEquals(3,grid.getCount());
        assertEquals("Night Drive",((TextView)row(0).findViewById(R.id.textView_song_name)).getText().toString());
        assertEquals("Neon Lights",((TextView)row(2).findViewById(R.id.textView_song_name)).getText().toString());
        // A row shows the single music drawable until its song plays; then it shows a two-layer
        // drawable.
        assertEquals(R.drawable.music,shadowOf(((ImageView)row(1).findViewById(R.id.imageView_play_pause)).getDrawable()).getCreatedFromResId());
        // The seek bar stays hidden until the first song is chosen.
        assertEquals(View.GONE,activity.findViewById(R.id.seekBar).getVisibility());
        // Starting the activity registers this id with the ad library's test devices.
        assertTrue(AdInternalSettings.getTestDevicesList().contains("bb74cb0fb1e1b724f51a2762cab04001"));
    }

    // Job 2
    @Test
    public void tapOnANamePlaysItAndShowsProgress() {
        tapName(0);
        assertTrue(activity.adapter.player.isPlaying());
        // The asset path is folder + "/" + file name, as loadSongs builds it.
        assertEquals("songs/01-Night Drive.mp3",activity.adapter.currentAsset);
        assertEquals(2,((LayerDrawable)((ImageView)row(0).findViewById(R.id.imageView_play_pause)).getDrawable()).getNumberOfLayers());
        assertEquals(View.VISIBLE,activity.findViewById(R.id.seekBar).getVisibility());
        // After 2050 ms the label reads 0:02. The progress of 66 matches 2 of 3 whole seconds:
        // 2*100/3, truncated.
        idle(2050);
        assertEquals("0:02",timeLabel(0).getText().toString());
        assertEquals(View.VISIBLE,timeLabel(0).getVisibility());
        assertEquals(66,((SeekBar)activity.findViewById(R.id.seekBar)).getProgress());
    }

    // Job 3
    @Test
    public void secondTapPausesAndThirdResumes() {
        tapName(0);
        // The second tap pauses. Idling past the song's end then shows it is still not playing.
        tapName(0);
        idle(SONG_MS+200);
        assertFalse(activity.adapter.player.isPlaying());
        // The play/pause icon also toggles playback; no idle is needed because isPlaying changes
        // at once.
        row(0).findViewById(R.id.imageView_play_pause).performClick();
        assertTrue(activity.adapter.player.isPlaying());
    }

    // Job 4
    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        tapName(0);
        SeekBar seekBar=(SeekBar)activity.findViewById(R.id.seekBar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar,50,true);
        idle(0);
        // 50 percent of 3 whole seconds is 1.5, cut to 1 s.
        assertEquals(1000,activity.adapter.player.getCurrentPosition());
    }

    // Job 5
    @Test
    public void completionHidesTheLabelAndReplaysOnlyInLoopMode() {
        tapName(0);
        idle(SONG_MS+200);
        assertFalse(activity.adapter.player.isPlaying());
        // INVISIBLE, not GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE,timeLabel(0).getVisibility());

        // commit() writes at once, so the loop setting is in place before the next tap.
        MainActivity.preferences.edit().putBoolean("play_in_loop",true).commit();
        tapName(0);
        idle(SONG_MS+200);
        assertTrue(activity.adapter.player.isPlaying());
    }

    // Job 6
    @Test
    public void setAsRingtoneNotificationAndAlarmCopiesTheSongAndSetsTheDefault() throws Exception {
        ShadowContentResolver resolver=shadowOf(activity.getContentResolver());
        // A failed copy applies nothing.
        File blocker=blockFolder("Ringtone");
        choose(openSetAs(0),0);
        assertTrue(resolver.getInsertStatements().isEmpty());
        // Removing the blocker lets the loop below create the folder.
        assertTrue(blocker.delete());

        String[] options={"Ringtone","Notification","Alarm"};
        // Dialog indices for the three options; 2 is the contact ringtone.
        int[] items={0,1,3};
        int[] types={RingtoneManager.TYPE_RINGTONE,RingtoneManager.TYPE_NOTIFICATION,RingtoneManager.TYPE_ALARM};
        for(int i=0;i<options.length;i++) {
            choose(openSetAs(0),items[i]);
            File file=copied(options[i],"01-Night Drive.mp3");
            // More than 10000 bytes shows the asset's content was copied, not just an empty file
            // created.
            assertTrue(file.length()>10000);
            // The i-th insert, since the failed copy above inserted none.
            ShadowContentResolver.InsertStatement insert=resolver.getInsertStatements().get(i);
            ContentValues values=insert.getContentValues();
            assertEquals(file.getAbsolutePath(),values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("EDM Ringtones",values.getAsString(MediaStore.Audio.Media.ARTIST));
            assertEquals("audio/mpeg",values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            Uri inserted=RingtoneManager.getActualDefaultRingtoneUri(activity,types[i]);
            assertNotNull(inserted);
            // The stored default is the inserted row's URI with an id appended; removing the id
            // gives the table URI of the insert.
            assertEquals(insert.getUri(),ContentUris.removeId(inserted));
            assertEquals("Set as "+options[i],ShadowToast.getTextOfLatestToast());
        }

        // A media store that refuses the row leaves the default as it was and shows no success.
        ShadowContentResolver.registerProviderInternal("media",new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri,String[] projection,String selection,String[] args,String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri,ContentValues values) { return null; }
            public int delete(Uri uri,String selection,String[] args) { return 0; }
            public int update(Uri uri,ContentValues values,String selection,String[] args) { return 0; }
        });
        Uri ringtone=RingtoneManager.getActualDefaultRingtoneUri(activity,RingtoneManager.TYPE_RINGTONE);
        int toasts=ShadowToast.shownToastCount();
        // Row 1's song as ringtone: the default and the toast count must stay unchanged.
        choose(openSetAs(1),0);
        assertEquals(ringtone,RingtoneManager.getActualDefaultRingtoneUri(activity,RingtoneManager.TYPE_RINGTONE));
        assertEquals(toasts,ShadowToast.shownToastCount());
    }

    // Job 7
    @Test
    public void withoutWriteSettingsAccessTheDialogAsksAndTheResultRetries() {
        AppOpsManager appOps=activity.getSystemService(AppOpsManager.class);
        // Denies this app the write-settings app op, so the dialog asks for access instead of
        // copying.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,android.os.Process.myUid(),activity.getPackageName(),AppOpsManager.MODE_ERRORED);
        choose(openSetAs(0),0);
        Dialog dialog=ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        // Deny closes the dialog.
        dialog.findViewById(R.id.txt_deny).performClick();
        assertFalse(dialog.isShowing());

        choose(openSetAs(0),0);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_allow).performClick();
        // Allow opens the system write-settings screen for result under request code 102,
        // WRITE_SETTINGS_REQUEST.
        IntentForResult settings=shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,settings.intent.getAction());
        assertEquals(102,settings.requestCode);

        // Access is granted before the result is delivered, so the retry completes the pending
        // ringtone.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,android.os.Process.myUid(),activity.getPackageName(),AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent,Activity.RESULT_CANCELED,null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity,RingtoneManager.TYPE_RINGTONE));
        assertEquals("Set as Ringtone",ShadowToast.getTextOfLatestToast());
    }

    // Job 8
    @Test
    public void contactRingtoneIsSetOnThePickedContact() throws Exception {
        // Row 2's song, item 2: the contact ringtone opens the contact picker.
        choose(openSetAs(2),2);
        IntentForResult pick=shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK,pick.intent.getAction());

        // A failed copy leaves the contact alone; the cursor is closed either way.
        Uri contact=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,"7");
        File blocker=blockFolder("contact_ringtone");
        RoboCursor cursor=contactCursor();
        // Queries on this contact URI return the fake cursor.
        shadowOf(activity.getContentResolver()).setCursor(contact,cursor);
        shadowOf(activity).receiveResult(pick.intent,Activity.RESULT_OK,new Intent().setData(contact));
        assertTrue(shadowOf(activity.getContentResolver()).getUpdateStatements().isEmpty());
        // The cursor is closed even though the copy failed.
        assertTrue(cursor.isClosed());
        assertTrue(blocker.delete());

        // A fresh cursor, since the first one is now closed.
        shadowOf(activity.getContentResolver()).setCursor(contact,contactCursor());
        shadowOf(activity).receiveResult(pick.intent,Activity.RESULT_OK,new Intent().setData(contact));

        File file=copied("contact_ringtone","03-Neon Lights.mp3");
        assertTrue(file.length()>10000);
        ShadowContentResolver.UpdateStatement update=shadowOf(activity.getContentResolver()).getUpdateStatements().get(0);
        // The update targets the lookup URI built from id 7 and "lookup7" and sets CUSTOM_RINGTONE
        // to the copied file's path.
        assertEquals(ContactsContract.Contacts.getLookupUri(7,"lookup7"),update.getUri());
        assertEquals(file.getAbsolutePath(),update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals("Set as contact ringtone",ShadowToast.getTextOfLatestToast());
    }

    // Job 9
    @Test
    public void playOnLoopReplaysUntilATapAndCancelCloses() {
        // Item 4 on row 1 plays Bass Drop and keeps it playing past its end.
        choose(openSetAs(1),4);
        assertEquals("songs/02-Bass Drop.mp3",activity.adapter.currentAsset);
        idle(SONG_MS+200);
        assertTrue(activity.adapter.player.isPlaying());
        tapName(1);
        tapName(1);
        // After the two taps the song stops at its end instead of replaying.
        idle(SONG_MS+200);
        assertFalse(activity.adapter.player.isPlaying());

        AlertDialog dialog=openSetAs(0);
        // Item 5 closes the dialog and starts no activity.
        choose(dialog,5);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Job 10
    @Test
    public void unmountedStorageOnlyAsksForTheSdcard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, no set-as dialog is shown; only the toast appears.
        assertNull(openSetAs(0));
        assertEquals("Please check your sdcard",ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatTimeShowsHoursOnlyWhenThereAreAny() {
        PlaybackUtils utils=new PlaybackUtils();
        // 3725000 ms is 1 h 2 min 5 s. Minutes are not padded when hours are shown, and seconds
        // are always two digits; 5000 ms gives "0:05".
        assertEquals("1:2:05",utils.formatTime(3725000));
        assertEquals("0:05",utils.formatTime(5000));
    }
}
