package com.example.zuizhongban.util;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * An outside service on a free port that answers each request with the next queued answer: a JSON body
 * (status 200) or a bare status code such as "500". It keeps the last request's body and Authorization header.
 */
public final class AnswerServer {

    public final Deque<String> answers = new ConcurrentLinkedDeque<>();
    public volatile String lastBody;
    public volatile String lastAuthorization;
    public final String origin;
    private final HttpServer server;

    public AnswerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
            String answer = answers.poll();
            if (answer == null) {
                answer = "500";
            }
            byte[] body = answer.matches("\\d{3}") ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(answer.matches("\\d{3}") ? Integer.parseInt(answer) : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
