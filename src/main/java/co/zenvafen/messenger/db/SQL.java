/*
 * Holds the schema and data-migration SQL for the messenger database as string constants and maps
 * each one to a schema version in SQL_VERSION_STATEMENTS. DB runs the entries above the stored
 * version in ascending key order inside one transaction: keys 1 to 7 create the base tables, and 8
 * to 26 add columns, rebuild messages and backfill data. Later statements rely on tables and
 * columns made by earlier ones, so the order of the keys matters. Editing an existing entry would
 * not reach databases already past that version, since only higher keys are run.
 */
package co.zenvafen.messenger.db;

import android.util.SparseArray;

public class SQL {

    /**
     * contacts_recipient_count starts at 1; statement 16 treats a contact with a count above 1 as
     * a group and expands it into its phone numbers.
     */
    private static final String CONTACTS_CREATE = "CREATE TABLE contacts (\n" +
            "_id                                  INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "contacts_created_at                  INTEGER,\n" +
            "contacts_updated_at                  INTEGER,\n" +
            "contacts_first_name                  TEXT,\n" +
            "contacts_last_name                   TEXT,\n" +
            "contacts_display_name                TEXT NOT NULL,\n" +
            "contacts_recipient_count             INTEGER DEFAULT 1,\n" +
            "contacts_latest_message_id           INTEGER,\n" +
            "contacts_image_location              TEXT,\n" +
            "contacts_android_contact_id          INTEGER,\n" +
            "contacts_android_lookup_key          TEXT, \n" +
            "contacts_phone_number_token          TEXT, \n" +
            "contacts_android_starred             INTEGER DEFAULT 0, \n" +
            "contacts_android_times_contacted     INTEGER DEFAULT 0, \n" +
            "contacts_android_last_time_contacted INTEGER" +
            ");";

    /**
     * The UNIQUE constraint keeps one row per phone number string, so a number shared by several
     * contacts is linked through contacts_phone_numbers rather than stored twice.
     */
    private static final String PHONE_NUMBERS_CREATE = "CREATE TABLE phone_numbers (\n" +
            "_id                                 INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "phone_numbers_phone_number          TEXT UNIQUE NOT NULL,\n" +
            "phone_numbers_type                  INTEGER,\n" +
            "phone_numbers_label                 TEXT,\n" +
            "phone_numbers_created_at            INTEGER,\n" +
            "phone_numbers_updated_at            INTEGER" +
            ");";

    /**
     * Join table giving the many-to-many link between contacts and phone_numbers; statement 16
     * walks it to list the numbers in a group contact.
     */
    private static final String CONTACTS_PHONE_NUMBERS_CREATE = "CREATE TABLE contacts_phone_numbers (\n" +
            "_id                                                  INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "contacts_phone_numbers_contact_id                    INTEGER NOT NULL,\n" +
            "contacts_phone_numbers_phone_number_id               INTEGER NOT NULL,\n" +
            "FOREIGN KEY(contacts_phone_numbers_contact_id)       REFERENCES contacts(_id),\n" +
            "FOREIGN KEY(contacts_phone_numbers_phone_number_id)  REFERENCES phone_numbers(_id)" +
            ");";

    /**
     * threads_phone_number_id is nullable; statement 15 copies it into thread_recipients only
     * where it is set, and each thread must carry a participant hash.
     */
    private static final String THREADS_CREATE = "CREATE TABLE threads (\n" +
            "_id                                   INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "threads_created_at                    INTEGER,\n" +
            "threads_updated_at                    INTEGER,\n" +
            "threads_contact_id                    INTEGER NOT NULL,\n" +
            "threads_snooze_end_time               INTEGER DEFAULT 0,\n" +
            "threads_unread_count                  INTEGER DEFAULT 0,\n" +
            "threads_phone_number_id               INTEGER,\n" +
            "threads_participant_hash              TEXT NOT NULL,\n" +
            "FOREIGN KEY(threads_phone_number_id)  REFERENCES phone_numbers(_id),\n" +
            "FOREIGN KEY(threads_contact_id)       REFERENCES contacts(_id)" +
            ");";

