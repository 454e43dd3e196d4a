/*
 * Models a member with public fields that JSON maps onto by name, and can send that member a
 * friend request. SolicitarAmizade posts this member's Id with the stored session headers. On a
 * successful answer it copies Amigos and Solicitado from the returned member into this object and
 * shows a toast. Otherwise it toasts the server's error or a connection message. Being
 * Serializable lets the object travel in Intents and Bundles, as the feed and profile screens pass
 * it.
 */
package br.com.beltebex.project.Classes;

import android.app.Activity;
import android.widget.Toast;

import java.io.Serializable;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A member of the event, as the API sends and receives it.
 */
public class Usuario implements Serializable {
    public int Id;
    public String Email, Senha, Nome, Cpf, Empresa, Cargo, Telefone, Cidade, UF, Site, Descricao;
    public String Avatar, AvatarThumb, Aniversario, Genero;
    public String Attribute_1, Attribute_2, Attribute_3;
    public String FirebaseToken, Hash_token;
    /**
     * SolicitarAmizade overwrites Amigos and Solicitado with the server's answer, so this object
     * reflects the request once it completes.
     */
    public boolean AllowFeed, Amigos, Solicitado;

    /**
     * @param Email the login, in the form "evento#e-mail"
     */
    public Usuario(String Email, String Senha) {
        this.Email = Email;
        this.Senha = Senha;
    }

    /**
     * Sets only profile fields; Id, Email, Senha, the tokens and the flags keep their defaults of
     * 0, null and false.
     */
    public Usuario(String Cpf, String Nome, String Empresa, String Cargo, String Telefone, String Cidade, String UF,
                   String Site, String Descricao, String Avatar, String Aniversario, String Genero,
                   String Attribute_1, String Attribute_2, String Attribute_3) {
        this.Cpf = Cpf;
        this.Nome = Nome;
        this.Empresa = Empresa;
        this.Cargo = Cargo;
        this.Telefone = Telefone;
        this.Cidade = Cidade;
        this.UF = UF;
        this.Site = Site;
        this.Descricao = Descricao;
        this.Avatar = Avatar;
        this.Aniversario = Aniversario;
        this.Genero = Genero;
        this.Attribute_1 = Attribute_1;
        this.Attribute_2 = Attribute_2;
        this.Attribute_3 = Attribute_3;
    }

    /**
     * Sends this member a friend request and shows the server's answer.
     */
    public void SolicitarAmizade(final Activity activity) {
        // Id must already be set, since it names the member asked; the callback runs on the main
        // thread because ServiceGenerator posts callbacks to the main looper.
        ServiceGenerator.retrofit(Usuario.class).create(Usuario_API.class)
                .SolicitarAmizade(ServiceGenerator.getHeaders(activity), Id)
                .enqueue(new Callback<Usuario>() {
                    @Override
                    public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                        // A success status with an empty body falls to the else branch, where a
                        // null error body makes parseError return its connection message.
                        if (response.isSuccessful() && response.body() != null) {
                            Amigos = response.body().Amigos;
                            Solicitado = response.body().Solicitado;
                            // The toast text depends on the Amigos value just received rather than
                            // on the value held before the call.
                            Toast.makeText(activity, Amigos ? "Vocês agora são amigos!" : "Solicitação de amizade enviada!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, ErrorUtils.parseError(response).getError(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Usuario> call, Throwable t) {
                        // Any transport failure, such as no network or a timeout, gets this fixed
                        // message instead of the exception's text.
                        Toast.makeText(activity, "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
