/*
 * STAND-IN for a network receipt printer (ESC/POS over raw TCP), not a real device: listens on
 * 127.0.0.1:9100, answers each DLE EOT n with a ready status byte, reads ESC @, the GS v 0 raster
 * bands, ESC d and GS V, and at each cut writes the page as target/printed-page-N.png and logs its
 * size and ink. `mvn -B -q test-compile exec:exec` starts it with the stand-in backend.
 */
package evtalia.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public final class StubPrinter {
    /** A printed page: its size in pixels, its black pixels and its file. */
    public record Page(int width, int height, int ink, File file) {}

    private static final List<Page> PAGES = new ArrayList<>();
    private static ServerSocket server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = new ServerSocket(Integer.getInteger("stub.printer.port", 9100), 5, InetAddress.getByName("127.0.0.1"));
        ServerSocket listening = server;
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                try (Socket socket = listening.accept()) {
                    serve(socket);
                } catch (IOException ignored) {
                    // a closed connection ends its job; a closed server ends the loop
                }
            }
        }, "stub-printer");
        thread.setDaemon(true);
        thread.start();
        StubBackend.log("stand-in printer listening on 127.0.0.1:" + server.getLocalPort());
    }

    public static synchronized void stop() throws IOException {
        if (server != null) server.close();
        server = null;
        StubBackend.log("stand-in printer stopped");
    }

    public static synchronized List<Page> pages() {
        return new ArrayList<>(PAGES);
    }

    public static synchronized void clear() {
        PAGES.clear();
    }

    private static void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        int widthBytes = 0, rows = 0;
        try {
            while (true) {
                int b = in.readUnsignedByte();
                if (b == 0x10 && in.readUnsignedByte() == 0x04) {
                    in.readUnsignedByte();
                    out.write(0x12);
                    out.flush();
                } else if (b == 0x1B) {
                    int command = in.readUnsignedByte();
                    if (command == 0x40) { bits.reset(); rows = 0; widthBytes = 0; }
                    else if (command == 0x64) in.readUnsignedByte();
                } else if (b == 0x1D) {
                    int command = in.readUnsignedByte();
                    if (command == 0x76 && in.readUnsignedByte() == 0x30) {
                        in.readUnsignedByte();
                        int w = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        int h = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        if (widthBytes != 0 && w != widthBytes) throw new IOException("band width changed");
                        byte[] band = new byte[w * h];
                        in.readFully(band);
                        bits.write(band);
                        widthBytes = w;
                        rows += h;
                    } else if (command == 0x56) {
                        in.readUnsignedByte();
                        if (rows > 0) page(widthBytes, rows, bits.toByteArray());
                        bits.reset();
                        rows = 0;
                    }
                }
            }
        } catch (EOFException done) {
            // the job's connection closed
        }
    }

    private static synchronized void page(int widthBytes, int rows, byte[] bits) throws IOException {
        BufferedImage image = new BufferedImage(widthBytes * 8, rows, BufferedImage.TYPE_BYTE_BINARY);
        int ink = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                boolean black = (bits[y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                if (black) ink++;
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = new File("target/printed-page-" + (PAGES.size() + 1) + ".png");
        ImageIO.write(image, "png", file);
        PAGES.add(new Page(widthBytes * 8, rows, ink, file));
        StubBackend.log("printer: page " + PAGES.size() + " " + widthBytes * 8 + "x" + rows + ", " + ink + " ink pixels -> " + file);
    }

    private StubPrinter() {}
}
