// Stand-in for the lights computer, another program on the network that MidiNotation's Lights
// dialog connects to. It listens on the port given and prints each byte it receives: the pitch
// of each note reached while playing, 0 for a rest.
// Run with: java stubs/LightsComputer.java PORT
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LightsComputer {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("lights stand-in listening on port " + server.getLocalPort());
		while (true) {
			Socket client = server.accept();
			System.out.println("connected: " + client.getRemoteSocketAddress());
			InputStream in = client.getInputStream();
			int b;
			while ((b = in.read()) != -1) {
				System.out.println(b == 0 ? "rest" : "pitch " + b);
			}
			System.out.println("disconnected");
			client.close();
		}
	}
}
