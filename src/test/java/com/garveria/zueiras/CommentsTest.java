package com.garveria.zueiras;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** The comments screen (job 5), opened as the asset detail opens it. Reads asset 10 and reports its first comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Test
    public void listsTheAssetsCommentsAndReportsOne() throws Exception {
        ApiServer server = AppTest.startServer();
        List<Comment> comments = ServiceGenerator.createService(CommentService.class)
                .getComments("5", 10).execute().body().getComments();
        Intent intent = new Intent(Zuapp.getInstance(), CommentsActivity.class).putExtra("ASSET_ID", 10);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.comments_list);
        AppTest.waitFor("the comments", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.comments_loading).getVisibility());
        assertEquals(comments.size(), list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView body = list.getChildAt(0).findViewById(R.id.comment_body);
        assertEquals(comments.get(0).getBody(), body.getText().toString());

        int id = comments.get(0).getId();
        int reports = server.abuseReports(id);
        View report = list.getChildAt(0).findViewById(R.id.comment_report_abuse_btn);
        report.performClick();
        assertEquals(View.INVISIBLE, report.getVisibility());
        AppTest.waitFor("the report", () -> server.abuseReports(id) == reports + 1);
    }
}
