/*
 * A JUnit rule that starts the stub asset server before a test class, as a child JVM running the
 * source file stubs/AssetServer.java on stubs/data, and destroys it afterwards.
 */
package com.zalmevia.ampslib;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.rules.ExternalResource;

/**
 * Starts the asset-server stand-in of stubs/ for a test class, and stops it.
 */
public class AssetServerStub extends ExternalResource {
	private Process process;

	@Override
	protected void before() throws Exception {
		String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder( java, "stubs/AssetServer.java", "stubs/data" ).redirectErrorStream( true ).start();
		// Blocks until the child prints its first line, stderr included. Any other line, or end of
		// stream (null), fails the start.
		String line = new BufferedReader( new InputStreamReader( process.getInputStream() ) ).readLine();
		if( !"Asset server ready".equals( line ) )
			throw new IllegalStateException( "Asset server stand-in did not start: " + line );
	}

	@Override
	protected void after() {
		process.destroy();
		try {
			// Waits until the process has exited, so the next test class starts from no running
			// server.
			process.waitFor();
		} catch( InterruptedException e ) {
		}
	}
}
