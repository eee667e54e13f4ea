package com.telsavia.screenstream.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telsavia.screenstream.ApplicationClass;
import com.telsavia.screenstream.R;
import com.zendesk.sdk.model.helpcenter.Article;

import java.util.List;

/**
 * Lists help articles held by the application object.
 */
public class HelpFragment extends Fragment {
    private ArticleAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the adapter survives them.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // recyclerView is still null on the first onCreate, so this call ends in the catch and
        // starts fetchArticles. onViewCreated loads again once the view exists.
        loadArticles();
    }

    private void loadArticles() {
        // Any failure, including no articles yet, triggers a fetch; errors from the fetch are
        // ignored.
        try {
            List<Article> articles = ((ApplicationClass) getActivity().getApplication()).getArticles();
            adapter = new ArticleAdapter(articles);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            try {
                ((ApplicationClass) getActivity().getApplication()).fetchArticles();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        setupRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadArticles();
    }


    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // adapter may be null here; loadArticles sets it after this.
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home closes the whole activity instead of popping a back stack entry.
                getActivity().finish();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
