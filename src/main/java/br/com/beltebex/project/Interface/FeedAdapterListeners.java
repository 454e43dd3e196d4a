/*
 * Callbacks for a subscribe button and for a row click with its position and id.
 */
package br.com.beltebex.project.Interface;

import android.view.View;

public interface FeedAdapterListeners {
    void onSubscribeBtClick();

    void onAdapterOnClickListener(View v, int pos, int id);
}
