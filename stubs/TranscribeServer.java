// Stand-in for the user's transcription server, for runs by hand: no speech recognition, the
// answer is made from what POST /transcribe carried. Run: java stubs/TranscribeServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class TranscribeServer {
    static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?.*?\r\n\r\n", Pattern.DOTALL);

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/transcribe", exchange -> {
            // One char a byte, so a file's length is its size.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            var fields = new HashMap<String, String>();
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                var m = PART.matcher(part);
                if (!m.find()) continue;
                String value = part.substring(m.end(), part.length() - 2);
                if (m.group(3) != null) {
                    fields.put("filename", m.group(3));
                    value = String.valueOf(value.length());
                }
                fields.put(m.group(1), value);
            }
            String subject = fields.getOrDefault("subject", ""), file = fields.getOrDefault("filename", "");
            byte[] answer = ("{\"title\":" + json(subject + " - " + file)
                    + ",\"summary\":" + json(file + ": " + fields.getOrDefault("file", "0") + " bytes received")
                    + ",\"keywords\":[" + json(subject) + "," + json(fields.getOrDefault("note_template", "")) + "]"
                    + ",\"info_messages\":[\"stand-in server: no speech recognition was done\"]}").getBytes(ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
