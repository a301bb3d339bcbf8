package com.ralnevan.android.social.kr;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ralnevan.android.Error;

public final class Textdata
{
    /**
     * Delegate called when the getEntries request completes.
     */    
    public static interface OnGetEntriesComplete
    {        
        /**
         * Called when the getEntries request successfully retrieves entries from the specified datastore group.
         * 
         * @param  entries
         *          The datastore entries.
         * @see Textdata.TextdataEntry 
         */
        public void onSuccess(ArrayList<Textdata.TextdataEntry> entries);

        /** 
         * Called if this request returns an error.
         *
         * @param  error
         *         The error encountered.
         * @see Error
         */
        public void onError(Error error);
    }

    /**
     * Delegate called when the createEntry() request completes.
     */
    public static interface OnCreateEntryComplete
    {        
        /** 
         * Called when the create request successfully creates an entry in the
         * specified datastore group.
         *
         * @param  entry
         *         The created entry.
         * @see Textdata.TextdataEntry
         */
        public void onSuccess(Textdata.TextdataEntry entry);

        /** 
         * Called if this request returns an error.
         *         
         * @param  error
         *         The error encountered.
         * @see Error
         */
        public void onError(Error error);
    }

    /**
     * Delegate called when the updateEntry() or deleteEntry() request completes.
     */
    public static interface OnUpdateEntryComplete
    {
        /** 
         * Called when the update or delete request is successfully processed.
         */
        public void onSuccess();

        /** 
         * Called if this request returns an error.
         *
         * @param  error
         *         The error encountered.
         * @see Error
         */
        public void onError(Error error);
    }

    public static class TextdataEntry extends com.ralnevan.android.social.jp.Textdata.TextdataEntry {

        /**
         * Creates a {@link Textdata.TextdataEntry TextdataEntry} object from a JSONObject.
         * 
         * @param jsonObject
         *            The JSONObject containing data that represents an entry.
         * @return A {@link Textdata.TextdataEntry TextdataEntry} instance representing the specified JSONObject.
         */
        public static Textdata.TextdataEntry createFromJson(JSONObject jsonObject) {
            Textdata.TextdataEntry ret = new Textdata.TextdataEntry();
            ret.setFromJson(jsonObject);
            return ret;
        }
    }

    public static void getEntries(String datastoreGroup, ArrayList<String> entryIds, final OnGetEntriesComplete delegate) {
        com.ralnevan.android.social.jp.Textdata.getEntries(datastoreGroup, entryIds,
                new com.ralnevan.android.social.jp.Textdata.OnGetEntriesComplete() {

                    @Override
                    public void onSuccess(ArrayList<com.ralnevan.android.social.jp.Textdata.TextdataEntry> retJP) {
                        ArrayList<TextdataEntry> ratData = new ArrayList<TextdataEntry>();
                        for (com.ralnevan.android.social.jp.Textdata.TextdataEntry it : retJP) {
                            TextdataEntry e = new TextdataEntry();
                            e.setFromJson(it.toJsonObject());
                            ratData.add(e);
                        }
                        delegate.onSuccess(ratData);
                    }

                    @Override
                    public void onError(Error error) {
                        delegate.onError(error);
                    }
                });
    }

    public static void createEntry(String datastoreGroup, TextdataEntry entry, final OnCreateEntryComplete delegate) {
        com.ralnevan.android.social.jp.Textdata.createEntry(datastoreGroup, entry,
                new com.ralnevan.android.social.jp.Textdata.OnCreateEntryComplete() {

                    @Override
                    public void onSuccess(com.ralnevan.android.social.jp.Textdata.TextdataEntry retJP) {
                        TextdataEntry e = new TextdataEntry();
                        e.setFromJson(retJP.toJsonObject());
                        delegate.onSuccess(e);
                    }

                    @Override
                    public void onError(Error error) {
                        delegate.onError(error);
                    }
                });

    }

    public static void updateEntry(String datastoreGroup, String entryId, TextdataEntry entry,
            final OnUpdateEntryComplete delegate) {
        com.ralnevan.android.social.jp.Textdata.updateEntry(datastoreGroup, entryId, entry,
                new com.ralnevan.android.social.jp.Textdata.OnUpdateEntryComplete() {

                    @Override
                    public void onSuccess() {
                        delegate.onSuccess();
                    }

                    @Override
                    public void onError(Error error) {
                        delegate.onError(error);
                    }
                });
    }

    public static void deleteEntry(String datastoreGroup, String entryId, final OnUpdateEntryComplete delegate) {
        com.ralnevan.android.social.jp.Textdata.deleteEntry(datastoreGroup, entryId,
                new com.ralnevan.android.social.jp.Textdata.OnUpdateEntryComplete() {

                    @Override
                    public void onSuccess() {
                        delegate.onSuccess();
                    }

                    @Override
                    public void onError(Error error) {
                        delegate.onError(error);
                    }
                });
    }
}
