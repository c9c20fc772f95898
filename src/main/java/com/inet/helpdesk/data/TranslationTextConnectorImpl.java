package com.inet.helpdesk.data;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implementation of {@link TranslationTextConnector}
 */
public class TranslationTextConnectorImpl implements TranslationTextConnector {

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    
    private final Lock readLock = this.lock.readLock();
    private final Lock writeLock = this.lock.writeLock();

    private final ConnectionFactory connectionFactory;
    
    /**
     * Cache of texts per plugin and text key, keyed by language ID; filled on read and kept in
     * step on every save and delete under the write lock.
     */
    private final MemoryStoreMap<CacheEntryKey, Map<String, String>> cache;

    
    /**
     * Create a new {@link TranslationTextConnectorImpl}
     * @param connectionFactory to connect to the database
     * @throws IllegalArgumentException if the {@code connectionFactory = null}
     */
    public TranslationTextConnectorImpl(ConnectionFactory connectionFactory) {
        if (connectionFactory == null) {
            throw new IllegalArgumentException("connection factory must not be null");
        }
        this.connectionFactory = connectionFactory;
        this.cache = new MemoryStoreMap<>();
        // Entries expire after 900 time units of the cache's own timeout setting, so rows changed
        // directly in the database are picked up again after that span.
        this.cache.setTimeout(900, true);
    }


    @Override
    public void saveTranslationTexts(String pluginID, String textKey, Map<String, String> texts) throws SQLException {
        try {
            // The write lock covers both the database transaction and the cache update, so no
            // reader can see the cache and the database out of step in between.
            this.writeLock.lock();
            // Looking up, creating and filling the translation happen in one transaction, so a
            // failed insert leaves neither a half-written row set nor an orphaned translation.
            DatabaseTransactionUtils.executeAsTransaction(this.connectionFactory, con -> {
                int translationID = getTranslationID(con, pluginID, textKey);
                // A negative ID means no tblTranslations row exists yet for this plugin and key.
                if (translationID < 0) {
                    // create new entry in tblTranslation
                    translationID = createTranslation(con, pluginID, textKey);
                } else {
                    // remove old texts associated with this API call
                    deleteAllTextsReferencedByTranslation(con, translationID);
                }
                // create new translation texts
                insertTranslationTexts(con, translationID, texts);
                return null;
            });
            
            // The cache gets its own copy, so later changes by the caller to the passed map do not
            // reach the cache. Because this line runs only after the transaction, a failing save
            // leaves the cache untouched.
            this.cache.put(CacheEntryKey.of(pluginID, textKey), new HashMap<>(texts));
        } finally {
            this.writeLock.unlock();
        }
    }
    
    @Override
    public void saveTranslationText(String pluginID, String textKey, String lang, String value) throws SQLException {
        try {
            this.writeLock.lock();
            DatabaseTransactionUtils.executeAsTransaction(this.connectionFactory, con -> {
                int translationID = getTranslationID(con, pluginID, textKey);
                if (translationID < 0) {
                    // create new entry in tblTranslation
                    translationID = createTranslation(con, pluginID, textKey);
                } else {
                    // remove old text associated with this API call
                    deleteTranslationText(con, translationID, lang);
                }
                // create new translation text
                Map<String, String> texts = new HashMap<>();
                texts.put(lang, value);
                insertTranslationTexts(con, translationID, texts);
                return null;
            });
            
            // The cache is updated only after the transaction succeeded.
            CacheEntryKey cacheKey = CacheEntryKey.of(pluginID, textKey);
            Map<String, String> map = this.cache.get(cacheKey);
            // Without a cache entry nothing is cached here, so the next read loads all stored
            // languages, including the one just saved.
            if (map != null) {
                // The cached map is changed in place; this is safe because readers only ever
                // receive copies and the write lock excludes them here.
                map.put(lang, value);
            }
        } finally {
            this.writeLock.unlock();
        }
    }
    
    @Override
    public String getTranslationText(String pluginID, String textKey, String languageID) throws SQLException {
        // Returns null when no text exists for the language or when the key is unknown.
        return getTranslationTexts(pluginID, textKey).get(languageID);
    }

