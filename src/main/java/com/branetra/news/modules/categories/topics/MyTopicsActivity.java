package com.branetra.news.modules.categories.topics;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.utils.cache.CategoriesFetcherTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's topics: search terms that are tiles on the start page. A topic is a configuration
 * entry in CategoriesSettings with its search item set (StartDataFetcherJob asks the server for
 * it by that search item). Opened from the search screen with EXTRA_ADD_TOPIC, whose text is
 * added as a topic at once.
 */
public class MyTopicsActivity extends DialogActionBarActivity {

    private static final String TAG = "MyTopicsActivity";

    public static final String EXTRA_ADD_TOPIC = "EXTRA_ADD_TOPIC";

    /**
     * Path prefix of topic entries, so each entry has a path of its own (BaseRessortFragment
     * tracks topics under the same name).
     */
    private static final String TOPIC_PATH_PREFIX = "Themen/";

    /**
     * The topic entries of the last shown configuration, the same objects. Refilled by showTopics.
     */
    private final List<Ressort> mTopics = new ArrayList<>();
    private TopicsAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topics);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.my_topics_title);
        }

        mListView = (ListView) findViewById(R.id.my_topics_list);
        mEmptyView = (TextView) findViewById(R.id.my_topics_empty);
        mAdapter = new TopicsAdapter(this);
        mListView.setAdapter(mAdapter);

        // Runs before addTopic, so the list is filled even while addTopic waits for the fetch.
        showTopics(CategoriesSettings.getInstance(this).getConfiguration());

        // Only on the first start, so a recreated screen does not add the topic again.
        if (savedInstanceState == null) {
            addTopic(getIntent().getStringExtra(EXTRA_ADD_TOPIC));
        }
    }

    /**
     * Adds the term as an active topic at the end of the configuration; a topic already there is
     * switched on again. Without a saved configuration the default one is built first, so the
     * topic does not become the only tile. An empty term adds nothing.
     */
    private void addTopic(String term) {
        // Trimmed, so " Sport " and "Sport" give the same topic path and a blank term adds
        // nothing.
        final String name = term == null ? "" : term.trim();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        List<Ressort> configuration = CategoriesSettings.getInstance(this).getConfiguration();
        // Also empty when the stored text could not be read, and then the default is built in its
        // place.
        if (configuration.isEmpty()) {
            showLoadingOverlay();
            new CategoriesFetcherTask(this, new CategoriesFetcherTask.Callback() {
                @Override
                public void fetched(List<Ressort> result) {
                    hideLoadingOverlay();
                    // Copied because addTopicTo appends to the list it is given.
                    addTopicTo(new ArrayList<>(result), name);
                }
            }).execute();
        } else {
            addTopicTo(configuration, name);
        }
    }

    private void addTopicTo(List<Ressort> configuration, String name) {
        Ressort topic = new Ressort();
        topic.setTopic(true);
        topic.setSearchItem(name);
        topic.setRessortTitle(name);
        topic.setRessortPath(TOPIC_PATH_PREFIX + name);
        topic.setActive(true);

        // Relies on Ressort.equals. A match is only switched on again; it is neither moved to the
        // end nor retitled.
        int index = configuration.indexOf(topic);
        if (index != -1) {
            configuration.get(index).setActive(true);
        } else {
            configuration.add(topic);
        }

        save(configuration);
        Toast.makeText(this, R.string.category_added, Toast.LENGTH_SHORT).show();
    }

    private void removeTopic(Ressort topic) {
        List<Ressort> configuration = CategoriesSettings.getInstance(this).getConfiguration();
        // The topic comes from an earlier read, so it is found through Ressort.equals. Only the
        // first equal entry is removed.
        configuration.remove(topic);
        save(configuration);
        Toast.makeText(this, R.string.category_removed, Toast.LENGTH_SHORT).show();
    }

    private void save(List<Ressort> configuration) {
        CategoriesSettings.getInstance(this).saveConfiguration(configuration);
        // The start page reloads its data when it is shown again.
        CustomApplication.getInstance().mConfigurationChanged.set(true);
        // Refreshed from the list just saved, not read back from the preferences.
        showTopics(configuration);
    }

    private void showTopics(List<Ressort> configuration) {
        mTopics.clear();
        for (Ressort ressort : configuration) {
            // Other entries are not shown but stay in the configuration, which is saved whole.
            if (ressort.isTopic()) {
                mTopics.add(ressort);
            }
        }
        mEmptyView.setVisibility(mTopics.isEmpty() ? View.VISIBLE : View.GONE);
        mListView.setVisibility(mTopics.isEmpty() ? View.GONE : View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class TopicsAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        TopicsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTopics.size();
        }

        @Override
        public Object getItem(int position) {
            return mTopics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.activity_my_topics_item, parent, false);
            }
            // Captured per bind, so a recycled row's button removes the topic the row now shows.
            final Ressort topic = mTopics.get(position);
            ((TextView) view.findViewById(R.id.my_topics_item_title)).setText(topic.getSearchItem());
            view.findViewById(R.id.my_topics_item_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTopic(topic);
                }
            });
            return view;
        }
    }
}
