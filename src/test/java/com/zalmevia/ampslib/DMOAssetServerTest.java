/*
 * Robolectric tests of the manager against the stub asset server, which a class rule starts once
 * for the whole class. They cover catalog loads for known, unknown and staging requests, version
 * comparisons, archive extraction, failing downloads, resuming and the limit on concurrent
 * downloads. All callbacks go to a shared Recorder, and tests wait on named events because loads
 * and downloads finish on other threads. Values such as three catalog entries, notes version 2 and
 * 233 bytes for pictures come from the server's data folder.
 */
package com.zalmevia.ampslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manager against the asset-server stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class DMOAssetServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File docs;
	private Recorder recorder = new Recorder();

	@ClassRule
	public static AssetServerStub server = new AssetServerStub();

	/**
	 * Makes a fresh docs folder and manager and loads the server catalog, building the local one
	 * only if build is true. It returns after list finished, so each test starts from a loaded
	 * catalog.
	 */
	private DMOAssetManager loaded( String app, boolean build ) throws Exception {
		docs = tmp.newFolder( "docs" );
		DMOAssetManager dam = new DMOAssetManager( docs.getPath(), app, "ge", "hq", "", "ipad", "0768x1024" );
		dam.downloadAssetCatalogFromServerBuildAssetCatalog( build, recorder );
		recorder.await( "list finished" );
		return dam;
	}

	/**
	 * Reads a file under this test's docs folder as text in the platform charset.
	 */
	private String read( String name ) throws Exception {
		return new String( Files.readAllBytes( new File( docs, name ).toPath() ) );
	}

	@Test
	public void catalogLoadBuildsLocalCatalog() throws Exception {
		docs = tmp.newFolder( "docs" );
		// A file with the name and content of notes version 2 is in place before the load, so
		// building marks notes as downloaded and verified. Pictures has no file and stays not
		// downloaded.
		FileWriter present = new FileWriter( new File( docs, "notes-2.txt" ) );
		present.write( "Notizen, Version 2: neu\n" );
		present.close();
		DMOAssetManager dam = new DMOAssetManager( docs.getPath(), "demotest", "ge", "hq", "", "ipad", "0768x1024" );
		dam.downloadAssetCatalogFromServerBuildAssetCatalog( true, recorder );
		recorder.await( "list finished" );

		assertTrue( dam.getDownloadState() );
		assertEquals( 3, dam.getServerAssetCatalog().size() );
		DMOAsset notes = dam.assetNamed( "notes" );
		assertEquals( "2", notes.getAssetVersion() );
		assertTrue( notes.isDownloaded() );
		assertTrue( notes.isVerified() );
		assertFalse( dam.assetNamed( "pictures" ).isDownloaded() );
		assertEquals( 233, dam.assetNamed( "pictures" ).getFileSizeOnServer() );
	}

	@Test
	public void catalogLoadFailsOnAnswerThatIsNoCatalog() throws Exception {
		docs = tmp.newFolder( "docs" );
		// The server does not know this app, and its answer is reported as a failed list, not as
		// an empty catalog.
		DMOAssetManager dam = new DMOAssetManager( docs.getPath(), "unknownapp", "ge", "hq", "", "ipad", "0768x1024" );
		dam.downloadAssetCatalogFromServerBuildAssetCatalog( true, recorder );
		recorder.await( "list failed" );
		assertFalse( dam.getDownloadState() );
	}

	@Test
	public void catalogLoadFromStagingServer() throws Exception {
		docs = tmp.newFolder( "docs" );
		DMOAssetManager dam = new DMOAssetManager( docs.getPath(), "demotest", "ge", "hq", "", "ipad", "0768x1024" );
		dam.useStagingServer( true );
		// Loads from the staging server without building; it must also list notes at version 2.
		dam.downloadAssetCatalogFromServerBuildAssetCatalog( false, recorder );
		recorder.await( "list finished" );
		assertEquals( "2", dam.latestVersionForAssetNamed( "notes" ) );
	}

	@Test
	public void latestVersions() throws Exception {
		DMOAssetManager dam = loaded( "demotest", true );
		assertEquals( "1", dam.latestVersionForAssetNamed( "pictures" ) );
		// A name the server lacks has no latest version and is never newer. Notes at the server's
		// version is not newer, at local version 1 it is, and it still is once notes leaves the
		// local catalog.
		assertNull( dam.latestVersionForAssetNamed( "none" ) );
		assertFalse( dam.serverHasNewerVersionForAssetNamed( "notes" ) );
		assertFalse( dam.serverHasNewerVersionForAssetNamed( "none" ) );
		dam.assetNamed( "notes" ).setAssetVersion( "1" );
		assertTrue( dam.serverHasNewerVersionForAssetNamed( "notes" ) );
		dam.removeCatalogAssetNamed( "notes", false );
		assertTrue( dam.serverHasNewerVersionForAssetNamed( "notes" ) );
	}

	@Test
	public void downloadArchiveInPlace() throws Exception {
		DMOAssetManager dam = loaded( "demotest", true );
		dam.downloadAssetNamed( "pictures", "1", true, false, "pictures", recorder );
		recorder.await( "all finished" );
		assertEquals( "rot\n", read( "red/color.txt" ) );
		assertEquals( "Bilder\n", read( "index.txt" ) );
		assertTrue( dam.assetNamed( "pictures" ).isDownloaded() );
		// Checks the order: started before the first progress, and progress before complete.
		assertTrue( recorder.events.indexOf( "started pictures" ) < recorder.events.indexOf( "progress pictures" ) );
		assertTrue( recorder.events.indexOf( "progress pictures" ) < recorder.events.indexOf( "complete pictures" ) );
	}

	@Test
	public void downloadFailures() throws Exception {
		DMOAssetManager dam = loaded( "demotest", true );
		// The server has no version 9, so the download fails and notes stays not downloaded.
		dam.assetNamed( "notes" ).setAssetVersion( "9" );
		dam.downloadAssetNamed( "notes", "notes", recorder );
		recorder.await( "failed notes" );
		assertFalse( dam.assetNamed( "notes" ).isDownloaded() );

		// An expected 100 bytes against the actual 233 fails the size check after the transfer, so
		// extraction never runs and no pictures folder appears.
		dam.assetNamed( "pictures" ).setFileSizeOnServer( 100 );
		dam.downloadAssetNamed( "pictures", "pictures", recorder );
		recorder.await( "failed pictures" );
		assertFalse( new File( docs, "pictures" ).exists() );

		try {
			// No catalog holds version 7, so the call throws at once and queues nothing.
			dam.downloadAssetNamed( "pictures", "7", true, true, "pictures", recorder );
			fail( "queued a version no catalog holds" );
		} catch( RuntimeException e ) {
			assertEquals( 0, dam.pendingDownloads() );
		}
		// None of the three attempts leads to all finished.
		assertFalse( recorder.events.contains( "all finished" ) );
	}

	@Test
	public void resumeQueuesEveryAssetNotDownloaded() throws Exception {
		DMOAssetManager dam = loaded( "demotest", true );
		// Returns how many assets it queued: notes and pictures, since neither is on disk in the
		// fresh docs folder. Once both finish and the total reaches 100, there is nothing left to
		// queue.
		assertEquals( 2, dam.resumeDownloadingAssets( recorder ) );
		recorder.await( "complete notes" );
		recorder.await( "complete pictures" );
		recorder.await( "total 100" );
		assertTrue( new File( docs, "pictures/index.txt" ).exists() );
		assertEquals( 0, dam.resumeDownloadingAssets( recorder ) );
	}

	@Test
	public void noMoreThanMaxDownloadsRunAtOnce() throws Exception {
		// running[0] counts downloads in progress and running[1] the highest count seen. Callbacks
		// come on several threads, so the array's lock guards both.
		final int[] running = { 0, 0 };
		recorder = new Recorder() {
			public void onAssetDownloadStarted( String name ) {
				synchronized( running ) {
					running[1] = Math.max( running[1], ++running[0] );
				}
				super.onAssetDownloadStarted( name );
			}
			// The manager frees the download's slot only after this returns
			public void onAssetDownloadComplete( String name ) {
				try {
					// The sleep keeps a finished download in its slot for a while; if the next one
					// started early, the maximum would reach 2.
					Thread.sleep( 200 );
				} catch( InterruptedException e ) {
				}
				synchronized( running ) {
					running[0]--;
				}
				super.onAssetDownloadComplete( name );
			}
		};
		DMOAssetManager dam = loaded( "demotest", true );
		// The limit of 1 is set after the load and before three downloads, the third a second copy
		// of notes reported as notes 1.
		dam.setMaxConcurrentDownloads( 1 );
		dam.downloadAssetNamed( "notes", "notes", recorder );
		dam.downloadAssetNamed( "pictures", "pictures", recorder );
		dam.downloadAssetNamed( "notes", "1", false, false, "notes 1", recorder );
		recorder.await( "complete notes" );
		recorder.await( "complete pictures" );
		recorder.await( "complete notes 1" );
		assertEquals( 1, running[1] );
	}
}
