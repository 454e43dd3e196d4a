/*
 * Shows the signed-in user's profile with an About tab and a Feed tab. It loads the user's posts
 * page by page into a FeedFragment, lets the user pick and upload a new avatar, and can delete the
 * account after a confirmation. The `page` counter is shared by fetchUserPosts, refreshList and
 * nextPage. `fragment_feed` exists only after the first page loads successfully, and the paging
 * and refreshing paths depend on it. Switching tabs only changes which of two frames is visible.
 * FeedFragment calls back through FeedInterface to ask for the next page or a refresh.
 */
package br.com.beltebex.project.Activity.Pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.R;
import br.com.beltebex.project.TabFragment.Perfil_tab_informacoes;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ImageUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered with the feed fragment as its FeedInterface, so scroll and swipe events in the feed
 * come back here as page requests.
 */
public class MeuPerfilActivity extends AppBaseActivity implements FeedInterface
{
    private ImageView iv_perfil;
    private TextView tx_nome;
    private TextView tx_cargo;
    private LinearLayout bt_edit_picture;
    private TextView bt_feed, bt_about;
    FrameLayout feedFrame, aboutFrame;
    private FrameLayout bt_editar_perfil;
    private Usuario mUsuario;
    private Uri mImageUri;
    /**
     * Tab ids held in CURRENT_TAB; handleFragments compares only against ABOUT_TAB, so any other
     * value shows the feed.
     */
    final int ABOUT_TAB = 0;
    final int FEED_TAB = 1;
    /**
     * Load modes tell handleLoading which indicator to drive: FIRST_LOAD uses the activity's
     * progress bar, while PAGING and REFRESHING use the feed fragment's own indicators.
     */
    final int FIRST_LOAD = 0;
    final int PAGING = 1;
    final int REFRESHING = 2;
    private int CURRENT_TAB = ABOUT_TAB;
    /**
     * One-based index of the page of posts to request. It is raised before a paging request,
     * lowered again when that request fails, and reset to 1 on refresh.
     */
    private int page = 1;
    private Button bt_deletar;
    /**
     * Stays null until a first, non-refresh load of page 1 succeeds; handleLoading and the paging
     * and refresh branches call methods on it.
     */
    private FeedFragment fragment_feed = null;

