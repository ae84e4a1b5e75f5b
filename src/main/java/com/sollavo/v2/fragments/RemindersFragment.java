/*
 * Lists the user's show reminders from RemindersManager, reloading them into a GenericListAdapter
 * each time the fragment resumes. Swiping a row removes it from the adapter and cancels it in
 * RemindersManager. A snackbar then offers undo, which asks the adapter to restore the removed
 * item and schedules that reminder again. When there are no reminders, a message replaces the
 * list.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.adapter.SwipeToDeleteCallback;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class RemindersFragment extends BaseFragment implements GenericListAdapter.GenericListListener {

    TextView noRemindersMessage;
    private ArrayList<ShowReminderModel> _reminders;
    private GenericListAdapter _listAdapter;
    private RecyclerView _listView;
    ItemTouchHelper touchHelper;
    /**
     * Holds the snackbar from the latest swipe; each new deletion replaces it with a new one.
     */
    Snackbar undo;

    public RemindersFragment() {

    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reminders_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View fragment, Bundle savedInstanceState) {
        _listAdapter = new GenericListAdapter(getActivity(), getDrawerItemType(), this);
        _listView = fragment.findViewById(R.id.itemsList);
        _listView.setAdapter(_listAdapter);
        _listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        noRemindersMessage = fragment.findViewById(R.id.noItemsTextView);
        noRemindersMessage.setVisibility(View.INVISIBLE);
        // The text set in the layout is passed through LocaleUtils so that the localized form is
        // shown.
        noRemindersMessage.setText(LocaleUtils.getInstance().getString(noRemindersMessage.getText()));

        // The swipe callback reports only a position, and the adapter both removes the row and
        // returns the model that was there.
        touchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(getContext(), new SwipeToDeleteCallback.SwipeListener() {
            @Override
            public void onDeleteItem(int position) {

                Logger.logD(TAG + ": ItemTouchHelper.OnDeleteItem() at position " + String.valueOf(position) + "has been called");

                // The cast relies on every adapter item being a ShowReminderModel, which
                // setReminders ensures by filling the adapter only from the manager's list.
                ShowReminderModel deletedItem = (ShowReminderModel) _listAdapter.removeItemAtPosition(position);
                AnalyticsHelper.reminderStateAction(deletedItem.getName(),false);
                // Removing the reminder from the manager as well as from the adapter keeps it from
                // coming back on the next onResume reload.
                RemindersManager.getInstance().removeReminders(deletedItem.getIdentifier());
                String itemRemovedString = LocaleUtils.getInstance().getString(R.string.item_removed_string);
                undo = Snackbar.make(_listView, itemRemovedString, Snackbar.LENGTH_LONG);
                String undoTitle = LocaleUtils.getInstance().getString(R.string.undo_string);
                undo.setAction(undoTitle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // undoRemove can return null, and in that case nothing is rescheduled.
                        ShowReminderModel undoItem = (ShowReminderModel) _listAdapter.undoRemove();
                        if (undoItem != null){
                            AnalyticsHelper.reminderUndoAction(undoItem.getName());
                            // Undo restores the reminder by scheduling it again, because the
                            // manager's copy was already removed at swipe time.
                            RemindersManager.getInstance().scheduleReminder(undoItem,false);
                        }

                    }
                });
                undo.show();
            }
        }));
        touchHelper.attachToRecyclerView(_listView);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows reminders added or removed elsewhere while this screen
        // was hidden.
        setReminders(RemindersManager.getInstance().getReminders());
    }
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.REMINDERS;
    }

    private void setReminders(ArrayList<ShowReminderModel> list){
        // Keeps the manager's list reference, but the adapter gets its own copy, so swipe removals
        // change only the adapter's list.
        _reminders = list;
        if (_reminders == null || _reminders.isEmpty()){
            // With an empty or null list the adapter is cleared, so no rows from an earlier
            // load stay visible behind the message.
            noRemindersMessage.setVisibility(View.VISIBLE);
            _listAdapter.setItems(new ArrayList<Model>());
        }else {
            noRemindersMessage.setVisibility(View.INVISIBLE);
            _listAdapter.setItems(new ArrayList<>(_reminders));
        }
    }

    @Override
    public void refreshPage(ShowModel showModel, SongModel song, boolean autoPlay) {

    }


    @Override
    public void searchProcessing(String searchString) {

    }

    @Override
    public void setPodcastsResult(String text) {

    }

    @Override
    public void setParentSearchView(SearchView sv) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public void showToast(String request) {

    }

    @Override
    public void onItemClick(Model model, int index) {

    }

    @Override
    public void onItemClick(Model model, View view, int index) {

    }

    @Override
    public void notifiedModelFetchFailed(String tag, Throwable error) {

    }

    @Override
    public void notifiedModelFetched(String feature, Object model) {

    }

}
