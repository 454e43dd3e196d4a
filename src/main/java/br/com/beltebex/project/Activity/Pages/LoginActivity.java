/*
 * Lets the user sign in to the event's backend, with email and password or through the Facebook
 * SDK, then stores the session and routes to profile completion or the feed. onCreate builds the
 * Retrofit client, asks the server whether registration is open and wires the buttons. The
 * server's reply is what reveals the login form, which starts hidden. Both sign-in paths end the
 * same way: UsuarioUtils stores the Authentication, then either CompletarPerfil runs, or
 * BuscarUsuarioAutenticado runs and is followed by IniciaAplicativo. The authentication field and
 * the progress bar are shared across these asynchronous callbacks.
 */
package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import br.com.beltebex.project.API.Evento_API;
import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.APIError;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.allow_register;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import br.com.beltebex.project.Utils.UsuarioUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity  extends AppCompatActivity implements FacebookCallback<LoginResult> {

    /**
     * Receives the Facebook login results that onActivityResult forwards and passes them on to
     * this class's onSuccess, onCancel or onError.
     */
    private CallbackManager callbackManager;
    private Button bt_login;
    private EditText et_email;
    private EditText et_password;
    private LoginButton fb_button;
    private TextView bt_cadastro;
    private TextView bt_esqueci_senha;
    private Usuario_API mApi;
    /**
     * Holds the last Authentication returned by either sign-in call. Each response overwrites it,
     * and the same callback reads it to choose the next screen.
     */
    private Authentication authentication;
    private LinearLayout ll_login;
    /**
     * Kept so the anonymous listeners can pass the activity as a Context.
     */
    private LoginActivity mActivity;
    /**
     * Built in onCreate and reused by checkAllowRegister and the email path; the Facebook path
     * builds its own client instead.
     */
    private Retrofit mRetrofit;
    /**
     * Must be ticked before email/password sign-in proceeds.
     */
    private CheckBox checkBox_yazo;
    private CheckBox checkBox_client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //region Facebook
        callbackManager = CallbackManager.Factory.create();
        //endregion

        mActivity = this;

        //region Animação de Transição de Tela
        ViewCompat.setTransitionName(findViewById(R.id.logo),"Logo");
        ViewCompat.setTransitionName(findViewById(R.id.activity_login),"Background");
        //endregion

        //region Construtor Retrofit
        mRetrofit = ServiceGenerator.retrofit(Usuario.class);
        mApi = mRetrofit.create(Usuario_API.class);
        //endregion

        checkAllowRegister();

        // Must run before the fb_button, bt_esqueci_senha and bt_login lines below, which would
        // otherwise read null fields.
        constructor();

        //region Facebook
        fb_button.setPermissions("email","public_profile");
        // Registers this activity as the callback; the permissions above must be set before any
        // login flow starts.
        fb_button.registerCallback(callbackManager,this);

        fb_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown only when no Facebook token exists, that is, when a new
                // login flow is about to start. The Facebook callbacks below hide it again.
                if(AccessToken.getCurrentAccessToken() == null){
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
            }
        });
        //endregion

        //region Botão Cadastrar-se
        findViewById(R.id.bt_cadastro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //region Animação de Transição Tela
                Pair<View, String> logo = Pair.create(findViewById(R.id.logo), "Logo");
                Pair<View, String> background = Pair.create(findViewById(R.id.activity_login), "Background");
                Pair<View, String> email = Pair.create(findViewById(R.id.et_email), "Email");
                Pair<View, String> senha = Pair.create(findViewById(R.id.et_senha), "Senha");
                Pair<View, String> bt_login = Pair.create(findViewById(R.id.bt_logar), "Logar");
                Pair<View, String> bt_cadastrar = Pair.create(findViewById(R.id.bt_cadastro), "Cadastrar");

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity,
                        logo, background, email, senha, bt_login, bt_cadastrar);

                final Intent intent = new Intent(mActivity, RegisterActivity.class);
                ActivityCompat.startActivity(mActivity, intent, options.toBundle());
                //endregion
            }
        });
        //endregion

        //region Botão Esqueci minha senha
        bt_esqueci_senha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(mActivity, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });
        //endregion

        findViewById(R.id.bt_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebActivity.startActivity(LoginActivity.this, "https://app.example/politica-de-privacidade/", "Termos de Uso e Política de Privacidade");
            }
        });

        findViewById(R.id.bt_terms_client).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebActivity.startActivity(LoginActivity.this, "", "Termos de Uso e Política de Privacidade");
            }
        });

        //region Botão realizar Login
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email/password sign-in is blocked until checkBox_yazo is ticked; otherwise a
                // dialog explains why.
                if(checkBox_yazo.isChecked()){
                    AutenticarUsuario();
                }
                else{
                    showCheckboxMessage();
                }
            }
        });
        //endregion

    }

    /**
     * The dialog has a single OK button, which only dismisses it.
     */
    public void showCheckboxMessage(){
        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                .setMessage(getResources().getString(R.string.checkbox_message_login))
                .setPositiveButton("OK", null)
                .create();

        alertDialog.show();
    }

    //region Funções de Autenticação
    private void constructor(){
        bt_login = findViewById(R.id.bt_logar);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_senha);
        fb_button = findViewById(R.id.bt_facebook_login);
        bt_cadastro = findViewById(R.id.bt_cadastro);
        ll_login = findViewById(R.id.ll_login);
        bt_esqueci_senha = findViewById(R.id.bt_esqueci_senha);

        bt_cadastro.setVisibility(View.INVISIBLE);
        fb_button.setVisibility(View.GONE);
        ll_login.animate().alpha(0);

        checkBox_yazo = findViewById(R.id.checkbox_yazo);
        checkBox_client = findViewById(R.id.checkbox_client);

        LinearLayout ll_fieldset_checkbox_client = findViewById(R.id.fieldset_checkbox_client);
        ll_fieldset_checkbox_client.setVisibility(View.GONE);
    }

    /**
     * Asks the server whether this event accepts registration. A successful reply fades the login
     * form from alpha 0 to 1 over 1500 ms in both cases. Only the register link depends on the
     * answer: it is visible when allow_to_register is true and invisible when it is false. A
     * non-successful response or a null body changes nothing, and a failed call only shows a
     * toast.
     */
    private void checkAllowRegister(){
        Evento_API api = mRetrofit.create(Evento_API.class);

        api.getAllowToRegister(ServiceGenerator.EVENTO).enqueue(new Callback<allow_register>() {
            @Override
            public void onResponse(Call<allow_register> call, Response<allow_register> response) {
                if(response.isSuccessful()){
                    if(response.body() != null){
                        if(!response.body().allow_to_register){
                            ll_login.setVisibility(View.VISIBLE);
                            bt_cadastro.setVisibility(View.INVISIBLE);
                            fb_button.setVisibility(View.GONE);
                            ll_login.animate().alpha(1).setDuration(1500);
                        }
                        else{
                            ll_login.setVisibility(View.VISIBLE);
                            bt_cadastro.setVisibility(View.VISIBLE);
                            ll_login.animate().alpha(1).setDuration(1500);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<allow_register> call, Throwable t) {
                Toast.makeText(getApplicationContext(),"Conecte-se a internet", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the credentials and, on success, stores the session before choosing the next screen.
     * The email is scoped to the event by prefixing ServiceGenerator.EVENTO and '#': for an event
     * value E and an email m, the server receives E#m.
     */
    private void AutenticarUsuario(){
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        Usuario forRequestUsuario = new Usuario(ServiceGenerator.EVENTO + "#" + et_email.getText().toString(), et_password.getText().toString());

        mApi.Signin(forRequestUsuario).enqueue(new Callback<Authentication>() {
            @Override
            public void onResponse(Call<Authentication> call, Response<Authentication> response) {
                // Read before the success check. On an error response Retrofit leaves the body
                // null, so the else branch parses the error body through ErrorUtils instead.
                authentication = response.body();

                if(response.isSuccessful()){

                    //region Preenche as informações de Sessão
                    UsuarioUtils.setUsuarioAutenticado(getApplicationContext(), authentication);
                    //endregion

                    //region Redireciona para proxima Activity
                    if(authentication.CadastroCompleto){
                        // A complete profile still needs the full user record before the app
                        // opens; an incomplete one goes straight to CompletarPerfil.
                        BuscarUsuarioAutenticado();
                    }
                    else{
                        CompletarPerfil();
                    }
                    //endregion
                }
                else{
                    // Hides the spinner shown at the start so the user can retry.
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(getApplicationContext(), error.getError(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Authentication> call, Throwable t) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Loads the signed-in user with the session headers and stores it through
     * Authentication.setAuthenticated before IniciaAplicativo runs. It is called only after
     * UsuarioUtils.setUsuarioAutenticado has stored the new authentication. On success the spinner
     * stays visible, because the activity then finishes.
     */
    private void BuscarUsuarioAutenticado(){
        mApi.GetUserAuthenticated(ServiceGenerator.getHeaders(getBaseContext())).enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                if(response.isSuccessful()){
                    Usuario usuario = response.body();

                    Authentication.setAuthenticated(getBaseContext(), usuario);

                    IniciaAplicativo();
                }
                else{
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(getApplicationContext(), error.getError(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void CompletarPerfil(){
        final Intent intent = new Intent(this, CompletarPerfilActivity.class);
        // Tags the request with type "complete". finish() then drops the login screen, so Back
        // from the profile screen does not return here.
        intent.putExtra("type","complete");
        startActivity(intent);
        finish();
    }

    private void IniciaAplicativo(){
        final Intent intent = new Intent(this, FeedActivity.class);
        // CLEAR_TOP with NEW_TASK clears older activities in the task. The feed stays in history,
        // so Back from a screen opened there returns to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    //endregion

    //region Métodos Facebook
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forwarding is what delivers the Facebook login outcome to onSuccess, onCancel or
        // onError.
        callbackManager.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(final LoginResult loginResult) {
        // Exchanges the Facebook access token, together with ServiceGenerator.EVENTO, for a
        // backend Authentication, then routes the same way as the email path. It uses a fresh
        // client from ServiceGenerator.retrofit() rather than mRetrofit.
        final Retrofit retrofit = ServiceGenerator.retrofit();

        final Usuario_API usuario_api = retrofit.create(Usuario_API.class);

        usuario_api.FacebookAuthentication(loginResult.getAccessToken().getToken(), ServiceGenerator.EVENTO).enqueue(new Callback<Authentication>() {
            @Override
            public void onResponse(Call<Authentication> call, Response<Authentication> response) {
                if(response.isSuccessful()){
                    authentication = response.body();

                    UsuarioUtils.setUsuarioAutenticado(getApplicationContext(), authentication);

                    if(authentication.CadastroCompleto){
                        BuscarUsuarioAutenticado();
                    }
                    else {
                        CompletarPerfil();
                    }
                }
                // Runs for every response. The spinner is hidden even on success while the next
                // request or screen loads, and a non-successful response shows no message.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<Authentication> call, Throwable t) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onCancel() {
        // Cancelling the Facebook dialog also shows the connection message.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(FacebookException error) {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // The error is logged under the "Facebook error" tag as well as shown to the user.
        Log.d("Facebook error", error.getMessage());
        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }
    //endregion

}
