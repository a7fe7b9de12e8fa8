// Stand-in for the trading SSO server (outside this project), on 127.0.0.1: it issues one-time
// tokens, answers TradingView's SSO request for them and serves the trading and logout pages.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoServer extends LocalServer {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public SsoServer() throws IOException {
        super();
    }

    /** A one-time token and the SSO address that the app is given for it. */
    public String issueSsoUrl() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return url("/sso?token=" + token);
    }

    public int liveSessions() {
        return sessions.size();
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String session = params.get("session");
        switch (exchange.getRequestURI().getPath()) {
            case "/sso":
                reply(exchange, 200, "application/json", sso(exchange, params.get("token")).toString());
                break;
            case "/main":
                boolean live = sessions.contains(session);
                reply(exchange, live ? 200 : 401, "text/html",
                        "<html><body><h1>" + (live ? "Trading" : "Session expired") + "</h1></body></html>");
                break;
            case "/check":
                reply(exchange, 200, "application/json", "{\"status\":" + sessions.contains(session) + "}");
                break;
            case "/logout":
                sessions.remove(session);
                reply(exchange, 200, "text/html", "<html><body><h1>Logged out</h1></body></html>");
                break;
            default:
                reply(exchange, 404, "text/plain", "not found");
        }
    }

    private JSONObject sso(HttpExchange exchange, String token) {
        try {
            if (!"android".equals(exchange.getRequestHeaders().getFirst("MB_SDK_PLATFORM"))) {
                return new JSONObject().put("status", false).put("errorMessage", "unsupported client");
            }
            if (token == null || !tokens.remove(token)) {
                return new JSONObject().put("status", false).put("errorMessage", "unknown or used token");
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            return new JSONObject().put("status", true)
                    .put("next", url("/main?session=" + session))
                    .put("check", url("/check?session=" + session))
                    .put("logout", url("/logout?session=" + session));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
