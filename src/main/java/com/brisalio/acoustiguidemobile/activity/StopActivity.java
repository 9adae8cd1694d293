/*
 * Shows one tour stop and coordinates its views, media playback and navigation. onCreate resolves
 * the stop and tour from intent extras and hands them to the header, section, navigator and footer
 * views. onStart logs a timed analytics event, which onStop ends, and either auto-plays audio once
 * or arms video playback. The orientation listener created in onResume starts that video when the
 * device turns to landscape. The static helpers launch the zoom, video and map screens, and
 * startZooming sets launchedZoom, which shouldContinuePlayingOnStop reads and
 * resetActivityTransitionFlags clears.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.views.LinearTourStopNavigatorView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.acoustiguidemobile.views.StopFooterView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.VideoPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Acts as the loader mediator delegate so record updates can refresh the header buttons.
 */
public class StopActivity extends AudioActivityBase implements AGMLoaderMediatorDelegate
{
    /**
     * onActivityResult matches this request code for camera results and also handles a literal 9
     * request code, which expects a "PhotoUri" string extra.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 100;
    public static final String EXTRA_TOURID = "TourId";
    public static final String EXTRA_STOPID = "StopId";
    public static final String EXTRA_PLAYING_AUDIO_ID = "PlayingAudioID";
    public static final String FORCE_AUTOPLAY = "ForceAutoPlay";

    /**
     * Set true by onStart for video stops that are not auto-played, and by the orientation
     * listener on near-upright angles. The listener resets it to false when it starts the video,
     * so one turn to landscape plays the video once.
     */
    private boolean videoReadyToPlay = false;
    private boolean forceVideoAutoPlay;
    /**
     * Package-private so the static startZooming can set it through the cast activity instance.
     */
    boolean launchedZoom = false;
    private OrientationEventListener orientationListener;

    private long stopId;
    private Tour tour;
    private Stop.StopByLanguage localeStop;
    private StopSectionView sectionView;

