package br.com.beltebex.project.Activity.Pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import br.com.beltebex.project.API.Publicacao_API;
import br.com.beltebex.project.Classes.Publicacao;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A picture full screen, in the map's layout. Opened from a post (request 999), its bottom bar
 * likes or unlikes the post, and the opener gets back "id" and "like".
 */
public class ImagePostActivity extends MapaActivity {
    private static final String IMAGE_URL = "imageUrl";
    private static final String CURTIDAS = "curtidas";

    private int mId;
    private boolean mLike;
    private int mCurtidas;

    public static void launch(Activity activity, ImageView imageView, String url) {
        // An empty address keeps the map screen from fetching the event's map instead.
        Intent intent = new Intent(activity, ImagePostActivity.class).putExtra(IMAGE_URL, url == null ? "" : url);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, "Imagem");
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    public static void launch(Activity activity, Publicacao publicacao) {
        Intent intent = new Intent(activity, ImagePostActivity.class)
                .putExtra(IMAGE_URL, publicacao.Imagem == null ? "" : publicacao.Imagem)
                .putExtra("id", publicacao.Id)
                .putExtra("like", publicacao.Curtido)
                .putExtra(CURTIDAS, publicacao.Curtidas);
        activity.startActivityForResult(intent, 999);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mId = getIntent().getIntExtra("id", 0);
        if (mId == 0) return;

        mLike = getIntent().getBooleanExtra("like", false);
        mCurtidas = getIntent().getIntExtra(CURTIDAS, 0);
        findViewById(R.id.view_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_curtir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Curtir();
            }
        });
        printLike();
    }

    private void printLike() {
        ((TextView) findViewById(R.id.bt_curtir)).setText(mLike ? "Descurtir" : "Curtir");
        ((TextView) findViewById(R.id.tv_curtidas)).setText(mCurtidas + " curtidas");
        setResult(RESULT_OK, new Intent().putExtra("id", mId).putExtra("like", mLike));
    }

    private void Curtir() {
        Publicacao_API api = ServiceGenerator.retrofit(Publicacao.class).create(Publicacao_API.class);
        Call<Publicacao> call = mLike ? api.Descurtir(ServiceGenerator.getHeaders(this), mId)
                : api.Curtir(ServiceGenerator.getHeaders(this), mId);
        call.enqueue(new Callback<Publicacao>() {
            @Override
            public void onResponse(Call<Publicacao> call, Response<Publicacao> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mLike = response.body().Curtido;
                    mCurtidas = response.body().Curtidas;
                    printLike();
                } else {
                    Toast.makeText(ImagePostActivity.this, ErrorUtils.parseError(response).getError(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Publicacao> call, Throwable t) {
                Toast.makeText(ImagePostActivity.this, "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
