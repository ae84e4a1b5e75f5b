/*
 * Static entry point that turns the app's play, prepare, pause, resume, stop, skip and sleep-timer
 * requests into Intents for PlaybackService, and reads position, duration and state back from its
 * running instance. Two static fields are shared by all callers: lastAction records the last
 * command sent and decides whether play, prepare and resume stop first or return early, and
 * startPlayingTime stamps each start request. Around the Intents, the show stored in
 * PlaybackDataStore is logged through ServerLogHelper with the matching action, and stop may clear
 * that stored show. On Android O and later, a foreground-service start is used whenever the app is
 * not in the foreground.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.EnumSet;

public class PlaybackServiceHelper {

    /**
     * Action string of the last command sent from here, or null before any; play, prepare and
     * resume compare it with the PLAY action, while nextButtonPressed and previousButtonPressed
     * also set it to PLAY.
     */
    private static String lastAction;
    /**
     * Wall-clock milliseconds taken when the last play, prepare, next or previous Intent was
     * built, set even if no context was available to send it.
     */
    private static long startPlayingTime;

    public static String getLastAction() {
        return lastAction;
    }

    public static void setLastAction(String newLastACtion) {
        lastAction = newLastACtion;
    }

    public static long getStartPlayingTime() {
        return startPlayingTime;
    }

    /**
     * Shared body of every public play overload. Any playback in progress is stopped first, and
     * that stop also logs a STOP for the old show and may clear the played show before the PLAY
     * log below runs. So the PLAY log covers the new show only when a caller set the played show
     * beforehand or passes it in.
     */
    private static void play(Context context, String streamUrl, String prerollUrl, boolean isLive, String url) {
        // A null show leaves PlaybackDataStore untouched, so overloads that reach here log PLAY
        // against whatever show survives the stop in the next method.
        play(context, streamUrl, prerollUrl, isLive, url, null);
    }

    /**
     * Order matters: stop, then store the passed show, then log PLAY, then send the Intent.
     * Storing before the stop would let the stop log STOP for the new show and possibly clear it.
     */
    private static void play(Context context, String streamUrl, String prerollUrl, boolean isLive, String url, ShowModel playedShow) {

        // a running or loading playback is stopped before the new one starts
        if (TextUtils.equals(lastAction, "com.sollavo.core.player.action.PLAY") || isPlaying() || isBuffering()) {
            stop(context);
        }

        // a passed show is stored only after the previous playback has been stopped
        if (playedShow != null) {
            PlaybackDataStore.getInstance().setPlayedShow(playedShow);
        }

        // The log runs inside its own try, so a failure in the show getters or the logger is
        // printed and playback still starts.
        try {
            if ( PlaybackDataStore.getInstance().getPlayedShow() != null  ) {
                final ShowModel showModel =  PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY,
                        streamUrl,
                        showModel.getName(),
                        isLive);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        // Set before the Intent is sent, so a second play call made right after stops this one
        // even while the service is not yet PLAYING or LOADING.
        lastAction = "com.sollavo.core.player.action.PLAY";
        // A null caller context falls back to the application context; if that is also null,
        // nothing is sent but lastAction and startPlayingTime are still updated.
        Context ctx = (context == null) ? SollavoApplication.getAppContext() : context;
        Intent mediaServiceIntent = new Intent(ctx, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.PLAY");
        mediaServiceIntent.putExtra("STREAM_URL_KEY", streamUrl);
        if (url != null) {
            mediaServiceIntent.putExtra("SOURCE_KEY", url);
        }
        if ( prerollUrl != null ) {
            mediaServiceIntent.putExtra("PREROLL_URL_KEY", prerollUrl);
        }
        mediaServiceIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", isLive);
        startPlayingTime = System.currentTimeMillis();
        if ( ctx != null  ) {
            // From the background on O and later, a plain startService is not allowed, so
            // startForegroundService is used there instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !GcmRegisterUtils.checkAppInForeground(ctx)) {
                ctx.startForegroundService(mediaServiceIntent);
            } else {
                ctx.startService(mediaServiceIntent);
            }
        }
    }

    public static void play(Context context, ShowModel showModel) {
        // Only this show overload uses isLive() alone for the continuous-notification flag; the
        // others also require isEndless().
        play(context, showModel.getStreamUrl(), showModel.getPrerollUrl(), showModel.isLive(), null, showModel);
    }


    public static void play(Context context, String streamUrl) {
        // No show and no preroll: the stream plays as non-live, and the PLAY log uses the stored
        // show, if one survives the stop.
        play(context, streamUrl, null, false, null);
    }

    public static void play(Context context, String streamUrl, PrerollModel prerollModel) {
        // The preroll model must be non-null, since its audio URL is read here; live is always
        // false.
        play(context, streamUrl, prerollModel.getAudioUrl(), false, null);
    }

    public static void play(Context context, ShowModel showModel, PrerollModel prerollModel) {
        // Example: a show with isLive() true but isEndless() false gives false, so
        // NOTIFICATION_CONTINUOUS_KEY is sent as false.
        boolean isLive = showModel.isEndless() && showModel.isLive();
        play(context, showModel.getStreamUrl(), prerollModel.getAudioUrl(), isLive, null, showModel);
    }

    public static void play(Context context, ShowModel showModel, PrerollModel prerollModel, String url) {
        boolean isLive = showModel.isEndless() && showModel.isLive();
        play(context, showModel.getStreamUrl(), prerollModel.getAudioUrl(), isLive, url, showModel);

    }

    public static void play(Context context, ShowModel showModel, String url) {
        boolean isLive = showModel.isEndless() && showModel.isLive();
        // Uses the show's own preroll URL instead of a PrerollModel; url becomes SOURCE_KEY when
        // non-null.
        play(context, showModel.getStreamUrl(), showModel.getPrerollUrl(), isLive, url, showModel);
    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context) {
        String streamUrl;
        ShowModel showModel;
        showModel = SollavoDataStore.getInstance().getCurrentShow();

        // A show is handed to play(), which stores it after its stop and before the PLAY log
        // reads it.
        if (showModel == null) {
            // With no current show, the played show is cleared and nothing is started or logged.
            PlaybackDataStore.getInstance().setPlayedShow(showModel);
        }
        if (showModel != null) {
            streamUrl = showModel.getStreamUrl();
            // Always live, with no preroll and no source URL.
            play(context, streamUrl, null, true, null, showModel);
        }
    }

    @SuppressLint("StringFormatInvalid")
    public static void nextButtonPressed(Context context) {
        // Marked as PLAY with no stop and no log first; the service receives only the NEXT action
        // and the non-continuous flag, with no stream URL.
        lastAction = "com.sollavo.core.player.action.PLAY";


        context = (context == null) ? SollavoApplication.getAppContext() : context;

        final Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.NEXT");
        mediaServiceIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", false);
        startPlayingTime = System.currentTimeMillis();

        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !GcmRegisterUtils.checkAppInForeground(context)) {
                context.startForegroundService(mediaServiceIntent);
            } else {
                context.startService(mediaServiceIntent);
            }
        }

    }

    @SuppressLint("StringFormatInvalid")
    public static void previousButtonPressed(Context context) {
        lastAction = "com.sollavo.core.player.action.PLAY";


        context = (context == null) ? SollavoApplication.getAppContext() : context;

        final Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.PREVIOUS");
        mediaServiceIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", false);
        // Same as nextButtonPressed, except that the service receives the PREVIOUS action.
        startPlayingTime = System.currentTimeMillis();

        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !GcmRegisterUtils.checkAppInForeground(context)) {
                context.startForegroundService(mediaServiceIntent);
            } else {
                context.startService(mediaServiceIntent);
            }
        }

    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, PrerollModel preroll) {
        String streamUrl;
        ShowModel showModel;
        showModel = SollavoDataStore.getInstance().getCurrentShow();

        // Same handling as the one-argument playLive: no current show clears the played show and
        // returns.
        if (showModel == null) {
            PlaybackDataStore.getInstance().setPlayedShow(showModel);
        }
        if (showModel != null) {
            streamUrl = showModel.getStreamUrl();
            // preroll must be non-null here, since its audio URL is read.
            play(context, streamUrl, preroll.getAudioUrl(), true, null, showModel);
        }
    }

    /**
     * Like play, but sends PREPARE. It stops first only when lastAction is PLAY, without checking
     * the service state, and it logs an ACTION_PLAY, not a separate prepare action.
     */
    private static void prepare(Context context, String streamUrl, String prerollUrl, boolean isLive, String url) {


        if (lastAction != null && lastAction.equals("com.sollavo.core.player.action.PLAY")) {
            stop(context);
        }

        try {
            if ( PlaybackDataStore.getInstance().getPlayedShow() != null  ) {
                final ShowModel showModel =  PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY,
                        streamUrl,
                        showModel.getName(),
                        isLive);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        // Once this is set, a later play call still stops first only if the service reports
        // PLAYING or LOADING.
        lastAction = "com.sollavo.core.player.action.PREPARE";
        Context ctx = (context == null) ? SollavoApplication.getAppContext() : context;
        Intent mediaServiceIntent = new Intent(ctx, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.PREPARE");
        mediaServiceIntent.putExtra("STREAM_URL_KEY", streamUrl);
        // Unlike play, an empty url is also left out here; only a non-empty url becomes
        // SOURCE_KEY.
        if (!TextUtils.isEmpty(url)) {
            mediaServiceIntent.putExtra("SOURCE_KEY", url);
        }
        if ( prerollUrl != null ) {
            mediaServiceIntent.putExtra("PREROLL_URL_KEY", prerollUrl);
        }
        mediaServiceIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", isLive);
        startPlayingTime = System.currentTimeMillis();
        if ( ctx != null  ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !GcmRegisterUtils.checkAppInForeground(ctx)) {
                ctx.startForegroundService(mediaServiceIntent);
            } else {
                ctx.startService(mediaServiceIntent);
            }
        }
    }

    public static void prepare(Context context, ShowModel model) {
        // The show is not stored, so the log uses whatever played show is already in
        // PlaybackDataStore.
        prepare(context, model.getStreamUrl(), model.getPrerollUrl(), model.isLive(), null);
    }

    /**
     * Logs the given action for showModel, then points a running service at the show's stream and
     * preroll URLs without sending a new Intent. It leaves lastAction and the stored played show
     * untouched.
     */
    public static void changePlayedShow(Context context, ServerLogHelper.PlayAction playAction, ShowModel showModel) {

        try {
            ServerLogHelper.getInstance(context).sendPlaybleLog(playAction,
                    showModel.getStreamUrl(),
                    showModel.getName(),
                    showModel.isLive() && showModel.isEndless());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final PlaybackService service = PlaybackService.getInstance();
        if ( service != null ) {
            // No running instance means the change is dropped. The third argument is always false,
            // whatever the show's live flags are.
            service.changePlayedParams(showModel.getStreamUrl(), showModel.getPrerollUrl(),false);
        }
    }

    public static void resume(Context context) {

        if ( context == null ) {
            context = SollavoApplication.getAppContext();
        }

        // An earlier PLAY request is taken as still in effect, so nothing is logged or sent.
        if ( lastAction != null && lastAction.equals("com.sollavo.core.player.action.PLAY") ) {
            return;
        }

        try {
            if ( PlaybackDataStore.getInstance().getPlayedShow() != null  ) {
                final ShowModel showModel =  PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME,
                        showModel.getStreamUrl(),
                        showModel.getName(),
                        showModel.isLive() && showModel.isEndless());
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }


        // Set even when the service is not paused and no Intent follows, so a later resume goes on
        // to log and check the state again.
        lastAction = "com.sollavo.core.player.action.RESUME";

        // RESUME is sent only from PAUSED; with no running service, the state reads INITIAL and
        // nothing is sent.
        if (getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
            mediaServiceIntent.setAction("com.sollavo.core.player.action.RESUME");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !GcmRegisterUtils.checkAppInForeground(context)) {
                context.startForegroundService(mediaServiceIntent);
            } else {
                context.startService(mediaServiceIntent);
            }
        }
    }

    /**
     * Logs PAUSE and sends the PAUSE Intent whatever the current state is, including when nothing
     * is playing.
     */
    public static void pause(Context context) {

        if ( context == null ) {
            context = SollavoApplication.getAppContext();
        }
        lastAction = "com.sollavo.core.player.action.PAUSE";


        try {
            if ( PlaybackDataStore.getInstance().getPlayedShow() != null  ) {
                final ShowModel showModel =  PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE,
                        showModel.getStreamUrl(),
                        showModel.getName(),
                        showModel.isLive() && showModel.isEndless());
            }

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }



        Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.PAUSE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !GcmRegisterUtils.checkAppInForeground(context)) {
            context.startForegroundService(mediaServiceIntent);
        } else {
            context.startService(mediaServiceIntent);
        }
    }


    /**
     * Resets the played show and treats the stop as no station switch.
     */
    public static void stop(Context context) {
        stop(context, true);
    }

    public static void stop(Context context, boolean isNeedReset) {
        stop(context, isNeedReset, false); //not station switch
    }

    /**
     * Logs STOP for the stored show, sends STOP with the isStationSwitch extra, and then, if
     * resetPlayer is set, clears the stored show unless the client is on-demand only.
     */
    public static void stop(final Context c, final boolean resetPlayer, boolean isStationSwitch) {

        try {

            Context context = c;
            if ( c == null ) {
                context = SollavoApplication.getAppContext();
            }

            try {
                if ( PlaybackDataStore.getInstance().getPlayedShow() != null  ) {
                    final ShowModel showModel =  PlaybackDataStore.getInstance().getPlayedShow();
                    ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP,
                            showModel.getStreamUrl(),
                            showModel.getName(),
                            showModel.isLive() && showModel.isEndless());
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }


            // Set before the Intent is sent, so later play and resume calls see STOP even if the
            // send throws.
            lastAction = "com.sollavo.core.player.action.STOP";

            Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
            mediaServiceIntent.setAction("com.sollavo.core.player.action.STOP");
            mediaServiceIntent.putExtra("isStationSwitch",isStationSwitch);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !GcmRegisterUtils.checkAppInForeground(context)) {
                context.startForegroundService(mediaServiceIntent);
            } else {
                context.startService(mediaServiceIntent);
            }


            if (resetPlayer) {
                boolean isDemand = false;
                try {
                    // If client features cannot be read, isDemand stays false and the played show
                    // is cleared.
                    isDemand = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();

                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (!isDemand) {
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
            // Any failure above, such as a null context reaching the Intent or the start call,
            // ends with the running service being told to stop itself.
            if ( PlaybackService.getInstance() != null ) {
                PlaybackService.getInstance().stopSelf();
            }
        }
    }



    /**
     * Returns 0 when no service instance exists; the unit is whatever PlaybackService reports.
     */
    public static int getPosition() {
        int result = 0;
        final PlaybackService playbackService = PlaybackService.getInstance();
        if ( playbackService != null ) {
            result = playbackService.getPosition();
        }
        return result;
    }

    public static int getDuration() {
        int result = 0;
        final PlaybackService playbackService = PlaybackService.getInstance();
        if ( playbackService != null ) {
            result = playbackService.getDuration();
        }
        return result;
    }

    /**
     * INITIAL stands in for no running service, which makes isIdle true and isPlaying and
     * isBuffering false in that case.
     */
    public static PlaybackService.PlaybackState getPlaybackState() {
        PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
        final PlaybackService playbackService = PlaybackService.getInstance();
        if ( playbackService != null ) {
            state = playbackService.getPlaybackState();
        }
        return state;
    }

    /**
     * The state is read up to three times here, each read going to the service instance of that
     * moment.
     */
    public static boolean isIdle() {
        return EnumSet.of( PlaybackService.PlaybackState.PAUSED,
                PlaybackService.PlaybackState.INITIAL,
                PlaybackService.PlaybackState.ERROR ).contains(getPlaybackState()) && !isPlaying() && !isBuffering();
    }

    /**
     * False when no service instance exists.
     */
    public static boolean isPlayingPreroll() {
        boolean playingPreroll = false;
        final PlaybackService playbackService = PlaybackService.getInstance();
        if ( playbackService != null ) {
            playingPreroll = playbackService.isPlayingPreroll();
        }
        return playingPreroll;
    }

    public static boolean isPlaying() {
        return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }

    public static boolean isBuffering() {
        return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }

    /**
     * Needs a non-null context; time is passed on unchanged as sleepTimerTime.
     */
    public static void startSleepTimer(Context context, long time) {

        Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.SLEEPTIMER_START");
        mediaServiceIntent.putExtra("sleepTimerTime", time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !GcmRegisterUtils.checkAppInForeground(context)) {
            context.startForegroundService(mediaServiceIntent);
        } else {
            context.startService(mediaServiceIntent);
        }

    }

    /**
     * Needs a non-null context, unlike play and stop, which fall back to the application context.
     */
    public static void stopSleepTimer(Context context) {

        Intent mediaServiceIntent = new Intent(context, PlaybackService.class);
        mediaServiceIntent.setAction("com.sollavo.core.player.action.SLEEPTIMER_STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !GcmRegisterUtils.checkAppInForeground(context)) {
            context.startForegroundService(mediaServiceIntent);
        } else {
            context.startService(mediaServiceIntent);
        }

    }

}
