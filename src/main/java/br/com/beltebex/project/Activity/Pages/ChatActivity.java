package br.com.beltebex.project.Activity.Pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Classes.Mensagem;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The conversation with the member of the "UsuarioId" extra, oldest message first.
 */
public class ChatActivity extends BaseActivity {
    private String mUsuarioId;
    private int mMeuId;
    private final List<String> mMensagens = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private Usuario_API mApi;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUsuarioId = getIntent().getStringExtra("UsuarioId");
        mMeuId = Authentication.getAuthenticated(this).Id;
        mApi = ServiceGenerator.retrofit(Usuario.class).create(Usuario_API.class);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mMensagens);
        ((ListView) findViewById(R.id.lv_mensagens)).setAdapter(mAdapter);

        final EditText et_mensagem = findViewById(R.id.et_mensagem);
        findViewById(R.id.bt_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String texto = et_mensagem.getText().toString().trim();
                if (texto.isEmpty()) return;
                et_mensagem.setText("");
                Enviar(texto);
            }
        });

        mApi.GetMensagens(ServiceGenerator.getHeaders(this), mUsuarioId).enqueue(new Callback<List<Mensagem>>() {
            @Override
            public void onResponse(Call<List<Mensagem>> call, Response<List<Mensagem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    for (Mensagem mensagem : response.body()) {
                        mMensagens.add(texto(mensagem));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<List<Mensagem>> call, Throwable t) {
                Toast.makeText(ChatActivity.this, "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String texto(Mensagem mensagem) {
        return (mensagem.RemetenteId == mMeuId ? "Eu: " : "") + mensagem.Texto;
    }

    private void Enviar(String texto) {
        mApi.EnviarMensagem(ServiceGenerator.getHeaders(this), mUsuarioId, new Mensagem(texto)).enqueue(new Callback<Mensagem>() {
            @Override
            public void onResponse(Call<Mensagem> call, Response<Mensagem> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mMensagens.add(texto(response.body()));
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(ChatActivity.this, ErrorUtils.parseError(response).getError(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Mensagem> call, Throwable t) {
                Toast.makeText(ChatActivity.this, "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
