/*
 * Shows posts in a RecyclerView with pull-to-refresh and endless paging, and leaves the loading to
 * whoever holds the FeedInterface. The fragment owns a private copy of the posts. The paging and
 * stopPagination flags decide whether binding the last row asks for more. The owner must set
 * paging with isPaging before it fetches, and it answers through the success methods. The post
 * whose picture was opened last is remembered so that a like result can be applied to it later.
 */
package br.com.beltebex.project.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.beltebex.project.Activity.Pages.ImagePostActivity;
import br.com.beltebex.project.Activity.Pages.UserProfileActivity;
import br.com.beltebex.project.Classes.Publicacao;
import br.com.beltebex.project.Interface.FeedInterface;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ImageUtils;

/**
 * A list of posts. Showing the last post asks the FeedInterface for the next page, and a pull
 * asks it for page 1 again; the screen answers with successfulPagination, stopPaginate or
 * successfulRefresh.
 */
public class FeedFragment extends Fragment {
    /**
     * init replaces this list with a copy, so the refresh and pagination methods change the
     * fragment's own list and never the caller's.
     */
    protected List<Publicacao> mList = new ArrayList<>();
    protected boolean allowFeed;
    /**
     * When false, binding the last row never asks for another page.
     */
    protected boolean paginate;
    private FeedInterface mFeedInterface;
    private RecyclerView.Adapter<PublicacaoHolder> mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mPagingBar;
    /**
     * Set through isPaging while a page is loading; the bind check reads it so that only one page
     * request is in flight at a time.
     */
    private boolean paging = false;
    /**
     * Set when a page comes back empty and cleared by successfulRefresh, so paging resumes after a
     * pull.
     */
    private boolean stopPagination = false;
    /** The post whose picture was opened last, which atualizaLista updates. */
    private Publicacao mAberta;

    public static FeedFragment newInstance(List<Publicacao> list, boolean allowFeed, boolean paginate) {
        return init(new FeedFragment(), list, allowFeed, paginate);
    }

    /**
     * Generic so that a subclass gets its own type back, as Perfil_tab_feed.newInstance does; the
     * fields are set directly on the instance.
     */
    protected static <T extends FeedFragment> T init(T fragment, List<Publicacao> list, boolean allowFeed, boolean paginate) {
        fragment.mList = new ArrayList<>(list);
        fragment.allowFeed = allowFeed;
        fragment.paginate = paginate;
        return fragment;
    }

    public void setFeedInterface(FeedInterface feedInterface) {
        mFeedInterface = feedInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        mPagingBar = view.findViewById(R.id.pb_paging);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mFeedInterface != null) mFeedInterface.onSwipeRefresh();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_publicacoes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mAdapter = new RecyclerView.Adapter<PublicacaoHolder>() {
            @Override
            public PublicacaoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new PublicacaoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicacao, parent, false));
            }

            @Override
            public void onBindViewHolder(PublicacaoHolder holder, int position) {
                holder.bind(mList.get(position));
                // With 10 posts, binding position 9 triggers a request only if paging is on,
                // nothing is loading, the end hasn't been reached and an interface is set.
                if (position == mList.size() - 1 && paginate && !paging && !stopPagination && mFeedInterface != null) {
                    // Posted to run after the bind, because the request may lead to
                    // successfulPagination notifying the adapter, and RecyclerView rejects changes
                    // made during a layout pass.
                    holder.itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            mFeedInterface.onBottomReached();
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return mList.size();
            }
        };
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * The flag is stored even before onCreateView; the bar only shows once the view exists.
     */
    public void isPaging(boolean paging) {
        this.paging = paging;
        if (mPagingBar != null) mPagingBar.setVisibility(paging ? View.VISIBLE : View.GONE);
    }

    public void isRefreshing(boolean refreshing) {
        if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Replaces every post and redraws the whole list; clearing stopPagination lets the bottom
     * trigger fire again.
     */
    public void successfulRefresh(List<Publicacao> list) {
        mList.clear();
        mList.addAll(list);
        stopPagination = false;
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    public void successfulPagination(List<Publicacao> list) {
        // The start is taken before adding: 10 posts plus a page of 5 notify an insertion of 5 at
        // position 10.
        int start = mList.size();
        mList.addAll(list);
        if (mAdapter != null) mAdapter.notifyItemRangeInserted(start, list.size());
    }

    public void stopPaginate() {
        // Leaves the list and the bar as they are; it only blocks further bottom triggers until
        // the next refresh.
        stopPagination = true;
    }

    /**
     * Applies the like returned by the picture screen to the post that was opened.
     */
    public void atualizaLista(boolean like) {
        // Returns when no picture was opened or the state is unchanged, so the count only moves on
        // a real toggle: 4 likes, not liked, like true gives 5.
        if (mAberta == null || mAberta.Curtido == like) return;
        mAberta.Curtido = like;
        mAberta.Curtidas += like ? 1 : -1;
        mAdapter.notifyItemChanged(mList.indexOf(mAberta));
    }

    /**
     * Not static, so a bind can use the fragment's context, activity, startActivity and mAberta.
     */
    class PublicacaoHolder extends RecyclerView.ViewHolder {
        final ImageView iv_autor, iv_imagem;
        final TextView tv_autor, tv_texto, tv_curtidas;

        PublicacaoHolder(View itemView) {
            super(itemView);
            iv_autor = itemView.findViewById(R.id.iv_autor);
            iv_imagem = itemView.findViewById(R.id.iv_imagem);
            tv_autor = itemView.findViewById(R.id.tv_autor);
            tv_texto = itemView.findViewById(R.id.tv_texto);
            tv_curtidas = itemView.findViewById(R.id.tv_curtidas);
        }

        void bind(final Publicacao publicacao) {
            tv_texto.setText(publicacao.Texto);
            // For example, 12 likes shows "12 curtidas · Você curtiu" when liked, and plain "12
            // curtidas" otherwise.
            tv_curtidas.setText(publicacao.Curtidas + " curtidas" + (publicacao.Curtido ? " · Você curtiu" : ""));
            // A reused row shows only this post: the placeholder without an avatar, nothing without a picture.
            tv_autor.setText(publicacao.Usuario != null ? publicacao.Usuario.Nome : null);
            iv_autor.setImageResource(R.drawable.mask_edit_image);
            ImageUtils.LoadImageByUrl(getContext(), publicacao.Usuario != null ? publicacao.Usuario.Avatar : null, iv_autor);
            iv_imagem.setImageDrawable(null);
            ImageUtils.LoadImageByUrl(getContext(), publicacao.Imagem, iv_imagem);

            // Listeners are set again on every bind so that a reused row captures the post it now
            // shows.
            itemView.findViewById(R.id.ll_autor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    // Sends the whole author when the post carries one; otherwise it sends only
                    // UsuarioId for the profile screen to look up.
                    if (publicacao.Usuario != null) {
                        intent.putExtra(UserProfileActivity.usuarioS, publicacao.Usuario);
                    } else {
                        intent.putExtra(UserProfileActivity.usuarioId, publicacao.UsuarioId);
                    }
                    startActivity(intent);
                }
            });
            iv_imagem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before launching so that atualizaLista knows which post the returned
                    // like belongs to.
                    mAberta = publicacao;
                    ImagePostActivity.launch(getActivity(), publicacao);
                }
            });
        }
    }
}
