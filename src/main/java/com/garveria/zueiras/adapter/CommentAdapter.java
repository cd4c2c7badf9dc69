/*
 * Binds a list of comments to RecyclerView rows that show the author, a relative creation time,
 * the body and an avatar, and let the user open the author's items or report a comment. The
 * adapter builds one ViewHolder per row, and each holder keeps the adapter's context and the
 * listener it had when the holder was created. bindItem refills the row's views from a Comment on
 * every rebind. Reported state is read from and written to a CommentsAbuseDataSource, and each
 * report is then passed to the CommentsListener if one is set.
 */
package com.garveria.zueiras.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garveria.zueiras.R;
import com.garveria.zueiras.SearchActivity;
import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.Comment;
import com.garveria.zueiras.util.CommentsAbuseDataSource;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Adapter used to populate and handle clicks on comment items
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;
    /**
     * Raw list: each element is cast to Comment in onBindViewHolder, so an element of any other
     * type fails there with a ClassCastException.
     */
    private List items;

    /**
     * Copied into each holder when the holder is created, so a later setListener reaches only
     * holders created after it.
     */
    CommentsListener listener;

    public CommentAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.comment_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView, this.context, listener);
        return viewHolder;
    }

    /**
     * Call this before rows are first laid out, because holders that already exist keep the
     * listener they were built with.
     */
    public void setListener(CommentsListener listener) {
        this.listener = listener;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(CommentAdapter.ViewHolder holder, int position) {
        // The position indexes straight into items, so the list must not change without notifying
        // the adapter.
        holder.bindItem((Comment) items.get(position));
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return items.size();
    }


    static public class ViewHolder extends RecyclerView.ViewHolder {
        // data
        Comment item;

        Context context;

        TextView body;
        TextView author;
        TextView authorFirstLetter;
        ImageView authorImageView;
        TextView createdAt;
        LinearLayout authorArea;
        Button reportAbuse;

        /**
         * Each holder has its own data source, created with the adapter's context, and it decides
         * whether the report button shows.
         */
        CommentsAbuseDataSource commentsAbuseDataSource;

        CommentsListener listener;

        public ViewHolder(View itemView, Context context, CommentsListener listener) {
            super(itemView);

            this.context = context;
            body = itemView.findViewById(R.id.comment_body);
            author = itemView.findViewById(R.id.comment_author);
            authorFirstLetter = itemView.findViewById(R.id.comment_author_first_letter);
            authorImageView = itemView.findViewById(R.id.comment_author_img);
            createdAt = itemView.findViewById(R.id.comment_created_at);
            authorArea = itemView.findViewById(R.id.comment_author_area);
            reportAbuse = itemView.findViewById(R.id.comment_report_abuse_btn);
            commentsAbuseDataSource = new CommentsAbuseDataSource(context);

            this.listener = listener;
        }

        public void bindItem(Comment item) {
            this.item = item;

            // Relative times such as "3 minutes ago" follow the locale selected in the app, not
            // the device default.
            PrettyTime pt = new PrettyTime(Zuapp.getInstance().getSelectedLocale());

            // created at label
            if (item.getDateCreatedAt() != null) {
                // Visibility is set in both branches because a recycled row may still have the
                // label hidden from an earlier comment.
                createdAt.setVisibility(View.VISIBLE);
                createdAt.setText(pt.format(item.getDateCreatedAt()));
            }
            else {
                createdAt.setVisibility(View.GONE);
            }

            // username
            author.setText(item.getUsername());
            body.setText(item.getBody());

            String commentImageUrl = item.getPictureUrl();

            // With no picture URL, a circle drawable with the username's first letter stands in
            // for the avatar, after any picture still loading for this row is cancelled.
            if (commentImageUrl == null || TextUtils.isEmpty(commentImageUrl)) {
                Glide.with(context).clear(authorImageView);
                authorImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.author_circle));

                // Takes the first character upper-cased, so "maria" gives "M"; this needs a
                // username with at least one character.
                authorFirstLetter.setText(item.getUsername().substring(0, 1).toUpperCase());

                authorFirstLetter.setVisibility(View.VISIBLE);
            }
            else {
                // Hidden so that a recycled row that showed a letter does not draw it over the
                // loaded picture.
                authorFirstLetter.setVisibility(View.GONE);

                // image view
                Glide.with(context)
                        .load(item.getPictureUrl())
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(authorImageView);
            }

            // Open author asset list on click
            authorArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs a tracking event, then opens SearchActivity with the username as the
                    // query and the by-username flag set.
                    Zuapp.getInstance().trackEvent("comment", "select author", item.getUsername());

                    // show usernames asset list
                    Intent intent = new Intent(ViewHolder.this.context, SearchActivity.class);
                    intent.putExtra("SEARCH_QUERY", item.getUsername());
                    intent.putExtra("SEARCH_BY_USERNAME", true);
                    ViewHolder.this.context.startActivity(intent);
                }
            });

            // Set report abuse state/button listener
            if (commentsAbuseDataSource != null) {
                // The stored report state is checked on every bind, so a row recycled from a
                // reported comment shows the button again for an unreported one. INVISIBLE keeps
                // the button's space, so the row layout does not shift.
                if (commentsAbuseDataSource.reportedAbuse(item.getId())) { // if already reported, make button invisible
                    reportAbuse.setVisibility(View.INVISIBLE);
                }
                else { // else do show the button
                    reportAbuse.setVisibility(View.VISIBLE);
                }
            }

            // The click listener is replaced on every bind, so a click acts on the comment bound
            // now and not on one from an earlier use of this holder.
            reportAbuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (commentsAbuseDataSource != null) {
                        // set report this comment as abuse to database
                        commentsAbuseDataSource.setReportAbuse(item.getId());
                        // make the report abuse button to disappear
                        reportAbuse.setVisibility(View.INVISIBLE);

                        if (listener != null) {
                            // The report is stored and the button hidden before the listener runs,
                            // so the listener can rely on the report already being recorded.
                            listener.reportedAbuse(item.getId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the id of a comment right after it is reported from its row.
     */
    public interface CommentsListener {
        public void reportedAbuse(int commentId);
    }
}
