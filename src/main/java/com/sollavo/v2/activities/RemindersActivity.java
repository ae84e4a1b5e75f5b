/*
 * The reminders side page, opened from the drawer.
 */
package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.RemindersFragment;

public class RemindersActivity extends SidePageActivity {

    @Override
    protected BaseFragment newPageFragment() {
        // Each call makes a new fragment; SidePageActivity adds it only when there is no saved
        // state.
        return new RemindersFragment();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        // Selects the reminders page model, used for the fragment and the toolbar title.
        return PageModel.Type.REMINDERS;
    }
}
