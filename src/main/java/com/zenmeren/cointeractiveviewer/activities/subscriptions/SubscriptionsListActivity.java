/*
 * Lists the names of the library's Android subscriptions and, on a tap, finishes with result code
 * 3022 and the tapped subscription's id in RESULT_EXTRA_SUBSCRIPTION_ID. The cached library comes
 * from the load info extra and is also what getCurrentLibrary returns.
 */
package com.zenmeren.cointeractiveviewer.activities.subscriptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.commons.i18n.I18nUtils;

import java.util.ArrayList;

/**
 * The library's Android subscriptions. A tap returns the subscription's id for the kiosk to buy.
 */
public class SubscriptionsListActivity extends ActionBarBaseActivity {

    /**
     * Set in onCreate before the list is built; getCurrentLibrary returns it.
     */
    private Library library;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryLoadInfo libraryLoadInfo = getIntent().getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO);
        library = libraryLoadInfo.getCachedLibrary();
        setContentView(R.layout.activity_subscriptions_list);
        setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES));
        setUpButton(true);

        // Kept final for the click listener. Names are added in this list's order, so a tapped
        // position indexes straight back into it: the third row is subscriptions.get(2).
        final ArrayList<LibrarySubscription> subscriptions = library.getAndroidSubscriptions();
        ArrayList<String> names = new ArrayList<>();
        for (LibrarySubscription subscription : subscriptions) {
            names.add(subscription.getName());
        }
        ListView listView = (ListView) findViewById(R.id.subscriptions_list_listview);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Leaving with the back key instead sets no result, which Android reports as
                // cancelled.
                setResult(3022, new Intent().putExtra("RESULT_EXTRA_SUBSCRIPTION_ID", subscriptions.get(position).getSubscriptionId()));
                finish();
            }
        });
    }

    @Override
    public Library getCurrentLibrary() {
        return library;
    }
}
