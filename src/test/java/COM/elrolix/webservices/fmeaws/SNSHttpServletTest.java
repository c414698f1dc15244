/*
 * Tests the web app end to end: it starts the app once in embedded Jetty, posts SNS-style messages
 * to it over HTTP, and checks the status codes, the lines the app relays, and the lines appended
 * to target/fmeaws.log. Before the app starts, start brings up two helper servers. One serves the
 * signing certificate over HTTPS, and the other records each subscribe-URL request in confirmed_.
 * Their ports must be known before any message is signed or confirmed. Each test notes the log's
 * size first and reads only what was appended after that. signed, confirmation and post build and
 * send the messages.
 */
package COM.elrolix.webservices.fmeaws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the web app as a container does (embedded Jetty on src/main/webapp and its web.xml) and posts SNS messages
 * to it, signed with the test key. The test JVM resolves sns.us-east-1.amazonaws.com to this machine and trusts
 * the test certificate (the surefire argLine), which an HTTPS server of the test serves as SigningCertURL.
 */
class SNSHttpServletTest
{
    /**
     * Relative to the working directory; the tests expect the app's log lines to be appended to
     * this file.
     */
    private static final Path log_ = Path.of("target/fmeaws.log");
    private static final String topic_ = "arn:aws:sns:us-east-1:123456789012:fme";
    private static final String subscriptionArn_ = topic_ + ":4a1c";
    /**
     * The test listens here to catch the app's relay connection, so the app is expected to relay
     * to this port on this machine.
     */
    private static final int relayerPort_ = 7078;
    private static final HttpClient client_ = HttpClient.newHttpClient();
    /**
     * Written by the subscribe server's handler thread while test methods read it, hence a
     * thread-safe list.
     */
    private static final List<String> confirmed_ = new CopyOnWriteArrayList<>();
    private static PrivateKey key_;
    private static String certURL_;
    private static String subscribeBase_;
    private static HttpsServer certServer_;
    private static HttpServer subscribeServer_;
    private static Server app_;
    private static URI endpoint_;


    @BeforeAll
    static void start() throws Exception
    {
        // The JVM's trust store doubles as the key source: alias "sns" holds both the signing key
        // and the certificate that the helper server serves.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        key_ = (PrivateKey) store.getKey("sns", password);
        // The MIME encoder breaks the Base64 into lines of at most 76 characters, as PEM expects.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
            store.getCertificate("sns").getEncoded()) + "\n-----END CERTIFICATE-----\n";
        // Key managers make the HTTPS server present the "sns" certificate; the null trust
        // managers select the JVM defaults.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back when certURL_ is built.
        certServer_ = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        certServer_.setHttpsConfigurator(new HttpsConfigurator(ssl));
        certServer_.createContext("/SimpleNotificationService.pem", exchange -> respond(exchange, pem));
        certServer_.start();
        // The host stays the SNS name while the port points at certServer_;
        // messagesFailingTheSecurityCheckAreRejected expects a URL on another host to be refused.
        certURL_ = "https://sns.us-east-1.amazonaws.com:" + certServer_.getAddress().getPort()
            + "/SimpleNotificationService.pem";

        subscribeServer_ = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        subscribeServer_.createContext("/confirm", exchange -> {
            // The request URI holds path and query, for example "/confirm?Token=t1", which the
            // tests look for.
            confirmed_.add(exchange.getRequestURI().toString());
            respond(exchange, "<ConfirmSubscriptionResponse/>");
        });
        subscribeServer_.start();
        subscribeBase_ = "http://localhost:" + subscribeServer_.getAddress().getPort();

