/*
 * Picks the post to play after a next or previous command, relative to the show recorded as
 * played, and hands it to the listener on the main thread. The background step fetches the podcast
 * posts and the shows for the listener's sources. Depending on a preference, it then walks either
 * the reversed shows list or the posts list to find the played show by stream URL. A previous
 * command given at a position above 10000 resets the position to 0 instead of switching, and the
 * listener then receives null. Any action other than the NEXT string is treated as previous.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class ShowSwitcherAsync extends AsyncTask<Void, Void, PostModel> {
    private final String TAG = getClass().getSimpleName();
    String action;
    PlayerWrapper.State newState;
    OnShowChangedListener listener;

    public interface OnShowChangedListener {
        void onShowChanged(PostModel postModel);
        String onGetSources();
        void onPositionSet(int position);
        int onGetPosition();
        void onMediaSessionStateChanges(PlayerWrapper.State newState);
    }

    public ShowSwitcherAsync(String action, PlayerWrapper.State newState,
                             OnShowChangedListener listener) {
        this.action = action;
        this.newState = newState;
        this.listener = listener;
    }

    @Override
    protected PostModel doInBackground(Void... voids) {
        String selectedSources = listener.onGetSources();
        PostModel finalPostModel = null;
        PostsModel postsModel = SollavoDataStore.getInstance().
                getPosts(PostsModel.Type.PODCASTS, selectedSources, false);
        ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, selectedSources);
        // True only for PREVIOUS when the position exceeds 10000; at 12000, for example, the
        // current item restarts instead of stepping back.
        boolean isNeedAtBegin = action.equals("com.sollavo.core.player.action.PREVIOUS") && listener.onGetPosition() > 10000;
        // With neither list available, the listener gets the state to apply and later receives
        // null. If only the list for the chosen mode is missing, null is returned without this
        // state call.
        if (showsModel == null && postsModel == null) {
            Log.d(TAG, "No shows, no posts available. Not continue playing.");
            listener.onMediaSessionStateChanges(newState);
            return null;
        } else {
            if (PreferenceSettings.getInstance().getSwitchByShows()) {
                if (showsModel != null) {
                    // A copy is reversed, so the model's list is untouched; NEXT moves one step
                    // further along this reversed order.
                    ArrayList<ShowModel> shows = new ArrayList<>(showsModel.getAllShows());
                    Collections.reverse(shows);
                    ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                    if (!isNeedAtBegin) {
                        int i = 0;
                        while (i < shows.size()) {
                            ShowModel showModel = shows.get(i);
                            // Shows match only when both stream URLs are non-null and equal; the
                            // loop leaves i at the first match or at the list size.
                            if (showModel != null && playedShow != null && showModel.getStreamUrl() != null
                                    && playedShow.getStreamUrl() != null
                                    && showModel.getStreamUrl().equals(playedShow.getStreamUrl())) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        // A show that is not found becomes -1, so NEXT picks index 0 and PREVIOUS
                        // finds nothing. With five shows and a match at 2, NEXT gives 3 and
                        // PREVIOUS gives 1.
                        if (i == shows.size()) {
                            // played show is not in the list
                            i = -1;
                        }
                        if (action.equals("com.sollavo.core.player.action.NEXT")) {
                            // At the last entry NEXT makes no pick, and null goes to the listener.
                            if (i + 1 < shows.size()) {
                                ShowModel nextShow = shows.get(i + 1);
                                finalPostModel = postOf(nextShow);
                                Logger.logE("INFOLOG: Selected next show from listen again " + nextShow.getName());
                            }
                        } else {
                            if (i - 1 >= 0) {
                                ShowModel previousShow = shows.get(i - 1);
                                finalPostModel = postOf(previousShow);
                            }
                        }
                    } else {
                        // No show is picked here, so the listener gets null after the position
                        // reset.
                        listener.onPositionSet(0);
                    }
                }
            } else {
                if (postsModel != null) {
                    // Posts keep the model's order, unreversed, and are matched by their own
                    // show's stream URL; a post without a show never matches.
                    ArrayList<PostModel> posts = postsModel.getPosts();
                    ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                    if (!isNeedAtBegin) {
                        int i = 0;
                        while (i < posts.size()) {
                            ShowModel showModel = posts.get(i).getShow();
                            if (showModel != null && playedShow != null && showModel.getStreamUrl() != null
                                    && playedShow.getStreamUrl() != null
                                    && showModel.getStreamUrl().equals(playedShow.getStreamUrl())) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (i == posts.size()) {
                            // played show is not in the list
                            i = -1;
                        }
                        if (action.equals("com.sollavo.core.player.action.NEXT")) {
                            if (i + 1 < posts.size()) {
                                finalPostModel = posts.get(i + 1);
                                // The name is guarded because a post's show may be null.
                                Logger.logE("INFOLOG: Selected next show from on demand " + (finalPostModel.getShow() != null ? finalPostModel.getShow().getName() : null));
                            }
                        } else {
                            if (i - 1 >= 0) {
                                finalPostModel = posts.get(i - 1);
                                finalPostModel.getShow();
                            }
                        }
                    } else {
                        listener.onPositionSet(0);
                    }
                }
            }
        }
        return finalPostModel;
    }

    /** The picked show as a post, under the show's id, as the listener plays and records posts. */
    private static PostModel postOf(ShowModel show) {
        try {
            // show.toString() must yield JSON text; otherwise a JSONException is logged and null
            // is returned, which the listener receives as if nothing was picked.
            return new PostModel(new JSONObject().put("id", show.getIdentifier()).put("show", new JSONObject(show.toString())));
        } catch (JSONException e) {
            Logger.logE("ShowSwitcherAsync: unreadable show", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(PostModel postModel) {
        super.onPostExecute(postModel);
        // Runs on the main thread with the pick. The pick is null when there is no neighbour or no
        // data, or in the rewind case.
        listener.onShowChanged(postModel);
    }
}
