/*
 * Keeps a local catalog of downloadable assets in step with a server listing, and downloads their
 * files into a documents directory. A catalog fetch runs on its own thread and parses the JSON
 * into serverAssetCatalog and serverVersionCatalog. On request it also copies new or newer entries
 * into currentLocalAssetCatalog, which can be saved to and restored from a text file. Downloads
 * are requested by name and version and queued as DMOAssetDownloader objects. A looper thread
 * created by the constructor starts them while currentDownload holds fewer than maximumDownloads
 * entries, and listener callbacks mark assets downloaded and pass events on to the caller's
 * delegate. File checks, deletion and downloads accept only file names that resolve inside the
 * documents directory.
 */
package com.zalmevia.ampslib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMOAssetManager {
	
	/**
	 * Written to the log once by each constructor.
	 */
	private  final String kDMOAMPSVersion = "AMPS Android Client Library v1.0.01 (20130729)";
	/**
	 * Sent as the api parameter of the catalog request only; download URLs don't carry it.
	 */
	private  final String kServerAPIVersion = "2";
	
	private  String docsDir;
	private  String appVer;
	private  String appName;
	private  String device;
	/**
	 * Screen size as sent to the server, such as "0800x0480" from the first constructor or
	 * whatever string the second is given.
	 */
	private  String sizeString;
	private  String locale;
	private  String quality;
	
	/**
	 * Free space, in megabytes, that must remain after an asset's uncompressed size is subtracted.
	 */
	private  int minFileSpace = 10;
	/**
	 * Upper bound on entries in currentDownload before the queue loop stops polling new downloads.
	 */
	private  int maximumDownloads = 2;
	/**
	 * When true, only a Wi-Fi connection counts as reachable.
	 */
	private  boolean useWifiOnly = true;
	private  boolean useStagingServer = false;
	/**
	 * True after the most recent catalog fetch parsed successfully, false after a failed one.
	 */
	private	 boolean assetCatalogDownloaded = false;
	
	/**
	 * Every distinct name and version pair from the last catalog fetch, so one name can appear
	 * with several versions.
	 */
	private List<DMOAsset> serverAssetCatalog = new ArrayList<DMOAsset>();
	/**
	 * The app's working catalog, one asset per name; a later put for the same name replaces the
	 * earlier entry and its downloaded flag.
	 */
	private  HashMap<String, DMOAsset> currentLocalAssetCatalog = new HashMap<String, DMOAsset>();
	/**
	 * Highest version string seen per asset name in the last fetch, compared as a double.
	 */
	private  HashMap<String, String> serverVersionCatalog = new HashMap<String, String>();
	
	/**
	 * A concurrent queue, because downloads are offered from the caller's thread and polled on
	 * dlThread.
	 */
	private  Queue<DMOAssetDownloader> queue = new ConcurrentLinkedQueue<DMOAssetDownloader>();
	/**
	 * Read by the queue loop on dlThread; volatile so that suspendDownloadQueue's write is seen
	 * there.
	 */
	private volatile boolean contDl = true;
	private	volatile boolean jsonDownloadInProgress = false;
	/**
	 * Downloads in progress keyed by their userInfo, so two downloads with the same userInfo share
	 * one slot.
	 */
	private Map<String, DMOAssetDownloader> currentDownload = Collections.synchronizedMap( new HashMap<String, DMOAssetDownloader>() );
	
	/**
	 * Volatile so the spin in resumeDownloadQueue sees the value assigned on dlThread.
	 */
	private volatile Handler handler;
	/**
	 * A looper thread that only exists to run the queue loops posted by resumeDownloadQueue;
	 * nothing in this class quits the looper.
	 */
	private Thread dlThread = new Thread(new Runnable()
	{
        @Override
        public void run()
        {
    		Looper.prepare();
    		
    		handler = new Handler();		
    		
    		Looper.loop();
       }
    });
    
	/**
	 * Count recorded by the last resumeDownloadingAssets call.
	 */
	private int totalNumberOfAssetsToDownload;
	private int numberOfPendingAssetsToDownload;
	
	/**
	 * Sum of server file sizes for the current batch; progress totals are computed only while it
	 * is above zero.
	 */
	private long totalFileSize;
	private long totalDataDownloaded;
	
	/**
	 * Derives sizeString from the activity's default display and uses "android" as the device
	 * model.
	 */
	public DMOAssetManager( String docsDir, String appName, String locale, String quality, String appVer, Activity activity )
	{
		Log.i(DMOConstants.TAG, kDMOAMPSVersion);

		this.docsDir = docsDir;
		
		// Creates the documents directory with any missing parents; the mkdirs result isn't
		// checked.
		File f = new File(docsDir);
		if( !f.exists() ){
			f.mkdirs();
		}
		
		this.appName  = appName;
		this.locale   = locale;
		this.quality  = quality;
		this.appVer   = appVer;
		this.device   = "android";
 
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		
		// Height and width are padded with zeros to four digits, so an 800 by 480 display gives
		// "0800x0480"; a value with more than four digits is kept whole.
		this.sizeString = String.format( "%4s",height ).replace(' ','0') + "x" + String.format("%4s",width).replace(' ','0' );
												
		// The handler is set asynchronously once dlThread runs; resumeDownloadQueue waits for it.
		dlThread.start();
	}
	
	/**
	 * Takes the device model and screen size string as given, to be sent in request URLs without
	 * changes.
	 */
	public DMOAssetManager( String docsDir, String appName, String locale, String quality, String appVer, String device,  String sizeString )
	{
		Log.i(DMOConstants.TAG, kDMOAMPSVersion);

		this.docsDir = docsDir;
		
		File f = new File(docsDir);
		if( !f.exists() ){
			f.mkdirs();
		}
		
		this.appName  = appName;
		this.locale   = locale;
		this.quality  = quality;
		this.appVer   = appVer;
		this.device   = device;
 
		this.sizeString = sizeString;
												
		dlThread.start();
	}
	
	
	/**
	 * Any exception, such as a missing Wi-Fi NetworkInfo, makes the method report that the network
	 * is unreachable.
	 */
	public boolean isNetworkReachable( Context appContext ){
		try {
			ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			
			if ( useWifiOnly )
			{
				NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// In Wi-Fi only mode a connected mobile network is ignored.
				return networkInfo.isConnected();
			    
			}else{
			
				NetworkInfo ni = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
				// A device with no mobile network info, such as a Wi-Fi only tablet, is reachable
				// through Wi-Fi alone.
				boolean isMobileOnline = ni != null && ni.isConnected();
				ni = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
				boolean isWifionline = ni.isConnected();
				
	
				return ( isWifionline || isMobileOnline );
			}
		} catch( Exception ex ){
			return false;
		}
	}
	

	/**
	 * Starts an asynchronous fetch of the server listing and returns at once; a call made while a
	 * fetch is running does nothing and gets no callback.
	 */
	public void downloadAssetCatalogFromServerBuildAssetCatalog( final boolean buildCatalog, final DMOAssetManagerDelegateProtocol  delegate )
	{
		// The query carries the device model, locale, screen size, quality and API version.
		final String compURL = serverToUse() + "listassets/" + appName + "?deviceModel=" + device + "&language=" + locale + "&screenSize=" + sizeString + "&assetQuality=" + quality + "&api=" + kServerAPIVersion;
	
		if( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, "request uri: " + compURL);
		
		// The flag is set before the new thread starts, and it is cleared on success and on failure.
		if ( !jsonDownloadInProgress )
		{
			jsonDownloadInProgress = true;
			// A new thread is made for each fetch, so the delegate's callbacks arrive on that
			// thread, not on the caller's.
			Thread download = new Thread( new Runnable() {
	
				@Override
				public void run() {
										
				    ClientConnectionManager cm = null;
				    try {
						
				        // Create a new HttpClient
				    	  SchemeRegistry s = new SchemeRegistry();
				    	  // Registers plain HTTP on port 80 and HTTPS on port 443 with the
				    	  // library's default socket factories.
				    	  s.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				    	  s.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				    	  HttpParams p = new BasicHttpParams();
				    	  p.setParameter("http.conn-manager.max-total", 30 );
				    	  p.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
				    	  p.setParameter("http.protocol.expect-continue", false);
				    	  HttpProtocolParams.setVersion(p, HttpVersion.HTTP_1_1);
				    	  // A single-connection manager is enough for the one GET; it is shut down
				    	  // in the finally block.
				    	  cm = new SingleClientConnManager(p, s);
				    	  DefaultHttpClient client = new DefaultHttpClient(cm, p);
				    	  
				        HttpGet getRequest = new HttpGet( compURL );
 
				        // Allows 60 seconds to connect and 90 seconds between reads.
				        getRequest.getParams().setParameter( "http.connection.timeout", 60000 );
				        getRequest.getParams().setParameter( "http.socket.timeout", 90000 );

				        JSONObject json = null;
				        
						if ( DMOConstants.DEBUG_LOGGING )
							Log.d(DMOConstants.TAG, "Connecting to Server...");
							
				        
			            //Send GET request 
				        HttpResponse getResponse = client.execute( getRequest );
				 
				        // An answer with no entity is turned into an IOException so it takes the
				        // failure path.
				        final HttpEntity responseEntity = getResponse.getEntity();
				       	String result = "";
				        if ( responseEntity != null )
				        {				
				        	InputStream instream = responseEntity.getContent();
				        	result = convertStreamToString(instream);

				        	instream.close();
				        	
							json = new JSONObject(result);
							
							if ( DMOConstants.DEBUG_LOGGING )
								Log.d(DMOConstants.TAG, "Server Response:" + json.toString() );
				        	
					        // Both flags are cleared before parsing; if parsing or the success
					        // callback throws, the Throwable catch sets assetCatalogDownloaded
					        // back to false and the delegate also gets the failure callback.
					        assetCatalogDownloaded = true;
					        jsonDownloadInProgress = false; 
					        
							processAssetListServerData( buildCatalog, json );
	                        if ( delegate  != null )
	                          delegate.assetManagerServerListDidFinishLoading();
				        }
				        else
				        	throw new IOException( "The server answered without a body." );
				        
				    } catch ( JSONException e ) {
				    	// Parse errors from new JSONObject land here; a JSONException inside
				    	// processAssetListServerData comes wrapped in a RuntimeException and
				    	// reaches the Throwable catch instead.
				    	assetCatalogDownloaded = false;
				    	jsonDownloadInProgress = false; 
				    	Log.e(DMOConstants.TAG, "Unable to get assetlist.", e );
				    	if ( delegate != null )
				    	  delegate.assetManagerServerListDidFailWithError( new RuntimeException( "Unable to get assetlist.", e ) );
					} catch ( Throwable t) {
				    	assetCatalogDownloaded = false;
				    	jsonDownloadInProgress = false; 
				    	Log.e(DMOConstants.TAG, "Unable to get assetlist.", t );
				    	if ( delegate != null )
                          delegate.assetManagerServerListDidFailWithError( new RuntimeException( "Unable to get assetlist.", t ) );


				    } finally {
				    	// cm is null only if building the client failed before the manager was
				    	// created.
				    	if ( cm != null )
				    		cm.shutdown();
				    }
				}
			});
		
			download.start();
		}
	}
	
	/**
	 * Called by download listeners with the userInfo as the asset name; unknown names are ignored.
	 */
	protected void markAssetNamed(String assetName, boolean isDownloaded) {
		DMOAsset asset = this.currentLocalAssetCatalog.get(assetName);
		
		if ( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, "markAssetNamed: " + assetName);
		
		if ( asset != null )
		{
			asset.setDownloaded(isDownloaded);

			if ( DMOConstants.DEBUG_LOGGING )
				Log.d(DMOConstants.TAG, "isDownloaded: " + isDownloaded);
		}
	}

	public String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the
	     * BufferedReader.readLine() method. We iterate until the
	     * BufferedReader return null which means there's no more
	     * data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    // Bytes are decoded with the platform default charset, and every line, the last included,
	    // gets a trailing newline, so "a\r\nb" becomes "a\nb\n".
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	// A read that fails midway is passed on, so a cut-off answer isn't taken as whole.
	    	throw new RuntimeException( "Unable to read the server's answer.", e );
	    } finally {
	        try {
	        	// The stream is closed here whether reading succeeded or not.
	        	is.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Rebuilds both server catalogs from input.result.data, so the entries of an earlier fetch are
	 * lost even if this one fails partway.
	 */
	private void processAssetListServerData( boolean buildAssetCatalogAfterParsing, JSONObject input )
	{
		serverAssetCatalog.clear();
		serverVersionCatalog.clear();
		
		if ( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, "JSONObject input: " + input.toString() );
		
	    // Declared outside the loop so the error message names the last asset parsed before the
	    // failure.
	    String assetName = null;	
		try {
			JSONObject result = input.getJSONObject("result");
			JSONArray data = result.getJSONArray("data");

			int ind;
			for (ind = 0; ind < data.length(); ind++) {
				DMOAsset newAsset;
				boolean isUpdateToExistingAsset = false;
				boolean isAddingNewAsset = false;		
		    	JSONObject assetData = data.getJSONObject(ind);
			    newAsset = initDMOAssetFromAssetDict(assetData);
			    assetName = newAsset.getAssetName();
			    	    
			    boolean assetFoundInServerAssetCatalog = false;
			    // serverAssetCatalog keeps every version listed for a name, a repeat of the same
			    // name and version once, while serverVersionCatalog keeps the highest version seen.
			    for( DMOAsset serverAsset : serverAssetCatalog ){
			    	if( serverAsset.getAssetName().equals(assetName) && serverAsset.getAssetVersion().equals(newAsset.getAssetVersion()) ){
			    		assetFoundInServerAssetCatalog = true;
			    		break;
			    	}
			    }
			    
			   	if( !assetFoundInServerAssetCatalog ){
			    	serverAssetCatalog.add( newAsset );
				}
				
				// Versions compare as doubles: entries "1", "2", "1.5" for one name give 1 (new),
				// then 2 (update), and 1.5 leaves 2 in place.
				double assetVer = Double.parseDouble(newAsset.getAssetVersion());
				
				// See if this is an update to an existing asset
				String catalogVer = serverVersionCatalog.get(newAsset.getAssetName());
				if( catalogVer != null ) {
					if( assetVer > Double.parseDouble(catalogVer) ) {
						serverVersionCatalog.put(newAsset.getAssetName(), newAsset.getAssetVersion());
						isUpdateToExistingAsset = true;
					}
				}
				else{
					serverVersionCatalog.put(newAsset.getAssetName(), newAsset.getAssetVersion());
					isAddingNewAsset = true;
				}
				
				// With building on, only the first and each higher version reach the local
				// catalog; in the example above, "1" and then "2" are added, and "2" replaces "1"
				// by name.
				if( buildAssetCatalogAfterParsing && (isUpdateToExistingAsset || isAddingNewAsset) ){
					addServerAssetToAssetList(assetData);
				}
			}

		}catch( JSONException jsonException ){
			throw new RuntimeException( "Failed to update server catalog list at or after asset: " + assetName, jsonException );
		}
	}
	
    /**
     * Builds an asset from separate values and appends it to serverAssetCatalog, without the name
     * and version duplicate check or a deployment type.
     */
    private void addServerAssetToAssetList( String assetName, String fileName, String type, boolean isArchive, boolean extractToSubdirectory, String device, boolean isDown, String lang, String qual, String screenSize, long size, long sizeUncomp, String ver, boolean isVerified )
	{
		DMOAsset asset = new DMOAsset();
		asset.setAssetName( assetName );
		asset.setFileName( fileName );
		asset.setUserAssetType( type );
		asset.setArchive( isArchive );
		asset.setExtractToSubdirectory( extractToSubdirectory );
		asset.setDevice( device );
		asset.setDownloaded( isDown );
		asset.setLocale( lang );
		asset.setQuality( qual );
		asset.setScreenSize( screenSize );
		asset.setFileSizeOnServer(size);
		asset.setFileSizeUncompressed(sizeUncomp);
		asset.setAssetVersion( ver );
		asset.setVerified( isVerified );
	    serverAssetCatalog.add( asset );
	    
	    if( DMOConstants.DEBUG_LOGGING )
	    	Log.d(DMOConstants.TAG, asset.getAssetName() + " has been added to server catalog");
	
	}
	
	/**
	 * Maps one listing entry onto a new asset that is marked not downloaded, not verified and
	 * required; a missing key is rethrown as a RuntimeException that quotes the whole entry.
	 */
	public DMOAsset initDMOAssetFromAssetDict(JSONObject assetData) {

		DMOAsset newAsset = new DMOAsset();

		try {
			newAsset.setScreenSize( assetData.getString("screenSize") );
			newAsset.setDevice( assetData.getString("deviceModel") );
			newAsset.setAssetName( assetData.getString("asset") );
			newAsset.setFileName( assetData.getString("fileName") );
			newAsset.setAssetVersion( assetData.getString("assetVersion") );
			newAsset.setLocale( assetData.getString("language") );
			newAsset.setQuality( assetData.getString("assetQuality") );
			newAsset.setArchive( assetData.getBoolean("archive") );
			newAsset.setExtractToSubdirectory( assetData.getBoolean("extractToSubdirectory") );

			
			newAsset.setDownloaded( false );
			newAsset.setVerified( false );
			newAsset.setDeploymentType( DMOAsset.DMOAssetDeploymentType.AssetTypeRequired );
			newAsset.setUserAssetType( assetData.getString("assetType") );
			// Both sizes are read as strings and parsed as longs.
			newAsset.setFileSizeOnServer( Long.parseLong( assetData.getString("fileSize") ) );
			newAsset.setFileSizeUncompressed( Long.parseLong( assetData.getString("fileSizeUncompressed") ) );

		}catch( JSONException jsonException ){
			throw new RuntimeException( "JSONException occured while create new DMOAsset from Json: " + assetData.toString() , jsonException );
		}
		return newAsset;
	}

	/**
	 * Puts one server entry into the local catalog, deciding its downloaded and verified flags
	 * from the file already on disk.
	 */
	private void addServerAssetToAssetList( JSONObject assetData )
	{
		DMOAsset newAsset;		
	    newAsset = initDMOAssetFromAssetDict( assetData );
	    
		// For a plain file the uncompressed size equals the download size, so the verification
		// below compares the file length with the server size.
		if( !newAsset.isArchive() )
			newAsset.setFileSizeUncompressed(newAsset.getFileSizeOnServer());
				
	    // A file of exactly the server size counts as downloaded only for non-archives; an archive
	    // stays marked not downloaded.
	    if( isAssetFileDownloadedNamed( newAsset.getFileName(), newAsset.getFileSizeOnServer() ) ){
	    	if( newAsset.isArchive() )
	    		newAsset.setDownloaded(false);
	    		else
	    			newAsset.setDownloaded(true);
	    	    }
	    // Replaces any local entry of the same name, including its downloaded flag.
	    currentLocalAssetCatalog.put(newAsset.getAssetName(), newAsset);
	    
	    DMOAsset newlySavedAsset = assetNamed( newAsset.getAssetName() );
	    if( newlySavedAsset == null ){
	    	Log.e(DMOConstants.TAG, "newlySavedAsset is null");
	    }
	    
	    // Verification compares the file's length with the uncompressed size stored on the asset.
	    if( isAssetFileNamed( newAsset.getFileName(), newAsset.getAssetName()) ){
	    	newlySavedAsset.setVerified(true);
	    	if( DMOConstants.DEBUG_LOGGING )
	    		Log.d(DMOConstants.TAG, "Asset " + newAsset.getAssetName() + "(fileName: "+ newAsset.getFileName() + ")size verified to be " + newAsset.getFileSizeOnServer() + " bytes");
	    }else{
	    	if( DMOConstants.DEBUG_LOGGING )
	    		Log.d(DMOConstants.TAG, "Asset has not yet been downloaded");
	    }
	}

	
	/**
	 * Returns null for a name the last fetch didn't list.
	 */
	public String latestVersionForAssetNamed(String assetName)
	{
		return serverVersionCatalog.get(assetName) ;
	}
	
	/**
	 * Decides whether the local copy is older than the server's latest version; a name the server
	 * doesn't list is never newer.
	 */
	public boolean serverHasNewerVersionForAssetNamed(String assetName)
	{
		try{
			DMOAsset asset = assetNamed(assetName);
			
			String serverVer = latestVersionForAssetNamed( assetName );
			if( serverVer == null )
				return false;
				
			if( asset == null && serverVer != null )
				return true;
			
			// Local "1.5" against server "2" gives true; equal or higher local versions give
			// false.
			if( Double.parseDouble( asset.getAssetVersion() ) >= Double.parseDouble( serverVer ) ){
				return false;
			}else{
				return true;
			}
		}catch( Exception ex ){
			// Any failure while comparing, such as an unparsable version, is reported as a newer
			// version.
			return true;
		}
	}
	
	public void useStagingServer(boolean useStagingServer){
		this.useStagingServer = useStagingServer;
	}
	
	/**
	 * Overwrites the file with one description() line per local asset, separated by CRLF, in the
	 * HashMap's iteration order.
	 */
	public void saveLocalAssetCatalogStateToFileAtPath( String path ) throws IOException
	{
		File f = new File( path );
		BufferedWriter output = new BufferedWriter( new FileWriter(f) );
				
		try {
			Collection<DMOAsset> listOfAssets  = currentLocalAssetCatalog.values();
			for(DMOAsset  asset : listOfAssets)
			{
				output.write(asset.description());
				output.write("\r\n");
				output.flush();
			}
		} finally {
			output.close();
		}
		
		if( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, "Local Catalog saved to " + path);
	}
	
	/**
	 * Replaces the local catalog with the assets read back from a file written by
	 * saveLocalAssetCatalogStateToFileAtPath. The catalog is cleared first, so a failure midway
	 * leaves only the lines read so far.
	 */
	public void restoreLocalAssetCatalogStateFromFileAtPath( String path ) throws IOException
	{
		currentLocalAssetCatalog.clear();
		
		File f = new File( path );
		
		BufferedReader input = new BufferedReader( new FileReader(f) );
		try {
			String line;
			while ((line = input.readLine()) != null) 
			{ 
				DMOAsset asset = new DMOAsset();
			
				int begin=0;
				// Each value starts right after its key and runs to the next comma; isVerified,
				// the last one, runs to the closing bracket. The line must keep the description()
				// format.
				asset.setAssetName(line.substring(begin = line.indexOf("asset=")+6,line.indexOf(",", begin)));
				asset.setAssetVersion(line.substring(begin = line.indexOf("ver=")+4,line.indexOf(",", begin)));
				asset.setQuality(line.substring(begin = line.indexOf("quality=")+8,line.indexOf(",", begin)));
				asset.setUserAssetType(line.substring(begin = line.indexOf("type=")+5,line.indexOf(",", begin)));
				asset.setDevice(line.substring(begin = line.indexOf("device=")+7,line.indexOf(",", begin)));
				asset.setFileName(line.substring(begin = line.indexOf("name=")+5,line.indexOf(",", begin)));
				asset.setFileSizeOnServer(Long.parseLong(line.substring(begin = line.indexOf("size=")+5,line.indexOf(",", begin))));
				asset.setFileSizeUncompressed(Long.parseLong(line.substring(begin = line.indexOf("sizeUncomp=")+11,line.indexOf(",", begin))));
				asset.setLocale(line.substring(begin = line.indexOf("language=")+9,line.indexOf(",", begin)));
				asset.setScreenSize(line.substring(begin = line.indexOf("screenSize=")+11,line.indexOf(",", begin)));
				asset.setArchive(Boolean.parseBoolean(line.substring(begin = line.indexOf("isArchive=")+10,line.indexOf(",", begin))));
				asset.setExtractToSubdirectory(Boolean.parseBoolean(line.substring(begin = line.indexOf("extractToSubdirectory=")+22,line.indexOf(",", begin))));
				asset.setDownloaded(Boolean.parseBoolean(line.substring(begin = line.indexOf("isDownloaded=")+13,line.indexOf(",", begin))));
				asset.setVerified(Boolean.parseBoolean(line.substring(begin = line.indexOf("isVerified=")+11,line.indexOf("]", begin))));	
			
				// A later line with the same asset name replaces an earlier one.
				currentLocalAssetCatalog.put(asset.getAssetName(),asset);
			}
		} finally {
			input.close();
		} 
		
		if( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, "Local Catalog restored from " + path);
	}
	
	/**
	 * Only empties the local catalog; nothing is loaded.
	 */
	public void loadAssetCatalogDefaultPlist()
	{		
		currentLocalAssetCatalog.clear();
	}
	
	/**
	 * Registers an asset by hand with this manager's device, locale and quality, an undefined user
	 * type and unknown sizes.
	 */
	public void addAssetNamed( String assetName, String fileName, DMOAsset.DMOAssetDeploymentType type, boolean isArchive, boolean extractToSubdirectory )
	{
		DMOAsset asset = new DMOAsset();
		asset.setAssetName(assetName);
		asset.setFileName(fileName);
		asset.setUserAssetType(DMOAsset.DMO_Undefined);
		asset.setArchive(isArchive);
		asset.setExtractToSubdirectory(extractToSubdirectory);
		asset.setDevice(device);
		asset.setDownloaded(false);
		asset.setLocale(locale);
		asset.setQuality(quality);
		asset.setFileSizeOnServer(DMOAsset.kFileSizeUnknown);
		asset.setFileSizeUncompressed(DMOAsset.kFileSizeUnknown);
		asset.setVerified(false);
		asset.setDeploymentType(type);
		
		// The expected size is kFileSizeUnknown here, so any existing file counts as downloaded.
		if( isAssetFileDownloadedNamed( fileName, asset.getFileSizeOnServer() ) ){
			asset.setDownloaded(true);
		}
		
		// Replaces any local entry of the same name.
		currentLocalAssetCatalog.put(asset.getAssetName(),asset);
		
		if( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, asset.getAssetName() + " has been added to local catalog");
	}
	
	public DMOAsset assetNamed(String assetName)
	{
		return currentLocalAssetCatalog.get(assetName);
	}
	
	public void markDownloadStatusOfAssetNamed( String assetName, boolean isDown )
	{
		DMOAsset asset = assetNamed(assetName);
		if (asset != null )
				asset.setDownloaded(isDown);
	}
	/**
	 * The asset must be listed locally, since its file name is read before it is removed; rm also
	 * deletes the file.
	 */
	public void removeCatalogAssetNamed( String assetName, boolean rm )
	{
		String assetFileName = assetNamed(assetName).getFileName();
		currentLocalAssetCatalog.remove(assetName);
		if( rm )
			removeDownloadedAssetFileNamed(assetFileName);
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so with docsDir "/data/docs" the name
	 * "../x" resolves to "/data/x" and is rejected.
	 */
	private boolean isInsideDocsDir( String fileName )
	{
		try {
			String basePath = new File( docsDir ).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/docs2" from passing the prefix
			// test.
			if( !basePath.endsWith( File.separator ) )
				basePath += File.separator;
			String filePath = new File( docsDir + "/" + fileName ).getCanonicalPath();
			return filePath.startsWith( basePath );
		} catch( IOException e ) {
			// A path that can't be resolved counts as outside.
			return false;
		}
	}
	
	/**
	 * Names that resolve outside docsDir are skipped without notice; the result of delete isn't
	 * checked.
	 */
	public void removeDownloadedAssetFileNamed( String fileName )
	{
		if( !isInsideDocsDir( fileName ) )
			return;
		File file = new File( docsDir + "/" +fileName );
		file.delete();
		
		if( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, fileName + " has been deleted");
	}
	
	public boolean isAssetListedInCatalogNamed(String assetName)
	{
		if(assetNamed(assetName) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * True when the file exists inside docsDir and, unless the expected size is unknown, its
	 * length equals the expected size.
	 */
	public boolean isAssetFileDownloadedNamed( String fileName, long expectedFileSize )
	{
		if( !isInsideDocsDir( fileName ) )
			return false;
		File file = new File( docsDir + "/" +fileName );
		// An unknown expected size (kFileSizeUnknown) is not compared.
		if (file.exists() && (expectedFileSize == DMOAsset.kFileSizeUnknown || file.length() == expectedFileSize)){
			if( DMOConstants.DEBUG_LOGGING )
				Log.d(DMOConstants.TAG, "FILE exist: "+fileName);
			return true;
		}else{
			if( DMOConstants.DEBUG_LOGGING )
				Log.d(DMOConstants.TAG, "FILE doesn't exist: "+fileName);
			return false;
		}
	}
	
	/**
	 * Verifies a file against the uncompressed size of the local asset and marks that asset
	 * verified on a match.
	 */
	public boolean isAssetFileNamed( String fileName, String assetName )
	{
		if( !isInsideDocsDir( fileName ) )
			return false;
		File file = new File( docsDir + "/" +fileName );
		// A missing file also has length 0, so it is rejected by the next check.
		long fileSize = file.length();
		
		if (fileSize == 0)
			return false;
		
		long assetSize = DMOAsset.kFileSizeUnknown;
		DMOAsset asset = assetNamed(assetName);
		if( asset != null )
			assetSize = asset.getFileSizeUncompressed();
			
			// An asset that isn't listed locally keeps the unknown size and is rejected here, so
			// asset is non-null below.
			if ( assetSize == DMOAsset.kFileSizeUnknown )
				return false;
		
		if (assetSize == fileSize){
			asset.setVerified(true);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * An unlisted asset is counted as zero bytes.
	 */
	public boolean isSufficientFileSpaceForAssetNamed( String assetName )
	{
		long fileSize = 0;
		DMOAsset asset = assetNamed(assetName);
		if( asset != null )
			fileSize = asset.getFileSizeUncompressed();
		
		StatFs stat = new StatFs(docsDir);
		// The cast makes the product long, so large volumes don't overflow int.
		long free_memory = (long) stat.getAvailableBlocks() * stat.getBlockSize();	
		
		// minFileSpace is in megabytes, so the default 10 gives 10485760 bytes. The product is
		// computed in long, so values of 2048 or more don't overflow.
		long minMem = (long) minFileSpace * 1024 * 1024;
		// With 50 MB free, a 45 MB asset leaves 5 MB, below the default 10 MB minimum, so the
		// result is false.
		if(free_memory - fileSize < minMem){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Uses the local asset's version and flags; a name not in the local catalog is ignored without
	 * notice.
	 */
	public void downloadAssetNamed(String assetName, String userInfo, 
			    DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate)
	{
		
		DMOAsset asset = assetNamed(assetName);
		if( asset != null ){
			downloadAssetNamed(assetName, asset.getAssetVersion(), asset.isArchive(), asset.extractToSubdirectory(), userInfo, assetDownloaderDelegate);
		}
	}
	/**
	 * Queues a download of one name and version and starts the queue. userInfo keys the download
	 * in currentDownload and is passed to markAssetNamed, so it has to be the asset name for the
	 * downloaded flag to be set.
	 */
	public void downloadAssetNamed(final String assetName, final String version, boolean isArchive, boolean extractToSubdirectory, String userInfo, 
			  final DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate)
	{
		
		String compURL = serverToUse() + "downloadasset/" + appName + "/" + assetName + 
			"?deviceModel=" + device + "&language=" + locale + "&screenSize=" + sizeString + "&assetQuality=" + quality + "&assetVersion=" + version;
		if( DMOConstants.DEBUG_LOGGING )
			Log.e(DMOConstants.TAG, "compURL: "+compURL);
		
		DMOAsset asset = currentLocalAssetCatalog.get(assetName);
		
		// When the local entry is missing or has another version, the exact name and version are
		// looked up in the server catalog, and the match replaces the local entry.
		if(asset == null || !asset.getAssetVersion().equals(version)) {
			asset = null;
			
			// Find asset
			for(DMOAsset serverAsset : getServerAssetCatalog() ) {
				if(serverAsset.getAssetName().equals(assetName) && serverAsset.getAssetVersion().equals(version))
				{
					asset = serverAsset;
					// Set state
					currentLocalAssetCatalog.put(assetName, asset);
					break;
				}
			}
			if(asset == null){
				throw new RuntimeException( "Asset: " + assetName + " with version: "+version+ " not found in server or local catalogs" );
			}
		}
		
		// The file name is checked before building the destination, so a download never writes
		// outside docsDir.
		if( !isInsideDocsDir( asset.getFileName() ) ){
			throw new RuntimeException( "Asset: " + assetName + " with version: "+version+ " has a file name outside the documents directory" );
		}
		
		String dest = docsDir + "/" + asset.getFileName();
		
		// Asset Exists and download is needed
		DMOAssetDownloadItem dlItem = new DMOAssetDownloadItem(compURL, dest, isArchive, extractToSubdirectory,true,asset.getFileSizeOnServer(),userInfo);
		DMOAssetDownloader download = new DMOAssetDownloader( dlItem );
		
		DMOAssetDownloadListener dlListener = new DMOAssetDownloadListener() {
			public void onDownloadStarted(String userInfo,DMOAssetDownloader downloader) {
				// A started download takes one of the maximumDownloads slots until it completes,
				// is cancelled or fails.
				currentDownload.put(userInfo, downloader);		
				if( DMOConstants.DEBUG_LOGGING )
					Log.d(DMOConstants.TAG, "Added Current Download. Total is " + currentDownload.size());
				assetDownloaderDelegate.onAssetDownloadStarted( userInfo );
			}
			
			public void onDownloadComplete( String userInfo ) {
				// The asset is marked downloaded before the delegate hears of it.
				markAssetNamed(userInfo, true);		
				if( DMOConstants.DEBUG_LOGGING )
					Log.d(DMOConstants.TAG, "Completed Current Download. Total is " + currentDownload.size());
				assetDownloaderDelegate.onAssetDownloadComplete( userInfo );
				
				//remove completed download from current download queue
				currentDownload.remove(userInfo);
				// All-finished fires only when a completion empties the map; cancellations and
				// failures don't trigger it.
				if( currentDownload.size() == 0){
					assetDownloaderDelegate.onAssetDownloadAllFinished();
				}
			}

			public void onDownloadCancelled( String userInfo ) {
				currentDownload.remove(userInfo);
				assetDownloaderDelegate.onAssetDownloadCancelled( userInfo );
			}

			// A failure marks the asset not downloaded and frees its slot.
			public void onDownloadFailed( String userInfo, Exception ex ) {
				markAssetNamed(userInfo, false);			
				//remove failed download from current download queue
				currentDownload.remove(userInfo);
				assetDownloaderDelegate.onAssetDownloadFailed( userInfo, ex );
			}

			public void onDownloadProgressUpdate( String userInfo, float dataSizeDownloaded, long currentFileSize) {
				assetDownloaderDelegate.onAssetDownloadProgressUpdate( userInfo, dataSizeDownloaded  );
				// Progress totals are skipped unless resumeDownloadingAssets has set a positive
				// totalFileSize.
				if( totalFileSize > 0 ){
					totalDataDownloaded += dataSizeDownloaded;
					// The percentage is cut to a whole number, so 1023 of 2048 bytes gives 49.0.
					float totalPercentDownload = (int) ((totalDataDownloaded * 100) / totalFileSize );
					if( DMOConstants.DEBUG_LOGGING )
						Log.d(DMOConstants.TAG, " total downloadded "+ totalPercentDownload +"%, total data downloaded: " + totalDataDownloaded + ", totalFileSize: " + totalFileSize + ", currentFileSize: "+ currentFileSize);
					assetDownloaderDelegate.onAssetDownloadTotalProgressUpdate( totalPercentDownload );
				}
			}
		};
		
		download.addDownloadListener(dlListener);
		queue.offer( download );
		if( DMOConstants.DEBUG_LOGGING )
			Log.d(DMOConstants.TAG, assetName + " has been added to download queue");
		resumeDownloadQueue();
	}
	
	/**
	 * Stops the queue loop from polling more downloads; running downloads go on and queued ones
	 * stay queued.
	 */
	public void suspendDownloadQueue()
	{
		contDl = false;
		
		if( DMOConstants.DEBUG_LOGGING ) {
			Log.d(DMOConstants.TAG, "Downloads Suspended");

			for(DMOAssetDownloader dlItem : queue){
				Log.d(DMOConstants.TAG, dlItem.getItem().getUserInfo());
			}
		}
	}
	
	/**
	 * Queues every local asset not yet downloaded, with its name as userInfo, and returns how many
	 * were queued.
	 */
	public int resumeDownloadingAssets(DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate) {
		Log.i("","Resume downloading.");
		int numberOfAssetsToDownload = 0;
		// Each call starts a new batch, so the totals of an earlier one are not carried over.
		totalFileSize = 0;
		totalDataDownloaded = 0;
		try {
		    Collection<DMOAsset> localCatalog = getCurrentLocalAssetCatalog().values();
		    
		    if( DMOConstants.DEBUG_LOGGING )
		    	Log.d(DMOConstants.TAG, "local catalog size: " + localCatalog.size());

		    for(DMOAsset asset : localCatalog )
		    {
		    	//download not finished asset
		    	if( !asset.isDownloaded() ){
		    		if( DMOConstants.DEBUG_LOGGING )
		    			Log.d(DMOConstants.TAG, "fileName: " + asset.getFileName());
		    		// This call replaces the local entry with the same object under the same key,
		    		// so the map isn't changed structurally while its values are iterated.
		    		downloadAssetNamed(asset.getAssetName(), asset.getAssetVersion(), asset.isArchive(), asset.extractToSubdirectory(), asset.getAssetName(), assetDownloaderDelegate);
		    		numberOfAssetsToDownload++;
		    		totalFileSize += asset.getFileSizeOnServer();
		    	}
		    }
		} catch( Exception e ) {
		    // On an exception, such as a version missing from both catalogs, the count queued so
		    // far is returned.
		    return numberOfAssetsToDownload;
		} finally {
			// Recorded on every exit path, including the early return.
			totalNumberOfAssetsToDownload = numberOfAssetsToDownload;
		}
		return numberOfAssetsToDownload;
	}
	
	/**
	 * Sets contDl and posts a loop that starts queued downloads on dlThread.
	 */
	public void resumeDownloadQueue()
	{
		contDl = true;
				
		// The runnable runs on dlThread's looper, so this waits until that thread has set handler.
		// Each call posts another runnable, and these run one after another, never at the same time.
		while( handler == null )
			Thread.yield();
		handler.post(new Runnable() {
			 
            @Override
            public void run()
            {
            	// The loop keeps spinning while all maximumDownloads slots are busy. It ends when
            	// the queue is empty or suspendDownloadQueue clears contDl; it leaves contDl as it is,
            	// so a resume made meanwhile isn't undone.
            	while(contDl)
                {
                	// With maximumDownloads at 2 and two entries in currentDownload, nothing is
                	// polled until a completion, cancellation or failure removes one.
                	if(currentDownload.size() < maximumDownloads) {
                		if( queue.peek() != null ){
                			queue.poll().startDownload();
						}
					}
					// The loop ends as soon as the queue is empty, and each later
					// resumeDownloadQueue call posts a new one.
					if(queue.peek() == null){
						break;
					}
                }
            }
		});
		
		if( DMOConstants.DEBUG_LOGGING ) {
			Log.d(DMOConstants.TAG, "Downloads Resumed: ");

			for(DMOAssetDownloader dlItem : queue){
				Log.d(DMOConstants.TAG, dlItem.getItem().getUserInfo());
			}
		}
	}
	
	/**
	 * Counts queued downloads only, not the ones running.
	 */
	public int pendingDownloads()
	{
		return queue.size();
	}
	
	
	/**
	 * Clearing the queue first ends the queue loop, and nothing new can be started from it.
	 */
	public void stopAllDownloads(){
		//cancel all queue
		queue.clear();
		//cancel current download
		List<DMOAssetDownloader> listDowns = new ArrayList<DMOAssetDownloader>(currentDownload.values());
		// Iterating a copy keeps the loop apart from removals made by onDownloadCancelled.
		for(DMOAssetDownloader dler : listDowns){
			dler.cancelDownload();
		}
		
		// Frees every slot, whether or not each cancellation has been reported yet.
		currentDownload.clear();
		
		if( DMOConstants.DEBUG_LOGGING ) {
			Log.d(DMOConstants.TAG, "Downloads Resumed: ");

			for(DMOAssetDownloader dlItem : queue){
				Log.d(DMOConstants.TAG, "Queued Downloads Cancelled");
			}
		}
	}

	/**
	 * Chooses the base of every request URL from useStagingServer; both request methods append
	 * their paths to it.
	 */
	private String serverToUse(){
		if( this.useStagingServer ){
			return "http://staging-server.example:8080/amps/api/";		
		}else{
			return "https://api-server.example/amps/api/";		
		}
	}
	
	/**
	 * This method loops through the current asset catalog from the server
	 * and appends any new assets to the local catalog
	 */
	public void appendNewServerAssetsToLocalAssetCatalog() {
		for(DMOAsset serverAsset : getServerAssetCatalog()) {
			// Asset does not exist in local catalog
			
			boolean existsInLocalCatalog = isAssetListedInCatalogNamed(serverAsset.getAssetName());
			
			if (!existsInLocalCatalog) {
				String latestVersion = latestVersionForAssetNamed(serverAsset.getAssetName());
				// Only the latest server version of a name is added, and the very same object sits
				// in both catalogs, so marking it downloaded changes both.
				if(serverAsset.getAssetVersion().equals(latestVersion))
				{
					getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
				}
			}
		}
	}
	
	/**
	 * Returns the live synchronized map; iterating it needs a lock on the map itself.
	 */
	public Map<String, DMOAssetDownloader> getCurrentDownload() {
		return currentDownload;
	}

	/**
	 * Returns the live list, not a copy, and it is rebuilt by each catalog fetch.
	 */
	public List<DMOAsset> getServerAssetCatalog() {
		return serverAssetCatalog;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, DMOAsset> getCurrentLocalAssetCatalog() {
		return currentLocalAssetCatalog;
	}
	
	/**
	 * Read by the queue loop on each pass, so a change takes effect without a restart.
	 */
	public void setMaxConcurrentDownloads(int maxDownloads){
		maximumDownloads = maxDownloads;
	}
	
	/**
	 * Reports whether the last catalog fetch succeeded, not the state of file downloads.
	 */
	public boolean getDownloadState(){
		return assetCatalogDownloaded;
	}
	
	/**
	 * The value is in megabytes.
	 */
	public void setMinFileSpace(int minFileSpace) {
		this.minFileSpace = minFileSpace;
	}

	public int getMinFileSpace() {
		return minFileSpace;
	}
	
	public boolean getNetworkUseWifiOnly() {
		return useWifiOnly;
	}

	public void setNetworkUseWifiOnly(boolean useWifi) {
		this.useWifiOnly = useWifi;
	}
}
