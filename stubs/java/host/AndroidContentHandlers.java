// Host setting that makes URLConnection.getContent() answer as on Android: there a reply's content is its stream
// whatever its type, while the JVM's desktop module turns image replies into image producers. A Java agent
// (-javaagent in pom.xml's host.settings) installs it before the app starts.
package host;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class AndroidContentHandlers extends ContentHandler {
	public static void premain(String args) {
		URLConnection.setContentHandlerFactory(type -> new AndroidContentHandlers());
	}

	@Override
	public Object getContent(URLConnection connection) throws IOException {
		return connection.getInputStream();
	}
}
