package br.com.beltebex.project;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import br.com.beltebex.project.Activity.Pages.FeedActivity;
import br.com.beltebex.project.Activity.Pages.FeedCategoryActivity;
import br.com.beltebex.project.Activity.Pages.ImagePostActivity;
import br.com.beltebex.project.Activity.Pages.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {

    private FeedActivity feed() throws Exception {
        signIn("ana@exemplo.com");
        return start(FeedActivity.class);
    }

    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void feedShowsPageOneCategoriesAndSendsTheToken() throws Exception {
        FeedActivity feed = feed();
        RecyclerView posts = list(feed, R.id.rv_publicacoes, 10);
        assertEquals("Publicação 25 de Bruno", text(item(posts, 0), R.id.tv_texto));
        assertEquals("Bruno Lima", text(item(posts, 0), R.id.tv_autor));
        list(feed, R.id.rv_feed_categories, 2);
        assertTrue(shown(feed, R.id.rv_feed_categories));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        await(() -> token.equals(member("ana@exemplo.com").get("FirebaseToken").getAsString()));
    }

    @Test
    public void bottomAppendsNextPagesAndPullShowsPageOne() throws Exception {
        FeedActivity feed = feed();
        RecyclerView posts = list(feed, R.id.rv_publicacoes, 10);
        scrollToBottom(posts);
        list(feed, R.id.rv_publicacoes, 20);
        scrollToBottom(posts);
        list(feed, R.id.rv_publicacoes, 25);
        pull(feed);
        list(feed, R.id.rv_publicacoes, 10);
    }

    @Test
    public void categoryShowsItsPostsOnly() throws Exception {
        FeedActivity feed = feed();
        item(list(feed, R.id.rv_feed_categories, 2), 0).performClick();
        FeedCategoryActivity category = follow(feed, FeedCategoryActivity.class);
        assertEquals("Palestras", category.getSupportActionBar().getTitle().toString());
        RecyclerView posts = list(category, R.id.rv_publicacoes, 10);
        java.util.Set<String> palestras = new java.util.HashSet<>();
        for (com.google.gson.JsonElement post : server.db.getAsJsonArray("publicacoes")) {
            if (post.getAsJsonObject().get("CategoriaId").getAsInt() == 1) {
                palestras.add(post.getAsJsonObject().get("Texto").getAsString());
            }
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(palestras.contains(text(item(posts, i), R.id.tv_texto)));
        }
        scrollToBottom(posts);
        list(category, R.id.rv_publicacoes, palestras.size());
    }

    /** Opens the first post's picture, taps Curtir and closes, returning the result to the feed. */
    private void toggleLike(FeedActivity feed, RecyclerView posts) {
        item(posts, 0).findViewById(R.id.iv_imagem).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(999, opened.requestCode);
        ImagePostActivity picture = start(ImagePostActivity.class, opened.intent);
        String before = text(picture, R.id.tv_curtidas);
        click(picture, R.id.bt_curtir);
        await(() -> !before.equals(text(picture, R.id.tv_curtidas)));
        click(picture, R.id.bt_close_img);
        assertTrue(picture.isFinishing());
        shadowOf(feed).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(picture).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void likingFromThePictureUpdatesThePostAndTheServer() throws Exception {
        FeedActivity feed = feed();
        RecyclerView posts = list(feed, R.id.rv_publicacoes, 10);
        assertEquals("2 curtidas", text(item(posts, 0), R.id.tv_curtidas));

        toggleLike(feed, posts);
        assertEquals("3 curtidas · Você curtiu", text(item(posts, 0), R.id.tv_curtidas));
        assertEquals(5, server.db.getAsJsonArray("curtidas").size());

        toggleLike(feed, posts);
        assertEquals("2 curtidas", text(item(posts, 0), R.id.tv_curtidas));
        assertEquals(4, server.db.getAsJsonArray("curtidas").size());
    }

    @Test
    public void authorOpensTheMembersProfile() throws Exception {
        FeedActivity feed = feed();
        item(list(feed, R.id.rv_publicacoes, 10), 0).findViewById(R.id.ll_autor).performClick();
        UserProfileActivity profile = follow(feed, UserProfileActivity.class);
        assertEquals("Bruno Lima", profile.getTitle().toString());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
