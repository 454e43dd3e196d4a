/*
 * Shows another user's profile, with an about tab and a paged feed of that user's posts. The user
 * arrives either serialized in the launching Intent or as an id that is fetched from the server.
 * Once mUsuario is set, printUserInfo binds the header, friendship button, about tab and overflow
 * menu, and fetchUserPosts loads posts into a FeedFragment. The feed fragment calls back through
 * FeedInterface for swipe refresh and bottom reached, which reset or advance the shared page
 * counter before fetching. fragment_feed exists only after the first page has loaded, so refresh,
 * paging and onActivityResult depend on that having happened.
 */
package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.beltebex.project.API.Publicacao_API;
import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Classes.Publicacao;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.Fragments.FeedFragment;
import br.com.beltebex.project.Interface.FeedInterface;
import br.com.beltebex.project.POJO.APIError;
import br.com.beltebex.project.POJO.Denuncia;
import br.com.beltebex.project.R;
import br.com.beltebex.project.TabFragment.Perfil_tab_informacoes;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ImageUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks on the overflow popup menu, and acts as the FeedInterface that the feed
 * fragment uses to ask for a refresh or the next page.
 */
public class UserProfileActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener,FeedInterface {

    private FrameLayout bt_adicionar, bt_chat;
    private TextView bt_feed,bt_about;
    private Usuario mUsuario;
    private ImageView btVertMenu;
    /**
     * Intent extra keys: usuarioS carries a serialized Usuario and usuarioId a positive int id.
     * onCreate checks usuarioS first.
     */
    public static final String usuarioS = "usuario";
    public static final String usuarioId = "usuarioId";
    /**
     * Null until the first page of posts arrives successfully. handleLoading for REFRESHING or
     * PAGING and onActivityResult call into it.
     */
    private FeedFragment fragment_feed;

    FrameLayout feedFrame;
    FrameLayout aboutFrame;

    /**
     * Values compared against CURRENT_TAB in handleFragments; the screen starts on ABOUT_TAB.
     */
    final int ABOUT_TAB = 0;
    final int FEED_TAB = 1;

    /**
     * Load types passed to fetchUserPosts and handleLoading; the type picks which loading
     * indicator is used and whether a page-1 result creates or refreshes the feed.
     */
    final int FIRST_LOAD = 0;
    final int PAGING = 1;
    final int REFRESHING = 2;

    /**
     * Set only when the activity is launched with an id rather than a serialized user.
     */
    private int mUsuarioId;

    private int CURRENT_TAB = ABOUT_TAB;

