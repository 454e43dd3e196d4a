package br.com.beltebex.project.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.POJO.Authentication;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The session store: the Authentication of the sign-in and, once known, the signed-in member.
 * Both are kept in the app's preferences, so they outlive a restart.
 */
public class UsuarioUtils {
    public static final String AUTHENTICATION = "authentication";
    public static final String USUARIO = "usuario";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("sessao", Context.MODE_PRIVATE);
    }

    /**
     * Starts a session: the member stored by an earlier one is dropped.
     */
    public static void setUsuarioAutenticado(Context context, Authentication authentication) {
        Authentication.TokenAuthenticated = authentication;
        getPreferences(context).edit()
                .putString(AUTHENTICATION, new Gson().toJson(authentication))
                .remove(USUARIO)
                .apply();
    }

    public static Authentication getUsuarioAutenticado(Context context) {
        String json = getPreferences(context).getString(AUTHENTICATION, null);
        return json == null ? null : new Gson().fromJson(json, Authentication.class);
    }

    /**
     * Ends the session on the server and forgets it here.
     */
    public static void Logout(Context context) {
        ServiceGenerator.retrofit().create(Usuario_API.class).Logout(ServiceGenerator.getHeaders(context))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                    }
                });
        Authentication.TokenAuthenticated = null;
        getPreferences(context).edit().clear().apply();
    }
}
