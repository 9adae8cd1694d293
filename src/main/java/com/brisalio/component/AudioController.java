/*
 * Wraps one shared MediaPlayer behind a lazily created singleton. It loads audio from a raw
 * resource id or a file, prepares it synchronously, and offers start, pause, stop, seek and
 * unload. Registered listeners get Event values through fireEvent; those that also implement the
 * position interface get position and duration through fireProgress. When the player reports
 * itself prepared, onPrepared starts a background updater thread that pushes progress every DELAY
 * ms. All player state is guarded by this object's monitor, and both loadPlayer variants release
 * any previous player first.
 */
package com.brisalio.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;

import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class AudioController implements Runnable, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, IAudioController
{
    /**
     * Pause in ms between progress pushes by the updater thread, so position listeners get about
     * four updates a second.
     */
    private static final long DELAY = 250L;

    /**
     * Notices sent to every listener. STARTED, PAUSED and STOPPED come from the matching controls,
     * FINISHED from playback completion, LOADED from the first onPrepared of a load, and UNLOADED
     * from unloadPlayer.
     */
    public enum Event
    {
        STARTED,
        PAUSED,
        STOPPED,
        FINISHED,
        LOADED,
        UNLOADED;
    }

    public void setContext(Object ctx)
    {
        context = ctx;
    }


    /**
     * Returns the object last passed to setContext, or null if setContext was never called.
     */
    @Nullable
    public Object getContext() { return context; }

    public interface AudioPlayerListener
    {
        void onAudioEvent(Event evt);
    }

    /**
     * Listeners of this subtype also get position and duration in ms, on every updater tick and
     * after each seekTo; plain listeners only get events.
     */
    public interface AudioPlayerPositionListener extends AudioPlayerListener
    {
        void onAudioPositionUpdate(int position, int duration);
    }

    /**
     * Created on the first call to get() and never replaced, so every caller shares one player.
     */
    private static AudioController instance;

    /**
     * Together with m_isStopped this gives three states: playing (only m_isPlaying), paused (both
     * false) and stopped (only m_isStopped).
     */
    private boolean m_isPlaying = false;
    private String m_trackName = null;
    private Bitmap m_trackArt = null;
    private boolean m_isStopped = true;
    private MediaPlayer m_player;
    private Thread m_thread;
    /**
     * Non-null exactly while a player is loaded. isLoaded, unloadPlayer and the updater loop all
     * test it, so the resource-id load also stores a non-null File.
     */
    private File m_loadedFile = null;
    private Object context;
    /**
     * Only read through copies made in fireEvent and fireProgress, so a listener may add or remove
     * listeners during its own callback.
     */
    private LinkedList<AudioPlayerListener> listeners = new LinkedList<>();

    public static AudioController get()
    {
        if (instance == null)
        {
            instance = new AudioController();
        }

        return instance;
    }

    /**
     * Convenience method for formatting a millisecond time in a 'digital' format (e.g 1:52). Used to display the current track position/timer. Does not include milliseconds (rounds down)
     * @param millis Time in milliseconds
     * @return The time formatted as minutes and seconds
     */
    public static String msToString(int millis)
    {
        // Example: 112500 ms gives 112 s, which is 1 minute and 52 s, formatted as 1:52; integer
        // division drops the half second.
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        // Locale.US keeps ASCII digits whatever the device locale, and %02d pads the seconds, so
        // 65000 ms gives 1:05.
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public synchronized void addListener(AudioPlayerListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeListener(AudioPlayerListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Gets the play length of the file in milliseconds
     *
     * @param path File path to query
     * @return Duration in milliseconds, 0 if there was an error
     */
    public static int getLength(File path)
    {
        // Stays 0 if opening, reading or parsing fails, including when the duration metadata is
        // missing and parseInt receives null.
        int duration = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(path);
            retriever.setDataSource(fin.getFD());
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch (Exception e)
        {
            TristanLogger.error(e);
        }
        finally
        {
            // The stream and the retriever are closed on every path, whether the query worked or
            // failed.
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {
                    //Can't do anything about this
                }
            }
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                //Can't do anything about this
            }
        }

        return duration;
    }

    /**
     * New playback engine should be instantiated here
     */
    public boolean loadPlayer(Context context, int resId)
    {
        // Releases any previous player first, which fires UNLOADED if one was loaded; -1 then
        // returns false with nothing loaded.
        unloadPlayer();
        if (resId == -1) { return false; }

        synchronized (this)
        {
            try
            {
                m_player = new MediaPlayer();
                // Builds an android.resource URI from the package name and the numeric id so
                // MediaPlayer can read the raw resource.
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                m_player.setDataSource(context, uri);
            }
            catch (Exception e)
            {
                TristanLogger.error(e);
                m_player.release();
                m_player = null;
                return false;
            }

            // Registers the callbacks before prepare() and marks the player loaded. The failure
            // path below depends on this, because unloadPlayer returns early unless m_loadedFile
            // is set.
            configureLoadedPlayer(new File(""));

            try
            {
                m_player.prepare();
                // Resource loads carry no title or art.
                m_trackName = null;
                m_trackArt = null;
            }
            catch (Exception e)
            {
                TristanLogger.error(e);
                // Runs while this monitor is held, so unloadPlayer skips the join and just
                // releases the half-built player.
                unloadPlayer();
                return false;
            }
        }
        return true;
    }


    public boolean loadPlayer(File file)
    {
        return loadPlayer(file, null, null);
    }

    public boolean loadPlayer(File file, @Nullable String trackName, @Nullable Bitmap trackArt)
    {
        // Releases the previous player first; a null file then returns false with nothing loaded.
        unloadPlayer();
        if (file == null) { return false; }

        synchronized (this)
        {
            FileInputStream fin = null;
            try
            {
                m_player = new MediaPlayer();
                fin = new FileInputStream(file);
                // The player reads from the descriptor, and the finally block closes the stream
                // right after setDataSource, whether it succeeded or not.
                m_player.setDataSource(fin.getFD());
            }
            catch (Exception e)
            {
                TristanLogger.error(e);
                m_player.release();
                m_player = null;
                return false;
            }
            finally
            {
                if (fin != null)
                {
                    try
                    {
                        fin.close();
                    }
                    catch (IOException e)
                    {
                        //Can't do anything about this
                    }
                }
            }

            // Stores the file so loadedFile() and isLoaded report it, and registers the callbacks
            // before prepare().
            configureLoadedPlayer(file);

            try
            {
                m_player.prepare();
                // Name and art are stored only after prepare() succeeds; on failure unloadPlayer
                // clears them anyway.
                m_trackName = trackName;
                m_trackArt = trackArt;
            }
            catch (Exception e)
            {
                TristanLogger.error(e);
                unloadPlayer();
                return false;
            }
        }

        return true;
    }

    public File loadedFile()
    {
        return m_loadedFile;
    }

    /**
     * Sets up a few event handlers for the player
     */
    protected void configureLoadedPlayer(File pFile)
    {
        // Does nothing when there is no player, so m_loadedFile is never set without one.
        if (m_player != null)
        {
            m_player.setOnPreparedListener(this);
            m_player.setOnCompletionListener(this);
            m_loadedFile = pFile;
        }
    }

    /**
     * Releases the player and resets all the player state variables
     */
    public void unloadPlayer()
    {
        MediaPlayer player;
        Thread thread;

        synchronized (this)
        {
            // Nothing is loaded: return without firing UNLOADED, so a second unload does nothing.
            if (m_loadedFile == null)
            {
                return;
            }

            // Fields are cleared under the lock. Once m_thread no longer names the running
            // updater, its next loop check returns.
            m_loadedFile = null;
            m_isPlaying = false;
            m_isStopped = true;
            player = m_player;
            thread = m_thread;
            m_player = null;
            m_thread = null;

            m_trackName = null;
            m_trackArt = null;
        }

        // A listener may unload from a callback, which holds this monitor or runs on the updater
        // itself; joining there would wait forever, so that updater ends on its own once it is no
        // longer m_thread.
        if (thread != null && thread != Thread.currentThread() && !Thread.holdsLock(this))
        {
            try { thread.join(); }
            catch (InterruptedException e) { TristanLogger.error(e); }
        }

        // Uses the snapshot taken under the lock, so this release works even if another load has
        // started meanwhile.
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.release();

        fireEvent(Event.UNLOADED);
    }

    /**
     * Acts only when loaded and not already playing, so repeated calls fire STARTED once.
     */
    public synchronized void startPlayer()
    {
        if (m_player != null && !m_isPlaying)
        {
            m_isPlaying = true;
            m_isStopped = false;
            m_player.start();
            fireEvent(Event.STARTED);
            notifyAll();
        }
    }

    /**
     * Looping stays on for this player only; the next load creates a fresh MediaPlayer.
     */
    public synchronized void setLooping()
    {
        if (m_player != null)
        {
            m_player.setLooping(true);
        }
    }

    /**
     * This getter and getDuration return 0 when nothing is loaded.
     */
    public synchronized int getCurrentPosition()
    {
        if (m_player != null)
        {
            return m_player.getCurrentPosition();
        }
        else
        {
            return 0;
        }
    }

    public synchronized int getDuration()
    {
        if (m_player != null)
        {
            return m_player.getDuration();
        }
        else
        {
            return 0;
        }
    }

    public synchronized String getTrackName()
    {
        return m_trackName;
    }

    public synchronized Bitmap getTrackArt()
    {
        return m_trackArt;
    }

    public synchronized boolean isPlaying()
    {
        return m_isPlaying;
    }

    public synchronized boolean isStopped()
    {
        return m_isStopped;
    }

    public synchronized boolean isLoaded()
    {
        return m_loadedFile != null;
    }

    /**
     * Pushes the new position to position listeners at once instead of waiting for the next
     * updater tick.
     */
    public synchronized void seekTo(int millisecond){
        if (m_player != null)
        {
            m_player.seekTo(millisecond);
            fireProgress();
        }
    }

    public synchronized void pause()
    {
        if (m_player != null && m_isPlaying)
        {
            m_isPlaying = false;
            m_player.pause();
            fireEvent(Event.PAUSED);
            notifyAll();
        }
    }

    /**
     * Acts only if not already stopped, so a paused player can still be stopped.
     */
    public synchronized void stop()
    {
        if (m_player != null && !m_isStopped)
        {
            m_isPlaying = false;
            m_isStopped = true;
            m_player.stop();
            fireEvent(Event.STOPPED);

            try
            {
                // MediaPlayer needs prepare() after stop() before start() can run again. This may
                // trigger onPrepared, which the m_thread check there ignores.
                m_player.prepare();
            }
            catch (Exception e)
            {
                TristanLogger.error(e);
            }

            notifyAll();
        }
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp)
    {
        // stop() prepares the player again while its updater still runs: no second updater or
        // LOADED then.
        if (m_thread == null)
        {
            m_thread = new Thread(this, "SeekBarUpdater");
            m_thread.start();
            fireEvent(Event.LOADED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Not synchronized itself. resetPlayer marks the track stopped and rewinds to 0, which
        // also pushes position 0, before FINISHED goes out.
        resetPlayer();
        fireEvent(Event.FINISHED);
    }

    private synchronized void fireEvent(Event pEvent)
    {
        // Copying first lets a listener remove itself during its callback without breaking the
        // loop; the callbacks run with this monitor held.
        List<AudioPlayerListener> li = new ArrayList<>(listeners);
        for (AudioPlayerListener l : li)
        {
            l.onAudioEvent(pEvent);
        }
    }

    private synchronized void fireProgress()
    {
        List<AudioPlayerListener> li = new ArrayList<>(listeners);
        for (AudioPlayerListener l : li)
        {
            // Only position listeners are called here; plain listeners are skipped.
            if (l instanceof AudioPlayerPositionListener)
            {
                ((AudioPlayerPositionListener)l).onAudioPositionUpdate(this.getCurrentPosition(), this.getDuration());
            }
        }
    }

    private synchronized void resetPlayer()
    {
        m_isPlaying = false;
        m_isStopped = true;
        seekTo(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only changes made by the user trigger a seek; progress set from code is ignored.
        if (fromUser)
        {
            // Example: max 100, progress 25 and duration 200000 ms give 25 * 200000 / 100 = 50000
            // ms; multiplying first keeps precision.
            seekTo( progress * getDuration() / seekBar.getMax() );
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void run()
    {
        while (true) //We'll return out of this eventually
        {
            synchronized (this)
            {
                // Ends when nothing is loaded, or when unloadPlayer or a new load has replaced
                // m_thread. A stale updater never pushes progress for another player.
                if (m_loadedFile == null || m_thread != Thread.currentThread())
                {
                    return;
                }

                fireProgress();
            }

            try
            {
                // Sleeps outside the monitor so controls and other threads can take the lock
                // between ticks; an interrupt is logged and the loop carries on.
                Thread.sleep(DELAY);
            }
            catch (InterruptedException e)
            {
                TristanLogger.error(e);
            }
        }
    }

}
