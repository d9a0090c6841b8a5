// Stand-in for the Helpshift SDK's Campaign model (not served): one in-app campaign message.
package com.helpshift.campaigns.models;

public class Campaign {
    public final String identifier;
    public final String title;
    public final String body;
    public boolean read;

    public Campaign(String identifier, String title, String body) {
        this.identifier = identifier;
        this.title = title;
        this.body = body;
    }
}
