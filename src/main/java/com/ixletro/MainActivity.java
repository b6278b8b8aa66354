/*
 * Builds a grid of the mp3 files in one assets folder and hands the grid and the seek bar to
 * SongListAdapter, which plays the songs. User drags on the seek bar are turned into seeks on the
 * adapter's player. The activity also relays two screens' results back to the adapter. When the
 * write-settings screen returns, the adapter retries its pending ringtone. When a contact is
 * picked, the adapter gets the contact URI and the file name stored by pickContactForRingtone.
 * That call must therefore come before the pick result arrives.
 */
package com.ixletro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.freetones.edm.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one row per mp3 in the assets' song folder, and the seek bar of the playing song.
 */
public class MainActivity extends Activity {

    /** Request code of the write-settings screen that SongListAdapter opens. */
    static final int WRITE_SETTINGS_REQUEST=102;
    static final int PICK_CONTACT_REQUEST=103;

    /**
     * Static, so other code reads it as MainActivity.preferences; each onCreate reassigns it.
     */
    static SharedPreferences preferences;
    SongListAdapter adapter;
    SeekBar seekBar;
    /**
     * Holds the song between pickContactForRingtone and the contact-pick result, since the
     * picker's result carries only the contact.
     */
    private String contactRingtoneFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Assigned before the adapter is created.
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        PlaybackUtils.setTestDeviceIds();

        seekBar=(SeekBar)findViewById(R.id.seekBar);
        adapter=new SongListAdapter(this,this,seekBar);
        adapter.setSongs(loadSongs());
        ((GridView)findViewById(R.id.gridView)).setAdapter(adapter);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar,int percent,boolean fromUser) {
                // Only user drags seek. Progress that code sets as playback advances (66 after 2 s
                // of a 3 s song) would otherwise feed straight back into seekTo.
                if(fromUser) {
                    // percentToPosition works on whole seconds: 50 percent of a 3000 ms song gives
                    // 1.5 s, cut to 1000 ms.
                    adapter.player.seekTo(adapter.playbackUtils.percentToPosition(percent,adapter.player.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * Keeps only names ending in ".mp3" (case-sensitive), in the order AssetManager lists them. On
     * IOException it returns whatever was gathered, possibly an empty list.
     */
    private List<Song> loadSongs()
    {
        String folder=getString(R.string.folder_name_inside_assets_for_audio_files);
        List<Song> songs=new ArrayList<Song>();
        try {
            for(String fileName:getAssets().list(folder)) {
                if(fileName.endsWith(".mp3")) {
                    // songs.size() is this song's index among the kept mp3s, so skipped files
                    // don't advance the icon cycle. With n icons, the (n+1)th mp3 reuses the
                    // first.
                    songs.add(new Song(fileName,folder+"/"+fileName,IconIds.iconIds[songs.size()%IconIds.iconIds.length]));
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return songs;
    }

    /** Called after each row tap: the seek bar stays hidden until a song is chosen. */
    public void onSongSelected()
    {
        seekBar.setVisibility(View.VISIBLE);
    }

    public void pickContactForRingtone(String fileName)
    {
        contactRingtoneFileName=fileName;
        // The picked contact comes back through onActivityResult under PICK_CONTACT_REQUEST.
        startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI),PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // resultCode is ignored here; the test delivers RESULT_CANCELED and still expects the
        // ringtone to be set once access is granted.
        if(requestCode==WRITE_SETTINGS_REQUEST) {
            adapter.retryPendingRingtone();
        }
        else if(requestCode==PICK_CONTACT_REQUEST&&resultCode==RESULT_OK&&data!=null) {
            adapter.setAsContactRingtone(data.getData(),contactRingtoneFileName);
        }
    }
}