    /**
     * messages_uuid is UNIQUE, so inserting a second message with the same uuid fails; every
     * message must belong to a thread through messages_thread_id.
     */
    private static final String MESSAGES_CREATE = "CREATE TABLE messages (\n" +
            "_id                                 INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "messages_created_at                 INTEGER,\n" +
            "messages_updated_at                 INTEGER,\n" +
            "messages_uuid                       TEXT UNIQUE NOT NULL,\n" +
            "messages_thread_id                  INTEGER NOT NULL,\n" +
            "messages_author                     TEXT NOT NULL,\n" +
            "messages_content                    TEXT NOT NULL,\n" +
            "messages_status                     INTEGER NOT NULL,\n" +
            "messages_timestamp                  INTEGER NOT NULL,\n" +
            "messages_media_location             TEXT,\n" +
            "messages_media_mime_type            TEXT,\n" +
            "messages_remote_media_url           TEXT,\n" +
            "messages_local_media_uri            TEXT,\n" +
            "messages_media_height               INTEGER, \n" +
            "messages_media_width                INTEGER, \n" +
            "FOREIGN KEY(messages_thread_id)     REFERENCES threads(_id)" +
            ");";

    /**
     * With no value given, the timestamp defaults to SQLite's CURRENT_TIMESTAMP, which is a UTC
     * date-time text rather than a number.
     */
    private static final String SEARCH_SUGGESTIONS_CREATE = "CREATE TABLE search_suggestions (\n" +
            "_id                                 INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "search_suggestions_text             TEXT NOT NULL, \n" +
            "search_suggestions_timestamp        INTEGER DEFAULT CURRENT_TIMESTAMP" +
            ");";

    /**
     * FTS3 virtual table used for full-text lookups that map a search term back to a contact id;
     * FTS3 indexes every column as text and does not enforce the declared types or NOT NULL.
     */
    private static final String SEARCH_FTS_TABLE = "CREATE VIRTUAL TABLE search_terms USING fts3(\n" +
            "search_terms_search_term TEXT NOT NULL,\n" +
            "search_terms_contact_id  INTEGER NOT NULL" +
            "\n);";

    /**
     * SQLite requires a default when adding a NOT NULL column, so every row existing at this step
     * gets 0.
     */
    private static final String ADD_ATTACHMENT_STATUS_COLUMN = "ALTER TABLE messages ADD COLUMN " +
            "messages_attachment_status INTEGER NOT NULL DEFAULT 0";

    // Rebuilds the messages table so that messages_attachment_status defaults to -1,
    // copying over all existing rows.
    private static final String ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_1 =
            "ALTER TABLE messages RENAME TO messages_orig;";

    /**
     * SQLite cannot change a column's default in place, so the table is rebuilt; this definition
     * must list every messages column present at version 9, with the attachment status now
     * defaulting to -1.
     */
    private static final String ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_2 =
            "CREATE TABLE messages (\n" +
                    "_id                                 INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "messages_created_at                 INTEGER,\n" +
                    "messages_updated_at                 INTEGER,\n" +
                    "messages_uuid                       TEXT UNIQUE NOT NULL,\n" +
                    "messages_thread_id                  INTEGER NOT NULL,\n" +
                    "messages_author                     TEXT NOT NULL,\n" +
                    "messages_content                    TEXT NOT NULL,\n" +
                    "messages_status                     INTEGER NOT NULL,\n" +
                    "messages_timestamp                  INTEGER NOT NULL,\n" +
                    "messages_media_location             TEXT,\n" +
                    "messages_media_mime_type            TEXT,\n" +
                    "messages_remote_media_url           TEXT,\n" +
                    "messages_local_media_uri            TEXT,\n" +
                    "messages_media_height               INTEGER, \n" +
                    "messages_media_width                INTEGER, \n" +
                    "messages_attachment_status          INTEGER NOT NULL DEFAULT -1,\n" +
                    "FOREIGN KEY(messages_thread_id)     REFERENCES threads(_id)" +
                    ");";

