// Stand-in for the FME Server relayer that receives the web app's relays:
// `java stubs/FMEServerRelayer.java [port]` listens (default port 7078) and prints each line that it receives.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class FMEServerRelayer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7078;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("FME Server relayer stand-in listening on port " + port);
            while (true) {
                Socket connection = server.accept();
                new Thread(() -> print(connection)).start();
            }
        }
    }


    private static void print(Socket connection)
    {
        try (connection; BufferedReader reader = new BufferedReader(
                 new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                System.out.println(line);
            }
        }
        catch (IOException e) {
            System.err.println(e);
        }
    }
}
