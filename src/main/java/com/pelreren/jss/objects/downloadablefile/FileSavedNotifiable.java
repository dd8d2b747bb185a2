package com.pelreren.jss.objects.downloadablefile;

/**
 * Told how the saving of a file goes: the bytes saved so far, then success or failure.
 */
public interface FileSavedNotifiable
{
    /**
     * Called while saving, with the bytes saved so far, before fileSaved or fileSaveFailed reports
     * the outcome.
     */
    void bytesSaved(long bytes);

    /** The file was saved; the location is null when the caller has none to report. */
    void fileSaved(String location);

    /** Saving failed; either argument may be null when unknown. */
    void fileSaveFailed(Exception e, String message);
}