    //region initComponents
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_meu_perfil);


        // With no authenticated user, nothing is fetched and no view is bound.
        mUsuario = Authentication.getAuthenticated(this);
        if (mUsuario!=null)
        {
            // This only enqueues the request. Retrofit delivers the callback later on the main
            // thread, after constructor has run.
            fetchUserPosts(FIRST_LOAD);
            constructor();
        }
    }

    void constructor()
    {
        aboutFrame = findViewById(R.id.about_frame);
        feedFrame = findViewById(R.id.feed_frame);
        bt_edit_picture= findViewById(R.id.bt_editar_foto);
        bt_editar_perfil = findViewById(R.id.bt_edit_profile);
        bt_feed = findViewById(R.id.bt_feed);
        bt_about = findViewById(R.id.bt_about);
        // The About tab starts selected, with the active label white and the other in whiteHint,
        // matching CURRENT_TAB's initial ABOUT_TAB.
        bt_about.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        bt_feed.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.whiteHint));
        // The About content is built from the user already in memory; the feed frame is filled
        // only once the posts arrive.
        fillAboutFragment(Perfil_tab_informacoes.newInstance(mUsuario));


        iv_perfil = findViewById(R.id.iv_perfil);
        tx_nome = findViewById(R.id.tv_title);
        tx_cargo = findViewById(R.id.tv_sub_title);

        bt_edit_picture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setAction on the next lines replaces ACTION_VIEW, so the chooser offers apps
                // that return any image type.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // This request code is the value onActivityResult checks to take the picked image.
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        iv_perfil.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the current avatar URL in a full image view, with iv_perfil as the source
                // view.
                ImagePostActivity.launch(MeuPerfilActivity.this, iv_perfil, mUsuario.Avatar);
            }
        });

        bt_editar_perfil.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MeuPerfilActivity.this, EditarPerfilActivity.class);
                startActivity(intent);
            }
        });


        // The header shows the user's name and company, and the avatar is loaded from its URL.
        tx_nome.setText(mUsuario.Nome);
        tx_cargo.setText(mUsuario.Empresa);
        ImageUtils.LoadImageByUrl(this, mUsuario.Avatar, iv_perfil);

        iv_perfil.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImagePostActivity.launch(MeuPerfilActivity.this, iv_perfil, mUsuario.Avatar);
            }
        });


        // Switching tabs neither reloads nor replaces any fragment; both stay attached and only
        // the frame visibility changes.
        bt_feed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_about.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.whiteHint));
                bt_feed.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
                CURRENT_TAB = FEED_TAB;
                handleFragments();
            }
        });

        bt_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_about.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
                bt_feed.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.whiteHint));
                CURRENT_TAB = ABOUT_TAB;
                handleFragments();
            }
        });

        bt_deletar = findViewById(R.id.bt_deletar);
        bt_deletar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the "Sim" button goes on to deleteAccount; "Não" just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(MeuPerfilActivity.this);
                builder.setTitle("Deletar conta");
                builder.setMessage("Você tem certeza que deseja deletar sua conta?");
                builder.setPositiveButton("Sim", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        deleteAccount();
                    }
                });
                builder.setNegativeButton("Não", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }
    //endregion

    private void deleteAccount()
    {
        // The dialog cannot be cancelled, so it blocks the screen until one of the outcome paths
        // below dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Deletando conta...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The thread only builds and enqueues the call. Retrofit runs the request on its own and
        // delivers onResponse and onFailure on the main thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    final Call<Usuario> DeleteUserAccount = ServiceGenerator.retrofit(Publicacao.class)
                            .create(Usuario_API.class)
                            .DeleteUserAccount(ServiceGenerator.getHeaders(MeuPerfilActivity.this));

                    DeleteUserAccount.enqueue(new Callback<Usuario>()
                    {
                        @Override
                        public void onResponse(Call<Usuario> call, Response<Usuario> response)
                        {
                            progressDialog.dismiss();
                            // A successful response with a non-null body opens the login screen
                            // and finishes this activity. A successful but empty body only
                            // dismisses the dialog and leaves the profile open.
                            if(response.isSuccessful())
                            {
                                Usuario usuario = response.body();
                                if (usuario!=null)
                                {
                                    Intent mIntent = new Intent(MeuPerfilActivity.this, LoginActivity.class);
                                    startActivity(mIntent);
                                    finish();
                                }
                            }
                            else
                            {
                                Toast.makeText(MeuPerfilActivity.this, "Erro ao deletar conta", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(Call<Usuario> call, Throwable t)
                        {
                            progressDialog.dismiss();
                            Toast.makeText(MeuPerfilActivity.this, "Erro na requisição dos dados", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MeuPerfilActivity.this, "Erro ao deletar conta", Toast.LENGTH_SHORT).show();
                }
            }
        }).start();
    }

    //region FRAGMENT lOGIC

    //region HANDLE FRAGMENTS
    void handleFragments() {
        // Exactly one of the two frames is visible at any time.
        if (CURRENT_TAB == ABOUT_TAB) {
            aboutFrame.setVisibility(View.VISIBLE);
            feedFrame.setVisibility(View.GONE);
        } else {
            feedFrame.setVisibility(View.VISIBLE);
            aboutFrame.setVisibility(View.GONE);
        }
    }
    //endregion

    //region FILL FRAGMENT
    void fillAboutFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.about_frame, fragment);
        ft.commit();
    }

    void fillFeedFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.feed_frame, fragment);
        ft.commit();
    }
    //endregion

    //handles feed fetch progress
    void handleLoading(int load, Boolean keep) {
        // A load value outside the three modes changes no indicator.
        switch (load) {
            case FIRST_LOAD:
                if (keep)
                    ShowProgressBar();
                else
                    HiddenProgressBar();

                break;
            case PAGING:
                fragment_feed.isPaging(keep);
                break;
            case REFRESHING:
                fragment_feed.isRefreshing(keep);
                break;
        }
    }

    //feed api
    void fetchUserPosts(final int load)
    {
        // The indicator for this mode is turned on here and turned off by the callback for the
        // same mode, whatever the outcome.
        handleLoading(load, true);
        final Call<List<Publicacao>> GetUserPosts;

        GetUserPosts = ServiceGenerator.retrofit(Publicacao.class)
                .create(Publicacao_API.class)
                .GetUserPosts(ServiceGenerator.getHeaders(this), page, mUsuario.Id);

        GetUserPosts.enqueue(new Callback<List<Publicacao>>() {
            @Override
            public void onResponse(Call<List<Publicacao>> call, Response<List<Publicacao>> response) {
                List<Publicacao> list = response.body();
                if (response.isSuccessful() && list != null) {
                    // Page 1 means either a first load or a refresh. A refresh hands the list to
                    // the existing fragment. A first load creates the fragment and registers this
                    // activity for its callbacks, so later calls have a fragment to work with.
                    if (page == 1) {
                        if (load == REFRESHING)
                            fragment_feed.successfulRefresh(list);
                        else {
                            fragment_feed = FeedFragment.newInstance(list, false, true);
                            fragment_feed.setFeedInterface(MeuPerfilActivity.this);
                            fillFeedFragment(fragment_feed);
                        }
                    } else {
                        // An empty page after the first ends pagination. For example, if page 3
                        // returns an empty list, stopPaginate is called and page stays at 3.
                        if (list.size() == 0) {
                            fragment_feed.stopPaginate();
                        } else
                            fragment_feed.successfulPagination(response.body());
                    }
                } else if (load == PAGING) {
                    // For example, nextPage moved page from 2 to 3; if that response fails, page
                    // returns to 2, so the next bottom event asks for 3 again.
                    page = page - 1;
                }

                // This runs whether or not the response succeeded. An unsuccessful response only
                // clears the indicator, shows no message and leaves a failed page to be asked again.
                handleLoading(load, false);
            }

            @Override
            public void onFailure(Call<List<Publicacao>> call, Throwable t) {
                // A failed page is asked for again on the next bottom event.
                if (load == PAGING) page = page - 1;
                handleLoading(load, false);
                // The failure's localized message is shown as is.
                Toast.makeText(MeuPerfilActivity.this, t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //reset page counter and fetch the posts again as a refresh
    void refreshList() {
        // The reset must come before the fetch so that onResponse sees page 1 and takes the
        // refresh branch.
        page = 1;
        fetchUserPosts(REFRESHING);
    }

    //add +1 on page counter for pagination
    void nextPage() {
        // The counter is raised before the request; fetchUserPosts lowers it again if the page
        // fails.
        page = page + 1;
        fetchUserPosts(PAGING);
    }

    //endregion

    //region METODOS DE INTERFACE

    @Override
    public void onBottomReached() {
        // Sent by the feed fragment when its list scrolls to the end.
        nextPage();
    }

    @Override
    public void onSwipeRefresh() {
        // Sent by the feed fragment on a pull-to-refresh.
        refreshList();
    }
    //endregion

    private void saveImage()
    {
        if (mImageUri!=null)
        {
            // The avatar field is overwritten with the base64 form of the chosen image before the
            // whole user object is sent.
            mUsuario.Avatar = ImageUtils.ConvertBitmapTo64(mImageUri, this);
            // Only a token already fetched is sent; otherwise the stored one stays.
            Task<String> token = FirebaseMessaging.getInstance().getToken();
            if (token.isSuccessful()) mUsuario.FirebaseToken = token.getResult();

            // The complete user object is sent. On success, the stored authenticated user is
            // replaced with the server's returned body.
            Call<Usuario> Register = ServiceGenerator.retrofit(Usuario.class)
                    .create(Usuario_API.class)
                    .RegisterComplete(ServiceGenerator.getHeaders(this), mUsuario);
            Register.enqueue(new Callback<Usuario>()
            {
                @Override
                public void onResponse(Call<Usuario> call, Response<Usuario> response)
                {
                    if (response.isSuccessful())
                    {
                        Authentication.setAuthenticated(MeuPerfilActivity.this, response.body());
                        Toast.makeText(MeuPerfilActivity.this, "Sua foto de perfil foi atualizada!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // A non-2xx response is parsed into an APIError, and its message is shown.
                        APIError error = ErrorUtils.parseError(response);
                        Toast.makeText(getApplicationContext(), error.getError(),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Usuario> call, Throwable e) {
                    HiddenProgressBar();
                    Toast.makeText(getApplicationContext(), "Não foi possivel conectar-se ao servidor \ntente novamente..",Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker was started with this request code, so a picked image arrives here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                // The picked image is shown at once, before the upload has finished.
                iv_perfil.setImageURI(data.getData());
                mImageUri = data.getData();
                saveImage();
            }
        }
        else if (requestCode == 999){
            int id;
            Bundle bundle = data.getExtras();
            id = bundle.getInt("id");
            boolean liked = bundle.getBoolean("like");
            fragment_feed.atualizaLista(liked);
            Log.d("passgem","id = " + id + " like = " + liked);
        }

    }

}
