package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The ad server's reply: the ads it placed.
 */
public class FlintObject extends FlipboardBaseResponse {
    public List<Ad> ads;
}