    /**
     * 1-based number of the posts page to request. refreshList resets it to 1, nextPage increments
     * it before fetching, and a failed paging request decrements it again.
     */
    private int page =1;
    private Boolean stopPagination =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.title_pessoa);

        // The progress bar stays visible until user data is available; each branch that ends the
        // wait hides it.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        // A serialized user takes priority and needs no network call, so posts and profile are
        // loaded straight away.
        if (this.getIntent().getSerializableExtra(usuarioS) != null) {
            mUsuario = (Usuario) getIntent().getSerializableExtra(usuarioS);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            fetchUserPosts(FIRST_LOAD);
            printUserInfo();
        } else if (getIntent().getIntExtra(usuarioId, 0) > 0) {
            mUsuarioId = getIntent().getIntExtra(usuarioId, 0);
            // Retrofit enqueue runs asynchronously and delivers the callbacks on the main thread,
            // so views can be touched inside them.
            ServiceGenerator.retrofit(Usuario.class)
                    .create(Usuario_API.class).
                    GetUserById(
                            ServiceGenerator.getHeaders(this),
                            mUsuarioId
                    ).enqueue(new Callback<Usuario>() {
                @Override
                public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                    // mUsuario is set even when the response failed, but the profile is only drawn
                    // on success. On failure the server's message is shown.
                    mUsuario = response.body();
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    if(response.isSuccessful()){
                        fetchUserPosts(FIRST_LOAD);
                        printUserInfo();
                    } else {
                        Toast.makeText(UserProfileActivity.this, ErrorUtils.parseError(response).getError(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Usuario> call, Throwable t) {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    Toast.makeText(UserProfileActivity.this, "Erro na requisição!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // With neither extra, the activity closes without showing anything.
            finish();
        }
    }

    /**
     * Switching tabs only swaps visibility; both fragments stay attached, so nothing is reloaded.
     * aboutFrame and feedFrame are assigned in printUserInfo, and the tab buttons that call this
     * are wired there too.
     */
    void handleFragments(){
        if(CURRENT_TAB == ABOUT_TAB){
            aboutFrame.setVisibility(View.VISIBLE);
            feedFrame.setVisibility(View.GONE);
        }else{
            feedFrame.setVisibility(View.VISIBLE);
            aboutFrame.setVisibility(View.GONE);
        }
    }

    void fillAboutFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.about_frame, fragment);
        fragmentTransaction.commit();
    }

    void fillFeedFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.feed_frame, fragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        // That can happen when this runs from a network callback after the activity has stopped,
        // at the cost of the transaction not being restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Requires a non-null mUsuario. It looks up every view the other methods use and registers all
     * click listeners.
     */
    private void printUserInfo() {
        setTitle(mUsuario.Nome);

        final RoundedImageView iv_perfil = findViewById(R.id.iv_perfil);
        TextView nome = findViewById(R.id.tv_title);
        TextView empresa = findViewById(R.id.tv_sub_title);

        aboutFrame = findViewById(R.id.about_frame);
        feedFrame = findViewById(R.id.feed_frame);

        btVertMenu = findViewById(R.id.bt_vertical_menu);
        bt_adicionar = findViewById(R.id.bt_addAmigo);

        bt_chat = findViewById(R.id.bt_chat);
        bt_feed = findViewById(R.id.bt_feed);
        bt_about = findViewById(R.id.bt_about);

        // White marks the active tab and whiteHint the inactive one. The about tab starts active,
        // matching the initial CURRENT_TAB.
        bt_about.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        bt_feed.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteHint));

        fillAboutFragment(Perfil_tab_informacoes.newInstance(mUsuario));


        // Friends get no add button. A pending request shows the pending icon with no click
        // listener. Otherwise a click switches the icon and sends the request.
        if (mUsuario.Amigos) {
            bt_adicionar.setVisibility(View.GONE);
        } else if (mUsuario.Solicitado) {
            setIconSolicitacao();
        } else {
            bt_adicionar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon changes before the request is sent, without waiting for its result.
                    setIconSolicitacao();
                    mUsuario.SolicitarAmizade(UserProfileActivity.this);
                }
            });
        }

        nome.setText(mUsuario.Nome);
        // A null or empty company hides the subtitle line instead of showing it blank.
        if (mUsuario.Empresa != null && !mUsuario.Empresa.isEmpty()) {
            empresa.setText(mUsuario.Empresa);
        } else {
            empresa.setVisibility(View.GONE);
        }

        ImageUtils.LoadImageByUrl(this, mUsuario.Avatar, iv_perfil);

        bt_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IniciaChat();
            }
        });

        iv_perfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the tapped avatar view and the avatar URL to ImagePostActivity.launch.
                ImagePostActivity.launch(UserProfileActivity.this, iv_perfil, mUsuario.Avatar);
            }
        });

        bt_feed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_about.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteHint));
                bt_feed.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                CURRENT_TAB = FEED_TAB;
                handleFragments();
            }
        });

        bt_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_about.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                bt_feed.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteHint));
                CURRENT_TAB = ABOUT_TAB;
                handleFragments();
            }
        });

        btVertMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
    }

    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_popup);

        // The save-contact item is removed unless the two users are friends, so contact details
        // are only offered to friends.
        if (!mUsuario.Amigos) {
            popup.getMenu().removeItem(R.id.item1);
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // item2 and item3 both send a report. Every case returns false.
        switch (item.getItemId()) {
            case R.id.item1:
                saveContact();
                return false;
            case R.id.item2:
                reportUser();
                return false;
            case R.id.item3:
                reportUser();
                return false;
            default:
                return false;
        }
    }

    /**
     * Opens the system's insert-contact screen prefilled with the user's name, company, email and
     * phone, both marked as work. The user confirms there; this activity saves nothing itself.
     */
    private void saveContact() {
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        contactIntent
                .putExtra(ContactsContract.Intents.Insert.EMAIL, mUsuario.Email)
                .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.PHONE, mUsuario.Telefone)
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.NAME, mUsuario.Nome)
                .putExtra(ContactsContract.Intents.Insert.COMPANY, mUsuario.Empresa);
        startActivity(contactIntent);
    }

    private void reportUser() {
        ServiceGenerator.retrofit(Denuncia.class).create(Usuario_API.class)
                .reportUser(
                        ServiceGenerator.getHeaders(this),
                        Denuncia.UserReport(mUsuario.Id)
                ).enqueue(new Callback<Denuncia>() {
            @Override
            public void onResponse(Call<Denuncia> call, Response<Denuncia> response) {
                // A non-null body counts as success. Any response without a body, including an
                // unsuccessful one, goes to ErrorUtils for the server's message.
                if (response.body() != null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_report_message), Toast.LENGTH_SHORT).show();
                } else {
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(getApplicationContext(), error.getError(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Denuncia> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Erro na requisição!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void IniciaChat() {
        Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);
        // ChatActivity receives the id as a String under the key "UsuarioId".
        intent.putExtra("UsuarioId", String.valueOf(mUsuario.Id));
        startActivity(intent);
    }

    /**
     * keep true shows the indicator and false hides it. FIRST_LOAD uses the activity's progress
     * bar because the feed fragment does not exist yet. Refresh and paging use the fragment's own
     * indicators.
     */
    void handleLoading(int loadtype, Boolean keep){
        switch (loadtype){
            case FIRST_LOAD:
                if(keep)
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                else
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                break;
            case REFRESHING:
                fragment_feed.isRefreshing(keep);
                break;
            case PAGING:
                fragment_feed.isPaging(keep);
                break;
        }
    }

    /**
     * Requests the current value of page. Page 1 either creates the feed fragment (first load) or
     * replaces its list (refresh). Later pages append, and an empty later page stops further
     * paging. A failed or empty-bodied response leaves the feed unchanged and turns the loading
     * indicator off; a failed page is asked for again on the next bottom event.
     */
    void fetchUserPosts(final int LoadType) {

        // The indicator is turned on before the request. Each onResponse and onFailure path turns
        // it off.
        handleLoading(LoadType,true);


        ServiceGenerator.retrofit(Publicacao.class)
                .create(Publicacao_API.class)
                .GetUserPosts(
                        ServiceGenerator.getHeaders(this),
                        page,
                        mUsuario.Id)
                .enqueue(new Callback<List<Publicacao>>() {
                    @Override
                    public void onResponse(Call<List<Publicacao>> call, Response<List<Publicacao>> response) {

                        List<Publicacao> publicacoes = response.body();

                        if(response.isSuccessful()&&publicacoes != null){
                            // On page 1, REFRESHING replaces the existing fragment's list and
                            // FIRST_LOAD builds the fragment. PAGING never reaches page 1, since
                            // nextPage increments from at least 1.
                            if( page ==1){
                                if(LoadType == REFRESHING)
                                    fragment_feed.successfulRefresh(publicacoes);
                                else{
                                    fragment_feed = FeedFragment.newInstance(publicacoes,false,true);
                                    // Registering this activity routes the fragment's swipe and
                                    // bottom-reached events back to refreshList and nextPage.
                                    fragment_feed.setFeedInterface(UserProfileActivity.this);
                                    fillFeedFragment(fragment_feed);
                                }
                            }
                            else{
                                // For example, if page 3 comes back empty, stopPaginate tells the
                                // fragment there are no more pages, and page stays at 3.
                                if(publicacoes.size() == 0 ) {
                                    fragment_feed.stopPaginate();
                                }
                                else {
                                    fragment_feed.successfulPagination(response.body());
                                }
                            }

                        } else if (LoadType == PAGING) {
                            // Undoes nextPage's increment. For example, if page 2 fails, page
                            // returns to 1 and the next bottom event asks for page 2 again.
                            page--;
                        }
                        handleLoading(LoadType,false);
                    }

                    @Override
                    public void onFailure(Call<List<Publicacao>> call, Throwable t) {
                        // The failed page is asked for again on the next bottom event.
                        if (LoadType == PAGING) page--;
                        handleLoading(LoadType,false);
                        Toast.makeText(UserProfileActivity.this, t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected int getLayoutResource() {
        // The layout resource this activity supplies to BaseActivity.
        return R.layout.activity_user_profile;
    }

    /**
     * Replaces the add-friend icon to show that a request has been sent.
     */
    private void setIconSolicitacao() {
        ImageView icon = findViewById(R.id.ic_solicitacao);
        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_query_builder_black_36dp));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request code 999 with extras is handled. The "like" flag is passed to the feed
        // fragment, while "id" is only written to the log.
        if(requestCode==999 && data != null && data.getExtras() != null){
            Bundle extras = data.getExtras();
            int id = extras.getInt("id");
            boolean like = extras.getBoolean("like");
            fragment_feed.atualizaLista(like);
            Log.d("passgem", "id = " + id + " like = " + like);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restarts from page 1 so that the REFRESHING response replaces the feed's list instead of
     * appending to it.
     */
    void refreshList(){
        page=1;
        fetchUserPosts(REFRESHING);
    }

    void nextPage(){
        // Incremented before the request so fetchUserPosts asks for the new page; the failure
        // paths roll it back.
        page++;
        fetchUserPosts(PAGING);
    }

    @Override
    public void onBottomReached() {
        Log.d("loglog","haha");
        nextPage();
    }

    @Override
    public void onSwipeRefresh() {
        refreshList();
    }
}