    /**
     * Limits autoplay to once per activity instance, because onStart runs again every time the
     * user returns to this screen.
     */
    private boolean isAutoStartedYet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_stop);

        Intent intent = getIntent();
        // A missing extra yields 0, and the stop is dereferenced below through byLanguage, so the
        // lookup must find a stop.
        stopId = intent.getLongExtra(EXTRA_STOPID, 0);
        Stop stop = Datastore.getStopById(stopId);

        long tourId;
        tourId = intent.getLongExtra(EXTRA_TOURID, 0);
        forceVideoAutoPlay = intent.getBooleanExtra(FORCE_AUTOPLAY, false);

        // A tourId of 0 means no tour extra was passed, so the tour is derived from the stop
        // instead.
        if(tourId != 0)
        {
            tour = Datastore.getTour(tourId);
        }
        else
        {
            tour = TourData.tourByStop(stop);
        }

        sectionView = (StopSectionView) findViewById(R.id.section_view);
        StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
        StopFooterView footerView = (StopFooterView) findViewById(R.id.footer);
        LinearTourStopNavigatorView stopNavigatorView = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);

        // localeStop can be null, so the title is set only when it exists, and onStart falls back
        // to an empty name for analytics.
        localeStop = stop.byLanguage();
        if (localeStop != null)
        {
            setTitle(AMConfig.htmlLight(localeStop.title));
        }

        TourData.updateViewsTheme(headerView);
        headerView.setTourAndStop(tour, stop);
        // Passes the id of audio already playing on the previous screen, or 0 if there is none;
        // shouldContinuePlayingOnStop reads the same extra.
        sectionView.setTourAndStop(tour, stop, intent.getLongExtra(EXTRA_PLAYING_AUDIO_ID, 0));
        stopNavigatorView.setTourAndStop(tour, stop);
        footerView.setTourAndStop(tour, stop);

        // Section changes chosen in the footer are propagated to both the section body and the
        // header.
        footerView.addSectionListener(sectionView);
        footerView.addSectionListener(headerView);

        TourData.setStopVisitState(stopId);

        // Exposes the media spinner to accessibility services and hides the player time labels and
        // seekbar from them.
        ViewCompat.setImportantForAccessibility(findViewById(R.id.media_spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_elapsed), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_remaining), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_seekbar), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        switch (requestCode)
        {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null)
                {
                    Uri uri = imageReturnedIntent.getData();
                    // Some camera apps return no data URI. In that case the code tries an inline
                    // "data" bitmap extra, which is saved into the media store, or otherwise takes
                    // the newest media-store image by DATE_ADDED.
                    if (uri == null)
                    {
                        if ("inline-data".equals(imageReturnedIntent.getAction()) &&
                                imageReturnedIntent.getExtras().containsKey("data"))
                        {
                            Bitmap bm = (Bitmap) imageReturnedIntent.getExtras().get("data");
                            uri = getImageUri(getContentResolver(), bm);
                        }
                        else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(imageReturnedIntent.getAction()))
                        {
                            // Fall back to the most recently added image in the media store
                            String[] projection = {MediaStore.Images.Media._ID};
                            Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.Images.Media.DATE_ADDED+" DESC");
                            if (cursor != null)
                            {
                                if (cursor.moveToFirst())
                                {
                                    String imageId = cursor.getString(0);
                                    // For example, a first-row _ID of "42" gives the external
                                    // images content URI with "/42" appended.
                                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                                }
                                cursor.close();
                            }
                        }
                    }

                    // If neither fallback produced a URI, sharePhoto receives null.
                    StopHeaderView header = (StopHeaderView) findViewById(R.id.header);
                    header.sharePhoto(uri);
                }
                break;

            case 9:
                if (imageReturnedIntent != null)
                {
                    String photoUriStr = imageReturnedIntent.getStringExtra("PhotoUri");
                    // A null or empty PhotoUri extra is ignored, and the photo is not shared.
                    if (!TextUtils.isEmpty(photoUriStr))
                    {
                        Uri uri = Uri.parse(photoUriStr);
                        StopHeaderView header = (StopHeaderView) findViewById(R.id.header);
                        header.sharePhoto(uri);
                    }
                }
                break;
        }
    }

    /**
     * Saves the bitmap to the media store under the title "Title" and parses the returned content
     * URI string.
     */
    private Uri getImageUri(ContentResolver contentResolver, Bitmap inImage)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(contentResolver, inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    protected void onPause()
    {
        // The listener is created in onResume, so it exists whenever onPause runs; disabling it
        // stops rotation callbacks while the activity is paused.
        orientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // A fresh listener is built on each resume, so wasPortrait starts false each time. Once
        // wasPortrait is set it stays true for that listener's life.
        orientationListener = new OrientationEventListener(this)
        {
            boolean wasPortrait;
            @Override
            public void onOrientationChanged(int i)
            {
                // Angles below 90 or above 270 count as portrait. ORIENTATION_UNKNOWN is -1 when
                // the device lies flat, so it also sets wasPortrait, and through i < 30 it re-arms
                // video.
                if(i < 90 || i > 270)
                    wasPortrait = true;

                // The landscape bands are 60–120 and 240–300 degrees. For example, holding at 0
                // arms the video, turning to 90 plays it and clears the flag, and returning to 10
                // arms it again.
                if((i >= 60 && i < 120) || (i >= 240 && i < 300))
                {
                    if(videoReadyToPlay && wasPortrait)
                    {
                        StopSectionView stopSectionView = (StopSectionView) findViewById(R.id.section_view);
                        videoReadyToPlay = false;
                        stopSectionView.playVideo();
                    }
                }
                else if ((i >= 330) || (i < 30) || (i >= 150 && i < 210))
                {
                    videoReadyToPlay = true;
                }
            }
        };
        orientationListener.enable();

        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The event is logged as timed (the true argument) and is ended by endTimedEvent in
        // onStop.
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        builder.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_ID, String.valueOf(stopId));
        builder.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_NAME, localeStop == null ? "" : localeStop.title);
        builder.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
        ImmutableMap<String, String> paramMap = builder.build();

        TristanLogger.logEvent(Flurry.FLURRY_EVENT_STOP_VIEWED, paramMap, true);

        StopSectionView stopSectionView = (StopSectionView) findViewById(R.id.section_view);
        if((AMConfig.isStopAudioAutoPlayEnabled() || forceVideoAutoPlay) && !isAutoStartedYet)
        {
            // If audio is already playing, for example carried over from the previous stop, it is
            // played without the auto-play flag and marked as already started for analytics.
            // Otherwise the stop's audio is started as auto-played.
            if (AudioController.get().isPlaying())
            {
                stopSectionView.setAudioAutoPlayed(false);
                stopSectionView.play(false);
                stopSectionView.setFlurryStarted(true);
            }
            else
            {
                stopSectionView.setAudioAutoPlayed(true);
                stopSectionView.play(true);
            }
            isAutoStartedYet = true;
        }
        else if (stopSectionView.isVideoStop())
        {
            // Without autoplay, a video stop waits for a rotation to landscape to start playback
            // through the orientation listener.
            videoReadyToPlay = true;
        }
    }

    @Override
    protected void onStop()
    {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_STOP_VIEWED);

        super.onStop();
    }

    public void onBack(View view)
    {
        StopHeaderView headerView = (StopHeaderView)findViewById(R.id.header);
        ThemedImageView backButton = (ThemedImageView)headerView.findViewById(R.id.back);
        String tag = (String)backButton.getTag();
        // When the back button's tag is "x", the press goes through the header and footer chain in
        // onBackPressed; any other tag closes the screen directly.
        if ("x".equals(tag))
        {
            onBackPressed();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        StopHeaderView headerView = (StopHeaderView)findViewById(R.id.header);
        // The header gets the first chance to consume back, then the footer, and the activity
        // finishes only if neither handled it.
        boolean didHandle = headerView.onBack();
        if (!didHandle)
        {
            StopFooterView footerView = (StopFooterView)findViewById(R.id.footer);
            didHandle = footerView.onBack();
        }
        if (!didHandle)
        {
            finish();
        }
    }

    public static void startZooming(Context context, Stop stop, int selectedSection, int selectedImageIndex)
    {
        // The context must be a StopActivity; any other context makes this cast throw
        // ClassCastException.
        StopActivity activity = (StopActivity)context;
        // Unless continue-on-zoom is configured, audio is paused before the zoom screen opens.
        if(!AMConfig.isContinuePlayOnZoomEnabled())
        {
            AudioController.get().pause();
        }

        // Read by shouldContinuePlayingOnStop and cleared in resetActivityTransitionFlags.
        activity.launchedZoom = true;

        Intent intent = new Intent(context, ZoomActivity.class);
        intent.putExtra(EXTRA_STOPID, stop.uid);
        intent.putExtra("SectionIndex", selectedSection);
        intent.putExtra("ImageIndex", selectedImageIndex);
        context.startActivity(intent);
    }

    @Override
    protected boolean shouldUnloadAudioOnStop()
    {
        // Audio is unloaded on stop only when the inherited goingBack flag is set.
        return goingBack;
    }

    @Override
    protected boolean shouldContinuePlayingOnStop()
    {
        Intent intent = getIntent();
        long playingAudioID = intent.getLongExtra(EXTRA_PLAYING_AUDIO_ID, 0);
        StopSectionView stopSectionView = (StopSectionView) findViewById(R.id.section_view);
        // Playback continues when going back with a nonzero passed-in audio id that matches the
        // loaded one, or after launching zoom. For example, a passed-in 17 with 17 loaded gives
        // true, while the default 0 leaves only the zoom case.
        return (goingBack && playingAudioID > 0 && playingAudioID == stopSectionView.getLoadedAudioID()) || launchedZoom;
    }

    @Override
    protected void resetActivityTransitionFlags()
    {
        // The zoom flag is cleared before the base class resets its own transition flags.
        launchedZoom = false;
        super.resetActivityTransitionFlags();
    }

    public static void startVideo(Context context, Stop.StopSectionByLanguage sectionLanguage)
    {
        // Does nothing when the section's media has no file record.
        FileVersion video = Datastore.get_file(sectionLanguage.media);
        if(video != null)
        {
            Uri videoFile = getVideoUri(video);
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.setData(videoFile);
            context.startActivity(intent);
        }
    }

    /**
     * Prefers an existing local copy of the video and otherwise falls back to a stream address. A
     * null FileVersion gives a null Uri.
     */
    public static Uri getVideoUri(FileVersion video)
    {
        Uri videoFile = null;
        if(video != null)
        {
            File videoLocalVersion = Platform.getFile(video.get_path());
            if (videoLocalVersion != null && videoLocalVersion.exists())
            {
                videoFile = Uri.fromFile(videoLocalVersion);
            }
            else
            {
                videoFile = Hosts.address_for_video_stream(video);
            }
        }
        return videoFile;
    }

    public static void showOnMap(Context context, Tour tour, Stop stop)
    {
        SiteMap map = null;
        // An offline site map is looked up only when online maps are disabled or the tour allows
        // offline maps.
        if((!AMConfig.isOnlineMapEnabled() || TourData.isOfflineMapEnabled(tour)))
        {
            String mapName = MapUtil.mapNameFromStop(stop);
            if (mapName != null)
            {
                map = Datastore.getVersionByName(mapName, SiteMap.class);
            }
        }

        Class mapActivityClass;
        // The online map screen is chosen only when online maps are enabled, the tour is a GPS
        // tour and no offline map was found; every other case uses the site-map screen.
        if(AMConfig.isOnlineMapEnabled() && TourData.isGPSTour(tour) && map == null)
        {
            mapActivityClass = ShowOnOnlineMapActivity.class;
        }
        else
        {
            mapActivityClass = ShowOnMapActivity.class;
        }

        Intent intent = new Intent(context, mapActivityClass);
        intent.putExtra(EXTRA_STOPID, stop.uid);
        intent.putExtra(EXTRA_TOURID, tour.uid);

        context.startActivity(intent);
    }

    @Override
    public void applicationRecordWasUpdated()
    {
        // Refreshes the header's buttons after the application record changes.
        StopHeaderView headerView = (StopHeaderView)findViewById(R.id.header);
        headerView.updateButtons();
    }
}
