package com.zalmevia.ampslib;

/**
 *  An asset manager delegate interface, informing receiver about the state of the asset server list loading.
 *
 */
public interface DMOAssetManagerDelegateProtocol {
    /*
     *  Delegate Methods
     */

    /**
     * Method is called, to indicate finished Asset Server List loading.
     */
    public void assetManagerServerListDidFinishLoading();
    /**
     * Method is called, to indicate finished Asset Server List loading with the error.
     *
     * @param throwable - error description
     */
    abstract public void assetManagerServerListDidFailWithError( Throwable throwable );
}
