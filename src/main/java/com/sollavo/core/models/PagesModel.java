package com.sollavo.core.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A station's pages, in the order the config gives them. Pages of a type the app does not know
 * are left out.
 */
public class PagesModel {

    private final ArrayList<PageModel> pages = new ArrayList<>();

    public PagesModel(JSONArray pagesJson) throws JSONException {
        for (int i = 0; i < pagesJson.length(); i++) {
            PageModel page = new PageModel(pagesJson.getJSONObject(i));
            if (page.getType() != null) {
                pages.add(page);
            }
        }
    }

    public ArrayList<PageModel> getPages() {
        return pages;
    }

    /**
     * The pages shown as tabs: all but the side pages.
     */
    public ArrayList<PageModel> getTabPages() {
        ArrayList<PageModel> tabPages = new ArrayList<>();
        for (PageModel page : pages) {
            if (!page.isItSidePage()) {
                tabPages.add(page);
            }
        }
        return tabPages;
    }

    /**
     * The first page of the type, or null.
     */
    public PageModel getPage(PageModel.Type type) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The first page of the type with that source; when none has it, the first page of the type.
     */
    public PageModel getPage(PageModel.Type type, String source) {
        for (PageModel page : pages) {
            if (page.getType() == type && TextUtils.equals(page.getSource(), source)) {
                return page;
            }
        }
        return getPage(type);
    }

    /**
     * A param of the first page of the type; null when there is no such page or param.
     */
    public Object getParam(PageModel.Type type, String key) {
        PageModel page = getPage(type);
        return page != null ? page.getParam(key) : null;
    }
}
