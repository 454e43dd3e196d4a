/*
 * A single callback for when a scroll view reaches its bottom.
 */
package br.com.beltebex.project.Interface;

public interface OnBottomReachedListener {
    void onBottomScrollView();
}
