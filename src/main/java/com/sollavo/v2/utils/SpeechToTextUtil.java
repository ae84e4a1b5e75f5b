/*
 * Builds the system speech recognition intent and turns its results into voice commands for
 * playback and page navigation. The caller launches the intent and passes the activity result to
 * OnActivityResult. OnActivityResult tries each recognized phrase in order through handleCommand
 * until one is handled; if none is, the first registered listener is told the request was not
 * recognized. Command phrases are localized strings loaded when the singleton is built, and each
 * action goes through the first listener or the playback service helper. The last command kind,
 * the raw results and a stop flag stay on the singleton for callers to read.
 */
package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class SpeechToTextUtil {

    private static SpeechToTextUtil instance;
    /**
     * Command handling consults and calls only the element at index 0 of this list.
     */
    private ArrayList<SpeechRecognitionListener> speechListeners;

    /**
     * The recognized phrase that handleCommand accepted most recently.
     */
    private String command;
    private ArrayList<String> recognitionResults;
    private Command internalCommand;

    /**
     * English defaults that initCommands overwrites with localized strings when the singleton is
     * constructed.
     */
    private static String PLAY_COMMAND = "play";
    private static String LIVE_COMMAND = "live";
    private static String NEXT_COMMAND = "next";
    private static String PREVIOUS_COMMAND = "previous";
    private static String STOP_PLAYING_COMMAND = "stop";
    private static String OPEN_PAGE_COMMAND = "open page";
    private static String CLOSE_PAGE_COMMAND = "close page";
    private static String RESUME_COMMAND = "resume";

    private ArrayList<PostModel> recognizedPosts;

    /**
     * Set when an intent is built and cleared when a result with request code 100 arrives.
     */
    private boolean inProgress = false;

    /**
     * Set when a stop phrase is handled; it stays set until a caller runs clearStopCommand.
     */
    private boolean isStopCommand;

    public boolean isStopCommandCalled(){
        return isStopCommand;
    }

    public void clearStopCommand(){
        isStopCommand = false;
    }

    public static SpeechToTextUtil getInstance() {
        if (instance == null)
            instance = new SpeechToTextUtil();
        return instance;
    }

    private SpeechToTextUtil() {
        speechListeners = new ArrayList<>();
        initCommands();
    }

    /**
     * Reassigns the static phrases from the current locale strings. Because the singleton is built
     * once, the phrases reflect the locale at first use.
     */
    private static void initCommands() {
        PLAY_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_play);
        LIVE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_live);
        NEXT_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_next);
        PREVIOUS_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_previous);
        STOP_PLAYING_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_stop);
        OPEN_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_open_page);
        CLOSE_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_close_page);
        RESUME_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_resume);
    }

    /**
     * Requests free-form recognition in the given language, which is also passed as the only
     * additional language. The prompt text comes from buildTip.
     */
    public Intent getSpeechIntent(String language, String tip) {
        inProgress = true;
        Intent sttIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        sttIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{language});
        sttIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, buildTip(tip));
        return sttIntent;
    }

    /**
     * If the localized greeting contains "::", a fixed English greeting followed by two line
     * breaks goes before the tip; otherwise the tip is appended directly to the greeting.
     */
    private String buildTip(String tip) {
        String s = LocaleUtils.getInstance().getString(R.string.voice_dialog_greetings);
        if (s.contains("::")) {
            s = "Hi, how can I help you?\n\n" + tip;
        } else {
            s = s + tip;
        }
        return s;
    }

    public void addSpeechListener(SpeechRecognitionListener sr) {
        speechListeners.add(sr);
    }

    public void removeSpeechListener(SpeechRecognitionListener sr) {
        speechListeners.remove(sr);
    }

    public ArrayList<String> getRecognitionResults() {
        return recognitionResults;
    }

    public void clearRecognitionResults() {
        recognitionResults.clear();
    }

    /**
     * Only request code 100 is handled, so the intent must be launched with that code. The results
     * list is replaced on each call, phrases are tried in the recognizer's order, and the first
     * one handled wins.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            inProgress = false;
            if (resultCode == Activity.RESULT_OK && null != data) {
                recognitionResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                boolean recognized = false;
                for (String s : recognitionResults) {
                    if (handleCommand(s)) {
                        command = s;
                        recognized = true;
                        break;
                    }
                }
                if (!recognized) {
                    // The not-recognized callback goes only to the first listener.
                    if (speechListeners != null && speechListeners.get(0) != null)
                        speechListeners.get(0).requestNotRecognized();
                }
            }
        }
    }

    /**
     * Lowercases the phrase and removes every occurrence of the play phrase; with the phrase
     * "play", "Play Live" becomes "live".
     */
    public String getTrimmedCommand(String s) {
        return s.toLowerCase().replace(PLAY_COMMAND, "").trim();
    }

    /**
     * Substring match on the live phrase, so any phrase containing it counts.
     */
    public boolean isPlayLiveCommand(String command){
        return TextUtils.equals(command, LIVE_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(LIVE_COMMAND));
    }

    /**
     * Checks every recognition result, not just the current phrase, after removing the play
     * phrase, and stops at the first match. For example, the results "play jazz" and "play live"
     * give true.
     */
    public boolean isPlayLiveCommand(ArrayList<String> recognitionResults){
        boolean isLive = false;
        for(String s : recognitionResults){
            String trimmedCommand = getTrimmedCommand(s);
            isLive = TextUtils.equals(trimmedCommand, LIVE_COMMAND) || (!TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(LIVE_COMMAND));
            if(isLive)
                break;
        }
        return isLive;
    }

    public boolean isNextCommand(String command){
        return TextUtils.equals(command, NEXT_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(NEXT_COMMAND));
    }

    public boolean isPreviousCommand(String command){
        return TextUtils.equals(command, PREVIOUS_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(PREVIOUS_COMMAND));
    }

    public boolean isResumeCommand(String command){
        return TextUtils.equals(command, RESUME_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(RESUME_COMMAND));
    }

    /**
     * The lowercased phrase must begin with the play phrase: "play news" matches, "news play" does
     * not.
     */
    public boolean isPlayableCommand(String command){
        return command.toLowerCase().contains(PLAY_COMMAND) && command.toLowerCase().startsWith(PLAY_COMMAND);
    }

    /**
     * Tries command kinds in a fixed priority: exact stop, phrases starting with play, open page,
     * close page, next, previous, resume. A phrase that fits several kinds is handled as the first
     * one. Returning true consumes the phrase, so OnActivityResult stops trying alternatives.
     */
    private boolean handleCommand(String command) {
        // Stop needs an exact match after lowercasing, while the other kinds match on substrings;
        // it returns true even when no listener action ran.
        if(TextUtils.equals(command.toLowerCase(), STOP_PLAYING_COMMAND)){
            if (speechListeners != null && speechListeners.get(0) != null) {
                boolean endlessLive = false;
                // When no show is playing, the case is treated like endless live, so a full stop
                // is issued.
                if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    if(PlaybackDataStore.getInstance().getPlayedShow().isLive() && PlaybackDataStore.getInstance().getPlayedShow().isEndless())
                        endlessLive = true;
                }
                else
                    endlessLive = true;
                isStopCommand = true;
                // Outside the expanded player activity, stop is called with true. Inside it, an
                // endless live show is stopped and anything else is paused through the listener.
                if (!(speechListeners.get(0).getRequiredContext() instanceof ExpandedPlayerActivity)) {
                    PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), true);
                }
                else{
                    if(endlessLive)
                        PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), endlessLive);
                    else
                        speechListeners.get(0).pauseCommand();
                }
            }
            return true;
        }
        if (isPlayableCommand(command)) {
            // Live is decided from all recognition results, not only this phrase, so any
            // alternative that mentions live makes the request live.
            if (isPlayLiveCommand(recognitionResults)) {
                internalCommand = Command.LIVE;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        PlaybackServiceHelper.playLive(speechListeners.get(0).getRequiredContext());
                    }
                    // The results are cleared and true is returned even when live is not
                    // available, so no other alternative is tried.
                    recognitionResults.clear();
                    return true;
                }
            }
            else {
                internalCommand = Command.ON_DEMAND;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        // The listener receives the whole result list, not just the phrase that
                        // matched.
                        speechListeners.get(0).playShow(getRecognitionResults());
                        return true;
                    }
                    else
                        return false;
                }
            }
        }
        else if (command.toLowerCase().contains(OPEN_PAGE_COMMAND)) {
            internalCommand = Command.OPEN_PAGE;
            if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                // The page name is whatever remains after the open-page phrase is removed: "open
                // page settings" gives "settings". It is compared case-insensitively with each
                // page's type key or caption, and the first match opens.
                String pageName = command.toLowerCase().replace(OPEN_PAGE_COMMAND, "").trim();
                ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
                if (clientFeaturesModel != null) {
                    PagesModel pages = clientFeaturesModel.getPagesModel();
                    if (pages != null && pages.getPages() != null) {
                        for (PageModel page : pages.getPages()) {
                            if ((TextUtils.equals(page.getType().getKey().toLowerCase(), pageName.toLowerCase())) || TextUtils.equals(page.getCaption(speechListeners.get(0).getRequiredContext()).toLowerCase(), pageName.toLowerCase())) {
                                if (speechListeners != null && speechListeners.get(0) != null) {
                                    speechListeners.get(0).openPage(page.getType(), page.isItSidePage());
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else
                return false;
        }
        else if (command.toLowerCase().contains(CLOSE_PAGE_COMMAND)) {
            internalCommand = Command.CLOSE_PAGE;
            // close page
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).closePage();
                    return true;
                } else
                    return false;
            }
        } else if (isNextCommand(command.toLowerCase())) {
            internalCommand = Command.NEXT;
            // play next
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playNext();
                    return true;
                }
            }
        }
        else if (isPreviousCommand(command.toLowerCase())) {
            internalCommand = Command.PREVIOUS;// play prev
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playPrevious();
                    return true;
                }
            }
        }
        else if(isResumeCommand(command.toLowerCase())){
            internalCommand = Command.RESUME; // resume
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).resumePlaying();
                    return true;
                }
            }
        }
        // Reached when no kind matched, or when a matched kind's action did not run, so the caller
        // moves on to the next result.
        return false;
    }

    /**
     * Callbacks through which handled commands take effect; isCommandAvailable gates every action
     * except stop.
     */
    public interface SpeechRecognitionListener {
        void requestNotRecognized();

        boolean isCommandAvailable(Command command);

        void playShow(ArrayList<String> shows);

        void playNext();

        void playPrevious();

        void openPage(PageModel.Type type, boolean isSidePage);

        void closePage();

        Context getRequiredContext();

        void pauseCommand();

        void resumePlaying();
    }

    public enum Command {
        PLAY, LIVE, NEXT, PREVIOUS, OPEN_PAGE, STOP, CLOSE_PAGE, ON_DEMAND, RESUME
    }

    /**
     * The kind of command handleCommand tried last; it is set even when that command then returns
     * false.
     */
    public Command getInternalCommand() {
        return internalCommand;
    }

    public ArrayList<PostModel> getRecognizedPosts() {
        return recognizedPosts;
    }

    public void setRecognizedPosts(ArrayList<PostModel> recognizedPosts) {
        this.recognizedPosts = recognizedPosts;
    }
}