        app_ = startApp();
        // The app is bound to port 0, so its real port is read from its first connector.
        endpoint_ = URI.create("http://localhost:" + ((ServerConnector) app_.getConnectors()[0]).getLocalPort()
                               + "/sns");
    }


    @AfterAll
    static void stop() throws Exception
    {
        app_.stop();
        certServer_.stop(0);
        subscribeServer_.stop(0);
    }


    @Test
    void startAndStopAreLogged() throws Exception
    {
        // A byte offset into the log; Files.size throws if the log does not exist yet.
        long mark = Files.size(log_);
        // A second app instance on its own port, writing to the same log as app_.
        Server app = startApp();
        String started = logSince(mark);
        assertTrue(started.contains("INFORM 417000 ") && started.contains("INFORM 417001 "), started);
        app.stop();
        String stopped = logSince(mark);
        assertTrue(stopped.contains("INFORM 417003 ") && stopped.contains("WARN 417004 "), stopped);
    }


    @Test
    void getShowsTheIndexPage() throws Exception
    {
        HttpResponse<String> response = client_.send(HttpRequest.newBuilder(endpoint_).build(),
                                                     HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("Amazon SNS endpoint of FME Server"), response.body());
    }


    @Test
    void subscriptionConfirmationRequestsTheSubscribeURL() throws Exception
    {
        long mark = Files.size(log_);
        assertEquals(200, post("SubscriptionConfirmation", subscriptionArn_, confirmation(subscribeBase_
                                                                                          + "/confirm?Token=t1")));
        assertTrue(confirmed_.contains("/confirm?Token=t1"), confirmed_.toString());
        assertTrue(logSince(mark).contains("INFORM 417002 Subscription confirmed: " + topic_), logSince(mark));

        String missing = subscribeBase_ + "/missing?Token=t2";
        // subscribeServer_ has no context for "/missing", so it answers 404; the app still answers
        // 200 and logs the failure.
        assertEquals(200, post("SubscriptionConfirmation", null, confirmation(missing)));
        assertTrue(logSince(mark).contains("ERROR 417005 Subscription confirmation failed: topic " + topic_
                                           + ", response code 404, subscribe URL " + missing), logSince(mark));
    }


    @Test
    void notificationIsRelayedToFMEServer() throws Exception
    {
        long mark = Files.size(log_);
        // Nothing listens on relayerPort_ yet, so the relay fails, yet the app answers 200 and
        // logs 417007.
        assertEquals(200, post("Notification", subscriptionArn_, signed("Notification", "lost")));
        assertTrue(logSince(mark).contains("ERROR 417007 "), logSince(mark));

        try (ServerSocket relayer = new ServerSocket(relayerPort_)) {
            // accept waits at most 10 seconds and then throws, failing the test instead of
            // hanging.
            relayer.setSoTimeout(10000);
            post("Notification", subscriptionArn_, signed("Notification", "first", "Subject", "Hello"));
            // The post returns before accept; the app's connection waits in the socket's backlog
            // until it is accepted.
            try (Socket connection = relayer.accept();
                 BufferedReader relays = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8))) {
                // The Subject field arrives as "subject", and the subscription header arrives as
                // "subscriptionArn".
                assertEquals(Map.of("relay", "sns", "payload", Map.of("subscriptionArn", subscriptionArn_,
                                                                       "subject", "Hello", "message", "first")),
                             new JSONObject(relays.readLine()).toMap());

                // none of these is relayed: the next line is the last message's
                post("Notification", null, signed("Notification", "no subscription header"));
                post("UnsubscribeConfirmation", subscriptionArn_, signed("UnsubscribeConfirmation", "other type"));
                // Changing Message after signing breaks the signature, so the app answers 500.
                assertEquals(500, post("Notification", subscriptionArn_,
                                       signed("Notification", "signed").put("Message", "tampered")));
                post("Notification", subscriptionArn_, signed("Notification", "second"));
                // Read on the same accepted connection, so the app must reuse its connection for
                // "second". With no Subject, the payload has no "subject" key.
                assertEquals(Map.of("relay", "sns", "payload", Map.of("subscriptionArn", subscriptionArn_,
                                                                       "message", "second")),
                             new JSONObject(relays.readLine()).toMap());
            }
        }
    }


    @Test
    void messagesFailingTheSecurityCheckAreRejected() throws Exception
    {
        // Each message is signed and then altered or pointed at a bad source: a changed Message, a
        // certificate URL outside the SNS host, or SignatureVersion 2.
        List<JSONObject> invalid = List.of(
            confirmation(subscribeBase_ + "/confirm?Token=t3").put("Message", "tampered"),
            confirmation(subscribeBase_ + "/confirm?Token=t4").put("SigningCertURL",
                                                                   "https://sns.amazonaws.com.example/cert.pem"),
            confirmation(subscribeBase_ + "/confirm?Token=t5").put("SignatureVersion", "2"));
        long mark = Files.size(log_);
        for (JSONObject message : invalid) {
            assertEquals(500, post("SubscriptionConfirmation", null, message));
        }
        // With limit -1, splitting keeps trailing empty parts, so n occurrences give n + 1 parts;
        // for example, "a X b X " split on "X " gives 3 parts, meaning 2 occurrences.
        assertEquals(3, logSince(mark).split("ERROR 417006 ", -1).length - 1, logSince(mark));
        // Matches the tokens t3, t4 and t5 used above; none may reach the subscribe server.
        assertTrue(confirmed_.stream().noneMatch(url -> url.matches(".*Token=t[345]")), confirmed_.toString());
    }


    private static Server startApp() throws Exception
    {
        Server server = new Server(new InetSocketAddress("localhost", 0));
        // The path is relative, so the tests must run from the project root for web.xml to be
        // found.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        return server;
    }


    private static JSONObject confirmation(String subscribeURL) throws Exception
    {
        // Token is the text after the first '='; for example, ".../confirm?Token=t1" gives "t1".
        return signed("SubscriptionConfirmation", "You have chosen to subscribe to the topic " + topic_,
                      "SubscribeURL", subscribeURL, "Token", subscribeURL.substring(subscribeURL.indexOf('=') + 1));
    }


    /**
     * A message signed as SNS signs it: each field's name and value on a line of their own, in the names' order.
     */
    private static JSONObject signed(String type, String message, String... moreFields) throws Exception
    {
        // The TreeMap keeps names sorted, which gives the signing order. A random MessageId makes
        // each message distinct.
        Map<String, String> fields = new TreeMap<>(Map.of("Type", type, "Message", message, "TopicArn", topic_,
                                                          "MessageId", UUID.randomUUID().toString(),
                                                          "Timestamp", Instant.now().toString()));
        // moreFields holds name/value pairs; an odd count throws, and a name already present, such
        // as Message, replaces the base value.
        for (int i = 0; i < moreFields.length; i += 2) {
            fields.put(moreFields[i], moreFields[i + 1]);
        }
        StringBuilder stringToSign = new StringBuilder();
        // For example, the string starts "Message\nlost\nMessageId\n…", one name line and one
        // value line per field.
        fields.forEach((name, value) -> stringToSign.append(name).append('\n').append(value).append('\n'));
        // SHA1withRSA pairs with the SignatureVersion "1" set below.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key_);
        signature.update(stringToSign.toString().getBytes(UTF_8));
        // These three fields are added after signing and so are not part of the signed string.
        return new JSONObject(fields).put("SignatureVersion", "1").put("SigningCertURL", certURL_)
            .put("Signature", Base64.getEncoder().encodeToString(signature.sign()));
    }


    private static int post(String type, String subscriptionArn, JSONObject message) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(endpoint_).header("x-amz-sns-message-type", type)
            .POST(HttpRequest.BodyPublishers.ofString(message.toString()));
        // A null ARN omits the header; the tests use this for messages sent without a
        // subscription.
        if (subscriptionArn != null) {
            request.header("x-amz-sns-subscription-arn", subscriptionArn);
        }
        // Only the status code matters, so the body is discarded.
        return client_.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }


    private static void respond(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes(UTF_8);
        // The exact length is sent, so no chunked encoding is used; close ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }


    private static String logSince(long mark) throws IOException
    {
        byte[] log = Files.readAllBytes(log_);
        // Decodes only the bytes appended after mark, which must fit in an int.
        return new String(log, (int) mark, log.length - (int) mark, UTF_8);
    }
}
