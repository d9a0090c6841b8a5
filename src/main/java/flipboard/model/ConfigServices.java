package flipboard.model;

import flipboard.iterators.BaseModel;

import java.util.List;

/**
 * The services the app can connect to, as the watched file services.json lists them.
 */
public class ConfigServices extends BaseModel {
    public List<ConfigService> services;
}
