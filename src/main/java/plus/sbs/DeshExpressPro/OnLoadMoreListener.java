/*
 * Declares one no-argument, no-result callback method for implementers to supply.
 */
package plus.sbs.DeshExpressPro;

public interface OnLoadMoreListener {

    void onLoadMore();
}
