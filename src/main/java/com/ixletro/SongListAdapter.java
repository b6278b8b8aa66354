/*
 * Adapts a list of Song rows for a list view while playing bundled audio assets through one shared
 * MediaPlayer. Tapping a row plays, pauses or resumes it. playAsset starts a Handler loop that
 * every 100 ms pushes the percent into the seek bar and the clock text into the playing row's
 * label. playingIndex marks which row shows the playing overlay, and notifyDataSetChanged redraws
 * rows from it. The "Set as" dialog either copies the asset to external storage and registers it
 * as ringtone, alarm or notification, hands off to MainActivity for a contact ringtone, or replays
 * the song in loop mode. setSongs must run before the list asks for rows.
 */
package com.ixletro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.freetones.edm.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SongListAdapter extends BaseAdapter {



    /**
     * Inflates new row views in getView.
     */
    private LayoutInflater inflater=null;
    List<Song> songs;
    Context context;
    MediaPlayer player;
    Activity activity;
    /**
     * Position of the row shown as current. It starts at 2222, which matches no row while the list
     * is shorter than that.
     */
    int playingIndex=2222;
    SeekBar seekBar;
    /**
     * Last percent computed by progressUpdater; it is pushed to the seek bar on every tick.
     */
    int progress;
    String timeText;
    /**
     * The last asset and index passed to playAsset, kept so the completion listener can replay
     * them.
     */
    String currentAsset;
    int currentIndex;
    /**
     * Label that progressUpdater writes the clock into. getView and attachTimeView rebind it to
     * the current row's label, because row views are recycled.
     */
    TextView timeView;
    PlaybackUtils playbackUtils;
    String songsFolder;
    int pendingCount=0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the adapter, and progressUpdater runs there.
     */
    private Handler handler=new Handler();
    /**
     * Set only by the "Play on loop" choice and cleared by any row tap or stopLoop; while true, a
     * finished track restarts.
     */
    boolean loopMode=false;
    /**
     * The arguments of the latest applyRingtone call, kept so retryPendingRingtone can repeat it
     * after write-settings access is granted.
     */
    private String pendingPath;
    private String pendingType;

    private String pendingTitle;
    /**
     * Caches a row's child views in the row tag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView songName,timeLabel;
        ImageView playPauseButton;
        ImageView setAsButton;
    }

    public SongListAdapter(Context context,Activity activity,SeekBar seekBar) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context=context;
        player=new MediaPlayer();
        this.activity=activity;
        this.seekBar=seekBar;
        // On completion, progress updates stop and the label hides first. The same asset then
        // restarts if the "play_in_loop" preference (defaulting to R.bool.IsInLoopMode) or
        // loopMode is true. MainActivity.preferences must already be set.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayback();
                if(MainActivity.preferences.getBoolean("play_in_loop",context.getResources().getBoolean(R.bool.IsInLoopMode))) {
                    playAsset(currentIndex, currentAsset);
                }
                else
                {
                    if (loopMode)
                    {
                        playAsset(currentIndex, currentAsset);
                    }
                }

            }
        });
        playbackUtils=new PlaybackUtils();

    }

    public void stopLoop()
    {
        this.loopMode=false;
    }
    /**
     * reset returns the shared player to idle so a new data source can be set even while a track
     * plays. prepare blocks until the asset is ready. An IOException is only logged, yet the
     * progress loop is still started.
     */
    public void playAsset(int index,String assetPath) {
        if (player != null) {

            currentAsset=assetPath;
            currentIndex=index;
            player.reset();
            try {
                // openFd works only on assets stored uncompressed in the package.
                AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                player.prepare();
                player.start();

            } catch (IOException error) {
                error.printStackTrace();
            }
            startProgressUpdates();
        }
    }

    /**
     * Reads the picked contact's id and lookup key and copies the asset into the
     * "contact_ringtone" folder. It then stores that file's absolute path as the contact's custom
     * ringtone. It returns early when no lookup URI can be built or the copy fails.
     */
    public void setAsContactRingtone(Uri userUri,String fileName)
    {

        String[] projection =
                new String[] {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY
                };

        Cursor cursor =
                context.getContentResolver().query(
                        userUri,
                        projection,
                        null,
                        null,
                        null

                        );


        // The cursor is assumed to hold at least one row, with the id in column 0 and the lookup
        // key in column 1 as the projection orders them.
        cursor.moveToFirst();

        Uri contactUri = null;
        try {
             contactUri=ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
             if(contactUri==null)
             {
                 return;
             }
        }
        catch (Exception e)
        {
        }
        finally
        {
            cursor.close();
        }


        // Files go under the external storage root, in the folder named by
        // R.string.folder_name_for_songs, with a "contact_ringtone" subfolder created next.
        songsFolder=Environment.getExternalStorageDirectory()+"/"+context.getResources().getString(R.string.folder_name_for_songs);

        File fileForSongsFolder = new File(songsFolder);
        try {
            fileForSongsFolder.mkdirs();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        String ringtoneFolder=songsFolder+"/"+"contact_ringtone";
        fileForSongsFolder = new File(ringtoneFolder);
        try {
            fileForSongsFolder.mkdirs();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        File outputFile = new File(ringtoneFolder, fileName);
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        try {
            in = assetManager.open(context.getResources().getString(R.string.folder_name_inside_assets_for_audio_files)+"/"+fileName);
        }
        catch (Exception e)
        {
            return;
        }
        OutputStream outputstream=null;
        try {
            // copy the asset stream into the output file
            outputstream = new FileOutputStream(outputFile);

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((read = in.read(bytes)) != -1) {
                outputstream.write(bytes, 0, read);
            }

            outputstream.close();

        } catch (IOException e) {
            // A partly written file is not set as the ringtone.
            return;
        } finally {
            closeQuietly(in);
            closeQuietly(outputstream);
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, outputFile.getAbsolutePath());

        // Writes the custom ringtone column on the contact resolved from the lookup key.
        context.getContentResolver().update(contactUri, values, null, null);
        Toast.makeText(context,"Set as contact ringtone",Toast.LENGTH_SHORT).show();
    }

    /**
     * Used when a different row starts playing, so the clock goes to that row's label and the list
     * redraws with the new state.
     */
    public void attachTimeView(TextView timeView) {
        setTimeView(timeView);
        showTimeView();
        notifyDataSetChanged();

    }

    /**
     * Copies the asset named fileName from the asset folder in
     * R.string.folder_name_inside_assets_for_audio_files. The target is <external root>/<songs
     * folder>/<option_name>/<fileName>, and it is then applied by type. The dialog passes
     * "Ringtone", "Notification" or "Alarm" here. If the asset can't be opened or the copy throws,
     * it returns before anything is applied.
     */
    public void copyAndSetRingtone(String option_name,String fileName)
    {


        songsFolder=Environment.getExternalStorageDirectory()+"/"+context.getResources().getString(R.string.folder_name_for_songs);

        File fileForSongsFolder = new File(songsFolder);
        try {
            fileForSongsFolder.mkdirs();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        String optionFolder=songsFolder+"/"+option_name;


        fileForSongsFolder = new File(optionFolder);
        try {
            fileForSongsFolder.mkdirs();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        File outputFile = new File(optionFolder, fileName);
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        try {
            in = assetManager.open(context.getResources().getString(R.string.folder_name_inside_assets_for_audio_files)+"/"+fileName);
            }
            catch (Exception e)
            {
                return;
            }


            OutputStream outputstream=null;
            try {
                // copy the asset stream into the output file
                outputstream = new FileOutputStream(outputFile);

                int read = 0;
                byte[] bytes = new byte[1024];

                while ((read = in.read(bytes)) != -1) {
                    outputstream.write(bytes, 0, read);
                }

                outputstream.close();

            } catch (IOException e) {
                // A partly written file is not applied.
                return;
            } finally {
                closeQuietly(in);
                closeQuietly(outputstream);
            }


        // option_name picks the role. Any other value copies the file but sets nothing.
        if(option_name.equals("Ringtone"))
        {

            applyRingtone(outputFile.getAbsolutePath(),"Ringtone",fileName);





        }
        else if(option_name.equals("Alarm"))
        {

            applyRingtone(outputFile.getAbsolutePath(),"Alarm",fileName);
        }
        else if(option_name.equals("Notification"))
        {
            applyRingtone(outputFile.getAbsolutePath(),"Notification",fileName);
        }
        else if(option_name.equals("Contact_ringtone"))
        {


        }

    }

    /**
     * The arguments are saved before the permission check. When access is missing, the check only
     * shows its prompt and this call does nothing more, so the pending values are what let the
     * work run again later.
     */
    public void applyRingtone(String outputFilePath,String option_name,String fileName)
    {


        this.pendingType=option_name;
        this.pendingTitle=fileName;
        this.pendingPath=outputFilePath;

        if(checkWriteSettingsPermission()) {


                File ringtoneFile = new File(outputFilePath);
                ContentValues values = new ContentValues();
                // All three role flags are set true whatever option_name is, so the stored entry
                // can be offered as a ringtone, notification or alarm.
                values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                // Replace any existing entry for this file in the media store
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                // Deleting any row with the same DATA path first means a repeated set of the same
                // file leaves a single media store entry.
                context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
                Uri insertedUri = context.getContentResolver().insert(uri, values);
                // A failed insert ends the call silently, with no default changed and no toast.
                if (insertedUri == null) {
                    return;
                }
                // Failures while setting the default are swallowed, and the success toast is
                // shown only once the default is set.
                try {
                    if (option_name.equals("Ringtone")) {
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, insertedUri);
                    } else if (option_name.equals("Alarm")) {
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, insertedUri);
                    } else if (option_name.equals("Notification")) {
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, insertedUri);
                    }
                    Toast.makeText(context, "Set as " + option_name, Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                }



        }

    }




    /**
     * Must be called before the list asks for rows, since getCount and getView read this list
     * directly.
     */
    public void setSongs(List<Song> songs)
    {
        this.songs=songs;
    }

    public void setTimeView(TextView timeView)
    {
        this.timeView=timeView;
    }

    /**
     * Precondition: timeView has been set, because it is read without a null check.
     */
    public void showTimeView()
    {
        if(timeView.getVisibility()==View.INVISIBLE) {
            timeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The first tick runs 100 ms later, and each tick then schedules the next. Each call adds one
     * more chain; stopPlayback removes them all.
     */
    public void startProgressUpdates()
    {
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Stops only the progress ticks and hides the label, and leaves the player itself untouched.
     * The redraw lets rows refresh their overlay from player.isPlaying().
     */
    public void stopPlayback()
    {

        handler.removeCallbacks(progressUpdater);
        if(timeView!=null)
            if(timeView.getVisibility()==View.VISIBLE) {
                timeView.setVisibility(View.INVISIBLE);
            }
        notifyDataSetChanged();

    }

    /**
     * Returns true only for the read-write mounted state, so read-only media count as unavailable.
     */
    public boolean isSdCardMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /**
     * Each tick reads duration and position from the player. For example, position 30500 of 61000
     * gives progress 49 and text "0:30". The seek bar gets the last stored progress, and the tick
     * reschedules itself every 100 ms until removeCallbacks runs. timeView must be non-null by the
     * first tick.
     */
    private Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            if(player!=null)
            {
                long total=player.getDuration();
                long currentPosition=player.getCurrentPosition();

                progress=playbackUtils.positionToPercent(currentPosition,total);

                timeText=playbackUtils.formatTime(currentPosition);

                    timeView.setText(timeText);

            }

            seekBar.setProgress(progress);
            handler.postDelayed(progressUpdater,100);
        }
    };
    /**
     * Option indexes are 0 Ringtone, 1 Notification, 2 Contact Ringtone, 3 Alarm, 4 Play on loop
     * and 5 Cancel. Only indexes 0, 1 and 3 reach copyAndSetRingtone, with the label text as the
     * type. The labels must stay equal to the strings compared there.
     */
    public void showSetAsDialog(final int index,final String fileName) {
         CharSequence[] options={"Ringtone","Notification","Contact Ringtone","Alarm","Play on loop","Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Set as");

            builder.setItems(options, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if(i==options.length-1)
                    {
                        builder.create().dismiss();
                    }
                    else if(i==2)
                    {
                        ((MainActivity)activity).pickContactForRingtone(fileName);
                    }
                    else if(i==4)
                    {
                        // Loop mode first marks this row as current and redraws, then plays with
                        // index 2222. So currentIndex holds 2222 while the completion listener
                        // replays currentAsset.
                        loopMode=true;
                        playingIndex=index;
                       notifyDataSetChanged();
                        playAsset(2222,songs.get(index).getAssetPath());
                    }
                    else
                    {
                        copyAndSetRingtone(options[i].toString(),fileName);
                    }

                }
            });
            AlertDialog alert = builder.create();

        alert.show();
    }
    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a Song.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View vi, ViewGroup parent) {
        View rowView=vi;

        ViewHolder viewHolder;

        // A null view means a new row to inflate and cache; otherwise the recycled row's holder
        // comes from its tag.
        if (vi == null)
        {
            rowView=inflater.inflate(R.layout.gridview_item_layout,null);
            viewHolder = new ViewHolder();
            viewHolder.playPauseButton=(ImageView)rowView.findViewById(R.id.imageView_play_pause);
            viewHolder.setAsButton=(ImageView)rowView.findViewById(R.id.imageView_set_as);
            viewHolder.songName= (TextView)rowView.findViewById(R.id.textView_song_name);
            viewHolder.timeLabel=(TextView)rowView.findViewById(R.id.textView_current_time);
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }


        // The current row shows the icon with the overlay while the player is playing, and the
        // bare icon when paused.
        if(position==playingIndex) {
            if (player.isPlaying()) {

                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(songs.get(position).getIconId());
                layers[1] = context.getResources().getDrawable(R.drawable.overlay_image);
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                viewHolder.playPauseButton.setImageDrawable(layerDrawable);
                viewHolder.timeLabel.setVisibility(View.VISIBLE);


            }
            else
            {
                Drawable[] layers = new Drawable[1];
                layers[0] = context.getResources().getDrawable(songs.get(position).getIconId());


                LayerDrawable layerDrawable = new LayerDrawable(layers);
                viewHolder.playPauseButton.setImageDrawable(layerDrawable);

            }
            // Rebinding here keeps the clock going to the label that now shows the current row,
            // even after views are recycled during scrolling.
            setTimeView(viewHolder.timeLabel);

        }
        else
        {

            // Every other row shows the plain icon and hides its label, which clears state left by
            // recycling.
            viewHolder.playPauseButton.setImageDrawable(context.getResources().getDrawable(songs.get(position).getIconId()));
            viewHolder.timeLabel.setVisibility(View.INVISIBLE);

        }



        viewHolder.songName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Three cases: a tap on the playing row pauses it, a tap on the paused current row
                // resumes it and restarts the ticks, and a tap on any other row loads its asset.
                // The overlay is drawn in all three cases.
                if(player.isPlaying()&&playingIndex==position)
                {
                    player.pause();

                }
                else if(!player.isPlaying()&&playingIndex==position)
                {

                    player.start();
                    startProgressUpdates();
                    showTimeView();
                }
                else
                {
                    playAsset(position,songs.get(position).getAssetPath());
                    attachTimeView(viewHolder.timeLabel);
                    viewHolder.timeLabel.setVisibility(View.VISIBLE);

                }

                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(songs.get(position).getIconId());
                layers[1] = context.getResources().getDrawable(R.drawable.overlay_image);

                LayerDrawable layerDrawable = new LayerDrawable(layers);
                viewHolder.playPauseButton.setImageDrawable(layerDrawable);

                // The redraw uses the new playingIndex, so the previous row loses its overlay.
                // Clearing loopMode after playback starts means a tapped song does not loop unless
                // the preference is set.
                playingIndex=position;
                notifyDataSetChanged();
                ((MainActivity)activity).onSongSelected();
                loopMode=false;

            }
        });
        // Same three-way play, pause and resume toggle as the song name tap.
        viewHolder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(player.isPlaying()&&playingIndex==position)
                {
                    player.pause();

                }
                else if(!player.isPlaying()&&playingIndex==position)
                {
                    player.start();
                    startProgressUpdates();
                    showTimeView();
                }
                else
                {
                    playAsset(position,songs.get(position).getAssetPath());
                    attachTimeView(viewHolder.timeLabel);
                    viewHolder.timeLabel.setVisibility(View.VISIBLE);
                }
                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(songs.get(position).getIconId());
                layers[1] = context.getResources().getDrawable(R.drawable.overlay_image);
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                viewHolder.playPauseButton.setImageDrawable(layerDrawable);
                playingIndex=position;
               notifyDataSetChanged();
                ((MainActivity)activity).onSongSelected();
                loopMode=false;

            }
        });

        viewHolder.setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when external storage is mounted read-write, since every
                // option except loop and contact writes under the external root.
                if(isSdCardMounted()) {
                    showSetAsDialog(position, songs.get(position).getFileName());
                }
                else
                {
                    Toast.makeText(context,"Please check your sdcard",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The title shown is the text between the first "-" and the first ".mp3". For example,
        // "01-Song Title.mp3" gives "Song Title". A name without "-" shows from its start. A name
        // without ".mp3" gives an end of -1, and substring throws.
        int start=songs.get(position).getFileName().indexOf("-");
        int end=songs.get(position).getFileName().indexOf(".mp3");
        viewHolder.songName.setText(songs.get(position).getFileName().substring(start+1,end));

        return  rowView;
    }

    /**
     * On API 23 and above without write-settings access, this shows a non-cancelable prompt and
     * returns false at once. "Allow" opens the system write-settings screen, whose result reaches
     * MainActivity under WRITE_SETTINGS_REQUEST.
     */
    public boolean checkWriteSettingsPermission() {
        boolean allowed=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&& !Settings.System.canWrite(context)) {

            final Dialog dialog = new Dialog(context);
            // The prompt can't be dismissed by back or an outside tap; only the allow or deny text
            // closes it.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_system_settings);
            TextView titleText = (TextView) dialog.findViewById(R.id.txt_title);
            TextView allowText = (TextView) dialog.findViewById(R.id.txt_allow);
            TextView denyText = (TextView) dialog.findViewById(R.id.txt_deny);
            allowText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app only. context
                        // must be the MainActivity, since the result is started through it.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        ((MainActivity)context).startActivityForResult(intent,MainActivity.WRITE_SETTINGS_REQUEST);
                    }
                    else
                    {
                       android.support.v4.app.ActivityCompat.requestPermissions(((MainActivity)context), new String[]{Manifest.permission.WRITE_SETTINGS}, MainActivity.WRITE_SETTINGS_REQUEST);
                    }
                    dialog.dismiss();
                }
            });
            denyText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // False is returned while the prompt is still showing, so the caller stops. Any retry
            // has to come from retryPendingRingtone.
            allowed=false;
        }
        return allowed;
    }

   /**
    * Precondition: applyRingtone has run at least once, since the pending fields start null.
    */
   public void retryPendingRingtone()
    {
        applyRingtone(pendingPath,pendingType,pendingTitle);
    }

    /**
     * Closes a stream that may be null and ignores any IOException, so cleanup in a finally block
     * can't replace an earlier return or exception.
     */
    private static void closeQuietly(Closeable stream)
    {
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (IOException e)
        {
        }
    }

}
