/*
 * Shows the visible items of an attached menu as a bottom-sheet list, and keeps a more item in the
 * main menu visible only while that list has entries. attachMenu, attachMainMenu and
 * attachListener must run before the view is created, because onCreateView builds the list and its
 * adapter from them.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.BottomSheetMenuAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class MenuFragmentDialog extends BottomSheetDialogFragment {

    private RecyclerView menuList;
    /**
     * Rebuilt from mMenu by setupMenu; it stays null if no menu was attached.
     */
    private ArrayList<MenuItem> menuItemsList;

    Menu mainMenu;
    Menu mMenu;
    BottomSheetMenuAdapter bottomMenuAdapter;
    BottomSheetMenuAdapter.BottomMenuListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_menu_bottom, container, false);
        setupRootView(rootView);
        return rootView;
    }

    public void attachMenu(Menu menu) {
        mMenu = menu;
    }

    public void attachMainMenu(Menu menu) {
        mainMenu = menu;
    }

    public void attachListener(BottomSheetMenuAdapter.BottomMenuListener _listener) {
        listener = _listener;
    }

    private void setupRootView(View rootView) {
        menuList = (RecyclerView) rootView.findViewById(R.id.bottomMenuList);
        // The third argument reverses the item order when the locale is right-to-left.
        menuList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, LocaleUtils.getInstance().isRtlLocale()));
        setupAdapter();
        menuList.setAdapter(bottomMenuAdapter);
    }

    private void setupAdapter() {
        setupMenu();
        bottomMenuAdapter = new BottomSheetMenuAdapter(getContext(), menuItemsList, listener);
    }

    private void setupMenu() {
        if (mMenu != null) {
            menuItemsList = new ArrayList<>();
            // Hidden items are skipped, so setMenuItemVisibility changes what the list holds the
            // next time it is rebuilt.
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                if (item.isVisible()) {
                    menuItemsList.add(item);
                }
            }
        }
    }

    /**
     * Requires attachMenu to have been called first, and the item id must exist in that menu.
     * Changing one item's visibility then recomputes the main menu's more item.
     */
    public void setMenuItemVisibility(int menuItemId, boolean visible) {
        mMenu.findItem(menuItemId).setVisible(visible);
        setMoreMenuVisibility();
    }

    public void setMoreMenuVisibility() {
        if (mainMenu != null) {
            setupMenu();
            // The more item is shown only while at least one attached item is visible; for
            // example, hiding the last visible item hides it.
            mainMenu.findItem(R.id.moreMenuItem).setVisible(menuItemsList != null && menuItemsList.size() > 0);
        }
    }

    public MenuItem getMenuItemById(int id) {
        return mMenu.findItem(id);
    }
}
