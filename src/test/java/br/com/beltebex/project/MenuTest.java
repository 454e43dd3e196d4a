/*
 * Tests for the feed's options menu and the screens it opens: points, map, extra links, QR code,
 * profile and logout. open clicks a menu item through the feed's shadow and follows the activity
 * it starts, and decode reads a QR code back out of an ImageView with ZXing so the shown code can
 * be compared as text. Tests that need a failing request stop the shared server and then start a
 * new one on port 8089 and put it back in the server field.
 */
package br.com.beltebex.project;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.util.Map;

import br.com.beltebex.project.Activity.Pages.ExtraMenuActivity;
import br.com.beltebex.project.Activity.Pages.FeedActivity;
import br.com.beltebex.project.Activity.Pages.ImagePostActivity;
import br.com.beltebex.project.Activity.Pages.LoginActivity;
import br.com.beltebex.project.Activity.Pages.MapaActivity;
import br.com.beltebex.project.Activity.Pages.MeuPerfilActivity;
import br.com.beltebex.project.Activity.Pages.MeuQRCodeActivity;
import br.com.beltebex.project.Activity.Pages.MyPointsActivity;
import br.com.beltebex.project.Activity.Pages.WebActivity;
import br.com.beltebex.project.Utils.ServiceGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

    private FeedActivity feed(String email) throws Exception {
        signIn(email);
        return start(FeedActivity.class);
    }

    /**
     * clickMenuItem goes through the activity's options item handling, then follow picks up the
     * activity it started, cast to the requested type.
     */
    private static <T extends android.app.Activity> T open(FeedActivity feed, int item, Class<T> type) {
        shadowOf(feed).clickMenuItem(item);
        return follow(feed, type);
    }

    /**
     * Needs the drawable to be a BitmapDrawable. The pixels are copied row by row into one ARGB
     * int array of width × height entries, 40 000 for a 200 × 200 image; RGBLuminanceSource
     * converts them to luminance, HybridBinarizer thresholds them, and QRCodeReader returns the
     * encoded text or throws when no code is found.
     */
    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        FeedActivity feed = feed("ana@exemplo.com");
        // Choosing the feed item from the feed still opens a FeedActivity.
        open(feed, R.id.menu_feed, FeedActivity.class);
        MeuPerfilActivity perfil = open(feed, R.id.menu_meu_perfil, MeuPerfilActivity.class);
        open(feed, R.id.menu_qrcode, MeuQRCodeActivity.class);
        open(feed, R.id.menu_pontos, MyPointsActivity.class);
        open(feed, R.id.menu_mapa, MapaActivity.class);

        // The avatar on my profile opens the picture viewer, which finishes when closed.
        click(perfil, R.id.iv_perfil);
        ImagePostActivity avatar = follow(perfil, ImagePostActivity.class);
        click(avatar, R.id.bt_close_img);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void sairLogsOutOnTheServer() throws Exception {
        FeedActivity feed = feed("ana@exemplo.com");
        // The session headers are captured before logging out so awaitRefused can check that the
        // server no longer accepts them afterwards.
        Map<String, String> headers = ServiceGenerator.getHeaders(context);
        open(feed, R.id.menu_sair, LoginActivity.class);
        awaitRefused(headers);
    }

    @Test
    public void extraListOpensItsLinks() throws Exception {
        ExtraMenuActivity extra = open(feed("ana@exemplo.com"), R.id.menu_enquetes, ExtraMenuActivity.class);
        // The extra list holds two links; the one at position 1 must open WebActivity titled with
        // that link's name.
        RecyclerView list = list(extra, R.id.rv_polls, 2);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        WebActivity web = follow(extra, WebActivity.class);
        assertEquals("Pesquisa de satisfação", web.getTitle().toString());
    }

    @Test
    public void mapShowsTheEventsPicture() throws Exception {
        MapaActivity mapa = open(feed("ana@exemplo.com"), R.id.menu_mapa, MapaActivity.class);
        ImageView image = mapa.findViewById(R.id.img_publicacao);
        // The map picture counts as loaded only once a drawable is set and the progress bar is
        // hidden.
        await(() -> image.getDrawable() != null && !shown(mapa, R.id.progress_bar));
        click(mapa, R.id.bt_close_img);
        assertTrue(mapa.isFinishing());

        // With an imageUrl extra the map screen loads that address instead, here a picture served
        // by the local server.
        Intent picture = new Intent(context, MapaActivity.class).putExtra("imageUrl", "http://127.0.0.1:8089/img/post1.png");
        ImageView given = start(MapaActivity.class, picture).findViewById(R.id.img_publicacao);
        await(() -> given.getDrawable() != null);
    }

    @Test
    public void qrCodeIsMineOrTheServers() throws Exception {
        MeuQRCodeActivity local = open(feed("ana@exemplo.com"), R.id.menu_qrcode, MeuQRCodeActivity.class);
        // Without an intent, and again with an empty DATA_BUNDLE, the screen draws the member's
        // own code, user#hash-ana.
        assertEquals("user#hash-ana", decode(local.findViewById(R.id.img_qrcode)));

        Bundle bundle = new Bundle();
        Intent notification = new Intent(context, MeuQRCodeActivity.class).putExtra("DATA_BUNDLE", bundle);
        assertEquals("user#hash-ana", decode(start(MeuQRCodeActivity.class, notification).findViewById(R.id.img_qrcode)));

        // With qr_mob set to true the code is fetched from the server instead, so the test waits
        // for the image and expects mob#hash-ana.
        bundle.putBoolean("qr_mob", true);
        notification.putExtra("DATA_BUNDLE", bundle);
        ImageView image = start(MeuQRCodeActivity.class, notification).findViewById(R.id.img_qrcode);
        await(() -> image.getDrawable() != null);
        assertEquals("mob#hash-ana", decode(image));

        // With the server stopped the fetch fails and a toast is shown; a new server is then
        // started on the same port and stored back in the shared field.
        server.stop();
        start(MeuQRCodeActivity.class, notification);
        awaitToast("Falha ao carregar QRCode");
        server = apiserver.ApiServer.start(8089);
    }

    @Test
    public void pointsArePagedWithTheirCategories() throws Exception {
        MyPointsActivity points = open(feed("ana@exemplo.com"), R.id.menu_pontos, MyPointsActivity.class);
        // The first page gives 11 rows, with the total first and category names under it;
        // scrolling to the end grows the list to 13.
        RecyclerView list = list(points, R.id.rv_points_extract, 11);
        // Scrolls back to the top and drains the looper so holders at positions 0 to 2 are bound
        // before they are read.
        list.scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Total: 90 pontos", text(list.findViewHolderForAdapterPosition(0).itemView, android.R.id.text1));
        assertEquals("Palestras assistidas", text(list.findViewHolderForAdapterPosition(1).itemView, android.R.id.text2));
        assertEquals("Contatos feitos", text(list.findViewHolderForAdapterPosition(2).itemView, android.R.id.text2));
        scrollToBottom(list);
        list(points, R.id.rv_points_extract, 13);
    }

    @Test
    public void noPointsShowsTheEmptyMessage() throws Exception {
        // Diego has no points, so the empty-list message must appear.
        MyPointsActivity points = open(feed("diego@exemplo.com"), R.id.menu_pontos, MyPointsActivity.class);
        await(() -> shown(points, R.id.ll_empty_list_message));
    }
}
