/*
 * Reads every setting from the intent's extras in onCreate. The title is shown unless
 * EXTRA_SHOW_TITLE is false, and playback starts as soon as the activity is created, with no saved
 * position restored.
 */
package com.zenmeren.cointeractiveviewer.activities.video;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenmeren.cointeractiveviewer.R;

/**
 * Plays EXTRA_VIDEO_URI with media controls over EXTRA_BACKGROUND_COLOR (black when not given).
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        findViewById(R.id.video_root).setBackgroundColor(getIntent().getIntExtra("EXTRA_BACKGROUND_COLOR", Color.BLACK));

        TextView titleView = (TextView) findViewById(R.id.video_title);
        titleView.setText(getIntent().getStringExtra("EXTRA_VIDEO_TITLE"));
        titleView.setVisibility(getIntent().getBooleanExtra("EXTRA_SHOW_TITLE", true) ? View.VISIBLE : View.GONE);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // The controller offers play, pause and seek; the VideoView anchors it to itself.
        videoView.setMediaController(new MediaController(this));
        // The URI is read as a parcelable extra, so the caller must put a Uri, not a string.
        videoView.setVideoURI((Uri) getIntent().getParcelableExtra("EXTRA_VIDEO_URI"));
        videoView.start();
    }
}
