// STAND-IN for the stream server (a Shoutcast-v1-style radio server plus a file host), for local
// tests only. Plain Java, loopback only. Run: java stubs/com/prilato/billieeilishsong/StreamServer.java [port] [song]
// GET /live.pls  PLS playlist pointing at /stream        GET /stream   endless silent MP3 (a listener)
// GET /7.html    current,status,peak,max,unique,bitrate,songTitle   GET /file/<name>  a download
// GET /html      a text/html page (not audio)            anything else 404
package com.prilato.billieeilishsong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {

	public static final int DEFAULT_PORT = 8765;
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;
	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo: 417 bytes per frame of 1152 samples. */
	private static final byte[] SILENT_FRAME = new byte[ 144 * BITRATE * 1000 / 44100 ];
	static {
		SILENT_FRAME[ 0 ] = (byte) 0xFF;
		SILENT_FRAME[ 1 ] = (byte) 0xFB;
		SILENT_FRAME[ 2 ] = (byte) 0x90;
	}

	private final int port;
	private final File assetsDir;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	private volatile String song = "Silence";
	private int current;
	private int peak;
	private final Set<String> uniqueClients = new HashSet<String>();

	/** Files for /file/ come from the folder named by -Dstreamserver.assets (default the app's assets). */
	public StreamServer( int port ) {
		this.port = port;
		this.assetsDir = new File( System.getProperty( "streamserver.assets", "src/main/assets/Audio547317" ) );
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		executor = Executors.newCachedThreadPool();
		server.setExecutor( executor );
		server.createContext( "/", this::handle );
		running = true;
		server.start();
	}

	public synchronized void stop() {
		running = false;
		if ( server != null ) {
			server.stop( 0 );
			executor.shutdownNow();
			server = null;
		}
	}

	/** The bound port (useful when started with port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void setSong( String title ) {
		song = title;
	}

	String baseUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
	}

	private void handle( HttpExchange ex ) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ( path.equals( "/live.pls" ) ) {
				send( ex, 200, "audio/x-scpls", ( "[playlist]\nNumberOfEntries=1\nFile1=" + baseUrl() + "/stream\nTitle1="
						+ song + "\nLength1=-1\nVersion=2\n" ).getBytes( StandardCharsets.UTF_8 ) );
			} else if ( path.equals( "/stream" ) ) {
				stream( ex );
			} else if ( path.equals( "/7.html" ) ) {
				String status;
				synchronized ( this ) {
					status = current + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueClients.size() + "," + BITRATE + "," + song;
				}
				send( ex, 200, "text/html", ( "<html><body>" + status + "</body></html>" ).getBytes( StandardCharsets.UTF_8 ) );
			} else if ( path.startsWith( "/file/" ) && path.length() > 6 ) {
				String name = new File( path.substring( 6 ) ).getName();
				File file = new File( assetsDir, name );
				boolean wav = name.toLowerCase().endsWith( ".wav" );
				byte[] body = file.isFile() ? Files.readAllBytes( file.toPath() ) : wav ? sineWav() : silentMp3( 77 );
				send( ex, 200, wav ? "audio/wav" : "audio/mpeg", body );
			} else if ( path.equals( "/html" ) ) {
				send( ex, 200, "text/html", "<html><body>Not audio</body></html>".getBytes( StandardCharsets.UTF_8 ) );
			} else {
				send( ex, 404, "text/plain", "Not found".getBytes( StandardCharsets.UTF_8 ) );
			}
		} finally {
			ex.close();
		}
	}

	private static void send( HttpExchange ex, int code, String type, byte[] body ) throws IOException {
		ex.getResponseHeaders().set( "Content-Type", type );
		ex.sendResponseHeaders( code, body.length );
		ex.getResponseBody().write( body );
	}

	/** Sends about a second of silent frames per second until the client goes or the server stops. */
	private void stream( HttpExchange ex ) throws IOException {
		synchronized ( this ) {
			current++;
			peak = Math.max( peak, current );
			uniqueClients.add( ex.getRemoteAddress().getAddress().getHostAddress() );
		}
		try {
			ex.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
			ex.getResponseHeaders().set( "icy-br", String.valueOf( BITRATE ) );
			ex.sendResponseHeaders( 200, 0 );
			OutputStream out = ex.getResponseBody();
			byte[] second = silentMp3( 38 );
			while ( running ) {
				out.write( second );
				out.flush();
				Thread.sleep( 1000L );
			}
		} catch ( IOException | InterruptedException e ) {
			// The client went away or the server stopped.
		} finally {
			synchronized ( this ) {
				current--;
			}
		}
	}

	static byte[] silentMp3( int frames ) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( int i = 0; i < frames; i++ )
			out.write( SILENT_FRAME, 0, SILENT_FRAME.length );
		return out.toByteArray();
	}

	/** One second of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
	static byte[] sineWav() {
		int rate = 8000, dataLen = rate * 2;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate( 44 + dataLen ).order( java.nio.ByteOrder.LITTLE_ENDIAN );
		b.put( "RIFF".getBytes( StandardCharsets.US_ASCII ) ).putInt( 36 + dataLen ).put( "WAVEfmt ".getBytes( StandardCharsets.US_ASCII ) );
		b.putInt( 16 ).putShort( (short) 1 ).putShort( (short) 1 ).putInt( rate ).putInt( rate * 2 ).putShort( (short) 2 ).putShort( (short) 16 );
		b.put( "data".getBytes( StandardCharsets.US_ASCII ) ).putInt( dataLen );
		for ( int i = 0; i < rate; i++ )
			b.putShort( (short) ( Math.sin( 2 * Math.PI * 440 * i / rate ) * 8000 ) );
		return b.array();
	}

	/** Args: [port] [song]. Runs until killed. */
	public static void main( String[] args ) throws Exception {
		int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : DEFAULT_PORT;
		StreamServer s = new StreamServer( port );
		if ( args.length > 1 )
			s.setSong( args[ 1 ] );
		s.start();
		System.out.println( "StreamServer on " + s.baseUrl() );
	}
}
