/*
 * Robolectric tests drive the feed screen against a local API server, signing a member in,
 * starting FeedActivity and reading rows out of its post and category lists. The helpers feed and
 * item set up the screen and fetch a bound row view, and toggleLike chains the feed to the picture
 * screen and hands the picture's result back by hand. Some tests change server.db while holding
 * the server's lock before the feed starts, so the first page load already sees the changed posts.
 * Assertions on counts in server.db depend on the data the server starts with.
 */
package br.com.beltebex.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import br.com.beltebex.project.Activity.Pages.FeedActivity;
import br.com.beltebex.project.Activity.Pages.FeedCategoryActivity;
import br.com.beltebex.project.Activity.Pages.ImagePostActivity;
import br.com.beltebex.project.Activity.Pages.UserProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {

    /**
     * Signs in before starting the activity so the feed's first requests carry this member's
     * session.
     */
    private FeedActivity feed() throws Exception {
        signIn("ana@exemplo.com");
        return start(FeedActivity.class);
    }

    /**
     * A RecyclerView only binds holders for positions near the visible window, so it scrolls first
     * and polls until findViewHolderForAdapterPosition stops returning null; without the wait the
     * dereference on the return line could throw.
     */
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
        // The device token from FirebaseMessaging has to reach the member's record on the server;
        // the await allows that upload to finish after the screen is already shown.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        await(() -> token.equals(member("ana@exemplo.com").get("FirebaseToken").getAsString()));
    }

    @Test
    public void turningTheScreenKeepsOneTimeline() throws Exception {
        signIn("ana@exemplo.com");
        // Keeps the ActivityController instead of using start so the test can call recreate, which
        // replays a configuration change such as a rotation.
        ActivityController<FeedActivity> screen = Robolectric.buildActivity(FeedActivity.class).setup();
        list(screen.get(), R.id.rv_publicacoes, 10);
        // After recreate, screen.get() returns the new instance; the test waits for loading to end
        // and drains the main looper, then requires exactly one child in rv_feed, so a second
        // timeline attached on recreation would fail it.
        screen.recreate();
        await(() -> !shown(screen.get(), R.id.progress_bar));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.view.ViewGroup) screen.get().findViewById(R.id.rv_feed)).getChildCount());
    }

    @Test
    public void bottomAppendsNextPagesAndPullShowsPageOne() throws Exception {
        FeedActivity feed = feed();
        RecyclerView posts = list(feed, R.id.rv_publicacoes, 10);
        // Each scroll to the bottom loads one more page, so the list grows 10, 20, then 25, the
        // last page holding only 5 posts; pulling then reloads page one and the count falls back
        // to 10.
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
        // Tapping the first category opens FeedCategoryActivity, whose toolbar title must be
        // Palestras.
        item(list(feed, R.id.rv_feed_categories, 2), 0).performClick();
        FeedCategoryActivity category = follow(feed, FeedCategoryActivity.class);
        assertEquals("Palestras", category.getSupportActionBar().getTitle().toString());
        RecyclerView posts = list(category, R.id.rv_publicacoes, 10);
        // The expected texts come from the server's own posts with CategoriaId 1, so each shown
        // row is checked against the data rather than against fixed strings.
        java.util.Set<String> palestras = new java.util.HashSet<>();
        for (com.google.gson.JsonElement post : server.db.getAsJsonArray("publicacoes")) {
            if (post.getAsJsonObject().get("CategoriaId").getAsInt() == 1) {
                palestras.add(post.getAsJsonObject().get("Texto").getAsString());
            }
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(palestras.contains(text(item(posts, i), R.id.tv_texto)));
        }
        // Paging to the end must bring the list to exactly as many rows as the category has posts.
        scrollToBottom(posts);
        list(category, R.id.rv_publicacoes, palestras.size());
    }

    /** Post 18 has no picture, 17 is by a member without an avatar, 16 by a member the server lacks. */
    @Test
    public void reusedRowsShowOnlyTheirOwnPost() throws Exception {
        // Edits happen under the server's lock because the server reads the same JSON while
        // answering. Rows are newest first, row i showing post 25 − i, so zero-based indexes 17,
        // 16 and 15 are posts 18, 17 and 16, which land on rows 7, 8 and 9.
        synchronized (server) {
            JsonArray posts = server.db.getAsJsonArray("publicacoes");
            posts.get(17).getAsJsonObject().remove("Imagem");
            posts.get(16).getAsJsonObject().addProperty("UsuarioId", 4);
            posts.get(15).getAsJsonObject().addProperty("UsuarioId", 99);
        }
        FeedActivity feed = feed();
        RecyclerView posts = list(feed, R.id.rv_publicacoes, 10);
        // Rows 0 to 6 must each load a picture first, so that rows 7 to 9 reuse holders that
        // already held images.
        for (int i = 0; i < 7; i++) {
            ImageView imagem = item(posts, i).findViewById(R.id.iv_imagem);
            await(() -> imagem.getDrawable() != null);
        }
        // A post without Imagem must leave the reused ImageView empty rather than showing an
        // earlier row's picture.
        ImageView semImagem = item(posts, 7).findViewById(R.id.iv_imagem);
        assertNull(semImagem.getDrawable());
        ImageView semAvatar = item(posts, 8).findViewById(R.id.iv_autor);
        // A member without an avatar gets the mask_edit_image resource in place of the previous
        // row's avatar.
        assertEquals(R.drawable.mask_edit_image, shadowOf(semAvatar.getDrawable()).getCreatedFromResId());
        // A UsuarioId the server doesn't know gives an empty author name, not a leftover one.
        assertEquals("", text(item(posts, 9), R.id.tv_autor));

        // The picture-less row still opens ImagePostActivity; the loop that follows gives it up to
        // 50 rounds of 20 ms on both the looper and the wall clock before asserting the picture
        // stayed empty.
        item(posts, 7).findViewById(R.id.iv_imagem).performClick();
        ImagePostActivity picture = start(ImagePostActivity.class, shadowOf(feed).getNextStartedActivityForResult().intent);
        ImageView foto = picture.findViewById(R.id.img_publicacao);
        for (int i = 0; i < 50 && foto.getDrawable() == null; i++) { // the event's map would come by now
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertNull(foto.getDrawable());
        assertTrue(shown(picture, R.id.view_bottom));
    }

    /** Opens the first post's picture, taps Curtir and closes, returning the result to the feed. */
    private void toggleLike(FeedActivity feed, RecyclerView posts) {
        item(posts, 0).findViewById(R.id.iv_imagem).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(feed).getNextStartedActivityForResult();
        // The feed has to launch the picture screen for a result with request code 999; the test
        // later hands the result back with the same intent.
        assertEquals(999, opened.requestCode);
        ImagePostActivity picture = start(ImagePostActivity.class, opened.intent);
        String before = text(picture, R.id.tv_curtidas);
        click(picture, R.id.bt_curtir);
        // The likes label changing shows the server answered the tap before the screen is closed.
        await(() -> !before.equals(text(picture, R.id.tv_curtidas)));
        click(picture, R.id.bt_close_img);
        assertTrue(picture.isFinishing());
        // Robolectric doesn't route results between activities by itself, so the picture's result
        // intent is delivered to the feed here and the looper is drained to apply it.
        shadowOf(feed).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(picture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void likingFromThePictureUpdatesThePostAndTheServer() throws Exception {
        FeedActivity feed = feed();
        RecyclerView posts = list(feed, R.id.rv_publicacoes, 10);
        // The first post starts at 2 likes; one toggle makes it 3 with the suffix and grows the
        // server's curtidas from 4 to 5, and a second toggle brings both back.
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
        // ll_autor is the author area of a row; tapping it must open that author's profile, Bruno
        // Lima for the first post.
        item(list(feed, R.id.rv_publicacoes, 10), 0).findViewById(R.id.ll_autor).performClick();
        UserProfileActivity profile = follow(feed, UserProfileActivity.class);
        assertEquals("Bruno Lima", profile.getTitle().toString());
    }

    /**
     * Searches the whole decor view, so views outside the content frame, such as the toolbar, are
     * found as well.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
