package br.com.beltebex.project.POJO;

import android.content.Context;

import com.google.gson.Gson;

import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.Utils.UsuarioUtils;

/**
 * The session the API hands out at sign-in. UsuarioUtils.setUsuarioAutenticado stores it and sets
 * TokenAuthenticated; the signed-in member stored by setAuthenticated takes its place once known.
 */
public class Authentication {
    public static Authentication TokenAuthenticated;

    public String Token;
    public boolean CadastroCompleto;
    public String Nome;
    public String Photo;

    /**
     * The stored member or, until one is stored, the member as the stored session knows it.
     */
    public static Usuario getAuthenticated(Context context) {
        String json = UsuarioUtils.getPreferences(context).getString(UsuarioUtils.USUARIO, null);
        if (json == null) {
            json = UsuarioUtils.getPreferences(context).getString(UsuarioUtils.AUTHENTICATION, null);
        }
        return json == null ? null : new Gson().fromJson(json, Usuario.class);
    }

    public static void setAuthenticated(Context context, Usuario usuario) {
        UsuarioUtils.getPreferences(context).edit().putString(UsuarioUtils.USUARIO, new Gson().toJson(usuario)).apply();
    }
}
