package cz.peldedex.contracts.android.meditationeasy.service;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;

/**
 * One shared Volley request queue for the whole app.
 */
public class MyRequestService {

    private static final String BACKEND = "https://www.app-backend.example";

    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The system property backend.url points the app at another server (e.g. one on
            // this machine); without it every address stays as it is.
            final String backendUrl = System.getProperty("backend.url");
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    if (backendUrl != null && originalUrl.startsWith(BACKEND)) {
                        return backendUrl + originalUrl.substring(BACKEND.length());
                    }
                    return originalUrl;
                }
            });
            requestQueue = Volley.newRequestQueue(MeditationEasyApplication.Context(), stack);
        }
        return requestQueue;
    }
}
