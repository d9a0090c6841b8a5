package flipboard.model;

import java.util.Map;

import flipboard.iterators.BaseModel;
import flipboard.service.FlipboardManager;
import okhttp3.HttpUrl;

/**
 * One request to the app's server, as the request log keeps it.
 */
public class RequestLogEntry extends BaseModel {
    public String url;
    public long startTimeUTC;
    public String flJobId;
    public String httpMethod;
    public Map<String, Object> response;
    public int statusCode;
    public long responseSizeBytes;
    public boolean finished;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    /**
     * Whether url goes to the app's server.
     */
    public static boolean isFlipboardApiRequest(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        HttpUrl server = HttpUrl.parse(FlipboardManager.instance().getFlapBaseUrl());
        return parsed != null && server != null && parsed.host().equals(server.host()) && parsed.port() == server.port();
    }
}
