/*
 * Shows a QR code in a 500 by 500 bitmap. When the launch bundle has `qr_mob` set to true, the
 * code's content is fetched from the server. Otherwise the content is built locally as "user#"
 * followed by the stored user's hash token. The progress bar is shown in onCreate and hidden by
 * printQr or by either failure path of the request.
 */
package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.QrcodeMob;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ImageUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;

import com.google.zxing.WriterException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeuQRCodeActivity extends AppBaseActivity
{
    private ImageView img_qrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_meu_qrcode);

        //show loading indicator
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        //iniciliza componentes
        constructor();
    }

    void constructor()
    {
        img_qrcode = findViewById(R.id.img_qrcode);

        Intent intent = getIntent();
        //bundle criado a partir do data bundle da Notificação
        Bundle bundle = intent.getBundleExtra("DATA_BUNDLE");
        // A bundle without the QR flag shows the user's own code, as no bundle does.
        if(bundle!=null && bundle.getBoolean("qr_mob"))
        {
            // This is always true here, since the enclosing condition has already checked the same
            // key.
            boolean qr_type = bundle.getBoolean("qr_mob");
            if(qr_type)
            {
                // The server request runs only for the flagged bundle; the response's `data`
                // string becomes the QR content.
                Call<QrcodeMob> GetQrMob = ServiceGenerator.retrofit().create(Usuario_API.class).GetQrMob(ServiceGenerator.getHeaders(this));
                GetQrMob.enqueue(new Callback<QrcodeMob>()
                {
                    @Override
                    public void onResponse(retrofit2.Call<QrcodeMob> call, Response<QrcodeMob> response)
                    {
                        if (response.isSuccessful())
                        {
                            QrcodeMob qrcode_mob = response.body();
                            printQr(qrcode_mob.data);
                        }
                        else
                        {
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            Toast.makeText(MeuQRCodeActivity.this, "Falha ao carregar QRCode", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<QrcodeMob> call, Throwable t)
                    {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        Toast.makeText(MeuQRCodeActivity.this, "Falha ao carregar QRCode", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
        else
        {
            // Depends on an authenticated user being stored; the content is the user's hash token
            // behind a "user#" prefix.
            String hash_token = Authentication.getAuthenticated(this).Hash_token;
            String hash = "user#" + hash_token;
            printQr(hash);
        }
    }

    void printQr(String codigo)
    {
        try
        {
            // Encodes the text into a 500 by 500 pixel bitmap. If encoding throws WriterException,
            // the image stays empty, but the progress bar is still hidden below.
            Bitmap bitmap = ImageUtils.getQRCode(codigo, 500, 500);
            img_qrcode.setImageBitmap(bitmap);
        }
        catch (WriterException e){e.printStackTrace();}

        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }
}