    @Override
    public Map<String, String> getTranslationTexts(String pluginID, String textKey) throws SQLException {
        try {
            // Several readers may fill the cache at once; they write the same rows for the same
            // key, so the last put wins without harm.
            this.readLock.lock();
            CacheEntryKey cacheEntryKey = CacheEntryKey.of(pluginID, textKey);
            Map<String, String> cacheEntry = this.cache.get(cacheEntryKey);
            if (cacheEntry != null) {
                // A copy is returned so callers cannot change the cached map.
                return new HashMap<>(cacheEntry);
            }
    
            String sql = "SELECT LanguageID,Text FROM tblTranslationTexts " +
                         "WHERE TranslationID = (SELECT TranslationID FROM tblTranslations " +
                                                "WHERE PluginID = ? AND TextKey = ?)";
            Map<String, String> texts = new HashMap<>();
            if (!this.connectionFactory.isHelpDeskDatabaseConnectionValid()) {
                throw new SQLException("No valid Connection");
            }
            try (Connection con = this.connectionFactory.getConnection();
                 PreparedStatement pstm = con.prepareStatement(sql)) {
                pstm.setString(1, pluginID);
                pstm.setString(2, textKey);
                try (ResultSet rs = pstm.executeQuery()) {
                    while (rs.next()) {
                        String languageID = rs.getString(1);
                        String text = rs.getString(2);
                        texts.put(languageID, text);
                    }
                }
            }
            // The original map goes into the cache and the caller receives a separate copy.
            this.cache.put(cacheEntryKey, texts);

            return new HashMap<>(texts);
        } finally {
            this.readLock.unlock();
        }
    }

