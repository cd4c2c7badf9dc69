/*
 * Drives the comments screen against the stub server. The test first fetches the expected comments
 * through the app's own service, then opens CommentsActivity with the same asset id, waits for the
 * list and checks its first row. Next it reports that comment and waits for the server's report
 * count to rise by exactly one. Finally it rebinds one row holder twice and checks that the
 * placeholder drawable is still the same object afterwards.
 */
package com.garveria.zueiras;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garveria.zueiras.adapter.CommentAdapter;
import com.garveria.zueiras.model.Comment;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.CommentService;
import com.garveria.zueiras.stubserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The comments screen, opened as the asset detail opens it. Reads asset 10 and reports its first comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Test
    public void listsTheAssetsCommentsAndReportsOne() throws Exception {
        // The server is kept so its report count can be read before and after the click.
        ApiServer server = AppTest.startServer();
        Glide.tearDown(); // no picture in memory from other tests: each one below loads anew
        List<Comment> comments = ServiceGenerator.createService(CommentService.class)
                .getComments("5", 10).execute().body().getComments();
        Intent intent = new Intent(Zuapp.getInstance(), CommentsActivity.class).putExtra("ASSET_ID", 10);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.comments_list);
        AppTest.waitFor("the comments", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.comments_loading).getVisibility());
        assertEquals(comments.size(), list.getAdapter().getItemCount());
        // Until it gets a measure and layout pass, the RecyclerView creates no child views, so
        // getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView body = list.getChildAt(0).findViewById(R.id.comment_body);
        assertEquals(comments.get(0).getBody(), body.getText().toString());

        int id = comments.get(0).getId();
        // The baseline is read before the click, so earlier reports of the same comment do not
        // affect the check.
        int reports = server.abuseReports(id);
        View report = list.getChildAt(0).findViewById(R.id.comment_report_abuse_btn);
        report.performClick();
        // The button hides as soon as it is clicked, before the server answers.
        assertEquals(View.INVISIBLE, report.getVisibility());
        AppTest.waitFor("the report", () -> server.abuseReports(id) == reports + 1);

        // The row shows maria's comment (with a picture), then, before her picture arrives, its
        // own comment again (no picture): the letter's circle stays.
        List<Comment> others = ServiceGenerator.createService(CommentService.class)
                .getComments("5", 1).execute().body().getComments();
        // Both binds below target this one holder and so the same ImageView.
        CommentAdapter.ViewHolder row = (CommentAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(0));
        new CommentAdapter(activity, others).onBindViewHolder(row, 0);
        ((CommentAdapter) list.getAdapter()).onBindViewHolder(row, 0);
        ImageView picture = list.getChildAt(0).findViewById(R.id.comment_author_img);
        Drawable circle = picture.getDrawable();
        // The idle rounds give any pending image load time to reach the view. assertSame then
        // compares object identity, not just equal drawables.
        for (int i = 0; i < 100; i++) {
            AppTest.idle();
        }
        assertSame(circle, picture.getDrawable());
    }
}
