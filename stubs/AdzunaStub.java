/*
 * Stand-in for the Adzuna job search API, so that the daily job check can run on this machine.
 * Run from the project's root: java stubs/AdzunaStub.java PORT
 * It serves GET /v1/api/jobs/{country}/search/{page} on 127.0.0.1 from stubs/vagas.tsv
 * (id, title, location, redirect_url, description; tab-separated).
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdzunaStub {

    private static final Pattern CAMINHO = Pattern.compile("/v1/api/jobs/[a-z]{2}/search/(\\d+)");

    public static void main(String[] args) throws IOException {
        List<String[]> vagas = new ArrayList<>();
        for (String linha : Files.readAllLines(Path.of("stubs", "vagas.tsv"), UTF_8)) {
            if (!linha.isBlank()) vagas.add(linha.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", troca -> {
            Matcher caminho = CAMINHO.matcher(troca.getRequestURI().getPath());
            Map<String, String> q = new HashMap<>();
            String query = troca.getRequestURI().getRawQuery();
            for (String par : query == null ? new String[0] : query.split("&")) {
                String[] nomeValor = par.split("=", 2);
                if (nomeValor.length == 2) q.put(nomeValor[0], URLDecoder.decode(nomeValor[1], UTF_8));
            }
            if (!caminho.matches()) {
                responder(troca, 404, "{\"exception\":\"NOT_FOUND\"}");
            } else if (q.getOrDefault("app_id", "").isEmpty() || q.getOrDefault("app_key", "").isEmpty()) {
                // Any non-empty app_id and app_key pass in this stub, while the real Adzuna API
                // rejects credentials it does not recognise.
                responder(troca, 401, "{\"exception\":\"AUTH_FAIL\"}");
            } else {
                responder(troca, 200, buscar(vagas, q, Integer.parseInt(caminho.group(1))));
            }
        });
        server.start();
        System.out.println("AdzunaStub: http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Jobs whose title or description holds every word of "what" and whose location holds "where", paged. */
    private static String buscar(List<String[]> vagas, Map<String, String> q, int pagina) {
        String[] palavras = q.getOrDefault("what", "").toLowerCase().trim().split("\\s+");
        String onde = q.getOrDefault("where", "").toLowerCase().trim();
        List<String[]> achadas = new ArrayList<>();
        for (String[] vaga : vagas) {
            String texto = (vaga[1] + " " + vaga[4]).toLowerCase();
            boolean cabe = vaga[2].toLowerCase().contains(onde);
            for (String palavra : palavras) cabe &= texto.contains(palavra);
            if (cabe) achadas.add(vaga);
        }
        int porPagina = Integer.parseInt(q.getOrDefault("results_per_page", "10"));
        List<String> resultados = new ArrayList<>();
        for (int i = (pagina - 1) * porPagina; i < Math.min(achadas.size(), pagina * porPagina); i++) {
            String[] vaga = achadas.get(i);
            // Results here carry only id, title and redirect_url, while the real API also returns
            // fields such as description, location and company.
            resultados.add("{\"id\":" + texto(vaga[0]) + ",\"title\":" + texto(vaga[1])
                    + ",\"redirect_url\":" + texto(vaga[3]) + "}");
        }
        return "{\"count\":" + achadas.size() + ",\"results\":[" + String.join(",", resultados) + "]}";
    }

    private static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(UTF_8);
        troca.sendResponseHeaders(status, bytes.length);
        troca.getResponseBody().write(bytes);
        troca.close();
    }
}
