/*
 * Drives the demo activity through Robolectric by clicking its buttons, with the stub asset server
 * running and the app's files in emulated external storage. Each test seeds that folder and may
 * mark both networks disconnected. It then waits until local.catalog holds exactly the expected
 * asset lines, or until expected log lines appear. GatedTest holds a download in its start on a
 * latch, so tests can act while one download runs and another is queued.
 */
package com.zalmevia.ampslib.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.EditText;

import com.zalmevia.ampslib.AssetServerStub;
import com.zalmevia.ampslib.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The demo activity's buttons, driven as a user would, against the asset-server stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	/**
	 * The expected catalog line for notes, with %s for the downloaded flag. Size 24 is the length
	 * of "Notizen, Version 2: neu\n" used below.
	 */
	static final String NOTES = "DMOAsset [asset=notes, ver=2, quality=hq, type=text, device=ipad, name=notes-2.txt, size=24, sizeUncomp=24, language=ge, screenSize=0768x1024, isArchive=false, extractToSubdirectory=false, isDownloaded=%s, isVerified=false]\n";
	/**
	 * The same for the pictures archive: 233 bytes on the server, and 11 unpacked, which is
	 * "rot\n" (4) plus "Bilder\n" (7).
	 */
	static final String PICTURES = "DMOAsset [asset=pictures, ver=1, quality=hq, type=images, device=ipad, name=pictures.zip, size=233, sizeUncomp=11, language=ge, screenSize=0768x1024, isArchive=true, extractToSubdirectory=true, isDownloaded=%s, isVerified=false]\n";

	/**
	 * The demo activity, holding the download queue's thread in the first start until the gate opens.
	 */
	public static class GatedTest extends Test {
		/**
		 * Static so the activity Robolectric builds can reach it. setUp replaces it before each
		 * test because a counted-down latch cannot be reset.
		 */
		static CountDownLatch gate = new CountDownLatch( 1 );

		@Override
		public void onAssetDownloadStarted( String currentAsset ) {
			super.onAssetDownloadStarted( currentAsset );
			try {
				// Holds the reporting thread for at most 20 s, so a test that never counts down
				// does not hang forever.
				gate.await( 20, TimeUnit.SECONDS );
			} catch( InterruptedException e ) {
			}
		}
	}

	File files;

	@ClassRule
	public static AssetServerStub server = new AssetServerStub();

	@Before
	public void setUp() {
		// The app's external files folder for this package, under Robolectric's external storage.
		files = new File( Environment.getExternalStorageDirectory(), "Android/data/com.zalmevia.ampslib/files" );
		GatedTest.gate = new CountDownLatch( 1 );
	}

	/**
	 * Marks mobile and Wi-Fi available but disconnected. downloadAllServerAssets expects an empty
	 * local.catalog after setup in this state.
	 */
	private void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
		for( int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI } )
			shadowOf( cm ).setNetworkInfo( type, ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false ) );
	}

	private void write( String name, String text ) throws Exception {
		files.mkdirs();
		FileWriter out = new FileWriter( new File( files, name ) );
		out.write( text );
		out.close();
	}

	/**
	 * A missing file reads as the empty string, which the polling conditions treat as not yet
	 * saved.
	 */
	private String read( String name ) {
		try {
			return new String( Files.readAllBytes( new File( files, name ).toPath() ) );
		} catch( IOException e ) {
			return "";
		}
	}

	private void click( Test activity, int id ) {
		activity.findViewById( id ).performClick();
	}

	/**
	 * Searches the log messages of every tag.
	 */
	private boolean logged( String text ) {
		for( ShadowLog.LogItem item : ShadowLog.getLogs() ) {
			if( item.msg.contains( text ) )
				return true;
		}
		return false;
	}

	private void waitFor( String what, BooleanSupplier condition ) throws InterruptedException {
		for( long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep( 20 ) ) {
			if( System.currentTimeMillis() > end )
				fail( "No " + what );
		}
	}

	/**
	 * True only when local.catalog contains every expected line, trimmed of its newline, and has
	 * no other lines. Lines are matched by containment, so their order does not matter.
	 */
	private BooleanSupplier saved( final String... lines ) {
		return () -> {
			String catalog = read( "local.catalog" );
			for( String line : lines ) {
				if( !catalog.contains( line.trim() ) )
					return false;
			}
			return catalog.split( "\n" ).length == lines.length;
		};
	}

	@org.junit.Test
	public void startBuildsCatalogQueuesDownloadsAndSaves() throws Exception {
		ActivityController<Test> first = Robolectric.buildActivity( Test.class ).setup();
		// Online, start-up builds the catalog, downloads both assets and saves them as downloaded.
		waitFor( "catalog of downloaded assets", saved( String.format( NOTES, true ), String.format( PICTURES, true ) ) );
		assertEquals( "Notizen, Version 2: neu\n", read( "notes-2.txt" ) );
		assertEquals( "rot\n", read( "pictures/red/color.txt" ) );
		// Destroyed before the second start, so the second activity finds the saved catalog and
		// restores it instead of building.
		first.destroy();

		Test second = Robolectric.buildActivity( Test.class ).setup().get();
		assertFalse( second.buildCatalog );
		assertEquals( 2, second.dam.getCurrentLocalAssetCatalog().size() );
	}

	@org.junit.Test
	public void downloadAllServerAssets() throws Exception {
		offline();
		Test activity = Robolectric.buildActivity( Test.class ).setup().get();
		// Offline, start-up writes no catalog, yet the button still fetches the server catalog and
		// both assets.
		assertEquals( "", read( "local.catalog" ) );
		click( activity, R.id.downloadAllServerAssetsBtn );
		waitFor( "catalog of downloaded assets", saved( String.format( NOTES, true ), String.format( PICTURES, true ) ) );
		assertEquals( "Bilder\n", read( "pictures/index.txt" ) );
	}

	@org.junit.Test
	public void updateDownloadsNewerServerVersions() throws Exception {
		write( "notes-1.txt", "Notizen, Version 1\n" );
		// Seeds notes version 1 as downloaded, with the version, file name and both sizes changed
		// to match the 19-byte file written above.
		write( "local.catalog", String.format( NOTES, true ).replace( "ver=2", "ver=1" ).replace( "notes-2.txt, size=24, sizeUncomp=24", "notes-1.txt, size=19, sizeUncomp=19" ) );
		Test activity = Robolectric.buildActivity( Test.class ).setup().get();
		// Waiting for the save means start-up's catalog work is done before the update button is
		// pressed.
		waitFor( "catalog load", () -> logged( "Local Catalog saved" ) );
		click( activity, R.id.updateDownloadedAssetsBtn );
		// The refreshed catalog's own load may queue the newer version a second time
		waitFor( "catalog and file of the newer version", () -> saved( String.format( NOTES, true ) ).getAsBoolean()
				&& read( "notes-2.txt" ).equals( "Notizen, Version 2: neu\n" ) );
	}

	@org.junit.Test
	public void downloadNamedAsset() throws Exception {
		offline();
		write( "local.catalog", String.format( NOTES, false ) + String.format( PICTURES, false ) );
		Test activity = Robolectric.buildActivity( Test.class ).setup().get();
		EditText name = activity.findViewById( R.id.assetNameEditText );
		// An empty name and an unknown one must queue nothing and start nothing.
		for( String none : new String[] { "", "unknown" } ) {
			name.setText( none );
			click( activity, R.id.downloadNamedAssetBtn );
			assertEquals( 0, activity.dam.pendingDownloads() + activity.dam.getCurrentDownload().size() );
		}
		name.setText( "notes" );
		click( activity, R.id.downloadNamedAssetBtn );
		waitFor( "catalog of the named download", saved( String.format( NOTES, true ), String.format( PICTURES, false ) ) );
		assertEquals( "Notizen, Version 2: neu\n", read( "notes-2.txt" ) );
		// Only the named asset is fetched; pictures stays not downloaded in the saved catalog.
		assertFalse( new File( files, "pictures.zip" ).exists() );
	}

	@org.junit.Test
	public void saveLocalAssetCatalog() throws Exception {
		offline();
		write( "local.catalog", String.format( NOTES, false ) );
		Test activity = Robolectric.buildActivity( Test.class ).setup().get();
		// Deleting the seeded file shows that the button writes it again; it is checked without
		// waiting, so the save happens during the click.
		new File( files, "local.catalog" ).delete();
		click( activity, R.id.saveLocalAssetCatalogBtn );
		assertTrue( saved( String.format( NOTES, false ) ).getAsBoolean() );
	}

	/**
	 * Downloads all server assets while offline: the first download is held in its start, the second waits in the queue.
	 */
	private Test queuedBehindGate() throws InterruptedException {
		offline();
		Test activity = Robolectric.buildActivity( GatedTest.class ).setup().get();
		// The first download is held in GatedTest's start, so once local.catalog exists one
		// download runs and the other is pending.
		click( activity, R.id.downloadAllServerAssetsBtn );
		waitFor( "queued downloads", () -> !read( "local.catalog" ).isEmpty() );
		return activity;
	}

	@org.junit.Test
	public void suspendAndResumeDownloadQueue() throws Exception {
		Test activity = queuedBehindGate();
		assertEquals( 1, activity.dam.pendingDownloads() );
		// Suspends while the first download is held. After it completes, the 200 ms pause gives
		// the queue time to start the next one, and the pending count shows it did not.
		click( activity, R.id.suspendDownloadedQueueBtn );
		GatedTest.gate.countDown();
		waitFor( "first download", () -> logged( "onAssetDownloadComplete CALLED" ) );
		Thread.sleep( 200 );
		assertEquals( 1, activity.dam.pendingDownloads() );

		click( activity, R.id.resumeDownloadedQueueBtn );
		waitFor( "catalog of downloaded assets", saved( String.format( NOTES, true ), String.format( PICTURES, true ) ) );
	}

	@org.junit.Test
	public void cancelDownloads() throws Exception {
		Test activity = queuedBehindGate();
		// Cancelling empties both the queue and the running set and logs the cancel during the
		// click, while the first download is still held in its start.
		click( activity, R.id.cancelDownloadsBtn );
		assertEquals( 0, activity.dam.pendingDownloads() + activity.dam.getCurrentDownload().size() );
		assertTrue( logged( "onAssetDownloadCancelled CALLED" ) );
		// Opening the gate after the cancel must produce no complete event and leave neither file.
		GatedTest.gate.countDown();
		Thread.sleep( 200 );
		assertFalse( logged( "onAssetDownloadComplete CALLED" ) );
		assertFalse( new File( files, "notes-2.txt" ).exists() || new File( files, "pictures.zip" ).exists() );
	}

	@org.junit.Test
	public void deleteDownloads() throws Exception {
		offline();
		write( "notes-2.txt", "Notizen, Version 2: neu\n" );
		// The archive's content does not matter; deleting only needs the files named in the
		// catalog.
		write( "pictures.zip", "zip" );
		write( "local.catalog", String.format( NOTES, true ) + String.format( PICTURES, true ) );
		ActivityController<Test> controller = Robolectric.buildActivity( Test.class ).setup();
		click( controller.get(), R.id.deleteDownloadsBtn );
		assertFalse( new File( files, "notes-2.txt" ).exists() || new File( files, "pictures.zip" ).exists() );
		// Destroying the activity saves the emptied catalog, so local.catalog reads empty.
		controller.destroy();
		assertEquals( "", read( "local.catalog" ) );
	}

	@org.junit.Test
	public void reloadServerAssets() throws Exception {
		// Only pictures is in the local catalog at start; after reloading the server assets and
		// saving, notes appears next to it as not downloaded.
		write( "local.catalog", String.format( PICTURES, true ) );
		Test activity = Robolectric.buildActivity( Test.class ).setup().get();
		waitFor( "catalog load", () -> logged( "Local Catalog saved" ) );
		click( activity, R.id.buttonReloadServerAssets );
		click( activity, R.id.saveLocalAssetCatalogBtn );
		assertTrue( saved( String.format( NOTES, false ), String.format( PICTURES, true ) ).getAsBoolean() );
	}

	@org.junit.Test
	public void closingStopsDownloadsAndSaves() throws Exception {
		offline();
		write( "local.catalog", String.format( NOTES, false ) );
		ActivityController<GatedTest> controller = Robolectric.buildActivity( GatedTest.class ).setup();
		((EditText) controller.get().findViewById( R.id.assetNameEditText )).setText( "notes" );
		click( controller.get(), R.id.downloadNamedAssetBtn );
		waitFor( "download start", () -> logged( "onAssetDownloadStarted CALLED" ) );
		// Deleted after the download starts, so the file checked below can only come from the save
		// done on destroy.
		new File( files, "local.catalog" ).delete();
		// Destroy cancels the held download and saves while the gate is still closed, so notes is
		// saved as not downloaded.
		controller.destroy();
		GatedTest.gate.countDown();
		assertTrue( logged( "onAssetDownloadCancelled CALLED: notes" ) );
		assertTrue( saved( String.format( NOTES, false ) ).getAsBoolean() );
		// After the gate opens, the cancelled download must leave no notes file.
		Thread.sleep( 200 );
		assertFalse( new File( files, "notes-2.txt" ).exists() );
	}

	@org.junit.Test
	public void totalProgressIsLoggedInPercent() {
		// Built without setup, so no lifecycle runs and the callback is called directly; the log
		// shows the percent as a float followed by %.
		Test activity = Robolectric.buildActivity( Test.class ).get();
		activity.onAssetDownloadTotalProgressUpdate( 42f );
		assertTrue( logged( "percentDownloaded: 42.0 %" ) );
	}
}
