/*
 * Robolectric tests of the asset manager with no server running. They cover folder creation,
 * device and screen values taken from an activity, the Wi-Fi-only network rule, a failing catalog
 * load, catalogs built by hand, catalog save and restore, and file size and free space checks.
 * Each test builds its manager over a fresh temporary folder, so no state carries over between
 * tests.
 */
package com.zalmevia.ampslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The manager on its own, with no asset server running.
 */
@RunWith(RobolectricTestRunner.class)
public class DMOAssetManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * App demotest, language ge, quality hq, device ipad and screen 0768x1024, with an empty fifth
	 * argument.
	 */
	private DMOAssetManager manager( File docs ) {
		return new DMOAssetManager( docs.getPath(), "demotest", "ge", "hq", "", "ipad", "0768x1024" );
	}

	private File write( File file, String text ) throws IOException {
		FileWriter out = new FileWriter( file );
		out.write( text );
		out.close();
		return file;
	}

	@Test
	public void createMakesDocsFolderAndRunsQueue() throws Exception {
		File docs = new File( tmp.getRoot(), "a/docs" );
		DMOAssetManager dam = manager( docs );
		// The constructor itself creates the missing two-level path a/docs.
		assertTrue( docs.isDirectory() );
		dam.resumeDownloadQueue();
		assertEquals( 0, dam.pendingDownloads() );
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void createFromActivityTakesDeviceAndScreenSize() {
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// The @Config screen is 480 by 800 dp at mdpi. The expected log shows the height first,
		// both sizes padded to four digits as 0800x0480, and the device model as android.
		DMOAssetManager dam = new DMOAssetManager( tmp.getRoot().getPath(), "demotest", "ge", "hq", "", activity );
		// Neither builds nor passes a delegate; only the logged request is checked, so how the
		// load ends does not matter.
		dam.downloadAssetCatalogFromServerBuildAssetCatalog( false, null );
		boolean logged = false;
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( DMOConstants.TAG ) )
			logged |= item.msg.contains( "deviceModel=android&language=ge&screenSize=0800x0480&assetQuality=hq" );
		assertTrue( logged );
	}

	@Test
	public void networkIsWifiOnlyUnlessAnyIsAllowed() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// The arguments are state, type, subtype, available and connected, so wifiOff is available
		// but not connected.
		NetworkInfo wifiOn = ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true );
		NetworkInfo wifiOff = ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false );
		NetworkInfo mobileOn = ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true );
		DMOAssetManager dam = manager( tmp.getRoot() );

		shadowOf( cm ).setNetworkInfo( ConnectivityManager.TYPE_MOBILE, mobileOn );
		shadowOf( cm ).setNetworkInfo( ConnectivityManager.TYPE_WIFI, wifiOff );
		// With Wi-Fi down and mobile up, the default answer is no, so the default is Wi-Fi only;
		// allowing any network then accepts mobile.
		assertFalse( dam.isNetworkReachable( context ) );
		dam.setNetworkUseWifiOnly( false );
		assertTrue( dam.isNetworkReachable( context ) );

		// A Wi-Fi only tablet has no mobile network info
		shadowOf( cm ).setNetworkInfo( ConnectivityManager.TYPE_MOBILE, null );
		// With no mobile info and Wi-Fi down, nothing is reachable even though any network is
		// allowed.
		assertFalse( dam.isNetworkReachable( context ) );
		shadowOf( cm ).setNetworkInfo( ConnectivityManager.TYPE_WIFI, wifiOn );
		assertTrue( dam.isNetworkReachable( context ) );
		dam.setNetworkUseWifiOnly( true );
		// Connected Wi-Fi is reachable under both settings.
		assertTrue( dam.isNetworkReachable( context ) );
	}

	@Test
	public void catalogLoadFailsWhenServerIsUnreachable() throws Exception {
		DMOAssetManager dam = manager( tmp.getRoot() );
		Recorder recorder = new Recorder();
		// No server runs in this class, so the load must end in the failed callback and leave the
		// download state false.
		dam.downloadAssetCatalogFromServerBuildAssetCatalog( true, recorder );
		recorder.await( "list failed" );
		assertFalse( dam.getDownloadState() );
	}

	@Test
	public void handKeptCatalog() throws Exception {
		File docs = tmp.newFolder( "docs" );
		File outside = write( tmp.newFile( "outside.txt" ), "keep" );
		write( new File( docs, "present.txt" ), "present" );
		DMOAssetManager dam = manager( docs );
		dam.addAssetNamed( "old", "old.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeOptional, false, false );
		// An asset added before this load is gone after it, so the load replaces the catalog
		// instead of merging into it.
		dam.loadAssetCatalogDefaultPlist();
		assertFalse( dam.isAssetListedInCatalogNamed( "old" ) );

		dam.addAssetNamed( "present", "present.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, false, false );
		dam.addAssetNamed( "missing", "missing.zip", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, true, true );
		// The downloaded flag is set on add from whether the file exists under docs: present.txt
		// was written, missing.zip was not.
		assertTrue( dam.assetNamed( "present" ).isDownloaded() );
		assertFalse( dam.assetNamed( "missing" ).isDownloaded() );
		assertTrue( dam.assetNamed( "missing" ).isArchive() );
		dam.markDownloadStatusOfAssetNamed( "missing", true );
		assertTrue( dam.assetNamed( "missing" ).isDownloaded() );

		// false drops only the catalog entry and keeps the file; true, after re-adding, deletes
		// the file as well.
		dam.removeCatalogAssetNamed( "present", false );
		assertFalse( dam.isAssetListedInCatalogNamed( "present" ) );
		assertTrue( new File( docs, "present.txt" ).exists() );
		dam.addAssetNamed( "present", "present.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, false, false );
		dam.removeCatalogAssetNamed( "present", true );
		assertFalse( new File( docs, "present.txt" ).exists() );

		// A name that climbs out of docs with ../ must not delete the file that lies next to docs.
		dam.removeDownloadedAssetFileNamed( "../outside.txt" );
		assertTrue( outside.exists() );
	}

	@Test
	public void catalogSavedAndRestored() throws Exception {
		File docs = tmp.newFolder( "docs" );
		DMOAssetManager dam = manager( docs );
		dam.addAssetNamed( "pictures", "pictures.zip", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, true, true );
		dam.assetNamed( "pictures" ).setAssetVersion( "1.5" );
		dam.assetNamed( "pictures" ).setFileSizeOnServer( 233 );
		dam.saveLocalAssetCatalogStateToFileAtPath( docs + "/local.catalog" );

		DMOAssetManager restored = manager( docs );
		// A second manager on the same folder reads the file back; description() carries the
		// asset's full text, so equal descriptions mean equal fields.
		restored.restoreLocalAssetCatalogStateFromFileAtPath( docs + "/local.catalog" );
		DMOAsset asset = restored.assetNamed( "pictures" );
		assertEquals( dam.assetNamed( "pictures" ).description(), asset.description() );

		try {
			// A missing file throws IOException, and the catalog restored just before is cleared,
			// not kept.
			restored.restoreLocalAssetCatalogStateFromFileAtPath( docs + "/none.catalog" );
			fail( "restored a missing file" );
		} catch( IOException e ) {
			assertTrue( restored.getCurrentLocalAssetCatalog().isEmpty() );
		}
	}

	@Test
	public void fileChecks() throws Exception {
		File docs = tmp.newFolder( "docs" );
		write( new File( docs, "notes.txt" ), "0123456789" );
		DMOAssetManager dam = manager( docs );
		// The file holds 10 bytes, so only a size of exactly 10 counts; 11, or a name with no
		// file, do not.
		assertTrue( dam.isAssetFileDownloadedNamed( "notes.txt", 10 ) );
		assertFalse( dam.isAssetFileDownloadedNamed( "notes.txt", 11 ) );
		assertFalse( dam.isAssetFileDownloadedNamed( "other.txt", 10 ) );

		dam.addAssetNamed( "notes", "notes.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, false, false );
		// The asset's uncompressed size must equal the file's length. The default size fails, 10
		// passes, and the match marks the asset verified.
		assertFalse( dam.isAssetFileNamed( "notes.txt", "notes" ) );
		dam.assetNamed( "notes" ).setFileSizeUncompressed( 10 );
		assertTrue( dam.isAssetFileNamed( "notes.txt", "notes" ) );
		assertTrue( dam.assetNamed( "notes" ).isVerified() );

		dam.assetNamed( "notes" ).setFileSizeUncompressed( 1024 * 1024 );
		// 4096 blocks of 4096 bytes: 16 MB free
		ShadowStatFs.registerStats( docs, 8192, 4096, 4096 );
		assertTrue( dam.isSufficientFileSpaceForAssetNamed( "notes" ) );
		// With 16 MB free and a 1 MB asset, a minimum of 16 already turns the answer to false, so
		// the minimum is not counted in bytes.
		dam.setMinFileSpace( 16 );
		assertFalse( dam.isSufficientFileSpaceForAssetNamed( "notes" ) );
		dam.setMinFileSpace( 4096 );
		assertFalse( dam.isSufficientFileSpaceForAssetNamed( "notes" ) );
	}
}
