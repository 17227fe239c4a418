package app.ui;

import android.util.Base64;

import d.a0;
import d.s;
import d.v;
import d.y;

import org.simpleframework.xml.core.Persister;

import app.xml.Passages;

/**
 * Fetches departures, trying the proxy first and the direct API on the second attempt.
 */
public class RerTrainSource implements TrainSource {
    /**
     * One HTTP client is shared by every instance.
     */
    private static v client = new v();
    private String error;

    private d.e_2 sendRequest(String from, String dest, boolean onProxy) {
        try {
            String user = new String(Base64.decode("dG5odG4xMDQ=", Base64.DEFAULT), "UTF-8");
            String pass = new String(Base64.decode("ck1IbTAzNmQ=", Base64.DEFAULT), "UTF-8");

            y.a_2 builder = new y.a_2();
            builder.b();
            builder.a(buildRequest(from, dest, onProxy));
            // The direct API is asked for its XML type and the proxy for JSON.
            String acceptContent = "application/vnd.sncf.transilien.od.depart+xml;vers=1";
            if (onProxy) {
                acceptContent = "application/json";
            }
            builder.a("Accept", acceptContent);
            builder.a("Authorization", "basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
            y request = builder.a();
            return client.a(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // On an unsuccessful response, the next attempt switches between the proxy and the direct API.
    private Passages fetchWithRetry(String from, String dest) {
        // Two attempts at most; an exception ends the loop at once with its message as the error.
        int remainingAttemps = 2;
        boolean onProxy = true;
        while (remainingAttemps > 0) {
            try {
                d.e_2 call = sendRequest(from, dest, onProxy);
                remainingAttemps--;
                // If the request could not be built, the fetch ends without changing error.
                if (call == null)
                    return null;
                a0 response = call.f();
                if (response.m() && response.f() != null) {
                    String body = response.f().i();

                    // The parser follows the response Content-Type, not which endpoint answered.
                    return response.b("Content-Type").contains("/json") ? new b.b.a.e_2().a(body, Passages.class) :
                            new Persister().read(Passages.class, body);

                } else {
                    // The endpoint switches for the next attempt, and the status line is kept as
                    // the error.
                    onProxy = !onProxy;
                    error = response.i() + " " + response.n();
                }
            } catch (Exception ex) {
                error = ex.getMessage();
                ex.printStackTrace();
                break;
            }
        }
        return null;
    }


    private s buildRequest(String fromStationUic, String destinationStationUic, boolean onProxy) {

        // A null destination leaves the last path segment empty, as in gare/X/depart/.
        String route = String.format("gare/%s/depart/%s", fromStationUic, destinationStationUic == null ? "" :
                destinationStationUic);
        String url = (onProxy ? "https://proxy.example/proxy/" : "https://api.transilien.com/") +
                route;
        return s.c(url);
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
