// Stand-in for the bank's server (outside this project) that GooglePayHttpClient posts to, on
// 127.0.0.1: addToGoogleWallet.do answers cardListLoad, processEncryptOpc and updateTokenId from
// the cards it holds.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BankServer extends LocalServer {
    private final Map<String, List<JSONObject>> cardsByCif = new ConcurrentHashMap<>();

    public BankServer() throws IOException {
        super();
    }

    /** The address GooglePayHttpClient's setting mba.server.url takes. */
    public String baseUrl() {
        return url("/mba/");
    }

    public void addCard(String cif, String cardNo, String expiryDate, String holderName, String cardFlag, String appCode) {
        try {
            cardsByCif.computeIfAbsent(cif, key -> new CopyOnWriteArrayList<>()).add(new JSONObject()
                    .put("cardNo", cardNo).put("expiryDate", expiryDate).put("holderName", holderName)
                    .put("cardFlag", cardFlag).put("appCode", appCode).put("tokenId", ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The wallet token id the bank holds for a card, "" before one is sent. */
    public String tokenIdOf(String cardNo) {
        JSONObject card = card(cardNo);
        return card == null ? null : card.optString("tokenId");
    }

    private JSONObject card(String cardNo) {
        for (List<JSONObject> cards : cardsByCif.values()) {
            for (JSONObject card : cards) {
                if (card.optString("cardNo").equals(cardNo)) {
                    return card;
                }
            }
        }
        return null;
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/mba/addToGoogleWallet.do") || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        try {
            JSONObject answer;
            JSONObject card = card(String.valueOf(params.get("cardNo")));
            switch (String.valueOf(params.get("ActionMethod"))) {
                case "cardListLoad":
                    answer = new JSONObject().put("cardList", new JSONArray(cardsByCif.getOrDefault(params.get("cifNo"), List.of())));
                    break;
                case "processEncryptOpc":
                    // The opaque payment card: the card's data for this wallet and device, in Base64.
                    String opc = card == null ? "" : Base64.getEncoder().encodeToString(new JSONObject(card.toString())
                            .put("clientWalletAccountID", params.get("clientWalletAccountID"))
                            .put("clientDeviceID", params.get("clientDeviceID")).toString().getBytes(StandardCharsets.UTF_8));
                    answer = new JSONObject().put("status", card == null ? "N" : "Y").put("opc", opc);
                    break;
                case "updateTokenId":
                    if (card != null) {
                        card.put("tokenId", params.get("tokenId"));
                    }
                    answer = new JSONObject().put("status", card == null ? "N" : "Y").put("tokenId", card == null ? "" : params.get("tokenId"));
                    break;
                default:
                    reply(exchange, 400, "text/plain", "unknown ActionMethod");
                    return;
            }
            reply(exchange, 200, "application/json", answer.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
