package flipboard.model;

import flipboard.iterators.Json;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The long form of a short link. Its text is its JSON, so that it can be kept and read back.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {
    public Result result;

    public static class Result {
        public String url;
    }

    @Override
    public String toString() {
        return Json.toJson(this);
    }
}
