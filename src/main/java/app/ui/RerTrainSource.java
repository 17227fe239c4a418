/*
 * Fetches departures between two stations over HTTP and turns the reply into a Passages object.
 * fetchPassages delegates to fetchWithRetry, which gets a call from sendRequest and executes it on
 * the calling thread. sendRequest uses buildUrl to point the call at the proxy or the direct API.
 * The body is parsed as JSON or XML according to the reply's Content-Type. The text of the last
 * failure is kept in the error field for getError, so callers read it from the same instance after
 * a null result.
 */
package app.ui;

import android.util.Base64;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.simpleframework.xml.core.Persister;

import app.xml.Passages;

public class RerTrainSource implements TrainSource {
    /**
     * One client shared by every instance, so its connection pool is reused across searches.
     */
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Set on each failed attempt and never reset by this class.
     */
    private String error;

    /**
     * Builds a GET call for the proxy or the direct API with decoded Basic credentials. Any
     * exception while building, such as HttpUrl.get rejecting a malformed URL, is printed and
     * gives null, which fetchWithRetry treats as a final failure.
     */
    private okhttp3.Call sendRequest(String from, String dest, boolean onProxy) {
        try {
            String user = new String(Base64.decode("dG5odG4xMDQ=", Base64.DEFAULT), "UTF-8");
            String pass = new String(Base64.decode("ck1IbTAzNmQ=", Base64.DEFAULT), "UTF-8");

            Request.Builder builder = new Request.Builder();
            builder.get();
            builder.url(buildUrl(from, dest, onProxy));
            // The direct API is asked for its versioned XML type and the proxy for JSON; parsing
            // later follows the reply's Content-Type, not this choice.
            String acceptContent = "application/vnd.sncf.transilien.od.depart+xml;vers=1";
            if (onProxy) {
                acceptContent = "application/json";
            }
            builder.addHeader("Accept", acceptContent);
            // NO_WRAP keeps the encoded credentials on one line, since a line break inside a
            // header value would make the header invalid.
            builder.addHeader("Authorization", "basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
            Request request = builder.build();
            return client.newCall(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // On an unsuccessful response, the next attempt switches between the proxy and the direct API.
    private Passages fetchWithRetry(String from, String dest) {
        // Two attempts in all: first the proxy, then, after a non-success status, the direct API.
        int remainingAttempts = 2;
        boolean onProxy = true;
        while (remainingAttempts > 0) {
            try {
                okhttp3.Call call = sendRequest(from, dest, onProxy);
                // Counted before execution, so a null call or a failed status both use up an
                // attempt.
                remainingAttempts--;
                if (call == null)
                    return null;
                Response response = call.execute();
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();

                    // JSON goes through Gson and anything else through the Simple XML Persister. A
                    // missing Content-Type header throws here and is caught below, ending the
                    // loop.
                    return response.header("Content-Type").contains("/json") ? new com.google.gson.Gson().fromJson(body, Passages.class) :
                            new Persister().read(Passages.class, body);

                } else {
                    // Switch the target for the next attempt, record the status, and close the
                    // response to release its connection.
                    onProxy = !onProxy;
                    error = response.code() + " " + response.message();
                    response.close();
                }
            } catch (Exception ex) {
                error = ex.getMessage();
                ex.printStackTrace();
                // An exception ends retrying at once, unlike a bad status, so an I/O error on the
                // proxy never falls back to the direct API.
                break;
            }
        }
        return null;
    }


    private HttpUrl buildUrl(String fromStationUic, String destinationStationUic, boolean onProxy) {

        // A null destination leaves the path ending in a slash, e.g. origin 123 gives
        // gare/123/depart/.
        String route = String.format("gare/%s/depart/%s", fromStationUic, destinationStationUic == null ? "" :
                destinationStationUic);
        // Both base URLs can be overridden through system properties; each default ends in a slash
        // so the relative route joins directly.
        String url = (onProxy ? System.getProperty("rerinfo.proxyUrl", "https://proxy.example/proxy/") : System.getProperty("rerinfo.apiUrl", "https://api.transilien.com/")) +
                route;
        return HttpUrl.get(url);
    }

    @Override
    public Passages fetchPassages(String from, String dest) {
        return fetchWithRetry(from, dest);
    }

    @Override
    public String getError() {
        return error;
    }
}
