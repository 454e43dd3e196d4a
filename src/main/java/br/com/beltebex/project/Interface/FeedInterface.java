package br.com.beltebex.project.Interface;

/**
 * What a feed list asks of its screen: the next page, and page 1 again on a pull.
 */
public interface FeedInterface {
    void onBottomReached();

    void onSwipeRefresh();
}