    /**
     * Copies every column, including the attachment status, so rows that existed before keep their
     * 0 and only rows inserted later pick up the -1 default; keeping _id preserves the message ids
     * that other rows may reference.
     */
    private static final String ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_3 =
            "INSERT INTO messages (\n" +
                    "_id,\n" +
                    "messages_created_at,\n" +
                    "messages_updated_at,\n" +
                    "messages_uuid,\n" +
                    "messages_thread_id,\n" +
                    "messages_author,\n" +
                    "messages_content,\n" +
                    "messages_status,\n" +
                    "messages_timestamp,\n" +
                    "messages_media_location,\n" +
                    "messages_media_mime_type,\n" +
                    "messages_remote_media_url,\n" +
                    "messages_local_media_uri,\n" +
                    "messages_media_height,\n" +
                    "messages_media_width,\n" +
                    "messages_attachment_status)\n" +
                    "SELECT \n" +
                    "_id,\n" +
                    "messages_created_at,\n" +
                    "messages_updated_at,\n" +
                    "messages_uuid,\n" +
                    "messages_thread_id,\n" +
                    "messages_author,\n" +
                    "messages_content,\n" +
                    "messages_status,\n" +
                    "messages_timestamp,\n" +
                    "messages_media_location,\n" +
                    "messages_media_mime_type,\n" +
                    "messages_remote_media_url,\n" +
                    "messages_local_media_uri,\n" +
                    "messages_media_height,\n" +
                    "messages_media_width,\n" +
                    "messages_attachment_status\n" +
                    "FROM messages_orig;";

    /**
     * Dropped only after the copy in statement 11, which is why steps 9 to 12 must stay in this
     * order.
     */
    private static final String ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_4 =
            "DROP TABLE messages_orig;";


    /**
     * Existing threads get read receipts set to 1, as does any thread inserted without a value.
     */
    private static final String ALTER_THREADS_TABLE_ADD_READ_RECEIPT =
            "ALTER TABLE threads ADD COLUMN threads_read_receipts INTEGER NOT NULL DEFAULT 1";

    /**
     * One row per thread and participating phone number, with the last message uuid that
     * participant has read.
     */
    private static final String THREADS_RECIPIENTS_CREATE = "CREATE TABLE thread_recipients (\n" +
            "_id                                             INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "thread_recipients_created_at                    INTEGER,\n" +
            "thread_recipients_updated_at                    INTEGER,\n" +
            "thread_recipients_thread_id                     INTEGER NOT NULL,\n" +
            "thread_recipients_phone_number_id               INTEGER NOT NULL,\n" +
            "thread_recipients_last_read_message_uuid        TEXT, \n" +
            "FOREIGN KEY(thread_recipients_phone_number_id)  REFERENCES phone_numbers(_id),\n" +
            "FOREIGN KEY(thread_recipients_thread_id)        REFERENCES threads(_id)" +
            ");";

    /**
     * Backfills single-recipient threads: each thread with a phone number id yields one recipient
     * row, and threads without one are skipped.
     */
    private static final String THREADS_RECIPIENTS_POPULATE_SINGLE = "insert into thread_recipients " +
            "(thread_recipients_thread_id, thread_recipients_phone_number_id)\n" +
            "select threads._id, threads_phone_number_id from threads where threads_phone_number_id is not null;";

    /**
     * Backfills group threads by following the thread's contact to all of its linked phone
     * numbers; a group contact linked to 3 numbers gives that thread 3 rows.
     */
    private static final String THREADS_RECIPIENTS_POPULATE_GROUP = "insert into thread_recipients " +
            "(thread_recipients_thread_id, thread_recipients_phone_number_id)\n" +
            "select threads._id, phone_numbers._id from threads\n" +
            "join contacts on threads_contact_id = contacts._id\n" +
            "join contacts_phone_numbers on contacts_phone_numbers_contact_id = contacts._id\n" +
            "join phone_numbers on contacts_phone_numbers_phone_number_id = phone_numbers._id\n" +
            "where contacts_recipient_count > 1;";

    /**
     * Existing messages get NULL here, and statement 18 fills it in for video messages.
     */
    private static final String ALTER_MESSAGES_TABLE_ADD_THUMBNAIL_URL =
            "ALTER TABLE messages ADD COLUMN messages_media_thumbnail_url TEXT;";

    /**
     * For mp4 messages that have a remote URL but no thumbnail yet, the thumbnail URL becomes the
     * remote URL with /thumb appended, so a remote URL u yields u/thumb. The attachment status is
     * also set back to -1. The NOT NULL check on the remote URL keeps the concatenation from
     * producing NULL.
     */
    private static final String UPDATE_THUMBNAIL_URL = "UPDATE messages\n" +
            "SET messages_media_thumbnail_url = messages_remote_media_url || '/thumb', messages_attachment_status = -1\n" +
            "WHERE messages_media_mime_type = 'video/mp4' AND messages_media_thumbnail_url IS NULL AND messages_remote_media_url IS NOT NULL;";

