/*
 * Stand-in for the game's score server, which is not part of this project: a small HTTP server
 * on the JDK's own com.sun.net.httpserver, bound to loopback, that speaks the protocol HighScores
 * writes and reads and keeps one table in memory for as long as it runs.
 *
 * Start: java stubs/server/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    private static final int TABLE_SIZE = 10;

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        final ScoreServer table = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> table.handle(exchange));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(new DataInputStream(exchange.getRequestBody()));
        } catch (IOException | RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    /** Operation 1 stores the name and score, operation 2 only asks; both answer with the table. */
    private byte[] answer(DataInputStream in) throws IOException {
        int operation = in.readInt();
        in.readUTF(); // portal code
        in.readUTF(); // game code
        String name = null;
        String score = null;
        while (true) {
            String field;
            try {
                field = in.readUTF();
            } catch (EOFException end) {
                break;
            }
            String value = in.readUTF();
            if (field.equals("playerName")) {
                name = value;
            } else if (field.equals("score")) {
                score = value;
            }
        }
        if (operation == 1) {
            if (name == null || score == null) {
                return error(400, "Name and score are needed");
            }
            insert(name, Integer.parseInt(score.trim()));
        } else if (operation != 2) {
            return error(400, "Unknown operation " + operation);
        }
        return table();
    }

    private synchronized void insert(String name, int score) {
        int place = 0;
        while (place < scores.size() && scores.get(place) >= score) {
            place++;
        }
        names.add(place, name);
        scores.add(place, score);
        if (scores.size() > TABLE_SIZE) {
            names.remove(TABLE_SIZE);
            scores.remove(TABLE_SIZE);
        }
    }

    private synchronized byte[] table() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(1);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(scores.size());
        for (int i = 0; i < scores.size(); i++) {
            out.writeUTF(names.get(i));
            out.writeUTF(String.valueOf(scores.get(i)));
        }
        return bytes.toByteArray();
    }

    private static byte[] error(int code, String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(-1);
        out.writeInt(code);
        out.writeUTF(message);
        return bytes.toByteArray();
    }
}
