/*
 * Shows video posts in a RecyclerView and narrows them by typed search or by spoken commands. The
 * model from onUpdated is kept whole, and the rows display a copy of its post list, so filtering
 * only replaces that copy. Typed search keeps posts whose title, minus any leading non-letter
 * characters, contains the query regardless of case. Spoken search matches each recognized phrase
 * against the titles and picks the smallest non-empty set of matches. It then opens a single
 * match, hands several to the speech helper with a caption, or falls back to close matches or a
 * toast, all through the listener and without changing the shown list.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideosListAdapter extends RecyclerView.Adapter<VideosHolder> implements VideosFragment.Updatable {
    /**
     * Matches a leading run of characters that are neither Latin letters nor in the Hebrew letter
     * range, so a title "12. Sports" is compared as "Sports".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z" + "\u05D0" + "-" + "\u05EA" + "]+";
    private final String TAG;
    private Context _context;
    private PostsModel _videos;
    private ArrayList<PostModel> _sortedVideos;
    private GenericListAdapter.GenericListListener listener;


    public VideosListAdapter(final Context context, GenericListAdapter.GenericListListener listener) {
        TAG = this.getClass().getSimpleName();
        // Keeps the application context, which outlives any single screen.
        _context = context.getApplicationContext();
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideosHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each holder gets a newly built VideoCellView, and viewType is not used.
        return new VideosHolder(getView(), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull VideosHolder viewHolder, int position) {
        viewHolder.onBindView(_sortedVideos.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts zero until setVideos has stored a list.
        return ((_sortedVideos != null) ? _sortedVideos.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView() {
        View view = new VideoCellView(_context);
        return view;
    }

    /**
     * A null model is ignored and the previous data stays. ArrayList.clone is shallow, so the list
     * is copied but the post objects are shared.
     */
    void setVideos(PostsModel videos) {
        if (videos != null) {
            _videos = videos;
            _sortedVideos = (ArrayList<PostModel>) videos.getPosts().clone();
        }
    }

    /**
     * Only the shown copy is emptied, and _videos still holds every post, so a later empty search
     * restores them.
     */
    public void clearData() {
        _sortedVideos.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onUpdated(PostsModel videos) {
        setVideos(videos);
        notifyDataSetChanged();
    }

    @Override
    public void onSearchShow(String query) {
        Logger.logD("V adapter onSearchShow");

        if (_videos == null) return;
        ArrayList<PostModel> videos = _videos.getPosts();

        if (videos == null) return;

        ArrayList<PostModel> filtered = new ArrayList<>();

        // An empty query shows the full list again. The shown list is a copy of the model's list,
        // so clearing it leaves the model's posts intact.
        if (!TextUtils.isEmpty(query)) {
            for (PostModel video : videos) {
                String videoTitle = video.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                try {
                    // A title must be at least as long as the query, so a title equal to the
                    // query also matches.
                    if (videoTitle.length() >= query.length() && videoTitle.toLowerCase().contains(query.toLowerCase())) {
                        filtered.add(video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            videos = filtered;
        }

        _sortedVideos = new ArrayList<>(videos);

        notifyDataSetChanged();
    }

    /*
    * onShowSearch handle search results from mic button
    **/
    @Override
    public void onShowSearch(ArrayList<String> recognitionResult) {
        Logger.logD("V adapter onSearchShow");

        // Returns without any callback when there is nothing recognized or no model loaded.
        if (recognitionResult == null || recognitionResult.isEmpty()) return;

        if (_videos == null) return;

        ArrayList<PostModel> videos = _videos.getPosts();
        if (videos == null) return;

        // Maps each trimmed phrase to the posts it matched; a repeated phrase overwrites the
        // earlier entry.
        Map<String, ArrayList<PostModel>> exactlyMatch = new HashMap<>();
        ArrayList<PostModel> actuallyVisible = new ArrayList<>();

        // Stays false when no phrase passes both the playable and the not-live checks, and then
        // the listener is not called.
        boolean commandPlayable = false;

        for (String command : recognitionResult) {
            if (!SpeechToTextUtil.getInstance().isPlayableCommand(command)) {
                continue;
            }

            // The text left after getTrimmedCommand is what gets matched against titles and used
            // as the map key.
            String ignorePrefix = SpeechToTextUtil.getInstance().getTrimmedCommand(command);

            if (SpeechToTextUtil.getInstance().isPlayLiveCommand(ignorePrefix)) {
                continue;
            }
            commandPlayable = true;
            ArrayList<PostModel> selectedPosts = new ArrayList<>();

            // Splitting a phrase made only of whitespace yields no words, so the whole phrase is
            // used as the single word.
            String[] words = ignorePrefix.split("\\s+");
            if (words.length == 0) {
                words = new String[]{ignorePrefix};
            }

            if (!TextUtils.isEmpty(ignorePrefix)) {
                for (PostModel video : videos) {
                    String videoTitle = video.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                    try {
                        // Stage one: the whole phrase appears inside the title, as in typed
                        // search.
                        if (videoTitle.length() >= ignorePrefix.length() && videoTitle.toLowerCase().contains(ignorePrefix.toLowerCase())) {
                            selectedPosts.add(video);
                            continue;
                        }

                        int wordsCount = words.length;

                        // Stage two: counts down once for each word found anywhere in the title,
                        // so zero means every word appears, in any order.
                        for (String word : words) {
                            if (videoTitle.toLowerCase().contains(word.toLowerCase())) {
                                wordsCount--;
                            }
                        }

                        boolean matched = wordsCount == 0;

                        if (matched) {
                            selectedPosts.add(video);
                            continue;
                        }

                        int mismatchedWordsCount = wordsCount;
                        // The division is on integers before conversion. Example: 4 words with 1
                        // missing gives 25 and passes; 3 words with 1 missing gives 33 but passes
                        // by the second rule; 5 words with 2 missing gives 40 and fails. Close
                        // matches collect across all phrases without duplicates.
                        double errorRate = 100 * mismatchedWordsCount / words.length;

                        boolean canAddAsVisible = errorRate <= 30
                                || (words.length < 4 && mismatchedWordsCount == 1);

                        if (canAddAsVisible && !actuallyVisible.contains(video)) {
                            actuallyVisible.add(video);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty phrase selects every post.
                selectedPosts = videos;
            }

            exactlyMatch.put(ignorePrefix, selectedPosts);
        }

        if (commandPlayable) {
            ArrayList<PostModel> finalPodcasts = new ArrayList<>();
            // Starting at the total count means only a set strictly smaller than the whole list
            // can be chosen, and the smallest non-empty set wins. Example: with 20 posts, "news"
            // matching 5 and "news today" matching 2 gives 2 posts and the caption "news today";
            // on a tie, the first entry in the map's iteration order is kept.
            int selectedCount = videos.size();
            // Default caption, replaced by the phrase of the chosen entry.
            String phrase = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);
            if (exactlyMatch.size() > 0) {
                for (Map.Entry<String, ArrayList<PostModel>> podcastItem : exactlyMatch.entrySet()) {
                    if (podcastItem != null &&
                            podcastItem.getValue().size() != 0 &&
                            selectedCount > podcastItem.getValue().size()) {

                        finalPodcasts = podcastItem.getValue();
                        phrase = podcastItem.getKey();
                        selectedCount = finalPodcasts.size();
                    }
                }
            }

            // Earlier recognition results are cleared before new ones are stored.
            SpeechToTextUtil.getInstance().clearRecognitionResults();
            // Several matches go to the speech helper with the phrase as the caption, and exactly
            // one match is opened directly as a click at position 0 with no view.
            if (finalPodcasts.size() > 1) {
                SpeechToTextUtil.getInstance().setRecognizedPosts(finalPodcasts);
                if (listener != null) {
                    listener.setPodcastsResult(phrase);
                }
            } else if (finalPodcasts.size() > 0) {
                listener.onItemClick(finalPodcasts.get(0), null, 0);
            } else {
                // When no phrase was chosen, close matches are offered under a generic caption,
                // and if there are none a toast is shown instead.
                if (actuallyVisible.size() > 0) {
                    SpeechToTextUtil.getInstance().setRecognizedPosts(actuallyVisible);
                    if (listener != null) {
                        listener.setPodcastsResult(LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result));
                    }
                } else {
                    listener.showToast(LocaleUtils.getInstance().getString(R.string.voice_command_bad_request));
                }
            }
        }
    }

    public interface OnPostClickListener {
        void postClicked(PostModel post, View holder);

        void setPodcastsResult(String chipText);

        void showToast(String message);
    }
}
