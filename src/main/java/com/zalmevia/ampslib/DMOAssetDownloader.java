/*
 * Fetches one item's source over HTTP into its destination file on a worker thread, then checks
 * the byte count if asked and unzips archives. startDownload tells listeners of the start on the
 * caller's thread; the worker then reports progress per chunk and either complete or failed.
 * cancelDownload can run on any thread: it sets the volatile flag and aborts the shared volatile
 * request, so the worker's blocking read throws. A failure after a cancel is not reported and the
 * file is deleted, so listeners hear cancelled instead of failed.
 */
package com.zalmevia.ampslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads a single DMOAssetDownloadItem on a thread of its own, checks its file size, expands it when it is an
 * archive, and informs its listeners about the state of the download.
 *
 */
public class DMOAssetDownloader {
	/**
	 * The item to download
	 */
	private DMOAssetDownloadItem item;
	/**
	 * Listeners, informed with the item's userInfo
	 */
	private List<DMOAssetDownloadListener> listeners = new ArrayList<DMOAssetDownloadListener>();
	/**
	 * The running request, aborted on cancel
	 */
	private volatile HttpGet request;
	/**
	 * Written by cancelDownload and read by the worker without locking. Nothing here ever sets it
	 * back to false.
	 */
	private volatile boolean cancelled = false;

	public DMOAssetDownloader( DMOAssetDownloadItem item ) {
		this.item = item;
	}

	public void addDownloadListener( DMOAssetDownloadListener listener ) {
		listeners.add( listener );
	}

	public DMOAssetDownloadItem getItem() {
		return item;
	}

	/**
	 * Informs the listeners of the start before it returns, since the manager counts running downloads by that call,
	 * then downloads on a thread of its own.
	 */
	public void startDownload() {
		// Runs before the worker thread exists, so every listener sees the start before any
		// progress, complete or failed call.
		for( DMOAssetDownloadListener listener : listeners )
			listener.onDownloadStarted( item.getUserInfo(), this );

		new Thread( new Runnable() {
			@Override
			public void run() {
				File dest = new File( item.getDestination() );
				try {
					transfer( dest );
					// Compares the bytes on disk with the expected size. For example, a 233-byte
					// file against an expected 100 throws here, before any extraction.
					if( item.isCheckFileSize() && dest.length() != item.getFileSize() )
						throw new IOException( dest + " has " + dest.length() + " bytes, " + item.getFileSize() + " expected" );
					// Runs only after the size check, so a file of the wrong size is never
					// expanded; the archive file stays in place after extraction.
					if( item.isArchive() )
						extract( dest );
				} catch( Exception e ) {
					// Errors from the transfer, the size check or extraction all land here. After
					// a cancel, the abort's exception is expected and cancelDownload has already
					// told the listeners, so the file is only deleted again in case the worker
					// wrote to it after cancelDownload's delete.
					if( cancelled ) {
						dest.delete();
					} else {
						for( DMOAssetDownloadListener listener : listeners )
							listener.onDownloadFailed( item.getUserInfo(), e );
					}
					return;
				}
				for( DMOAssetDownloadListener listener : listeners )
					listener.onDownloadComplete( item.getUserInfo() );
			}
		}).start();
	}

	/**
	 * Stops the transfer, removes the partial file and informs the listeners.
	 */
	public void cancelDownload() {
		// Set before the abort, so when the worker's read throws it already sees the cancel and
		// reports no failure.
		cancelled = true;
		// Read once into a local because the worker may set the field at any time. Null means no
		// request exists yet; transfer checks the flag right after creating one.
		HttpGet running = request;
		if( running != null )
			running.abort();
		new File( item.getDestination() ).delete();
		for( DMOAssetDownloadListener listener : listeners )
			listener.onDownloadCancelled( item.getUserInfo() );
	}

	/**
	 * Builds a fresh client for each call with its own single connection manager and timeouts of
	 * 60 s to connect and 90 s on the socket, in milliseconds. It stores the request in the shared
	 * field for cancelDownload and streams the body into dest. Any status other than 200,
	 * including 206, throws before the destination file is opened.
	 */
	private void transfer( File dest ) throws IOException {
		SchemeRegistry s = new SchemeRegistry();
		s.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		s.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams p = new BasicHttpParams();
		p.setParameter( "http.connection.timeout", 60000 );
		p.setParameter( "http.socket.timeout", 90000 );
		DefaultHttpClient client = new DefaultHttpClient( new SingleClientConnManager(p, s), p );
		try {
			request = new HttpGet( item.getSource() );
			// A cancel that came before the request was set is seen here; a later one aborts it.
			if( cancelled )
				throw new IOException( "Download cancelled" );
			HttpResponse response = client.execute( request );
			if( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK )
				throw new IOException( "Server answered " + response.getStatusLine() + " for " + item.getSource() );

			dest.getParentFile().mkdirs();
			InputStream in = response.getEntity().getContent();
			// Opening truncates any earlier file, so a retry starts from byte zero instead of
			// appending.
			OutputStream out = new FileOutputStream( dest );
			try {
				byte[] buffer = new byte[8192];
				long received = 0;
				int n;
				while( (n = in.read( buffer )) != -1 ) {
					out.write( buffer, 0, n );
					received += n;
					// Gets the chunk size and the running total: chunks of 8192 and 1808 bytes
					// give (8192, 8192) and then (1808, 10000).
					for( DMOAssetDownloadListener listener : listeners )
						listener.onDownloadProgressUpdate( item.getUserInfo(), n, received );
				}
			} finally {
				// Closes both streams even when a read throws, as it does after cancelDownload
				// aborts the request.
				out.close();
				in.close();
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Expands the zip archive into its own folder, or into a folder beside it named after it without its extension.
	 */
	private void extract( File archive ) throws IOException {
		File dir = archive.getParentFile();
		if( item.extractToSubdirectory() ) {
			String name = archive.getName();
			// Strips only the last extension: pictures.zip gives pictures and a.b.zip gives a.b.
			// The dot > 0 test keeps a name such as .zip, or one with no dot, whole.
			int dot = name.lastIndexOf( '.' );
			dir = new File( dir, dot > 0 ? name.substring( 0, dot ) : name );
		}
		ZipInputStream zip = new ZipInputStream( new FileInputStream( archive ) );
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while( (entry = zip.getNextEntry()) != null ) {
				File file = new File( dir, entry.getName() );
				if( entry.isDirectory() ) {
					file.mkdirs();
					continue;
				}
				// Archives need not list a folder before the files in it, so each file entry
				// creates its own parent folders.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream( file );
				try {
					int n;
					// Returns -1 at the end of the current entry, not of the archive, so this loop
					// copies exactly one entry.
					while( (n = zip.read( buffer )) != -1 )
						out.write( buffer, 0, n );
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
