/*
 * Fetches the posts FeedFragment shows from the API, page by page, and acts as its own
 * FeedInterface. A pull or RefreshTimeline resets to page 1 and replaces the list. Reaching the
 * bottom asks for the next page and appends it, or stops paging when that page comes back empty. A
 * nonzero categoria switches to that category's endpoint. Both loading indicators are turned off
 * after every answer or failure.
 */
package br.com.beltebex.project.TabFragment;

import android.widget.Toast;

import java.util.List;

import br.com.beltebex.project.API.Publicacao_API;
import br.com.beltebex.project.Classes.Publicacao;
import br.com.beltebex.project.Fragments.FeedFragment;
import br.com.beltebex.project.Interface.FeedInterface;
import br.com.beltebex.project.Utils.ServiceGenerator;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The event's timeline, or one category's: it loads its own pages from the server.
 */
public class Perfil_tab_feed extends FeedFragment implements FeedInterface {
    /**
     * The last page asked for; it is raised before the request is sent, not after it succeeds.
     */
    private int page = 1;
    /** The category shown; 0 for the whole timeline. */
    public int categoria = 0;

    public static Perfil_tab_feed newInstance(List<Publicacao> list, boolean allowFeed, boolean paginate) {
        Perfil_tab_feed fragment = init(new Perfil_tab_feed(), list, allowFeed, paginate);
        // Registers the fragment as its own listener so that the list's bottom and pull events
        // come back here.
        fragment.setFeedInterface(fragment);
        return fragment;
    }

    /** Loads page 1 again in place of the list. */
    public void RefreshTimeline() {
        page = 1;
        isRefreshing(true);
        fetchPosts();
    }

    @Override
    public void onBottomReached() {
        page = page + 1;
        isPaging(true);
        fetchPosts();
    }

    @Override
    public void onSwipeRefresh() {
        RefreshTimeline();
    }

    private void fetchPosts() {
        // Captured so that the answer is judged by the page it asked for; a refresh that resets
        // page during the request doesn't change how this answer is handled.
        final int requested = page;
        Publicacao_API api = ServiceGenerator.retrofit(Publicacao.class).create(Publicacao_API.class);
        Call<List<Publicacao>> call = categoria == 0
                ? api.GetPosts(ServiceGenerator.getHeaders(getContext()), requested)
                : api.GetCategoryPosts(ServiceGenerator.getHeaders(getContext()), requested, categoria);
        call.enqueue(new Callback<List<Publicacao>>() {
            @Override
            public void onResponse(Call<List<Publicacao>> call, Response<List<Publicacao>> response) {
                List<Publicacao> list = response.body();
                if (response.isSuccessful() && list != null) {
                    // Page 1 replaces the list, a later empty page ends paging, and any other page
                    // is appended.
                    if (requested == 1) {
                        successfulRefresh(list);
                    } else if (list.isEmpty()) {
                        stopPaginate();
                    } else {
                        successfulPagination(list);
                    }
                }
                // Runs whatever the outcome, so an error status only clears the indicators and
                // leaves the list as it was.
                isRefreshing(false);
                isPaging(false);
            }

            @Override
            public void onFailure(Call<List<Publicacao>> call, Throwable t) {
                isRefreshing(false);
                isPaging(false);
                // getContext is null once the fragment is detached, so the toast is only shown
                // while it is attached.
                if (getContext() != null) {
                    Toast.makeText(getContext(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
