package sensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A stand-in for the air-quality sensor's Wi-Fi setup listener, a device that can't be had here.
 * It listens on a port, reads the "ssid=" and "pswd=" lines that WifiActivity sends, keeps them,
 * and answers a line with "success". Run: java stubs/sensor/SensorStandIn.java [port]
 */
public class SensorStandIn extends Thread {
    public final ServerSocket server;
    public volatile String ssid, pswd;

    public SensorStandIn(int port) throws IOException {
        server = new ServerSocket(port);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("ssid=")) ssid = line.substring(5);
                    if (line.startsWith("pswd=")) {
                        pswd = line.substring(5);
                        break;
                    }
                }
                new PrintWriter(client.getOutputStream(), true).println("success");
                System.out.println("ssid=" + ssid + " pswd=" + pswd);
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("setup failed: " + e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        SensorStandIn sensor = new SensorStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1234);
        System.out.println("listening on port " + sensor.server.getLocalPort());
        sensor.start();
    }
}
