package com.telsavia.screenstream.support;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendesk.sdk.model.helpcenter.Article;

import java.util.List;

/**
 * Shows each help article's title; a tap opens the article's page.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleHolder> {
    private final List<Article> articles;

    public ArticleAdapter(List<Article> articles) {
        this.articles = articles;
    }

    @Override
    public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArticleHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ArticleHolder holder, int position) {
        final Article article = articles.get(position);
        holder.title.setText(article.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.getHtmlUrl())));
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    static class ArticleHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ArticleHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
