package flipboard.model;

import java.util.List;

import flipboard.iterators.BaseModel;

/**
 * The sections a new user starts with, and those offered for choosing (firstLaunchSections.json).
 */
public class ConfigFirstLaunch extends BaseModel {
    public List<TocSection> TopicPickerDefaultSections;
    public List<TocSection> SectionsToChooseFrom;
    public List<TocSection> DefaultSections;
}
