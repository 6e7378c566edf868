/*
 * Plays the video file whose path arrives in the launching intent, with play, pause and stop
 * driven from the options menu and a seek bar kept in step with playback. A repeating task posted
 * on mHandler every 100 ms reads the player's position and duration, writes both labels and sets
 * the bar. Dragging the bar cancels that task, seeks to the chosen point and restarts it. The
 * play, pause and stop methods touch menu items by index 0, 1 and 2, so they need
 * onCreateOptionsMenu to have stored the menu first.
 */
package es.zentevia.multimedia;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.enquestaudit.R;
import es.zentevia.fragments.Flujo;
import es.zentevia.utilidades.Utilidades;

public class VideoActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    protected VideoView mVideoView;

    private static final String tag = Flujo.class.getName();
    /**
     * Owns the progress loop: mUpdateTimeTask is posted here and removed from here, and it runs on
     * the thread that created the activity.
     */
    protected Handler mHandler = new Handler();
    protected TextView songCurrentDurationLabel;
    protected TextView songTotalDurationLabel;
    protected SeekBar songProgressBar;
    protected String path;
    protected Menu menu;
    /**
     * Set only by stopVideo. stopPlayback releases the player, so playVideo must set the path
     * again before starting. Pause keeps the player, so it clears the flag.
     */
    protected boolean stopped = false;

    protected Utilidades ut = new Utilidades();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.multimedia_video);
        // Kept in a field because playVideo reloads the same path after a stop.
        path = getIntent().getStringExtra("path");
        Log.d(tag, "path " + path);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mVideoView = (VideoView)findViewById(R.id.surface_view);
        mVideoView.setVideoPath(path);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

        songProgressBar.setProgress(0);
        // With a maximum of 100, the bar holds a percentage. The update task writes that scale,
        // and onStopTrackingTouch reads it back.
        songProgressBar.setMax(100);

        songProgressBar.setOnSeekBarChangeListener(this);

    }

    /**
     * Switches the menu to the playing state: item 0 is hidden, and items 1 and 2 are shown and
     * re-enabled after onOptionsItemSelected disabled the tapped one.
     */
    protected void playVideo() {
        try {
            // The menu is assigned only in onCreateOptionsMenu. Any exception in this block, from
            // the menu or the player, ends in the catch, which logs it and stops playback.
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
            menu.getItem(1).setEnabled(true);
            menu.getItem(2).setVisible(true);
            menu.getItem(2).setEnabled(true);
            if (stopped) {
                mVideoView.setVideoPath(path);
            }
            stopped = false;
            // After a pause this resumes from the paused position. After a stop it starts from the
            // beginning of the freshly loaded path.
            mVideoView.start();
            mVideoView.requestFocus();
            // Starts the refresh loop; its first run comes 100 ms from now.
            updateProgressBar();
        } catch (Exception e) {
            Log.e(tag, "Play error: " + e.getMessage(), e);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }

    }

    /**
     * Shows item 0 again and hides item 1. The player is paused, not released, so the next
     * playVideo call needs no reload.
     */
    protected void pauseVideo() {
        try {
            if (mVideoView != null) {
                menu.getItem(0).setVisible(true);
                menu.getItem(0).setEnabled(true);
                menu.getItem(1).setVisible(false);
                stopped = false;
                mVideoView.pause();
            }
        } catch (Exception e) {
            Log.e(tag, "Pause error: " + e.getMessage(), e);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
    }

    /**
     * Shows item 0 and hides items 1 and 2, so only the entry that calls playVideo stays
     * reachable. It then releases the player and records that fact in stopped.
     */
    protected void stopVideo() {
        try {
            if (mVideoView != null) {
                menu.getItem(0).setVisible(true);
                menu.getItem(0).setEnabled(true);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
                stopped = true;
                mVideoView.stopPlayback();
            }
        } catch (Exception e) {
            Log.e(tag, "Pause error: " + e.getMessage(), e);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
    }

    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Re-posts itself at the end of each run, so it keeps repeating until removeCallbacks is
     * called.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            long totalDuration = mVideoView.getDuration();
            long currentDuration = mVideoView.getCurrentPosition();

            // Displaying Total Duration time
            songTotalDurationLabel.setText("" + ut.milliSecondsToTimer(totalDuration));
            // Displaying time completed playing
            songCurrentDurationLabel.setText("" + ut.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            int progress = (int) (ut.getProgressPercentage(currentDuration, totalDuration));
            // The cast to int drops any fraction before the value is written to the 0–100 bar.
            songProgressBar.setProgress(progress);

            // Posting this task again after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(tag, "onStartTrackingTouch");
        // Stops the timer while the user drags, so the task does not move the thumb under the
        // finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(tag, "onStopTrackingTouch");
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mVideoView.getDuration();
        // Turns the bar's 0–100 position back into milliseconds of the current video, so the seek
        // lands at that share of its duration.
        int currentPosition = ut.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mVideoView.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending run so the task does not keep posting and touching views after the
        // activity is gone.
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video, menu);
        // Stored for the play, pause and stop methods, which change item visibility by index.
        this.menu = menu;
        // At start only item 0 is visible. Items 1 and 2 appear once playVideo runs.
        this.menu.getItem(1).setVisible(false);
        this.menu.getItem(2).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every tapped item is disabled first. playVideo and pauseVideo re-enable the items they
        // show, which blocks a repeat tap on the same action.
        item.setEnabled(false);
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.playvideo){
            playVideo();
        } else if (item.getItemId() == R.id.pausevideo){
            pauseVideo();
        } else if (item.getItemId() == R.id.stopvideo){
            stopVideo();
        }
        return super.onOptionsItemSelected(item);
    }
}
