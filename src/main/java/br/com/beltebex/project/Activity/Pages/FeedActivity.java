/*
 * Home feed screen that loads the user's posts into a fragment and a horizontal strip of feed
 * categories above it, while also sending the device's push token to the server. onCreate starts
 * all three requests at once. The posts and categories requests each set a busy flag, and
 * checkLoading keeps the progress bar visible until both flags are cleared. A non-empty category
 * response reveals the strip and pushes the feed frames down, and tapping a category opens its own
 * screen. Later starts refresh the timeline and categories once the post fragment exists, and a
 * result with request code 999 passes a like state to it.
 */
package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.beltebex.project.API.Feed_Category_API;
import br.com.beltebex.project.API.Publicacao_API;
import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Adapter.FeedCategoriesAdapter;
import br.com.beltebex.project.Classes.Publicacao;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.Interface.FeedAdapterListeners;
import br.com.beltebex.project.POJO.APIError;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.FeedCategory;
import br.com.beltebex.project.R;
import br.com.beltebex.project.TabFragment.Perfil_tab_feed;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedActivity extends AppBaseActivity implements FeedAdapterListeners {
    /**
     * Set only after a successful posts response and null until then, which onStart uses to decide
     * whether to refresh.
     */
    Perfil_tab_feed fragment;
    private FeedCategoriesAdapter mAdapter;
    private View vw;
    /**
     * Busy flags for the two loading requests. Each is set before its request and cleared on every
     * callback path, success, empty or failure.
     */
    boolean FETCHING_POSTS = false;
    boolean FETCHING_FEED_CATEGORIES = false;
    private List<FeedCategory> mList = new ArrayList<>();

    /**
     * Gets the current push token, copies it onto the stored authenticated user and sends that
     * user to the server, and the user the server returns replaces the stored one. A failed token
     * task or failed call shows a generic toast and leaves the stored user unchanged.
     */
    private void updateFireBaseId() {
        Usuario usuario = Authentication.getAuthenticated(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(FeedActivity.this, "Algo deu errado!", Toast.LENGTH_SHORT).show();
                    return;
                }

                usuario.FirebaseToken = task.getResult();

                ServiceGenerator.retrofit(Usuario.class)
                        .create(Usuario_API.class)
                        .updateFirebaseId(ServiceGenerator.getHeaders(getBaseContext()), usuario)
                        .enqueue(new Callback<Usuario>() {
                            @Override
                            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                                // A null body is treated as an error response and parsed into
                                // APIError to get its message.
                                if (response.body() != null)
                                    Authentication.setAuthenticated(FeedActivity.this, response.body());
                                else {
                                    APIError error = ErrorUtils.parseError(response);
                                    Toast.makeText(FeedActivity.this, error.getError(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Usuario> call, Throwable t) {
                                Toast.makeText(FeedActivity.this, "Algo deu errado!", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_feed);

        updateFireBaseId();

        // Both fetches run at the same time, and each has its own flag, so the bar hides only
        // after the slower one finishes.
        fetchFeedCategories();
        fetchPosts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the posts response has not arrived yet, so fragment is null and this
        // is skipped because onCreate already fetched. On later starts the timeline is refreshed
        // and the categories are fetched again, which rebuilds the strip.
        if (fragment != null) {
            fragment.RefreshTimeline();
            fetchFeedCategories();
        }
    }

    /**
     * Shows the bar on every call and hides it only when neither flag is set. For example, if the
     * categories finish first, FETCHING_POSTS is still true and the bar stays until the posts
     * callback calls this again.
     */
    void checkLoading() {
        ShowProgressBar();

        if (FETCHING_POSTS) {
            return;
        }

        if (FETCHING_FEED_CATEGORIES) {
            return;
        }

        HiddenProgressBar();
    }

    private void fetchPosts() {
        // The flag is set before checkLoading so the bar is shown rather than hidden straight
        // away.
        FETCHING_POSTS = true;

        checkLoading();

        ServiceGenerator
                .retrofit(Publicacao.class)
                .create(Publicacao_API.class)
                .GetPosts(ServiceGenerator.getHeaders(FeedActivity.this), 1)
                .enqueue(new Callback<List<Publicacao>>() {
                    @Override
                    public void onResponse(Call<List<Publicacao>> call, Response<List<Publicacao>> response) {
                        List<Publicacao> publicacaoList = response.body();

                        if (response.isSuccessful() && publicacaoList != null) {
                            // Reads AllowFeed from the stored authenticated user and hands it to
                            // the fragment together with the posts.
                            boolean allowFeed = Authentication.getAuthenticated(FeedActivity.this).AllowFeed;

                            fragment = Perfil_tab_feed
                                    .newInstance(publicacaoList, allowFeed, true);
                            // Replaces any earlier posts fragment in rv_feed, and the field now
                            // refers to the new instance.
                            replaceFragment(fragment);
                        }

                        FETCHING_POSTS = false;

                        checkLoading();
                    }

                    @Override
                    public void onFailure(Call<List<Publicacao>> call, Throwable e) {
                        Toast.makeText(FeedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        FETCHING_POSTS = false;

                        checkLoading();
                    }
                });
    }

    private void fetchFeedCategories() {
        FETCHING_FEED_CATEGORIES = true;

        checkLoading();

        ServiceGenerator.retrofit(FeedCategory.class)
                .create(Feed_Category_API.class)
                .fetchFeedCategories(ServiceGenerator.getHeaders(this))
                .enqueue(new Callback<List<FeedCategory>>() {
                    @Override
                    public void onResponse(Call<List<FeedCategory>> call, Response<List<FeedCategory>> response) {
                        // A missing or empty list leaves the strip hidden and the margins
                        // unchanged, and only the flag is cleared.
                        if (response.body() == null || response.body().size() == 0) {
                            FETCHING_FEED_CATEGORIES = false;

                            checkLoading();

                            return;
                        }

                        mList = response.body();
                        createRecyclerView();

                        FETCHING_FEED_CATEGORIES = false;

                        checkLoading();
                    }

                    @Override
                    public void onFailure(Call<List<FeedCategory>> call, Throwable t) {
                        FETCHING_FEED_CATEGORIES = false;

                        checkLoading();
                    }
                });
    }


    /**
     * Makes the category strip visible and gives both rv_feed and frame_card a top margin of 32
     * with the other margins at 0. setMargins takes raw pixels, so the visible gap depends on
     * screen density.
     */
    private void enableFeedCategories() {
        findViewById(R.id.rv_feed_categories).setVisibility(View.VISIBLE);

        {
            FrameLayout frameLayout = findViewById(R.id.rv_feed);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
            marginLayoutParams.setMargins(0, 32, 0, 0);
            frameLayout.setLayoutParams(marginLayoutParams);
        }

        FrameLayout frameLayout = findViewById(R.id.frame_card);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
        marginLayoutParams.setMargins(0, 32, 0, 0);
        frameLayout.setLayoutParams(marginLayoutParams);
    }

    /**
     * Runs on each non-empty category response, so a refetch builds a new adapter over the new
     * mList instead of updating the old one.
     */
    private void createRecyclerView() {
        enableFeedCategories();

        RecyclerView mRecycler = findViewById(R.id.rv_feed_categories);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                                                                          RecyclerView.HORIZONTAL,
                                                                          false);

        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(linearLayoutManager);
        mAdapter = new FeedCategoriesAdapter(this, mList);
        mAdapter.setmAdapterOnClickListener(this);
        mRecycler.setAdapter(mAdapter);
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rv_feed, fragment);
        // commitAllowingStateLoss lets the replacement go through even when a response arrives
        // after the activity has saved its state, at the cost of that change possibly being lost
        // on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 999 is handled, and resultCode is not checked. data must carry extras
        // with an int id and a boolean like. The id is only logged, and atualizaLista receives
        // just the like value.
        if (requestCode == 999) {
            Bundle extras = data.getExtras();
            int id = extras.getInt("id");
            boolean like = extras.getBoolean("like");
            fragment.atualizaLista(like);
            Log.d("passgem", "id = " + id + " like = " + like);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onSubscribeBtClick() {

    }

    @Override
    public void onAdapterOnClickListener(View v, int pos, int id) {
        FeedCategory feedCategory;

        // getItem may return null for a position, and then the tap is ignored. The category is
        // passed whole as the feedCategory extra for FeedCategoryActivity to read.
        if ((feedCategory = mAdapter.getItem(pos)) != null) {
            Intent selectedFeedCategoryIntent = new Intent(this, FeedCategoryActivity.class);
            selectedFeedCategoryIntent.putExtra("feedCategory", feedCategory);
            startActivity(selectedFeedCategoryIntent);
        }
    }
}
