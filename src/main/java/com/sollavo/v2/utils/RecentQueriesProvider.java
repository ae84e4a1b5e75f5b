/*
 * Backs recent search-query suggestions with the platform provider, stored under this authority in
 * queries mode.
 */
package com.sollavo.v2.utils;

import android.content.SearchRecentSuggestionsProvider;

public class RecentQueriesProvider extends SearchRecentSuggestionsProvider{

    public final static String AUTHORITY =  "com.bralevio.wls_5990246047.rc".replace(".debug", "") + ".RecentQueriesProvider";

    public final static int MODE = DATABASE_MODE_QUERIES;



    public RecentQueriesProvider(){
        // Runs in the constructor, before the provider serves any request.
        setupSuggestions(AUTHORITY, MODE);

    }

}
