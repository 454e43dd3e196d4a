/*
 * Shows an image in a zoomable PhotoView. The image is the URL passed in the "imageUrl" extra or,
 * when that extra is absent, the event's floor plan fetched from the server. The close button and
 * the toolbar home item both leave through onBackPressed.
 */
package br.com.beltebex.project.Activity.Pages;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.beltebex.project.API.Evento_API;
import br.com.beltebex.project.Classes.Evento;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ImageUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;

import com.github.chrisbanes.photoview.PhotoView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapaActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mBottomView;

    private String imageUrl;
    private PhotoView mImageView;
    private FrameLayout bt_close;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mapa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageUrl = getIntent().getStringExtra("imageUrl");

        mImageView = findViewById(R.id.img_publicacao);
        mBottomView = findViewById(R.id.view_bottom);
        bt_close = findViewById(R.id.bt_close_img);

        // The bottom bar from the layout is hidden on this screen.
        mBottomView.setVisibility(View.GONE);
        bt_close.setOnClickListener(this);

        // With no extra, the plan comes from the event record. The spinner is shown only on this
        // path, and both fetch callbacks hide it.
        if(imageUrl == null){
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            CarregarPlantaEvento();
        }
        else {
            ImageUtils.LoadImageByUrl(MapaActivity.this, imageUrl, mImageView);
        }

    }

    private void CarregarPlantaEvento(){
        // Fetches the current event with the session headers and loads its Mapa URL into the
        // PhotoView. Both outcomes hide the spinner, and a non-successful response and a failed
        // call show the same toast.
        ServiceGenerator.retrofit().create(Evento_API.class).GetEvento(ServiceGenerator.getHeaders(getBaseContext())).enqueue(new Callback<Evento>() {
            @Override
            public void onResponse(Call<Evento> call, Response<Evento> response) {
                if(response.isSuccessful()){
                    Evento evento = response.body();

                    //region Carrega Imagem
                    ImageUtils.LoadImageByUrl(MapaActivity.this, evento.Mapa, mImageView);
                    //endregion
                }
                else{
                    Toast.makeText(getBaseContext(), "Não foi possível carregar a planta do evento", Toast.LENGTH_SHORT).show();
                }
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<Evento> call, Throwable t) {
                Toast.makeText(getBaseContext(), "Não foi possível carregar a planta do evento", Toast.LENGTH_SHORT).show();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the close button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.bt_close_img){
            onBackPressed();
        }
    }
}
