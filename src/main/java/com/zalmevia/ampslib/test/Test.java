/*
 * An Android activity that drives DMOAssetManager from a test screen. onCreate builds the manager
 * with fixed application parameters, restores a saved local catalog if it can, and requests the
 * server catalog when the network is reachable. Button presses go through onClick to download,
 * update, save, suspend, resume, cancel, delete or reload assets. The activity is both the manager
 * delegate and the downloader delegate: when the server list loads, it queues every asset not yet
 * downloaded, and it saves the catalog again when all downloads finish and in onDestroy.
 * buildCatalog is passed with every server-catalog request.
 */
package com.zalmevia.ampslib.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalmevia.ampslib.DMOAsset;
import com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.zalmevia.ampslib.DMOAssetManager;
import com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol;
import com.zalmevia.ampslib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Test extends Activity implements View.OnClickListener, DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {
	DMOAssetManager dam;

	String catalogFileName = "local.catalog";

	/**
	 * Tells the server-catalog request whether to build the catalog. It starts true, is set from
	 * the restore result in onCreate, and is cleared after saves in onDestroy, the save button and
	 * the activity's own server-list callback.
	 */
	boolean buildCatalog = true;

	/**
	 * Replaced in onCreate. The catalog path is docsDir + catalogFileName with no separator added,
	 * so docsDir must end in a slash, as the "/files/" suffix does.
	 */
	String docsDir = "/";


	String appName = "demotest";

	String locale = "ge";
	String quality = "hq";
	String appVersion= "";
	String device = "ipad";
	String screenSize = "0768x1024";


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName() + "/files/";
		catalogFileName = "local.catalog";

		// The manager is created only after docsDir holds the external storage path, so it works
		// in that directory.
		dam = new DMOAssetManager( docsDir, appName, locale, quality, appVersion, device, screenSize);

		dam.setNetworkUseWifiOnly( false );
		try {
			// A successful restore means a local catalog exists and need not be rebuilt. Any
			// IOException sets buildCatalog back to true for the server request below.
			dam.restoreLocalAssetCatalogStateFromFileAtPath( docsDir + catalogFileName );
			buildCatalog = false;
		} catch (IOException e) {
			e.printStackTrace();
			buildCatalog = true;
		}

		Log.d(this.getClass().getSimpleName(), "Network Reachable: "+dam.isNetworkReachable(getApplicationContext()));

		// download catalog from server
		if( dam.isNetworkReachable(getApplicationContext()) )
			dam.downloadAssetCatalogFromServerBuildAssetCatalog( buildCatalog, this );

		// Every button shares this activity as its listener; onClick tells them apart by view id.
		Button b = (Button) findViewById(R.id.downloadAllServerAssetsBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.updateDownloadedAssetsBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.saveLocalAssetCatalogBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.downloadNamedAssetBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.suspendDownloadedQueueBtn);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.resumeDownloadedQueueBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.cancelDownloadsBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.deleteDownloadsBtn);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.buttonReloadServerAssets);
		b.setOnClickListener(this);

		Log.d(this.getClass().getSimpleName(), "Network Status: "+dam.isNetworkReachable(getApplicationContext()));

    }

	@Override
	protected void onDestroy() {
		try {
			// Downloads are stopped before the catalog is written. A save failure is only printed,
			// and super.onDestroy still runs.
			dam.stopAllDownloads();
			dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName );
			buildCatalog = false;
		} catch (IOException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case  R.id.downloadAllServerAssetsBtn:{
				// This anonymous delegate repeats the activity's own callback but reports
				// downloads to Test.this. It does not clear buildCatalog, and it ignores a save
				// error without logging it.
				dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, new DMOAssetManagerDelegateProtocol() {
					@Override
					public void assetManagerServerListDidFinishLoading() {

						Collection<DMOAsset> localCatalog;
						localCatalog = dam.getCurrentLocalAssetCatalog().values();
						for (DMOAsset asset : localCatalog) {
							if (!asset.isDownloaded()) {
								dam.downloadAssetNamed(asset.getAssetName(), asset.getAssetVersion(), asset.isArchive(), asset.extractToSubdirectory(), asset.getAssetName(), Test.this);
							}
						}

						try {
							dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
						} catch (IOException e) {
						}
					}
					@Override
					public void assetManagerServerListDidFailWithError(Throwable th) {
						Log.d("Test", "Build Catalog failed: "+th.getMessage());
					}
				});
				break;
			}
			case R.id.updateDownloadedAssetsBtn:
				Log.d(this.getClass().getSimpleName(), "Network Reachable: "+dam.isNetworkReachable(getApplicationContext()));

				// The loop below runs right after the refresh request, in the same call, on the
				// catalog as it stands at that point, not in the delegate callback.
				if( dam.isNetworkReachable(getApplicationContext()) ) {

					// refresh catalog
					dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
				}

				// download assets that have a newer version on the server
				Collection<DMOAsset> locCat = dam.getCurrentLocalAssetCatalog().values();
				Log.d(this.getClass().getSimpleName(), "Local Assets: "+locCat.size());
				Log.d(this.getClass().getSimpleName(), "Server Assets: "+dam.getServerAssetCatalog().size());
				for (DMOAsset asset : locCat ) {
					Log.d(this.getClass().getSimpleName(), "L: "+asset.getAssetName()+" v"+asset.getAssetVersion());
					Log.d(this.getClass().getSimpleName(), "S: "+asset.getAssetName()+" v"+dam.latestVersionForAssetNamed(asset.getAssetName()));
					if( dam.serverHasNewerVersionForAssetNamed(asset.getAssetName()) ) {
						Log.d(this.getClass().getSimpleName(), "Downloading: "+asset.getAssetName());
						// Requests the server's latest version while reusing the local entry's
						// archive and subdirectory flags; the asset name is also passed as the
						// user info.
						dam.downloadAssetNamed(asset.getAssetName(),dam.latestVersionForAssetNamed(asset.getAssetName()), asset.isArchive(), asset.extractToSubdirectory(), asset.getAssetName(), this);
					}
				}
				break;
			case R.id.downloadNamedAssetBtn:
				EditText et = (EditText) findViewById( R.id.assetNameEditText );
				String assetName = et.getText().toString();
				// The typed text is passed as both string arguments.
				dam.downloadAssetNamed(assetName, assetName, this);
				break;
			case R.id.saveLocalAssetCatalogBtn:
				try {
					dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName );
					buildCatalog = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case R.id.suspendDownloadedQueueBtn:
				dam.suspendDownloadQueue();
				break;
			case R.id.resumeDownloadedQueueBtn:
				dam.resumeDownloadQueue();
				break;
			case R.id.cancelDownloadsBtn:
				dam.stopAllDownloads();
				break;
			case R.id.deleteDownloadsBtn:
				// The values are copied into a list first, so the loop does not walk the catalog's
				// live values view while removeCatalogAssetNamed may change it.
				List<DMOAsset> localCatalog = new ArrayList<DMOAsset>(dam.getCurrentLocalAssetCatalog().values());
				for (DMOAsset asset : localCatalog ) {
					dam.removeCatalogAssetNamed(asset.getAssetName(), true);
				}
				break;
			case R.id.buttonReloadServerAssets:
				dam.appendNewServerAssetsToLocalAssetCatalog();
				break;
		}
	}

	@Override
	public void assetManagerServerListDidFinishLoading() {
		System.out.println("Serverlist finished loading.");

		// Only the save can throw IOException here. If it fails, buildCatalog stays as it was, so
		// the next request builds the catalog again.
		try {
			Collection<DMOAsset> localCatalog;
			localCatalog = dam.getCurrentLocalAssetCatalog().values();
			for (DMOAsset asset : localCatalog) {
				if (!asset.isDownloaded()) {
					dam.downloadAssetNamed(asset.getAssetName(), asset.getAssetVersion(), asset.isArchive(), asset.extractToSubdirectory(), asset.getAssetName(), this);
				}
			}

			dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName );
			buildCatalog = false;
		} catch (IOException e) {
			Log.e("Test", "Cannot save to: "+docsDir+catalogFileName);
		}

	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable lastError) {
		System.out.println("Serverlist finished failed.");

	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d("", "onAssetDownloadAllFinished CALLED");

		try {
			// Saves the catalog once the whole download queue has finished; a failure is only
			// logged.
			dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName );
		} catch (IOException e) {
			Log.e("", "Cannot save to: "+docsDir+catalogFileName);
		}
	}

	@Override
	public void onAssetDownloadComplete(String currentAssetName) {
		Log.d("", "onAssetDownloadComplete CALLED: "+currentAssetName );
	}

	@Override
	public void onAssetDownloadCancelled(String currentAssetName) {
		Log.d("", "onAssetDownloadCancelled CALLED: "+currentAssetName );
	}

	@Override
	public void onAssetDownloadStarted(String currentAsset) {

		Log.d("", "onAssetDownloadStarted CALLED: "+ currentAsset);
	}

	@Override
	public void onAssetDownloadFailed(String currentAssetName, Exception downloadError) {
		Log.d("", "onAssetDownloadFailed CALLED: "+currentAssetName+", Error: "+downloadError.toString());
	}

	@Override
	public void onAssetDownloadProgressUpdate(String currentAsset, float percentDownloaded) {
		Log.d("", "onAssetDownloadProgressUpdate CALLED: "+ currentAsset +", percentDownloaded: "+percentDownloaded+" %");
	}

	/**
	 * Last logged whole percent. Example: 3.7 truncates to 3 (odd, skipped); 4.2 gives 4 (even and
	 * new, logged, oldPercent becomes 4); 4.9 gives 4 again (skipped); 6.0 is logged. Because
	 * oldPercent starts at 0, values below 1 are never logged.
	 */
	int oldPercent = 0;
	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		// log only on even whole-percent changes
		if( ( (int) percentDownloaded != oldPercent ) && ( (int)percentDownloaded % 2 == 0 ) ) {
			Log.d("", "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: " + percentDownloaded + " %");
			oldPercent = (int) percentDownloaded;
		}
	}

}
