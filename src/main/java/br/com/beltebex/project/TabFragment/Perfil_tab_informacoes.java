/*
 * Lists a member's contact and profile details as "Label: value" lines in a vertical layout built
 * in code, skipping any value that is null or empty. The member arrives in the fragment's
 * arguments, which newInstance sets.
 */
package br.com.beltebex.project.TabFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.beltebex.project.Classes.Usuario;

/**
 * A member's details, as far as the member has them.
 */
public class Perfil_tab_informacoes extends Fragment {
    /**
     * The arguments key that newInstance writes the member under and onCreateView reads it back
     * from.
     */
    private static final String USUARIO = "usuario";

    public static Perfil_tab_informacoes newInstance(Usuario usuario) {
        Bundle bundle = new Bundle();
        // Going through the arguments Bundle keeps the member available when the system recreates
        // the fragment.
        bundle.putSerializable(USUARIO, usuario);
        Perfil_tab_informacoes fragment = new Perfil_tab_informacoes();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Usuario usuario = (Usuario) getArguments().getSerializable(USUARIO);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding values are raw pixels, not density-independent units.
        layout.setPadding(32, 32, 32, 32);

        // Needs both Cidade and UF, giving for example "Campinas - SP"; with either one missing,
        // the line is dropped.
        String local = usuario.Cidade != null && usuario.UF != null ? usuario.Cidade + " - " + usuario.UF : null;
        String[][] info = {
                {"E-mail", usuario.Email}, {"Telefone", usuario.Telefone}, {"Empresa", usuario.Empresa},
                {"Cargo", usuario.Cargo}, {"Cidade", local}, {"Sobre", usuario.Descricao}};
        for (String[] item : info) {
            // Labels with a null or empty value get no row, so a member with no details shows an
            // empty layout.
            if (item[1] != null && !item[1].isEmpty()) {
                TextView textView = new TextView(getContext());
                textView.setText(item[0] + ": " + item[1]);
                textView.setPadding(0, 8, 0, 8);
                layout.addView(textView);
            }
        }
        return layout;
    }
}
