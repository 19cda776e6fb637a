/*
 * Stands in for the asset server, which can't be had here: a small working replacement on the JDK's own HTTP
 * server, answering its two calls, listassets and downloadasset, from the files of a data folder.
 *
 * Run from the project's root: java stubs/AssetServer.java <data folder>
 * It serves HTTPS on 127.0.0.1:443, with the self-signed certificate of stubs/asset-server.p12 for
 * api-server.example and staging-server.example, and HTTP on 127.0.0.1:8080.
 *
 * The data folder holds a folder per app, with a file named catalog and the asset files. Each catalog row, by
 * whitespace: asset, version, file name, device, language, screen size, quality, type, archive,
 * extract-to-subdirectory; lines starting with # are skipped. Both are read on every request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AssetServer {
	static final String[] KEYS = { "asset", "assetVersion", "fileName", "deviceModel", "language", "screenSize", "assetQuality", "assetType", "archive", "extractToSubdirectory" };

	static File data;

	public static void main( String[] args ) throws Exception {
		data = new File( args[0] );

		char[] password = "amps-stub".toCharArray();
		KeyStore keys = KeyStore.getInstance( "PKCS12" );
		try( FileInputStream in = new FileInputStream( "stubs/asset-server.p12" ) ) {
			keys.load( in, password );
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( keys, password );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( kmf.getKeyManagers(), null, null );

		HttpsServer https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 443 ), 0 );
		https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 8080 ), 0 );
		for( HttpServer server : new HttpServer[] { https, http } ) {
			server.createContext( "/amps/api/", AssetServer::answer );
			server.start();
		}
		System.out.println( "Asset server ready" );
	}

	static void answer( HttpExchange exchange ) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring( "/amps/api/".length() ).split( "/" );
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for( String pair : raw == null ? new String[0] : raw.split( "&" ) ) {
				String[] kv = pair.split( "=", 2 );
				query.put( URLDecoder.decode( kv[0], StandardCharsets.UTF_8 ), kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
			}
			File app = path.length > 1 ? new File( data, path[1] ) : null;
			if( app == null || !new File( app, "catalog" ).isFile() || path[1].startsWith( "." ) ) {
				send( exchange, 404, "No such app".getBytes() );
			} else if( path[0].equals( "listassets" ) && path.length == 2 ) {
				send( exchange, 200, list( app, query ).getBytes( StandardCharsets.UTF_8 ) );
			} else if( path[0].equals( "downloadasset" ) && path.length == 3 ) {
				File file = null;
				for( String[] row : rows( app ) ) {
					if( row[0].equals( path[2] ) && row[1].equals( query.get( "assetVersion" ) ) )
						file = new File( app, row[2] );
				}
				if( file == null || !file.isFile() )
					send( exchange, 404, "No such asset version".getBytes() );
				else
					send( exchange, 200, Files.readAllBytes( file.toPath() ) );
			} else {
				send( exchange, 404, "No such call".getBytes() );
			}
		} catch( Exception e ) {
			send( exchange, 500, String.valueOf( e ).getBytes() );
		}
	}

	/** The rows of the app's catalog that match the request, every version, as the catalog JSON. */
	static String list( File app, Map<String, String> query ) throws IOException {
		StringBuilder json = new StringBuilder( "{\"result\":{\"data\":[" );
		String separator = "";
		for( String[] row : rows( app ) ) {
			if( !row[3].equals( query.get( "deviceModel" ) ) || !row[4].equals( query.get( "language" ) )
					|| !row[5].equals( query.get( "screenSize" ) ) || !row[6].equals( query.get( "assetQuality" ) ) )
				continue;
			File file = new File( app, row[2] );
			long uncompressed = file.length();
			if( Boolean.parseBoolean( row[8] ) ) {
				uncompressed = 0;
				try( ZipFile zip = new ZipFile( file ) ) {
					for( ZipEntry entry : java.util.Collections.list( zip.entries() ) )
						uncompressed += Math.max( 0, entry.getSize() );
				}
			}
			json.append( separator ).append( '{' );
			for( int i = 0; i < KEYS.length; i++ ) {
				String value = i >= 8 ? row[i] : '"' + row[i].replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
				json.append( '"' ).append( KEYS[i] ).append( "\":" ).append( value ).append( ',' );
			}
			json.append( "\"fileSize\":\"" ).append( file.length() ).append( "\",\"fileSizeUncompressed\":\"" ).append( uncompressed ).append( "\"}" );
			separator = ",";
		}
		return json.append( "]}}" ).toString();
	}

	static List<String[]> rows( File app ) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for( String line : Files.readAllLines( new File( app, "catalog" ).toPath() ) ) {
			if( !line.isBlank() && !line.startsWith( "#" ) )
				rows.add( line.trim().split( "\\s+" ) );
		}
		return rows;
	}

	static void send( HttpExchange exchange, int status, byte[] body ) throws IOException {
		exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
		try( OutputStream out = exchange.getResponseBody() ) {
			out.write( body );
		}
	}
}
