/*
 * A click on a row's view, passed along with its adapter position.
 */
package br.com.beltebex.project.Interface;

import android.view.View;

public interface AdapterOnClickListener {
    void onAdapterOnClickListener(View v, int position);
}
