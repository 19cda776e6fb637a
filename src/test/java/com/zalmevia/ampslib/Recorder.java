/*
 * Turns every manager and downloader callback into a short text event, such as started pictures or
 * total 100, in a thread-safe list. Tests poll that list until a given event appears. Total
 * progress is cut to a whole percent, so 99.9 is recorded as total 99.
 */
package com.zalmevia.ampslib;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what the manager tells its delegates, and waits for it.
 */
public class Recorder implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {
	public final List<String> events = Collections.synchronizedList( new ArrayList<String>() );

	public void assetManagerServerListDidFinishLoading() { events.add( "list finished" ); }
	public void assetManagerServerListDidFailWithError( Throwable throwable ) { events.add( "list failed" ); }
	public void onAssetDownloadStarted( String name ) { events.add( "started " + name ); }
	public void onAssetDownloadProgressUpdate( String name, float bytes ) { events.add( "progress " + name ); }
	public void onAssetDownloadFailed( String name, Exception error ) { events.add( "failed " + name ); }
	public void onAssetDownloadComplete( String name ) { events.add( "complete " + name ); }
	public void onAssetDownloadTotalProgressUpdate( float percent ) { events.add( "total " + (int) percent ); }
	public void onAssetDownloadAllFinished() { events.add( "all finished" ); }
	public void onAssetDownloadCancelled( String name ) { events.add( "cancelled " + name ); }

	/**
	 * Polls every 20 ms for up to 20 s and fails with the whole event list if the event never
	 * comes. An event already recorded returns at once.
	 */
	public void await( String event ) throws InterruptedException {
		for( long end = System.currentTimeMillis() + 20000; !events.contains( event ); Thread.sleep( 20 ) ) {
			if( System.currentTimeMillis() > end )
				fail( "No " + event + " in " + events );
		}
	}
}