    @Override
    public void deleteTranslationTexts(String pluginID, String textKey) throws SQLException {
        try {
            this.writeLock.lock();
            // The cache entry is dropped before the transaction, so if the transaction fails the
            // next read reloads from the database.
            this.cache.remove(CacheEntryKey.of(pluginID, textKey));
            
            DatabaseTransactionUtils.executeAsTransaction(this.connectionFactory, con -> {
                int translationID = getTranslationID(con, pluginID, textKey);
                if (translationID >= 0) {
                    // Text rows are deleted before their parent row, in the order the reference
                    // from TranslationTextID to TranslationID needs.
                    deleteAllTextsReferencedByTranslation(con, translationID);
                    deleteTranslation(con, translationID);
                }
                return null;
            });
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Get the TranslationID of the Plugin with {@code pluginID} and textKey key.
     * @param con database connection
     * @param pluginID ID of the plugin
     * @param textKey the key to get the translations texts for 
     * @return the TranslationID or -1 if no such translation exists for the plugin and text key
     * @throws SQLException in case the connection is in a bad state
     */
    private int getTranslationID(Connection con, String pluginID, String textKey) throws SQLException {
        String sql = "SELECT TranslationID FROM tblTranslations WHERE PluginID = ? AND TextKey = ?";
        
        try (PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setString(1, pluginID);
            pstm.setString(2, textKey);
            try (ResultSet rs = pstm.executeQuery()) {
                if (rs.next()) {
                    // Only the first matching row is used if several exist.
                    return rs.getInt(1);
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Create a new translation entry for the plugin with {@code pluginID} and text key. 
     * @param con database connection
     * @param pluginID ID of the plugin
     * @param textKey the key to get the translations texts for 
     * @return the TranslationID of the new entry
     * @throws SQLException in case an error occurs during connect to the database
     */
    private int createTranslation(Connection con, String pluginID, String textKey) throws SQLException {
        // The condition matches no rows; the query only supplies an updatable result set with the
        // table's columns to insert into.
        String sql = "SELECT TranslationID,PluginID,TextKey FROM tblTranslations WHERE 1 = 0";
        
        try (Statement stm = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
             ResultSet rs = stm.executeQuery(sql)) {
            // insert a new translation entry
            rs.moveToInsertRow();
            // Column 1, the TranslationID, is not set here; the database has to generate it.
            rs.updateString(2, pluginID);
            rs.updateString(3, textKey);
            rs.insertRow();
            
            // get translation ID of the new entry
            rs.last();
            // Reads the generated TranslationID from the inserted row, which the driver must show
            // as the last row of this scroll-sensitive result set.
            return rs.getInt(1);
        }
    }
    
    /**
     * Insert new entries into <code>tblTranslationTexts</code> for a given translation (pluginID, textKey) and the
     * provided {@code texts}
     * @param con database connection
     * @param translationID the TranslationID of the translations
     * @param texts the texts to write to the database
     * @throws SQLException in case an error occurs during connect to the database
     */
    private void insertTranslationTexts(Connection con, int translationID, Map<String, String> texts) throws SQLException {
        String insertTextSql = "INSERT INTO tblTranslationTexts (TranslationID,LanguageID,Text) VALUES (?,?,?)";

        try (PreparedStatement pstm = con.prepareStatement(insertTextSql)) {
            // Each language gets its own row; an empty map inserts nothing and leaves the
            // translation without texts.
            for (Map.Entry<String, String> entry : texts.entrySet()) {
                pstm.setInt(1, translationID);
                pstm.setString(2, entry.getKey());
                pstm.setString(3, entry.getValue());
                pstm.executeUpdate();
            }
        }
    }
    
    /**
     * Delete all entries from <code>tblTranslationTexts</code> associated with a
     * given translation
     * @param con database connection
     * @param translationID the TranslationID of the translations
     * @throws SQLException in case an error occurs during connect to the database
     */
    private void deleteAllTextsReferencedByTranslation(Connection con, int translationID) throws SQLException {
        String sql = "DELETE FROM tblTranslationTexts WHERE TranslationID = ?";
        
        try (PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, translationID);
            pstm.executeUpdate();
        }
    }
    
    private void deleteTranslationText(Connection con, int translationID, String lang) throws SQLException {
        String sql = "DELETE FROM tblTranslationTexts WHERE TranslationID = ? and LanguageID = ?";
        
        try (PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, translationID);
            pstm.setString(2, lang);
            pstm.executeUpdate();
        }
    }

    /**
     * Delete an entry from <code>tblTranslation</code>
     * @param con database connection
     * @param translationID the TranslationID of the translations
     * @throws SQLException in case an error occurs during connect to the database
     */
    private void deleteTranslation(Connection con, int translationID) throws SQLException {
        String sql = "DELETE FROM tblTranslations WHERE TranslationID = ?";
        
        try (PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, translationID);
            pstm.executeUpdate();
        }
    }

    /**
     * Key for the cache {@link #cache}
     */
    private static class CacheEntryKey {
        /**
         * Either field may be null; hashCode and equals treat null as an ordinary value.
         */
        private final String pluginID;
        private final String textKey;

        private CacheEntryKey(String pluginID, String textKey) {
            super();
            this.pluginID = pluginID;
            this.textKey = textKey;
        }

        /**
         * Create a new {@link CacheEntryKey}
         * @param pluginID - the id of the plugin
         * @param textKey - the key to the plugin
         * @return created instance
         */
        public static CacheEntryKey of(String pluginID, String textKey) {
            return new CacheEntryKey(pluginID, textKey);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Example: with both fields null the hash is 31 * (31 * 1 + 0) + 0 = 961.
            result = prime * result + ((pluginID == null) ? 0 : pluginID.hashCode());
            result = prime * result + ((textKey == null) ? 0 : textKey.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            CacheEntryKey other = (CacheEntryKey)obj;
            if (this.pluginID == null) {
                if (other.pluginID != null) {
                    return false;
                }
            } else if (!this.pluginID.equals(other.pluginID)) {
                return false;
            }
            if (this.textKey == null) {
                if (other.textKey != null) {
                    return false;
                }
            } else if (!this.textKey.equals(other.textKey)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public List<String> getLanguages() throws SQLException {
        // Read without the lock and without the cache, so every call queries the database.
        try (Connection conn = this.connectionFactory.getConnection(); Statement stm = conn.createStatement();) {
            ResultSet rs = stm.executeQuery("select SprID from tblSprachen");
            List<String> langKeys = new ArrayList<>();
            while (rs.next()) {
                langKeys.add(rs.getString(1));
            }
            rs.close();
            
            return langKeys;
        }
    }
}