    /**
     * Location columns are nullable, so messages without a location keep NULL in all four;
     * latitude and longitude are stored as REAL.
     */
    private static final String ALTER_MESSAGES_TABLE_ADD_LOCATION_LATITUDE =
            "ALTER TABLE messages ADD COLUMN messages_location_latitude REAL;";

    private static final String ALTER_MESSAGES_TABLE_ADD_LOCATION_LONGITUDE =
            "ALTER TABLE messages ADD COLUMN messages_location_longitude REAL;";

    private static final String ALTER_MESSAGES_TABLE_ADD_LOCATION_DESCRIPTION =
            "ALTER TABLE messages ADD COLUMN messages_location_description TEXT;";

    private static final String ALTER_MESSAGES_TABLE_ADD_LOCATION_TYPE =
            "ALTER TABLE messages ADD COLUMN messages_location_type INTEGER;";

    /**
     * Every existing phone number starts with charge status 0.
     */
    private static final String ALTER_PHONE_NUMBERS_TABLE_ADD_CHARGE_STATUS =
            "ALTER TABLE phone_numbers ADD COLUMN phone_numbers_charge_status INTEGER NOT NULL DEFAULT 0;";

    /**
     * Nullable and not unique, so existing contacts have no uuid until one is written.
     */
    private static final String ALTER_CONTACTS_TABLE_ADD_UUID =
            "ALTER TABLE contacts ADD COLUMN contacts_uuid TEXT;";

    /**
     * The column has TEXT affinity, so the default 0 is stored as the text '0' for existing
     * threads.
     */
    private static final String ALTER_THREADS_TABLE_ADD_HAS_FULL_HISTORY =
            "ALTER TABLE threads ADD COLUMN threads_has_full_history TEXT NOT NULL DEFAULT 0;";

    /**
     * Existing messages start with is_deleted 0.
     */
    private static final String ALTER_MESSAGES_TABLE_ADD_IS_DELETED =
            "ALTER TABLE messages ADD COLUMN messages_is_deleted INTEGER NOT NULL DEFAULT 0;";

    /**
     * Maps schema version to the single statement that brings the database to it; the size of the
     * map is the database version used by DB. The initial capacity of 6 only sizes the backing
     * arrays, and append expects keys in ascending order, so new steps go at the end with the next
     * key.
     */
    public static SparseArray<String> SQL_VERSION_STATEMENTS = new SparseArray<String>(6) {
        {
            append(1, MESSAGES_CREATE);
            append(2, CONTACTS_CREATE);
            append(3, THREADS_CREATE);
            append(4, PHONE_NUMBERS_CREATE);
            append(5, CONTACTS_PHONE_NUMBERS_CREATE);
            append(6, SEARCH_SUGGESTIONS_CREATE);
            append(7, SEARCH_FTS_TABLE);
            append(8, ADD_ATTACHMENT_STATUS_COLUMN);
            append(9, ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_1);
            append(10, ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_2);
            append(11, ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_3);
            append(12, ALTER_MESSAGES_ATTACHMENT_STATUS_COLUMN_DEFAULT_NOT_DOWNLOADED_4);
            append(13, ALTER_THREADS_TABLE_ADD_READ_RECEIPT);
            append(14, THREADS_RECIPIENTS_CREATE);
            append(15, THREADS_RECIPIENTS_POPULATE_SINGLE);
            append(16, THREADS_RECIPIENTS_POPULATE_GROUP);
            append(17, ALTER_MESSAGES_TABLE_ADD_THUMBNAIL_URL);
            append(18, UPDATE_THUMBNAIL_URL);
            append(19, ALTER_MESSAGES_TABLE_ADD_LOCATION_LATITUDE);
            append(20, ALTER_MESSAGES_TABLE_ADD_LOCATION_LONGITUDE);
            append(21, ALTER_MESSAGES_TABLE_ADD_LOCATION_DESCRIPTION);
            append(22, ALTER_MESSAGES_TABLE_ADD_LOCATION_TYPE);
            append(23, ALTER_PHONE_NUMBERS_TABLE_ADD_CHARGE_STATUS);
            append(24, ALTER_CONTACTS_TABLE_ADD_UUID);
            append(25, ALTER_THREADS_TABLE_ADD_HAS_FULL_HISTORY);
            append(26, ALTER_MESSAGES_TABLE_ADD_IS_DELETED);
        }
    };
}
