package com.zalmevia.ampslib;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the asset-server stand-in of stubs/ for a test class, and stops it.
 */
public class AssetServerStub {
	private static Process process;

	public static void start() throws Exception {
		String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder( java, "stubs/AssetServer.java", "stubs/data" ).redirectErrorStream( true ).start();
		String line = new BufferedReader( new InputStreamReader( process.getInputStream() ) ).readLine();
		if( !"Asset server ready".equals( line ) )
			throw new IllegalStateException( "Asset server stand-in did not start: " + line );
	}

	public static void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
